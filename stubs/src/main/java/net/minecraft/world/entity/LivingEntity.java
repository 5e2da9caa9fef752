// Stand-in for Minecraft's LivingEntity: only the members the mod calls, written from its callers.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;

/**
 * Unlike Minecraft's living entity, this one applies no armor, active effects or attribute
 * modifiers, and its brain is never ticked.
 */
public abstract class LivingEntity extends Entity {
    public float yHeadRot;
    public float yHeadRotO;
    public float yBodyRot;
    public float yBodyRotO;
    private final AttributeMap attributes;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new HashMap<>();
    private final Brain<?> brain = new Brain<>();
    private float health;
    private ItemStack useItem = ItemStack.EMPTY;
    private InteractionHand usedHand;
    private int useItemRemaining;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        this.health = getMaxHealth();
    }

    @Override
    public void tick() {
        yHeadRotO = yHeadRot;
        yBodyRotO = yBodyRot;
        super.tick();
        if (isUsingItem() && !level().isClientSide() && --useItemRemaining <= 0) completeUsingItem();
    }

    // Rotation
    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float rot) { this.yHeadRot = rot; }
    @Override public void setYBodyRot(float rot) { this.yBodyRot = rot; }

    // Health and damage
    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0.0F, Math.min(health, getMaxHealth())); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public void heal(float amount) { if (health > 0.0F) setHealth(health + amount); }
    public boolean isDeadOrDying() { return health <= 0.0F; }

    @Override
    public boolean isAlive() { return super.isAlive() && !isDeadOrDying(); }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerable() || isRemoved() || isDeadOrDying() || level().isClientSide()) return false;
        setHealth(health - amount);
        // Removed on the spot with no die() call; Minecraft plays a 20-tick death before removal.
        if (isDeadOrDying()) remove(RemovalReason.KILLED);
        return true;
    }

    public void knockback(double strength, double x, double z) {
        if (strength <= 0.0) return;
        Vec3 push = new Vec3(x, 0.0, z).normalize().scale(strength);
        Vec3 motion = getDeltaMovement();
        // The upward push applies even in mid-air and ignores knockback resistance; Minecraft adds
        // it only on the ground.
        setDeltaMovement(motion.x / 2.0 - push.x, Math.min(0.4, motion.y / 2.0 + strength), motion.z / 2.0 - push.z);
        hasImpulse = true;
    }

    /**
     * Null here, so there is no hurt or death sound; Minecraft's defaults are the generic hurt and
     * death sounds.
     */
    protected SoundEvent getHurtSound(DamageSource source) { return null; }
    protected SoundEvent getDeathSound() { return null; }

    // Attributes and effects
    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }

    /**
     * Replaces any effect of the same kind and always reports success; Minecraft checks whether
     * the effect can apply and merges it with an existing one.
     */
    public boolean addEffect(MobEffectInstance effect) {
        effects.put(effect.getEffect(), effect);
        return true;
    }

    public boolean removeEffect(Holder<MobEffect> effect) { return effects.remove(effect) != null; }

    public Brain<?> getBrain() { return brain; }

    // State
    public boolean isBaby() { return false; }
    /**
     * Fixed false here, as is fall-flying; Minecraft derives both from entity state.
     */
    public boolean isSleeping() { return false; }
    public boolean isFallFlying() { return false; }
    public boolean canBreatheUnderwater() { return false; }
    public float getScale() { return isBaby() ? 0.5F : 1.0F; }

    public void setRecordPlayingNearby(BlockPos jukebox, boolean playing) {
    }

    // Equipment
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        useItem = stack;
        usedHand = hand;
        useItemRemaining = stack.getUseDuration(this);
    }

    public boolean isUsingItem() { return !useItem.isEmpty(); }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        usedHand = null;
        useItemRemaining = 0;
    }

    protected void completeUsingItem() {
        InteractionHand hand = usedHand;
        ItemStack used = useItem;
        ItemStack result = used.finishUsingItem(level(), this);
        stopUsingItem();
        if (result != used) setItemInHand(hand, result);
    }

    // NeoForge posts LivingEntityUseItemEvent.Stop; a cancelled release skips the item's releaseUsing.
    public void releaseUsingItem() {
        if (!isUsingItem()) return;
        ItemStack used = useItem;
        int remaining = useItemRemaining;
        if (!NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Stop(this, used, remaining)).isCanceled()) {
            used.getItem().releaseUsing(used, level(), this, remaining);
        }
        stopUsingItem();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", health);
        ListTag hands = new ListTag();
        ListTag armor = new ListTag();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            Tag saved = stack.isEmpty() ? new CompoundTag() : stack.save(registryAccess());
            (slot.getType() == EquipmentSlot.Type.HAND ? hands : armor).add(saved);
        }
        tag.put("HandItems", hands);
        tag.put("ArmorItems", armor);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Health")) this.health = tag.getFloat("Health");
        ListTag hands = tag.getList("HandItems", Tag.TAG_COMPOUND);
        ListTag armor = tag.getList("ArmorItems", Tag.TAG_COMPOUND);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ListTag list = slot.getType() == EquipmentSlot.Type.HAND ? hands : armor;
            if (slot.getIndex() < list.size()) setItemSlot(slot, ItemStack.parseOptional(registryAccess(), list.getCompound(slot.getIndex())));
        }
    }
}
