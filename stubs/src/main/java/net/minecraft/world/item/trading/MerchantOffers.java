// Stand-in for Minecraft's MerchantOffers: a merchant's list of offers, saved as {Recipes:[...]}.
package net.minecraft.world.item.trading;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.mojang.serialization.Codec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public class MerchantOffers extends ArrayList<MerchantOffer> {
    public static final Codec<MerchantOffers> CODEC = MerchantOffer.CODEC.listOf().optionalFieldOf("Recipes", List.of())
            .xmap(MerchantOffers::new, offers -> offers).codec();
    public static final StreamCodec<RegistryFriendlyByteBuf, MerchantOffers> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public MerchantOffers decode(RegistryFriendlyByteBuf buf) {
            int n = buf.readVarInt();
            MerchantOffers offers = new MerchantOffers();
            for (int i = 0; i < n; i++) offers.add(MerchantOffer.STREAM_CODEC.decode(buf));
            return offers;
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, MerchantOffers offers) {
            buf.writeVarInt(offers.size());
            for (MerchantOffer o : offers) MerchantOffer.STREAM_CODEC.encode(buf, o);
        }
    };

    public MerchantOffers() {
    }

    private MerchantOffers(Collection<MerchantOffer> offers) {
        super(offers);
    }

    public MerchantOffers copy() {
        MerchantOffers copy = new MerchantOffers();
        for (MerchantOffer o : this) copy.add(o.copy());
        return copy;
    }
}
