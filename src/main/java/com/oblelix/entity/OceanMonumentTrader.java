package com.oblelix.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.level.Level;

/**
 * The wandering trader of the ocean monument (StructureTraderVariant.OCEAN_MONUMENT). It lives
 * under water: it breathes there and the current does not push it around; its swim goal and
 * trades come from StructureTraderVariant.configure.
 */
public class OceanMonumentTrader extends WanderingTrader {
    public OceanMonumentTrader(EntityType<? extends OceanMonumentTrader> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean canBreatheUnderwater() {
        return true;
    }

    @Override
    public boolean isPushedByFluid() {
        return false;
    }
}
