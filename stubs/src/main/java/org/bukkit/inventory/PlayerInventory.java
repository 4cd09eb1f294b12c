// Stand-in for Bukkit's PlayerInventory: the items a player carries, by slot from 0.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

public class PlayerInventory {
    private final List<ItemStack> contents = new ArrayList<>();

    public void addItem(ItemStack... items) {
        // Appends without Bukkit's stacking, slot limit or leftover map.
        contents.addAll(List.of(items));
    }

    public List<ItemStack> getContents() {
        return contents;
    }
}
