package dalvavo.action;

import dalvavo.util.DalvavoApiHelper;
import dalvavo.util.DirectoryChooser;
import dalvavo.util.JsonSession;
import dalvavo.util.Messages;

import com.change_vision.jude.api.inf.DalvavoAPI;
import com.change_vision.jude.api.inf.exception.InvalidUsingException;
import com.change_vision.jude.api.inf.exception.ProjectNotFoundException;
import com.change_vision.jude.api.inf.model.IDiagram;
import com.change_vision.jude.api.inf.project.ProjectAccessor;
import com.change_vision.jude.api.inf.view.IViewManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class setting controller class for importing JSON files in directory with a resume of the analysis results.
 */
public class ImportJsonProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(ImportJsonProcessor.class);

    /**
     * Unique value of the tool name example（"tool"：）when registering the sequence diagram Do not change.
     */
    private static final String CREATE_SEQUENCE_DIAGRAM_TOOL = "create_sequence_diagram_tool";

    /**
     * Checks if the JSON is a sequence diagram analysis result.
     * Detection is performed by whether tool_calls[0].tool equals "create_sequence_diagram_tool".
     *
     * @param json the parsed JSON object
     * @return true if it is a sequence diagram analysis result, false otherwise
     */
    public static boolean isSequenceDiagramJson(JsonObject json) {
        // Any missing or malformed part counts as "not a sequence diagram", and such files go to
        // the class diagram import. A missing "tool" key makes get() return null, and a
        // non-primitive value makes getAsString() throw; the catch below turns both into false.
        try {
            if (!json.has("tool_calls") || !json.get("tool_calls").isJsonArray()) {
                return false;
            }
            JsonArray toolCalls = json.getAsJsonArray("tool_calls");
            if (toolCalls.isEmpty()) {
                return false;
            }
            JsonElement first = toolCalls.get(0);
            if (!first.isJsonObject()) {
                return false;
            }
            String tool = first.getAsJsonObject().get("tool").getAsString();
            return CREATE_SEQUENCE_DIAGRAM_TOOL.equals(tool);
        } catch (Exception e) {
            LOGGER.debug("Could not detect JSON type", e);
            return false;
        }
    }

    /**
     * Result of processing directory import: created diagrams and whether an out-of-memory error occurred.
     */
    public static final class ImportResult {
        private final List<IDiagram> diagrams;
        private final boolean oomOccurred;

        public ImportResult(List<IDiagram> diagrams, boolean oomOccurred) {
            // A null list becomes an empty immutable list, so getDiagrams() never returns null.
            this.diagrams = diagrams != null ? diagrams : List.of();
            this.oomOccurred = oomOccurred;
        }

        public List<IDiagram> getDiagrams() {
            return diagrams;
        }

        public boolean isOomOccurred() {
            return oomOccurred;
        }
    }

    /**
     * Runs the full "resume from analysis results" flow: choose directory, validate, process, then show completion.
     * Must be called on the EDT (e.g. from a button action).
     *
     * @param parent component to use as dialog parent (e.g. contentPane or frame)
     * @param onDirectorySelected called after the user selects a valid directory, before processing (e.g. to update config from button state)
     * @param autoCreateClassDiagram value of the checkbox for auto-creating class diagrams
     * @param isDetail value of the checkbox for detailed/simplified mode
     * @return true if processing was started and completed (regardless of number of diagrams); false if user cancelled chooser or directory was invalid or no files, or processing failed
     */
    public static boolean runResumeFromAnalysisResults(Component parent,
                                                      Runnable onDirectorySelected,
                                                      boolean autoCreateClassDiagram,
                                                      boolean isDetail) {
        String defaultPath = JsonSession.getDefaultImportDirectory();
        File selected = DirectoryChooser.choose(parent,
                Messages.getString("import.json.choose.directory"),
                defaultPath);
        if (selected == null) {
            return false;
        }
        Path directory = selected.toPath();

        // The chooser may return a path that is not a directory, so this is checked before
        // anything is listed.
        if (!selected.isDirectory()) {
            JOptionPane.showMessageDialog(parent,
                    Messages.getString("reverse.error.invalid.directory"),
                    Messages.getString("reverse.error.invalid.directory.title"),
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }

        try {
            // The directory is listed here and again in processDirectory. Doing it here lets an
            // empty directory be reported before onDirectorySelected runs.
            List<Path> jsonFiles = JsonSession.listAllJsonFilesInDirectory(directory);
            if (jsonFiles.isEmpty()) {
                JOptionPane.showMessageDialog(parent,
                        Messages.getString("import.json.no.files"),
                        Messages.getString("import.json.no.files.title"),
                        JOptionPane.ERROR_MESSAGE);
                return false;
            }

            if (onDirectorySelected != null) {
                onDirectorySelected.run();
            }
            ImportResult result = processDirectory(directory, autoCreateClassDiagram, isDetail);
            // On OOM the worker has already queued its own error dialog, so this returns without a
            // second message.
            if (result.isOomOccurred()) {
                return false;
            }
            List<IDiagram> diagrams = result.getDiagrams();
            if (diagrams.isEmpty()) {
                JOptionPane.showMessageDialog(null,
                        Messages.getString("reverse.no.diagrams.created"),
                        Messages.getString("import.json.completed.title"),
                        JOptionPane.INFORMATION_MESSAGE);
            } else {
                // Only reached with at least one diagram; an empty result gets the "no diagrams"
                // message instead.
                openDiagramsThenShowCompletion(diagrams);
            }
            return true;
        } catch (ProjectNotFoundException | ClassNotFoundException | IOException e) {
            LOGGER.error("Resume from analysis results failed", e);
            JOptionPane.showMessageDialog(parent,
                    Messages.getString("reverse.error.generation", e.getMessage()),
                    Messages.getString("dialog.error.title"),
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    /**
     * Processes a directory of JSON files: lists .json files, detects class vs sequence diagram JSON,
     * and runs class diagram import then sequence diagram import via Reverser methods.
     *
     * @param directory the directory containing .json files
     * @param autoCreateClassDiagram value of the checkbox for auto-creating class diagrams (passed to class diagram reverser)
     * @param isDetail value of the checkbox for detailed/simplified mode (passed to class diagram reverser)
     * @return ImportResult containing created diagrams and whether OOM occurred
     * @throws ProjectNotFoundException if project resources are not found
     * @throws ClassNotFoundException if class is not found
     * @throws IOException if an I/O error occurs
     */
    public static ImportResult processDirectory(Path directory, boolean autoCreateClassDiagram, boolean isDetail)
            throws ProjectNotFoundException, ClassNotFoundException, IOException {

            // Kept so the method also works when called directly, without the check in
            // runResumeFromAnalysisResults.
            List<Path> jsonFiles = JsonSession.listAllJsonFilesInDirectory(directory);
            if (jsonFiles.isEmpty()) {
                return new ImportResult(List.of(), false);
            }

            List<Path> classDiagramFiles = new ArrayList<>();
            List<Path> sequenceDiagramFiles = new ArrayList<>();
            // Files that fail to load are skipped and left out of both lists, so the final
            // "processed" total counts only loadable files.
            for (Path f : jsonFiles) {
                JsonObject json = JsonSession.loadJson(f);
                if (json == null) {
                    LOGGER.warn("Skipping unloadable JSON: {}", f);
                    continue;
                }
                if (isSequenceDiagramJson(json)) {
                    sequenceDiagramFiles.add(f);
                } else {
                    classDiagramFiles.add(f);
                }
            }
            LOGGER.info("Import: {} class diagram, {} sequence diagram JSON files",
                    classDiagramFiles.size(), sequenceDiagramFiles.size());

            // 処理中ダイアログを表示（スレッド進捗バー付き）
            JDialog progressDialog = new JDialog((Frame) null, Messages.getString("import.json.dialog.title"), true);
            JProgressBar progressBar = new JProgressBar(0, 100);
            progressBar.setStringPainted(true);
            progressBar.setString(Messages.getString("import.json.processing"));
            // The bar is the content pane itself. Helpers that cast getContentPane() to
            // JProgressBar, as updateProgressInEDT does, depend on this.
            progressDialog.setContentPane(progressBar);
            progressDialog.setPreferredSize(new Dimension(350, 70));
            progressDialog.pack();
            progressDialog.setLocationRelativeTo(null);
            // The user cannot close the dialog. It closes only from the worker's finally block.
            progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

            // A one-element array is used because the lambda can only capture effectively final
            // locals, but it must still hand a list back.
            final List<IDiagram>[] resultHolder = new List[] { List.of() };
            final AtomicBoolean oomOccurred = new AtomicBoolean(false);
            final CountDownLatch doneLatch = new CountDownLatch(1);

            Thread worker = new Thread(() -> {
                // This is null when the API cannot be reached. Every use below checks for null, so
                // message restraint is simply skipped then.
                IViewManager viewManager = getViewManager();
                try {
                    if (viewManager != null) {
                        viewManager.setRestrainMessage(true);
                    }
                    // 参照渡しで同じリストを渡し、一括インポートを意識した形にする
                    List<IDiagram> allDiagrams = Collections.synchronizedList(new ArrayList<>());
                    DalvavoApiHelper helper = new DalvavoApiHelper();
                    // Class diagrams are imported before sequence diagrams, so the result list
                    // holds class diagrams first.
                    if (!classDiagramFiles.isEmpty()) {
                        ClassDiagramReverser classReverser = new ClassDiagramReverser(autoCreateClassDiagram, isDetail);
                        classReverser.processClassDiagramJsonFilesForImport(classDiagramFiles, helper, progressDialog, allDiagrams);
                    }
                    if (!sequenceDiagramFiles.isEmpty()) {
                        // SequenceDiagramReverser は AI 系のコンストラクタを使用しているが、インポート時は AI を使わないため空文字列で初期化する
                        SequenceDiagramReverser seqReverser = new SequenceDiagramReverser("", 5);
                        seqReverser.processSequenceDiagramJsonFilesForImport(sequenceDiagramFiles, helper, progressDialog, allDiagrams);
                    }
                    // This snapshot into a plain list is the only result published. On any failure
                    // the holder is set to an empty list instead.
                    resultHolder[0] = new ArrayList<>(allDiagrams);
                } catch (Throwable t) {
                    // OOM はキャッチしてユーザーにメッセージを表示し、成果物なしとする
                    if (t instanceof OutOfMemoryError || t.getCause() instanceof OutOfMemoryError) {
                        LOGGER.error("Out of Memory during import", t);
                        oomOccurred.set(true);
                        final String folderPath = directory.toAbsolutePath().toString();
                        final String message = Messages.getString("import.json.error.oom.message", folderPath);
                        // The worker is not on the EDT, so the dialog is shown through
                        // invokeLater.
                        SwingUtilities.invokeLater(() ->
                                JOptionPane.showMessageDialog(null, message,
                                        Messages.getString("reverse.error.oom.title"),
                                        JOptionPane.ERROR_MESSAGE));
                        resultHolder[0] = List.of();
                    } else {
                        LOGGER.error("Error during import", t);
                        final String msg = t.getMessage() != null ? t.getMessage() : t.toString();
                        SwingUtilities.invokeLater(() ->
                                JOptionPane.showMessageDialog(null,
                                        Messages.getString("reverse.error.generation", msg),
                                        Messages.getString("dialog.error.title"),
                                        JOptionPane.ERROR_MESSAGE));
                        resultHolder[0] = List.of();
                    }
                } finally {
                    if (viewManager != null) {
                        viewManager.setRestrainMessage(false);
                    }
                    // Hiding the modal dialog is what releases setVisible(true) on the calling
                    // thread. Counting down after queuing this means the latch opens only once the
                    // close has been scheduled.
                    SwingUtilities.invokeLater(() -> {
                        progressDialog.setVisible(false);
                        progressDialog.dispose();
                    });
                    doneLatch.countDown();
                }
            }, "Import-JSON-Worker");
            // A daemon thread does not keep the JVM alive if the application exits mid-import.
            worker.setDaemon(true);
            // The worker must start before setVisible(true), because showing a modal dialog blocks
            // here until it is hidden.
            worker.start();

            progressDialog.setVisible(true);
            try {
                // The latch makes the worker's writes to resultHolder and oomOccurred visible
                // here. If interrupted, the flag is restored and whatever resultHolder holds at
                // that moment is returned.
                doneLatch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }

            int total = classDiagramFiles.size() + sequenceDiagramFiles.size();
            List<IDiagram> diagrams = resultHolder[0];
            LOGGER.info("Import completed: processed {} JSON files, created {} diagrams", total, diagrams.size());
            return new ImportResult(diagrams, oomOccurred.get());
    }

    /**
     * Opens each created diagram one by one (with EDT yield between opens), then shows the completion message.
     */
    private static void openDiagramsThenShowCompletion(List<IDiagram> diagrams) {
        try {
            DalvavoApiHelper helper = new DalvavoApiHelper();
            int count = diagrams.size();
            String completionMessage = Messages.getString("reverse.diagrams.created", count);
            String completionTitle = Messages.getString("import.json.completed.title");
            // Only the first open runs inside this try. Later ones run from the event queue,
            // outside it.
            openNextDiagram(diagrams, 0, helper, completionMessage, completionTitle);
        } catch (ProjectNotFoundException | ClassNotFoundException | IOException | InvalidUsingException e) {
            LOGGER.error("Failed to open diagrams", e);
            JOptionPane.showMessageDialog(null,
                    Messages.getString("reverse.error.generation", e.getMessage()),
                    Messages.getString("dialog.error.title"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Opens the diagram at index, then schedules the next on the EDT. When all are opened, shows completion message.
     */
    private static void openNextDiagram(List<IDiagram> diagrams, int index, DalvavoApiHelper helper,
                                        String completionMessage, String completionTitle) {
        // With an empty list the completion message is shown at once.
        if (index >= diagrams.size()) {
            JOptionPane.showMessageDialog(null, completionMessage, completionTitle,
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        helper.open(diagrams.get(index));
        int nextIndex = index + 1;
        // Each open is queued separately so the EDT can repaint and handle input between diagrams.
        // For three diagrams this gives indices 0, 1, 2, then the completion message at index 3.
        SwingUtilities.invokeLater(() -> openNextDiagram(diagrams, nextIndex, helper, completionMessage, completionTitle));
    }

    private static IViewManager getViewManager() {
        try {
            ProjectAccessor projectAccessor = DalvavoAPI.getDalvavoAPI().getProjectAccessor();
            return projectAccessor.getViewManager();
        } catch (Exception e) {
            LOGGER.debug("Failed to get view manager", e);
            return null;
        }
    }
}
