/*
 * Pure checks for the output menu: which of the 36 config slots shows on which of two pages, how
 * much one click may pull from storage into the carried stack, and how typed amount text becomes a
 * count.
 */
package dev.miveza.output;

public final class OutputMenuRules {
    public static final int SLOTS = 36;
    public static final int SLOTS_PER_PAGE = 18;

    private OutputMenuRules() { }

    public static boolean visibleSlot(int slot, int page) {
        // The page is derived by integer division, so slot 20 shows on page 1 (20 / 18 = 1) and
        // nowhere else.
        return slot >= 0 && slot < SLOTS && page >= 0 && page < 2 && slot / SLOTS_PER_PAGE == page;
    }

    /** Extraction cannot overfill the carried stack nor mix different resources. */
    public static long extractionLimit(boolean empty, boolean sameResource, int carriedCount,
            int maxCount, long stored, boolean half) {
        if (maxCount <= 0 || stored <= 0L || carriedCount < 0 || carriedCount > maxCount || !empty && !sameResource) {
            return 0L;
        }
        long room = Math.min(stored, maxCount - carriedCount);
        // Half rounds up: carrying 10 of 64 with 100 stored gives room 54 and half 27, while room
        // 5 gives 3.
        return half && room > 0L ? (room + 1L) / 2L : room;
    }

    public static long parseAmount(String text, long storable) {
        if (text == null || text.isEmpty() || text.length() > 19 || storable < 1L) {
            return -1L;
        }
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) < '0' || text.charAt(i) > '9') {
                return -1L;
            }
        }
        try {
            long value = Long.parseLong(text);
            return value >= 1L && value <= storable ? value : -1L;
        } catch (NumberFormatException ignored) {
            return -1L;
        }
    }
}
