/*
 * Each test runs on the one host that TestWorld starts, at a spot of its own from freshPos. The
 * first test walks the mod's registry classes by reflection: every public static Supplier must
 * resolve to an object with an "oblelix" id, every enchantment key must have a holder in the
 * server's registries, and every payload class in the network package must have a route. The
 * others place houses and drive the player and tick hooks, checking item capabilities by face and
 * that music playback and allay dancing start and stop. Music tests share recordedMemory, which
 * first writes a short MP3 into the world's DJ store.
 */
package com.oblelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelix.blockentity.DjHouseBlockEntity;
import com.oblelix.blockentity.IronHouseBlockEntity;
import com.oblelix.client.sound.DjMusicPlayer;
import com.oblelix.item.MusicMemoryItem;
import com.oblelix.item.MusicPlayerItem;
import com.oblelix.network.MusicPlayerControlPacket;
import com.oblelix.registry.ModBlockEntities;
import com.oblelix.registry.ModBlocks;
import com.oblelix.registry.ModCreativeTabs;
import com.oblelix.registry.ModEnchantments;
import com.oblelix.registry.ModEntityTypes;
import com.oblelix.registry.ModFluids;
import com.oblelix.registry.ModItems;
import com.oblelix.registry.ModMenus;
import com.oblelix.registry.ModParticles;
import com.oblelix.registry.ModRecipes;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.junit.jupiter.api.Test;

class ObleLixModTest {
    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void everyPartOfTheModIsRegistered() throws Exception {
        // The server is needed for its registry access, since the mod's enchantments exist only as
        // data loaded at run time.
        var server = TestWorld.host().server();
        // Every built-in registry plus NeoForge's fluid type registry is searched, as a field's
        // value may live in any of them.
        List<Registry> registries = new ArrayList<>();
        BuiltInRegistries.REGISTRY.forEach(registries::add);
        registries.add(NeoForgeRegistries.FLUID_TYPES);
        for (Class<?> owner : List.of(ModFluids.class, ModBlocks.class, ModItems.class, ModBlockEntities.class, ModEntityTypes.class,
                ModMenus.class, ModRecipes.class, ModParticles.class, ModCreativeTabs.class)) {
            for (Field field : owner.getFields()) {
                // getFields yields only public fields; any field that is not a static Supplier is
                // skipped.
                if (!Modifier.isStatic(field.getModifiers()) || !Supplier.class.isAssignableFrom(field.getType())) continue;
                Object value = ((Supplier<?>) field.get(null)).get();
                // getKey gives null when the object is not in that registry, so the check passes
                // only if some registry holds it under the mod's namespace; for example
                // ModParticles.BREEZE_WIND is found as oblelix:breeze_wind.
                assertTrue(registries.stream().anyMatch(r -> {
                    ResourceLocation id = r.getKey(value);
                    return id != null && id.getNamespace().equals("oblelix");
                }), owner.getSimpleName() + "." + field.getName());
            }
        }
        for (Field field : ModEnchantments.class.getFields()) {
            // The key's JSON must be loaded, otherwise getOrThrow fails the test.
            assertNotNull(ModEnchantments.holder(server.registryAccess(), (ResourceKey) field.get(null)).value());
        }
        // Classes of the network package are listed from the folder beside ObleLixMod's class.
        Path network = Path.of(ObleLixMod.class.getResource("network").toURI());
        try (Stream<Path> files = Files.list(network)) {
            // Names with '$' are nested or anonymous classes and are not loaded.
            for (Path file : files.filter(f -> f.toString().endsWith(".class") && !f.toString().contains("$")).toList()) {
                Class<?> type = Class.forName("com.oblelix.network." + file.getFileName().toString().replace(".class", ""));
                if (!CustomPacketPayload.class.isAssignableFrom(type)) continue;
                // Each payload class must expose a public static TYPE; its id must be a key of the
                // registrar's route map.
                var id = ((CustomPacketPayload.Type<?>) type.getField("TYPE").get(null)).id();
                assertTrue(PayloadRegistrar.ROUTES.containsKey(id), type.getSimpleName());
            }
        }
    }

    @Test
    void workHouseAnswersTheItemCapability() {
        BlockPos pos = TestWorld.freshPos();
        IronHouseBlockEntity house = TestWorld.place(pos, ModBlocks.IRON_HOUSE.get());
        IItemHandler handler = TestWorld.level().getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.NORTH);
        ItemStack villager = TestWorld.villager();
        // Nothing handed back means the north face took the whole villager stack.
        assertTrue(handler.insertItem(0, villager, false).isEmpty());
        assertTrue(house.getItem(0).is(ModItems.PACKED_VILLAGER.get()));
        // The bottom face shows only the outputs, which take nothing in.
        IItemHandler bottom = TestWorld.level().getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.DOWN);
        // The bottom face hands the stack back whole, so it took nothing.
        assertEquals(1, bottom.insertItem(0, villager, false).getCount());
    }

    /** The player tick hook drops a personal playback once the player no longer carries the music player. */
    @Test
    void playerTickHookStopsMusicOfAMissingPlayer() throws Exception {
        ServerPlayer player = TestWorld.player();
        ItemStack musicPlayer = new ItemStack(ModItems.MUSIC_PLAYER.get());
        MusicPlayerItem.setMemory(musicPlayer, recordedMemory());
        player.setItemInHand(InteractionHand.MAIN_HAND, musicPlayer);
        // Using the item opens its menu; that menu's container id addresses the control packets
        // below.
        player.gameMode.useItem(InteractionHand.MAIN_HAND);
        int menu = player.containerMenu.containerId;
        PacketDistributor.sendToServer(new MusicPlayerControlPacket(menu, MusicPlayerControlPacket.PLAY, 0));
        // After PAUSE the playback still has a status, so later checks show whether the hook drops
        // it.
        PacketDistributor.sendToServer(new MusicPlayerControlPacket(menu, MusicPlayerControlPacket.PAUSE, 0));
        assertNotNull(DjMusicPlayer.getPlaybackStatus(MusicPlayerItem.PERSONAL_PLAYBACK_POS));
        TestWorld.host().tick(1);
        // While the player holds the music player, a tick keeps the playback.
        assertNotNull(DjMusicPlayer.getPlaybackStatus(MusicPlayerItem.PERSONAL_PLAYBACK_POS));
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        TestWorld.host().tick(1);
        assertNull(DjMusicPlayer.getPlaybackStatus(MusicPlayerItem.PERSONAL_PLAYBACK_POS));
    }

    /** The server tick hook keeps allays dancing near a DJ house that plays (started by redstone, nobody near); the player tick hook ends it. */
    @Test
    void serverTickHookKeepsAllaysDancingToAPlayingDjHouse() throws Exception {
        BlockPos pos = TestWorld.freshPos();
        // Standing 500 blocks off keeps any player from being near, so only redstone starts the
        // house.
        TestWorld.player().setPos(pos.getX(), pos.getY(), pos.getZ() + 500);
        DjHouseBlockEntity house = TestWorld.place(pos, ModBlocks.DJ_HOUSE.get());
        house.setItem(0, TestWorld.villager());
        house.setItem(1, recordedMemory());
        Allay allay = new Allay(EntityType.ALLAY, TestWorld.level());
        allay.setPos(pos.getX() + 3, pos.getY(), pos.getZ());
        TestWorld.level().addFreshEntity(allay);
        // The redstone block above the house powers it.
        TestWorld.level().setBlock(pos.above(), Blocks.REDSTONE_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        assertFalse(allay.isDancing());
        // Twenty ticks leave time for playback to start and the allay to react.
        TestWorld.host().tick(20);
        assertTrue(allay.isDancing());
        // The player tick hook stops the playback of a house that is gone.
        TestWorld.level().setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        // Once the block is air, ten ticks are enough for the dancing to end.
        TestWorld.host().tick(10);
        assertFalse(allay.isDancing());
    }

    /** A music memory holding one recorded track, a few seconds of silence in the server's music store. */
    private static ItemStack recordedMemory() throws Exception {
        // 200 frames of about 26 ms each make roughly 5.2 seconds, which readMp3DurationSeconds
        // rounds down to 5.
        TestWorld.djMp3("hook.mp3", 200);
        ItemStack memory = new ItemStack(ModItems.MUSIC_MEMORY.get());
        // The reference's "dj:" prefix points at the file just written into the store.
        MusicMemoryItem.addMusic(memory, "hook.mp3", "dj:hook.mp3");
        return memory;
    }
}
