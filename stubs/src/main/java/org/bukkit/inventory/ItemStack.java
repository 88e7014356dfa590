// Stand-in for the Paper API, written from CoreLink's calls; not Paper's own code.
package org.bukkit.inventory;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * With no equals or hashCode, stacks match only by identity here, while Bukkit compares type,
 * amount and meta.
 */
public class ItemStack implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    private final Material type;
    private int amount;
    private Meta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public boolean hasItemMeta() { return meta != null && !meta.isEmpty(); }

    /** A copy of the item's meta (a fresh one when it has none), or null for AIR. */
    public ItemMeta getItemMeta() {
        if (type == Material.AIR) return null;
        return meta == null ? new Meta() : meta.clone();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        this.meta = itemMeta == null ? null : ((Meta) itemMeta).clone();
        // This always returns true here, while Bukkit returns false for meta that does not fit the
        // material.
        return true;
    }

    @Override
    public ItemStack clone() {
        ItemStack c = new ItemStack(type, amount);
        c.meta = meta == null ? null : meta.clone();
        return c;
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (meta != null ? ", " + meta : "") + "}";
    }

    private static final class Meta implements ItemMeta, Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        private String displayName;
        private LinkedHashMap<Enchantment, Integer> enchants = new LinkedHashMap<>();

        boolean isEmpty() { return displayName == null && enchants.isEmpty(); }

        @Override public boolean hasDisplayName() { return displayName != null; }
        @Override public String getDisplayName() { return displayName; }
        @Override public void setDisplayName(String name) { this.displayName = name; }
        @Override public boolean hasEnchants() { return !enchants.isEmpty(); }
        @Override public Map<Enchantment, Integer> getEnchants() { return new LinkedHashMap<>(enchants); }

        @Override
        public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
            // The level is stored whatever the flag says, while Bukkit refuses an out-of-range
            // level unless ignoreLevelRestriction is true.
            enchants.put(ench, level);
            return true;
        }

        @Override
        public Meta clone() {
            Meta m = new Meta();
            m.displayName = displayName;
            m.enchants = new LinkedHashMap<>(enchants);
            return m;
        }

        @Override
        public String toString() { return "meta{name=" + displayName + ", enchants=" + enchants + "}"; }
    }
}
