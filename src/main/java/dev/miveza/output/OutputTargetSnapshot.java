/*
 * Tracks the selected slot and a copied list of visible rows with one random token per row:
 * refresh issues new tokens only when the slot or rows differ, token hands out a row's token, and
 * resolve maps a token back to its row only while the same slot is still selected.
 */
package dev.miveza.output;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/// Gives each visible row a random opaque token, so a token resolves only against the snapshot
/// it was issued for.
public final class OutputTargetSnapshot<T> {
    private int slot = -1;
    private List<T> rows = List.of();
    private List<String> tokens = List.of();

    public void refresh(int selectedSlot, List<T> visibleRows) {
        // Equal input keeps the existing tokens, so tokens already handed out still resolve.
        if (this.slot == selectedSlot && this.rows.equals(visibleRows)) {
            return;
        }
        this.slot = selectedSlot;
        this.rows = List.copyOf(visibleRows);
        ArrayList<String> next = new ArrayList<>(this.rows.size());
        for (int i = 0; i < rows.size(); i++) {
            next.add(UUID.randomUUID().toString());
        }
        this.tokens = List.copyOf(next);
    }

    public String token(int row) {
        // A row outside the current list gets an empty string.
        return row >= 0 && row < tokens.size() ? tokens.get(row) : "";
    }

    public T resolve(int selectedSlot, String token) {
        if (this.slot != selectedSlot || token == null) {
            return null;
        }
        int index = tokens.indexOf(token);
        return index < 0 ? null : this.rows.get(index);
    }
}
