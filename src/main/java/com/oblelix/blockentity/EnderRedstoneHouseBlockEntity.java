/*
 * Links this house to a shared redstone channel named by two keywords and stored in
 * EnderHouseSavedData. In input mode, the server tick reads the neighbour signal each tick and
 * records or clears this house's own source entry under the channel key. In output mode, the house
 * emits a signal while the channel is powered. syncDisplayedPower copies the channel state into
 * displayedPowered, which is saved to NBT and is what isSharedPowered returns off the server.
 * Draft keywords hold edited text until link commits them, and linking needs a villager.
 */
package com.oblelix.blockentity;

import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.registry.ModBlockEntities;
import com.oblelix.util.EnderHouseSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class EnderRedstoneHouseBlockEntity extends AbstractMachineHouseBlockEntity {
    public static final int SLOT_COUNT = 1;
    public static final int MODE_INPUT = 0;
    public static final int MODE_OUTPUT = 1;
    public static final int BUTTON_INPUT_MODE = 720;
    public static final int BUTTON_OUTPUT_MODE = 721;

    private String firstKeyword = "";
    private String secondKeyword = "";
    private String draftFirstKeyword = "";
    private String draftSecondKeyword = "";
    private boolean displayedPowered;
    private boolean inputPowered;
    private int redstoneMode = MODE_INPUT;

    public EnderRedstoneHouseBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.ENDER_REDSTONE_HOUSE.get(), MachineHouseType.ENDER_REDSTONE, pos, state, SLOT_COUNT);
    }

    /**
     * Runs only on a ServerLevel. Re-reading the neighbour signal on every tick keeps the saved
     * channel entry in step with the current input.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, EnderRedstoneHouseBlockEntity blockEntity) {
        if (level.isClientSide() || !(level instanceof ServerLevel serverLevel)) {
            return;
        }

        blockEntity.updateInputSignal(serverLevel.hasNeighborSignal(pos));
        blockEntity.syncDisplayedPower();
    }

    /**
     * Off the server, this only resets the local flag and leaves the saved data alone.
     */
    public void updateInputSignal(boolean powered) {
        if (!(level instanceof ServerLevel serverLevel)) {
            inputPowered = false;
            return;
        }

        // In output mode, or with no link, this house's entry is removed so power it gave earlier
        // does not stay on the channel.
        if (redstoneMode != MODE_INPUT || !hasLink()) {
            clearInputSignal();
            syncDisplayedPower();
            return;
        }

        EnderHouseSavedData data = EnderHouseSavedData.get(serverLevel);
        // The source key ties the entry to this house's dimension and position, so several input
        // houses can each write to the same link key.
        String sourceKey = getSourceKey(serverLevel);
        if (powered) {
            inputPowered = true;
            data.setRedstone(getLinkKey(), sourceKey, true);
        } else {
            inputPowered = false;
            data.clearRedstoneSource(getLinkKey(), sourceKey);
        }
        syncDisplayedPower();
    }

    /**
     * This checks the keywords and not hasLink, so the entry is still cleared after the villager
     * is gone; hasLink would then be false.
     */
    public void clearInputSignal() {
        if (level instanceof ServerLevel serverLevel && (!firstKeyword.isEmpty() || !secondKeyword.isEmpty())) {
            EnderHouseSavedData data = EnderHouseSavedData.get(serverLevel);
            data.clearRedstoneSource(getLinkKey(), getSourceKey(serverLevel));
        }
        inputPowered = false;
    }

    public boolean isInputPowered() {
        return inputPowered;
    }

    public int getRedstoneMode() {
        return redstoneMode;
    }

    public boolean isInputMode() {
        return redstoneMode == MODE_INPUT;
    }

    public boolean isOutputMode() {
        return redstoneMode == MODE_OUTPUT;
    }

    /**
     * Any value other than MODE_OUTPUT becomes input, so 5 gives MODE_INPUT. Setting the current
     * mode again returns before anything is marked dirty.
     */
    public void setRedstoneMode(int mode) {
        int normalized = mode == MODE_OUTPUT ? MODE_OUTPUT : MODE_INPUT;
        if (redstoneMode == normalized) {
            return;
        }

        redstoneMode = normalized;
        // Switching to input reads the neighbour signal at once instead of waiting for the next
        // tick.
        if (level instanceof ServerLevel serverLevel) {
            if (redstoneMode == MODE_INPUT) {
                updateInputSignal(serverLevel.hasNeighborSignal(worldPosition));
            } else {
                clearInputSignal();
                syncDisplayedPower();
            }
        }
        setChanged();
        // Neighbours are notified because shouldOutputSignal depends on the mode.
        updateRedstoneNeighbors();
    }

    /**
     * All four must hold: the house is not stopped by hand, it is in output mode, it is linked,
     * and the channel is powered.
     */
    public boolean shouldOutputSignal() {
        return !isManuallyStopped() && isOutputMode() && hasLink() && isSharedPowered();
    }

    public boolean isLampLit() {
        return isSharedPowered();
    }

    public boolean isSharedPowered() {
        if (level instanceof ServerLevel serverLevel) {
            // On the server the answer comes from the saved channel, not from displayedPowered,
            // and an unlinked house always reads false.
            return hasLink() && EnderHouseSavedData.get(serverLevel).getRedstone(getLinkKey());
        }
        // On the client, this falls back to the last stored displayedPowered value.
        return displayedPowered;
    }

    public String getFirstKeyword() {
        return firstKeyword;
    }

    public String getSecondKeyword() {
        return secondKeyword;
    }

    public String getDraftFirstKeyword() {
        return draftFirstKeyword;
    }

    public String getDraftSecondKeyword() {
        return draftSecondKeyword;
    }

    /**
     * Drafts are sanitized and saved but do not touch the channel until link is called.
     */
    public void setDraftKeywords(String first, String second) {
        draftFirstKeyword = sanitize(first);
        draftSecondKeyword = sanitize(second);
        setChanged();
    }

    /**
     * Does nothing without a villager, so the keywords stay unchanged.
     */
    public void link(String first, String second) {
        if (!hasVillager()) {
            return;
        }

        // Drop this house's contribution to the old channel before switching keywords
        clearInputSignal();
        firstKeyword = sanitize(first);
        secondKeyword = sanitize(second);
        // After a commit, the drafts are reset to the committed keywords.
        draftFirstKeyword = firstKeyword;
        draftSecondKeyword = secondKeyword;
        setChanged();
        if (level instanceof ServerLevel serverLevel) {
            // Registers under the new key at once, using the current neighbour signal.
            updateInputSignal(serverLevel.hasNeighborSignal(worldPosition));
        }
    }

    public boolean hasLink() {
        // One non-empty keyword is enough; only both empty counts as unlinked.
        return hasVillager() && (!firstKeyword.isEmpty() || !secondKeyword.isEmpty());
    }

    private String getLinkKey() {
        // Both keywords are combined by EnderHouseSavedData.key, so houses with the same pair
        // share one channel.
        return EnderHouseSavedData.key(firstKeyword, secondKeyword);
    }

    private String getSourceKey(ServerLevel level) {
        ResourceKey<Level> dimension = level.dimension();
        // For example, overworld position 10, 64, -3 gives "minecraft:overworld@10,64,-3".
        return dimension.location() + "@" + worldPosition.getX() + "," + worldPosition.getY() + "," + worldPosition.getZ();
    }

    /**
     * Acts only when the value changes, so an unchanged channel causes no save and no neighbour
     * update on each tick.
     */
    private void syncDisplayedPower() {
        boolean powered = isSharedPowered();
        if (displayedPowered != powered) {
            displayedPowered = powered;
            setChanged();
            updateRedstoneNeighbors();
        }
    }

    private void updateRedstoneNeighbors() {
        if (level != null) {
            // Both the neighbour update and the output-signal update are sent, so every block that
            // reads this house's signal checks it again.
            level.updateNeighborsAt(worldPosition, getBlockState().getBlock());
            level.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
        }
    }

    @Override
    protected void saveMachineData(CompoundTag tag) {
        tag.putString("KeywordA", firstKeyword);
        tag.putString("KeywordB", secondKeyword);
        tag.putString("DraftKeywordA", draftFirstKeyword);
        tag.putString("DraftKeywordB", draftSecondKeyword);
        tag.putBoolean("DisplayedPowered", displayedPowered);
        tag.putBoolean("InputPowered", inputPowered);
        tag.putInt("RedstoneMode", redstoneMode);
    }

    @Override
    protected void loadMachineData(CompoundTag tag) {
        firstKeyword = sanitize(tag.getString("KeywordA"));
        secondKeyword = sanitize(tag.getString("KeywordB"));
        // Tags without draft entries fall back to the committed keywords.
        draftFirstKeyword = sanitize(tag.contains("DraftKeywordA") ? tag.getString("DraftKeywordA") : firstKeyword);
        draftSecondKeyword = sanitize(tag.contains("DraftKeywordB") ? tag.getString("DraftKeywordB") : secondKeyword);
        displayedPowered = tag.getBoolean("DisplayedPowered");
        inputPowered = tag.getBoolean("InputPowered");
        // Normalized the same way as setRedstoneMode, so an unknown saved value loads as input.
        redstoneMode = tag.getInt("RedstoneMode") == MODE_OUTPUT ? MODE_OUTPUT : MODE_INPUT;
    }

    // Trims the keyword and caps it at 10 characters
    private static String sanitize(String text) {
        // Null becomes an empty keyword. For example, "  abcdefghijkl " becomes "abcdefghij".
        if (text == null) {
            return "";
        }

        String trimmed = text.trim();
        return trimmed.length() > 10 ? trimmed.substring(0, 10) : trimmed;
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return MachineHouseMenu.enderRedstone(containerId, inventory, this, worldPosition);
    }
}
