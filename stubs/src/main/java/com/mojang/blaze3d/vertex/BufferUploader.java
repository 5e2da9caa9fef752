// Stand-in for Minecraft's BufferUploader: only the members the mod calls, written from its callers. Draws nothing.
package com.mojang.blaze3d.vertex;

public final class BufferUploader {
    private BufferUploader() {
    }

    public static void drawWithShader(BufferBuilder.MeshData mesh) {
    }
}
