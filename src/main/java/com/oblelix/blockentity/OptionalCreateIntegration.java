/*
 * Calls bridge classes for the mod with id "create" only through reflection, so this class loads
 * whether or not that mod is present. Each bridge method is looked up lazily on first use, guarded
 * by its own attempted flag, and cached in a static field. If an invocation throws a reflective
 * exception, the cached method is cleared. Because the flag stays set, it is never looked up
 * again, and that feature stays off for the rest of the run. Every entry point returns early, or
 * returns false, when the mod is absent.
 */
package com.oblelix.blockentity;

import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

public final class OptionalCreateIntegration {
	private static final String BRIDGE_CLASS = "com.oblelix.compat.create.CreateRotationBridge";
	private static final String BLAZE_BURNER_BRIDGE_CLASS = "com.oblelix.compat.create.CreateBlazeBurnerBridge";
	private static final String BREEZE_AIR_BRIDGE_CLASS = "com.oblelix.compat.create.CreateBreezeAirBridge";
	/**
	 * Read once during class initialization; later changes to the mod list are not seen.
	 */
	private static final boolean CREATE_LOADED = ModList.get().isLoaded("create");

	private static Method refreshMethod;
	private static Method feedBlazeBurnerMethod;
	private static boolean lookupAttempted;
	private static boolean blazeBurnerLookupAttempted;
	private static Method breezeAirMethod;
	private static boolean breezeAirLookupAttempted;

	private OptionalCreateIntegration() {
	}

	public static boolean isCreateLoaded() {
		return CREATE_LOADED;
	}

	public static void tickRotation(EnderHouseBlockEntity house) {
		// Runs only on a server level and only for houses that have a link, keyed by their network
		// key.
		if (!CREATE_LOADED || !(house.getLevel() instanceof ServerLevel level) || !house.hasLink()) {
			return;
		}
		refreshRotation(level.getServer(), house.getNetworkKey());
	}

	public static void refreshRotation(MinecraftServer server, String networkKey) {
		Method method = bridgeMethod();
		if (method == null) {
			return;
		}
		try {
			// The bridge method is static, so the receiver is null.
			method.invoke(null, server, networkKey);
		} catch (ReflectiveOperationException exception) {
			refreshMethod = null;
		}
	}

	public static boolean feedBlazeBurner(ServerLevel level, BlockPos pos, ItemStack stack, boolean simulate) {
		Method method = blazeBurnerBridgeMethod();
		// An empty stack is rejected before any reflective call.
		if (method == null || stack.isEmpty()) {
			return false;
		}
		try {
			Object result = method.invoke(null, level, pos, stack, simulate);
			// Any non-Boolean result is treated as not accepted; simulate is passed through
			// unchanged.
			return result instanceof Boolean accepted && accepted;
		} catch (ReflectiveOperationException exception) {
			feedBlazeBurnerMethod = null;
			return false;
		}
	}

	/**
	 * Returns true only when the bridge method was found and invoked without a reflective
	 * exception.
	 */
	public static boolean tickBreezeAir(BreezeHouseBlockEntity house) {
		if (!CREATE_LOADED) return false;
		if (!breezeAirLookupAttempted) {
			breezeAirLookupAttempted = true;
			try {
				breezeAirMethod = Class.forName(BREEZE_AIR_BRIDGE_CLASS).getMethod("tick", BreezeHouseBlockEntity.class);
			} catch (ReflectiveOperationException ignored) {
				breezeAirMethod = null;
			}
		}
		if (breezeAirMethod == null) return false;
		try {
			breezeAirMethod.invoke(null, house);
			return true;
		} catch (ReflectiveOperationException e) {
			breezeAirMethod = null;
			return false;
		}
	}

	private static Method bridgeMethod() {
		if (!CREATE_LOADED) {
			return null;
		}
		if (!lookupAttempted) {
			lookupAttempted = true;
			try {
				refreshMethod = Class.forName(BRIDGE_CLASS).getMethod("refresh", MinecraftServer.class, String.class);
			} catch (ReflectiveOperationException ignored) {
				refreshMethod = null;
			}
		}
		return refreshMethod;
	}

	private static Method blazeBurnerBridgeMethod() {
		if (!CREATE_LOADED) {
			return null;
		}
		if (!blazeBurnerLookupAttempted) {
			blazeBurnerLookupAttempted = true;
			try {
				feedBlazeBurnerMethod = Class.forName(BLAZE_BURNER_BRIDGE_CLASS)
					.getMethod("feed", ServerLevel.class, BlockPos.class, ItemStack.class, boolean.class);
			} catch (ReflectiveOperationException ignored) {
				feedBlazeBurnerMethod = null;
			}
		}
		return feedBlazeBurnerMethod;
	}
}
