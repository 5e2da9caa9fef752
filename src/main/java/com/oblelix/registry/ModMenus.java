/*
 * Declares every menu type of the mod through one NeoForge deferred register and exposes each as a
 * static supplier. The field initializers only queue a factory. The MenuType objects are built
 * when the registry event fires, after register(IEventBus) has attached MENUS to the mod bus, so
 * the suppliers must not be read before then. Each type is made with IMenuTypeExtension.create, so
 * the client rebuilds the menu from the window id, the player inventory and the extra bytes the
 * server sent when opening it. Several ids share one menu class and differ only in the static
 * factory they point to.
 */
package com.oblelix.registry;

import com.oblelix.menu.CompactBlockMenu;
import com.oblelix.menu.CompactBoxMenu;
import com.oblelix.menu.CostumeHouseMenu;
import com.oblelix.menu.FluidHouseMenu;
import com.oblelix.menu.HouseChestMenu;
import com.oblelix.menu.HouseLinkerMenu;
import com.oblelix.menu.HouseLinkerNoSignalMenu;
import com.oblelix.menu.ItemMemoryMenu;
import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.menu.MiningHouseMenu;
import com.oblelix.menu.MovingBoxMaterialsMenu;
import com.oblelix.menu.MovingHouseMenu;
import com.oblelix.menu.MusicMemoryMenu;
import com.oblelix.menu.TradingHouseMenu;
import com.oblelix.menu.TradingTableWarehouseMenu;
import com.oblelix.menu.ObleLixMenu;
import com.oblelix.menu.VillagerInventoryMenu;
import com.oblelix.menu.WorkHouseMenu;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holder for every menu type this mod registers. The string given to each register call becomes
 * the registry id oblelix:<name>, so renaming an entry changes its id. Client and server
 * must register the same set of ids for a menu opened on one side to be found on the other.
 */
public final class ModMenus {

    /**
     * Private so the class cannot be instantiated; it only carries static registry handles.
     */
    private ModMenus() {
    }

    /**
     * This must stay declared above every field that calls MENUS.register, because static
     * initializers run in source order. A simple-name use placed above it is an illegal forward
     * reference at compile time, and a qualified ModMenus.MENUS use there would read null while
     * the class loads.
     */
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "oblelix");

    /**
     * Each register call stores only the lambda; IMenuTypeExtension.create runs later, when the
     * registry event builds the entry. The method reference passed to create must accept the
     * window id, the player's inventory and the extra-data buffer, since that is how the
     * client-side factory is called.
     */
    public static final Supplier<MenuType<CostumeHouseMenu>> COSTUME_HOUSE = MENUS.register("costume_house",
            () -> IMenuTypeExtension.create(CostumeHouseMenu::new));
    /**
     * The id villager_house, not the class name ObleLixMenu, is what identifies this type on both
     * sides.
     */
    public static final Supplier<MenuType<ObleLixMenu>> VILLAGER_HOUSE = MENUS.register("villager_house",
            () -> IMenuTypeExtension.create(ObleLixMenu::new));
    public static final Supplier<MenuType<VillagerInventoryMenu>> VILLAGER_INVENTORY = MENUS.register("villager_inventory",
            () -> IMenuTypeExtension.create(VillagerInventoryMenu::new));
    public static final Supplier<MenuType<MiningHouseMenu>> MINING_HOUSE = MENUS.register("mining_house",
            () -> IMenuTypeExtension.create(MiningHouseMenu::new));
    /**
     * These four ids are separate registry entries that share WorkHouseMenu and differ only in
     * which static factory the client calls. A further variant needs both a new factory method on
     * WorkHouseMenu and a new entry here with its own id.
     */
    public static final Supplier<MenuType<WorkHouseMenu>> IRON_HOUSE = MENUS.register("iron_house",
            () -> IMenuTypeExtension.create(WorkHouseMenu::iron));
    public static final Supplier<MenuType<WorkHouseMenu>> FARMING_HOUSE = MENUS.register("farming_house",
            () -> IMenuTypeExtension.create(WorkHouseMenu::farming));
    public static final Supplier<MenuType<WorkHouseMenu>> SHULKER_HOUSE = MENUS.register("shulker_house",
            () -> IMenuTypeExtension.create(WorkHouseMenu::shulker));
    public static final Supplier<MenuType<WorkHouseMenu>> LOGGING_HOUSE = MENUS.register("logging_house",
            () -> IMenuTypeExtension.create(WorkHouseMenu::logging));
    /**
     * Water and lava follow the same pattern with FluidHouseMenu: one class, two ids, two
     * factories.
     */
    public static final Supplier<MenuType<FluidHouseMenu>> WATER_HOUSE = MENUS.register("water_house",
            () -> IMenuTypeExtension.create(FluidHouseMenu::water));
    public static final Supplier<MenuType<FluidHouseMenu>> LAVA_HOUSE = MENUS.register("lava_house",
            () -> IMenuTypeExtension.create(FluidHouseMenu::lava));
    /**
     * From here most entries share MachineHouseMenu, each with its own static factory. Every one
     * is still a distinct MenuType, and screens are attached per MenuType rather than per class,
     * so SPAWNER_HOUSE and FEEDING_HOUSE each need their own screen binding even though both build
     * the same class.
     */
    public static final Supplier<MenuType<MachineHouseMenu>> SPAWNER_HOUSE = MENUS.register("spawner_house",
            () -> IMenuTypeExtension.create(MachineHouseMenu::spawner));
    public static final Supplier<MenuType<MachineHouseMenu>> FEEDING_HOUSE = MENUS.register("feeding_house",
            () -> IMenuTypeExtension.create(MachineHouseMenu::feeding));
    public static final Supplier<MenuType<MachineHouseMenu>> FAMILY_HOUSE = MENUS.register("family_house",
            () -> IMenuTypeExtension.create(MachineHouseMenu::family));
    public static final Supplier<MenuType<MachineHouseMenu>> FROG_HOUSE = MENUS.register("frog_house",
            () -> IMenuTypeExtension.create(MachineHouseMenu::frog));
    public static final Supplier<MenuType<MachineHouseMenu>> WOOL_HOUSE = MENUS.register("wool_house",
            () -> IMenuTypeExtension.create(MachineHouseMenu::wool));

    public static final Supplier<MenuType<MachineHouseMenu>> PIGLIN_HOUSE = MENUS.register("piglin_house",
            () -> IMenuTypeExtension.create(MachineHouseMenu::piglin));

    public static final Supplier<MenuType<MachineHouseMenu>> FURNACE_HOUSE = MENUS.register("furnace_house",
            () -> IMenuTypeExtension.create(MachineHouseMenu::furnace));

    public static final Supplier<MenuType<MachineHouseMenu>> PLACER_HOUSE = MENUS.register("placer_house",
            () -> IMenuTypeExtension.create(MachineHouseMenu::placer));

    public static final Supplier<MenuType<MachineHouseMenu>> BREAKER_HOUSE = MENUS.register("breaker_house",
            () -> IMenuTypeExtension.create(MachineHouseMenu::breaker));

    public static final Supplier<MenuType<MachineHouseMenu>> CURE_HOUSE = MENUS.register("cure_house",
            () -> IMenuTypeExtension.create(MachineHouseMenu::cure));

    public static final Supplier<MenuType<MachineHouseMenu>> CRAFT_HOUSE = MENUS.register("craft_house",
            () -> IMenuTypeExtension.create(MachineHouseMenu::craft));
    public static final Supplier<MenuType<MachineHouseMenu>> DISMANTLING_HOUSE = MENUS.register("dismantling_house",
            () -> IMenuTypeExtension.create(MachineHouseMenu::dismantling));
    public static final Supplier<MenuType<MachineHouseMenu>> ELEVATOR_HOUSE = MENUS.register("elevator_house",
            () -> IMenuTypeExtension.create(MachineHouseMenu::elevator));
    public static final Supplier<MenuType<MachineHouseMenu>> TELEPORTER_HOUSE = MENUS.register("teleporter_house",
            () -> IMenuTypeExtension.create(MachineHouseMenu::teleporter));
    public static final Supplier<MenuType<MachineHouseMenu>> CHUNK_HOUSE = MENUS.register("chunk_house",
            () -> IMenuTypeExtension.create(MachineHouseMenu::chunk));
    public static final Supplier<MenuType<MachineHouseMenu>> EXPERIENCE_HOUSE = MENUS.register("experience_house",
            () -> IMenuTypeExtension.create(MachineHouseMenu::experience));
    public static final Supplier<MenuType<MachineHouseMenu>> ENCHANT_HOUSE = MENUS.register("enchant_house",
            () -> IMenuTypeExtension.create(MachineHouseMenu::enchant));
    public static final Supplier<MenuType<MachineHouseMenu>> GRINDSTONE_HOUSE = MENUS.register("grindstone_house",
            () -> IMenuTypeExtension.create(MachineHouseMenu::grindstone));
    public static final Supplier<MenuType<MachineHouseMenu>> BEEHIVE_HOUSE = MENUS.register("beehive_house",
            () -> IMenuTypeExtension.create(MachineHouseMenu::beehive));
    public static final Supplier<MenuType<MachineHouseMenu>> CHICKEN_HOUSE = MENUS.register("chicken_house",
            () -> IMenuTypeExtension.create(MachineHouseMenu::chicken));
    public static final Supplier<MenuType<MachineHouseMenu>> FISHING_HOUSE = MENUS.register("fishing_house",
            () -> IMenuTypeExtension.create(MachineHouseMenu::fishing));
    /**
     * The id multi_house is built by the cartography factory; the registry id comes only from the
     * string, never from the method name.
     */
    public static final Supplier<MenuType<MachineHouseMenu>> MULTI_HOUSE = MENUS.register("multi_house",
            () -> IMenuTypeExtension.create(MachineHouseMenu::cartography));
    public static final Supplier<MenuType<MachineHouseMenu>> DISPOSAL_HOUSE = MENUS.register("disposal_house",
            () -> IMenuTypeExtension.create(MachineHouseMenu::disposal));
    public static final Supplier<MenuType<MachineHouseMenu>> COLLECTION_HOUSE = MENUS.register("collection_house",
            () -> IMenuTypeExtension.create(MachineHouseMenu::collection));
    public static final Supplier<MenuType<MachineHouseMenu>> ENDER_HOUSE = MENUS.register("ender_house",
            () -> IMenuTypeExtension.create(MachineHouseMenu::ender));
    public static final Supplier<MenuType<MachineHouseMenu>> DJ_HOUSE = MENUS.register("dj_house",
            () -> IMenuTypeExtension.create(MachineHouseMenu::dj));
    /**
     * Ids need not end in _house. Like every id string here, music_player must use only characters
     * allowed in a resource path (lowercase letters, digits, and / . _ -), or creating its
     * ResourceLocation fails.
     */
    public static final Supplier<MenuType<MachineHouseMenu>> MUSIC_PLAYER = MENUS.register("music_player",
            () -> IMenuTypeExtension.create(MachineHouseMenu::musicPlayer));
    public static final Supplier<MenuType<MachineHouseMenu>> SPEAKER_HOUSE = MENUS.register("speaker_house",
            () -> IMenuTypeExtension.create(MachineHouseMenu::speaker));
    public static final Supplier<MenuType<MachineHouseMenu>> SKELETON_HOUSE = MENUS.register("skeleton_house",
            () -> IMenuTypeExtension.create(MachineHouseMenu::skeleton));
    public static final Supplier<MenuType<MachineHouseMenu>> PILLAGER_HOUSE = MENUS.register("pillager_house",
            () -> IMenuTypeExtension.create(MachineHouseMenu::pillager));
    public static final Supplier<MenuType<MachineHouseMenu>> GHAST_HOUSE = MENUS.register("ghast_house",
            () -> IMenuTypeExtension.create(MachineHouseMenu::ghast));
    public static final Supplier<MenuType<MachineHouseMenu>> CREEPER_HOUSE = MENUS.register("creeper_house",
            () -> IMenuTypeExtension.create(MachineHouseMenu::creeper));
    public static final Supplier<MenuType<MachineHouseMenu>> OBSERVER_HOUSE = MENUS.register("observer_house",
            () -> IMenuTypeExtension.create(MachineHouseMenu::observer));
    public static final Supplier<MenuType<MachineHouseMenu>> CAT_HOUSE = MENUS.register("cat_house",
            () -> IMenuTypeExtension.create(MachineHouseMenu::cat));
    public static final Supplier<MenuType<MachineHouseMenu>> BLAZE_HOUSE = MENUS.register("blaze_house",
            () -> IMenuTypeExtension.create(MachineHouseMenu::blaze));
    public static final Supplier<MenuType<MachineHouseMenu>> BREEZE_HOUSE = MENUS.register("breeze_house",
            () -> IMenuTypeExtension.create(MachineHouseMenu::breeze));
    public static final Supplier<MenuType<MachineHouseMenu>> WITCH_HOUSE = MENUS.register("witch_house",
            () -> IMenuTypeExtension.create(MachineHouseMenu::witch));
    public static final Supplier<MenuType<MachineHouseMenu>> HOPPER_HOUSE = MENUS.register("hopper_house",
            () -> IMenuTypeExtension.create(MachineHouseMenu::hopper));
    public static final Supplier<MenuType<MachineHouseMenu>> COMPACT_HOUSE = MENUS.register("compact_house",
            () -> IMenuTypeExtension.create(MachineHouseMenu::compact));
    public static final Supplier<MenuType<MachineHouseMenu>> COMPACT_STORAGE_HOUSE = MENUS.register("compact_storage_house",
            () -> IMenuTypeExtension.create(MachineHouseMenu::compactStorage));
    /**
     * From here several menus use dedicated classes built by constructor reference rather than a
     * MachineHouseMenu factory. Each constructor still has to take the same three arguments as the
     * factories above.
     */
    public static final Supplier<MenuType<MovingHouseMenu>> MOVING_HOUSE = MENUS.register("moving_house",
            () -> IMenuTypeExtension.create(MovingHouseMenu::new));

    public static final Supplier<MenuType<MovingBoxMaterialsMenu>> MOVING_BOX_MATERIALS = MENUS.register("moving_box_materials",
            () -> IMenuTypeExtension.create(MovingBoxMaterialsMenu::new));

    public static final Supplier<MenuType<MachineHouseMenu>> SNIFFER_HOUSE = MENUS.register("sniffer_house",
            () -> IMenuTypeExtension.create(MachineHouseMenu::sniffer));
    /**
     * trading_table goes through MachineHouseMenu, while the warehouse entry below has its own
     * class. They are separate ids, so opening one never yields the other.
     */
    public static final Supplier<MenuType<MachineHouseMenu>> TRADING_TABLE = MENUS.register("trading_table",
            () -> IMenuTypeExtension.create(MachineHouseMenu::tradingTable));
    public static final Supplier<MenuType<TradingTableWarehouseMenu>> TRADING_TABLE_WAREHOUSE = MENUS.register("trading_table_warehouse",
            () -> IMenuTypeExtension.create(TradingTableWarehouseMenu::new));
    public static final Supplier<MenuType<TradingHouseMenu>> TRADING_HOUSE = MENUS.register("trading_house",
            () -> IMenuTypeExtension.create(TradingHouseMenu::new));
    public static final Supplier<MenuType<ItemMemoryMenu>> ITEM_MEMORY = MENUS.register("item_memory",
            () -> IMenuTypeExtension.create(ItemMemoryMenu::new));
    public static final Supplier<MenuType<MusicMemoryMenu>> MUSIC_MEMORY = MENUS.register("music_memory",
            () -> IMenuTypeExtension.create(MusicMemoryMenu::new));
    public static final Supplier<MenuType<HouseLinkerMenu>> HOUSE_LINKER = MENUS.register("house_linker",
            () -> IMenuTypeExtension.create(HouseLinkerMenu::new));
    /**
     * The linker has two ids backed by two classes. The open packet names the menu type, so
     * whichever one the server opens decides which class the client constructs.
     */
    public static final Supplier<MenuType<HouseLinkerNoSignalMenu>> HOUSE_LINKER_NO_SIGNAL = MENUS.register("house_linker_no_signal",
            () -> IMenuTypeExtension.create(HouseLinkerNoSignalMenu::new));
    public static final Supplier<MenuType<HouseChestMenu>> HOUSE_CHEST = MENUS.register("house_chest",
            () -> IMenuTypeExtension.create(HouseChestMenu::new));
    public static final Supplier<MenuType<CompactBoxMenu>> COMPACT_BOX = MENUS.register("compact_box",
            () -> IMenuTypeExtension.create(CompactBoxMenu::new));
    /**
     * Entries may be reordered freely relative to one another, but each id string must be unique
     * within the namespace; registering the same string twice makes DeferredRegister reject the
     * second call.
     */
    public static final Supplier<MenuType<CompactBlockMenu>> COMPACT_BLOCK = MENUS.register("compact_block",
            () -> IMenuTypeExtension.create(CompactBlockMenu::new));

    /**
     * Call this once with the mod's event bus during mod construction. Until it runs, no entry in
     * MENUS is created and every supplier above stays unbound.
     */
    public static void register(IEventBus modEventBus) {
        // Subscribes the deferred register to the bus so the registry event fills in each entry.
        // DeferredRegister rejects an attempt to attach the same register to a second bus.
        MENUS.register(modEventBus);
    }
}
