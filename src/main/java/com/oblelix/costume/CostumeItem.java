/*
 * Item that dresses a villager when a player uses it on one, taking back any costume already worn.
 * Static factories write the costume into the stack's custom data tag: as a variant id, as a
 * player skin id with sizes, or as a full villager preset with sizes, colours, per-part ids and
 * customization. The getters read those tags back, and getVillagerAppearance and getVillagerParts
 * turn them into the string formats of CostumeAppearance and CostumeParts. The tooltip names the
 * costume from the client definition for its id when one exists.
 */
package com.oblelix.costume;

import com.oblelix.client.costume.ClientCostumeDefinitions;
import com.oblelix.costume.data.CostumeDefinition;
import com.oblelix.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;

public final class CostumeItem extends Item {
    public static final String CUSTOM_PREFIX = "custom:";

    public CostumeItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player,
                                                  LivingEntity target, InteractionHand hand) {
        // Only villagers take costumes; other targets let the interaction fall through.
        if (!(target instanceof Villager villager)) return InteractionResult.PASS;
        // The swap runs only on the server; the client just reports success.
        if (!villager.level().isClientSide()) {
            CostumeInventory costumes = (CostumeInventory) villager;
            // Copied before the new costume is set, so the old one can still be handed back
            // afterwards.
            ItemStack previousCostume = costumes.obleLix$getCostumeStack().copy();
            costumes.obleLix$setCostumeStack(stack);
            villager.level().playSound(null, villager.blockPosition(),
                    SoundEvents.ARMOR_EQUIP_LEATHER.value(), SoundSource.NEUTRAL, 1.0F, 1.0F);
            // Players with instant build keep the item and do not get the old costume back.
            if (!player.getAbilities().instabuild) {
                stack.shrink(1);
                // The returned costume goes into the inventory, or is dropped by the player when
                // it does not fit.
                if (!previousCostume.isEmpty() && !player.getInventory().add(previousCostume)) {
                    player.drop(previousCostume, false);
                }
            }
        }
        // Returns SUCCESS on the client and CONSUME on the server.
        return InteractionResult.sidedSuccess(villager.level().isClientSide());
    }

    public static ItemStack create(CostumeVariant variant) {
        ItemStack stack = new ItemStack(ModItems.COSTUME.get());
        // Updates the stack's custom data tag, creating it when absent.
        CustomData.update(DataComponents.CUSTOM_DATA, stack,
                tag -> tag.putString("CostumeVariant", variant.id()));
        return stack;
    }

    public static ItemStack createCustom(String skinId) {
        return createCustom(skinId, PlayerSkinSettings.DEFAULT);
    }

    public static ItemStack createCustom(String skinId, PlayerSkinSettings settings) {
        // Null settings use the defaults.
        PlayerSkinSettings safe = settings == null ? PlayerSkinSettings.DEFAULT : settings;
        ItemStack stack = new ItemStack(ModItems.COSTUME.get());
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putString("CostumeSkinId", skinId);
            tag.putInt("HeadSize", safe.headSize());
            tag.putInt("BodySize", safe.bodySize());
            tag.putInt("ArmSize", safe.bodySize());
            tag.putInt("LegSize", safe.legSize());
        });
        return stack;
    }

    public static ItemStack create(String costumeId) {
        ItemStack stack = new ItemStack(ModItems.COSTUME.get());
        CustomData.update(DataComponents.CUSTOM_DATA, stack,
                tag -> tag.putString("CostumeVariant", CostumeIds.normalize(costumeId)));
        return stack;
    }

    public static ItemStack createVillagerPreset(VillagerCostumePreset preset) {
        // Starts from a variant stack so CostumeVariant is set, then adds every preset field on
        // top.
        ItemStack stack = create(preset.variantId());
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putString("VillagerCostumePresetId", preset.id());
            tag.putInt("HeadSize", preset.headSize());
            tag.putInt("BodySize", preset.bodySize());
            tag.putInt("ArmSize", preset.armSize());
            tag.putInt("LegSize", preset.legSize());
            tag.putInt("SkinColor", preset.skinColor());
            tag.putInt("NoseColor", preset.noseColor());
            tag.putInt("EyeColor", preset.eyeColor());
            tag.putInt("EyebrowColor", preset.eyebrowColor());
            for (CostumePart part : CostumePart.values()) {
                // Stores one string per CostumePart, under "CostumePart_" plus the part id.
                tag.putString("CostumePart_" + part.id(), preset.part(part));
            }
            tag.putString("CostumeCustomization", preset.customization().serialize());
        });
        return stack;
    }

    public static CostumeVariant getVariant(ItemStack stack) {
        // A stack without custom data reads as an empty tag, so getString returns "" for a missing
        // variant.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return CostumeVariant.byId(tag.getString("CostumeVariant"));
    }

    public static String getVariantId(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // A missing variant reads as "" and normalizes to the PLAINS id.
        return CostumeIds.normalize(tag.getString("CostumeVariant"));
    }

    public static String getCustomSkinId(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getString("CostumeSkinId");
    }

    public static String getVillagerAppearance(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Only preset stacks and player-skin stacks carry an appearance; plain variant stacks give
        // "".
        if (!tag.contains("VillagerCostumePresetId") && tag.getString("CostumeSkinId").isEmpty()) {
            return "";
        }
        // Without ArmSize, RightArmSize and LeftArmSize are averaged with integer division: 90 and
        // 111 give 100. If neither exists the result is 0, not the default of 100 used for the
        // other sizes.
        int arms = tag.contains("ArmSize") ? tag.getInt("ArmSize")
                : (tag.getInt("RightArmSize") + tag.getInt("LeftArmSize")) / 2;
        // Missing sizes default to 100 and missing colours to the RGB values shown. Player-skin
        // stacks store no colour tags, so they always get these colours.
        return CostumeAppearance.serialize(
                value(tag, "HeadSize", 100), value(tag, "BodySize", 100),
                arms, value(tag, "LegSize", 100),
                value(tag, "SkinColor", 0xBE886C), value(tag, "NoseColor", 0x75472F),
                value(tag, "EyeColor", 0x009611), value(tag, "EyebrowColor", 0x332411));
    }

    public static String getVillagerParts(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Only preset stacks list parts.
        if (!tag.contains("VillagerCostumePresetId")) return "";
        ArrayList<String> parts = new ArrayList<>();
        String fallback = tag.getString("CostumeVariant");
        for (CostumePart part : CostumePart.values()) {
            String key = "CostumePart_" + part.id();
            // A part with no stored id falls back to the variant id if that part supports it,
            // otherwise to "", so the list always has one entry per part in CostumePart order.
            parts.add(tag.contains(key) ? tag.getString(key)
                    : (part.supports(fallback) ? fallback : ""));
        }
        return CostumeParts.serialize(parts,
                CostumeCustomization.parse(tag.getString("CostumeCustomization")));
    }

    private static int value(CompoundTag tag, String key, int fallback) {
        // contains tells an absent key from a stored 0, since getInt returns 0 for missing keys.
        return tag.contains(key) ? tag.getInt(key) : fallback;
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // Every costume stack renders with the enchantment glint.
        return true;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                   List<Component> tooltip, TooltipFlag flag) {
        // A player-skin id takes precedence over any variant when naming the costume.
        String custom = getCustomSkinId(stack);
        Component name;
        if (!custom.isEmpty()) {
            name = Component.translatable("costume.oblelix.player_skin");
        } else {
            String id = getVariantId(stack);
            CostumeDefinition definition = ClientCostumeDefinitions
                .get(CostumeIds.location(id));
            // Falls back to the variant enum's translation key when no client definition is loaded
            // for the id.
            name = definition == null
                ? Component.translatable(getVariant(stack).translationKey())
                : Component.translatable(definition.translationKey());
        }
        tooltip.add(name.copy().withColor(0x6B4F9A));
    }
}
