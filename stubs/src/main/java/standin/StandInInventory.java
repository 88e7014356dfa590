// Stand-in for the Paper server: the host's part that CoreLink needs, not the real server.
package standin;

import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * A player's inventory (41 slots: 0-35 storage, 36 boots, 37 leggings, 38 chestplate, 39 helmet,
 * 40 off hand; slot 0 is the main hand) or an ender chest (27 slots).
 */
public class StandInInventory implements PlayerInventory {
    private final ItemStack[] items;
    private final boolean player;

    StandInInventory(int size, boolean player) {
        this.items = new ItemStack[size];
        this.player = player;
    }

    @Override public synchronized int getSize() { return items.length; }
    @Override public synchronized ItemStack getItem(int index) { return items[index]; }
    @Override public synchronized void setItem(int index, ItemStack item) { items[index] = item; }
    @Override public synchronized ItemStack[] getContents() { return items.clone(); }

    @Override
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        int storage = player ? 36 : items.length;
        for (int a = 0; a < add.length; a++) {
            ItemStack stack = add[a];
            int amount = stack.getAmount();
            for (int i = 0; i < storage && amount > 0; i++) {
                ItemStack in = items[i];
                // Only stacks without item meta merge here; Paper also merges stacks whose meta is
                // equal.
                if (in != null && in.getType() == stack.getType() && !in.hasItemMeta() && !stack.hasItemMeta() && in.getAmount() < 64) {
                    // Stacks are capped at 64 whatever the material, while Paper uses the item's
                    // own maximum, such as 16 for ender pearls or 1 for swords.
                    int moved = Math.min(amount, 64 - in.getAmount());
                    in.setAmount(in.getAmount() + moved);
                    amount -= moved;
                }
            }
            for (int i = 0; i < storage && amount > 0; i++) {
                if (items[i] == null || items[i].getType() == Material.AIR) {
                    ItemStack put = stack.clone();
                    put.setAmount(Math.min(amount, 64));
                    items[i] = put;
                    amount -= put.getAmount();
                }
            }
            if (amount > 0) {
                ItemStack rest = stack.clone();
                rest.setAmount(amount);
                left.put(a, rest);
            }
        }
        return left;
    }

    @Override public synchronized void clear() { java.util.Arrays.fill(items, null); }
    @Override public ItemStack getBoots() { return getItem(36); }
    @Override public ItemStack getLeggings() { return getItem(37); }
    @Override public ItemStack getChestplate() { return getItem(38); }
    @Override public ItemStack getHelmet() { return getItem(39); }
    @Override public void setBoots(ItemStack item) { setItem(36, item); }
    @Override public void setLeggings(ItemStack item) { setItem(37, item); }
    @Override public void setChestplate(ItemStack item) { setItem(38, item); }
    @Override public void setHelmet(ItemStack item) { setItem(39, item); }
    @Override public ItemStack getItemInOffHand() { return orAir(getItem(40)); }
    @Override public void setItemInOffHand(ItemStack item) { setItem(40, item); }

    private static ItemStack orAir(ItemStack item) { return item != null ? item : new ItemStack(Material.AIR, 0); }
}
