/*
 * Produces wool from villager items: slots 0–4 hold villagers and slots 5–9 collect the output. On
 * each server tick with at least one valid villager, progress advances. At 2400 it adds one wool
 * per villager in the current dye colour, but only if the output slots can take the whole batch;
 * otherwise it holds at full until there is room. The colour, set by dyeFromCarried or menu data,
 * and the progress are saved and shown to the menu through three data slots. Automation can take
 * only from the output slots.
 */
package com.oblelix.blockentity;

import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class WoolHouseBlockEntity extends AbstractMachineHouseBlockEntity
{
    public static final int VILLAGER_SLOT_COUNT = 5;
    /**
     * Output slots follow straight after the villager slots, at indices 5 to 9.
     */
    public static final int OUTPUT_SLOT_START = VILLAGER_SLOT_COUNT;
    public static final int OUTPUT_SLOT_COUNT = 5;
    public static final int SLOT_COUNT = VILLAGER_SLOT_COUNT + OUTPUT_SLOT_COUNT;

    /**
     * 2400 ticks is 120 seconds at the normal 20 ticks per second.
     */
    private static final int WORK_TIME = 2400;

    /**
     * Holds a dye id kept in the range 0–15; every write path wraps or assigns a valid id.
     */
    private int woolColor = DyeColor.WHITE.getId();
    private int progress;

    private final ContainerData data = new ContainerData()
    {
        @Override
        public int get(int index)
        {
            return switch (index)
            {
                case 0 -> WoolHouseBlockEntity.this.woolColor;
                case 1 -> WoolHouseBlockEntity.this.progress;
                case 2 -> WORK_TIME;
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value)
        {
            switch (index)
            {
                // Wraps into a valid dye id: 17 becomes 1 and -1 becomes 15.
                case 0 -> WoolHouseBlockEntity.this.woolColor = Math.floorMod(value, 16);
                case 1 -> WoolHouseBlockEntity.this.progress = Math.max(0, Math.min(WORK_TIME, value));
                default ->
                {
                }
            }
        }

        @Override
        public int getCount()
        {
            return 3;
        }
    };

    public WoolHouseBlockEntity(BlockPos pos, BlockState state)
    {
        super(ModBlockEntities.WOOL_HOUSE.get(), MachineHouseType.WOOL, pos, state, SLOT_COUNT);
    }

    public ContainerData getData()
    {
        return this.data;
    }

    public DyeColor getWoolColor()
    {
        return DyeColor.byId(this.woolColor);
    }

    public boolean dyeFromCarried(ItemStack carried)
    {
        // Only dye items are used, and exactly one is taken from the carried stack. Any other item
        // is left untouched and the method returns false.
        if (carried.getItem() instanceof DyeItem dyeItem)
        {
            this.woolColor = dyeItem.getDyeColor().getId();
            carried.shrink(1);
            this.setChanged();
            return true;
        }
        return false;
    }

    public static void tick(Level level, BlockPos pos, BlockState state, WoolHouseBlockEntity blockEntity)
    {
        if (level.isClientSide)
        {
            return;
        }

        int villagers = blockEntity.countVillagers();
        // Progress resets to 0 with no villagers, so the cycle starts over once one is added.
        if (villagers <= 0)
        {
            blockEntity.progress = 0;
            return;
        }

        blockEntity.progress++;
        if (blockEntity.progress >= WORK_TIME)
        {
            // The batch is all or nothing. With 3 villagers and room for only 2 wool, nothing is
            // added.
            if (blockEntity.canFitOutput(villagers))
            {
                blockEntity.addOutput(villagers);
                blockEntity.progress = 0;
                blockEntity.setChanged();
            }
            else
            {
                // Pins progress at full so output is retried every tick without going past the
                // limit.
                blockEntity.progress = WORK_TIME;
            }
        }
        else
        {
            blockEntity.setChanged();
        }
    }

    private int countVillagers()
    {
        int count = 0;
        for (int i = 0; i < VILLAGER_SLOT_COUNT; i++)
        {
            if (isValidVillagerSlotStack(this.items.get(i)))
            {
                count++;
            }
        }
        return count;
    }

    private boolean canFitOutput(int count)
    {
        return getOutputCapacity() >= count;
    }

    /**
     * An empty slot counts a full stack of wool (64), a matching stack counts its free room, and a
     * slot holding anything else counts 0. Example: one empty slot plus one slot of 60 matching
     * wool gives 64 + 4 = 68.
     */
    private int getOutputCapacity()
    {
        ItemStack output = new ItemStack(this.getWoolItem());
        int capacity = 0;
        for (int i = OUTPUT_SLOT_START; i < SLOT_COUNT; i++)
        {
            ItemStack stack = this.items.get(i);
            if (stack.isEmpty())
            {
                capacity += output.getMaxStackSize();
            }
            else if (ItemStack.isSameItemSameComponents(stack, output))
            {
                capacity += stack.getMaxStackSize() - stack.getCount();
            }
        }
        return capacity;
    }

    /**
     * Fills output slots in order. The caller has already checked capacity with canFitOutput, so
     * remaining reaches 0.
     */
    private void addOutput(int count)
    {
        ItemStack output = new ItemStack(this.getWoolItem());
        int remaining = count;
        for (int i = OUTPUT_SLOT_START; i < SLOT_COUNT && remaining > 0; i++)
        {
            ItemStack stack = this.items.get(i);
            if (stack.isEmpty())
            {
                int placed = Math.min(remaining, output.getMaxStackSize());
                this.items.set(i, new ItemStack(output.getItem(), placed));
                remaining -= placed;
            }
            else if (ItemStack.isSameItemSameComponents(stack, output) && stack.getCount() < stack.getMaxStackSize())
            {
                int placed = Math.min(remaining, stack.getMaxStackSize() - stack.getCount());
                // Grows the stored stack in place, so no set call is needed for this slot.
                stack.grow(placed);
                remaining -= placed;
            }
        }
    }

    private Item getWoolItem()
    {
        return switch (this.getWoolColor())
        {
            case ORANGE -> Items.ORANGE_WOOL;
            case MAGENTA -> Items.MAGENTA_WOOL;
            case LIGHT_BLUE -> Items.LIGHT_BLUE_WOOL;
            case YELLOW -> Items.YELLOW_WOOL;
            case LIME -> Items.LIME_WOOL;
            case PINK -> Items.PINK_WOOL;
            case GRAY -> Items.GRAY_WOOL;
            case LIGHT_GRAY -> Items.LIGHT_GRAY_WOOL;
            case CYAN -> Items.CYAN_WOOL;
            case PURPLE -> Items.PURPLE_WOOL;
            case BLUE -> Items.BLUE_WOOL;
            case BROWN -> Items.BROWN_WOOL;
            case GREEN -> Items.GREEN_WOOL;
            case RED -> Items.RED_WOOL;
            case BLACK -> Items.BLACK_WOOL;
            // WHITE and any other unlisted colour fall through to white wool.
            default -> Items.WHITE_WOOL;
        };
    }

    @Override
    protected int getObleLixInsertSlot()
    {
        // Villagers go into the first empty villager slot, and -1 means all five are full; output
        // slots never receive villagers.
        for (int i = 0; i < VILLAGER_SLOT_COUNT; i++)
        {
            if (this.items.get(i).isEmpty())
            {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected int getObleLixExtractSlot()
    {
        // Returns the first slot holding a valid villager, or -1 when there is none.
        for (int i = 0; i < VILLAGER_SLOT_COUNT; i++)
        {
            if (isValidVillagerSlotStack(this.items.get(i)))
            {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected boolean canAutomationTake(int slot, ItemStack stack, Direction direction)
    {
        // Automated extraction can pull only wool, never the villager items.
        return slot >= OUTPUT_SLOT_START && slot < SLOT_COUNT;
    }

    @Override
    protected void saveMachineData(CompoundTag tag)
    {
        tag.putInt("WoolColor", this.woolColor);
        tag.putInt("Progress", this.progress);
    }

    @Override
    protected void loadMachineData(CompoundTag tag)
    {
        // Normalises stored values. Missing keys read as 0, which gives dye id 0 and no progress.
        this.woolColor = Math.floorMod(tag.getInt("WoolColor"), 16);
        this.progress = Math.max(0, Math.min(WORK_TIME, tag.getInt("Progress")));
    }

    @Override
    @Nullable
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player)
    {
        return MachineHouseMenu.wool(containerId, inventory, this, this.worldPosition);
    }
}
