/*
 * Builds a name-keyed table of model-editing tools and routes AI tool calls to them. The
 * constructor makes one DalvavoApiHelper, builds each tool on it, and registers the tool's static
 * descriptor with its execute method. getAllToolDescriptorsForAI turns the descriptors into
 * function definitions for the AI request. processAiToolCall then finds the handler by the name
 * the model sent back and applies it to the call's arguments. Handler exceptions and unknown names
 * come back as a JSON object with status "error" and a message, not as thrown exceptions.
 */
package dalvavo.ai;

import dalvavo.tools.CreateAssociationTool;
import dalvavo.tools.CreateAttributeTool;
import dalvavo.tools.CreateClassTool;
import dalvavo.tools.CreateCombinedFragmentTool;
import dalvavo.tools.CreateEnumerationTool;
import dalvavo.tools.CreateGeneralizationTool;
import dalvavo.tools.CreateLifelineTool;
import dalvavo.tools.CreateMessageTool;
import dalvavo.tools.CreateOperationTool;
import dalvavo.tools.CreateRealizationTool;
import dalvavo.tools.CreateSequenceDiagramTool;
import dalvavo.tools.OptimizeAssociationTool;
import dalvavo.util.DalvavoApiHelper;

import com.change_vision.jude.api.inf.exception.InvalidUsingException;
import com.change_vision.jude.api.inf.exception.ProjectNotFoundException;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry mapping tool names to descriptors and handlers. All tools share the one DalvavoApiHelper
 * created in the constructor.
 */
public class ToolExecutor {

    private static final Logger LOGGER = LoggerFactory.getLogger(ToolExecutor.class);
    private DalvavoApiHelper dalvavoHelper;

    /**
     * Both maps are filled only through registerTool, so they always share the same key set; a
     * name present in one is present in the other.
     */
    private Map<String, ToolDescriptor> toolDescriptors = new HashMap<>();
    private Map<String, Function<JsonObject, JsonObject>> toolExecutors = new HashMap<>();

    /**
     * If building the helper or any tool throws, the exception leaves the constructor and no
     * half-registered executor is returned.
     */
    public ToolExecutor() throws ClassNotFoundException, ProjectNotFoundException, IOException, InvalidUsingException {
            this.dalvavoHelper = new DalvavoApiHelper();
            
            CreateClassTool ccTool = new CreateClassTool(dalvavoHelper);
            registerTool(CreateClassTool.getDescriptor(), ccTool::execute);

            CreateAttributeTool caTool = new CreateAttributeTool(dalvavoHelper);
            registerTool(CreateAttributeTool.getDescriptor(), caTool::execute);

            CreateOperationTool coTool = new CreateOperationTool(dalvavoHelper);
            registerTool(CreateOperationTool.getDescriptor(), coTool::execute);

            CreateEnumerationTool ceTool = new CreateEnumerationTool(dalvavoHelper);
            registerTool(CreateEnumerationTool.getDescriptor(), ceTool::execute);

            CreateAssociationTool cassTool = new CreateAssociationTool(dalvavoHelper);
            registerTool(CreateAssociationTool.getDescriptor(), cassTool::execute);

            CreateGeneralizationTool cgTool = new CreateGeneralizationTool(dalvavoHelper);
            registerTool(CreateGeneralizationTool.getDescriptor(), cgTool::execute);

            CreateRealizationTool crTool = new CreateRealizationTool(dalvavoHelper);
            registerTool(CreateRealizationTool.getDescriptor(), crTool::execute);

            OptimizeAssociationTool oaTool = new OptimizeAssociationTool(dalvavoHelper);
            registerTool(OptimizeAssociationTool.getDescriptor(), oaTool::execute);

            CreateSequenceDiagramTool sdTool = new CreateSequenceDiagramTool(dalvavoHelper);
            registerTool(CreateSequenceDiagramTool.getDescriptor(), sdTool::execute);

            CreateLifelineTool llTool = new CreateLifelineTool(dalvavoHelper);
            registerTool(CreateLifelineTool.getDescriptor(), llTool::execute);

            CreateMessageTool msgTool = new CreateMessageTool(dalvavoHelper);
            registerTool(CreateMessageTool.getDescriptor(), msgTool::execute);

            CreateCombinedFragmentTool cfTool = new CreateCombinedFragmentTool(dalvavoHelper);
            registerTool(CreateCombinedFragmentTool.getDescriptor(), cfTool::execute);
    }
    
    /**
     * The descriptor's name is the only key, so registering a second tool with the same name
     * silently replaces both the earlier descriptor and its handler.
     */
    private void registerTool(ToolDescriptor descriptor, Function<JsonObject, JsonObject> executor) {
        toolDescriptors.put(descriptor.getName(), descriptor);
        toolExecutors.put(descriptor.getName(), executor);
    }

    /**
     * The array follows HashMap iteration order, not registration order, and each call builds
     * fresh JSON objects from the descriptors.
     */
    public JsonArray getAllToolDescriptorsForAI() {
        JsonArray descriptorsArray = new JsonArray();
        for (ToolDescriptor desc : toolDescriptors.values()) {
            descriptorsArray.add(desc.toOpenApiJson());
        }
        return descriptorsArray;
    }

    /**
     * The lookup is an exact, case-sensitive match on the descriptor name, so a model reply naming
     * "createclass" instead of the registered name falls to the unknown-tool branch.
     */
    public JsonObject processAiToolCall(String toolName, JsonObject arguments) {
        if (toolExecutors.containsKey(toolName)) {
            try {
                return toolExecutors.get(toolName).apply(arguments);
            } catch (Exception e) {
                JsonObject errorResult = new JsonObject();
                errorResult.addProperty("status", "error");
                errorResult.addProperty("message", "Exception during tool execution '" + toolName + "': " + e.getMessage());
                LOGGER.error("error processing tool execution.", e);
                return errorResult;
            }
        } else {
            // This case is not logged, unlike a handler exception; for toolName "foo" the message
            // is "Unknown tool name: foo".
            JsonObject errorResult = new JsonObject();
            errorResult.addProperty("status", "error");
            errorResult.addProperty("message", "Unknown tool name: " + toolName);
            return errorResult;
        }
    }
}
