/*
 * Exposes a tool that puts an operation on a class named by fully qualified name, then writes its
 * return type, visibility, flags and parameter list from JSON arguments. getDescriptor publishes a
 * schema whose parameters argument is an array of objects, each with name and typeExpression.
 * execute resolves or creates the owner class and gets the operation through DalvavoApiHelper. It
 * sets the return type and modifiers, then walks the argument array by index, reusing the
 * operation's existing parameters before creating new ones. Any failure becomes a status of error
 * in the returned object.
 */
package dalvavo.tools;

import dalvavo.ai.ToolDescriptor;
import dalvavo.ai.ToolParameterDescriptor;
import dalvavo.util.DalvavoApiHelper;
import dalvavo.util.TypeSyntaxConverter;

import com.change_vision.jude.api.inf.editor.BasicModelEditor;
import com.change_vision.jude.api.inf.model.IClass;
import com.change_vision.jude.api.inf.model.IOperation;
import com.change_vision.jude.api.inf.model.IParameter;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateOperationTool {

    private static final Logger LOGGER = LoggerFactory.getLogger(CreateOperationTool.class);
    private DalvavoApiHelper dalvavoHelper;

    public CreateOperationTool(DalvavoApiHelper dalvavoHelper) {
        this.dalvavoHelper = dalvavoHelper;
    }

    public static ToolDescriptor getDescriptor() {
        ToolDescriptor descriptor = new ToolDescriptor("create_operation_tool", "Adds a new operation to an existing class.");
        descriptor.addParameter(new ToolParameterDescriptor("owner", "string", "The Fully Qualified Name (FQN) of the class (owner) to add the operation to.", true));
        descriptor.addParameter(new ToolParameterDescriptor("name", "string", "The name of the operation.", true));
        descriptor.addParameter(new ToolParameterDescriptor("returnType", "string", "The return type of the operation. Must be a fully qualified name (e.g., 'com.myCompany.MyClass', 'java.lang.String', 'int') including array notations (e.g., 'com.myCompany.MyClass[]') and generics (e.g., 'java.util.List<MyClass>'). Simple names are allowed for primitive types and 'java.lang' classes. DO NOT use element IDs (e.g., $Class.id) here.", false));
        descriptor.addParameter(new ToolParameterDescriptor("visibility", "string", "The visibility of the operation (public, private, protected, package). Defaults to 'public'.", false));
        descriptor.addParameter(new ToolParameterDescriptor("isStatic", "boolean", "Optional: Whether the operation is static (true/false). Defaults to false.", false));
        descriptor.addParameter(new ToolParameterDescriptor("isAbstract", "boolean", "Optional: Whether the operation is abstract (true/false). Defaults to false.", false));
        descriptor.addParameter(new ToolParameterDescriptor("isLeaf", "boolean", "Optional: Whether the operation is a leaf (cannot be overridden). Defaults to false.", false));

        // These two descriptors describe fields of each array item, not top-level arguments, so
        // this name is the parameter's name and is separate from the operation's name argument.
        ToolParameterDescriptor paramNameDescriptor = new ToolParameterDescriptor("name", "string", "The name of the parameter.", true);
        ToolParameterDescriptor paramTypeExpressionDescriptor =
                new ToolParameterDescriptor("typeExpression", "string", "The type of the parameter. Must be a fully qualified name (e.g., 'com.myCompany.MyClass', 'java.lang.String', 'int') including array notations (e.g., 'com.myCompany.MyClass[]') and generics (e.g., 'java.util.List<MyClass>'). Simple names are allowed for primitive types and 'java.lang' classes. DO NOT use element IDs (e.g., $Class.id) here.", true);

        // Create a schema for a single parameter object
        ToolParameterDescriptor singleParameterObjectSchema = new ToolParameterDescriptor("parameter_item", "Schema for a single operation parameter object.", true, 
                Arrays.asList(paramNameDescriptor, paramTypeExpressionDescriptor));

        // Add the 'parameters' array parameter
        descriptor.addParameter(new ToolParameterDescriptor("parameters", "array", "An array of parameter objects, each with 'name' and 'typeExpression'.", true, singleParameterObjectSchema));

        return descriptor;
    }

    public JsonObject execute(JsonObject arguments) {
        JsonObject result = new JsonObject();
        try {
            String ownerFQN = arguments.get("owner").getAsString();
            String name = arguments.get("name").getAsString();
            // An absent return type becomes the empty string, which is still handed to
            // setTypeExpression below.
            String returnTypeParam = arguments.has("returnType") ? arguments.get("returnType").getAsString() : "";
            // Lowercased so that, for example, PUBLIC and public are treated alike; null when
            // absent, and setVisibility then receives that null.
            String visibility = arguments.has("visibility") ? arguments.get("visibility").getAsString().toLowerCase() : null;
            // The three flags default to false and are always written below, so running this on an
            // existing operation without them clears any static, abstract or leaf setting it had.
            boolean isStatic = arguments.has("isStatic") ? arguments.get("isStatic").getAsBoolean() : false;
            boolean isAbstract = arguments.has("isAbstract") ? arguments.get("isAbstract").getAsBoolean() : false;
            boolean isLeaf = arguments.has("isLeaf") ? arguments.get("isLeaf").getAsBoolean() : false;
            
            // A missing key or a value that is not an array both give an empty array, so the
            // parameter loop does nothing and findOrCreateOperation sees no parameters.
            JsonArray parameters = arguments.has("parameters") && arguments.get("parameters").isJsonArray() ? arguments.getAsJsonArray("parameters") : new JsonArray();

            BasicModelEditor modelEditor = dalvavoHelper.getBasicModelEditor();
            
            // Even with a find-or-create lookup, a null result is treated as an unknown owner and
            // aborts through an exception that the catch reports.
            IClass ownerClass = dalvavoHelper.findOrCreateClass(ownerFQN);
            if (ownerClass == null) {
                throw new IllegalArgumentException("Owner class '" + ownerFQN + "' not found to add operation.");
            }

            // Find or create the operation
            IOperation newOperation = dalvavoHelper.findOrCreateOperation(ownerClass, name, parameters);

            // Set TypeExpression for return type
            dalvavoHelper.setTypeExpression(newOperation, returnTypeParam, arguments); // Use centralized method

            dalvavoHelper.setVisibility(newOperation, visibility);
            newOperation.setStatic(isStatic);
            newOperation.setAbstract(isAbstract);
            newOperation.setLeaf(isLeaf);

            // Existing parameters are reused by position; any beyond the length of the parameters
            // array stay on the operation unchanged.
            IParameter[] existedParameters = newOperation.getParameters();
            for (int i = 0; i < parameters.size(); i++) {
                JsonObject paramObj = parameters.get(i).getAsJsonObject();
                String paramName = paramObj.get("name").getAsString();
                String paramTypeExpression = paramObj.get("typeExpression").getAsString(); // This is the parameter's type expression

                // Only the final position can be a Java varargs parameter, so only that entry's
                // type expression goes through convertVarargsToArray.
                if (i == parameters.size() - 1) { // This is the last parameter
                    paramTypeExpression = TypeSyntaxConverter.convertVarargsToArray(paramTypeExpression);
                }

                // Reuse an existing parameter or create one with a placeholder type, then set its name and type
                IParameter parameter = i < existedParameters.length
                    ? existedParameters[i]
                    : modelEditor.createParameter(newOperation, paramName, "int");
                // A newly created parameter's placeholder int type is replaced on the next line,
                // and a reused one is renamed and retyped the same way; with two existing
                // parameters and three entries, indexes 0 and 1 are reused, index 2 is created and
                // also gets the varargs conversion.
                parameter.setName(paramName);
                dalvavoHelper.setTypeExpression(parameter, paramTypeExpression, paramObj); // Use centralized method
            }

            result.addProperty("status", "success");
            result.addProperty("message", "Operation '" + name + "' added to class '" + ownerClass.getName() + "'.");
            // The ID and name are read back from the operation, so a reused operation reports its
            // existing ID.
            result.addProperty("id", newOperation.getId());
            result.addProperty("name", newOperation.getName());

            return result;
        } catch (Exception e) {
            // Any exception lands here, including a parameter object without name or
            // typeExpression; edits applied before the failure are not undone in this method.
            result.addProperty("status", "error");
            result.addProperty("message", "Error in CreateOperationTool: " + e.getMessage());
            LOGGER.warn("Error creating operation: {} Arguments: {}", e.getMessage(), arguments);
        }
        return result;
    }
}
