/*
 * Lets an open-ended pipe release liquid experience into replaceable space as experience orbs
 * instead of placing fluid. Incoming amounts are added to a per-pipe pending counter and converted
 * to whole experience points. The leftover millibuckets carry into the next call. Returning true
 * reports the fluid as accepted, for both simulated and real calls.
 */
package com.oblelix.mixin.create;

import com.simibubi.create.content.fluids.OpenEndedPipe;
import com.oblelix.fluid.LiquidExperienceConversion;
import com.oblelix.registry.ModFluids;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = OpenEndedPipe.class, remap = false)
public abstract class OpenEndedPipeMixin {
    @Shadow
    private Level world;

    @Shadow
    private BlockPos outputPos;

    /**
     * Millibuckets not yet converted to a whole experience point, carried between calls of this
     * pipe.
     */
    @Unique
    private int oblelix$pendingExperienceMilliBuckets;

    @Inject(method = "provideFluidToSpace", at = @At("HEAD"), cancellable = true)
    private void oblelix$releaseLiquidExperience(FluidStack fluid, boolean simulate,
                                                       CallbackInfoReturnable<Boolean> info) {
        // Other fluids, or a missing or unloaded outlet position, leave the pipe's normal
        // behaviour in place.
        if (fluid.isEmpty()
                || (!fluid.is(ModFluids.LIQUID_EXPERIENCE.get())
                && !fluid.is(ModFluids.FLOWING_LIQUID_EXPERIENCE.get()))
                || this.world == null
                || this.outputPos == null
                || !this.world.isLoaded(this.outputPos)) {
            return;
        }

        BlockState state = this.world.getBlockState(this.outputPos);
        // A block that cannot be replaced at the outlet also falls back to normal behaviour.
        if (!state.canBeReplaced()) {
            return;
        }

        // Simulated calls and client-side worlds only report acceptance. Conversion and orb
        // spawning happen only on a real server-side call.
        if (!simulate && this.world instanceof ServerLevel serverLevel) {
            // Adding the carried remainder to the incoming amount lets small partial amounts from
            // several calls add up to points.
            int stored = this.oblelix$pendingExperienceMilliBuckets + fluid.getAmount();
            int experience = LiquidExperienceConversion.toExperiencePoints(stored);
            this.oblelix$pendingExperienceMilliBuckets = LiquidExperienceConversion.remainderMillibuckets(stored);
            if (experience > 0) {
                // The orb spawns centred on the outlet block, a quarter block above its floor.
                serverLevel.addFreshEntity(new ExperienceOrb(
                        serverLevel,
                        this.outputPos.getX() + 0.5D,
                        this.outputPos.getY() + 0.25D,
                        this.outputPos.getZ() + 0.5D,
                        experience));
            }
        }
        // Setting true cancels the pipe's own placement and signals that the fluid was taken.
        info.setReturnValue(true);
    }
}
