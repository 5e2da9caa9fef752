// Stand-in for Minecraft's StructureStart: only the members the mod calls, written from its callers.
package net.minecraft.world.level.levelgen.structure;

public final class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(null);

    private final Structure structure;

    public StructureStart(Structure structure) { this.structure = structure; }

    public Structure getStructure() { return structure; }

    public boolean isValid() { return structure != null; }
}
