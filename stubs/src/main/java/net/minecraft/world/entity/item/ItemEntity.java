// Stand-in for Minecraft's ItemEntity: only the members the mod calls, written from its callers.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setItem(stack);
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { this.item = stack; }
    public void setPickUpDelay(int ticks) { this.pickupDelay = ticks; }

    @Override
    public void tick() {
        // This tick only counts down pickup delay and removes empty stacks; Minecraft's ItemEntity
        // also moves, merges and despawns by age.
        super.tick();
        if (pickupDelay > 0 && pickupDelay != 32767) pickupDelay--;
        if (item.isEmpty() && !level().isClientSide()) discard();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putShort("PickupDelay", (short) pickupDelay);
        if (!item.isEmpty()) tag.put("Item", item.save(registryAccess()));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        pickupDelay = tag.getShort("PickupDelay");
        item = tag.contains("Item") ? ItemStack.parseOptional(registryAccess(), tag.getCompound("Item")) : ItemStack.EMPTY;
    }
}
