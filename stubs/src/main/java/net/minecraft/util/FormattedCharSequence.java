// Stand-in for Minecraft's FormattedCharSequence: a line of styled text ready for drawing.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public interface FormattedCharSequence {
    static FormattedCharSequence forward(String text, Style style) {
        return new FormattedCharSequence() {
            @Override
            public String toString() {
                return text;
            }
        };
    }
}
