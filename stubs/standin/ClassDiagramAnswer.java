// Part of the stand-in for the OpenAI-compatible chat model (see ChatModelStandIn): computes the
// class-diagram tool calls from the Java code it was sent. It is no language model.
package standin;

import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.body.CallableDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.EnumDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.nodeTypes.NodeWithModifiers;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The tool calls that the class-diagram prompt asks for, in its order: every class, interface and
 * enum first (outer before nested), then attributes, operations, generalizations for extends,
 * realizations for implements, associations for fields that refer to another class of the code,
 * and the association clean-up last.
 */
final class ClassDiagramAnswer {
    private final JavaSources sources;
    private final List<JsonObject> types = new ArrayList<>();
    private final List<JsonObject> members = new ArrayList<>();

    private ClassDiagramAnswer(JavaSources sources) {
        this.sources = sources;
    }

    /**
     * The calls come from the parsed syntax alone, so the same files give the same calls in the
     * same order, and a file that does not parse adds nothing here, while a language model is
     * handed the whole message text, broken files included.
     */
    static JsonObject toolCalls(JavaSources sources) {
        ClassDiagramAnswer answer = new ClassDiagramAnswer(sources);
        sources.types.forEach(answer::addType);
        JsonArray calls = new JsonArray();
        answer.types.forEach(calls::add);
        answer.members.forEach(calls::add);
        calls.add(call("optimize_association_tool", new JsonObject()));
        JsonObject result = new JsonObject();
        result.add("tool_calls", calls);
        return result;
    }

    static JsonObject call(String tool, JsonObject arguments) {
        JsonObject call = new JsonObject();
        call.addProperty("tool", tool);
        call.add("arguments", arguments);
        return call;
    }

    /** The create_class_tool or create_enumeration_tool call that makes a declared type. */
    static JsonObject typeCall(JavaSources sources, TypeDeclaration<?> type) {
        String fqn = sources.fqn(type);
        JsonObject arguments = new JsonObject();
        arguments.addProperty("className", type.getNameAsString());
        arguments.addProperty("packageName", JavaSources.packageOf(fqn));
        type.getParentNode().filter(TypeDeclaration.class::isInstance)
                .ifPresent(outer -> arguments.addProperty("ownerClass", sources.fqn((TypeDeclaration<?>) outer)));
        if (type instanceof EnumDeclaration enumeration) {
            JsonArray literals = new JsonArray();
            enumeration.getEntries().forEach(entry -> {
                JsonObject literal = new JsonObject();
                literal.addProperty("name", entry.getNameAsString());
                literals.add(literal);
            });
            arguments.add("literals", literals);
            return call("create_enumeration_tool", arguments);
        }
        if (type instanceof ClassOrInterfaceDeclaration cls) {
            if (cls.isInterface()) {
                arguments.addProperty("stereotype", "interface");
            }
            flag(arguments, "isAbstract", cls.isAbstract());
            flag(arguments, "isLeaf", cls.isFinal());
            flag(arguments, "isStatic", cls.isStatic());
            if (cls.isGeneric()) {
                JsonArray parameters = new JsonArray();
                cls.getTypeParameters().forEach(p -> parameters.add(p.getNameAsString()));
                arguments.add("templateParameters", parameters);
            }
        }
        return call("create_class_tool", arguments);
    }

    private void addType(TypeDeclaration<?> type, String fqn) {
        types.add(typeCall(sources, type));
        if (type instanceof EnumDeclaration enumeration) {
            enumeration.getImplementedTypes().forEach(t -> realization(fqn, t, type));
        } else if (type instanceof ClassOrInterfaceDeclaration cls) {
            for (ClassOrInterfaceType superType : cls.getExtendedTypes()) {
                JsonObject generalization = new JsonObject();
                generalization.addProperty("subClass", fqn);
                generalization.addProperty("superClass", sources.typeExpression(superType, type));
                members.add(call("create_generalization_tool", generalization));
            }
            cls.getImplementedTypes().forEach(t -> realization(fqn, t, type));
        }
        type.getFields().forEach(field -> field.getVariables().forEach(variable -> addField(fqn, type, field, variable)));
        type.getConstructors().forEach(constructor -> members.add(operationCall(sources, type, constructor)));
        type.getMethods().forEach(method -> members.add(operationCall(sources, type, method)));
    }

    private void realization(String fqn, ClassOrInterfaceType implemented, TypeDeclaration<?> type) {
        JsonObject realization = new JsonObject();
        realization.addProperty("implementingClass", fqn);
        realization.addProperty("interfaceOrClassifier", sources.typeExpression(implemented, type));
        members.add(call("create_realization_tool", realization));
    }

    private void addField(String owner, TypeDeclaration<?> type, FieldDeclaration field, VariableDeclarator variable) {
        JsonObject arguments = new JsonObject();
        TypeDeclaration<?> target = sources.referencedClass(variable.getType(), field);
        if (target != null) {
            arguments.addProperty("associationType", "association");
            arguments.addProperty("source", owner);
            arguments.addProperty("target", sources.fqn(target));
            arguments.addProperty("targetRoleName", variable.getNameAsString());
            arguments.addProperty("targetMultiplicity", JavaSources.isMany(variable.getType()) ? "0..*" : "0..1");
            flag(arguments, "targetIsStatic", field.isStatic());
            members.add(call("create_association_tool", arguments));
            return;
        }
        arguments.addProperty("owner", owner);
        arguments.addProperty("name", variable.getNameAsString());
        arguments.addProperty("type", sources.typeExpression(variable.getType(), field));
        arguments.addProperty("visibility", visibility(field, type));
        flag(arguments, "isStatic", field.isStatic());
        flag(arguments, "isChangeable", !field.isFinal());
        variable.getInitializer().ifPresent(value -> arguments.addProperty("initialValue", value.toString()));
        members.add(call("create_attribute_tool", arguments));
    }

    /** The create_operation_tool call for a method or constructor of a declared type. */
    static JsonObject operationCall(JavaSources sources, TypeDeclaration<?> type, CallableDeclaration<?> callable) {
        JsonObject arguments = new JsonObject();
        arguments.addProperty("owner", sources.fqn(type));
        arguments.addProperty("name", callable.getNameAsString());
        boolean isInterface = type instanceof ClassOrInterfaceDeclaration cls && cls.isInterface();
        if (callable instanceof MethodDeclaration method) {
            arguments.addProperty("returnType", sources.typeExpression(method.getType(), method));
            flag(arguments, "isAbstract", method.isAbstract() || isInterface && method.getBody().isEmpty() && !method.isStatic());
        }
        arguments.addProperty("visibility", visibility(callable, type));
        flag(arguments, "isStatic", callable.isStatic());
        flag(arguments, "isLeaf", callable.isFinal());
        if (!callable.getParameters().isEmpty()) {
            JsonArray parameters = new JsonArray();
            callable.getParameters().forEach(parameter -> {
                JsonObject item = new JsonObject();
                item.addProperty("name", parameter.getNameAsString());
                item.addProperty("typeExpression", sources.typeExpression(parameter.getType(), callable)
                        + (parameter.isVarArgs() ? "..." : ""));
                parameters.add(item);
            });
            arguments.add("parameters", parameters);
        }
        return call("create_operation_tool", arguments);
    }

    /** Members of an interface are public; without a modifier a member is package-private. */
    private static String visibility(NodeWithModifiers<?> member, TypeDeclaration<?> type) {
        if (type instanceof ClassOrInterfaceDeclaration cls && cls.isInterface()) {
            return "public";
        }
        for (Map.Entry<Modifier.Keyword, String> entry : Map.of(Modifier.Keyword.PUBLIC, "public",
                Modifier.Keyword.PROTECTED, "protected", Modifier.Keyword.PRIVATE, "private").entrySet()) {
            if (member.hasModifier(entry.getKey())) {
                return entry.getValue();
            }
        }
        return "package";
    }

    /** Boolean arguments are left out when they hold their default, as the prompt asks. */
    private static void flag(JsonObject arguments, String name, boolean value) {
        boolean byDefault = name.equals("isChangeable");
        if (value != byDefault) {
            arguments.addProperty(name, value);
        }
    }
}
