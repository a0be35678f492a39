/*
 * Schedules output retries by the game tick. isDue checks the current tick against nextTick, and
 * complete records each attempt and sets the next due tick. After successes it learns the usual
 * gap between them, using the median of the last three. Failures within 100 ticks of a success
 * wait out the rest of that predicted gap. Older failures back off step by step up to a cap. reset
 * clears all learned state.
 */
package dev.miveza.output;

/** Adaptive retry cooldown for output attempts. */
public final class OutputCooldown {
   private long nextTick = Long.MIN_VALUE;
   private long lastSuccess = Long.MIN_VALUE;
   private int idleDelay = 1;
   private int previousGap = 1;
   private int latestGap = 1;
   private int predictedGap = 1;
   private boolean failedSinceSuccess;

   public boolean isDue(long now) {
      // A tick earlier than the last success means the clock went backwards, so the attempt counts
      // as due.
      return now >= nextTick || now < lastSuccess;
   }

   public long nextTick() {
      return nextTick;
   }

   public void complete(long now, boolean success, boolean fast) {
      if (success) {
         long elapsed = lastSuccess == Long.MIN_VALUE ? 0 : now - lastSuccess;
         // A gap is recorded only after failures within 100 ticks of a success. For example, a
         // success at 10, failures, then a success at 15 give a gap of 5.
         int gap = failedSinceSuccess && elapsed > 0 && elapsed < 100 ? (int) elapsed : 1;
         // Predict the next gap as the median of the last three observed gaps
         predictedGap = gap == 1
            ? 1
            : Math.max(Math.min(previousGap, latestGap), Math.min(Math.max(previousGap, latestGap), gap));
         previousGap = latestGap;
         latestGap = gap;
         lastSuccess = now;
         failedSinceSuccess = false;
         idleDelay = 1;
         nextTick = now + 1;
         return;
      }
      failedSinceSuccess = true;
      long elapsed = lastSuccess == Long.MIN_VALUE ? 100L : now - lastSuccess;
      if (elapsed >= 0 && elapsed < 100) {
         // For example, a predicted gap of 5 with 2 ticks elapsed means a retry 3 ticks from now.
         nextTick = now + Math.max(1, predictedGap - (int) elapsed);
         return;
      }
      int maximum = fast ? 20 : 80;
      // In fast mode the delay grows by 2 up to 20. Otherwise it grows by 8 up to 80 (1, 9, 17 …
      // 80).
      idleDelay = Math.min(maximum, idleDelay + Math.max(1, maximum / 10));
      nextTick = now + idleDelay;
   }

   public void reset() {
      lastSuccess = Long.MIN_VALUE;
      nextTick = Long.MIN_VALUE;
      predictedGap = previousGap = latestGap = idleDelay = 1;
      failedSinceSuccess = false;
   }
}
