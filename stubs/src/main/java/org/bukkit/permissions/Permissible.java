// Stand-in for the Paper API, written from CoreLink's calls; not Paper's own code.
package org.bukkit.permissions;

import java.util.Set;

/** Something that holds permissions. */
public interface Permissible {
    /** Every permission set on this object, with its value. */
    Set<PermissionAttachmentInfo> getEffectivePermissions();
}
