/*
 * Describes and runs a tool that creates an association between two model classes, or edits an
 * existing one. execute reads JSON arguments and resolves both ends to classes. If the helper
 * returns an existing end for the target role, that end's association is reused; otherwise a new
 * association is created. Names, navigability, multiplicity, static flag, initial value and
 * changeability are then overwritten on both ends, the aggregation kind is set on the source end,
 * and the qualifiers are rebuilt. Any exception becomes a JSON object with status "error" instead
 * of propagating.
 */
package dalvavo.tools;

import dalvavo.ai.ToolDescriptor;
import dalvavo.ai.ToolParameterDescriptor;
import dalvavo.util.DalvavoApiHelper;

import com.change_vision.jude.api.inf.editor.BasicModelEditor;
import com.change_vision.jude.api.inf.model.AggregationKind;
import com.change_vision.jude.api.inf.model.IAssociation;
import com.change_vision.jude.api.inf.model.IAttribute;
import com.change_vision.jude.api.inf.model.IClass;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateAssociationTool {
    private static final Logger LOGGER = LoggerFactory.getLogger(CreateAssociationTool.class);
    
    /**
     * Used for type resolution, reuse of association ends, multiplicity, initial values and access
     * to the model editor.
     */
    private DalvavoApiHelper dalvavoHelper;

    public CreateAssociationTool(DalvavoApiHelper dalvavoHelper) {
        this.dalvavoHelper = dalvavoHelper;
    }

    /**
     * The parameter names declared here must match the keys execute reads; only associationType,
     * source and target are required, and associationType is restricted to three values.
     */
    public static ToolDescriptor getDescriptor() {
        ToolDescriptor desc = new ToolDescriptor("create_association_tool", "Creates an association, aggregation, or composition relationship between two classes.");
        desc.addParameter(new ToolParameterDescriptor("associationType", "string", "Type of association (association, aggregation, composition).", true, Arrays.asList("association", "aggregation", "composition")));
        desc.addParameter(new ToolParameterDescriptor("source", "string", "Source class element of the association. MUST be a fully qualified name (e.g., 'com.example.MyClass::member').", true));
        desc.addParameter(new ToolParameterDescriptor("target", "string", "Target class element of the association. MUST be a fully qualified name (e.g., 'com.example.AnotherClass::member').", true));
        desc.addParameter(new ToolParameterDescriptor("name", "string", "Optional: Name of the association.", false));
        desc.addParameter(new ToolParameterDescriptor("sourceRoleName", "string", "Optional: Role name of the source end.", false));
        desc.addParameter(new ToolParameterDescriptor("targetRoleName", "string", "Optional: Role name of the target end.", false));
        desc.addParameter(new ToolParameterDescriptor("sourceMultiplicity", "string", "Optional: Multiplicity of the source end (e.g., '1', '0..*', '*').", false));
        desc.addParameter(new ToolParameterDescriptor("targetMultiplicity", "string", "Optional: Multiplicity of the target end (e.g., '1', '0..*', '*').", false));
        desc.addParameter(new ToolParameterDescriptor("sourceIsStatic", "boolean", "Optional: Whether the source end is static (true/false). Defaults to false.", false));
        desc.addParameter(new ToolParameterDescriptor("targetIsStatic", "boolean", "Optional: Whether the target end is static (true/false). Defaults to false.", false));
        desc.addParameter(new ToolParameterDescriptor("sourceInitialValue", "string", "Optional: The initial value expression of the source end.", false));
        desc.addParameter(new ToolParameterDescriptor("targetInitialValue", "string", "Optional: The initial value expression of the target end.", false));
        desc.addParameter(new ToolParameterDescriptor("sourceIsChangeable", "boolean", "Optional: Whether the source end is changeable (true/false). Defaults to true.", false));
        desc.addParameter(new ToolParameterDescriptor("targetIsChangeable", "boolean", "Optional: Whether the target end is changeable (true/false). Defaults to true.", false));
        desc.addParameter(new ToolParameterDescriptor("qualifier", "string", "Optional: The type of the qualifier for the target end, typically for Map keys. MUST be a fully qualified name (FQN) like 'java.lang.String' or 'int'. DO NOT use element IDs (e.g., $Class.id) here.", false));
            
        return desc;
    }

    public JsonObject execute(JsonObject arguments) {
        JsonObject result = new JsonObject();

        try {
            // A missing required key makes get return null, so getAsString throws; the catch below
            // turns that into an error result. Lowercasing lets "Composition" match
            // getAggregationKind.
            String associationType = arguments.get("associationType").getAsString().toLowerCase();
            String sourceParam = arguments.get("source").getAsString();
            String targetParam = arguments.get("target").getAsString();

            // Resolve types to ensure they are IClass; the target is only resolved when the source is a class
            IClass sourceClass = dalvavoHelper.resolveType(sourceParam);
            IClass targetClass = sourceClass != null ? dalvavoHelper.resolveType(targetParam) : null;

            if (sourceClass == null || targetClass == null) {
                throw new IllegalArgumentException("Source and Target elements must be Classes for association relationships. Source: " + sourceParam + ", Target: " + targetParam);
            }
            BasicModelEditor modelEditor = dalvavoHelper.getBasicModelEditor();
            // Omitted string options become empty strings; an empty role name later makes that end
            // non-navigable.
            String name = arguments.has("name") ? arguments.get("name").getAsString() : "";
            String sourceRoleName = arguments.has("sourceRoleName") ? arguments.get("sourceRoleName").getAsString() : "";
            String targetRoleName = arguments.has("targetRoleName") ? arguments.get("targetRoleName").getAsString() : "";
            String sourceMultiplicity = arguments.has("sourceMultiplicity") ? arguments.get("sourceMultiplicity").getAsString() : "";
            String targetMultiplicity = arguments.has("targetMultiplicity") ? arguments.get("targetMultiplicity").getAsString() : "";
            
            // These defaults mirror the descriptor: static false, changeable true. Initial values
            // and the qualifier stay null when omitted.
            boolean sourceIsStatic = arguments.has("sourceIsStatic") ? arguments.get("sourceIsStatic").getAsBoolean() : false;
            boolean targetIsStatic = arguments.has("targetIsStatic") ? arguments.get("targetIsStatic").getAsBoolean() : false;
            String sourceInitialValue = arguments.has("sourceInitialValue") ? arguments.get("sourceInitialValue").getAsString() : null;
            String targetInitialValue = arguments.has("targetInitialValue") ? arguments.get("targetInitialValue").getAsString() : null;
            boolean sourceIsChangeable = arguments.has("sourceIsChangeable") ? arguments.get("sourceIsChangeable").getAsBoolean() : true;
            boolean targetIsChangeable = arguments.has("targetIsChangeable") ? arguments.get("targetIsChangeable").getAsBoolean() : true;
            String qualifierType = arguments.has("qualifier") ? arguments.get("qualifier").getAsString() : null;

            IAssociation newAssoc = null;
            // When the helper finds an end for this source, target and role name, the existing
            // association is edited in place and its id is returned. In that case the name
            // argument is not applied.
            IAttribute targetEnd = dalvavoHelper.reuseAssociationEnd(sourceClass, targetClass, targetRoleName);
            IAttribute sourceEnd = null;
            if (targetEnd != null) {
                newAssoc = targetEnd.getAssociation();
                // The end opposite the reused target end is treated as the source end.
                sourceEnd = dalvavoHelper.getOppositeAttribute(targetEnd);
            } else {
                newAssoc = modelEditor.createAssociation(sourceClass, targetClass, name, sourceRoleName, targetRoleName);
                // The first member end is treated as the source end.
                sourceEnd = newAssoc.getMemberEnds()[0];
                targetEnd = newAssoc.getMemberEnds()[1];
            }

            // source end
            sourceEnd.setName(sourceRoleName);
            // An empty sourceRoleName gives "Non_Navigable" and a name such as "owner" gives
            // "Navigable". This also applies to reused ends, so omitting the role name removes
            // navigability from an existing end.
            sourceEnd.setNavigability(sourceRoleName.isEmpty() ? "Non_Navigable" : "Navigable");
            dalvavoHelper.setMultiplicity(sourceEnd, sourceMultiplicity);
            sourceEnd.setStatic(sourceIsStatic);
            dalvavoHelper.setInitialValue(sourceEnd, sourceInitialValue);
            sourceEnd.setChangeable(sourceIsChangeable);
            // Only "aggregation" and "composition" produce a non-NONE kind; any other string,
            // including ones the descriptor does not list, gives NONE.
            sourceEnd.setAggregationKind(getAggregationKind(associationType)); // aggregation kind is set to source end

            // target end
            targetEnd.setName(targetRoleName);
            targetEnd.setNavigability(targetRoleName.isEmpty() ? "Non_Navigable" : "Navigable");
            dalvavoHelper.setMultiplicity(targetEnd, targetMultiplicity);
            targetEnd.setStatic(targetIsStatic);
            dalvavoHelper.setInitialValue(targetEnd, targetInitialValue);
            targetEnd.setChangeable(targetIsChangeable);
            // Delete existing qualifiers on both ends first
            for (IAttribute q : Stream.concat(Arrays.stream(sourceEnd.getQualifiers()), Arrays.stream(targetEnd.getQualifiers())).toList()) {
                modelEditor.delete(q);
            }
            // If the qualifier type resolves to a class, create a new qualifier on the target end
            IClass qualifierClass = dalvavoHelper.resolveType(qualifierType);
            if (qualifierClass != null) {
                // The qualifier is always named "key" and goes on the target end only. If the type
                // does not resolve, both ends stay without qualifiers, because the old ones were
                // already deleted.
                modelEditor.createQualifier(targetEnd, "key", qualifierClass);
            }

            result.addProperty("status", "success");
            result.addProperty("id", newAssoc.getId());
            // The same "created" message is returned when an existing association was reused.
            result.addProperty("message", associationType + " relationship created successfully.");

        } catch (Exception e) {
            result.addProperty("status", "error");
            result.addProperty("message", "Error executing CreateAssociationTool: " + e.getMessage());
            LOGGER.warn("Error creating association : {} Arguments: {}", e.getMessage(), arguments);
        }
        return result;
    }

    /**
     * Expects the lowercased type from execute; "association" and any unknown value map to NONE.
     */
    private AggregationKind getAggregationKind(String associationType) {
        return switch (associationType) {
            case "aggregation" -> AggregationKind.AGGREGATE;
            case "composition" -> AggregationKind.COMPOSITE;
            default -> AggregationKind.NONE;
        };
    }
}
