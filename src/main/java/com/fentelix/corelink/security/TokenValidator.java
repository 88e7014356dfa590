package com.fentelix.corelink.security;

import com.fentelix.corelink.model.JwtPayload;
import com.fentelix.corelink.model.PermissionScope;

public class TokenValidator {
    private final JWTManager jwtManager;

    public TokenValidator(JWTManager jwtManager) {
        this.jwtManager = jwtManager;
    }

    /**
     * HTTP Authorization 헤더에서 Bearer 토큰을 추출하여 검증합니다.
     *
     * @param authHeader "Bearer xxx" 형태의 헤더 값
     * @param clientIp   클라이언트 IP
     * @return JwtPayload or null
     */
    public JwtPayload validateBearer(String authHeader, String clientIp) {
        // The prefix must be exactly "Bearer " with that case and one space. Anything else is
        // rejected without parsing.
        if (authHeader == null || !authHeader.startsWith("Bearer ")) return null;
        // Index 7 is the length of "Bearer ". trim drops any extra whitespace around the token.
        String token = authHeader.substring(7).trim();
        return jwtManager.validate(token, clientIp);
    }

    /**
     * 토큰 문자열을 그대로 JWT로 검증합니다.
     */
    public JwtPayload validateRaw(String token, String clientIp) {
        // No Bearer prefix is removed here; the whole string must be the JWT.
        return jwtManager.validate(token, clientIp);
    }

    /**
     * JwtPayload가 요청된 scope를 포함하는지 확인합니다.
     */
    public boolean hasScope(JwtPayload payload, PermissionScope required) {
        // A null payload or scope list never grants a scope.
        if (payload == null || payload.scopes == null) return false;
        return payload.scopes.contains(required);
    }
}
