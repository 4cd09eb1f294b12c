// Stand-in for Bukkit's Entity: something named at a location in a world.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

public class Entity {
    private final String name;
    private Location location;

    public Entity(String name, Location location) {
        this.name = name;
        this.location = location;
    }

    public String getName() {
        return name;
    }

    public Location getLocation() {
        return location;
    }

    public World getWorld() {
        return location.getWorld();
    }

    /**
     * Returns nothing, where Bukkit's teleport returns whether it succeeded.
     */
    public void teleport(Location location) {
        this.location = location;
    }
}
