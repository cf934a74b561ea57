/*
 * Exposes a tool that links a class to the classifier it realizes, reusing an existing realization
 * between the same pair instead of adding a second one. getDescriptor publishes the arguments.
 * execute resolves the implementing class by name and the supplier relative to it through
 * DalvavoApiHelper, then rejects a class realizing itself. It ensures the supplier carries the
 * interface stereotype, then renames the existing realization or creates a new one. Errors come
 * back as a status of error in the result object.
 */
package dalvavo.tools;

import dalvavo.ai.ToolDescriptor;
import dalvavo.ai.ToolParameterDescriptor;
import dalvavo.util.DalvavoApiHelper;

import com.change_vision.jude.api.inf.editor.BasicModelEditor;
import com.change_vision.jude.api.inf.model.IClass;
import com.change_vision.jude.api.inf.model.IRealization;
import com.google.gson.JsonObject;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateRealizationTool {
    private static final Logger LOGGER = LoggerFactory.getLogger(CreateRealizationTool.class);
    private DalvavoApiHelper dalvavoHelper;

    public CreateRealizationTool(DalvavoApiHelper dalvavoHelper) {
        this.dalvavoHelper = dalvavoHelper;
    }

    public static ToolDescriptor getDescriptor() {
        ToolDescriptor descriptor = new ToolDescriptor("create_realization_tool",
                "Creates a realization relationship between an implementing class and an interface/classifier.");
        descriptor.addParameter(new ToolParameterDescriptor("implementingClass", "string",
                "The class that implements the interface. MUST be a Fully Qualified Name (FQN).", true));
        descriptor.addParameter(new ToolParameterDescriptor("interfaceOrClassifier", "string",
                "The interface or classifier being realized. MUST be a Fully Qualified Name (FQN).", true));
        descriptor.addParameter(new ToolParameterDescriptor("name", "string",
                "Optional: Name of the realization relationship.", false));
        return descriptor;
    }

    public JsonObject execute(JsonObject arguments) {
        JsonObject result = new JsonObject();
        try {

            String implementingClassParam = arguments.get("implementingClass").getAsString();
            String interfaceOrClassifierParam = arguments.get("interfaceOrClassifier").getAsString();
            // A missing name is the empty string. An existing realization keeps its name then.
            String name = arguments.has("name") ? arguments.get("name").getAsString() : "";

            // A null or non-class result fails the pattern test, and the same error text is thrown
            // for either argument.
            if (!(dalvavoHelper.resolveType(implementingClassParam) instanceof IClass implementingClass)) {
                throw new IllegalArgumentException("Implementing Class and Interface/Classifier must be Classes/Interfaces for realization. Implementing Class: "
                        + implementingClassParam + ", Interface/Classifier: " + interfaceOrClassifierParam);
            }

            // The supplier is resolved through resolveSuperType with the implementing class as
            // context; a null or non-class result aborts the same way.
            if (!(dalvavoHelper.resolveSuperType(implementingClass, interfaceOrClassifierParam) instanceof IClass interfaceOrClassifier)) {
                throw new IllegalArgumentException("Implementing Class and Interface/Classifier must be Classes/Interfaces for realization. Implementing Class: "
                        + implementingClassParam + ", Interface/Classifier: " + interfaceOrClassifierParam);
            }

            // Reference identity: a class realizing itself gets an error result returned directly,
            // without throwing, so nothing is logged.
            if (implementingClass == interfaceOrClassifier) {
                result.addProperty("status", "error");
                result.addProperty("message", "Implementing Class and Interface/Classifier cannot be the same element.");
                return result;
            }

            // A supplier that is a plain class gains the interface stereotype here, and the
            // contains check keeps repeated calls from adding it twice.
            if (!Arrays.asList(interfaceOrClassifier.getStereotypes()).contains("interface")) {
                interfaceOrClassifier.addStereotype("interface");
            }

            // Matches by supplier identity among the implementing class's client realizations, and
            // only the first match is used.
            IRealization newRealization = Arrays.stream(implementingClass.getClientRealizations())
                    .filter(realization -> realization.getSupplier() == interfaceOrClassifier)
                    .findFirst().orElse(null);
            if (newRealization != null) {
                // If realization already exists, update its name when one is given
                if (arguments.has("name")) {
                    // An explicit empty name still takes this branch and clears the existing name.
                    newRealization.setName(name);
                }
            } else {
                BasicModelEditor modelEditor = dalvavoHelper.getBasicModelEditor();
                // When no name was given, the new realization gets the empty string as its name.
                newRealization = modelEditor.createRealization(implementingClass, interfaceOrClassifier, name);
            }

            // Null here can come only from createRealization, since the reuse branch already holds
            // a non-null match.
            if (newRealization != null) {
                result.addProperty("status", "success");
                result.addProperty("id", newRealization.getId());
                result.addProperty("message", "Realization created successfully.");
            } else {
                result.addProperty("status", "error");
                result.addProperty("message", "Failed to create realization.");
            }
            return result;
        } catch (Exception e) {
            // Failures in resolution, stereotype editing or creation all end here, and a
            // stereotype already added stays in place.
            result.addProperty("status", "error");
            result.addProperty("message", "Error executing CreateRealizationTool: " + e.getMessage());
            LOGGER.warn("Error creating realization : {} Arguments: {}", e.getMessage(), arguments);
        }
        return result;
    }
}
