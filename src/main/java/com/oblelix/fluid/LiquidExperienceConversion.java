package com.oblelix.fluid;

/**
 * Converts between experience points and liquid experience measured in
 * integer millibuckets.
 */
public final class LiquidExperienceConversion {
    /** 50 experience points are equivalent to one bucket. */
    public static final int POINTS_PER_BUCKET = 50;

    /** Millibuckets of liquid experience per experience point. */
    public static final int MILLIBUCKETS_PER_POINT = 20;

    private LiquidExperienceConversion() {}

    /** Converts an XP orb amount into internal fluid units. */
    public static int toMillibuckets(final int experiencePoints) {
        requireNonNegative(experiencePoints, "experiencePoints");
        // multiplyExact throws ArithmeticException instead of wrapping, so inputs above
        // Integer.MAX_VALUE / 20 fail. For example, 3 points become 60 millibuckets, and 50 points
        // fill one 1000 mB bucket.
        return Math.multiplyExact(experiencePoints, MILLIBUCKETS_PER_POINT);
    }

    /** Returns only the whole XP value stored in {@code millibuckets}. */
    public static int toExperiencePoints(final int millibuckets) {
        requireNonNegative(millibuckets, "millibuckets");
        // Integer division drops any part of a point. For example, 45 mB gives 2 points, and the
        // leftover 5 mB comes from remainderMillibuckets.
        return millibuckets / MILLIBUCKETS_PER_POINT;
    }

    /** Returns the fractional XP represented by leftover fluid units. */
    public static int remainderMillibuckets(final int millibuckets) {
        requireNonNegative(millibuckets, "millibuckets");
        return millibuckets % MILLIBUCKETS_PER_POINT;
    }

    private static void requireNonNegative(final int value, final String name) {
        if (value < 0)
            throw new IllegalArgumentException(name + " must not be negative");
    }
}
