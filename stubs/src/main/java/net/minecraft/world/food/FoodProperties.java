// Stand-in for Minecraft's FoodProperties: the FOOD data component.
package net.minecraft.world.food;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat, float eatSeconds) {
    /**
     * Unlike Minecraft's record, this one has no effects list and its codec accepts negative
     * nutrition.
     */
    public static final Codec<FoodProperties> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("nutrition").forGetter(FoodProperties::nutrition),
            Codec.FLOAT.fieldOf("saturation").forGetter(FoodProperties::saturation),
            Codec.BOOL.optionalFieldOf("can_always_eat", false).forGetter(FoodProperties::canAlwaysEat),
            Codec.FLOAT.optionalFieldOf("eat_seconds", 1.6F).forGetter(FoodProperties::eatSeconds)
    ).apply(i, FoodProperties::new));

    public int eatDurationTicks() { return (int) (eatSeconds * 20.0F); }
}
