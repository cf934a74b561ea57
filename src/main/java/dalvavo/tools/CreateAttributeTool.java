/*
 * Turns a tool call's JSON arguments into an attribute on a model class and reports the outcome as
 * a JSON object. getDescriptor publishes the argument schema that callers fill in. execute reads
 * those arguments, gets the owner class through DalvavoApiHelper, which creates any missing
 * packages and classes, then reuses or creates the attribute and applies each setting through the
 * helper. Any exception on the way becomes an error result instead of propagating.
 */
package dalvavo.tools;

import dalvavo.ai.ToolDescriptor;
import dalvavo.ai.ToolParameterDescriptor;
import dalvavo.util.DalvavoApiHelper;

import com.change_vision.jude.api.inf.model.IAttribute;
import com.change_vision.jude.api.inf.model.IClass;
import com.google.gson.JsonObject;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tool that adds an attribute to a class named by FQN, or updates the attribute of that name, and
 * sets its type, modifiers, initial value and multiplicity from the arguments.
 */
public class CreateAttributeTool {

    private static final Logger LOGGER = LoggerFactory.getLogger(CreateAttributeTool.class);
    /**
     * All model lookups and edits go through this helper; it is set once in the constructor.
     */
    private DalvavoApiHelper dalvavoHelper;

    public CreateAttributeTool(DalvavoApiHelper dalvavoHelper) {
        this.dalvavoHelper = dalvavoHelper;
    }

    /**
     * Static, so the schema can be built without a helper or open project; only owner, name and
     * type are marked required.
     */
    public static ToolDescriptor getDescriptor() {
        ToolDescriptor descriptor = new ToolDescriptor("create_attribute_tool", "Adds a new attribute to an existing class.");
        descriptor.addParameter(new ToolParameterDescriptor("owner", "string", "The Fully Qualified Name (FQN) of the class (owner) to add the attribute to.", true));
        descriptor.addParameter(new ToolParameterDescriptor("name", "string", "The name of the attribute.", true));
        descriptor.addParameter(new ToolParameterDescriptor("type", "string", "The type of the attribute. Must be a fully qualified name (e.g., 'com.myCompany.MyClass', 'java.lang.String', 'int') including array notations (e.g., 'com.myCompany.MyClass[]') and generics (e.g., 'java.util.List<MyClass>'). Simple names are allowed for primitive types and 'java.lang' classes. DO NOT use element IDs (e.g., $Class.id) here.", true));
        descriptor.addParameter(new ToolParameterDescriptor("visibility", "string", "The visibility of the attribute (public, private, protected, package). Defaults to 'public'.", false));
        descriptor.addParameter(new ToolParameterDescriptor("isStatic", "boolean", "Optional: Whether the attribute is static (true/false). Defaults to false.", false));
        descriptor.addParameter(new ToolParameterDescriptor("isChangeable", "boolean", "Optional: Whether the attribute is changeable (false for final/readonly). Defaults to true.", false));
        descriptor.addParameter(new ToolParameterDescriptor("initialValue", "string", "Optional: The initial value expression of the attribute.", false));
        descriptor.addParameter(new ToolParameterDescriptor("multiplicity", "string", "Optional: Multiplicity of the attribute (e.g., '1', '0..1', '0..*', '*').", false));
        return descriptor;
    }

    public JsonObject execute(JsonObject arguments) {
        JsonObject result = new JsonObject();
        try {
            // A missing owner or name makes get return null, so getAsString throws and the catch
            // below reports an error.
            String ownerFQN = arguments.get("owner").getAsString();
            String name = arguments.get("name").getAsString();
            // An absent type gives "", which setTypeExpression skips as blank, so a new attribute
            // keeps its "int" placeholder and a reused one keeps its type.
            String type = arguments.has("type") ? arguments.get("type").getAsString() : "";
            // Lowercased so that "Private" matches; an absent or unknown value makes setVisibility
            // choose public, even on a reused attribute.
            String visibility = arguments.has("visibility") ? arguments.get("visibility").getAsString().toLowerCase() : null;
            // Static and changeable are always set, so absent values reset a reused attribute to
            // non-static and changeable.
            boolean isStatic = arguments.has("isStatic") ? arguments.get("isStatic").getAsBoolean() : false;
            boolean isChangeable = arguments.has("isChangeable") ? arguments.get("isChangeable").getAsBoolean() : true;
            // An absent initial value stays null, so setInitialValue leaves a reused attribute's
            // value as it is.
            String initialValue = arguments.has("initialValue") ? arguments.get("initialValue").getAsString() : null;
            // Blank makes setMultiplicity leave it as it is; "0..1, 3" becomes the ranges
            // {"0","1"} and {"3"}.
            String multiplicity = arguments.has("multiplicity") ? arguments.get("multiplicity").getAsString() : "";

            IClass ownerClass = dalvavoHelper.findOrCreateClass(ownerFQN);
            // Only a blank owner gives null here, since the helper creates a missing class.
            if (ownerClass == null) {
                throw new IllegalArgumentException("Owner class '" + ownerFQN + "' not found to add attribute.");
            }

            // An attribute of the same name is reused, so a repeated call updates it instead of
            // adding a second one. Association ends are not plain attributes and are never reused
            // here.
            IAttribute attribute = Arrays.stream(ownerClass.getAttributes())
                    .filter(existing -> existing.getAssociation() == null && existing.getName().equals(name))
                    .findFirst().orElse(null);
            if (attribute == null) {
                // Created with a placeholder type, which setTypeExpression replaces below.
                attribute = dalvavoHelper.getBasicModelEditor().createAttribute(ownerClass, name, "int");
            }

            // A type the model refuses is only logged, with these arguments, and the call still
            // reports success.
            dalvavoHelper.setTypeExpression(attribute, type, arguments);
            dalvavoHelper.setVisibility(attribute, visibility);
            attribute.setStatic(isStatic);
            attribute.setChangeable(isChangeable);
            dalvavoHelper.setInitialValue(attribute, initialValue);
            dalvavoHelper.setMultiplicity(attribute, multiplicity);

            result.addProperty("status", "success");
            // The same message is used whether the attribute was created or reused.
            result.addProperty("message", "Attribute '" + name + "' added to class '" + ownerClass.getName() + "'.");
            result.addProperty("id", attribute.getId());
            result.addProperty("name", attribute.getName());
            return result;
        } catch (Exception e) {
            // Also covers a type mismatch such as a non-boolean isStatic.
            result.addProperty("status", "error");
            result.addProperty("message", "Error in CreateAttributeTool: " + e.getMessage());
            LOGGER.warn("Error creating attribute: {} Arguments: {}", e.getMessage(), arguments);
        }
        // Reached only after the catch.
        return result;
    }
}
