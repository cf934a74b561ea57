/*
 * Checks, in the real settings folder under the user's home, that loading the settings moves an
 * old properties file and log into the ai-reverse folder. It also checks that bad or missing
 * values keep their defaults, and that an old rotated log stays in place when the new folder
 * already holds one.
 */
package dalvavo.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Job 7: settings and logs left at the old place are moved to ai-reverse/ when the settings load. */
class ConfigUtilTest {

    private static final Path EDITION = Path.of(System.getProperty("user.home"), ".dalvavo", "professional");

    @Test
    void anOldSettingsFileAndOldLogsMoveToTheNewFolder() throws Exception {
        // Deletes the deepest paths first, because a folder can be deleted only once it is empty,
        // then makes the folder again so the test starts from a known state.
        Path newFolder = EDITION.resolve("ai-reverse");
        if (Files.exists(newFolder)) {
            try (Stream<Path> files = Files.walk(newFolder)) {
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        Files.createDirectories(newFolder);
        Files.writeString(EDITION.resolve("ai-reverse.properties"), "sourceDirectory=/old/src\nmaxDepth=deep\n");
        Files.writeString(EDITION.resolve("ai-reverse.log"), "old log");
        Files.writeString(EDITION.resolve("ai-reverse.log.1"), "older log");
        // Has the same name as the old ai-reverse.log.1, which must not overwrite it.
        Files.writeString(newFolder.resolve("ai-reverse.log.1"), "kept");

        // This is the first use of ConfigUtil, after the old files exist. "deep" is not a number,
        // so maxDepth reads 5.
        assertEquals("/old/src", ConfigUtil.sourceDirectory);
        assertEquals(5, ConfigUtil.maxDepth);
        assertEquals("classDiagram", ConfigUtil.diagramType);
        assertFalse(Files.exists(EDITION.resolve("ai-reverse.properties")));
        assertTrue(Files.readString(newFolder.resolve("ai-reverse.properties")).contains("sourceDirectory=/old/src"));
        assertEquals("old log", Files.readString(newFolder.resolve("ai-reverse.log")));
        assertEquals("kept", Files.readString(newFolder.resolve("ai-reverse.log.1")));
        assertTrue(Files.exists(EDITION.resolve("ai-reverse.log.1")));
    }
}
