// Stand-in for Bukkit's LivingEntity: an entity with health, such as a mob or a player.
package org.bukkit.entity;

import org.bukkit.Location;

public class LivingEntity extends Entity {
    private final double maxHealth = 20;
    private double health = maxHealth;

    public LivingEntity(String name, Location location) {
        super(name, location);
    }

    public double getHealth() {
        return health;
    }

    public void setHealth(double health) {
        // Accepts any value; Bukkit throws beyond 0 to max health.
        this.health = health;
    }

    public double getMaxHealth() {
        return maxHealth;
    }
}
