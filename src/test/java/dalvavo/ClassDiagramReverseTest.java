package dalvavo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dalvavo.action.ClassDiagramReverser;

import com.change_vision.jude.api.inf.model.IAttribute;
import com.change_vision.jude.api.inf.model.IClass;
import com.change_vision.jude.api.inf.model.IDiagram;
import com.change_vision.jude.api.inf.model.IEnumeration;
import com.change_vision.jude.api.inf.model.INamedElement;
import com.change_vision.jude.api.inf.presentation.IPresentation;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClassDiagramReverseTest {

    private static HttpServer chatModel;

    @BeforeAll
    static void startChatModel() throws Exception {
        chatModel = StandIns.startChatModel(Integer.MAX_VALUE);
    }

    @AfterAll
    static void stopChatModel() {
        chatModel.stop(0);
    }

    @Test
    void reversesTwoPackagesIntoTheModelAndOneOpenDiagramEach(@TempDir Path code) throws Exception {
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

        SwingUtilities.invokeLater(() -> new ClassDiagramReverser(true, true).execute(code, true));
        String message = Swing.closeMessage();

        assertTrue(message.contains("2 diagram(s) created"), message);
        IClass order = StandIns.findClass("shop::Order");
        IAttribute id = Arrays.stream(order.getAttributes()).filter(a -> a.getName().equals("id")).findFirst().get();
        assertEquals("java::lang::String", id.getTypeExpression());
        assertEquals("\"A-1\"", id.getInitialValue());
        IAttribute items = Arrays.stream(order.getAttributes()).filter(a -> a.getName().equals("items")).findFirst().get();
        assertEquals("Item", items.getType().getName());
        assertEquals("status", Arrays.stream(order.getAttributes()).filter(a -> a.getAssociation() == null && a.getName().equals("status"))
                .findFirst().get().getName());
        assertEquals("total", order.getOperations()[0].getName());
        assertEquals(List.of("NEW", "PAID"), Arrays.stream(((IEnumeration) StandIns.findClass("shop::Status")).getEnumerationLiterals())
                .map(INamedElement::getName).toList());
        IClass item = StandIns.findClass("shop::model::Item");
        assertTrue(item.isAbstract());
        assertEquals(item, StandIns.findClass("shop::model::Book").getGeneralizations()[0].getSuperType());
        assertEquals("Comparable", item.getClientRealizations()[0].getSupplier().getName());

        List<IDiagram> diagrams = StandIns.openDiagrams();
        assertEquals(List.of("model", "shop"), diagrams.stream().map(IDiagram::getName).sorted().toList());
        IDiagram shop = diagrams.stream().filter(d -> d.getName().equals("shop")).findFirst().get();
        assertEquals(List.of("Class", "Enumeration"), Arrays.stream(shop.getPresentations()).map(IPresentation::getType).sorted().toList());
        assertEquals("true", shop.getPresentations()[0].getProperty("attribute_visibility"));
    }
}
