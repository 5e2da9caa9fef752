/*
 * Client mixin that changes how SectionOcclusionGraph limits sections by distance, checking the
 * current client level on every call and leaving behaviour unchanged outside world house
 * dimensions. The vertical limit is raised to at least the level's section count plus one, and the
 * horizontal test becomes a square in section coordinates.
 */
package com.oblelix.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.oblelix.world.WorldHouseManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SectionOcclusionGraph;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * In world house dimensions, widens the view distance used by getRelativeFrom to cover all
 * vertical sections and replaces the horizontal view distance check with a rectangle.
 */
@Mixin(SectionOcclusionGraph.class)
public abstract class SectionOcclusionGraphMixin {
    @Shadow private ViewArea viewArea;

    @ModifyExpressionValue(
        method = "getRelativeFrom",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/ViewArea;getViewDistance()I")
    )
    private int oblelix$expandVerticalViewDistance(int original) {
        // Example: with 24 sections and a view distance of 12, getRelativeFrom sees 25, so no
        // vertical section falls outside it.
        ClientLevel level = Minecraft.getInstance().level;
        return level != null && WorldHouseManager.isWorldDimension(level.dimension())
                ? Math.max(original, level.getSectionsCount() + 1)
                : original;
    }

    @Inject(method = "isInViewDistance", at = @At("HEAD"), cancellable = true)
    private void oblelix$useRectangularWorldHouseView(BlockPos cameraPos, BlockPos sectionOrigin,
            CallbackInfoReturnable<Boolean> cir) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !WorldHouseManager.isWorldDimension(level.dimension())) return;
        int cameraX = SectionPos.blockToSectionCoord(cameraPos.getX());
        int cameraZ = SectionPos.blockToSectionCoord(cameraPos.getZ());
        int sectionX = SectionPos.blockToSectionCoord(sectionOrigin.getX());
        int sectionZ = SectionPos.blockToSectionCoord(sectionOrigin.getZ());
        // Without a view area the hook returns early and the normal check runs.
        if (viewArea == null) return;
        int distance = viewArea.getViewDistance();
        // A square test on section coordinates: with distance 12, a section 3 east and 12 north of
        // the camera passes because each axis is within 12.
        cir.setReturnValue(Math.abs(sectionX - cameraX) <= distance
                && Math.abs(sectionZ - cameraZ) <= distance);
    }
}
