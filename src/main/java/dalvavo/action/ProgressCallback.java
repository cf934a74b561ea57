package dalvavo.action;

/**
 * Interface for progress callback in Reverser operations.
 * <p>
 * This interface defines the contract for reporting progress and checking cancellation
 * status in Reverser operations. It is used to decouple the Reverser logic from
 * UI-specific task management.
 * </p>
 */
public interface ProgressCallback {
    /**
     * Report progress with total and current values.
     *
     * @param total Total number of items to process
     * @param current Current number of processed items
     */
    void reportProgress(int total, int... current);
    
    /**
     * Check if the task has been cancelled.
     *
     * @return true if the task has been cancelled, false otherwise
     */
    boolean isTaskCancelled();
}
