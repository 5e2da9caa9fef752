package com.oblelix;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import com.oblelix.blockentity.CostumeHouseBlockEntity;
import com.oblelix.item.CoordinateMemoryItem;
import com.oblelix.item.HouseLinkerItem;
import com.oblelix.item.PackedVillagerItem;
import com.oblelix.registry.ModBlocks;
import com.oblelix.registry.ModItems;
import com.oblelix.util.HouseDataFiles;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import standin.Host;

/** Shared steps of the tests: the started host, a spot of its own for each test, placing, right-clicking, a villager, a house linker, wool, an MP3, a pack of JSON files. */
public final class TestWorld {
    private static final AtomicInteger NEXT_SPOT = new AtomicInteger();

    private TestWorld() {
    }

    public static Host host() {
        return Host.start();
    }

    public static ServerLevel level() {
        return host().level();
    }

    public static ServerPlayer player() {
        return host().player();
    }

    /** A spot 64 blocks away from every other test's, so tests sharing the one host don't meet. */
    public static BlockPos freshPos() {
        return new BlockPos(NEXT_SPOT.incrementAndGet() * 64, 64, 0);
    }

    @SuppressWarnings("unchecked")
    public static <T extends BlockEntity> T place(BlockPos pos, Block block) {
        level().setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
        return (T) level().getBlockEntity(pos);
    }

    /** A fresh entity of the type added to the level at x, y, z. */
    public static <T extends Entity> T spawn(EntityType<T> type, double x, double y, double z) {
        T entity = type.create(level());
        entity.moveTo(x, y, z, 0.0F, 0.0F);
        level().addFreshEntity(entity);
        return entity;
    }

    /** The player stands beside pos and right-clicks its top face holding the given stack. */
    public static InteractionResult rightClick(BlockPos pos, ItemStack held) {
        ServerPlayer player = player();
        player.setPos(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 1.5);
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        return player.gameMode.useItemOn(InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    /** A packed adult farmer, the villager a house needs to work. */
    public static ItemStack villager() {
        return PackedVillagerItem.createPresetVillagerStack(ModItems.PACKED_VILLAGER.get(), null,
                ResourceLocation.withDefaultNamespace("farmer"), false);
    }

    /** A house linker with one memory per entry: a house position (recorded with a coordinate memory), a workstation item, or null for none. */
    public static ItemStack linker(Object... entries) {
        ItemStack linker = new ItemStack(ModItems.HOUSE_LINKER.get());
        List<ItemStack> memories = new ArrayList<>(HouseLinkerItem.getStoredMemories(linker));
        for (int i = 0; i < entries.length; i++) {
            if (entries[i] instanceof BlockPos pos) {
                ItemStack memory = new ItemStack(ModItems.COORDINATE_MEMORY.get());
                CoordinateMemoryItem.tryUseOnHouse(memory, level(), pos, level().getBlockState(pos), player());
                memories.set(i, memory);
            } else if (entries[i] instanceof ItemStack stack) {
                memories.set(i, stack);
            }
        }
        HouseLinkerItem.saveStoredMemories(linker, memories);
        return linker;
    }

    /** A costume house at pos with a villager and 8, 7, 6... of the given wools (the wool tag bound), not yet opened. */
    public static CostumeHouseBlockEntity costumeHouse(BlockPos pos, Item... wools) {
        bindWoolTag();
        CostumeHouseBlockEntity house = place(pos, ModBlocks.COSTUME_HOUSE.get());
        house.setItem(0, villager());
        for (int i = 0; i < wools.length; i++) {
            house.setItem(CostumeHouseBlockEntity.WOOL_START + i, new ItemStack(wools[i], 8 - i));
        }
        return house;
    }

    /** Binds the vanilla wool tag (data the host does not ship) to every minecraft:*_wool item. */
    public static void bindWoolTag() {
        BuiltInRegistries.ITEM.bindTag(ItemTags.WOOL, BuiltInRegistries.ITEM.stream()
                .filter(item -> BuiltInRegistries.ITEM.getKey(item).toString().matches("minecraft:[a-z_]+_wool"))
                .map(BuiltInRegistries.ITEM::wrapAsHolder).toList());
    }

    /** n silent MPEG-1 Layer III frames: 128 kbit/s, 44.1 kHz, mono, 417 bytes and 1152 samples (26 ms) each. */
    public static byte[] mp3(int frames) {
        byte[] data = new byte[frames * 417];
        for (int i = 0; i < frames; i++) {
            System.arraycopy(new byte[] {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, (byte) 0xC0}, 0, data, i * 417, 4);
        }
        return data;
    }

    /** Writes mp3(frames) into the world's DJ music folder as fileName; returns its "dj:" reference. */
    public static String djMp3(String fileName, int frames) throws IOException {
        String reference = HouseDataFiles.DJ_REFERENCE_PREFIX + fileName;
        Path file = HouseDataFiles.resolveServerDjMusic(level(), reference);
        Files.createDirectories(file.getParent());
        Files.write(file, mp3(frames));
        return reference;
    }

    /** A data or resource pack of the test's own: each name's JSON text at namespace:folder/name.json. */
    public static ResourceManager jsonPack(String namespace, String folder, Map<String, String> files) {
        Map<ResourceLocation, Resource> resources = new LinkedHashMap<>();
        files.forEach((name, json) -> resources.put(ResourceLocation.fromNamespaceAndPath(namespace, folder + "/" + name + ".json"),
                new Resource("test", () -> new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)))));
        return new ResourceManager() {
            @Override
            public Optional<Resource> getResource(ResourceLocation location) {
                return Optional.ofNullable(resources.get(location));
            }

            @Override
            public Map<ResourceLocation, Resource> listResources(String directory, Predicate<ResourceLocation> filter) {
                Map<ResourceLocation, Resource> found = new LinkedHashMap<>();
                resources.forEach((id, resource) -> {
                    if (id.getPath().startsWith(directory + "/") && filter.test(id)) found.put(id, resource);
                });
                return found;
            }
        };
    }
}
