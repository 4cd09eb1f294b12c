// Stand-in for Bukkit's EntityPickupItemEvent: an entity is about to pick up an item.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;

public class EntityPickupItemEvent extends EntityEvent {
    public EntityPickupItemEvent(LivingEntity entity) {
        super(entity);
    }
}
