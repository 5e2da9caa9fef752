/*
 * Stores a villager or wandering trader as an NBT compound inside an item stack and turns it back
 * into a living entity when the stack is used on a block. The static factories write the entity
 * tag under VILLAGER_DATA_TAG. useOn reads that tag, builds the entity through createEntity, loads
 * a cleaned copy and spawns it. use rerolls the stored trades and saves the result back onto the
 * stack. Stacks built as creative presets carry an extra flag, so both spawning and rerolling
 * apply level-5 or trader setup. The static offer helpers rebuild trade lists level by level, and
 * ensureOffersThroughLevel records the level it has checked in the villager's persistent data, so
 * repeat calls stop early.
 */
package com.oblelix.item;

import com.oblelix.blockentity.CureHouseBlockEntity;
import com.oblelix.client.renderer.PackedVillagerItemRenderer;
import com.oblelix.costume.CostumeVariant;
import com.oblelix.entity.StructureTraderVariant;
import com.oblelix.registry.ModEntityTypes;
import com.oblelix.util.ItemDataHelper;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

import org.jetbrains.annotations.Nullable;

public class PackedVillagerItem extends Item {
    /**
     * Persistent-data key holding the highest villager level whose offer list has already been
     * checked or rebuilt; ensureOffersThroughLevel returns early once this value reaches the
     * villager's current level.
     */
    private static final String OFFERS_ENSURED_LEVEL_TAG = "ObleLixOffersEnsuredLevel";
    /**
     * The key is used at two depths: on the stack's tag it holds the whole saved entity, and
     * inside that entity tag it holds the villager data compound with type, profession and level,
     * which getProfessionId and getVillagerTypeId read.
     */
    public static final String VILLAGER_DATA_TAG = "VillagerData";

    private final EntityType<? extends AbstractVillager> entityType;
    private final String nameTranslationKey;
    /**
     * When false, appendHoverText leaves out the profession line.
     */
    private final boolean showProfessionTooltip;
    /**
     * Flag written only by the preset factories; isCreativePreset reads it so that spawning and
     * rerolling apply applyCreativePresetData.
     */
    private static final String CREATIVE_PRESET_TAG = "CreativePreset";

    public PackedVillagerItem(Item.Properties props,
                              EntityType<? extends AbstractVillager> entityType,
                              String nameTranslationKey,
                              boolean showProfessionTooltip) {
        super(props);
        this.entityType = entityType;
        this.nameTranslationKey = nameTranslationKey;
        this.showProfessionTooltip = showProfessionTooltip;
    }

    /**
     * Saves the live entity without its id, then strips identity, position, leash and NoAI fields,
     * so the stored tag can be loaded onto a freshly created entity anywhere.
     */
    public static ItemStack createFromVillager(Item item, AbstractVillager villager) {
        ItemStack stack = new ItemStack(item);
        CompoundTag villagerData = new CompoundTag();
        villager.saveWithoutId(villagerData);
        sanitizeStoredVillagerTag(villagerData, villager);
        ItemDataHelper.getOrCreateTag(stack).put(VILLAGER_DATA_TAG, villagerData);
        return stack;
    }

    /**
     * Builds the entity tag by hand instead of saving an entity. A null type falls back to plains
     * and a null profession falls back to none. A baby gets level 1, Age -24000 and Xp 0; an adult
     * gets level 5, Age 0 and Xp 250. isBaby later reads the negative Age.
     */
    public static ItemStack createPresetVillagerStack(Item item,
                                                      ResourceLocation villagerType,
                                                      ResourceLocation profession,
                                                      boolean baby) {
        ItemStack stack = new ItemStack(item);
        CompoundTag villagerData = new CompoundTag();
        CompoundTag nbt = new CompoundTag();
        nbt.putString("type", villagerType == null ? "minecraft:plains" : villagerType.toString());
        nbt.putString("profession", profession == null ? "minecraft:none" : profession.toString());
        nbt.putInt("level", baby ? 1 : 5);
        villagerData.put(VILLAGER_DATA_TAG, nbt);
        villagerData.putInt("Age", baby ? -24000 : 0);
        villagerData.putInt("Xp", baby ? 0 : 250);
        ItemDataHelper.getOrCreateTag(stack).put(VILLAGER_DATA_TAG, villagerData);
        ItemDataHelper.getOrCreateTag(stack).putBoolean(CREATIVE_PRESET_TAG, true);
        return stack;
    }

    /**
     * The tag holds only DespawnDelay 0; every other field keeps the entity's defaults when it is
     * loaded.
     */
    public static ItemStack createPresetWanderingTraderStack(Item item) {
        ItemStack stack = new ItemStack(item);
        CompoundTag villagerData = new CompoundTag();
        villagerData.putInt("DespawnDelay", 0);
        ItemDataHelper.getOrCreateTag(stack).put(VILLAGER_DATA_TAG, villagerData);
        ItemDataHelper.getOrCreateTag(stack).putBoolean(CREATIVE_PRESET_TAG, true);
        return stack;
    }

    /**
     * Starts from the plain trader preset, lets the variant write its own fields into a copy of
     * the stored tag, then writes the copy back through setVillagerData.
     */
    public static ItemStack createPresetWanderingTraderStack(Item item, StructureTraderVariant variant) {
        ItemStack stack = createPresetWanderingTraderStack(item);
        CompoundTag villagerData = getVillagerData(stack);
        if (villagerData != null) {
            variant.writeToVillagerTag(villagerData);
            setVillagerData(stack, villagerData);
        }
        return stack;
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        ItemStack stack = ctx.getItemInHand();
        CompoundTag villagerData = getVillagerData(stack);
        if (villagerData == null) {
            return InteractionResult.FAIL;
        }

        // If the clicked block can be replaced, such as tall grass, the villager spawns in it;
        // otherwise it spawns in the neighbouring block on the clicked face.
        BlockPos clickedPos = ctx.getClickedPos();
        BlockPos spawnPos = level.getBlockState(clickedPos).canBeReplaced()
                ? clickedPos
                : clickedPos.relative(ctx.getClickedFace());
        // Turns the placement rotation by 180 degrees and wraps the result into -180..180. For
        // example, a rotation of 90 gives -90.
        float yRot = Mth.wrapDegrees(ctx.getRotation() - 180f);

        // Only the server builds and spawns the entity; the client returns a success result with
        // no other effect.
        if (level instanceof ServerLevel serverLevel) {
            AbstractVillager villager = createEntity(serverLevel, villagerData);
            if (villager == null) {
                return InteractionResult.FAIL;
            }

            // Loads a copy, so removing UUID and NoAI does not change the stack's own tag. Without
            // the UUID, the entity keeps the one it was given at creation.
            villager.load(prepareEntityTagForSpawn(villagerData.copy()));
            // Runs after load, so the preset's level, Xp and offers overwrite whatever the tag
            // supplied.
            if (isCreativePreset(stack)) {
                applyCreativePresetData(serverLevel, villager);
            }

            Vec3 spawnVec = Vec3.atBottomCenterOf(spawnPos);
            // Placement happens after load, so the chosen position and facing win over any
            // position data in the tag.
            villager.moveTo(spawnVec.x, spawnVec.y, spawnVec.z, yRot, 0f);

            // If the entity's box would overlap blocks or entities, the use fails, nothing spawns
            // and the item is kept.
            if (!serverLevel.noCollision(villager)) {
                return InteractionResult.FAIL;
            }

            serverLevel.addFreshEntity(villager);
            // The stack shrinks only after the entity has been added.
            stack.shrink(1);

            return InteractionResult.CONSUME;
        }
        return InteractionResult.sidedSuccess(true);
    }

    /**
     * Used in the air, the item rerolls the stored trades. It returns success when stored data
     * existed and an entity could be built, and pass otherwise.
     */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level instanceof ServerLevel serverLevel) {
            if (rerollStoredTrades(serverLevel, stack)) {
                return InteractionResultHolder.success(stack);
            }
            return InteractionResultHolder.pass(stack);
        }
        return InteractionResultHolder.sidedSuccess(stack, true);
    }

    @Override
    public Component getName(ItemStack stack) {
        CompoundTag villagerData = getVillagerData(stack);
        // A structure-trader variant found in the stored tag replaces the item's default
        // translated name.
        StructureTraderVariant variant = villagerData == null ? null : StructureTraderVariant.fromVillagerTag(villagerData);
        if (variant != null) {
            return Component.translatable(variant.traderTranslationKey());
        }
        return Component.translatable(nameTranslationKey);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        // An empty stack shows a single red line and nothing else.
        CompoundTag villagerData = getVillagerData(stack);
        if (villagerData == null) {
            tooltip.add(Component.translatable("item.oblelix.packed_villager.empty")
                    .withStyle(ChatFormatting.RED));
            return;
        }

        if (showProfessionTooltip) {
            String profession = getProfessionId(villagerData);
            tooltip.add(Component.translatable("tooltip.oblelix.profession",
                            resolveProfessionName(profession))
                    .withStyle(ChatFormatting.GRAY));
        }

        StructureTraderVariant variant = StructureTraderVariant.fromVillagerTag(villagerData);
        // Villager items show a costume line. An id starting with "custom:" shows as original,
        // "classic" shows as none, any other non-empty id is looked up in CostumeVariant, and an
        // empty id falls back to the villager type's biome name.
        if (this.entityType == EntityType.VILLAGER) {
            String costumeType = villagerData.getString("ObleLixCostumeType");
            Component costumeName;
            if (costumeType.startsWith("custom:")) {
                costumeName = Component.translatable("tooltip.oblelix.costume.original");
            } else if ("classic".equals(costumeType)) {
                costumeName = Component.translatable("tooltip.oblelix.costume.none");
            } else if (!costumeType.isEmpty()) {
                costumeName = Component.translatable(CostumeVariant.byId(costumeType).translationKey());
            } else {
                costumeName = resolveVillagerTypeName(getVillagerTypeId(villagerData));
            }
            tooltip.add(Component.translatable("tooltip.oblelix.costume", costumeName)
                    .withStyle(ChatFormatting.GRAY));
        } else {
            // Other entity types show the variant's location name when a variant is present, and
            // otherwise the villager type name.
            Component typeName = variant == null
                    ? resolveVillagerTypeName(getVillagerTypeId(villagerData))
                    : Component.translatable(variant.locationTranslationKey());
            tooltip.add(Component.translatable("tooltip.oblelix.type", typeName)
                    .withStyle(ChatFormatting.GRAY));
        }

        if (isBaby(villagerData)) {
            tooltip.add(Component.translatable("tooltip.oblelix.child")
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    @Override
    @SuppressWarnings("removal")
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return PackedVillagerItemRenderer.getInstance();
            }
        });
    }

    @Nullable
    public static CompoundTag getVillagerData(ItemStack stack) {
        CompoundTag tag = ItemDataHelper.getTag(stack);
        if (tag == null || !tag.contains(VILLAGER_DATA_TAG, Tag.TAG_COMPOUND)) {
            return null;
        }
        return tag.getCompound(VILLAGER_DATA_TAG);
    }

    public static void setVillagerData(ItemStack stack, CompoundTag villagerData) {
        // Stores a copy, so the caller can keep changing its compound without affecting the stack.
        ItemDataHelper.update(stack, tag -> tag.put(VILLAGER_DATA_TAG, villagerData.copy()));
    }

    @Nullable
    public AbstractVillager createRenderEntity(Level level, ItemStack stack) {
        CompoundTag villagerData = getVillagerData(stack);
        AbstractVillager entity = createEntity(level, villagerData);
        if (entity == null) {
            return null;
        }
        if (villagerData != null) {
            entity.load(prepareEntityTagForSpawn(villagerData.copy()));
        }
        return entity;
    }

    public static String getProfessionId(CompoundTag villagerData) {
        // An empty profession or "minecraft:none" maps to "minecraft:unemployed", which
        // resolveProfessionName handles as a special case.
        CompoundTag data = villagerData.getCompound(VILLAGER_DATA_TAG);
        String profession = data.getString("profession");
        if (profession.isEmpty() || "minecraft:none".equals(profession)) {
            return "minecraft:unemployed";
        }
        return profession;
    }

    public static String getVillagerTypeId(CompoundTag villagerData) {
        CompoundTag data = villagerData.getCompound(VILLAGER_DATA_TAG);
        String type = data.getString("type");
        return type.isEmpty() ? "minecraft:plains" : type;
    }

    public static boolean isBaby(CompoundTag villagerData) {
        // A missing Age reads as 0, so a tag without Age counts as an adult.
        return villagerData.getInt("Age") < 0;
    }

    /**
     * Rebuilds the stored entity with its saved offers removed, regenerates its trades, then saves
     * the entity back over the stack's data.
     */
    private boolean rerollStoredTrades(ServerLevel level, ItemStack stack) {
        CompoundTag storedData = getVillagerData(stack);
        if (storedData == null) {
            return false;
        }

        AbstractVillager entity = createEntity(level, storedData);
        if (entity == null) {
            return false;
        }

        CompoundTag rerollTag = prepareEntityTagForSpawn(storedData.copy());
        rerollTag.remove("Offers");
        entity.load(rerollTag);
        // A structure trader is reconfigured by its variant, which supplies that trader's own
        // trades.
        if (entity instanceof WanderingTrader trader) {
            StructureTraderVariant variant = StructureTraderVariant.fromTrader(trader);
            if (variant != null) {
                variant.configure(trader, false);
            }
        }

        if (isCreativePreset(stack)) {
            applyCreativePresetData(level, entity);
        } else if (entity instanceof Villager villager) {
            VillagerData data = villager.getVillagerData();
            // Clamps the level to at least 1 and writes it back, so a stored level of 0 becomes
            // level 1 before offers are built.
            int villagerLevel = Math.max(1, data.getLevel());
            villager.setVillagerData(data.setLevel(villagerLevel));
            // With "Offers" removed before load, the offer list is rebuilt for every level up to
            // the current one.
            villager.setOffers(createOffersThroughLevel(villager, data.getProfession(), villagerLevel, level.random));
            // Marks the current level as checked, so ensureOffersThroughLevel does not rebuild
            // these fresh offers a second time.
            markOffersEnsuredThroughCurrentLevel(villager);
        }

        // Saves the whole rebuilt entity and sanitizes it the same way createFromVillager does,
        // then replaces the stored data.
        CompoundTag updatedTag = new CompoundTag();
        entity.saveWithoutId(updatedTag);
        sanitizeStoredVillagerTag(updatedTag, entity);
        ItemDataHelper.getOrCreateTag(stack).put(VILLAGER_DATA_TAG, updatedTag);
        return true;
    }

    @Nullable
    private AbstractVillager createEntity(Level level, @Nullable CompoundTag villagerData) {
        StructureTraderVariant variant = villagerData == null
                ? null
                : StructureTraderVariant.fromVillagerTag(villagerData);

        // A wandering-trader item whose tag names a variant is built as the mod's structure
        // trader. Every other case uses the item's own entity type, which may give null.
        if (this.entityType == EntityType.WANDERING_TRADER && variant != null) {
            return ModEntityTypes.createStructureTrader(variant, level);
        }

        return this.entityType.create(level);
    }

    private static void applyCreativePresetData(ServerLevel level, AbstractVillager entity) {
        if (entity instanceof Villager villager) {
            // Babies are left as they are, keeping the level 1 and empty Xp from the preset.
            if (villager.isBaby()) {
                return;
            }
            VillagerData data = villager.getVillagerData();
            VillagerProfession profession = data.getProfession();
            // Adults go to level 5 with 250 Xp. Unemployed villagers and nitwits get an empty
            // offer list, and every other profession gets up to two offers for each level from 1
            // to 5.
            villager.setVillagerData(data.setLevel(5));
            villager.setVillagerXp(250);
            if (profession == VillagerProfession.NONE || profession == VillagerProfession.NITWIT) {
                villager.setOffers(new MerchantOffers());
            } else {
                villager.setOffers(createOffersThroughLevel(villager, profession, 5, level.random));
            }
        } else if (entity instanceof WanderingTrader trader) {
            StructureTraderVariant variant = StructureTraderVariant.fromTrader(trader);
            if (variant != null) {
                variant.configure(trader, false);
            } else {
                trader.setDespawnDelay(0);
                trader.getOffers();
            }
        }
    }

    /**
     * Returns true only when the offer list was replaced. Unemployed villagers and nitwits return
     * false without being marked, so they are checked again after they gain a profession.
     */
    public static boolean ensureOffersThroughLevel(Villager villager, RandomSource random) {
        VillagerData data = villager.getVillagerData();
        VillagerProfession profession = data.getProfession();
        if (profession == VillagerProfession.NONE || profession == VillagerProfession.NITWIT) {
            return false;
        }

        int level = Math.max(1, data.getLevel());
        if (villager.getPersistentData().getInt(OFFERS_ENSURED_LEVEL_TAG) >= level) {
            return false;
        }

        int expectedOffers = expectedOfferCount(profession, level);
        // If the pools give nothing, or the villager already has at least the expected number of
        // offers, the level is only marked as checked. For example, if levels 1 to 3 each have two
        // or more listings, a level-3 villager needs 6 offers; one with 4 offers gets a full new
        // list of 6.
        if (expectedOffers == 0 || villager.getOffers().size() >= expectedOffers) {
            villager.getPersistentData().putInt(OFFERS_ENSURED_LEVEL_TAG, level);
            return false;
        }

        // The whole list is replaced, so earlier offers and their use counts are lost.
        MerchantOffers repairedOffers = createOffersThroughLevel(villager, profession, level, random);
        int cureCount = CureHouseBlockEntity.getCureCount(villager);
        // Rebuilt offers start without discounts, so the cure-house discount is applied again to
        // each offer based on the villager's cure count.
        if (cureCount > 0) {
            for (int i = 0; i < repairedOffers.size(); i++) {
                repairedOffers.set(i, CureHouseBlockEntity
                        .createPermanentlyDiscountedOffer(repairedOffers.get(i), cureCount));
            }
        }
        villager.setOffers(repairedOffers);
        villager.getPersistentData().putInt(OFFERS_ENSURED_LEVEL_TAG, level);
        return true;
    }

    public static void markOffersEnsuredThroughCurrentLevel(Villager villager) {
        int level = Math.max(1, villager.getVillagerData().getLevel());
        villager.getPersistentData().putInt(OFFERS_ENSURED_LEVEL_TAG, level);
    }

    /**
     * Adds min(2, number of listings) for each level from 1 to min(5, level). A level with a
     * single listing adds 1, a missing level adds 0, and level 7 is counted as level 5.
     */
    public static int expectedOfferCount(VillagerProfession profession, int level) {
        Int2ObjectMap<VillagerTrades.ItemListing[]> trades = VillagerTrades.TRADES.get(profession);
        if (trades == null || trades.isEmpty()) {
            return 0;
        }

        int count = 0;
        for (int tradeLevel = 1; tradeLevel <= Math.min(5, level); tradeLevel++) {
            VillagerTrades.ItemListing[] listings = trades.get(tradeLevel);
            if (listings != null) {
                count += Math.min(2, listings.length);
            }
        }
        return count;
    }

    /**
     * Walks the same levels as expectedOfferCount, so its size matches that count unless a listing
     * returns a null offer.
     */
    public static MerchantOffers createOffersThroughLevel(Villager villager,
                                                          VillagerProfession profession,
                                                          int level,
                                                          RandomSource random) {
        MerchantOffers offers = new MerchantOffers();
        Int2ObjectMap<VillagerTrades.ItemListing[]> trades = VillagerTrades.TRADES.get(profession);
        if (trades == null || trades.isEmpty()) {
            return offers;
        }

        for (int tradeLevel = 1; tradeLevel <= Math.min(5, level); tradeLevel++) {
            VillagerTrades.ItemListing[] listings = trades.get(tradeLevel);
            if (listings != null) {
                addOffersFromListings(offers, listings, 2, villager, random);
            }
        }
        return offers;
    }

    private static void addOffersFromListings(MerchantOffers offers,
                                              VillagerTrades.ItemListing[] listings,
                                              int count,
                                              Villager villager,
                                              RandomSource random) {
        // A set is used so that duplicate random draws are dropped.
        Set<Integer> selectedIndexes = new HashSet<>();
        // When there are more listings than count, the loop keeps drawing indices until count
        // distinct ones are held. The loop ends because the pool is larger than count. Otherwise
        // every listing is taken.
        if (listings.length > count) {
            while (selectedIndexes.size() < count) {
                selectedIndexes.add(random.nextInt(listings.length));
            }
        } else {
            for (int i = 0; i < listings.length; i++) {
                selectedIndexes.add(i);
            }
        }

        // Offers are added in the set's iteration order, not in the order drawn. A listing that
        // returns null is skipped, so that level adds fewer offers.
        for (Integer offerIndex : selectedIndexes) {
            MerchantOffer offer = listings[offerIndex].getOffer(villager, random);
            if (offer != null) {
                offers.add(offer);
            }
        }
    }

    private static boolean isCreativePreset(ItemStack stack) {
        CompoundTag tag = ItemDataHelper.getTag(stack);
        // A stack without a tag, or without the flag, reads as not a preset.
        return tag != null && tag.getBoolean(CREATIVE_PRESET_TAG);
    }

    /**
     * Removes identity, placement, motion, passengers, leash and NoAI, so only the villager's own
     * state is stored.
     */
    private static void sanitizeStoredVillagerTag(CompoundTag tag, AbstractVillager entity) {
        tag.remove("UUID");
        tag.remove("UUIDMost");
        tag.remove("UUIDLeast");
        tag.remove("Pos");
        tag.remove("Motion");
        tag.remove("Rotation");
        tag.remove("Passengers");
        tag.remove("Leash");
        tag.remove("NoAI");

        // For traders, DespawnDelay is set to 0 and WanderTarget is dropped, so no stored target
        // follows the trader to its new spawn.
        if (entity instanceof WanderingTrader) {
            tag.putInt("DespawnDelay", 0);
            tag.remove("WanderTarget");
        }
    }

    /**
     * Works on the copy passed in and returns it for use in a load call. The trader branch runs
     * only when the tag holds the wandering trader id string.
     */
    private static CompoundTag prepareEntityTagForSpawn(CompoundTag tag) {
        tag.remove("UUID");
        tag.remove("NoAI");
        if ("minecraft:wandering_trader".equals(tag.getString("id"))) {
            tag.putInt("DespawnDelay", 0);
            tag.remove("WanderTarget");
        }
        return tag;
    }

    private static Component resolveProfessionName(String professionId) {
        // A profession id that cannot be parsed shows as unemployed.
        ResourceLocation professionLoc = ResourceLocation.tryParse(professionId);
        if (professionLoc == null) {
            return Component.translatable("tooltip.oblelix.unemployed");
        }

        Language language = Language.getInstance();
        // Keys are tried in order and the first one the language has is used. For
        // "minecraft:armorer" the order is profession.minecraft.armorer, then
        // entity.minecraft.villager.armorer, then the same key again under the minecraft
        // namespace.
        String[] candidates = new String[] {
                "profession." + professionLoc.getNamespace() + "." + professionLoc.getPath(),
                "entity." + professionLoc.getNamespace() + ".villager." + professionLoc.getPath(),
                "entity.minecraft.villager." + professionLoc.getPath()
        };

        for (String candidate : candidates) {
            if (language.has(candidate)) {
                return Component.translatable(candidate);
            }
        }

        if ("minecraft:unemployed".equals(professionId)) {
            return Component.translatable("tooltip.oblelix.unemployed");
        }

        // With no translation found, the path is turned into words, so a profession path such as
        // leather_worker becomes "Leather Worker".
        return Component.literal(toReadableName(professionLoc.getPath()));
    }

    private static String toReadableName(String path) {
        // Empty pieces from doubled or edge underscores are skipped, so "_a__b" becomes "A B".
        String[] parts = path.split("_");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) {
                continue;
            }
            if (!sb.isEmpty()) {
                sb.append(' ');
            }
            sb.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                sb.append(part.substring(1));
            }
        }
        return sb.toString();
    }

    private static Component resolveVillagerTypeName(String villagerTypeId) {
        // A type id that cannot be parsed shows as a literal "Plains".
        ResourceLocation typeLoc = ResourceLocation.tryParse(villagerTypeId);
        if (typeLoc == null) {
            return Component.literal("Plains");
        }

        Language language = Language.getInstance();
        // The biome key is tried before the villager_type key, and the readable path is used when
        // neither exists.
        String[] candidates = new String[] {
                "biome." + typeLoc.getNamespace() + "." + typeLoc.getPath(),
                "villager_type." + typeLoc.getNamespace() + "." + typeLoc.getPath()
        };

        for (String candidate : candidates) {
            if (language.has(candidate)) {
                return Component.translatable(candidate);
            }
        }

        return Component.literal(toReadableName(typeLoc.getPath()));
    }
}
