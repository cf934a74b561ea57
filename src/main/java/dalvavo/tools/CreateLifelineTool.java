/*
 * Adds a lifeline to a sequence diagram to the right of all existing ones. When the base class
 * name resolves to a class, that class is set as the lifeline's base. The shared sequence diagram
 * editor is pointed at the target diagram before creation. The result is a JSON status object
 * carrying the new presentation's id, or an error message for any exception.
 */
package dalvavo.tools;

import dalvavo.ai.ToolDescriptor;
import dalvavo.ai.ToolParameterDescriptor;
import dalvavo.util.DalvavoApiHelper;

import com.change_vision.jude.api.inf.editor.SequenceDiagramEditor;
import com.change_vision.jude.api.inf.model.IClass;
import com.change_vision.jude.api.inf.model.ILifeline;
import com.change_vision.jude.api.inf.model.ISequenceDiagram;
import com.change_vision.jude.api.inf.presentation.INodePresentation;
import com.google.gson.JsonObject;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateLifelineTool {

  private static final Logger LOGGER = LoggerFactory.getLogger(CreateLifelineTool.class);
  private DalvavoApiHelper dalvavoHelper;
  private static final int OFFSET=20;

  public CreateLifelineTool(DalvavoApiHelper dalvavoHelper) {
    this.dalvavoHelper = dalvavoHelper;
  }

  public static ToolDescriptor getDescriptor() {
    ToolDescriptor descriptor =
        new ToolDescriptor("create_lifeline_tool", "Adds a lifeline to sequence diagram");
    descriptor.addParameter(new ToolParameterDescriptor("diagramId", "string", "ID of the sequence diagram",  true));
    descriptor.addParameter(new ToolParameterDescriptor("baseClass", "string", "The Full Qualified Name (FQN) of the class this lifeline represents",  true));
    descriptor.addParameter(new ToolParameterDescriptor("name", "string", "Optional: Name to display (defaults to class name)",  false));
    return descriptor;
  }

  public JsonObject execute(JsonObject arguments) {
    JsonObject result = new JsonObject();
    try {
      String diagramId = arguments.get("diagramId").getAsString();
      String name = arguments.has("name") ? arguments.get("name").getAsString() : "";

      var diagram = (ISequenceDiagram)dalvavoHelper.findDiagramById(diagramId);
      // Point the sequence diagram editor at the target diagram
      final SequenceDiagramEditor editor = dalvavoHelper.getSequenceDiagramEditor();
      editor.setDiagram(diagram);

      // x is the rightmost existing lifeline's right edge plus OFFSET, e.g. lifelines ending at
      // 120 and 260 put the new one at 280. With no lifelines it starts at 10, and only
      // presentations of type Lifeline are measured.
      double locX = Arrays.stream(diagram.getPresentations())
          .filter(ps -> ps.getType().equals("Lifeline"))
          .map(INodePresentation.class::cast).map(ps -> (ps.getRectangle().getMaxX() + OFFSET))
          .max(Double::compare).orElse(Double.valueOf(10));

      INodePresentation lifelinePs = editor.createLifeline(name, locX);

      // A base name that resolves to something other than a class is ignored, and the call still
      // reports success.
      if (arguments.has("baseClass")) {
        String baseName = arguments.get("baseClass").getAsString();
        if (lifelinePs.getModel() instanceof ILifeline lifeline) {
          if (dalvavoHelper.resolveType(baseName) instanceof IClass base) {
            lifeline.setBase(base);
          }
        }
      }

      if (lifelinePs != null) {
        result.addProperty("status", "success");
        // This is the presentation id, the kind CreateCombinedFragmentTool resolves through
        // findPresentationById for its coveredLifelineIds.
        result.addProperty("id", lifelinePs.getID());
      } else {
        result.addProperty("status", "error");
      }
    } catch (Exception e) {
      result.addProperty("status", "error");
      result.addProperty("message", e.getMessage());
      LOGGER.warn("Error creating lifeline : {} Arguments: {}", e.getMessage(), arguments);
    }
    return result;
  }
}
