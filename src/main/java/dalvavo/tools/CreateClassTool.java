/*
 * Describes and runs a tool that creates a class in the model, or reuses an existing one, and then
 * applies flags, a stereotype and template parameters. execute reads the options and calls
 * createClass, which places the class under an owner class when the helper resolves one and under
 * a package otherwise. It reuses a class with the same name when one exists there. The abstract
 * and leaf flags, the stereotype and the template parameters are then applied, and any exception
 * becomes a JSON object with status "error". createClass and the helper field are protected so
 * subclasses can change how the class is obtained.
 */
package dalvavo.tools;

import dalvavo.ai.ToolDescriptor;
import dalvavo.ai.ToolParameterDescriptor;
import dalvavo.util.DalvavoApiHelper;

import com.change_vision.jude.api.inf.editor.BasicModelEditor;
import com.change_vision.jude.api.inf.exception.InvalidEditingException;
import com.change_vision.jude.api.inf.exception.InvalidUsingException;
import com.change_vision.jude.api.inf.exception.ProjectNotFoundException;
import com.change_vision.jude.api.inf.model.IClass;
import com.change_vision.jude.api.inf.model.INamedElement;
import com.change_vision.jude.api.inf.model.IPackage;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateClassTool {
    private static final Logger LOGGER = LoggerFactory.getLogger(CreateClassTool.class);
    
    protected DalvavoApiHelper dalvavoHelper;

    public CreateClassTool(DalvavoApiHelper dalvavoHelper) {
        this.dalvavoHelper = dalvavoHelper;
    }

    public static ToolDescriptor getDescriptor() {
        ToolDescriptor desc = new ToolDescriptor("create_class_tool", "Creates a new class, and can show it on a diagram.");
        desc.addParameter(new ToolParameterDescriptor("className", "string", "The name of the class.", true));
        desc.addParameter(new ToolParameterDescriptor("packageName", "string", "Optional: Package for the class.", false));
        desc.addParameter(new ToolParameterDescriptor("stereotype", "string", "Optional: Stereotype for the class.", false));
        desc.addParameter(new ToolParameterDescriptor("isAbstract", "boolean", "Optional: Whether the class is abstract (true/false). Defaults to false.", false));
        desc.addParameter(new ToolParameterDescriptor("isStatic", "boolean", "Optional: Whether the class is static (true/false). Defaults to false.", false));
        desc.addParameter(new ToolParameterDescriptor("isLeaf", "boolean", "Optional: Whether the class is a leaf (cannot be specialized/inherited from). Defaults to false.", false));
        desc.addParameter(new ToolParameterDescriptor("ownerClass", "string", "Optional: The FQN of the owner (outer) class if this is an internal/nested class. MUST be a Fully Qualified Name (FQN).", false));
        desc.addParameter(new ToolParameterDescriptor("templateParameters", "array", "Optional: An array of strings representing the template (generic) parameters of the class (e.g., ['T', 'K']).", false));
        return desc;
    }

    public JsonObject execute(JsonObject arguments) {
        JsonObject result = new JsonObject();

        try {
            String stereotype = arguments.has("stereotype") ? arguments.get("stereotype").getAsString() : "";
            boolean isAbstract = arguments.has("isAbstract") ? arguments.get("isAbstract").getAsBoolean() : false;
            boolean isLeaf = arguments.has("isLeaf") ? arguments.get("isLeaf").getAsBoolean() : false;
            // When templateParameters is absent, the empty array leads to an empty list being
            // synchronized below.
            JsonArray templateParametersArray = arguments.has("templateParameters") ? arguments.getAsJsonArray("templateParameters") : new JsonArray();

            BasicModelEditor modelEditor = dalvavoHelper.getBasicModelEditor();
            IClass newClass = createClass(modelEditor, arguments);
            // These settings overwrite the values on a reused class as well, not only on a new
            // one.
            newClass.setAbstract(isAbstract);
            try {
                // If setLeaf fails with the key "leafError", leaf is set to false instead. For any
                // other key the warning is the only effect and execution continues.
                newClass.setLeaf(isLeaf);
            } catch (InvalidEditingException e) {
                LOGGER.warn("SetLeaf failed for element {}: {}", newClass.getName(), e.getMessage());
                if (e.getKey().equals("leafError")) {
                    newClass.setLeaf(false);
                    LOGGER.info("Class {} set as non-leaf due to existing subclasses.", newClass.getName());
                }
            }
            // The stereotype is added only when it is non-empty and not already present, so
            // repeated calls do not duplicate it.
            if (!stereotype.isEmpty() && !newClass.hasStereotype(stereotype)) {
                newClass.addStereotype(stereotype);
            }

            // Each array element must convert with getAsString; an element such as an object
            // throws, and the outer catch reports it as an error.
            List<String> genericParameters = StreamSupport.stream(templateParametersArray.spliterator(), false)
                                .map(e -> e.getAsString())
                                .toList();
            dalvavoHelper.synchronizeTemplateParameters(newClass, genericParameters, true);

            String classId = newClass.getId();
            result.addProperty("status", "success");
            result.addProperty("id", classId);
            result.addProperty("name", newClass.getName());
            // The message is the same whether the class was created or reused.
            result.addProperty("message", "Class '" + newClass.getName() + "' created with all specified members.");

        } catch (Exception e) {
            result.addProperty("status", "error");
            result.addProperty("message", "Error in CreateClassTool: " + e.getMessage());
            LOGGER.warn("Error creating class/enumeration : {} Arguments: {}", e.getMessage(), arguments);

        }
        return result;
    }

    /**
     * Reads className (required), the optional packageName and ownerClass, and isKeepMember, which
     * defaults to false. The descriptor does not list isKeepMember.
     */
    protected IClass createClass(BasicModelEditor modelEditor, JsonObject arguments)
            throws ClassNotFoundException, InvalidEditingException, ProjectNotFoundException, InvalidUsingException {
        String className = arguments.get("className").getAsString();
        String packageName = arguments.has("packageName") ? arguments.get("packageName").getAsString() : null;
        String ownerClassFQN = arguments.has("ownerClass") ? arguments.get("ownerClass").getAsString() : null;
        boolean isKeepMember = arguments.has("isKeepMember") ? arguments.get("isKeepMember").getAsBoolean() : false;
        INamedElement ownerClassOrPackage;
        IClass newClass;
        // The pattern match fails for null and for non-class results, so in both cases the class
        // is placed in a package. When an owner class resolves, packageName is ignored.
        if ((ownerClassOrPackage = dalvavoHelper.findOrCreateClass(ownerClassFQN)) instanceof IClass ownerClass) {
            newClass = findClass(ownerClass, className, isKeepMember);
            // An existing nested class with the same name is reused; only when none is found is a
            // new one created under the owner class.
            return newClass != null ? newClass : modelEditor.createClass(ownerClass, className);
        } else {
            IPackage ownerPackage = dalvavoHelper.findOrCreatePackage(packageName);
            newClass = findClass(ownerPackage, className, isKeepMember);
            return newClass != null ? newClass : modelEditor.createClass(ownerPackage, className);
        }
    }

    /**
     * Returns an existing class after passing it and isKeepMember to the helper for reuse
     * handling; null tells createClass to create a new class.
     */
    private IClass findClass(INamedElement parentClassOrPackage, String className, boolean isKeepMember) throws InvalidEditingException, ClassNotFoundException {
        IClass _class = dalvavoHelper.findClass(parentClassOrPackage, className);
        if (_class != null) {
            dalvavoHelper.dealWithReusedClass(_class, isKeepMember);
            return _class;
        }
        return null; // If _class is not found, return null
    }
}
