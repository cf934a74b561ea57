/*
 * Checks the Resume button of the reverse dialog: the saved AI answers in a session folder become
 * model elements and diagrams in a model that has none of them yet. keptSession makes such folders
 * by letting a reverse hit the simulated out-of-memory, and resume drives the dialog and its file
 * chooser on the Swing event thread and returns the closing message. Answers from a class reverse
 * and from a sequence reverse are combined into one folder, and a folder with no .json files gets
 * its own message.
 */
package dalvavo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dalvavo.action.ClassDiagramReverser;
import dalvavo.action.SequenceDiagramReverser;
import dalvavo.action.Reverser;
import dalvavo.util.JsonSession;

import com.change_vision.jude.api.inf.model.IDiagram;
import com.change_vision.jude.api.inf.model.ISequenceDiagram;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 5: Resume creates the model from saved analysis results, into a model that has none of it. */
class ResumeTest {

    @BeforeAll
    static void startChatModel() throws Exception {
        StandIns.startChatModel(Integer.MAX_VALUE);
    }

    /** Runs a reverse whose model creation hits the simulated out-of-memory, and returns the session it keeps. */
    private static Path keptSession(Reverser reverser, Path code) throws Exception {
        // Listing the folders before the run picks out the one folder this run adds.
        List<Path> before = StandIns.sessions();
        System.setProperty("dalvavo.ai-reverse.simulate.oom", "true");
        System.setProperty("dalvavo.ai-reverse.simulate.oom.at", "1");
        try {
            SwingUtilities.invokeLater(() -> reverser.execute(code, true));
            // The message must point to Resume, since the kept folder is meant for it.
            assertTrue(Swing.closeMessage().contains("Use Resume"));
        } finally {
            System.clearProperty("dalvavo.ai-reverse.simulate.oom");
            System.clearProperty("dalvavo.ai-reverse.simulate.oom.at");
        }
        return StandIns.sessions().stream().filter(s -> !before.contains(s)).findFirst().get();
    }

    /** Presses Resume in the reverse dialog and chooses the folder in the chooser it opens. */
    private static String resume(Path folder) throws Exception {
        // The action is queued on the event thread, so the test thread stays free to drive the
        // dialog it opens.
        SwingUtilities.invokeLater(() -> new TemplateAction().run(() -> new JFrame("Host")));
        JDialog dialog = Swing.awaitDialog("AI Reverse");
        // Components are changed on the event thread, and the class-diagram choice and its
        // automatic-diagram box are set before Resume is pressed.
        SwingUtilities.invokeAndWait(() -> {
            Swing.find(dialog, JRadioButton.class, radio -> radio.getText().equals("Class diagram")).doClick();
            Swing.find(dialog, JCheckBox.class, box -> box.getText().equals("Create class diagrams automatically")).setSelected(true);
        });
        Swing.click(dialog, "Resume");
        JDialog chooserDialog = Swing.awaitDialog(d -> Swing.find(d, JFileChooser.class, c -> true) != null);
        JFileChooser chooser = Swing.find(chooserDialog, JFileChooser.class, c -> true);
        // The chooser opens in the json-data folder, where the sessions are saved.
        assertEquals(new File(JsonSession.getDefaultImportDirectory()), chooser.getCurrentDirectory());
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(folder.toFile());
            chooser.approveSelection();
        });
        return Swing.closeMessage();
    }

    @Test
    void classAndSequenceAnswersAreImportedAndABrokenFileIsSkipped(@TempDir Path code) throws Exception {
        StandIns.write(code, "Clock.java", """
                package time;

                public class Clock {
                    private final Ticker ticker = new Ticker();

                    public void start() {
                        ticker.tick();
                    }
                }

                class Ticker {
                    void tick() {
                    }
                }
                """);
        // This session holds the class answer as json-001.json.
        Path session = keptSession(new ClassDiagramReverser(true, true), code);
        // Session folders are named by the second, so the second session waits for a new one.
        Thread.sleep(1100);
        // The second session holds the sequence answer, also as json-001.json, which is moved into
        // the first session below.
        Path sequenceSession = keptSession(new SequenceDiagramReverser("Clock.start()", 3), code);
        // Neither run reached the model, so Resume starts from a model without Clock.
        assertNull(StandIns.findClass("time::Clock"));
        // Renamed to json-002 it sits next to the class answer, and json-003 is JSON cut off after
        // its first key.
        Files.move(sequenceSession.resolve("json-001.json"), session.resolve("json-002.json"));
        Files.writeString(session.resolve("json-003.json"), "{\"tool_calls\": [");

        // Two diagrams are created: the broken json-003 is skipped without stopping the others or
        // adding to the count.
        assertEquals("2 diagram(s) created.", resume(session));

        // The class diagram is named by the package time and the sequence diagram by the entry
        // Clock.start.
        assertEquals(List.of("time", "Clock.start"), StandIns.openDiagrams().stream().map(IDiagram::getName).toList());
        assertEquals("ticker", StandIns.findClass("time::Clock").getAttributes()[0].getName());
        ISequenceDiagram sequence = (ISequenceDiagram) StandIns.openDiagrams().get(1);
        // The second message is the call of tick on Ticker made from inside start.
        assertEquals("tick", sequence.getInteraction().getMessages()[1].getOperation().getName());
    }

    @Test
    void aFolderWithoutAnalysisResultsIsReported(@TempDir Path empty) throws Exception {
        assertEquals("The folder holds no analysis results (.json files).", resume(empty));
        // After the report the reverse dialog is still showing, so it is cancelled to leave no
        // window open for later tests.
        Swing.click(Swing.awaitDialog("AI Reverse"), "Cancel");
    }
}
