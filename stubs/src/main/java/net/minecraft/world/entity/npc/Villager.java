// Stand-in for Minecraft's Villager: only the members the mod calls, written from its callers.
// VillagerMixin injects into defineSynchedData, add/readAdditionalSaveData, mobInteract,
// customServerAiStep (around its Brain.tick call), getAmbientSound, getHurtSound, getDeathSound
// and handleEntityEvent, so they are declared here.
package net.minecraft.world.entity.npc;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

public class Villager extends AbstractVillager {
    private static final EntityDataAccessor<VillagerData> DATA_VILLAGER_DATA = SynchedEntityData.defineId(Villager.class, EntityDataSerializers.VILLAGER_DATA);
    private int villagerXp;
    private long lastRestockGameTime;
    private int numberOfRestocksToday;

    public Villager(EntityType<? extends Villager> type, Level level) {
        this(type, level, VillagerType.PLAINS);
    }

    public Villager(EntityType<? extends Villager> type, Level level, VillagerType villagerType) {
        super(type, level);
        setVillagerData(getVillagerData().setType(villagerType));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_VILLAGER_DATA, new VillagerData(VillagerType.PLAINS, VillagerProfession.NONE, 1));
    }

    public VillagerData getVillagerData() { return entityData.get(DATA_VILLAGER_DATA); }

    // A new profession drops the offers, so the next getOffers() rolls that profession's trades.
    public void setVillagerData(VillagerData data) {
        if (getVillagerData().getProfession() != data.getProfession()) offers = null;
        entityData.set(DATA_VILLAGER_DATA, data);
    }

    public int getVillagerXp() { return villagerXp; }
    public void setVillagerXp(int xp) { this.villagerXp = xp; }
    public void overrideXp(int xp) { this.villagerXp = xp; }

    /**
     * Only adds the offer's XP; Minecraft's Villager also drops experience orbs and schedules a
     * level-up when one is due.
     */
    @Override
    protected void rewardTradeXp(MerchantOffer offer) {
        villagerXp += offer.getXp();
    }

    @Override
    protected void updateTrades() {
        Int2ObjectMap<VillagerTrades.ItemListing[]> levels = VillagerTrades.TRADES.get(getVillagerData().getProfession());
        if (levels == null || levels.isEmpty()) return;
        VillagerTrades.ItemListing[] listings = levels.get(getVillagerData().getLevel());
        if (listings != null) addOffersFromItemListings(getOffers(), listings, 2);
    }

    // At most twice a game day, the second some time after the first, and only when some offer was used.
    public boolean shouldRestock() {
        long sinceLastRestock = level().getGameTime() - lastRestockGameTime;
        if (sinceLastRestock >= 24000L) numberOfRestocksToday = 0;
        if (numberOfRestocksToday >= 2 || numberOfRestocksToday == 1 && sinceLastRestock < 2400L) return false;
        for (MerchantOffer offer : getOffers()) if (offer.needsRestock()) return true;
        return false;
    }

    /**
     * Unlike Minecraft's Villager, this stub updates no demand and does not resend offers to a
     * trading player.
     */
    public void restock() {
        for (MerchantOffer offer : getOffers()) offer.resetUses();
        lastRestockGameTime = level().getGameTime();
        numberOfRestocksToday++;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Brain<Villager> getBrain() {
        return (Brain<Villager>) super.getBrain();
    }

    @Override
    protected void customServerAiStep() {
        this.getBrain().tick((ServerLevel) this.level(), this);
        super.customServerAiStep();
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Babies fall through to the superclass here, while Minecraft's Villager handles them
        // itself and adjusts prices before trading.
        if (!isAlive() || isTrading() || isSleeping() || player.isSecondaryUseActive() || isBaby()) {
            return super.mobInteract(player, hand);
        }
        if (getOffers().isEmpty()) return InteractionResult.sidedSuccess(level().isClientSide());
        if (!level().isClientSide()) {
            setTradingPlayer(player);
            openTradingScreen(player, getDisplayName(), getVillagerData().getLevel());
        }
        return InteractionResult.sidedSuccess(level().isClientSide());
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return isTrading() ? SoundEvents.VILLAGER_TRADE : SoundEvents.VILLAGER_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.VILLAGER_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.VILLAGER_DEATH;
    }

    @Override
    public void handleEntityEvent(byte id) {
        // Every event goes straight to the superclass; Minecraft's Villager first handles its own
        // particle events.
        super.handleEntityEvent(id);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.put("VillagerData", getVillagerData().save());
        tag.putInt("Xp", villagerXp);
        tag.putLong("LastRestock", lastRestockGameTime);
        tag.putInt("RestocksToday", numberOfRestocksToday);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("VillagerData")) {
            VillagerData loaded = VillagerData.load(tag.getCompound("VillagerData"), getVillagerData());
            MerchantOffers kept = offers;
            setVillagerData(loaded);
            offers = kept;
        }
        if (tag.contains("Xp")) villagerXp = tag.getInt("Xp");
        lastRestockGameTime = tag.getLong("LastRestock");
        numberOfRestocksToday = tag.getInt("RestocksToday");
    }
}
