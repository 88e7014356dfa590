// Stand-in for the Paper API, written from CoreLink's calls; not Paper's own code.
package org.bukkit.inventory.meta;

import java.util.Map;

import org.bukkit.enchantments.Enchantment;

public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();
    String getDisplayName();
    void setDisplayName(String name);
    boolean hasEnchants();
    Map<Enchantment, Integer> getEnchants();
    boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction);
    ItemMeta clone();
}
