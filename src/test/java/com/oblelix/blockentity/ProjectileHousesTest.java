/*
 * Tests the houses that act on a redstone rising edge: a skeleton house shooting arrows from an
 * enchanted bow, a ghast house shooting fireballs, a creeper house blasting, and a witch house
 * throwing potions. Each test places a house at a fresh position, adds a villager and ammunition,
 * switches power on with HouseSteps.power, ticks the world and then inspects the entities spawned
 * or the explosions the level recorded. Explosions are read from TestWorld.level().explosions()
 * starting at the size taken just before firing, so blasts left by earlier tests are skipped.
 * Every house here fires toward positive z, which is where the checks look.
 */
package com.oblelix.blockentity;

import static com.oblelix.blockentity.HouseSteps.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.oblelix.TestWorld;
import com.oblelix.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProjectileHousesTest {
    /**
     * The world is hosted once before any test runs.
     */
    @BeforeAll
    static void start() {
        TestWorld.host();
    }

    /**
     * Collects entities of one type in the block's box grown by 2 on x, 8 on y and 100 on z, so
     * projectiles that have flown far along z are still counted.
     */
    private static <T extends net.minecraft.world.entity.Entity> List<T> near(BlockPos pos, Class<T> type) {
        return TestWorld.level().getEntitiesOfClass(type, new AABB(pos).inflate(2, 8, 100));
    }

    @Test
    void skeletonHouseShootsOneEnchantedArrowPerRisingEdge() {
        BlockPos pos = TestWorld.freshPos();
        SkeletonHouseBlockEntity house = TestWorld.place(pos, ModBlocks.SKELETON_HOUSE.get());
        ItemStack bow = new ItemStack(Items.BOW);
        // The bow carries Power 3 and Flame 1.
        bow.enchant(enchantment(Enchantments.POWER, Items.BOW), 3);
        bow.enchant(enchantment(Enchantments.FLAME, Items.BOW), 1);
        house.setItem(0, villager());
        house.setItem(SkeletonHouseBlockEntity.BOW_SLOT, bow);

        // Power is switched on once and 1 then 3 ticks pass, yet exactly one arrow exists: a
        // steady signal fires only once.
        power(pos, true);
        TestWorld.host().tick(1);
        TestWorld.host().tick(3);
        List<Arrow> arrows = near(pos, Arrow.class);
        assertEquals(1, arrows.size());
        Arrow arrow = arrows.getFirst();
        // Base damage is 2.0 plus 0.5 per Power level plus 0.5: 2.0 + 1.5 + 0.5 = 4.0.
        assertEquals(2.0 + 3 * 0.5 + 0.5, arrow.getBaseDamage());
        // Flame leaves the arrow burning for 100 ticks, and the arrow cannot be picked up.
        assertEquals(100, arrow.getRemainingFireTicks());
        assertEquals(AbstractArrow.Pickup.DISALLOWED, arrow.pickup);
        // The arrow moves toward positive z and carries the house's marker tag in its persistent
        // data.
        assertTrue(arrow.getDeltaMovement().z > 0 && arrow.getPersistentData().getBoolean(SkeletonHouseBlockEntity.SKELETON_HOUSE_ARROW_TAG));

        // Power off for a tick and on again is a new rising edge, adding a second arrow.
        power(pos, false);
        TestWorld.host().tick(1);
        power(pos, true);
        TestWorld.host().tick(1);
        assertEquals(2, near(pos, Arrow.class).size());
    }

    @Test
    void ghastHouseWithFireOffShootsAFireballThatBlastsWithoutFire() {
        BlockPos pos = TestWorld.freshPos();
        GhastHouseBlockEntity house = TestWorld.place(pos, ModBlocks.GHAST_HOUSE.get());
        // A stone block 4 blocks south gives the fireball something to hit.
        TestWorld.level().setBlock(pos.relative(Direction.SOUTH, 4), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        house.setItem(0, villager());
        house.setItem(GhastHouseBlockEntity.GUNPOWDER_SLOT, new ItemStack(Items.GUNPOWDER, 5));
        // Three gunpowder per shot, and fire toggled away from its starting state.
        house.setGunpowderPerShot(3);
        house.toggleFire();
        // The explosion count before firing marks where this test's blasts begin.
        int blastsBefore = TestWorld.level().explosions().size();

        power(pos, true);
        // The shot takes its 3 gunpowder at once: 5 − 3 = 2 left.
        TestWorld.host().tick(1);
        assertEquals(2, house.getItem(GhastHouseBlockEntity.GUNPOWDER_SLOT).getCount());
        TestWorld.host().tick(10);
        List<Explosion> blasts = TestWorld.level().explosions().subList(blastsBefore, TestWorld.level().explosions().size());
        assertEquals(1, blasts.size());
        Explosion blast = blasts.getFirst();
        // The blast's direct source is the house's own fireball type, already removed after
        // impact.
        GhastHouseFireball fireball = assertInstanceOf(GhastHouseFireball.class, blast.getDirectSourceEntity());
        assertTrue(fireball.isRemoved());
        // Radius is 1 plus the gunpowder used, 1 + 3 = 4, with no fire and MOB interaction.
        assertEquals(1 + 3, blast.radius());
        assertFalse(blast.fire());
        assertEquals(Level.ExplosionInteraction.MOB, blast.interaction());
        // The blast centre lies between 1 and 4 blocks south, in front of the stone.
        assertTrue(blast.center().z < pos.getZ() + 4.0 && blast.center().z > pos.getZ() + 1.0);
        // The fireball keeps the gunpowder it carried in its persistent data.
        assertEquals(3, fireball.getPersistentData().getInt(GhastHouseBlockEntity.GHAST_HOUSE_FIREBALL_GUNPOWDER_TAG));
    }

    @Test
    void ghastHouseWithFireOnShootsAPlainFireballOfItsPower() {
        BlockPos pos = TestWorld.freshPos();
        GhastHouseBlockEntity house = TestWorld.place(pos, ModBlocks.GHAST_HOUSE.get());
        TestWorld.level().setBlock(pos.relative(Direction.SOUTH, 4), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        house.setItem(0, villager());
        house.setItem(GhastHouseBlockEntity.GUNPOWDER_SLOT, new ItemStack(Items.GUNPOWDER, 2));
        house.setGunpowderPerShot(10); // takes only the 2 there are
        int blastsBefore = TestWorld.level().explosions().size();

        power(pos, true);
        TestWorld.host().tick(1);
        // Both gunpowder are used and the slot is empty.
        assertTrue(house.getItem(GhastHouseBlockEntity.GUNPOWDER_SLOT).isEmpty());
        TestWorld.host().tick(10);
        Explosion blast = TestWorld.level().explosions().get(blastsBefore);
        // With fire left on, the blast comes from a plain LargeFireball instead of the house's
        // type, with radius 1 + 2 = 3 from the gunpowder actually taken.
        assertFalse(blast.getDirectSourceEntity() instanceof GhastHouseFireball);
        assertInstanceOf(LargeFireball.class, blast.getDirectSourceEntity());
        assertEquals(1 + 2, blast.radius());
    }

    @Test
    void creeperHouseBlastsInFrontAndThrowsMobsAway() {
        BlockPos pos = TestWorld.freshPos();
        CreeperHouseBlockEntity house = TestWorld.place(pos, ModBlocks.CREEPER_HOUSE.get());
        // A zombie stands 3 blocks south of the house, at z + 3.5.
        Zombie zombie = TestWorld.spawn(EntityType.ZOMBIE, pos.getX() + 0.5, pos.getY(), pos.getZ() + 3.5);
        house.setItem(0, villager());
        house.setItem(CreeperHouseBlockEntity.GUNPOWDER_SLOT, new ItemStack(Items.GUNPOWDER, 5));
        // Two gunpowder per blast; one tick after power 5 − 2 = 3 remain.
        house.setGunpowderPerBlast(2);
        int blastsBefore = TestWorld.level().explosions().size();

        power(pos, true);
        TestWorld.host().tick(1);
        assertEquals(3, house.getItem(CreeperHouseBlockEntity.GUNPOWDER_SLOT).getCount());
        Explosion blast = TestWorld.level().explosions().get(blastsBefore);
        // Radius is 4 times (1 + gunpowder): 4 × 3 = 12.
        assertEquals(4.0F * (1 + 2), blast.radius());
        // The blast is centred 1.15 blocks south of the house's centre.
        assertEquals(new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5 + 1.15), blast.center());
        assertFalse(blast.fire());
        // NONE interaction and no fire, so the blast leaves blocks alone.
        assertEquals(Level.ExplosionInteraction.NONE, blast.interaction());
        // The zombie is thrown south and upward, and with damage still on it gets no
        // fall-protection tag.
        assertTrue(zombie.getDeltaMovement().z > 0.1 && zombie.getDeltaMovement().y >= 0.18);
        assertFalse(zombie.getPersistentData().contains(CreeperHouseBlockEntity.FALL_PROTECTION_UNTIL_TAG));
    }

    @Test
    void creeperHouseDoublesGunpowderUnderALightningRodAndOnlyPushesWithDamageOff() {
        BlockPos pos = TestWorld.freshPos();
        CreeperHouseBlockEntity house = TestWorld.place(pos, ModBlocks.CREEPER_HOUSE.get());
        // A lightning rod on top of the house, 1 gunpowder per blast and damage toggled off.
        TestWorld.level().setBlock(pos.above(), Blocks.LIGHTNING_ROD.defaultBlockState(), Block.UPDATE_ALL);
        Zombie zombie = TestWorld.spawn(EntityType.ZOMBIE, pos.getX() + 0.5, pos.getY(), pos.getZ() + 3.5);
        house.setItem(0, villager());
        house.setItem(CreeperHouseBlockEntity.GUNPOWDER_SLOT, new ItemStack(Items.GUNPOWDER, 5));
        house.setGunpowderPerBlast(1);
        house.toggleDamage();
        int blastsBefore = TestWorld.level().explosions().size();

        power(pos, true);
        TestWorld.host().tick(1);
        // With damage off no explosion is recorded, yet one gunpowder is taken: 5 − 1 = 4.
        assertEquals(blastsBefore, TestWorld.level().explosions().size());
        assertEquals(4, house.getItem(CreeperHouseBlockEntity.GUNPOWDER_SLOT).getCount());
        // Effective gunpowder 2: boost 1.1 + 0.7 * 2, scaled by the squared falloff over 5 blocks.
        Vec3 offset = zombie.position().add(0, zombie.getBbHeight() * 0.5, 0).subtract(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 1.65);
        // For example, at a distance of 2.5 the falloff is 1 − 2.5 / 5 = 0.5, so the push along z
        // is (1.1 + 1.4) × 0.25 = 0.625 times the z part of the direction.
        double falloff = 1.0 - offset.length() / 5.0;
        assertEquals((1.1 + 0.7 * 2) * falloff * falloff * offset.normalize().z, zombie.getDeltaMovement().z, 1e-9);
        // The fall-protection tag ends FALL_PROTECTION_TICKS after the tick that fired, one tick
        // before the current game time, checked to within 1.
        assertEquals(TestWorld.level().getGameTime() - 1 + CreeperHouseBlockEntity.FALL_PROTECTION_TICKS,
                zombie.getPersistentData().getLong(CreeperHouseBlockEntity.FALL_PROTECTION_UNTIL_TAG), 1);
    }

    @Test
    void witchHouseThrowsASplashPotionOrItsHarmlessLookAlike() {
        BlockPos pos = TestWorld.freshPos();
        WitchHouseBlockEntity house = TestWorld.place(pos, ModBlocks.WITCH_HOUSE.get());
        house.setItem(0, villager());

        // The first throw, with the starting settings, is a splash potion that has effects.
        power(pos, true);
        TestWorld.host().tick(1);
        List<ThrownPotion> thrown = near(pos, ThrownPotion.class);
        assertEquals(1, thrown.size());
        ItemStack potion = thrown.getFirst().getItem();
        assertTrue(potion.is(Items.SPLASH_POTION));
        assertTrue(potion.get(DataComponents.POTION_CONTENTS).hasEffects());

        // After toggleEffect a new rising edge throws a second potion; the one without effects has
        // no potion set but a custom colour, so it only looks like a real one.
        house.toggleEffect();
        power(pos, false);
        TestWorld.host().tick(1);
        power(pos, true);
        TestWorld.host().tick(1);
        thrown = near(pos, ThrownPotion.class);
        assertEquals(2, thrown.size());
        PotionContents harmless = thrown.stream().map(p -> p.getItem().get(DataComponents.POTION_CONTENTS))
                .filter(c -> !c.hasEffects()).findFirst().orElseThrow();
        assertTrue(harmless.potion().isEmpty() && harmless.customColor().isPresent());
    }
}
