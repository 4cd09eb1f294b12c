// Stand-in for Bukkit's Material: the plug-in's two tools and a block to drop and pick up.
package org.bukkit;

public enum Material { STONE, WOODEN_PICKAXE, WOODEN_SHOVEL }
