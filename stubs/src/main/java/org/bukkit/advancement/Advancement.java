// Stand-in for the Paper API, written from CoreLink's calls; not Paper's own code.
package org.bukkit.advancement;

import io.papermc.paper.advancement.AdvancementDisplay;
import org.bukkit.Keyed;

public interface Advancement extends Keyed {
    /** The display (title shown to players), or null for hidden/recipe advancements. */
    AdvancementDisplay getDisplay();
}
