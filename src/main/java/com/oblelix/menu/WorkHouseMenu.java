/*
 * Builds the container screen for a work house block of one of four types, binding the block's
 * villager, output and optional input slots plus the player's inventory, and syncing four data
 * values: progress, production time, an unsupported flag and a candidate bitmask. The buffer
 * factories read a block position and a remote flag, and fall back to an empty container and data
 * when that position holds no work house of the matching type; the public constructor takes the
 * container directly. Getters decode the synced data, button clicks toggle candidate drops on the
 * block entity, and shift-clicks route each stack by its kind.
 */
package com.oblelix.menu;

import com.oblelix.blockentity.WorkHouseBlockEntity;
import com.oblelix.blockentity.WorkHouseType;
import com.oblelix.item.PackedVillagerItem;
import com.oblelix.production.CropAnalyzer;
import com.oblelix.production.IronAnalyzer;
import com.oblelix.production.ProductionDrop;
import com.oblelix.production.ProductionExtensionRegistry;
import com.oblelix.production.TreeAnalyzer;
import com.oblelix.registry.ModBlocks;
import com.oblelix.registry.ModMenus;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class WorkHouseMenu extends AbstractContainerMenu implements RemoteHouseMenu {

  private final Container container;
  private final ContainerLevelAccess access;
  private final WorkHouseType houseType;
  private final ContainerData data;
  /**
   * When true, stillValid only checks that the remote target is loaded and ignores the player's
   * distance to the block.
   */
  private boolean remoteHouseLinker;

  public static WorkHouseMenu iron(int containerId, Inventory playerInventory, FriendlyByteBuf buffer) {
    return fromBuffer(containerId, playerInventory, buffer, WorkHouseType.IRON);
  }

  public static WorkHouseMenu farming(int containerId, Inventory playerInventory, FriendlyByteBuf buffer) {
    return fromBuffer(containerId, playerInventory, buffer, WorkHouseType.FARMING);
  }

  public static WorkHouseMenu logging(int containerId, Inventory playerInventory, FriendlyByteBuf buffer) {
    return fromBuffer(containerId, playerInventory, buffer, WorkHouseType.LOGGING);
  }

  public static WorkHouseMenu shulker(int containerId, Inventory playerInventory, FriendlyByteBuf buffer) {
    return fromBuffer(containerId, playerInventory, buffer, WorkHouseType.SHULKER);
  }

  /**
   * The buffer must hold the position first and then the remote flag, in that order.
   */
  private static WorkHouseMenu fromBuffer(int containerId, Inventory inventory, FriendlyByteBuf buffer, WorkHouseType houseType) {
    BlockPos pos = buffer.readBlockPos();
    WorkHouseMenu menu = new WorkHouseMenu(containerId, inventory, pos, houseType);
    menu.setRemoteHouseLinker(RemoteHouseMenu.readRemoteFlag(buffer));
    return menu;
  }

  /**
   * getContainer and getData each look up the block entity on their own; a missing or mismatched
   * house yields an empty container and four zeroed values, so the screen still opens with nothing
   * in it.
   */
  private WorkHouseMenu(int containerId, Inventory playerInventory, BlockPos pos, WorkHouseType houseType) {
    this(containerId, playerInventory, getContainer(playerInventory, pos, houseType),
        getData(playerInventory, pos, houseType), pos, houseType);
  }

  /**
   * A container that is not a WorkHouseBlockEntity gets fresh four-value data, so the getters read
   * zeros and clickMenuButton returns false.
   */
  public WorkHouseMenu(int containerId, Inventory playerInventory, Container container, BlockPos pos, WorkHouseType houseType) {
    this(containerId, playerInventory, container,
        container instanceof WorkHouseBlockEntity workHouse ? workHouse.getData() : new SimpleContainerData(4), pos, houseType);
  }

  private WorkHouseMenu(int containerId, Inventory playerInventory, Container container, ContainerData data, BlockPos pos,
      WorkHouseType houseType) {
    super(menuType(houseType), containerId);
    this.container = container;
    this.houseType = houseType;
    this.access = ContainerLevelAccess.create(playerInventory.player.level(), pos);
    // Both checks throw on undersized input; the getters below read data indices 0 to 3, so at
    // least four values are required.
    checkContainerSize(container, houseType.slotCount());
    checkContainerDataCount(data, 4);
    this.data = data;
    // Paired with stopOpen in removed, so each open of the container is matched by a close.
    container.startOpen(playerInventory.player);
    addDataSlots(data);

    // Container slots are added before the player slots, and quickMoveStack treats every menu
    // index below slotCount as a container slot.
    for (int i = 0; i < WorkHouseBlockEntity.VILLAGER_SLOT_COUNT; i++) {
      addSlot(new VillagerSlot(container, WorkHouseBlockEntity.VILLAGER_SLOT_START + i, 28 + i * 18, 14));
    }
    for (int i = 0; i < WorkHouseBlockEntity.OUTPUT_SLOT_COUNT; i++) {
      addSlot(new OutputSlot(container, WorkHouseBlockEntity.OUTPUT_SLOT_START + i, 28 + i * 18, 50));
    }
    if (houseType.hasInputSlot()) {
      addSlot(new InputSlot(container, WorkHouseBlockEntity.INPUT_SLOT_START, 8, 32));
    }

    int inventoryTop = 84;
    for (int row = 0; row < 3; row++) {
      for (int col = 0; col < 9; col++) {
        // Inventory indices 9 to 35 form the main grid; for example row 1, column 2 maps to index
        // 2 + 9 + 9 = 20, drawn at x 44, y 102.
        addSlot(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, inventoryTop + row * 18));
      }
    }

    int hotbarTop = 142;
    for (int col = 0; col < 9; col++) {
      // Hotbar slots use inventory indices 0 to 8 and sit below the main grid.
      addSlot(new Slot(playerInventory, col, 8 + col * 18, hotbarTop));
    }
  }

  /**
   * Only the four work house types have menu types; any other value throws.
   */
  private static MenuType<WorkHouseMenu> menuType(WorkHouseType houseType) {
    return switch (houseType) {
      case IRON -> ModMenus.IRON_HOUSE.get();
      case FARMING -> ModMenus.FARMING_HOUSE.get();
      case SHULKER -> ModMenus.SHULKER_HOUSE.get();
      case LOGGING -> ModMenus.LOGGING_HOUSE.get();
      default -> throw new IllegalArgumentException("Not a work house: " + houseType);
    };
  }

  private static Container getContainer(Inventory playerInventory, BlockPos pos, WorkHouseType houseType) {
    if (playerInventory.player.level().getBlockEntity(pos) instanceof WorkHouseBlockEntity blockEntity
        && blockEntity.getHouseType() == houseType) {
      return blockEntity;
    }
    return new SimpleContainer(houseType.slotCount());
  }

  private static ContainerData getData(Inventory playerInventory, BlockPos pos, WorkHouseType houseType) {
    if (playerInventory.player.level().getBlockEntity(pos) instanceof WorkHouseBlockEntity blockEntity
        && blockEntity.getHouseType() == houseType) {
      return blockEntity.getData();
    }
    return new SimpleContainerData(4);
  }

  public WorkHouseType getHouseType() {
    return houseType;
  }

  public int getProgress() {
    return data.get(0);
  }

  public int getProductionTime() {
    return data.get(1);
  }

  public boolean isUnsupported() {
    return data.get(2) == 1;
  }

  /**
   * Each candidate is one bit of data value 3; for example a value of 5 (binary 101) enables
   * candidates 0 and 2 and disables candidate 1.
   */
  public boolean isCandidateEnabled(int index) {
    return (data.get(3) & (1 << index)) != 0;
  }

  /**
   * The index is a position in the preview drop list, so an index outside that list gives an empty
   * stack.
   */
  public ItemStack getCandidatePreviewStack(int index) {
    List<ProductionDrop> drops = getPreviewDrops();
    if (index >= 0 && index < drops.size()) {
      return drops.get(index).createPreviewStack();
    }

    return ItemStack.EMPTY;
  }

  /**
   * Iron uses a fixed drop list, while the other three types derive their previews from the item
   * in the input slot; a shulker input yields one drop of its registered output, and an
   * unrecognized input yields an empty list.
   */
  private List<ProductionDrop> getPreviewDrops() {
    return switch (houseType) {
      case IRON -> IronAnalyzer.getDrops();
      case FARMING -> CropAnalyzer.getPreviewDrops(container.getItem(WorkHouseBlockEntity.INPUT_SLOT_START));
      case SHULKER -> ProductionExtensionRegistry.getShulkerProductionData(container.getItem(WorkHouseBlockEntity.INPUT_SLOT_START))
          .map(data -> List.of(new ProductionDrop(data.output().getItem(), 1, 1, 1.0F)))
          .orElse(List.of());
      case LOGGING -> TreeAnalyzer.getTreeData(container.getItem(WorkHouseBlockEntity.INPUT_SLOT_START))
          .map(data -> data.drops())
          .orElse(List.of());
      default -> List.of();
    };
  }

  @Override
  public boolean clickMenuButton(Player player, int id) {
    // Ids outside 0 to CANDIDATE_BUTTON_COUNT - 1 are rejected, and only a real block entity can
    // toggle a drop, so a fallback container returns false.
    if (id < 0 || id >= WorkHouseBlockEntity.CANDIDATE_BUTTON_COUNT) {
      return false;
    }

    if (container instanceof WorkHouseBlockEntity workHouse) {
      workHouse.toggleDropEnabled(id);
      return true;
    }

    return false;
  }

  @Override
  public boolean stillValid(Player player) {
    if (remoteHouseLinker) {
      return RemoteHouseMenu.isRemoteTargetLoaded(container);
    }

    // Otherwise the block at the stored position must still be the matching house block, and the
    // player must be within reach of it.
    return switch (houseType) {
      case IRON -> stillValid(access, player, ModBlocks.IRON_HOUSE.get());
      case FARMING -> stillValid(access, player, ModBlocks.FARMING_HOUSE.get());
      case SHULKER -> stillValid(access, player, ModBlocks.SHULKER_HOUSE.get());
      case LOGGING -> stillValid(access, player, ModBlocks.LOGGING_HOUSE.get());
      default -> false;
    };
  }

  @Override
  public void setRemoteHouseLinker(boolean remote) {
    remoteHouseLinker = remote;
  }

  @Override
  public boolean isRemoteHouseLinker() {
    return remoteHouseLinker;
  }

  @Override
  public void removed(Player player) {
    super.removed(player);
    container.stopOpen(player);
  }

  @Override
  public ItemStack quickMoveStack(Player player, int index) {
    // Container stacks go to the player slots, filled from the last slot backwards; packed
    // villagers go to the villager slots; anything else goes to the input slot. Returning EMPTY
    // tells the caller that nothing moved.
    Slot slot = slots.get(index);
    if (slot == null || !slot.hasItem()) {
      return ItemStack.EMPTY;
    }

    ItemStack stackInSlot = slot.getItem();
    ItemStack copied = stackInSlot.copy();
    int containerSlots = houseType.slotCount();

    if (index < containerSlots) {
      if (!moveItemStackTo(stackInSlot, containerSlots, slots.size(), true)) {
        return ItemStack.EMPTY;
      }
    } else if (stackInSlot.getItem() instanceof PackedVillagerItem) {
      if (!WorkHouseBlockEntity.isValidVillagerSlotStack(stackInSlot)) {
        return ItemStack.EMPTY;
      }
      if (!moveItemStackTo(stackInSlot, WorkHouseBlockEntity.VILLAGER_SLOT_START, WorkHouseBlockEntity.OUTPUT_SLOT_START, false)) {
        return ItemStack.EMPTY;
      }
    } else {
      if (!houseType.hasInputSlot()) {
        return ItemStack.EMPTY;
      }
      if (!moveItemStackTo(stackInSlot, WorkHouseBlockEntity.INPUT_SLOT_START,
          WorkHouseBlockEntity.INPUT_SLOT_START + WorkHouseBlockEntity.INPUT_SLOT_COUNT, false)) {
        return ItemStack.EMPTY;
      }
    }

    // A fully moved stack is replaced by ItemStack.EMPTY; a partial move only marks the slot
    // changed.
    if (stackInSlot.isEmpty()) {
      slot.set(ItemStack.EMPTY);
    } else {
      slot.setChanged();
    }

    return copied;
  }

  /**
   * Accepts only stacks that WorkHouseBlockEntity validates as villager stacks, one item per slot.
   */
  private static class VillagerSlot extends Slot {

    public VillagerSlot(Container container, int slot, int x, int y) {
      super(container, slot, x, y);
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
      return WorkHouseBlockEntity.isValidVillagerSlotStack(stack);
    }

    @Override
    public int getMaxStackSize() {
      return 1;
    }
  }

  /**
   * Take-only: players can remove produced items but can never place items here.
   */
  private static class OutputSlot extends Slot {

    public OutputSlot(Container container, int slot, int x, int y) {
      super(container, slot, x, y);
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
      return false;
    }
  }

  /**
   * Holds a single item. A shulker house accepts only items that have shulker production data;
   * other types and fallback containers accept any item.
   */
  private static class InputSlot extends Slot {

    public InputSlot(Container container, int slot, int x, int y) {
      super(container, slot, x, y);
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
      return !(container instanceof WorkHouseBlockEntity house)
          || house.getHouseType() != WorkHouseType.SHULKER
          || ProductionExtensionRegistry.getShulkerProductionData(stack).isPresent();
    }

    @Override
    public int getMaxStackSize() {
      return 1;
    }
  }
}
