/*
 * Runs the mod's client code inside the test host and checks what the client draws and shows. The
 * connected-house loader is baked with a fake baker whose quads are named after the body being
 * baked, so the body a house draws can be read back as a string. Screens must be bound to every
 * oblelix menu, renderers must exist for every oblelix entity, and block entity renderers must
 * draw without throwing. Each new container screen is opened through the server, and clicking one
 * of its slots must move items in the server menu. Server changes reach the client only after
 * host.tick, so each test ticks before it reads Minecraft.getInstance() state.
 */
package com.oblelix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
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
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ModelState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.geometry.IGeometryBakingContext;

import org.junit.jupiter.api.Test;

import standin.Host;

class ModClientClassesTest {
    /**
     * Ticks once so the server's open-menu packet reaches the client, requires the client's
     * current screen to be a container screen, and draws it once at mouse 10,10 so a rendering
     * error fails the test. It then returns the screen for clicking.
     */
    private static AbstractContainerScreen<?> openedScreen(Host host) {
        host.tick(1);
        Minecraft minecraft = Minecraft.getInstance();
        assertInstanceOf(AbstractContainerScreen.class, minecraft.screen);
        minecraft.renderScreen(new GuiGraphics(minecraft), 10, 10, 0.0F);
        return (AbstractContainerScreen<?>) minecraft.screen;
    }

    /** Clicks the player's inventory slot 20 (holding sticks) on the open screen: the server menu picks it up. */
    private static void clickReachesServer(Host host, AbstractContainerScreen<?> screen) {
        // Looks up the slot that shows player inventory slot 20 instead of using a fixed menu
        // index, so the lookup works whatever slots a menu places before the player's inventory.
        Slot slot = screen.getMenu().slots.stream()
                .filter(s -> s.container == Minecraft.getInstance().player.getInventory() && s.getContainerSlot() == 20)
                .findFirst().orElseThrow();
        // Slot x and y are relative to the GUI's top-left corner and slots are 16 pixels wide, so
        // adding 8 clicks the slot's centre.
        Minecraft.getInstance().mouseClicked(screen.getGuiLeft() + slot.x + 8, screen.getGuiTop() + slot.y + 8, 0);
        // The check reads the server player's carried stack, so it passes only if the click
        // reached the server menu; the screen's class name labels a failure.
        assertEquals(Items.STICK, host.player().containerMenu.getCarried().getItem(), screen.getClass().getSimpleName());
        // A second click on the same slot puts the sticks back and empties the cursor for the next
        // screen opened in this test.
        Minecraft.getInstance().mouseClicked(screen.getGuiLeft() + slot.x + 8, screen.getGuiTop() + slot.y + 8, 0);
        assertTrue(host.player().containerMenu.getCarried().isEmpty());
    }

    /**
     * A model file with "loader": "oblelix:connected_house" read through the registered loader and
     * baked as the model bakery would; the baker bakes each body to one quad named after the body.
     */
    private static BakedModel connectedHouseModel() {
        // Each bake call returns a model with a single quad whose sprite is built from the
        // location being baked, so the sprite path of a drawn quad names the body model it came
        // from.
        ModelBaker baker = (location, state, sprites) -> new BakedModel() {
            @Override
            public List<BakedQuad> getQuads(BlockState blockState, Direction side, RandomSource random) {
                return List.of(new BakedQuad(new int[0], 0, Direction.UP, new TextureAtlasSprite(null, location), false));
            }
        };
        // Fetches the geometry loader registered as oblelix:connected_house, reads it from a JSON
        // object that holds only the loader key, and bakes it with empty context and state and a
        // material lookup that returns null.
        return ModelEvent.GEOMETRY_LOADERS.get(ResourceLocation.fromNamespaceAndPath("oblelix", "connected_house"))
                .read(JsonParser.parseString("{\"loader\": \"oblelix:connected_house\"}").getAsJsonObject(), null)
                .bake(new IGeometryBakingContext() { }, baker, material -> null, new ModelState() { }, ItemOverrides.EMPTY);
    }

    /** The body the baked model draws for the client's block at pos, or none. */
    private static String body(BakedModel model, BlockPos pos) {
        // The state comes from the client level, the copy that host.tick has brought up to date.
        BlockState state = Minecraft.getInstance().level.getBlockState(pos);
        // Passes the client level and the position so the model can gather its data for this
        // block, starting from ModelData.EMPTY.
        ModelData data = model.getModelData(Minecraft.getInstance().level, pos, state, ModelData.EMPTY);
        // Requests the unculled quads (null side) in the cutout layer and maps the first one to
        // its sprite path. When no quad is drawn, as for a camouflaged house, the result is
        // "none".
        return model.getQuads(state, null, RandomSource.create(), data, RenderType.cutout()).stream()
                .map(quad -> quad.getSprite().name().getPath()).findFirst().orElse("none");
    }

    @Test
    void connectedHouseModelBakesThroughItsLoaderAndDrawsThePaintedBody() {
        Host host = TestWorld.host();
        BlockPos pos = TestWorld.freshPos();
        TestWorld.place(pos, ModBlocks.OAK_HOUSE.get());
        // With house paint in the off hand, right-clicking the oak house with a birch house item
        // repaints it. The off hand is emptied afterwards so later tests in the shared host do not
        // paint.
        host.player().setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.HOUSE_PAINT.get()));
        TestWorld.rightClick(pos, new ItemStack(ModItems.BIRCH_HOUSE.get()));
        host.player().setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        host.tick(1);
        // The expected text is the sprite path the fake baker gave the quad, so the house now
        // draws the birch full body.
        assertEquals("block/house_base_birch_full", body(connectedHouseModel(), pos));
    }

    @Test
    void camouflagedPaintedHouseIsDrawnAsItsCamouflageInsteadOfItsBody() {
        Host host = TestWorld.host();
        Minecraft minecraft = Minecraft.getInstance();
        // tesselated() lists the block states the model renderer has drawn. The list keeps growing
        // across renders, so only the entries added after the size recorded below are compared.
        List<BlockState> drawn = minecraft.getBlockRenderer().getModelRenderer().tesselated();
        BakedModel model = connectedHouseModel();
        BlockPos pos = TestWorld.freshPos();
        TestWorld.place(pos, ModBlocks.OAK_HOUSE.get());
        host.player().setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.HOUSE_PAINT.get()));
        // Painting with a stone block camouflages the house as stone.
        TestWorld.rightClick(pos, new ItemStack(Blocks.STONE));
        host.tick(1);
        int before = drawn.size();
        minecraft.getBlockEntityRenderDispatcher().render(minecraft.level.getBlockEntity(pos), 0.0F, new PoseStack(),
                new MultiBufferSource.BufferSource());
        // Rendering the block entity draws exactly one stone default state through the block
        // renderer, and the connected model itself draws no body.
        assertEquals(List.of(Blocks.STONE.defaultBlockState()), drawn.subList(before, drawn.size()));
        assertEquals("none", body(model, pos));

        // Painting again with the oak house item takes the camouflage away.
        TestWorld.rightClick(pos, new ItemStack(ModItems.OAK_HOUSE.get()));
        host.player().setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        host.tick(1);
        minecraft.getBlockEntityRenderDispatcher().render(minecraft.level.getBlockEntity(pos), 0.0F, new PoseStack(),
                new MultiBufferSource.BufferSource());
        // The second render adds no block state, so the one new entry is still the stone from the
        // first render, and the model draws the oak body again.
        assertEquals(before + 1, drawn.size());
        assertEquals("block/house_base_oak_full", body(model, pos));
    }

    @Test
    void hostBindsAScreenToEveryMenuAndRendersEveryPlacedBlockEntity() {
        Host host = TestWorld.host();
        // Every menu type in the oblelix namespace must have a screen bound through
        // RegisterMenuScreensEvent; the id labels any failure.
        BuiltInRegistries.MENU.keySet().stream().filter(id -> id.getNamespace().equals("oblelix"))
                .forEach(id -> assertTrue(RegisterMenuScreensEvent.isBound(BuiltInRegistries.MENU.get(id)), id.toString()));
        // Every oblelix entity type must have a renderer provider that builds a non-null renderer
        // from the dispatcher's context.
        BuiltInRegistries.ENTITY_TYPE.keySet().stream().filter(id -> id.getNamespace().equals("oblelix"))
                .forEach(id -> assertNotNull(EntityRenderers.getProvider(BuiltInRegistries.ENTITY_TYPE.get(id))
                        .create(Minecraft.getInstance().getEntityRenderDispatcher().context()), id.toString()));
        Minecraft minecraft = Minecraft.getInstance();
        Set<Class<?>> drawn = new HashSet<>();
        // Places the default state of each oblelix block in turn at a fresh position and ticks so
        // the client level holds its block entity.
        for (Block block : BuiltInRegistries.BLOCK.stream().filter(b -> BuiltInRegistries.BLOCK.getKey(b).getNamespace().equals("oblelix")).toList()) {
            BlockPos pos = TestWorld.freshPos();
            host.level().setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
            host.tick(1);
            BlockEntity blockEntity = minecraft.level.getBlockEntity(pos);
            // Blocks that have no block entity, or whose type has no renderer provider, are
            // skipped.
            if (blockEntity == null || BlockEntityRenderers.getProvider(blockEntity.getType()) == null) continue;
            // Records the renderer's class and then renders once, so a renderer that throws fails
            // the test.
            drawn.add(minecraft.getBlockEntityRenderDispatcher().getRenderer(blockEntity).getClass());
            minecraft.getBlockEntityRenderDispatcher().render(blockEntity, 0.0F, new PoseStack(), new MultiBufferSource.BufferSource());
        }
        // containsAll allows other renderer classes to appear as well; the recorded set is printed
        // on failure.
        assertTrue(drawn.containsAll(List.of(MachineHouseBlockEntityRenderer.class, CartographyHouseBlockEntityRenderer.class,
                CompactBlockBlockEntityRenderer.class, DismantlingHouseBlockEntityRenderer.class, FishingHouseBlockEntityRenderer.class,
                MovingHouseBlockEntityRenderer.class, ShulkerHouseBlockEntityRenderer.class)), drawn.toString());
    }

    @Test
    void eachNewScreenOpensOnItsMenuFromTheServerAndItsClicksReachIt() {
        Host host = TestWorld.host();
        ServerPlayer player = host.player();
        // Slot 20 gets the five sticks that clickReachesServer picks up and puts back.
        player.getInventory().setItem(20, new ItemStack(Items.STICK, 5));

        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.COMPACT_BOX.get()));
        // Each screen below is opened through a server-side path: item use, a menu provider with
        // the position written to the opening buffer, or HouseLinkerItem.openMenu given the
        // linker's slot.
        ModItems.COMPACT_BOX.get().use(host.level(), player, InteractionHand.MAIN_HAND);
        clickReachesServer(host, assertInstanceOf(CompactBoxScreen.class, openedScreen(host)));

        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.VILLAGER_HOUSE.get()));
        // The villager house item is used while sneaking, and shift is released right afterwards
        // so later uses do not sneak.
        player.setShiftKeyDown(true);
        ModItems.VILLAGER_HOUSE.get().use(host.level(), player, InteractionHand.MAIN_HAND);
        player.setShiftKeyDown(false);
        clickReachesServer(host, assertInstanceOf(ObleLixScreen.class, openedScreen(host)));

        BlockPos chest = TestWorld.freshPos();
        TestWorld.place(chest, ModBlocks.OAK_HOUSE.get());
        // The house block entity is cast to MenuProvider, and its position is written to the
        // buffer that is sent with the opening menu.
        player.openMenu((MenuProvider) host.level().getBlockEntity(chest), buffer -> buffer.writeBlockPos(chest));
        clickReachesServer(host, assertInstanceOf(HouseChestScreen.class, openedScreen(host)));

        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.getInventory().setItem(3, new ItemStack(ModItems.HOUSE_LINKER.get()));
        HouseLinkerItem.openMenu(player, 3);
        clickReachesServer(host, assertInstanceOf(HouseLinkerScreen.class, openedScreen(host)));

        // Empties slot 3 so later tests that share the host start without the linker.
        player.getInventory().setItem(3, ItemStack.EMPTY);
    }

    @Test
    void linkerOpenButtonOpensTheFirstStoredHouseAtTheServer() {
        Host host = TestWorld.host();
        ServerPlayer player = host.player();
        BlockPos house = TestWorld.freshPos();
        TestWorld.place(house, ModBlocks.FEEDING_HOUSE.get());
        // TestWorld.linker(house) builds a linker that remembers the feeding house.
        player.getInventory().setItem(4, TestWorld.linker(house));
        HouseLinkerItem.openMenu(player, 4);
        AbstractContainerScreen<?> screen = openedScreen(host);
        // Clicks at GUI offset 20,35; the checks below require that this opens the stored house.
        Minecraft.getInstance().mouseClicked(screen.getGuiLeft() + 20, screen.getGuiTop() + 35, 0);
        // One tick carries the request to the server and the server's new menu back to the client.
        host.tick(1);
        // Both sides must now hold the machine house menu and screen, so the feeding house opens
        // as a machine house.
        assertInstanceOf(MachineHouseMenu.class, player.containerMenu);
        assertInstanceOf(MachineHouseScreen.class, Minecraft.getInstance().screen);
        player.getInventory().setItem(4, ItemStack.EMPTY);
    }

    @Test
    void movingHouseOutlinesItsCaptureBox() {
        Host host = TestWorld.host();
        BlockPos pos = TestWorld.freshPos();
        MovingHouseBlockEntity server = TestWorld.place(pos, ModBlocks.MOVING_HOUSE.get());
        // Sets the capture corners on the server at offsets (1,0,1) and (4,3,4) from the house.
        // The tick then brings capture mode to the client copy read below.
        server.configureCapture(pos.offset(1, 0, 1), pos.offset(4, 3, 4));
        host.tick(1);
        Minecraft minecraft = Minecraft.getInstance();
        var house = (MovingHouseBlockEntity) minecraft.level.getBlockEntity(pos);
        assertTrue(house.isCaptureMode());
        // A new buffer source means vertexCount counts only the line vertices of this one render.
        var buffers = new MultiBufferSource.BufferSource();
        minecraft.getBlockEntityRenderDispatcher().render(house, 0.0F, new PoseStack(), buffers);
        // One box: 12 edges of two vertices.
        assertEquals(24, buffers.vertexCount(RenderType.lines()));
        // The render bounding box must reach past the far corner of the capture box. The point at
        // offset 4.5, 3.5, 4.5 lies inside block (4,3,4), so an outline drawn there is not culled
        // with the house's own block.
        assertTrue(minecraft.getBlockEntityRenderDispatcher().getRenderer(house).getRenderBoundingBox(house)
                .contains(pos.getX() + 4.5D, pos.getY() + 3.5D, pos.getZ() + 4.5D));
    }
}
