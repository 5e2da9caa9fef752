/*
 * Cures a stored villager in 150-second cycles and bakes a lasting price cut into its trades. When
 * a villager is housed and idle, the tick consumes one golden apple and one weakness item and
 * starts a zombified phase. It then counts progress once per tick up to CURE_TIME. At the end
 * finishCure rebuilds the villager from the packed item, raises its cure count and lowers each
 * trade's first cost by 20, then writes the villager back without identity or position data.
 * Taking the villager out resets the phase, and ingredients already consumed are not returned.
 */
package com.oblelix.blockentity;

import com.oblelix.item.PackedVillagerItem;
import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.registry.ModBlockEntities;
import com.oblelix.util.ItemDataHelper;

import java.util.stream.StreamSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class CureHouseBlockEntity extends AbstractMachineHouseBlockEntity {
    public static final int GOLDEN_APPLE_SLOT = 1;
    public static final int POTION_SLOT = 2;
    public static final int SLOT_COUNT = 3;
    /**
     * 20 ticks × 150 = 3000 ticks for one cure.
     */
    public static final int CURE_TIME = 20 * 150;
    private static final int CURE_DISCOUNT = -20;
    private static final String CURE_COUNT_DATA = "oblelix_cure_count";

    private int cureProgress;
    private boolean zombified;

    /**
     * Index 2 exposes the constant CURE_TIME, so progress can be shown as a fraction of the total,
     * and set ignores that index.
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> cureProgress;
                case 1 -> zombified ? 1 : 0;
                case 2 -> CURE_TIME;
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            switch (index) {
                case 0 -> cureProgress = Math.max(0, Math.min(CURE_TIME, value));
                case 1 -> zombified = value != 0;
                default -> {
                }
            }
        }

        @Override
        public int getCount() {
            return 3;
        }
    };

    public CureHouseBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.CURE_HOUSE.get(), MachineHouseType.CURE, pos, blockState, SLOT_COUNT);
    }

    public ContainerData getData() {
        return data;
    }

    public boolean isZombified() {
        return zombified;
    }

    public int getCureProgress() {
        return cureProgress;
    }

    public static void tick(Level level, BlockPos pos, BlockState state, CureHouseBlockEntity blockEntity) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        if (!blockEntity.hasVillager()) {
            blockEntity.resetCure();
            return;
        }

        if (!blockEntity.zombified) {
            if (!blockEntity.hasCureIngredients()) {
                return;
            }

            // Both ingredients are taken at the moment the cure starts, not when it finishes.
            blockEntity.items.get(GOLDEN_APPLE_SLOT).shrink(1);
            blockEntity.items.get(POTION_SLOT).shrink(1);
            blockEntity.zombified = true;
            blockEntity.cureProgress = 0;
            blockEntity.setChanged();
            return;
        }

        blockEntity.cureProgress++;
        if (blockEntity.cureProgress >= CURE_TIME) {
            blockEntity.finishCure(serverLevel);
            blockEntity.zombified = false;
            blockEntity.cureProgress = 0;
        }
        // Progress is marked dirty on every tick while curing, so the saved value stays current.
        blockEntity.setChanged();
    }

    private boolean hasCureIngredients() {
        return items.get(GOLDEN_APPLE_SLOT).is(Items.GOLDEN_APPLE)
            && isWeaknessCureItem(items.get(POTION_SLOT));
    }

    public static boolean isWeaknessCureItem(ItemStack stack) {
        // Only the four potion-bearing item types count, and their potion contents must include
        // the Weakness effect, so a plain water bottle fails.
        return (stack.is(Items.POTION) || stack.is(Items.SPLASH_POTION) || stack.is(Items.LINGERING_POTION) || stack.is(Items.TIPPED_ARROW))
            && stack.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY).getAllEffects().iterator().hasNext()
            && StreamSupport.stream(stack.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY).getAllEffects().spliterator(), false)
                .anyMatch(effect -> effect.getEffect().is(MobEffects.WEAKNESS));
    }

    private void finishCure(ServerLevel level) {
        ItemStack stack = items.get(VILLAGER_SLOT);
        CompoundTag villagerTag = PackedVillagerItem.getVillagerData(stack);
        if (villagerTag == null) {
            // If the stack holds no villager data, or no villager can be created, nothing is
            // written back, but tick still clears the cure state and the ingredients stay spent.
            return;
        }

        Villager villager = EntityType.VILLAGER.create(level);
        if (villager == null) {
            return;
        }

        CompoundTag loadTag = villagerTag.copy();
        // The UUID is stripped before load so the temporary villager does not carry the stored
        // entity's identity.
        loadTag.remove("UUID");
        villager.load(loadTag);

        int cureCount = getCureCount(villager) + 1;
        villager.getPersistentData().putInt(CURE_COUNT_DATA, cureCount);
        MerchantOffers offers = villager.getOffers();
        for (int i = 0; i < offers.size(); i++) {
            // Each finished cure subtracts another 20 from the already lowered costs, so cures
            // stack without needing the cure count here.
            offers.set(i, createPermanentlyDiscountedOffer(offers.get(i), 1));
        }
        villager.setOffers(offers);

        CompoundTag updatedTag = new CompoundTag();
        villager.saveWithoutId(updatedTag);
        sanitizeStoredVillagerTag(updatedTag);
        ItemDataHelper.getOrCreateTag(stack).put("VillagerData", updatedTag);
    }

    public static int getCureCount(Villager villager) {
        return Math.max(0, villager.getPersistentData().getInt(CURE_COUNT_DATA));
    }

    public static MerchantOffer createPermanentlyDiscountedOffer(MerchantOffer offer, int cureCount) {
        if (cureCount <= 0) {
            return offer;
        }

        ItemCost originalCost = offer.getItemCostA();
        // A cost of 24 becomes max(1, 24 − 20) = 4, and a cost of 15 is floored at 1, so an offer
        // is never free.
        ItemCost discountedCost = new ItemCost(originalCost.item(), Math.max(1, originalCost.count() + CURE_DISCOUNT * cureCount), originalCost.components());
        // The rebuilt offer starts with 0 uses and keeps its max uses, xp, price multiplier and
        // demand.
        return new MerchantOffer(discountedCost, offer.getItemCostB(), offer.getResult().copy(), 0, offer.getMaxUses(), offer.getXp(), offer.getPriceMultiplier(), offer.getDemand());
    }

    /**
     * Removes identity, position, motion, rotation, passenger and leash keys so the stored
     * villager carries no world placement.
     */
    private static void sanitizeStoredVillagerTag(CompoundTag villagerTag) {
        villagerTag.remove("UUID");
        villagerTag.remove("UUIDMost");
        villagerTag.remove("UUIDLeast");
        villagerTag.remove("Pos");
        villagerTag.remove("Motion");
        villagerTag.remove("Rotation");
        villagerTag.remove("Passengers");
        villagerTag.remove("Leash");
    }

    private void resetCure() {
        // Returns early when already idle, so an empty house does not mark itself changed on every
        // tick.
        if (!zombified && cureProgress == 0) {
            return;
        }

        zombified = false;
        cureProgress = 0;
        setChanged();
    }

    @Override
    protected boolean canAutomationPlace(int slot, ItemStack stack, @Nullable Direction direction) {
        return switch (slot) {
            // Only ingredient slots accept automated input, each with the same check the cure
            // itself uses.
            case GOLDEN_APPLE_SLOT -> stack.is(Items.GOLDEN_APPLE);
            case POTION_SLOT -> isWeaknessCureItem(stack);
            default -> false;
        };
    }

    @Override
    protected void saveMachineData(CompoundTag tag) {
        tag.putInt("CureProgress", cureProgress);
        tag.putBoolean("Zombified", zombified);
    }

    @Override
    protected void loadMachineData(CompoundTag tag) {
        // Progress loaded from a tag is clamped into 0..CURE_TIME.
        cureProgress = Math.max(0, Math.min(CURE_TIME, tag.getInt("CureProgress")));
        zombified = tag.getBoolean("Zombified");
    }

    @Override
    @Nullable
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return MachineHouseMenu.cure(containerId, inventory, this, worldPosition);
    }
}
