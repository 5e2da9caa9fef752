// Stand-in for Minecraft's Font: only the members the mod calls, written from its callers. Every character is CHAR_WIDTH wide, lines are 9 high.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    /**
     * Each code point counts as CHAR_WIDTH wide in this stub, while Minecraft's Font adds each
     * glyph's own advance, so narrow letters such as i measure less there.
     */
    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(textOf(text));
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        int count = text.codePointCount(0, text.length());
        return chars >= count ? text : text.substring(0, text.offsetByCodePoints(0, chars));
    }

    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                String candidate = line.isEmpty() ? word : line + " " + word;
                if (width(candidate) <= maxWidth || line.isEmpty()) {
                    line.setLength(0);
                    line.append(candidate);
                    while (width(line.toString()) > maxWidth && line.length() > 1) {
                        String head = plainSubstrByWidth(line.toString(), maxWidth);
                        if (head.isEmpty()) {
                            head = line.substring(0, 1);
                        }
                        lines.add(new Line(head));
                        line.delete(0, head.length());
                    }
                } else {
                    lines.add(new Line(line.toString()));
                    line.setLength(0);
                    line.append(word);
                }
            }
            lines.add(new Line(line.toString()));
        }
        return lines;
    }

    /**
     * Renders nothing, unlike Minecraft's Font; only the returned end x is worked out.
     */
    public int drawInBatch(String text, float x, float y, int color, boolean dropShadow, Matrix4f matrix,
                           MultiBufferSource buffer, DisplayMode mode, int backgroundColor, int packedLight,
                           boolean bidirectional) {
        return (int) x + width(text) + (dropShadow ? 1 : 0);
    }

    static String textOf(FormattedCharSequence text) {
        return String.valueOf(text);
    }

    public record Line(String text) implements FormattedCharSequence {
        @Override
        public String toString() {
            return text;
        }
    }

    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }
}
