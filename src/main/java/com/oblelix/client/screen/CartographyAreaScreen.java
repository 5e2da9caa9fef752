/*
 * Edits the five range values (left, right, up, down, back) of a machine house's working area over
 * its parent screen, and previews the resulting box of world blocks in 3D. The edit boxes start
 * from menu data slots 2–6 and the mode from slot 7. Every change goes through
 * applyNormalizedRanges, which lets the current mode normalize all five values, writes them back
 * into the boxes and sends one packet per direction. render draws the panel, then
 * renderWorldPreview builds the box from the house's facing and the typed values, rotates it by
 * drag-controlled yaw, pitch and zoom, and draws blocks at a detail level chosen by volume. Held −
 * and + buttons repeat through tick, and closing commits every box before returning to the parent.
 */
package com.oblelix.client.screen;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.oblelix.block.MachineHouseBlock;
import com.oblelix.blockentity.MultiHouseMode;
import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.network.CartographyHouseSettingsPacket;

import java.util.OptionalDouble;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.glfw.GLFW;

public class CartographyAreaScreen extends Screen {
    /**
     * Three-pixel translucent lines with no culling, no depth test and colour-only writes, so the
     * area outline stays visible through any blocks in the preview.
     */
    private static final RenderType AREA_LINES = RenderType.create("oblelix:cartography_gui_area_lines",
        DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES, 512, false, false,
        RenderType.CompositeState.builder()
            .setShaderState(RenderType.RENDERTYPE_LINES_SHADER)
            .setLineState(new RenderStateShard.LineStateShard(OptionalDouble.of(3)))
            .setTransparencyState(RenderType.TRANSLUCENT_TRANSPARENCY)
            .setCullState(RenderType.NO_CULL)
            .setDepthTestState(RenderType.NO_DEPTH_TEST)
            .setWriteMaskState(RenderType.COLOR_WRITE)
            .createCompositeState(false));
    private static final int PANEL_W = 500;
    private static final int PANEL_H = 286;
    /**
     * Right edge of the preview area, measured from panelX; the controls column starts at x offset
     * 382, to the right of it.
     */
    private static final int VIEW_W = 365;
    /**
     * Index order here is the direction index used everywhere: values[i], menu data slot i + 2 and
     * the packet's direction field.
     */
    private static final String[] KEYS = {"left", "right", "up", "down", "back"};
    private final MachineHouseScreen parent;
    private final EditBox[] values = new EditBox[5];
    private int panelX;
    private int panelY;
    /**
     * Starting view angles in degrees; mouseDragged keeps pitch within ±75 and mouseScrolled keeps
     * zoom within 0.35–3.0.
     */
    private float yaw = -35.0F;
    private float pitch = 25.0F;
    private float zoom = 1.0F;
    private boolean dragging;
    /**
     * -1 means no − or + button is held; heldAmount is the step (±1) and heldTicks counts ticks
     * since the press.
     */
    private int heldDirection = -1;
    private int heldAmount;
    private int heldTicks;

    public CartographyAreaScreen(MachineHouseScreen parent) {
        super(Component.translatable("screen.oblelix.multi_house.area"));
        this.parent = parent;
    }

    private MachineHouseMenu menu() { return parent.getMenu(); }

    @Override
    protected void init() {
        // Centres the panel; on a window narrower than 500 pixels panelX goes negative and the
        // panel overhangs both sides.
        panelX = (width - PANEL_W) / 2;
        panelY = (height - PANEL_H) / 2;

        for (int i = 0; i < 5; i++) {
            int direction = i;
            // Rows sit 40 pixels apart; widgets are placed at y + 13, i.e. panelY + 57 + i * 40,
            // which is the band mouseClicked hit-tests for held buttons.
            int y = panelY + 44 + i * 40;

            addRenderableWidget(Button.builder(Component.literal("−"), b -> adjust(direction, -1))
                .bounds(panelX + 382, y + 13, 20, 18).build());
            EditBox box = new EditBox(font, panelX + 404, y + 13, 48, 18, Component.empty());
            // Digits only, so '-' can never be typed; an empty box is allowed and parse then falls
            // back to the menu value.
            box.setFilter(text -> text.matches("[0-9]*"));
            // Nine digits at most (999999999) always fit in an int, so Integer.parseInt never
            // overflows on typed text.
            box.setMaxLength(9);
            box.setValue(Integer.toString(menu().getData(direction + 2)));
            values[i] = addRenderableWidget(box);
            addRenderableWidget(Button.builder(Component.literal("+"), b -> adjust(direction, 1))
                .bounds(panelX + 454, y + 13, 20, 18).build());
        }
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose())
            .bounds(panelX + 395, panelY + 252, 70, 20).build());
    }

    /**
     * Commits the typed text first so the step applies to an already normalized value, then floors
     * at zero. Example: box "0" with amount -1 gives max(0, -1) = 0. Each call sends two rounds of
     * five packets, one from commit and one from the step.
     */
    private void adjust(int direction, int amount) {
        commit(direction);
        int value = Math.max(0, parse(values[direction].getValue(), menu().getData(direction + 2)) + amount);
        applyNormalizedRanges(direction, value);
        HouseButtonSounds.playClick(minecraft);
    }

    private void commit(int direction) {
        int value = parse(values[direction].getValue(), menu().getData(direction + 2));
        applyNormalizedRanges(direction, value);
    }

    /**
     * Negative results become 0, and text that fails to parse (including the empty string) yields
     * the fallback, also floored at 0; e.g. "" with fallback 7 returns 7.
     */
    private static int parse(String text, int fallback) {
        try {
            return Math.max(0, Integer.parseInt(text));
        } catch (NumberFormatException ignored) {
            return Math.max(0, fallback);
        }
    }

    /**
     * The container id lets the server match the packet to the menu this screen belongs to.
     */
    private void send(int direction, int value) {
        PacketDistributor.sendToServer(
            new CartographyHouseSettingsPacket(menu().containerId, direction, value));
    }

    /**
     * Builds all five values from the changed one plus the other boxes (falling back to menu
     * data), lets the mode adjust the array in place given which direction changed and the level
     * height (384 when no level is loaded), then rewrites every box and sends every direction,
     * even unchanged ones.
     */
    private void applyNormalizedRanges(int changedDirection, int changedValue) {
        int[] normalized = new int[5];
        for (int i = 0; i < normalized.length; i++) {
            normalized[i] = i == changedDirection
                ? Math.max(0, changedValue)
                : parse(values[i].getValue(), menu().getData(i + 2));
        }
        currentMode().normalizeRanges(normalized, changedDirection,
            minecraft != null && minecraft.level != null ? minecraft.level.getHeight() : 384);
        for (int i = 0; i < normalized.length; i++) {
            values[i].setValue(Integer.toString(normalized[i]));
            send(i, normalized[i]);
        }
    }

    private MultiHouseMode currentMode() {
        return MultiHouseMode.fromOrdinal(menu().getData(7));
    }

    @Override
    public void tick() {
        super.tick();
        // Auto-repeat: heldTicks only advances while a button is held; the first repeat fires at
        // tick 8 and then every second tick (8, 10, 12 …). The button's own press supplies the
        // initial step.
        if (heldDirection >= 0 && ++heldTicks >= 8 && (heldTicks - 8) % 2 == 0) {
            adjust(heldDirection, heldAmount);
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0xB0101418);
        g.fill(panelX, panelY, panelX + PANEL_W, panelY + PANEL_H, 0xFF26312B);
        g.fill(panelX + 3, panelY + 3, panelX + PANEL_W - 3, panelY + PANEL_H - 3, 0xFFD6DDD8);
        // Panel: translucent full-screen dim, a dark border, then a light fill inset by 3 pixels.
        g.drawCenteredString(font, title, panelX + PANEL_W / 2, panelY + 14, 0x20352A);

        // Backdrop for the 3D preview; its bounds match the scissor rectangle computed in
        // renderWorldPreview (right edge panelX + VIEW_W, bottom panelY + 272).
        g.fill(panelX + 12, panelY + 32, panelX + VIEW_W, panelY + PANEL_H - 14, 0xFF162019);
        renderWorldPreview(g);

        MultiHouseMode mode = currentMode();
        g.drawString(font, Component.translatable(mode.translationKey()),
            panelX + 382, panelY + 30, 0x304038, false);
        for (int i = 0; i < 5; i++) {
            g.drawString(font,
                Component.translatable("gui.oblelix.multi_house.direction." + KEYS[i]),
                panelX + 382, panelY + 44 + i * 40, 0x304038, false);
        }

        // Widgets are drawn by hand after the custom panel instead of via super.render, so they
        // stay on top of it.
        for (var renderable : renderables) renderable.render(g, mouseX, mouseY, partialTick);
    }

    private void renderWorldPreview(GuiGraphics g) {
        if (minecraft == null || minecraft.level == null) return;
        BlockPos house = menu().getBlockPos();
        BlockState houseState = minecraft.level.getBlockState(house);
        // Falls back to SOUTH when the block at the house position has no FACING property.
        Direction front = houseState.hasProperty(MachineHouseBlock.FACING)
            ? houseState.getValue(MachineHouseBlock.FACING) : Direction.SOUTH;
        Direction right = front.getClockWise();
        // The box starts at the block directly behind the house. Example: house at (0,64,0) facing
        // south, right is west, anchor (0,64,-1); with l=2, r=1, u=2, d=1, back=3 the corners
        // become (2,63,-4) and (-1,66,-1), giving x -1..2, y 63..66, z -4..-1 and sx = sy = sz =
        // 4.
        BlockPos anchor = house.relative(front.getOpposite());
        int l = current(0), r = current(1), u = current(2), d = current(3), back = current(4);
        BlockPos minCorner = anchor.relative(right.getOpposite(), l).below(d).relative(front.getOpposite(), back);
        BlockPos maxCorner = anchor.relative(right, r).above(u);
        int minX = Math.min(minCorner.getX(), maxCorner.getX()), minY = Math.min(minCorner.getY(), maxCorner.getY()),
            minZ = Math.min(minCorner.getZ(), maxCorner.getZ());
        int maxX = Math.max(minCorner.getX(), maxCorner.getX()), maxY = Math.max(minCorner.getY(), maxCorner.getY()),
            maxZ = Math.max(minCorner.getZ(), maxCorner.getZ());
        int sx = maxX - minX + 1, sy = maxY - minY + 1, sz = maxZ - minZ + 1;

        int left = panelX + 12, top = panelY + 32, viewWidth = VIEW_W - 12, viewHeight = PANEL_H - 46;
        // Pending 2D geometry is flushed first so the scissor, depth and lighting changes below do
        // not affect it.
        g.flush();
        g.enableScissor(left, top, left + viewWidth, top + viewHeight);
        RenderSystem.enableDepthTest();
        Lighting.setupFor3DItems();

        PoseStack pose = g.pose();
        pose.pushPose();
        float largest = Math.max(sy, Math.max(sx, sz));
        // Fits the largest side into roughly 150 pixels, clamped to 1–24 pixels per block: largest
        // 4 gives 37.5, clamped to 24; 50 gives 3; 200 gives 0.75, raised to 1. Zoom multiplies
        // afterwards.
        float scale = Mth.clamp(150.0F / Math.max(3.0F, largest), 1.0F, 24.0F) * zoom;
        // z = 300 lifts the model in front of the panel layers; the negative Y scale below makes
        // world up point up on screen.
        pose.translate(left + viewWidth / 2.0F, top + viewHeight / 2.0F + 18.0F, 300.0F);
        pose.scale(scale, -scale, scale);
        pose.mulPose(Axis.XP.rotationDegrees(pitch));
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
        // Moves the box centre to the origin so rotation pivots around it; the +1 accounts for
        // blocks filling [min, max + 1).
        pose.translate(-(minX + maxX + 1) / 2.0F, -(minY + maxY + 1) / 2.0F, -(minZ + maxZ + 1) / 2.0F);

        long volume = (long) sx * sy * sz;
        // Detail level by volume (long avoids int overflow): up to 4096 (16³) shows all blocks
        // plus a faded two-block ring around the box; up to 32768 (32³) shows only the box's
        // visible surface; larger shows just the outline and a warning.
        int lod = volume <= 4_096L ? 0 : (volume <= 32_768L ? 1 : 2);

        if (lod == 0) {
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 0.22F);
            for (BlockPos pos : BlockPos.betweenClosed(minX - 2, minY - 2, minZ - 2, maxX + 2, maxY + 2, maxZ + 2)) {
                boolean inside = pos.getX() >= minX && pos.getX() <= maxX
                    && pos.getY() >= minY && pos.getY() <= maxY
                    && pos.getZ() >= minZ && pos.getZ() <= maxZ;
                BlockState state = minecraft.level.getBlockState(pos);
                // Skips positions inside the box, which the next pass draws opaque, and empty air;
                // && binds tighter, so this reads inside || (air && no fluid).
                if (inside || state.isAir() && state.getFluidState().isEmpty()) continue;
                pose.pushPose();
                pose.translate(pos.getX(), pos.getY(), pos.getZ());
                renderWorldBlock(g, pose, pos, state, 72);
                pose.popPose();
            }
            // Flushed while the 0.22 shader colour is still set, because that colour applies when
            // the buffers are drawn, not when vertices are added.
            g.flush();
        }

        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        if (lod < 2) {
            for (BlockPos pos : BlockPos.betweenClosed(minX, minY, minZ, maxX, maxY, maxZ)) {
                BlockState state = minecraft.level.getBlockState(pos);
                if (state.isAir() && state.getFluidState().isEmpty()) continue;
                // At level 1 only blocks on a box face or next to empty air are drawn, skipping
                // the hidden interior.
                if (lod == 1 && !isSelectionSurface(pos, minX, minY, minZ, maxX, maxY, maxZ)) continue;
                pose.pushPose();
                pose.translate(pos.getX(), pos.getY(), pos.getZ());
                renderWorldBlock(g, pose, pos, state, 180);
                pose.popPose();
            }
        }

        var buffers = g.bufferSource();
        // Local to the pose, which is in world block coordinates, so the outline encloses whole
        // blocks.
        AABB localBox = new AABB(minX, minY, minZ, maxX + 1, maxY + 1, maxZ + 1);
        RenderSystem.disableDepthTest();
        LevelRenderer.renderLineBox(pose, buffers.getBuffer(AREA_LINES), localBox, 0.02F, 0.55F, 0.08F, 1.0F);
        g.flush();
        pose.popPose();

        // Restores flat GUI lighting and depth state before removing the scissor so later widget
        // drawing is unaffected.
        Lighting.setupForFlatItems();
        RenderSystem.disableDepthTest();
        g.disableScissor();

        if (lod == 2) {
            int centerX = left + viewWidth / 2;
            int centerY = top + viewHeight / 2 - 12;
            g.drawCenteredString(font, Component.translatable("gui.oblelix.multi_house.lod_too_large.line1"),
                centerX, centerY, 0xFF5555);
            g.drawCenteredString(font, Component.translatable("gui.oblelix.multi_house.lod_too_large.line2"),
                centerX, centerY + 12, 0xFF5555);
            g.drawCenteredString(font, Component.translatable("gui.oblelix.multi_house.lod_too_large.line3"),
                centerX, centerY + 24, 0xFF5555);
        }
    }

    /**
     * True for any position on one of the six faces of the box, or for an interior position with
     * an empty (air, no fluid) neighbour in any of the six directions.
     */
    private boolean isSelectionSurface(BlockPos pos, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        if (pos.getX() == minX || pos.getX() == maxX || pos.getY() == minY || pos.getY() == maxY
            || pos.getZ() == minZ || pos.getZ() == maxZ) return true;
        for (Direction direction : Direction.values()) {
            BlockState neighbor = minecraft.level.getBlockState(pos.relative(direction));
            if (neighbor.isAir() && neighbor.getFluidState().isEmpty()) return true;
        }
        return false;
    }

    /**
     * Waterlogged blocks go through both branches, drawing the model and then the fluid. Block
     * models are tesselated with the position as seed so random variants match the world; animated
     * block-entity shapes are drawn by their renderer at full brightness and skipped when no block
     * entity exists.
     */
    private void renderWorldBlock(GuiGraphics g, PoseStack pose, BlockPos pos, BlockState state, int fluidAlpha) {
        BlockAndTintGetter previewLevel = new FullBrightLevel(minecraft.level);
        if (!state.isAir()) {
            if (state.getRenderShape() == RenderShape.ENTITYBLOCK_ANIMATED) {
                BlockEntity blockEntity = minecraft.level.getBlockEntity(pos);
                if (blockEntity != null) {
                    minecraft.getBlockEntityRenderDispatcher().renderItem(
                        blockEntity, pose, g.bufferSource(), LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
                }
            } else {
                var consumer = new FullBrightVertexConsumer(g.bufferSource().getBuffer(Sheets.translucentCullBlockSheet()));
                minecraft.getBlockRenderer().getModelRenderer().tesselateBlock(
                    previewLevel, minecraft.getBlockRenderer().getBlockModel(state), state, pos,
                    pose, consumer, false, RandomSource.create(state.getSeed(pos)),
                    state.getSeed(pos), OverlayTexture.NO_OVERLAY);
            }
        }
        FluidState fluid = state.getFluidState();
        if (!fluid.isEmpty()) {
            var consumer = new TransformVertexConsumer(
                g.bufferSource().getBuffer(RenderType.translucent()), pose.last().pose(), pos, fluidAlpha / 255.0F);
            minecraft.getBlockRenderer().renderLiquid(pos, previewLevel, consumer, state, fluid);
        }
    }

    /**
     * World view that passes block, fluid, tint and height queries through but reports shade 1.0
     * and brightness 15 for every light layer, so the preview is evenly lit regardless of time or
     * caves.
     */
    private record FullBrightLevel(BlockAndTintGetter delegate) implements BlockAndTintGetter {
        @Override @Nullable public BlockEntity getBlockEntity(BlockPos pos) { return delegate.getBlockEntity(pos); }
        @Override public BlockState getBlockState(BlockPos pos) { return delegate.getBlockState(pos); }
        @Override public FluidState getFluidState(BlockPos pos) { return delegate.getFluidState(pos); }
        @Override public float getShade(Direction direction, boolean shade) { return 1.0F; }
        @Override public LevelLightEngine getLightEngine() { return delegate.getLightEngine(); }
        @Override public int getBlockTint(BlockPos pos, ColorResolver resolver) {
            return delegate.getBlockTint(pos, resolver);
        }
        @Override public int getHeight() { return delegate.getHeight(); }
        @Override public int getMinBuildHeight() { return delegate.getMinBuildHeight(); }
        @Override public int getBrightness(LightLayer layer, BlockPos pos) { return 15; }
    }

    /**
     * The liquid renderer writes vertices relative to the 16-block section rather than through the
     * pose; subtracting each coordinate's low four bits (x & 15) turns them into offsets from pos,
     * then the pose matrix, which already includes the translation to pos, is applied. Example: x
     * = -3 gives base 13.
     */
    private static final class TransformVertexConsumer implements VertexConsumer {
        private final VertexConsumer delegate;
        private final Matrix4f matrix;
        private final float baseX;
        private final float baseY;
        private final float baseZ;
        private final float alpha;

        private TransformVertexConsumer(VertexConsumer delegate, Matrix4f matrix, BlockPos pos, float alpha) {
            this.delegate = delegate;
            // The matrix is copied, so popping or changing the pose afterwards cannot move these
            // vertices.
            this.matrix = new Matrix4f(matrix);
            this.alpha = alpha;
            this.baseX = pos.getX() & 15;
            this.baseY = pos.getY() & 15;
            this.baseZ = pos.getZ() & 15;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            Vector4f transformed = matrix.transform(new Vector4f(x - baseX, y - baseY, z - baseZ, 1.0F));
            delegate.addVertex(transformed.x, transformed.y, transformed.z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            // Scales the fluid's alpha by fluidAlpha / 255; e.g. a = 255 with fluidAlpha 72 gives
            // round(255 × 0.282…) = 72.
            delegate.setColor(r, g, b, Math.round(a * alpha));
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            delegate.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            delegate.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            // Forces the lightmap coordinates to 240, the maximum for both block and sky light,
            // regardless of what the renderer computed.
            delegate.setUv2(240, 240);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            delegate.setNormal(x, y, z);
            return this;
        }
    }

    /**
     * Passes every vertex attribute through except the lightmap coordinates, which are forced to
     * 240, 240 for full brightness.
     */
    private static final class FullBrightVertexConsumer implements VertexConsumer {
        private final VertexConsumer delegate;

        private FullBrightVertexConsumer(VertexConsumer delegate) { this.delegate = delegate; }

        @Override public VertexConsumer addVertex(float x, float y, float z) {
            delegate.addVertex(x, y, z); return this;
        }
        @Override public VertexConsumer setColor(int r, int g, int b, int a) {
            delegate.setColor(r, g, b, a); return this;
        }
        @Override public VertexConsumer setUv(float u, float v) { delegate.setUv(u, v); return this; }
        @Override public VertexConsumer setUv1(int u, int v) { delegate.setUv1(u, v); return this; }
        @Override public VertexConsumer setUv2(int u, int v) { delegate.setUv2(240, 240); return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) {
            delegate.setNormal(x, y, z); return this;
        }
    }

    /**
     * Reads the box text directly, so the preview follows typing before anything is committed or
     * sent.
     */
    private int current(int index) {
        return parse(values[index].getValue(), menu().getData(index + 2));
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (int i = 0; i < values.length; i++) {
            // Clicking anywhere outside a focused edit box commits its value.
            if (values[i].isFocused() && !values[i].isMouseOver(mouseX, mouseY)) commit(i);
        }
        if (button == 0) {
            for (int i = 0; i < 5; i++) {
                // Same rows as the buttons built in init (y + 13 = 57 + i * 40); the x ranges
                // cover the − button (382–402) and the + button (454–474).
                int y = panelY + 57 + i * 40;
                if (mouseY >= y && mouseY < y + 18) {
                    if (mouseX >= panelX + 382 && mouseX < panelX + 402) {
                        heldDirection = i; heldAmount = -1; heldTicks = 0;
                    } else if (mouseX >= panelX + 454 && mouseX < panelX + 474) {
                        heldDirection = i; heldAmount = 1; heldTicks = 0;
                    }
                }
            }
            // A press inside the preview area starts a rotation drag; returning true keeps the
            // click from reaching other handlers.
            if (mouseX >= panelX + 12 && mouseX < panelX + VIEW_W
                && mouseY >= panelY + 32 && mouseY < panelY + PANEL_H - 14) {
                dragging = true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button) || dragging;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        // Only drags that began in the preview rotate it: 0.7 degrees per pixel, with pitch kept
        // within ±75 so the view cannot flip over.
        if (!dragging) return super.mouseDragged(mouseX, mouseY, button, dx, dy);
        yaw += (float) dx * 0.7F;
        pitch = Mth.clamp(pitch + (float) dy * 0.7F, -75.0F, 75.0F);
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Any button release ends both the drag and the held-button repeat.
        dragging = false;
        heldDirection = -1;
        heldTicks = 0;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double dx, double dy) {
        // 0.1 zoom per scroll notch, held within 0.35–3.0; the event is always consumed.
        zoom = Mth.clamp(zoom + (float) dy * 0.1F, 0.35F, 3.0F);
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Enter commits and unfocuses only the first focused box; otherwise keys take the default
        // handling.
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            for (int i = 0; i < values.length; i++) {
                if (values[i].isFocused()) {
                    commit(i);
                    values[i].setFocused(false);
                    return true;
                }
            }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        // Commits all five boxes (each commit sends five packets), then switches back to the
        // parent screen instead of closing, so its menu stays open.
        for (int i = 0; i < values.length; i++) commit(i);
        minecraft.setScreen(parent);
    }
}
