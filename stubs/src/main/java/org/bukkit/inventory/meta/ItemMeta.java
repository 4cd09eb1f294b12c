// Stand-in for Bukkit's ItemMeta: an item's display name.
package org.bukkit.inventory.meta;

import java.util.Objects;

/**
 * Unlike Bukkit's ItemMeta interface, this stub is a plain class that holds only a display name.
 */
public class ItemMeta {
    private String displayName;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public ItemMeta clone() {
        ItemMeta copy = new ItemMeta();
        copy.displayName = displayName;
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemMeta meta && Objects.equals(displayName, meta.displayName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(displayName);
    }
}
