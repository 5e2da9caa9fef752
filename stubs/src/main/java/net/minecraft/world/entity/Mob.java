// Stand-in for Minecraft's Mob: only the members the mod calls, written from its callers.
package net.minecraft.world.entity;

import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

public abstract class Mob extends LivingEntity {
    public final GoalSelector goalSelector = new GoalSelector();
    protected PathNavigation navigation;
    protected MoveControl moveControl;
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean noAi;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.navigation = new PathNavigation(this);
        this.moveControl = new MoveControl(this);
        this.registerGoals();
    }

    protected void registerGoals() {
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        // Follow range keeps its default of 32 here; Minecraft's mob attributes set it to 16 and
        // build on the full living-entity set.
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.FOLLOW_RANGE).add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ATTACK_KNOCKBACK);
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide() && !noAi && isAlive()) {
            goalSelector.tick();
            navigation.tick();
            moveControl.tick();
            customServerAiStep();
        }
    }

    protected void customServerAiStep() {
    }

    /**
     * Returns the data unchanged; Minecraft also rolls left-handedness and a follow-range bonus.
     */
    public SpawnGroupData finalizeSpawn(ServerLevel level, DifficultyInstance difficulty, MobSpawnType spawnType, SpawnGroupData groupData) {
        return groupData;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Only forwards to mobInteract; Minecraft first handles leads, name tags and spawn eggs
        // here.
        return isAlive() ? mobInteract(player, hand) : InteractionResult.PASS;
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    protected SoundEvent getAmbientSound() { return null; }

    public void removeAllGoals(Predicate<Goal> filter) {
        goalSelector.removeAllGoals(filter);
    }

    public PathNavigation getNavigation() { return navigation; }
    public MoveControl getMoveControl() { return moveControl; }
    public LivingEntity getTarget() { return target; }

    // NeoForge posts LivingChangeTargetEvent first; cancelling keeps the old target.
    public void setTarget(LivingEntity target) {
        if (NeoForge.EVENT_BUS.post(new LivingChangeTargetEvent(this, target)).isCanceled()) return;
        this.target = target;
    }

    public void setPersistenceRequired() { this.persistenceRequired = true; }
    public boolean isPersistenceRequired() { return persistenceRequired; }
    public void setNoAi(boolean noAi) { this.noAi = noAi; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        if (noAi) tag.putBoolean("NoAI", true);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        persistenceRequired = tag.getBoolean("PersistenceRequired");
        noAi = tag.getBoolean("NoAI");
    }
}
