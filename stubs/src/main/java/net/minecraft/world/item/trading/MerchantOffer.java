// Stand-in for Minecraft's MerchantOffer: one trade with its costs, result, uses, demand and price modifiers.
package net.minecraft.world.item.trading;

import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public class MerchantOffer {
    public static final Codec<MerchantOffer> CODEC = RecordCodecBuilder.create(i -> i.group(
            ItemCost.CODEC.fieldOf("buy").forGetter(o -> o.baseCostA),
            ItemCost.CODEC.optionalFieldOf("buyB").forGetter(o -> o.costB),
            ItemStack.CODEC.fieldOf("sell").forGetter(o -> o.result),
            Codec.INT.optionalFieldOf("uses", 0).forGetter(o -> o.uses),
            Codec.INT.optionalFieldOf("maxUses", 4).forGetter(o -> o.maxUses),
            Codec.BOOL.optionalFieldOf("rewardExp", true).forGetter(o -> o.rewardExp),
            Codec.INT.optionalFieldOf("specialPrice", 0).forGetter(o -> o.specialPriceDiff),
            Codec.INT.optionalFieldOf("demand", 0).forGetter(o -> o.demand),
            Codec.FLOAT.optionalFieldOf("priceMultiplier", 0.0F).forGetter(o -> o.priceMultiplier),
            Codec.INT.optionalFieldOf("xp", 1).forGetter(o -> o.xp)
    ).apply(i, MerchantOffer::new));
    public static final StreamCodec<RegistryFriendlyByteBuf, MerchantOffer> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public MerchantOffer decode(RegistryFriendlyByteBuf buf) {
            ItemCost a = ItemCost.STREAM_CODEC.decode(buf);
            ItemStack result = ItemStack.STREAM_CODEC.decode(buf);
            Optional<ItemCost> b = buf.readBoolean() ? Optional.of(ItemCost.STREAM_CODEC.decode(buf)) : Optional.empty();
            boolean outOfStock = buf.readBoolean();
            // The fields after the out-of-stock flag go here as uses, maxUses, specialPrice,
            // demand, priceMultiplier, xp. Minecraft's stream codec orders them as uses, maxUses,
            // xp, specialPrice, priceMultiplier, demand. The bytes therefore do not match the
            // game's, though this decode and the encode below agree with each other.
            MerchantOffer offer = new MerchantOffer(a, b, result, buf.readInt(), buf.readInt(), true, buf.readInt(), buf.readInt(), buf.readFloat(), 0);
            offer.xp = buf.readInt();
            if (outOfStock) offer.setToOutOfStock();
            return offer;
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, MerchantOffer o) {
            ItemCost.STREAM_CODEC.encode(buf, o.baseCostA);
            ItemStack.STREAM_CODEC.encode(buf, o.result);
            buf.writeBoolean(o.costB.isPresent());
            o.costB.ifPresent(b -> ItemCost.STREAM_CODEC.encode(buf, b));
            buf.writeBoolean(o.isOutOfStock());
            buf.writeInt(o.uses);
            buf.writeInt(o.maxUses);
            buf.writeInt(o.specialPriceDiff);
            buf.writeInt(o.demand);
            buf.writeFloat(o.priceMultiplier);
            buf.writeInt(o.xp);
        }
    };

    private final ItemCost baseCostA;
    private final Optional<ItemCost> costB;
    private final ItemStack result;
    private int uses;
    private final int maxUses;
    private final boolean rewardExp;
    private int specialPriceDiff;
    private int demand;
    private final float priceMultiplier;
    private int xp;

    private MerchantOffer(ItemCost baseCostA, Optional<ItemCost> costB, ItemStack result, int uses, int maxUses, boolean rewardExp,
                          int specialPriceDiff, int demand, float priceMultiplier, int xp) {
        this.baseCostA = baseCostA;
        this.costB = costB;
        this.result = result;
        this.uses = uses;
        this.maxUses = maxUses;
        this.rewardExp = rewardExp;
        this.specialPriceDiff = specialPriceDiff;
        this.demand = demand;
        this.priceMultiplier = priceMultiplier;
        this.xp = xp;
    }

    public MerchantOffer(ItemCost costA, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this(costA, Optional.empty(), result, maxUses, xp, priceMultiplier);
    }

    public MerchantOffer(ItemCost costA, Optional<ItemCost> costB, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this(costA, costB, result, 0, maxUses, xp, priceMultiplier);
    }

    public MerchantOffer(ItemCost costA, Optional<ItemCost> costB, ItemStack result, int uses, int maxUses, int xp, float priceMultiplier) {
        this(costA, costB, result, uses, maxUses, xp, priceMultiplier, 0);
    }

    public MerchantOffer(ItemCost costA, Optional<ItemCost> costB, ItemStack result, int uses, int maxUses, int xp, float priceMultiplier, int demand) {
        this(costA, costB, result, uses, maxUses, true, 0, demand, priceMultiplier, xp);
    }

    public ItemStack getBaseCostA() { return baseCostA.itemStack(); }

    /** The first cost, raised by demand (count * demand * multiplier) and shifted by the special price, kept within 1..max stack. */
    public ItemStack getCostA() {
        ItemStack cost = baseCostA.itemStack();
        if (cost.isEmpty()) return ItemStack.EMPTY;
        int count = cost.getCount();
        int demandDiff = Math.max(0, Mth.floor(count * demand * priceMultiplier));
        return cost.copyWithCount(Mth.clamp(count + demandDiff + specialPriceDiff, 1, cost.getMaxStackSize()));
    }

    public ItemStack getCostB() { return costB.map(ItemCost::itemStack).orElse(ItemStack.EMPTY); }

    public ItemCost getItemCostA() { return baseCostA; }

    public Optional<ItemCost> getItemCostB() { return costB; }

    public ItemStack getResult() { return result; }

    public ItemStack assemble() { return result.copy(); }

    public int getUses() { return uses; }

    public void resetUses() { uses = 0; }

    public void increaseUses() { uses++; }

    public int getMaxUses() { return maxUses; }

    public boolean isOutOfStock() { return uses >= maxUses; }

    public void setToOutOfStock() { uses = maxUses; }

    public boolean needsRestock() { return uses > 0; }

    public int getDemand() { return demand; }

    public float getPriceMultiplier() { return priceMultiplier; }

    public int getXp() { return xp; }

    public boolean satisfiedBy(ItemStack a, ItemStack b) {
        if (!baseCostA.test(a) || a.getCount() < getCostA().getCount()) return false;
        if (costB.isEmpty()) return b.isEmpty();
        return costB.get().test(b) && b.getCount() >= costB.get().count();
    }

    public boolean take(ItemStack a, ItemStack b) {
        if (!satisfiedBy(a, b)) return false;
        a.shrink(getCostA().getCount());
        if (!getCostB().isEmpty()) b.shrink(getCostB().getCount());
        return true;
    }

    public MerchantOffer copy() {
        return new MerchantOffer(baseCostA, costB, result.copy(), uses, maxUses, rewardExp, specialPriceDiff, demand, priceMultiplier, xp);
    }
}
