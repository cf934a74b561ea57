package dalvavo.ai;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * Describes one parameter of a tool, or one field of an object parameter, and renders it as a
 * JSON schema: a plain value, an object with properties, an array with an item schema, or a
 * string limited to a list of values.
 */
public class ToolParameterDescriptor {
    private final String name;
    private final String type;
    private final String description;
    private final boolean required;
    private final List<ToolParameterDescriptor> properties;
    private final ToolParameterDescriptor items;
    private final List<String> enumValues;

    private ToolParameterDescriptor(String name, String type, String description, boolean required,
            List<ToolParameterDescriptor> properties, ToolParameterDescriptor items, List<String> enumValues) {
        this.name = name;
        this.type = type;
        this.description = description;
        this.required = required;
        this.properties = properties;
        this.items = items;
        this.enumValues = enumValues;
    }

    /** A plain value of the given type, such as "string", "boolean", "number" or "array". */
    public ToolParameterDescriptor(String name, String type, String description, boolean required) {
        this(name, type, description, required, null, null, null);
    }

    /** An object whose fields are described by properties. */
    public ToolParameterDescriptor(String name, String description, boolean required, List<ToolParameterDescriptor> properties) {
        this(name, "object", description, required, properties, null, null);
    }

    /** An array whose elements are described by items. */
    public ToolParameterDescriptor(String name, String description, boolean required, ToolParameterDescriptor items) {
        this(name, "array", description, required, null, items, null);
    }

    /** An array, named by type, whose elements are described by items. */
    public ToolParameterDescriptor(String name, String type, String description, boolean required, ToolParameterDescriptor items) {
        this(name, type, description, required, null, items, null);
    }

    /** A value of the given type that must be one of enumValues. */
    public ToolParameterDescriptor(String name, String type, String description, boolean required, List<String> enumValues) {
        this(name, type, description, required, null, null, enumValues);
    }

    public String getName() {
        return name;
    }

    public boolean isRequired() {
        return required;
    }

    public JsonObject toJsonSchema() {
        JsonObject schema = new JsonObject();
        schema.addProperty("type", type);
        schema.addProperty("description", description);
        if (properties != null) {
            JsonObject propertiesJson = new JsonObject();
            JsonArray requiredArray = new JsonArray();
            for (ToolParameterDescriptor property : properties) {
                propertiesJson.add(property.getName(), property.toJsonSchema());
                if (property.isRequired()) {
                    requiredArray.add(property.getName());
                }
            }
            schema.add("properties", propertiesJson);
            if (!requiredArray.isEmpty()) {
                schema.add("required", requiredArray);
            }
        }
        if (items != null) {
            schema.add("items", items.toJsonSchema());
        }
        if (enumValues != null) {
            JsonArray values = new JsonArray();
            enumValues.forEach(values::add);
            schema.add("enum", values);
        }
        return schema;
    }
}
