// Stand-in for Minecraft's CubeListBuilder: only the members the mod calls, written from its callers.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;

public class CubeListBuilder {
    private final List<CubeDefinition> cubes = new ArrayList<>();
    private int xTexOffs;
    private int yTexOffs;
    private boolean mirror;

    public static CubeListBuilder create() {
        return new CubeListBuilder();
    }

    public CubeListBuilder texOffs(int u, int v) {
        this.xTexOffs = u;
        this.yTexOffs = v;
        return this;
    }

    public CubeListBuilder mirror() {
        return mirror(true);
    }

    public CubeListBuilder mirror(boolean mirror) {
        this.mirror = mirror;
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth) {
        return addBox(x, y, z, width, height, depth, CubeDeformation.NONE, 1.0F, 1.0F);
    }

    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth, CubeDeformation deformation) {
        return addBox(x, y, z, width, height, depth, deformation, 1.0F, 1.0F);
    }

    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth,
                                  CubeDeformation deformation, float uScale, float vScale) {
        cubes.add(new CubeDefinition(x, y, z, width, height, depth, deformation, xTexOffs, yTexOffs, mirror, uScale, vScale));
        return this;
    }

    public List<CubeDefinition> getCubes() {
        return List.copyOf(cubes);
    }

    public record CubeDefinition(float x, float y, float z, float width, float height, float depth,
                                 CubeDeformation deformation, int u, int v, boolean mirror, float uScale, float vScale) {
    }
}
