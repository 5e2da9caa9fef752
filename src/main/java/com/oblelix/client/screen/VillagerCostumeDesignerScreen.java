/*
 * Client screen for designing a villager costume preset. The player picks a set outfit, a piece
 * for each body part, per-piece options (colors, patterns, sliders), three body scales and four
 * face colors, all shown live on a temporary villager. Every edit changes fields on this screen
 * and then pushes the whole state through VillagerCostumePreviewState.set. Outfit changes also set
 * the costume directly on the preview entity. The left-hand list is rebuilt by designerRows on
 * each render, click and scroll, so option rows appear and disappear as part selections change.
 * Confirm packs the state into a preset, sends it to the server with the container id, clears the
 * preview state and returns to the parent screen; closing does the same without sending.
 */
package com.oblelix.client.screen;

import com.oblelix.client.VillagerCostumePreviewState;
import com.oblelix.client.costume.ClientCostumeDefinitions;
import com.oblelix.costume.CostumeCustomization;
import com.oblelix.costume.CostumeIds;
import com.oblelix.costume.CostumePart;
import com.oblelix.costume.CostumeVariant;
import com.oblelix.costume.CostumeWearer;
import com.oblelix.costume.VillagerCostumePreset;
import com.oblelix.costume.data.CostumeDefinition;
import com.oblelix.network.VillagerCostumePresetSavePacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class VillagerCostumeDesignerScreen extends Screen {
	private static final int PANEL_WIDTH = 480;
	private static final int PANEL_HEIGHT = 300;
	/**
	 * Each row shows the piece chosen for its first part and writes a new choice into every listed
	 * member part. The clothes row therefore sets both shoulders, arms, clothes and pants
	 * together, and the belt row sets the belt and both pouches.
	 */
	private static final PartRow[] PART_ROWS = {
		new PartRow(CostumePart.HAT, CostumePart.HAT),
		new PartRow(CostumePart.FACE, CostumePart.FACE),
		new PartRow(CostumePart.BACK, CostumePart.BACK),
		new PartRow(CostumePart.CLOTHES, CostumePart.RIGHT_SHOULDER, CostumePart.LEFT_SHOULDER,
			CostumePart.ARMS, CostumePart.CLOTHES, CostumePart.PANTS),
		new PartRow(CostumePart.BELT, CostumePart.BELT, CostumePart.RIGHT_POUCH, CostumePart.LEFT_POUCH),
		new PartRow(CostumePart.SHOES, CostumePart.SHOES)
	};
	/**
	 * Number of list rows drawn and given arrow buttons; partScroll offsets into the rebuilt
	 * designer rows to decide which rows these are.
	 */
	private static final int VISIBLE_PART_ROWS = 6;
	/**
	 * Zoom is divided by the entity's scale before rendering, and the scroll wheel moves it in
	 * steps of 4 within the bounds below.
	 */
	private static final int DEFAULT_PREVIEW_ZOOM = 52;
	private static final int MIN_PREVIEW_ZOOM = 30;
	private static final int MAX_PREVIEW_ZOOM = 85;
	/**
	 * Color tables hold RGB values without alpha. Index fields point into them, and drawing ORs in
	 * 0xFF000000 to make the swatches opaque.
	 */
	private static final int[] SKIN_COLORS = {12486764, 14724234, 15843965, 9262372, 6962468, 14135434};
	private static final int[] NOSE_COLORS = {7685935, 13994872, 10443082, 7356463, 14721163};
	private static final int[] EYE_COLORS = {38417, 3875863, 5012035, 4286348, 6965806, 7101307, 2105376};
	private static final int[] EYEBROW_COLORS = {3351569, 5912613, 9067067, 12749394, 2105376, 14733488};
	/**
	 * Palettes offered as color options for built-in outfits that map to a vanilla villager type;
	 * the chosen color is stored in customization under the option key.
	 */
	private static final int[] VANILLA_HAT_COLORS = {
		16777215, 7032634, 9068605, 10644280, 6121540,
		4152149, 4609381, 6834253, 4867906
	};
	private static final int[] VANILLA_MAIN_FABRIC_COLORS = {
		16777215, 3494202, 5660732, 4085338, 4083040,
		6309459, 6702138, 5721411
	};
	private static final int[] VANILLA_TRIM_COLORS = {
		16777215, 11095848, 12088626, 10717758, 6714175,
		4154978, 6705252, 4999491
	};
	private static final int[] VANILLA_SECONDARY_FABRIC_COLORS = {
		16777215, 14600607, 13481099, 12558975, 11907229,
		11188388, 12101280, 10393224
	};
	/**
	 * Labels for the three size rows, in the same order as the sizes array: head, body and arms,
	 * legs.
	 */
	private static final Component[] SIZE_LABELS = {
		Component.translatable("gui.oblelix.designer.head"),
		Component.translatable("gui.oblelix.designer.body_and_arms"),
		Component.translatable("gui.oblelix.designer.legs")
	};
	private final CostumeHouseScreen parent;
	private final int containerId;
	/**
	 * Percent scales for head, body-and-arms and legs, each kept within 50..150 in steps of 10.
	 * The middle value is passed twice, for body and for arms.
	 */
	private final int[] sizes = {100, 100, 100};
	/**
	 * Selected costume id per part, indexed by CostumePart ordinal; an empty string means no
	 * piece. Starts from the plains set outfit.
	 */
	private final List<String> partSelections = new ArrayList<>(CostumePart.setOutfit("plains"));
	/**
	 * Option values keyed by option key; replaced with EMPTY whenever the set outfit changes.
	 */
	private CostumeCustomization customization = CostumeCustomization.EMPTY;
	private int panelLeft;
	private int panelTop;
	/**
	 * Index into outfitIds(); currentVariantId clamps it because that list is rebuilt on every
	 * call.
	 */
	private int variantIndex;
	private int skinColorIndex;
	private int noseColorIndex;
	private int eyeColorIndex;
	private int eyebrowColorIndex;
	private int partScroll;
	private boolean draggingPartScroll;
	/**
	 * Slider grabbed on mouse press and kept until release, so dragging keeps moving it even after
	 * the pointer leaves its row.
	 */
	private OptionRow draggingAdjustment;
	private boolean draggingPreview;
	/**
	 * Preview rotation in degrees set by dragging; yaw wraps around, pitch stays within ±30.
	 */
	private float previewYaw;
	private float previewPitch;
	private int previewZoom = DEFAULT_PREVIEW_ZOOM;
	/**
	 * Null when init ran without a loaded level; rendering and costume application skip it in that
	 * case.
	 */
	private Villager preview;

	public VillagerCostumeDesignerScreen(CostumeHouseScreen parent, int containerId) {
		super(Component.translatable("screen.oblelix.costume_designer"));
		this.parent = parent;
		this.containerId = containerId;
	}

	@Override
	protected void init() {
		// Centers the panel; on a screen smaller than the panel the offsets become negative.
		this.panelLeft = (this.width - PANEL_WIDTH) / 2;
		this.panelTop = (this.height - PANEL_HEIGHT) / 2;
		// A fresh villager that is created but not added to the level here; it exists only to be
		// drawn in the preview.
		this.preview = this.minecraft != null && this.minecraft.level != null
			? EntityType.VILLAGER.create(this.minecraft.level) : null;

		this.addRenderableWidget(new BlackTextButton(this.panelLeft + 16, this.panelTop + 56, 28, 20,
			Component.literal("‹"), button -> this.changeVariant(-1)));
		this.addRenderableWidget(new BlackTextButton(this.panelLeft + 116, this.panelTop + 56, 28, 20,
			Component.literal("›"), button -> this.changeVariant(1)));
		// The six arrow pairs act on a visible row position. The actual designer row is resolved
		// at click time through partScroll, so the same buttons serve part rows and option rows
		// alike.
		for (int row = 0; row < VISIBLE_PART_ROWS; row++) {
			final int visibleRow = row;
			int y = this.panelTop + 88 + row * 23;
			this.addRenderableWidget(new BlackTextButton(this.panelLeft + 8, y, 20, 18,
				Component.literal("‹"), button -> this.changeDesignerRow(visibleRow, -1)));
			this.addRenderableWidget(new BlackTextButton(this.panelLeft + 128, y, 20, 18,
				Component.literal("›"), button -> this.changeDesignerRow(visibleRow, 1)));
		}

		// One minus/plus pair per size, each stepping by 10.
		for (int row = 0; row < this.sizes.length; row++) {
			final int index = row;
			int y = this.panelTop + 46 + row * 24;
			this.addRenderableWidget(new BlackTextButton(this.panelLeft + 378, y, 22, 18,
				Component.literal("−"), button -> this.changeSize(index, -10)));
			this.addRenderableWidget(new BlackTextButton(this.panelLeft + 438, y, 22, 18,
				Component.literal("+"), button -> this.changeSize(index, 10)));
		}

		// Row numbers 0 to 3 select which index changeColor cycles: skin, nose, eye, eyebrow.
		this.addColorButtons(0, this.panelTop + 150);
		this.addColorButtons(1, this.panelTop + 174);
		this.addColorButtons(2, this.panelTop + 198);
		this.addColorButtons(3, this.panelTop + 222);
		this.addRenderableWidget(new BlackTextButton(this.panelLeft + PANEL_WIDTH / 2 - 55,
			this.panelTop + 266, 110, 22,
			Component.translatable("gui.oblelix.designer.confirm"), button -> this.save()));
		this.addRenderableWidget(new BlackTextButton(this.panelLeft + 200,
			this.panelTop + 232, 76, 18,
			Component.translatable("gui.oblelix.designer.reset_view"),
			button -> this.resetPreviewView()));
		this.addRenderableWidget(new BlackTextButton(this.panelLeft + PANEL_WIDTH - 43,
			this.panelTop + 10, 28, 18, Component.literal("×"), button -> this.onClose()));

		// Puts the default selection on the preview before the first frame.
		this.applyPreviewCostume();
		this.updatePreviewSizes();
	}

	private void addColorButtons(int row, int y) {
		this.addRenderableWidget(new BlackTextButton(this.panelLeft + 378, y, 22, 18,
			Component.literal("‹"), button -> this.changeColor(row, -1)));
		this.addRenderableWidget(new BlackTextButton(this.panelLeft + 438, y, 22, 18,
			Component.literal("›"), button -> this.changeColor(row, 1)));
	}

	/**
	 * Wraps with floorMod: at index 0 with delta -1 and five outfits the result is 4. It then
	 * replaces every part selection with the new set outfit and clears customization and scroll,
	 * so old option values and row offsets do not carry over.
	 */
	private void changeVariant(int delta) {
		List<String> outfits = outfitIds();
		this.variantIndex = Math.floorMod(this.variantIndex + delta, outfits.size());
		this.partSelections.clear();
		this.partSelections.addAll(CostumePart.setOutfit(this.currentVariantId()));
		this.customization = CostumeCustomization.EMPTY;
		this.partScroll = 0;
		this.applyPreviewCostume();
		this.updatePreviewSizes();
		HouseButtonSounds.playClick(this.minecraft);
	}

	private void changeDesignerRow(int visibleRow, int delta) {
		// Visible row plus scroll gives the designer row. Buttons beside empty rows below the end
		// of the list fall outside the list and do nothing.
		int index = this.partScroll + visibleRow;
		List<DesignerRow> rows = this.designerRows();
		if (index < 0 || index >= rows.size()) return;
		DesignerRow designerRow = rows.get(index);
		if (designerRow.option() != null) {
			OptionRow option = designerRow.option();
			if (option.adjustment() != null) {
				CostumeDefinition.Adjustment adjustment = option.adjustment();
				// The stored value is clamped before stepping, so an out-of-range value steps from
				// the nearest bound. For example, with min -4, max 4, step 2, a current 3 and
				// delta +1 gives 5, which is clamped to 4.
				int current = Mth.clamp(this.customization.get(option.key(), adjustment.defaultValue()),
					adjustment.min(), adjustment.max());
				this.customization = this.customization.with(option.key(), Mth.clamp(
					current + delta * adjustment.step(), adjustment.min(), adjustment.max()));
				this.updatePreviewSizes();
				HouseButtonSounds.playClick(this.minecraft);
				return;
			}
			// For discrete options values[0] is the default. If the stored value is not in the
			// list, valueIndex stays 0 and the next step lands on values[1], or on the last value
			// for delta -1; with duplicates the last match wins.
			int current = this.customization.get(option.key(), option.values()[0]);
			int valueIndex = 0;
			for (int candidate = 0; candidate < option.values().length; candidate++)
				if (option.values()[candidate] == current) valueIndex = candidate;
			this.customization = this.customization.with(option.key(),
				option.values()[Math.floorMod(valueIndex + delta, option.values().length)]);
			this.updatePreviewSizes();
			HouseButtonSounds.playClick(this.minecraft);
			return;
		}
		PartRow row = designerRow.part();
		List<String> choices = row.displayPart().choices();
		String current = this.partSelections.get(row.displayPart().ordinal());
		// indexOf gives -1 when the current id is not among the choices. floorMod then maps +1 to
		// the first choice and -1 to the second-to-last.
		int choice = choices.indexOf(current);
		String selected = choices.get(Math.floorMod(choice + delta, choices.size()));
		// Each member part gets the chosen id only if it supports it and is cleared otherwise;
		// choosing the empty entry clears all members.
		for (CostumePart part : row.members())
			this.partSelections.set(part.ordinal(),
				selected.isEmpty() || !part.supports(selected) ? "" : selected);
		// Scroll is re-clamped because the new piece can bring a different number of option rows.
		this.partScroll = Mth.clamp(this.partScroll, 0,
			Math.max(0, this.designerRows().size() - VISIBLE_PART_ROWS));
		this.applyPreviewCostume();
		this.updatePreviewSizes();
		HouseButtonSounds.playClick(this.minecraft);
	}

	private void changeSize(int index, int delta) {
		// Clamped to 50..150, so pressing plus at 150 stays at 150.
		this.sizes[index] = Mth.clamp(this.sizes[index] + delta, 50, 150);
		this.updatePreviewSizes();
		HouseButtonSounds.playClick(this.minecraft);
	}

	/**
	 * Besides sizes, this also pushes colors, part selections and customization to the preview
	 * state, so every kind of edit ends here.
	 */
	private void updatePreviewSizes() {
		VillagerCostumePreviewState.set(this.preview, this.sizes[0], this.sizes[1],
			this.sizes[1], this.sizes[2], SKIN_COLORS[this.skinColorIndex],
			NOSE_COLORS[this.noseColorIndex], EYE_COLORS[this.eyeColorIndex],
			EYEBROW_COLORS[this.eyebrowColorIndex], this.partSelections, this.customization);
	}

	/**
	 * Row numbers other than 0 to 3 change nothing but still refresh the preview and click.
	 */
	private void changeColor(int row, int delta) {
		if (row == 0) this.skinColorIndex = Math.floorMod(this.skinColorIndex + delta,
			SKIN_COLORS.length);
		if (row == 1) this.noseColorIndex = Math.floorMod(this.noseColorIndex + delta,
			NOSE_COLORS.length);
		if (row == 2) this.eyeColorIndex = Math.floorMod(this.eyeColorIndex + delta,
			EYE_COLORS.length);
		if (row == 3) this.eyebrowColorIndex = Math.floorMod(this.eyebrowColorIndex + delta,
			EYEBROW_COLORS.length);
		this.updatePreviewSizes();
		HouseButtonSounds.playClick(this.minecraft);
	}

	private void applyPreviewCostume() {
		if (this.preview == null) return;
		// A clothes piece takes priority over the set outfit.
		String clothes = this.partSelections.get(CostumePart.CLOTHES.ordinal());
		String selected = clothes.isEmpty() ? this.currentVariantId() : clothes;
		CostumeVariant variant = CostumeVariant.byId(selected);
		// Non-built-in ids are worn as costumes directly. Built-in variants without a villager
		// type are worn by their variant id. Built-in variants with a type clear the costume and
		// switch the villager's type instead, so the vanilla look shows.
		if (!CostumeIds.isBuiltIn(selected)) {
			((CostumeWearer) this.preview).obleLix$setCostume(selected);
		} else if (variant.villagerType() == null) {
			((CostumeWearer) this.preview).obleLix$setCostume(variant.id());
		} else {
			((CostumeWearer) this.preview).obleLix$setCostume("");
			this.preview.setVillagerData(this.preview.getVillagerData().setType(variant.villagerType()));
		}
	}

	private String currentVariantId() {
		List<String> values = outfitIds();
		// Writes the clamped index back so later reads and arrow presses start from a valid
		// position.
		this.variantIndex = Mth.clamp(this.variantIndex, 0, values.size() - 1);
		return values.get(this.variantIndex);
	}

	/**
	 * Same clothes-first rule as applyPreviewCostume; this is the id stored in the saved preset.
	 */
	private String renderedVariantId() {
		String clothes = this.partSelections.get(CostumePart.CLOTHES.ordinal());
		return clothes.isEmpty() ? this.currentVariantId() : clothes;
	}

	private void save() {
		// The preset name is empty, and the body scale is passed twice as in the preview.
		VillagerCostumePreset preset = new VillagerCostumePreset("", this.renderedVariantId(),
			this.sizes[0], this.sizes[1], this.sizes[1], this.sizes[2],
			SKIN_COLORS[this.skinColorIndex], NOSE_COLORS[this.noseColorIndex],
			EYE_COLORS[this.eyeColorIndex], EYEBROW_COLORS[this.eyebrowColorIndex],
			this.partSelections, this.customization);
		PacketDistributor.sendToServer(
			new VillagerCostumePresetSavePacket(this.containerId, preset));
		HouseButtonSounds.playClick(this.minecraft);
		// Preview state is cleared only after the packet is sent, then control returns to the
		// parent screen.
		VillagerCostumePreviewState.clear(this.preview);
		if (this.minecraft != null) this.minecraft.setScreen(this.parent);
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		// Draws a dimmed backdrop, a dark border and a light inner panel, then the labels.
		graphics.fill(0, 0, this.width, this.height, 0xA0000000);
		graphics.fill(this.panelLeft, this.panelTop, this.panelLeft + PANEL_WIDTH,
			this.panelTop + PANEL_HEIGHT, 0xFF3E3A34);
		graphics.fill(this.panelLeft + 2, this.panelTop + 2, this.panelLeft + PANEL_WIDTH - 2,
			this.panelTop + PANEL_HEIGHT - 2, 0xFFE9E2D4);
		this.drawCentered(graphics, this.title, this.panelLeft + PANEL_WIDTH / 2,
			this.panelTop + 14, 0xFF111111);
		this.drawCentered(graphics,
			Component.translatable("gui.oblelix.designer.outfit_parts"),
			this.panelLeft + 80, this.panelTop + 35, 0xFF111111);
		this.drawCentered(graphics,
			Component.translatable("gui.oblelix.designer.body_parts"),
			this.panelLeft + 400, this.panelTop + 25, 0xFF111111);
		// The inner area of this frame uses the same bounds as insidePreview, so drag and zoom
		// respond exactly over the drawn box.
		graphics.fill(this.panelLeft + 154, this.panelTop + 36, this.panelLeft + 322, this.panelTop + 254, 0xFFBDB6A9);
		graphics.fill(this.panelLeft + 157, this.panelTop + 39, this.panelLeft + 319, this.panelTop + 251, 0xFFD8D2C7);
		if (this.preview != null) this.renderPreviewEntity(graphics);
		Component outfit = costumeName(this.currentVariantId());
		this.drawCentered(graphics, outfit, this.panelLeft + 80, this.panelTop + 62, 0xFF111111);
		this.drawCentered(graphics,
			Component.translatable("gui.oblelix.designer.set_outfit"),
			this.panelLeft + 80, this.panelTop + 45, 0xFF55504A);
		this.renderPartRows(graphics);
		for (int row = 0; row < SIZE_LABELS.length; row++) {
			int y = this.panelTop + 51 + row * 24;
			graphics.drawString(this.font, SIZE_LABELS[row], this.panelLeft + 330, y,
				0xFF111111, false);
			this.drawCentered(graphics, Component.literal(this.sizes[row] + "%"),
				this.panelLeft + 419, y, 0xFF111111);
		}
		this.drawColorRow(graphics, Component.translatable("gui.oblelix.designer.skin_color"),
			this.panelTop + 155, SKIN_COLORS[this.skinColorIndex]);
		this.drawColorRow(graphics, Component.translatable("gui.oblelix.designer.nose_color"),
			this.panelTop + 179, NOSE_COLORS[this.noseColorIndex]);
		this.drawColorRow(graphics, Component.translatable("gui.oblelix.designer.eye_color"),
			this.panelTop + 203, EYE_COLORS[this.eyeColorIndex]);
		this.drawColorRow(graphics, Component.translatable("gui.oblelix.designer.eyebrow_color"),
			this.panelTop + 227, EYEBROW_COLORS[this.eyebrowColorIndex]);
		// Widgets are drawn last so the arrow buttons sit on top of the filled panel.
		for (var renderable : this.renderables) renderable.render(graphics, mouseX, mouseY, partialTick);
	}

	private void renderPartRows(GuiGraphics graphics) {
		List<DesignerRow> rows = this.designerRows();
		for (int row = 0; row < VISIBLE_PART_ROWS; row++) {
			int index = this.partScroll + row;
			// Fewer rows than visible slots leaves the remaining slots empty.
			if (index >= rows.size()) break;
			DesignerRow designerRow = rows.get(index);
			if (designerRow.option() != null) {
				this.renderOptionRow(graphics, designerRow.option(), row);
				continue;
			}
			PartRow partRow = designerRow.part();
			CostumePart part = partRow.displayPart();
			String selected = this.partSelections.get(part.ordinal());
			Component value = selected.isEmpty()
				? Component.translatable("gui.oblelix.designer.none")
				: costumeName(selected);
			String text = Component.translatable(part.translationKey()).getString() + ": " + value.getString();
			// Text is cut to 94 pixels so it fits between the two arrow buttons.
			text = this.font.plainSubstrByWidth(text, 94);
			this.drawCentered(graphics,
				Component.literal(text),
				this.panelLeft + 78, this.panelTop + 93 + row * 23, 0xFF111111);
		}
		// The scrollbar appears only when rows overflow, which also keeps maxScroll above zero for
		// the division. With 9 rows, thumbHeight = max(22, 133*6/9) = 88 and maxScroll = 3; at
		// partScroll 1 the thumb sits 45/3 = 15 pixels below the track top.
		if (rows.size() > VISIBLE_PART_ROWS) {
			int trackX = this.panelLeft + 151;
			int trackTop = this.panelTop + 88;
			int trackHeight = 133;
			graphics.fill(trackX, trackTop, trackX + 3, trackTop + trackHeight, 0xFFAAA399);
			int maxScroll = rows.size() - VISIBLE_PART_ROWS;
			int thumbHeight = Math.max(22, trackHeight * VISIBLE_PART_ROWS / rows.size());
			int thumbY = trackTop + (trackHeight - thumbHeight) * this.partScroll / maxScroll;
			graphics.fill(trackX - 1, thumbY, trackX + 4,
				thumbY + thumbHeight, 0xFF514B44);
		}
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
		// The preview takes priority: the wheel zooms by 4 per notch within the zoom limits.
		if (this.insidePreview(mouseX, mouseY) && deltaY != 0) {
			this.previewZoom = Mth.clamp(this.previewZoom + (deltaY > 0 ? 4 : -4),
				MIN_PREVIEW_ZOOM, MAX_PREVIEW_ZOOM);
			return true;
		}
		if (mouseX >= this.panelLeft + 0 && mouseX < this.panelLeft + 156
			&& mouseY >= this.panelTop + 84 && mouseY < this.panelTop + 252 && deltaY != 0) {
			// Over a slider row the wheel steps that slider; elsewhere in the list it scrolls one
			// row, with wheel-up moving toward the top.
			OptionRow adjustment = this.adjustmentAt(mouseX, mouseY);
			if (adjustment != null) {
				this.changeAdjustment(adjustment, deltaY > 0 ? 1 : -1);
				return true;
			}
			this.partScroll = Mth.clamp(this.partScroll + (deltaY > 0 ? -1 : 1), 0,
				Math.max(0, this.designerRows().size() - VISIBLE_PART_ROWS));
			return true;
		}
		return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		// Widgets get the click first, so arrow buttons win over the slider, preview and scrollbar
		// areas behind them.
		if (super.mouseClicked(mouseX, mouseY, button)) return true;
		if (button == 0) {
			OptionRow adjustment = this.adjustmentAt(mouseX, mouseY);
			if (adjustment != null) {
				this.draggingAdjustment = adjustment;
				this.updateAdjustmentFromMouse(adjustment, mouseX);
				return true;
			}
		}
		if (button == 0 && this.insidePreview(mouseX, mouseY)) {
			this.draggingPreview = true;
			return true;
		}
		// The hit area runs from x 148 to 157, wider than the 3-pixel track, so the scrollbar is
		// easier to grab.
		if (button == 0
			&& mouseX >= this.panelLeft + 148 && mouseX < this.panelLeft + 157
			&& mouseY >= this.panelTop + 88 && mouseY < this.panelTop + 244) {
			this.draggingPartScroll = true;
			this.setPartScrollFromMouse(mouseY);
			return true;
		}
		return false;
	}

	@Override
	public boolean mouseDragged(double mouseX, double mouseY, int button,
								double dragX, double dragY) {
		if (this.draggingAdjustment != null && button == 0) {
			this.updateAdjustmentFromMouse(this.draggingAdjustment, mouseX);
			return true;
		}
		if (this.draggingPreview && button == 0) {
			// Dragging turns 0.8 degrees of yaw and 0.5 degrees of pitch per pixel; dragging 10
			// pixels right lowers yaw by 8.
			this.previewYaw = Mth.wrapDegrees(this.previewYaw - (float) dragX * 0.8F);
			this.previewPitch = Mth.clamp(this.previewPitch - (float) dragY * 0.5F,
				-30.0F, 30.0F);
			return true;
		}
		if (this.draggingPartScroll && button == 0) {
			this.setPartScrollFromMouse(mouseY);
			return true;
		}
		return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
	}

	@Override
	public boolean mouseReleased(double mouseX, double mouseY, int button) {
		// Each release clears the first active drag found, in the same order the drags are
		// checked.
		if (button == 0 && this.draggingAdjustment != null) {
			this.draggingAdjustment = null;
			return true;
		}
		if (button == 0 && this.draggingPreview) {
			this.draggingPreview = false;
			return true;
		}
		if (button == 0 && this.draggingPartScroll) {
			this.draggingPartScroll = false;
			return true;
		}
		return super.mouseReleased(mouseX, mouseY, button);
	}

	private void setPartScrollFromMouse(double mouseY) {
		int maxScroll = Math.max(0, this.designerRows().size() - VISIBLE_PART_ROWS);
		// Maps the pointer over the 133-pixel track. With maxScroll 3 and the pointer 66 pixels
		// below the track top, progress 0.496 times 3 rounds to row 1.
		double progress = Mth.clamp((mouseY - (this.panelTop + 88)) / 133.0, 0.0, 1.0);
		this.partScroll = Mth.clamp((int) Math.round(progress * maxScroll), 0, maxScroll);
	}

	private boolean insidePreview(double mouseX, double mouseY) {
		return mouseX >= this.panelLeft + 157 && mouseX < this.panelLeft + 319
			&& mouseY >= this.panelTop + 39 && mouseY < this.panelTop + 251;
	}

	/**
	 * Resets rotation only; zoom keeps its current value.
	 */
	private void resetPreviewView() {
		this.previewYaw = 0.0F;
		this.previewPitch = 0.0F;
		HouseButtonSounds.playClick(this.minecraft);
	}

	/**
	 * The preview's body, head and look angles are overwritten only for this draw, so rotation
	 * comes solely from previewYaw and previewPitch. They are restored afterwards. A yaw of 180
	 * plus the drag offset faces the viewer at rest, and the scissor clips the model to the frame.
	 */
	private void renderPreviewEntity(GuiGraphics graphics) {
		int left = this.panelLeft + 174, top = this.panelTop + 42;
		int right = this.panelLeft + 302, bottom = this.panelTop + 245;
		graphics.enableScissor(left, top, right, bottom);
		Quaternionf cameraTilt = new Quaternionf()
			.rotateX(this.previewPitch * Mth.DEG_TO_RAD);
		// Turns the model by π around Z so it stands upright in GUI space, then applies the pitch
		// tilt.
		Quaternionf pose = new Quaternionf().rotateZ((float) Math.PI).mul(cameraTilt);
		float oldBodyYaw = this.preview.yBodyRot;
		float oldYaw = this.preview.getYRot();
		float oldPitch = this.preview.getXRot();
		float oldHeadYaw = this.preview.yHeadRot;
		float oldHeadYawPrevious = this.preview.yHeadRotO;
		float yaw = 180.0F + this.previewYaw;
		this.preview.yBodyRot = yaw;
		this.preview.setYRot(yaw);
		this.preview.setXRot(-this.previewPitch);
		this.preview.yHeadRot = yaw;
		this.preview.yHeadRotO = yaw;

		float entityScale = this.preview.getScale();
		Vector3f translation = new Vector3f(0.0F, this.preview.getBbHeight() / 2.0F, 0.0F);
		// Zoom is divided by the entity's own scale so the preview box size does not follow the
		// scale. The translation lifts the pivot to half the bounding-box height so the model
		// rotates around its middle.
		InventoryScreen.renderEntityInInventory(graphics, (left + right) / 2.0F,
			(top + bottom) / 2.0F, this.previewZoom / entityScale, translation,
			pose, cameraTilt, this.preview);

		this.preview.yBodyRot = oldBodyYaw;
		this.preview.setYRot(oldYaw);
		this.preview.setXRot(oldPitch);
		this.preview.yHeadRot = oldHeadYaw;
		this.preview.yHeadRotO = oldHeadYawPrevious;
		graphics.disableScissor();
	}

	private void drawColorRow(GuiGraphics graphics, Component label, int y, int color) {
		graphics.drawString(this.font, label, this.panelLeft + 330, y, 0xFF111111, false);
		// Grey frame with the color swatch inset 2 pixels inside it.
		graphics.fill(this.panelLeft + 407, y - 2, this.panelLeft + 431, y + 11, 0xFF444444);
		graphics.fill(this.panelLeft + 409, y, this.panelLeft + 429, y + 9, 0xFF000000 | color);
	}

	private void drawCentered(GuiGraphics graphics, Component text, int centerX, int y, int color) {
		graphics.drawString(this.font, text, centerX - this.font.width(text) / 2, y, color, false);
	}

	@Override
	public void onClose() {
		// Clears the preview state and goes back to the parent screen rather than closing all
		// screens.
		VillagerCostumePreviewState.clear(this.preview);
		if (this.minecraft != null) this.minecraft.setScreen(this.parent);
	}

	@Override
	public boolean isPauseScreen() {
		// The game keeps running while this screen is open.
		return false;
	}

	private void renderOptionRow(GuiGraphics graphics, OptionRow option, int visibleRow) {
		int y = this.panelTop + 93 + visibleRow * 23;
		if (option.adjustment() != null) {
			CostumeDefinition.Adjustment adjustment = option.adjustment();
			int value = Mth.clamp(this.customization.get(option.key(), adjustment.defaultValue()),
				adjustment.min(), adjustment.max());
			// Positive values get a plus sign: 3 shows as "+3", while 0 and negatives show
			// unchanged.
			String signedValue = value > 0 ? "+" + value : Integer.toString(value);
			String text = this.font.plainSubstrByWidth(
				"  " + option.label().getString() + ": " + signedValue, 94);
			graphics.drawString(this.font, Component.literal(text),
				this.panelLeft + 31, y - 2, 0xFF4D4943, false);
			int trackLeft = this.panelLeft + 33;
			int trackRight = this.panelLeft + 123;
			int trackY = y + 10;
			graphics.fill(trackLeft, trackY, trackRight + 1, trackY + 2, 0xFFAAA399);
			// The knob position is proportional over the 90-pixel track. With min -4, max 4 and
			// value 2, ratio 0.75 gives round(67.5) = 68 pixels; equal min and max would divide by
			// zero, so the knob goes to the left end.
			double ratio = adjustment.max() == adjustment.min() ? 0.0
				: (double) (value - adjustment.min()) / (adjustment.max() - adjustment.min());
			int knobX = trackLeft + (int) Math.round((trackRight - trackLeft) * ratio);
			graphics.fill(knobX - 2, trackY - 3, knobX + 3, trackY + 5, 0xFF514B44);
			return;
		}
		// Same value lookup as changeDesignerRow: values[0] is the default and an unknown value
		// shows the first entry.
		int value = this.customization.get(option.key(), option.values()[0]);
		int selected = 0;
		for (int index = 0; index < option.values().length; index++)
			if (option.values()[index] == value) selected = index;
		String valueText = option.labels() == null ? "" : option.labels()[selected].getString();
		String text = "  " + option.label().getString()
			+ (valueText.isEmpty() ? "" : ": " + valueText);
		// Options without labels are colors. Their text is cut to 68 pixels to leave room for the
		// swatch drawn at the right, filled with the stored value.
		text = this.font.plainSubstrByWidth(text, option.labels() == null ? 68 : 94);
		graphics.drawString(this.font, Component.literal(text), this.panelLeft + 31, y, 0xFF4D4943, false);
		if (option.labels() == null) {
			graphics.fill(this.panelLeft + 103, y - 2, this.panelLeft + 124, y + 10,
				0xFF44413C);
			graphics.fill(this.panelLeft + 105, y, this.panelLeft + 122, y + 8, 0xFF000000 | value);
		}
	}

	private List<DesignerRow> designerRows() {
		List<DesignerRow> result = new ArrayList<>();
		for (PartRow part : PART_ROWS) {
			// Without villagerexpressions loaded only the hat and clothes rows are listed.
			if (!expressionsLoaded() && part.displayPart() != CostumePart.HAT
				&& part.displayPart() != CostumePart.CLOTHES) continue;
			result.add(new DesignerRow(part, null));
			String selected = this.partSelections.get(part.displayPart().ordinal());
			// Each part row is followed by the option rows of the piece selected for its first
			// part.
			for (OptionRow option : optionsFor(selected, part.displayPart()))
				result.add(new DesignerRow(null, option));
		}
		return result;
	}

	/**
	 * Original costumes are listed only with villagerexpressions loaded. Selectable definitions
	 * come after them. Ids in the oblelix namespace are shortened to their path, and ids
	 * already present are skipped.
	 */
	private static List<String> outfitIds() {
		List<String> result = new ArrayList<>();
		for (CostumeVariant variant : CostumeVariant.values()) {
			if (!variant.isOriginalCostume() || expressionsLoaded()) result.add(variant.id());
		}
		ClientCostumeDefinitions.all().forEach((id, definition) -> {
			if (!definition.selectable()) return;
			String value = "oblelix".equals(id.getNamespace())
				? id.getPath() : id.toString();
			if (!result.contains(value)) result.add(value);
		});
		// Returns an unmodifiable copy; variantIndex indexes into it.
		return List.copyOf(result);
	}

	private static boolean expressionsLoaded() {
		return ModList.get().isLoaded("villagerexpressions");
	}

	private static Component costumeName(String id) {
		if (CostumeIds.isBuiltIn(id)) {
			return Component.translatable(CostumeVariant.byId(id).translationKey());
		}
		CostumeDefinition definition = ClientCostumeDefinitions.get(
			CostumeIds.location(id));
		// Unknown non-built-in ids fall back to showing the raw id.
		return definition == null ? Component.literal(id)
			: Component.translatable(definition.translationKey());
	}

	private static List<OptionRow> optionsFor(String costumeId, CostumePart part) {
		if (costumeId == null || costumeId.isBlank()) return List.of();
		if (CostumeIds.isBuiltIn(costumeId)) {
			CostumeVariant variant = CostumeVariant.byId(costumeId);
			// Built-in variants with a villager type get palette options only for hat (one) and
			// clothes (three), keyed "vanilla.<id>.<channel>". Their other parts, and built-in
			// variants without a type, fall through to the definition lookup.
			if (variant.villagerType() != null
				&& (part == CostumePart.HAT || part == CostumePart.CLOTHES)) {
				if (part == CostumePart.HAT) {
					return List.of(new OptionRow("vanilla." + variant.id() + ".hat",
						Component.translatable("gui.oblelix.designer.material.biome_hat"),
						VANILLA_HAT_COLORS, null, null));
				}
				return List.of(
					new OptionRow("vanilla." + variant.id() + ".main",
						Component.translatable("gui.oblelix.designer.material.main_fabric"),
						VANILLA_MAIN_FABRIC_COLORS, null, null),
					new OptionRow("vanilla." + variant.id() + ".trim",
						Component.translatable("gui.oblelix.designer.material.trim"),
						VANILLA_TRIM_COLORS, null, null),
					new OptionRow("vanilla." + variant.id() + ".secondary",
						Component.translatable("gui.oblelix.designer.material.secondary_fabric"),
						VANILLA_SECONDARY_FABRIC_COLORS, null, null));
			}
		}
		CostumeDefinition definition = ClientCostumeDefinitions.get(
			CostumeIds.location(costumeId));
		if (definition == null) return List.of();
		CostumeDefinition.Slot slot = definition.slots().get(part);
		if (slot == null) return List.of();
		List<OptionRow> result = new ArrayList<>();
		// A pattern option is offered only when a slot has two or more patterns. Its values are
		// the pattern indexes 0..n-1, and it is keyed by the costume path, the part id and
		// "pattern".
		if (slot.patterns().size() > 1) {
			int[] values = new int[slot.patterns().size()];
			Component[] labels = new Component[slot.patterns().size()];
			for (int index = 0; index < slot.patterns().size(); index++) {
				values[index] = index;
				String patternId = slot.patterns().get(index).id();
				labels[index] = Component.translatableWithFallback(
					"gui.oblelix.designer.pattern." + patternId, patternId);
			}
			result.add(new OptionRow(CostumeIds.location(costumeId).getPath()
				+ "." + part.id() + ".pattern",
				Component.translatable("gui.oblelix.designer.option.pattern"),
				values, labels, null));
		}
		// Each material channel becomes a color option over its listed colors, and each adjustment
		// becomes a slider row; both are keyed by the option key they carry.
		slot.materials().forEach((material, channel) -> {
			int[] colorValues = channel.colors().stream().mapToInt(Integer::intValue).toArray();
			result.add(new OptionRow(channel.optionKey(),
				Component.translatableWithFallback("gui.oblelix.designer.material." + material, material),
				colorValues, null, null));
		});
		slot.adjustments().forEach((id, adjustment) -> result.add(new OptionRow(
			adjustment.optionKey(),
			Component.translatableWithFallback(adjustment.labelKey(), id),
			null, null, adjustment)));
		return List.copyOf(result);
	}

	private OptionRow adjustmentAt(double mouseX, double mouseY) {
		// Slider hit area spans x 30 to 126 and, per visible row, from 3 pixels above the row text
		// to 18 below it; only adjustment rows can be hit.
		if (mouseX < this.panelLeft + 30 || mouseX >= this.panelLeft + 126) return null;
		List<DesignerRow> rows = this.designerRows();
		for (int visibleRow = 0; visibleRow < VISIBLE_PART_ROWS; visibleRow++) {
			int index = this.partScroll + visibleRow;
			if (index >= rows.size()) break;
			OptionRow option = rows.get(index).option();
			int y = this.panelTop + 93 + visibleRow * 23;
			if (option != null && option.adjustment() != null
				&& mouseY >= y - 3 && mouseY < y + 18) return option;
		}
		return null;
	}

	private void updateAdjustmentFromMouse(OptionRow option, double mouseX) {
		CostumeDefinition.Adjustment adjustment = option.adjustment();
		// The 90-pixel divisor matches the drawn track. With min 0, max 9, step 4 and ratio 0.5,
		// raw = round(4.5) = 5, and round(5/4) = 1 step gives 4.
		double ratio = Mth.clamp((mouseX - (this.panelLeft + 33)) / 90.0, 0.0, 1.0);
		int raw = adjustment.min()
			+ (int) Math.round(ratio * (adjustment.max() - adjustment.min()));
		int value = adjustment.min() + Math.round(
			(float) (raw - adjustment.min()) / adjustment.step()) * adjustment.step();
		// At the right end the step grid may fall short of max: with min 0, max 9, step 4, raw 9
		// rounds to 8. This line forces 9.
		if (ratio >= 1.0) value = adjustment.max();
		this.customization = this.customization.with(option.key(),
			Mth.clamp(value, adjustment.min(), adjustment.max()));
		this.updatePreviewSizes();
	}

	private void changeAdjustment(OptionRow option, int direction) {
		CostumeDefinition.Adjustment adjustment = option.adjustment();
		// Unlike the arrow path, the stored value is not clamped before stepping; only the result
		// is clamped.
		int current = this.customization.get(option.key(), adjustment.defaultValue());
		this.customization = this.customization.with(option.key(), Mth.clamp(
			current + direction * adjustment.step(), adjustment.min(), adjustment.max()));
		this.updatePreviewSizes();
		HouseButtonSounds.playClick(this.minecraft);
	}

	/**
	 * displayPart supplies the label, choices and current selection; members receive the chosen
	 * piece.
	 */
	private record PartRow(CostumePart displayPart, CostumePart... members) {
	}

	/**
	 * designerRows fills exactly one of the two fields: part for piece rows, option for option
	 * rows.
	 */
	private record DesignerRow(PartRow part, OptionRow option) {
	}

	/**
	 * Sliders have an adjustment and no values. Discrete options have values, with labels for
	 * patterns and null labels for colors, which are shown as a swatch.
	 */
	private record OptionRow(String key, Component label, int[] values, Component[] labels,
			CostumeDefinition.Adjustment adjustment) {
	}
}
