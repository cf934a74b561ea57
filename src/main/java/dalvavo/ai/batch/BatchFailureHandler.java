/*
 * Decides what happens to a batch of source files whose AI request failed. A length-limit failure
 * of one file is passed to the skip manager, which either has the file skipped or lets the
 * processor requeue it; a length-limit failure of several files splits them into smaller batches
 * on retryQueue. Any other error requeues the batch after a two-second pause until its third
 * failure, then marks its files SKIPPED. Retry counts live in a concurrent map keyed by the
 * batch's sorted file paths, and a single scheduled thread started by the constructor prunes it
 * every 30 minutes until shutdown or cancellation. File statuses are written into the map returned
 * by filesSupplier.
 */
package dalvavo.ai.batch;

import dalvavo.ai.AiResponse;
import dalvavo.util.CodeBatch;
import dalvavo.util.SourceCodeReader;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchFailureHandler
{

    private static final Logger LOGGER = LoggerFactory.getLogger(BatchFailureHandler.class);
    /**
     * A batch is sent at most three times for non-length errors: its counts go 1 and 2 with a
     * requeue each, and on 3 its files are skipped.
     */
    private static final int MAX_RETRY_ATTEMPTS = 3;
    private static final long RETRY_DELAY_MS = 2000;
    private final AdaptiveBatchProcessor processor;
    private final SingleFileSkipManager skipManager;
    private final Supplier<Map<Path, SourceCodeReader.FileStatus>> filesSupplier;
    private final BlockingQueue<CodeBatch> retryQueue;
    /**
     * Shared flag; once set, failure handling does nothing and the cleanup thread stops itself.
     */
    private final AtomicBoolean cancelled;
    /**
     * 30 * 60 * 1000 is 1,800,000 ms, or 30 minutes.
     */
    private static final long CLEANUP_INTERVAL_MS = 30 * 60 * 1000;
    private static final long RECORD_EXPIRY_MS = 30 * 60 * 1000;
    /**
     * Only handleOtherBatchFailure raises a count; the length-limit paths remove the record
     * instead.
     */
    private final Map<String, BatchRetryRecord> retryRecords = new ConcurrentHashMap<>();
    /**
     * Serializes runs of cleanupExpiredRecords, which is called both publicly and by the scheduled
     * task.
     */
    private final Object cleanupLock = new Object();
    private final ScheduledExecutorService cleanupExecutor = Executors.newSingleThreadScheduledExecutor(new SequentialThreadFactory("Cleanup-Task"));

    /**
     * createTime is set once when the record is made, so expiry counts from a batch's first
     * failure, not its latest one.
     */
    private static class BatchRetryRecord
    {

        final long createTime = System.currentTimeMillis();
        int retryCount = 0;

        boolean isExpired(long currentTime)
        {
            return currentTime - createTime > RECORD_EXPIRY_MS;
        }
    }

    public BatchFailureHandler(
            AdaptiveBatchProcessor processor,
            SingleFileSkipManager skipManager,
            Supplier<Map<Path, SourceCodeReader.FileStatus>> filesSupplier,
            BlockingQueue<CodeBatch> retryQueue,
            AtomicBoolean cancelled)
    {
        this.processor = processor;
        this.skipManager = skipManager;
        this.filesSupplier = filesSupplier;
        this.retryQueue = retryQueue;
        this.cancelled = cancelled;
        // Scheduling starts in the constructor, so each instance owns a running cleanup thread
        // until shutdown or cancellation.
        startCleanupTask();
    }

    public void handleBatchFailure(CodeBatch failedBatch, AiResponse.ErrorType errorType)
    {
        if (cancelled.get())
        {
            LOGGER.debug("Processing cancelled, skipping failure handling");
            return;
        }

        List<Path> filesInBatch = failedBatch.getFilesInBatch();
        // Sorting inside generateBatchKey makes the key independent of file order, so a requeued
        // batch finds its earlier record.
        String batchKey = generateBatchKey(failedBatch.getFilesInBatch());

        BatchRetryRecord retryRecord = retryRecords.get(batchKey);
        if (retryRecord == null)
        {
            retryRecord = new BatchRetryRecord();
            retryRecords.put(batchKey, retryRecord);
        }

        // A record already at the limit makes any error type skip every file in the batch.
        if (retryRecord.retryCount >= MAX_RETRY_ATTEMPTS)
        {
            LOGGER.warn("Batch reached maximum retry attempts {}, skipping files", MAX_RETRY_ATTEMPTS);
            filesInBatch.forEach(file -> updateFileStatus(file, SourceCodeReader.FileStatus.SKIPPED));
            cleanupBatchRecord(batchKey);
            return;
        }

        // The length-limit path ignores the retry count; it either skips, requeues one file or
        // splits the batch.
        if (errorType == AiResponse.ErrorType.LENGTH_LIMIT_EXCEEDED)
        {
            int actualValidChars = processor.getBatchValidCharCount(failedBatch);
            int largestFileValidChars = getLargestFileValidChars(failedBatch.getFilesInBatch());
            if (filesInBatch.size() == 1)
            {
                // The batch-level failure is reported before the per-file one, and the failure
                // count logged next is read before onFileFailure adds this failure.
                skipManager.onBatchFailure(actualValidChars, largestFileValidChars, true);

                Path singleFile = filesInBatch.get(0);
                int validCharCount = processor.getValidCharCount(singleFile);

                LOGGER.info("Processing single file failure: {} ({} chars, failure count: {})",
                        singleFile.getFileName(), validCharCount, skipManager.getFileFailureCount(singleFile));

                skipManager.onFileFailure(singleFile, validCharCount, errorType);

                // The skip decision is made after onFileFailure, so it sees the failure just
                // recorded.
                if (skipManager.shouldSkipFile(singleFile, validCharCount))
                {
                    skipManager.markExplicitlySkipped(singleFile, validCharCount);
                    updateFileStatus(singleFile, SourceCodeReader.FileStatus.SKIPPED);
                    cleanupBatchRecord(batchKey);
                    LOGGER.info("Single file skipped due to adaptive threshold: {} ({} valid chars)",
                            singleFile.getFileName(), validCharCount);
                    return;
                } else
                {
                    // The requeue goes through the processor rather than retryQueue, and the
                    // record is removed, so length failures never build up a batch retry count.
                    processor.requeueFile(singleFile);
                    cleanupBatchRecord(batchKey);
                    LOGGER.info("Single file re-queued for retry: {} (failure count: {})",
                            singleFile.getFileName(), skipManager.getFileFailureCount(singleFile));
                }
            } else
            {
                handleOversizedBatch(failedBatch, batchKey);
            }
        } else
        {
            handleOtherBatchFailure(failedBatch, errorType, retryRecord, batchKey);
        }
    }

    /**
     * Success removes the batch's record and clears the skip manager's per-file and consecutive
     * failure counts for these files.
     */
    public void recordBatchSuccess(CodeBatch batch)
    {
        String batchKey = generateBatchKey(batch.getFilesInBatch());
        cleanupBatchRecord(batchKey);
        batch.getFilesInBatch().forEach(skipManager::resetFileFailureCount);
        skipManager.resetConsecutiveFailures();
        LOGGER.debug("Cleaning up record for successful batch: {} files", batch.getFilesInBatch().size());
    }

    /**
     * Removes records older than 30 minutes or at the retry limit. Because passes run every 30
     * minutes, a record made just after one pass is first seen at about 30 minutes of age, only
     * just over the limit, so it lives until the following pass, close to 60 minutes.
     */
    public void cleanupExpiredRecords()
    {
        synchronized (cleanupLock)
        {
            int initialSize = retryRecords.size();
            long currentTime = System.currentTimeMillis();

            retryRecords.entrySet().removeIf(entry ->
            {
                BatchRetryRecord record = entry.getValue();
                return record.isExpired(currentTime) || record.retryCount >= MAX_RETRY_ATTEMPTS;
            });

            if (retryRecords.size() < initialSize)
            {
                LOGGER.info("Cleaned up {} expired batch records, remaining: {}",
                        initialSize - retryRecords.size(), retryRecords.size());
            }
        }
    }

    public void shutdown()
    {
        LOGGER.info("Shutting down batch failure handler, cleaning up {} retry records", retryRecords.size());
        retryRecords.clear();
        if (cleanupExecutor != null)
        {
            // shutdownNow also interrupts a cleanup pass that is running.
            cleanupExecutor.shutdownNow();
        }
    }

    /**
     * If reading any file throws, every file of the failed batch is marked SKIPPED.
     */
    private void handleOversizedBatch(CodeBatch failedBatch, String batchKey)
    {
        List<Path> filesToRetry = failedBatch.getFilesInBatch();
        LOGGER.info("Batch size limit exceeded, splitting and retrying {} files", filesToRetry.size());
        try
        {
            int newBatchSize = calculateNewBatchSize(failedBatch);
            splitAndRequeueFiles(filesToRetry, newBatchSize);
            cleanupBatchRecord(batchKey);
        } catch (IOException e)
        {
            LOGGER.error("Failed to split batch, skipping files", e);
            filesToRetry.forEach(file -> updateFileStatus(file, SourceCodeReader.FileStatus.SKIPPED));
            cleanupBatchRecord(batchKey);
        }
    }

    private void handleOtherBatchFailure(CodeBatch failedBatch, AiResponse.ErrorType errorType, BatchRetryRecord retryRecord, String batchKey)
    {
        LOGGER.warn("Batch failed due to non-length limit error: {}", errorType);
        retryRecord.retryCount++;
        if (retryRecord.retryCount < MAX_RETRY_ATTEMPTS)
        {
            LOGGER.info("Re-queuing batch for retry (attempt {} of {})", retryRecord.retryCount, MAX_RETRY_ATTEMPTS);

            List<Path> filesToRetry = failedBatch.getFilesInBatch().stream()
                    .filter(file
                            ->
                    {
                        // A file missing from the status map gives null, which counts as
                        // retriable.
                        SourceCodeReader.FileStatus currentStatus = filesSupplier.get().get(file);
                        boolean shouldRetry = currentStatus != SourceCodeReader.FileStatus.SKIPPED && currentStatus != SourceCodeReader.FileStatus.PROCESSED;
                        if (!shouldRetry)
                        {
                            LOGGER.info("Skipping retry for file {} because its current status is {}.", file.getFileName(), currentStatus);
                        }
                        return shouldRetry;
                    })
                    .collect(Collectors.toList());

            if (!filesToRetry.isEmpty())
            {
                try
                {
                    // When some files were dropped, the batch text is rebuilt from disk with the
                    // same header and footer lines used by splitAndRequeueFiles.
                    if (filesToRetry.size() < failedBatch.getFilesInBatch().size())
                    {

                        StringBuilder newContent = new StringBuilder();
                        for (Path file : filesToRetry)
                        {
                            String content = SourceCodeReader.readContent(file);
                            newContent.append("// --- File: ").append(file.getFileName()).append(" ---\n");
                            newContent.append(content);
                            newContent.append("\n// --- End Of File ---\n\n");
                        }
                        CodeBatch filteredBatch = new CodeBatch(newContent.toString(), filesToRetry);
                        // The sleep blocks the calling thread for two seconds before the batch is
                        // offered.
                        Thread.sleep(RETRY_DELAY_MS);
                        retryQueue.offer(filteredBatch);
                        LOGGER.info("Created and re-queued filtered batch with {} files (original: {}).", filesToRetry.size(), failedBatch.getFilesInBatch().size());
                    } else
                    {
                        Thread.sleep(RETRY_DELAY_MS);
                        retryQueue.offer(failedBatch);
                        LOGGER.info("Re-queued original batch with {} files.", filesToRetry.size());
                    }
                } catch (IOException e)
                {
                    LOGGER.error("Failed to re-create batch content for retriable files. Skipping these files.", e);
                    filesToRetry.forEach(file -> updateFileStatus(file, SourceCodeReader.FileStatus.SKIPPED));
                    cleanupBatchRecord(batchKey);
                } catch (InterruptedException e)
                {
                    // Restores the interrupt flag; the batch isn't requeued and its record stays.
                    Thread.currentThread().interrupt();
                    return;
                }
                // A requeued batch keeps its record, so its next failure counts on from this one.
            } else
            {
                LOGGER.info("All files in the failed batch were already processed or skipped, no re-queue needed.");
                cleanupBatchRecord(batchKey);
            }
        } else
        {
            LOGGER.error("Batch reached max retry attempts for non-length error, skipping files.");
            failedBatch.getFilesInBatch().forEach(file -> updateFileStatus(file, SourceCodeReader.FileStatus.SKIPPED));
            cleanupBatchRecord(batchKey);
        }
    }

    // Shrinks to 40% of the failed batch, clamped to [30000, 150000] characters and kept below the
    // failed batch's own size.
    private int calculateNewBatchSize(CodeBatch failedBatch)
    {
        int failedSize = processor.getBatchValidCharCount(failedBatch);
        // Examples: 200,000 gives 80,000; 50,000 gives 20,000, raised to 30,000; 500,000 gives
        // 200,000, cut to 150,000.
        int newSize = (int) (failedSize * 0.4);
        newSize = Math.max(newSize, BatchProcessingConfig.ABSOLUTE_MIN_SIZE);
        newSize = Math.min(newSize, BatchProcessingConfig.MAX_EXPLORATION_SIZE);
        // A batch already below 30000 is thus still split, so each split makes the batches smaller.
        newSize = Math.min(newSize, failedSize - 1);
        LOGGER.info("Calculated new batch size: {} characters.", newSize);
        return newSize;
    }

    /**
     * Packs files greedily in their given order into batches of at most newBatchSize characters
     * and offers each full batch to retryQueue.
     */
    private void splitAndRequeueFiles(List<Path> filesToRetry, int newBatchSize) throws IOException
    {
        List<Path> currentBatchFiles = new ArrayList<>();
        StringBuilder currentBatchContent = new StringBuilder();
        for (Path file : filesToRetry)
        {
            // Each file is first reset to UNPROCESSED, so files that end up in a new batch are
            // pending again.
            updateFileStatus(file, SourceCodeReader.FileStatus.UNPROCESSED);
            if (skipManager.isExplicitlySkipped(file))
            {
                LOGGER.info("Skipping file {} during batch split as it was previously marked skipped.", file.getFileName());
                updateFileStatus(file, SourceCodeReader.FileStatus.SKIPPED);
                continue;
            }
            int fileSize = processor.getValidCharCount(file);
            // A file larger than the new size can never fit a batch, so it is marked explicitly
            // skipped.
            if (fileSize > newBatchSize)
            {
                skipManager.markExplicitlySkipped(file, fileSize);
                updateFileStatus(file, SourceCodeReader.FileStatus.SKIPPED);
                continue;
            }
            // The running length includes header and footer lines, while fileSize is the
            // processor's valid-char count. Example: with newBatchSize 80,000, current content
            // 70,000 and a 15,000-char file, 85,000 exceeds the limit, so the current batch is
            // offered and a new one started; the first file always goes into an empty batch.
            if (!currentBatchFiles.isEmpty() && (currentBatchContent.length() + fileSize) > newBatchSize)
            {
                CodeBatch batch = new CodeBatch(currentBatchContent.toString(), currentBatchFiles);
                retryQueue.offer(batch);
                currentBatchFiles = new ArrayList<>();
                currentBatchContent = new StringBuilder();
            }
            String content = SourceCodeReader.readContent(file);
            currentBatchFiles.add(file);
            currentBatchContent.append("// --- File: ").append(file.getFileName()).append(" ---\n");
            currentBatchContent.append(content);
            currentBatchContent.append("\n// --- End Of File ---\n\n");
        }
        // Only this last batch checks cancellation; if it is withheld, its files stay UNPROCESSED.
        if (!currentBatchFiles.isEmpty() && !cancelled.get())
        {
            CodeBatch batch = new CodeBatch(currentBatchContent.toString(), currentBatchFiles);
            retryQueue.offer(batch);
            LOGGER.info("Created retry batch with {} files", currentBatchFiles.size());
        }
    }

    /**
     * Example: paths b and a give the key "a|b", the same for either order.
     */
    private String generateBatchKey(List<Path> files)
    {
        return files.stream()
                .map(Path::toString)
                .sorted()
                .collect(Collectors.joining("|"));
    }

    private int getLargestFileValidChars(List<Path> files)
    {
        // Returns 0 for an empty list.
        return files.stream().mapToInt(processor::getValidCharCount).max().orElse(0);
    }

    private void cleanupBatchRecord(String batchKey)
    {
        retryRecords.remove(batchKey);
    }

    private void updateFileStatus(Path file, SourceCodeReader.FileStatus status)
    {
        Map<Path, SourceCodeReader.FileStatus> files = filesSupplier.get();
        // If the supplier returns null, the status update is dropped without an error.
        if (files != null)
        {
            files.put(file, status);
        }
    }

    private void startCleanupTask()
    {
        // The first pass runs after one full 30-minute interval, not at start.
        cleanupExecutor.scheduleAtFixedRate(this::cleanupThreadLoop, CLEANUP_INTERVAL_MS, CLEANUP_INTERVAL_MS, TimeUnit.MILLISECONDS);
        LOGGER.info("Cleanup task started with interval {} ms", CLEANUP_INTERVAL_MS);
    }

    private void cleanupThreadLoop()
    {
        // Cancellation stops the executor from inside its own task, so no later pass runs.
        if (cancelled.get())
        {
            cleanupExecutor.shutdownNow();
            return;
        }
        cleanupExpiredRecords();
    }
}
