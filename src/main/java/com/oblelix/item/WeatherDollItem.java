package com.oblelix.item;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Weather dolls, used up on use. The sunny doll (CLEAR) clears the sky; the rainy doll (INVERSE)
 * turns the weather to the other state: rain or thunder stops, a clear sky starts to rain.
 */
public class WeatherDollItem extends Item {
    /**
     * How long the new weather holds before the game's own cycle takes over: half a day.
     */
    private static final int WEATHER_DURATION = 12000;

    private final Weather weather;

    public WeatherDollItem(Properties properties, Weather weather) {
        super(properties);
        this.weather = weather;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level instanceof ServerLevel serverLevel) {
            boolean rain = weather == Weather.INVERSE && !serverLevel.isRaining();
            if (rain) {
                serverLevel.setWeatherParameters(0, WEATHER_DURATION, true, false);
            } else {
                serverLevel.setWeatherParameters(WEATHER_DURATION, 0, false, false);
            }
            serverLevel.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0F, rain ? 0.6F : 1.4F);
            player.awardStat(Stats.ITEM_USED.get(this));
            if (!player.getAbilities().instabuild) {
                stack.shrink(1);
            }
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    public enum Weather {
        CLEAR,
        INVERSE
    }
}
