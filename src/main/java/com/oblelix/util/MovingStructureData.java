/*
 * Copies a box of world blocks into a list of relative positions, block states and optional
 * block-entity tags, then rotates, saves and restores that copy. capture scans the box and keeps
 * only blocks that pass isMovable, and the constructor sorts every entry list it receives into one
 * fixed order. All rotation helpers turn a target facing into a count of clockwise quarter turns
 * from sourceFacing through rotationSteps. save and load write and read an NBT compound held under
 * a single root key. toCompressedBytes and fromCompressedBytes wrap those two in compressed NBT
 * with a read budget.
 */
package com.oblelix.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;

public final class MovingStructureData {
    /**
     * save writes this number, and load accepts it or 1; only version 2 and later carries the
     * source offset keys.
     */
    public static final int FORMAT_VERSION = 2;
    /**
     * 4 * 1024 * 1024 = 4,194,304, used as the NbtAccounter quota in fromCompressedBytes, so
     * reading larger tag data fails with an exception instead of returning a structure.
     */
    public static final int MAX_SYNCED_BYTES = 4 * 1024 * 1024;

    /**
     * Key of the only child compound of the saved root; load returns null when it is absent or not
     * a compound.
     */
    private static final String ROOT_TAG = "ObleLixBuilding";
    /**
     * Always rejected by isMovable, whatever their hardness.
     */
    private static final Set<Block> CREATIVE_ONLY_BLOCKS = Set.of(
            Blocks.BEDROCK,
            Blocks.BARRIER,
            Blocks.STRUCTURE_VOID,
            Blocks.STRUCTURE_BLOCK,
            Blocks.JIGSAW,
            Blocks.COMMAND_BLOCK,
            Blocks.CHAIN_COMMAND_BLOCK,
            Blocks.REPEATING_COMMAND_BLOCK,
            Blocks.END_PORTAL_FRAME,
            Blocks.LIGHT,
            Blocks.SPAWNER,
            Blocks.TRIAL_SPAWNER,
            Blocks.VAULT,
            Blocks.REINFORCED_DEEPSLATE,
            Blocks.BUDDING_AMETHYST,
            Blocks.PETRIFIED_OAK_SLAB
    );

    private final int sizeX;
    private final int sizeY;
    private final int sizeZ;
    /**
     * Always horizontal, because the constructor replaces any other value with SOUTH.
     */
    private final Direction sourceFacing;
    /**
     * Offset from the source house position to the box's minimum corner, as set by capture; null
     * for data loaded from version 1.
     */
    @Nullable
    private final BlockPos sourceHouseOffset;
    /**
     * When true, capture drops block entities and strips waterlogging, and save writes no
     * BlockEntity tags.
     */
    private final boolean portable;
    /**
     * Sorted and unmodifiable, since Stream.toList returns an unmodifiable list.
     */
    private final List<Entry> blocks;

    public MovingStructureData(int sizeX, int sizeY, int sizeZ, Direction sourceFacing,
            @Nullable BlockPos sourceHouseOffset, boolean portable, List<Entry> blocks) {
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        // rotationSteps only walks the horizontal directions, so a vertical facing is mapped to
        // SOUTH.
        this.sourceFacing = sourceFacing.getAxis().isHorizontal() ? sourceFacing : Direction.SOUTH;
        this.sourceHouseOffset = sourceHouseOffset;
        this.portable = portable;
        // Sort by Y, then Z, then X, so entries from load or withBlocks come out bottom layer
        // first and row by row; for example (5,0,0) comes before (0,0,1), which comes before
        // (0,1,0).
        this.blocks = blocks.stream()
                .sorted(Comparator.comparingInt((Entry entry) -> entry.relativePos().getY())
                        .thenComparingInt(entry -> entry.relativePos().getZ())
                        .thenComparingInt(entry -> entry.relativePos().getX()))
                .toList();
    }

    /**
     * The two corners may be given in any order, because the min and max of each axis are taken
     * separately and the box includes both ends.
     */
    public static MovingStructureData capture(Level level, BlockPos first, BlockPos second,
            BlockPos sourceHousePos, Direction sourceFacing, boolean portable) {
        int minX = Math.min(first.getX(), second.getX());
        int minY = Math.min(first.getY(), second.getY());
        int minZ = Math.min(first.getZ(), second.getZ());
        int maxX = Math.max(first.getX(), second.getX());
        int maxY = Math.max(first.getY(), second.getY());
        int maxZ = Math.max(first.getZ(), second.getZ());

        List<Entry> entries = new ArrayList<>();
        for (int y = minY; y <= maxY; y++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int x = minX; x <= maxX; x++) {
                    BlockPos worldPos = new BlockPos(x, y, z);
                    BlockState state = level.getBlockState(worldPos);
                    // Keeps only blocks with no fluid or with a source fluid, so flowing water or
                    // lava is never copied.
                    if (!(state.getFluidState().isEmpty() || state.getFluidState().isSource())) {
                        continue;
                    }
                    if (!isMovable(level, worldPos, state, minX, minY, minZ, maxX, maxY, maxZ)) {
                        continue;
                    }
                    // In portable mode, a block holding fluid is kept only if it can be
                    // waterlogged, and it is stored dry; plain source blocks of water or lava are
                    // dropped.
                    if (portable && !state.getFluidState().isEmpty()) {
                        if (!state.hasProperty(BlockStateProperties.WATERLOGGED)) {
                            continue;
                        }
                        state = state.setValue(BlockStateProperties.WATERLOGGED, false);
                    }
                    if (state.isAir()) {
                        continue;
                    }
                    CompoundTag blockEntityTag = null;
                    // Block-entity data is read only in non-portable mode, so portable entries
                    // always carry a null tag.
                    if (!portable) {
                        BlockEntity blockEntity = level.getBlockEntity(worldPos);
                        if (blockEntity != null) {
                            blockEntityTag = blockEntity.saveWithoutMetadata(level.registryAccess());
                        }
                    }
                    // Positions are stored relative to the minimum corner, so each coordinate lies
                    // from 0 to size minus 1.
                    entries.add(new Entry(worldPos.subtract(new BlockPos(minX, minY, minZ)), state, blockEntityTag));
                }
            }
        }
        // For example, a minimum corner at (10,64,-5) and a house at (12,63,-5) give the offset
        // (-2,1,0).
        BlockPos sourceOffset = new BlockPos(minX - sourceHousePos.getX(), minY - sourceHousePos.getY(),
                minZ - sourceHousePos.getZ());
        // Sizes count both ends of the box, so X from 10 to 12 gives sizeX 3.
        return new MovingStructureData(maxX - minX + 1, maxY - minY + 1, maxZ - minZ + 1,
                sourceFacing, sourceOffset, portable,
                entries);
    }

    /**
     * Rejects air, unbreakable blocks, creative-only blocks, itemless blocks, grown crops, and any
     * two-part block whose partner is not also inside the box.
     */
    private static boolean isMovable(Level level, BlockPos pos, BlockState state,
            int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        // A negative destroy speed marks a block that cannot be broken.
        if (state.isAir() || state.getDestroySpeed(level, pos) < 0.0F || CREATIVE_ONLY_BLOCKS.contains(state.getBlock())) {
            return false;
        }
        // Blocks with no item form are refused unless they hold fluid or are flower pots, since
        // potted variants have no item of their own.
        if (state.getBlock().asItem() == Items.AIR && state.getFluidState().isEmpty()
                && !(state.getBlock() instanceof FlowerPotBlock)) {
            return false;
        }
        if (isFullyGrownPlant(state)) {
            return false;
        }
        // Both halves of a two-block-tall block must lie inside the box and match (same block,
        // opposite half); otherwise the half is left behind, so a capture never splits one.
        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
            DoubleBlockHalf half = state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF);
            BlockPos otherPos = half == DoubleBlockHalf.LOWER ? pos.above() : pos.below();
            if (!inside(otherPos, minX, minY, minZ, maxX, maxY, maxZ)) {
                return false;
            }
            BlockState other = level.getBlockState(otherPos);
            if (!other.is(state.getBlock()) || !other.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                    || other.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == half) {
                return false;
            }
        }
        if (state.getBlock() instanceof BedBlock && state.hasProperty(BedBlock.PART)
                && state.hasProperty(BedBlock.FACING)) {
            BedPart part = state.getValue(BedBlock.PART);
            Direction direction = state.getValue(BedBlock.FACING);
            // A foot's head lies one step in the facing direction, and a head's foot lies one step
            // the opposite way.
            BlockPos otherPos = part == BedPart.FOOT ? pos.relative(direction) : pos.relative(direction.getOpposite());
            if (!inside(otherPos, minX, minY, minZ, maxX, maxY, maxZ)) {
                return false;
            }
            BlockState other = level.getBlockState(otherPos);
            if (!other.is(state.getBlock()) || !other.hasProperty(BedBlock.PART) || other.getValue(BedBlock.PART) == part) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only bonemealable blocks with an integer property named age qualify, and the first such
     * property decides; for example, an age property with values 0 to 7 counts as grown at 7.
     */
    private static boolean isFullyGrownPlant(BlockState state) {
        if (!(state.getBlock() instanceof BonemealableBlock)) {
            return false;
        }
        for (Property<?> property : state.getProperties()) {
            if (property instanceof IntegerProperty integerProperty && property.getName().equals("age")) {
                int maximum = integerProperty.getPossibleValues().stream()
                        .mapToInt(Integer::intValue)
                        .max()
                        .orElse(Integer.MAX_VALUE);
                return state.getValue(integerProperty) >= maximum;
            }
        }
        return false;
    }

    /**
     * All bounds are inclusive, matching the capture loops.
     */
    private static boolean inside(BlockPos pos, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        return pos.getX() >= minX && pos.getX() <= maxX
                && pos.getY() >= minY && pos.getY() <= maxY
                && pos.getZ() >= minZ && pos.getZ() <= maxZ;
    }

    public int sizeX() {
        return sizeX;
    }

    public int sizeY() {
        return sizeY;
    }

    public int sizeZ() {
        return sizeZ;
    }

    public Direction sourceFacing() {
        return sourceFacing;
    }

    public boolean portable() {
        return portable;
    }

    public List<Entry> blocks() {
        return blocks;
    }

    public boolean isEmpty() {
        return blocks.isEmpty();
    }

    /**
     * The new list goes through the constructor, so it is sorted again, and size, facing, offset
     * and portable flag are carried over unchanged.
     */
    public MovingStructureData withBlocks(List<Entry> filteredBlocks) {
        return new MovingStructureData(sizeX, sizeY, sizeZ, sourceFacing, sourceHouseOffset, portable,
                filteredBlocks);
    }

    @Nullable
    public BlockPos sourceHouseOffset() {
        return sourceHouseOffset;
    }

    /**
     * Turns the offset about the house position by the same quarter turns as the blocks; with one
     * step, (-2,1,0) becomes (0,1,-2).
     */
    @Nullable
    public BlockPos rotatedSourceHouseOffset(Direction targetFacing) {
        if (sourceHouseOffset == null) {
            return null;
        }
        int x = sourceHouseOffset.getX();
        int y = sourceHouseOffset.getY();
        int z = sourceHouseOffset.getZ();
        return switch (rotationSteps(targetFacing)) {
            case 1 -> new BlockPos(-z, y, x);
            case 2 -> new BlockPos(-x, y, -z);
            case 3 -> new BlockPos(z, y, -x);
            default -> sourceHouseOffset;
        };
    }

    /**
     * Counts clockwise quarter turns from sourceFacing to targetFacing; source SOUTH to target
     * WEST gives 1, and a target never reached, such as UP, gives 0.
     */
    public int rotationSteps(Direction targetFacing) {
        Direction direction = sourceFacing;
        for (int steps = 0; steps < 4; steps++) {
            if (direction == targetFacing) {
                return steps;
            }
            direction = direction.getClockWise();
        }
        return 0;
    }

    /**
     * An odd number of quarter turns swaps the X and Z extents.
     */
    public int rotatedSizeX(Direction targetFacing) {
        return (rotationSteps(targetFacing) & 1) == 0 ? sizeX : sizeZ;
    }

    public int rotatedSizeZ(Direction targetFacing) {
        return (rotationSteps(targetFacing) & 1) == 0 ? sizeZ : sizeX;
    }

    /**
     * Maps a position in the original box to one in the turned box, which also starts at 0; with
     * sizeX 3, sizeZ 2 and one step, (0,0,0) becomes (1,0,0) and (2,0,1) becomes (0,0,2), inside
     * the turned 2-by-3 footprint.
     */
    public BlockPos rotateRelative(BlockPos pos, Direction targetFacing) {
        return switch (rotationSteps(targetFacing)) {
            case 1 -> new BlockPos(sizeZ - 1 - pos.getZ(), pos.getY(), pos.getX());
            case 2 -> new BlockPos(sizeX - 1 - pos.getX(), pos.getY(), sizeZ - 1 - pos.getZ());
            case 3 -> new BlockPos(pos.getZ(), pos.getY(), sizeX - 1 - pos.getX());
            default -> pos;
        };
    }

    /**
     * Three clockwise quarter turns equal one counterclockwise turn, so step 3 maps to
     * COUNTERCLOCKWISE_90.
     */
    public BlockState rotateState(BlockState state, Direction targetFacing) {
        Rotation rotation = switch (rotationSteps(targetFacing)) {
            case 1 -> Rotation.CLOCKWISE_90;
            case 2 -> Rotation.CLOCKWISE_180;
            case 3 -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
        return state.rotate(rotation);
    }

    /**
     * Inverse of rotateState for the same target, so unrotateState(rotateState(s, f), f) turns s
     * back; 180 degrees is its own inverse.
     */
    public BlockState unrotateState(BlockState state, Direction targetFacing) {
        Rotation rotation = switch (rotationSteps(targetFacing)) {
            case 1 -> Rotation.COUNTERCLOCKWISE_90;
            case 2 -> Rotation.CLOCKWISE_180;
            case 3 -> Rotation.CLOCKWISE_90;
            default -> Rotation.NONE;
        };
        return state.rotate(rotation);
    }

    /**
     * Blocks occupy whole units, so the far corner is the origin plus the turned size and is
     * exclusive; a 3-by-2 footprint at origin 0 spans 0 to 3 on X.
     */
    public AABB boxAt(BlockPos origin, Direction targetFacing) {
        return new AABB(origin.getX(), origin.getY(), origin.getZ(),
                origin.getX() + rotatedSizeX(targetFacing),
                origin.getY() + sizeY,
                origin.getZ() + rotatedSizeZ(targetFacing));
    }

    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag root = new CompoundTag();
        CompoundTag data = new CompoundTag();
        data.putInt("Version", FORMAT_VERSION);
        data.putInt("SizeX", sizeX);
        data.putInt("SizeY", sizeY);
        data.putInt("SizeZ", sizeZ);
        // Written as the serialized name, which load reads back with Direction.byName.
        data.putString("SourceFacing", sourceFacing.getSerializedName());
        if (sourceHouseOffset != null) {
            data.putInt("SourceOffsetX", sourceHouseOffset.getX());
            data.putInt("SourceOffsetY", sourceHouseOffset.getY());
            data.putInt("SourceOffsetZ", sourceHouseOffset.getZ());
        }
        data.putBoolean("Portable", portable);
        ListTag list = new ListTag();
        for (Entry entry : blocks) {
            CompoundTag block = new CompoundTag();
            block.putInt("X", entry.relativePos().getX());
            block.putInt("Y", entry.relativePos().getY());
            block.putInt("Z", entry.relativePos().getZ());
            block.put("State", NbtUtils.writeBlockState(entry.state()));
            // Only non-portable data writes block entities, and it writes a copy so later edits to
            // the saved tree leave the entry's tag unchanged.
            if (!portable && entry.blockEntityTag() != null) {
                block.put("BlockEntity", entry.blockEntityTag().copy());
            }
            list.add(block);
        }
        data.put("Blocks", list);
        root.put(ROOT_TAG, data);
        return root;
    }

    /**
     * Returns null for a missing root, an unknown version, a size at or below zero, non-portable
     * data when portable data is required, or any entry outside the box.
     */
    @Nullable
    public static MovingStructureData load(CompoundTag root, HolderLookup.Provider registries,
            boolean requirePortable) {
        if (!root.contains(ROOT_TAG, Tag.TAG_COMPOUND)) {
            return null;
        }
        CompoundTag data = root.getCompound(ROOT_TAG);
        int sizeX = data.getInt("SizeX");
        int sizeY = data.getInt("SizeY");
        int sizeZ = data.getInt("SizeZ");
        boolean portable = data.getBoolean("Portable");
        int version = data.getInt("Version");
        if ((version != 1 && version != FORMAT_VERSION) || sizeX <= 0 || sizeY <= 0 || sizeZ <= 0) {
            return null;
        }
        if (requirePortable && !portable) {
            return null;
        }
        // An unknown name or a vertical facing falls back to SOUTH, as in the constructor.
        Direction facing = Direction.byName(data.getString("SourceFacing"));
        if (facing == null || !facing.getAxis().isHorizontal()) {
            facing = Direction.SOUTH;
        }
        // Version 1 data has no offset, so it loads with a null offset.
        BlockPos sourceOffset = version >= 2
                ? new BlockPos(data.getInt("SourceOffsetX"), data.getInt("SourceOffsetY"), data.getInt("SourceOffsetZ"))
                : null;

        List<Entry> entries = new ArrayList<>();
        ListTag list = data.getList("Blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag block = list.getCompound(i);
            BlockPos pos = new BlockPos(block.getInt("X"), block.getInt("Y"), block.getInt("Z"));
            // One position outside the size box rejects the whole structure, not just that entry.
            if (pos.getX() < 0 || pos.getY() < 0 || pos.getZ() < 0
                    || pos.getX() >= sizeX || pos.getY() >= sizeY || pos.getZ() >= sizeZ) {
                return null;
            }
            BlockState state = NbtUtils.readBlockState(registries.lookupOrThrow(Registries.BLOCK), block.getCompound("State"));
            // Air is skipped; when portable data is required, any state holding fluid is dropped
            // too.
            if (state.isAir() || (requirePortable && !state.getFluidState().isEmpty())) {
                continue;
            }
            // Block-entity tags are discarded when portable data is required, so such a load never
            // restores them.
            CompoundTag blockEntity = !requirePortable && block.contains("BlockEntity", Tag.TAG_COMPOUND)
                    ? block.getCompound("BlockEntity") : null;
            entries.add(new Entry(pos, state, blockEntity));
        }
        // Requiring portable data forces the flag to true, even though the earlier check already
        // guarantees it is set.
        boolean inferredPortable = requirePortable || portable;
        return new MovingStructureData(sizeX, sizeY, sizeZ, facing, sourceOffset, inferredPortable,
                entries);
    }

    public byte[] toCompressedBytes(HolderLookup.Provider registries) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        NbtIo.writeCompressed(save(registries), output);
        return output.toByteArray();
    }

    @Nullable
    public static MovingStructureData fromCompressedBytes(byte[] bytes, HolderLookup.Provider registries,
            boolean requirePortable) throws IOException {
        // The accounter caps the tag data read from the compressed stream at MAX_SYNCED_BYTES
        // before load validates it.
        CompoundTag root = NbtIo.readCompressed(new ByteArrayInputStream(bytes), NbtAccounter.create(MAX_SYNCED_BYTES));
        return load(root, registries, requirePortable);
    }

    /**
     * One copied block: its position relative to the box's minimum corner, its state, and a
     * block-entity tag only in non-portable data.
     */
    public record Entry(BlockPos relativePos, BlockState state, @Nullable CompoundTag blockEntityTag) {
        /**
         * For a block with no item form, such as a potted flower, this is an air stack.
         */
        public ItemStack requiredItem() {
            return new ItemStack(state.getBlock().asItem());
        }

        /**
         * Only one half of each two-part block uses up an item: the lower half of a door, the foot
         * of a bed, and the lower half of any other two-half block, so a tall flower stored as two
         * entries costs one item.
         */
        public boolean consumesMaterial() {
            if (state.getBlock() instanceof DoorBlock && state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
                return state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER;
            }
            if (state.getBlock() instanceof BedBlock && state.hasProperty(BedBlock.PART)) {
                return state.getValue(BedBlock.PART) == BedPart.FOOT;
            }
            if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
                return state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER;
            }
            return true;
        }
    }
}
