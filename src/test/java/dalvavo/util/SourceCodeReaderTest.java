/*
 * Checks that SourceCodeReader.readContent strips comments by language without touching code that
 * merely looks like a comment.
 */
package dalvavo.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The code sent to the model loses its comments and nothing else. */
class SourceCodeReaderTest {

    @Test
    void luaAndElixirLoseOnlyTheirOwnComments(@TempDir Path folder) throws Exception {
        Path lua = Files.writeString(folder.resolve("list.lua"), "local n = #items -- count\n");
        Path elixir = Files.writeString(folder.resolve("user.ex"), "user = %User{name: \"a\"} # new\n");

        // In Lua the "#" length operator stays and "--" starts the comment. In Elixir "#" starts
        // it. The trailing space and newline go as well.
        assertEquals("local n = #items", SourceCodeReader.readContent(lua));
        assertEquals("user = %User{name: \"a\"}", SourceCodeReader.readContent(elixir));
    }
}
