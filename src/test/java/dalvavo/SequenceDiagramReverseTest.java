/*
 * Runs SequenceDiagramReverser on a small shop codebase and checks the lifelines, messages and
 * combined fragments of the diagram it opens. Entries are typed as "Class.method(params)" lines,
 * or found by the reverser when the text is empty. A lower depth drops calls that are nested
 * deeper. Each run must report exactly one diagram, which is read back as the last open diagram.
 */
package dalvavo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dalvavo.action.SequenceDiagramReverser;

import com.change_vision.jude.api.inf.model.ICombinedFragment;
import com.change_vision.jude.api.inf.model.IInteractionOperand;
import com.change_vision.jude.api.inf.model.ILifeline;
import com.change_vision.jude.api.inf.model.IMessage;
import com.change_vision.jude.api.inf.model.ISequenceDiagram;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SequenceDiagramReverseTest {

    @BeforeAll
    static void startChatModel() throws Exception {
        StandIns.startChatModel(Integer.MAX_VALUE);
    }

    /**
     * placeOrder covers an object creation, a call into a private method, an if/else and a for
     * loop, each of which the first test expects in the diagram.
     */
    static void writeShop(Path code) throws Exception {
        StandIns.write(code, "OrderService.java", """
                package shop;

                public class OrderService {
                    private final Repository repository = new Repository();

                    public void placeOrder(int quantity) {
                        Order order = new Order(quantity);
                        if (order.isValid()) {
                            repository.save(order);
                        } else {
                            order.reject();
                        }
                        for (int i = 0; i < quantity; i++) {
                            repository.log(i);
                        }
                    }
                }

                class Order {
                    Order(int quantity) {
                    }

                    boolean isValid() {
                        return check();
                    }

                    private boolean check() {
                        return true;
                    }

                    void reject() {
                    }
                }

                class Repository {
                    void save(Order order) {
                    }

                    void log(int line) {
                    }
                }
                """);
    }

    private static ISequenceDiagram reverse(Path code, String entries, int depth) throws Exception {
        SwingUtilities.invokeLater(() -> new SequenceDiagramReverser(entries, depth).execute(code, true));
        String message = Swing.closeMessage();
        // Every caller expects exactly one diagram, so the newest open diagram is taken as the
        // result.
        assertTrue(message.contains("1 diagram(s) created"), message);
        return (ISequenceDiagram) StandIns.openDiagrams().getLast();
    }

    @Test
    void typedEntryBecomesASequenceDiagramWithLifelinesMessagesAndFragments(@TempDir Path code) throws Exception {
        writeShop(code);

        // Entries are separated by a newline; NoSuch.method() names no code in the folder, and the
        // run still reports one diagram.
        ISequenceDiagram diagram = reverse(code, "OrderService.placeOrder(int)\nNoSuch.method()", 5);

        assertEquals("OrderService.placeOrder", diagram.getName());
        // The entry's caller becomes an :ExternalCaller lifeline, the local variable order gives
        // the named lifeline order:Order, and the other lifelines stay unnamed.
        assertEquals(List.of(":ExternalCaller", ":OrderService", "order:Order", ":Repository"),
                Arrays.stream(diagram.getInteraction().getLifelines()).map(SequenceDiagramReverseTest::label).toList());
        IMessage[] messages = diagram.getInteraction().getMessages();
        // Messages follow execution order: check, called inside isValid, comes right after it, and
        // the constructor call shows as a create message.
        assertEquals(List.of("sync placeOrder", "create Order", "sync isValid", "sync check", "sync save", "sync reject", "sync log"),
                Arrays.stream(messages).map(m -> m.getKind() + " " + m.getName()).toList());
        assertEquals("save", messages[4].getOperation().getName());
        // save's argument keeps the source expression order.
        assertEquals("order", messages[4].getArgument());
        List<ICombinedFragment> fragments = List.of(diagram.getInteraction().getFragments());
        assertEquals(List.of("alt", "loop"), fragments.stream().map(ICombinedFragment::getInteractionOperator).toList());
        // The if/else becomes an alt fragment whose guards are the condition and then "else", and
        // the for loop becomes a loop fragment.
        assertEquals(List.of("order.isValid()", "else"), Arrays.stream(fragments.get(0).getInteractionOperands())
                .map(IInteractionOperand::getGuard).toList());
    }

    @Test
    void withoutTypedEntriesTheEntriesAreDiscoveredAndTheDepthIsKept(@TempDir Path code) throws Exception {
        writeShop(code);

        ISequenceDiagram diagram = reverse(code, "", 1);

        assertEquals("OrderService.placeOrder", diagram.getName());
        // Compared with depth 5, check, which is reached only from inside isValid, is missing, and
        // the constructor message is named Order.
        assertEquals(List.of("placeOrder", "Order", "isValid", "save", "reject", "log"),
                Arrays.stream(diagram.getInteraction().getMessages()).map(IMessage::getName).toList());
    }

    /**
     * Example: the unnamed lifeline whose base is OrderService gives ":OrderService".
     */
    private static String label(ILifeline lifeline) {
        return lifeline.getName() + ":" + lifeline.getBase().getName();
    }
}
