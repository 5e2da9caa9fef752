// Stand-in for Minecraft's Player: only the members the mod calls, written from its callers.
package net.minecraft.world.entity.player;

import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.stats.Stat;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingGetProjectileEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;
    private int foodLevel = 20;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide(), this);
        this.containerMenu = inventoryMenu;
    }

    // The entity's own interaction first, then the held item's on a living target; NeoForge's
    // EntityInteract event may cancel with its own result.
    public InteractionResult interactOn(Entity entity, InteractionHand hand) {
        // Spectators get no special handling here; Minecraft lets a spectator only open a menu the
        // entity provides, then passes.
        PlayerInteractEvent.EntityInteract event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(this, hand, entity));
        if (event.isCanceled()) return event.getCancellationResult();
        InteractionResult result = entity.interact(this, hand);
        if (result.consumesAction()) return result;
        ItemStack stack = getItemInHand(hand);
        if (!stack.isEmpty() && entity instanceof LivingEntity living) {
            InteractionResult itemResult = stack.getItem().interactLivingEntity(stack, this, living, hand);
            if (itemResult.consumesAction()) {
                if (stack.isEmpty()) setItemInHand(hand, ItemStack.EMPTY);
                return itemResult;
            }
        }
        return InteractionResult.PASS;
    }

    // Held ammo first, then the inventory; creative players get an arrow; NeoForge's
    // LivingGetProjectileEvent has the last word.
    public ItemStack getProjectile(ItemStack weapon) {
        if (!(weapon.getItem() instanceof ProjectileWeaponItem projectileWeapon)) return ItemStack.EMPTY;
        ItemStack found = ProjectileWeaponItem.getHeldProjectile(this, projectileWeapon.getSupportedHeldProjectiles());
        if (found.isEmpty()) {
            for (int i = 0; i < inventory.getContainerSize() && found.isEmpty(); i++) {
                if (projectileWeapon.getAllSupportedProjectiles().test(inventory.getItem(i))) found = inventory.getItem(i);
            }
            if (found.isEmpty() && abilities.instabuild) found = new ItemStack(Items.ARROW);
        }
        return NeoForge.EVENT_BUS.post(new LivingGetProjectileEvent(this, weapon, found)).getProjectileItemStack();
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public boolean isCreative() { return abilities.instabuild; }
    public boolean hasInfiniteMaterials() { return abilities.instabuild; }

    @Override
    public Component getName() { return Component.literal(gameProfile.getName()); }

    public boolean mayUseItemAt(BlockPos pos, Direction face, ItemStack stack) {
        // Ignores pos, face and stack, so without mayBuild the answer is always false; Minecraft
        // still allows items whose can-place-on rules match the block.
        return abilities.mayBuild;
    }

    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }

    public double blockInteractionRange() { return getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE); }

    // The hands and armour live in the inventory.
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            default -> inventory.armor.get(slot.getIndex());
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            default -> inventory.armor.set(slot.getIndex(), stack);
        }
    }

    // Experience
    public int getXpNeededForNextLevel() {
        if (experienceLevel >= 30) return 112 + (experienceLevel - 30) * 9;
        return experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    public void giveExperiencePoints(int points) {
        experienceProgress += (float) points / getXpNeededForNextLevel();
        totalExperience = Math.max(0, totalExperience + points);
        while (experienceProgress < 0.0F) {
            float f = experienceProgress * getXpNeededForNextLevel();
            if (experienceLevel > 0) {
                giveExperienceLevels(-1);
                experienceProgress = 1.0F + f / getXpNeededForNextLevel();
            } else {
                giveExperienceLevels(-1);
                experienceProgress = 0.0F;
            }
        }
        while (experienceProgress >= 1.0F) {
            experienceProgress = (experienceProgress - 1.0F) * getXpNeededForNextLevel();
            giveExperienceLevels(1);
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    public void giveExperienceLevels(int levels) {
        experienceLevel = Math.max(0, experienceLevel + levels);
        // Progress and total are reset whenever the level ends at 0, so losing the last level
        // clears them; Minecraft resets only when the level would go below 0.
        if (experienceLevel == 0) {
            experienceProgress = 0.0F;
            totalExperience = 0;
        }
    }

    public boolean canEat(boolean canAlwaysEat) {
        return abilities.invulnerable || canAlwaysEat || foodLevel < 20;
    }

    // Menus: the client side opens nothing by itself; ServerPlayer does the opening.
    public OptionalInt openMenu(MenuProvider provider) {
        return OptionalInt.empty();
    }

    public void closeContainer() {
        containerMenu = inventoryMenu;
    }

    public void sendMerchantOffers(int containerId, MerchantOffers offers, int level, int xp, boolean showProgress, boolean canRestock) {
    }

    // Messages
    public void displayClientMessage(Component message, boolean actionBar) {
    }

    public void take(Entity entity, int amount) {
    }

    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        if (stack.isEmpty()) return null;
        // includeThrowerName is ignored and the item gets no motion; Minecraft records the thrower
        // when it is true and gives the item a throw velocity.
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (!level().isClientSide()) level().addFreshEntity(item);
        return item;
    }

    public void awardStat(Stat<?> stat) {
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.put("Inventory", inventory.save(new ListTag()));
        tag.putInt("SelectedItemSlot", inventory.selected);
        tag.putInt("XpLevel", experienceLevel);
        tag.putInt("XpTotal", totalExperience);
        tag.putFloat("XpP", experienceProgress);
        tag.putInt("foodLevel", foodLevel);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inventory.load(tag.getList("Inventory", Tag.TAG_COMPOUND));
        inventory.selected = tag.getInt("SelectedItemSlot");
        experienceLevel = tag.getInt("XpLevel");
        totalExperience = tag.getInt("XpTotal");
        experienceProgress = tag.getFloat("XpP");
        if (tag.contains("foodLevel")) foodLevel = tag.getInt("foodLevel");
    }
}
