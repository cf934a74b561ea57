/*
 * Runs sequence-diagram tool calls whose arguments, such as "$d.id", name an earlier step by its
 * alias and a field of its result, and checks the diagram, messages, activations and combined
 * fragments produced. run wraps the calls in a tool_calls object inside one transaction and
 * returns the step objects in order. diagram finds the created sequence diagram by the id in step
 * 0. Both tests start from DIAGRAM_AND_LIFELINES, so indexes 0 to 5 hold its six calls and each
 * test's own calls begin at index 6.
 */
package dalvavo.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import dalvavo.StandIns;

import com.change_vision.jude.api.inf.editor.TransactionManager;
import com.change_vision.jude.api.inf.model.ICombinedFragment;
import com.change_vision.jude.api.inf.model.IInteractionOperand;
import com.change_vision.jude.api.inf.model.IMessage;
import com.change_vision.jude.api.inf.model.ISequenceDiagram;
import com.change_vision.jude.api.inf.presentation.INodePresentation;
import com.change_vision.jude.api.inf.presentation.IPresentation;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The sequence-diagram tools as the program runs them, with references to earlier steps. */
class SequenceToolsTest {

    /**
     * Ends with a comma so a test can append its own calls; the aliases d, charge, cashier and
     * bank are the keys later $-references use.
     */
    private static final String DIAGRAM_AND_LIFELINES = """
              {"tool": "create_sequence_diagram_tool", "arguments": {"diagramName": "Pay", "packageName": "pay"}, "alias": "d"},
              {"tool": "create_class_tool", "arguments": {"className": "Cashier", "packageName": "pay", "isKeepMember": true}},
              {"tool": "create_class_tool", "arguments": {"className": "Bank", "packageName": "pay", "isKeepMember": true}},
              {"tool": "create_operation_tool", "arguments": {"owner": "pay::Bank", "name": "charge", "returnType": "boolean"}, "alias": "charge"},
              {"tool": "create_lifeline_tool", "arguments": {"diagramId": "$d.id", "baseClass": "pay::Cashier"}, "alias": "cashier"},
              {"tool": "create_lifeline_tool", "arguments": {"diagramId": "$d.id", "baseClass": "pay::Bank", "name": "bank"}, "alias": "bank"},
            """;

    /**
     * The result is reduced to its steps array, and tests read each step's status and ids by
     * index.
     */
    private static List<JsonObject> run(String toolCalls) throws Exception {
        TransactionManager.beginTransaction();
        try {
            return new ToolSequenceExecutor(new ToolExecutor()).executeSequence("{\"tool_calls\": [" + toolCalls + "]}")
                    .getAsJsonArray("steps").asList().stream().map(JsonElement::getAsJsonObject).toList();
        } finally {
            TransactionManager.endTransaction();
        }
    }

    /**
     * Step 0 is create_sequence_diagram_tool, so its id picks the right diagram out of all
     * sequence diagrams in the project.
     */
    private static ISequenceDiagram diagram(List<JsonObject> steps) throws Exception {
        return (ISequenceDiagram) StandIns.project().findElements(ISequenceDiagram.class).stream()
                .filter(d -> d.getId().equals(steps.get(0).get("id").getAsString())).findFirst().get();
    }

    @Test
    void referencesToEarlierStepsPassTheirIdsOn() throws Exception {
        // parse keeps the $ in the step key and takes only the segment after the first dot as the
        // field: "$m.targetActivationId.x" gives "$m" and "targetActivationId". An empty field or
        // a missing leading $ gives null.
        assertEquals("$m", VariableReference.parse("$m.targetActivationId.x").getStepKey());
        assertEquals("targetActivationId", VariableReference.parse("$m.targetActivationId.x").getField());
        assertNull(VariableReference.parse("$m."));
        assertNull(VariableReference.parse("m.id"));

        // The second message starts at "$m.targetActivationId", the activation the first message
        // made on the bank lifeline, and the third names an alias no step defined.
        List<JsonObject> steps = run(DIAGRAM_AND_LIFELINES + """
                  {"tool": "create_message_tool", "arguments": {"diagramId": "$d.id", "sourceId": "$cashier.id", "targetId": "$bank.id", "operationId": "$charge.id", "messageType": "sync", "messageName": "charge", "parameters": "10", "y": 100}, "alias": "m"},
                  {"tool": "create_message_tool", "arguments": {"diagramId": "$d.id", "sourceId": "$m.targetActivationId", "targetId": "$cashier.id", "messageType": "async", "messageName": "done", "y": 150}},
                  {"tool": "create_message_tool", "arguments": {"diagramId": "$d.id", "sourceId": "$nothing.id", "targetId": "$bank.id", "messageType": "sync", "messageName": "lost", "y": 200}}
                """);

        ISequenceDiagram diagram = diagram(steps);
        IMessage[] messages = diagram.getInteraction().getMessages();
        assertEquals(List.of("charge", "done"), Arrays.stream(messages).map(IMessage::getName).toList());
        assertEquals("charge", messages[0].getOperation().getName());
        assertEquals("10", messages[0].getArgument());
        // Because the activation id was used as sourceId, the sender of "done" is the bank
        // lifeline.
        assertEquals("bank", messages[1].getSource().getName());
        assertEquals(List.of(false, true), Arrays.stream(messages).map(IMessage::isAsynchronous).toList());
        // Step 6 is the first message; its targetActivationId matches a presentation whose
        // parent's model is the same lifeline as the second message's source.
        IPresentation activation = Arrays.stream(diagram.getPresentations())
                .filter(p -> p.getID().equals(steps.get(6).get("targetActivationId").getAsString())).findFirst().get();
        assertSame(messages[1].getSource(), ((INodePresentation) activation).getParent().getModel());
        // Step 8, with the unknown $nothing reference, reports error while the two messages before
        // it remain in the interaction.
        assertEquals("error", steps.get(8).get("status").getAsString());
    }

    @Test
    void theMessageAndFragmentToolsRefuseBadArgumentsAndNestFragmentsInsideTheirParent() throws Exception {
        // Steps 6 to 8 are expected to fail: a reply message, a message without y, and a loop
        // covering no lifelines. The alt and the opt inside it succeed.
        List<JsonObject> steps = run(DIAGRAM_AND_LIFELINES + """
                  {"tool": "create_message_tool", "arguments": {"diagramId": "$d.id", "sourceId": "$cashier.id", "targetId": "$bank.id", "messageType": "reply", "messageName": "back", "y": 100}},
                  {"tool": "create_message_tool", "arguments": {"diagramId": "$d.id", "sourceId": "$cashier.id", "targetId": "$bank.id", "messageType": "sync", "messageName": "noY"}},
                  {"tool": "create_combined_fragment_tool", "arguments": {"diagramId": "$d.id", "fragmentType": "loop", "coveredLifelineIds": [], "y": 100, "height": 50, "operands": [{"height": 50}]}},
                  {"tool": "create_combined_fragment_tool", "arguments": {"diagramId": "$d.id", "fragmentType": "alt", "coveredLifelineIds": ["$cashier.id", "$bank.id"], "y": 100, "height": 500, "operands": [{"guard": "ok", "height": 300}, {"guard": "else", "height": 200}]}, "alias": "alt"},
                  {"tool": "create_combined_fragment_tool", "arguments": {"diagramId": "$d.id", "fragmentType": "opt", "coveredLifelineIds": ["$cashier.id"], "y": 150, "height": 100, "operands": [{"guard": "retry", "height": 100}]}}
                """);

        assertEquals(List.of("error", "error", "error", "success", "success"),
                steps.subList(6, 11).stream().map(step -> step.get("status").getAsString()).toList());
        ISequenceDiagram diagram = diagram(steps);
        // Only the alt and the opt were created, taken in presentation order, so index 0 is the
        // alt and index 1 the opt.
        List<INodePresentation> fragments = Arrays.stream(diagram.getPresentations())
                .filter(p -> p.getType().equals("CombinedFragment")).map(INodePresentation.class::cast).toList();
        assertEquals(List.of("ok", "else"), Arrays.stream(((ICombinedFragment) fragments.get(0).getModel())
                .getInteractionOperands()).map(IInteractionOperand::getGuard).toList());
        // The first operand's height of 300 is stored in the operand.1.length property, formatted
        // as the double "300.0".
        assertEquals("300.0", fragments.get(0).getProperty("operand.1.length"));
        // The opt, at y 150, lies within the alt's span of 100 to 600, so it is nested and placed
        // 10 to the right of the alt's x.
        assertEquals(fragments.get(0).getLocation().getX() + 10, fragments.get(1).getLocation().getX());
        INodePresentation cashier = (INodePresentation) diagram.getPresentations()[0];
        // The lifeline is expected to reach 10 past 600, the alt's bottom (100 + 500), measured
        // from the bottom of its head: for a head at y 40 with height 30 the length is 600 - 40 -
        // 30 + 10 = 540.
        assertEquals(String.valueOf(600 - cashier.getLocation().getY() - cashier.getHeight() + 10), cashier.getProperty("lifeline_length"));
    }
}
