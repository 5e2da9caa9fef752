/*
 * Lets one unstackable box hold a single kind of stackable item as a one-count prototype plus a
 * long count, kept under the StoredItem and StoredCount keys of the stack's tag through
 * ItemDataHelper. The static helpers change that pair, and a count that falls to zero removes both
 * keys, so the box reads as unregistered again. The use, useOn and finishUsingItem overrides put a
 * one-item copy of the stored item in the hand, run that item's own logic, restore the box, then
 * charge one unit through applyUsedStackResult when the copy was used up or changed. Sneaking, or
 * using an unregistered box, opens CompactBoxMenu on the server instead.
 */
package com.oblelix.item;

import com.oblelix.block.CompactBlockBlock;
import com.oblelix.blockentity.CompactBlockBlockEntity;
import com.oblelix.client.renderer.CompactBoxItemRenderer;
import com.oblelix.menu.CompactBoxMenu;
import com.oblelix.registry.ModBlocks;
import com.oblelix.registry.ModEnchantments;
import com.oblelix.registry.ModItems;
import com.oblelix.util.ItemDataHelper;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.BundleItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

public class CompactBoxItem extends Item {
    /**
     * STORED_ITEM holds the saved prototype stack and STORED_COUNT the long total; clearStorage
     * removes both together.
     */
    private static final String STORED_ITEM = "StoredItem";
    private static final String STORED_COUNT = "StoredCount";

    public CompactBoxItem(Properties properties) {
        // stacksTo(1) runs after the caller's properties, so it replaces any stack size they set
        // and each box carries exactly one record.
        super(properties.stacksTo(1));
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // On the client this item draws through the shared CompactBoxItemRenderer instance instead
        // of a plain model.
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return CompactBoxItemRenderer.getInstance();
            }
        });
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack status = player.getItemInHand(hand);
        // Both sides return success so the swing matches, but only the server opens the menu.
        if (player.isShiftKeyDown() || !isRegistered(status)) {
            if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
                openMenu(serverPlayer, hand);
            }
            return InteractionResultHolder.sidedSuccess(status, level.isClientSide);
        }
        if (getStoredCount(status) <= 0) {
            return InteractionResultHolder.fail(status);
        }

        ItemStack stored = getStoredItem(status);
        // While gliding, a rocket is fired straight from the box as one unit per use without
        // swapping the hand; the count changes only on the server.
        if (stored.is(Items.FIREWORK_ROCKET) && player.isFallFlying()) {
            if (!level.isClientSide) {
                ItemStack firework = stored.copyWithCount(1);
                level.addFreshEntity(new FireworkRocketEntity(level, firework, player));
                addStoredCount(status, -1L);
            }
            return InteractionResultHolder.sidedSuccess(status, level.isClientSide);
        }

        FoodProperties food = stored.get(DataComponents.FOOD);
        if (food != null) {
            // canAlwaysEat lets the food start even when the player is not hungry; otherwise a
            // full player gets a fail and nothing starts.
            boolean eatAnyway = food.canAlwaysEat();
            if (!player.canEat(eatAnyway)) {
                return InteractionResultHolder.fail(status);
            }
            player.startUsingItem(hand);
            return InteractionResultHolder.consume(status);
        }

        // Hold a single copy of the stored item so its own use logic runs, then put the box back.
        ItemStack before = stored.copyWithCount(1);
        // The stored item acts on visible, which it may shrink or replace, while before keeps the
        // untouched copy that applyUsedStackResult compares against.
        ItemStack visible = before.copy();
        player.setItemInHand(hand, visible);
        InteractionResultHolder<ItemStack> result = stored.getItem().use(level, player, hand);
        // The box goes back into the hand before charging, so whatever the stored item returned is
        // only compared and never stays held.
        player.setItemInHand(hand, status);
        // A non-consuming result leaves the count untouched and passes.
        if (result.getResult().consumesAction()) {
            applyUsedStackResult(status, player, before, result.getObject());
            return InteractionResultHolder.sidedSuccess(status, level.isClientSide);
        }
        return InteractionResultHolder.pass(status);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        ItemStack status = context.getItemInHand();
        BlockState state = context.getLevel().getBlockState(context.getClickedPos());
        // Clicking the front face of a compact block moves the box's contents into it, passing
        // sneaking as a flag; the sound plays only when transferFromBox reports a positive amount.
        // Success is returned on both sides even if nothing moved, so the stored item is not used
        // on that face.
        if (state.is(ModBlocks.COMPACT_BLOCK.get()) && CompactBlockBlock.isFront(state, context.getClickedFace())) {
            if (!context.getLevel().isClientSide
                    && context.getLevel().getBlockEntity(context.getClickedPos()) instanceof CompactBlockBlockEntity be
                    && CompactBlockBlock.transferFromBox(be, status, context.getPlayer() != null && context.getPlayer().isShiftKeyDown()) > 0) {
                context.getLevel().playSound(null, context.getClickedPos(), SoundEvents.ITEM_PICKUP, SoundSource.BLOCKS, 0.3F, 0.8F);
            }
            return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
        }

        // Plain item behaviour for empty boxes, clicks without a player, and sneaking when the
        // stored item is not a BlockItem; sneaking with a stored block still places it.
        if (!isRegistered(status) || getStoredCount(status) <= 0 || context.getPlayer() == null
                || context.getPlayer().isShiftKeyDown() && !canPlaceStoredItem(status)) {
            return super.useOn(context);
        }

        ItemStack before = getStoredItem(status).copyWithCount(1);
        ItemStack visible = before.copy();
        Player player = context.getPlayer();
        player.setItemInHand(context.getHand(), visible);
        // A new UseOnContext is built around visible because the original one carries the box as
        // its item; position, face and inside flag are reused.
        InteractionResult result = visible.getItem().useOn(new UseOnContext(context.getLevel(), player, context.getHand(), visible,
                new BlockHitResult(context.getClickLocation(), context.getClickedFace(), context.getClickedPos(), context.isInside())));
        player.setItemInHand(context.getHand(), status);
        // Here visible itself is checked, because useOn changes the held stack in place: placing a
        // block brings visible from 1 to 0 and one unit is charged. The stored item's result is
        // returned unchanged.
        if (result.consumesAction()) {
            applyUsedStackResult(status, player, before, visible);
        }
        return result;
    }

    /**
     * Only the sneaking case uses this; other stored items defer to the default useOn while
     * sneaking.
     */
    private static boolean canPlaceStoredItem(ItemStack status) {
        return getStoredItem(status).getItem() instanceof BlockItem;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        ItemStack stored = getStoredItem(stack);
        return stored.isEmpty() ? super.getUseDuration(stack, entity) : stored.getUseDuration(entity);
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        ItemStack stored = getStoredItem(stack);
        return stored.isEmpty() ? UseAnim.NONE : stored.getUseAnimation();
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        if (!isRegistered(stack)) {
            return stack;
        }
        ItemStack before = getStoredItem(stack).copyWithCount(1);
        ItemStack visible = before.copy();
        ItemStack result = visible.finishUsingItem(level, entity);
        if (entity instanceof Player player) {
            applyUsedStackResult(stack, player, before, result);
        } else if (!level.isClientSide) {
            addStoredCount(stack, -1L);
        }
        return stack;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        if (!isRegistered(stack)) {
            tooltip.add(Component.translatable("tooltip.oblelix.compact_box.empty").withStyle(ChatFormatting.GRAY));
            return;
        }

        ItemStack stored = getStoredItem(stack);
        long count = getStoredCount(stack);
        // The third line splits the count by the stored max stack size, e.g. 150 ender pearls at
        // size 16 gives 9 stacks and 6 over; insertion rejects max sizes of 1 or less.
        tooltip.add(Component.translatable("tooltip.oblelix.compact_box.item", stored.getHoverName()).withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.oblelix.compact_box.count", count).withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.oblelix.compact_box.stacks",
                count / stored.getMaxStackSize(), count % stored.getMaxStackSize()).withStyle(ChatFormatting.GRAY));
    }

    /**
     * Registered needs both a StoredItem entry and a positive count; a leftover entry with count 0
     * reads as empty everywhere.
     */
    public static boolean isRegistered(ItemStack stack) {
        return stack.getItem() instanceof CompactBoxItem
                && ItemDataHelper.getTag(stack) != null && ItemDataHelper.getTag(stack).contains(STORED_ITEM)
                && getStoredCount(stack) > 0;
    }

    /**
     * The returned stack has count 1 (or is EMPTY) whatever the saved one held; callers scale it
     * with copyWithCount.
     */
    public static ItemStack getStoredItem(ItemStack status) {
        if (!isRegistered(status)) {
            return ItemStack.EMPTY;
        }
        ItemStack stored = ItemDataHelper.loadStack(ItemDataHelper.getOrCreateTag(status).getCompound(STORED_ITEM));
        if (!stored.isEmpty()) {
            stored.setCount(1);
        }
        return stored;
    }

    /**
     * Skips the registered check; a missing key reads as 0 through getLong.
     */
    public static long getStoredCount(ItemStack status) {
        return ItemDataHelper.getTag(status) == null ? 0L : ItemDataHelper.getTag(status).getLong(STORED_COUNT);
    }

    /**
     * An unregistered box accepts any valid stack; a registered one only the same item with
     * identical components, so renamed or enchanted copies are refused.
     */
    public static boolean canStore(ItemStack status, ItemStack stack) {
        if (status.isEmpty() || !(status.getItem() instanceof CompactBoxItem) || stack.isEmpty()) {
            return false;
        }
        if (!isValidStoredStack(stack)) {
            return false;
        }
        return !isRegistered(status) || ItemStack.isSameItemSameComponents(getStoredItem(status), stack);
    }

    /**
     * On success the whole input is absorbed and its count set to 0. First insertion saves a
     * one-count prototype and the full count, e.g. 32 cobblestone stores prototype count 1 and
     * StoredCount 32.
     */
    public static boolean registerOrInsert(ItemStack status, ItemStack stack) {
        if (!canStore(status, stack)) {
            return false;
        }
        if (!isRegistered(status)) {
            ItemStack stored = stack.copy();
            stored.setCount(1);
            CompoundTag storedTag = ItemDataHelper.saveStack(stored);
            long storedCount = stack.getCount();
            ItemDataHelper.update(status, tag -> {
                tag.put(STORED_ITEM, storedTag);
                tag.putLong(STORED_COUNT, storedCount);
            });
            stack.setCount(0);
            return true;
        }
        long adding = stack.getCount();
        addStoredCount(status, adding);
        stack.setCount(0);
        return adding > 0;
    }

    public static void addStoredCount(ItemStack status, long amount) {
        if (status.isEmpty() || !(status.getItem() instanceof CompactBoxItem)) {
            return;
        }
        // The sum is clamped at 0, so removing more than stored empties the box instead of going
        // negative.
        long count = Math.max(0, getStoredCount(status) + amount);
        if (count <= 0) {
            clearStorage(status);
        } else {
            ItemDataHelper.update(status, tag -> tag.putLong(STORED_COUNT, count));
        }
    }

    /**
     * Takes at most one stack: the least of the request, the max stack size and the stored count.
     * Asking 100 from 40 arrows gives 40 and empties the box; from 500 it gives 64.
     */
    public static ItemStack extract(ItemStack status, int amount) {
        if (!isRegistered(status) || amount <= 0 || getStoredCount(status) <= 0) {
            return ItemStack.EMPTY;
        }
        ItemStack stored = getStoredItem(status);
        int moving = (int) Math.min(Math.min(amount, stored.getMaxStackSize()), getStoredCount(status));
        ItemStack result = stored.copyWithCount(moving);
        addStoredCount(status, -moving);
        return result;
    }

    public static boolean isValidStoredStack(ItemStack stack) {
        if (stack.isEmpty()
                || stack.getItem() == ModItems.COMPACT_BOX.get()
                || stack.getMaxStackSize() <= 1
                || stack.isDamageableItem()
                || stack.getItem() instanceof BlockItem blockItem && blockItem.getBlock() instanceof ShulkerBoxBlock
                || stack.getItem() instanceof BundleItem
                || stack.getItem() instanceof BucketItem
                || stack.is(Items.GLASS_BOTTLE)
                || stack.is(Items.POTION)
                || stack.is(Items.SPLASH_POTION)
                || stack.is(Items.LINGERING_POTION)
                || stack.is(Items.HONEY_BOTTLE)) {
            return false;
        }
        // Beyond the listed exclusions, any stack exposing an item-handler capability is refused
        // as a prototype.
        return stack.getCapability(Capabilities.ItemHandler.ITEM) == null;
    }

    /**
     * Blank when empty, the exact count up to 64, and 64+ above, e.g. 65 shows 64+.
     */
    public static String countLabel(ItemStack status) {
        long count = getStoredCount(status);
        if (count <= 0) {
            return "";
        }
        return count > 64 ? "64+" : Long.toString(count);
    }

    public static boolean hasStorageEnchantment(ItemStack status) {
        return !status.isEmpty() && ModEnchantments.getLevel(status, ModEnchantments.STORAGE) > 0;
    }

    /**
     * Compares the untouched copy with what the item left: emptying, shrinking or changing it
     * charges exactly one unit, an identical result charges nothing. A different non-empty
     * leftover goes to the inventory or is dropped when it does not fit. Runs only on the server
     * and not in creative, so creative use costs nothing.
     */
    private static void applyUsedStackResult(ItemStack status, Player player, ItemStack before, ItemStack result) {
        if (player.level().isClientSide || player.getAbilities().instabuild) {
            return;
        }
        boolean consumed = result.isEmpty()
                || result.getCount() < before.getCount()
                || !ItemStack.isSameItemSameComponents(before, result);
        if (!consumed) {
            return;
        }

        addStoredCount(status, -1);
        if (!result.isEmpty() && !ItemStack.isSameItemSameComponents(before, result)) {
            ItemStack remainder = result.copy();
            if (!player.getInventory().add(remainder)) {
                player.drop(remainder, false);
            }
        }
    }

    /**
     * Removes both keys and writes the tag back through setTag; a stack without a tag is left
     * alone.
     */
    public static void clearStorage(ItemStack status) {
        if (status.isEmpty() || ItemDataHelper.getTag(status) == null) {
            return;
        }
        CompoundTag tag = ItemDataHelper.getTag(status);
        if (tag == null) return;
        tag.remove(STORED_ITEM);
        tag.remove(STORED_COUNT);
        ItemDataHelper.setTag(status, tag);
    }

    /**
     * The hand reaches CompactBoxMenu on the server and is also written into the open-menu buffer
     * that goes to the client.
     */
    private void openMenu(ServerPlayer player, InteractionHand hand) {
        player.openMenu(new SimpleMenuProvider((id, inventory, ignored) -> new CompactBoxMenu(id, inventory, hand),
                Component.translatable("container.oblelix.compact_box")), buffer -> buffer.writeEnum(hand));
    }
}
