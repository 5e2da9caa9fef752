/*
 * Edits the per-face configuration of an ender house block entity reached through a
 * MachineHouseMenu, drawn as a rotatable 3D model of the block with the stored villager inside.
 * render paints the panel, the model with coloured overlays and resource icons on the selected
 * faces, the yaw and pitch sliders, and the resource and transfer buttons. Mouse input picks faces
 * by casting a ray through the same yaw and pitch rotation used to draw the model, drags or
 * scrolls the sliders, and cycles settings. Changes are written into the local block entity at
 * once and mirrored to the server with EnderHouseFaceConfigPacket. Selection is either
 * allFacesSelected or one selectedFace: each click path that sets one clears the other.
 */
package com.oblelix.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.oblelix.blockentity.AbstractMachineHouseBlockEntity;
import com.oblelix.blockentity.EnderHouseBlockEntity;
import com.oblelix.blockentity.OptionalCreateIntegration;
import com.oblelix.item.PackedVillagerItem;
import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.network.EnderHouseFaceConfigPacket;
import com.oblelix.registry.ModBlocks;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

public class EnderHouseConfigScreen extends Screen {
    private static final ResourceLocation LIST_BUTTON =
            ResourceLocation.fromNamespaceAndPath("oblelix", "textures/gui/list_button.png");

    /**
     * Colours are ARGB for fills and RGB for text; every position below is an offset from the
     * panel's top-left corner (left, top) that render and the mouse handlers each recompute from
     * the screen size.
     */
    private static final int PANEL_BG = 0xFF202832;
    private static final int PANEL_INNER = 0xFFCED4DA;
    private static final int FG = 0x303030;
    private static final int PANEL_WIDTH = 340;
    private static final int PANEL_HEIGHT = 220;
    /**
     * MODEL_X/MODEL_Y is the screen pivot the cube is centred on; pickFace measures clicks from
     * this same point, so moving it moves both drawing and picking.
     */
    private static final int MODEL_X = 105;
    private static final int MODEL_Y = 104;
    private static final int MODEL_SCALE = 70;
    /**
     * The model box also serves as the click area for face picking in mouseClicked.
     */
    private static final int MODEL_LEFT = 18;
    private static final int MODEL_TOP = 25;
    private static final int MODEL_RIGHT = 195;
    private static final int MODEL_BOTTOM = 174;
    /**
     * The all-faces button lies inside the model box, which is why mouseClicked tests it before
     * the model area.
     */
    private static final int ALL_FACES_BUTTON_OFFSET = 5;
    private static final int YAW_X = 20;
    private static final int YAW_Y = 190;
    private static final int YAW_WIDTH = 175;
    private static final int PITCH_X = 205;
    private static final int PITCH_Y = 35;
    private static final int PITCH_HEIGHT = 140;
    private static final int CONTROL_X = 226;
    private static final int CONTROL_WIDTH = 102;
    private static final int BUTTON_HEIGHT = 22;

    private final MachineHouseMenu menu;
    private final Inventory inventory;
    private final Component parentTitle;
    private Direction selectedFace;
    private boolean allFacesSelected;
    /**
     * Yaw stays within -180..180 and pitch within -60..60; the slider and scroll handlers clamp to
     * these ranges and the slider drawing maps them to handle positions.
     */
    private float yaw = -30.0F;
    private float pitch = 25.0F;
    /**
     * 0 = no drag, 1 = yaw slider, 2 = pitch slider; set on a left press over a slider and cleared
     * on any mouse release.
     */
    private int draggingSlider;

    public EnderHouseConfigScreen(MachineHouseMenu menu, Inventory inventory, Component parentTitle) {
        super(Component.translatable("screen.oblelix.ender_house_config"));
        this.menu = menu;
        this.inventory = inventory;
        this.parentTitle = parentTitle;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        // Integer division centres the 340x220 panel; the mouse handlers repeat this formula so
        // hit boxes line up with what is drawn.
        int left = (this.width - PANEL_WIDTH) / 2;
        int top = (this.height - PANEL_HEIGHT) / 2;
        graphics.fill(left, top, left + PANEL_WIDTH, top + PANEL_HEIGHT, PANEL_BG);
        graphics.fill(left + 3, top + 3, left + PANEL_WIDTH - 3, top + PANEL_HEIGHT - 3, PANEL_INNER);
        drawCenteredNoShadow(graphics, this.title, left + PANEL_WIDTH / 2, top + 8, FG);

        renderModelArea(graphics, left, top, partialTick, mouseX, mouseY);
        renderSliders(graphics, left, top);
        renderControls(graphics, left, top, mouseX, mouseY);
        renderBackButton(graphics, left, top, mouseX, mouseY);
    }

    private void renderModelArea(GuiGraphics graphics, int left, int top, float partialTick, int mouseX, int mouseY) {
        graphics.fill(left + MODEL_LEFT, top + MODEL_TOP, left + MODEL_RIGHT, top + MODEL_BOTTOM, 0xFF75808A);
        graphics.fill(left + MODEL_LEFT + 2, top + MODEL_TOP + 2, left + MODEL_RIGHT - 2, top + MODEL_BOTTOM - 2, 0xFF17212B);

        // Flushing first pushes the queued 2D fills out before depth testing is enabled for the 3D
        // block.
        graphics.flush();
        RenderSystem.enableDepthTest();
        graphics.pose().pushPose();
        // Z = 180 lifts the model in front of the flat GUI layers; the negative Y scale flips the
        // block's upward Y into the GUI's downward Y, so one block unit spans 70 pixels.
        graphics.pose().translate(left + MODEL_X, top + MODEL_Y, 180.0F);
        graphics.pose().scale(MODEL_SCALE, -MODEL_SCALE, MODEL_SCALE);
        // Pose calls apply to vertices in reverse order: a vertex is centred by the -0.5 shift,
        // turned by yaw about Y, then by pitch about X, then scaled. forwardRotate and
        // inverseRotate reproduce this order for visibility tests and picking.
        graphics.pose().mulPose(Axis.XP.rotationDegrees(pitch));
        graphics.pose().mulPose(Axis.YP.rotationDegrees(yaw));
        graphics.pose().translate(-0.5F, -0.5F, -0.5F);
        BlockState state = ModBlocks.ENDER_HOUSE.get().defaultBlockState();
        minecraft.getBlockRenderer().renderSingleBlock(state, graphics.pose(), graphics.bufferSource(), LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
        graphics.flush();
        // The villager, overlays and icons are drawn in the cube's own 0..1 space before popPose,
        // so they follow the same rotation.
        renderStoredVillager(graphics, partialTick);
        // Face overlays and icons need the block entity's face data, so nothing is drawn over the
        // faces when the container is another type.
        if (menu.getMachineContainer() instanceof EnderHouseBlockEntity ender) {
            if (allFacesSelected) {
                for (Direction face : Direction.values()) renderSelectedFaceOverlay(graphics, face, ender.getFaceTransfer(face));
            } else if (selectedFace != null) {
                renderSelectedFaceOverlay(graphics, selectedFace, ender.getFaceTransfer(selectedFace));
            }
            renderSelectedFaceIcons(graphics, ender);
        }
        graphics.pose().popPose();
        // Depth testing is switched off again after flushing, so the 2D button and label drawn
        // next are not hidden by the model's depth values.
        graphics.flush();
        RenderSystem.disableDepthTest();
        renderAllFacesButton(graphics, left, top, mouseX, mouseY);
        if (allFacesSelected || selectedFace != null) {
            Component selected = allFacesSelected ? Component.translatable("gui.oblelix.ender_config.face.all") : faceName(selectedFace);
            // The label sits at top + 157, inside the model box just above its lower edge.
            drawCenteredNoShadow(graphics, Component.translatable("gui.oblelix.ender_config.selected", selected), left + MODEL_X, top + 157, 0xFFFFFF);
        } else {
            drawCenteredNoShadow(graphics, Component.translatable("gui.oblelix.ender_config.choose_face"), left + MODEL_X, top + 157, 0xB8C7D6);
        }
    }

    private void renderAllFacesButton(GuiGraphics graphics, int left, int top, int mouseX, int mouseY) {
        int x = left + MODEL_LEFT + ALL_FACES_BUTTON_OFFSET;
        int y = top + MODEL_TOP + ALL_FACES_BUTTON_OFFSET;
        ListButtonSprites.blit(graphics, LIST_BUTTON, x, y, 36, 0);
        drawCenteredNoShadow(graphics, Component.translatable("gui.oblelix.ender_config.face.all_short"), x + 9, y + 5,
                allFacesSelected ? 0x20D840 : FG);
        // The hover frame doubles as the selected marker, so it stays drawn while all faces are
        // selected even without hover.
        if (allFacesSelected || inside18(mouseX, mouseY, x, y)) {
            ListButtonSprites.blitHoverFrame(graphics, LIST_BUTTON, x, y);
        }
    }

    private void renderStoredVillager(GuiGraphics graphics, float partialTick) {
        // Rendering needs a client level to build the display entity, and the slot must hold a
        // PackedVillagerItem; otherwise the cube is drawn empty.
        if (minecraft == null || minecraft.level == null) return;
        ItemStack stack = menu.getMachineContainer().getItem(AbstractMachineHouseBlockEntity.VILLAGER_SLOT);
        if (!(stack.getItem() instanceof PackedVillagerItem packed)) return;
        AbstractVillager villager = packed.createRenderEntity(minecraft.level, stack);
        if (villager == null) return;
        // Copying the player's tick count lets tick-driven animation advance while the screen is
        // open; without a player it stays at 0.
        villager.tickCount = minecraft.player == null ? 0 : minecraft.player.tickCount;
        villager.setYRot(0.0F);
        villager.setXRot(0.0F);
        // Both current and previous-tick rotations are zeroed so interpolating with partialTick
        // cannot swing the head or body between frames.
        villager.yHeadRot = 0.0F;
        villager.yHeadRotO = 0.0F;
        villager.yBodyRot = 0.0F;
        villager.yBodyRotO = 0.0F;
        graphics.pose().pushPose();
        // In cube units the villager stands at the horizontal centre, slightly above the floor and
        // towards the north side, scaled to 0.44 so it fits inside the block.
        graphics.pose().translate(0.5F, 0.10F, 0.35F);
        graphics.pose().scale(0.44F, 0.44F, 0.44F);
        var dispatcher = minecraft.getEntityRenderDispatcher();
        // Shadows are turned off only for this draw and restored right after, so later entity
        // rendering keeps its normal setting.
        dispatcher.setRenderShadow(false);
        com.mojang.blaze3d.systems.RenderSystem.runAsFancy(() ->
                dispatcher.render(villager, 0.0D, 0.0D, 0.0D, 0.0F, partialTick,
                        graphics.pose(), graphics.bufferSource(), LightTexture.FULL_BRIGHT));
        dispatcher.setRenderShadow(true);
        graphics.pose().popPose();
        graphics.flush();
    }

    private void renderSelectedFaceOverlay(GuiGraphics graphics, Direction face, int transfer) {
        // Each quad is pushed 0.012 outside its face so it does not z-fight with the block's own
        // texture.
        float p = 0.012F;
        float[][] quad = switch (face) {
            case NORTH -> new float[][]{{0,0,-p},{0,1,-p},{1,1,-p},{1,0,-p}};
            case SOUTH -> new float[][]{{1,0,1+p},{1,1,1+p},{0,1,1+p},{0,0,1+p}};
            case WEST -> new float[][]{{-p,0,1},{-p,1,1},{-p,1,0},{-p,0,0}};
            case EAST -> new float[][]{{1+p,0,0},{1+p,1,0},{1+p,1,1},{1+p,0,1}};
            case DOWN -> new float[][]{{0,-p,1},{0,-p,0},{1,-p,0},{1,-p,1}};
            case UP -> new float[][]{{0,1+p,0},{0,1+p,1},{1,1+p,1},{1,1+p,0}};
        };
        graphics.flush();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Culling is off so the quad shows whatever its winding is after rotation, and depth
        // writes are off so the translucent tint does not hide the icon drawn later in front of
        // it.
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        // transfer: 1 = output (red), 2 = both (purple), otherwise input (blue)
        int r = transfer == 1 ? 0xFF : transfer == 2 ? 0xAE : 0x30;
        int g = transfer == 1 ? 0x30 : transfer == 2 ? 0x3C : 0x84;
        int b = transfer == 1 ? 0x30 : transfer == 2 ? 0xFF : 0xFF;
        for (float[] point : quad) {
            // Alpha 118 of 255 keeps the block texture visible through the tint.
            buffer.addVertex(graphics.pose().last().pose(), point[0], point[1], point[2]).setColor(r, g, b, 118);
        }
        BufferUploader.drawWithShader(buffer.buildOrThrow());
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    private void renderSelectedFaceIcons(GuiGraphics graphics, EnderHouseBlockEntity ender) {
        // Icons are lit as flat items while they are drawn, and 3D item lighting is restored
        // afterwards.
        com.mojang.blaze3d.platform.Lighting.setupForFlatItems();
        if (allFacesSelected) {
            for (Direction face : Direction.values()) renderFaceIcon(graphics, face, ender.getFaceResource(face));
        } else if (selectedFace != null) {
            renderFaceIcon(graphics, selectedFace, ender.getFaceResource(selectedFace));
        }
        graphics.flush();
        com.mojang.blaze3d.platform.Lighting.setupFor3DItems();
    }

    private void renderFaceIcon(GuiGraphics graphics, Direction face, int resource) {
        ItemStack icon = resourceIcon(resource);
        if (icon.isEmpty()) return;
        // Skip faces that point away from the viewer
        Vec normal = forwardRotate(new Vec(face.getStepX(), face.getStepY(), face.getStepZ()));
        // The face normal is rotated into view space, where +Z points at the viewer (pickFace
        // starts its ray at +Z); requiring more than 0.02 also drops faces seen almost edge-on.
        if (normal.z <= 0.02D) return;
        graphics.pose().pushPose();
        switch (face) {
            case NORTH -> {
                // Icons sit 0.026 out from the face, beyond the 0.012 overlay, and each rotation
                // turns the item's flat plane to lie on that face.
                graphics.pose().translate(0.5F, 0.5F, -0.026F);
                graphics.pose().mulPose(Axis.YP.rotationDegrees(180.0F));
            }
            case SOUTH -> graphics.pose().translate(0.5F, 0.5F, 1.026F);
            case WEST -> {
                graphics.pose().translate(-0.026F, 0.5F, 0.5F);
                graphics.pose().mulPose(Axis.YP.rotationDegrees(-90.0F));
            }
            case EAST -> {
                graphics.pose().translate(1.026F, 0.5F, 0.5F);
                graphics.pose().mulPose(Axis.YP.rotationDegrees(90.0F));
            }
            case DOWN -> {
                graphics.pose().translate(0.5F, -0.026F, 0.5F);
                graphics.pose().mulPose(Axis.XP.rotationDegrees(90.0F));
            }
            case UP -> {
                graphics.pose().translate(0.5F, 1.026F, 0.5F);
                graphics.pose().mulPose(Axis.XP.rotationDegrees(-90.0F));
            }
        }
        // The 0.01 Z scale flattens the item model against the face while X and Y shrink it to
        // about a third of the face.
        graphics.pose().scale(0.34F, 0.34F, 0.01F);
        minecraft.getItemRenderer().renderStatic(icon, ItemDisplayContext.GUI, LightTexture.FULL_BRIGHT,
                OverlayTexture.NO_OVERLAY, graphics.pose(), graphics.bufferSource(), minecraft.level, face.ordinal());
        graphics.pose().popPose();
    }

    /**
     * Maps resource codes to icons: 1 item (chest), 2 fluid (bucket), 3 redstone, 4 rotation.
     * Rotation shows a Create cogwheel only when that mod is loaded and the item is registered;
     * every other code, including -1 for mixed, returns an empty stack, which callers skip.
     */
    private static ItemStack resourceIcon(int resource) {
        return switch (resource) {
            case 1 -> new ItemStack(Items.CHEST);
            case 2 -> new ItemStack(Items.BUCKET);
            case 3 -> new ItemStack(Items.REDSTONE);
            case 4 -> OptionalCreateIntegration.isCreateLoaded()
                    ? net.minecraft.core.registries.BuiltInRegistries.ITEM.getOptional(ResourceLocation.fromNamespaceAndPath("create", "cogwheel"))
                    .map(ItemStack::new).orElse(ItemStack.EMPTY)
                    : ItemStack.EMPTY;
            default -> ItemStack.EMPTY;
        };
    }

    private void drawCenteredNoShadow(GuiGraphics graphics, Component text, int centerX, int y, int color) {
        // The left edge is the centre minus half the text width, with integer division.
        graphics.drawString(this.font, text, centerX - this.font.width(text) / 2, y, color, false);
    }

    private void drawWordWrapNoShadow(GuiGraphics graphics, Component text, int x, int y, int width, int color) {
        int lineY = y;
        // Splits the text to the given pixel width and steps down one font line per wrapped row.
        for (FormattedCharSequence line : this.font.split(text, width)) {
            graphics.drawString(this.font, line, x, lineY, color, false);
            lineY += this.font.lineHeight;
        }
    }

    private void renderSliders(GuiGraphics graphics, int left, int top) {
        int yawLeft = left + YAW_X;
        int yawTop = top + YAW_Y;
        graphics.fill(yawLeft, yawTop + 6, yawLeft + YAW_WIDTH, yawTop + 9, 0xFF525C66);
        // Maps yaw -180..180 to 0..1 over YAW_WIDTH - 8 pixels of travel for the 8-pixel handle;
        // for yaw -30, (150 / 360) * 167 = 69.6, rounded to 70.
        float yawRatio = Math.max(0.0F, Math.min(1.0F, (yaw + 180.0F) / 360.0F));
        int handleX = yawLeft + Math.round(yawRatio * (YAW_WIDTH - 8));
        graphics.fill(handleX, yawTop + 2, handleX + 8, yawTop + 13, 0xFF7A39A8);
        graphics.drawString(this.font, Component.translatable("gui.oblelix.ender_config.rotate"), yawLeft, yawTop - 9, FG, false);

        int pitchLeft = left + PITCH_X;
        graphics.fill(pitchLeft + 5, top + PITCH_Y, pitchLeft + 8, top + PITCH_Y + PITCH_HEIGHT, 0xFF525C66);
        // Pitch -60 puts the handle at the top of the track and 60 at the bottom; for pitch 25,
        // (85 / 120) * 132 = 93.5, rounded to 94.
        int handleY = top + PITCH_Y + Math.round(((pitch + 60.0F) / 120.0F) * (PITCH_HEIGHT - 8));
        graphics.fill(pitchLeft + 1, handleY, pitchLeft + 12, handleY + 8, 0xFF7A39A8);
    }

    private void renderControls(GuiGraphics graphics, int left, int top, int mouseX, int mouseY) {
        int x = left + CONTROL_X;
        graphics.drawString(this.font, Component.translatable("gui.oblelix.ender_config.face_settings"), x, top + 32, FG, false);
        // The face settings need a selection and an ender house container; otherwise only the
        // wrapped hint is shown.
        if ((!allFacesSelected && selectedFace == null) || !(menu.getMachineContainer() instanceof EnderHouseBlockEntity ender)) {
            drawWordWrapNoShadow(graphics, Component.translatable("gui.oblelix.ender_config.hint"), x, top + 52, CONTROL_WIDTH, 0x505050);
            return;
        }
        graphics.drawString(this.font, allFacesSelected ? Component.translatable("gui.oblelix.ender_config.face.all") : faceName(selectedFace), x, top + 49, 0x64268A, false);
        // Either value is -1 when the selected faces disagree, which the buttons show as mixed.
        int resource = commonResource(ender);
        int transfer = commonTransfer(ender);
        // The button rows at top + 67 and top + 97 must match the hit tests in mouseClicked.
        renderResourceButton(graphics, x, top + 67, resource, inside(mouseX, mouseY, x, top + 67));
        renderTransferButton(graphics, x, top + 97, transfer, inside(mouseX, mouseY, x, top + 97));
    }

    private void renderResourceButton(GuiGraphics graphics, int x, int y, int resource, boolean hovered) {
        renderSettingButtonBackground(graphics, x, y, hovered);
        ItemStack icon = resourceIcon(resource);
        if (!icon.isEmpty()) graphics.renderItem(icon, x + 3, y + 3);
        // The label is centred 8 pixels right of the button's middle (51 is half of CONTROL_WIDTH)
        // to clear the 16-pixel item icon.
        drawCenteredNoShadow(graphics, resourceName(resource), x + 51 + 8, y + 7, FG);
    }

    private void renderTransferButton(GuiGraphics graphics, int x, int y, int transfer, boolean hovered) {
        renderSettingButtonBackground(graphics, x, y, hovered);
        // Swatch colours match the face overlay tints; -1 (mixed) or an unknown code shows grey.
        int color = switch (transfer) {
            case 0 -> 0xFF3084FF;
            case 1 -> 0xFFFF3030;
            case 2 -> 0xFFAE3CFF;
            default -> 0xFF777777;
        };
        graphics.fill(x + 3, y + 3, x + 21, y + 21, color);
        drawCenteredNoShadow(graphics, transferName(transfer), x + 51 + 8, y + 7, FG);
    }

    private void renderSettingButtonBackground(GuiGraphics graphics, int x, int y, boolean hovered) {
        graphics.fill(x, y, x + CONTROL_WIDTH, y + BUTTON_HEIGHT, hovered ? 0xFF8750AD : 0xFF5C6874);
        graphics.fill(x + 1, y + 1, x + CONTROL_WIDTH - 1, y + BUTTON_HEIGHT - 1, hovered ? 0xFFDCC1EE : 0xFFE4E7EA);
    }

    private void renderBackButton(GuiGraphics graphics, int left, int top, int mouseX, int mouseY) {
        // The back button is an 18x18 square 24 pixels in from the right edge, the same square
        // mouseClicked tests.
        int x = left + PANEL_WIDTH - 24;
        int y = top + 6;
        ListButtonSprites.blitIconButton(graphics, LIST_BUTTON, x, y, 0, 0);
        if (inside18(mouseX, mouseY, x, y)) {
            ListButtonSprites.blitHoverFrame(graphics, LIST_BUTTON, x, y);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left clicks are handled here; other buttons go straight to the base screen.
        if (button != 0) return super.mouseClicked(mouseX, mouseY, button);
        int left = (this.width - PANEL_WIDTH) / 2;
        int top = (this.height - PANEL_HEIGHT) / 2;
        // Order of tests matters: the all-faces button overlaps the model box, and a click
        // anywhere in the model box is consumed even when the ray misses the cube, leaving the
        // selection unchanged.
        if (inside18(mouseX, mouseY, left + PANEL_WIDTH - 24, top + 6)) {
            HouseButtonSounds.playClick(minecraft);
            returnToParent();
            return true;
        }
        int allFacesX = left + MODEL_LEFT + ALL_FACES_BUTTON_OFFSET;
        int allFacesY = top + MODEL_TOP + ALL_FACES_BUTTON_OFFSET;
        if (inside18(mouseX, mouseY, allFacesX, allFacesY)) {
            allFacesSelected = true;
            selectedFace = null;
            HouseButtonSounds.playClick(minecraft);
            return true;
        }
        if (inside(mouseX, mouseY, left + YAW_X, top + YAW_Y, YAW_WIDTH, 16)) {
            // Pressing on a slider jumps its value to the cursor and starts a drag that
            // mouseDragged continues.
            draggingSlider = 1;
            updateYaw(mouseX, left);
            return true;
        }
        if (inside(mouseX, mouseY, left + PITCH_X, top + PITCH_Y, 14, PITCH_HEIGHT)) {
            draggingSlider = 2;
            updatePitch(mouseY, top);
            return true;
        }
        if (inside(mouseX, mouseY, left + MODEL_LEFT, top + MODEL_TOP, MODEL_RIGHT - MODEL_LEFT, MODEL_BOTTOM - MODEL_TOP)) {
            // The click is passed relative to the model pivot in screen pixels.
            Direction picked = pickFace(mouseX - left - MODEL_X, mouseY - top - MODEL_Y);
            if (picked != null) {
                allFacesSelected = false;
                selectedFace = picked;
                HouseButtonSounds.playClick(minecraft);
            }
            return true;
        }
        if ((allFacesSelected || selectedFace != null) && menu.getMachineContainer() instanceof EnderHouseBlockEntity ender) {
            int controlX = left + CONTROL_X;
            if (inside(mouseX, mouseY, controlX, top + 67)) {
                int current = commonResource(ender);
                // A mixed resource resets every selected face to 0 (disabled) rather than cycling;
                // otherwise the resource steps through nextResource. apply then forces the
                // transfer that the new resource allows.
                apply(ender, current < 0 ? 0 : nextResource(current), normalizedCommonTransfer(ender));
                return true;
            }
            if (inside(mouseX, mouseY, controlX, top + 97)) {
                int resource = commonResource(ender);
                if (resource < 0) {
                    // Mixed resources keep each face's own resource and change only the transfer;
                    // setFaceConfiguration fits it to each face's resource, here and on the server.
                    int mixedNext = (normalizedCommonTransfer(ender) + 1) % 3;
                    for (Direction face : Direction.values()) {
                        int faceResource = ender.getFaceResource(face);
                        ender.setFaceConfiguration(face, faceResource, mixedNext);
                        // Each face gets its own packet carrying that face's resource, since a
                        // single all-faces packet would carry only one resource.
                        PacketDistributor.sendToServer(new EnderHouseFaceConfigPacket(menu.containerId, face.ordinal(), faceResource, mixedNext));
                    }
                    HouseButtonSounds.playClick(minecraft);
                    return true;
                }
                int current = normalizedCommonTransfer(ender);
                // rotation is always "both"; redstone toggles between input and output
                int next = resource == 4 ? 2 : resource == 3
                        ? (current == 0 ? 1 : 0) : (current + 1) % 3;
                // For item or fluid, the transfer cycles 0 → 1 → 2 → 0; for example, input (0)
                // becomes output (1).
                apply(ender, resource, next);
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        int left = (this.width - PANEL_WIDTH) / 2;
        int top = (this.height - PANEL_HEIGHT) / 2;
        // The drag keeps following the cursor even outside the slider, since only the press
        // position chose the slider.
        if (draggingSlider == 1) { updateYaw(mouseX, left); return true; }
        if (draggingSlider == 2) { updatePitch(mouseY, top); return true; }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Any button release ends the drag.
        draggingSlider = 0;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double delta) {
        int left = (this.width - PANEL_WIDTH) / 2;
        int top = (this.height - PANEL_HEIGHT) / 2;
        // The scroll areas are larger than the drawn tracks: the yaw area includes the label above
        // the track and a 6-pixel margin at each end.
        if (inside(mouseX, mouseY, left + YAW_X - 6, top + YAW_Y - 14, YAW_WIDTH + 12, 32)) {
            // Yaw is clamped, not wrapped, at ±180, 10 degrees per scroll step.
            yaw = (float) Math.max(-180.0D, Math.min(180.0D, yaw + delta * 10.0D));
            return true;
        }
        if (inside(mouseX, mouseY, left + PITCH_X - 8, top + PITCH_Y - 6, 30, PITCH_HEIGHT + 12)) {
            // Pitch is subtracted, so scrolling up moves the pitch handle up the track, 5 degrees
            // per step.
            pitch = (float) Math.max(-60.0D, Math.min(60.0D, pitch - delta * 5.0D));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, delta);
    }

    private void updateYaw(double mouseX, int left) {
        // Subtracting 4 centres the 8-pixel handle under the cursor: a cursor at yawLeft + 4 gives
        // -180, at yawLeft + 171 gives 180, and at yawLeft + 87.5 gives 0.
        double ratio = (mouseX - left - YAW_X - 4.0D) / (YAW_WIDTH - 8.0D);
        yaw = (float) (Math.max(0.0D, Math.min(1.0D, ratio)) * 360.0D - 180.0D);
    }

    private void updatePitch(double mouseY, int top) {
        // Same mapping as yaw over 132 pixels of travel: top + PITCH_Y + 4 gives -60 and top +
        // PITCH_Y + 136 gives 60.
        double ratio = (mouseY - top - PITCH_Y - 4.0D) / (PITCH_HEIGHT - 8.0D);
        pitch = (float) (Math.max(0.0D, Math.min(1.0D, ratio)) * 120.0D - 60.0D);
    }

    /**
     * Enforces the per-resource transfer rules before writing: redstone cannot be both and falls
     * back to input, and rotation is always both. Callers only reach the single-face branch with
     * selectedFace set, because the button handlers require a selection.
     */
    private void apply(EnderHouseBlockEntity ender, int resource, int transfer) {
        if (resource == 3 && transfer == 2) transfer = 0;
        if (resource == 4) transfer = 2;
        int index;
        if (allFacesSelected) {
            for (Direction face : Direction.values()) ender.setFaceConfiguration(face, resource, transfer);
            // 6 addresses every face at once
            index = 6;
        } else {
            ender.setFaceConfiguration(selectedFace, resource, transfer);
            index = selectedFace.ordinal();
        }
        // The local block entity is updated first so the next frame shows the change, and the
        // packet carries the same values to the server.
        PacketDistributor.sendToServer(new EnderHouseFaceConfigPacket(menu.containerId, index, resource, transfer));
        HouseButtonSounds.playClick(minecraft);
    }

    // Casts a ray from the screen into the rotated unit cube and returns the face it enters through
    private Direction pickFace(double screenX, double screenY) {
        // Pixels become cube units by dividing by the scale, Y is negated back to upward, and Z =
        // 2 starts the ray in front of the cube, beyond its 0.87 half-diagonal. The point is then
        // rotated back into the unrotated cube, which spans -0.5..0.5 on each axis.
        Vec origin = inverseRotate(new Vec(screenX / MODEL_SCALE, -screenY / MODEL_SCALE, 2.0D));
        Vec direction = inverseRotateDirection(new Vec(0.0D, 0.0D, -1.0D));
        double enter = Double.NEGATIVE_INFINITY;
        double exit = Double.POSITIVE_INFINITY;
        Direction enterFace = null;
        double[] o = {origin.x, origin.y, origin.z};
        double[] d = {direction.x, direction.y, direction.z};
        Direction[] min = {Direction.WEST, Direction.DOWN, Direction.NORTH};
        Direction[] max = {Direction.EAST, Direction.UP, Direction.SOUTH};
        for (int i = 0; i < 3; i++) {
            // A ray parallel to this axis's pair of planes can only hit if it already lies between
            // them.
            if (Math.abs(d[i]) < 1.0E-7D) {
                if (o[i] < -0.5D || o[i] > 0.5D) return null;
                continue;
            }
            double t1 = (-0.5D - o[i]) / d[i];
            double t2 = (0.5D - o[i]) / d[i];
            // Moving in +axis direction the ray first meets the min plane, otherwise the max
            // plane. Example: with yaw and pitch 0 and a click on the pivot, the ray from (0, 0,
            // 2) along -Z enters Z at t = 1.5 through SOUTH.
            Direction near = d[i] > 0.0D ? min[i] : max[i];
            if (t1 > t2) { double swap = t1; t1 = t2; t2 = swap; }
            // The entry face is the one on the axis whose entry comes latest, because the ray is
            // inside the cube only after crossing all three pairs of planes.
            if (t1 > enter) { enter = t1; enterFace = near; }
            exit = Math.min(exit, t2);
            if (enter > exit) return null;
        }
        // No face is returned when the ray's span inside the cube is empty or lies wholly behind
        // the origin.
        return exit < Math.max(enter, 0.0D) ? null : enterFace;
    }

    /**
     * Undoes forwardRotate by applying the opposite angles in reverse order: first -pitch about X,
     * then -yaw about Y.
     */
    private Vec inverseRotate(Vec vec) { return rotateY(rotateX(vec, -pitch), -yaw); }
    /**
     * Rotations have no translation, so directions transform the same way as points.
     */
    private Vec inverseRotateDirection(Vec vec) { return inverseRotate(vec); }
    private Vec forwardRotate(Vec vec) { return rotateX(rotateY(vec, yaw), pitch); }

    /**
     * Standard rotation matrix for a positive angle about X; rotateY below is the same about Y.
     */
    private static Vec rotateX(Vec v, float degrees) {
        double radians = Math.toRadians(degrees);
        double sin = Math.sin(radians), cos = Math.cos(radians);
        return new Vec(v.x, v.y * cos - v.z * sin, v.y * sin + v.z * cos);
    }

    private static Vec rotateY(Vec v, float degrees) {
        double radians = Math.toRadians(degrees);
        double sin = Math.sin(radians), cos = Math.cos(radians);
        return new Vec(v.x * cos + v.z * sin, v.y, -v.x * sin + v.z * cos);
    }

    private static Component faceName(Direction face) {
        return Component.translatable("gui.oblelix.ender_config.face." + face.getName());
    }

    private int commonResource(EnderHouseBlockEntity ender) { return commonValue(ender, 0); }
    private int commonTransfer(EnderHouseBlockEntity ender) { return commonValue(ender, 1); }
    /**
     * Treats mixed (-1) as input (0), so cycling from a mixed state starts at a defined value.
     */
    private int normalizedCommonTransfer(EnderHouseBlockEntity ender) {
        int transfer = commonTransfer(ender);
        return transfer < 0 ? 0 : transfer;
    }

    // Returns -1 when the selected faces disagree
    private int commonValue(EnderHouseBlockEntity ender, int kind) {
        // With one face selected the value is read directly. For all faces, DOWN's value is the
        // reference each face is compared to, and any mismatch returns -1.
        if (!allFacesSelected) return faceValue(ender, selectedFace, kind);
        int first = faceValue(ender, Direction.DOWN, kind);
        for (Direction face : Direction.values()) if (faceValue(ender, face, kind) != first) return -1;
        return first;
    }

    /**
     * kind 1 reads the transfer mode; any other kind reads the resource.
     */
    private static int faceValue(EnderHouseBlockEntity ender, Direction face, int kind) {
        return kind == 1 ? ender.getFaceTransfer(face) : ender.getFaceResource(face);
    }

    private static Component resourceName(int resource) {
        if (resource < 0) return Component.translatable("gui.oblelix.ender_config.mixed");
        String name = switch (resource) {
            case 1 -> "item";
            case 2 -> "fluid";
            case 3 -> "redstone";
            case 4 -> "rotation";
            // Code 0 and any unlisted code are named disabled.
            default -> "disabled";
        };
        return Component.translatable("gui.oblelix.ender_config.resource." + name);
    }

    private static int nextResource(int current) {
        int next = (current + 1) % 5;
        // Cycles 0 → 1 → 2 → 3 → 4 → 0, skipping rotation (4) when Create is not loaded, so
        // redstone (3) wraps straight to 0.
        if (next == 4 && !OptionalCreateIntegration.isCreateLoaded()) next = 0;
        return next;
    }

    private static Component transferName(int transfer) {
        if (transfer < 0) return Component.translatable("gui.oblelix.ender_config.mixed");
        String name = switch (transfer) {
            case 1 -> "output";
            case 2 -> "both";
            // Code 0 and any unlisted code are named input.
            default -> "input";
        };
        return Component.translatable("gui.oblelix.ender_config.transfer." + name);
    }

    /**
     * The four-argument form tests a setting button (CONTROL_WIDTH x BUTTON_HEIGHT); all hit boxes
     * include the left and top edges and exclude the right and bottom ones.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y) { return inside(mouseX, mouseY, x, y, CONTROL_WIDTH, BUTTON_HEIGHT); }
    private static boolean inside18(double mouseX, double mouseY, int x, int y) { return inside(mouseX, mouseY, x, y, 18, 18); }
    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    @Override
    public void tick() {
        // If the player's open container is no longer this menu, the screen closes outright
        // instead of returning to the parent, which would show a stale menu.
        if (minecraft != null && minecraft.player != null && minecraft.player.containerMenu != menu) {
            minecraft.setScreen(null);
        }
    }

    @Override
    public void onClose() {
        // Escape and other close requests go back to the parent house screen with the same menu
        // instead of closing, so the container stays open.
        returnToParent();
    }

    private void returnToParent() {
        if (minecraft != null) {
            minecraft.setScreen(new MachineHouseScreen(menu, inventory, parentTitle));
        }
    }

    @Override
    public boolean isPauseScreen() { return false; }

    /**
     * Minimal vector used by the picking and face-visibility math.
     */
    private record Vec(double x, double y, double z) {}
}
