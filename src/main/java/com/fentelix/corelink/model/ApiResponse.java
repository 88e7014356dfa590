package com.fentelix.corelink.model;

/**
 * The API's JSON envelope: {"success":true,"data":...} or {"success":false,"error":"..."}.
 * Gson leaves out the null field, so each reply carries only one of data and error.
 */
public class ApiResponse {

    private final boolean success;
    private final Object data;
    private final String error;

    private ApiResponse(boolean success, Object data, String error) {
        this.success = success;
        this.data = data;
        this.error = error;
    }

    public static ApiResponse ok(Object data) {
        return new ApiResponse(true, data, null);
    }

    public static ApiResponse error(String message) {
        return new ApiResponse(false, null, message);
    }
}
