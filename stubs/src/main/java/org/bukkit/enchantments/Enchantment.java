// Stand-in for the Paper API, written from CoreLink's calls; not Paper's own code.
package org.bukkit.enchantments;

import java.io.Serializable;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public abstract class Enchantment implements Keyed, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Only five enchantments exist in this stub, while Paper provides every vanilla enchantment.
     */
    public static final Enchantment SHARPNESS = of("sharpness");
    public static final Enchantment PROTECTION = of("protection");
    public static final Enchantment EFFICIENCY = of("efficiency");
    public static final Enchantment UNBREAKING = of("unbreaking");
    public static final Enchantment MENDING = of("mending");

    private final String key;

    protected Enchantment(String key) { this.key = key; }

    @Override
    public NamespacedKey getKey() { return NamespacedKey.minecraft(key); }

    @Override
    public boolean equals(Object o) { return o instanceof Enchantment e && e.key.equals(key); }

    @Override
    public int hashCode() { return key.hashCode(); }

    @Override
    public String toString() { return "Enchantment[minecraft:" + key + "]"; }

    private static Enchantment of(String key) {
        return new Enchantment(key) {};
    }
}
