/*
 * Runs a server-side melee turret: each tick, once a villager is housed and the cooldown has run
 * out, it looks for the nearest living entity in a straight lane in front of the block, keeps only
 * entities that match the optional mob memory and have a clear line of sight, and strikes that
 * entity with the weapon slot's item. The hit goes through a pillager that is created but never
 * added to the level, so the vanilla enchantment hooks for damage, knockback and post-attack
 * effects apply. The weapon then takes one point of durability damage. The slot rules let players
 * and automation put only attack weapons and filled memories into their slots.
 */
package com.oblelix.blockentity;

import com.oblelix.block.MachineHouseBlock;
import com.oblelix.item.MobMemoryItem;
import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.registry.ModBlockEntities;
import com.oblelix.registry.ModEnchantments;
import com.oblelix.registry.ModItems;

import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class PillagerHouseBlockEntity extends AbstractMachineHouseBlockEntity {
    public static final int WEAPON_SLOT = 1;
    public static final int MEMORY_SLOT = 2;
    public static final int SLOT_COUNT = 3;
    /**
     * After a strike the cooldown is set to 20 and then drops by one each tick, so the next strike
     * comes on the 21st tick.
     */
    private static final int ATTACK_INTERVAL = 20;
    /**
     * Lane length in blocks is 1 plus the weapon's Reach level, so Reach 2 covers 3 blocks in
     * front of the house.
     */
    private static final int BASE_REACH = 1;

    /**
     * Ticks left before the next strike is allowed; it only counts down while a villager is
     * housed, because tick returns before reaching the countdown otherwise.
     */
    private int attackCooldown;

    public PillagerHouseBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.PILLAGER_HOUSE.get(), MachineHouseType.PILLAGER, pos, blockState, SLOT_COUNT);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, PillagerHouseBlockEntity blockEntity) {
        // Client levels and empty houses do nothing at all, so the cooldown stays frozen until a
        // villager is present.
        if (!(level instanceof ServerLevel serverLevel) || !blockEntity.hasVillager()) {
            return;
        }
        // The cooldown is checked before the weapon, so it keeps counting down even while the
        // weapon slot is empty.
        if (blockEntity.attackCooldown > 0) {
            blockEntity.attackCooldown--;
            return;
        }

        ItemStack weapon = blockEntity.items.get(WEAPON_SLOT);
        if (!isAttackWeapon(weapon)) {
            return;
        }

        LivingEntity target = blockEntity.findTarget(serverLevel, weapon);
        if (target == null) {
            return;
        }

        blockEntity.attack(serverLevel, target, weapon);
        // The cooldown is reset once a target was found, even if attack returned early, while a
        // tick that finds no target searches again on the next tick.
        blockEntity.attackCooldown = ATTACK_INTERVAL;
        blockEntity.setChanged();
    }

    @Nullable
    private LivingEntity findTarget(ServerLevel level, ItemStack weapon) {
        // The box starts as the single block in front and is stretched reach-1 blocks along the
        // facing; facing east with reach 3, it spans x+1 to x+4, which is three blocks.
        Direction facing = getBlockState().getValue(MachineHouseBlock.FACING);
        int reach = BASE_REACH + ModEnchantments.getLevel(weapon, ModEnchantments.REACH);
        BlockPos firstFrontPos = worldPosition.relative(facing);
        AABB area = new AABB(firstFrontPos)
                .expandTowards(facing.getStepX() * (reach - 1), facing.getStepY() * (reach - 1),
                        facing.getStepZ() * (reach - 1));
        // The ray origin sits 0.51 blocks from the centre, just past the front face, so the
        // line-of-sight ray begins outside the house's own block.
        Vec3 eye = Vec3.atCenterOf(worldPosition).add(facing.getStepX() * 0.51, facing.getStepY() * 0.51,
                facing.getStepZ() * 0.51);

        // Among the living entities that pass the memory and sight checks, the one with the
        // smallest squared distance to the ray origin wins; if none pass, the result is null.
        return level.getEntitiesOfClass(LivingEntity.class, area,
                        entity -> entity.isAlive() && matchesMemory(entity) && hasClearPath(level, eye, entity)).stream()
                .min(Comparator.comparingDouble(entity -> entity.distanceToSqr(eye)))
                .orElse(null);
    }

    /**
     * An empty memory slot accepts every entity; a filled memory accepts only its recorded mob;
     * any other stack, or a memory item with no mob, accepts nothing.
     */
    private boolean matchesMemory(LivingEntity entity) {
        ItemStack memory = items.get(MEMORY_SLOT);
        if (memory.isEmpty()) {
            return true;
        }
        if (memory.is(ModItems.MOB_MEMORY.get()) && MobMemoryItem.hasMob(memory)) {
            return MobMemoryItem.matches(memory, entity);
        }
        return false;
    }

    /**
     * The ray runs to the target's eye height and is stopped only by block colliders, not by
     * fluids; a MISS means no block lies in the way.
     */
    private static boolean hasClearPath(ServerLevel level, Vec3 eye, LivingEntity entity) {
        Vec3 target = new Vec3(entity.getX(), entity.getEyeY(), entity.getZ());
        ClipContext context = new ClipContext(eye, target, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity);
        return level.clip(context).getType() == HitResult.Type.MISS;
    }

    private void attack(ServerLevel level, LivingEntity target, ItemStack weapon) {
        // The pillager only supplies a position, a held copy of the weapon and its attribute
        // values for the damage source and knockback.
        Pillager attacker = EntityType.PILLAGER.create(level);
        if (attacker == null) {
            return;
        }

        Direction facing = getBlockState().getValue(MachineHouseBlock.FACING);
        // The attacker is placed half a block toward the front, offset only along the horizontal
        // axes.
        Vec3 attackerPos = Vec3.atCenterOf(worldPosition).add(facing.getStepX() * 0.5, 0.0, facing.getStepZ() * 0.5);
        attacker.setPos(attackerPos);
        attacker.setItemSlot(EquipmentSlot.MAINHAND, weapon.copy());

        DamageSource damageSource = level.damageSources().mobAttack(attacker);
        // Damage is 1.0 plus the weapon's main-hand attack damage modifiers.
        float baseDamage = (float) new ItemAttributeModifiers(weapon.getAttributeModifiers().modifiers().stream()
                .filter(entry -> entry.attribute().equals(Attributes.ATTACK_DAMAGE)).toList(), false).compute(1.0, EquipmentSlot.MAINHAND);
        // For example, a weapon with one additive +5 attack-damage modifier gives a base of 6.0,
        // which enchantments such as Sharpness then adjust for this target.
        float damage = EnchantmentHelper.modifyDamage(level, weapon, target, damageSource, baseDamage);
        // If the hurt call is rejected, for instance during invulnerability ticks, there is no
        // knockback, no post-attack effect, no durability loss and no sound.
        if (!target.hurt(damageSource, damage)) {
            return;
        }

        // The base knockback comes from the pillager's own ATTACK_KNOCKBACK attribute.
        // Enchantments can raise it, and the result is halved before it is applied.
        float knockback = EnchantmentHelper.modifyKnockback(level, weapon, target, damageSource,
                (float) attacker.getAttributeValue(Attributes.ATTACK_KNOCKBACK));
        if (knockback > 0.0F) {
            // Passing the negated facing pushes the target along the facing direction, away from
            // the house.
            target.knockback(knockback * 0.5F, -facing.getStepX(), -facing.getStepZ());
        }
        EnchantmentHelper.doPostAttackEffectsWithItemSource(level, target, damageSource, weapon);
        // weapon is the stack held in the weapon slot itself, so the slot's item wears down and
        // can break, while the pillager's copy is left untouched.
        weapon.hurtAndBreak(1, level, (LivingEntity) null, item -> {
        });
        level.playSound(null, worldPosition, SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.BLOCKS, 1.0F, 1.0F);
    }

    /**
     * Any stack with an attack-damage modifier that applies to the main hand counts as a weapon.
     */
    public static boolean isAttackWeapon(ItemStack stack) {
        return !stack.isEmpty()
                && stack.getAttributeModifiers().modifiers().stream().anyMatch(entry ->
                entry.attribute().equals(Attributes.ATTACK_DAMAGE) && entry.slot().test(EquipmentSlot.MAINHAND));
    }

    public static boolean isMobMemory(ItemStack stack) {
        return stack.is(ModItems.MOB_MEMORY.get()) && MobMemoryItem.hasMob(stack);
    }

    /**
     * Players may fill the villager slot through the base check and the other two slots only with
     * valid items, while any other slot index is refused.
     */
    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return switch (slot) {
            case VILLAGER_SLOT -> isValidVillagerSlotStack(stack);
            case WEAPON_SLOT -> isAttackWeapon(stack);
            case MEMORY_SLOT -> isMobMemory(stack);
            default -> false;
        };
    }

    /**
     * Automation can insert only into the weapon and memory slots, never the villager slot.
     */
    @Override
    protected boolean canAutomationPlace(int slot, ItemStack stack, @Nullable Direction direction) {
        return switch (slot) {
            case WEAPON_SLOT -> isAttackWeapon(stack);
            case MEMORY_SLOT -> isMobMemory(stack);
            default -> false;
        };
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return MachineHouseMenu.pillager(containerId, inventory, this, worldPosition);
    }
}
