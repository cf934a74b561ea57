package dalvavo.action;

import dalvavo.ai.ToolExecutor;
import dalvavo.ai.ToolSequenceExecutor;
import dalvavo.ai.batch.AdaptiveBatchProcessor;
import dalvavo.ai.batch.FileStatusManager;
import dalvavo.ai.batch.ResourceCleanupManager;
import dalvavo.util.DalvavoApiHelper;
import dalvavo.util.JsonSession;
import dalvavo.util.Messages;
import dalvavo.util.OomSimulator;
import dalvavo.util.SourceCodeReader;

import com.change_vision.jude.api.inf.editor.TransactionManager;
import com.change_vision.jude.api.inf.exception.InvalidEditingException;
import com.change_vision.jude.api.inf.exception.InvalidUsingException;
import com.change_vision.jude.api.inf.model.IClass;
import com.change_vision.jude.api.inf.model.IDiagram;
import com.change_vision.jude.api.inf.model.IElement;
import com.change_vision.jude.api.inf.model.IPackage;
import com.google.gson.JsonObject;

import java.awt.Dimension;
import java.awt.Frame;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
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
 * Reverses source code to class diagrams with simplified cancellation handling.
 * Extends ProgressableReverser template class to simplify implementation.
 */
@SuppressWarnings("restriction")
public class ClassDiagramReverser extends ProgressableReverser {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClassDiagramReverser.class);
    private static final JsonObject POISON_PILL = new JsonObject(); // Signal to consumer to stop

    private boolean isAutoCreateClassDiagram = true;
    private boolean isDetail = true;

    private AdaptiveBatchProcessor batchProcessor;
    private FileStatusManager fileStatusManager;

    private enum ProgressPhase {
        /** Phase marker: AI analysis (-100), progress: 0-100% */
        AI_ANALYSIS(-100, 0, 100, "AI Code Analysis & JSON Generation") {
            @Override
            protected String getProgressStatus(int... numbers) {
                // Three counts arrive as processed, skipped and total. The unprocessed count is
                // derived from them: 10 total, 3 processed and 1 skipped gives 6 unprocessed.
                if (numbers.length >= 3) {
                    int processed = numbers[0];
                    int skipped = numbers[1];
                    int total = numbers[2];
                    int unprocessed = total - processed - skipped;
                    return Messages.getString("class.reverse.progress.format", processed, skipped, unprocessed);
                }
                return Messages.getString("class.reverse.progress.analyzing");
            }
        };

        private final int marker;
        private final int start;
        private final int span;
        private final String description;

        ProgressPhase(int marker, int start, int span, String description) {
            this.marker = marker;
            this.start = start;
            this.span = span;
            this.description = description;
        }

        protected abstract String getProgressStatus(int... numbers);
    }

    // Simplified control flags
    private final BlockingQueue<JsonObject> jsonQueue = new LinkedBlockingQueue<>();
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    private final AtomicBoolean processingCompleted = new AtomicBoolean(false);
    /**
     * This field is not final because a CountDownLatch cannot be reset. initializeProcessingState
     * gives each run a fresh one.
     */
    private CountDownLatch producerCompleted = new CountDownLatch(1);
    private final AtomicInteger producedCount = new AtomicInteger(0);
    private final AtomicInteger consumedCount = new AtomicInteger(0);

    private final ResourceCleanupManager resourceCleanup = new ResourceCleanupManager();

    // Progress tracking for throttling
    private volatile FileStatusManager.FileCounts lastProgressCounts;

    public ClassDiagramReverser(boolean isAutoCreateClassDiagram, boolean isDetail) {
        this.isAutoCreateClassDiagram = isAutoCreateClassDiagram;
        this.isDetail = isDetail;
        this.batchProcessor = new AdaptiveBatchProcessor(jsonQueue);
    }

    // ===== ProgressableReverser Abstract Method Implementations =====

    @Override
    protected Path doGenerateInBackground(Path codePath, boolean recursively, DalvavoApiHelper helper,
            ProgressCallback progressCallback) throws Exception {

        LOGGER.info("Starting class diagram generation for directory: {}", codePath);

        // Initialize processing state
        initializeProcessingState();

        // Initialize file status manager
        Map<Path, SourceCodeReader.FileStatus> initialFiles = SourceCodeReader.getAllCodeFiles(codePath, recursively)
            .stream()
            .collect(Collectors.toMap(file -> file, file -> SourceCodeReader.FileStatus.UNPROCESSED));

        this.fileStatusManager = new FileStatusManager(initialFiles);

        final int totalFiles = initialFiles.size();
        if (totalFiles == 0) {
            LOGGER.warn("No code files found in directory: {}", codePath);
            // This return comes before the try block, so resourceCleanup is not run for an empty
            // directory.
            return null;
        }

        LOGGER.info("Found {} code files to process", totalFiles);

        // Start progress synchronization once the file status manager of this run exists
        scheduleProgressSync();

        try {
            // Create temporary directory session
            final Path sessionDir = JsonSession.createSession();
            // A missing session directory ends the run before the producer thread is started.
            if (sessionDir == null) {
                LOGGER.error("Failed to create unprocessed JSON session directory");
                throw new IllegalStateException("Failed to create unprocessed JSON session directory");
            }

            // Start LLM producer thread
            Thread producerThread = startProducerThread(codePath, recursively, progressCallback, totalFiles);

            // Main thread queue consumer - write JSON to the temporary directory
            writeJsonResponsesToSession(sessionDir, progressCallback, totalFiles);

            // Wait for producer completion
            waitForProducerThread(producerThread);

            LOGGER.info("LLM producer finished. JSON files written to {}", sessionDir);
            progressCallback.reportProgress(ProgressPhase.AI_ANALYSIS.marker);

            // Check cancellation state
            if (cancelled.get() || progressCallback.isTaskCancelled()) {
                LOGGER.info("Task was cancelled, aborting diagram generation");
                // Returning null makes onGenerationSuccess do nothing, so no model or diagram is
                // created after a cancel.
                return null;
            }

            validateFinalState();
            return sessionDir; // Return the session directory on success

        } catch (Exception e) {
            LOGGER.error("Error occurred during class diagram generation", e);
            throw e; // Rethrow to be handled by the template method
        } finally {
            // Cleanup runs on success, cancellation and failure alike, and ends the progress
            // synchronization thread.
            processingCompleted.set(true);
            resourceCleanup.cleanup();
            LOGGER.info("Class diagram generation process finished, resources cleaned up");
        }
    }

    @Override
    protected void onGenerationSuccess(Path sessionDir, DalvavoApiHelper helper) {
        // A null directory comes from an empty source tree or a cancelled run.
        if (sessionDir == null) {
            return; // Nothing to do
        }
        LOGGER.info("Starting UML model creation from JSON files in {}", sessionDir);
        AtomicBoolean failed = new AtomicBoolean(false);
        Collection<IDiagram> createdDiagrams = createUmlModelAndDiagramsFromSession(helper, sessionDir, isDetail, failed);

        // When OOM or another error occurred, its message was already shown.
        // Exit early without opening diagrams or showing success message.
        if (failed.get()) {
            return;
        }

        openCreatedDiagrams(createdDiagrams, helper);
        showCompletionMessage(createdDiagrams);
    }

    @Override
    protected void onCancellationRequested() {
        // compareAndSet makes the cancellation steps run at most once, however many times
        // cancellation is requested.
        if (cancelled.compareAndSet(false, true)) {
            LOGGER.info("Starting cancellation process...");

            // 1. Stop the batch processor immediately to stop LLM calls
            if (batchProcessor != null) {
                batchProcessor.cancel();
            }

            // 2. Clear the queue and add poison pill to unblock consumer if waiting on queue.poll
            jsonQueue.clear();
            jsonQueue.offer(POISON_PILL);

            // 3. Interrupt the current thread
            Thread.currentThread().interrupt();

            // 4. Immediately trigger resource cleanup
            try {
                resourceCleanup.cleanup();
            } catch (Exception e) {
                LOGGER.error("Error during resource cleanup", e);
            }

            LOGGER.info("Cancellation complete - all resources immediately cleaned up");
        }
    }

    @Override
    protected void onProgressUpdate(List<Integer> chunks) {
        if (chunks == null || chunks.isEmpty()) {
            return;
        }

        // Extract the most recent complete progress update
        ProgressUpdate lastUpdate = extractLastCompleteUpdate(chunks);
        if (lastUpdate == null) {
            return;
        }

        // Calculate progress value based on current phase and parameters
        int progressValue = calculateProgress(lastUpdate.phase, lastUpdate.params);
        String statusMessage = lastUpdate.phase.getProgressStatus(lastUpdate.params);

        // Send progress update to EDT
        updateProgressBarInEDT(progressBar, progressValue, statusMessage);

        // Clear processed chunks and maintain last update for throttling logic
        chunks.clear();
        // The newest marker and its counts are written back into the list, so it holds exactly one
        // complete update.
        chunks.add(lastUpdate.phase.marker); // Keep the phase marker
        for (int param : lastUpdate.params) {
            chunks.add(param); // Keep the parameters
        }
    }

    // ===== UML Model and Diagram Creation Methods (Two-phase processing instance method) =====

    /**
     * Creates the UML model and diagrams from the session's JSON files.
     * This method blocks and shows a progress bar until UML model creation is complete.
     */
    private Collection<IDiagram> createUmlModelAndDiagramsFromSession(
            DalvavoApiHelper helper, Path sessionDir, boolean isDetail, AtomicBoolean failed) {
        List<Path> jsonFiles = JsonSession.listJsonFiles(sessionDir);
        LOGGER.info("Starting UML model creation from {} JSON files in {}", jsonFiles.size(), sessionDir);

        if (jsonFiles.isEmpty()) {
            LOGGER.warn("No JSON files to process in session");
            return Collections.emptyList();
        }

        // Create progress dialog
        JDialog progressDialog = createProgressDialog();

        // Shared storage space (thread-safe)
        List<IDiagram> createdDiagrams = Collections.synchronizedList(new ArrayList<>());

        // Model creation thread - includes data collection and commit
        Thread modelCreationThread = new Thread(
            () -> {
                try {
                    // Start transaction on EDT
                    LOGGER.debug("Beginning transaction for UML model creation and diagram generation");
                    // The transaction is begun, used and ended on the EDT. This thread only drives
                    // the steps and updates the progress.
                    SwingUtilities.invokeAndWait(() -> {
                        try {
                            TransactionManager.beginTransaction();
                            LOGGER.debug("Transaction started for UML model creation and diagram generation");
                        } catch (Exception e) {
                            LOGGER.error("Failed to begin transaction", e);
                            throw new RuntimeException("Transaction start failed", e);
                        }
                    });

                    // Phase 1: UML model creation (global progress 0-30%, or 0-90% without diagram generation)
                    updateProgressInEDT(
                        progressDialog, getUmlModelCreationStart(),
                        Messages.getString("class.reverse.progress.creating.uml.model"));
                    // A returned empty set skips phase 2 even when automatic diagram creation is
                    // on.
                    Set<IPackage> modifiedPackages =
                            processJsonFilesFromSession(helper, sessionDir, jsonFiles, progressDialog);

                    // Phase 2: Diagram creation (global progress 30-90%)
                    if (isAutoCreateClassDiagram && !modifiedPackages.isEmpty()) {
                        updateProgressInEDT(
                            progressDialog, getDiagramGenerationStart(),
                            Messages.getString("class.reverse.progress.generating.diagrams"));
                        createDiagramsForPackages(
                            helper, modifiedPackages, isDetail, createdDiagrams,
                            progressDialog);
                    } else {
                        LOGGER.info(
                            "Diagram generation skipped as per configuration or no affected packages");
                    }

                    // Update progress - finalization (90-100%)
                    updateProgressInEDT(
                        progressDialog, getUpdateViewStart(),
                        Messages.getString("class.reverse.progress.update.view"));

                    // Commit transaction on EDT
                    SwingUtilities.invokeAndWait(() -> {
                        try {
                            if (TransactionManager.isInTransaction()) {
                                TransactionManager.endTransaction();
                                LOGGER.info("Transaction committed successfully, created {} diagrams", createdDiagrams.size());
                            }
                        } catch (Exception e) {
                            LOGGER.error("Error during transaction commit", e);
                            throw new RuntimeException("Transaction commit failed", e);
                        }
                    });

                    // On success, delete the session directory
                    JsonSession.deleteSessionDirectory(sessionDir);

                } catch (OutOfMemoryError e) {
                    LOGGER.error("Out of Memory during model generation", e);
                    failed.set(true);
                    // The transaction is aborted before the message is shown, so model changes
                    // from the failed run are not committed.
                    abortTransaction();
                    showOomRecoveryMessage(sessionDir);
                    // Do not delete sessionDir so users can recover
                } catch (Throwable e) {
                    LOGGER.error("Error during UML model creation and diagram generation process", e);
                    abortTransaction();
                    // The flag stops the caller from opening the rolled-back diagrams and
                    // reporting success, whatever the error.
                    failed.set(true);
                    // An error thrown inside invokeAndWait reaches this thread wrapped, so the
                    // cause is checked to route an OutOfMemoryError to the OOM message as well.
                    Throwable cause = e.getCause();
                    if (cause instanceof OutOfMemoryError) {
                        showOomRecoveryMessage(sessionDir);
                    } else {
                        // Show generic error but also mention the session directory for recovery
                        showErrorWithSessionRecovery(sessionDir, e.getMessage());
                    }
                    // Do not delete sessionDir so users can recover
                } finally {
                    // Close dialog on EDT
                    SwingUtilities.invokeLater(() -> {
                        if (progressDialog.isVisible()) {
                            progressDialog.setVisible(false);
                            progressDialog.dispose();
                        }
                    });
                }
            },
            "UML-Model-Diagram-Generation-Worker");

        // As a daemon, the worker does not keep the JVM alive on exit.
        modelCreationThread.setDaemon(true);
        modelCreationThread.start();

        // Block main thread with blocking dialog
        progressDialog.setVisible(true);

        // Return created diagrams
        return createdDiagrams;
    }

    private void showOomRecoveryMessage(Path sessionDir) {
        String sessionDirPath = (null != sessionDir) ? sessionDir.toAbsolutePath().toString() : "";

        String message = Messages.getString("reverse.error.oom.message", sessionDirPath);
        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null,
            message,
            Messages.getString("reverse.error.oom.title"), JOptionPane.ERROR_MESSAGE));
    }

    /**
     * Shows a generic error message while also mentioning the session directory for recovery.
     * This is used when a non-OOM error occurs to ensure that users are aware of their session data.
     */
    private void showErrorWithSessionRecovery(Path sessionDir, String originalMessage) {
        String sessionDirPath = (null != sessionDir) ? sessionDir.toAbsolutePath().toString() : "";

        String message = Messages.getString("reverse.error.with.session.message", originalMessage, sessionDirPath);
        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null,
            message,
            Messages.getString("dialog.error.title"), JOptionPane.ERROR_MESSAGE)
        );
    }

    // Progress range calculation helper methods
    private int getUmlModelCreationStart() {
        return 0;
    }
    /**
     * This value is only used for phase 2, which runs only when isAutoCreateClassDiagram is true.
     */
    private int getDiagramGenerationStart() {
        return isAutoCreateClassDiagram ? 30 : 100;
    }
    private int getUpdateViewStart() {
        return 90;
    }
    private int getUmlModelCreationSpan() {
        return isAutoCreateClassDiagram ? 30 : 90;
    }
    private int getDiagramGenerationSpan() {
        return isAutoCreateClassDiagram ? 60 : 0;
    }

    /**
     * Phase 1: Execute the tool calls from JSON files.
     * @return A set of all IPackages affected by the imports.
     */
    private Set<IPackage> processJsonFilesFromSession(
            DalvavoApiHelper helper, Path sessionDir, List<Path> jsonFiles, JDialog progressDialog) {
        LOGGER.info("Starting UML model creation from {} JSON files", jsonFiles.size());
        // A set is used so each package gets one diagram, however many classes in it were created.
        Set<IPackage> affectedPackages = Collections.synchronizedSet(new HashSet<>());

        int totalFiles = jsonFiles.size();
        int processedCount = 0;

        for (Path jsonFile : jsonFiles) {
            processedCount++;

            // Update progress
            int globalProgress = getUmlModelCreationStart() + (int) (((double) processedCount / totalFiles) * getUmlModelCreationSpan());
            updateProgressInEDT(
                progressDialog, globalProgress,
                Messages.getString("class.reverse.progress.creating.uml.model.with.count",
                        processedCount, totalFiles));

            LOGGER.debug("Processing JSON file {} of {}: {}", processedCount, totalFiles, jsonFile.getFileName());

            // Simulate OOM if enabled
            OomSimulator.simulateIfNeeded(processedCount);

            JsonObject jsonResponse = JsonSession.loadJson(jsonFile);
            // An unreadable or empty file is skipped, but it still counts toward the progress
            // shown.
            if (jsonResponse == null) {
                LOGGER.warn("Skipping invalid or empty JSON file: {}", jsonFile);
                continue;
            }

            processSingleJsonForUmlModel(helper, jsonResponse, affectedPackages);
        }

        LOGGER.info("UML model creation complete. Processed {} JSON files, affected {} packages", processedCount, affectedPackages.size());
        return affectedPackages;
    }

    /**
     * Processes a single JSON response on the EDT to create a UML model.
     */
    private void processSingleJsonForUmlModel(DalvavoApiHelper helper, JsonObject jsonResponse, Set<IPackage> affectedPackages) {
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    LOGGER.debug("Processing JSON response for UML model creation");
                    long startTime = System.currentTimeMillis();
                    ToolExecutor toolExecutor = new ToolExecutor();
                    ToolSequenceExecutor sequenceExecutor = new ToolSequenceExecutor(toolExecutor);
                    JsonObject result = executeTools(sequenceExecutor, jsonResponse);
                    if (result != null) {
                        collectAffectedPackagesFromResult(result, helper, affectedPackages);
                    }
                    long endTime = System.currentTimeMillis();
                    LOGGER.debug("JSON processing completed in {} ms", endTime - startTime);
                } catch (Exception e) {
                    // A failure in one JSON response is logged and the loop goes on to the next
                    // file, so one bad response does not stop the import.
                    LOGGER.error("Failed to process JSON response for UML model creation", e);
                }
            });
        } catch (Exception e) {
            // An Error thrown on the EDT, such as OutOfMemoryError, is handed on to the worker,
            // which aborts the transaction and shows the recovery message.
            if (e.getCause() instanceof Error error) {
                throw error;
            }
            LOGGER.error("Unexpected error processing JSON response for UML model creation", e);
        }
    }

    /**
     * Collects all packages affected by IClass creation operations.
     */
    private void collectAffectedPackagesFromResult(JsonObject result, DalvavoApiHelper helper, Set<IPackage> affectedPackages) {
        try {
            Collection<IClass> createdClasses = collectElements(result, helper, IClass.class);
            for (IClass cls : createdClasses) {
                IPackage pkg = getParentPackage(cls);
                if (pkg != null) {
                    affectedPackages.add(pkg);
                }
            }
            LOGGER.debug("Collected {} affected packages from model creation", affectedPackages.size());
        } catch (Exception e) {
            LOGGER.error("Error collecting affected packages", e);
        }
    }

    /**
     * Phase 2: Create diagrams for all collected packages with progress updates.
     */
    private void createDiagramsForPackages(
            DalvavoApiHelper helper, Set<IPackage> affectedPackages, boolean isDetail,
            List<IDiagram> createdDiagrams, JDialog progressDialog) {
        LOGGER.info("Creating diagrams for {} affected packages", affectedPackages.size());

        int totalPackages = affectedPackages.size();
        int processedPackages = 0;

        for (IPackage pkg : affectedPackages) {
            processedPackages++;

            // Update progress
            int globalProgress = getDiagramGenerationStart() + (int) (((double) processedPackages / totalPackages) * getDiagramGenerationSpan());
            updateProgressInEDT(
                progressDialog, globalProgress,
                Messages.getString("class.reverse.progress.generating.diagrams.with.count",
                        processedPackages, totalPackages));

            createSingleDiagram(helper, pkg, isDetail, createdDiagrams);
        }
        LOGGER.info("Class diagram generation complete. Created {} diagrams", createdDiagrams.size());
    }

    /**
     * Creates a single class diagram on the EDT.
     */
    private void createSingleDiagram(DalvavoApiHelper helper, IPackage pkg, boolean isDetail, List<IDiagram> createdDiagrams) {
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    LOGGER.debug("Starting diagram creation for package: {}", pkg.getName());
                    long startTime = System.currentTimeMillis();
                    IDiagram diagram = helper.autoCreateClassDiagram(pkg, isDetail, false);
                    long endTime = System.currentTimeMillis();
                    LOGGER.debug("Diagram creation completed for package {} in {} ms", pkg.getName(), endTime - startTime);

                    if (diagram != null) {
                        createdDiagrams.add(diagram);
                        LOGGER.info("Successfully created diagram for package: {} (took {} ms)", pkg.getName(), endTime - startTime);
                    }
                } catch (InvalidUsingException | InvalidEditingException e) {
                    // A package whose diagram cannot be created is logged and left out of
                    // createdDiagrams. The other packages are still processed.
                    LOGGER.warn("Failed to create diagram for package: {}", pkg.getName(), e);
                }
            });
        } catch (Exception e) {
            LOGGER.error("Unexpected error creating diagram for package: {}", pkg.getName(), e);
        }
    }

    // ===== Import Reversing Functionality =====

    /**
     * Processes class diagram JSON files for import with exception handling and transaction management.
     * This method manages its own transaction.
     *
     * @param jsonFiles the list of JSON file paths to process
     * @param helper the API helper instance
     * @param progressDialog the progress dialog for UI updates
     * @param createdDiagrams the list to collect created diagrams
     */
    public void processClassDiagramJsonFilesForImport(
            List<Path> jsonFiles,
            DalvavoApiHelper helper,
            JDialog progressDialog,
            List<IDiagram> createdDiagrams) {

        // Start transaction on EDT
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
            // If the transaction cannot begin, the method returns before any file is read, and
            // createdDiagrams is left untouched.
            return;
        }

        // committed becomes true only when both phases finish without throwing. Any exception
        // leads to an abort and empties createdDiagrams.
        boolean committed = false;
        try {
            Set<IPackage> affectedPackages = Collections.synchronizedSet(new HashSet<>());

            int totalFiles = jsonFiles.size();
            int processedCount = 0;

            // Phase 1: UML model creation
            for (Path jsonFile : jsonFiles) {
                processedCount++;
                // An empty jsonFiles never enters the loop, so totalFiles of zero is never divided
                // by.
                int globalProgress = getUmlModelCreationStart() + (int) (((double) processedCount / totalFiles) * getUmlModelCreationSpan());
                updateProgressInEDT(
                    progressDialog, globalProgress,
                    Messages.getString("class.reverse.progress.creating.uml.model.with.count",
                            processedCount, totalFiles));

                OomSimulator.simulateIfNeeded(processedCount);

                JsonObject jsonResponse = JsonSession.loadJson(jsonFile);
                if (jsonResponse == null) {
                    LOGGER.warn("Skipping invalid or empty JSON file: {}", jsonFile);
                    continue;
                }

                processSingleJsonForUmlModel(helper, jsonResponse, affectedPackages);
            }

            // Phase 2: Diagram creation
            if (isAutoCreateClassDiagram && !affectedPackages.isEmpty()) {
                createDiagramsForPackages(
                    helper, affectedPackages, isDetail, createdDiagrams,
                    progressDialog);
            }

            committed = true;

        } finally {
            try {
                if (committed) {
                    // Commit transaction on EDT
                    SwingUtilities.invokeAndWait(() -> {
                        if (TransactionManager.isInTransaction()) {
                            TransactionManager.endTransaction();
                        }
                    });
                } else {
                    // Clear diagrams on failure
                    createdDiagrams.clear();
                    // Abort transaction on EDT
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
                if (committed) {
                    throw new IllegalStateException("Transaction commit failed", e);
                }
            }
        }
    }

    // ===== Helper Methods =====

    private JDialog createProgressDialog() {
        JDialog progressDialog = new JDialog((Frame) null,
                Messages.getString("class.reverse.dialog.uml.model.and.diagram.generation"), true);
        JProgressBar progressBar = new JProgressBar(0, 100);
        progressBar.setStringPainted(true);
        progressBar.setString(Messages.getString("class.reverse.progress.preparing.uml.model.creation"));
        progressDialog.setContentPane(progressBar);
        progressDialog.setPreferredSize(new Dimension(350, 70));
        progressDialog.pack();
        progressDialog.setLocationRelativeTo(null);
        // The user cannot close the dialog by hand. Only the worker closes it, when model and
        // diagram creation end.
        progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        return progressDialog;
    }

    /**
     * Initialize processing state for a new generation run
     */
    private void initializeProcessingState() {
        cancelled.set(false);
        processingCompleted.set(false);
        producedCount.set(0);
        consumedCount.set(0);
        // The queue is emptied so a pill or response left over from an earlier run cannot end or
        // feed this one.
        jsonQueue.clear();
        // A new latch is created so shouldExitProcessing does not see the zero count left by a
        // previous run.
        producerCompleted = new CountDownLatch(1);

        // Register batch processor cleanup if it exists
        if (batchProcessor != null) {
            // The cleanup action is registered again on every run. It only cancels the processor
            // while that processor reports active processing.
            resourceCleanup.registerResource(() -> {
                if (batchProcessor.isProcessingActive()) {
                    batchProcessor.cancel();
                    LOGGER.info("Batch processor cleanup registered");
                }
            });
        }
    }

    /**
     * Start producer thread for LLM processing
     */
    private Thread startProducerThread(Path codePath, boolean recursively, ProgressCallback progressCallback, int totalFiles) {
        Thread producerThread = new Thread(() -> {
            try {
                processLLMAnalysisWithAdaptiveProcessor(codePath, recursively, progressCallback, totalFiles);
            } catch (Exception e) {
                LOGGER.error("Error during adaptive batch processing", e);
            } finally {
                // The latch is counted down before the pill is offered. Either signal ends the
                // consumer: the pill, or the latch at zero together with an empty queue.
                producerCompleted.countDown();

                // Don't add poison pill if cancelled - cancellation handler already did it
                if (!cancelled.get() && !progressCallback.isTaskCancelled()) {
                    // Natural completion - add poison pill
                    jsonQueue.offer(POISON_PILL);
                }

                LOGGER.debug("LLM producer thread completed. Produced: {}", producedCount.get());
            }
        }, "LLM-Producer");

        producerThread.start();
        LOGGER.debug("Started LLM producer thread");
        return producerThread;
    }

    /**
     * Writes JSON responses from queue to session directory.
     */
    private void writeJsonResponsesToSession(Path sessionDir, ProgressCallback progressCallback, int totalFiles) throws IOException {
        LOGGER.info("Starting JSON collection phase, writing to {}", sessionDir);
        int collectedCount = 0;

        try {
            while (shouldContinueProcessing(progressCallback)) {
                // The poll is bounded to one second so the loop re-checks cancellation and the
                // producer latch even when nothing arrives.
                JsonObject jsonResponse = jsonQueue.poll(1000, TimeUnit.MILLISECONDS);

                // The pill is matched by reference, not by equals, so only this shared instance
                // ends the loop. An empty JsonObject coming from the producer is still written to
                // the session as an ordinary response.
                if (jsonResponse == POISON_PILL) {
                    LOGGER.info("Received completion signal. All JSON responses collected.");
                    break;
                }

                if (jsonResponse != null) {
                    // Files are numbered from 1 in the order they are taken from the queue, not in
                    // source-file order.
                    Path writtenFile = JsonSession.writeJson(sessionDir, collectedCount + 1, jsonResponse);
                    if (writtenFile == null) {
                        // If a write fails, the run fails, and the files written so far stay in
                        // the session directory.
                        LOGGER.error("Failed to write JSON to session directory {}. Aborting collection to preserve session data.", sessionDir);
                        throw new IOException("Failed to write JSON to session directory " + sessionDir);
                    }
                    collectedCount++;
                    syncFileStatusRealtime();
                    updateProgressImmediately(fileStatusManager.getFileCounts());
                }

                if (shouldExitProcessing()) {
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

    private void processLLMAnalysisWithAdaptiveProcessor(Path codePath, boolean recursively,
                                                         ProgressCallback progressCallback, int totalFiles) {
        LOGGER.info("Starting adaptive batch processing for {} files", totalFiles);
        progressCallback.reportProgress(ProgressPhase.AI_ANALYSIS.marker, 0, 0, totalFiles);

        try {
            // Pass cancelled flag check to the batch processor
            ProgressCallback wrappedCallback = new ProgressCallback() {
                @Override
                public void reportProgress(int marker, int... params) {
                    if (!cancelled.get() && !progressCallback.isTaskCancelled()) {
                        progressCallback.reportProgress(marker, params);
                    } else {
                        LOGGER.debug("Cancellation signal detected, stopping progress report");
                    }
                }

                @Override
                public boolean isTaskCancelled() {
                    return cancelled.get() || progressCallback.isTaskCancelled();
                }
            };

            // Process files with adaptive batch processor
            batchProcessor.processFiles(codePath, recursively, wrappedCallback);

            // The final status copy is skipped after cancellation, so the counts stay as they were
            // when cancel was requested.
            if (!cancelled.get() && !progressCallback.isTaskCancelled()) {
                syncFileStatusFromProcessor();
            }

            // Mark processing as completed
            processingCompleted.set(true);
            LOGGER.info("Adaptive batch processing completed successfully");

        } catch (Exception e) {
            // Exceptions that follow a cancellation are expected, so they are logged at debug
            // level and do not mark files as skipped.
            if (!cancelled.get() && !progressCallback.isTaskCancelled()) {
                LOGGER.error("Adaptive batch processing failed", e);
                handleProcessingError(e);
            } else {
                LOGGER.debug("Processing cancelled, ignoring batch processing exception");
            }
        }
    }

    /**
     * Wait for producer thread completion with graceful timeout and forced termination
     */
    private void waitForProducerThread(Thread producerThread) {
        try {
            if (producerThread.isAlive()) {
                // The producer gets 2 s if cancelled and 10 s otherwise. After that it is
                // interrupted and given 1 more second. A thread still alive after that is only
                // logged.
                long waitTime = cancelled.get() ? 2000 : 10000; // 2s if cancelled, 10s normal
                producerThread.join(waitTime);

                if (producerThread.isAlive()) {
                    LOGGER.warn("Producer thread did not terminate gracefully, interrupting");
                    producerThread.interrupt();

                    // Give it another chance to respond to interruption
                    producerThread.join(1000);

                    if (producerThread.isAlive()) {
                        LOGGER.error("Producer thread cannot be terminated, potential issue");
                    }
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LOGGER.warn("Interrupted while waiting for producer thread");
        }
    }

    /**
     * Handle processing errors with comprehensive recovery
     */
    private void handleProcessingError(Exception e) {
        LOGGER.error("System error occurred during adaptive batch processing", e);

        // Files still UNPROCESSED are turned to SKIPPED, so the completion message lists them.
        if (!cancelled.get()) {
            // Mark remaining files as skipped only if not cancelled
            Map<Path, SourceCodeReader.FileStatus> snapshot = fileStatusManager.getFilesSnapshot();
            List<Path> unprocessedFiles = snapshot.entrySet().stream()
                    .filter(entry -> entry.getValue() == SourceCodeReader.FileStatus.UNPROCESSED)
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());

            if (!unprocessedFiles.isEmpty()) {
                fileStatusManager.updateBatchStatus(unprocessedFiles, SourceCodeReader.FileStatus.SKIPPED);
                LOGGER.warn("Skipped {} unprocessed files due to system error", unprocessedFiles.size());
            }

            // Show error dialog if progress dialog is still visible
            if (progressDialog != null && progressDialog.isVisible()) {
                JOptionPane.showMessageDialog(progressDialog,
                        Messages.getString("class.reverse.error.processing", e.getMessage()),
                        Messages.getString("dialog.error.title"),
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Get parent package for a class - helper method for UML model creation
     */
    private IPackage getParentPackage(IClass newClass) {
        IElement parent = newClass.getOwner();
        // This walks up the owners to the nearest enclosing package. It returns null when there is
        // none, and that class then adds no package.
        while (parent != null) {
            if (parent instanceof IPackage pkg) {
                return pkg;
            }
            parent = parent.getOwner();
        }
        return null;
    }

    /**
     * Schedule progress synchronization thread
     */
    private void scheduleProgressSync() {
        // Progress synchronization thread - updates every 500ms for smooth UI
        Thread progressSyncThread = new Thread(() -> {
            // The loop stops once processing completes or is cancelled. It sleeps before its first
            // sync.
            while (!processingCompleted.get() && !cancelled.get()) {
                try {
                    Thread.sleep(500); // 500ms updates for smooth progress
                    syncFileStatusRealtime();

                    // Update progress with throttling
                    FileStatusManager.FileCounts currentCounts = fileStatusManager.getFileCounts();
                    if (shouldUpdateProgress(currentCounts)) {
                        updateProgressImmediately(currentCounts);
                    }

                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            LOGGER.info("Progress synchronization thread finished");
        }, "Progress-Sync");

        progressSyncThread.setDaemon(true);
        progressSyncThread.start();
    }

    /**
     * Real-time status synchronization from batch processor
     */
    private void syncFileStatusRealtime() {
        if (batchProcessor == null) return;

        Map<Path, SourceCodeReader.FileStatus> processorFiles = batchProcessor.getFilesStatus();
        if (processorFiles == null) return;

        // Sync all file status changes in real-time
        for (Map.Entry<Path, SourceCodeReader.FileStatus> entry : processorFiles.entrySet()) {
            Path file = entry.getKey();
            SourceCodeReader.FileStatus processorStatus = entry.getValue();
            // A fresh snapshot is read for each entry, and only files whose status differs are
            // updated.
            SourceCodeReader.FileStatus currentStatus = fileStatusManager.getFilesSnapshot().get(file);

            if (currentStatus != processorStatus) {
                fileStatusManager.updateFileStatus(file, processorStatus);
            }
        }
    }

    /**
     * Final status synchronization with detailed logging
     */
    private void syncFileStatusFromProcessor() {
        Map<Path, SourceCodeReader.FileStatus> processorFiles = batchProcessor.getFilesStatus();
        if (processorFiles == null) return;

        int updatedCount = 0;
        Map<Path, SourceCodeReader.FileStatus> snapshot = fileStatusManager.getFilesSnapshot();

        for (Map.Entry<Path, SourceCodeReader.FileStatus> entry : processorFiles.entrySet()) {
            Path file = entry.getKey();
            SourceCodeReader.FileStatus processorStatus = entry.getValue();
            SourceCodeReader.FileStatus currentStatus = snapshot.get(file);

            if (currentStatus != processorStatus) {
                fileStatusManager.updateFileStatus(file, processorStatus);
                updatedCount++;
                LOGGER.trace("Synchronizing file status: {} {} -> {}", file.getFileName(), currentStatus, processorStatus);
            }
        }

        FileStatusManager.FileCounts finalCounts = fileStatusManager.getFileCounts();
        LOGGER.info("File status sync complete: updated {} files, processed: {}, skipped: {}",
                updatedCount, finalCounts.processed, finalCounts.skipped);
    }

    /**
     * Final state validation
     */
    private void validateFinalState() {
        if (fileStatusManager != null) {
            FileStatusManager.FileCounts finalCounts = fileStatusManager.getFileCounts();
            LOGGER.info("Final state statistics: Processed={}, Skipped={}, Processing={}, Unprocessed={}, Total={}",
                    finalCounts.processed, finalCounts.skipped, finalCounts.processing, finalCounts.unprocessed, finalCounts.total);

            // Files still in progress or unprocessed at this point are only logged. They do not
            // fail the run.
            if (finalCounts.processing > 0 || finalCounts.unprocessed > 0) {
                LOGGER.warn("Unfinished files exist: {} in progress, {} unprocessed",
                        finalCounts.processing, finalCounts.unprocessed);
            }
        }
    }

    /**
     * Immediately update progress with micro-optimized calculation
     */
    private void updateProgressImmediately(FileStatusManager.FileCounts counts) {
        if (counts == null || progressBar == null) return;

        int total = counts.total;
        if (total <= 0) return;

        // Simple and fast progress calculation for LLM phase only
        int processedAndSkipped = counts.processed + counts.skipped;

        // This uses the same mapping as calculateProgress: 4 of 10 done gives 40, capped at 99.
        int progress = ProgressPhase.AI_ANALYSIS.start +
                      (int)(((double)processedAndSkipped / total) * ProgressPhase.AI_ANALYSIS.span);

        // Ensure progress is within LLM phase bounds
        progress = Math.max(ProgressPhase.AI_ANALYSIS.start,
                          Math.min(ProgressPhase.AI_ANALYSIS.start + ProgressPhase.AI_ANALYSIS.span - 1,
                          progress));

        // Only update if value actually changed to avoid unnecessary EDT calls
        String progressText = Messages.getString("class.reverse.progress.format", counts.processed, counts.skipped, total - counts.processed - counts.skipped);

        // The EDT is called only when the value or the text actually differs from what the bar
        // shows.
        if (progressBar.getValue() != progress || !progressText.equals(progressBar.getString())) {
            updateProgressBarInEDT(progressBar, progress, progressText);
        }
    }

    /**
     * Update progress bar in EDT with both value and text
     */
    private void updateProgressBarInEDT(JProgressBar progressBar, int value, String text) {
        SwingUtilities.invokeLater(() -> {
            progressBar.setValue(value);
            progressBar.setString(text);
        });
    }

    /**
     * Check if processing should continue
     */
    private boolean shouldContinueProcessing(ProgressCallback progressCallback) {
        return !cancelled.get() && !progressCallback.isTaskCancelled();
    }

    /**
     * Check if processing should exit
     */
    private boolean shouldExitProcessing() {
        // Exit when producer is completed and queue is empty
        return producerCompleted.getCount() == 0 && jsonQueue.isEmpty();
    }

    /**
     * Check if progress should be updated (throttling mechanism)
     */
    private boolean shouldUpdateProgress(FileStatusManager.FileCounts currentCounts) {
        // The first call always updates and records the counts as the baseline.
        if (lastProgressCounts == null) {
            lastProgressCounts = currentCounts;
            return true;
        }

        // Update only when there's actual progress to reduce EDT load
        boolean shouldUpdate = (currentCounts.processed != lastProgressCounts.processed) ||
                             (currentCounts.skipped != lastProgressCounts.skipped) ||
                             (currentCounts.processing != lastProgressCounts.processing);

        if (shouldUpdate) {
            lastProgressCounts = currentCounts;
        }

        return shouldUpdate;
    }

    /**
     * Extract the most recent complete progress update from chunks
     */
    private ProgressUpdate extractLastCompleteUpdate(List<Integer> chunks) {
        if (chunks.isEmpty()) {
            return new ProgressUpdate(ProgressPhase.AI_ANALYSIS, new int[0]); // Default to AI_ANALYSIS phase
        }

        // Find the last complete progress update by looking for negative phase markers
        for (int i = chunks.size() - 1; i >= 0; i--) {
            int chunk = chunks.get(i);
            if (chunk < 0) {
                // Found a phase marker, now collect its parameters
                ProgressPhase phase = findPhaseByMarker(chunk);
                if (phase != null) {
                    // Collect parameters for this phase
                    int paramCount = 3; // AI_ANALYSIS always has 3 parameters
                    int[] params = new int[paramCount];
                    int paramIndex = 0;
                    // This takes at most three non-negative values after the marker. A marker
                    // reported alone, or with fewer counts, is padded with zeros below, so params
                    // always has length 3 here.
                    for (int j = i + 1; j < chunks.size() && paramIndex < paramCount; j++) {
                        if (chunks.get(j) >= 0) {
                            params[paramIndex++] = chunks.get(j);
                        }
                    }

                    // Fill remaining parameters with zeros if needed
                    while (paramIndex < paramCount) {
                        params[paramIndex++] = 0;
                    }

                    return new ProgressUpdate(phase, params);
                }
            }
        }

        // If no phase marker found, assume continuing LLM phase
        return new ProgressUpdate(ProgressPhase.AI_ANALYSIS, new int[0]);
    }

    /**
     * Find phase enum by marker value
     */
    private ProgressPhase findPhaseByMarker(int marker) {
        for (ProgressPhase phase : ProgressPhase.values()) {
            if (phase.marker == marker) {
                return phase;
            }
        }
        return null;
    }

    /**
     * Calculate overall progress with micro-optimized direct calculation
     */
    private int calculateProgress(ProgressPhase phase, int... params) {
        // With no counts, which is the case when extractLastCompleteUpdate found no marker, the
        // bar falls back to the phase start of 0.
        if (params.length == 0) return phase.start;

        int current, total;

        // AI_ANALYSIS uses 3 parameters: processed, skipped, total
        if (phase == ProgressPhase.AI_ANALYSIS && params.length >= 3) {
            current = params[0] + params[1]; // parameter[0] + parameter[1] (processed + skipped)
            total = params[2];              // parameter[2] = total files
        } else if (params.length >= 2) {
            current = params[0];
            total = params[1];
        } else {
            return phase.start;
        }

        // A total of zero or less also returns the phase start, so the division below never
        // divides by zero.
        if (total <= 0) return phase.start;

        // Simple percentage calculation for LLM phase
        double ratio = Math.min((double) current / total, 1.0);
        int result = (int) (ratio * phase.span);

        // The result is capped one below the end of the phase, so analysis never shows the full
        // span. For processed 3, skipped 1, total 10: ratio 0.4, result 40, bar 40. With 10 of 10
        // done the bar shows 99, not 100.
        return Math.min(phase.start + result, phase.start + phase.span - 1);
    }

    /**
     * Progress update data structure
     */
    private static class ProgressUpdate {
        final ProgressPhase phase;
        final int[] params;

        /**
         * params is kept as passed, not copied.
         */
        ProgressUpdate(ProgressPhase phase, int[] params) {
            this.phase = phase;
            this.params = params;
        }
    }

    // ===== Utility Methods =====

    /**
     * Override completion message to handle skipped files if they exist.
     * Falls back to default behavior if no files were skipped.
     */
    @Override
    protected void showCompletionMessage(Collection<IDiagram> createdDiagrams) {
        List<Path> skippedFiles = (fileStatusManager != null)
            ? fileStatusManager.getFilesSnapshot().entrySet().stream()
                .filter(entry -> entry.getValue() == SourceCodeReader.FileStatus.SKIPPED)
                .map(Map.Entry::getKey)
                .collect(Collectors.toList())
            : Collections.emptyList();

        // When any file was skipped, a warning listing the names replaces the superclass message.
        // For example: "[A.java, B.java]".
        if (!skippedFiles.isEmpty()) {
            String skippedFileNames = skippedFiles.stream()
                    .map(Path::getFileName)
                    .map(Object::toString)
                    .collect(Collectors.joining(", ", "[", "]"));
            LOGGER.warn("{} files {} were skipped during processing", skippedFiles.size(), skippedFileNames);
            String skippedMessage = Messages.getString("class.reverse.skipped.files.message")
                + "\n" + skippedFileNames;
            JOptionPane.showMessageDialog(null, skippedMessage, Messages.getString("dialog.done.title"), JOptionPane.WARNING_MESSAGE);
        } else {
            // If no files were skipped, use the default completion message from the superclass.
            super.showCompletionMessage(createdDiagrams);
        }
    }
}
