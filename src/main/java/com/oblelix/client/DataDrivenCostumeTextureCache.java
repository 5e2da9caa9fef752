package com.oblelix.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.oblelix.ObleLixMod;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.FastColor;

/**
 * Neutral copies of data-driven costume textures. A colorized material is tinted with the colour
 * the player picked, and a tint multiplies, so the material is drawn from a grey copy of its
 * texture: every pixel becomes its brightness, stretched so the brightest opaque pixel is white.
 * The picked colour then shows as chosen on the highlights and darker in the shading.
 */
public final class DataDrivenCostumeTextureCache {
    /**
     * One registered copy per source texture, kept for the session like the villager colour
     * cache. Sources that cannot be read map to themselves, so they are not retried every frame.
     */
    private static final Map<ResourceLocation, ResourceLocation> NEUTRAL = new HashMap<>();

    private DataDrivenCostumeTextureCache() {
    }

    /**
     * The neutral copy of the texture, or the texture itself when it cannot be read.
     */
    public static ResourceLocation neutral(ResourceLocation texture) {
        ResourceLocation cached = NEUTRAL.get(texture);
        if (cached != null) {
            return cached;
        }
        ResourceLocation result = createNeutral(texture);
        NEUTRAL.put(texture, result);
        return result;
    }

    private static ResourceLocation createNeutral(ResourceLocation texture) {
        NativeImage image = null;
        try {
            Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(texture);
            if (resource.isEmpty()) {
                return texture;
            }
            try (InputStream input = resource.get().open()) {
                // Not closed here: the DynamicTexture holds it once registered.
                image = NativeImage.read(input);
            }
            neutralize(image);
            return Minecraft.getInstance().getTextureManager().register(
                    "oblelix/costume_neutral/" + texture.getNamespace() + "/" + texture.getPath().replace(".png", ""),
                    new DynamicTexture(image));
        } catch (IOException | RuntimeException exception) {
            if (image != null) {
                image.close();
            }
            ObleLixMod.LOGGER.warn("Could not create neutral costume texture {}", texture, exception);
            return texture;
        }
    }

    private static void neutralize(NativeImage image) {
        int brightest = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int pixel = image.getPixelRGBA(x, y);
                if (FastColor.ABGR32.alpha(pixel) > 0) {
                    brightest = Math.max(brightest, brightness(pixel));
                }
            }
        }
        if (brightest == 0) {
            return;
        }
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int pixel = image.getPixelRGBA(x, y);
                int alpha = FastColor.ABGR32.alpha(pixel);
                if (alpha == 0) {
                    continue;
                }
                // E.g. with the brightest pixel at 200, a pixel of brightness 100 becomes 127.
                int grey = Math.min(255, brightness(pixel) * 255 / brightest);
                image.setPixelRGBA(x, y, alpha << 24 | grey << 16 | grey << 8 | grey);
            }
        }
    }

    /**
     * Weighted 3:4:1 over 8, the same weighting the villager colour cache uses.
     */
    private static int brightness(int abgr) {
        return (FastColor.ABGR32.red(abgr) * 3 + FastColor.ABGR32.green(abgr) * 4 + FastColor.ABGR32.blue(abgr)) / 8;
    }
}
