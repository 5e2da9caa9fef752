/*
 * Adds costume, food-slot and trading-table behaviour to the villager entity. Three synced strings
 * carry the costume id, appearance and parts to clients. They are defined with the entity data,
 * written and read alongside the save tag, and rewritten whenever the costume stack changes, so
 * appearance and parts always follow the stack. The costume slot is filled lazily from the
 * villager's biome type until a save, a setter or the biome initializer marks it initialized. Each
 * server AI step may eat one food item to heal, and copies the offers before the brain tick so
 * they can be put back if the pinned trading-table profession is restored after it.
 */
package com.oblelix.mixin;

import com.oblelix.blockentity.TradingTableBlockEntity;
import com.oblelix.costume.CostumeAppearance;
import com.oblelix.costume.CostumeIds;
import com.oblelix.costume.CostumeInventory;
import com.oblelix.costume.CostumeItem;
import com.oblelix.costume.CostumeParts;
import com.oblelix.costume.CostumeSkinStorage;
import com.oblelix.costume.CostumeVariant;
import com.oblelix.costume.CostumeWearer;
import com.oblelix.menu.VillagerFoodInventory;
import com.oblelix.menu.VillagerInventoryMenus;
import com.oblelix.menu.VillagerScreenPreference;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffers;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Villager.class)
public abstract class VillagerMixin implements CostumeWearer, CostumeInventory, CostumeAppearance, CostumeParts, VillagerFoodInventory {
    /**
     * Synced costume id: empty, "classic", a "custom:" id the skin storage accepts, or a
     * normalized variant id, as chosen by obleLix$setCostume.
     */
    @Unique
    private static final EntityDataAccessor<String> VILLAGER_HOUSE_COSTUME = SynchedEntityData.defineId(Villager.class, EntityDataSerializers.STRING);
    /**
     * Synced appearance string derived from the costume stack; every write through the setter also
     * refreshes the villager's dimensions.
     */
    @Unique
    private static final EntityDataAccessor<String> VILLAGER_HOUSE_COSTUME_APPEARANCE = SynchedEntityData.defineId(Villager.class, EntityDataSerializers.STRING);
    @Unique
    private static final EntityDataAccessor<String> VILLAGER_HOUSE_COSTUME_PARTS = SynchedEntityData.defineId(Villager.class, EntityDataSerializers.STRING);
    /**
     * Offers copied at the head of each server AI step while the persistent data holds the
     * trading-table profession key, otherwise null; cleared again after the brain tick.
     */
    @Unique
    private MerchantOffers oblelix$pinnedOffers;
    /**
     * Costume slot, always held as a single item when set through obleLix$setCostumeStack; read it
     * through obleLix$getCostumeStack so the lazy biome fill runs first.
     */
    @Unique
    private ItemStack oblelix$costumeStack = ItemStack.EMPTY;
    @Unique
    private ItemStack oblelix$foodStack = ItemStack.EMPTY;
    /**
     * Stays false until a save tag, a setter or the biome initializer fills the costume slot, so
     * the lazy fill never replaces a chosen stack.
     */
    @Unique
    private boolean oblelix$costumeSlotInitialized;

    @Inject(method = "defineSynchedData", at = @At("TAIL"))
    private void oblelix$defineCostumeData(SynchedEntityData.Builder builder, CallbackInfo callback) {
        // Each accessor needs a default registered here before get or set on it works.
        builder.define(VILLAGER_HOUSE_COSTUME, "");
        builder.define(VILLAGER_HOUSE_COSTUME_APPEARANCE, "");
        builder.define(VILLAGER_HOUSE_COSTUME_PARTS, "");
    }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void oblelix$saveCostume(CompoundTag tag, CallbackInfo callback) {
        tag.putString("ObleLixCostumeType", this.obleLix$getCostume());
        // Ensuring the slot first means a villager saved before anyone read its costume still
        // writes its biome costume, so the next load takes the saved-stack branch.
        oblelix$ensureCostumeSlot();
        tag.put("ObleLixCostumeStack", oblelix$costumeStack.saveOptional(((Villager) (Object) this).registryAccess()));
        tag.put("ObleLixFoodStack", oblelix$foodStack.saveOptional(((Villager) (Object) this).registryAccess()));
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void oblelix$loadCostume(CompoundTag tag, CallbackInfo callback) {
        // getString yields an empty string for a missing key, which the setter stores as an empty
        // id.
        this.obleLix$setCostume(tag.getString("ObleLixCostumeType"));
        // Precedence: a saved stack wins, then the classic id, then any other id rebuilt into an
        // item; only with no id at all is the biome costume created.
        if (tag.contains("ObleLixCostumeStack")) {
            oblelix$costumeStack = ItemStack.parseOptional(((Villager) (Object) this).registryAccess(), tag.getCompound("ObleLixCostumeStack"));
            oblelix$costumeSlotInitialized = true;
            // An empty saved slot means the costume was taken off, which maps to the classic id.
            if (oblelix$costumeStack.isEmpty()) {
                this.obleLix$setCostume("classic");
            }
        } else if ("classic".equals(this.obleLix$getCostume())) {
            oblelix$costumeStack = ItemStack.EMPTY;
            oblelix$costumeSlotInitialized = true;
        } else if (!this.obleLix$getCostume().isEmpty()) {
            String costume = this.obleLix$getCostume();
            // For example "custom:abc" builds a custom item for "abc", while a plain id such as
            // "ranger" goes through CostumeItem.create.
            oblelix$costumeStack = costume.startsWith("custom:")
                    ? CostumeItem.createCustom(costume.substring("custom:".length()))
                    : CostumeItem.create(costume);
            oblelix$costumeSlotInitialized = true;
        } else {
            oblelix$initializeBiomeCostume();
        }
        oblelix$foodStack = ItemStack.parseOptional(((Villager) (Object) this).registryAccess(), tag.getCompound("ObleLixFoodStack"));
        // Appearance and parts are recomputed from whichever stack was chosen above rather than
        // read from the tag.
        this.obleLix$setCostumeAppearance(CostumeItem.getVillagerAppearance(oblelix$costumeStack));
        this.obleLix$setCostumeParts(CostumeItem.getVillagerParts(oblelix$costumeStack));
    }

    @Inject(method = "mobInteract", at = @At("HEAD"), cancellable = true)
    private void oblelix$openInventoryForUnemployed(Player player, InteractionHand hand, CallbackInfoReturnable<InteractionResult> callback) {
        Villager villager = (Villager) (Object) this;
        var profession = villager.getVillagerData().getProfession();
        // Spawn eggs, dead, trading or sleeping villagers and secondary-use (sneaking) players
        // fall through to vanilla handling.
        if (player.getItemInHand(hand).is(Items.VILLAGER_SPAWN_EGG)
                || !villager.isAlive()
                || villager.isTrading()
                || villager.isSleeping()
                || player.isSecondaryUseActive()) {
            return;
        }
        // Employed villagers keep vanilla trading unless a server player prefers the inventory
        // screen; in that case the menu opens and CONSUME stops the vanilla trade screen.
        if (profession != VillagerProfession.NONE
                && profession != VillagerProfession.NITWIT) {
            if (!villager.level().isClientSide()
                    && player instanceof ServerPlayer serverPlayer
                    && VillagerScreenPreference.prefersInventory(serverPlayer)) {
                VillagerInventoryMenus.open(serverPlayer, villager);
                callback.setReturnValue(InteractionResult.CONSUME);
            }
            return;
        }
        // Unemployed villagers and nitwits get the inventory menu instead of vanilla handling; the
        // client only returns a sided success without opening anything.
        if (!villager.level().isClientSide()
                && player instanceof ServerPlayer serverPlayer) {
            VillagerInventoryMenus.open(serverPlayer, villager);
        }
        callback.setReturnValue(InteractionResult.sidedSuccess(villager.level().isClientSide()));
    }

    @Inject(method = "customServerAiStep", at = @At("HEAD"))
    private void oblelix$rememberTradingTableOffers(CallbackInfo callback) {
        Villager villager = (Villager) (Object) this;
        // Every 20th tick an injured villager eats one item from the food slot if it has food
        // properties; nutrition 4 heals 4, and nutrition 0 still heals 1.
        if (villager.tickCount % 20 == 0 && villager.getHealth() < villager.getMaxHealth()) {
            FoodProperties food = oblelix$foodStack.get(DataComponents.FOOD);
            if (food != null) {
                villager.heal(Math.max(1, food.nutrition()));
                oblelix$foodStack.shrink(1);
                villager.playSound(SoundEvents.GENERIC_EAT, 1.0F, 1.0F);
            }
        }
        // The copy is taken at the head of the step so the offers as they stood before this step's
        // brain tick can be put back after it.
        if (villager.getPersistentData().contains("ObleLixTradingTableProfession")) {
            oblelix$pinnedOffers = villager.getOffers().copy();
        } else {
            oblelix$pinnedOffers = null;
        }
    }

    @Inject(
            method = "customServerAiStep",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/ai/Brain;tick(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/LivingEntity;)V", shift = At.Shift.AFTER)
    )
    private void oblelix$restoreTradingTableProfession(CallbackInfo callback) {
        Villager villager = (Villager) (Object) this;
        // Offers are put back only when restorePinnedProfession reports a restore and a copy was
        // taken at the head of this step.
        if (TradingTableBlockEntity.restorePinnedProfession(villager) && oblelix$pinnedOffers != null) {
            villager.setOffers(oblelix$pinnedOffers);
        }
        // Cleared every step so a copy never carries over into a later step.
        oblelix$pinnedOffers = null;
    }

    @Inject(method = "getAmbientSound", at = @At("HEAD"), cancellable = true)
    private void oblelix$hidePlayerSkinAmbientSound(CallbackInfoReturnable<SoundEvent> callback) {
        if (this.obleLix$isUsingPlayerSkin()) {
            // A null ambient sound leaves the villager silent while idle.
            callback.setReturnValue(null);
        }
    }

    @Inject(method = "getHurtSound", at = @At("HEAD"), cancellable = true)
    private void oblelix$usePlayerHurtSound(DamageSource source, CallbackInfoReturnable<SoundEvent> callback) {
        if (this.obleLix$isUsingPlayerSkin()) {
            // Plays the damage type's own hurt sound instead of the villager's.
            callback.setReturnValue(source.type().effects().sound());
        }
    }

    @Inject(method = "getDeathSound", at = @At("HEAD"), cancellable = true)
    private void oblelix$usePlayerDeathSound(CallbackInfoReturnable<SoundEvent> callback) {
        if (this.obleLix$isUsingPlayerSkin()) {
            callback.setReturnValue(SoundEvents.PLAYER_DEATH);
        }
    }

    @Inject(method = "handleEntityEvent", at = @At("HEAD"), cancellable = true)
    private void oblelix$hidePlayerSkinAngerParticles(byte eventId, CallbackInfo callback) {
        // Only event id 13 is dropped, and only while a player skin is in use; every other event
        // reaches vanilla handling.
        if (eventId == 13 && this.obleLix$isUsingPlayerSkin()) {
            callback.cancel();
        }
    }

    @Override
    public String obleLix$getCostume() {
        return ((Villager) (Object) this).getEntityData().get(VILLAGER_HOUSE_COSTUME);
    }

    @Override
    public String obleLix$getCostumeAppearance() {
        return ((Villager) (Object) this).getEntityData().get(VILLAGER_HOUSE_COSTUME_APPEARANCE);
    }

    @Override
    public String obleLix$getCostumeParts() {
        return ((Villager) (Object) this).getEntityData().get(VILLAGER_HOUSE_COSTUME_PARTS);
    }

    @Override
    public void obleLix$setCostumeAppearance(String appearance) {
        Villager villager = (Villager) (Object) this;
        // Null becomes empty, and dimensions are recomputed after each change so any size tied to
        // the appearance takes effect.
        villager.getEntityData().set(VILLAGER_HOUSE_COSTUME_APPEARANCE, appearance == null ? "" : appearance);
        villager.refreshDimensions();
    }

    @Override
    public void obleLix$setCostumeParts(String parts) {
        ((Villager) (Object) this).getEntityData().set(VILLAGER_HOUSE_COSTUME_PARTS, parts == null ? "" : parts);
    }

    @Override
    public void obleLix$setCostume(String costume) {
        String value = "";
        if (costume != null && !costume.isEmpty()) {
            // A custom id is kept only if the storage accepts the part after the prefix; otherwise
            // it is normalized. "steve" is stored as "classic".
            if (costume.startsWith("custom:") && CostumeSkinStorage.validId(costume.substring("custom:".length()))) {
                value = costume;
            } else {
                value = "classic".equals(costume) || "steve".equals(costume) ? "classic" : CostumeIds.normalize(costume);
            }
        }
        ((Villager) (Object) this).getEntityData().set(VILLAGER_HOUSE_COSTUME, value);
    }

    @Override
    public ItemStack obleLix$getCostumeStack() {
        oblelix$ensureCostumeSlot();
        return oblelix$costumeStack;
    }

    @Override
    public void obleLix$setCostumeStack(ItemStack stack) {
        oblelix$costumeSlotInitialized = true;
        // Stores a one-item copy, so the caller's stack and its count are left unchanged.
        oblelix$costumeStack = stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1);
        this.obleLix$setCostumeAppearance(CostumeItem.getVillagerAppearance(oblelix$costumeStack));
        this.obleLix$setCostumeParts(CostumeItem.getVillagerParts(oblelix$costumeStack));
        Villager villager = (Villager) (Object) this;
        // The id follows the stack: empty becomes classic, a custom skin becomes "custom:<id>", a
        // built-in variant with a villager type changes the villager's type and clears the id, and
        // anything else stores the variant id.
        if (oblelix$costumeStack.isEmpty()) {
            this.obleLix$setCostume("classic");
        } else {
            String custom = CostumeItem.getCustomSkinId(oblelix$costumeStack);
            String variantId = CostumeItem.getVariantId(oblelix$costumeStack);
            CostumeVariant variant = CostumeItem.getVariant(oblelix$costumeStack);
            if (!custom.isEmpty()) {
                this.obleLix$setCostume("custom:" + custom);
            } else if (CostumeIds.isBuiltIn(variantId) && variant.villagerType() != null) {
                villager.setVillagerData(villager.getVillagerData().setType(variant.villagerType()));
                this.obleLix$setCostume("");
            } else {
                this.obleLix$setCostume(variantId);
            }
        }
    }

    @Override
    public ItemStack obleLix$getFoodStack() {
        return oblelix$foodStack;
    }

    @Override
    public void obleLix$setFoodStack(ItemStack stack) {
        // Unlike the costume slot, the food copy keeps the whole count, which the AI step then
        // eats one at a time.
        oblelix$foodStack = stack.isEmpty() ? ItemStack.EMPTY : stack.copy();
    }

    @Unique
    private void oblelix$ensureCostumeSlot() {
        // Only a read before any load or set triggers the biome fill.
        if (!oblelix$costumeSlotInitialized) {
            oblelix$initializeBiomeCostume();
        }
    }

    @Unique
    private void oblelix$initializeBiomeCostume() {
        Villager villager = (Villager) (Object) this;
        // The biome costume comes from the current villager type, with appearance, parts and id
        // cleared so no other costume state is kept alongside it.
        CostumeVariant biomeCostume = CostumeVariant.forVillagerType(villager.getVillagerData().getType());
        oblelix$costumeStack = CostumeItem.create(biomeCostume);
        this.obleLix$setCostumeAppearance("");
        this.obleLix$setCostumeParts("");
        oblelix$costumeSlotInitialized = true;
        this.obleLix$setCostume("");
    }

}
