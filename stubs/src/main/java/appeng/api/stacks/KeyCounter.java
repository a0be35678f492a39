// Stand-in for AE2's KeyCounter: amounts per key; a key whose amount returns to zero is dropped.
package appeng.api.stacks;

import appeng.api.config.FuzzyMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class KeyCounter {
    private final Map<AEKey, Long> amounts = new LinkedHashMap<>();

    public void add(AEKey key, long amount) {
        amounts.merge(key, amount, Long::sum);
        if (amounts.get(key) == 0L) {
            amounts.remove(key);
        }
    }

    public long get(AEKey key) {
        return amounts.getOrDefault(key, 0L);
    }

    /** The held keys that match key under the fuzzy mode, with their amounts. */
    public List<Map.Entry<AEKey, Long>> findFuzzy(AEKey key, FuzzyMode mode) {
        List<Map.Entry<AEKey, Long>> found = new ArrayList<>();
        amounts.forEach((held, amount) -> {
            if (key.fuzzyEquals(held, mode)) {
                found.add(Map.entry(held, amount));
            }
        });
        return found;
    }

    public Set<AEKey> keySet() {
        return Collections.unmodifiableSet(amounts.keySet());
    }
}
