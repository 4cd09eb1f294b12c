// Stand-in for Bukkit's CreatureSpawnEvent: a mob is about to spawn.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;

public class CreatureSpawnEvent extends EntityEvent {
    public CreatureSpawnEvent(LivingEntity entity) {
        super(entity);
    }

    public Location getLocation() {
        return getEntity().getLocation();
    }
}
