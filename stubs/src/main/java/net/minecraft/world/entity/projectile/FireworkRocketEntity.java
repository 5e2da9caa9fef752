// Stand-in for Minecraft's FireworkRocketEntity: only the members the mod calls, written from its callers.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class FireworkRocketEntity extends Projectile {
    private ItemStack item = ItemStack.EMPTY;
    private LivingEntity attachedToEntity;
    /**
     * A fixed 30 ticks; Minecraft derives the lifetime from the rocket's flight duration plus a
     * random part and explodes at the end.
     */
    private int lifetime = 30;

    public FireworkRocketEntity(EntityType<? extends FireworkRocketEntity> type, Level level) {
        super(type, level);
    }

    public FireworkRocketEntity(Level level, ItemStack stack, LivingEntity attachedTo) {
        this(EntityType.FIREWORK_ROCKET, level);
        this.item = stack.copy();
        this.attachedToEntity = attachedTo;
        setOwner(attachedTo);
        setPos(attachedTo.getX(), attachedTo.getY(), attachedTo.getZ());
    }

    public ItemStack getItem() { return item; }

    @Override
    public void tick() {
        if (attachedToEntity != null) {
            tickCount++;
            setPos(attachedToEntity.position());
        } else {
            super.tick();
        }
        if (tickCount >= lifetime && !level().isClientSide()) discard();
    }
}
