package kd.hr.hrcs.bussiness.util;

/**
 * Small arithmetic helpers.
 */
public class CalculateUtil {

    private static final int MAX_POWER_OF_TWO = 1 << 30;

    private CalculateUtil() {
    }

    /**
     * The smallest power of two that is at least the given number (1 for zero or less), capped at
     * 2^30. Used to size hash maps.
     */
    public static int getCeilPowerOfTwo(int num) {
        if (num <= 1) {
            return 1;
        }
        // Without this cap, a num above 2^30 would shift to 2^31, which overflows int to a
        // negative value.
        if (num >= MAX_POWER_OF_TWO) {
            return MAX_POWER_OF_TWO;
        }
        // 17 gives highestOneBit(16) << 1 = 32; 16 gives highestOneBit(15) << 1 = 16, so exact
        // powers stay.
        return Integer.highestOneBit(num - 1) << 1;
    }
}
