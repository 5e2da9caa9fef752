// Stand-in for Minecraft's Bee: only the members the mod calls, written from its callers.
package net.minecraft.world.entity.animal;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Unlike Minecraft's bee, this one has no anger, flower or pollination state, and its nectar and
 * sting flags change only through saved data or dropOffNectar.
 */
public class Bee extends Animal {
    private BlockPos hivePos;
    private boolean hasNectar;
    private boolean hasStung;
    private int stayOutOfHiveCountdown;

    public Bee(EntityType<? extends Bee> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean isFood(ItemStack stack) {
        return stack.is(ItemTags.BEE_FOOD);
    }

    @Override
    public void tick() {
        super.tick();
        if (stayOutOfHiveCountdown > 0) stayOutOfHiveCountdown--;
    }

    public boolean hasNectar() { return hasNectar; }
    public void dropOffNectar() { hasNectar = false; }
    public boolean hasStung() { return hasStung; }
    public void setStayOutOfHiveCountdown(int ticks) { this.stayOutOfHiveCountdown = ticks; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (hivePos != null) tag.put("hive_pos", NbtUtils.writeBlockPos(hivePos));
        tag.putBoolean("HasNectar", hasNectar);
        tag.putBoolean("HasStung", hasStung);
        tag.putInt("CannotEnterHiveTicks", stayOutOfHiveCountdown);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        hivePos = NbtUtils.readBlockPos(tag, "hive_pos").orElse(null);
        hasNectar = tag.getBoolean("HasNectar");
        hasStung = tag.getBoolean("HasStung");
        stayOutOfHiveCountdown = tag.getInt("CannotEnterHiveTicks");
    }
}
