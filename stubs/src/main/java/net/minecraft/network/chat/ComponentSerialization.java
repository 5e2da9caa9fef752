// Stand-in for Minecraft's ComponentSerialization: the codec of chat components (text, translate, with, extra, style).
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ComponentSerialization {
    public static final Codec<Component> CODEC = Codec.lazyInitialized(ComponentSerialization::create);

    private ComponentSerialization() {
    }

    private static Codec<Component> create() {
        return Codec.of(new Codec.Encoder<>() {
            @Override
            public <T> DataResult<T> encode(Component c, DynamicOps<T> ops) {
                Map<String, T> fields = new LinkedHashMap<>();
                if (c instanceof MutableComponent m && m.getKey() != null) {
                    fields.put("translate", ops.createString(m.getKey()));
                    if (m.getArgs().length > 0) {
                        List<T> args = new ArrayList<>();
                        for (Object a : m.getArgs()) {
                            if (a instanceof Component ac) args.add(encode(ac, ops).getOrThrow());
                            else if (a instanceof Number n) args.add(ops.createNumeric(n));
                            else if (a instanceof Boolean b) args.add(ops.createBoolean(b));
                            else args.add(ops.createString(String.valueOf(a)));
                        }
                        fields.put("with", ops.createList(args.stream()));
                    }
                } else {
                    fields.put("text", ops.createString(c instanceof MutableComponent m ? m.ownText() : c.getString()));
                }
                Style s = c.getStyle();
                // The color is written as an int, whereas Minecraft writes a "#RRGGBB" or named
                // color string, which the decoder below turns into 0 because its number read fails
                // and falls back to the default.
                if (s.getColor() != null) fields.put("color", ops.createInt(s.getColor()));
                if (s.isBold()) fields.put("bold", ops.createBoolean(true));
                if (s.isItalic()) fields.put("italic", ops.createBoolean(true));
                if (!c.getSiblings().isEmpty()) {
                    List<T> extra = new ArrayList<>();
                    for (Component sibling : c.getSiblings()) extra.add(encode(sibling, ops).getOrThrow());
                    fields.put("extra", ops.createList(extra.stream()));
                }
                return DataResult.success(ops.createFields(fields));
            }
        }, new Codec.Decoder<>() {
            @Override
            public <T> DataResult<Component> decode(DynamicOps<T> ops, T input) {
                DataResult<String> plain = ops.getStringValue(input);
                if (plain.isSuccess()) return DataResult.success(Component.literal(plain.getOrThrow()));
                // Only a string or a map is accepted, so a list, which Minecraft reads as its
                // first component with the rest appended as siblings, fails to decode here.
                return ops.getFields(input).flatMap(f -> {
                    MutableComponent c;
                    if (f.containsKey("translate")) {
                        String key = ops.getStringValue(f.get("translate")).result().orElse("");
                        List<Object> args = new ArrayList<>();
                        if (f.containsKey("with")) {
                            for (T a : (Iterable<T>) ops.getStream(f.get("with")).result().orElseGet(java.util.stream.Stream::empty)::iterator) {
                                DataResult<String> s = ops.getStringValue(a);
                                if (s.isSuccess()) args.add(s.getOrThrow());
                                else if (ops.getNumberValue(a).isSuccess()) args.add(ops.getNumberValue(a).getOrThrow());
                                else args.add(decode(ops, a).getOrThrow());
                            }
                        }
                        c = Component.translatable(key, args.toArray());
                    } else {
                        c = Component.literal(f.containsKey("text") ? ops.getStringValue(f.get("text")).result().orElse("") : "");
                    }
                    Style style = Style.EMPTY;
                    if (f.containsKey("color")) style = style.withColor(ops.getNumberValue(f.get("color"), 0).intValue());
                    if (f.containsKey("bold")) style = style.withBold(ops.getBooleanValue(f.get("bold")).result().orElse(false));
                    if (f.containsKey("italic")) style = style.withItalic(ops.getBooleanValue(f.get("italic")).result().orElse(false));
                    c.setStyle(style);
                    if (f.containsKey("extra")) {
                        for (T e : (Iterable<T>) ops.getStream(f.get("extra")).result().orElseGet(java.util.stream.Stream::empty)::iterator) {
                            DataResult<Component> sibling = decode(ops, e);
                            if (sibling.isError()) return sibling;
                            c.append(sibling.getOrThrow());
                        }
                    }
                    return DataResult.success((Component) c);
                });
            }
        });
    }

}
