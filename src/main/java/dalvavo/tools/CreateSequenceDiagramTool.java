/*
 * Exposes a tool that creates a UML sequence diagram through the editor held by the injected
 * helper and reports the outcome as JSON. getDescriptor advertises a required diagramName and an
 * optional packageName. execute reads those arguments, resolves the parent package through the
 * helper and asks the editor to create the diagram. It then returns a status together with either
 * the new ids or an error message.
 */
package dalvavo.tools;

import dalvavo.ai.ToolDescriptor;
import dalvavo.ai.ToolParameterDescriptor;
import dalvavo.util.DalvavoApiHelper;

import com.change_vision.jude.api.inf.editor.SequenceDiagramEditor;
import com.change_vision.jude.api.inf.model.IPackage;
import com.change_vision.jude.api.inf.model.ISequenceDiagram;
import com.google.gson.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateSequenceDiagramTool {

    private static final Logger LOGGER = LoggerFactory.getLogger(CreateSequenceDiagramTool.class);
    private DalvavoApiHelper dalvavoHelper;

    public CreateSequenceDiagramTool(DalvavoApiHelper dalvavoHelper) {
        this.dalvavoHelper = dalvavoHelper;
    }

    /**
     * 
     * @return ツールの使用情報
     */
    public static ToolDescriptor getDescriptor() {
        ToolDescriptor descriptor = new ToolDescriptor("create_sequence_diagram_tool", "Creates a new UML Sequence Diagram");
        // Marked required, but execute does not check this itself; a missing value only surfaces
        // as the exception caught there.
        descriptor.addParameter(new ToolParameterDescriptor("diagramName", "string",
                "Name for the new sequence diagram", true)); // required
        descriptor.addParameter(new ToolParameterDescriptor("packageName", "string",
                "Package where diagram should be created", false)); // optionally
        return descriptor;
    }

    /**
     * シーケンス図を追加する。
     * 
     * @param arguments シーケンス図のパラメータ
     * @return シーケンス図の作成状態
     */
    public JsonObject execute(JsonObject arguments) {
        JsonObject result = new JsonObject();

        try {
            // 引数からは、文字列（diagramName, packageNameなど）を取得
            String diagramName = arguments.get("diagramName").getAsString();
            // An absent packageName is passed on as null, so the helper decides which package to
            // use in that case.
            String packageName = arguments.has("packageName") ? arguments.get("packageName").getAsString() : null;
            
            SequenceDiagramEditor editor = dalvavoHelper.getSequenceDiagramEditor();
            IPackage parentPackage = dalvavoHelper.findOrCreatePackage(packageName);
            // editor.createSequenceDiagramでシーケンス図を作成
            ISequenceDiagram newDiagram = editor.createSequenceDiagram(parentPackage, diagramName);

            // A null diagram is reported as an error without any exception being logged.
            if (newDiagram != null) {
                result.addProperty("status", "success");
                result.addProperty("id", newDiagram.getId());
                // モデル要素ではなく、Uniqueなインタラクション要素のIDを返す
                result.addProperty("interactionId", newDiagram.getInteraction().getId());
            } else {
                result.addProperty("status", "error");
                result.addProperty("message", "Failed to create sequence diagram");
            }

        } catch (Exception e) {
            result.addProperty("status", "error");
            result.addProperty("message", e.getMessage());
            // The full arguments are logged with the message so a failing request can be
            // reproduced.
            LOGGER.warn("Error creating sequence diagram : {} Arguments: {}", e.getMessage(), arguments);
        }
        return result;
    }
}
