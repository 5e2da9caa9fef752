/*
 * Records one living entity on the stack as its entity type id, plus qualifiers that later tests
 * must also meet. The qualifiers are a player's profile name, the display name for entities in the
 * "cobblemon" namespace, and a baby flag for non-players. Right-clicking an entity stores it on
 * the server when the stack is empty, and sneaking clears it instead. matches() compares another
 * entity against the stored type and every qualifier present, and the glint and tooltip reflect
 * whether and what is recorded.
 */
package com.oblelix.item;

import com.oblelix.util.ItemDataHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public class MobMemoryItem extends Item {

    /**
     * "Mob" holds the entity type id string and marks whether a record exists; the other keys are
     * qualifiers written next to it.
     */
    private static final String MOB_TAG = "Mob";
    private static final String PLAYER_NAME_TAG = "PlayerName";
    private static final String COBBLEMON_NAME_TAG = "CobblemonName";
    private static final String HAS_AGE_TAG = "HasAge";
    private static final String BABY_TAG = "Baby";

    public MobMemoryItem(Properties properties) {
        super(properties);
    }

    public static boolean hasMob(ItemStack stack) {
        final CompoundTag tag = ItemDataHelper.getTag(stack);
        return tag != null && tag.contains(MOB_TAG);
    }

    public static ResourceLocation getMobId(ItemStack stack) {
        final CompoundTag tag = ItemDataHelper.getTag(stack);

        if (tag == null) {
            return null;
        }

        // tryParse returns null for a string that is not a valid resource location, so callers
        // must handle null.
        return ResourceLocation.tryParse(tag.getString(MOB_TAG));
    }

    public static boolean matches(ItemStack stack, LivingEntity entity) {
        if (!hasMob(stack)) {
            return false;
        }

        final ResourceLocation mobId = getMobId(stack);

        // The registry key of the entity's type must equal the stored id, and a null id never
        // matches.
        if (mobId == null || !mobId.equals(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()))) {
            return false;
        }

        final CompoundTag tag = ItemDataHelper.getTag(stack);
        if (tag == null) {
            return false;
        }

        // When a player name was recorded, only a player with that exact profile name matches, and
        // any non-player fails.
        if (tag.contains(PLAYER_NAME_TAG)
            && (!(entity instanceof Player targetPlayer) || !tag.getString(PLAYER_NAME_TAG).equals(targetPlayer.getGameProfile().getName()))) {
            return false;
        }

        // The recorded display name must equal the entity's current name text, so an entity whose
        // name has since changed no longer matches.
        if (tag.contains(COBBLEMON_NAME_TAG) && !tag.getString(COBBLEMON_NAME_TAG).equals(entity.getName().getString())) {
            return false;
        }

        // Age is compared only when HasAge is set. For example, a record with Baby=true rejects an
        // adult of the same type.
        return !tag.getBoolean(HAS_AGE_TAG) || tag.getBoolean(BABY_TAG) == entity.isBaby();
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity entity, InteractionHand hand) {
        return recordInteraction(stack, player, entity);
    }

    public static InteractionResult recordInteraction(ItemStack stack, Player player, LivingEntity entity) {
        // Sneaking clears the record on the server and reports success on both sides, ignoring the
        // clicked entity.
        if (player.isShiftKeyDown()) {
            if (!player.level().isClientSide) {
                clearMob(stack);
                // The overlay flag shows the message on the action bar instead of in chat.
                player.displayClientMessage(Component.translatable("message.oblelix.mob_memory.cleared"), true);
            }

            return InteractionResult.sidedSuccess(player.level().isClientSide);
        }

        if (!player.level().isClientSide) {
            // An existing record is never overwritten; it must be cleared first.
            if (hasMob(stack)) {
                player.displayClientMessage(Component.translatable("message.oblelix.mob_memory.occupied"), true);
            } else {
                final ResourceLocation mobId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
                // Player records store the profile name but no age. Every non-player record gets
                // HasAge and Baby, and "cobblemon" entities also store their display name.
                ItemDataHelper.update(stack, tag -> {
                    tag.putString(MOB_TAG, mobId.toString());

                    if (entity instanceof Player targetPlayer) {
                        tag.putString(PLAYER_NAME_TAG, targetPlayer.getGameProfile().getName());
                    }

                    if (mobId.getNamespace().equals("cobblemon")) {
                        tag.putString(COBBLEMON_NAME_TAG, entity.getName().getString());
                    }

                    if (!(entity instanceof Player)) {
                        tag.putBoolean(HAS_AGE_TAG, true);
                        tag.putBoolean(BABY_TAG, entity.isBaby());
                    }
                });
                player.displayClientMessage(Component.translatable("message.oblelix.mob_memory.recorded"), true);
            }
        }

        return InteractionResult.sidedSuccess(player.level().isClientSide);
    }

    /**
     * 补充说明：记录头为已记录状态时使用附魔效果纹理。
     */
    @Override
    public boolean isFoil(ItemStack stack) {
        return hasMob(stack);
    }

    /**
     * 补充说明：记录头鼠标悬停时只显示已记录生物名称，不显示原版记录物品描述。
     */
    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        final CompoundTag tag = ItemDataHelper.getTag(stack);

        if (tag == null || !tag.contains(MOB_TAG)) {
            tooltip.add(Component.translatable("tooltip.oblelix.mob_memory.empty").withStyle(ChatFormatting.GRAY));
            return;
        }

        final ResourceLocation mobId = getMobId(stack);
        // Name precedence is player name, then recorded display name, then the translated type
        // name, and finally the raw id when the type is not registered.
        Component mobName = tag.contains(PLAYER_NAME_TAG)
            ? Component.literal(tag.getString(PLAYER_NAME_TAG))
            : tag.contains(COBBLEMON_NAME_TAG)
                ? Component.literal(tag.getString(COBBLEMON_NAME_TAG))
                : mobId != null && BuiltInRegistries.ENTITY_TYPE.containsKey(mobId)
                    ? Component.translatable(BuiltInRegistries.ENTITY_TYPE.get(mobId).getDescriptionId())
                    : Component.literal(tag.getString(MOB_TAG));

        // Wraps the name in a child or adult phrase only for records that carry age.
        if (tag.getBoolean(HAS_AGE_TAG)) {
            mobName = Component.translatable(tag.getBoolean(BABY_TAG)
                    ? "tooltip.oblelix.mob_memory.child"
                    : "tooltip.oblelix.mob_memory.adult",
                mobName);
        }

        tooltip.add(Component.translatable("tooltip.oblelix.mob_memory.recorded", mobName)
            .withStyle(ChatFormatting.AQUA));
    }

    /**
     * Removes all five keys and writes the tag back with setTag; a stack with no tag is left
     * untouched.
     */
    private static void clearMob(ItemStack stack) {
        final CompoundTag tag = ItemDataHelper.getTag(stack);

        if (tag != null) {
            tag.remove(MOB_TAG);
            tag.remove(PLAYER_NAME_TAG);
            tag.remove(COBBLEMON_NAME_TAG);
            tag.remove(HAS_AGE_TAG);
            tag.remove(BABY_TAG);
            ItemDataHelper.setTag(stack, tag);
        }
    }
}
