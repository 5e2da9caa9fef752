/*
 * Registers the mod's entity types in the "oblelix" namespace: a 0.25-block MISC entity for the
 * mysterious egg, an ocean monument trader with its own class, and six trader types built by
 * traderType that all reuse the vanilla WanderingTrader class. structureTraderType maps each
 * StructureTraderVariant to one of the seven trader types, and createStructureTrader instantiates
 * from that mapping. register attaches the deferred register and an attribute listener that gives
 * each of the seven trader types the base mob attributes.
 */
package com.oblelix.registry;

import com.oblelix.entity.MysteriousEggEntity;
import com.oblelix.entity.OceanMonumentTrader;
import com.oblelix.entity.StructureTraderVariant;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModEntityTypes {
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "oblelix");

    /**
     * A quarter-block entity tracked by clients within 4 chunks and sent position updates every 10
     * ticks.
     */
    public static final Supplier<EntityType<MysteriousEggEntity>> MYSTERIOUS_EGG = ENTITY_TYPES.register(
            "mysterious_egg",
            () -> EntityType.Builder.<MysteriousEggEntity>of(MysteriousEggEntity::new, MobCategory.MISC)
                    .sized(0.25F, 0.25F)
                    .clientTrackingRange(4)
                    .updateInterval(10)
                    .build("oblelix:mysterious_egg")
    );
    /**
     * Same 0.6 × 1.95 size and tracking range as the types from traderType, but built with its own
     * OceanMonumentTrader class instead of WanderingTrader.
     */
    public static final Supplier<EntityType<OceanMonumentTrader>> OCEAN_MONUMENT_TRADER = ENTITY_TYPES.register(
            "ocean_monument_trader",
            () -> EntityType.Builder.<OceanMonumentTrader>of(OceanMonumentTrader::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.95F)
                    .clientTrackingRange(10)
                    .build("oblelix:ocean_monument_trader")
    );
    /**
     * These six types share the WanderingTrader class and identical builder settings, so only
     * their registry ids set them apart here.
     */
    public static final Supplier<EntityType<WanderingTrader>> NETHER_TRADER =
            traderType("nether_trader");
    public static final Supplier<EntityType<WanderingTrader>> END_CITY_TRADER =
            traderType("end_city_trader");
    public static final Supplier<EntityType<WanderingTrader>> ANCIENT_CITY_TRADER =
            traderType("ancient_city_trader");
    public static final Supplier<EntityType<WanderingTrader>> TRIAL_CHAMBER_TRADER =
            traderType("trial_chamber_trader");
    public static final Supplier<EntityType<WanderingTrader>> CONTRAPTION_TRADER =
            traderType("contraption_trader");
    public static final Supplier<EntityType<WanderingTrader>> MINESHAFT_TRADER =
            traderType("mineshaft_trader");

    /**
     * The id is used both as the registry name and, with the "oblelix:" prefix, as the build
     * id, so the two always match.
     */
    private static Supplier<EntityType<WanderingTrader>> traderType(String id) {
        return ENTITY_TYPES.register(
                id,
                () -> EntityType.Builder.<WanderingTrader>of(WanderingTrader::new, MobCategory.CREATURE)
                        .sized(0.6F, 1.95F)
                        .clientTrackingRange(10)
                        .build("oblelix:" + id)
        );
    }

    /**
     * A switch expression over the enum with no default branch. It must cover every constant, so
     * adding a StructureTraderVariant without a case here fails to compile.
     */
    public static EntityType<? extends WanderingTrader> structureTraderType(StructureTraderVariant variant) {
        return switch (variant) {
            case NETHER -> NETHER_TRADER.get();
            case END_CITY -> END_CITY_TRADER.get();
            case ANCIENT_CITY -> ANCIENT_CITY_TRADER.get();
            case OCEAN_MONUMENT -> OCEAN_MONUMENT_TRADER.get();
            case TRIAL_CHAMBER -> TRIAL_CHAMBER_TRADER.get();
            case CONTRAPTION -> CONTRAPTION_TRADER.get();
            case MINESHAFT -> MINESHAFT_TRADER.get();
        };
    }

    public static WanderingTrader createStructureTrader(StructureTraderVariant variant, Level level) {
        // Returns whatever EntityType.create gives back for this level; the result is passed on
        // unchecked.
        return structureTraderType(variant).create(level);
    }

    private ModEntityTypes() {
    }

    /**
     * The listener goes on the same bus as the register, because attribute creation is a mod-bus
     * event fired after entity types are registered.
     */
    public static void register(IEventBus eventBus) {
        ENTITY_TYPES.register(eventBus);
        eventBus.addListener(ModEntityTypes::registerAttributes);
    }

    /**
     * Living entity types need an attribute supplier registered through this event. Each of the
     * seven trader types gets the plain Mob base attributes, not a set specific to wandering
     * traders.
     */
    private static void registerAttributes(EntityAttributeCreationEvent event) {
        event.put(NETHER_TRADER.get(), Mob.createMobAttributes().build());
        event.put(END_CITY_TRADER.get(), Mob.createMobAttributes().build());
        event.put(ANCIENT_CITY_TRADER.get(), Mob.createMobAttributes().build());
        event.put(OCEAN_MONUMENT_TRADER.get(), Mob.createMobAttributes().build());
        event.put(TRIAL_CHAMBER_TRADER.get(), Mob.createMobAttributes().build());
        event.put(CONTRAPTION_TRADER.get(), Mob.createMobAttributes().build());
        event.put(MINESHAFT_TRADER.get(), Mob.createMobAttributes().build());
    }
}
