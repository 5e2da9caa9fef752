/*
 * Runs a machine that copies enchantments from an enchant-memory item onto a single target item,
 * paying for each copy from a built-in liquid-experience tank. Fluid pipes fill or drain the tank
 * through the exposed fluid handler, and a one-value ContainerData mirrors the stored amount to
 * the open menu. Each server tick calls applyMemoryEnchantments, which uses
 * getApplicableEnchantments and getRequiredCostMb to decide whether the whole set can be applied
 * at once. The stored amount is saved and loaded through the base class's machine-data hooks, and
 * it is turned back into an experience orb when dropStoredExperience is called.
 */
package com.oblelix.blockentity;

import com.oblelix.fluid.LiquidExperienceConversion;
import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.registry.ModBlockEntities;
import com.oblelix.registry.ModFluids;
import com.oblelix.registry.ModItems;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.Nullable;

public class EnchantHouseBlockEntity extends AbstractMachineHouseBlockEntity {
    public static final int ENCHANT_MEMORY_SLOT = 1;
    public static final int TARGET_ITEM_SLOT = 2;
    public static final int TOOL_SLOT = 1;
    public static final int BOOK_SLOT = 2;
    public static final int SLOT_COUNT = 3;
    /**
     * Upper bound for storedLiquidExperienceMb; fill, ContainerData.set, loadMachineData and
     * changeStoredLiquidExperience all clamp to it.
     */
    public static final int TANK_CAPACITY_MB = 32000;
    public static final int CONFIRM_BUTTON = 1200;
    public static final int TOGGLE_BUTTON_START = 1210;
    private static final String LIQUID_EXPERIENCE_TAG = "StoredLiquidExperienceMb";
    /**
     * Matched against the id path only, so the namespace is ignored; these ids get TREASURE rarity
     * and also an extra 150 xp in the cost.
     */
    private static final Set<String> TREASURE = Set.of("mending", "frost_walker", "curse_of_binding", "curse_of_vanishing",
            "soul_speed", "swift_sneak", "wind_burst");
    /**
     * Ids in this set add a flat 100 xp to the cost, on top of their rarity cost.
     */
    private static final Set<String> HIGH_POWER_LEVEL_ONE = Set.of("mending", "silk_touch", "infinity");

    /**
     * Tank contents in millibuckets, kept within 0..TANK_CAPACITY_MB.
     */
    private int storedLiquidExperienceMb;
    /**
     * Single-tank view of storedLiquidExperienceMb; it builds a new FluidStack on every query
     * rather than holding one.
     */
    private final IFluidHandler liquidExperienceHandler = new IFluidHandler() {
        @Override public int getTanks() { return 1; }
        @Override public net.neoforged.neoforge.fluids.FluidStack getFluidInTank(int tank) { return tank == 0 && storedLiquidExperienceMb > 0 ? new net.neoforged.neoforge.fluids.FluidStack(ModFluids.LIQUID_EXPERIENCE.get(), storedLiquidExperienceMb) : net.neoforged.neoforge.fluids.FluidStack.EMPTY; }
        @Override public int getTankCapacity(int tank) { return tank == 0 ? TANK_CAPACITY_MB : 0; }
        @Override public boolean isFluidValid(int tank, net.neoforged.neoforge.fluids.FluidStack stack) { return tank == 0 && !stack.isEmpty() && stack.is(ModFluids.LIQUID_EXPERIENCE.get()); }
        // Accepts only liquid experience and only up to the free space: with 31,500 stored and
        // 1,000 offered, it returns 500; a simulate action reports the amount without changing the
        // tank.
        @Override public int fill(net.neoforged.neoforge.fluids.FluidStack resource, FluidAction action) { if (!isFluidValid(0, resource)) return 0; int filled = Math.min(resource.getAmount(), TANK_CAPACITY_MB - storedLiquidExperienceMb); if (filled > 0 && action.execute()) changeStoredLiquidExperience(filled); return filled; }
        @Override public net.neoforged.neoforge.fluids.FluidStack drain(net.neoforged.neoforge.fluids.FluidStack resource, FluidAction action) { return isFluidValid(0, resource) ? drain(resource.getAmount(), action) : net.neoforged.neoforge.fluids.FluidStack.EMPTY; }
        // Negative requests count as zero, so an empty tank or a non-positive request returns
        // EMPTY and changes nothing.
        @Override public net.neoforged.neoforge.fluids.FluidStack drain(int maxDrain, FluidAction action) { int drained = Math.min(Math.max(0, maxDrain), storedLiquidExperienceMb); if (drained <= 0) return net.neoforged.neoforge.fluids.FluidStack.EMPTY; if (action.execute()) changeStoredLiquidExperience(-drained); return new net.neoforged.neoforge.fluids.FluidStack(ModFluids.LIQUID_EXPERIENCE.get(), drained); }
    };
    /**
     * Index 0 carries the stored amount to the client menu; set clamps it into range, and any
     * other index reads as 0.
     */
    private final ContainerData data = new ContainerData() {
        @Override public int get(int index) { return index == 0 ? storedLiquidExperienceMb : 0; }
        @Override public void set(int index, int value) { if (index == 0) storedLiquidExperienceMb = Math.max(0, Math.min(TANK_CAPACITY_MB, value)); }
        @Override public int getCount() { return 1; }
    };

    public EnchantHouseBlockEntity(BlockPos pos, BlockState state) {
        this(ModBlockEntities.ENCHANT_HOUSE.get(), MachineHouseType.ENCHANT, pos, state);
    }

    protected EnchantHouseBlockEntity(BlockEntityType<?> type, MachineHouseType houseType, BlockPos pos, BlockState state) {
        super(type, houseType, pos, state, SLOT_COUNT);
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return switch (slot) {
            case VILLAGER_SLOT -> isValidVillagerSlotStack(stack);
            // A memory item with no enchantments is refused, so the memory slot always holds
            // something that can be copied.
            case ENCHANT_MEMORY_SLOT -> stack.is(ModItems.ENCHANT_MEMORY.get()) && !getMemoryEnchantments(stack).isEmpty();
            // Only single items are accepted, because applyMemoryEnchantments rewrites the whole
            // stack in place.
            case TARGET_ITEM_SLOT -> !stack.is(ModItems.ENCHANT_MEMORY.get()) && stack.getCount() == 1;
            default -> false;
        };
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        super.setItem(slot, stack);
    }

    @Nullable @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return MachineHouseMenu.enchant(id, inventory, this, worldPosition);
    }

    public ContainerData getData() { return data; }
    public IFluidHandler getLiquidExperienceHandler() { return liquidExperienceHandler; }
    public int getStoredLiquidExperienceMb() { return storedLiquidExperienceMb; }

    /**
     * Converts the tank to experience points and spawns them as one orb at the block centre; the
     * tank is emptied only on the server and only when at least one point results.
     */
    public void dropStoredExperience(Level level, BlockPos pos) {
        int experiencePoints = LiquidExperienceConversion.toExperiencePoints(storedLiquidExperienceMb);
        if (level instanceof ServerLevel serverLevel && experiencePoints > 0) {
            level.addFreshEntity(new ExperienceOrb(serverLevel, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, experiencePoints));
            storedLiquidExperienceMb = 0;
        }
    }

    /**
     * Sums the full cost of each applicable entry whose target level is still below the memory
     * level; entries that are already met add nothing, so a fully applied item costs 0.
     */
    public int getRequiredCostMb() {
        return getApplicableEnchantments(items.get(ENCHANT_MEMORY_SLOT), items.get(TARGET_ITEM_SLOT)).stream()
                .filter(entry -> EnchantmentHelper.getEnchantmentsForCrafting(items.get(TARGET_ITEM_SLOT)).getLevel(entry.getKey()) < entry.getValue())
                .mapToInt(entry -> getLiquidExperienceCostMb(entry.getKey(), entry.getValue()))
                .sum();
    }

    public void clickButton(int id) {}
    public List<Map.Entry<Holder<Enchantment>, Integer>> getEnchantments() { return new ArrayList<>(getMemoryEnchantments(items.get(ENCHANT_MEMORY_SLOT)).entrySet()); }

    /**
     * Returns an empty map for anything other than an enchant-memory item; otherwise returns its
     * enchantments sorted by id.
     */
    public static Map<Holder<Enchantment>, Integer> getMemoryEnchantments(ItemStack stack) {
        if (!stack.is(ModItems.ENCHANT_MEMORY.get())) return Map.of();
        return orderedEnchantments(stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY));
    }

    /**
     * Keeps the memory entries that can go on the target, that clash with none of its installed
     * enchantments, and that clash with none of the entries already kept.
     */
    public static List<Map.Entry<Holder<Enchantment>, Integer>> getApplicableEnchantments(ItemStack memory, ItemStack target) {
        if (target.isEmpty()) return List.of();
        ItemEnchantments existing = EnchantmentHelper.getEnchantmentsForCrafting(target);
        List<Map.Entry<Holder<Enchantment>, Integer>> applicable = new ArrayList<>();
        for (Map.Entry<Holder<Enchantment>, Integer> candidate : getMemoryEnchantments(memory).entrySet()) {
            Holder<Enchantment> enchantment = candidate.getKey();
            if (!enchantment.value().canEnchant(target)) continue;
            boolean compatible = true;
            for (var installed : existing.entrySet()) {
                // An installed copy of the same enchantment is skipped, so a lower level already
                // on the target does not block an upgrade.
                if (!installed.getKey().equals(enchantment) && !Enchantment.areCompatible(enchantment, installed.getKey())) {
                    compatible = false; break;
                }
            }
            // Candidates arrive in sorted id order, so when two memory entries exclude each other,
            // the one whose id sorts first is kept.
            if (compatible) for (Map.Entry<Holder<Enchantment>, Integer> selected : applicable) {
                if (!Enchantment.areCompatible(enchantment, selected.getKey())) { compatible = false; break; }
            }
            if (compatible) applicable.add(candidate);
        }
        return applicable;
    }

    public static Map<Holder<Enchantment>, Integer> getTransferEnchantments(ItemStack stack) {
        return orderedEnchantments(stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY));
    }

    /**
     * Sorts by the full namespaced id, and holders without a key sort first as "". The
     * LinkedHashMap keeps that order, so iteration, selection and display stay the same whatever
     * order ItemEnchantments stores them in.
     */
    private static Map<Holder<Enchantment>, Integer> orderedEnchantments(ItemEnchantments enchantments) {
        List<Map.Entry<Holder<Enchantment>, Integer>> ordered = new ArrayList<>();
        for (var entry : enchantments.entrySet()) ordered.add(Map.entry(entry.getKey(), entry.getIntValue()));
        ordered.sort(Comparator.comparing(entry -> entry.getKey().unwrapKey().map(key -> key.location().toString()).orElse("")));
        Map<Holder<Enchantment>, Integer> result = new LinkedHashMap<>();
        ordered.forEach(entry -> result.put(entry.getKey(), entry.getValue()));
        return result;
    }

    public static int getLiquidExperienceCostMb(Holder<Enchantment> enchantment, int level) {
        String id = enchantment.unwrapKey().map(key -> key.location().getPath()).orElse("");
        int xp = rarityFor(enchantment).baseXp * level * level;
        if (HIGH_POWER_LEVEL_ONE.contains(id)) xp += 100;
        if (TREASURE.contains(id)) xp += 150;
        int rawMb = LiquidExperienceConversion.toMillibuckets(xp);
        // Round to the nearest 100 mB.
        return ((rawMb + 50) / 100) * 100;
    }

    private enum EnchantRarity {
        COMMON(8), UNCOMMON(12), RARE(20), TREASURE(32);
        final int baseXp;
        EnchantRarity(int baseXp) { this.baseXp = baseXp; }
    }

    /**
     * A holder without a key falls back to the path "unknown", and any path not listed here is
     * COMMON.
     */
    private static EnchantRarity rarityFor(Holder<Enchantment> enchantment) {
        ResourceLocation id = enchantment.unwrapKey().map(key -> key.location()).orElse(ResourceLocation.withDefaultNamespace("unknown"));
        String path = id.getPath();
        if (TREASURE.contains(path)) return EnchantRarity.TREASURE;
        if (Set.of("sharpness", "smite", "bane_of_arthropods", "power", "protection", "efficiency", "unbreaking", "fortune", "looting", "luck_of_the_sea", "lure", "impaling", "piercing", "quick_charge", "density", "breach").contains(path)) return EnchantRarity.UNCOMMON;
        if (Set.of("thorns", "riptide", "multishot", "channeling", "loyalty", "fire_aspect", "flame", "punch", "knockback", "sweeping_edge").contains(path)) return EnchantRarity.RARE;
        return EnchantRarity.COMMON;
    }

    /**
     * Does its work only on the server, so the client never changes enchantments or the tank.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, EnchantHouseBlockEntity blockEntity) {
        if (!level.isClientSide) blockEntity.applyMemoryEnchantments();
    }

    /**
     * Applies every applicable memory entry in one step or none of them. It needs a villager, a
     * target that is not a memory item, at least one entry still below its memory level, and a
     * positive cost the tank can cover.
     */
    private void applyMemoryEnchantments() {
        if (!hasVillager()) return;
        ItemStack target = items.get(TARGET_ITEM_SLOT);
        if (target.isEmpty() || target.is(ModItems.ENCHANT_MEMORY.get())) return;
        List<Map.Entry<Holder<Enchantment>, Integer>> entries = getApplicableEnchantments(items.get(ENCHANT_MEMORY_SLOT), target);
        if (entries.isEmpty()) return;
        ItemEnchantments current = EnchantmentHelper.getEnchantmentsForCrafting(target);
        if (entries.stream().allMatch(entry -> current.getLevel(entry.getKey()) >= entry.getValue())) return;
        int cost = getRequiredCostMb();
        // A zero cost stops here as well, which happens when every pending entry rounds down to 0
        // mB.
        if (cost <= 0 || storedLiquidExperienceMb < cost) return;
        ItemEnchantments.Mutable output = new ItemEnchantments.Mutable(current);
        // Taking the max means an entry already at or above its memory level keeps its current
        // level instead of being lowered.
        for (var entry : entries) output.set(entry.getKey(), Math.max(output.getLevel(entry.getKey()), entry.getValue()));
        // The check above guarantees stored ≥ cost, so this subtraction cannot go below zero.
        storedLiquidExperienceMb -= cost;
        EnchantmentHelper.setEnchantments(target, output.toImmutable());
        setChanged();
    }

    /**
     * Does the sum in long and clamps it, so a huge delta cannot overflow: with 31,900 stored,
     * +500 gives 32,000, and −40,000 gives 0.
     */
    private void changeStoredLiquidExperience(int delta) {
        storedLiquidExperienceMb = (int) Math.max(0L, Math.min(TANK_CAPACITY_MB, (long) storedLiquidExperienceMb + delta));
        setChanged();
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        // Automation sees only the target slot from every side; the villager and memory slots are
        // reachable only through the menu.
        return new int[] { TARGET_ITEM_SLOT };
    }

    @Override
    protected boolean canAutomationPlace(int slot, ItemStack stack, @Nullable Direction side) { return slot == TARGET_ITEM_SLOT && canPlaceItem(slot, stack); }

    @Override
    protected boolean canAutomationTake(int slot, ItemStack stack, Direction side) { return slot == TARGET_ITEM_SLOT; }

    @Override
    protected void saveMachineData(CompoundTag tag) {
        tag.putInt(LIQUID_EXPERIENCE_TAG, storedLiquidExperienceMb);
    }

    @Override
    protected void loadMachineData(CompoundTag tag) {
        // Clamps so an out-of-range saved value cannot go past the tank limits; a missing key
        // reads as 0.
        storedLiquidExperienceMb = Math.max(0, Math.min(TANK_CAPACITY_MB, tag.getInt(LIQUID_EXPERIENCE_TAG)));
    }
}
