// Stand-in for AE2's AEKey: what a grid storage counts (an item, a fluid, or any other kind of
// resource); keys are compared with equals.
package appeng.api.stacks;

public abstract class AEKey {
}
