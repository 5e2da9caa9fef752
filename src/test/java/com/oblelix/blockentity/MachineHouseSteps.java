package com.oblelix.blockentity;

import java.util.Arrays;
import java.util.Optional;

import com.oblelix.TestWorld;
import com.oblelix.block.MachineHouseBlock;
import com.oblelix.item.PackedVillagerItem;
import com.oblelix.registry.ModBlocks;
import com.oblelix.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** Steps the machine house tests share: a housed villager, mobs, a mob memory, and a redstone source. */
final class MachineHouseSteps {
    private MachineHouseSteps() {
    }

    static ItemStack villager() {
        return PackedVillagerItem.createPresetVillagerStack(ModItems.PACKED_VILLAGER.get(),
                ResourceLocation.withDefaultNamespace("plains"), ResourceLocation.withDefaultNamespace("farmer"), false);
    }

    static <T extends Entity> T spawn(EntityType<T> type, double x, double y, double z) {
        T entity = type.create(TestWorld.level());
        entity.moveTo(x, y, z, 0.0F, 0.0F);
        TestWorld.level().addFreshEntity(entity);
        return entity;
    }

    /** A mob memory recorded the way a player records one: by using it on the mob. */
    static ItemStack memoryOf(LivingEntity entity) {
        ItemStack memory = new ItemStack(ModItems.MOB_MEMORY.get());
        memory.getItem().interactLivingEntity(memory, TestWorld.player(), entity, InteractionHand.MAIN_HAND);
        return memory;
    }

    /**
     * An observer house east of target, facing east, with a villager: it powers target while a
     * block stands in front of it, which {@link #setPowered} places or removes.
     */
    static void placeRedstoneSource(BlockPos target) {
        BlockPos observer = target.relative(Direction.EAST);
        TestWorld.level().setBlock(observer, ModBlocks.OBSERVER_HOUSE.get().defaultBlockState()
                .setValue(MachineHouseBlock.FACING, Direction.EAST), Block.UPDATE_ALL);
        ((ObserverHouseBlockEntity) TestWorld.level().getBlockEntity(observer)).setItem(0, villager());
    }

    /**
     * The enchantment under key, registered here with the given supported items when the run has
     * not got it yet: vanilla enchantments are data the host does not ship.
     */
    static Holder<Enchantment> enchantment(ResourceKey<Enchantment> key, Item... supported) {
        return enchantment(key, HolderSet.empty(), supported);
    }

    static Holder<Enchantment> enchantment(ResourceKey<Enchantment> key, HolderSet<Enchantment> exclusive, Item... supported) {
        Registry<Enchantment> registry = TestWorld.level().registryAccess().registryOrThrow(Registries.ENCHANTMENT);
        return registry.getHolder(key).<Holder<Enchantment>>map(h -> h).orElseGet(() -> registry.register(key, new Enchantment(
                Component.literal(key.location().getPath()),
                new Enchantment.EnchantmentDefinition(HolderSet.direct(Arrays.stream(supported).map(Item::builtInRegistryHolder).toList()),
                        Optional.empty(), 10, 5, new Enchantment.Cost(1, 10), new Enchantment.Cost(51, 10), 1),
                exclusive)));
    }

    static ResourceKey<Enchantment> vanilla(String name) {
        return ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace(name));
    }

    static void setPowered(BlockPos target, boolean powered) {
        TestWorld.level().setBlock(target.relative(Direction.EAST, 2), (powered ? Blocks.STONE : Blocks.AIR).defaultBlockState(), Block.UPDATE_ALL);
        // One tick for the observer to switch, one for the target to see it whatever the tick order.
        TestWorld.host().tick(2);
    }
}
