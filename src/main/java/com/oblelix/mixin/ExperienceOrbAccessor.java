package com.oblelix.mixin;

import net.minecraft.world.entity.ExperienceOrb;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ExperienceOrb.class)
public interface ExperienceOrbAccessor {

  /**
   * How many equal orbs a merged orb stands for; each is worth the orb's value.
   */
  @Accessor("count")
  int oblelix$getCount();

  @Accessor("count")
  void oblelix$setCount(int count);
}
