// Stand-in for AE2's GenericInternalInventory: a block's slots of generic stacks, as a capability.
package appeng.api.behaviors;

public interface GenericInternalInventory {
}
