/*
 * Opens the reverse dialog through TemplateAction as the host menu would, after a properties file
 * under the user's home has been written. The tests check that the dialog shows those settings,
 * that Escape and Cancel leave them unchanged, that Browse fills the folder field, and that OK and
 * Resume write the dialog's values back. saved rereads the file on each call, so every check sees
 * what the dialog last wrote. All tests share that file and ConfigUtil's static fields.
 */
package dalvavo.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dalvavo.Swing;
import dalvavo.TemplateAction;
import dalvavo.util.ConfigUtil;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1, 2 and 7: the reverse dialog as the host's menu opens it. */
class ReverseDialogTest {

    private static final Path HOME = Path.of(System.getProperty("user.home"));
    /**
     * The dialog reads this file when it opens and writes it on OK or Resume.
     */
    private static final Path SETTINGS = HOME.resolve(".dalvavo/professional/ai-reverse/ai-reverse.properties");

    @BeforeAll
    static void saveSettings() throws Exception {
        Files.createDirectories(SETTINGS.getParent());
        // These values are what the first test expects the dialog's controls to show.
        Files.writeString(SETTINGS, """
                sourceDirectory=/src/shop
                includeSubdirectories=false
                diagramType=sequenceDiagram
                maxDepth=7
                sequenceDiagramInstructions=Skip getters.
                autoCreateClassDiagram=false
                detailClassDiagram=false
                """);
    }

    private static JDialog openFromMenu() throws Exception {
        JFrame hostWindow = new JFrame("Host");
        // The action runs on the event thread with a supplier of hostWindow, and the assertion
        // checks that the dialog is owned by that frame.
        SwingUtilities.invokeLater(() -> new TemplateAction().run(() -> hostWindow));
        JDialog dialog = Swing.awaitDialog("AI Reverse");
        assertEquals(hostWindow, dialog.getOwner());
        return dialog;
    }

    private static JTextField sourceField(JDialog dialog) {
        // The source folder field is the first text field in the dialog's tree.
        return Swing.find(dialog, JTextField.class, field -> true);
    }

    private static Properties saved() throws Exception {
        Properties properties = new Properties();
        try (FileReader reader = new FileReader(SETTINGS.toFile())) {
            properties.load(reader);
        }
        return properties;
    }

    @Test
    void opensFilledFromTheSavedSettingsAndEscapeOrCancelCloseWithoutSaving() throws Exception {
        // entries is set before the dialog opens and is shown in its first text area.
        ConfigUtil.entries = "OrderService.placeOrder(int)";
        String before = Files.readString(SETTINGS);
        JDialog dialog = openFromMenu();

        assertEquals("/src/shop", sourceField(dialog).getText());
        assertFalse(Swing.find(dialog, JCheckBox.class, box -> box.getText().equals("Include subdirectories")).isSelected());
        assertTrue(Swing.find(dialog, JRadioButton.class, radio -> radio.getText().equals("Sequence diagram")).isSelected());
        assertEquals(7, Swing.find(dialog, JSpinner.class, spinner -> true).getValue());
        assertEquals("OrderService.placeOrder(int)", Swing.find(dialog, JTextArea.class, area -> true).getText());
        // The sequence-diagram instructions appear in another text area of the dialog.
        assertTrue(Swing.find(dialog, JTextArea.class, area -> area.getText().equals("Skip getters.")) != null);

        SwingUtilities.invokeAndWait(() -> sourceField(dialog).setText("/changed"));
        // Escape is sent as a real key press, so it reaches whichever window has focus; the dialog
        // must close on it without keeping the changed folder.
        Robot robot = new Robot();
        robot.keyPress(KeyEvent.VK_ESCAPE);
        robot.keyRelease(KeyEvent.VK_ESCAPE);
        Swing.awaitClosed(dialog);

        JDialog again = openFromMenu();
        assertEquals("/src/shop", sourceField(again).getText());
        SwingUtilities.invokeAndWait(() -> sourceField(again).setText("/changed"));
        Swing.click(again, "Cancel");
        Swing.awaitClosed(again);
        // After Cancel, both the static sourceDirectory and the file's text are unchanged.
        assertEquals("/src/shop", ConfigUtil.sourceDirectory);
        assertEquals(before, Files.readString(SETTINGS));
    }

    @Test
    void browsePutsTheChosenFolderIntoTheField(@TempDir Path folder) throws Exception {
        JDialog dialog = openFromMenu();

        Swing.click(dialog, "Browse...");
        // The chooser's dialog is found by its content rather than by its title.
        JDialog chooserDialog = Swing.awaitDialog(d -> Swing.find(d, JFileChooser.class, c -> true) != null);
        JFileChooser chooser = Swing.find(chooserDialog, JFileChooser.class, c -> true);
        // Selection and approval run on the event thread, as the chooser's own buttons would.
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(folder.toFile());
            chooser.approveSelection();
        });
        Swing.awaitClosed(chooserDialog);

        assertEquals(folder.toFile().getAbsolutePath(), sourceField(dialog).getText());
        Swing.click(dialog, "Cancel");
    }

    @Test
    void okAndResumeSaveTheDialogsSettings(@TempDir Path folder) throws Exception {
        JDialog dialog = openFromMenu();
        // A path inside the temporary folder that was never created, so OK reports it as missing.
        File missing = folder.resolve("missing").toFile();
        SwingUtilities.invokeAndWait(() -> {
            sourceField(dialog).setText(missing.getPath());
            Swing.find(dialog, JSpinner.class, spinner -> true).setValue(3);
        });
        Swing.click(dialog, "OK");
        assertEquals("The source directory does not exist or is not a directory.", Swing.closeMessage());
        // Even though the folder is rejected, the settings, including maxDepth 3, have already
        // been written.
        assertEquals(missing.getPath(), saved().getProperty("sourceDirectory"));
        assertEquals("3", saved().getProperty("maxDepth"));

        JDialog again = openFromMenu();
        SwingUtilities.invokeAndWait(() -> {
            Swing.find(again, JRadioButton.class, radio -> radio.getText().equals("Class diagram")).doClick();
            Swing.find(again, JCheckBox.class, box -> box.getText().equals("Show details in class diagrams")).setSelected(true);
        });
        // Resume saves the radio and checkbox choices; the chooser it opens is cancelled before
        // the file is read.
        Swing.click(again, "Resume");
        JDialog chooserDialog = Swing.awaitDialog(d -> Swing.find(d, JFileChooser.class, c -> true) != null);
        SwingUtilities.invokeAndWait(() -> Swing.find(chooserDialog, JFileChooser.class, c -> true).cancelSelection());
        assertEquals("classDiagram", saved().getProperty("diagramType"));
        assertEquals("true", saved().getProperty("detailClassDiagram"));
        Swing.click(again, "Cancel");
    }
}
