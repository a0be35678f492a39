// Stand-in for AE2's ConfigInventory: a generic inventory used as a machine's filter slots; a slot
// holds the key it is set to (with an amount, for stack configs) and never stores anything.
package appeng.util;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.AEKeyType;
import appeng.api.stacks.GenericStack;
import appeng.helpers.externalstorage.GenericStackInv;

import java.util.Set;
import java.util.function.Predicate;

public class ConfigInventory extends GenericStackInv {
    private final Predicate<AEKey> filter;
    private final boolean allowOverstacking;

    /** filter may be null for any key of a supported type. */
    public ConfigInventory(Set<AEKeyType> supportedTypes, Predicate<AEKey> filter, Mode mode, int size,
                           Runnable listener, boolean allowOverstacking) {
        super(supportedTypes, listener, mode, size);
        this.filter = filter;
        this.allowOverstacking = allowOverstacking;
    }

    @Override
    public boolean isAllowedIn(int slot, AEKey what) {
        return super.isAllowedIn(slot, what) && (filter == null || filter.test(what));
    }

    /** Type configs drop the amount; stack configs keep it, up to the key's maximum unless overstacking. */
    @Override
    public void setStack(int slot, GenericStack stack) {
        if (stack != null && getMode() == Mode.CONFIG_TYPES) {
            stack = new GenericStack(stack.what(), 0);
        } else if (stack != null && !allowOverstacking) {
            stack = new GenericStack(stack.what(), Math.min(stack.amount(), getMaxAmount(stack.what())));
        }
        super.setStack(slot, stack);
    }
}
