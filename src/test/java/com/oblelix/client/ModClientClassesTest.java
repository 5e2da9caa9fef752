package com.oblelix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.oblelix.block.HousePaintVariant;
import com.oblelix.client.model.ConnectedHouseGeometry;
import com.oblelix.client.particle.BreezeWindParticle;
import com.oblelix.client.renderer.CartographyHouseBlockEntityRenderer;
import com.oblelix.client.renderer.CompactBlockBlockEntityRenderer;
import com.oblelix.client.renderer.DismantlingHouseBlockEntityRenderer;
import com.oblelix.client.renderer.FishingHouseBlockEntityRenderer;
import com.oblelix.client.renderer.MachineHouseBlockEntityRenderer;
import com.oblelix.client.renderer.MovingHouseBlockEntityRenderer;
import com.oblelix.client.renderer.ShulkerHouseBlockEntityRenderer;
import com.oblelix.blockentity.MovingHouseBlockEntity;
import com.oblelix.client.screen.CompactBoxScreen;
import com.oblelix.client.screen.HouseButtonSounds;
import com.oblelix.client.screen.HouseChestScreen;
import com.oblelix.client.screen.HouseLinkerNoSignalScreen;
import com.oblelix.client.screen.HouseLinkerScreen;
import com.oblelix.client.screen.MachineHouseScreen;
import com.oblelix.client.screen.ObleLixScreen;
import com.oblelix.enchantment.LinkagePlayerData;
import com.oblelix.item.CoordinateMemoryItem;
import com.oblelix.item.HouseLinkerItem;
import com.oblelix.item.RemoteHouseAccess;
import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.menu.ObleLixMenu;
import com.oblelix.registry.ModBlocks;
import com.oblelix.registry.ModEnchantments;
import com.oblelix.registry.ModItems;
import com.oblelix.registry.ModParticles;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.Test;

import standin.Host;

class ModClientClassesTest {
    private static final SpriteSet NO_SPRITES = new SpriteSet() {
        @Override
        public TextureAtlasSprite get(int age, int lifetime) {
            return null;
        }

        @Override
        public TextureAtlasSprite get(RandomSource random) {
            return null;
        }
    };

    private static Class<?> openedScreen(Host host) {
        host.tick(1);
        Minecraft minecraft = Minecraft.getInstance();
        assertNotNull(minecraft.screen);
        minecraft.renderScreen(new GuiGraphics(minecraft), 10, 10, 0.0F);
        return minecraft.screen.getClass();
    }

    @Test
    void eachNewScreenOpensOnItsMenuFromTheServer() {
        Host host = Host.start();
        var player = host.player();
        var level = host.level();

        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.COMPACT_BOX.get()));
        ModItems.COMPACT_BOX.get().use(level, player, InteractionHand.MAIN_HAND);
        assertEquals(CompactBoxScreen.class, openedScreen(host));

        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.VILLAGER_HOUSE.get()));
        player.openMenu(new SimpleMenuProvider((id, inventory, p) -> new ObleLixMenu(id, inventory, InteractionHand.MAIN_HAND),
                Component.literal("house")), buffer -> buffer.writeEnum(InteractionHand.MAIN_HAND));
        assertEquals(ObleLixScreen.class, openedScreen(host));

        BlockPos chest = new BlockPos(2, 64, 2);
        level.setBlock(chest, ModBlocks.OAK_HOUSE.get().defaultBlockState(), 3);
        player.openMenu((MenuProvider) level.getBlockEntity(chest), buffer -> buffer.writeBlockPos(chest));
        assertEquals(HouseChestScreen.class, openedScreen(host));

        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.getInventory().setItem(3, new ItemStack(ModItems.HOUSE_LINKER.get()));
        HouseLinkerItem.openMenu(player, 3);
        assertEquals(HouseLinkerScreen.class, openedScreen(host));

        // A linker with no stored house cannot reach anything: the no-signal screen opens.
        RemoteHouseAccess.open(player, 3, 0);
        assertEquals(HouseLinkerNoSignalScreen.class, openedScreen(host));
    }

    @Test
    void linkerOpenButtonOpensTheFirstStoredHouseAtTheServer() {
        Host host = Host.start();
        var player = host.player();
        var level = host.level();
        BlockPos house = new BlockPos(6, 64, 6);
        level.setBlock(house, ModBlocks.FEEDING_HOUSE.get().defaultBlockState(), 3);
        ItemStack memory = new ItemStack(ModItems.COORDINATE_MEMORY.get());
        CoordinateMemoryItem.tryUseOnHouse(memory, level, house, level.getBlockState(house), player);
        ItemStack linker = new ItemStack(ModItems.HOUSE_LINKER.get());
        List<ItemStack> memories = new ArrayList<>(HouseLinkerItem.getStoredMemories(linker));
        memories.set(0, memory);
        HouseLinkerItem.saveStoredMemories(linker, memories);
        player.getInventory().setItem(4, linker);
        HouseLinkerItem.openMenu(player, 4);
        host.tick(1);
        var screen = (HouseLinkerScreen) Minecraft.getInstance().screen;
        Minecraft.getInstance().mouseClicked(screen.getGuiLeft() + 20, screen.getGuiTop() + 35, 0);
        host.tick(2);
        // The button's packet reached the server, which opened the stored house remotely.
        assertInstanceOf(MachineHouseMenu.class, player.containerMenu);
        assertInstanceOf(MachineHouseScreen.class, Minecraft.getInstance().screen);
    }

    @Test
    void houseRenderersAreRegisteredAndDraw() {
        Host host = Host.start();
        Minecraft minecraft = Minecraft.getInstance();
        var buffers = new MultiBufferSource.BufferSource();
        Object[][] expected = {
                {ModBlocks.FISHING_HOUSE.get(), FishingHouseBlockEntityRenderer.class},
                {ModBlocks.MULTI_HOUSE.get(), CartographyHouseBlockEntityRenderer.class},
                {ModBlocks.DISMANTLING_HOUSE.get(), DismantlingHouseBlockEntityRenderer.class},
                {ModBlocks.MOVING_HOUSE.get(), MovingHouseBlockEntityRenderer.class},
                {ModBlocks.SHULKER_HOUSE.get(), ShulkerHouseBlockEntityRenderer.class},
                {ModBlocks.COMPACT_BLOCK.get(), CompactBlockBlockEntityRenderer.class},
                {ModBlocks.FEEDING_HOUSE.get(), MachineHouseBlockEntityRenderer.class},
        };
        int x = 20;
        for (Object[] row : expected) {
            BlockPos pos = new BlockPos(x, 64, 20);
            x += 2;
            host.level().setBlock(pos, ((Block) row[0]).defaultBlockState(), 3);
            host.tick(1);
            var blockEntity = minecraft.level.getBlockEntity(pos);
            assertNotNull(blockEntity, row[0].toString());
            assertEquals(row[1], minecraft.getBlockEntityRenderDispatcher().getRenderer(blockEntity).getClass());
            minecraft.getBlockEntityRenderDispatcher().render(blockEntity, 0.0F, new PoseStack(), buffers);
        }
    }

    @Test
    void movingHouseOutlinesItsCaptureBox() {
        Host host = Host.start();
        BlockPos pos = new BlockPos(50, 64, 50);
        host.level().setBlock(pos, ModBlocks.MOVING_HOUSE.get().defaultBlockState(), 3);
        ((MovingHouseBlockEntity) host.level().getBlockEntity(pos)).configureCapture(pos.offset(1, 0, 1), pos.offset(4, 3, 4));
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

    @Test
    void breezeWindExpiresAfterItsLifetime() {
        Host.start();
        Particle particle = new BreezeWindParticle.Provider(NO_SPRITES)
                .createParticle(ModParticles.BREEZE_WIND.get(), Minecraft.getInstance().level, 0.0D, 64.0D, 0.0D, 0.5D, 0.0D, 0.0D);
        for (int i = 0; i < 40 && particle.isAlive(); i++) {
            particle.tick();
        }
        assertFalse(particle.isAlive());
    }

    @Test
    void holdingTheLinkageKeySwitchesLinkageOnAtTheServer() {
        Host host = Host.start();
        var player = host.player();
        // With a slotless menu open the inventory would not reach the client, and the key only
        // counts with no screen open, so both sides are closed.
        player.closeContainer();
        Minecraft.getInstance().setScreen(null);
        ItemStack pickaxe = new ItemStack(Items.DIAMOND_PICKAXE);
        pickaxe.enchant(ModEnchantments.holder(host.level().registryAccess(), ModEnchantments.LINKAGE), 1);
        player.setItemInHand(InteractionHand.MAIN_HAND, pickaxe);
        host.tick(1);
        ModKeyMappings.LINKAGE_CONTROL.setDown(true);
        try {
            host.tick(2);
            assertTrue(LinkagePlayerData.isActive(player));
        } finally {
            ModKeyMappings.LINKAGE_CONTROL.setDown(false);
        }
        host.tick(1);
        // Releasing the key switches it off at once.
        assertFalse(LinkagePlayerData.isActive(player));
    }

    @Test
    void buttonClickPlaysTheUiSoundAndToleratesNoMinecraft() {
        Host.start();
        HouseButtonSounds.playClick(null);
        int before = Minecraft.getInstance().getSoundManager().getPlaying().size();
        HouseButtonSounds.playClick(Minecraft.getInstance());
        assertEquals(before + 1, Minecraft.getInstance().getSoundManager().getPlaying().size());
    }

    @Test
    void connectedHouseModelsFollowPaintAndLinks() {
        Host host = Host.start();
        assertInstanceOf(ConnectedHouseGeometry.class, ConnectedHouseGeometry.Loader.INSTANCE.read(new JsonObject(), null));
        assertEquals(ResourceLocation.fromNamespaceAndPath("oblelix", "block/house_base_dark_oak_left_none"),
                ConnectedHouseGeometry.modelLocation(HousePaintVariant.DARK_OAK, 1));
        BlockPos pos = new BlockPos(40, 64, 40);
        host.level().setBlock(pos, ModBlocks.FEEDING_HOUSE.get().defaultBlockState(), 3);
        // A house with no cartography partner keeps both walls.
        assertEquals(0, ConnectedHouseGeometry.connection(host.level(), pos, host.level().getBlockState(pos)));
    }

    @Test
    void neutralTextureFallsBackToTheSourceWhenMissing() {
        Host.start();
        ResourceLocation missing = ResourceLocation.fromNamespaceAndPath("oblelix", "textures/missing.png");
        assertEquals(missing, DataDrivenCostumeTextureCache.neutral(missing));
    }
}
