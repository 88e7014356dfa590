// Stand-in for the Paper API, written from CoreLink's calls; not Paper's own code.
package org.bukkit;

import java.util.Date;

public interface BanEntry {
    String getTarget();
    String getReason();
    String getSource();
    Date getCreated();
    Date getExpiration();
}
