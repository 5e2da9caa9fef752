/*
 * Turns the projectile house into a fireball launcher in which each shot takes up to the set
 * amount of gunpowder from slot 1 and raises the fireball's explosion power by it. shootProjectile
 * is the override that fires a shot. It picks between the base class's straight fireball and a
 * GhastHouseFireball depending on the fire toggle, sets the power through a field looked up once
 * by reflection, tags the entity's persistent data and spawns it. The gunpowder setting and the
 * fire toggle are shared by the menu data, the setters and saved state, and the setting is always
 * clamped to 0..10.
 */
package com.oblelix.blockentity;

import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.registry.ModBlockEntities;

import java.lang.reflect.Field;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class GhastHouseBlockEntity extends ProjectileHouseBlockEntity {
    public static final int GUNPOWDER_SLOT = 1;
    public static final int SLOT_COUNT = 2;
    public static final int FIRE_TOGGLE_BUTTON = 810;
    public static final int MAX_GUNPOWDER_PER_SHOT = 10;
    /**
     * Persistent-data keys written onto the spawned fireball, so other code can recognise a house
     * fireball, its gunpowder count and whether fire was on.
     */
    public static final String GHAST_HOUSE_FIREBALL_TAG = "ObleLixGhastHouseFireball";
    public static final String GHAST_HOUSE_FIREBALL_GUNPOWDER_TAG = "ObleLixGhastHouseFireballGunpowder";
    public static final String GHAST_HOUSE_FIREBALL_FIRE_ENABLED_TAG = "ObleLixGhastHouseFireballFireEnabled";
    /**
     * Resolved once when the class loads. It is null when no candidate name matches, and then
     * shots keep the fireball's default power.
     */
    private static final Field FIREBALL_EXPLOSION_POWER_FIELD = findExplosionPowerField();

    private int gunpowderPerShot;
    private boolean fireEnabled = true;

    /**
     * Index 0 is the gunpowder per shot, clamped to 0..10. Index 1 carries the fire flag as 1 or
     * 0, and any nonzero value written there turns fire on.
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> gunpowderPerShot;
                case 1 -> fireEnabled ? 1 : 0;
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            switch (index) {
                case 0 -> gunpowderPerShot = Math.max(0, Math.min(MAX_GUNPOWDER_PER_SHOT, value));
                case 1 -> fireEnabled = value != 0;
            }
        }

        @Override
        public int getCount() {
            return 2;
        }
    };

    public GhastHouseBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.GHAST_HOUSE.get(), MachineHouseType.GHAST, pos, state, SLOT_COUNT);
    }

    public ContainerData getData() {
        return data;
    }

    @Override
    protected void shootProjectile(Level level, Vec3 origin, Vec3 direction) {
        // Gunpowder is taken before the fireball is built, because the amount sets both the power
        // and, with fire off, the GhastHouseFireball's settings. Power is 1 plus the amount: a
        // setting of 5 with 3 gunpowder in the slot consumes 3 and gives power 4.
        int consumed = consumeGunpowder();
        LargeFireball fireball = fireEnabled
                ? createStraightFireball(level, origin, direction)
                : createGhastHouseFireball(level, origin, direction, consumed);
        setExplosionPower(fireball, 1 + consumed);
        // The fire flag is tagged on every shot. The house-fireball marker is added only when
        // gunpowder was spent or fire is off, so a fire-on shot with no gunpowder carries just the
        // flag. setChanged runs only when the slot shrank.
        fireball.getPersistentData().putBoolean(GHAST_HOUSE_FIREBALL_FIRE_ENABLED_TAG, fireEnabled);
        if (consumed > 0) {
            fireball.getPersistentData().putBoolean(GHAST_HOUSE_FIREBALL_TAG, true);
            fireball.getPersistentData().putInt(GHAST_HOUSE_FIREBALL_GUNPOWDER_TAG, consumed);
            setChanged();
        } else if (!fireEnabled) {
            fireball.getPersistentData().putBoolean(GHAST_HOUSE_FIREBALL_TAG, true);
        }
        level.addFreshEntity(fireball);
    }

    /**
     * The fireball starts at origin with pitch 0 and the yaw from facingYaw, moving along the
     * normalized direction at 0.95 per tick with acceleration 0.1.
     */
    private GhastHouseFireball createGhastHouseFireball(Level level, Vec3 origin, Vec3 direction, int consumed) {
        Vec3 normalized = direction.normalize();
        GhastHouseFireball fireball = new GhastHouseFireball(level, consumed, fireEnabled);
        fireball.moveTo(origin.x, origin.y, origin.z, facingYaw(direction), 0.0F);
        fireball.accelerationPower = 0.1;
        fireball.setDeltaMovement(normalized.scale(0.95D));
        return fireball;
    }

    /**
     * Converts the horizontal direction to a yaw in degrees. For example, (0, 0, 1) gives atan2(1,
     * 0) = 90, minus 90 = 0, and (1, 0, 0) gives -90.
     */
    private static float facingYaw(Vec3 direction) {
        return (float) (Math.atan2(direction.z, direction.x) * (180.0D / Math.PI)) - 90.0F;
    }

    // Tries the mapped, SRG and obfuscated names of the fireball's explosion power field.
    private static Field findExplosionPowerField() {
        for (String fieldName : new String[] {"explosionPower", "f_37197_", "e"}) {
            try {
                Field field = LargeFireball.class.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (ReflectiveOperationException ignored) {
            }
        }

        return null;
    }

    /**
     * A failed lookup or access leaves the fireball's own power as it was instead of throwing.
     */
    private static void setExplosionPower(LargeFireball fireball, int power) {
        if (FIREBALL_EXPLOSION_POWER_FIELD == null) {
            return;
        }

        try {
            FIREBALL_EXPLOSION_POWER_FIELD.setInt(fireball, power);
        } catch (IllegalAccessException ignored) {
        }
    }

    @Override
    protected SoundEvent shootSound() {
        return SoundEvents.GHAST_SHOOT;
    }

    @Override
    protected double getProjectileYOffset() {
        return 0.35D;
    }

    @Override
    protected float shootVolume() {
        return 1.6F;
    }

    /**
     * Takes the smaller of the setting and the stack size, so a short stack still fires with what
     * it has; any other item, or a setting of 0, consumes nothing.
     */
    private int consumeGunpowder() {
        ItemStack stack = items.get(GUNPOWDER_SLOT);
        if (gunpowderPerShot <= 0 || !stack.is(Items.GUNPOWDER)) {
            return 0;
        }

        int consumed = Math.min(gunpowderPerShot, stack.getCount());
        stack.shrink(consumed);
        // An emptied stack is replaced with the shared EMPTY constant.
        if (stack.isEmpty()) {
            items.set(GUNPOWDER_SLOT, ItemStack.EMPTY);
        }

        return consumed;
    }

    /**
     * Clamped to 0..10, the same as the menu path.
     */
    public void setGunpowderPerShot(int value) {
        gunpowderPerShot = Math.max(0, Math.min(MAX_GUNPOWDER_PER_SHOT, value));
        setChanged();
    }

    public void toggleFire() {
        fireEnabled = !fireEnabled;
        setChanged();
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        if (slot == VILLAGER_SLOT) {
            return isValidVillagerSlotStack(stack);
        }

        return slot == GUNPOWDER_SLOT && stack.is(Items.GUNPOWDER);
    }

    @Override
    protected boolean canAutomationPlace(int slot, ItemStack stack, @Nullable Direction side) {
        // Automation can feed only gunpowder and never the villager slot.
        return slot == GUNPOWDER_SLOT && stack.is(Items.GUNPOWDER);
    }

    @Override
    protected void saveMachineData(CompoundTag tag) {
        super.saveMachineData(tag);
        tag.putInt("GunpowderPerShot", gunpowderPerShot);
        tag.putBoolean("FireEnabled", fireEnabled);
    }

    @Override
    protected void loadMachineData(CompoundTag tag) {
        super.loadMachineData(tag);
        gunpowderPerShot = Math.max(0, Math.min(MAX_GUNPOWDER_PER_SHOT, tag.getInt("GunpowderPerShot")));
        // A tag without the key loads as fire on, matching the field's default; a saved false is
        // kept.
        fireEnabled = !tag.contains("FireEnabled") || tag.getBoolean("FireEnabled");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return MachineHouseMenu.ghast(containerId, inventory, this, worldPosition);
    }
}
