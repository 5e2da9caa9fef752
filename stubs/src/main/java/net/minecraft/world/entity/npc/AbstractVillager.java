// Stand-in for Minecraft's AbstractVillager: only the members the mod calls, written from its callers.
package net.minecraft.world.entity.npc;

import java.util.HashSet;
import java.util.OptionalInt;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

public abstract class AbstractVillager extends AgeableMob implements Merchant, Npc {
    private Player tradingPlayer;
    protected MerchantOffers offers;
    private final SimpleContainer inventory = new SimpleContainer(8);

    protected AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) {
        super(type, level);
    }

    protected abstract void updateTrades();

    protected void rewardTradeXp(MerchantOffer offer) {
    }

    // Adds up to count offers made by distinct listings picked at random.
    protected void addOffersFromItemListings(MerchantOffers offers, VillagerTrades.ItemListing[] listings, int count) {
        Set<Integer> chosen = new HashSet<>();
        if (listings.length > count) {
            while (chosen.size() < count) chosen.add(random.nextInt(listings.length));
        } else {
            for (int i = 0; i < listings.length; i++) chosen.add(i);
        }
        // A listing that returns null is skipped without drawing another, so fewer than count
        // offers can be added; Minecraft keeps drawing until count offers are added or the
        // listings run out.
        for (int index : chosen) {
            MerchantOffer offer = listings[index].getOffer(this, random);
            if (offer != null) offers.add(offer);
        }
    }

    public MerchantOffers getOffers() {
        if (offers == null) {
            offers = new MerchantOffers();
            updateTrades();
        }
        return offers;
    }

    public void setOffers(MerchantOffers offers) { this.offers = offers; }
    public void overrideOffers(MerchantOffers offers) { setOffers(offers); }
    public void setTradingPlayer(Player player) { this.tradingPlayer = player; }
    public Player getTradingPlayer() { return tradingPlayer; }
    public boolean isTrading() { return tradingPlayer != null; }
    public int getVillagerXp() { return 0; }
    public void overrideXp(int xp) { }
    public boolean showProgressBar() { return true; }
    public boolean canRestock() { return true; }
    public boolean isClientSide() { return level().isClientSide(); }
    /**
     * Empty in this stub; Minecraft's version plays the villager's yes or no sound when the
     * offered item changes.
     */
    public void notifyTradeUpdated(ItemStack stack) { }

    /**
     * Minecraft's version also triggers the trade criterion for a server-side trading player; this
     * one only counts the use and rewards XP.
     */
    public void notifyTrade(MerchantOffer offer) {
        offer.increaseUses();
        rewardTradeXp(offer);
    }

    public SimpleContainer getInventory() { return inventory; }

    public void openTradingScreen(Player player, Component name, int level) {
        OptionalInt id = player.openMenu(new SimpleMenuProvider((containerId, playerInventory, p) -> new MerchantMenu(containerId, playerInventory, this), name));
        if (id.isPresent()) {
            MerchantOffers current = getOffers();
            if (!current.isEmpty()) player.sendMerchantOffers(id.getAsInt(), current, level, getVillagerXp(), showProgressBar(), canRestock());
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (offers != null && !offers.isEmpty()) {
            tag.put("Offers", MerchantOffers.CODEC.encodeStart(RegistryOps.create(NbtOps.INSTANCE, registryAccess()), offers).getOrThrow());
        }
        ListTag items = new ListTag();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty()) items.add(stack.save(registryAccess()));
        }
        tag.put("Inventory", items);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("Offers")) {
            MerchantOffers.CODEC.parse(RegistryOps.create(NbtOps.INSTANCE, registryAccess()), tag.get("Offers")).result().ifPresent(this::setOffers);
        }
        inventory.clearContent();
        ListTag items = tag.getList("Inventory", Tag.TAG_COMPOUND);
        for (int i = 0; i < items.size() && i < inventory.getContainerSize(); i++) {
            inventory.setItem(i, ItemStack.parseOptional(registryAccess(), items.getCompound(i)));
        }
    }
}
