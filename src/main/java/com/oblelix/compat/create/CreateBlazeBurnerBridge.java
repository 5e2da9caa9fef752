/*
 * Feeds one item from a stack into a Create blaze burner at a position by calling the burner's
 * non-public tryUpdateFuel through reflection, with an optional simulate flag. The method handle
 * is looked up at most once and cached in static fields. A failed invocation clears the cache so
 * that the next call repeats the lookup.
 */
package com.oblelix.compat.create;

import com.simibubi.create.content.processing.burner.BlazeBurnerBlockEntity;

import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

public final class CreateBlazeBurnerBridge {

    /**
     * The cached handle is null if the lookup failed; lookupAttempted keeps the lookup from
     * running on every call.
     */
    private static Method tryUpdateFuelMethod;
    private static boolean lookupAttempted;

    private CreateBlazeBurnerBridge() {
    }

    public static boolean feed(ServerLevel level, BlockPos pos, ItemStack stack, boolean simulate) {
        if (!(level.getBlockEntity(pos) instanceof BlazeBurnerBlockEntity burner) || stack.isEmpty()) {
            return false;
        }
        Method method = tryUpdateFuelMethod();
        if (method == null) {
            return false;
        }
        try {
            // Only a one-item copy is offered, so the caller's stack is never shrunk here. Only a
            // Boolean true result counts as accepted; null or anything else counts as rejected.
            Object result = method.invoke(burner, stack.copyWithCount(1), true, simulate);
            return result instanceof Boolean accepted && accepted.booleanValue();
        } catch (ReflectiveOperationException exception) {
            tryUpdateFuelMethod = null;
            lookupAttempted = false;
            return false;
        }
    }

    private static Method tryUpdateFuelMethod() {
        // A failed lookup stays cached as null, and feed then returns false without retrying,
        // because only a failed invocation resets this flag.
        if (!lookupAttempted) {
            lookupAttempted = true;
            try {
                tryUpdateFuelMethod = BlazeBurnerBlockEntity.class.getDeclaredMethod(
                        "tryUpdateFuel",
                        ItemStack.class,
                        boolean.class,
                        boolean.class
                );
                tryUpdateFuelMethod.setAccessible(true);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                tryUpdateFuelMethod = null;
            }
        }
        return tryUpdateFuelMethod;
    }
}
