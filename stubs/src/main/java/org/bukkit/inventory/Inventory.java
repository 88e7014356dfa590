// Stand-in for the Paper API, written from CoreLink's calls; not Paper's own code.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    int getSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    ItemStack[] getContents();
    /** Puts the items in free slots; what did not fit is returned by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    void clear();
}
