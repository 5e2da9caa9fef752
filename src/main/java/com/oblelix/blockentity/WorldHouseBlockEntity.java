/*
 * Holds one villager slot plus the record of the world a house generated: world id, name, slot,
 * spawn height, radius, trait and the generated and return flags. Before generation the slot fills
 * through transfers, hoppers and the menu. Once the house is generated or is a return house,
 * automation and transfers are refused. State reaches clients in two ways: every server-side
 * setChanged sends a block update whose tag is the full save data, reloaded by onDataPacket, and
 * the menu syncs four ints through ContainerData. On the server those ints compute the
 * registration count and preparation status live from WorldHouseSavedData and WorldHouseManager.
 */
package com.oblelix.blockentity;

import com.oblelix.menu.WorldHouseMenu;
import com.oblelix.registry.ModBlockEntities;
import com.oblelix.util.ObleLixData;
import com.oblelix.world.WorldHouseManager;
import com.oblelix.world.WorldHouseSavedData;
import com.oblelix.world.trait.WorldHouseTraitRegistry;

import java.util.Comparator;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class WorldHouseBlockEntity extends BlockEntity implements WorldlyContainer, MenuProvider, ObleLixTransferTarget {
    public static final int SLOT_COUNT = 1;
    /**
     * A single shared array, so every face exposes only slot 0.
     */
    private static final int[] SLOTS = new int[]{0};

    private NonNullList<ItemStack> items = NonNullList.withSize(SLOT_COUNT, ItemStack.EMPTY);
    /**
     * A random id is assigned at construction and replaced by the saved one on load.
     */
    private UUID houseId = UUID.randomUUID();
    /**
     * Stays null until generation, configureReturnHouse or getOrCreateWorldId assigns it.
     */
    private UUID worldId;
    private String worldName = "";
    /**
     * -1 means no slot; refreshWorldTraitFromRegistry does nothing while it is negative.
     */
    private int worldSlot = -1;
    private int spawnY;
    private int worldRadius = 5;
    private ResourceLocation worldTraitId;
    private boolean returnHouse;
    private boolean generated;
    /**
     * These are the client copies of indices 2 and 3. They are used whenever the level is not a
     * ServerLevel or the house is not a generated non-return house.
     */
    private int syncedRegistrationCount = 1;
    private boolean syncedPreparationComplete = true;

    // Synced fields: 0 generated, 1 return house, 2 registration count, 3 preparation complete
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> generated ? 1 : 0;
                case 1 -> returnHouse ? 1 : 0;
                case 2 -> {
                    // The count is floored at 1; for example, a world name with 0 registrations
                    // still reports 1.
                    if (level instanceof ServerLevel serverLevel && generated && !returnHouse) {
                        yield Math.max(1, WorldHouseSavedData.get(serverLevel.getServer()).registrationCount(worldName));
                    }
                    yield syncedRegistrationCount;
                }
                case 3 -> {
                    // Read live on every sync, so the menu follows preparation progress without
                    // extra calls.
                    if (level instanceof ServerLevel && generated && !returnHouse) {
                        yield WorldHouseManager.isPreparationComplete(WorldHouseBlockEntity.this) ? 1 : 0;
                    }
                    yield syncedPreparationComplete ? 1 : 0;
                }
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            if (index == 0) {
                // set receives the synced values on the client. Indices 0 and 1 overwrite the real
                // flags, so the client's flags follow the menu.
                generated = value != 0;
            }
            if (index == 1) {
                returnHouse = value != 0;
            }
            if (index == 2) {
                // Keeps the same floor of 1 as the server side.
                syncedRegistrationCount = Math.max(1, value);
            }
            if (index == 3) {
                syncedPreparationComplete = value != 0;
            }
        }

        @Override
        public int getCount() {
            // This count must match the indices handled in get and set.
            return 4;
        }
    };

    public WorldHouseBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.WORLD_HOUSE.get(), pos, state);
    }

    public UUID getOrCreateWorldId() {
        // The id is created lazily and marked changed so that it is saved and synced.
        if (worldId == null) {
            worldId = UUID.randomUUID();
            setChanged();
        }
        return worldId;
    }

    public UUID getHouseId() {
        return houseId;
    }

    public String getWorldName() {
        return worldName;
    }

    public int getWorldSlot() {
        return worldSlot;
    }

    public int getSpawnY() {
        return spawnY;
    }

    public int getWorldRadius() {
        return worldRadius;
    }

    public boolean isReturnHouse() {
        return returnHouse;
    }

    public boolean isGenerated() {
        return generated;
    }

    public @Nullable ResourceLocation getWorldTraitId() {
        return worldTraitId;
    }

    public boolean hasValidVillager() {
        return AbstractMachineHouseBlockEntity.isValidVillagerSlotStack(items.get(0));
    }

    public ContainerData getData() {
        return data;
    }

    @Override
    public boolean insertOneVillagerFromHouse(ItemStack houseStack) {
        // Refused for generated or return houses and when the slot is already occupied.
        if (generated || returnHouse || !items.get(0).isEmpty()) {
            return false;
        }
        ObleLixData.ensureInitialized(houseStack);
        ItemStack villagerStack = ObleLixData.popFirstResident(houseStack);
        if (villagerStack.isEmpty()) {
            return false;
        }
        if (!AbstractMachineHouseBlockEntity.isValidVillagerSlotStack(villagerStack)) {
            // An invalid resident is put back at the front, so the house item keeps its original
            // order.
            ObleLixData.prependResident(houseStack, villagerStack);
            return false;
        }
        // Only a single villager is stored, even if the popped stack holds more.
        items.set(0, villagerStack.copyWithCount(1));
        setChanged();
        return true;
    }

    @Override
    public boolean extractOneVillagerToHouse(ItemStack houseStack) {
        if (generated || returnHouse || !hasValidVillager()) {
            return false;
        }
        ObleLixData.ensureInitialized(houseStack);
        // Checked before adding; if addResident still fails, the slot is left untouched.
        if (ObleLixData.isFull(houseStack)) {
            return false;
        }
        if (!ObleLixData.addResident(houseStack, items.get(0).copyWithCount(1))) {
            return false;
        }
        // The slot is emptied only after the add succeeded, so a failed add leaves the villager in
        // place.
        removeItem(0, 1);
        return true;
    }

    public void finishGeneration(String worldName, UUID worldId, int worldSlot, int spawnY, int radiusChunks) {
        this.worldName = worldName;
        this.worldId = worldId;
        this.worldSlot = worldSlot;
        this.spawnY = spawnY;
        // The radius passes through normalizeRadius; returnHouse, the trait and the slot are not
        // touched here.
        this.worldRadius = WorldHouseManager.normalizeRadius(radiusChunks);
        this.generated = true;
        setChanged();
    }

    /**
     * Resets the world fields to the constructor defaults, while houseId, the slot, returnHouse
     * and the trait stay as they are.
     */
    public void resetGeneration() {
        this.worldId = null;
        this.worldName = "";
        this.worldSlot = -1;
        this.spawnY = 0;
        this.worldRadius = 5;
        this.generated = false;
        setChanged();
    }

    public void configureReturnHouse(String worldName, UUID worldId, int worldSlot, int spawnY, int radiusChunks, ItemStack villagerStack) {
        this.worldName = worldName;
        this.worldId = worldId;
        this.worldSlot = worldSlot;
        this.spawnY = spawnY;
        this.worldRadius = WorldHouseManager.normalizeRadius(radiusChunks);
        this.returnHouse = true;
        // Return houses also count as generated, so every isGenerated check treats them as
        // generated.
        this.generated = true;
        items.set(0, villagerStack.isEmpty() ? ItemStack.EMPTY : villagerStack.copyWithCount(1));
        refreshWorldTraitFromRegistry();
        setChanged();
    }

    public void refreshWorldTraitFromRegistry() {
        // Only runs on the server with a slot assigned; otherwise the stored trait is kept.
        if (!(level instanceof ServerLevel serverLevel) || worldSlot < 0) {
            return;
        }
        WorldHouseSavedData.WorldEntry entry = WorldHouseSavedData.get(serverLevel.getServer()).entryForSlot(worldSlot);
        // Picks the first trait by string order, so the choice is stable: for traits "b:x" and
        // "a:y" it picks "a:y". A missing entry or an empty set gives null.
        ResourceLocation refreshedTraitId = entry == null
            ? null
            : entry.traitIds().stream()
            .sorted(Comparator.comparing(ResourceLocation::toString))
            .findFirst()
            .orElse(null);
        // setChanged runs only on a real change, because each call sends a block update.
        if (!Objects.equals(worldTraitId, refreshedTraitId)) {
            worldTraitId = refreshedTraitId;
            setChanged();
        }
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.oblelix.world_house");
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        // Return houses refresh their trait, other generated houses make sure preparation has
        // started, and ungenerated houses do neither.
        if (returnHouse) {
            refreshWorldTraitFromRegistry();
        } else if (generated) {
            WorldHouseManager.ensurePreparation(this);
        }
        return new WorldHouseMenu(containerId, inventory, this, worldPosition);
    }

    @Override
    public int getContainerSize() {
        return SLOT_COUNT;
    }

    @Override
    public boolean isEmpty() {
        return items.get(0).isEmpty();
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack result = ContainerHelper.removeItem(items, slot, amount);
        if (!result.isEmpty()) {
            setChanged();
        }
        return result;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return ContainerHelper.takeItem(items, slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // The slot holds at most one item; a stack of 3 is stored as 1.
        items.set(slot, stack.copyWithCount(Math.min(1, stack.getCount())));
        setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        // 64 is 8 blocks squared, measured from the block centre.
        return !isRemoved() && player.distanceToSqr(worldPosition.getCenter()) <= 64.0D;
    }

    @Override
    public void clearContent() {
        items.clear();
        setChanged();
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        return SLOTS;
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, @Nullable Direction side) {
        // Hoppers may insert only valid villagers, and only into an ungenerated normal house.
        return !returnHouse
            && !generated
            && slot == 0
            && AbstractMachineHouseBlockEntity.isValidVillagerSlotStack(stack);
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        // Any stack may be taken out until the house is generated or made a return house.
        return !returnHouse && !generated;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ContainerHelper.saveAllItems(tag, items, registries);
        tag.putUUID("HouseId", houseId);
        // WorldId and WorldTrait are omitted when null, and loading turns their absence back into
        // null.
        if (worldId != null) {
            tag.putUUID("WorldId", worldId);
        }
        tag.putString("WorldName", worldName);
        tag.putInt("WorldSlot", worldSlot);
        tag.putInt("SpawnY", spawnY);
        tag.putInt("WorldRadius", worldRadius);
        tag.putBoolean("ReturnHouse", returnHouse);
        tag.putBoolean("Generated", generated);
        if (worldTraitId != null) {
            tag.putString("WorldTrait", worldTraitId.toString());
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A fresh list matters because loadAllItems only fills the slots present in the tag.
        // Without it, a client update with an empty slot would keep the old villager.
        items = NonNullList.withSize(SLOT_COUNT, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, registries);
        houseId = tag.hasUUID("HouseId") ? tag.getUUID("HouseId") : UUID.randomUUID();
        worldId = tag.hasUUID("WorldId") ? tag.getUUID("WorldId") : null;
        worldName = tag.getString("WorldName");
        // A missing slot loads as -1 rather than getInt's 0.
        worldSlot = tag.contains("WorldSlot") ? tag.getInt("WorldSlot") : -1;
        spawnY = tag.getInt("SpawnY");
        worldRadius = tag.contains("WorldRadius")
            ? WorldHouseManager.normalizeRadius(tag.getInt("WorldRadius"))
            : 5;
        returnHouse = tag.getBoolean("ReturnHouse");
        // A return house always loads as generated, even when the Generated tag is false.
        generated = tag.getBoolean("Generated") || returnHouse;
        String encodedTrait = tag.getString("WorldTrait");
        // A blank string gives null; otherwise the id is parsed and normalized through the trait
        // registry.
        worldTraitId = encodedTrait.isBlank() ? null : WorldHouseTraitRegistry.normalizeId(ResourceLocation.tryParse(encodedTrait));
    }

    @Override
    public void setChanged() {
        super.setChanged();
        if (level != null && !level.isClientSide) {
            // Every server-side change sends a block update with the same old and new state. This
            // makes the client receive the packet built by getUpdatePacket.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    @Override
    public @Nullable ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag is the full save data, so clients receive the slot contents and all world
        // fields.
        return saveWithoutMetadata(registries);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
        if (packet.getTag() != null) {
            // The packet tag goes through the same loader as disk saves; a null tag leaves client
            // state unchanged.
            loadAdditional(packet.getTag(), registries);
        }
    }
}
