/*
 * Turns a housed villager into a redstone-triggered blast machine that pushes nearby entities
 * away. The server tick compares the neighbour signal with the stored wasPowered flag, so exactly
 * one blast fires per off-to-on edge. Each blast takes up to gunpowderPerBlast gunpowder from slot
 * 1 and doubles that count when a lightning rod sits directly above. It then either runs a real
 * block-safe explosion or only plays sound and particles, and always applies its own radial
 * knockback. While a damaging explosion runs, its centre is published in a thread-local so other
 * code can read it through getActiveExplosionCenter.
 */
package com.oblelix.blockentity;

import com.oblelix.block.MachineHouseBlock;
import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class CreeperHouseBlockEntity extends AbstractMachineHouseBlockEntity {
    public static final int GUNPOWDER_SLOT = 1;
    public static final int SLOT_COUNT = 2;
    public static final int DAMAGE_TOGGLE_BUTTON = 800;
    public static final int MAX_GUNPOWDER_PER_BLAST = 10;
    public static final String FALL_PROTECTION_UNTIL_TAG = "ObleLixCreeperHouseFallProtectionUntil";
    public static final int FALL_PROTECTION_TICKS = 20 * 10;

    private static final float TNT_POWER = 4.0F;
    private static final double BASE_KNOCKBACK = 1.1D;
    private static final double GUNPOWDER_KNOCKBACK = 0.7D;
    public static final double MAX_EFFECT_RADIUS = 5.0D;
    /**
     * Holds the blast origin only for the duration of level.explode, and is cleared in a finally
     * block so a failing explosion cannot leave a stale centre behind.
     */
    private static final ThreadLocal<Vec3> ACTIVE_EXPLOSION_CENTER = new ThreadLocal<>();

    private int gunpowderPerBlast;
    private boolean damageEnabled = true;
    private boolean wasPowered;

    /**
     * Index 0 carries gunpowderPerBlast and index 1 the damage flag as 1 or 0, and set clamps the
     * gunpowder value into 0..MAX_GUNPOWDER_PER_BLAST.
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> gunpowderPerBlast;
                case 1 -> damageEnabled ? 1 : 0;
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            switch (index) {
                case 0 -> gunpowderPerBlast = Math.max(0, Math.min(MAX_GUNPOWDER_PER_BLAST, value));
                case 1 -> damageEnabled = value != 0;
                default -> {
                }
            }
        }

        @Override
        public int getCount() {
            return 2;
        }
    };

    public CreeperHouseBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.CREEPER_HOUSE.get(), MachineHouseType.CREEPER, pos, blockState, SLOT_COUNT);
    }

    public ContainerData getData() {
        return data;
    }

    public static void tick(Level level, BlockPos pos, BlockState state, CreeperHouseBlockEntity blockEntity) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        // The edge flag is updated even without a villager, so inserting a villager into an
        // already powered house does not fire until the signal drops and rises again.
        boolean powered = serverLevel.hasNeighborSignal(pos);
        if (!blockEntity.hasVillager()) {
            blockEntity.wasPowered = powered;
            return;
        }

        if (powered && !blockEntity.wasPowered) {
            blockEntity.blast(serverLevel, pos, state);
        }
        blockEntity.wasPowered = powered;
    }

    private void blast(ServerLevel level, BlockPos pos, BlockState state) {
        int consumed = consumeGunpowder();
        int effectiveGunpowder = getEffectiveGunpowder(consumed);
        // With 3 gunpowder consumed and a rod above, the effective count is 6 and the power is 4 ×
        // 7 = 28; with no gunpowder the power stays at 4.
        float power = TNT_POWER * (1 + effectiveGunpowder);
        Direction facing = state.getValue(MachineHouseBlock.FACING);
        // Places the blast 1.15 blocks out from the block centre on the facing side, so it happens
        // in front of the house and not inside it.
        Vec3 origin = Vec3.atCenterOf(pos).add(facing.getStepX() * 1.15D, 0.0D, facing.getStepZ() * 1.15D);

        if (damageEnabled) {
            ACTIVE_EXPLOSION_CENTER.set(origin);
            try {
                // ExplosionInteraction.NONE keeps the explosion from breaking blocks, so only
                // entities are harmed.
                level.explode(null, origin.x, origin.y, origin.z, power, false, Level.ExplosionInteraction.NONE);
            } finally {
                ACTIVE_EXPLOSION_CENTER.remove();
            }
        } else {
            // Volume grows by 0.2 per effective gunpowder from 1.0 and is capped at 4.0, which is
            // reached at 15.
            level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, Math.min(4.0F, 1.0F + effectiveGunpowder * 0.2F), 1.0F);
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, origin.x, origin.y, origin.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }

        // Knockback is applied in both modes, and fall protection is requested only when the
        // explosion itself was skipped.
        knockbackEntities(level, origin, effectiveGunpowder, !damageEnabled);

        if (consumed > 0) {
            setChanged();
        }
    }

    private int getEffectiveGunpowder(int consumed) {
        return isChargedByLightningRod() ? consumed * 2 : consumed;
    }

    public boolean isChargedByLightningRod() {
        return isChargedByLightningRod(level, worldPosition);
    }

    public static boolean isChargedByLightningRod(@Nullable Level level, BlockPos pos) {
        return level != null && level.getBlockState(pos.above()).is(Blocks.LIGHTNING_ROD);
    }

    private void knockbackEntities(ServerLevel level, Vec3 origin, int consumed, boolean preventFallDamage) {
        double radius = MAX_EFFECT_RADIUS;
        // The area is a cube, so entities in its corners are farther than radius away and get
        // dropped by the distance check below.
        double maxBoost = BASE_KNOCKBACK + GUNPOWDER_KNOCKBACK * consumed;
        AABB area = new AABB(origin.x - radius, origin.y - radius, origin.z - radius,
            origin.x + radius, origin.y + radius, origin.z + radius);

        for (Entity entity : level.getEntities((Entity) null, area, candidate -> !candidate.isRemoved() && !candidate.isSpectator())) {
            Vec3 offset = entity.position().add(0.0D, entity.getBbHeight() * 0.5D, 0.0D).subtract(origin);
            double distance = offset.length();
            // A near-zero offset would make normalize meaningless, and entities beyond the sphere
            // get nothing.
            if (distance <= 0.001D || distance > radius) {
                continue;
            }

            double falloff = 1.0D - distance / radius;
            // Strength falls off with the square of the distance: with 2 effective gunpowder
            // maxBoost is 2.5, and an entity 2.5 blocks away (falloff 0.5) gets 2.5 × 0.25 =
            // 0.625.
            double strength = maxBoost * falloff * falloff;
            Vec3 direction = offset.normalize();
            Vec3 motion = entity.getDeltaMovement().add(
                direction.x * strength,
                Math.max(0.18D, direction.y * strength + 0.18D),
                direction.z * strength
            );
            entity.setDeltaMovement(motion);
            entity.hurtMarked = true;
            if (preventFallDamage && entity instanceof LivingEntity livingEntity) {
                // Stores an absolute game-time deadline 200 ticks ahead in persistent data, and
                // clears the distance already fallen.
                livingEntity.getPersistentData().putLong(FALL_PROTECTION_UNTIL_TAG, level.getGameTime() + FALL_PROTECTION_TICKS);
                livingEntity.fallDistance = 0.0F;
            }

            if (entity instanceof ServerPlayer serverPlayer) {
                // Player motion is sent straight to the client, since a player's movement is
                // driven by that client.
                serverPlayer.connection.send(new ClientboundSetEntityMotionPacket(serverPlayer));
            }
        }
    }

    @Nullable
    public static Vec3 getActiveExplosionCenter() {
        return ACTIVE_EXPLOSION_CENTER.get();
    }

    private int consumeGunpowder() {
        ItemStack stack = items.get(GUNPOWDER_SLOT);
        // A per-blast setting of 0 or a slot holding anything other than gunpowder consumes
        // nothing, and the blast still fires at base strength.
        if (gunpowderPerBlast <= 0 || !stack.is(Items.GUNPOWDER)) {
            return 0;
        }

        // Takes whatever is available up to the setting, so a slot with 4 and a setting of 10
        // consumes 4.
        int consumed = Math.min(gunpowderPerBlast, stack.getCount());
        stack.shrink(consumed);
        if (stack.isEmpty()) {
            items.set(GUNPOWDER_SLOT, ItemStack.EMPTY);
        }
        return consumed;
    }

    public void setGunpowderPerBlast(int value) {
        gunpowderPerBlast = Math.max(0, Math.min(MAX_GUNPOWDER_PER_BLAST, value));
        setChanged();
    }

    public void toggleDamage() {
        damageEnabled = !damageEnabled;
        setChanged();
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        if (slot == VILLAGER_SLOT) {
            return isValidVillagerSlotStack(stack);
        }
        // Besides a valid villager stack in the villager slot, only gunpowder is accepted, and
        // only in the gunpowder slot.
        return slot == GUNPOWDER_SLOT && stack.is(Items.GUNPOWDER);
    }

    @Override
    protected boolean canAutomationPlace(int slot, ItemStack stack, @Nullable Direction direction) {
        // Automation can only feed gunpowder and can never insert or replace the villager.
        return slot == GUNPOWDER_SLOT && stack.is(Items.GUNPOWDER);
    }

    @Override
    protected void saveMachineData(CompoundTag tag) {
        tag.putInt("GunpowderPerBlast", gunpowderPerBlast);
        tag.putBoolean("DamageEnabled", damageEnabled);
        tag.putBoolean("WasPowered", wasPowered);
    }

    @Override
    protected void loadMachineData(CompoundTag tag) {
        gunpowderPerBlast = Math.max(0, Math.min(MAX_GUNPOWDER_PER_BLAST, tag.getInt("GunpowderPerBlast")));
        // An older tag without DamageEnabled loads as damaging, matching the field default.
        damageEnabled = !tag.contains("DamageEnabled") || tag.getBoolean("DamageEnabled");
        wasPowered = tag.getBoolean("WasPowered");
    }

    @Override
    @Nullable
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return MachineHouseMenu.creeper(containerId, inventory, this, worldPosition);
    }
}
