package dalvavo.ai.batch;

import dalvavo.ai.AiResponse;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decides which files are too long for the model to take. A file is skipped once it was marked
 * skipped, once it has failed alone on the length limit FAILURE_THRESHOLD times, or, during a run
 * of CONSECUTIVE_FAILURE_FOR_AGGRESSIVE_DECREASE or more failed batches, when it is more than
 * ADAPTIVE_SKIP_MULTIPLIER times the moving average size of the single files that failed.
 */
public class SingleFileSkipManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(SingleFileSkipManager.class);

    private final Map<Path, Integer> fileFailureCounts = new ConcurrentHashMap<>();
    private final Set<Path> explicitlySkipped = ConcurrentHashMap.newKeySet();
    private final AtomicInteger consecutiveFailures = new AtomicInteger(0);
    /**
     * Moving average, with weight MOVING_AVERAGE_ALPHA for the newest value, of the size of single
     * files that failed on the length limit; 0 while none has failed.
     */
    private volatile double averageFailedFileSize = 0;

    public boolean shouldSkipFile(Path file, int fileSize) {
        if (isExplicitlySkipped(file)) {
            return true;
        }
        if (getFileFailureCount(file) >= BatchProcessingConfig.FAILURE_THRESHOLD) {
            return true;
        }
        return consecutiveFailures.get() >= BatchProcessingConfig.CONSECUTIVE_FAILURE_FOR_AGGRESSIVE_DECREASE
                && averageFailedFileSize > 0
                && fileSize > averageFailedFileSize * BatchProcessingConfig.ADAPTIVE_SKIP_MULTIPLIER;
    }

    /** Counts a failure of the file sent alone; only the length limit counts against it. */
    public void onFileFailure(Path file, int fileSize, AiResponse.ErrorType errorType) {
        if (errorType == AiResponse.ErrorType.LENGTH_LIMIT_EXCEEDED) {
            int count = fileFailureCounts.merge(file, 1, Integer::sum);
            LOGGER.debug("File {} ({} chars) failed on the length limit {} time(s).", file.getFileName(), fileSize, count);
        }
    }

    /** Counts a failed batch; a single-file batch also feeds the average failed file size. */
    public void onBatchFailure(int batchSize, int largestFileSize, boolean singleFile) {
        consecutiveFailures.incrementAndGet();
        if (singleFile) {
            double alpha = BatchProcessingConfig.MOVING_AVERAGE_ALPHA;
            averageFailedFileSize = averageFailedFileSize == 0
                    ? largestFileSize
                    : alpha * largestFileSize + (1 - alpha) * averageFailedFileSize;
        }
    }

    public int getFileFailureCount(Path file) {
        return fileFailureCounts.getOrDefault(file, 0);
    }

    public void markExplicitlySkipped(Path file, int fileSize) {
        explicitlySkipped.add(file);
        LOGGER.info("File {} ({} chars) is skipped from now on.", file.getFileName(), fileSize);
    }

    public boolean isExplicitlySkipped(Path file) {
        return explicitlySkipped.contains(file);
    }

    public void resetFileFailureCount(Path file) {
        fileFailureCounts.remove(file);
    }

    public void resetConsecutiveFailures() {
        consecutiveFailures.set(0);
    }
}
