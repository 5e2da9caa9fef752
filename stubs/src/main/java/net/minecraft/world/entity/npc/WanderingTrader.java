// Stand-in for Minecraft's WanderingTrader: only the members the mod calls, written from its callers.
package net.minecraft.world.entity.npc;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.UseItemGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class WanderingTrader extends AbstractVillager {
    private int despawnDelay;

    public WanderingTrader(EntityType<? extends WanderingTrader> type, Level level) {
        super(type, level);
    }

    // Drinks an invisibility potion while visible at night and milk while invisible by day.
    @Override
    protected void registerGoals() {
        // Only floating and the two item goals; Minecraft's trader also has goals to trade, panic,
        // avoid hostile mobs, wander and look at players.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(0, new UseItemGoal<>(this, new ItemStack(Items.POTION), SoundEvents.WANDERING_TRADER_DISAPPEARED,
                trader -> !trader.level().isDay() && !trader.isInvisible()));
        goalSelector.addGoal(0, new UseItemGoal<>(this, new ItemStack(Items.MILK_BUCKET), SoundEvents.WANDERING_TRADER_REAPPEARED,
                trader -> trader.level().isDay() && trader.isInvisible()));
    }

    @Override
    protected void updateTrades() {
        VillagerTrades.ItemListing[] common = VillagerTrades.WANDERING_TRADER_TRADES.get(1);
        VillagerTrades.ItemListing[] rare = VillagerTrades.WANDERING_TRADER_TRADES.get(2);
        // Each tier is used whenever it is present; Minecraft adds trades only when both tiers
        // exist.
        if (common != null) addOffersFromItemListings(getOffers(), common, 5);
        if (rare != null) addOffersFromItemListings(getOffers(), rare, 1);
    }

    public void setDespawnDelay(int delay) { this.despawnDelay = delay; }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide() && despawnDelay > 0 && !isTrading() && --despawnDelay == 0) discard();
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (!isAlive() || isTrading() || isBaby()) return super.mobInteract(player, hand);
        if (getOffers().isEmpty()) return InteractionResult.sidedSuccess(level().isClientSide());
        if (!level().isClientSide()) {
            setTradingPlayer(player);
            openTradingScreen(player, getDisplayName(), 1);
        }
        return InteractionResult.sidedSuccess(level().isClientSide());
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("DespawnDelay", despawnDelay);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("DespawnDelay")) despawnDelay = tag.getInt("DespawnDelay");
    }
}
