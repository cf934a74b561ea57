/*
 * Holds shared numeric settings for adaptive batch sizing, skipping, retries and cleanup, plus a
 * system-property switch for sending one file per batch.
 */
package dalvavo.ai.batch;

public class BatchProcessingConfig
{

    /**
     * Used by calculateNewBatchSize as the upper cap of a split batch, in characters.
     */
    public static final int MAX_EXPLORATION_SIZE = 150000;

    /**
     * Used by calculateNewBatchSize as the floor of a split batch, in characters.
     */
    public static final int ABSOLUTE_MIN_SIZE = 30000;

    public static final double BATCH_SIZE_REDUCTION_RATE = 0.8;

    public static final double BATCH_SIZE_INCREASE_RATE = 1.2;

    public static final int CONSECUTIVE_SUCCESS_FOR_INCREASE = 2;

    public static final int CONSECUTIVE_FAILURE_FOR_AGGRESSIVE_DECREASE = 3;

    public static final double ADAPTIVE_SKIP_MULTIPLIER = 5.0;

    public static final int FAILURE_THRESHOLD = 1;

    public static final double MOVING_AVERAGE_ALPHA = 0.5;

    public static final int MAX_RETRY_ATTEMPTS = 3;

    public static final long RETRY_DELAY_MS = 2000;

    /**
     * 30 * 60 * 1000 is 1,800,000 ms, or 30 minutes.
     */
    public static final long CLEANUP_INTERVAL_MS = 30 * 60 * 1000;

    public static final long RECORD_EXPIRY_MS = 30 * 60 * 1000;

    /**
     * True only when the system property dalvavo.ai-reverse.one.file.per.batch equals "true",
     * ignoring case; a missing property or any other value gives false.
     */
    public static boolean isOneFilePerBatchForTesting()
    {
        return "true".equalsIgnoreCase(System.getProperty("dalvavo.ai-reverse.one.file.per.batch", "false"));
    }
}
