/*
 * A projectile house that throws splash potions out of its front face, drawing one of eight
 * potions at random for each throw. A single flag decides whether the splash carries that potion's
 * effect or is an effect-free splash that keeps only its colour. The flag is switched by
 * toggleEffect or by menu data index 0, and it is saved with the block. shoot, shootProjectile and
 * shootSound override hooks of the projectile-house base.
 */
package com.oblelix.blockentity;

import com.oblelix.block.MachineHouseBlock;
import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.registry.ModBlockEntities;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class WitchHouseBlockEntity extends ProjectileHouseBlockEntity
{
    public static final int SLOT_COUNT = 1;
    public static final int EFFECT_TOGGLE_BUTTON = 840;
    public static final String VISUAL_ONLY_TAG = "ObleLixWitchVisualOnly";
    /**
     * Each of the eight potions is equally likely, because shootProjectile draws a uniform index
     * over this list.
     */
    private static final List<Holder<Potion>> RANDOM_POTIONS = List.of(
            Potions.HEALING,
            Potions.HARMING,
            Potions.POISON,
            Potions.WEAKNESS,
            Potions.SLOWNESS,
            Potions.REGENERATION,
            Potions.SWIFTNESS,
            Potions.FIRE_RESISTANCE);

    /**
     * Starts true, and also reads as true when loading data saved without the key.
     */
    private boolean effectEnabled = true;

    private final ContainerData data = new ContainerData()
    {
        @Override
        public int get(int index)
        {
            // Only index 0 carries a value; it reads 1 while effects are on and 0 otherwise.
            return index == 0 && WitchHouseBlockEntity.this.effectEnabled ? 1 : 0;
        }

        @Override
        public void set(int index, int value)
        {
            if (index == 0)
            {
                // Any nonzero value turns effects on.
                WitchHouseBlockEntity.this.effectEnabled = value != 0;
            }
        }

        @Override
        public int getCount()
        {
            return 1;
        }
    };

    public WitchHouseBlockEntity(BlockPos pos, BlockState state)
    {
        super(ModBlockEntities.WITCH_HOUSE.get(), MachineHouseType.WITCH, pos, state, SLOT_COUNT);
    }

    public ContainerData getData()
    {
        return this.data;
    }

    public void toggleEffect()
    {
        this.effectEnabled = !this.effectEnabled;
        // Marks the block entity changed so the new flag is saved.
        this.setChanged();
    }

    @Override
    protected void shoot(Level level, BlockPos pos, BlockState state)
    {
        Direction facing = state.getValue(MachineHouseBlock.FACING);
        // Uses only the horizontal steps of the facing, so throws are always level.
        Vec3 direction = new Vec3(facing.getStepX(), 0.0D, facing.getStepZ());
        // The start point moves 0.72 blocks from the block centre along the facing, which is 0.22
        // past the front face. It is then raised by the base's Y offset.
        Vec3 origin = Vec3.atCenterOf(pos)
                .add(direction.scale(0.72D))
                .add(0.0D, this.getProjectileYOffset(), 0.0D);
        this.shootProjectile(level, origin, direction);
    }

    @Override
    protected void shootProjectile(Level level, Vec3 origin, Vec3 direction)
    {
        ThrownPotion potion = new ThrownPotion(EntityType.POTION, level);
        Holder<Potion> chosen = RANDOM_POTIONS.get(level.random.nextInt(RANDOM_POTIONS.size()));
        ItemStack stack = PotionContents.createItemStack(Items.SPLASH_POTION, this.effectEnabled ? chosen : Potions.WATER);
        // With effects off, the splash holds no potion, so it only shows, but takes the chosen
        // potion's colour, so it still looks varied.
        if (!this.effectEnabled)
        {
            stack.set(DataComponents.POTION_CONTENTS, new PotionContents(
                    Optional.empty(),
                    Optional.of(PotionContents.getColor(chosen)),
                    List.of()));
        }
        potion.setItem(stack);
        potion.moveTo(origin.x, origin.y, origin.z);
        // Launches at 0.9 blocks per tick along the facing direction.
        potion.setDeltaMovement(direction.normalize().scale(0.9D));
        level.addFreshEntity(potion);
    }

    @Override
    protected SoundEvent shootSound()
    {
        return SoundEvents.WITCH_THROW;
    }

    @Override
    protected void saveMachineData(CompoundTag tag)
    {
        super.saveMachineData(tag);
        tag.putBoolean("EffectEnabled", this.effectEnabled);
    }

    @Override
    protected void loadMachineData(CompoundTag tag)
    {
        super.loadMachineData(tag);
        // A missing key yields true, which matches the field's default.
        this.effectEnabled = !tag.contains("EffectEnabled") || tag.getBoolean("EffectEnabled");
    }

    @Override
    @Nullable
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player)
    {
        return MachineHouseMenu.witch(containerId, inventory, this, this.worldPosition);
    }
}
