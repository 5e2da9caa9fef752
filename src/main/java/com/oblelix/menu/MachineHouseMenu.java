/*
 * Builds the container menu used by most villager-powered house machines and by the handheld music
 * player. On the server, a factory passes in the block entity and its synced data. On the client,
 * a matching factory reads the block position, any layout flags and a remote flag from the network
 * buffer, then looks the block entity up in the client level, falling back to blank containers
 * sized for the type. The constructor wraps the data with a side-button value, registers it for
 * syncing, opens the container, adds the type's machine slots and then the player inventory.
 * Button ids go to clickMenuButton, shift-clicks go to quickMoveStack and moveIntoMachine, and
 * stillValid closes the menu; nested Slot subclasses hold each slot kind's placement filter and
 * stack limit.
 */
package com.oblelix.menu;

import com.oblelix.blockentity.AbstractMachineHouseBlockEntity;
import com.oblelix.blockentity.BeehiveHouseBlockEntity;
import com.oblelix.blockentity.BlazeHouseBlockEntity;
import com.oblelix.blockentity.BreakerHouseBlockEntity;
import com.oblelix.blockentity.BreezeHouseBlockEntity;
import com.oblelix.blockentity.CartographyHouseBlockEntity;
import com.oblelix.blockentity.CatHouseBlockEntity;
import com.oblelix.blockentity.ChickenHouseBlockEntity;
import com.oblelix.blockentity.ChunkHouseBlockEntity;
import com.oblelix.blockentity.CollectionHouseBlockEntity;
import com.oblelix.blockentity.CompactHouseBlockEntity;
import com.oblelix.blockentity.CompactStorageHouseBlockEntity;
import com.oblelix.blockentity.CraftHouseBlockEntity;
import com.oblelix.blockentity.CreeperHouseBlockEntity;
import com.oblelix.blockentity.CureHouseBlockEntity;
import com.oblelix.blockentity.DismantlingHouseBlockEntity;
import com.oblelix.blockentity.DisposalHouseBlockEntity;
import com.oblelix.blockentity.DjHouseBlockEntity;
import com.oblelix.blockentity.ElevatorHouseBlockEntity;
import com.oblelix.blockentity.EnchantHouseBlockEntity;
import com.oblelix.blockentity.EnderHouseBlockEntity;
import com.oblelix.blockentity.ExperienceHouseBlockEntity;
import com.oblelix.blockentity.FamilyHouseBlockEntity;
import com.oblelix.blockentity.FeedingHouseBlockEntity;
import com.oblelix.blockentity.FishingHouseBlockEntity;
import com.oblelix.blockentity.FrogHouseBlockEntity;
import com.oblelix.blockentity.FurnaceHouseBlockEntity;
import com.oblelix.blockentity.GhastHouseBlockEntity;
import com.oblelix.blockentity.GrindstoneHouseBlockEntity;
import com.oblelix.blockentity.HopperHouseBlockEntity;
import com.oblelix.blockentity.MachineHouseType;
import com.oblelix.blockentity.ObserverHouseBlockEntity;
import com.oblelix.blockentity.OperationalHouseBlockEntity;
import com.oblelix.blockentity.PiglinHouseBlockEntity;
import com.oblelix.blockentity.PillagerHouseBlockEntity;
import com.oblelix.blockentity.PlacerHouseBlockEntity;
import com.oblelix.blockentity.SkeletonHouseBlockEntity;
import com.oblelix.blockentity.SnifferHouseBlockEntity;
import com.oblelix.blockentity.SpawnerHouseBlockEntity;
import com.oblelix.blockentity.SpeakerHouseBlockEntity;
import com.oblelix.blockentity.TeleporterHouseBlockEntity;
import com.oblelix.blockentity.TradingTableBlockEntity;
import com.oblelix.blockentity.WitchHouseBlockEntity;
import com.oblelix.blockentity.WoolHouseBlockEntity;
import com.oblelix.item.MusicPlayerItem;
import com.oblelix.item.PackedVillagerItem;
import com.oblelix.network.DjPlaybackControlPacket;
import com.oblelix.registry.ModBlocks;
import com.oblelix.registry.ModItems;
import com.oblelix.registry.ModMenus;
import com.oblelix.util.ItemDataHelper;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

/**
 * One class serves every house type that has no menu of its own: houseType, together with the
 * music-player and multi-layout flags, decides the slot layout, the button ids that are honoured,
 * the shift-click targets and the validity check. It implements RemoteHouseMenu so the remote flag
 * read from the buffer can be stored and queried through setRemoteHouseLinker and
 * isRemoteHouseLinker.
 */
public class MachineHouseMenu extends AbstractContainerMenu implements RemoteHouseMenu {

    /**
     * Default top edge of the player inventory grid. The hotbar is drawn 58 pixels below it, so
     * with 84 the hotbar row sits at y 142.
     */
    private static final int PLAYER_INV_Y = 84;
    private static final int PLAYER_INV_X = 8;
    /**
     * Used instead of PLAYER_INV_Y for the types accepted by usesTallOneSlotGui, which moves the
     * inventory 36 pixels lower than the default.
     */
    private static final int TALL_PLAYER_INV_Y = 120;
    /**
     * DJ layouts, which also cover the music player, move the inventory grid right to x 126; the
     * music memory slot sits at the same x.
     */
    private static final int DJ_PLAYER_INV_X = 126;

    /**
     * Holds the house block entity, a MusicPlayerContainer for the held music player, or a plain
     * SimpleContainer on the client when the block entity at the position is missing or of another
     * house type.
     */
    private final Container container;
    private final ContainerLevelAccess access;
    private final BlockPos blockPos;
    private final MachineHouseType houseType;
    /**
     * House values wrapped by OperationalHouseMenuData; after construction every read and write in
     * this class goes through this wrapped object, never the raw one passed in.
     */
    private final ContainerData data;
    /**
     * True only for menus built by the musicPlayer factories; it switches off the villager slot,
     * restricts shift-clicks and changes stillValid to look for the item.
     */
    private final boolean musicPlayer;
    /**
     * Identifies the music player stack in the player's inventory; it is null for every
     * block-based menu.
     */
    private final UUID musicPlayerId;
    /**
     * Stays false unless the house type is COLLECTION, whatever flag was passed in; it selects the
     * larger collection layout.
     */
    private final boolean multiCollection;
    private final boolean multiSpawner;
    /**
     * Number of slots added before the player inventory. quickMoveStack treats indices below it as
     * machine slots and the rest as player slots.
     */
    private int machineSlotCount;
    /**
     * Set after construction by each buffer factory from the flag at the end of the buffer; when
     * true, stillValid checks that the remote target is loaded instead of the player's distance to
     * the block.
     */
    private boolean remoteHouseLinker;

    /**
     * Client factory for the spawner. The buffer holds the position, then an optional
     * multi-spawner flag, then the remote flag, and they must be read in that order.
     */
    public static MachineHouseMenu spawner(int id, Inventory inv, FriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        // The readableBytes check lets a buffer with nothing after the position count as a single
        // spawner instead of failing to read a boolean.
        boolean multiSpawner = buf.readableBytes() > 0 && buf.readBoolean();
        // Seven data values and ten slots; the ten slots cover container indices 0 to 9, which the
        // multi-spawner layout needs for its villager and nine egg slots.
        MachineHouseMenu menu = fromLevel(id, inv, pos, MachineHouseType.SPAWNER, 7, 10, false, multiSpawner);
        menu.setRemoteHouseLinker(RemoteHouseMenu.readRemoteFlag(buf));
        return menu;
    }

    /**
     * Like the other buffer factories, passes a data count for the fallback data and a slot count
     * that covers every container index addMachineSlots uses for the type; here 6 covers the
     * villager at 0 and inputs 1 to 5.
     */
    public static MachineHouseMenu feeding(int id, Inventory inv, FriendlyByteBuf buf) {
        return fromNetworkBuffer(id, inv, buf, MachineHouseType.FEEDING, 4, 6);
    }

    public static MachineHouseMenu family(int id, Inventory inv, FriendlyByteBuf buf) {
        return fromNetworkBuffer(id, inv, buf, MachineHouseType.FAMILY, 3, 10);
    }

    public static MachineHouseMenu frog(int id, Inventory inv, FriendlyByteBuf buf) {
        return fromNetworkBuffer(id, inv, buf, MachineHouseType.FROG, 3, 7);
    }

    public static MachineHouseMenu wool(int id, Inventory inv, FriendlyByteBuf buf) {
        return fromNetworkBuffer(id, inv, buf, MachineHouseType.WOOL, 3, 10);
    }

    public static MachineHouseMenu piglin(int id, Inventory inv, FriendlyByteBuf buf) {
        // The 22 slots cover indices 0 to 21: villager, three gold slots and an 18-slot output
        // grid starting at 4.
        return fromNetworkBuffer(id, inv, buf, MachineHouseType.PIGLIN, 2, 22);
    }

    public static MachineHouseMenu furnace(int id, Inventory inv, FriendlyByteBuf buf) {
        return fromNetworkBuffer(id, inv, buf, MachineHouseType.FURNACE, 4, 12);
    }

    public static MachineHouseMenu placer(int id, Inventory inv, FriendlyByteBuf buf) {
        // A data count of 0 matches the empty SimpleContainerData the server-side placer factory
        // sends; the breaker, elevator, disposal, ender, skeleton, pillager and compact factories
        // pair up the same way.
        return fromNetworkBuffer(id, inv, buf, MachineHouseType.PLACER, 0, 10);
    }

    public static MachineHouseMenu breaker(int id, Inventory inv, FriendlyByteBuf buf) {
        return fromNetworkBuffer(id, inv, buf, MachineHouseType.BREAKER, 0, 12);
    }

    public static MachineHouseMenu cure(int id, Inventory inv, FriendlyByteBuf buf) {
        return fromNetworkBuffer(id, inv, buf, MachineHouseType.CURE, 3, 3);
    }

    public static MachineHouseMenu craft(int id, Inventory inv, FriendlyByteBuf buf) {
        // The 16 slots cover the villager, nine craft inputs, the recipe slot at 10 and five
        // outputs at 11 to 15.
        return fromNetworkBuffer(id, inv, buf, MachineHouseType.CRAFT, 3, 16);
    }

    public static MachineHouseMenu dismantling(int id, Inventory inv, FriendlyByteBuf buf) {
        return fromNetworkBuffer(id, inv, buf, MachineHouseType.DISMANTLING, 3, 11);
    }

    public static MachineHouseMenu elevator(int id, Inventory inv, FriendlyByteBuf buf) {
        return fromNetworkBuffer(id, inv, buf, MachineHouseType.ELEVATOR, 0, 1);
    }

    public static MachineHouseMenu teleporter(int id, Inventory inv, FriendlyByteBuf buf) {
        return fromNetworkBuffer(id, inv, buf, MachineHouseType.TELEPORTER, 7, 1);
    }

    public static MachineHouseMenu chunk(int id, Inventory inv, FriendlyByteBuf buf) {
        return fromNetworkBuffer(id, inv, buf, MachineHouseType.CHUNK, 2, 1);
    }

    public static MachineHouseMenu experience(int id, Inventory inv, FriendlyByteBuf buf) {
        return fromNetworkBuffer(id, inv, buf, MachineHouseType.EXPERIENCE, 3, 1);
    }

    public static MachineHouseMenu enchant(int id, Inventory inv, FriendlyByteBuf buf) {
        return fromNetworkBuffer(id, inv, buf, MachineHouseType.ENCHANT, 1, 3);
    }

    public static MachineHouseMenu grindstone(int id, Inventory inv, FriendlyByteBuf buf) {
        return fromNetworkBuffer(id, inv, buf, MachineHouseType.GRINDSTONE, 1, 3);
    }

    public static MachineHouseMenu beehive(int id, Inventory inv, FriendlyByteBuf buf) {
        return fromNetworkBuffer(id, inv, buf, MachineHouseType.BEEHIVE, 2, 6);
    }

    public static MachineHouseMenu chicken(int id, Inventory inv, FriendlyByteBuf buf) {
        return fromNetworkBuffer(id, inv, buf, MachineHouseType.CHICKEN, 2, 6);
    }

    public static MachineHouseMenu fishing(int id, Inventory inv, FriendlyByteBuf buf) {
        return fromNetworkBuffer(id, inv, buf, MachineHouseType.FISHING, 2, 6);
    }

    public static MachineHouseMenu cartography(int id, Inventory inv, FriendlyByteBuf buf) {
        // The cartography house is opened as the MULTI type, so it uses the MULTI menu, layout and
        // validity block.
        return fromNetworkBuffer(id, inv, buf, MachineHouseType.MULTI, 11, 1);
    }

    public static MachineHouseMenu disposal(int id, Inventory inv, FriendlyByteBuf buf) {
        return fromNetworkBuffer(id, inv, buf, MachineHouseType.DISPOSAL, 0, 19);
    }

    /**
     * Client factory for the collection house, read in the order position, optional multi flag,
     * remote flag. Twenty slots are needed because the memory slot is container index 19 in both
     * layouts.
     */
    public static MachineHouseMenu collection(int id, Inventory inv, FriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        boolean multiCollection = buf.readableBytes() > 0 && buf.readBoolean();
        MachineHouseMenu menu = fromLevel(id, inv, pos, MachineHouseType.COLLECTION, 3, 20, multiCollection);
        menu.setRemoteHouseLinker(RemoteHouseMenu.readRemoteFlag(buf));
        return menu;
    }

    public static MachineHouseMenu ender(int id, Inventory inv, FriendlyByteBuf buf) {
        return fromNetworkBuffer(id, inv, buf, MachineHouseType.ENDER, 0, 6);
    }

    public static MachineHouseMenu dj(int id, Inventory inv, FriendlyByteBuf buf) {
        // Two slots cover the villager at 0 and the music memory at 1.
        return fromNetworkBuffer(id, inv, buf, MachineHouseType.DJ, 4, 2);
    }

    /**
     * The music player is not a block, so its buffer carries only the UUID of the held item; no
     * position or remote flag is read.
     */
    public static MachineHouseMenu musicPlayer(int id, Inventory inv, FriendlyByteBuf buf) {
        UUID playerId = buf.readUUID();
        return musicPlayer(id, inv, playerId);
    }

    public static MachineHouseMenu speaker(int id, Inventory inv, FriendlyByteBuf buf) {
        return fromNetworkBuffer(id, inv, buf, MachineHouseType.SPEAKER, 4, 2);
    }

    public static MachineHouseMenu skeleton(int id, Inventory inv, FriendlyByteBuf buf) {
        return fromNetworkBuffer(id, inv, buf, MachineHouseType.SKELETON, 0, 2);
    }

    public static MachineHouseMenu pillager(int id, Inventory inv, FriendlyByteBuf buf) {
        return fromNetworkBuffer(id, inv, buf, MachineHouseType.PILLAGER, 0, 3);
    }

    public static MachineHouseMenu ghast(int id, Inventory inv, FriendlyByteBuf buf) {
        return fromNetworkBuffer(id, inv, buf, MachineHouseType.GHAST, 2, 2);
    }

    public static MachineHouseMenu creeper(int id, Inventory inv, FriendlyByteBuf buf) {
        return fromNetworkBuffer(id, inv, buf, MachineHouseType.CREEPER, 2, 2);
    }

    public static MachineHouseMenu observer(int id, Inventory inv, FriendlyByteBuf buf) {
        return fromNetworkBuffer(id, inv, buf, MachineHouseType.OBSERVER, 3, 2);
    }

    public static MachineHouseMenu cat(int id, Inventory inv, FriendlyByteBuf buf) {
        return fromNetworkBuffer(id, inv, buf, MachineHouseType.CAT, 3, 2);
    }

    public static MachineHouseMenu blaze(int id, Inventory inv, FriendlyByteBuf buf) {
        return fromNetworkBuffer(id, inv, buf, MachineHouseType.BLAZE, 1, 5);
    }

    public static MachineHouseMenu breeze(int id, Inventory inv, FriendlyByteBuf buf) {
        return fromNetworkBuffer(id, inv, buf, MachineHouseType.BREEZE, 3, 1);
    }

    public static MachineHouseMenu witch(int id, Inventory inv, FriendlyByteBuf buf) {
        return fromNetworkBuffer(id, inv, buf, MachineHouseType.WITCH, 1, 1);
    }

    public static MachineHouseMenu hopper(int id, Inventory inv, FriendlyByteBuf buf) {
        return fromNetworkBuffer(id, inv, buf, MachineHouseType.HOPPER, 3, 7);
    }

    public static MachineHouseMenu compact(int id, Inventory inv, FriendlyByteBuf buf) {
        return fromNetworkBuffer(id, inv, buf, MachineHouseType.COMPACT, 0, 2);
    }

    public static MachineHouseMenu compactStorage(int id, Inventory inv, FriendlyByteBuf buf) {
        return fromNetworkBuffer(id, inv, buf, MachineHouseType.COMPACT_STORAGE, 1, 9);
    }

    public static MachineHouseMenu sniffer(int id, Inventory inv, FriendlyByteBuf buf) {
        return fromNetworkBuffer(id, inv, buf, MachineHouseType.SNIFFER, 3, 11);
    }

    public static MachineHouseMenu tradingTable(int id, Inventory inv, FriendlyByteBuf buf) {
        return fromNetworkBuffer(id, inv, buf, MachineHouseType.TRADING_TABLE, 5, 2);
    }

    /**
     * Server-side factories pass the block entity itself as the container, so each slot reads and
     * writes the block entity's inventory directly, and pass its getData values for syncing to the
     * client.
     */
    public static MachineHouseMenu spawner(int id, Inventory inv, SpawnerHouseBlockEntity be, BlockPos pos) {
        return new MachineHouseMenu(id, inv, be, be.getData(), pos, MachineHouseType.SPAWNER);
    }

    public static MachineHouseMenu feeding(int id, Inventory inv, FeedingHouseBlockEntity be, BlockPos pos) {
        return new MachineHouseMenu(id, inv, be, be.getData(), pos, MachineHouseType.FEEDING);
    }

    public static MachineHouseMenu family(int id, Inventory inv, FamilyHouseBlockEntity be, BlockPos pos) {
        return new MachineHouseMenu(id, inv, be, be.getData(), pos, MachineHouseType.FAMILY);
    }

    public static MachineHouseMenu frog(int id, Inventory inv, FrogHouseBlockEntity be, BlockPos pos) {
        return new MachineHouseMenu(id, inv, be, be.getData(), pos, MachineHouseType.FROG);
    }

    public static MachineHouseMenu wool(int id, Inventory inv, WoolHouseBlockEntity be, BlockPos pos) {
        return new MachineHouseMenu(id, inv, be, be.getData(), pos, MachineHouseType.WOOL);
    }

    public static MachineHouseMenu piglin(int id, Inventory inv, PiglinHouseBlockEntity be, BlockPos pos) {
        return new MachineHouseMenu(id, inv, be, be.getData(), pos, MachineHouseType.PIGLIN);
    }

    public static MachineHouseMenu furnace(int id, Inventory inv, FurnaceHouseBlockEntity be, BlockPos pos) {
        return new MachineHouseMenu(id, inv, be, be.getData(), pos, MachineHouseType.FURNACE);
    }

    public static MachineHouseMenu placer(int id, Inventory inv, PlacerHouseBlockEntity be, BlockPos pos) {
        // The placer syncs no values of its own; only the side-button value added by
        // OperationalHouseMenuData goes to the client.
        return new MachineHouseMenu(id, inv, be, new SimpleContainerData(0), pos, MachineHouseType.PLACER);
    }

    public static MachineHouseMenu breaker(int id, Inventory inv, BreakerHouseBlockEntity be, BlockPos pos) {
        return new MachineHouseMenu(id, inv, be, new SimpleContainerData(0), pos, MachineHouseType.BREAKER);
    }

    public static MachineHouseMenu cure(int id, Inventory inv, CureHouseBlockEntity be, BlockPos pos) {
        return new MachineHouseMenu(id, inv, be, be.getData(), pos, MachineHouseType.CURE);
    }

    public static MachineHouseMenu craft(int id, Inventory inv, CraftHouseBlockEntity be, BlockPos pos) {
        return new MachineHouseMenu(id, inv, be, be.getData(), pos, MachineHouseType.CRAFT);
    }

    public static MachineHouseMenu dismantling(int id, Inventory inv, DismantlingHouseBlockEntity be, BlockPos pos) {
        return new MachineHouseMenu(id, inv, be, be.getData(), pos, MachineHouseType.DISMANTLING);
    }

    public static MachineHouseMenu elevator(int id, Inventory inv, ElevatorHouseBlockEntity be, BlockPos pos) {
        return new MachineHouseMenu(id, inv, be, new SimpleContainerData(0), pos, MachineHouseType.ELEVATOR);
    }

    public static MachineHouseMenu teleporter(int id, Inventory inv, TeleporterHouseBlockEntity be, BlockPos pos) {
        return new MachineHouseMenu(id, inv, be, be.getData(), pos, MachineHouseType.TELEPORTER);
    }

    public static MachineHouseMenu chunk(int id, Inventory inv, ChunkHouseBlockEntity be, BlockPos pos) {
        return new MachineHouseMenu(id, inv, be, be.getData(), pos, MachineHouseType.CHUNK);
    }

    public static MachineHouseMenu experience(int id, Inventory inv, ExperienceHouseBlockEntity be, BlockPos pos) {
        return new MachineHouseMenu(id, inv, be, be.getData(), pos, MachineHouseType.EXPERIENCE);
    }

    public static MachineHouseMenu enchant(int id, Inventory inv, EnchantHouseBlockEntity be, BlockPos pos) {
        return new MachineHouseMenu(id, inv, be, be.getData(), pos, MachineHouseType.ENCHANT);
    }

    public static MachineHouseMenu grindstone(int id, Inventory inv, EnchantHouseBlockEntity be, BlockPos pos) {
        return new MachineHouseMenu(id, inv, be, be.getData(), pos, MachineHouseType.GRINDSTONE);
    }

    public static MachineHouseMenu beehive(int id, Inventory inv, BeehiveHouseBlockEntity be, BlockPos pos) {
        return new MachineHouseMenu(id, inv, be, be.getData(), pos, MachineHouseType.BEEHIVE);
    }

    public static MachineHouseMenu chicken(int id, Inventory inv, ChickenHouseBlockEntity be, BlockPos pos) {
        return new MachineHouseMenu(id, inv, be, be.getData(), pos, MachineHouseType.CHICKEN);
    }

    public static MachineHouseMenu fishing(int id, Inventory inv, FishingHouseBlockEntity be, BlockPos pos) {
        return new MachineHouseMenu(id, inv, be, be.getData(), pos, MachineHouseType.FISHING);
    }

    /**
     * The cartography block entity is shown through the MULTI type, matching the client factory.
     */
    public static MachineHouseMenu cartography(int id, Inventory inv, CartographyHouseBlockEntity be, BlockPos pos) {
        return new MachineHouseMenu(id, inv, be, be.getData(), pos, MachineHouseType.MULTI);
    }

    public static MachineHouseMenu disposal(int id, Inventory inv, DisposalHouseBlockEntity be, BlockPos pos) {
        return new MachineHouseMenu(id, inv, be, new SimpleContainerData(0), pos, MachineHouseType.DISPOSAL);
    }

    public static MachineHouseMenu collection(int id, Inventory inv, CollectionHouseBlockEntity be, BlockPos pos) {
        return new MachineHouseMenu(id, inv, be, be.getData(), pos, MachineHouseType.COLLECTION);
    }

    public static MachineHouseMenu ender(int id, Inventory inv, EnderHouseBlockEntity be, BlockPos pos) {
        return new MachineHouseMenu(id, inv, be, new SimpleContainerData(0), pos, MachineHouseType.ENDER);
    }

    public static MachineHouseMenu dj(int id, Inventory inv, DjHouseBlockEntity be, BlockPos pos) {
        return new MachineHouseMenu(id, inv, be, be.getData(), pos, MachineHouseType.DJ);
    }

    /**
     * Finds the held music player stack by UUID and exposes its stored memory through a two-slot
     * container. BlockPos.ZERO is passed because there is no block, and the DJ type is reused for
     * layout, with the musicPlayer flag removing the villager slot. If no stack is found,
     * stillValid closes the menu on its next check.
     */
    public static MachineHouseMenu musicPlayer(int id, Inventory inv, UUID playerId) {
        ItemStack playerStack = MusicPlayerItem.find(inv.player, playerId);
        MusicPlayerContainer playerContainer = new MusicPlayerContainer(playerStack);
        return new MachineHouseMenu(id, inv, playerContainer, musicPlayerData(playerStack), BlockPos.ZERO,
                MachineHouseType.DJ, ModMenus.MUSIC_PLAYER.get(), true, playerId);
    }

    /**
     * Serves four values straight from the item's tag: shuffle, repeat mode, volume and personal
     * priority. Nothing is cached, so each get reflects the tag as it is at that moment.
     */
    private static ContainerData musicPlayerData(ItemStack stack) {
        return new ContainerData() {
            @Override
            public int get(int index) {
                CompoundTag tag = ItemDataHelper.getTag(stack);
                // A missing tag reads as shuffle off, repeat 0 and volume 100. A stored volume of
                // 150 reads back as 100, and -5 reads as 0.
                return switch (index) {
                    case 0 -> tag != null && tag.getBoolean("ShufflePlayback") ? 1 : 0;
                    case 1 -> tag == null ? 0 : tag.getInt("RepeatMode");
                    case 2 -> tag != null && tag.contains("PlaybackVolume")
                            ? Math.max(0, Math.min(100, tag.getInt("PlaybackVolume")))
                            : 100;
                    // Personal priority is read through MusicPlayerItem, while set writes the
                    // PersonalPriority key directly.
                    case 3 -> MusicPlayerItem.isPersonalPriority(stack) ? 1 : 0;
                    default -> 0;
                };
            }

            @Override
            public void set(int index, int value) {
                // An empty stack means the player no longer has the item, so writes are dropped
                // instead of adding tag data to an empty stack.
                if (stack.isEmpty()) {
                    return;
                }
                ItemDataHelper.update(stack, tag -> {
                    switch (index) {
                        case 0 -> tag.putBoolean("ShufflePlayback", value != 0);
                        // Repeat mode accepts only 1 or 2; any other value, for example 3 or -1,
                        // is stored as 0.
                        case 1 -> tag.putInt("RepeatMode", value == 1 || value == 2 ? value : 0);
                        // Volume is clamped on write too, so clickMenuButton's 300 to 400 range
                        // stores 0 to 100 and out-of-range values cannot get in.
                        case 2 -> tag.putInt("PlaybackVolume", Math.max(0, Math.min(100, value)));
                        case 3 -> tag.putBoolean("PersonalPriority", value != 0);
                        default -> {
                        }
                    }
                });
            }

            @Override
            public int getCount() {
                // Four values, indices 0 to 3, which clickMenuButton reaches as indices 2 and 3
                // for volume and priority.
                return 4;
            }
        };
    }

    public static MachineHouseMenu speaker(int id, Inventory inv, SpeakerHouseBlockEntity be, BlockPos pos) {
        return new MachineHouseMenu(id, inv, be, be.getData(), pos, MachineHouseType.SPEAKER);
    }

    public static MachineHouseMenu skeleton(int id, Inventory inv, SkeletonHouseBlockEntity be, BlockPos pos) {
        return new MachineHouseMenu(id, inv, be, new SimpleContainerData(0), pos, MachineHouseType.SKELETON);
    }

    public static MachineHouseMenu pillager(int id, Inventory inv, PillagerHouseBlockEntity be, BlockPos pos) {
        return new MachineHouseMenu(id, inv, be, new SimpleContainerData(0), pos, MachineHouseType.PILLAGER);
    }

    public static MachineHouseMenu ghast(int id, Inventory inv, GhastHouseBlockEntity be, BlockPos pos) {
        return new MachineHouseMenu(id, inv, be, be.getData(), pos, MachineHouseType.GHAST);
    }

    public static MachineHouseMenu creeper(int id, Inventory inv, CreeperHouseBlockEntity be, BlockPos pos) {
        return new MachineHouseMenu(id, inv, be, be.getData(), pos, MachineHouseType.CREEPER);
    }

    public static MachineHouseMenu observer(int id, Inventory inv, ObserverHouseBlockEntity be, BlockPos pos) {
        return new MachineHouseMenu(id, inv, be, be.getData(), pos, MachineHouseType.OBSERVER);
    }

    public static MachineHouseMenu cat(int id, Inventory inv, CatHouseBlockEntity be, BlockPos pos) {
        return new MachineHouseMenu(id, inv, be, be.getData(), pos, MachineHouseType.CAT);
    }

    public static MachineHouseMenu blaze(int id, Inventory inv, BlazeHouseBlockEntity be, BlockPos pos) {
        return new MachineHouseMenu(id, inv, be, be.getData(), pos, MachineHouseType.BLAZE);
    }

    public static MachineHouseMenu breeze(int id, Inventory inv, BreezeHouseBlockEntity be, BlockPos pos) {
        return new MachineHouseMenu(id, inv, be, be.getData(), pos, MachineHouseType.BREEZE);
    }

    public static MachineHouseMenu witch(int id, Inventory inv, WitchHouseBlockEntity be, BlockPos pos) {
        return new MachineHouseMenu(id, inv, be, be.getData(), pos, MachineHouseType.WITCH);
    }

    public static MachineHouseMenu hopper(int id, Inventory inv, HopperHouseBlockEntity be, BlockPos pos) {
        return new MachineHouseMenu(id, inv, be, be.getData(), pos, MachineHouseType.HOPPER);
    }

    public static MachineHouseMenu compact(int id, Inventory inv, CompactHouseBlockEntity be, BlockPos pos) {
        return new MachineHouseMenu(id, inv, be, new SimpleContainerData(0), pos, MachineHouseType.COMPACT);
    }

    public static MachineHouseMenu compactStorage(int id, Inventory inv, CompactStorageHouseBlockEntity be, BlockPos pos) {
        return new MachineHouseMenu(id, inv, be, be.getData(), pos, MachineHouseType.COMPACT_STORAGE);
    }

    public static MachineHouseMenu sniffer(int id, Inventory inv, SnifferHouseBlockEntity be, BlockPos pos) {
        return new MachineHouseMenu(id, inv, be, be.getData(), pos, MachineHouseType.SNIFFER);
    }

    public static MachineHouseMenu tradingTable(int id, Inventory inv, TradingTableBlockEntity be, BlockPos pos) {
        return new MachineHouseMenu(id, inv, be, be.getData(), pos, MachineHouseType.TRADING_TABLE);
    }

    /**
     * Shared client path for houses with no extra layout flag: the position comes first and the
     * remote flag last, so the writer must put them in that order.
     */
    private static MachineHouseMenu fromNetworkBuffer(int id, Inventory inv, FriendlyByteBuf buffer,
                                                      MachineHouseType type, int dataCount, int slotCount) {
        BlockPos pos = buffer.readBlockPos();
        MachineHouseMenu menu = fromLevel(id, inv, pos, type, dataCount, slotCount);
        menu.setRemoteHouseLinker(RemoteHouseMenu.readRemoteFlag(buffer));
        return menu;
    }

    /**
     * Looks up the block entity at the position in the player's level. It is used only if it is a
     * machine house of the same type; otherwise an empty SimpleContainer of slotCount slots and
     * SimpleContainerData of dataCount values are used, so the menu can still be built.
     */
    private static MachineHouseMenu fromLevel(int id, Inventory inv, BlockPos pos, MachineHouseType type,
                                              int dataCount, int slotCount) {
        // Comparing getHouseType guards against another house block entity sitting at the
        // position, which would otherwise be given the wrong layout.
        if (inv.player.level().getBlockEntity(pos) instanceof AbstractMachineHouseBlockEntity be
            && be.getHouseType() == type) {
            ContainerData data = getBlockEntityData(be, dataCount);
            // This path uses the six-argument constructor, which reads the multi flags from the
            // block entity itself.
            return new MachineHouseMenu(id, inv, be, data, pos, type);
        }
        // With this fallback the constructor sees no collection or spawner block entity, so both
        // multi flags come out false.
        return new MachineHouseMenu(id, inv, new SimpleContainer(slotCount), new SimpleContainerData(dataCount), pos, type);
    }

    /**
     * Overload for the collection house that takes the multi flag from the buffer instead of from
     * the block entity, passing false for the spawner flag.
     */
    private static MachineHouseMenu fromLevel(int id, Inventory inv, BlockPos pos, MachineHouseType type,
                                              int dataCount, int slotCount, boolean multiCollection) {
        if (inv.player.level().getBlockEntity(pos) instanceof AbstractMachineHouseBlockEntity be
            && be.getHouseType() == type) {
            return new MachineHouseMenu(id, inv, be, getBlockEntityData(be, dataCount), pos, type,
                    menuType(type), false, null, multiCollection, false);
        }
        return new MachineHouseMenu(id, inv, new SimpleContainer(slotCount), new SimpleContainerData(dataCount),
                pos, type, menuType(type), false, null, multiCollection, false);
    }

    /**
     * Overload for the spawner that passes both multi flags from the caller; the constructor keeps
     * each one only for its own house type.
     */
    private static MachineHouseMenu fromLevel(int id, Inventory inv, BlockPos pos, MachineHouseType type,
                                              int dataCount, int slotCount, boolean multiCollection, boolean multiSpawner) {
        if (inv.player.level().getBlockEntity(pos) instanceof AbstractMachineHouseBlockEntity be
            && be.getHouseType() == type) {
            return new MachineHouseMenu(id, inv, be, getBlockEntityData(be, dataCount), pos, type,
                    menuType(type), false, null, multiCollection, multiSpawner);
        }
        return new MachineHouseMenu(id, inv, new SimpleContainer(slotCount), new SimpleContainerData(dataCount),
                pos, type, menuType(type), false, null, multiCollection, multiSpawner);
    }

    /**
     * Returns the getData values of the first block entity class that matches, in the order tested
     * here. Any other block entity gets a new SimpleContainerData of dataCount values, the same as
     * the fallback in fromLevel.
     */
    private static ContainerData getBlockEntityData(AbstractMachineHouseBlockEntity be, int dataCount) {
        if (be instanceof SpawnerHouseBlockEntity spawner) {
            return spawner.getData();
        }
        if (be instanceof FeedingHouseBlockEntity feeding) {
            return feeding.getData();
        }
        if (be instanceof FamilyHouseBlockEntity family) {
            return family.getData();
        }
        if (be instanceof FrogHouseBlockEntity frog) {
            return frog.getData();
        }
        if (be instanceof WoolHouseBlockEntity wool) {
            return wool.getData();
        }
        if (be instanceof PiglinHouseBlockEntity piglin) {
            return piglin.getData();
        }
        if (be instanceof FurnaceHouseBlockEntity furnace) {
            return furnace.getData();
        }
        if (be instanceof CureHouseBlockEntity cure) {
            return cure.getData();
        }
        if (be instanceof CraftHouseBlockEntity craft) {
            return craft.getData();
        }
        if (be instanceof DismantlingHouseBlockEntity dismantling) {
            return dismantling.getData();
        }
        if (be instanceof CollectionHouseBlockEntity collection) {
            return collection.getData();
        }
        if (be instanceof ChunkHouseBlockEntity chunk) {
            return chunk.getData();
        }
        if (be instanceof ExperienceHouseBlockEntity experience) {
            return experience.getData();
        }
        if (be instanceof EnchantHouseBlockEntity enchant) {
            return enchant.getData();
        }
        if (be instanceof BeehiveHouseBlockEntity beehive) {
            return beehive.getData();
        }
        if (be instanceof FishingHouseBlockEntity fishing) {
            return fishing.getData();
        }
        if (be instanceof CartographyHouseBlockEntity cartography) {
            return cartography.getData();
        }
        if (be instanceof DjHouseBlockEntity djHouse) {
            return djHouse.getData();
        }
        if (be instanceof SpeakerHouseBlockEntity speakerHouse) {
            return speakerHouse.getData();
        }
        if (be instanceof HopperHouseBlockEntity hopper) {
            return hopper.getData();
        }
        if (be instanceof CompactStorageHouseBlockEntity compactStorage) {
            return compactStorage.getData();
        }
        if (be instanceof TradingTableBlockEntity tradingTable) {
            return tradingTable.getData();
        }
        if (be instanceof GhastHouseBlockEntity ghast) {
            return ghast.getData();
        }
        if (be instanceof CreeperHouseBlockEntity creeper) {
            return creeper.getData();
        }
        if (be instanceof ObserverHouseBlockEntity observer) {
            return observer.getData();
        }
        if (be instanceof CatHouseBlockEntity cat) {
            return cat.getData();
        }
        if (be instanceof BlazeHouseBlockEntity blaze) {
            return blaze.getData();
        }
        if (be instanceof BreezeHouseBlockEntity breeze) {
            return breeze.getData();
        }
        if (be instanceof WitchHouseBlockEntity witch) {
            return witch.getData();
        }
        if (be instanceof SnifferHouseBlockEntity sniffer) {
            return sniffer.getData();
        }
        return new SimpleContainerData(dataCount);
    }

    /**
     * Shortest constructor, used by the server factories and by fromLevel; it picks the registered
     * menu type from the house type and marks the menu as not a music player.
     */
    private MachineHouseMenu(int id, Inventory inv, Container container, ContainerData data,
                             BlockPos pos, MachineHouseType type) {
        this(id, inv, container, data, pos, type, menuType(type), false, null);
    }

    private MachineHouseMenu(int id, Inventory inv, Container container, ContainerData data,
                             BlockPos pos, MachineHouseType type, MenuType<MachineHouseMenu> menuType,
                             boolean musicPlayer, UUID musicPlayerId) {
        // Works out the multi flags from the container: true only when it is a collection or
        // spawner block entity reporting a link to its multi structure. The client fallback
        // SimpleContainer and MusicPlayerContainer always yield false.
        this(id, inv, container, data, pos, type, menuType, musicPlayer, musicPlayerId,
                container instanceof CollectionHouseBlockEntity collection && collection.isLinkedToCollectionMulti(),
                container instanceof SpawnerHouseBlockEntity spawner && spawner.isLinkedToSpawnerMulti());
    }

    /**
     * Full constructor. Data slots are registered and the container opened before any slot is
     * added, and machine slots are added before the player inventory so that machineSlotCount
     * marks the boundary quickMoveStack relies on.
     */
    private MachineHouseMenu(int id, Inventory inv, Container container, ContainerData data,
                             BlockPos pos, MachineHouseType type, MenuType<MachineHouseMenu> menuType,
                             boolean musicPlayer, UUID musicPlayerId, boolean multiCollection, boolean multiSpawner) {
        super(menuType, id);
        this.container = container;
        // One more slot past the house's own values carries the side button state.
        this.data = OperationalHouseMenuData.wrap(data, container);
        this.houseType = type;
        this.musicPlayer = musicPlayer;
        this.musicPlayerId = musicPlayerId;
        // Masks the flag by house type so that a stray true for another type cannot change its
        // layout or inventory position.
        this.multiCollection = type == MachineHouseType.COLLECTION && multiCollection;
        this.multiSpawner = type == MachineHouseType.SPAWNER && multiSpawner;
        // Stored as an immutable copy so the menu's position cannot change if the caller's
        // BlockPos is mutable.
        this.blockPos = pos.immutable();
        // Built on the player's level at the given position; stillValid uses it to check the block
        // and the player's distance.
        this.access = ContainerLevelAccess.create(inv.player.level(), pos);

        checkContainerSize(container, container.getContainerSize());
        // Registers the wrapped data, including the side-button value, so the client copy is
        // updated from the server.
        addDataSlots(this.data);
        // Paired with stopOpen in removed, so the container sees each open and close of this menu.
        container.startOpen(inv.player);

        addMachineSlots();
        // Recorded right after the machine slots, before any player slot exists. For a single
        // spawner it is 2, so menu indices 0 and 1 are machine slots and 2 onward belong to the
        // player.
        this.machineSlotCount = this.slots.size();
        addPlayerInventory(inv);
    }

    /**
     * Maps each house type to its registered menu type. Every enum constant is listed, so adding a
     * house type forces a new case here.
     */
    private static MenuType<MachineHouseMenu> menuType(MachineHouseType type) {
        return switch (type) {
            case SPAWNER -> ModMenus.SPAWNER_HOUSE.get();
            case FEEDING -> ModMenus.FEEDING_HOUSE.get();
            case FAMILY -> ModMenus.FAMILY_HOUSE.get();
            case FROG -> ModMenus.FROG_HOUSE.get();
            case WOOL -> ModMenus.WOOL_HOUSE.get();
            case PIGLIN -> ModMenus.PIGLIN_HOUSE.get();
            case FURNACE -> ModMenus.FURNACE_HOUSE.get();
            case PLACER -> ModMenus.PLACER_HOUSE.get();
            case BREAKER -> ModMenus.BREAKER_HOUSE.get();
            case CURE -> ModMenus.CURE_HOUSE.get();
            case CRAFT -> ModMenus.CRAFT_HOUSE.get();
            case DISMANTLING -> ModMenus.DISMANTLING_HOUSE.get();
            case ELEVATOR -> ModMenus.ELEVATOR_HOUSE.get();
            case TELEPORTER -> ModMenus.TELEPORTER_HOUSE.get();
            case CHUNK -> ModMenus.CHUNK_HOUSE.get();
            case EXPERIENCE -> ModMenus.EXPERIENCE_HOUSE.get();
            case ENCHANT -> ModMenus.ENCHANT_HOUSE.get();
            case GRINDSTONE -> ModMenus.GRINDSTONE_HOUSE.get();
            case BEEHIVE -> ModMenus.BEEHIVE_HOUSE.get();
            case CHICKEN -> ModMenus.CHICKEN_HOUSE.get();
            case FISHING -> ModMenus.FISHING_HOUSE.get();
            case MULTI -> ModMenus.MULTI_HOUSE.get();
            case DISPOSAL -> ModMenus.DISPOSAL_HOUSE.get();
            case COLLECTION -> ModMenus.COLLECTION_HOUSE.get();
            case ENDER -> ModMenus.ENDER_HOUSE.get();
            case DJ -> ModMenus.DJ_HOUSE.get();
            case SPEAKER -> ModMenus.SPEAKER_HOUSE.get();
            case SKELETON -> ModMenus.SKELETON_HOUSE.get();
            case PILLAGER -> ModMenus.PILLAGER_HOUSE.get();
            case GHAST -> ModMenus.GHAST_HOUSE.get();
            case CREEPER -> ModMenus.CREEPER_HOUSE.get();
            case OBSERVER -> ModMenus.OBSERVER_HOUSE.get();
            case CAT -> ModMenus.CAT_HOUSE.get();
            case BLAZE -> ModMenus.BLAZE_HOUSE.get();
            case BREEZE -> ModMenus.BREEZE_HOUSE.get();
            case WITCH -> ModMenus.WITCH_HOUSE.get();
            case HOPPER -> ModMenus.HOPPER_HOUSE.get();
            case COMPACT -> ModMenus.COMPACT_HOUSE.get();
            case COMPACT_STORAGE -> ModMenus.COMPACT_STORAGE_HOUSE.get();
            // These three types are opened through their own menu classes, so building them here
            // throws immediately.
            case MOVING -> throw new IllegalStateException("Moving house uses MovingHouseMenu");
            case SNIFFER -> ModMenus.SNIFFER_HOUSE.get();
            case TRADING_TABLE -> ModMenus.TRADING_TABLE.get();
            case TRADING_HOUSE -> throw new IllegalStateException("Trading house uses TradingHouseMenu");
            case COSTUME -> throw new IllegalStateException("Costume house uses CostumeHouseMenu");
        };
    }

    /**
     * Adds the slots for the current house type. The second Slot argument is the container index,
     * while the order of addSlot calls sets the menu index. quickMoveStack and moveIntoMachine use
     * menu indices, and clicked uses menu index 10, so reordering these calls changes which slots
     * they reach.
     */
    private void addMachineSlots() {
        switch (houseType) {
            case SPAWNER -> {
                // The multi layout puts nine egg slots in one row at y 65, container indices 1 to
                // 9. The single layout has one egg slot under the villager at index 1.
                if (multiSpawner) {
                    addSlot(new VillagerSlot(container, 0, 26, 23));
                    for (int i = 0; i < 9; i++) {
                        addSlot(new SpawnEggSlot(container, 1 + i, 8 + i * 18, 65));
                    }
                } else {
                    addSlot(new VillagerSlot(container, 0, 26, 23));
                    addSlot(new SpawnEggSlot(container, 1, 26, 46));
                }
            }
            case FEEDING -> {
                addSlot(new VillagerSlot(container, 0, 26, 50));
                for (int i = 0; i < 5; i++) {
                    // Plain slots: feeding inputs take any item, with no filter.
                    addSlot(new Slot(container, 1 + i, 62 + i * 18, 50));
                }
            }
            case FAMILY -> {
                // Two parent villager slots come first, so a packed villager shift-clicks into
                // menu indices 0 and 1 for this type.
                addSlot(new VillagerSlot(container, 0, 37, 22));
                addSlot(new VillagerSlot(container, 1, 55, 22));
                for (int i = 0; i < 3; i++) {
                    addSlot(new FamilyFoodSlot(container, 2 + i, 97 + i * 18, 22));
                }
                for (int i = 0; i < 5; i++) {
                    // Child slots are container indices 5 to 9, laid out at x 45 to 117.
                    addSlot(new FamilyChildSlot(container, 5 + i, 45 + i * 18, 50));
                }
            }
            case FROG -> {
                addSlot(new VillagerSlot(container, 0, 116, 23));
                for (int i = 0; i < 3; i++) {
                    addSlot(new FrogInputSlot(container, 1 + i, 26 + i * 18, 50));
                }
                for (int i = 0; i < 3; i++) {
                    addSlot(new OutputSlot(container, 4 + i, 98 + i * 18, 50));
                }
            }
            case WOOL -> {
                for (int i = 0; i < 5; i++) {
                    // Five villager slots at container indices 0 to 4, which is why quickMoveStack
                    // sends packed villagers to indices 0 to 4 for wool.
                    addSlot(new VillagerSlot(container, i, 80 + i * 18, 14));
                }
                for (int i = 0; i < 5; i++) {
                    addSlot(new OutputSlot(container, 5 + i, 80 + i * 18, 50));
                }
            }
            case PIGLIN -> {
                addSlot(new VillagerSlot(container, 0, 26, 8));
                for (int i = 0; i < 3; i++) {
                    addSlot(new PiglinGoldSlot(container, 1 + i, 80 + i * 18, 8));
                }
                for (int row = 0; row < 2; row++) {
                    for (int col = 0; col < 9; col++) {
                        // Index 4 + col + row * 9 fills the output grid row by row: row 0 is 4 to
                        // 12 and row 1 is 13 to 21, at y 32 and 50.
                        addSlot(new OutputSlot(container, 4 + col + row * 9, 8 + col * 18, 32 + row * 18));
                    }
                }
            }
            case FURNACE -> {
                addSlot(new VillagerSlot(container, 0, 13, 32));
                // The fuel slot is index 1 and the five inputs are 2 to 6; the outputs at 7 to 11
                // accept no placed items.
                addSlot(new FurnaceFuelSlot(container, 1, 37, 50));
                for (int i = 0; i < 5; i++) {
                    addSlot(new Slot(container, 2 + i, 62 + i * 18, 14));
                }
                for (int i = 0; i < 5; i++) {
                    addSlot(new OutputSlot(container, 7 + i, 62 + i * 18, 50));
                }
            }
            case PLACER -> {
                addSlot(new VillagerSlot(container, 0, 44, 32));
                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 3; col++) {
                        // A 3 by 3 grid of block-only slots at indices 1 to 9, for example row 1,
                        // column 2 is index 6 at x 116, y 32.
                        addSlot(new PlacerInputSlot(container, 1 + col + row * 3, 80 + col * 18, 14 + row * 18));
                    }
                }
            }
            case BREAKER -> {
                addSlot(new VillagerSlot(container, 0, 44, 14));
                // Tool-or-book slot at index 1 and item memory at index 2, both limited to one
                // item; the nine outputs follow at indices 3 to 11.
                addSlot(new BreakerToolOrBookSlot(container, 1, 44, 32));
                addSlot(new BreakerItemMemorySlot(container, 2, 44, 50));
                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 3; col++) {
                        addSlot(new OutputSlot(container, 3 + col + row * 3, 80 + col * 18, 14 + row * 18));
                    }
                }
            }
            case CURE -> {
                // Villager, golden apple and weakness item at indices 0 to 2; the villager slot
                // locks while a cure is running.
                addSlot(new CureVillagerSlot(container, 0, 80, 32));
                addSlot(new GoldenAppleSlot(container, 1, 116, 32));
                addSlot(new WeaknessItemSlot(container, 2, 134, 32));
            }
            case CRAFT -> {
                addSlot(new VillagerSlot(container, 0, 71, 14));
                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 3; col++) {
                        // Craft inputs are indices 1 to 9 in a 3 by 3 grid at x 8 to 44; whether
                        // each accepts an item is left to the craft house.
                        addSlot(new CraftInputSlot(container, 1 + col + row * 3, 8 + col * 18, 14 + row * 18));
                    }
                }
                // Menu index 10 and container index 10 line up here, which is the slot clicked
                // intercepts for recipe selection.
                addSlot(new RecipeGhostSlot(container, 10, 98, 14));
                for (int i = 0; i < 5; i++) {
                    addSlot(new OutputSlot(container, 11 + i, 80 + i * 18, 50));
                }
            }
            case DISMANTLING -> {
                addSlot(new VillagerSlot(container, 0, 17, 32));
                addSlot(new DismantlingTargetSlot(container, 1, 44, 32));
                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 3; col++) {
                        // Outputs are indices 2 to 10, right of the single dismantling target at
                        // index 1.
                        addSlot(new OutputSlot(container, 2 + col + row * 3, 98 + col * 18, 14 + row * 18));
                    }
                }
            }
            // These single-slot types hold only a villager; their settings come from buttons and
            // data values.
            case ELEVATOR -> addSlot(new VillagerSlot(container, 0, 26, 32));
            case TELEPORTER -> addSlot(new VillagerSlot(container, 0, 26, 32));
            case CHUNK -> addSlot(new VillagerSlot(container, 0, 26, 32));
            case EXPERIENCE -> addSlot(new VillagerSlot(container, 0, 26, 32));
            case ENCHANT -> {
                addSlot(new VillagerSlot(container, 0, 29, 16));
                // Enchant memory at index 1 and target at index 2, both limited to one item.
                addSlot(new EnchantMemorySlot(container, 1, 14, 50));
                addSlot(new EnchantTargetSlot(container, 2, 44, 50));
            }
            case GRINDSTONE -> {
                addSlot(new VillagerSlot(container, 0, 29, 16));
                // The left slot reuses EnchantToolSlot, so it accepts only items with transferable
                // enchantments.
                addSlot(new EnchantToolSlot(container, 1, 14, 50));
                addSlot(new GrindstoneRightSlot(container, 2, 44, 50));
            }
            case BEEHIVE -> {
                addSlot(new VillagerSlot(container, 0, 26, 50));
                for (int i = 0; i < 5; i++) {
                    addSlot(new BeehiveProductSlot(container, 1 + i, 62 + i * 18, 50));
                }
            }
            case CHICKEN -> {
                addSlot(new VillagerSlot(container, 0, 26, 50));
                for (int i = 0; i < 5; i++) {
                    addSlot(new OutputSlot(container, 1 + i, 62 + i * 18, 50));
                }
            }
            case FISHING -> {
                addSlot(new VillagerSlot(container, 0, 26, 32));
                for (int i = 0; i < 5; i++) {
                    addSlot(new OutputSlot(container, 1 + i, 62 + i * 18, 32));
                }
            }
            case MULTI -> addSlot(new VillagerSlot(container, 0, 26, 32));
            case DISPOSAL -> {
                addSlot(new VillagerSlot(container, 0, 17, 23));
                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 6; col++) {
                        // Eighteen plain slots in a 6 by 3 grid at indices 1 to 18, accepting any
                        // item.
                        addSlot(new Slot(container, 1 + col + row * 6, 44 + col * 18, 14 + row * 18));
                    }
                }
            }
            case COLLECTION -> {
                // The multi layout uses an 18-slot output grid at indices 1 to 18; the single
                // layout uses a 10-slot grid at 1 to 10, leaving container indices 11 to 18
                // without a slot in this menu.
                if (multiCollection) {
                    addSlot(new VillagerSlot(container, 0, 17, 23));
                    for (int row = 0; row < 3; row++) {
                        for (int col = 0; col < 6; col++) {
                            addSlot(new OutputSlot(container, 1 + col + row * 6, 44 + col * 18, 14 + row * 18));
                        }
                    }
                    // The memory slot is container index 19 in both layouts but lands at a
                    // different menu index, which the existing comment in quickMoveStack handles.
                    addSlot(new ItemMemorySlot(container, 19, 17, 50));
                } else {
                    addSlot(new VillagerSlot(container, 0, 16, 41));
                    for (int row = 0; row < 2; row++) {
                        for (int col = 0; col < 5; col++) {
                            addSlot(new OutputSlot(container, 1 + col + row * 5, 44 + col * 18, 32 + row * 18));
                        }
                    }
                    addSlot(new ItemMemorySlot(container, 19, 143, 41));
                }
            }
            case ENDER -> addSlot(new VillagerSlot(container, 0, 26, 50));
            case DJ -> {
                // The held music player has no villager slot, so its music memory slot becomes
                // menu index 0 while still pointing at container index 1.
                if (!musicPlayer) {
                    addSlot(new VillagerSlot(container, 0, 270, 86));
                }
                addSlot(new MusicMemorySlot(container, 1, 126, 86));
            }
            case SPEAKER -> {
                addSlot(new VillagerSlot(container, 0, 26, 23));
                addSlot(new CoordinateMemorySlot(container, 1, 26, 46));
            }
            case SKELETON -> {
                addSlot(new VillagerSlot(container, 0, 26, 23));
                addSlot(new EnchantedBowSlot(container, 1, 26, 46));
            }
            case PILLAGER -> {
                addSlot(new VillagerSlot(container, 0, 80, 32));
                addSlot(new AttackWeaponSlot(container, 1, 116, 32));
                addSlot(new MobMemorySlot(container, 2, 134, 32));
            }
            case GHAST -> {
                addSlot(new VillagerSlot(container, 0, 26, 23));
                addSlot(new GunpowderSlot(container, 1, 26, 46));
            }
            case CREEPER -> {
                addSlot(new VillagerSlot(container, 0, 26, 23));
                addSlot(new GunpowderSlot(container, 1, 26, 46));
            }
            case OBSERVER -> {
                addSlot(new VillagerSlot(container, 0, 26, 23));
                addSlot(new ObserverMemorySlot(container, 1, 26, 46));
            }
            case CAT -> {
                addSlot(new VillagerSlot(container, 0, 26, 23));
                addSlot(new CatSpawnEggSlot(container, 1, 26, 46));
            }
            case BLAZE -> {
                // Blaze layout: villager at index 0, ingredient at index 1 and three potion slots
                // at indices 2 to 4.
                addSlot(new VillagerSlot(container, 0, 127, 25));
                addSlot(new BlazeIngredientSlot(container, 1, 79, 17));
                addSlot(new BlazePotionSlot(container, 2, 56, 51));
                addSlot(new BlazePotionSlot(container, 3, 79, 58));
                addSlot(new BlazePotionSlot(container, 4, 102, 51));
            }
            case BREEZE -> addSlot(new VillagerSlot(container, 0, 26, 32));
            case WITCH -> addSlot(new VillagerSlot(container, 0, 26, 23));
            case HOPPER -> {
                addSlot(new VillagerSlot(container, 0, 17, 50));
                addSlot(new ItemMemorySlot(container, 1, 143, 50));
                for (int i = 0; i < 5; i++) {
                    addSlot(new Slot(container, 2 + i, 44 + i * 18, 50));
                }
            }
            case COMPACT -> {
                addSlot(new VillagerSlot(container, 0, 26, 23));
                addSlot(new CompactBoxSlot(container, 1, 26, 46));
            }
            case COMPACT_STORAGE -> {
                addSlot(new VillagerSlot(container, 0, 26, 23));
                addSlot(new Slot(container, 1, 26, 46));
            }
            case SNIFFER -> {
                // Search targets at indices 1 to 5 on the top row and torchflowers at 6 to 10 on
                // the bottom row.
                addSlot(new VillagerSlot(container, 0, 18, 35));
                for (int i = 0; i < 5; i++) {
                    addSlot(new SearchBlockSlot(container, 1 + i, 44 + i * 18, 18));
                }
                for (int i = 0; i < 5; i++) {
                    addSlot(new TorchflowerSlot(container, 6 + i, 44 + i * 18, 50));
                }
            }
            case TRADING_TABLE -> {
                // The trading table uses its own villager check, and its profession block slot
                // depends on what is in slot 0.
                addSlot(new TradingTableVillagerSlot(container, 0, 26, 23));
                addSlot(new ProfessionBlockSlot(container, 1, 26, 46));
            }
        }
    }

    /**
     * Adds the 27 main inventory slots and then the 9 hotbar slots, all positioned from this
     * menu's inventory origin.
     */
    private void addPlayerInventory(Inventory inv) {
        int playerInvX = getPlayerInventoryX();
        int playerInvY = getPlayerInventoryY();
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Main rows use inventory indices 9 to 35; for example row 2, column 0 is index
                // 27, drawn at the inventory top plus 36.
                addSlot(new Slot(inv, col + row * 9 + 9, playerInvX + col * 18, playerInvY + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            // Hotbar indices 0 to 8 sit 58 pixels below the grid top: three 18-pixel rows plus a
            // 4-pixel gap.
            addSlot(new Slot(inv, col, playerInvX + col * 18, playerInvY + 58));
        }
    }

    private int getPlayerInventoryX() {
        return houseType == MachineHouseType.DJ ? DJ_PLAYER_INV_X : PLAYER_INV_X;
    }

    /**
     * The multi spawner's extra egg row pushes the inventory to 102. Other types use 120 if
     * usesTallOneSlotGui accepts them and 84 if not.
     */
    private int getPlayerInventoryY() {
        if (houseType == MachineHouseType.SPAWNER && multiSpawner) {
            return 102;
        }

        return usesTallOneSlotGui(houseType) ? TALL_PLAYER_INV_Y : PLAYER_INV_Y;
    }

    /**
     * Types whose screens place the inventory at TALL_PLAYER_INV_Y; DJ is listed here and also
     * gets the shifted x.
     */
    private static boolean usesTallOneSlotGui(MachineHouseType type) {
        return type == MachineHouseType.ELEVATOR
                || type == MachineHouseType.MULTI
                || type == MachineHouseType.TELEPORTER
                || type == MachineHouseType.CHUNK
                || type == MachineHouseType.EXPERIENCE
                || type == MachineHouseType.BREEZE
                || type == MachineHouseType.DJ;
    }

    public MachineHouseType getHouseType() {
        return houseType;
    }

    /**
     * Guards the index against the wrapped data's count, so a screen asking past the end gets 0
     * instead of an exception.
     */
    public int getData(int index) {
        return index < data.getCount() ? data.get(index) : 0;
    }

    /**
     * The side-button value's index comes from OperationalHouseMenuData, not from a constant, so
     * it follows however many values the house itself syncs.
     */
    public int getSideButtonState() {
        return data.get(OperationalHouseMenuData.stateIndex(data));
    }

    public Container getMachineContainer() {
        return container;
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }

    public boolean isMusicPlayer() {
        return musicPlayer;
    }

    public boolean isMultiCollection() {
        return multiCollection;
    }

    public boolean isMultiSpawner() {
        return multiSpawner;
    }

    public UUID getMusicPlayerId() {
        return musicPlayerId;
    }

    /**
     * Runs the button ids the screen sends. The same id means different things for different
     * houses, for example 0, 500 and 700, so each branch first checks the container's class.
     * Returns true when the click was handled and false when it was rejected or no branch matched.
     */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Music-player ids are checked first and write through musicPlayerData, which stores them
        // on the item. Other ids fall through to the checks below.
        if (musicPlayer) {
            if (id >= 300 && id <= 400) {
                // The id carries the volume directly: id 375 stores 75 in value index 2.
                data.set(2, id - 300);
                return true;
            }
            if (id == 500) {
                // Id 500 flips personal priority, value index 3, between 0 and 1.
                data.set(3, data.get(3) == 0 ? 1 : 0);
                return true;
            }
        }
        // Checked before any type-specific range, so for an operational house this id always
        // toggles the manual stop.
        if (id == OperationalHouseBlockEntity.SIDE_BUTTON_ID && container instanceof OperationalHouseBlockEntity operational) {
            operational.toggleManualStopped();
            return true;
        }

        // Ids 0 to 4 go to the spawner's own button handler.
        if (container instanceof SpawnerHouseBlockEntity spawner && id >= 0 && id < 5) {
            spawner.clickButton(id);
            return true;
        }
        if (container instanceof DisposalHouseBlockEntity disposal && id == 0) {
            disposal.disposeAll();
            return true;
        }
        // The craft house's own result is returned, so a failed recipe cycle reports the click as
        // not handled.
        if (container instanceof CraftHouseBlockEntity craftHouse && id == 850) {
            return craftHouse.cycleRecipe(player.level());
        }
        if (container instanceof DismantlingHouseBlockEntity dismantlingHouse && id == 851) {
            return dismantlingHouse.cycleRecipe(player.level());
        }
        // Ids 100 to 499 carry the slider and value: the hundreds digit minus one picks the slider
        // and the last two digits give the value, with 99 meaning -1. For example 250 sets slider
        // 1 to 50, and 399 sets slider 2 to -1.
        if (container instanceof FeedingHouseBlockEntity feeding && id >= 100 && id < 500) {
            feeding.setSlider(id / 100 - 1, id % 100 == 99 ? -1 : id % 100);
            return true;
        }
        if (container instanceof FamilyHouseBlockEntity family && id == 500) {
            family.toggleMode();
            return true;
        }
        if (container instanceof FrogHouseBlockEntity frog && id == 700) {
            frog.cycleFrogVariant();
            return true;
        }
        if (container instanceof WoolHouseBlockEntity wool && id == 710) {
            // Uses the item on the menu's cursor, and the result of dyeFromCarried is returned as
            // the click result.
            return wool.dyeFromCarried(getCarried());
        }
        if (container instanceof CollectionHouseBlockEntity collection && id >= 100 && id < 300) {
            // Same encoding as feeding, but only ids 100 to 299, so sliders 0 and 1, and no -1
            // value; 245 sets slider 1 to 45.
            collection.setSlider(id / 100 - 1, id % 100);
            return true;
        }
        if (container instanceof HopperHouseBlockEntity hopper && id >= 101 && id <= 164) {
            // Ids 101 to 164 set a transfer count of 1 to 64, and id 165 is the next id, used for
            // the hopper-only toggle.
            hopper.setTransferCount(id - 100);
            return true;
        }
        if (container instanceof HopperHouseBlockEntity hopperHouse && id == 165) {
            hopperHouse.toggleHopperOnly();
            return true;
        }
        if (container instanceof SnifferHouseBlockEntity sniffer && id == 0) {
            sniffer.cycleRangeLevel();
            return true;
        }
        // DJ volume 300 to 400 maps to 0 to 100 percent, and 416 to 464 maps to a hearing range of
        // 16 to 64. After each change the new settings are pushed through syncDjPlaybackSettings.
        if (container instanceof DjHouseBlockEntity djHouse) {
            if (id >= 300 && id <= 400) {
                djHouse.setPlaybackVolumePercent(id - 300);
                syncDjPlaybackSettings(player, djHouse);
                return true;
            }
            if (id >= 416 && id <= 464) {
                djHouse.setHearingRange(id - 400);
                syncDjPlaybackSettings(player, djHouse);
                return true;
            }
        }
        // The speaker uses the same id ranges as the DJ house but does not call
        // syncDjPlaybackSettings.
        if (container instanceof SpeakerHouseBlockEntity speakerHouse) {
            if (id >= 300 && id <= 400) {
                speakerHouse.setPlaybackVolumePercent(id - 300);
                return true;
            }
            if (id >= 416 && id <= 464) {
                speakerHouse.setHearingRange(id - 400);
                return true;
            }
        }
        if (container instanceof ChunkHouseBlockEntity chunk && id >= 600 && id < 625) {
            // Ids 600 to 624 name one of 25 chunk entries, 0 to 24, to toggle.
            chunk.toggleChunk(id - 600);
            return true;
        }
        if (container instanceof ExperienceHouseBlockEntity experience
                && (id == 800 || id == 801 || id >= 810 && id <= 814 || id >= 900 && id <= 1000 || id >= 10000)) {
            experience.clickButton(player, id);
            return true;
        }
        if (container instanceof EnchantHouseBlockEntity enchant
                && (id == 1200 || id >= 1210 && id < 1242)) {
            enchant.clickButton(id);
            return true;
        }
        if (container instanceof TradingTableBlockEntity tradingTable) {
            if (id == 700) {
                // A reroll is refused and the click reported as not handled while a wandering
                // trader or an experienced trade is present.
                if (!tradingTable.hasWanderingTrader() && !tradingTable.hasExperiencedTrade()) {
                    tradingTable.rerollTrades();
                    return true;
                }
                return false;
            }
            if (id == 701) {
                tradingTable.toggleForceOpen();
                return true;
            }
            if (id == 702) {
                tradingTable.toggleMuted();
                return true;
            }
        }
        if (container instanceof GhastHouseBlockEntity ghast) {
            if (id >= 100 && id <= 110) {
                // Ids 100 to 110 set the gunpowder per shot to 0 to 10; the creeper house below
                // uses the same range for gunpowder per blast.
                ghast.setGunpowderPerShot(id - 100);
                return true;
            }
            if (id == 810) {
                ghast.toggleFire();
                return true;
            }
        }
        if (container instanceof CreeperHouseBlockEntity creeper) {
            if (id >= 100 && id <= 110) {
                creeper.setGunpowderPerBlast(id - 100);
                return true;
            }
            if (id == 800) {
                creeper.toggleDamage();
                return true;
            }
        }
        if (container instanceof ObserverHouseBlockEntity observer) {
            if (id == 820) {
                observer.toggleMode();
                return true;
            }
            if (id == 821) {
                observer.toggleInvert();
                return true;
            }
        }
        if (container instanceof CatHouseBlockEntity cat) {
            if (id == 830) {
                cat.toggleFriendly();
                return true;
            }
            if (id == 831) {
                cat.cycleVariant();
                return true;
            }
            if (id == 832) {
                cat.cycleAgeMode();
                return true;
            }
        }
        if (container instanceof BreezeHouseBlockEntity breeze
                && (id >= 0 && id <= 2 || id >= 101 && id <= 110 || id >= 111 && id <= 120)) {
            if (id >= 111) {
                breeze.setDistance(id - 110);
            } else if (id >= 101) {
                breeze.setStrength(id - 100);
            } else {
                breeze.clickButton(id);
            }
            return true;
        }
        if (container instanceof WitchHouseBlockEntity witch && id == 840) {
            witch.toggleEffect();
            return true;
        }
        // No branch matched the container and id, so the click is not handled.
        return false;
    }

    /**
     * Only the server level is passed to DjPlaybackControlPacket; on the client side of the menu
     * this does nothing.
     */
    private void syncDjPlaybackSettings(Player player, DjHouseBlockEntity djHouse) {
        if (player.level() instanceof ServerLevel level) {
            DjPlaybackControlPacket.applyPlaybackSettings(level, blockPos,
                    djHouse.getPlaybackVolumePercent(), djHouse.getHearingRange());
        }
    }

    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // Menu index 10 is the craft house's recipe slot. The carried stack is handed to
        // setRecipeStack and normal click handling is skipped, so the menu itself neither takes
        // nor moves the carried item.
        if (houseType == MachineHouseType.CRAFT && slotId == 10 && container instanceof CraftHouseBlockEntity craftHouse) {
            ItemStack carried = getCarried();
            craftHouse.setRecipeStack(carried);
            return;
        }

        super.clicked(slotId, button, clickType, player);
    }

    /**
     * Chooses one check: for the music player, that the item is still held; for a remote link,
     * that the target is loaded; otherwise the standard check that the block at the position is
     * the expected house block and the player is within reach.
     */
    @Override
    public boolean stillValid(Player player) {
        if (musicPlayer) {
            return !MusicPlayerItem.find(player, musicPlayerId).isEmpty();
        }
        // For remote menus the player's distance to the block is not checked at all, only that the
        // container's target is loaded.
        if (remoteHouseLinker) {
            return RemoteHouseMenu.isRemoteTargetLoaded(container);
        }

        return switch (houseType) {
            case SPAWNER -> stillValid(access, player, ModBlocks.SPAWNER_HOUSE.get());
            case FEEDING -> stillValid(access, player, ModBlocks.FEEDING_HOUSE.get());
            case FAMILY -> stillValid(access, player, ModBlocks.FAMILY_HOUSE.get());
            case FROG -> stillValid(access, player, ModBlocks.FROG_HOUSE.get());
            case WOOL -> stillValid(access, player, ModBlocks.WOOL_HOUSE.get());
            case PIGLIN -> stillValid(access, player, ModBlocks.PIGLIN_HOUSE.get());
            case FURNACE -> stillValid(access, player, ModBlocks.FURNACE_HOUSE.get());
            case PLACER -> stillValid(access, player, ModBlocks.PLACER_HOUSE.get());
            case BREAKER -> stillValid(access, player, ModBlocks.BREAKER_HOUSE.get());
            case CURE -> stillValid(access, player, ModBlocks.CURE_HOUSE.get());
            case CRAFT -> stillValid(access, player, ModBlocks.CRAFT_HOUSE.get());
            case DISMANTLING -> stillValid(access, player, ModBlocks.DISMANTLING_HOUSE.get());
            case ELEVATOR -> stillValid(access, player, ModBlocks.ELEVATOR_HOUSE.get());
            case TELEPORTER -> stillValid(access, player, ModBlocks.TELEPORTER_HOUSE.get());
            case CHUNK -> stillValid(access, player, ModBlocks.CHUNK_HOUSE.get());
            case EXPERIENCE -> stillValid(access, player, ModBlocks.EXPERIENCE_HOUSE.get());
            case ENCHANT -> stillValid(access, player, ModBlocks.ENCHANT_HOUSE.get());
            case GRINDSTONE -> stillValid(access, player, ModBlocks.GRINDSTONE_HOUSE.get());
            case BEEHIVE -> stillValid(access, player, ModBlocks.BEEHIVE_HOUSE.get());
            case CHICKEN -> stillValid(access, player, ModBlocks.CHICKEN_HOUSE.get());
            case FISHING -> stillValid(access, player, ModBlocks.FISHING_HOUSE.get());
            case MULTI -> stillValid(access, player, ModBlocks.MULTI_HOUSE.get());
            case DISPOSAL -> stillValid(access, player, ModBlocks.DISPOSAL_HOUSE.get());
            case COLLECTION -> stillValid(access, player, ModBlocks.COLLECTION_HOUSE.get());
            case ENDER -> stillValid(access, player, ModBlocks.ENDER_HOUSE.get());
            case DJ -> stillValid(access, player, ModBlocks.DJ_HOUSE.get());
            case SPEAKER -> stillValid(access, player, ModBlocks.SPEAKER_HOUSE.get());
            case SKELETON -> stillValid(access, player, ModBlocks.SKELETON_HOUSE.get());
            case PILLAGER -> stillValid(access, player, ModBlocks.PILLAGER_HOUSE.get());
            case GHAST -> stillValid(access, player, ModBlocks.GHAST_HOUSE.get());
            case CREEPER -> stillValid(access, player, ModBlocks.CREEPER_HOUSE.get());
            case OBSERVER -> stillValid(access, player, ModBlocks.OBSERVER_HOUSE.get());
            case CAT -> stillValid(access, player, ModBlocks.CAT_HOUSE.get());
            case BLAZE -> stillValid(access, player, ModBlocks.BLAZE_HOUSE.get());
            case BREEZE -> stillValid(access, player, ModBlocks.BREEZE_HOUSE.get());
            case WITCH -> stillValid(access, player, ModBlocks.WITCH_HOUSE.get());
            case HOPPER -> stillValid(access, player, ModBlocks.HOPPER_HOUSE.get());
            case COMPACT -> stillValid(access, player, ModBlocks.COMPACT_HOUSE.get());
            case COMPACT_STORAGE -> stillValid(access, player, ModBlocks.COMPACT_STORAGE_HOUSE.get());
            case MOVING -> false;
            case SNIFFER -> stillValid(access, player, ModBlocks.SNIFFER_HOUSE.get());
            case TRADING_TABLE -> stillValid(access, player, ModBlocks.TRADING_TABLE.get());
            case TRADING_HOUSE -> stillValid(access, player, ModBlocks.TRADING_HOUSE.get());
            case COSTUME -> false;
        };
    }

    @Override
    public void setRemoteHouseLinker(boolean remote) {
        remoteHouseLinker = remote;
    }

    @Override
    public boolean isRemoteHouseLinker() {
        return remoteHouseLinker;
    }

    /**
     * Calls stopOpen to match the startOpen in the constructor, after the normal close handling
     * has run.
     */
    @Override
    public void removed(Player player) {
        super.removed(player);
        container.stopOpen(player);
    }

    /**
     * Shift-click handler. Machine slots empty into the player inventory. Player stacks go through
     * type-specific rules in order, and the first rule that matches decides the target even if the
     * move fails; otherwise moveIntoMachine is tried. Returning EMPTY stops the move, and
     * returning the pre-move copy reports that something moved.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (slot == null || !slot.hasItem()) {
            return ItemStack.EMPTY;
        }

        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        int machineSlots = machineSlotCount;

        if (index < machineSlots) {
            // Moves into every slot from machineSlotCount to the end, filling from the last slot
            // back because the reverse flag is true, so the hotbar is tried first.
            if (!moveItemStackTo(stack, machineSlots, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (musicPlayer && stack.is(ModItems.MUSIC_MEMORY.get())) {
            if (!moveItemStackTo(stack, 0, 1, false)) {
                return ItemStack.EMPTY;
            }
        } else if (houseType == MachineHouseType.FAMILY
                && FamilyHouseBlockEntity.isChildVillagerStack(stack)) {
            if (!moveItemStackTo(stack, 5, 10, false)) {
                return ItemStack.EMPTY;
            }
        } else if (stack.getItem() instanceof PackedVillagerItem) {
            // The end index is exclusive: family parents are indices 0 and 1, wool's five villager
            // slots are 0 to 4, and every other type has one villager slot at 0.
            int villagerSlotEnd = houseType == MachineHouseType.FAMILY ? 2
                    : houseType == MachineHouseType.WOOL ? 5 : 1;
            if (!moveItemStackTo(stack, 0, villagerSlotEnd, false)) {
                return ItemStack.EMPTY;
            }
        } else if (houseType == MachineHouseType.BREAKER && stack.is(ModItems.ITEM_MEMORY.get())) {
            if (!moveItemStackTo(stack, 2, 3, false)) {
                return ItemStack.EMPTY;
            }
        } else if (houseType == MachineHouseType.BREAKER && BreakerHouseBlockEntity.isToolStack(stack)) {
            if (!moveItemStackTo(stack, 1, 2, false)) {
                return ItemStack.EMPTY;
            }
        } else if (houseType == MachineHouseType.PILLAGER && PillagerHouseBlockEntity.isMobMemory(stack)) {
            if (!moveItemStackTo(stack, 2, 3, false)) {
                return ItemStack.EMPTY;
            }
        } else if (houseType == MachineHouseType.PILLAGER && PillagerHouseBlockEntity.isAttackWeapon(stack)) {
            if (!moveItemStackTo(stack, 1, 2, false)) {
                return ItemStack.EMPTY;
            }
        } else if (houseType == MachineHouseType.GRINDSTONE
                && GrindstoneHouseBlockEntity.isValidRightSlotItem(stack)) {
            if (!moveItemStackTo(stack, 2, 3, false)) {
                return ItemStack.EMPTY;
            }
        } else if (houseType == MachineHouseType.GRINDSTONE
                && !EnchantmentHelper.getEnchantmentsForCrafting(stack).isEmpty()) {
            if (!moveItemStackTo(stack, 1, 2, false)) {
                return ItemStack.EMPTY;
            }
        } else if (houseType == MachineHouseType.COLLECTION && stack.is(ModItems.ITEM_MEMORY.get())) {
            // The memory slot follows the villager slot and the output grid, whose size depends on the layout
            int memorySlot = multiCollection ? 19 : 11;
            if (!moveItemStackTo(stack, memorySlot, memorySlot + 1, false)) {
                return ItemStack.EMPTY;
            }
        } else if (houseType == MachineHouseType.HOPPER && stack.is(ModItems.ITEM_MEMORY.get())) {
            if (!moveItemStackTo(stack, 1, 2, false)) {
                return ItemStack.EMPTY;
            }
        } else if (houseType == MachineHouseType.BEEHIVE && stack.is(Items.GLASS_BOTTLE)) {
            if (!moveItemStackTo(stack, 1, 6, false)) {
                return ItemStack.EMPTY;
            }
        } else if (houseType == MachineHouseType.SNIFFER && stack.is(Items.TORCHFLOWER)) {
            if (!moveItemStackTo(stack, 6, 11, false)) {
                return ItemStack.EMPTY;
            }
        } else if (houseType == MachineHouseType.SNIFFER && SnifferHouseBlockEntity.isSearchTargetStack(stack)) {
            if (!moveItemStackTo(stack, 1, 6, false)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveIntoMachine(stack)) {
            return ItemStack.EMPTY;
        }

        // A fully moved stack leaves its slot emptied with EMPTY; a partly moved one only marks
        // the slot changed, so the container sees the smaller count.
        if (stack.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }

        return copy;
    }

    /**
     * Fallback shift-click target for player stacks. Returns false without moving anything for the
     * music player, for a trading table holding a wandering trader, and for types whose range
     * start is -1.
     */
    private boolean moveIntoMachine(ItemStack stack) {
        if (musicPlayer) {
            return false;
        }
        if (houseType == MachineHouseType.TRADING_TABLE
                && TradingTableBlockEntity.isWanderingTraderStack(container.getItem(0))) {
            return false;
        }

        // Start and end are menu indices, with end exclusive. For example, the furnace's range 1
        // to 7 covers the fuel slot and five inputs but skips the outputs, and the craft range 1
        // to 10 stops before the recipe slot at 10.
        int start = switch (houseType) {
            case SPAWNER -> 1;
            case FEEDING -> 1;
            case FAMILY -> 2;
            case FROG -> 1;
            case PIGLIN -> 1;
            case FURNACE -> 1;
            case PLACER -> 1;
            case BREAKER -> -1;
            case CURE -> 1;
            case CRAFT -> 1;
            case DISMANTLING -> 1;
            case CHUNK -> -1;
            case EXPERIENCE -> -1;
            case ENCHANT, GRINDSTONE -> -1;
            case BEEHIVE -> 1;
            case CHICKEN -> 1;
            case FISHING -> 1;
            case DISPOSAL -> 1;
            case ENDER -> -1;
            case DJ -> 1;
            case SPEAKER -> 1;
            case SKELETON -> 1;
            case PILLAGER -> 1;
            case GHAST -> 1;
            case CREEPER -> 1;
            case OBSERVER -> 1;
            case CAT -> 1;
            case BLAZE -> 1;
            case BREEZE -> -1;
            case WITCH -> -1;
            case HOPPER -> 2;
            case COMPACT -> 1;
            case COMPACT_STORAGE -> 1;
            case SNIFFER -> 1;
            case TRADING_TABLE -> 1;
            case TRADING_HOUSE -> -1;
            default -> -1;
        };
        int end = switch (houseType) {
            // A multi spawner gives the range 1 to 10, covering nine egg slots; a single spawner
            // gives 1 to 2.
            case SPAWNER -> 1 + (multiSpawner ? 9 : 1);
            case FEEDING -> 6;
            case FAMILY -> 10;
            case FROG -> 4;
            case PIGLIN -> 4;
            case FURNACE -> 7;
            case PLACER -> 10;
            case BREAKER -> -1;
            case CURE -> 3;
            case CRAFT -> 10;
            case DISMANTLING -> 2;
            case CHUNK -> -1;
            case EXPERIENCE -> -1;
            case ENCHANT, GRINDSTONE -> -1;
            case BEEHIVE -> 6;
            case CHICKEN -> 6;
            case FISHING -> 6;
            case DISPOSAL -> 19;
            case ENDER -> -1;
            case DJ -> 2;
            case SPEAKER -> 2;
            case SKELETON -> 2;
            case PILLAGER -> 3;
            case GHAST -> 2;
            case CREEPER -> 2;
            case OBSERVER -> 2;
            case CAT -> 2;
            case BLAZE -> 5;
            case BREEZE -> -1;
            case WITCH -> -1;
            case HOPPER -> 7;
            case COMPACT -> 2;
            case COMPACT_STORAGE -> 2;
            case SNIFFER -> 11;
            case TRADING_TABLE -> 2;
            case TRADING_HOUSE -> -1;
            default -> -1;
        };
        // moveItemStackTo only fills empty slots whose mayPlace accepts the stack, so filtered and
        // output slots inside the range still refuse items they do not take.
        return start >= 0 && moveItemStackTo(stack, start, end, false);
    }

    /**
     * Two-slot inventory for the held music player: slot 1 holds the memory stored on the item and
     * slot 0 is never filled here. Writes reach the item only through setChanged.
     */
    private static final class MusicPlayerContainer extends SimpleContainer {
        private final ItemStack playerStack;

        private MusicPlayerContainer(ItemStack playerStack) {
            super(2);
            this.playerStack = playerStack;
            if (!playerStack.isEmpty()) {
                // An empty stack skips loading, so both slots start empty.
                setItem(1, MusicPlayerItem.getMemory(playerStack));
            }
        }

        /**
         * Every change to the container copies slot 1 back onto the item, keeping the stored
         * memory in step with the slot.
         */
        @Override
        public void setChanged() {
            super.setChanged();
            if (!playerStack.isEmpty()) {
                MusicPlayerItem.setMemory(playerStack, getItem(1));
            }
        }
    }

    /**
     * Accepts only stacks that AbstractMachineHouseBlockEntity counts as valid villagers, one at a
     * time.
     */
    private static class VillagerSlot extends Slot {
        VillagerSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return AbstractMachineHouseBlockEntity.isValidVillagerSlotStack(stack);
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }
    }

    /**
     * While the cure house reports a zombified villager, the slot refuses both placing and taking;
     * in other containers it behaves like a normal villager slot.
     */
    private static class CureVillagerSlot extends VillagerSlot {
        CureVillagerSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return !isCuring() && super.mayPlace(stack);
        }

        @Override
        public boolean mayPickup(Player player) {
            return !isCuring();
        }

        private boolean isCuring() {
            return container instanceof CureHouseBlockEntity cureHouse && cureHouse.isZombified();
        }
    }

    /**
     * Replaces the villager check with the trading table's own rule; the one-item limit is
     * inherited.
     */
    private static class TradingTableVillagerSlot extends VillagerSlot {
        TradingTableVillagerSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return TradingTableBlockEntity.isValidTradingVillagerStack(stack);
        }
    }

    /**
     * Accepts any spawn egg, one per slot.
     */
    private static class SpawnEggSlot extends Slot {
        SpawnEggSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return stack.getItem() instanceof SpawnEggItem;
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }
    }

    /**
     * Replaces the spawn-egg check with the cat house's target test and keeps the one-item limit.
     */
    private static class CatSpawnEggSlot extends SpawnEggSlot {
        CatSpawnEggSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return CatHouseBlockEntity.isTargetStack(stack);
        }
    }

    /**
     * Accepts a profession block item only while slot 0 does not hold a wandering trader, limited
     * to one item; moveIntoMachine blocks shift-clicks for the same case.
     */
    private static class ProfessionBlockSlot extends Slot {
        ProfessionBlockSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return !TradingTableBlockEntity.isWanderingTraderStack(container.getItem(0))
                    && stack.getItem() instanceof BlockItem
                    && TradingTableBlockEntity.isValidProfessionBlockStack(stack);
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }
    }

    /**
     * Golden apples only; with no getMaxStackSize override the normal stack limit applies.
     */
    private static class GoldenAppleSlot extends Slot {
        GoldenAppleSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return stack.is(Items.GOLDEN_APPLE);
        }
    }

    private static class WeaknessItemSlot extends Slot {
        WeaknessItemSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return CureHouseBlockEntity.isWeaknessCureItem(stack);
        }
    }

    private static class FamilyFoodSlot extends Slot {
        FamilyFoodSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return FamilyHouseBlockEntity.isFamilyFood(stack);
        }
    }

    private static class FamilyChildSlot extends Slot {
        FamilyChildSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return FamilyHouseBlockEntity.isChildVillagerStack(stack);
        }
    }

    /**
     * Magma cream only, at normal stack size.
     */
    private static class FrogInputSlot extends Slot {
        FrogInputSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return stack.is(Items.MAGMA_CREAM);
        }
    }

    private static class PiglinGoldSlot extends Slot {
        PiglinGoldSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return stack.is(Items.GOLD_INGOT);
        }
    }

    private static class FurnaceFuelSlot extends Slot {
        FurnaceFuelSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return FurnaceHouseBlockEntity.isFuel(stack);
        }
    }

    /**
     * Block items only; the stack limit is the container's own maximum rather than the slot
     * default.
     */
    private static class PlacerInputSlot extends Slot {
        PlacerInputSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return stack.getItem() instanceof BlockItem;
        }

        @Override
        public int getMaxStackSize() {
            return container.getMaxStackSize();
        }
    }

    /**
     * Takes whatever the breaker house counts as a tool stack, one at a time; quickMoveStack uses
     * the same test to pick index 1.
     */
    private static class BreakerToolOrBookSlot extends Slot {
        BreakerToolOrBookSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return BreakerHouseBlockEntity.isToolStack(stack);
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }
    }

    private static class BreakerItemMemorySlot extends Slot {
        BreakerItemMemorySlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return stack.is(ModItems.ITEM_MEMORY.get());
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }
    }

    /**
     * Accepts only items that have transferable enchantments according to the enchant house, one
     * at a time; the grindstone layout uses it for its left slot.
     */
    private static class EnchantToolSlot extends Slot {
        EnchantToolSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return !EnchantHouseBlockEntity.getTransferEnchantments(stack).isEmpty();
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }
    }

    /**
     * Plain or enchanted books, one per slot.
     */
    private static class EnchantBookSlot extends Slot {
        EnchantBookSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return stack.is(Items.BOOK)
                    || stack.is(Items.ENCHANTED_BOOK);
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }
    }

    /**
     * Uses the grindstone house's right-slot test, the same one quickMoveStack uses, one item at a
     * time.
     */
    private static class GrindstoneRightSlot extends Slot {
        GrindstoneRightSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return GrindstoneHouseBlockEntity.isValidRightSlotItem(stack);
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }
    }

    /**
     * An enchant memory is accepted only if it stores at least one enchantment; an empty memory is
     * refused.
     */
    private static class EnchantMemorySlot extends Slot {
        EnchantMemorySlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return stack.is(ModItems.ENCHANT_MEMORY.get())
                    && !EnchantHouseBlockEntity.getMemoryEnchantments(stack).isEmpty();
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }
    }

    /**
     * Accepts anything except an enchant memory, so a memory cannot be placed in the target slot,
     * one item at a time.
     */
    private static class EnchantTargetSlot extends Slot {
        EnchantTargetSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return !stack.is(ModItems.ENCHANT_MEMORY.get());
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }
    }

    /**
     * Single item-memory slot shared by the collection and hopper layouts.
     */
    private static class ItemMemorySlot extends Slot {
        ItemMemorySlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return stack.is(ModItems.ITEM_MEMORY.get());
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }
    }

    private static class CompactBoxSlot extends Slot {
        CompactBoxSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return stack.is(ModItems.COMPACT_BOX.get());
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }
    }

    /**
     * Filter matches the sniffer rule quickMoveStack uses for indices 1 to 5, with no stack limit
     * override.
     */
    private static class SearchBlockSlot extends Slot {
        SearchBlockSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return SnifferHouseBlockEntity.isSearchTargetStack(stack);
        }
    }

    private static class TorchflowerSlot extends Slot {
        TorchflowerSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return stack.is(Items.TORCHFLOWER);
        }
    }

    /**
     * One music memory per slot, used by both the DJ house and the held music player.
     */
    private static class MusicMemorySlot extends Slot {
        MusicMemorySlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return stack.is(ModItems.MUSIC_MEMORY.get());
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }
    }

    /**
     * Takes only coordinate memories the speaker house counts as linked, one at a time.
     */
    private static class CoordinateMemorySlot extends Slot {
        CoordinateMemorySlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return SpeakerHouseBlockEntity.isLinkedCoordinateMemory(stack);
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }
    }

    /**
     * Gunpowder only, at normal stack size, shared by the ghast and creeper layouts.
     */
    private static class GunpowderSlot extends Slot {
        GunpowderSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return stack.is(Items.GUNPOWDER);
        }
    }

    /**
     * Uses the skeleton house's test for an enchanted bow, one at a time.
     */
    private static class EnchantedBowSlot extends Slot {
        EnchantedBowSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return SkeletonHouseBlockEntity.isEnchantedBow(stack);
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }
    }

    private static class AttackWeaponSlot extends Slot {
        AttackWeaponSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return PillagerHouseBlockEntity.isAttackWeapon(stack);
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }
    }

    /**
     * Takes only what the pillager house counts as a mob memory, one at a time; quickMoveStack
     * routes the same stacks to index 2.
     */
    private static class MobMemorySlot extends Slot {
        MobMemorySlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return PillagerHouseBlockEntity.isMobMemory(stack);
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }
    }

    /**
     * Takes only what the observer house counts as a memory stack, one at a time.
     */
    private static class ObserverMemorySlot extends Slot {
        ObserverMemorySlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return ObserverHouseBlockEntity.isMemoryStack(stack);
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }
    }

    private static class BlazeIngredientSlot extends Slot {
        BlazeIngredientSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return BlazeHouseBlockEntity.isIngredient(stack);
        }
    }

    /**
     * All three potion slots share this filter from the blaze house.
     */
    private static class BlazePotionSlot extends Slot {
        BlazePotionSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return BlazeHouseBlockEntity.isPotion(stack);
        }
    }

    /**
     * Takes only glass bottles, matching the shift-click rule for indices 1 to 5.
     */
    private static class BeehiveProductSlot extends Slot {
        BeehiveProductSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return stack.is(Items.GLASS_BOTTLE);
        }
    }

    /**
     * Asks the craft house whether this container index may take the stack; with any other
     * container, such as the client fallback, every placement is refused.
     */
    private class CraftInputSlot extends Slot {
        CraftInputSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return container instanceof CraftHouseBlockEntity craftHouse
                    && craftHouse.canPlaceCraftInput(getSlotIndex(), stack);
        }
    }

    /**
     * Accepts only stacks the dismantling house says it can take apart; with any other container
     * nothing can be placed.
     */
    private class DismantlingTargetSlot extends Slot {
        DismantlingTargetSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return container instanceof DismantlingHouseBlockEntity dismantlingHouse
                    && dismantlingHouse.canDismantleStack(stack);
        }
    }

    /**
     * Neither placing nor taking is allowed, so the slot changes only through the interception in
     * clicked.
     */
    private static class RecipeGhostSlot extends Slot {
        RecipeGhostSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return false;
        }

        @Override
        public boolean mayPickup(Player player) {
            return false;
        }
    }

    /**
     * Outputs refuse placed items but still allow taking, including by shift-click through
     * quickMoveStack.
     */
    private static class OutputSlot extends Slot {
        OutputSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return false;
        }
    }
}
