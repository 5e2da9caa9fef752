/*
 * Lets a player's registered compact boxes act as a hidden ammo supply for bows and crossbows.
 * When vanilla finds no projectile, onGetProjectile offers one copy of the stored item from the
 * first qualifying box. The bow-release and crossbow-stop handlers then take one from a box, using
 * the same findAmmoBox scan, but only when no ordinary ammunition exists. On every server player
 * tick, grounded arrows that may be picked up within a block of the player go into the first
 * storage-enchanted box holding an identical item.
 */
package com.oblelix.event;

import com.oblelix.item.CompactBoxItem;
import com.oblelix.registry.ModEnchantments;
import com.oblelix.registry.ModItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.enchantment.Enchantments;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingGetProjectileEvent;
import net.neoforged.neoforge.event.entity.player.ArrowLooseEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "oblelix")
public final class CompactBoxAmmoEvents {
    private CompactBoxAmmoEvents() {
    }

    @SubscribeEvent
    public static void onGetProjectile(LivingGetProjectileEvent event) {
        // Non-players are skipped, and so is any case where vanilla already found ammunition, so
        // the box is only a fallback.
        if (!(event.getEntity() instanceof Player player) || !event.getProjectileItemStack().isEmpty()) {
            return;
        }

        ItemStack box = findAmmoBox(player, event.getProjectileWeaponItemStack());
        if (!box.isEmpty()) {
            // Only a single copy is offered here and the box is not touched; the stored count is
            // lowered later when the shot actually fires.
            event.setProjectileItemStack(CompactBoxItem.getStoredItem(box).copyWithCount(1));
        }
    }

    @SubscribeEvent
    public static void onArrowLoose(ArrowLooseEvent event) {
        // Leaves the box alone wherever vanilla would not spend ammo: creative mode, Infinity, or
        // a draw too weak to fire (power below 0.1). It also returns when ordinary ammo exists,
        // because vanilla spends that instead. Client events are ignored so the count drops only
        // once.
        if (event.getLevel().isClientSide
                || !(event.getBow().getItem() instanceof BowItem)
                || event.getEntity().getAbilities().instabuild
                || ModEnchantments.getLevel(event.getBow(), Enchantments.INFINITY) > 0
                || BowItem.getPowerForTime(event.getCharge()) < 0.1F
                || hasNormalAmmo(event.getEntity(), event.getBow())) {
            return;
        }

        consumeAmmoBox(event.getEntity(), event.getBow());
    }

    @SubscribeEvent
    public static void onUseItemStop(LivingEntityUseItemEvent.Stop event) {
        if (event.getEntity().level().isClientSide
                || !(event.getEntity() instanceof Player player)
                || !(event.getItem().getItem() instanceof CrossbowItem)
                || player.getAbilities().instabuild
                || hasNormalAmmo(player, event.getItem())) {
            return;
        }

        // The event duration is the number of use ticks remaining, so subtracting it gives ticks
        // held; for example, a use duration of 100 with 75 remaining means 25 ticks held, which is
        // enough for a charge duration of 25.
        int usedTicks = event.getItem().getUseDuration(player) - event.getDuration();
        if (usedTicks >= CrossbowItem.getChargeDuration(event.getItem(), player)) {
            consumeAmmoBox(player, event.getItem());
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // Scans arrows whose boxes touch the player's box grown by one block on every side.
        for (AbstractArrow arrow : player.serverLevel().getEntitiesOfClass(
                AbstractArrow.class,
                player.getBoundingBox().inflate(1.0D),
                CompactBoxAmmoEvents::isCollectableArrow)) {
            ItemStack pickup = arrow.getPickupItem();
            ItemStack box = findStorageBox(player, pickup);
            if (box.isEmpty()) {
                continue;
            }

            // The count is added before discard so the arrow cannot be picked up again through the
            // normal inventory; take only plays the pickup animation toward the player.
            CompactBoxItem.addStoredCount(box, pickup.getCount());
            player.take(arrow, pickup.getCount());
            arrow.discard();
            player.getInventory().setChanged();
        }
    }

    /**
     * Same readiness rules as a normal pickup: alive, stuck in the ground, done shaking, and not
     * limited to creative-only pickup.
     */
    private static boolean isCollectableArrow(AbstractArrow arrow) {
        return arrow.isAlive()
                && arrow.inGround
                && arrow.shakeTime <= 0
                && arrow.pickup == AbstractArrow.Pickup.ALLOWED;
    }

    /**
     * A match needs the storage enchantment and the same item with the same components, so, for
     * example, a tipped arrow only joins a box storing that exact tipped arrow.
     */
    private static ItemStack findStorageBox(Player player, ItemStack pickup) {
        if (pickup.isEmpty()) {
            return ItemStack.EMPTY;
        }

        Inventory inventory = player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack box = inventory.getItem(i);
            if (box.is(ModItems.COMPACT_BOX.get())
                    && CompactBoxItem.hasStorageEnchantment(box)
                    && CompactBoxItem.isRegistered(box)
                    && ItemStack.isSameItemSameComponents(CompactBoxItem.getStoredItem(box), pickup)) {
                return box;
            }
        }

        return ItemStack.EMPTY;
    }

    private static boolean consumeAmmoBox(Player player, ItemStack weapon) {
        ItemStack box = findAmmoBox(player, weapon);
        if (box.isEmpty()) {
            return false;
        }

        // One item per shot; once the count reaches zero, findAmmoBox skips this box.
        CompactBoxItem.addStoredCount(box, -1L);
        return true;
    }

    /**
     * Returns the first registered box in slot order with a positive count whose stored item the
     * weapon accepts, or EMPTY for anything that is not a projectile weapon.
     */
    private static ItemStack findAmmoBox(Player player, ItemStack weapon) {
        if (!(weapon.getItem() instanceof ProjectileWeaponItem projectileWeaponItem)) {
            return ItemStack.EMPTY;
        }

        Inventory inventory = player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.is(ModItems.COMPACT_BOX.get())
                    || !CompactBoxItem.isRegistered(stack)
                    || CompactBoxItem.getStoredCount(stack) <= 0) {
                continue;
            }

            ItemStack stored = CompactBoxItem.getStoredItem(stack);
            if (projectileWeaponItem.getAllSupportedProjectiles().test(stored)) {
                return stack;
            }
        }

        return ItemStack.EMPTY;
    }

    /**
     * Counts the weapon's held projectiles and any inventory stack it accepts, but skips compact
     * boxes, so a box's own contents never count as normal ammo.
     */
    private static boolean hasNormalAmmo(Player player, ItemStack weapon) {
        if (!(weapon.getItem() instanceof ProjectileWeaponItem projectileWeaponItem)) {
            return false;
        }

        if (!ProjectileWeaponItem.getHeldProjectile(player, projectileWeaponItem.getSupportedHeldProjectiles()).isEmpty()) {
            return true;
        }

        Inventory inventory = player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.is(ModItems.COMPACT_BOX.get())) {
                continue;
            }

            if (projectileWeaponItem.getAllSupportedProjectiles().test(stack)) {
                return true;
            }
        }

        return false;
    }
}
