/*
 * Defines the link modes a multi-house can take. Each mode has an id, which forms its translation
 * key, and minimum and maximum width, height and depth, where -1 means unbounded. isTarget matches
 * a mode to a block entity by type and by whether it holds a villager, and forTarget returns the
 * first match in declaration order. fromOrdinal and serializedOrdinal convert modes to and from
 * stored integers. normalizeRanges clamps a per-direction range array so the spans stay within the
 * mode's limits.
 */
package com.oblelix.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

public enum MultiHouseMode {
    /**
     * NONE's limits are never applied, because normalizeRanges only clamps negatives for it.
     */
    NONE("none", 1, 1, 1, 0, 0, 0),

    /**
     * All maxima are NO_LIMIT, so width and depth are unbounded and height falls back to the
     * vertical cap.
     */
    MOVING("moving", 1, 1, 1, -1, -1, -1),

    STORAGE("storage", 1, 1, 1, 10, 10, 10),

    /**
     * Minimum and maximum height are both 4, so the height span is fixed at 4.
     */
    SPAWNER("spawner", 3, 4, 3, 10, 4, 10),

    COLLECTION("collection", 1, 1, 1, 10, 10, 10),

    /**
     * An unlimited height means maxHeightOr substitutes the caller's vertical cap.
     */
    QUARRY("quarry", 1, 1, 1, 16, -1, 16),

    GATHER("gather", 1, 1, 1, 10, 10, 10),

    DISTRIBUTE("distribute", 1, 1, 1, 10, 10, 10),

    FILL("fill", 1, 1, 1, 16, -1, 16),

    MOB_CONTROL("mob_control", 3, 4, 3, 10, 4, 10),

    LIQUID_RELEASE("liquid_release", 1, 1, 1, 10, 10, 10),

    MUSIC("music", 1, 1, 1, 64, 64, 64),

    /**
     * Height max 1 keeps the area one block tall.
     */
    TELEPORTER("teleporter", 1, 1, 1, 10, 1, 10),
    FEEDING("feeding", 1, 1, 1, 10, 10, 10);

    /**
     * Stored value 13 reads as NONE, while FEEDING, whose ordinal is 13, is written as 14, so the
     * two values never collide.
     */
    private static final int REMOVED_MODE_ORDINAL = 13;
    private static final int FEEDING_SERIALIZED_ORDINAL = 14;

    public static final int NO_LIMIT = -1;

    private final String id;
    private final int minWidth;
    private final int minHeight;
    private final int minDepth;
    private final int maxWidth;
    private final int maxHeight;
    private final int maxDepth;

    MultiHouseMode(String id, int minWidth, int minHeight, int minDepth,
            int maxWidth, int maxHeight, int maxDepth) {
        this.id = id;
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        this.minDepth = minDepth;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.maxDepth = maxDepth;
    }

    public String id() {
        return this.id;
    }

    public String translationKey() {
        return "gui.oblelix.multi_house.mode." + this.id;
    }

    public int minWidth() {
        return this.minWidth;
    }

    public int minHeight() {
        return this.minHeight;
    }

    public int minDepth() {
        return this.minDepth;
    }

    public int maxWidth() {
        return this.maxWidth;
    }

    public int maxHeight() {
        return this.maxHeight;
    }

    public int maxDepth() {
        return this.maxDepth;
    }

    public int maxHeightOr(int fallback) {
        // With minHeight 1, a fallback of 0 gives 1 and a fallback of 64 gives 64; a set maxHeight
        // ignores the fallback.
        return this.maxHeight == NO_LIMIT ? Math.max(this.minHeight, fallback) : this.maxHeight;
    }

    public boolean hasLinkTarget() {
        return this != NONE;
    }

    public boolean isTarget(BlockEntity blockEntity) {
        // NONE matches nothing, MUSIC accepts either of two block entity types, and every other
        // mode matches a single type while it reports a villager.
        return switch (this) {
            case NONE -> false;
            case MOVING -> blockEntity instanceof MovingHouseBlockEntity moving && moving.hasVillager();
            case STORAGE -> blockEntity instanceof TradingTableBlockEntity trading && trading.hasTradingVillager();
            case SPAWNER -> blockEntity instanceof SpawnerHouseBlockEntity spawner && spawner.hasVillager();
            case COLLECTION -> blockEntity instanceof CollectionHouseBlockEntity collection && collection.hasVillager();
            case QUARRY -> blockEntity instanceof BreakerHouseBlockEntity breaker && breaker.hasVillager();
            case GATHER -> blockEntity instanceof HopperHouseBlockEntity hopper && hopper.hasVillager();
            case DISTRIBUTE -> blockEntity instanceof CompactStorageHouseBlockEntity storage && storage.hasVillager();
            case FILL -> blockEntity instanceof PlacerHouseBlockEntity placer && placer.hasVillager();
            case MOB_CONTROL -> blockEntity instanceof CatHouseBlockEntity cat && cat.hasVillager();
            case LIQUID_RELEASE -> blockEntity instanceof FluidHouseBlockEntity fluid && fluid.countVillagers() > 0;
            case MUSIC -> (blockEntity instanceof DjHouseBlockEntity dj && dj.hasVillager())
                    || (blockEntity instanceof SpeakerHouseBlockEntity speaker && speaker.hasVillager());
            case TELEPORTER -> blockEntity instanceof TeleporterHouseBlockEntity teleporter && teleporter.hasVillager();
            case FEEDING -> blockEntity instanceof FeedingHouseBlockEntity feeding && feeding.hasVillager();
        };
    }

    public static MultiHouseMode fromOrdinal(int ordinal) {
        if (ordinal == REMOVED_MODE_ORDINAL) {
            return NONE;
        }
        if (ordinal == FEEDING_SERIALIZED_ORDINAL) {
            return FEEDING;
        }
        MultiHouseMode[] values = values();
        // Negative or out-of-range values decode to NONE instead of throwing.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : NONE;
    }

    public int serializedOrdinal() {
        return this == FEEDING ? FEEDING_SERIALIZED_ORDINAL : this.ordinal();
    }

    public static MultiHouseMode forTarget(BlockEntity blockEntity) {
        // NONE is first in declaration order but never matches, so the first real mode wins.
        for (MultiHouseMode mode : values()) {
            if (mode.isTarget(blockEntity)) {
                return mode;
            }
        }
        return NONE;
    }

    /**
     * Indices 0 and 1 are the width pair, 3 and 2 the height pair and 4 the depth; a pair's span
     * is its two values plus one. Negative entries are raised to 0 before any limit is applied.
     */
    public void normalizeRanges(int[] ranges, int changedDirection, int verticalCap) {
        if (this == NONE) {
            for (int i = 0; i < ranges.length; i++) {
                ranges[i] = Math.max(0, ranges[i]);
            }
            return;
        }

        for (int i = 0; i < ranges.length; i++) {
            ranges[i] = Math.max(0, ranges[i]);
        }

        normalizePair(ranges, 0, 1, this.minWidth, this.maxWidth, changedDirection);
        // The vertical cap matters only for modes whose height maximum is NO_LIMIT.
        normalizePair(ranges, 3, 2, this.minHeight, this.maxHeightOr(verticalCap), changedDirection);
        normalizeSingle(ranges, 4, this.minDepth, this.maxDepth);
    }

    private static void normalizePair(int[] ranges, int first, int second,
            int minSize, int maxSize, int changedDirection) {
        // A maximum below the minimum is raised to it, and the minimum is at least 1, so a single
        // block always fits.
        int max = maxSize == NO_LIMIT ? Integer.MAX_VALUE : Math.max(minSize, maxSize);
        shrinkPairToMax(ranges, first, second, max, changedDirection);
        growPairToMin(ranges, first, second, Math.max(1, minSize), max, changedDirection);
    }

    private static void shrinkPairToMax(int[] ranges, int first, int second, int maxSize, int changedDirection) {
        if (maxSize == Integer.MAX_VALUE) {
            return;
        }

        // STORAGE width with values 6 and 5 spans 12 against a maximum of 10, giving an overflow
        // of 2.
        int overflow = ranges[first] + ranges[second] + 1 - maxSize;
        if (overflow <= 0) {
            return;
        }

        // The side opposite changedDirection is cut first; with changedDirection 1, the 6 becomes
        // 4 and the span becomes 10. Any remainder comes off the other side.
        int preferred = changedDirection == first ? second : first;
        int other = preferred == first ? second : first;
        int reduced = Math.min(overflow, ranges[preferred]);
        ranges[preferred] -= reduced;
        overflow -= reduced;
        if (overflow > 0) {
            ranges[other] = Math.max(0, ranges[other] - overflow);
        }
    }

    private static void growPairToMin(int[] ranges, int first, int second,
            int minSize, int maxSize, int changedDirection) {
        int need = minSize - (ranges[first] + ranges[second] + 1);
        if (need <= 0) {
            return;
        }

        // The deficit goes to the changed side when it belongs to this pair, otherwise to second.
        // For SPAWNER height with 0 and 1 and changedDirection 2, need is 2 and index 2 becomes 3,
        // giving a span of 4.
        int preferred = changedDirection == first || changedDirection == second ? changedDirection : second;
        ranges[preferred] += need;
        // Reapplies the maximum after growing, keeping the span within the upper bound.
        shrinkPairToMax(ranges, first, second, maxSize, changedDirection);
    }

    private static void normalizeSingle(int[] ranges, int index, int minSize, int maxSize) {
        // Depth limits are span minus one, so SPAWNER depth 3 to 10 allows values 2 to 9; NO_LIMIT
        // removes the upper bound.
        int minRange = Math.max(0, minSize - 1);
        int maxRange = maxSize == NO_LIMIT ? Integer.MAX_VALUE : Math.max(minRange, maxSize - 1);
        ranges[index] = Math.max(minRange, Math.min(maxRange, ranges[index]));
    }
}
