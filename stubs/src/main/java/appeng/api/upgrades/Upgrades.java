// Stand-in for AE2's Upgrades: which cards each machine accepts, and how many of each.
package appeng.api.upgrades;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

public final class Upgrades {
    private record Pair(Item card, Item machine) {}

    private static final Map<Pair, Integer> MAX_INSTALLED = new ConcurrentHashMap<>();

    private Upgrades() {}

    public static void add(ItemLike card, ItemLike machine, int maxSupported) {
        MAX_INSTALLED.put(new Pair(card.asItem(), machine.asItem()), maxSupported);
    }

    /** "Compatible Upgrades:", then each card the machine accepts with how many it takes. */
    public static List<Component> getTooltipLinesForMachine(ItemLike machine) {
        List<Component> lines = new ArrayList<>();
        MAX_INSTALLED.forEach((pair, max) -> {
            if (pair.machine() == machine.asItem()) {
                lines.add(Component.literal(max + "x ").append(Component.translatable(pair.card().getDescriptionId())));
            }
        });
        if (!lines.isEmpty()) lines.addFirst(Component.literal("Compatible Upgrades:"));
        return lines;
    }

    /** 0 when the machine does not accept the card. */
    public static int getMaxInstalled(ItemLike card, ItemLike machine) {
        return MAX_INSTALLED.getOrDefault(new Pair(card.asItem(), machine.asItem()), 0);
    }
}
