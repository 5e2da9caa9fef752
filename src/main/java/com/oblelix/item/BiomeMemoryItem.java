/*
 * Lets a player store one biome's id on an item stack and shows it. Using the item on a block
 * records the biome at that block, and using it in the air records the biome at the player's block
 * position; both paths go through recordOrClear. recordOrClear acts only on the server and writes
 * the id as a string under one key in the stack's data via ItemDataHelper. Sneaking while using
 * clears that key. The same key drives the glint and the tooltip, so a stack glows and names its
 * biome exactly when the key is present.
 */
package com.oblelix.item;

import com.oblelix.util.ItemDataHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

/**
 * Biome Memory records one biome, taken at the clicked block or the player's position, into an item.
 */
public class BiomeMemoryItem extends Item {
    /**
     * Key under which the biome id is kept as a namespace:path string; hasBiome, getBiomeId, the
     * tooltip and clearBiome all read or remove this one entry.
     */
    private static final String BIOME_TAG = "Biome";

    public BiomeMemoryItem(final Item.Properties properties) {
        super(properties);
    }

    public static boolean hasBiome(final ItemStack stack) {
        final CompoundTag tag = ItemDataHelper.getTag(stack);

        return tag != null && tag.contains(BIOME_TAG);
    }

    /**
     * Returns null when the stack has no data tag, and also when the stored string is not a valid
     * resource location, because tryParse yields null for that.
     */
    public static ResourceLocation getBiomeId(final ItemStack stack) {
        final CompoundTag tag = ItemDataHelper.getTag(stack);

        return tag == null ? null : ResourceLocation.tryParse(tag.getString(BIOME_TAG));
    }

    @Override
    public InteractionResult useOn(final UseOnContext context) {
        return recordOrClear(context.getLevel(), context.getPlayer(),
                context.getItemInHand(), context.getClickedPos());
    }

    /**
     * Air use samples the player's own block position and hands back the held stack together with
     * recordOrClear's result.
     */
    @Override
    public InteractionResultHolder<ItemStack> use(final Level level,
                                                  final Player player,
                                                  final InteractionHand hand) {
        final ItemStack stack = player.getItemInHand(hand);
        final InteractionResult result = recordOrClear(level, player, stack, player.blockPosition());

        return new InteractionResultHolder<>(result, stack);
    }

    @Override
    public boolean isFoil(final ItemStack stack) {
        return hasBiome(stack);
    }

    @Override
    public void appendHoverText(final ItemStack stack,
                                final Item.TooltipContext context,
                                final List<Component> tooltip,
                                final TooltipFlag flag) {
        final CompoundTag tag = ItemDataHelper.getTag(stack);
        if (tag != null && tag.contains(BIOME_TAG)) {
            final ResourceLocation biomeId = getBiomeId(stack);
            // If the stored text cannot be parsed, the raw string is shown instead of a translated
            // name; a valid id such as minecraft:plains becomes the key biome.minecraft.plains.
            final Component biomeName = biomeId != null
                    ? Component.translatable("biome." + biomeId.getNamespace() + "." + biomeId.getPath())
                    : Component.literal(tag.getString(BIOME_TAG));
            tooltip.add(Component.translatable("tooltip.oblelix.biome_memory.recorded", biomeName)
                    .withStyle(ChatFormatting.AQUA));
        } else {
            tooltip.add(Component.translatable("tooltip.oblelix.biome_memory.empty")
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    /**
     * Sneaking always clears, even on a stack with no biome. Otherwise a filled stack is left as
     * it is with an occupied message, so a recorded biome can only be replaced after a sneak-use
     * clears it.
     */
    private static InteractionResult recordOrClear(final Level level,
                                                   final Player player,
                                                   final ItemStack stack,
                                                   final BlockPos pos) {
        // Stack data is changed only on the server; the client goes straight to the shared return
        // value.
        if (!level.isClientSide) {
            if (player.isShiftKeyDown()) {
                clearBiome(stack);
                player.displayClientMessage(
                        Component.translatable("message.oblelix.biome_memory.cleared"), true);
            } else if (hasBiome(stack)) {
                player.displayClientMessage(
                        Component.translatable("message.oblelix.biome_memory.occupied"), true);
            } else {
                final Holder<Biome> biome = level.getBiome(pos);
                // A biome holder without a registry key yields null here, in which case nothing is
                // stored and no message is sent, yet the use still reports success.
                final ResourceKey<Biome> biomeKey = biome.unwrapKey().orElse(null);
                if (biomeKey != null) {
                    ItemDataHelper.update(stack, data ->
                            data.putString(BIOME_TAG, biomeKey.location().toString()));
                    player.displayClientMessage(
                            Component.translatable("message.oblelix.biome_memory.recorded"), true);
                }
            }
        }

        // sidedSuccess gives SUCCESS on the client, which swings the arm, and CONSUME on the
        // server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * With no data tag there is nothing to remove, so the stack is left alone; otherwise the
     * edited tag is written back through setTag.
     */
    private static void clearBiome(final ItemStack stack) {
        final CompoundTag tag = ItemDataHelper.getTag(stack);
        if (tag != null) {
            tag.remove(BIOME_TAG);
            ItemDataHelper.setTag(stack, tag);
        }
    }
}
