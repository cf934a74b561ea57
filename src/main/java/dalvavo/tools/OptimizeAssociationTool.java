/*
 * Exposes a parameterless tool that delegates to the helper's optimizeAssociations and reports
 * only failures as JSON.
 */
package dalvavo.tools;

import dalvavo.ai.ToolDescriptor;
import dalvavo.util.DalvavoApiHelper;

import com.google.gson.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 不要な関連をなくす
 */
public class OptimizeAssociationTool {

    private static final Logger LOGGER = LoggerFactory.getLogger(OptimizeAssociationTool.class);
    private DalvavoApiHelper dalvavoHelper;

    public OptimizeAssociationTool(DalvavoApiHelper dalvavoHelper) {
        this.dalvavoHelper = dalvavoHelper;
    }

    /**
     * ツールの情報を返す。
     * 
     */
    public static ToolDescriptor getDescriptor() {
        // No parameters are added, so callers are told the tool takes none, and execute ignores
        // its arguments.
        ToolDescriptor descriptor = new ToolDescriptor("optimize_association_tool", "Remove needless associations of imported classes.");
        return descriptor;
    }

    /**
     * 不要な関連を最適化する
     * 
     * @param arguments 引数 (なし)
     * @return 成功時は空のオブジェクト、失敗時はエラー情報
     */
    public JsonObject execute(JsonObject arguments) {
        JsonObject result = new JsonObject();
        try {
            dalvavoHelper.optimizeAssociations();
        } catch (Exception e) {
            result.addProperty("status", "error");
            // The message is prefixed with the tool name, unlike the create tool, which returns
            // the raw exception message.
            result.addProperty("message", "Error executing OptimizeAssociationTool: " + e.getMessage());
            LOGGER.warn("Error optimizing association.", e);
        }
        
        // On success the object is empty, with no status key, so callers must treat a missing
        // status as success.
        return result;
    }
}
