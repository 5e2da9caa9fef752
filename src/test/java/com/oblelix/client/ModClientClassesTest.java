package com.oblelix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.oblelix.TestWorld;
import com.oblelix.blockentity.MovingHouseBlockEntity;
import com.oblelix.client.renderer.CartographyHouseBlockEntityRenderer;
import com.oblelix.client.renderer.CompactBlockBlockEntityRenderer;
import com.oblelix.client.renderer.DismantlingHouseBlockEntityRenderer;
import com.oblelix.client.renderer.FishingHouseBlockEntityRenderer;
import com.oblelix.client.renderer.MachineHouseBlockEntityRenderer;
import com.oblelix.client.renderer.MovingHouseBlockEntityRenderer;
import com.oblelix.client.renderer.ShulkerHouseBlockEntityRenderer;
import com.oblelix.client.screen.CompactBoxScreen;
import com.oblelix.client.screen.HouseChestScreen;
import com.oblelix.client.screen.HouseLinkerScreen;
import com.oblelix.client.screen.MachineHouseScreen;
import com.oblelix.client.screen.ObleLixScreen;
import com.oblelix.item.HouseLinkerItem;
import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.registry.ModBlocks;
import com.oblelix.registry.ModItems;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

import org.junit.jupiter.api.Test;

import standin.Host;

class ModClientClassesTest {
    private static AbstractContainerScreen<?> openedScreen(Host host) {
        host.tick(1);
        Minecraft minecraft = Minecraft.getInstance();
        assertInstanceOf(AbstractContainerScreen.class, minecraft.screen);
        minecraft.renderScreen(new GuiGraphics(minecraft), 10, 10, 0.0F);
        return (AbstractContainerScreen<?>) minecraft.screen;
    }

    /** Clicks the player's inventory slot 20 (holding sticks) on the open screen: the server menu picks it up. */
    private static void clickReachesServer(Host host, AbstractContainerScreen<?> screen) {
        Slot slot = screen.getMenu().slots.stream()
                .filter(s -> s.container == Minecraft.getInstance().player.getInventory() && s.getContainerSlot() == 20)
                .findFirst().orElseThrow();
        Minecraft.getInstance().mouseClicked(screen.getGuiLeft() + slot.x + 8, screen.getGuiTop() + slot.y + 8, 0);
        assertEquals(Items.STICK, host.player().containerMenu.getCarried().getItem(), screen.getClass().getSimpleName());
        Minecraft.getInstance().mouseClicked(screen.getGuiLeft() + slot.x + 8, screen.getGuiTop() + slot.y + 8, 0);
        assertTrue(host.player().containerMenu.getCarried().isEmpty());
    }

    @Test
    void hostBindsAScreenToEveryMenuAndRendersEveryPlacedBlockEntity() {
        Host host = TestWorld.host();
        BuiltInRegistries.MENU.keySet().stream().filter(id -> id.getNamespace().equals("oblelix"))
                .forEach(id -> assertTrue(RegisterMenuScreensEvent.isBound(BuiltInRegistries.MENU.get(id)), id.toString()));
        BuiltInRegistries.ENTITY_TYPE.keySet().stream().filter(id -> id.getNamespace().equals("oblelix"))
                .forEach(id -> assertNotNull(EntityRenderers.getProvider(BuiltInRegistries.ENTITY_TYPE.get(id))
                        .create(Minecraft.getInstance().getEntityRenderDispatcher().context()), id.toString()));
        Minecraft minecraft = Minecraft.getInstance();
        Set<Class<?>> drawn = new HashSet<>();
        for (Block block : BuiltInRegistries.BLOCK.stream().filter(b -> BuiltInRegistries.BLOCK.getKey(b).getNamespace().equals("oblelix")).toList()) {
            BlockPos pos = TestWorld.freshPos();
            host.level().setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
            host.tick(1);
            BlockEntity blockEntity = minecraft.level.getBlockEntity(pos);
            if (blockEntity == null || BlockEntityRenderers.getProvider(blockEntity.getType()) == null) continue;
            drawn.add(minecraft.getBlockEntityRenderDispatcher().getRenderer(blockEntity).getClass());
            minecraft.getBlockEntityRenderDispatcher().render(blockEntity, 0.0F, new PoseStack(), new MultiBufferSource.BufferSource());
        }
        assertTrue(drawn.containsAll(List.of(MachineHouseBlockEntityRenderer.class, CartographyHouseBlockEntityRenderer.class,
                CompactBlockBlockEntityRenderer.class, DismantlingHouseBlockEntityRenderer.class, FishingHouseBlockEntityRenderer.class,
                MovingHouseBlockEntityRenderer.class, ShulkerHouseBlockEntityRenderer.class)), drawn.toString());
    }

    @Test
    void eachNewScreenOpensOnItsMenuFromTheServerAndItsClicksReachIt() {
        Host host = TestWorld.host();
        ServerPlayer player = host.player();
        player.getInventory().setItem(20, new ItemStack(Items.STICK, 5));

        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.COMPACT_BOX.get()));
        ModItems.COMPACT_BOX.get().use(host.level(), player, InteractionHand.MAIN_HAND);
        clickReachesServer(host, assertInstanceOf(CompactBoxScreen.class, openedScreen(host)));

        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.VILLAGER_HOUSE.get()));
        player.setShiftKeyDown(true);
        ModItems.VILLAGER_HOUSE.get().use(host.level(), player, InteractionHand.MAIN_HAND);
        player.setShiftKeyDown(false);
        clickReachesServer(host, assertInstanceOf(ObleLixScreen.class, openedScreen(host)));

        BlockPos chest = TestWorld.freshPos();
        TestWorld.place(chest, ModBlocks.OAK_HOUSE.get());
        player.openMenu((MenuProvider) host.level().getBlockEntity(chest), buffer -> buffer.writeBlockPos(chest));
        clickReachesServer(host, assertInstanceOf(HouseChestScreen.class, openedScreen(host)));

        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.getInventory().setItem(3, new ItemStack(ModItems.HOUSE_LINKER.get()));
        HouseLinkerItem.openMenu(player, 3);
        clickReachesServer(host, assertInstanceOf(HouseLinkerScreen.class, openedScreen(host)));

        player.getInventory().setItem(3, ItemStack.EMPTY);
    }

    @Test
    void linkerOpenButtonOpensTheFirstStoredHouseAtTheServer() {
        Host host = TestWorld.host();
        ServerPlayer player = host.player();
        BlockPos house = TestWorld.freshPos();
        TestWorld.place(house, ModBlocks.FEEDING_HOUSE.get());
        player.getInventory().setItem(4, TestWorld.linker(house));
        HouseLinkerItem.openMenu(player, 4);
        AbstractContainerScreen<?> screen = openedScreen(host);
        Minecraft.getInstance().mouseClicked(screen.getGuiLeft() + 20, screen.getGuiTop() + 35, 0);
        host.tick(1);
        assertInstanceOf(MachineHouseMenu.class, player.containerMenu);
        assertInstanceOf(MachineHouseScreen.class, Minecraft.getInstance().screen);
        player.getInventory().setItem(4, ItemStack.EMPTY);
    }

    @Test
    void movingHouseOutlinesItsCaptureBox() {
        Host host = TestWorld.host();
        BlockPos pos = TestWorld.freshPos();
        MovingHouseBlockEntity server = TestWorld.place(pos, ModBlocks.MOVING_HOUSE.get());
        server.configureCapture(pos.offset(1, 0, 1), pos.offset(4, 3, 4));
        host.tick(1);
        Minecraft minecraft = Minecraft.getInstance();
        var house = (MovingHouseBlockEntity) minecraft.level.getBlockEntity(pos);
        assertTrue(house.isCaptureMode());
        var buffers = new MultiBufferSource.BufferSource();
        minecraft.getBlockEntityRenderDispatcher().render(house, 0.0F, new PoseStack(), buffers);
        // One box: 12 edges of two vertices.
        assertEquals(24, buffers.vertexCount(RenderType.lines()));
        assertTrue(minecraft.getBlockEntityRenderDispatcher().getRenderer(house).getRenderBoundingBox(house)
                .contains(pos.getX() + 4.5D, pos.getY() + 3.5D, pos.getZ() + 4.5D));
    }
}
