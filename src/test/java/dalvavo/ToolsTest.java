/*
 * Runs JSON tool_calls answers through ToolSequenceExecutor inside a model transaction, then
 * checks the class-diagram elements left behind by looking them up by qualified name. run wraps
 * each answer in beginTransaction and endTransaction and returns the executor's result, and
 * statuses reduces that result to one status string per step. The first test checks both each
 * step's outcome and the built classes, members and relations. The second test runs three answers
 * in turn against the same Account element, so its later assertions depend on what the earlier
 * runs left in the model.
 */
package dalvavo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dalvavo.ai.ToolExecutor;
import dalvavo.ai.ToolSequenceExecutor;

import com.change_vision.jude.api.inf.editor.TransactionManager;
import com.change_vision.jude.api.inf.model.AggregationKind;
import com.change_vision.jude.api.inf.model.IAttribute;
import com.change_vision.jude.api.inf.model.IClass;
import com.change_vision.jude.api.inf.model.IEnumeration;
import com.change_vision.jude.api.inf.model.INamedElement;
import com.change_vision.jude.api.inf.model.IOperation;
import com.change_vision.jude.api.inf.model.IParameter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The class-diagram tools as the program runs them: a tool_calls answer through ToolSequenceExecutor. */
class ToolsTest {

    /**
     * Returns the executor's result object; the tests expect its steps array to hold one entry per
     * tool call, in call order.
     */
    static JsonObject run(String toolCalls) throws Exception {
        // The model edits the tools make need an open transaction, and endTransaction sits in
        // finally so an exception from the executor still closes it and the next run can begin its
        // own.
        TransactionManager.beginTransaction();
        try {
            return new ToolSequenceExecutor(new ToolExecutor()).executeSequence(toolCalls);
        } finally {
            TransactionManager.endTransaction();
        }
    }

    /**
     * Steps without a status field map to "none"; in the first test the final
     * optimize_association_tool step is expected to give "none", not "success".
     */
    static List<String> statuses(JsonObject result) {
        return result.getAsJsonArray("steps").asList().stream().map(JsonElement::getAsJsonObject)
                .map(step -> step.has("status") ? step.get("status").getAsString() : "none").toList();
    }

    @Test
    void classDiagramToolCallsBuildClassesMembersAndRelations() throws Exception {
        // Thirteen calls: four classes in two packages, an enumeration, two attributes and an
        // operation on Circle, three relations, then a generalization of Circle to itself, and
        // optimize_association_tool with empty arguments.
        JsonObject result = run("""
                {"tool_calls": [
                  {"tool": "create_class_tool", "arguments": {"className": "Shape", "packageName": "geo::core", "isAbstract": true, "templateParameters": ["T"]}},
                  {"tool": "create_class_tool", "arguments": {"className": "Drawable", "packageName": "geo::core", "stereotype": "interface"}},
                  {"tool": "create_class_tool", "arguments": {"className": "Circle", "packageName": "geo::core"}},
                  {"tool": "create_class_tool", "arguments": {"className": "Canvas", "packageName": "geo::ui"}},
                  {"tool": "create_enumeration_tool", "arguments": {"className": "Color", "packageName": "geo::core", "literals": [{"name": "RED"}, {"name": "BLUE"}]}},
                  {"tool": "create_attribute_tool", "arguments": {"owner": "geo::core::Circle", "name": "radius", "type": "double", "visibility": "Private", "isChangeable": false, "initialValue": "1.0"}},
                  {"tool": "create_attribute_tool", "arguments": {"owner": "geo::core::Circle", "name": "tags", "type": "java::util::List<? extends java::lang::String>", "multiplicity": "0..*"}},
                  {"tool": "create_operation_tool", "arguments": {"owner": "geo::core::Circle", "name": "scale", "returnType": "geo::core::Circle", "isStatic": true, "parameters": [{"name": "groups", "typeExpression": "java::util::List<java::lang::Double>[]"}, {"name": "factors", "typeExpression": "double..."}]}},
                  {"tool": "create_generalization_tool", "arguments": {"subClass": "geo::core::Circle", "superClass": "geo::core::Shape"}},
                  {"tool": "create_realization_tool", "arguments": {"implementingClass": "geo::core::Shape", "interfaceOrClassifier": "geo::core::Drawable"}},
                  {"tool": "create_association_tool", "arguments": {"associationType": "Composition", "source": "geo::ui::Canvas", "target": "geo::core::Shape", "targetRoleName": "shapes", "targetMultiplicity": "0..*", "qualifier": "java::lang::String"}},
                  {"tool": "create_generalization_tool", "arguments": {"subClass": "geo::core::Circle", "superClass": "geo::core::Circle"}},
                  {"tool": "optimize_association_tool", "arguments": {}}
                ]}
                """);

        // Only the self-generalization reports error, and the step after it still has an entry in
        // the list, so one failing call does not end the sequence.
        assertEquals(List.of("success", "success", "success", "success", "success", "success", "success", "success",
                "success", "success", "success", "error", "none"), statuses(result));
        IClass shape = StandIns.findClass("geo::core::Shape");
        assertTrue(shape.isAbstract());
        assertEquals("T", shape.getTemplateParameters()[0].getName());
        IClass circle = StandIns.findClass("geo::core::Circle");
        IAttribute radius = circle.getAttributes()[0];
        assertEquals(List.of("radius", "double", "private", "1.0"),
                List.of(radius.getName(), radius.getTypeExpression(), radius.getVisibility(), radius.getInitialValue()));
        assertFalse(radius.isChangeable());
        // The wildcard is expected to be dropped: "List<? extends java::lang::String>" is stored
        // as "java::util::List<java::lang::String>", while the multiplicity argument does not show
        // in the type.
        assertEquals("java::util::List<java::lang::String>", circle.getAttributes()[1].getTypeExpression());
        IOperation scale = circle.getOperations()[0];
        assertTrue(scale.isStatic());
        assertEquals("geo::core::Circle", scale.getTypeExpression());
        // The varargs type "double..." is stored as "double[]", while an array of generic lists
        // keeps its type argument and its brackets unchanged.
        assertEquals(List.of("groups:java::util::List<java::lang::Double>[]", "factors:double[]"),
                Arrays.stream(scale.getParameters()).map(p -> p.getName() + ":" + p.getTypeExpression()).toList());
        assertSame(shape, circle.getGeneralizations()[0].getSuperType());
        // Shape's realization points at Drawable, the class created with the interface stereotype.
        assertEquals(List.of("interface"), List.of(shape.getClientRealizations()[0].getSupplier().getStereotypes()));
        assertEquals(List.of("RED", "BLUE"), Arrays.stream(((IEnumeration) StandIns.findClass("geo::core::Color"))
                .getEnumerationLiterals()).map(INamedElement::getName).toList());
        // The composition adds the shapes role as Canvas's first attribute, typed by Shape;
        // multiplicity "0..*" comes back split into the pair {"0", "*"}, and the qualifier's type
        // is named by the last segment of java::lang::String.
        IAttribute shapes = StandIns.findClass("geo::ui::Canvas").getAttributes()[0];
        assertSame(shape, shapes.getType());
        assertArrayEquals(new String[][] { { "0", "*" } }, shapes.getMultiplicityStrings());
        assertEquals("String", shapes.getQualifiers()[0].getType().getName());
        // Member end 0 is expected to be Canvas's own end: it carries the composite aggregation
        // and is not navigable, while the shapes end is the one owned as an attribute.
        IAttribute canvasEnd = shapes.getAssociation().getMemberEnds()[0];
        assertEquals(AggregationKind.COMPOSITE, canvasEnd.getAggregationKind());
        assertEquals("Non_Navigable", canvasEnd.getNavigability());
    }

    @Test
    void aClassMadeAgainIsReusedAndLosesItsMembersUnlessTheyAreKept() throws Exception {
        // The association's target role "owner" becomes a second attribute of Account, beside
        // balance.
        run("""
                {"tool_calls": [
                  {"tool": "create_class_tool", "arguments": {"className": "Account", "packageName": "bank"}},
                  {"tool": "create_class_tool", "arguments": {"className": "Owner", "packageName": "bank"}},
                  {"tool": "create_attribute_tool", "arguments": {"owner": "bank::Account", "name": "balance", "type": "long"}},
                  {"tool": "create_operation_tool", "arguments": {"owner": "bank::Account", "name": "deposit", "returnType": "void", "parameters": [{"name": "amount", "typeExpression": "long"}]}},
                  {"tool": "create_association_tool", "arguments": {"associationType": "association", "source": "bank::Account", "target": "bank::Owner", "targetRoleName": "owner"}}
                ]}
                """);
        IClass account = StandIns.findClass("bank::Account");

        // Making Account again with isKeepMember reuses it and keeps both attributes; a deposit
        // operation with the same name and return type replaces the old one, so there is still one
        // operation but with the new parameter name "value".
        JsonObject kept = run("""
                {"tool_calls": [
                  {"tool": "create_class_tool", "arguments": {"className": "Account", "packageName": "bank", "isKeepMember": true}},
                  {"tool": "create_operation_tool", "arguments": {"owner": "bank::Account", "name": "deposit", "returnType": "void", "parameters": [{"name": "value", "typeExpression": "long"}]}}
                ]}
                """);
        // The first step's id equals the existing Account's id, showing the class was reused
        // rather than created anew.
        assertEquals(account.getId(), kept.getAsJsonArray("steps").get(0).getAsJsonObject().get("id").getAsString());
        assertEquals(2, account.getAttributes().length);
        assertEquals(List.of("value"), Arrays.stream(account.getOperations()[0].getParameters()).map(IParameter::getName).toList());
        assertEquals(1, account.getOperations().length);

        // Without isKeepMember the reused class loses balance and deposit, but the owner attribute
        // stays because it is an association end, as the non-null association below confirms.
        run("""
                {"tool_calls": [{"tool": "create_class_tool", "arguments": {"className": "Account", "packageName": "bank"}}]}
                """);
        assertEquals(List.of("owner"), Arrays.stream(account.getAttributes()).map(IAttribute::getName).toList());
        assertEquals(0, account.getOperations().length);
        assertNotNull(account.getAttributes()[0].getAssociation());
    }
}
