/*
 * An event fired for an export from an output interface slot to a stored connection, with the key,
 * the amount and whether the call is a simulation. Listeners can cancel it, or lower the amount
 * through setAmount. The cap is fixed at the amount the event was built with.
 */
package dev.miveza.output;

import appeng.api.stacks.AEKey;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Cancellable export hook whose amount listeners may adjust. */
public final class OutputInterfaceExportEvent extends Event implements ICancellableEvent {
   private final OutputInterfaceBlockEntity source;
   private final int sourceSlot;
   private final OutputConnection target;
   private final AEKey key;
   private final boolean simulate;
   private final long maximum;
   private long amount;

   public OutputInterfaceExportEvent(OutputInterfaceBlockEntity source, int sourceSlot, OutputConnection target,
      AEKey key, long amount, boolean simulate) {
      this.source = source;
      this.sourceSlot = sourceSlot;
      this.target = target;
      this.key = key;
      // The first amount is also kept as the upper limit that setAmount enforces.
      this.maximum = amount;
      this.amount = amount;
      this.simulate = simulate;
   }

   public OutputInterfaceBlockEntity getSource() {
      return source;
   }

   public int getSourceSlot() {
      return sourceSlot;
   }

   public OutputConnection getTarget() {
      return target;
   }

   public AEKey getKey() {
      return key;
   }

   public boolean isSimulation() {
      return simulate;
   }

   public long getAmount() {
      return amount;
   }

   /** Clamps the amount between zero and the original request; it can never be increased. */
   public void setAmount(long amount) {
      // For example, with a request of 64, setAmount(100) gives 64 and setAmount(-5) gives 0.
      this.amount = Math.max(0L, Math.min(maximum, amount));
   }
}
