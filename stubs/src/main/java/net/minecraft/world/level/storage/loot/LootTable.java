// Stand-in for Minecraft's LootTable: pools of weighted item entries read from a loot table JSON (the common subset).
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());

    private final List<Pool> pools;

    private LootTable(List<Pool> pools) { this.pools = pools; }

    /**
     * Pool and entry conditions, bonus rolls and luck are not applied, unlike Minecraft's loot
     * tables.
     */
    public List<ItemStack> getRandomItems(LootParams params) {
        RandomSource random = params.getLevel().getRandom();
        List<ItemStack> items = new ArrayList<>();
        for (Pool pool : pools) {
            int rolls = pool.rolls.roll(random);
            for (int i = 0; i < rolls; i++) {
                Entry entry = pool.pick(random);
                if (entry != null && entry.item != null) {
                    int count = entry.count.roll(random);
                    // Minecraft splits stacks over the item's max stack size; here one stack keeps
                    // the whole count.
                    if (count > 0) items.add(new ItemStack(entry.item, count));
                }
            }
        }
        return items;
    }

    /** Reads "pools" / "rolls" / "entries" of type minecraft:item with weight and set_count; other entries give nothing. */
    public static LootTable fromJson(JsonObject json) {
        List<Pool> pools = new ArrayList<>();
        JsonArray poolArray = json.has("pools") ? json.getAsJsonArray("pools") : new JsonArray();
        for (JsonElement poolElement : poolArray) {
            JsonObject poolJson = poolElement.getAsJsonObject();
            List<Entry> entries = new ArrayList<>();
            for (JsonElement entryElement : poolJson.has("entries") ? poolJson.getAsJsonArray("entries") : new JsonArray()) {
                JsonObject entryJson = entryElement.getAsJsonObject();
                String type = entryJson.has("type") ? entryJson.get("type").getAsString() : "";
                Item item = null;
                if (type.equals("minecraft:item") || type.equals("item")) {
                    item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(entryJson.get("name").getAsString()));
                }
                Range count = Range.ONE;
                if (entryJson.has("functions")) {
                    for (JsonElement f : entryJson.getAsJsonArray("functions")) {
                        JsonObject function = f.getAsJsonObject();
                        String name = function.get("function").getAsString();
                        // set_count's add flag is ignored here, and other item functions are
                        // skipped.
                        if (name.equals("minecraft:set_count") || name.equals("set_count")) count = Range.of(function.get("count"));
                    }
                }
                int weight = entryJson.has("weight") ? entryJson.get("weight").getAsInt() : 1;
                entries.add(new Entry(item, weight, count));
            }
            pools.add(new Pool(poolJson.has("rolls") ? Range.of(poolJson.get("rolls")) : Range.ONE, entries));
        }
        return new LootTable(pools);
    }

    private record Range(int min, int max) {
        static final Range ONE = new Range(1, 1);

        static Range of(JsonElement json) {
            if (json.isJsonPrimitive()) {
                int v = (int) json.getAsFloat();
                return new Range(v, v);
            }
            JsonObject o = json.getAsJsonObject();
            return new Range((int) o.get("min").getAsFloat(), (int) o.get("max").getAsFloat());
        }

        int roll(RandomSource random) { return max <= min ? min : min + random.nextInt(max - min + 1); }
    }

    private record Entry(Item item, int weight, Range count) {
    }

    private record Pool(Range rolls, List<Entry> entries) {
        Entry pick(RandomSource random) {
            int total = 0;
            for (Entry e : entries) total += e.weight;
            if (total <= 0) return null;
            int r = random.nextInt(total);
            for (Entry e : entries) {
                r -= e.weight;
                if (r < 0) return e;
            }
            return null;
        }
    }
}
