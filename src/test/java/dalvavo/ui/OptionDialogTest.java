/*
 * Drives the Options dialog through the reverse dialog's Options... button, with the user
 * preferences tree deleted first and a local HTTP server answering the connection test. One test
 * takes a configuration through add, connection test, edit, save, reload from preferences and
 * delete, then checks that clearing the name field before OK leaves only the default entry. Its
 * steps share state through the preferences store and the static ConfigUtil.apiConfigs map, so
 * their order matters.
 */
package dalvavo.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dalvavo.Swing;
import dalvavo.TemplateAction;
import dalvavo.util.ConfigUtil;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.prefs.Preferences;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 6: the Options dialog, opened from the reverse dialog, on empty preferences. */
class OptionDialogTest {

    /**
     * Started before the test and stopped after it; its port goes into the URL of the added
     * configuration.
     */
    private static HttpServer chatModel;

    @BeforeAll
    static void emptyPreferencesAndChatModel() throws Exception {
        // The root folder comes from the java.util.prefs.userRoot property; walking in reverse
        // path order deletes children before their folders, so each folder is already empty when
        // its own turn comes.
        Path preferences = Path.of(System.getProperty("java.util.prefs.userRoot"));
        if (Files.exists(preferences)) {
            try (Stream<Path> files = Files.walk(preferences)) {
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        chatModel = standin.ChatModelStandIn.start(0, Integer.MAX_VALUE);
    }

    @AfterAll
    static void stopChatModel() {
        chatModel.stop(0);
    }

    private static JDialog openOptions() throws Exception {
        // TemplateAction.run starts on the event thread and is given a supplier of the owner
        // frame; the test thread then waits for the dialogs it opens.
        SwingUtilities.invokeLater(() -> new TemplateAction().run(() -> new JFrame("Host")));
        Swing.click(Swing.awaitDialog("AI Reverse"), "Options...");
        return Swing.awaitDialog("Options");
    }

    private static List<String> configurations(JDialog options) {
        // The dialog's first combo box is taken as the configuration list; its items are read by
        // index as strings.
        JComboBox<?> combo = Swing.find(options, JComboBox.class, c -> true);
        return IntStream.range(0, combo.getItemCount()).mapToObj(i -> String.valueOf(combo.getItemAt(i))).toList();
    }

    /** Fills name, URL, key and model, in the order of the dialog's fields. */
    private static void fill(JDialog options, String... values) throws Exception {
        // Fields are found first, then filled on the event thread; passing fewer than four values
        // sets only the leading fields and leaves the rest as they were.
        List<JTextField> fields = Stream.of(0, 1, 2, 3).map(i -> field(options, i)).toList();
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < values.length; i++) {
                fields.get(i).setText(values[i]);
            }
        });
    }

    private static JTextField field(JDialog options, int index) {
        // find tests the predicate once per text field in tree order, so the counter matches the
        // field at that index: index 1 matches the second text field, the URL.
        int[] seen = { 0 };
        return Swing.find(options, JTextField.class, field -> seen[0]++ == index);
    }

    private static int freePort() throws Exception {
        // Binding port 0 gets a free port and closing the socket releases it, so a URL on that
        // port is expected to refuse connections.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void configurationsAreAddedTestedEditedSavedAndDeleted() throws Exception {
        JDialog options = openOptions();
        assertEquals(List.of("OpenAI"), configurations(options));
        assertEquals("https://api.openai.com/v1", field(options, 1).getText());

        String url = "http://localhost:" + chatModel.getAddress().getPort() + "/v1";
        fill(options, "local", url, "secret-key", "stand-in-model");
        Swing.click(options, "Add");
        assertEquals(List.of("OpenAI", "local"), configurations(options));
        Swing.click(options, "Test Connection");
        assertEquals("The connection test succeeded.", Swing.closeMessage());

        // Only the name and URL are changed; Edit saves the unreachable URL into the selected
        // local entry, so the next test fails.
        fill(options, "local", "http://localhost:" + freePort() + "/v1");
        Swing.click(options, "Edit");
        Swing.click(options, "Test Connection");
        assertTrue(Swing.closeMessage().startsWith("The connection test failed."));

        fill(options, "local", url);
        Swing.click(options, "OK");
        Swing.awaitClosed(options);
        Preferences stored = Preferences.userNodeForPackage(ConfigUtil.class);
        // The new configuration is stored as entry 2, and its key is stored neither empty nor as
        // the typed text.
        assertEquals("local", stored.get("api.config.2.name", null));
        assertFalse(List.of("", "secret-key").contains(stored.get("api.config.2.key", "")));
        // Clearing and reloading the static map shows the stored key reads back as the typed
        // value.
        ConfigUtil.apiConfigs.clear();
        ConfigUtil.loadApiConfigsFromPreferences();
        assertEquals("secret-key", ConfigUtil.getCurrentApiConfig().getKey());
        Swing.click(Swing.awaitDialog("AI Reverse"), "Cancel");

        JDialog again = openOptions();
        assertEquals(List.of("OpenAI", "local"), configurations(again));
        assertEquals("local", Swing.find(again, JComboBox.class, c -> true).getSelectedItem());
        // The first Delete removes local; the second, on the last remaining entry, restores the
        // default and reports it.
        Swing.click(again, "Delete");
        assertEquals(List.of("OpenAI"), configurations(again));
        Swing.click(again, "Delete");
        assertEquals("The last configuration was deleted, so the default configuration was restored.", Swing.closeMessage());
        assertEquals(List.of("OpenAI"), configurations(again));
        Swing.click(again, "Cancel");
        Swing.click(Swing.awaitDialog("AI Reverse"), "Cancel");

        JDialog cleared = openOptions();
        // The name field is cleared before OK, and afterwards only the default name is left in the
        // map.
        fill(cleared, "");
        Swing.click(cleared, "OK");
        Swing.awaitClosed(cleared);
        assertEquals(Set.of("OpenAI"), ConfigUtil.apiConfigs.keySet());
        Swing.click(Swing.awaitDialog("AI Reverse"), "Cancel");
    }
}
