// Stand-in for the Paper API, written from CoreLink's calls; not Paper's own code.
package org.bukkit;

import java.util.Date;
import java.util.Set;

public interface BanList {
    BanEntry getBanEntry(String target);
    BanEntry addBan(String target, String reason, Date expires, String source);
    Set<BanEntry> getBanEntries();
    boolean isBanned(String target);
    void pardon(String target);

    enum Type { NAME, IP, PROFILE }
}
