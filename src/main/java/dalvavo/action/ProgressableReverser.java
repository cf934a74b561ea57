package dalvavo.action;

import dalvavo.util.DalvavoApiHelper;
import dalvavo.util.Messages;

import com.change_vision.jude.api.inf.editor.TransactionManager;
import com.change_vision.jude.api.inf.exception.InvalidUsingException;
import com.change_vision.jude.api.inf.exception.ProjectNotFoundException;
import com.change_vision.jude.api.inf.model.IDiagram;
import com.openai.errors.OpenAIException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class providing common functionality for reverse engineering operations with progress tracking.
 * This class follows the Template Method pattern, defining the skeleton of the reverse engineering algorithm
 * while allowing subclasses to override specific steps.
 */
public abstract class ProgressableReverser extends Reverser {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProgressableReverser.class);
    
    /**
     * These fields are reassigned on every callGenerateUMLModels call and point at the most recent
     * dialog.
     */
    protected JDialog progressDialog;
    protected JProgressBar progressBar;

    /**
     * Template method that generates UML models with progress tracking.
     * Sets up and manages the progress dialog and background task.
     *
     * @param projectPath Path to the project directory
     * @param includeSubdirectories Whether to include subdirectories
     * @throws ClassNotFoundException if required classes are not found
     * @throws ProjectNotFoundException if the project is not found
     * @throws IOException if an I/O error occurs
     * @throws InterruptedException if the thread is interrupted
     * @throws InvalidUsingException if invalid usage is detected
     */
    @Override
    protected void callGenerateUMLModels(Path projectPath, boolean includeSubdirectories)
            throws ClassNotFoundException, ProjectNotFoundException, IOException, InterruptedException, InvalidUsingException {

        LOGGER.info("Initializing progress dialog for UML model generation");

        // Initialize Dialog
        progressDialog = new JDialog((Frame) null, Messages.getString("reverse.processing.title"), true);
        progressBar = new JProgressBar(0, 100);
        progressBar.setValue(0);
        progressBar.setStringPainted(true);
        progressBar.setString(Messages.getString("reverse.dialog.progress.initializing"));

        // Cancel button
        JButton cancelButton = new JButton(Messages.getString("dialog.cancel"));
        // The content pane is a JPanel, not the bar. updateProgressInEDT therefore does not apply
        // to this dialog.
        cancelButton.setEnabled(true);

        // Layout setup
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.add(progressBar, BorderLayout.CENTER);
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(cancelButton);
        panel.add(buttonPanel, BorderLayout.SOUTH);
        progressDialog.setContentPane(panel);
        progressDialog.setPreferredSize(new Dimension(350, 120));
        progressDialog.pack();
        progressDialog.setLocationRelativeTo(null);
        progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        // Initialize helper for API operations
        DalvavoApiHelper helper = new DalvavoApiHelper();
        
        // Background task implementation
        SwingWorker<Path, List<Integer>> worker = new SwingWorker<>() {
            @Override
            protected Path doInBackground() throws Exception {
                LOGGER.debug("Starting background task for UML generation");
                
                // Create progress callback
                ProgressCallback progressCallback = new ProgressCallback() {
                    @Override
                    public void reportProgress(int total, int... current) {
                        // Total and current values are packed into one list, so reportProgress(10,
                        // 3) publishes [10, 3], and onProgressUpdate reads the total at index 0.
                        List<Integer> progressData = Stream.concat(
                            Stream.of(total), 
                            Arrays.stream(current).boxed()
                        ).collect(Collectors.toList());
                        publish(progressData);
                    }
                    
                    @Override
                    public boolean isTaskCancelled() {
                        // Cancellation is cooperative. doGenerateInBackground has to poll this for
                        // cancel(true) to stop work that does not react to interruption.
                        return isCancelled();
                    }
                };
                
                // Start timer
                long startTime = System.currentTimeMillis();
                
                // Execute implementation
                Path result = doGenerateInBackground(projectPath, includeSubdirectories, helper, progressCallback);
                
                // Check if task was cancelled
                if (isCancelled()) {
                    LOGGER.info("Background task cancelled during execution");
                    return null;
                }
                
                long duration = System.currentTimeMillis() - startTime;
                // Milliseconds are divided by 1000.0 to log fractional seconds, e.g. 2500 ms is
                // logged as 2.5.
                LOGGER.info("Background task completed successfully in {} seconds", duration / 1000.0);
                return result;
            }

            @Override
            protected void process(List<List<Integer>> chunksList) {
                // publish() may merge several calls into one chunk list. Only the latest entry is
                // used, so intermediate updates can be dropped.
                if (chunksList.isEmpty()) {
                    return;
                }
                
                // Process latest progress chunk
                List<Integer> latestChunk = chunksList.getLast();
                LOGGER.trace("Processing progress update: {}", latestChunk);
                onProgressUpdate(latestChunk);
            }

            @Override
            protected void done() {
                LOGGER.debug("Background task completion handler started");
                
                // Close dialog
                if (progressDialog != null && progressDialog.isVisible()) {
                    progressDialog.setVisible(false);
                    progressDialog.dispose();
                    LOGGER.debug("Progress dialog closed");
                }

                try {
                    // get() on a cancelled worker throws CancellationException, which is not
                    // caught below, so the cancelled case must not call it.
                    if (!isCancelled()) {
                        Path sessionDir = get();
                        LOGGER.info("Task completed successfully, calling success handler");
                        onGenerationSuccess(sessionDir, helper);
                    } else {
                        LOGGER.info("Task was cancelled by user");
                        onCancellationRequested();
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    LOGGER.warn("Task interrupted", e);
                    JOptionPane.showMessageDialog(null,
                            Messages.getString("reverse.error.interrupted"),
                            Messages.getString("dialog.error.title"),
                            JOptionPane.ERROR_MESSAGE);
                } catch (ExecutionException e) {
                    // Failures thrown in doInBackground arrive wrapped, so the cause is what gets
                    // classified.
                    Throwable cause = e.getCause();
                    LOGGER.error("Task execution failed", cause);
                    String errorMessage = getErrorMessage(cause);
                    JOptionPane.showMessageDialog(null,
                            errorMessage,
                            Messages.getString("dialog.error.title"),
                            JOptionPane.ERROR_MESSAGE);
                }
                
                LOGGER.debug("Background task completion handler finished");
            }
        };

        // Cancel button handling
        cancelButton.addActionListener(e -> {
            LOGGER.info("User requested cancellation");
            int result = JOptionPane.showConfirmDialog(
                    progressDialog,
                    Messages.getString("reverse.confirm.cancel"),
                    Messages.getString("reverse.confirm.cancel.title"),
                    JOptionPane.YES_NO_OPTION);
            
            if (result == JOptionPane.YES_OPTION) {
                LOGGER.info("Cancellation confirmed, aborting task");
                // cancel(true) interrupts the worker thread and makes done() run the cancellation
                // branch. Hiding the dialog releases the blocked setVisible(true) call.
                worker.cancel(true);
                progressDialog.setVisible(false);
            } else {
                LOGGER.debug("User cancelled the cancellation request");
            }
        });

        // Start process
        try {
            LOGGER.info("Starting UML generation worker thread");
            // execute() must come before setVisible(true), because the modal dialog blocks this
            // thread until it is hidden.
            worker.execute();
            progressDialog.setVisible(true);
            LOGGER.debug("Progress dialog made visible");
        } catch (Exception e) {
            LOGGER.error("Error starting UML generation process", e);
            JOptionPane.showMessageDialog(null,
                    Messages.getString("reverse.error.starting", e.getMessage()),
                    Messages.getString("dialog.error.title"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Performs the actual model generation in the background thread.
     * Subclasses must implement this method to provide the specific generation logic.
     *
     * @param projectPath Path to the project directory
     * @param includeSubdirectories Whether to include subdirectories
     * @param helper Helper instance for API operations
     * @param progressCallback Callback for reporting progress and checking cancellation
     * @return Path to the generated output directory
     * @throws Exception if an error occurs during generation
     */
    protected abstract Path doGenerateInBackground(
        Path projectPath, 
        boolean includeSubdirectories, 
        DalvavoApiHelper helper, 
        ProgressCallback progressCallback) throws Exception;

    /**
     * Called when progress is updated during the background task.
     * Can be overridden by subclasses to update specific UI elements.
     *
     * @param progressUpdate List of integers containing progress information
     *                       where the first element is the total and the rest are current progress values
     */
    protected abstract void onProgressUpdate(List<Integer> progressUpdate);

    /**
     * Called when the generation process completes successfully.
     * Must be implemented by subclasses to handle completion logic.
     *
     * @param sessionDir Path to the output directory
     * @param helper Helper instance for API operations
     */
    protected abstract void onGenerationSuccess(Path sessionDir, DalvavoApiHelper helper);

    /**
     * Called when the task is cancelled by the user.
     * Must be implemented by subclasses.
     */
    protected abstract void onCancellationRequested();

    /**
     * Gets a localized error message based on the exception type.
     * This provides a standardized way to handle different types of exceptions
     * with appropriate localized messages across all reverse engineering operations.
     *
     * @param cause Exception that caused the processing to fail
     * @return Localized error message suitable for display to the user
     */
    private String getErrorMessage(Throwable cause) {
        // The order matters only for types related by inheritance. Anything unmatched falls
        // through to the generic "unexpected" message.
        if (cause instanceof OpenAIException) {
            LOGGER.warn("OpenAI API error occurred", cause);
            return Messages.getString("reverse.error.ai.api", cause.getMessage());
        } else if (cause instanceof IOException) {
            LOGGER.warn("IO error occurred during reverse engineering", cause);
            return Messages.getString("reverse.error.io", cause.getMessage());
        } else if (cause instanceof ProjectNotFoundException) {
            LOGGER.warn("Project not found error", cause);
            return Messages.getString("reverse.error.project.not.found", cause.getMessage());
        } else if (cause instanceof ClassNotFoundException) {
            LOGGER.warn("Class not found error", cause);
            return Messages.getString("reverse.error.class.not.found", cause.getMessage());
        } else {
            LOGGER.error("Unexpected error type", cause);
            return Messages.getString("reverse.error.unexpected", cause.getMessage());
        }
    }

    /**
     * Helper method to abort transaction if error occurs
     * This provides a common way to handle transaction abort across all reverse engineering operations
     */
    protected void abortTransaction() {
        // The abort runs later on the EDT, so the caller continues before it happens. When no
        // transaction is open it does nothing.
        SwingUtilities.invokeLater(() -> {
            try {
                if (TransactionManager.isInTransaction()) {
                    TransactionManager.abortTransaction();
                    LOGGER.info("Transaction aborted due to error");
                }
            } catch (Exception e) {
                LOGGER.error("Error aborting transaction", e);
            }
        });
    }

    /**
     * Helper method to update progress dialog on EDT
     * This provides a common way to update progress dialog across different implementations
     * 
     * @param progressDialog The progress dialog to update
     * @param value The progress value
     * @param message The progress message
     */
    protected void updateProgressInEDT(JDialog progressDialog, final int value, final String message) {
        SwingUtilities.invokeLater(() -> {
            // Precondition: the dialog's content pane must be a JProgressBar, otherwise the cast
            // fails on the EDT.
            JProgressBar progressBar = (JProgressBar) progressDialog.getContentPane();
            progressBar.setValue(value);
            progressBar.setString(message);
        });
    }

    /**
     * Helper method to open created diagrams
     * This provides a common way to open diagrams after entity creation
     * 
     * @param diagrams Collection of diagrams to open
     * @param helper API helper instance
     */
    protected void openCreatedDiagrams(Collection<IDiagram> diagrams, DalvavoApiHelper helper) {
        // A null or empty collection is only logged.
        if (diagrams != null && !diagrams.isEmpty()) {
            try {
                LOGGER.info("Opening {} created diagrams", diagrams.size());
                // The first failing open stops the loop. The remaining diagrams stay unopened and
                // the error is logged, not thrown.
                for (IDiagram diagram : diagrams) {
                    helper.open(diagram);
                }
                LOGGER.info("Successfully opened {} diagrams", diagrams.size());
            } catch (Exception e) {
                LOGGER.error("Error opening diagrams", e);
            }
        } else {
            LOGGER.debug("No diagrams to open");
        }
    }

    /**
     * Helper method to show completion message with diagram information
     * Each reverser can implement its own completion message logic
     * 
     * @param diagrams Collection of created diagrams
     */
    protected void showCompletionMessage(Collection<IDiagram> diagrams) {
        String diagramInfo;
        // A null collection is treated like an empty one and gets the "no diagrams" text.
        if (diagrams != null && !diagrams.isEmpty()) {
            diagramInfo = Messages.getString("reverse.diagrams.created", diagrams.size());
        } else {
            diagramInfo = Messages.getString("reverse.no.diagrams.created");
        }
        
        String successMessage = Messages.getString("reverse.completed.message") + "\n" + diagramInfo;
        JOptionPane.showMessageDialog(null,
                successMessage,
                Messages.getString("dialog.done.title"),
                JOptionPane.INFORMATION_MESSAGE);
    }
}
