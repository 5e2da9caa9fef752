// Stand-in for Minecraft's RangedAttribute: an attribute clamped to a range.
package net.minecraft.world.entity.ai.attributes;

public class RangedAttribute extends Attribute {
    private final double min;
    private final double max;

    /**
     * Unlike Minecraft, accepts a default outside the range.
     */
    public RangedAttribute(String descriptionId, double defaultValue, double min, double max) {
        super(descriptionId, defaultValue);
        this.min = min;
        this.max = max;
    }

    @Override
    public double sanitizeValue(double value) {
        return Double.isNaN(value) ? min : Math.clamp(value, min, max);
    }
}
