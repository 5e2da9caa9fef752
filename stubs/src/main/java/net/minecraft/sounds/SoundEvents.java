// Stand-in for Minecraft's SoundEvents: the vanilla sounds the mod names, registered under their minecraft: ids.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Only these sounds are registered here; Minecraft registers many more, so any other vanilla sound
 * id is absent from the sound registry in this stub.
 */
public final class SoundEvents {
    public static final SoundEvent AMETHYST_BLOCK_CHIME = register("block.amethyst_block.chime");
    public static final Holder.Reference<SoundEvent> ARMOR_EQUIP_LEATHER = registerForHolder("item.armor.equip_leather");
    public static final SoundEvent AXE_STRIP = register("item.axe.strip");
    public static final SoundEvent BARREL_OPEN = register("block.barrel.open");
    public static final SoundEvent CHEST_CLOSE = register("block.chest.close");
    public static final SoundEvent CHEST_OPEN = register("block.chest.open");
    public static final SoundEvent DYE_USE = register("item.dye.use");
    public static final SoundEvent EGG_THROW = register("entity.egg.throw");
    public static final SoundEvent FIRE_EXTINGUISH = register("block.fire.extinguish");
    public static final SoundEvent FISHING_BOBBER_SPLASH = register("entity.fishing_bobber.splash");
    public static final SoundEvent FISHING_BOBBER_THROW = register("entity.fishing_bobber.throw");
    public static final SoundEvent GENERIC_EAT = register("entity.generic.eat");
    public static final Holder.Reference<SoundEvent> GENERIC_EXPLODE = registerForHolder("entity.generic.explode");
    public static final SoundEvent GHAST_SHOOT = register("entity.ghast.shoot");
    public static final SoundEvent ITEM_PICKUP = register("entity.item.pickup");
    public static final SoundEvent PLAYER_ATTACK_STRONG = register("entity.player.attack.strong");
    public static final SoundEvent PLAYER_DEATH = register("entity.player.death");
    public static final SoundEvent PLAYER_HURT = register("entity.player.hurt");
    public static final SoundEvent PLAYER_HURT_DROWN = register("entity.player.hurt_drown");
    public static final SoundEvent PLAYER_HURT_FREEZE = register("entity.player.hurt_freeze");
    public static final SoundEvent PLAYER_HURT_ON_FIRE = register("entity.player.hurt_on_fire");
    public static final SoundEvent PLAYER_HURT_SWEET_BERRY_BUSH = register("entity.player.hurt_sweet_berry_bush");
    public static final SoundEvent SKELETON_SHOOT = register("entity.skeleton.shoot");
    public static final SoundEvent THORNS_HIT = register("enchant.thorns.hit");
    public static final SoundEvent VAULT_INSERT_ITEM = register("block.vault.insert_item");
    public static final SoundEvent VILLAGER_AMBIENT = register("entity.villager.ambient");
    public static final SoundEvent VILLAGER_DEATH = register("entity.villager.death");
    public static final SoundEvent VILLAGER_HURT = register("entity.villager.hurt");
    public static final SoundEvent VILLAGER_TRADE = register("entity.villager.trade");
    public static final Holder.Reference<SoundEvent> UI_BUTTON_CLICK = registerForHolder("ui.button.click");
    public static final SoundEvent WANDERING_TRADER_DISAPPEARED = register("entity.wandering_trader.disappeared");
    public static final SoundEvent WANDERING_TRADER_REAPPEARED = register("entity.wandering_trader.reappeared");
    public static final SoundEvent WITCH_THROW = register("entity.witch.throw");
    public static final SoundEvent WOODEN_DOOR_OPEN = register("block.wooden_door.open");
    public static final SoundEvent STONE_BREAK = register("block.stone.break");
    public static final SoundEvent STONE_PLACE = register("block.stone.place");
    public static final SoundEvent WOOD_BREAK = register("block.wood.break");
    public static final SoundEvent WOOD_PLACE = register("block.wood.place");

    private SoundEvents() {
    }

    private static SoundEvent register(String id) {
        ResourceLocation location = ResourceLocation.withDefaultNamespace(id);
        return Registry.register(BuiltInRegistries.SOUND_EVENT, location, SoundEvent.createVariableRangeEvent(location));
    }

    private static Holder.Reference<SoundEvent> registerForHolder(String id) {
        ResourceLocation location = ResourceLocation.withDefaultNamespace(id);
        return Registry.registerForHolder(BuiltInRegistries.SOUND_EVENT, location, SoundEvent.createVariableRangeEvent(location));
    }
}
