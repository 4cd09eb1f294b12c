// Stand-in for Bukkit's Projectile: an arrow or the like, which hits for the entity that shot it.
package org.bukkit.entity;

public class Projectile extends Entity {
    private final LivingEntity shooter;

    public Projectile(String name, LivingEntity shooter) {
        super(name, shooter.getLocation());
        this.shooter = shooter;
    }

    public LivingEntity getShooter() {
        return shooter;
    }
}
