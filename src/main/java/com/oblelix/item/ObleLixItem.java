/*
 * Lets a player carry villagers inside one item stack, with the residents, level and capacity kept
 * in the stack's data through ObleLixData. Crouch-using it on a villager or wandering trader packs
 * the entity into a stack, stores it and removes the entity. Using it on a block without crouching
 * pops the first resident and spawns it back. Crouch-using it on a house block pulls one villager
 * out of that block, and crouch-using it anywhere else opens ObleLixMenu for the hand holding it.
 * Each change ends with syncHeldStack writing the stack back to the hand.
 */
package com.oblelix.item;

import com.oblelix.block.MachineHouseBlock;
import com.oblelix.block.MiningHouseBlock;
import com.oblelix.block.WorkHouseBlock;
import com.oblelix.blockentity.AbstractMachineHouseBlockEntity;
import com.oblelix.blockentity.FluidHouseBlockEntity;
import com.oblelix.blockentity.MiningHouseBlockEntity;
import com.oblelix.blockentity.WorkHouseBlockEntity;
import com.oblelix.menu.ObleLixMenu;
import com.oblelix.registry.ModItems;
import com.oblelix.util.ObleLixData;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Item that holds captured villagers as packed stacks in its own data. Capacity, level and
 * residents are read and written through ObleLixData.
 */
public class ObleLixItem extends Item {
	public ObleLixItem(Properties properties) {
		super(properties);
	}

	/**
	 * Only crouching players capture. The full check runs on both sides, so the client also
	 * reports FAIL. Otherwise the client returns SUCCESS before any change, leaving the packing
	 * and the removal to the server. The villager is discarded only after addResident accepts the
	 * packed stack, so a rejected add leaves it in the world.
	 */
	@Override
	public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand usedHand) {
		if (!(target instanceof AbstractVillager villager) || !player.isCrouching()) {
			return InteractionResult.PASS;
		}

		ObleLixData.ensureInitialized(stack);
		if (ObleLixData.isFull(stack)) {
			return InteractionResult.FAIL;
		}
		if (player.level().isClientSide) {
			return InteractionResult.SUCCESS;
		}

		Item packedItem = villager instanceof WanderingTrader ? ModItems.PACKED_WANDERING_TRADER.get() : ModItems.PACKED_VILLAGER.get();
		ItemStack packedStack = PackedVillagerItem.createFromVillager(packedItem, villager);
		if (!ObleLixData.addResident(stack, packedStack)) {
			return InteractionResult.FAIL;
		}

		syncHeldStack(player, usedHand, stack);
		villager.discard();
		return InteractionResult.CONSUME;
	}

	/**
	 * Crouching chooses between extracting from a house block and opening the menu before any side
	 * check, because both of those paths handle the client side themselves. Otherwise the first
	 * resident is released onto the clicked block.
	 */
	@Override
	public InteractionResult useOn(UseOnContext context) {
		Player player = context.getPlayer();
		if (player == null) {
			return InteractionResult.PASS;
		}

		ItemStack stack = context.getItemInHand();
		ObleLixData.ensureInitialized(stack);

		if (player.isCrouching()) {
			if (isObleLixTransferTarget(context)) {
				return extractFromTransferTarget(context, stack);
			}
			return openHouse(player, context.getHand(), stack);
		}

		Level level = context.getLevel();
		if (level.isClientSide) {
			return InteractionResult.SUCCESS;
		}

		// The resident leaves the list before spawning is tried. Once the entity is built, each
		// failure puts it back with prependResident, so the list keeps its order.
		ItemStack packedStack = ObleLixData.popFirstResident(stack);
		if (packedStack.isEmpty() || !(packedStack.getItem() instanceof PackedVillagerItem packedItem)) {
			return InteractionResult.PASS;
		}

		CompoundTag tag = PackedVillagerItem.getVillagerData(packedStack);
		if (tag == null) {
			return InteractionResult.FAIL;
		}

		BlockPos pos = context.getClickedPos();
		// A replaceable clicked block such as tall grass is spawned into directly. Otherwise the
		// neighbouring block on the clicked face is used: clicking the top of stone at y 64 spawns
		// at the bottom centre of y 65.
		BlockPos targetPos = level.getBlockState(pos).canBeReplaced() ? pos : pos.relative(context.getClickedFace());
		Vec3 spawnPos = Vec3.atBottomCenterOf(targetPos);
		AbstractVillager villager = packedItem.createRenderEntity(level, packedStack);
		if (villager == null) {
			ObleLixData.prependResident(stack, packedStack);
			syncHeldStack(player, context.getHand(), stack);
			return InteractionResult.FAIL;
		}
		// The player's yaw turned by 180 degrees makes the villager face the player.
		villager.moveTo(spawnPos.x, spawnPos.y, spawnPos.z, context.getRotation() - 180.0F, 0.0F);
		// A villager whose bounding box would overlap a collision shape is not added.
		if (!level.noCollision(villager)) {
			ObleLixData.prependResident(stack, packedStack);
			syncHeldStack(player, context.getHand(), stack);
			return InteractionResult.FAIL;
		}
		level.addFreshEntity(villager);

		syncHeldStack(player, context.getHand(), stack);
		return InteractionResult.CONSUME;
	}

	/**
	 * Only these three block classes turn a crouching click into an extraction instead of opening
	 * the menu.
	 */
	private static boolean isObleLixTransferTarget(UseOnContext context) {
		return context.getLevel().getBlockState(context.getClickedPos()).getBlock() instanceof MachineHouseBlock
				|| context.getLevel().getBlockState(context.getClickedPos()).getBlock() instanceof WorkHouseBlock
				|| context.getLevel().getBlockState(context.getClickedPos()).getBlock() instanceof MiningHouseBlock;
	}

	/**
	 * The block entity's type picks which extractOneVillagerToHouse runs; it receives the held
	 * stack and reports whether a villager moved into it. A block entity of none of these types,
	 * or a failed extraction, passes the click on.
	 */
	private static InteractionResult extractFromTransferTarget(UseOnContext context, ItemStack houseStack) {
		Level level = context.getLevel();
		if (level.isClientSide) {
			return InteractionResult.SUCCESS;
		}

		BlockEntity blockEntity = level.getBlockEntity(context.getClickedPos());
		boolean extracted = false;
		if (blockEntity instanceof AbstractMachineHouseBlockEntity machineHouse) {
			extracted = machineHouse.extractOneVillagerToHouse(houseStack);
		} else if (blockEntity instanceof WorkHouseBlockEntity workHouse) {
			extracted = workHouse.extractOneVillagerToHouse(houseStack);
		} else if (blockEntity instanceof FluidHouseBlockEntity fluidHouse) {
			extracted = fluidHouse.extractOneVillagerToHouse(houseStack);
		} else if (blockEntity instanceof MiningHouseBlockEntity miningHouse) {
			extracted = miningHouse.extractOneVillagerToHouse(houseStack);
		}
		if (!extracted) {
			return InteractionResult.PASS;
		}

		Player player = context.getPlayer();
		if (player != null) {
			syncHeldStack(player, context.getHand(), houseStack);
		}
		return InteractionResult.CONSUME;
	}

	/**
	 * Handles clicks not aimed at a block or entity: crouching opens the menu, and anything else
	 * passes.
	 */
	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);
		ObleLixData.ensureInitialized(stack);

		if (player.isCrouching()) {
			InteractionResult result = openHouse(player, hand, stack);
			return new InteractionResultHolder<>(result, stack);
		}

		return InteractionResultHolder.pass(stack);
	}

	/**
	 * The cast to ServerPlayer needs the server side, which the client check above ensures. The
	 * hand is written to the open buffer so the client-side menu is built for the same hand.
	 */
	private InteractionResult openHouse(Player player, InteractionHand hand, ItemStack stack) {
		if (player.level().isClientSide) {
			return InteractionResult.SUCCESS;
		}

		MenuProvider provider = new SimpleMenuProvider(
				(containerId, inventory, menuPlayer) -> new ObleLixMenu(containerId, inventory, hand),
				Component.translatable("screen.oblelix.villager_house")
		);
		((ServerPlayer) player).openMenu(provider, (Consumer<RegistryFriendlyByteBuf>) buffer -> buffer.writeEnum(hand));
		return InteractionResult.CONSUME;
	}

	/**
	 * Puts a copy of the edited stack back into the hand and marks the inventory changed, so the
	 * player's slot holds the updated data.
	 */
	private static void syncHeldStack(Player player, InteractionHand hand, ItemStack stack) {
		player.setItemInHand(hand, stack.copy());
		player.getInventory().setChanged();
	}

	@Override
	public Component getName(ItemStack stack) {
		return Component.translatable("item.oblelix.villager_house");
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltipComponents, TooltipFlag tooltipFlag) {
		ObleLixData.ensureInitialized(stack);
		tooltipComponents.add(Component.translatable("tooltip.oblelix.villager_house.level", ObleLixData.getLevel(stack))
				.withStyle(ChatFormatting.GRAY));
		tooltipComponents.add(Component.translatable(
				"tooltip.oblelix.villager_house.capacity",
				ObleLixData.getCount(stack),
				ObleLixData.getCapacity(stack)
		).withStyle(ChatFormatting.GRAY));
	}

	@Override
	public boolean isBarVisible(ItemStack stack) {
		return true;
	}

	/**
	 * The 13-pixel bar fills in proportion to the residents: 3 of 8 gives round(13 * 0.375) =
	 * round(4.875) = 5. A capacity of 0 or less gives an empty bar instead of a division by zero.
	 */
	@Override
	public int getBarWidth(ItemStack stack) {
		int capacity = ObleLixData.getCapacity(stack);
		if (capacity <= 0) {
			return 0;
		}
		return Math.round(13.0F * ((float) ObleLixData.getCount(stack) / (float) capacity));
	}

	/**
	 * The fill ratio picks a colour band. Full gives 0x00FF00, at least 0.66 gives 0xFFFF00, at
	 * least 0.33 gives 0xFFAA00, and anything lower gives 0xFF0000. For example, 3 of 8 is 0.375,
	 * which falls in the 0xFFAA00 band.
	 */
	@Override
	public int getBarColor(ItemStack stack) {
		float ratio = (float) ObleLixData.getCount(stack) / (float) ObleLixData.getCapacity(stack);
		if (ratio >= 1.0F) {
			return 0x00FF00;
		}
		if (ratio >= 0.66F) {
			return 0xFFFF00;
		}
		if (ratio >= 0.33F) {
			return 0xFFAA00;
		}
		return 0xFF0000;
	}
}
