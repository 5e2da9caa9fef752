/*
 * Redstone-fired arrow house: each shot builds a straight arrow through the shared helper, with
 * the bow slot as the firing weapon. The bow's Power and Flame levels raise the arrow's damage and
 * set it on fire. The arrow is marked in its persistent data under SKELETON_HOUSE_ARROW_TAG and
 * then spawned. Only enchanted bows are accepted into the bow slot, from players or from
 * automation.
 */
package com.oblelix.blockentity;

import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.registry.ModBlockEntities;
import com.oblelix.registry.ModEnchantments;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class SkeletonHouseBlockEntity extends ProjectileHouseBlockEntity {
    public static final int BOW_SLOT = 1;
    public static final int SLOT_COUNT = 2;
    public static final String SKELETON_HOUSE_ARROW_TAG = "ObleLixSkeletonHouseArrow";

    public SkeletonHouseBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.SKELETON_HOUSE.get(), MachineHouseType.SKELETON, pos, blockState, SLOT_COUNT);
    }

    @Override
    protected void shootProjectile(Level level, Vec3 origin, Vec3 direction) {
        // The bow slot may be empty, in which case the helper passes no firing weapon and the
        // arrow keeps its plain base damage.
        Arrow arrow = createStraightArrow(level, origin, direction, items.get(BOW_SLOT));
        applyBowEnchantments(arrow);
        arrow.getPersistentData().putBoolean(SKELETON_HOUSE_ARROW_TAG, true);
        level.addFreshEntity(arrow);
    }

    private void applyBowEnchantments(Arrow arrow) {
        ItemStack bow = items.get(BOW_SLOT);
        // A missing or unenchanted bow leaves the arrow at the helper's 2.0 base damage with no
        // fire.
        if (!isEnchantedBow(bow)) {
            return;
        }
        int power = ModEnchantments.getLevel(bow, Enchantments.POWER);
        if (power > 0) {
            // Each Power level adds 0.5 plus a flat 0.5, so Power III gives 2.0 + 1.5 + 0.5 = 4.0.
            arrow.setBaseDamage(arrow.getBaseDamage() + power * 0.5 + 0.5);
        }
        if (ModEnchantments.getLevel(bow, Enchantments.FLAME) > 0) {
            // Any Flame level sets the arrow burning for 100 ticks, which is five seconds.
            arrow.setRemainingFireTicks(100);
        }
    }

    public static boolean isEnchantedBow(ItemStack stack) {
        // Any enchantment qualifies the bow, not only Power or Flame.
        return stack.is(Items.BOW) && !stack.getEnchantments().isEmpty();
    }

    @Override
    protected SoundEvent shootSound() {
        return SoundEvents.SKELETON_SHOOT;
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // The villager slot goes through the base check, the bow slot takes only enchanted bows
        // and every other slot is refused.
        return slot == VILLAGER_SLOT ? isValidVillagerSlotStack(stack) : slot == BOW_SLOT && isEnchantedBow(stack);
    }

    @Override
    protected boolean canAutomationPlace(int slot, ItemStack stack, @Nullable Direction direction) {
        // Automation may insert only into the bow slot.
        return slot == BOW_SLOT && isEnchantedBow(stack);
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return MachineHouseMenu.skeleton(containerId, inventory, this, worldPosition);
    }
}
