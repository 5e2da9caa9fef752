package com.oblelix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.oblelix.enchantment.LinkageMode;
import com.oblelix.enchantment.LinkageTargets;
import com.oblelix.network.HouseLinkerInventoryOpenPacket;
import com.oblelix.network.LinkageControlPacket;
import com.oblelix.registry.ModEnchantments;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client side of Linkage mining. Holding the linkage key (V) with a Linkage tool in either hand
 * switches linkage on at the server, together with the face of the block being looked at, and
 * outlines the blocks that breaking the aimed block would take along in the current mode; pressing
 * the key while sneaking steps to the next mode. The server answers a mode change with
 * LinkageModeSyncPacket, which lands in setMode. The same tick sends the house linker key (H) as
 * a request to open the first house of a linker in the inventory.
 */
@EventBusSubscriber(modid = "oblelix", value = Dist.CLIENT)
public final class LinkagePreviewRenderer {
    /**
     * The server keeps linkage active for 10 ticks after each update, so the state is refreshed
     * twice within that window while the key stays down.
     */
    private static final int RESEND_INTERVAL = 5;
    /**
     * Outlines are grown a little so they are not hidden inside the block faces.
     */
    private static final double OUTLINE_GROWTH = 0.002D;

    private static LinkageMode mode = LinkageMode.STRAIGHT;
    private static boolean active;
    private static int resendCooldown;
    /**
     * Worked out once per tick from the client level, so drawing a frame only walks the list.
     */
    private static List<BlockPos> preview = List.of();

    private LinkagePreviewRenderer() {
    }

    /**
     * The mode the server holds for this player; any int maps to a mode.
     */
    public static void setMode(int ordinal) {
        mode = LinkageMode.byIndex(ordinal);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player;
        boolean holding = player != null && minecraft.screen == null
                && ModKeyMappings.LINKAGE_CONTROL.isDown() && hasHeldLinkage(player);
        while (ModKeyMappings.OPEN_HOUSE_LINKER.consumeClick()) {
            if (player != null) {
                PacketDistributor.sendToServer(new HouseLinkerInventoryOpenPacket());
            }
        }

        int modeDelta = 0;
        // Every press is consumed, so presses made without a Linkage tool do not pile up.
        while (ModKeyMappings.LINKAGE_CONTROL.consumeClick()) {
            if (holding && player.isShiftKeyDown()) {
                modeDelta++;
            }
        }
        if (modeDelta != 0) {
            // Shown at once; the server's answer confirms it.
            mode = LinkageMode.byIndex(mode.ordinal() + 1);
        }

        BlockHitResult aimed = aimedBlock(minecraft);
        if (holding) {
            resendCooldown--;
            if (!active || modeDelta != 0 || resendCooldown <= 0) {
                // -1 lets the server fall back to the face opposite the player's direction.
                PacketDistributor.sendToServer(new LinkageControlPacket(true,
                        aimed == null ? -1 : aimed.getDirection().ordinal(), Integer.signum(modeDelta)));
                resendCooldown = RESEND_INTERVAL;
            }
            active = true;
        } else if (active) {
            // Released (or the tool was put away): switched off at once instead of timing out.
            PacketDistributor.sendToServer(new LinkageControlPacket(false, -1, 0));
            active = false;
        }
        preview = holding && aimed != null ? collect(minecraft, player, aimed) : List.of();
    }

    private static List<BlockPos> collect(Minecraft minecraft, Player player, BlockHitResult aimed) {
        if (minecraft.level == null) {
            return List.of();
        }
        BlockState state = minecraft.level.getBlockState(aimed.getBlockPos());
        if (state.isAir()) {
            return List.of();
        }
        return LinkageTargets.collect(minecraft.level, player, aimed.getBlockPos(), state, aimed.getDirection(), mode);
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || preview.isEmpty()) {
            return;
        }
        // Level drawing is camera-relative, so each block box is moved by the camera position.
        Vec3 camera = event.getCamera().getPosition();
        PoseStack poseStack = event.getPoseStack();
        VertexConsumer lines = Minecraft.getInstance().renderBuffers().bufferSource().getBuffer(RenderType.lines());
        for (BlockPos pos : preview) {
            AABB box = new AABB(pos).move(-camera.x, -camera.y, -camera.z).inflate(OUTLINE_GROWTH);
            LevelRenderer.renderLineBox(poseStack, lines, box, 0.3F, 0.8F, 1.0F, 0.8F);
        }
    }

    @Nullable
    private static BlockHitResult aimedBlock(Minecraft minecraft) {
        return minecraft.hitResult instanceof BlockHitResult blockHit && blockHit.getType() == HitResult.Type.BLOCK
                ? blockHit
                : null;
    }

    private static boolean hasHeldLinkage(Player player) {
        return ModEnchantments.getLevel(player.getMainHandItem(), ModEnchantments.LINKAGE) > 0
                || ModEnchantments.getLevel(player.getOffhandItem(), ModEnchantments.LINKAGE) > 0;
    }
}
