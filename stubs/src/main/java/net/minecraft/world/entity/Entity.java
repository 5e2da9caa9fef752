// Stand-in for Minecraft's Entity: only the members the mod calls, written from its callers.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityEvent;

/**
 * Unlike Minecraft, this stub has no riding, no collision and no synced shared flags beyond its
 * plain fields.
 */
public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = NEXT_ID.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public double xo;
    public double yo;
    public double zo;
    public int tickCount;
    public boolean horizontalCollision;
    public boolean hurtMarked;
    public boolean hasImpulse;
    public float fallDistance;
    private boolean noGravity;
    private boolean silent;
    private boolean invulnerable;
    private boolean invisible;
    private boolean shiftKeyDown;
    private boolean customNameVisible;
    private Component customName;
    private int remainingFireTicks;
    private RemovalReason removalReason;
    private CompoundTag persistentData;
    private EntityDimensions dimensions;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type == null ? EntityDimensions.scalable(0.6F, 1.8F) : type.getDimensions();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        this.defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    /**
     * Minecraft's tick also runs the base tick for fire, fluids and portals; this one only stores
     * the previous position and rotation and counts ticks.
     */
    public void tick() {
        xo = position.x;
        yo = position.y;
        zo = position.z;
        yRotO = yRot;
        xRotO = xRot;
        tickCount++;
    }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }
    public RegistryAccess registryAccess() { return level.registryAccess(); }
    public DamageSources damageSources() { return level.damageSources(); }
    public RandomSource getRandom() { return random; }
    public SynchedEntityData getEntityData() { return entityData; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // Position and movement
    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public BlockPos blockPosition() { return BlockPos.containing(position.x, position.y, position.z); }

    public void setPos(double x, double y, double z) { this.position = new Vec3(x, y, z); }
    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        xo = x;
        yo = y;
        zo = z;
        setYRot(yRot);
        setXRot(xRot);
        yRotO = yRot;
        xRotO = xRot;
    }

    public void moveTo(double x, double y, double z) { moveTo(x, y, z, yRot, xRot); }
    public void teleportTo(double x, double y, double z) { moveTo(x, y, z); }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { this.deltaMovement = motion; }
    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }

    public float getYRot() { return yRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public float getXRot() { return xRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public float getYHeadRot() { return 0.0F; }
    public void setYHeadRot(float rot) { }
    public void setYBodyRot(float rot) { }

    public Vec3 getLookAngle() {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public Direction getDirection() { return Direction.fromYRot(yRot); }

    public void resetFallDistance() { fallDistance = 0.0F; }

    public double distanceToSqr(double x, double y, double z) {
        double dx = position.x - x, dy = position.y - y, dz = position.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 pos) { return distanceToSqr(pos.x, pos.y, pos.z); }
    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }
    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }

    // Size
    public float getBbHeight() { return dimensions.height(); }
    public double getEyeY() { return position.y + dimensions.eyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(position.x, getEyeY(), position.z); }

    /** The block the entity looks at within hitDistance of its eyes (the host has no partial ticks). */
    public HitResult pick(double hitDistance, float partialTicks, boolean hitFluids) {
        Vec3 eye = getEyePosition();
        return level.clip(new ClipContext(eye, eye.add(getLookAngle().scale(hitDistance)), ClipContext.Block.OUTLINE,
                hitFluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    public AABB getBoundingBox() {
        double w = dimensions.width() / 2.0;
        return new AABB(position.x - w, position.y, position.z - w, position.x + w, position.y + dimensions.height(), position.z + w);
    }

    // NeoForge posts EntityEvent.Size so listeners may resize from the type's base size.
    public void refreshDimensions() {
        EntityDimensions base = type == null ? dimensions : type.getDimensions();
        this.dimensions = NeoForge.EVENT_BUS.post(new EntityEvent.Size(this, base)).getNewSize();
    }

    // Flags
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    public void setSilent(boolean silent) { this.silent = silent; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    /**
     * Ignored here; in Minecraft this sets a synced swimming flag.
     */
    public void setSwimming(boolean swimming) { }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }
    /**
     * Minecraft reads the crouching pose; here it is the same as the shift key flag.
     */
    public boolean isCrouching() { return shiftKeyDown; }
    public boolean isSpectator() { return false; }
    public void setRemainingFireTicks(int ticks) { this.remainingFireTicks = ticks; }
    public int getRemainingFireTicks() { return remainingFireTicks; }

    /**
     * Any fluid at the block position counts here, lava included, while Minecraft tracks contact
     * with water-tagged fluid during its tick.
     */
    public boolean isInWater() {
        return level != null && !level.getFluidState(blockPosition()).isEmpty();
    }

    public boolean isInWaterOrBubble() { return isInWater(); }
    public boolean isPushedByFluid() { return true; }

    // Names
    public void setCustomName(Component name) { this.customName = name; }
    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }
    public Component getName() { return customName != null ? customName : type.getDescription(); }
    public Component getDisplayName() { return getName(); }

    // Life cycle
    public boolean isAlive() { return removalReason == null; }
    public boolean isRemoved() { return removalReason != null; }
    public void remove(RemovalReason reason) { this.removalReason = reason; }
    public void discard() { remove(RemovalReason.DISCARDED); }

    public boolean hurt(DamageSource source, float amount) { return false; }

    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    public void handleEntityEvent(byte id) {
    }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (!silent && level != null) level.playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
    }

    public net.minecraft.sounds.SoundSource getSoundSource() { return net.minecraft.sounds.SoundSource.NEUTRAL; }

    /**
     * Unlike Minecraft, no default pickup delay is set on the dropped item.
     */
    public ItemEntity spawnAtLocation(ItemStack stack) {
        if (stack.isEmpty() || level == null || level.isClientSide()) return null;
        ItemEntity item = new ItemEntity(level, getX(), getY(), getZ(), stack);
        level.addFreshEntity(item);
        return item;
    }

    // Riding
    public void stopRiding() { }

    // Saving
    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.put("Pos", doubles(position.x, position.y, position.z));
        tag.put("Motion", doubles(deltaMovement.x, deltaMovement.y, deltaMovement.z));
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.valueOf(yRot));
        rotation.add(FloatTag.valueOf(xRot));
        tag.put("Rotation", rotation);
        tag.putFloat("FallDistance", fallDistance);
        tag.putShort("Fire", (short) remainingFireTicks);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putUUID("UUID", uuid);
        // The name is stored as plain text, so styling is lost, where Minecraft writes it as
        // serialized component JSON.
        if (customName != null) tag.putString("CustomName", customName.getString());
        if (customNameVisible) tag.putBoolean("CustomNameVisible", true);
        if (silent) tag.putBoolean("Silent", true);
        if (noGravity) tag.putBoolean("NoGravity", true);
        if (invisible) tag.putBoolean("Invisible", true);
        if (persistentData != null && !persistentData.isEmpty()) tag.put("NeoForgeData", persistentData.copy());
        addAdditionalSaveData(tag);
        return tag;
    }

    public boolean save(CompoundTag tag) {
        // Minecraft still saves an entity unloaded to its chunk; here any removal reason prevents
        // saving.
        if (isRemoved() || !type.canSerialize()) return false;
        tag.putString("id", EntityType.getKey(type).toString());
        saveWithoutId(tag);
        return true;
    }

    public void load(CompoundTag tag) {
        // Minecraft rejects a non-finite position or rotation with an exception; this stub loads
        // whatever values it finds.
        if (tag.contains("Pos", Tag.TAG_LIST)) {
            ListTag pos = tag.getList("Pos", Tag.TAG_DOUBLE);
            setPos(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
            xo = getX();
            yo = getY();
            zo = getZ();
        }
        if (tag.contains("Motion", Tag.TAG_LIST)) {
            ListTag motion = tag.getList("Motion", Tag.TAG_DOUBLE);
            setDeltaMovement(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        }
        if (tag.contains("Rotation", Tag.TAG_LIST)) {
            ListTag rotation = tag.getList("Rotation", Tag.TAG_FLOAT);
            setYRot(rotation.getFloat(0));
            setXRot(rotation.getFloat(1));
            yRotO = getYRot();
            xRotO = getXRot();
        }
        fallDistance = tag.getFloat("FallDistance");
        remainingFireTicks = tag.getShort("Fire");
        invulnerable = tag.getBoolean("Invulnerable");
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        customName = tag.contains("CustomName") ? Component.literal(tag.getString("CustomName")) : null;
        customNameVisible = tag.getBoolean("CustomNameVisible");
        silent = tag.getBoolean("Silent");
        noGravity = tag.getBoolean("NoGravity");
        invisible = tag.getBoolean("Invisible");
        persistentData = tag.contains("NeoForgeData", Tag.TAG_COMPOUND) ? tag.getCompound("NeoForgeData").copy() : null;
        readAdditionalSaveData(tag);
    }

    private static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double v : values) list.add(DoubleTag.valueOf(v));
        return list;
    }

    /**
     * Minecraft's reasons also carry destroy and save flags; these carry none.
     */
    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION
    }
}
