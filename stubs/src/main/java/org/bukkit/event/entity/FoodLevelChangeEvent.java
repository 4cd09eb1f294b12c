// Stand-in for Bukkit's FoodLevelChangeEvent: an entity's food level is about to change.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class FoodLevelChangeEvent extends EntityEvent {
    private final int foodLevel;

    public FoodLevelChangeEvent(Entity entity, int foodLevel) {
        super(entity);
        this.foodLevel = foodLevel;
    }

    public int getFoodLevel() {
        return foodLevel;
    }
}
