/*
 * Runs a block that holds a packed villager or wandering trader and trades with it automatically,
 * taking trade costs from five input slots and putting results into five output slots. The
 * villager's whole state lives in the packed item's NBT: every TRADE_TICKS ticks the server
 * rebuilds a temporary entity from that item, restocks it, performs at most one enabled trade,
 * and, if anything changed, packs the entity back into the slot. An optional profession block slot
 * rewrites a plain villager's profession and clears its offers so they are regenerated. A 32-bit
 * mask of enabled trades, plus the villager's level and XP, is exposed to the menu through
 * ContainerData.
 */
package com.oblelix.blockentity;

import com.oblelix.entity.StructureTraderVariant;
import com.oblelix.item.PackedVillagerItem;
import com.oblelix.menu.TradingHouseMenu;
import com.oblelix.registry.ModBlockEntities;
import com.oblelix.registry.ModItems;
import com.oblelix.util.ItemDataHelper;
import com.oblelix.util.WanderingTraderRestock;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class TradingHouseBlockEntity extends AbstractMachineHouseBlockEntity {

    /**
     * Slot layout: slot 1 holds the profession block, slots 2–6 are trade inputs and slots 7–11
     * are outputs, for 12 slots in total.
     */
    public static final int PROFESSION_BLOCK_SLOT = 1;
    public static final int INPUT_SLOT_START = 2;
    public static final int INPUT_SLOT_COUNT = 5;
    public static final int OUTPUT_SLOT_START = 7;
    public static final int OUTPUT_SLOT_COUNT = 5;
    public static final int SLOT_COUNT = 12;

    /**
     * Button ids handled by the menu; toggle ids run from 900 upward, one per trade index, capped
     * at MAX_TRADE_BUTTONS because each trade maps to one bit of the int mask.
     */
    public static final int RESET_TRADES_BUTTON = 800;
    public static final int TOGGLE_TRADE_BUTTON_START = 900;
    public static final int MAX_TRADE_BUTTONS = 32;

    /**
     * Ticks between trade cycles; with the counter reset after each cycle, one trade at most
     * happens per 20 server ticks.
     */
    private static final int TRADE_TICKS = 20;
    private static final String OFFERS_TAG = "Offers";
    /**
     * Output slots 7–11, returned for the bottom face so pipes and hoppers below can only pull
     * results.
     */
    private static final int[] OUTPUT_SLOTS = createSlotArray(OUTPUT_SLOT_START, OUTPUT_SLOT_COUNT);
    /**
     * XP thresholds indexed by villager level, read through maxXpForLevel; the first two entries
     * are only padding so that index equals level.
     */
    private static final int[] VILLAGER_XP_BY_LEVEL = {0, 0, 10, 70, 150, 250};
    /**
     * Maps each workstation block to the profession it grants; any block not listed yields NONE
     * and is refused by the profession slot.
     */
    private static final Map<Block, VillagerProfession> PROFESSION_BLOCKS = Map.ofEntries(
            Map.entry(Blocks.BLAST_FURNACE, VillagerProfession.ARMORER),
            Map.entry(Blocks.SMOKER, VillagerProfession.BUTCHER),
            Map.entry(Blocks.CARTOGRAPHY_TABLE, VillagerProfession.CARTOGRAPHER),
            Map.entry(Blocks.BREWING_STAND, VillagerProfession.CLERIC),
            Map.entry(Blocks.COMPOSTER, VillagerProfession.FARMER),
            Map.entry(Blocks.BARREL, VillagerProfession.FISHERMAN),
            Map.entry(Blocks.FLETCHING_TABLE, VillagerProfession.FLETCHER),
            Map.entry(Blocks.CAULDRON, VillagerProfession.LEATHERWORKER),
            Map.entry(Blocks.LECTERN, VillagerProfession.LIBRARIAN),
            Map.entry(Blocks.STONECUTTER, VillagerProfession.MASON),
            Map.entry(Blocks.LOOM, VillagerProfession.SHEPHERD),
            Map.entry(Blocks.SMITHING_TABLE, VillagerProfession.TOOLSMITH),
            Map.entry(Blocks.GRINDSTONE, VillagerProfession.WEAPONSMITH)
    );

    /**
     * Ticks counted toward TRADE_TICKS; forced back to 0 whenever no tradeable villager is
     * present, so a newly inserted villager waits a full cycle.
     */
    private int progress;
    // Bitmask of enabled trade indexes; -1 enables every trade.
    private int enabledTrades = -1;
    /**
     * Index of the trade toggled most recently; it is saved and synced but not otherwise read in
     * this class.
     */
    private int selectedTrade;
    /**
     * Level, XP and XP cap shown in the menu; they are recomputed from the villager, not saved,
     * and fall back to 1, 0 and 10 when no normal villager is held.
     */
    private int tradeLevel = 1;
    private int tradeXp;
    private int tradeMaxXp = 10;
    /**
     * 1 when the held villager has XP, a level above 1 or a used offer, else 0; the menu reads it
     * through data index 5.
     */
    private int experiencedTradeData;

    /**
     * Exposes six ints to the menu in a fixed order: 0 trade mask, 1 selected trade, 2 level, 3
     * XP, 4 XP cap, 5 experienced flag.
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> enabledTrades;
                case 1 -> selectedTrade;
                case 2 -> tradeLevel;
                case 3 -> tradeXp;
                case 4 -> tradeMaxXp;
                case 5 -> experiencedTradeData;
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            // Called when synced values arrive on the client; unknown indexes are ignored,
            // matching get returning 0 for them.
            switch (index) {
                case 0 -> enabledTrades = value;
                case 1 -> selectedTrade = value;
                case 2 -> tradeLevel = value;
                case 3 -> tradeXp = value;
                case 4 -> tradeMaxXp = value;
                case 5 -> experiencedTradeData = value;
            }
        }

        @Override
        public int getCount() {
            return 6;
        }
    };

    public TradingHouseBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TRADING_HOUSE.get(), MachineHouseType.TRADING_HOUSE, pos, state, SLOT_COUNT);
    }

    public ContainerData getData() {
        return data;
    }

    /**
     * Runs only on the server. Profession changes are written to the stored tag before the entity
     * is built, so a newly inserted workstation takes effect this cycle. Restocking runs before
     * trading so refilled offers can be used at once. When neither step changed anything, the
     * villager is not repacked and only the menu fields are refreshed.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, TradingHouseBlockEntity obleLix) {
        if (!(level instanceof ServerLevel serverLevel) || !obleLix.hasTradingVillager()) {
            obleLix.progress = 0;
            return;
        }

        obleLix.progress++;
        if (obleLix.progress < TRADE_TICKS) {
            return;
        }

        obleLix.progress = 0;
        obleLix.applyProfessionToStoredVillager();
        AbstractVillager villager = obleLix.createVillager(serverLevel);
        if (villager == null) {
            return;
        }

        boolean changed = obleLix.restockVillager(villager, serverLevel);
        // Bitwise OR keeps performOneTrade running even when restocking already reported a change.
        changed |= obleLix.performOneTrade(villager, serverLevel);
        if (changed) {
            obleLix.writeVillager(serverLevel, villager);
            obleLix.setChanged();
        } else {
            obleLix.updateTradeData(villager);
        }
    }

    /**
     * Decodes the stored Offers compound with registry-aware NBT ops so item components resolve; a
     * missing tag or a failed decode both give an empty offer list instead of an error.
     */
    public MerchantOffers getOffers(Level level) {
        ItemStack stack = items.get(VILLAGER_SLOT);
        CompoundTag villagerTag = PackedVillagerItem.getVillagerData(stack);
        if (villagerTag == null || !villagerTag.contains(OFFERS_TAG, Tag.TAG_COMPOUND)) {
            return new MerchantOffers();
        }

        return MerchantOffers.CODEC.parse(RegistryOps.create(NbtOps.INSTANCE, level.registryAccess()), villagerTag.getCompound(OFFERS_TAG))
                .result()
                .orElseGet(MerchantOffers::new);
    }

    /**
     * Builds the villager name key from the registry path of the stored profession; returns an
     * empty string for NONE, NITWIT or an unregistered profession.
     */
    public String getProfessionTranslationKey() {
        VillagerProfession profession = getStoredProfession();
        ResourceLocation id = BuiltInRegistries.VILLAGER_PROFESSION.getKey(profession);
        if (id == null || profession == VillagerProfession.NONE || profession == VillagerProfession.NITWIT) {
            return "";
        }

        return "entity." + "minecraft" + ".villager." + id.getPath();
    }

    /**
     * Uses the variant-specific key when the stored tag matches a StructureTraderVariant,
     * otherwise the generic wandering trader key.
     */
    public String getWanderingTraderTranslationKey() {
        CompoundTag villagerTag = PackedVillagerItem.getVillagerData(items.get(VILLAGER_SLOT));
        StructureTraderVariant variant = villagerTag == null ? null : StructureTraderVariant.fromVillagerTag(villagerTag);
        return variant == null
                ? "item.oblelix.wandering_trader"
                : variant.tradingHouseTranslationKey();
    }

    public boolean hasTradingVillager() {
        return isValidTradingVillagerStack(items.get(VILLAGER_SLOT));
    }

    /**
     * A wandering trader counts as having a profession, so offer generation and the menu treat it
     * as ready to trade without a workstation.
     */
    public boolean hasProfession() {
        if (hasWanderingTrader()) {
            return true;
        }

        VillagerProfession profession = getStoredProfession();
        return profession != VillagerProfession.NONE && profession != VillagerProfession.NITWIT;
    }

    public boolean hasWanderingTrader() {
        return isWanderingTraderStack(items.get(VILLAGER_SLOT));
    }

    public boolean hasExperiencedTrade() {
        return hasExperiencedTrade(items.get(VILLAGER_SLOT));
    }

    /**
     * Tests a single bit of the mask; with the default -1 every index from 0 to 31 reads as
     * enabled, and anything outside that range is never enabled.
     */
    public boolean isTradeEnabled(int index) {
        return index >= 0 && index < MAX_TRADE_BUTTONS && (enabledTrades & (1 << index)) != 0;
    }

    /**
     * XOR flips only the chosen bit: starting from -1, toggling index 3 clears bit 3 and leaves
     * the other 31 trades enabled. Out-of-range indexes are ignored so the shift stays within the
     * int.
     */
    public void toggleTrade(int index) {
        if (index < 0 || index >= MAX_TRADE_BUTTONS) {
            return;
        }

        enabledTrades ^= (1 << index);
        selectedTrade = index;
        setChanged();
    }

    /**
     * Refuses to reroll once the villager is experienced, so used or levelled trades are never
     * discarded. Removing Offers and writing the tag back makes ensureOffers treat the villager as
     * having none and generate a fresh set on the server.
     */
    public void rerollTrades() {
        ItemStack stack = items.get(VILLAGER_SLOT);
        CompoundTag villagerTag = PackedVillagerItem.getVillagerData(stack);
        if (villagerTag == null || hasExperiencedTrade(stack)) {
            return;
        }

        villagerTag.remove(OFFERS_TAG);
        ItemDataHelper.getOrCreateTag(stack).put("VillagerData", villagerTag);
        if (level instanceof ServerLevel serverLevel) {
            ensureOffers(serverLevel);
        }
        setChanged();
    }

    /**
     * Any change to the villager or profession slot re-applies the workstation's profession, fills
     * in missing offers and refreshes the synced level and XP; other slots only store the stack.
     */
    @Override
    public void setItem(int slot, ItemStack stack) {
        super.setItem(slot, stack);
        if (slot == VILLAGER_SLOT || slot == PROFESSION_BLOCK_SLOT) {
            applyProfessionToStoredVillager();
            if (level instanceof ServerLevel serverLevel) {
                ensureOffers(serverLevel);
                updateTradeData(serverLevel);
            }
        }
    }

    /**
     * Player placement: the villager slot takes packed villagers or traders, the profession slot
     * takes mapped workstations but is closed while a wandering trader is held, and input slots
     * take anything. Output slots are refused.
     */
    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        if (slot == VILLAGER_SLOT) {
            return isValidTradingVillagerStack(stack);
        }

        if (slot == PROFESSION_BLOCK_SLOT) {
            return !hasWanderingTrader() && isValidProfessionBlockStack(stack);
        }

        return slot >= INPUT_SLOT_START && slot < OUTPUT_SLOT_START;
    }

    /**
     * Automation may only insert into the input slots, so pipes cannot disturb the villager or
     * profession slots.
     */
    @Override
    protected boolean canAutomationPlace(int slot, ItemStack stack, @Nullable Direction direction) {
        return slot >= INPUT_SLOT_START && slot < OUTPUT_SLOT_START;
    }

    @Override
    protected boolean canAutomationTake(int slot, ItemStack stack, Direction direction) {
        return slot >= OUTPUT_SLOT_START && slot < SLOT_COUNT;
    }

    /**
     * Only the bottom face gets a fixed slot list; every other face keeps the superclass's choice.
     */
    @Override
    public int[] getSlotsForFace(Direction side) {
        return side == Direction.DOWN ? OUTPUT_SLOTS : super.getSlotsForFace(side);
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new TradingHouseMenu(containerId, inventory, this, getData(), worldPosition);
    }

    /**
     * A stack is a valid workstation only if it is a block item listed in PROFESSION_BLOCKS.
     */
    public static boolean isValidProfessionBlockStack(ItemStack stack) {
        return !stack.isEmpty() && professionForStack(stack) != VillagerProfession.NONE;
    }

    public static boolean isValidTradingVillagerStack(ItemStack stack) {
        return isValidVillagerSlotStack(stack) || isWanderingTraderStack(stack);
    }

    /**
     * Needs both the wandering trader item and attached villager data, so an empty packed trader
     * item does not count.
     */
    public static boolean isWanderingTraderStack(ItemStack stack) {
        return stack.is(ModItems.PACKED_WANDERING_TRADER.get()) && PackedVillagerItem.getVillagerData(stack) != null;
    }

    /**
     * Walks offers in index order and performs the first one that is enabled, in stock, has room
     * in the outputs and is affordable from the inputs; at most one trade runs per call. Costs are
     * taken before notifyTrade records the use and XP. Trades unlocked by a level-up are appended
     * and then switched off in the mask, so they stay disabled until toggled on.
     */
    private boolean performOneTrade(AbstractVillager villager, ServerLevel serverLevel) {
        MerchantOffers offers = villager.getOffers();
        for (int i = 0; i < offers.size() && i < MAX_TRADE_BUTTONS; i++) {
            if (!isTradeEnabled(i)) {
                continue;
            }

            MerchantOffer offer = offers.get(i);
            if (offer.isOutOfStock()) {
                continue;
            }

            ItemStack result = offer.assemble();
            // canInsertOutput shrinks the stack it is given, so it gets a copy and the full result
            // is still there for insertOutput.
            if (result.isEmpty() || !canInsertOutput(result.copy())) {
                continue;
            }

            ItemStack costA = offer.getCostA();
            ItemStack costB = offer.getCostB();
            // Cost B is optional; an empty second cost is skipped rather than checked as a
            // zero-count requirement.
            if (!hasCost(costA) || (!costB.isEmpty() && !hasCost(costB))) {
                continue;
            }

            consumeCost(costA);
            if (!costB.isEmpty()) {
                consumeCost(costB);
            }

            villager.notifyTrade(offer);
            if (villager instanceof Villager actualVillager) {
                boolean leveledUp = levelUpIfReady(actualVillager);
                // Offers are extended even without a level-up, which also appends any entries the
                // current level should have but the list lacks.
                int firstNewTrade = addMissingOffers(actualVillager, serverLevel.random);
                if (leveledUp) {
                    disableTradesFrom(firstNewTrade, actualVillager.getOffers().size());
                }
            }
            insertOutput(result);
            return true;
        }

        return false;
    }

    /**
     * Rebuilds a temporary entity from the packed stack, or returns null if the slot holds no
     * packed villager item or the entity cannot be created. Whether offers must be generated is
     * read from the tag before the entity exists. For a normal villager with a workstation
     * present, the profession is applied; if that rebuilds the offers, stored cure discounts are
     * applied to all of them from index 0.
     */
    @Nullable
    private AbstractVillager createVillager(Level level) {
        ItemStack stack = items.get(VILLAGER_SLOT);
        if (!(stack.getItem() instanceof PackedVillagerItem packedVillagerItem)) {
            return null;
        }

        CompoundTag villagerTag = PackedVillagerItem.getVillagerData(stack);
        boolean shouldCreateOffers = villagerTag == null || !villagerTag.contains(OFFERS_TAG, Tag.TAG_COMPOUND);
        AbstractVillager villager = packedVillagerItem.createRenderEntity(level, stack);
        if (villager == null) {
            return null;
        }

        VillagerProfession profession = isWanderingTraderStack(stack)
                ? VillagerProfession.NONE
                : professionForStack(items.get(PROFESSION_BLOCK_SLOT));
        if (villager instanceof Villager actualVillager && profession != VillagerProfession.NONE) {
            boolean rebuiltOffers = applyProfession(actualVillager, profession, level.random, shouldCreateOffers);
            if (rebuiltOffers) {
                applyCureDiscountToOffers(actualVillager.getOffers(), 0, CureHouseBlockEntity.getCureCount(actualVillager));
            }
        }
        return villager;
    }

    /**
     * Repacks the entity into a new stack of the item matching its type. items.set is used
     * directly because the overridden setItem would call ensureOffers and updateTradeData again
     * for the villager slot.
     */
    private void writeVillager(ServerLevel serverLevel, AbstractVillager villager) {
        ItemStack stack = PackedVillagerItem.createFromVillager(
                villager instanceof WanderingTrader ? ModItems.PACKED_WANDERING_TRADER.get() : ModItems.PACKED_VILLAGER.get(),
                villager);
        items.set(VILLAGER_SLOT, stack);
        updateTradeData(villager);
    }

    /**
     * Does nothing when there is no villager data, offers already exist, or a normal villager
     * still lacks a profession. Calling getOffers makes the entity build its offer list before it
     * is written back, so the packed tag afterwards contains Offers.
     */
    private void ensureOffers(ServerLevel serverLevel) {
        ItemStack stack = items.get(VILLAGER_SLOT);
        CompoundTag villagerTag = PackedVillagerItem.getVillagerData(stack);
        if (villagerTag == null || villagerTag.contains(OFFERS_TAG, Tag.TAG_COMPOUND) || (!hasWanderingTrader() && !hasProfession())) {
            return;
        }

        AbstractVillager villager = createVillager(serverLevel);
        if (villager != null) {
            villager.getOffers();
            writeVillager(serverLevel, villager);
        }
    }

    /**
     * Wandering traders restock on a game-time schedule through WanderingTraderRestock. Normal
     * villagers restock when shouldRestock allows it. The second check reports a change when
     * offers that had uses before now have none, even though restock was not called here, so the
     * caller still repacks the villager.
     */
    private boolean restockVillager(AbstractVillager villager, ServerLevel serverLevel) {
        if (villager instanceof WanderingTrader trader) {
            return WanderingTraderRestock.restockIfDue(trader, serverLevel.getGameTime());
        }

        if (!(villager instanceof Villager actualVillager)) {
            return false;
        }

        boolean hadUsedOffers = hasUsedOffers(actualVillager.getOffers());
        boolean shouldRestock = actualVillager.shouldRestock();
        if (shouldRestock) {
            actualVillager.restock();
        }

        boolean changedByCatchUp = hadUsedOffers && !hasUsedOffers(actualVillager.getOffers());
        return shouldRestock || changedByCatchUp;
    }

    private void updateTradeData(ServerLevel serverLevel) {
        AbstractVillager villager = createVillager(serverLevel);
        updateTradeData(villager);
    }

    /**
     * Level is clamped to the valid villager range before it picks the XP cap; for null or a
     * wandering trader the menu fields reset to level 1, 0 XP and a cap of 10.
     */
    private void updateTradeData(@Nullable AbstractVillager villager) {
        if (villager instanceof Villager actualVillager) {
            tradeLevel = Math.max(VillagerData.MIN_VILLAGER_LEVEL, Math.min(VillagerData.MAX_VILLAGER_LEVEL, actualVillager.getVillagerData().getLevel()));
            tradeXp = actualVillager.getVillagerXp();
            tradeMaxXp = maxXpForLevel(tradeLevel);
            experiencedTradeData = hasExperiencedTrade(actualVillager) ? 1 : 0;
            return;
        }

        tradeLevel = 1;
        tradeXp = 0;
        tradeMaxXp = 10;
        experiencedTradeData = 0;
    }

    /**
     * Builds a complete offer list for the current level but keeps only its entries past the
     * existing size, so current offers, including their uses and discounts, are left as they are.
     * Example: two existing offers and a villager now at level 2 gives a rebuilt list of up to
     * four; indexes 2 and 3 are discounted and appended, and 2 is returned.
     */
    private int addMissingOffers(Villager villager, RandomSource random) {
        VillagerData data = villager.getVillagerData();
        VillagerProfession profession = data.getProfession();
        MerchantOffers existingOffers = villager.getOffers();
        int firstNewTrade = existingOffers.size();
        MerchantOffers rebuiltOffers = createOffersThroughLevel(villager, profession, data.getLevel(), random);
        applyCureDiscountToOffers(rebuiltOffers, firstNewTrade, CureHouseBlockEntity.getCureCount(villager));
        for (int i = existingOffers.size(); i < rebuiltOffers.size(); i++) {
            existingOffers.add(rebuiltOffers.get(i));
        }
        return firstNewTrade;
    }

    /**
     * Clears mask bits in [start, end), bounded to the 32 available bits; a negative start is
     * raised to 0.
     */
    private void disableTradesFrom(int startInclusive, int endExclusive) {
        for (int i = Math.max(0, startInclusive); i < endExclusive && i < MAX_TRADE_BUTTONS; i++) {
            enabledTrades &= ~(1 << i);
        }
    }

    /**
     * Raises the level while XP meets the current level's threshold and the level can still rise,
     * so one trade that crosses several thresholds can gain more than one level. The data is
     * written back only when the level actually changed.
     */
    private static boolean levelUpIfReady(Villager villager) {
        VillagerData data = villager.getVillagerData();
        int level = data.getLevel();
        while (VillagerData.canLevelUp(level) && villager.getVillagerXp() >= VillagerData.getMaxXpPerLevel(level)) {
            level++;
        }

        if (level != data.getLevel()) {
            villager.setVillagerData(data.setLevel(level));
            return true;
        }

        return false;
    }

    /**
     * Returns the XP needed to leave the given level: level 1 reads index 2 (10), level 2 reads
     * index 3 (70), level 4 reads index 5 (250), and level 5 or above also gives 250. Math.max
     * keeps levels below 1 from reading the padding entries.
     */
    private static int maxXpForLevel(int level) {
        if (level >= VillagerData.MAX_VILLAGER_LEVEL) {
            return VILLAGER_XP_BY_LEVEL[5];
        }

        return VILLAGER_XP_BY_LEVEL[Math.max(2, level + 1)];
    }

    /**
     * True when any offer has been used since its last restock.
     */
    private static boolean hasUsedOffers(MerchantOffers offers) {
        for (MerchantOffer offer : offers) {
            if (offer.needsRestock()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reads the packed NBT directly, with no entity, checking in turn for XP, a level above 1 and
     * any Recipes entry with uses above 0. Wandering traders are never experienced, so their
     * trades can always be rerolled.
     */
    private static boolean hasExperiencedTrade(ItemStack stack) {
        if (isWanderingTraderStack(stack)) {
            return false;
        }

        CompoundTag villagerTag = PackedVillagerItem.getVillagerData(stack);
        if (villagerTag == null) {
            return false;
        }

        if (villagerTag.getInt("Xp") > 0) {
            return true;
        }

        if (villagerTag.getCompound("VillagerData").getInt("level") > 1) {
            return true;
        }

        if (!villagerTag.contains(OFFERS_TAG, Tag.TAG_COMPOUND)) {
            return false;
        }

        ListTag recipes = villagerTag.getCompound(OFFERS_TAG).getList("Recipes", Tag.TAG_COMPOUND);
        for (int i = 0; i < recipes.size(); i++) {
            if (recipes.getCompound(i).getInt("uses") > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Entity version of the stack check, with the same three conditions; anything that is not a
     * normal villager gives false.
     */
    private static boolean hasExperiencedTrade(AbstractVillager villager) {
        if (villager instanceof Villager actualVillager) {
            return actualVillager.getVillagerXp() > 0
                    || actualVillager.getVillagerData().getLevel() > 1
                    || hasUsedOffers(actualVillager.getOffers());
        }

        return false;
    }

    /**
     * Edits the stored NBT so the villager takes the workstation's profession, doing nothing for
     * wandering traders, a missing or invalid workstation, or an unregistered profession. Only a
     * real change of profession rewrites the tag: the level is raised to at least 1, Offers is
     * removed so new trades are generated, and the edited tag is written back into the stack.
     */
    private void applyProfessionToStoredVillager() {
        ItemStack stack = items.get(VILLAGER_SLOT);
        CompoundTag villagerTag = PackedVillagerItem.getVillagerData(stack);
        VillagerProfession profession = professionForStack(items.get(PROFESSION_BLOCK_SLOT));
        if (villagerTag == null || isWanderingTraderStack(stack) || profession == VillagerProfession.NONE) {
            return;
        }

        CompoundTag villagerData = villagerTag.getCompound("VillagerData");
        ResourceLocation professionId = BuiltInRegistries.VILLAGER_PROFESSION.getKey(profession);
        if (professionId == null) {
            return;
        }

        String newProfession = professionId.toString();
        if (!newProfession.equals(villagerData.getString("profession"))) {
            villagerData.putString("profession", newProfession);
            villagerData.putInt("level", Math.max(1, villagerData.getInt("level")));
            villagerTag.remove(OFFERS_TAG);
            ItemDataHelper.getOrCreateTag(stack).put("VillagerData", villagerTag);
            setChanged();
        }
    }

    /**
     * Adds up matching stacks across the input slots, where a match needs the same item and the
     * same components. Example: a cost of 12 with inputs holding 8 and 5 succeeds on the second
     * slot; 8 and 3 fail.
     */
    private boolean hasCost(ItemStack cost) {
        int remaining = cost.getCount();
        for (int i = INPUT_SLOT_START; i < OUTPUT_SLOT_START; i++) {
            ItemStack stack = items.get(i);
            if (ItemStack.isSameItemSameComponents(stack, cost)) {
                remaining -= stack.getCount();
                if (remaining <= 0) {
                    return true;
                }
            }
        }
        return remaining <= 0;
    }

    /**
     * Takes from the lowest input slot first and stops once the full count is removed; callers
     * check hasCost first so the count is always covered.
     */
    private void consumeCost(ItemStack cost) {
        int remaining = cost.getCount();
        for (int i = INPUT_SLOT_START; i < OUTPUT_SLOT_START && remaining > 0; i++) {
            ItemStack stack = items.get(i);
            if (ItemStack.isSameItemSameComponents(stack, cost)) {
                int move = Math.min(remaining, stack.getCount());
                stack.shrink(move);
                remaining -= move;
            }
        }
    }

    /**
     * Simulates insertion by shrinking its argument: empty output slots take up to a full stack
     * and matching slots take their remaining room. It succeeds only if nothing is left, so
     * callers must pass a copy.
     */
    private boolean canInsertOutput(ItemStack stack) {
        for (int i = OUTPUT_SLOT_START; i < SLOT_COUNT && !stack.isEmpty(); i++) {
            ItemStack existing = items.get(i);
            if (existing.isEmpty()) {
                stack.shrink(Math.min(stack.getCount(), stack.getMaxStackSize()));
            } else if (ItemStack.isSameItemSameComponents(existing, stack)) {
                stack.shrink(Math.min(stack.getCount(), existing.getMaxStackSize() - existing.getCount()));
            }
        }
        return stack.isEmpty();
    }

    /**
     * Uses the same slot order and limits as canInsertOutput, so a result that passed that check
     * is always placed completely.
     */
    private void insertOutput(ItemStack stack) {
        for (int i = OUTPUT_SLOT_START; i < SLOT_COUNT && !stack.isEmpty(); i++) {
            ItemStack existing = items.get(i);
            if (existing.isEmpty()) {
                int move = Math.min(stack.getCount(), stack.getMaxStackSize());
                items.set(i, stack.copyWithCount(move));
                stack.shrink(move);
            } else if (ItemStack.isSameItemSameComponents(existing, stack)) {
                int move = Math.min(stack.getCount(), existing.getMaxStackSize() - existing.getCount());
                existing.grow(move);
                stack.shrink(move);
            }
        }
    }

    /**
     * Sets the profession and raises the level to at least the minimum. Existing offers are kept
     * unless regeneration was requested or there are fewer than expected for the level; otherwise
     * the list is replaced through the level. Returns true only when offers were replaced.
     */
    private static boolean applyProfession(Villager villager, VillagerProfession profession, RandomSource random, boolean shouldCreateOffers) {
        VillagerData data = villager.getVillagerData();
        int level = Math.max(VillagerData.MIN_VILLAGER_LEVEL, data.getLevel());
        villager.setVillagerData(data.setProfession(profession).setLevel(level));
        if (!shouldCreateOffers && villager.getOffers().size() >= PackedVillagerItem.expectedOfferCount(profession, level)) {
            return false;
        }

        villager.setOffers(PackedVillagerItem.createOffersThroughLevel(villager, profession, level, random));
        return true;
    }

    /**
     * Replaces each offer from startIndex onward with a permanently discounted copy scaled by the
     * cure count; with no cures the list is unchanged.
     */
    private static void applyCureDiscountToOffers(MerchantOffers offers, int startIndex, int cureCount) {
        if (cureCount <= 0) {
            return;
        }

        for (int i = Math.max(0, startIndex); i < offers.size(); i++) {
            offers.set(i, CureHouseBlockEntity.createPermanentlyDiscountedOffer(offers.get(i), cureCount));
        }
    }

    /**
     * Counts up to two offers for each trade level from 1 through the given level, capped at the
     * maximum. Example: level 3 where every level has at least two listings gives 6; a level with
     * one listing adds 1.
     */
    private static int expectedOfferCount(VillagerProfession profession, int level) {
        Int2ObjectMap<VillagerTrades.ItemListing[]> levelTrades = VillagerTrades.TRADES.get(profession);
        if (levelTrades == null || levelTrades.isEmpty()) {
            return 0;
        }

        int count = 0;
        for (int tradeLevel = VillagerData.MIN_VILLAGER_LEVEL; tradeLevel <= Math.min(VillagerData.MAX_VILLAGER_LEVEL, level); tradeLevel++) {
            VillagerTrades.ItemListing[] listings = levelTrades.get(tradeLevel);
            if (listings != null) {
                count += Math.min(2, listings.length);
            }
        }
        return count;
    }

    /**
     * Generates a fresh list of up to two random offers per level from 1 through the given level;
     * a profession with no trade table gives an empty list.
     */
    private static MerchantOffers createOffersThroughLevel(Villager villager, VillagerProfession profession, int level, RandomSource random) {
        MerchantOffers offers = new MerchantOffers();
        Int2ObjectMap<VillagerTrades.ItemListing[]> levelTrades = VillagerTrades.TRADES.get(profession);
        if (levelTrades == null || levelTrades.isEmpty()) {
            return offers;
        }

        for (int tradeLevel = VillagerData.MIN_VILLAGER_LEVEL; tradeLevel <= Math.min(VillagerData.MAX_VILLAGER_LEVEL, level); tradeLevel++) {
            VillagerTrades.ItemListing[] listings = levelTrades.get(tradeLevel);
            if (listings != null) {
                addOffersFromListings(offers, listings, 2, villager, random);
            }
        }
        return offers;
    }

    /**
     * Picks count distinct listing indexes at random when there are more listings than count,
     * otherwise uses every listing. The loop ends because count is below the number of listings.
     * Listings that produce no offer are skipped, so fewer than count offers can be added.
     */
    private static void addOffersFromListings(MerchantOffers offers, VillagerTrades.ItemListing[] listings, int count, Villager villager, RandomSource random) {
        Set<Integer> chosenIndexes = new HashSet<>();
        if (listings.length > count) {
            while (chosenIndexes.size() < count) {
                chosenIndexes.add(random.nextInt(listings.length));
            }
        } else {
            for (int i = 0; i < listings.length; i++) {
                chosenIndexes.add(i);
            }
        }

        for (Integer index : chosenIndexes) {
            MerchantOffer offer = listings[index].getOffer(villager, random);
            if (offer != null) {
                offers.add(offer);
            }
        }
    }

    /**
     * Non-block items and unmapped blocks both give NONE, which callers treat as having no
     * workstation.
     */
    private static VillagerProfession professionForStack(ItemStack stack) {
        if (stack.getItem() instanceof BlockItem blockItem) {
            return PROFESSION_BLOCKS.getOrDefault(blockItem.getBlock(), VillagerProfession.NONE);
        }
        return VillagerProfession.NONE;
    }

    /**
     * Reads the profession id from the stored NBT in lower case; a missing tag or an id that
     * cannot be parsed or found gives NONE.
     */
    private VillagerProfession getStoredProfession() {
        ItemStack stack = items.get(VILLAGER_SLOT);
        CompoundTag villagerTag = PackedVillagerItem.getVillagerData(stack);
        if (villagerTag == null) {
            return VillagerProfession.NONE;
        }

        String professionId = villagerTag.getCompound("VillagerData").getString("profession");
        ResourceLocation id = ResourceLocation.tryParse(professionId.toLowerCase(Locale.ROOT));
        VillagerProfession profession = id == null ? null : BuiltInRegistries.VILLAGER_PROFESSION.get(id);
        return profession == null ? VillagerProfession.NONE : profession;
    }

    /**
     * Only the cycle counter, trade mask and selected trade are saved; level, XP and the
     * experienced flag are rebuilt from the villager.
     */
    @Override
    protected void saveMachineData(CompoundTag tag) {
        tag.putInt("Progress", progress);
        tag.putInt("EnabledTrades", enabledTrades);
        tag.putInt("SelectedTrade", selectedTrade);
    }

    @Override
    protected void loadMachineData(CompoundTag tag) {
        progress = tag.getInt("Progress");
        // A tag without EnabledTrades restores -1, so every trade starts enabled instead of the
        // all-off 0 that getInt would return.
        enabledTrades = tag.contains("EnabledTrades") ? tag.getInt("EnabledTrades") : -1;
        selectedTrade = tag.getInt("SelectedTrade");
    }
}
