package dalvavo.ai;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes a tool, its parameters, and how it should be presented to the AI for function calling.
 */
public class ToolDescriptor {
    private String name;
    private String description;
    /**
     * getParameters returns this list itself, so changes made through it also change the generated
     * schema.
     */
    private List<ToolParameterDescriptor> parameters;
    
    public ToolDescriptor(String name, String description) {
        this.name = name;
        this.description = description;
        this.parameters = new ArrayList<>();
    }
    
    /**
     * Adds a parameter descriptor to this tool descriptor.
     * This is a mutable operation that modifies the internal parameter list.
     *
     * @param parameter The parameter descriptor to add
     */
    public void addParameter(ToolParameterDescriptor parameter) {
        this.parameters.add(parameter);
    }
    
    public String getName() {
        return name;
    }
    
    public String getDescription() {
        return description;
    }
    
    public List<ToolParameterDescriptor> getParameters() {
        return parameters;
    }
    
    /**
     * Converts this tool descriptor to an OpenAI-compatible JSON representation
     * for sending to the AI model.
     * Format: { "type": "function", "function": { "name": ..., "description": ..., "parameters": { "type": "object", "properties": { ... }, "required": [...] } } }
     */
    public JsonObject toOpenApiJson() {
        JsonObject toolJson = new JsonObject();
        toolJson.addProperty("type", "function");
        
        JsonObject functionJson = new JsonObject();
        functionJson.addProperty("name", this.name);
        functionJson.addProperty("description", this.description);
        
        JsonObject paramsSchemaContainer = new JsonObject();
        paramsSchemaContainer.addProperty("type", "object");
        
        JsonObject propertiesJson = new JsonObject();
        JsonArray requiredArray = new JsonArray();
        
        for (ToolParameterDescriptor paramDesc : this.parameters) {
            // Properties are keyed by parameter name. A second parameter with the same name
            // replaces the first one's schema but adds its name to "required" again.
            propertiesJson.add(paramDesc.getName(), paramDesc.toJsonSchema());
            if (paramDesc.isRequired()) {
                requiredArray.add(paramDesc.getName());
            }
        }
        
        // "properties" is always present, as {} for a tool without parameters.
        paramsSchemaContainer.add("properties", propertiesJson);
        // "required" is left out entirely when no parameter is required, rather than sent as an
        // empty array.
        if (requiredArray.size() > 0) {
            paramsSchemaContainer.add("required", requiredArray);
        }
        
        functionJson.add("parameters", paramsSchemaContainer);
        toolJson.add("function", functionJson);
        
        return toolJson;
    }
}
