/*
 * Runs a JSON list of tool calls in order, sending each step's tool name and arguments to the
 * ToolExecutor and collecting every result into one success object. Before a call, any string
 * argument such as $alias.field.sub is replaced by the value at that path in the result of an
 * earlier step saved under that alias. Results are kept as JSON text in contextVariables, an
 * instance map that is not cleared here, so aliases stay visible to later executeSequence calls on
 * the same instance. A reference can only see steps that have already run, so the order of
 * tool_calls matters.
 */
package dalvavo.ai;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ToolSequenceExecutor
{

    private static final Logger LOGGER = LoggerFactory.getLogger(ToolSequenceExecutor.class);
    private ToolExecutor toolExecutor;
    /**
     * Keys are the alias with a leading $, which matches the first dot-separated part of a
     * reference; a repeated alias overwrites the earlier result.
     */
    private Map<String, String> contextVariables = new HashMap<>();

    public ToolSequenceExecutor(ToolExecutor toolExecutor)
    {
        this.toolExecutor = toolExecutor;
    }

    public JsonObject executeSequence(String jsonSequence)
    {
        JsonObject finalResult = new JsonObject();
        JsonArray stepResults = new JsonArray();

        // Any exception in parsing or in a step ends the whole sequence, later steps don't run,
        // and the exception reaches the caller.
        try
        {
            // The input must be an object with a tool_calls array; each entry is an object with a
            // tool name, an optional arguments object and an optional alias.
            JsonArray steps = JsonParser.parseString(jsonSequence).getAsJsonObject().getAsJsonArray("tool_calls");

            for (int i = 0; i < steps.size(); i++)
            {
                JsonObject step = steps.get(i).getAsJsonObject();
                JsonElement argsElement = step.get("arguments");
                JsonObject processedArgs = null;

                if (argsElement != null && argsElement.isJsonObject())
                {
                    // The cast holds because resolveJsonElement turns an object into a new
                    // JsonObject.
                    processedArgs = (JsonObject) resolveJsonElement(argsElement.getAsJsonObject());
                } else
                {
                    // Arguments that are absent or not an object, for example an array, are
                    // replaced by an empty object.
                    LOGGER.warn("Tool call for {} is missing or has invalid 'arguments' field. Using empty arguments.", step.get("tool").getAsString());
                    processedArgs = new JsonObject();
                }

                String toolName = step.get("tool").getAsString();
                JsonObject result = toolExecutor.processAiToolCall(toolName, processedArgs);

                if (step.has("alias"))
                {
                    String aliasKey = step.get("alias").getAsString();
                    // The result is stored as text and parsed again on each lookup.
                    contextVariables.put("$" + aliasKey, result.toString());
                }

                stepResults.add(result);
            }

            finalResult.addProperty("status", "success");
            finalResult.add("steps", stepResults);
            return finalResult;

        } catch (Exception e)
        {
            finalResult.addProperty("status", "error");
            finalResult.addProperty("message", e.getMessage());
            throw e;
        }
    }

    /**
     * Walks objects and arrays recursively, rebuilding them, and replaces each string that is a
     * resolvable reference with the referenced JSON element, which may be an object, array or
     * number rather than a string. A reference that can't be resolved is left as its original
     * string and a warning is logged; strings without a leading $ or a dot pass through unchanged.
     */
    private JsonElement resolveJsonElement(JsonElement element)
    {
        if (element == null)
        {
            return element;
        }
        if (element.isJsonPrimitive())
        {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isString())
            {
                String value = primitive.getAsString();
                VariableReference ref = VariableReference.parse(value);
                if (ref != null)
                {
                    String aliasRef = ref.getStepKey();
                    String fieldPath = ref.getField();
                    
                    // The string is split again to reach path parts past the second. Example:
                    // "$s.data.name" gives stepKey "$s" and field "data", then the loop reads
                    // "name" inside the data object.
                    String[] refParts = value.split("\\.");
                    if (refParts.length < 2)
                    {
                        LOGGER.warn("Invalid variable reference format: {}", value);
                        return element;
                    }

                    String jsonContent = contextVariables.get(aliasRef);
                    if (jsonContent != null)
                    {
                        try
                        {
                            JsonObject resultObj = JsonParser.parseString(jsonContent).getAsJsonObject();
                            JsonElement fieldValue = resultObj.get(fieldPath);

                            for (int k = 2; k < refParts.length; k++)
                            {
                                // Each nested part needs an object at the current level; a missing
                                // key or a non-object value stops resolution and keeps the
                                // original string.
                                if (fieldValue != null && fieldValue.isJsonObject())
                                {
                                    fieldValue = fieldValue.getAsJsonObject().get(refParts[k]);
                                } else
                                {
                                    LOGGER.warn("Nested path part {} not found or not an object in reference: {}", refParts[k], value);
                                    return element;
                                }
                            }

                            if (fieldValue != null)
                            {
                                return fieldValue;
                            } else
                            {
                                LOGGER.warn("Field {} (or nested part) not found in result for reference: {}", fieldPath, value);
                                return element;
                            }
                        } catch (Exception e)
                        {
                            LOGGER.error("Error resolving variable {}.", value, e);
                            return element;
                        }
                    } else
                    {
                        LOGGER.warn("Step result for {} not found in context for reference: {}", aliasRef, value);
                        return element;
                    }
                }
            }
            return element;
        } else if (element.isJsonObject())
        {
            JsonObject resolvedObject = new JsonObject();

            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet())
            {
                resolvedObject.add(entry.getKey(), resolveJsonElement(entry.getValue()));
            }
            return resolvedObject;
        } else if (element.isJsonArray())
        {
            JsonArray resolvedArray = new JsonArray();
            for (JsonElement item : element.getAsJsonArray())
            {
                resolvedArray.add(resolveJsonElement(item));
            }
            return resolvedArray;
        }
        return element;
    }
}
