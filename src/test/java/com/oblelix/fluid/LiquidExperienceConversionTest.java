/*
 * Checks the conversion between experience points and millibuckets: whole conversions, the
 * leftover millibuckets, and rejection of negative or overflowing input.
 */
package com.oblelix.fluid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class LiquidExperienceConversionTest {
    @Test
    void pointsAndMillibucketsConvertWholeAndKeepTheRemainder() {
        assertEquals(1000, LiquidExperienceConversion.toMillibuckets(LiquidExperienceConversion.POINTS_PER_BUCKET));
        // Three points give 60 mB, which is 20 mB per point; so 45 mB makes 2 points with 5 mB
        // left, and 19 mB makes none.
        assertEquals(60, LiquidExperienceConversion.toMillibuckets(3));
        assertEquals(2, LiquidExperienceConversion.toExperiencePoints(45));
        assertEquals(5, LiquidExperienceConversion.remainderMillibuckets(45));
        assertEquals(0, LiquidExperienceConversion.toExperiencePoints(19));

        assertThrows(IllegalArgumentException.class, () -> LiquidExperienceConversion.toMillibuckets(-1));
        assertThrows(IllegalArgumentException.class, () -> LiquidExperienceConversion.toExperiencePoints(-20));
        // Integer.MAX_VALUE / 20 + 1 points times 20 exceeds int range, so the conversion must
        // throw instead of wrapping.
        assertThrows(ArithmeticException.class, () -> LiquidExperienceConversion.toMillibuckets(Integer.MAX_VALUE / 20 + 1));
    }
}
