/*
 * Splits the source files of a directory into character-limited batches, sends each batch to an AI
 * class-diagram analyzer on a pool of worker threads, and pushes each successful JSON result onto
 * a caller-supplied output queue. processFiles first records every file as UNPROCESSED, caches
 * each file's character count, shuffles the files into a shared work queue and picks a starting
 * batch size, then starts workers and waits for them. Workers share the work queue, a retry queue
 * filled by BatchFailureHandler, an in-flight set and a status map. They also share one atomic
 * batch size that grows after runs of successes and shrinks after length-limit failures. cancel or
 * close stops everything and clears all queues.
 */
package dalvavo.ai.batch;

import dalvavo.action.ProgressCallback;
import dalvavo.ai.AIClassDiagramAnalyzer;
import dalvavo.ai.AiAnalyzer;
import dalvavo.ai.AiResponse;
import dalvavo.util.CodeBatch;
import dalvavo.util.ConfigUtil;
import dalvavo.util.SourceCodeReader;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adaptive batch algorithm implementation: dynamically adjusts batch size based on API response.
 * Core strategy:
 * 1. Start processing with an initial batch size derived from the total size of the files.
 * 2. Decrease batch size on specific failures.
 * 3. Delegate failed batches to a failure handler that can re-queue files.
 */
public class AdaptiveBatchProcessor implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger(AdaptiveBatchProcessor.class);

    // Core components
    private final SingleFileSkipManager skipManager;
    /**
     * Decides what happens to a failed batch and can put batches on retryQueue, which the workers
     * drain before taking new files.
     */
    private final BatchFailureHandler failureHandler;
    /**
     * Owned by the caller; each successful batch adds one parsed JsonObject here.
     */
    private final BlockingQueue<JsonObject> jsonOutputQueue;

    // File and queue management
    private final Map<Path, SourceCodeReader.FileStatus> files;
    /**
     * Whole batches waiting to be sent again; every worker polls this before building a new batch
     * from fileProcessingQueue.
     */
    private final BlockingQueue<CodeBatch> retryQueue;

    // Precomputed file size cache
    private final Map<Path, Integer> validCharCountMap = new ConcurrentHashMap<>();

    // State management
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * True only while processFiles runs; cleared in its finally block and by cancel.
     */
    private final AtomicBoolean processingActive = new AtomicBoolean(false);
    
    // Executor
    private ExecutorService processorExecutor;

    // Dynamic batch sizing
    private final AtomicInteger currentBatchSize = new AtomicInteger(BatchProcessingConfig.MAX_EXPLORATION_SIZE);
    /**
     * Shared by all workers, so a success on one thread resets the failure run seen by the others
     * and vice versa.
     */
    private final AtomicInteger consecutiveSuccessCount = new AtomicInteger(0);
    private final AtomicInteger consecutiveFailureCount = new AtomicInteger(0);
    
    // File processing queue management
    private final BlockingQueue<Path> fileProcessingQueue;
    /**
     * Files currently taken into a batch; createNextBatch uses it to keep two threads from putting
     * the same file into two batches, and workers treat it as outstanding work when deciding
     * whether to stop.
     */
    private final Set<Path> filesBeingProcessed;
    /**
     * Makes initializeFileProcessingQueue fill the queue at most once per processor instance.
     */
    private final AtomicBoolean filesInitialized = new AtomicBoolean(false);
    
    /**
     * Builds empty queues and maps; nothing is read from disk until processFiles is called.
     */
    public AdaptiveBatchProcessor(BlockingQueue<JsonObject> jsonOutputQueue) {
        this.skipManager = new SingleFileSkipManager();
        this.retryQueue = new LinkedBlockingQueue<>();
        this.fileProcessingQueue = new LinkedBlockingQueue<>();
        this.filesBeingProcessed = ConcurrentHashMap.newKeySet();
        this.jsonOutputQueue = jsonOutputQueue;
        this.files = new ConcurrentHashMap<>();
        
        // The handler gets a supplier of the live status map rather than a copy, plus the same
        // retry queue and cancel flag, so its view stays in step with this processor.
        this.failureHandler = new BatchFailureHandler(
                this, skipManager, () -> files, retryQueue, this.cancelled
        );
    }
    
    /**
     * Blocks until every worker has finished or timed out. The executor is always shut down on
     * exit, even when reading the directory throws.
     */
    public void processFiles(Path codeDirectory, boolean includeSubdirectories,
                             ProgressCallback callback) throws Exception {
        processingActive.set(true);
        
        try {
            // Every discovered file starts as UNPROCESSED; later status changes overwrite these
            // entries in place.
            files.putAll(SourceCodeReader.getAllCodeFiles(codeDirectory, includeSubdirectories)
                    .stream().collect(Collectors.toMap(f -> f, f -> SourceCodeReader.FileStatus.UNPROCESSED)));
            // Must run before initializeBatchSize and before any batch is built, because both read
            // validCharCountMap and a missing entry counts as Integer.MAX_VALUE.
            precomputeValidCharCounts();
            
            LOGGER.info("Starting to process {} files using the adaptive batch algorithm.", files.size());
            
            // The queue is filled only after the size cache exists, so any worker reads a known
            // size for every file it sees.
            initializeFileProcessingQueue();
            
            // The size is chosen before any worker starts, so every worker begins from the same
            // value.
            initializeBatchSize();
            
            dynamicBatchProcessing(callback);
            
            generateProcessingReport();
            
            LOGGER.info("Processing completed. Final batch size: {} characters.", currentBatchSize.get());
            
        } finally {
            // Reset in finally so isProcessingActive reports false after an exception as well.
            processingActive.set(false);
            shutdownExecutor();
        }
    }
    
    /**
     * Spreads small workloads across all cores: if the total characters fit in one batch per
     * processor, the size becomes the total divided by the processor count, rounded up. For
     * example, with 4 processors and 10,000 characters fitting under the cap, each batch targets
     * ceil(10000/4) = 2500, raised to ABSOLUTE_MIN_SIZE if that is larger. Larger totals, or a
     * total of zero, keep MAX_EXPLORATION_SIZE.
     */
    private void initializeBatchSize() {
        int idealThreadCount = Math.max(1, Runtime.getRuntime().availableProcessors());
        long totalValidChars = this.validCharCountMap.values().stream()
            .mapToLong(Integer::longValue)
            .sum();
            
        int maxFixedSize = BatchProcessingConfig.MAX_EXPLORATION_SIZE;
        long maxCapacity = (long) maxFixedSize * idealThreadCount;

        int initialBatchSize = maxFixedSize;

        // The product is computed in long, so a large per-thread cap times many cores cannot
        // overflow int.
        if (totalValidChars > 0 && totalValidChars <= maxCapacity) {
            int calculatedSize = (int) Math.ceil((double) totalValidChars / idealThreadCount);
            initialBatchSize = Math.max(BatchProcessingConfig.ABSOLUTE_MIN_SIZE, calculatedSize);
            LOGGER.info("Total files size ({}) is below max capacity ({}). Adjusting initial batch size to {} for full parallelism ({} ideal threads).",
                totalValidChars, maxCapacity, initialBatchSize, idealThreadCount);
        } else {
            LOGGER.info("Total files size ({}) exceeds max capacity ({}). Using default MAX_EXPLORATION_SIZE: {}", 
                totalValidChars, maxCapacity, initialBatchSize);
        }
        // The one-file test switch overrides the computed size with 1. Since every file is larger
        // than one character, createNextBatch then always takes exactly one file per batch.
        if (BatchProcessingConfig.isOneFilePerBatchForTesting()) {
            currentBatchSize.set(1);
            LOGGER.info("dalvavo.ai-reverse.one.file.per.batch=true: using batch size 1 (one file per AI call)");
        } else {
            currentBatchSize.set(initialBatchSize);
        }
    }
    
    /**
     * compareAndSet makes repeated or concurrent calls do the shutdown only once.
     */
    public void cancel() {
        if (cancelled.compareAndSet(false, true)) {
            LOGGER.info("Starting forced shutdown of Adaptive Batch Processor...");
            
            processingActive.set(false);
            
            if (processorExecutor != null) {
                try {
                    // shutdownNow interrupts the workers; their loops check the interrupt flag and
                    // the cancel flag and exit.
                    processorExecutor.shutdownNow();
                    if (!processorExecutor.awaitTermination(2, TimeUnit.SECONDS)) {
                         LOGGER.warn("Executor did not terminate within 2 seconds.");
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    LOGGER.warn("Interrupted while shutting down the executor.");
                }
            }
            
            if (failureHandler != null) {
                failureHandler.shutdown();
            }
            
            // Queues are cleared after the executor is stopped, so a worker that is still running
            // finds nothing left to pick up.
            retryQueue.clear();
            fileProcessingQueue.clear();
            filesBeingProcessed.clear();
            
            LOGGER.info("Adaptive Batch Processor forced shutdown complete.");
        }
    }
    
    @Override
    public void close() {
        // close is the same as cancel, so try-with-resources stops any work still running when the
        // block exits.
        cancel();
        LOGGER.info("AdaptiveBatchProcessor resources have been closed.");
    }

    public SingleFileSkipManager getSkipManager() { return skipManager; }
    public BatchFailureHandler getFailureHandler() { return failureHandler; }
    public Map<Path, SourceCodeReader.FileStatus> getFilesStatus() {
        // Read-only but live view: it reflects status changes made later by the workers.
        return files != null ? Collections.unmodifiableMap(files) : Collections.emptyMap();
    }
    public boolean isProcessingActive() { return processingActive.get(); }
    /**
     * Sums the cached per-file counts, not the length of the combined text, so the file header and
     * footer markers are not counted.
     */
    public int getBatchValidCharCount(CodeBatch batch) {
        if (batch == null || batch.getFilesInBatch() == null) return 0;
        return batch.getFilesInBatch().stream().mapToInt(this::getValidCharCount).sum();
    }
    
    public int getValidCharCount(Path filePath) {
        // Files with no cached count report Integer.MAX_VALUE, so such a file can never join a
        // batch with other files and is only taken alone.
        return validCharCountMap.getOrDefault(filePath, Integer.MAX_VALUE);
    }
    
    /**
     * Puts a file back at the tail of the work queue as UNPROCESSED; after cancellation the call
     * does nothing. It does not touch filesBeingProcessed, which handleFailedBatch has already
     * cleared for the batch's files.
     */
    public void requeueFile(Path file) {
        if (file != null && !cancelled.get()) {
            fileProcessingQueue.offer(file);
            updateFileStatus(file, SourceCodeReader.FileStatus.UNPROCESSED);
            LOGGER.debug("File re-queued: {}", file.getFileName());
        }
    }
    
    /**
     * Starts one worker at once, then checks every 50 ms whether queued work remains and adds one
     * more worker at a time, up to the number of available processors. Creation stops early once
     * both queues and the in-flight set are empty.
     */
    private void dynamicBatchProcessing(ProgressCallback callback) {
        final int maxThreads = Math.max(Runtime.getRuntime().availableProcessors(), 1);
        int totalFiles = files != null ? files.size() : 0;
        
        LOGGER.info("Starting sequential thread allocation for {} files (max {} threads)", 
            totalFiles, maxThreads);
        
        // A cached pool is used because the thread count is limited by this loop, not by the pool.
        processorExecutor = Executors.newCachedThreadPool();
        List<Future<ProcessResult>> processingFutures = new ArrayList<>();
        
        Future<ProcessResult> firstThreadFuture = processorExecutor.submit(() -> 
            processFilesUntilExhausted(callback, 1));
        processingFutures.add(firstThreadFuture);
        
        LOGGER.info("Thread 1 started immediately");
        
        int currentThreadCount = 1;
        // Stops adding workers when the processor limit is reached or either cancel signal is set;
        // workers already started keep running.
        while (currentThreadCount < maxThreads && !cancelled.get() && !callback.isTaskCancelled()) {
            // Adds a worker only while there is still queued work. If all files are in flight, the
            // loop waits instead of creating idle threads.
            if ((!fileProcessingQueue.isEmpty() || !retryQueue.isEmpty()) && filesBeingProcessed.size() < totalFiles) {
                final int threadNum = currentThreadCount + 1;
                Future<ProcessResult> newThreadFuture = processorExecutor.submit(() -> {
                    LOGGER.info("Thread {} starting to assist with remaining files", threadNum);
                    return processFilesUntilExhausted(callback, threadNum);
                });
                processingFutures.add(newThreadFuture);
                currentThreadCount++;
                
                LOGGER.info("Thread {} started. Current active threads: {}", threadNum, currentThreadCount);
            } else {
                // The loop exits only when nothing is queued or in flight. If files are still in
                // flight, more work may be re-queued, so the loop keeps polling.
                if (retryQueue.isEmpty() && fileProcessingQueue.isEmpty() && filesBeingProcessed.isEmpty()) {
                    LOGGER.debug("No more files to process, stopping thread creation");
                    break;
                }
            }
            
            try {
                // Staggers thread creation: each new worker gets 50 ms to take work before the
                // next check.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        
        LOGGER.info("All {} threads started, waiting for completion", currentThreadCount);
        waitForCompletion(processingFutures);
    }
    
    /**
     * Waits on each future in turn, up to one hour each. A timeout or failure of one worker is
     * logged, and the wait moves on to the next.
     */
    private void waitForCompletion(List<Future<ProcessResult>> futures) {
        for (Future<ProcessResult> future : futures) {
            try {
                // Futures are awaited in start order, so the total wait can reach one hour per
                // worker.
                ProcessResult result = future.get(1, TimeUnit.HOURS);
                LOGGER.debug("Thread completed with {} batches", result.batchesProcessed);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                LOGGER.warn("Interrupted while waiting for thread completion");
            } catch (TimeoutException e) {
                LOGGER.warn("Thread timed out");
            } catch (Exception e) {
                LOGGER.error("Thread execution failed", e);
            }
        }
        
        // Failures recorded late can leave batches in the retry queue after all workers have
        // exited; these are drained on the calling thread.
        if (!retryQueue.isEmpty() && !cancelled.get()) {
            LOGGER.info("Found {} batches in retry queue, processing them", retryQueue.size());
            processRemainingRetryBatches();
        }
    }
    
    /**
     * Sends leftover retry batches one at a time on the calling thread. A batch that fails again
     * may be queued again by the failure handler, and this loop keeps going until the queue is
     * empty or cancel is set.
     */
    private void processRemainingRetryBatches() {
        int retryBatchesProcessed = 0;
        while (!retryQueue.isEmpty() && !cancelled.get()) {
            CodeBatch retryBatch = retryQueue.poll();
            if (retryBatch != null) {
                LOGGER.info("Processing remaining retry batch: {} files", retryBatch.getFilesInBatch().size());
                // Retry batches are sent as built and their outcome does not change the shared
                // batch size.
                AiResponse.ErrorType errorType = processSingleBatchWithAdjustment(retryBatch, currentBatchSize.get());
                if (errorType == null) {
                    retryBatchesProcessed++;
                }
            }
        }
        LOGGER.info("Processed {} remaining retry batches", retryBatchesProcessed);
    }
    
    /**
     * Worker loop. Retry batches come first, then new batches from the work queue at the current
     * shared size. A new batch's result feeds the size adjustment. The worker exits on
     * cancellation, interruption, a size below the minimum, or once processed plus skipped files
     * equal the total.
     */
    private ProcessResult processFilesUntilExhausted(ProgressCallback callback, int threadId) {
        LOGGER.debug("Thread {} started processing", threadId);
        int batchesProcessed = 0;
        
        while (!cancelled.get() && !callback.isTaskCancelled()) {
            if (Thread.currentThread().isInterrupted()) {
                LOGGER.debug("Thread {} interrupted", threadId);
                break;
            }
            // poll does not block, so a worker with no retry work moves straight on to new files.
            CodeBatch retryBatch = retryQueue.poll();
            if (retryBatch != null) {
                LOGGER.info("Thread {} processing retry batch: {} files, {} characters. Files: {}",
                    threadId, retryBatch.getFilesInBatch().size(), 
                    retryBatch.getCombinedSourceCode().length(),
                    retryBatch.getFileNames());
                AiResponse.ErrorType errorType = processSingleBatchWithAdjustment(retryBatch, currentBatchSize.get());
                if (errorType == null) {
                    batchesProcessed++;
                }
                continue;
            }
            
            // Nothing queued or in flight does not yet mean done, because a failure handled on
            // another thread may still re-queue files. The worker waits 200 ms and checks again
            // until every file is PROCESSED or SKIPPED.
            if (fileProcessingQueue.isEmpty() && retryQueue.isEmpty() && filesBeingProcessed.isEmpty()) {
                // Each call counts over the whole status map, so this check costs time in
                // proportion to the number of files.
                if (getProcessedFilesCount() + getSkippedFilesCount() == files.size()) {
                    LOGGER.info("Thread {} completed, processed {} batches", threadId, batchesProcessed);
                    break;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
                continue;
            }
            int batchSize = currentBatchSize.get();
            // The minimum is 1 in one-file test mode so that the batch size of 1 set there does
            // not stop every worker.
            int minSize = BatchProcessingConfig.isOneFilePerBatchForTesting()
                ? 1
                : BatchProcessingConfig.ABSOLUTE_MIN_SIZE;
            if (batchSize < minSize) {
                LOGGER.warn("Thread {}: batch size too small, stopping", threadId);
                break;
            }

            // The size is read once per batch, so a change made by another thread applies from
            // this worker's next batch.
            CodeBatch batch = createNextBatch(batchSize);
            if (batch == null || batch.getFilesInBatch().isEmpty()) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
                continue;
            }

            // A cancel that arrives while the batch is being built hands its files back instead of
            // sending them.
            if (cancelled.get() || callback.isTaskCancelled()) {
                returnBatchFilesToQueue(batch.getFilesInBatch());
                break;
            }

            LOGGER.info("Thread {} processing batch: {} files, {} characters. Files: {}",
                threadId, batch.getFilesInBatch().size(), batch.getCombinedSourceCode().length(),
                batch.getFileNames());
            // The batch size passed here is the value read before building the batch, so size
            // changes are based on the size this batch was built under.
            AiResponse.ErrorType errorType = processSingleBatchWithAdjustment(batch, batchSize);
            if (errorType == null) {
                batchesProcessed++;
                adjustBatchSizeOnSuccess(batchSize);
            } else {
                adjustBatchSizeOnFailure(batchSize, errorType, batch);
            }
        }
        
        if (getProcessedFilesCount() + getSkippedFilesCount() != files.size() && batchesProcessed > 0) {
            LOGGER.info("Thread {} completed, processed {} batches (Note: not all files are finished due to cancellation/interruption)", 
                threadId, batchesProcessed);
        }
        
        return new ProcessResult(batchesProcessed, true);
    }
    
    /**
     * Returns null on success and an error type otherwise. Every outcome clears the batch's files
     * from filesBeingProcessed, through the success handler, the failure handler or
     * returnBatchFilesToQueue.
     */
    private AiResponse.ErrorType processSingleBatchWithAdjustment(CodeBatch batch, int batchSize) {
        // A cancelled batch is reported as UNEXPECTED_EXCEPTION so that callers do not count it as
        // processed.
        if (cancelled.get()) {
            LOGGER.debug("Processing cancelled, skipping batch.");
            returnBatchFilesToQueue(batch.getFilesInBatch());
            return AiResponse.ErrorType.UNEXPECTED_EXCEPTION;
        }
        try {
            // Files are marked PROCESSING before the call, so the status map shows them as in
            // progress.
            batch.getFilesInBatch().forEach(
                file -> updateFileStatus(file, SourceCodeReader.FileStatus.PROCESSING)
            );
            
            // A new analyzer is built for every batch, so API configuration changes made during
            // processing apply to the next batch.
            AiAnalyzer aiAnalyzer = new AIClassDiagramAnalyzer(ConfigUtil.getCurrentApiConfig(), ConfigUtil.classDiagramInstructions);
            AiResponse response = aiAnalyzer.analyze(batch);
            if (response.isSuccess()) {
                handleSuccessfulBatch(batch, response);
                LOGGER.info("Batch successful (actual size: {} characters, batch max: {} characters).",
                        batch.getCombinedSourceCode().length(), batchSize);
                return null;
            } else {
                // A failure with no error type is treated as UNEXPECTED_EXCEPTION, which takes the
                // non-length-limit size path.
                AiResponse.ErrorType errorType = response.getErrorType().orElse(AiResponse.ErrorType.UNEXPECTED_EXCEPTION);
                LOGGER.warn("Batch failed (size: {} characters, error: {}).", batchSize, errorType);
                handleFailedBatch(batch, errorType, batchSize);
                return errorType;
            }
        } catch (Exception e) {
            if (cancelled.get()) {
                LOGGER.debug("Processing cancelled, ignoring exception.");
            } else {
                LOGGER.error("Batch processing exception.", e);
            }
            // Exceptions bypass the failure handler: the files simply go back to the work queue
            // for another attempt.
            returnBatchFilesToQueue(batch.getFilesInBatch());
            return AiResponse.ErrorType.UNEXPECTED_EXCEPTION;
        }
    }
    
    /**
     * Reads every file once, in parallel, and stores its character count (content length).
     * Unreadable files are stored as Integer.MAX_VALUE, which makes them batch alone.
     */
    private void precomputeValidCharCounts() {
        LOGGER.info("Precomputing valid character counts for {} files", files.size());
        
        files.keySet().parallelStream().forEach(file -> {
            try {
                String content = SourceCodeReader.readContent(file);
                int validCharCount = content.length();
                validCharCountMap.put(file, validCharCount);
                
                LOGGER.trace("File {} valid characters: {}", file.getFileName(), validCharCount);
            } catch (IOException e) {
                LOGGER.warn("Failed to precompute valid char count for: {}", file, e);
                // Storing MAX_VALUE instead of leaving the entry out keeps the lookup the same for
                // every file in the map.
                validCharCountMap.put(file, Integer.MAX_VALUE);
            }
        });
        
        LOGGER.info("Valid character precomputation completed");
    }
    
    /**
     * Shuffling mixes large and small files across the queue, so batches taken in order vary in
     * how they fill.
     */
    private void initializeFileProcessingQueue() {
        if (filesInitialized.compareAndSet(false, true)) {
            List<Path> fileList = new ArrayList<>(files.keySet());
            // The shuffle works on a copy, and the queue is filled in one step afterwards.
            Collections.shuffle(fileList);
            fileProcessingQueue.clear();
            fileProcessingQueue.addAll(fileList);
            LOGGER.info("File processing queue initialized with {} files.", fileProcessingQueue.size());
        }
    }

    /**
     * Takes files from the head of the queue while they fit under batchSize and stops at the first
     * file that does not fit. For example, with a size of 1000 and files of 400, 500 and 300, it
     * takes 400 and 500 (900) and stops at 300. A first file larger than the size, such as 1500,
     * is taken alone so that oversized files still get processed. Skipped files are dropped from
     * the queue as they are met.
     */
    private CodeBatch createNextBatch(int batchSize) {
        // Locking on the queue keeps two workers from walking the same iterator together and
        // building overlapping batches.
        synchronized (fileProcessingQueue) {
            if (fileProcessingQueue.isEmpty() && filesBeingProcessed.isEmpty()) {
                return null;
            }
            
            List<Path> batchFiles = new ArrayList<>();
            int currentBatchSize = 0;
            
            Iterator<Path> iterator = fileProcessingQueue.iterator();
            while (iterator.hasNext()) {
                Path file = iterator.next();
                // Files already in flight stay in the queue and are passed over.
                if (filesBeingProcessed.contains(file)) continue;
                int fileSize = getValidCharCount(file);
                
                // The skip decision uses the cached size; a skipped file is marked SKIPPED, leaves
                // the queue and counts toward completion.
                if (skipManager.shouldSkipFile(file, fileSize)) {
                    LOGGER.info("Skipping file {}", file.getFileName());
                    updateFileStatus(file, SourceCodeReader.FileStatus.SKIPPED);
                    iterator.remove();
                    continue;
                }
                
                // add returning false means another thread already holds the file, so it is
                // neither added nor removed from the queue.
                if (currentBatchSize + fileSize <= batchSize) {
                    if (filesBeingProcessed.add(file)) {
                        batchFiles.add(file);
                        currentBatchSize += fileSize;
                        iterator.remove();
                    }
                } else {
                    // A file that does not fit is taken only when the batch is still empty;
                    // otherwise scanning stops and the file stays at the head.
                    if (batchFiles.isEmpty() && filesBeingProcessed.add(file)) {
                        batchFiles.add(file);
                        iterator.remove();
                    }
                    break;
                }
            }
            
            if (batchFiles.isEmpty()) {
                return null;
            }
            
            try {
                return createBatchFromFiles(batchFiles);
            } catch (IOException e) {
                LOGGER.error("Failed to create batch", e);
                returnBatchFilesToQueue(batchFiles);
                return null;
            }
        }
    }

    /**
     * Reads each file again from disk and wraps it in header and footer marker lines. The combined
     * text is therefore longer than the sum of the cached counts.
     */
    private CodeBatch createBatchFromFiles(List<Path> batchFiles) throws IOException {
        StringBuilder combinedContent = new StringBuilder();
        
        for (Path file : batchFiles) {
            String content = SourceCodeReader.readContent(file);
            // Only the file name, not the full path, is written, so two files with the same name
            // in different folders get identical headers.
            combinedContent.append("// --- File: ").append(file.getFileName()).append(" ---\n");
            combinedContent.append(content);
            combinedContent.append("\n// --- End Of File ---\n\n");
        }
        
        return new CodeBatch(combinedContent.toString(), new ArrayList<>(batchFiles));
    }

    /**
     * Frees the files from the in-flight set, appends them to the tail of the work queue and
     * resets them to UNPROCESSED, so any worker can take them again.
     */
    private void returnBatchFilesToQueue(List<Path> files) {
        if (files != null && !files.isEmpty()) {
            filesBeingProcessed.removeAll(files);
            fileProcessingQueue.addAll(files);
            files.forEach(file -> updateFileStatus(file, SourceCodeReader.FileStatus.UNPROCESSED));
        }
    }
    
    /**
     * Grows the shared size only after CONSECUTIVE_SUCCESS_FOR_INCREASE successes in a row, capped
     * at MAX_EXPLORATION_SIZE.
     */
    private void adjustBatchSizeOnSuccess(int currentSize) {
        consecutiveSuccessCount.incrementAndGet();
        consecutiveFailureCount.set(0);
        
        if (consecutiveSuccessCount.get() >= BatchProcessingConfig.CONSECUTIVE_SUCCESS_FOR_INCREASE) {
            // The increase is based on the size this batch was built with, not on the current
            // shared value.
            int newSize = (int) (currentSize * BatchProcessingConfig.BATCH_SIZE_INCREASE_RATE);
            newSize = Math.min(newSize, BatchProcessingConfig.MAX_EXPLORATION_SIZE);
            
            // Writes only if the result is larger than the current shared size, so a stale value
            // from a slower thread cannot shrink it; the success run restarts only when the size
            // actually grows.
            if (newSize > currentBatchSize.get()) {
                currentBatchSize.set(newSize);
                consecutiveSuccessCount.set(0);
                LOGGER.info("Increasing batch size: {} → {} characters.", currentSize, newSize);
            }
        }
    }
    
    /**
     * In one-file test mode failures leave both counters and the size alone, so the size stays at
     * 1.
     */
    private void adjustBatchSizeOnFailure(int currentSize, AiResponse.ErrorType errorType, CodeBatch failedBatch) {
        // Without this early return, a length-limit failure would raise the size from 1 to
        // ABSOLUTE_MIN_SIZE.
        if (BatchProcessingConfig.isOneFilePerBatchForTesting()) {
            return;
        }
        consecutiveFailureCount.incrementAndGet();
        consecutiveSuccessCount.set(0);
        
        if (errorType == AiResponse.ErrorType.LENGTH_LIMIT_EXCEEDED) {
            adjustSizeForLengthLimitError(currentSize, failedBatch);
        } else {
            handleNonLengthLimitError(currentSize, errorType);
        }
    }
    
    /**
     * Shrinks the size after a length-limit failure, except when the batch was a single file
     * larger than the size itself. That file was taken alone because of its size, and shrinking
     * would not help it.
     */
    private void adjustSizeForLengthLimitError(int currentSize, CodeBatch failedBatch) {
        // For example, a lone 1500-character file failing under a size of 1000 leaves the size at
        // 1000.
        if (failedBatch != null && failedBatch.getFilesInBatch().size() == 1) {
            Path singleFile = failedBatch.getFilesInBatch().get(0);
            int fileSize = getValidCharCount(singleFile);
            
            if (fileSize > currentSize) {
                LOGGER.info("Single oversized file failure ({} chars), maintaining batch size: {}", fileSize, currentSize);
                return;
            }
        }
        
        // Normal cut: size times BATCH_SIZE_REDUCTION_RATE, with ABSOLUTE_MIN_SIZE as the floor.
        // The shared size is written only if it gets smaller.
        int newSize = (int) (currentSize * BatchProcessingConfig.BATCH_SIZE_REDUCTION_RATE);
        newSize = Math.max(newSize, BatchProcessingConfig.ABSOLUTE_MIN_SIZE);
        
        if (newSize < currentBatchSize.get()) {
            currentBatchSize.set(newSize);
            LOGGER.info("Length limit exceeded, reducing batch size: {} → {} characters.", currentSize, newSize);
        }
        
        // After enough failures in a row, the size is cut to 60% of the batch's size. For example,
        // 10,000 becomes 6,000 if that is below the normal cut. The failure run is reset only when
        // this cut applies.
        if (consecutiveFailureCount.get() >= BatchProcessingConfig.CONSECUTIVE_FAILURE_FOR_AGGRESSIVE_DECREASE) {
            int aggressiveSize = (int) (currentSize * 0.6);
            aggressiveSize = Math.max(aggressiveSize, BatchProcessingConfig.ABSOLUTE_MIN_SIZE);
            int currentAfterReduction = currentBatchSize.get();
            if (aggressiveSize < currentAfterReduction) {
                currentBatchSize.set(aggressiveSize);
                consecutiveFailureCount.set(0);
                LOGGER.warn("Consecutive length limit failures, aggressively reducing batch size: {} → {} characters.", currentAfterReduction, aggressiveSize);
            }
        }
    }
    
    /**
     * Errors other than length limits leave the size unchanged until five failures in a row. Each
     * such failure from then on cuts the size to 95% (10,000 becomes 9,500), with
     * ABSOLUTE_MIN_SIZE as the floor.
     */
    private void handleNonLengthLimitError(int currentSize, AiResponse.ErrorType errorType) {
        LOGGER.info("Non-length limit error ({}), maintaining current batch size: {} characters.", errorType, currentSize);
        
        // The counter is not reset here, so each further failure in the same run cuts the size
        // again.
        if (consecutiveFailureCount.get() >= 5) {
            int slightReduction = (int) (currentSize * 0.95);
            slightReduction = Math.max(slightReduction, BatchProcessingConfig.ABSOLUTE_MIN_SIZE);
            if (slightReduction < currentBatchSize.get()) {
                currentBatchSize.set(slightReduction);
                LOGGER.warn("Too many consecutive non-length errors, slightly reducing batch size: {} → {} characters.", currentSize, slightReduction);
            }
        }
    }
    
    /**
     * Marks the batch's files PROCESSED before the output step, so a response that cannot be
     * parsed or queued still leaves them PROCESSED.
     */
    private void handleSuccessfulBatch(CodeBatch batch, AiResponse response) {
        List<Path> processedFiles = batch.getFilesInBatch();
        // Removing the files from the in-flight set lets workers waiting for an empty set see
        // progress.
        filesBeingProcessed.removeAll(processedFiles);
        
        for (Path file : processedFiles) {
            updateFileStatus(file, SourceCodeReader.FileStatus.PROCESSED);
        }
        
        if (response.getData().isPresent()) {
            try {
                // The response data is turned into text with toString and parsed again, and must
                // be a JSON object; anything else throws and is only logged.
                JsonObject jsonResponse = JsonParser.parseString(response.getData().get().toString()).getAsJsonObject();
                // Waits up to five seconds for space in the output queue. If there is still none,
                // the result is dropped with a warning.
                boolean offered = jsonOutputQueue.offer(jsonResponse, 5, TimeUnit.SECONDS);
                if (!offered) {
                    LOGGER.warn("Successful batch response could not be added to the queue.");
                }
            } catch (Exception e) {
                LOGGER.error("Failed to process successful batch response.", e);
            }
        }
        
        // Tells the failure handler about each success as well as each failure.
        failureHandler.recordBatchSuccess(batch);
    }
    
    /**
     * Frees the files before handing the batch to the failure handler, so any files it re-queues
     * can be taken into new batches.
     */
    private void handleFailedBatch(CodeBatch batch, AiResponse.ErrorType errorType, int batchSize) {
        List<Path> failedFiles = batch.getFilesInBatch();
        filesBeingProcessed.removeAll(failedFiles);
        
        // What happens to the failed files (retry, re-queue or skip) is decided entirely by the
        // handler.
        failureHandler.handleBatchFailure(batch, errorType);
        
        LOGGER.debug("Batch failure handled by BatchFailureHandler for error type: {}", errorType);
    }
    
    /**
     * Lets running tasks finish for up to five seconds, then interrupts them. The field is set to
     * null, so a later cancel does not touch an executor that has already stopped.
     */
    private void shutdownExecutor() {
        if (processorExecutor != null) {
            processorExecutor.shutdown();
            try {
                // Interruption while waiting still forces shutdown and keeps the thread's
                // interrupt flag set.
                if (!processorExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                    processorExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                processorExecutor.shutdownNow();
                Thread.currentThread().interrupt();
            }
            // Clearing the field also makes each processFiles call build a new executor.
            processorExecutor = null;
        }
    }
    
    /**
     * Overwrites the status with a plain put, so whichever thread writes last decides the recorded
     * status.
     */
    private void updateFileStatus(Path file, SourceCodeReader.FileStatus status) {
        if (files != null) {
            files.put(file, status);
        }
    }
    
    /**
     * Logs totals only; files still UNPROCESSED or PROCESSING are not listed separately.
     */
    private void generateProcessingReport() {
        if (files == null) return;
        
        int processed = getProcessedFilesCount();
        int skipped = getSkippedFilesCount();
        int total = files.size();
        
        LOGGER.info("Processing Statistics:");
        LOGGER.info("  - Total files: {}", total);
        LOGGER.info("  - Successfully processed: {}", processed);
        LOGGER.info("  - Skipped files: {}", skipped);
        LOGGER.info("  - Final batch size: {} characters", currentBatchSize.get());
    }
    
    /**
     * Counts by scanning every status each time, with no stored counter, so the count always
     * matches the current map.
     */
    private int getProcessedFilesCount() {
        return files != null ? (int) files.values().stream().filter(status -> status == SourceCodeReader.FileStatus.PROCESSED).count() : 0;
    }
    
    private int getSkippedFilesCount() {
        return files != null ? (int) files.values().stream().filter(status -> status == SourceCodeReader.FileStatus.SKIPPED).count() : 0;
    }

    /**
     * Holds a worker's batch count, which waitForCompletion logs.
     */
    private static class ProcessResult {
        private final int batchesProcessed;
        private final boolean completed;

        public ProcessResult(int batchesProcessed, boolean completed) {
            this.batchesProcessed = batchesProcessed;
            this.completed = completed;
        }
    }
}
