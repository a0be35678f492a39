/*
 * Charges a fee in two voltage tiers against an abstract storage, with no partial payment left
 * behind on success paths.
 */
package dev.miveza.compat;

/** 先模拟两种电压的提取，再实际提取；实际提取不足时退还已取出的部分。 */
public final class SimulationLightningPayment {
    /**
     * extreme selects the tier (false is HV, true is EHV); results are compared with the requested
     * amount to detect shortfalls.
     */
    public interface Storage {
        long extract(boolean extreme, long amount, boolean simulate);

        long insert(boolean extreme, long amount);
    }

    /**
     * refundHv and refundEhv hold what was taken but could not be put back; both are 0 when paid
     * or when nothing was taken.
     */
    public record Result(boolean paid, long refundHv, long refundEhv) {}

    public static Result pay(final Storage storage, final long hv, final long ehv) {
        if (hv < 0 || ehv < 0) {
            throw new IllegalArgumentException("negative fee");
        }
        // Simulating both tiers first catches a shortfall in either before anything is removed.
        if (storage.extract(false, hv, true) != hv || storage.extract(true, ehv, true) != ehv) {
            return new Result(false, 0, 0);
        }
        final long gotHv = storage.extract(false, hv, false);
        if (gotHv != hv) {
            return new Result(false, gotHv - storage.insert(false, gotHv), 0);
        }
        final long gotEhv = storage.extract(true, ehv, false);
        // If the EHV pull falls short, both the HV already taken and the partial EHV are
        // reinserted.
        if (gotEhv != ehv) {
            return new Result(
                    false,
                    gotHv - storage.insert(false, gotHv),
                    gotEhv - storage.insert(true, gotEhv));
        }
        return new Result(true, 0, 0);
    }
}
