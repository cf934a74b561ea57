/*
 * Creates an inheritance link between two classes given by fully qualified name, or reuses an
 * existing one, and reports the outcome as a JSON status object. The sub-class is resolved first
 * because the super-class lookup receives it. Any resolution that does not yield a class ends in
 * an error status. Exceptions are caught and logged, never rethrown.
 */
package dalvavo.tools;

import dalvavo.ai.ToolDescriptor;
import dalvavo.ai.ToolParameterDescriptor;
import dalvavo.util.DalvavoApiHelper;

import com.change_vision.jude.api.inf.editor.BasicModelEditor;
import com.change_vision.jude.api.inf.model.IClass;
import com.change_vision.jude.api.inf.model.IGeneralization;
import com.google.gson.JsonObject;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateGeneralizationTool {

  private static final Logger LOGGER = LoggerFactory.getLogger(CreateGeneralizationTool.class);

  private DalvavoApiHelper dalvavoHelper;

  public CreateGeneralizationTool(DalvavoApiHelper dalvavoHelper) {
    this.dalvavoHelper = dalvavoHelper;
  }

  public static ToolDescriptor getDescriptor() {
    ToolDescriptor descriptor = new ToolDescriptor(
        "create_generalization_tool",
        "Creates a generalization (inheritance) relationship between a sub-class and a super-class.");
    descriptor.addParameter(new ToolParameterDescriptor("subClass", "string", "The sub-class element (inheriting). MUST be a Fully Qualified Name (FQN).", true));
    descriptor.addParameter(new ToolParameterDescriptor("superClass", "string", "The super-class element (being inherited from). MUST be a Fully Qualified Name (FQN).", true));
    descriptor.addParameter(new ToolParameterDescriptor("name", "string", "Optional: Name of the generalization relationship.", false));

    return descriptor;
  }

  public JsonObject execute(JsonObject arguments) {
    JsonObject result = new JsonObject();

    try {
      String subClassParam = arguments.get("subClass").getAsString();
      String superClassParam = arguments.get("superClass").getAsString();
      // A missing name becomes an empty string, and that empty string is also applied to a reused
      // generalization, clearing its previous name.
      String name = arguments.has("name") ? arguments.get("name").getAsString() : "";

      if (!(dalvavoHelper.resolveType(subClassParam) instanceof IClass subClass)) {
        throw new IllegalArgumentException("SubClass and SuperClass elements must be Classes for generalization. " +
            "SubClass: " + subClassParam + ", SuperClass: " + superClassParam);
      }
      // The super-class lookup is given the resolved sub-class as context, not just the name.
      if (!(dalvavoHelper.resolveSuperType(subClass, superClassParam) instanceof IClass superClass)) {
        throw new IllegalArgumentException("SubClass and SuperClass elements must be Classes for generalization. " +
            "SubClass: " + subClassParam + ", SuperClass: " + superClassParam);
      }
      // Identity comparison: a class inheriting from itself returns an error status before the
      // model is changed.
      if (subClass == superClass) {
        result.addProperty("status", "error");
        result.addProperty("message", "SubClass and SuperClass cannot be the same element.");
        return result;
      }

      // A leaf class cannot be specialized, so clear the leaf flag
      if (superClass.isLeaf()) {
        superClass.setLeaf(false);
      }

      // Reuse an existing generalization to the same super class
      IGeneralization newGeneralization =
          Arrays.stream(subClass.getGeneralizations())
              .filter(gen -> (gen.getSuperType() == superClass))
              .findFirst().orElse(null);
      // If several generalizations to the same super-class exist, only the first is renamed, and
      // no duplicate is created.
      if (newGeneralization != null) {
        newGeneralization.setName(name);
      } else {
        BasicModelEditor modelEditor = dalvavoHelper.getBasicModelEditor();
        newGeneralization =
            modelEditor.createGeneralization(subClass, superClass, name);
      }

      // The returned id belongs to the generalization model element.
      if (newGeneralization != null) {
        result.addProperty("status", "success");
        result.addProperty("id", newGeneralization.getId());
        result.addProperty("message", "Generalization created successfully.");
      } else {
        result.addProperty("status", "error");
        result.addProperty("message", "Failed to create generalization.");
      }
    } catch (Exception e) {
      result.addProperty("status", "error");
      result.addProperty("message", "Error executing CreateGeneralizationTool: " + e.getMessage());
      LOGGER.warn("Error creating generalization : {} Arguments: {}", e.getMessage(), arguments);
    }
    return result;
  }
}
