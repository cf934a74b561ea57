/*
 * Helpers the reverse tests share to point the plug-in at ChatModelStandIn and to read the host
 * model back. startChatModel sets the static ConfigUtil fields that choose the AI server.
 * findClass and fqn identify model classes by a path-like name, and sessions lists the folders
 * under the default import directory.
 */
package dalvavo;

import dalvavo.util.ApiConfig;
import dalvavo.util.ConfigUtil;
import dalvavo.util.JsonSession;

import com.change_vision.jude.api.inf.DalvavoAPI;
import com.change_vision.jude.api.inf.model.IClass;
import com.change_vision.jude.api.inf.model.IDiagram;
import com.change_vision.jude.api.inf.model.INamedElement;
import com.change_vision.jude.api.inf.project.ProjectAccessor;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import standin.ChatModelStandIn;

/** The stand-ins that tests run the plug-in on: the chat model server and the host model. */
public final class StandIns {

    private StandIns() {
    }

    /** Starts the chat model stand-in on a free port and makes a configuration for it current. */
    public static HttpServer startChatModel(int lengthLimit) throws IOException {
        // Port 0 lets the system choose a port, and the URL is built from the port it got.
        HttpServer server = ChatModelStandIn.start(0, lengthLimit);
        ApiConfig config = new ApiConfig("stand-in", "http://localhost:" + server.getAddress().getPort() + "/v1",
                "test-key", "stand-in-model");
        ConfigUtil.apiConfigs.put(config.getName(), config);
        ConfigUtil.currentConfigName = config.getName();
        return server;
    }

    public static ProjectAccessor project() throws ClassNotFoundException {
        return DalvavoAPI.getDalvavoAPI().getProjectAccessor();
    }

    /** The class of a "::"/"$" FQN in the host model, or null. */
    public static IClass findClass(String fqn) throws Exception {
        // Scans every class in the project and returns the first whose name matches, or null if
        // none does.
        return project().findElements(IClass.class).stream().filter(cls -> fqn.equals(fqn(cls))).findFirst().orElse(null);
    }

    public static String fqn(INamedElement element) {
        // Example: for Clock owned by package time, which the project root owns, the root has no
        // owner and gives no prefix, so fqn(time) is "time" and Clock gives "time::Clock"; a class
        // Inner nested in Clock gives "time::Clock$Inner".
        String prefix = element.getOwner() instanceof INamedElement owner && owner.getOwner() != null
                ? fqn(owner) + (owner instanceof IClass ? "$" : "::") : "";
        return prefix + element.getName();
    }

    public static List<IDiagram> openDiagrams() throws Exception {
        return Arrays.asList(project().getViewManager().getDiagramViewManager().getOpenDiagrams());
    }

    /** The session folders under json-data. */
    public static List<Path> sessions() throws IOException {
        Path jsonData = Path.of(JsonSession.getDefaultImportDirectory());
        // The folder is created first, so Files.list works even before any session has been saved.
        Files.createDirectories(jsonData);
        try (Stream<Path> sessions = Files.list(jsonData)) {
            // toList collects the entries before try-with-resources closes the directory stream.
            return sessions.toList();
        }
    }

    public static void write(Path dir, String file, String code) throws IOException {
        Path path = dir.resolve(file);
        // Parent directories are made so that nested paths such as "shop/model/Item.java" can be
        // written directly, and an existing file is replaced.
        Files.createDirectories(path.getParent());
        Files.writeString(path, code);
    }
}
