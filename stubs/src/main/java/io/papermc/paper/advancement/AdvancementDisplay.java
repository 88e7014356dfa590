// Stand-in for the Paper API, written from CoreLink's calls; not Paper's own code.
package io.papermc.paper.advancement;

import net.kyori.adventure.text.Component;

public interface AdvancementDisplay {
    Component title();
    Component description();
    /** The title as shown in chat. */
    Component displayName();
}
