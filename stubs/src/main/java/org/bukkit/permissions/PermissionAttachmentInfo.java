// Stand-in for the Paper API, written from CoreLink's calls; not Paper's own code.
package org.bukkit.permissions;

/** One permission a Permissible holds, and whether it is granted. */
public final class PermissionAttachmentInfo {
    private final String permission;
    private final boolean value;

    public PermissionAttachmentInfo(String permission, boolean value) {
        this.permission = permission;
        this.value = value;
    }

    public String getPermission() { return permission; }
    public boolean getValue() { return value; }
}
