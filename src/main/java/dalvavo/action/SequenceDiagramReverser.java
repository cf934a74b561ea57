package dalvavo.action;

import dalvavo.ai.AISequenceDiagramAnalyzer;
import dalvavo.ai.AISequenceEntryAnalyzer;
import dalvavo.ai.AiAnalyzer;
import dalvavo.ai.AiResponse;
import dalvavo.ai.ToolExecutor;
import dalvavo.ai.ToolSequenceExecutor;
import dalvavo.util.DalvavoApiHelper;
import dalvavo.util.CodeBatch;
import dalvavo.util.ConfigUtil;
import dalvavo.util.JsonSession;
import dalvavo.util.Messages;
import dalvavo.util.OomSimulator;
import dalvavo.util.SourceCodeReader;

import com.change_vision.jude.api.inf.editor.TransactionManager;
import com.change_vision.jude.api.inf.model.IDiagram;
import com.google.gson.JsonObject;

import java.awt.Dimension;
import java.awt.Frame;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds sequence diagrams in two stages. The background stage runs one AI analysis per entry and
 * writes each JSON result into a session directory. onGenerationSuccess then replays those files
 * into the model inside a single transaction. The files are deleted only after that transaction
 * commits.
 */
public class SequenceDiagramReverser extends ProgressableReverser {

    private static final Logger LOGGER = LoggerFactory.getLogger(SequenceDiagramReverser.class);
    /**
     * End-of-stream marker for the consumer. It is matched by identity (==), so an empty
     * JsonObject produced by analysis is never mistaken for it.
     */
    private static final JsonObject POISON_PILL = new JsonObject();
    private static final int THREAD_POOL_SIZE = Runtime.getRuntime().availableProcessors();

    /**
     * Progress phases for AI diagram generation.
     * Each phase defines its progress range for consistent percentage calculation.
     */
    protected enum ProgressPhase {
        // === Supporting Phases ===
        DISCOVERY_ENTRY_METHODS(-100, 0, 10, "AI Discovery Entry methods") {
            @Override
            protected String getProgressStatus(int... chunks) {
                // A first parameter of 0 means the user gave no entries, so discovery is about to
                // run. Any other count means the given entries are used and files are being read.
                if (chunks.length >= 1 && chunks[0] == 0) {
                    return Messages.getString("sequence.reverse.progress.discovery.entry.methods");
                }
                return Messages.getString("sequence.reverse.progress.reading");
            }
        },

        // === Core Execution Phase ===
        AI_ANALYSIS(-101, 10, 90, "AI Analysis") {
            @Override
            protected String getProgressStatus(int... chunks) {
                if (chunks.length >= 2) {
                    int current = chunks[0];
                    int total = chunks[1];
                    return Messages.getString("sequence.reverse.progress.analyzing", current, total);
                }
                return "";
            }
        };

        /**
         * Markers must be negative. Progress chunks are a flat list of marker and parameters, and
         * extractParameters treats the first negative value as the start of the next marker.
         */
        private final int marker;        // Progress marker for identification
        private final int start;         // Starting progress percentage
        /**
         * DISCOVERY_ENTRY_METHODS covers 0..10 and AI_ANALYSIS covers 10..100.
         */
        private final int span;          // Progress range (end - start)
        private final String description; // Human-readable phase description

        ProgressPhase(int marker, int start, int span, String description) {
            this.marker = marker;
            this.start = start;
            this.span = span;
            this.description = description;
        }

        /**
         * Get dynamic progress status message based on phase-specific parameters.
         * Each phase implements its own status message logic.
         *
         * @param params Phase-specific parameters (varies by phase type)
         * @return Formatted status message for this phase
         */
        protected abstract String getProgressStatus(int... params);
    }

    private String entries;
    private int depth = 5; // Default depth for sequence diagrams
    private ExecutorService producerExecutor;
    /**
     * Unbounded, so producers' put() never waits for capacity.
     */
    private final BlockingQueue<JsonObject> jsonQueue = new LinkedBlockingQueue<>();
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    private CountDownLatch producerCompleted = new CountDownLatch(1); // Track producer completion

    /**
     * A producer task that generates a sequence diagram JSON for a given entry point.
     */
    private class SequenceDiagramProducerTask implements Callable<Void> {

        private final int maxRetries = 3;

        private final String specificEntry;
        private final CodeBatch batch;
        private final BlockingQueue<JsonObject> jsonQueue;
        private final ProgressCallback callback;
        private final AtomicInteger finishedTasksCount;
        private final int totalTasks;
        private final int initialDelayMs;

        public SequenceDiagramProducerTask(String specificEntry, CodeBatch batch, BlockingQueue<JsonObject> jsonQueue,
                ProgressCallback callback, AtomicInteger finishedTasksCount, int totalTasks, int initialDelayMs) {
            this.specificEntry = specificEntry;
            this.batch = batch;
            this.jsonQueue = jsonQueue;
            this.callback = callback;
            this.finishedTasksCount = finishedTasksCount;
            this.totalTasks = totalTasks;
            this.initialDelayMs = initialDelayMs;
        }

        @Override
        public Void call() throws Exception {
            // Staggers starts by submission order. The sleep holds a pool thread while it waits.
            // An interrupt here or in the retry delay ends the task by exception, without counting
            // it as finished.
            if (initialDelayMs > 0) {
                Thread.sleep(initialDelayMs);
            }
            Thread.currentThread().setName("SequenceDiagram-Producer-Entry");
            String logId = specificEntry.isEmpty() ? "Discovery Mode" : specificEntry;
            LOGGER.info("Producer task for entry '{}' started after {}ms delay", logId, initialDelayMs);

            int currentAttempt = 0;

            while (currentAttempt < maxRetries) {
                currentAttempt++;
                if (currentAttempt > 1) {
                    handleRetryDelay(logId, currentAttempt);
                    // Returning here does not count the task as finished. After cancellation the
                    // consumer exits through its own cancellation check or once the pool
                    // terminates.
                    if (callback.isTaskCancelled()) return null;
                }

                boolean success = executeAnalysisAttempt(logId, currentAttempt);
                if (success) {
                    break; // Exit loop on success or permanent failure
                }
                // If not successful, loop will continue for the next attempt
            }
            return null;
        }

        private void handleRetryDelay(String logId, int currentAttempt) throws InterruptedException {
            LOGGER.warn("Retrying task for entry '{}' (Attempt {}/{}) after {}ms delay",
                    logId, currentAttempt, maxRetries, 2000L);
            Thread.sleep(2000L);
        }

        private boolean executeAnalysisAttempt(String logId, int currentAttempt) {
            try {
                AiAnalyzer aiAnalyzer = createAnalyzer();
                AiResponse response = aiAnalyzer.analyze(batch);

                if (callback.isTaskCancelled()) {
                    LOGGER.warn("Task for entry '{}' cancelled after AI analysis (Attempt {})", logId, currentAttempt);
                    // Not counted as finished either. The result is dropped and no further
                    // attempts are made.
                    return true; // Treat as handled, stop retries
                }

                if (response.isSuccess() && response.getData().isPresent()) {
                    // The JSON is queued before the finished count is incremented. The end marker
                    // is only sent once the count reaches totalTasks. So every queued result sits
                    // ahead of the marker in this FIFO queue.
                    jsonQueue.put(response.getData().get());
                    handleCompletion(true, null, "Successfully generated JSON and queued", logId);
                    return true; // Success
                } else {
                    return handleFailure(response, logId, currentAttempt);
                }
            } catch (Exception e) {
                return handleException(e, logId, currentAttempt);
            }
        }

        private AiAnalyzer createAnalyzer() {
            return new AISequenceDiagramAnalyzer(ConfigUtil.getCurrentApiConfig(),
                    ConfigUtil.sequenceDiagramInstructions,
                    specificEntry,
                    SequenceDiagramReverser.this.depth);
        }

        private boolean handleFailure(AiResponse response, String logId, int currentAttempt) {
            // A response with no error type is treated as UNEXPECTED_EXCEPTION, which is retried.
            AiResponse.ErrorType errorType = response.getErrorType().orElse(AiResponse.ErrorType.UNEXPECTED_EXCEPTION);
            String errorMessage = response.getErrorMessage().orElse("Unknown error");

            // This error type ends the task on its first occurrence, with no further attempts.
            if (errorType == AiResponse.ErrorType.LENGTH_LIMIT_EXCEEDED) {
                handlePermanentFailure(errorType, errorMessage, "Sequence generation length limit exceeded", logId);
                return true; // Permanent failure, stop retries
            }

            // With maxRetries = 3, attempts 1 and 2 return false to retry. Attempt 3 records a
            // permanent failure.
            if (currentAttempt < maxRetries) {
                LOGGER.warn("Transient failure for entry '{}' with error type {} ({}). Retrying", logId, errorType, errorMessage);
                return false; // Needs retry
            } else {
                handlePermanentFailure(errorType, errorMessage, "Sequence generation failed after max retries", logId);
                return true; // Permanent failure, stop retries
            }
        }

        private boolean handleException(Exception e, String logId, int currentAttempt) {
            if (currentAttempt < maxRetries) {
                LOGGER.warn("Unexpected failure for entry '{}'. Retrying. Cause: {}", logId, e.getMessage(), e);
                return false; // Needs retry
            } else {
                handlePermanentFailure(AiResponse.ErrorType.UNEXPECTED_EXCEPTION, e.getMessage(),
                        "Sequence generation failed after max retries due to exception", logId);
                return true; // Permanent failure, stop retries
            }
        }

        private void handleCompletion(boolean success, AiResponse.ErrorType errorType, String logMessage, String logId) {
            // incrementAndGet gives each finishing task a distinct value. Exactly one task sees
            // finished == totalTasks and sends the end marker. Failed tasks count too, so the
            // marker arrives even if some entries fail.
            int finished = finishedTasksCount.incrementAndGet();
            if (success) {
                LOGGER.info("Success: Entry '{}' {}. Finished tasks: {}/{}", logId, logMessage, finished, totalTasks);
            } else {
                LOGGER.error("Permanent failure: Entry '{}' {}. ErrorType: {}. Finished tasks: {}/{}", 
                    logId, logMessage, errorType, finished, totalTasks);
            }
            
            callback.reportProgress(ProgressPhase.AI_ANALYSIS.marker, finished, totalTasks);

            // Check if all tasks are finished
            if (finished >= totalTasks) {
                try {
                    jsonQueue.put(POISON_PILL);
                    LOGGER.info("All producer tasks completed, sent termination signal");
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the pool thread can still see the
                    // interruption.
                    Thread.currentThread().interrupt();
                    LOGGER.warn("Interrupted while sending termination signal");
                }
            }
        }

        private void handlePermanentFailure(AiResponse.ErrorType errorType, String detailedReason, String specificFailureMessage, String logId) {
            String logMessage = String.format("%s. Details: %s", specificFailureMessage, detailedReason);
            handleCompletion(false, errorType, logMessage, logId);
        }
    }

    public SequenceDiagramReverser(String entries, int depth) {
        this.entries = entries;
        this.depth = depth;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Executes the sequence diagram generation logic on a background thread.
     * It discovers entry points if not provided and generates JSON for each into a session directory.
     */
    @Override
    protected Path doGenerateInBackground(Path codeDirectory, boolean includeSubdirectories,
                                          DalvavoApiHelper helper, ProgressCallback callback) throws Exception {
        LOGGER.info("Starting sequence diagram reversal for directory: {}", codeDirectory);

        if (callback.isTaskCancelled()) {
            LOGGER.info("Sequence diagram reversal task cancelled by user.");
            return null;
        }

        // A null result means there is nothing to build; onGenerationSuccess returns immediately
        // on null.
        CodeBatch batch = readSourceFiles(codeDirectory, includeSubdirectories);
        if (batch.isEmpty()) {
            LOGGER.warn("No supported files found in directory: {}", codeDirectory);
            return null;
        }

        // An empty result here means no usable entries, neither given nor discovered.
        List<String> entriesToProcess = determineEntriesToProcess(batch, callback);
        if (entriesToProcess.isEmpty()) {
            LOGGER.warn("No entries found or discovered. Cannot proceed with sequence diagram generation.");
            return null;
        }

        Path sessionDir = JsonSession.createSession();
        if (sessionDir == null) {
            LOGGER.error("Failed to create unprocessed JSON session directory");
            throw new IllegalStateException("Failed to create unprocessed JSON session directory");
        }

        processEntriesParallelToSession(sessionDir, entriesToProcess, batch, callback);

        // Returning null skips model creation. The JSON files already written remain in the
        // session directory.
        if (cancelled.get() || callback.isTaskCancelled()) {
            LOGGER.info("Task was cancelled, aborting diagram generation");
            return null;
        }

        LOGGER.info("AI analysis phase completed. JSON files written to {}", sessionDir);
        return sessionDir;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Executes the final UML model creation phase from JSON files stored in a session directory.
     * Creates sequence diagrams and opens them in the Dalvavo UI.
     */
    @Override
    protected void onGenerationSuccess(Path sessionDir, DalvavoApiHelper helper) {
        if (sessionDir == null) {
            return;
        }

        LOGGER.info("Starting UML model creation from JSON files in {}", sessionDir);

        AtomicBoolean failed = new AtomicBoolean(false);

        // Generate sequence diagrams from session directory
        Collection<IDiagram> diagrams = createSequenceDiagramsFromSession(helper, sessionDir, failed);

        // The flag is final here. The modal dialog shown inside createSequenceDiagramsFromSession
        // blocks until the worker's finally block hides it.
        if (failed.get()) {
            return;
        }

        openCreatedDiagrams(diagrams, helper);
        showCompletionMessage(diagrams);
    }

    /**
     * Implements cancellation performed by shutting down the thread pool.
     */
    @Override
    protected void onCancellationRequested() {
        // compareAndSet makes the cancellation steps run at most once, however many times
        // cancellation is requested.
        if (cancelled.compareAndSet(false, true)) {
            LOGGER.info("Starting cancellation process...");

            // 1. Stop producer thread pool
            if (producerExecutor != null && !producerExecutor.isShutdown()) {
                // shutdownNow interrupts producers blocked in their start or retry sleeps, and
                // drops tasks that have not started yet.
                producerExecutor.shutdownNow();
                LOGGER.info("Producer thread pool has been shut down");
            }

            // 2. Clear queue, prepare for consumer exit
            jsonQueue.clear();
            producerCompleted.countDown();

            // 3. Set interrupt status on the current thread
            Thread.currentThread().interrupt();

            LOGGER.info("Cancellation complete");
        }
    }

    @Override
    protected void onProgressUpdate(List<Integer> chunks) {
        if (chunks == null || chunks.isEmpty()) {
            return;
        }

        // Chunks arrive flattened as marker, params, marker, params. For example, [-101, 3, 8]
        // selects AI_ANALYSIS with params [3, 8].
        for (int i = 0; i < chunks.size(); i++) {
            int marker = chunks.get(i);
            ProgressPhase phase = getPhaseByMarker(marker);
            // Values that are not known markers are skipped one by one. Non-negative values never
            // match a marker.
            if (phase == null) {
                continue;
            }

            // Parameters follow the marker immediately
            List<Integer> params = extractParameters(chunks, i);
            int currentProgress = calculateProgress(phase, params);

            updateProgressBar(currentProgress, phase, params);

            // Skip the parameters we already processed
            i += params.size();
        }
    }

    // region Private Helper Methods

    /**
     * Reads all supported source files from the given directory into a single CodeBatch.
     *
     * @param codeDirectory       The directory containing the source code.
     * @param includeSubdirectories Whether to include subdirectories in the scan.
     * @return A CodeBatch object containing all the file contents.
     */
    private CodeBatch readSourceFiles(Path codeDirectory, boolean includeSubdirectories) throws Exception {
        LOGGER.info("Starting file reading phase...");
        CodeBatch batch = SourceCodeReader.readAllFilesToBatch(codeDirectory, includeSubdirectories);
        LOGGER.info("Finished reading files. {} files added to batch.", batch.getFilesInBatch().size());
        return batch;
    }

    /**
     * Determines the list of entries to process based on user input or by running a discovery task.
     *
     * @param batch    The code batch to analyze for discovery.
     * @param callback The callback for progress reporting.
     * @return A list of valid sequence diagram entries.
     */
    private List<String> determineEntriesToProcess(CodeBatch batch, ProgressCallback callback) throws Exception {
        // One entry per line, accepting both LF and CRLF. Lines are trimmed and blank ones
        // dropped, so "a\r\n\n b" gives [a, b].
        String[] individualEntries = (entries != null) ? entries.split("\\r?\\n") : new String[0];
        List<String> validEntries = Arrays.stream(individualEntries)
                .map(String::trim)
                .filter(e -> !e.isEmpty())
                .collect(Collectors.toList());

        // Sends the entry count; a count of 0 selects the discovery status message.
        callback.reportProgress(ProgressPhase.DISCOVERY_ENTRY_METHODS.marker, validEntries.size());
        if (validEntries.isEmpty()) {
            LOGGER.info("Entries field is empty. Starting discovery mode to find suitable entries...");
            return discoverEntries(batch, callback);
        } else {
            LOGGER.info("Detected {} valid entries. Starting per-entry task mode.", validEntries.size());
            return validEntries;
        }
    }

    private List<String> discoverEntries(CodeBatch batch, ProgressCallback callback) throws Exception {
        AISequenceEntryAnalyzer discoveryAnalyzer = new AISequenceEntryAnalyzer(ConfigUtil.getCurrentApiConfig());
        List<String> discoveredEntries = discoveryAnalyzer.discoverEntries(batch);

        if (callback.isTaskCancelled()) {
            // Cancellation during discovery is raised as an exception rather than an empty list.
            // That keeps it from reading as "no entries found".
            throw new InterruptedException("Discovery cancelled.");
        }

        LOGGER.info("Discovery completed. Found {} entries for parallel analysis.", discoveredEntries.size());
        return discoveredEntries;
    }

    /**
     * Generates sequence diagram JSON for a list of entries in parallel and writes results to a session directory.
     *
     * @param sessionDir     The destination directory for unprocessed JSON outputs.
     * @param entriesToProcess The list of entries to process.
     * @param batch          The code batch containing source files.
     * @param callback       The callback for progress reporting.
     */
    private void processEntriesParallelToSession(Path sessionDir, List<String> entriesToProcess, CodeBatch batch, ProgressCallback callback) throws Exception {
        int totalTasks = entriesToProcess.size();
        
        // Reset producer completion latch
        producerCompleted = new CountDownLatch(1);
        
        // Producers run on the pool while this thread consumes. The wait below only starts once
        // collection has ended.
        startProducerTasks(entriesToProcess, batch, callback, totalTasks);
        writeJsonResponsesToSession(sessionDir, callback, totalTasks);
        waitForProducerCompletion();
    }

    /**
     * Creates and submits producer tasks to the thread pool for parallel processing.
     */
    private void startProducerTasks(List<String> entriesToProcess, CodeBatch batch, ProgressCallback callback, int totalTasks) {
        // A new pool for every run, because the previous one was shut down.
        producerExecutor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
        AtomicInteger finishedTasksCount = new AtomicInteger(0);

        LOGGER.info("Starting AI analysis phase with {} parallel threads for {} sequence diagrams",
                    THREAD_POOL_SIZE, totalTasks);
        callback.reportProgress(ProgressPhase.AI_ANALYSIS.marker, 0, totalTasks);

        AtomicInteger taskIndex = new AtomicInteger(0);
        for (String entry : entriesToProcess) {
            // Task index 4 waits 4 * 200 = 800 ms before its first attempt.
            int delayMs = taskIndex.getAndIncrement() * 200; // 200ms delay between tasks
            producerExecutor.submit(new SequenceDiagramProducerTask(
                    entry, batch, jsonQueue, callback, finishedTasksCount, totalTasks, delayMs));
        }
        // Accepts no more tasks, but lets the submitted ones run. isTerminated() becomes true once
        // all of them return.
        producerExecutor.shutdown();
    }

    /**
     * Consumes JSON responses from the queue and writes them to a session directory.
     */
    private void writeJsonResponsesToSession(Path sessionDir, ProgressCallback callback, int totalTasks) {
        LOGGER.info("Starting JSON collection phase, writing to {}", sessionDir);
        int collectedCount = 0;
        try {
            while (shouldContinueProcessing(callback)) {
                // The one-second timeout means cancellation is rechecked at least once per second,
                // even when no results arrive.
                JsonObject jsonResponse = jsonQueue.poll(1000, TimeUnit.MILLISECONDS);

                if (jsonResponse == POISON_PILL) {
                    LOGGER.info("Received completion signal. All JSON responses collected.");
                    break;
                }

                if (jsonResponse != null) {
                    // Files are numbered from 1 in collection order, not in entry order.
                    Path writtenFile = JsonSession.writeJson(sessionDir, collectedCount + 1, jsonResponse);
                    // Stops collecting at the first write failure. The files already written are
                    // left as they are.
                    if (writtenFile == null) {
                        LOGGER.error("Failed to write JSON to session directory {}. Aborting collection to preserve session data.", sessionDir);
                        break;
                    }
                    collectedCount++;
                    callback.reportProgress(ProgressPhase.AI_ANALYSIS.marker, collectedCount, totalTasks);
                    LOGGER.debug("Collected and wrote JSON response {}/{}", collectedCount, totalTasks);
                }

                // Ends as soon as every entry has produced JSON, without waiting to read the end
                // marker.
                if (collectedCount >= totalTasks) {
                    LOGGER.info("All {} JSON responses collected", totalTasks);
                    break;
                }

                // Check if producer is done
                if (producerExecutor.isTerminated() && jsonQueue.isEmpty()) {
                    LOGGER.info("Producer completed and queue is empty, collection phase complete");
                    break;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LOGGER.warn("JSON collection interrupted");
        } finally {
            LOGGER.info("JSON collection complete. Wrote {} JSON files to session", collectedCount);
        }
    }

    /**
     * Waits for producer threads to complete.
     */
    private void waitForProducerCompletion() {
        try {
            // Gives producers 30 s to finish. It then interrupts them and waits a further 5 s.
            if (!producerExecutor.awaitTermination(30, TimeUnit.SECONDS)) {
                LOGGER.warn("Producer threads did not terminate within timeout, forcing shutdown");
                producerExecutor.shutdownNow();
                if (!producerExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                    LOGGER.error("Producer thread pool failed to terminate");
                }
            } else {
                LOGGER.info("All producer threads terminated successfully");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LOGGER.warn("Interrupted while waiting for producer completion");
            producerExecutor.shutdownNow();
        }
    }

    /**
     * Creates sequence diagram elements from JSON files in a session directory.
     */
    private Collection<IDiagram> createSequenceDiagramsFromSession(DalvavoApiHelper helper, Path sessionDir, AtomicBoolean failed) {
        List<Path> jsonFiles = JsonSession.listJsonFiles(sessionDir);
        if (jsonFiles.isEmpty()) {
            LOGGER.warn("No JSON files to process in session");
            return Collections.emptyList();
        }

        LOGGER.info("Starting sequence diagram creation from {} JSON files in {}", jsonFiles.size(), sessionDir);

        JDialog progressDialog = createProgressDialog();
        // Synchronized because diagrams are added on the event dispatch thread and the list is
        // returned to the caller's thread.
        List<IDiagram> createdDiagrams = Collections.synchronizedList(new ArrayList<>());

        Thread workerThread = new Thread(() -> {
            try {
                // Start transaction for batch diagram creation
                LOGGER.debug("Beginning transaction for sequence diagram generation");
                // The transaction is begun, used and ended on the event dispatch thread; every
                // model change below is also sent there through invokeAndWait. A failure inside
                // invokeAndWait reaches the catch blocks below wrapped in an
                // InvocationTargetException.
                SwingUtilities.invokeAndWait(() -> {
                    try {
                        TransactionManager.beginTransaction();
                        LOGGER.debug("Transaction started for sequence diagram generation");
                    } catch (Exception e) {
                        LOGGER.error("Failed to begin transaction", e);
                        throw new RuntimeException("Transaction start failed", e);
                    }
                });

                int totalFiles = jsonFiles.size();
                int processedCount = 0;

                for (Path jsonFile : jsonFiles) {
                    // Cancellation stops the loop, but the diagrams made so far are still
                    // committed below.
                    if (cancelled.get()) {
                        LOGGER.info("Diagram generation cancelled");
                        break;
                    }

                    processedCount++;
                    // The generation phase spans 0..90. For example, file 3 of 12 gives 0 +
                    // (int)(3 / 12.0 * 90) = 22.
                    int progressValue = getDiagramGenerationStart() + 
                        (int)((double)processedCount / totalFiles * getDiagramGenerationSpan());
                    updateProgressInEDT(progressDialog,
                        progressValue,
                        Messages.getString("sequence.reverse.progress.generating.diagrams.with.count",
                            processedCount, totalFiles));

                    OomSimulator.simulateIfNeeded(processedCount);

                    JsonObject jsonResponse = JsonSession.loadJson(jsonFile);
                    // A file that cannot be loaded is skipped. The remaining files are still
                    // processed in the same transaction.
                    if (jsonResponse == null) {
                        LOGGER.warn("Skipping invalid JSON file: {}", jsonFile);
                        continue;
                    }

                    // Errors from a single file are logged inside this call and do not stop the
                    // loop.
                    processSingleJsonForSequenceDiagram(helper, jsonResponse, createdDiagrams);
                }

                updateProgressInEDT(progressDialog, getUpdateViewStart(),
                            Messages.getString("sequence.reverse.progress.update.view"));

                // Commit transaction
                SwingUtilities.invokeAndWait(() -> {
                    try {
                        if (TransactionManager.isInTransaction()) {
                            TransactionManager.endTransaction();
                            LOGGER.info("Transaction committed successfully, created {} sequence diagrams", createdDiagrams.size());
                        }
                    } catch (Exception e) {
                        LOGGER.error("Error during transaction commit", e);
                        throw new RuntimeException("Transaction commit failed", e);
                    }
                });

                // Delete session directory after successful transaction commit
                JsonSession.deleteSessionDirectory(sessionDir);

            } catch (OutOfMemoryError e) {
                LOGGER.error("Out of Memory during sequence diagram generation", e);
                failed.set(true);
                abortTransaction();
                showOomRecoveryMessage(sessionDir);
            } catch (Throwable e) {
                // Always abort transaction on any error
                LOGGER.error("Error during sequence diagram generation process", e);
                abortTransaction();
                // The flag stops the caller from opening the rolled-back diagrams and reporting
                // success, whatever the error.
                failed.set(true);

                // Check if OOM is wrapped in another exception
                if (e.getCause() instanceof OutOfMemoryError) {
                    showOomRecoveryMessage(sessionDir);
                } else {
                    // Other errors - show generic message with session path
                    showErrorWithSessionRecovery(sessionDir, e.getMessage());
                }
            } finally {
                // Hiding the dialog ends the modal setVisible(true) call below and lets the
                // calling method return. Each path through the worker reaches this block.
                SwingUtilities.invokeLater(() -> {
                    if (progressDialog.isVisible()) {
                        progressDialog.setVisible(false);
                        progressDialog.dispose();
                    }
                });
            }
        }, "Sequence-Diagram-Generation-Worker");

        // A daemon thread, so a stuck worker does not keep the JVM alive.
        workerThread.setDaemon(true);
        workerThread.start();
        // Modal, so this call blocks until the worker hides the dialog. Events keep being
        // dispatched meanwhile, so the worker's invokeAndWait calls can still run.
        progressDialog.setVisible(true);

        return createdDiagrams;
    }

    /**
     * Shows OOM recovery message with session directory path.
     */
    private void showOomRecoveryMessage(Path sessionDir) {
        // With no session directory, an empty path is shown.
        String sessionPath = sessionDir != null ? sessionDir.toAbsolutePath().toString() : "";
        String message = Messages.getString("reverse.error.oom.message", sessionPath);
        SwingUtilities.invokeLater(() -> {
            JOptionPane.showMessageDialog(null, message,
                Messages.getString("reverse.error.oom.title"), JOptionPane.ERROR_MESSAGE);
        });
    }

    /**
     * Shows error message with session directory path for recovery.
     */
    private void showErrorWithSessionRecovery(Path sessionDir, String errorDetail) {
        String sessionPath = sessionDir != null ? sessionDir.toAbsolutePath().toString() : "";
        String message = Messages.getString("reverse.error.with.session.message", errorDetail, sessionPath);
        SwingUtilities.invokeLater(() -> {
            JOptionPane.showMessageDialog(null, message,
                Messages.getString("dialog.error.title"), JOptionPane.ERROR_MESSAGE);
        });
    }

    // Progress range used while generating diagrams
    private int getDiagramGenerationStart() { return 0; }
    /**
     * Diagram generation fills 0..90 of the bar; updating the view starts at 90.
     */
    private int getDiagramGenerationSpan() { return 90; }
    private int getUpdateViewStart() { return 90; }

    /**
     * Processes a single JSON response to create and add sequence diagrams to the Dalvavo model.
     *
     * @param helper    The Dalvavo API helper instance.
     * @param jsonResponse The parsed JSON object from the AI.
     * @param createdDiagrams A list to which created diagrams will be added.
     */
    private void processSingleJsonForSequenceDiagram(DalvavoApiHelper helper, JsonObject jsonResponse, List<IDiagram> createdDiagrams) {
        try {
            // Model edits run on the event dispatch thread and block this worker until done, so
            // files are applied one at a time in list order.
            SwingUtilities.invokeAndWait(() -> {
                try {
                    LOGGER.debug("Processing JSON response for sequence diagram creation");
                    long startTime = System.currentTimeMillis();

                    ToolExecutor toolExecutor = new ToolExecutor();
                    ToolSequenceExecutor sequenceExecutor = new ToolSequenceExecutor(toolExecutor);
                    JsonObject result = executeTools(sequenceExecutor, jsonResponse);

                    if (result != null) {
                        Collection<IDiagram> generated = collectElements(result, helper, IDiagram.class);
                        if (!generated.isEmpty()) {
                            createdDiagrams.addAll(generated);
                            LOGGER.info("Successfully generated {} diagram(s) from JSON", generated.size());
                        }
                    }

                    long endTime = System.currentTimeMillis();
                    LOGGER.debug("Sequence diagram processing completed in {} ms", (endTime - startTime));

                } catch (Exception e) {
                    LOGGER.error("Failed to process JSON response for sequence diagram creation", e);
                }
            });
        } catch (Exception e) {
            // An Error thrown on the event dispatch thread, such as OutOfMemoryError, is handed
            // on to the worker, which aborts the transaction and shows the recovery message.
            if (e.getCause() instanceof Error error) {
                throw error;
            }
            LOGGER.error("Unexpected error processing JSON response for sequence diagram creation", e);
        }
    }

    /**
     * Public API for processing JSON files for sequence diagram import.
     * Runs in its own transaction, which is aborted if processing does not complete.
     * OOM handling is done by the caller.
     *
     * @param jsonFiles The list of JSON files to process.
     * @param helper    The Dalvavo API helper.
     * @param progressDialog The progress dialog for UI updates.
     * @param outputDiagrams The list to which generated diagrams will be added.
     */
    public void processSequenceDiagramJsonFilesForImport(List<Path> jsonFiles, DalvavoApiHelper helper,
                                                         JDialog progressDialog, List<IDiagram> outputDiagrams) {
        // Start transaction
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    TransactionManager.beginTransaction();
                } catch (Exception e) {
                    LOGGER.error("Failed to begin transaction", e);
                    throw new RuntimeException("Transaction start failed", e);
                }
            });
        } catch (Exception e) {
            LOGGER.error("Failed to begin transaction for import", e);
            // If the transaction cannot start, no file is processed and outputDiagrams is left
            // unchanged.
            return;
        }

        // Only set once the loop has finished without throwing. Any Throwable, including an Error,
        // leaves it false and the transaction is aborted.
        boolean completed = false;
        try {
            // With an empty list the loop never runs, so there is no division by zero, and an
            // empty transaction is committed.
            int totalFiles = jsonFiles.size();
            int processedCount = 0;

            for (Path jsonFile : jsonFiles) {
                processedCount++;
                int progressValue = getDiagramGenerationStart() +
                    (int)((double)processedCount / totalFiles * getDiagramGenerationSpan());
                updateProgressInEDT(progressDialog,
                    progressValue,
                    Messages.getString("sequence.reverse.progress.generating.diagrams.with.count",
                        processedCount, totalFiles));

                OomSimulator.simulateIfNeeded(processedCount);

                JsonObject jsonResponse = JsonSession.loadJson(jsonFile);
                if (jsonResponse == null) {
                    LOGGER.warn("Skipping invalid JSON file: {}", jsonFile);
                    continue;
                }

                processSingleJsonForSequenceDiagram(helper, jsonResponse, outputDiagrams);
            }

            completed = true;

        } finally {
            // Commit or abort transaction
            try {
                if (completed) {
                    SwingUtilities.invokeAndWait(() -> {
                        if (TransactionManager.isInTransaction()) {
                            TransactionManager.endTransaction();
                        }
                    });
                } else {
                    // Clear partial results and abort transaction
                    outputDiagrams.clear();
                    SwingUtilities.invokeAndWait(() -> {
                        try {
                            if (TransactionManager.isInTransaction()) {
                                TransactionManager.abortTransaction();
                                LOGGER.info("Transaction aborted due to error (OOM or other)");
                            }
                        } catch (Exception ex) {
                            LOGGER.error("Error aborting transaction", ex);
                        }
                    });
                }
            } catch (Exception e) {
                LOGGER.error("Error during transaction commit/abort", e);
                // A failed commit is a failed import, so the caller shows an error and no diagrams.
                if (completed) {
                    throw new IllegalStateException("Transaction commit failed", e);
                }
            }
        }
    }

    private JDialog createProgressDialog() {
        // Modal, with no owner frame, centred on the screen.
        JDialog progressDialog = new JDialog((Frame) null, Messages.getString("sequence.reverse.dialog.diagram.generation"), true);
        JProgressBar progressBar = new JProgressBar(0, 100);
        progressBar.setStringPainted(true);
        progressBar.setString(Messages.getString("sequence.reverse.progress.preparing.diagram.generation"));
        progressDialog.setContentPane(progressBar);
        progressDialog.setPreferredSize(new Dimension(350, 70));
        progressDialog.pack();
        progressDialog.setLocationRelativeTo(null);
        // The user cannot close the dialog; only the generation worker hides it.
        progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        return progressDialog;
    }

    /**
     * Extract phase-specific parameters following a progress marker
     */
    private List<Integer> extractParameters(List<Integer> chunks, int startIndex) {
        List<Integer> params = new ArrayList<>();
        // Collects the non-negative values after the marker, stopping at the next negative value,
        // which is the next marker, or at the end of the list.
        for (int i = startIndex + 1; i < chunks.size() && chunks.get(i) >= 0; i++) {
            params.add(chunks.get(i));
        }
        return params;
    }

    /**
     * Update progress bar with calculated progress and status
     */
    private void updateProgressBar(int progress, ProgressPhase phase, List<Integer> params) {
        progressBar.setValue(progress);
        progressBar.setString(phase.getProgressStatus(params.stream().mapToInt(Integer::intValue).toArray()));
    }

    /**
     * Find ProgressPhase by its marker value
     *
     * @param marker The progress marker to find
     * @return The corresponding ProgressPhase, or null if not found
     */
    private ProgressPhase getPhaseByMarker(int marker) {
        for (ProgressPhase phase : ProgressPhase.values()) {
            if (phase.marker == marker) {
                return phase;
            }
        }
        return null;
    }

    /**
     * Calculate progress within the specific phase range based on phase-specific parameters.
     *
     * @param phase Current progress phase
     * @param params Phase-specific parameters (varies by phase type)
     * @return Calculated progress percentage within the phase range
     */
    private int calculateProgress(ProgressPhase phase, List<Integer> params) {
        int[] paramArray = params.stream().mapToInt(Integer::intValue).toArray();

        // === Supporting Phases ===
        if (phase == ProgressPhase.DISCOVERY_ENTRY_METHODS) {
            // Discovery only reports its start, 0, whatever its parameter.
            return phase.start;
        }

        // === Core Execution Phase ===
        if (phase == ProgressPhase.AI_ANALYSIS && paramArray.length >= 2) {
            int current = paramArray[0];
            int total = paramArray[1];

            // Guards against division by zero when there are no tasks.
            if (total == 0) {
                return phase.start;
            }

            // Linear progress within the phase range
            return phase.start + (int)(phase.span * ((double)current / total));
        }

        // === Default: Return phase start ===
        return phase.start;
    }

    /**
     * Check if processing should continue
     *
     * @param callback Progress callback to check for cancellation
     * @return true if processing should continue, false otherwise
     */
    private boolean shouldContinueProcessing(ProgressCallback callback) {
        // Checks both this class's own flag and the callback, because either can signal
        // cancellation.
        return !cancelled.get() && !callback.isTaskCancelled();
    }

    // endregion
}
