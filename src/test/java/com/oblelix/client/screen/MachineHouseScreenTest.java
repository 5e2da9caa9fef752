/*
 * Drives the one machine-house screen with real clicks, key presses, typed characters and wheel
 * scrolls in a hosted test world, then reads the house block entity or the server's menu data to
 * check that each input reached the server side. Every test places its own house at a position
 * from TestWorld.freshPos(), opens it with open() and clicks with click(), so all click
 * coordinates are offsets from the screen's top-left corner rather than window positions. Some
 * steps tick the host once between inputs so that the next input starts from the value the
 * previous one set.
 */
package com.oblelix.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelix.TestWorld;
import com.oblelix.blockentity.CartographyHouseBlockEntity;
import com.oblelix.blockentity.BreakerHouseBlockEntity;
import com.oblelix.blockentity.ChunkHouseBlockEntity;
import com.oblelix.blockentity.CompactHouseBlockEntity;
import com.oblelix.blockentity.DisposalHouseBlockEntity;
import com.oblelix.blockentity.DjHouseBlockEntity;
import com.oblelix.blockentity.EnderHouseBlockEntity;
import com.oblelix.blockentity.ExperienceHouseBlockEntity;
import com.oblelix.blockentity.GrindstoneHouseBlockEntity;
import com.oblelix.blockentity.HopperHouseBlockEntity;
import com.oblelix.blockentity.MachineHouseType;
import com.oblelix.blockentity.OperationalHouseBlockEntity;
import com.oblelix.blockentity.WoolHouseBlockEntity;
import com.oblelix.item.MusicMemoryItem;
import com.oblelix.item.MusicPlayerItem;
import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.registry.ModBlocks;
import com.oblelix.registry.ModFluids;
import com.oblelix.registry.ModItems;
import com.oblelix.util.ItemDataHelper;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The house-specific controls of the one screen every machine house opens: each click or key must reach the server's house. */
class MachineHouseScreenTest {
    @BeforeAll
    static void start() {
        // Runs once before any test, so every placement, right-click and tick in this class goes
        // through the same hosted world.
        TestWorld.host();
    }

    /** Right-clicks the house at pos, checks the client shows the machine screen and draws it once. */
    static MachineHouseScreen open(BlockPos pos) {
        // The empty hand makes this a plain right-click on the house rather than an item use.
        TestWorld.rightClick(pos, ItemStack.EMPTY);
        // The client screen is checked only after this one tick of the host.
        TestWorld.host().tick(1);
        Minecraft minecraft = Minecraft.getInstance();
        MachineHouseScreen screen = assertInstanceOf(MachineHouseScreen.class, minecraft.screen);
        // The mouse sits 30 px inside the panel's corner, so this first draw runs with the cursor
        // over the screen.
        minecraft.renderScreen(new GuiGraphics(minecraft), screen.getGuiLeft() + 30, screen.getGuiTop() + 30, 0.0F);
        return screen;
    }

    /**
     * x and y are offsets from the screen's top-left corner, and button 0 is the left button.
     */
    static void click(MachineHouseScreen screen, int x, int y) {
        Minecraft.getInstance().mouseClicked(screen.getGuiLeft() + x, screen.getGuiTop() + y, 0);
    }

    /**
     * The block entity must be a Container, or the cast throws. T is taken from the caller's
     * variable, so a wrong variable type fails at the caller with a ClassCastException.
     */
    private static <T extends BlockEntity> T placeWithVillager(Supplier<Block> block) {
        T house = TestWorld.place(TestWorld.freshPos(), block.get());
        ((Container) house).setItem(0, TestWorld.villager());
        return house;
    }

    /**
     * One toggle to test: the house block, the click offset inside its screen, and the index of
     * the server menu data value the click must change.
     */
    private record Toggle(Supplier<Block> block, int x, int y, int dataIndex) {
    }

    @Test
    void eachToggleButtonFlipsItsHouseSetting() {
        // The same block can appear twice with different positions and data indexes. Only a change
        // of value is checked, not which way it flipped.
        for (Toggle toggle : new Toggle[] {
                new Toggle(ModBlocks.FAMILY_HOUSE, 140, 50, 0), new Toggle(ModBlocks.OBSERVER_HOUSE, 62, 22, 0),
                new Toggle(ModBlocks.OBSERVER_HOUSE, 62, 45, 1), new Toggle(ModBlocks.WITCH_HOUSE, 62, 22, 0),
                new Toggle(ModBlocks.CREEPER_HOUSE, 62, 45, 1), new Toggle(ModBlocks.GHAST_HOUSE, 62, 45, 1),
                new Toggle(ModBlocks.SNIFFER_HOUSE, 140, 18, 2), new Toggle(ModBlocks.CAT_HOUSE, 63, 24, 0),
                new Toggle(ModBlocks.CAT_HOUSE, 63, 47, 2), new Toggle(ModBlocks.SPAWNER_HOUSE, 56, 46, 4),
                new Toggle(ModBlocks.SPAWNER_HOUSE, 56, 23, 5), new Toggle(ModBlocks.BREEZE_HOUSE, 62, 21, 0),
                new Toggle(ModBlocks.TRADING_TABLE, 89, 46, 2), new Toggle(ModBlocks.TRADING_TABLE, 116, 46, 4),
                new Toggle(ModBlocks.FROG_HOUSE, 40, 36, 0)}) {
            // Each entry gets a fresh house, so two toggles on the same block type never start
            // from each other's result.
            BlockEntity house = TestWorld.place(TestWorld.freshPos(), toggle.block().get());
            MachineHouseScreen screen = open(house.getBlockPos());
            // The server's menu is read, not the client's, so the assertion proves that the click
            // reached the server.
            MachineHouseMenu server = (MachineHouseMenu) TestWorld.player().containerMenu;
            int before = server.getData(toggle.dataIndex());
            click(screen, toggle.x(), toggle.y());
            // The record's toString names the failing entry, for example its block and the offset
            // 62, 45.
            assertNotEquals(before, server.getData(toggle.dataIndex()), toggle.toString());
        }
    }

    @Test
    void sideSquareStopsTheHouseUntilClickedAgainAndTheStopIsSaved() {
        BreakerHouseBlockEntity house = placeWithVillager(ModBlocks.BREAKER_HOUSE);
        BlockPos front = house.getBlockPos().relative(Direction.SOUTH);
        // Dirt in front of the breaker on its south side gives it something to break, so the stop
        // can be seen in the world.
        TestWorld.level().setBlock(front, Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL);
        MachineHouseScreen screen = open(house.getBlockPos());
        // Six pixels in from the side square's corner lands inside it.
        click(screen, HouseSideButton.X + 6, HouseSideButton.Y + 6);
        assertTrue(house.isManuallyStopped());
        TestWorld.host().tick(60); // dirt breaks in 50 ticks while running
        assertTrue(TestWorld.level().getBlockState(front).is(Blocks.DIRT));
        // The client's menu shows the stopped state, so the square's state has also reached the
        // screen.
        assertEquals(OperationalHouseBlockEntity.SIDE_BUTTON_STATE_STOPPED, screen.getMenu().getSideButtonState());
        BreakerHouseBlockEntity reloaded = TestWorld.place(TestWorld.freshPos(), ModBlocks.BREAKER_HOUSE.get());
        // Saves the stopped house and loads that data into a second breaker, to show that the stop
        // survives a save and load.
        reloaded.loadWithComponents(house.saveWithoutMetadata(TestWorld.level().registryAccess()), TestWorld.level().registryAccess());
        assertTrue(reloaded.isManuallyStopped());

        // The same square clicked again resumes the house, and 60 ticks later the dirt is gone.
        click(screen, HouseSideButton.X + 6, HouseSideButton.Y + 6);
        assertFalse(house.isManuallyStopped());
        TestWorld.host().tick(60);
        assertTrue(TestWorld.level().getBlockState(front).isAir());
        assertEquals(OperationalHouseBlockEntity.SIDE_BUTTON_STATE_RUNNING, screen.getMenu().getSideButtonState());
    }

    @Test
    void hopperSliderSetsTheTransferCountUnderTheCursorAndTheWheelStepsIt() {
        HopperHouseBlockEntity hopper = TestWorld.place(TestWorld.freshPos(), ModBlocks.HOPPER_HOUSE.get());
        MachineHouseScreen screen = open(hopper.getBlockPos());
        // Half of the slider's first 82 px lands on 33 of 1..64.
        click(screen, 43 + 41, 25);
        assertEquals(33, hopper.getTransferCount());
        // A tick between the click and the wheel; the wheel step is then checked as exactly one up
        // from 33.
        TestWorld.host().tick(1);
        // A wheel delta of +1 over the slider raises the transfer count by one, from 33 to 34.
        screen.mouseScrolled(screen.getGuiLeft() + 60, screen.getGuiTop() + 25, 0, 1);
        assertEquals(34, hopper.getTransferCount());
        boolean hopperOnly = hopper.isHopperOnly();
        // The control at x 20 flips the hopper-only flag whatever its current value.
        click(screen, 20, 25);
        assertEquals(!hopperOnly, hopper.isHopperOnly());
    }

    @Test
    void experienceWithdrawGoesThroughTransactionAmountSliderAndConfirm() {
        ExperienceHouseBlockEntity house = placeWithVillager(ModBlocks.EXPERIENCE_HOUSE);
        // 200 mB in the tank; the test's numbers show that as 10 points, and withdrawing 5 points
        // leaves 100 mB, so here 1 point is 20 mB.
        house.getLiquidExperienceHandler().fill(new FluidStack(ModFluids.LIQUID_EXPERIENCE.get(), 200), IFluidHandler.FluidAction.EXECUTE);
        // The player's total experience before the withdrawal, so the check below is relative.
        int playerXp = ExperienceHouseBlockEntity.totalExperience(TestWorld.player());
        MachineHouseScreen screen = open(house.getBlockPos());
        click(screen, 90, 88); // withdraw from the tank
        click(screen, 90, 88); // count points
        click(screen, 31 + 57, 88); // half of the 10 stored points
        click(screen, 155, 88); // confirm
        // The player gains exactly the 5 points picked on the slider.
        assertEquals(playerXp + 5, ExperienceHouseBlockEntity.totalExperience(TestWorld.player()));
        assertEquals(100, house.getStoredLiquidExperienceMb());
    }

    @Test
    void compactTargetBoxSendsDigitsOnEnterAndRestoresTheTargetForZero() {
        CompactHouseBlockEntity house = TestWorld.place(TestWorld.freshPos(), ModBlocks.COMPACT_HOUSE.get());
        MachineHouseScreen screen = open(house.getBlockPos());
        Minecraft minecraft = Minecraft.getInstance();
        click(screen, 148, 28); // the box's right end puts the cursor after the text
        // 259 is GLFW's Backspace key.
        minecraft.keyPress(259, true);
        minecraft.keyPress(259, true);
        // Typing '1', 'x', '2', '8' leaves 128, so the box keeps only the digits.
        for (char c : "1x28".toCharArray()) screen.charTyped(c, 0);
        // 257 is GLFW's Enter key, which sends the value.
        minecraft.keyPress(257, true);
        assertEquals(128L, house.getTargetCount());
        click(screen, 148, 28); // the box's right end puts the cursor after the text
        // Three Backspace presses delete "128", and the single '0' typed next asks for a target of
        // zero.
        for (int i = 0; i < 3; i++) minecraft.keyPress(259, true);
        screen.charTyped('0', 0);
        click(screen, 10, 10); // a click elsewhere commits too
        // A zero target is not sent: the house keeps 128, and the next check shows the box showing
        // "128" again.
        assertEquals(128L, house.getTargetCount());
        assertTrue(screen.children().stream().anyMatch(c -> c instanceof net.minecraft.client.gui.components.EditBox box && box.getValue().equals("128")));
    }

    @Test
    void enderKeywordBoxesSendTheDraftAndTheLinkButtonLinks() {
        EnderHouseBlockEntity house = placeWithVillager(ModBlocks.ENDER_HOUSE);
        MachineHouseScreen screen = open(house.getBlockPos());
        // Focuses the first keyword box.
        click(screen, 70, 18);
        for (char c : "gold".toCharArray()) screen.charTyped(c, 0);
        // The draft changes with each typed character, with no Enter press.
        assertEquals("gold", house.getDraftFirstKeyword());
        // The link button makes the typed draft the house's first keyword.
        click(screen, 30, 22);
        assertTrue(house.hasLink());
        assertEquals("gold", house.getFirstKeyword());
    }

    @Test
    void enderKeywordBoxKeepsTheInventoryKeyAndEscapeStillCloses() {
        EnderHouseBlockEntity house = placeWithVillager(ModBlocks.ENDER_HOUSE);
        MachineHouseScreen screen = open(house.getBlockPos());
        Minecraft minecraft = Minecraft.getInstance();
        click(screen, 70, 18);
        for (char c : "gem".toCharArray()) {
            // Each letter goes through both paths, the key press and the typed character, like a
            // real keyboard.
            minecraft.keyPress(Character.toUpperCase(c), true); // GLFW's letter keys are their capitals' codes
            screen.charTyped(c, 0);
        }
        // Typing 'e' left the screen open, so keys pressed inside the box are not taken as screen
        // shortcuts.
        assertEquals(screen, minecraft.screen);
        assertEquals("gem", house.getDraftFirstKeyword());
        // 256 is GLFW's Escape key; it still closes the screen while the box has focus.
        minecraft.keyPress(256, true);
        assertNull(minecraft.screen);
    }

    @Test
    void slidersSendTheValueUnderTheCursorAndTheWheelStepsThem() {
        BlockEntity feeding = TestWorld.place(TestWorld.freshPos(), ModBlocks.FEEDING_HOUSE.get());
        MachineHouseScreen screen = open(feeding.getBlockPos());
        MachineHouseMenu server = (MachineHouseMenu) TestWorld.player().containerMenu;
        // Data index 0 is the horizontal radius on the server menu.
        click(screen, 25 + 55 / 2, 14); // horizontal radius 1..5: the middle is 3
        assertEquals(3, server.getData(0));
        TestWorld.host().tick(1);
        // A wheel delta of +1 raises the radius from 3 to 4.
        screen.mouseScrolled(screen.getGuiLeft() + 30, screen.getGuiTop() + 14, 0, 1);
        assertEquals(4, server.getData(0));
        click(screen, 25 + 125, 33); // the daily limit's right end means unlimited
        // Data index 2 holds the daily limit, and -1 stands for unlimited.
        assertEquals(-1, server.getData(2));
        BlockEntity breeze = TestWorld.place(TestWorld.freshPos(), ModBlocks.BREEZE_HOUSE.get());
        screen = open(breeze.getBlockPos());
        // Data index 1 is the breeze house's strength.
        click(screen, 61 + 41, 55); // strength 1..10: the middle is 6
        assertEquals(6, ((MachineHouseMenu) TestWorld.player().containerMenu).getData(1));
        BlockEntity speaker = TestWorld.place(TestWorld.freshPos(), ModBlocks.SPEAKER_HOUSE.get());
        screen = open(speaker.getBlockPos());
        click(screen, 117, 28); // hearing range button opens its slider below
        click(screen, 70, 50); // its left end: 16
        // Data index 3 is the speaker's hearing range.
        assertEquals(16, ((MachineHouseMenu) TestWorld.player().containerMenu).getData(3));
    }

    @Test
    void chunkMapCellTogglesThatChunk() {
        ChunkHouseBlockEntity house = placeWithVillager(ModBlocks.CHUNK_HOUSE);
        MachineHouseScreen screen = open(house.getBlockPos());
        int before = house.getChunkMask();
        click(screen, 79 + 40, 13 + 20); // column 2, row 1: cell 7
        // XOR with 1 << 7 expects that only bit 7 of the mask flipped and every other chunk stayed
        // as it was.
        assertEquals(before ^ (1 << 7), house.getChunkMask());
    }

    @Test
    void cartographyPreviewButtonTogglesAndAreaScreenStepsAndRetypesTheRange() {
        BlockPos pos = TestWorld.freshPos();
        CartographyHouseBlockEntity multi = TestWorld.place(pos, ModBlocks.MULTI_HOUSE.get());
        // The collection house sits next to the multi house, one block east.
        Container collection = TestWorld.place(pos.relative(Direction.EAST), ModBlocks.COLLECTION_HOUSE.get());
        multi.setItem(0, TestWorld.villager());
        collection.setItem(0, TestWorld.villager());
        // Shift-right-clicking with the hammer on both houses, multi first, links them. The second
        // click uses whatever the player then holds in the main hand.
        TestWorld.player().setShiftKeyDown(true);
        TestWorld.rightClick(pos, new ItemStack(ModItems.UNIVERSAL_HAMMER.get()));
        TestWorld.rightClick(pos.relative(Direction.EAST), TestWorld.player().getMainHandItem());
        TestWorld.player().setShiftKeyDown(false);
        assertTrue(multi.hasLinkedHouse());
        MachineHouseScreen screen = open(pos);
        boolean preview = multi.isPreviewVisible();
        click(screen, 60, 52);
        assertEquals(!preview, multi.isPreviewVisible());
        // Range index 4 is the one this test steps and retypes.
        int back = multi.getRange(4);
        // Opens the area screen, a separate screen from the machine screen.
        click(screen, 110, 52);
        Minecraft minecraft = Minecraft.getInstance();
        CartographyAreaScreen area = assertInstanceOf(CartographyAreaScreen.class, minecraft.screen);
        minecraft.renderScreen(new GuiGraphics(minecraft), 0, 0, 0.0F);
        // The area panel is 500 by 286 px and centred, so its corner is computed the same way as
        // the screen's.
        int panelX = (area.width - 500) / 2;
        int panelY = (area.height - 286) / 2;
        // Row index 4 lies 44 + 4 * 40 = 204 px down the panel, and the +20 lands in the middle of
        // that row.
        minecraft.mouseClicked(panelX + 460, panelY + 44 + 4 * 40 + 20, 0); // "+" of the back range
        // The release is sent straight to the area screen to end the press.
        area.mouseReleased(panelX + 460, panelY + 44 + 4 * 40 + 20, 0);
        assertEquals(back + 1, multi.getRange(4));
        minecraft.mouseClicked(panelX + 448, panelY + 44 + 4 * 40 + 20, 0); // the right end of the back range's box
        // Enter first commits the stepped value and leaves the box.
        minecraft.keyPress(257, true); // Enter commits and unfocuses it
        minecraft.mouseClicked(panelX + 448, panelY + 44 + 4 * 40 + 20, 0);
        area.charTyped('0', 0);
        // The typed '0' lands after the committed value: a back range of 5 stepped to 6 reads
        // "60".
        assertTrue(area.children().stream().anyMatch(c -> c instanceof net.minecraft.client.gui.components.EditBox box && box.getValue().equals((back + 1) + "0")));
    }

    @Test
    void djListRowSelectsThatTrackAndTheSettingSlidersSetVolumeAndRange() {
        DjHouseBlockEntity dj = placeWithVillager(ModBlocks.DJ_HOUSE);
        ItemStack memory = new ItemStack(ModItems.MUSIC_MEMORY.get());
        // Three tracks named a, b and c go into one music memory, which goes into the DJ house's
        // slot 1.
        for (String name : new String[] {"a", "b", "c"}) MusicMemoryItem.addMusic(memory, name, name + ".mp3", name + ".mp3");
        dj.setItem(1, memory);
        MachineHouseScreen screen = open(dj.getBlockPos());
        // Rows are 20 px tall from y 14, so y 59 is 5 px into the third row, index 2.
        click(screen, 20, 14 + 2 * 20 + 5); // third row
        assertEquals(2, MusicMemoryItem.getSelectedMusic(dj.getItem(1)));
        click(screen, 130, 14); // volume button opens its slider over the top row
        // Half of the slider's 97 px width picks 50 on the 0..100 volume.
        Minecraft.getInstance().mouseClicked(screen.getGuiLeft() + 153 + 97 / 2.0, screen.getGuiTop() + 14, 0); // the middle of 0..100
        assertEquals(50, dj.getPlaybackVolumePercent());
        click(screen, 273, 14); // hearing range button switches the slider
        // The same slider, now for hearing range, gives 16 at its left end.
        click(screen, 153, 14);
        assertEquals(16, dj.getHearingRange());
    }

    @Test
    void grindstoneListScrollsAndItsRowsToggleTheSelection() {
        Registry<Enchantment> registry = TestWorld.level().registryAccess().registryOrThrow(Registries.ENCHANTMENT);
        ItemStack sword = new ItemStack(Items.IRON_SWORD);
        for (String name : new String[] {"screen_a", "screen_b", "screen_c", "screen_d"}) {
            ResourceKey<Enchantment> key = ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.fromNamespaceAndPath("oblelix", name));
            // Reuses an enchantment already registered under the key, and registers one only if
            // the key is missing.
            Holder<Enchantment> holder = registry.getHolder(key).<Holder<Enchantment>>map(h -> h).orElseGet(() -> registry.register(key,
                    new Enchantment(Component.literal(name), new Enchantment.EnchantmentDefinition(HolderSet.direct(Items.IRON_SWORD.builtInRegistryHolder()),
                            Optional.empty(), 10, 5, new Enchantment.Cost(1, 10), new Enchantment.Cost(51, 10), 1), HolderSet.empty())));
            // Every one of the four enchantments goes on the sword at level 1.
            sword.enchant(holder, 1);
        }
        GrindstoneHouseBlockEntity house = placeWithVillager(ModBlocks.GRINDSTONE_HOUSE);
        house.setItem(1, sword);
        MachineHouseScreen screen = open(house.getBlockPos());
        MachineHouseMenu server = (MachineHouseMenu) TestWorld.player().containerMenu;
        // A wheel delta of -1 scrolls the list down by one row.
        screen.mouseScrolled(screen.getGuiLeft() + 100, screen.getGuiTop() + 30, 0, -1);
        click(screen, 100, 15); // the first visible row is now the second enchantment
        // Selection is a bit mask with bit i for enchantment i, so picking the second one gives 1
        // << 1 = 2.
        assertEquals(1 << 1, server.getData(0));
    }

    @Test
    void enderSettingsOpenTheFaceScreenWhoseResourceButtonConfiguresEveryFace() {
        EnderHouseBlockEntity house = placeWithVillager(ModBlocks.ENDER_HOUSE);
        MachineHouseScreen screen = open(house.getBlockPos());
        // A keyword is typed and linked first, because the settings button shows only on a linked
        // house.
        click(screen, 70, 18);
        screen.charTyped('k', 0);
        click(screen, 30, 22); // link
        click(screen, 70, 55); // settings, shown once linked
        Minecraft minecraft = Minecraft.getInstance();
        EnderHouseConfigScreen config = assertInstanceOf(EnderHouseConfigScreen.class, minecraft.screen);
        minecraft.renderScreen(new GuiGraphics(minecraft), 0, 0, 0.0F);
        // The config panel is 340 by 220 px and centred.
        int left = (config.width - 340) / 2;
        int top = (config.height - 220) / 2;
        int before = house.getFaceResource(Direction.UP);
        // The all-faces button, so the next change goes to every face.
        minecraft.mouseClicked(left + 18 + 5 + 5, top + 25 + 5 + 5, 0); // all faces
        minecraft.mouseClicked(left + 226 + 10, top + 67 + 5, 0); // next resource
        // Each of the six faces must now differ from the old resource of the up face.
        for (Direction face : Direction.values()) assertNotEquals(before, house.getFaceResource(face), face.toString());
        // The back button near the panel's top-right corner returns to the machine screen.
        minecraft.mouseClicked(left + 340 - 24 + 5, top + 6 + 5, 0); // back
        assertInstanceOf(MachineHouseScreen.class, minecraft.screen);
    }

    @Test
    void enderTransferButtonOnMixedFacesKeepsEachFacesResource() {
        EnderHouseBlockEntity house = placeWithVillager(ModBlocks.ENDER_HOUSE);
        MachineHouseScreen screen = open(house.getBlockPos());
        click(screen, 70, 18);
        screen.charTyped('m', 0);
        click(screen, 30, 22); // link
        // Gives the faces different resources, which the next line comments mark as item and
        // fluid, before opening the settings.
        house.setFaceConfiguration(Direction.UP, 1, 0); // item
        house.setFaceConfiguration(Direction.DOWN, 2, 0); // fluid
        // A tick before the settings open, so they start from this face setup.
        TestWorld.host().tick(1);
        click(screen, 70, 55); // settings
        Minecraft minecraft = Minecraft.getInstance();
        EnderHouseConfigScreen config = assertInstanceOf(EnderHouseConfigScreen.class, minecraft.screen);
        minecraft.renderScreen(new GuiGraphics(minecraft), 0, 0, 0.0F);
        int left = (config.width - 340) / 2;
        int top = (config.height - 220) / 2;
        minecraft.mouseClicked(left + 18 + 5 + 5, top + 25 + 5 + 5, 0); // all faces
        // Steps the transfer for all faces at once, while each face keeps the resource it had.
        minecraft.mouseClicked(left + 226 + 10, top + 97 + 5, 0); // next transfer
        assertEquals(1, house.getFaceResource(Direction.UP));
        assertEquals(2, house.getFaceResource(Direction.DOWN));
        // The up face's transfer moves from 0 to 1.
        assertEquals(1, house.getFaceTransfer(Direction.UP));
    }

    @Test
    void wheelDownOnAnUnlimitedLimitSliderStepsToTheLargestLimit() {
        BlockEntity feeding = TestWorld.place(TestWorld.freshPos(), ModBlocks.FEEDING_HOUSE.get());
        MachineHouseScreen screen = open(feeding.getBlockPos());
        MachineHouseMenu server = (MachineHouseMenu) TestWorld.player().containerMenu;
        // Sets the limit to unlimited, stored as -1, before stepping it.
        click(screen, 25 + 125, 33); // the daily limit's right end means unlimited
        assertEquals(-1, server.getData(2));
        TestWorld.host().tick(1);
        // A wheel delta of -1 on unlimited goes to 62, the largest limit, rather than to -2.
        screen.mouseScrolled(screen.getGuiLeft() + 25 + 60, screen.getGuiTop() + 33, 0, -1);
        assertEquals(62, server.getData(2));
    }

    @Test
    void disposalButtonEmptiesTheTrashAndWoolSheepTakesTheDyeOnTheCursor() {
        DisposalHouseBlockEntity disposal = placeWithVillager(ModBlocks.DISPOSAL_HOUSE);
        // Four sticks in the trash area's first slot.
        disposal.setItem(DisposalHouseBlockEntity.TRASH_SLOT_START, new ItemStack(Items.STICK, 4));
        click(open(disposal.getBlockPos()), 20, 53);
        assertTrue(disposal.getItem(DisposalHouseBlockEntity.TRASH_SLOT_START).isEmpty());

        WoolHouseBlockEntity wool = TestWorld.place(TestWorld.freshPos(), ModBlocks.WOOL_HOUSE.get());
        // The wool house starts blue, so the white dye is a real change.
        wool.getData().set(0, DyeColor.BLUE.getId());
        TestWorld.player().getInventory().setItem(20, new ItemStack(Items.WHITE_DYE, 2));
        MachineHouseScreen screen = open(wool.getBlockPos());
        // Finds the menu slot that shows player inventory slot 20, where the dye stack is.
        Slot dye = screen.getMenu().slots.stream()
                .filter(s -> s.container == Minecraft.getInstance().player.getInventory() && s.getContainerSlot() == 20).findFirst().orElseThrow();
        // A left click on that slot lifts the dye onto the cursor.
        click(screen, dye.x + 8, dye.y + 8);
        click(screen, 40, 55); // the sheep
        assertEquals(DyeColor.WHITE, wool.getWoolColor());
        // One of the two dyes is used, and one stays on the cursor.
        assertEquals(1, TestWorld.player().containerMenu.getCarried().getCount());
        // Empties the cursor, so later tests start without a carried item.
        TestWorld.player().containerMenu.setCarried(ItemStack.EMPTY);
    }

    @Test
    void everyMachineHouseTypeDrawsItsScreenWithAVillagerInside() {
        Set<MachineHouseType> drawn = EnumSet.noneOf(MachineHouseType.class);
        // Goes through every registered block in the oblelix namespace.
        for (Block block : BuiltInRegistries.BLOCK.stream().filter(b -> BuiltInRegistries.BLOCK.getKey(b).getNamespace().equals("oblelix")).toList()) {
            BlockPos pos = TestWorld.freshPos();
            TestWorld.place(pos, block);
            // Skips blocks without a container block entity or with a container of size zero,
            // since the villager goes into slot 0.
            if (!(TestWorld.level().getBlockEntity(pos) instanceof Container house) || house.getContainerSize() == 0) continue;
            house.setItem(0, TestWorld.villager());
            // Closes any menu from the previous block before right-clicking the next one.
            TestWorld.player().closeContainer();
            TestWorld.rightClick(pos, ItemStack.EMPTY);
            TestWorld.host().tick(1);
            // Blocks whose right-click opens another screen are not counted.
            if (!(Minecraft.getInstance().screen instanceof MachineHouseScreen screen)) continue;
            // Draws eight times with the cursor at x 0, 22, and so on up to 154 inside the 176 px
            // wide panel, so drawing runs with the cursor over different controls.
            for (int x = 0; x < 176; x += 22) {
                Minecraft.getInstance().renderScreen(new GuiGraphics(Minecraft.getInstance()), screen.getGuiLeft() + x, screen.getGuiTop() + 30, 0.0F);
            }
            drawn.add(screen.getMenu().getHouseType());
        }
        // Moving, trading and costume houses open screens of their own.
        assertEquals(EnumSet.complementOf(EnumSet.of(MachineHouseType.MOVING, MachineHouseType.TRADING_HOUSE, MachineHouseType.COSTUME)), drawn);
    }

    @Test
    void musicPlayerScreenButtonsChangeTheHeldPlayer() {
        ServerPlayer player = TestWorld.player();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MUSIC_PLAYER.get()));
        // Using the held music player opens the machine screen in its player mode.
        player.gameMode.useItem(InteractionHand.MAIN_HAND);
        TestWorld.host().tick(1);
        Minecraft minecraft = Minecraft.getInstance();
        MachineHouseScreen screen = assertInstanceOf(MachineHouseScreen.class, minecraft.screen);
        assertTrue(screen.getMenu().isMusicPlayer());
        minecraft.renderScreen(new GuiGraphics(minecraft), 0, 0, 0.0F);
        boolean priority = MusicPlayerItem.isPersonalPriority(player.getMainHandItem());
        // The control at x 274 flips the held player's personal-priority flag.
        click(screen, 274, 90);
        assertEquals(!priority, MusicPlayerItem.isPersonalPriority(player.getMainHandItem()));
        click(screen, 154, 90); // shuffle needs no villager on a personal player
        assertTrue(ItemDataHelper.getTag(player.getMainHandItem()).getBoolean(MusicPlayerItem.SHUFFLE_TAG));
        // Closes the menu and empties the hand, so later tests do not start with the player's
        // screen or item.
        player.closeContainer();
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }
}
