/*
 * Checks when SingleFileSkipManager tells the batch to skip a file: after that file fails alone on
 * the length limit, after an explicit mark, or during a run of batch failures when the file is far
 * larger than the sizes reported with those failures.
 */
package dalvavo.ai.batch;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dalvavo.ai.AiResponse.ErrorType;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class SingleFileSkipManagerTest {

    private final SingleFileSkipManager skipManager = new SingleFileSkipManager();
    private final Path big = Path.of("Big.java");
    private final Path other = Path.of("Other.java");

    @Test
    void aFileIsSkippedOnceItFailedAloneOnTheLengthLimitOrWasMarked() {
        assertFalse(skipManager.shouldSkipFile(big, 40000));

        // A communication error alone does not cause a skip.
        skipManager.onFileFailure(big, 40000, ErrorType.API_COMMUNICATION_ERROR);
        assertFalse(skipManager.shouldSkipFile(big, 40000));

        skipManager.onFileFailure(big, 40000, ErrorType.LENGTH_LIMIT_EXCEEDED);
        assertTrue(skipManager.shouldSkipFile(big, 40000));
        // Resetting the file's failure count undoes the length-limit skip.
        skipManager.resetFileFailureCount(big);
        assertFalse(skipManager.shouldSkipFile(big, 40000));

        skipManager.markExplicitlySkipped(other, 10);
        assertTrue(skipManager.shouldSkipFile(other, 10));
    }

    @Test
    void duringARunOfFailuresAFileFarLargerThanTheFailedOnesIsSkippedUntilASuccess() {
        // After CONSECUTIVE_FAILURE_FOR_AGGRESSIVE_DECREASE calls of onBatchFailure(10000, 10000,
        // true), size 60000 is skipped but 40000 is not; before the last call, 60000 is not
        // skipped.
        for (int i = 0; i < BatchProcessingConfig.CONSECUTIVE_FAILURE_FOR_AGGRESSIVE_DECREASE; i++) {
            assertFalse(skipManager.shouldSkipFile(other, 60000));
            skipManager.onBatchFailure(10000, 10000, true);
        }
        assertTrue(skipManager.shouldSkipFile(other, 60000));
        assertFalse(skipManager.shouldSkipFile(other, 40000));

        // Ending the run of failures lifts the skip for the 60000 file.
        skipManager.resetConsecutiveFailures();
        assertFalse(skipManager.shouldSkipFile(other, 60000));
    }
}
