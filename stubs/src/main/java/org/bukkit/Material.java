// Stand-in for the Paper API, written from CoreLink's calls; not Paper's own code.
package org.bukkit;

public enum Material {
    AIR(true), STONE(true), DIRT(true), GRASS_BLOCK(true), COBBLESTONE(true), SAND(true), OAK_LOG(true),
    OAK_PLANKS(true), CRAFTING_TABLE(true), CHEST(true), TORCH(true), NETHERRACK(true),
    DIAMOND(false), IRON_INGOT(false), GOLD_INGOT(false), COAL(false), STICK(false), APPLE(false), BREAD(false),
    COOKED_BEEF(false), ARROW(false), BOW(false), ENDER_PEARL(false), SHIELD(false),
    WOODEN_SWORD(false), IRON_SWORD(false), DIAMOND_SWORD(false), DIAMOND_PICKAXE(false),
    DIAMOND_HELMET(false), DIAMOND_CHESTPLATE(false), DIAMOND_LEGGINGS(false), DIAMOND_BOOTS(false);

    private final boolean block;

    Material(boolean block) { this.block = block; }

    public boolean isBlock() { return block; }

    public boolean isItem() { return this != AIR; }

    public static Material matchMaterial(String name) {
        // Upper-cases in the default locale and replaces only single spaces, while Bukkit uses the
        // English locale.
        String n = name.toUpperCase().replace("MINECRAFT:", "").replace(' ', '_');
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
