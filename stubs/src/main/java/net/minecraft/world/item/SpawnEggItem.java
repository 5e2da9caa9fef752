// Stand-in for Minecraft's SpawnEggItem: an egg for one entity type, found by type.
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import org.jetbrains.annotations.Nullable;

public class SpawnEggItem extends Item {
    private static final Map<EntityType<?>, SpawnEggItem> BY_ID = new IdentityHashMap<>();
    private final EntityType<?> defaultType;

    public SpawnEggItem(EntityType<?> defaultType, Properties properties) {
        super(properties);
        this.defaultType = defaultType;
        BY_ID.put(defaultType, this);
    }

    public static @Nullable SpawnEggItem byId(@Nullable EntityType<?> type) {
        Items.AIR.getClass(); // vanilla eggs exist once Items is loaded
        return BY_ID.get(type);
    }

    public static Iterable<SpawnEggItem> eggs() { return BY_ID.values(); }

    public EntityType<?> getType(ItemStack stack) { return defaultType; }
}
