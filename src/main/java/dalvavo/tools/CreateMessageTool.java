/*
 * Exposes a tool that draws one message on an existing sequence diagram from JSON arguments and
 * reports the new message's ID. getDescriptor publishes the argument schema. execute finds the
 * diagram and the two end presentations through the shared DalvavoApiHelper and points its
 * sequence editor at that diagram. It then creates the message for the requested type and refines
 * the model element with asynchrony, a bound operation and arguments. getLifeline climbs from the
 * target presentation to its lifeline, and the operation is bound only when that lifeline has a
 * base; every failure comes back as a status of error rather than being thrown.
 */
package dalvavo.tools;

import dalvavo.ai.ToolDescriptor;
import dalvavo.ai.ToolParameterDescriptor;
import dalvavo.util.DalvavoApiHelper;

import com.change_vision.jude.api.inf.editor.SequenceDiagramEditor;
import com.change_vision.jude.api.inf.exception.InvalidEditingException;
import com.change_vision.jude.api.inf.model.ILifeline;
import com.change_vision.jude.api.inf.model.IMessage;
import com.change_vision.jude.api.inf.model.IOperation;
import com.change_vision.jude.api.inf.model.ISequenceDiagram;
import com.change_vision.jude.api.inf.presentation.ILinkPresentation;
import com.change_vision.jude.api.inf.presentation.INodePresentation;
import com.google.gson.JsonObject;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateMessageTool {

    private static final Logger LOGGER = LoggerFactory.getLogger(CreateMessageTool.class);

    /**
     * Supplies model lookups and the shared sequence diagram editor; set once in the constructor
     * and used by every execute call.
     */
    private DalvavoApiHelper dalvavoHelper;

    public CreateMessageTool(DalvavoApiHelper dalvavoHelper) {
        this.dalvavoHelper = dalvavoHelper;
    }

    public static ToolDescriptor getDescriptor() {
        ToolDescriptor descriptor = new ToolDescriptor("create_message_tool", "Creates a message between lifelines");
        descriptor.addParameter(new ToolParameterDescriptor("diagramId", "string", "ID of the sequence diagram", true));
        descriptor.addParameter(new ToolParameterDescriptor("sourceId", "string", "ID of the source (lifeline or activation)", true));
        descriptor.addParameter(new ToolParameterDescriptor("targetId", "string", "ID of the target (lifeline or activation)", true));
        descriptor.addParameter(new ToolParameterDescriptor("operationId", "string", "ID of the corresponding operation", false));
        descriptor.addParameter(new ToolParameterDescriptor("messageType", "string", "Message type",  true, List.of("sync", "async", "reply", "create")));
        descriptor.addParameter(new ToolParameterDescriptor("messageName", "string", "Method name (e.g., 'setValue', 'f')",  true));
        descriptor.addParameter(new ToolParameterDescriptor("parameters", "string", "Comma-separated string of actual argument values (e.g., '10', '\"B\"')", false));
        descriptor.addParameter(new ToolParameterDescriptor("y", "number", "Vertical position of the message. The first message should start at 100, and subsequent messages should be incremented by 50.", true));
        return descriptor;
    }

    public JsonObject execute(JsonObject arguments) {
        JsonObject result = new JsonObject();

        try {
            // 1. Get parameters (common to all message types)
            String diagramId = arguments.get("diagramId").getAsString();
            // A required key that is absent makes JsonObject.get return null, so getAsString
            // throws and the outer catch turns it into an error result.
            String sourceId = arguments.get("sourceId").getAsString();
            String targetId = arguments.get("targetId").getAsString();
            // Left null when absent, and that null is what the operation lookup below receives.
            String operationId = arguments.has("operationId") ? arguments.get("operationId").getAsString() : null;
            String type = arguments.get("messageType").getAsString();
            String methodName = arguments.get("messageName").getAsString();

            String parameters = arguments.has("parameters") ? arguments.get("parameters").getAsString() : "";
            double locY = arguments.get("y").getAsDouble();

            // The casts throw ClassCastException when an ID names a diagram of another kind or a
            // presentation that is not a node, and the catch reports it as an error.
            ISequenceDiagram diagram = (ISequenceDiagram) dalvavoHelper.findDiagramById(diagramId);
            INodePresentation sourcePs = (INodePresentation) dalvavoHelper.findPresentationById(diagram, sourceId);
            INodePresentation targetPs = (INodePresentation) dalvavoHelper.findPresentationById(diagram, targetId);
            
            // The editor comes from the helper rather than being built here, so setDiagram must
            // retarget it before any create call, which takes only presentations and a y position.
            SequenceDiagramEditor editor = dalvavoHelper.getSequenceDiagramEditor();
            editor.setDiagram(diagram);

            // Stays null for reply and for any type the switch does not match, which ends in a
            // status of error with no message text.
            ILinkPresentation msgPs = null;

            // 2. Use a switch to call the appropriate editor method for each type
            switch (type) {
                // Sync and async go through the same createMessage call; an async message is then
                // marked asynchronous below.
                case "sync", "async":
                    msgPs = editor.createMessage(methodName, sourcePs, targetPs, locY);
                    break;
                case "reply":
                    // Reply messages are not created; the result reports an error.
                    break;
                case "create":
                    msgPs = editor.createCreateMessage(methodName, sourcePs, targetPs, locY);
                    break;
                // destroy is accepted here even though the descriptor's list of message types does
                // not offer it.
                case "destroy":
                    msgPs = editor.createDestroyMessage(methodName, sourcePs, targetPs, locY);
                    break;
            }

            // 3. Assemble and return the result (common to all successful scenarios)

            if (msgPs != null && msgPs.getModel() instanceof IMessage msg) {
                if ("async".equals(type)) {
                    msg.setAsynchronous(true);
                }

                // The operation is bound only when the target sits inside a lifeline that has a
                // base; a lifeline without one, or a target outside any lifeline, leaves the
                // message without an operation.
                ILifeline targetLifeline = getLifeline(targetPs);
                if (targetLifeline != null && targetLifeline.getBase() != null) {
                    IOperation targetOperation = dalvavoHelper.findElementById(operationId, IOperation.class);
                    if (targetOperation != null) {
                        try {
                            msg.setOperation(targetOperation);
                        } catch (InvalidEditingException e) {
                            // A rejected binding is only logged, so the message is still reported
                            // as a success.
                            LOGGER.warn("Failed to set operation '{}' to message '{}'", targetOperation.getName(), msg.getName());
                        }
                    }
                }

                // Only the literal two-character string of two double quotes is skipped; the empty
                // default from a missing parameters key is still passed to setArgument.
                if (parameters != null && !parameters.equals("\"\"")) {
                    msg.setArgument(parameters);
                }
            }

            if (msgPs != null) {
                result.addProperty("status", "success");
                result.addProperty("messageId", msgPs.getID());

                // Returned as targetActivationId, an ID a caller can pass as sourceId for a later
                // message; a message with no target presentation gives the empty string rather
                // than omitting the key.
                INodePresentation activation = msgPs.getTarget();

                if (activation != null) {
                    result.addProperty("targetActivationId", activation.getID());
                } else {
                    result.addProperty("targetActivationId", "");
                }
            } else {
                result.addProperty("status", "error");
            }

        } catch (Exception e) {
            // The error text is the exception's own message, and the full arguments are logged
            // alongside it.
            result.addProperty("status", "error");
            result.addProperty("message", e.getMessage());
            LOGGER.warn("Error creating message : {} Arguments: {}", e.getMessage(), arguments);
        }
        return result;
    }
    
    /**
     * Walks up the parent chain, for example from an activation to the lifeline presentation
     * containing it, and returns the first ILifeline model found; a null node or a chain with no
     * lifeline gives null.
     */
    private ILifeline getLifeline(INodePresentation nodePs) {
        INodePresentation parent = nodePs;
        while (parent != null) {
            if (parent.getModel() instanceof ILifeline lifeline) {
                return lifeline;
            }
            parent = parent.getParent();
        }
        return null;
    }
}
