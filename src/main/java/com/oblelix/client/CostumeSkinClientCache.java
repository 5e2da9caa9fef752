/*
 * Holds the client's list of synced costume skins, keyed by id in the order the server lists them.
 * setList replaces the whole list, keeps textures already loaded for ids that stay, and releases
 * textures of ids that drop out. accept then turns PNG bytes for a listed id into a dynamic
 * texture. An entry's texture stays null until accept succeeds, so texture() returns null both for
 * unknown ids and for listed ids without an image.
 */
package com.oblelix.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.oblelix.ObleLixMod;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

public final class CostumeSkinClientCache {
    private static final Map<String, Skin> SKINS = new LinkedHashMap<>();

    private CostumeSkinClientCache() {
    }

    public static void setList(List<SkinInfo> entries) {
        // Built apart from SKINS so the old map can still be read for textures and for finding
        // removed entries.
        Map<String, Skin> next = new LinkedHashMap<>();
        for (SkinInfo entry : entries) {
            Skin old = SKINS.get(entry.id());
            // A duplicate id in entries leaves the later entry in place, still carrying the old
            // texture.
            next.put(entry.id(), old == null
                    ? new Skin(entry.id(), entry.name(), null,
                    entry.headSize(), entry.bodySize(), entry.legSize())
                    : new Skin(entry.id(), entry.name(), old.texture(),
                    entry.headSize(), entry.bodySize(), entry.legSize()));
        }
        for (Skin removed : SKINS.values()) {
            // Textures of kept ids must stay loaded; only dropped ids that have a texture are
            // released.
            if (!next.containsKey(removed.id()) && removed.texture() != null) {
                Minecraft.getInstance().getTextureManager().release(removed.texture());
            }
        }
        SKINS.clear();
        SKINS.putAll(next);
    }

    public static void accept(String id, byte[] png) {
        Skin current = SKINS.get(id);
        // Bytes for an id not in the current list are dropped, so setList has to run before accept
        // for that id.
        if (current == null) {
            return;
        }
        try {
            NativeImage image = NativeImage.read(new ByteArrayInputStream(png));
            // Any size other than 64x64 is rejected and the image freed, and an earlier texture
            // for the id stays in use.
            if (image.getWidth() != 64 || image.getHeight() != 64) {
                image.close();
                return;
            }
            if (current.texture() != null) {
                // The previous texture is released before a new one is registered for the same id,
                // so a re-upload does not keep both loaded.
                Minecraft.getInstance().getTextureManager().release(current.texture());
            }
            ResourceLocation texture = Minecraft.getInstance().getTextureManager().register(
                    "oblelix/costume/" + id, new DynamicTexture(image));
            SKINS.put(id, new Skin(id, current.name(), texture,
                    current.headSize(), current.bodySize(), current.legSize()));
        } catch (IOException exception) {
            ObleLixMod.LOGGER.warn("Could not load synced costume skin {}", id, exception);
        }
    }

    public static List<Skin> skins() {
        // Returns a copy, so callers cannot change the cache through the list.
        return new ArrayList<>(SKINS.values());
    }

    public static ResourceLocation texture(String id) {
        Skin skin = SKINS.get(id);
        return skin == null ? null : skin.texture();
    }

    public record SkinInfo(String id, String name,
                           int headSize, int bodySize, int legSize) {
    }

    public record Skin(String id, String name,
                       ResourceLocation texture,
                       int headSize, int bodySize, int legSize) {
    }
}
