/*
 * Runs ClassDiagramReverser end to end against ChatModelStandIn and checks both what reaches the
 * host model and the message shown at the end. Each test queues the reverse on the Swing event
 * thread, reads its closing message, then looks up classes by their "::" names and lists the open
 * diagrams. Tests that need a length-limited or misbehaving AI server switch the current API
 * configuration and set it back in a finally block, so later tests again use the server started in
 * startChatModel.
 */
package dalvavo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dalvavo.action.ClassDiagramReverser;
import dalvavo.util.ApiConfig;
import dalvavo.util.ConfigUtil;

import com.change_vision.jude.api.inf.model.IAttribute;
import com.change_vision.jude.api.inf.model.IClass;
import com.change_vision.jude.api.inf.model.IDiagram;
import com.change_vision.jude.api.inf.model.IEnumeration;
import com.change_vision.jude.api.inf.model.INamedElement;
import com.change_vision.jude.api.inf.presentation.IPresentation;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClassDiagramReverseTest {

    @BeforeAll
    static void startChatModel() throws Exception {
        // Integer.MAX_VALUE is also the limit that the finally blocks below restore after a
        // limited server.
        StandIns.startChatModel(Integer.MAX_VALUE);
    }

    @Test
    void reversesTwoPackagesIntoTheModelAndOneOpenDiagramEach(@TempDir Path code) throws Exception {
        // The two packages, shop and shop.model, give the two diagrams expected below; Order's
        // fields cover an initial value, a generic collection and a field typed by an enum from
        // the same package.
        StandIns.write(code, "shop/Order.java", """
                package shop;

                import java.util.List;
                import shop.model.Item;

                public class Order {
                    private final String id = "A-1";
                    private List<Item> items;
                    private Status status;

                    public int total(int discount) {
                        return 0;
                    }
                }
                """);
        StandIns.write(code, "shop/Status.java", "package shop;\n\npublic enum Status { NEW, PAID }\n");
        StandIns.write(code, "shop/model/Item.java", """
                package shop.model;

                public abstract class Item implements Comparable<Item> {
                    protected double price;
                }
                """);
        StandIns.write(code, "shop/model/Book.java", "package shop.model;\n\npublic class Book extends Item {\n}\n");

        // The reverse runs on the Swing event thread, and the text of the message that ends it is
        // what is checked below.
        SwingUtilities.invokeLater(() -> new ClassDiagramReverser(true, true).execute(code, true));
        String message = Swing.closeMessage();

        assertTrue(message.contains("2 diagram(s) created"), message);
        IClass order = StandIns.findClass("shop::Order");
        // The String field keeps its full "::" type expression, and its initial value keeps the
        // quotes.
        IAttribute id = Arrays.stream(order.getAttributes()).filter(a -> a.getName().equals("id")).findFirst().get();
        assertEquals("java::lang::String", id.getTypeExpression());
        assertEquals("\"A-1\"", id.getInitialValue());
        // For List<Item> the attribute's type is the element type Item, not List.
        IAttribute items = Arrays.stream(order.getAttributes()).filter(a -> a.getName().equals("items")).findFirst().get();
        assertEquals("Item", items.getType().getName());
        // The status field is looked for only among attributes without an association, so it must
        // stay a plain attribute.
        assertEquals("status", Arrays.stream(order.getAttributes()).filter(a -> a.getAssociation() == null && a.getName().equals("status"))
                .findFirst().get().getName());
        assertEquals("total", order.getOperations()[0].getName());
        // The enum becomes an IEnumeration whose literals keep their source order.
        assertEquals(List.of("NEW", "PAID"), Arrays.stream(((IEnumeration) StandIns.findClass("shop::Status")).getEnumerationLiterals())
                .map(INamedElement::getName).toList());
        IClass item = StandIns.findClass("shop::model::Item");
        assertTrue(item.isAbstract());
        // Book's generalization points at the same Item element, and Item's implements clause
        // becomes a realization whose supplier is named Comparable.
        assertEquals(item, StandIns.findClass("shop::model::Book").getGeneralizations()[0].getSuperType());
        assertEquals("Comparable", item.getClientRealizations()[0].getSupplier().getName());

        List<IDiagram> diagrams = StandIns.openDiagrams();
        // There is one diagram per package, named by the last segment of the package name, so
        // shop.model gives "model"; the names are sorted, so their order in openDiagrams does not
        // matter here.
        assertEquals(List.of("model", "shop"), diagrams.stream().map(IDiagram::getName).sorted().toList());
        IDiagram shop = diagrams.stream().filter(d -> d.getName().equals("shop")).findFirst().get();
        // The shop diagram shows Order and Status, and sorting the presentation types puts "Class"
        // before "Enumeration".
        assertEquals(List.of("Class", "Enumeration"), Arrays.stream(shop.getPresentations()).map(IPresentation::getType).sorted().toList());
        assertEquals("true", shop.getPresentations()[0].getProperty("attribute_visibility"));
    }

    /**
     * Runs a reverse with false as its second argument and returns the text of the message that
     * ends it.
     */
    private static String reverse(Path code) throws Exception {
        SwingUtilities.invokeLater(() -> new ClassDiagramReverser(true, false).execute(code, true));
        return Swing.closeMessage();
    }

    /** A class with this many int fields, about 25 characters each. */
    private static String classWithFields(String name, int fields) {
        // Example: classWithFields("A", 2) gives class A in package big with the lines for field0
        // and field1, so its name in the model is big::A.
        return "package big;\n\npublic class " + name + " {\n" + IntStream.range(0, fields)
                .mapToObj(i -> "    private int field" + i + ";\n").collect(Collectors.joining()) + "}\n";
    }

    @Test
    void aMissingFolderAFolderWithoutCodeAndAFailedConnectionAreReported(@TempDir Path folder) throws Exception {
        // A missing folder is reported on its own, with no AI server involved.
        assertEquals("The source directory does not exist or is not a directory.", reverse(folder.resolve("missing")));

        // A folder holding only a README has no source files, and the message names that folder.
        Files.writeString(folder.resolve("README.md"), "# Notes");
        assertEquals("No source code files were found in " + folder + ".", reverse(folder));

        StandIns.write(folder, "A.java", "class A {}");
        String current = ConfigUtil.currentConfigName;
        // The socket takes a free port and is closed at the end of the try, so the "dead"
        // configuration points at a port with nothing listening and the connection fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            ConfigUtil.apiConfigs.put("dead", new ApiConfig("dead", "http://localhost:" + closed.getLocalPort() + "/v1", "k", "m"));
        }
        ConfigUtil.currentConfigName = "dead";
        // The finally block restores the previous configuration even when the assertion fails.
        try {
            assertEquals("Could not connect to the AI. Check the API settings in Options.", reverse(folder));
        } finally {
            ConfigUtil.currentConfigName = current;
        }
        // A.java is in the folder, yet a failed connection leaves no class A in the model.
        assertNull(StandIns.findClass("A"));
    }

    @Test
    void aBatchTooLongIsSplitAndAFileTooLongAloneIsSkippedAndListed(@TempDir Path code) throws Exception {
        // By the size noted on classWithFields, each 560-field file is about 14,000 characters, so
        // all three together, about 42,000, exceed the 40,000 limit and must be split while each
        // file alone fits; Huge, about 60,000, exceeds the limit even alone.
        for (String name : List.of("First", "Second", "Third")) {
            StandIns.write(code, name + ".java", classWithFields(name, 560));
        }
        StandIns.write(code, "Huge.java", classWithFields("Huge", 2400));
        // The folders are listed before the run, so the comparison below shows that the run leaves
        // no new session folder behind, even with a file skipped.
        List<Path> sessionsBefore = StandIns.sessions();
        HttpServer limited = StandIns.startChatModel(40000);
        try {
            String message = reverse(code);

            // Skipped files are listed in brackets at the very end of the message.
            assertTrue(message.endsWith("skipped:\n[Huge.java]"), message);
            for (String name : List.of("First", "Second", "Third")) {
                assertEquals(560, StandIns.findClass("big::" + name).getAttributes().length);
            }
            assertNull(StandIns.findClass("big::Huge"));
            assertEquals(sessionsBefore, StandIns.sessions());
        } finally {
            limited.stop(0);
            StandIns.startChatModel(Integer.MAX_VALUE);
        }
    }

    @Test
    void twoFilesThatFailTogetherBelowTheSmallestBatchSizeAreSentApart(@TempDir Path code) throws Exception {
        // By the same measure each 480-field file is about 12,000 characters, so the pair, about
        // 24,000, exceeds the 20,000 limit while each file alone fits and must be sent on its own.
        StandIns.write(code, "Left.java", classWithFields("Left", 480));
        StandIns.write(code, "Right.java", classWithFields("Right", 480));
        HttpServer limited = StandIns.startChatModel(20000);
        try {
            // Both classes are in package big, so they share a single diagram.
            assertTrue(reverse(code).contains("1 diagram(s) created"));
            assertEquals(480, StandIns.findClass("big::Right").getAttributes().length);
        } finally {
            limited.stop(0);
            StandIns.startChatModel(Integer.MAX_VALUE);
        }
    }

    @Test
    void aBatchThatKeepsGettingAnswersWithoutChoicesIsTriedThreeTimesThenSkipped(@TempDir Path code) throws Exception {
        StandIns.write(code, "A.java", "class A {}");
        AtomicInteger requests = new AtomicInteger();
        HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every request gets a well-formed chat completion whose choices array is empty, so no
        // answer can be taken from it.
        empty.createContext("/", exchange -> {
            // The counter counts every request this server receives, not only the tries of the
            // batch.
            requests.incrementAndGet();
            byte[] body = "{\"id\": \"c\", \"object\": \"chat.completion\", \"created\": 0, \"model\": \"m\", \"choices\": []}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        empty.start();
        String current = ConfigUtil.currentConfigName;
        ConfigUtil.apiConfigs.put("empty", new ApiConfig("empty", "http://localhost:" + empty.getAddress().getPort() + "/v1", "k", "m"));
        ConfigUtil.currentConfigName = "empty";
        try {
            String message = reverse(code);
            assertTrue(message.endsWith("skipped:\n[A.java]"), message);
            // The 4 covers all the requests the reverse sent to this server, the three tries of
            // the batch that the test name counts among them.
            assertEquals(4, requests.get());
        } finally {
            ConfigUtil.currentConfigName = current;
            empty.stop(0);
        }
    }

    @Test
    void aSimulatedOutOfMemoryKeepsTheSessionFolderAndNamesIt(@TempDir Path code) throws Exception {
        StandIns.write(code, "Lost.java", "package lost;\n\npublic class Lost {\n}\n");
        List<Path> sessionsBefore = StandIns.sessions();
        // These properties make the reverse simulate running out of memory; the finally block
        // clears them so later tests run normally.
        System.setProperty("dalvavo.ai-reverse.simulate.oom", "true");
        System.setProperty("dalvavo.ai-reverse.simulate.oom.at", "1");
        try {
            SwingUtilities.invokeLater(() -> new ClassDiagramReverser(true, true).execute(code, true));
            String message = Swing.closeMessage();

            // The new session folder is the one missing from the earlier listing.
            Path session = StandIns.sessions().stream().filter(s -> !sessionsBefore.contains(s)).findFirst().get();
            // The message names the kept session folder, which still holds the saved answer
            // json-001.json, while nothing reached the model.
            assertTrue(message.contains(session.toString()), message);
            assertTrue(Files.exists(session.resolve("json-001.json")));
            assertNull(StandIns.findClass("lost::Lost"));
            assertFalse(StandIns.openDiagrams().stream().anyMatch(d -> d.getName().equals("lost")));
        } finally {
            System.clearProperty("dalvavo.ai-reverse.simulate.oom");
            System.clearProperty("dalvavo.ai-reverse.simulate.oom.at");
        }
    }
}
