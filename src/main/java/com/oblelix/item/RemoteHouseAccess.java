/*
 * Turns one memory stack stored in a house linker into an open server-side menu for the player.
 * The hand and inventory-slot overloads resolve the linker stack and hand off to the stack-based
 * openFirst and open. A memory that is itself one of the listed workstation block items opens a
 * vanilla-style menu at the player's own position. A coordinate memory must pass checks on its
 * dimension, its loaded chunk and its recorded block id before the block's menu opens with extra
 * data. Every failure opens a no-signal screen carrying a translation key and returns false.
 */
package com.oblelix.item;

import com.oblelix.blockentity.CollectionHouseBlockEntity;
import com.oblelix.blockentity.MovingHouseBlockEntity;
import com.oblelix.blockentity.SpawnerHouseBlockEntity;
import com.oblelix.menu.HouseLinkerNoSignalMenu;
import com.oblelix.menu.RemoteHouseMenu;
import com.oblelix.menu.RemoteVanillaMenus;
import com.oblelix.network.RemoteVanillaMenuOpenPacket;
import com.oblelix.registry.ModItems;

import java.util.List;
import java.util.OptionalInt;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

public final class RemoteHouseAccess {
    private RemoteHouseAccess() {}

    public static boolean openFirst(ServerPlayer player, InteractionHand hand) {
        return openFirst(player, HouseLinkerItem.inventorySlot(player.getInventory(), hand));
    }

    public static boolean openFirst(ServerPlayer player, int inventorySlot) {
        return openFirst(player, HouseLinkerItem.getLinker(player.getInventory(), inventorySlot));
    }

    /**
     * Prefers the linker's remembered slot when it holds a non-empty memory, and otherwise falls
     * back to the lowest-index non-empty one. For example, with memories [empty, A, B], a selected
     * slot of 2 opens B, while a selected slot of -1 or 0 opens A. A stack that is not a linker
     * returns false with no message, but a linker whose memories are all empty shows the empty
     * screen.
     */
    public static boolean openFirst(ServerPlayer player, ItemStack linker) {
        if (!linker.is(ModItems.HOUSE_LINKER.get())) return false;
        List<ItemStack> memories = HouseLinkerItem.getStoredMemories(linker);
        int selectedSlot = HouseLinkerItem.getSelectedRemoteSlot(linker);
        if (selectedSlot >= 0 && selectedSlot < memories.size() && !memories.get(selectedSlot).isEmpty()) {
            return open(player, linker, selectedSlot);
        }
        for (int i = 0; i < memories.size(); i++) {
            if (!memories.get(i).isEmpty()) return open(player, linker, i);
        }
        return fail(player, "message.oblelix.house_linker.empty");
    }

    public static boolean open(ServerPlayer player, InteractionHand hand, int slot) {
        return open(player, HouseLinkerItem.inventorySlot(player.getInventory(), hand), slot);
    }

    public static boolean open(ServerPlayer player, int inventorySlot, int slot) {
        return open(player, HouseLinkerItem.getLinker(player.getInventory(), inventorySlot), slot);
    }

    /**
     * The slot is an index into the linker's stored memories. A stack that is not a linker returns
     * false silently; a bad index or an empty memory shows the empty message.
     */
    public static boolean open(ServerPlayer player, ItemStack linker, int slot) {
        if (!linker.is(ModItems.HOUSE_LINKER.get())) return false;
        List<ItemStack> memories = HouseLinkerItem.getStoredMemories(linker);
        if (slot < 0 || slot >= memories.size()) return fail(player, "message.oblelix.house_linker.empty");
        ItemStack memory = memories.get(slot);
        if (memory.isEmpty()) return fail(player, "message.oblelix.house_linker.empty");
        // The slot is remembered before the memory's contents are checked, so a slot that fails
        // below still becomes the one openFirst tries first.
        HouseLinkerItem.setSelectedRemoteSlot(linker, slot);

        // Workstation memories need no target: the menu is bound to the player's current block
        // position in the player's current level, so it opens from any dimension.
        if (isDirectVanillaMenuStack(memory)) {
            // The cast holds because isDirectVanillaMenuStack has already required a BlockItem.
            MenuProvider provider = remoteVanillaProvider(((BlockItem) memory.getItem()).getBlock(), player.serverLevel(), player.blockPosition());
            if (provider == null) return fail(player, "message.oblelix.house_linker.missing");
            OptionalInt openedMenu = player.openMenu(provider, buffer -> {});
            // The container id from openMenu goes to the client in a separate packet. If no id is
            // returned, no packet is sent, but the call still reports success.
            openedMenu.ifPresent(containerId -> PacketDistributor.sendToPlayer(player, new RemoteVanillaMenuOpenPacket(containerId)));
            return true;
        }

        // Any memory that is neither a workstation item nor a coordinate memory is reported as
        // empty, not missing.
        if (!(memory.getItem() instanceof CoordinateMemoryItem)) return fail(player, "message.oblelix.house_linker.empty");
        BlockPos pos = CoordinateMemoryItem.getTargetPos(memory);
        ResourceLocation dimensionId = CoordinateMemoryItem.getTargetDimension(memory);
        ResourceLocation blockId = CoordinateMemoryItem.getTargetBlockId(memory);
        // If any one of the three stored target values is absent, the memory counts as missing.
        if (pos == null || dimensionId == null || blockId == null) return fail(player, "message.oblelix.house_linker.missing");

        ServerLevel level = level(player, dimensionId);
        if (level == null) return fail(player, "message.oblelix.house_linker.missing");
        // An unloaded chunk gets its own message and is checked before the block state is read, so
        // the block-id comparison below only runs on a loaded chunk.
        if (!level.hasChunkAt(pos)) return fail(player, "message.oblelix.house_linker.unloaded");
        // The block at the position must still have the id recorded in the memory. If it was
        // replaced, it is reported missing instead of opening some other block's menu.
        if (!BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()).equals(blockId)) {
            return fail(player, "message.oblelix.house_linker.missing");
        }

        BlockState state = level.getBlockState(pos);
        // A targeted workstation, including chipped and damaged anvils, gets the remote vanilla
        // menu bound to the target position. For any other block, a block entity that is a
        // MenuProvider takes priority over the state's own menu provider.
        MenuProvider provider = remoteVanillaProvider(state.getBlock(), level, pos);
        if (provider == null) {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            provider = blockEntity instanceof MenuProvider blockEntityProvider ? blockEntityProvider : state.getMenuProvider(level, pos);
        }
        if (provider == null) return fail(player, "message.oblelix.house_linker.missing");
        // Extra menu data: position, the multi-link flag for spawner/collection houses, then the remote flag.
        // A moving house that opens its materials menu gets that menu's layout instead: true, then the position.
        player.openMenu(remoteProvider(provider), buffer -> {
            if (level.getBlockEntity(pos) instanceof MovingHouseBlockEntity moving && moving.shouldOpenMaterialsMenu()) {
                buffer.writeBoolean(true);
                buffer.writeBlockPos(pos);
                return;
            }
            buffer.writeBlockPos(pos);
            // Houses that are neither spawner nor collection houses get no multi-link flag. A
            // spawner house writes position, multi flag, true; any other block writes just
            // position, true.
            if (level.getBlockEntity(pos) instanceof SpawnerHouseBlockEntity spawner) {
                buffer.writeBoolean(spawner.isLinkedToSpawnerMulti());
            } else if (level.getBlockEntity(pos) instanceof CollectionHouseBlockEntity collection) {
                buffer.writeBoolean(collection.isLinkedToCollectionMulti());
            }
            buffer.writeBoolean(true);
        });
        return true;
    }

    /**
     * True only for a BlockItem whose block is one of the seven blocks listed below. Chipped and
     * damaged anvil items do not count, although remoteVanillaProvider accepts those blocks when
     * they are reached by coordinates.
     */
    public static boolean isDirectVanillaMenuStack(ItemStack stack) {
        return stack.getItem() instanceof BlockItem blockItem && isDirectVanillaMenuBlock(blockItem.getBlock());
    }

    private static boolean isDirectVanillaMenuBlock(Block block) {
        return block == Blocks.CRAFTING_TABLE
                || block == Blocks.STONECUTTER
                || block == Blocks.CARTOGRAPHY_TABLE
                || block == Blocks.SMITHING_TABLE
                || block == Blocks.GRINDSTONE
                || block == Blocks.LOOM
                || block == Blocks.ANVIL;
    }

    @Nullable
    private static MenuProvider remoteVanillaProvider(Block block, ServerLevel level, BlockPos pos) {
        ContainerLevelAccess access = ContainerLevelAccess.create(level, pos);
        if (block == Blocks.CRAFTING_TABLE) {
            return provider("container.crafting", (id, inventory, player) -> new RemoteVanillaMenus.Crafting(id, inventory, access));
        }
        if (block == Blocks.STONECUTTER) {
            return provider("container.stonecutter", (id, inventory, player) -> new RemoteVanillaMenus.Stonecutter(id, inventory, access));
        }
        if (block == Blocks.CARTOGRAPHY_TABLE) {
            return provider("container.cartography_table", (id, inventory, player) -> new RemoteVanillaMenus.Cartography(id, inventory, access));
        }
        if (block == Blocks.SMITHING_TABLE) {
            return provider("container.upgrade", (id, inventory, player) -> new RemoteVanillaMenus.Smithing(id, inventory, access));
        }
        if (block == Blocks.GRINDSTONE) {
            return provider("container.grindstone_title", (id, inventory, player) -> new RemoteVanillaMenus.Grindstone(id, inventory, access));
        }
        if (block == Blocks.LOOM) {
            return provider("container.loom", (id, inventory, player) -> new RemoteVanillaMenus.Loom(id, inventory, access));
        }
        if (block == Blocks.ANVIL || block == Blocks.CHIPPED_ANVIL || block == Blocks.DAMAGED_ANVIL) {
            return provider("container.repair", (id, inventory, player) -> new RemoteVanillaMenus.Anvil(id, inventory, access));
        }
        return null;
    }

    /**
     * Has the same shape as MenuProvider.createMenu, so a lambda can build the menu while
     * provider() supplies the title.
     */
    private interface MenuFactory {
        AbstractContainerMenu create(int id, Inventory inventory, Player player);
    }

    private static MenuProvider provider(String titleKey, MenuFactory factory) {
        return new MenuProvider() {
            @Override
            public Component getDisplayName() {
                return Component.translatable(titleKey);
            }

            @Override
            public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
                return factory.create(id, inventory, player);
            }
        };
    }

    @Nullable
    private static ServerLevel level(ServerPlayer player, ResourceLocation dimensionId) {
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, dimensionId);
        return player.server.getLevel(key);
    }

    /**
     * Any RemoteHouseMenu the delegate creates is flagged as opened through the linker. Other
     * menus and the title pass through unchanged.
     */
    private static MenuProvider remoteProvider(MenuProvider delegate) {
        return new MenuProvider() {
            @Override
            public Component getDisplayName() {
                return delegate.getDisplayName();
            }

            @Override
            public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
                AbstractContainerMenu menu = delegate.createMenu(id, inventory, player);
                if (menu instanceof RemoteHouseMenu remoteMenu) {
                    remoteMenu.setRemoteHouseLinker(true);
                }
                return menu;
            }
        };
    }

    /**
     * The key goes both to the server-side menu and into the open buffer, so the client-side
     * screen gets the same message key. The method always returns false, so callers can return
     * fail(...) directly.
     */
    private static boolean fail(ServerPlayer player, String key) {
        player.openMenu(new MenuProvider() {
            @Override
            public Component getDisplayName() {
                return Component.translatable("screen.oblelix.house_linker.no_signal");
            }

            @Override
            public AbstractContainerMenu createMenu(int id, Inventory inventory, Player menuPlayer) {
                return new HouseLinkerNoSignalMenu(id, inventory, key);
            }
        }, buffer -> buffer.writeUtf(key));
        return false;
    }
}
