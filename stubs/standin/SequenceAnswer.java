// Part of the stand-in for the OpenAI-compatible chat model (see ChatModelStandIn): computes the
// entry methods and the sequence-diagram tool calls from the Java code it was sent. It is no
// language model.
package standin;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.CallableDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.FieldAccessExpr;
import com.github.javaparser.ast.expr.LambdaExpr;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.ObjectCreationExpr;
import com.github.javaparser.ast.expr.ThisExpr;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.DoStmt;
import com.github.javaparser.ast.stmt.ForEachStmt;
import com.github.javaparser.ast.stmt.ForStmt;
import com.github.javaparser.ast.stmt.IfStmt;
import com.github.javaparser.ast.stmt.LocalClassDeclarationStmt;
import com.github.javaparser.ast.stmt.Statement;
import com.github.javaparser.ast.stmt.TryStmt;
import com.github.javaparser.ast.stmt.WhileStmt;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.github.javaparser.ast.type.Type;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * The sequence diagram of one entry method, in the tool order the prompt asks for: the diagram,
 * the classes, their generalizations, the operations called, the lifelines, then the messages and
 * combined fragments. Calls are followed into the methods they reach down to the depth asked for;
 * a call inside if/else becomes an alt or opt fragment and one inside a loop a loop fragment.
 */
final class SequenceAnswer {
    private static final Pattern ENTRY = Pattern.compile("Generate sequence diagram ONLY for the following specified method: (.+)");
    private static final Pattern DEPTH = Pattern.compile("adhere to the `(\\d+)` limit");
    private static final int MAX_ENTRIES = 8;
    private static final double FIRST_MESSAGE_Y = 100;
    private static final double MESSAGE_STEP = 50;
    private static final double GUARD_SPACE = 20;
    private static final double MARGIN = 10;

    private final JavaSources sources;
    private final int maxDepth;
    private final List<JsonObject> classes = new ArrayList<>();
    private final List<JsonObject> generalizations = new ArrayList<>();
    private final List<JsonObject> operations = new ArrayList<>();
    private final List<JsonObject> lifelines = new ArrayList<>();
    private final List<JsonObject> body = new ArrayList<>();
    private final Set<TypeDeclaration<?>> participants = new HashSet<>();
    private final Map<CallableDeclaration<?>, String> operationAliases = new HashMap<>();
    private final Map<String, String> defaultConstructorAliases = new HashMap<>();
    private final Map<TypeDeclaration<?>, String> sharedLifelines = new HashMap<>();
    private final Map<ObjectCreationExpr, String> createdLifelines = new HashMap<>();
    /** The lifelines covered by each combined fragment that is being filled, innermost last. */
    private final Deque<Set<String>> openFragments = new ArrayDeque<>();
    private int aliasCount;
    private int messageCount;
    private double y = FIRST_MESSAGE_Y;

    /** Where a call is made: the object's class and lifeline, its activation, depth and locals. */
    private record Context(TypeDeclaration<?> type, String lifeline, String activation, int depth,
            Set<CallableDeclaration<?>> stack, Map<String, Type> locals, Map<String, String> localLifelines) {

        Context into(TypeDeclaration<?> calleeType, String calleeLifeline, String calleeActivation, CallableDeclaration<?> callee) {
            Set<CallableDeclaration<?>> calleeStack = new HashSet<>(stack);
            calleeStack.add(callee);
            Map<String, Type> parameters = new HashMap<>();
            callee.getParameters().forEach(p -> parameters.put(p.getNameAsString(), p.getType()));
            return new Context(calleeType, calleeLifeline, calleeActivation, depth + 1, calleeStack, parameters, new HashMap<>());
        }
    }

    private SequenceAnswer(JavaSources sources, int maxDepth) {
        this.sources = sources;
        this.maxDepth = maxDepth;
    }

    /** {"entries": [...]}: the public methods of the public top-level classes, at most 8. */
    static JsonObject entries(JavaSources sources) {
        JsonArray entries = new JsonArray();
        sources.types.keySet().stream()
                .filter(type -> type instanceof ClassOrInterfaceDeclaration cls && !cls.isInterface() && cls.isPublic()
                        && cls.isTopLevelType())
                .flatMap(type -> type.getMethods().stream())
                .filter(method -> method.isPublic() && method.getBody().isPresent())
                .limit(MAX_ENTRIES)
                .forEach(method -> entries.add(((TypeDeclaration<?>) method.getParentNode().get()).getNameAsString() + "."
                        + method.getNameAsString() + method.getParameters().stream().map(SequenceAnswer::parameterType)
                                .collect(Collectors.joining(", ", "(", ")"))));
        JsonObject result = new JsonObject();
        result.add("entries", entries);
        return result;
    }

    /** The tool calls for the entry named in the prompt; none when the code does not hold it. */
    static JsonObject toolCalls(JavaSources sources, String systemPrompt) {
        JsonArray calls = new JsonArray();
        Matcher entry = ENTRY.matcher(systemPrompt);
        Matcher depth = DEPTH.matcher(systemPrompt);
        if (entry.find()) {
            SequenceAnswer answer = new SequenceAnswer(sources, depth.find() ? Integer.parseInt(depth.group(1)) : 5);
            findEntry(sources, entry.group(1).trim()).ifPresent(method -> answer.build(method, calls));
        }
        JsonObject result = new JsonObject();
        result.add("tool_calls", calls);
        return result;
    }

    private static String parameterType(Parameter parameter) {
        return parameter.getType().asString() + (parameter.isVarArgs() ? "..." : "");
    }

    /**
     * The method an entry such as "OrderService.placeOrder(int)" or "shop.OrderService.placeOrder"
     * names; the parameter types, compared by simple name, choose among overloads.
     */
    private static Optional<MethodDeclaration> findEntry(JavaSources sources, String entry) {
        int open = entry.indexOf('(');
        String[] names = (open < 0 ? entry : entry.substring(0, open)).trim().split("\\.|::|#");
        if (names.length < 2) {
            return Optional.empty();
        }
        List<String> types = open < 0 || !entry.contains(")") ? null
                : simpleNames(List.of(entry.substring(open + 1, entry.lastIndexOf(')')).split(",")));
        List<MethodDeclaration> candidates = sources.types.keySet().stream()
                .filter(type -> type.getNameAsString().equals(names[names.length - 2]))
                .flatMap(type -> type.getMethodsByName(names[names.length - 1]).stream())
                .filter(method -> method.getBody().isPresent()).toList();
        return candidates.stream()
                .filter(method -> types == null || simpleNames(method.getParameters().stream().map(SequenceAnswer::parameterType).toList()).equals(types))
                .findFirst().or(() -> candidates.stream().findFirst());
    }

    private static List<String> simpleNames(List<String> types) {
        return types.stream().map(String::trim).filter(type -> !type.isEmpty())
                .map(type -> type.replaceAll("<.*>", "").replaceAll(".*[.:]", "")).toList();
    }

    private void build(MethodDeclaration entry, JsonArray calls) {
        TypeDeclaration<?> entryType = (TypeDeclaration<?>) entry.getParentNode().get();
        String entryFqn = sources.fqn(entryType);
        JsonObject diagram = new JsonObject();
        diagram.addProperty("diagramName", JavaSources.classPart(entryFqn) + "." + entry.getNameAsString());
        diagram.addProperty("packageName", JavaSources.packageOf(entryFqn));
        calls.add(aliased(ClassDiagramAnswer.call("create_sequence_diagram_tool", diagram), "diagram"));

        JsonObject caller = new JsonObject();
        caller.addProperty("className", "ExternalCaller");
        caller.addProperty("stereotype", "actor");
        caller.addProperty("isKeepMember", true);
        classes.add(ClassDiagramAnswer.call("create_class_tool", caller));
        String callerLifeline = lifeline("ExternalCaller", "");
        String entryLifeline = sharedLifeline(entryType);
        String message = message("sync", entry.getNameAsString(), "$" + callerLifeline + ".id", entryLifeline,
                operation(entryType, entry), entry.getParameters().stream().map(Parameter::getNameAsString)
                        .collect(Collectors.joining(", ")));
        Context context = new Context(entryType, entryLifeline, null, 0, Set.of(), Map.of(), Map.of())
                .into(entryType, entryLifeline, "$" + message + ".targetActivationId", entry);
        walk(entry.getBody().get().getStatements(), context);

        for (List<JsonObject> part : List.of(classes, generalizations, operations, lifelines, body)) {
            part.forEach(calls::add);
        }
    }

    private void walk(List<Statement> statements, Context context) {
        for (Statement statement : statements) {
            if (statement instanceof BlockStmt block) {
                walk(block.getStatements(), context);
            } else if (statement instanceof TryStmt tryStatement) {
                walk(tryStatement.getTryBlock().getStatements(), context);
            } else if (statement instanceof IfStmt ifStatement) {
                calls(ifStatement.getCondition(), context);
                List<String> guards = new ArrayList<>(List.of(ifStatement.getCondition().toString()));
                List<List<Statement>> branches = new ArrayList<>(List.of(List.of(ifStatement.getThenStmt())));
                ifStatement.getElseStmt().ifPresent(elseStatement -> {
                    guards.add("else");
                    branches.add(List.of(elseStatement));
                });
                fragment(branches.size() > 1 ? "alt" : "opt", guards, branches, context);
            } else if (statement instanceof ForStmt loop) {
                fragment("loop", List.of(loop.getCompare().map(Expression::toString).orElse("")), List.of(List.of(loop.getBody())), context);
            } else if (statement instanceof ForEachStmt loop) {
                calls(loop.getIterable(), context);
                context.locals().put(loop.getVariableDeclarator().getNameAsString(), loop.getVariableDeclarator().getType());
                fragment("loop", List.of(loop.getVariableDeclarator().getNameAsString() + " : " + loop.getIterable()),
                        List.of(List.of(loop.getBody())), context);
            } else if (statement instanceof WhileStmt loop) {
                fragment("loop", List.of(loop.getCondition().toString()), List.of(List.of(loop.getBody())), context);
            } else if (statement instanceof DoStmt loop) {
                fragment("loop", List.of(loop.getCondition().toString()), List.of(List.of(loop.getBody())), context);
            } else if (!(statement instanceof LocalClassDeclarationStmt)) {
                calls(statement, context);
            }
        }
    }

    /**
     * One operand per branch; the fragment call is placed before the messages of its operands
     * and is dropped when none of them sends a message.
     */
    private void fragment(String kind, List<String> guards, List<List<Statement>> branches, Context context) {
        int index = body.size();
        int messagesBefore = messageCount;
        double top = y;
        Set<String> covered = new LinkedHashSet<>(List.of(context.lifeline()));
        openFragments.addLast(covered);
        JsonArray operands = new JsonArray();
        y += GUARD_SPACE;
        for (int i = 0; i < branches.size(); i++) {
            double start = i == 0 ? top : y;
            if (i > 0) {
                y += GUARD_SPACE;
            }
            walk(branches.get(i), context);
            y += MARGIN;
            JsonObject operand = new JsonObject();
            operand.addProperty("guard", guards.get(i));
            operand.addProperty("height", y - start);
            operands.add(operand);
        }
        openFragments.removeLast();
        if (messageCount == messagesBefore) {
            y = top;
            return;
        }
        openFragments.forEach(outer -> outer.addAll(covered));
        JsonObject arguments = new JsonObject();
        arguments.addProperty("diagramId", "$diagram.id");
        arguments.addProperty("fragmentType", kind);
        JsonArray coveredIds = new JsonArray();
        covered.forEach(lifeline -> coveredIds.add("$" + lifeline + ".id"));
        arguments.add("coveredLifelineIds", coveredIds);
        arguments.addProperty("y", top);
        arguments.addProperty("height", y - top);
        arguments.add("operands", operands);
        body.add(index, ClassDiagramAnswer.call("create_combined_fragment_tool", arguments));
        y += GUARD_SPACE;
    }

    /** The calls and creations in a statement, inner ones first, as they are evaluated. */
    private void calls(Node node, Context context) {
        // Calls inside lambdas and local classes are never turned into messages here, wherever the
        // lambda is run.
        if (node instanceof LambdaExpr || node instanceof LocalClassDeclarationStmt) {
            return;
        }
        for (Node child : node.getChildNodes()) {
            calls(child, context);
        }
        if (node instanceof MethodCallExpr call) {
            call(call, context);
        } else if (node instanceof ObjectCreationExpr creation) {
            creation(creation, context);
        } else if (node instanceof VariableDeclarator variable) {
            context.locals().put(variable.getNameAsString(), variable.getType());
            variable.getInitializer().filter(ObjectCreationExpr.class::isInstance).map(createdLifelines::get)
                    .ifPresent(lifeline -> context.localLifelines().put(variable.getNameAsString(), lifeline));
        }
    }

    private void call(MethodCallExpr call, Context context) {
        TypeDeclaration<?> targetType = context.type();
        String targetLifeline = context.lifeline();
        Optional<Expression> scope = call.getScope();
        if (scope.isPresent() && !(scope.get() instanceof ThisExpr)) {
            Expression expression = scope.get();
            String name = expression instanceof NameExpr n ? n.getNameAsString()
                    : expression instanceof FieldAccessExpr f && f.getScope() instanceof ThisExpr ? f.getNameAsString() : null;
            if (expression instanceof ObjectCreationExpr creation && createdLifelines.containsKey(creation)) {
                targetType = sources.declaration(creation.getType(), creation);
                targetLifeline = createdLifelines.get(creation);
            } else if (name != null && context.localLifelines().containsKey(name) && expression instanceof NameExpr) {
                targetType = sources.declaration(context.locals().get(name), call);
                targetLifeline = context.localLifelines().get(name);
            } else if (name != null) {
                Type type = expression instanceof NameExpr ? context.locals().get(name) : null;
                if (type == null) {
                    type = fieldType(context.type(), name);
                }
                targetType = type != null ? sources.declaration(type, call) : sources.declaration(name, call);
                targetLifeline = null;
            } else {
                return;
            }
        }
        // The callee is chosen by name and argument count only, so of two overloads with the same
        // count the first declared is taken, whatever the argument types.
        CallableDeclaration<?> callee = targetType == null ? null : findMethod(targetType, call.getNameAsString(), call.getArguments().size());
        if (callee == null || context.depth() > maxDepth) {
            return;
        }
        if (targetLifeline == null) {
            targetLifeline = sharedLifeline(targetType);
        }
        TypeDeclaration<?> declaringType = (TypeDeclaration<?>) callee.getParentNode().get();
        String message = message("sync", call.getNameAsString(), context.activation(), targetLifeline,
                operation(declaringType, callee), arguments(call.getArguments()));
        descend(declaringType, targetLifeline, message, callee, context);
    }

    private void creation(ObjectCreationExpr creation, Context context) {
        TypeDeclaration<?> type = sources.declaration(creation.getType(), creation);
        if (type == null || context.depth() > maxDepth) {
            return;
        }
        String name = creation.getParentNode().filter(VariableDeclarator.class::isInstance)
                .map(variable -> ((VariableDeclarator) variable).getNameAsString()).orElse("");
        String lifeline = lifeline(sources.fqn(type), name);
        createdLifelines.put(creation, lifeline);
        participate(type);
        ConstructorDeclaration constructor = type.getConstructors().stream()
                .filter(c -> c.getParameters().size() == creation.getArguments().size()).findFirst().orElse(null);
        String operation = constructor != null ? operation(type, constructor) : defaultConstructor(type);
        String message = message("create", type.getNameAsString(), context.activation(), lifeline, operation,
                arguments(creation.getArguments()));
        if (constructor != null) {
            descend(type, lifeline, message, constructor, context);
        }
    }

    /** Follows a call into its body, once: a recursive call is shown but not followed again. */
    private void descend(TypeDeclaration<?> type, String lifeline, String message, CallableDeclaration<?> callee, Context context) {
        Optional<BlockStmt> calleeBody = callee instanceof MethodDeclaration method ? method.getBody()
                : Optional.of(((ConstructorDeclaration) callee).getBody());
        if (calleeBody.isPresent() && !context.stack().contains(callee)) {
            walk(calleeBody.get().getStatements(), context.into(type, lifeline, "$" + message + ".targetActivationId", callee));
        }
    }

    private static String arguments(List<Expression> arguments) {
        return arguments.stream().map(Expression::toString).collect(Collectors.joining(", "));
    }

    private CallableDeclaration<?> findMethod(TypeDeclaration<?> type, String name, int argumentCount) {
        for (MethodDeclaration method : type.getMethodsByName(name)) {
            if (method.getParameters().size() == argumentCount) {
                return method;
            }
        }
        for (TypeDeclaration<?> superType : superTypes(type)) {
            CallableDeclaration<?> found = findMethod(superType, name, argumentCount);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private Type fieldType(TypeDeclaration<?> type, String name) {
        Optional<Type> field = type.getFieldByName(name).map(f -> f.getVariables().stream()
                .filter(v -> v.getNameAsString().equals(name)).findFirst().get().getType());
        if (field.isPresent()) {
            return field.get();
        }
        return superTypes(type).stream().map(superType -> fieldType(superType, name)).filter(t -> t != null).findFirst().orElse(null);
    }

    private List<TypeDeclaration<?>> superTypes(TypeDeclaration<?> type) {
        if (!(type instanceof ClassOrInterfaceDeclaration cls)) {
            return List.of();
        }
        List<TypeDeclaration<?>> superTypes = new ArrayList<>();
        for (ClassOrInterfaceType superType : cls.getExtendedTypes()) {
            TypeDeclaration<?> declaration = sources.declaration(superType, cls);
            if (declaration != null) {
                superTypes.add(declaration);
            }
        }
        return superTypes;
    }

    /** Adds the class call (outer classes first) and the generalizations to its super classes. */
    private void participate(TypeDeclaration<?> type) {
        if (!participants.add(type)) {
            return;
        }
        type.getParentNode().filter(TypeDeclaration.class::isInstance).ifPresent(outer -> participate((TypeDeclaration<?>) outer));
        String fqn = sources.fqn(type);
        JsonObject call = ClassDiagramAnswer.typeCall(sources, type);
        call.getAsJsonObject("arguments").addProperty("isKeepMember", true);
        classes.add(call);
        for (TypeDeclaration<?> superType : superTypes(type)) {
            participate(superType);
            JsonObject generalization = new JsonObject();
            generalization.addProperty("subClass", fqn);
            generalization.addProperty("superClass", sources.fqn(superType));
            generalizations.add(ClassDiagramAnswer.call("create_generalization_tool", generalization));
        }
    }

    private String operation(TypeDeclaration<?> type, CallableDeclaration<?> callable) {
        participate(type);
        return operationAliases.computeIfAbsent(callable, c -> addOperation(ClassDiagramAnswer.operationCall(sources, type, c)));
    }

    /** The constructor that a class without one has: its name, no parameters. */
    private String defaultConstructor(TypeDeclaration<?> type) {
        return defaultConstructorAliases.computeIfAbsent(sources.fqn(type), fqn -> {
            JsonObject arguments = new JsonObject();
            arguments.addProperty("owner", fqn);
            arguments.addProperty("name", type.getNameAsString());
            return addOperation(ClassDiagramAnswer.call("create_operation_tool", arguments));
        });
    }

    private String addOperation(JsonObject call) {
        String alias = "operation_" + ++aliasCount;
        operations.add(aliased(call, alias));
        return alias;
    }

    private String sharedLifeline(TypeDeclaration<?> type) {
        participate(type);
        return sharedLifelines.computeIfAbsent(type, t -> lifeline(sources.fqn(t), ""));
    }

    private String lifeline(String baseClass, String name) {
        String alias = "lifeline_" + ++aliasCount;
        JsonObject arguments = new JsonObject();
        arguments.addProperty("diagramId", "$diagram.id");
        arguments.addProperty("baseClass", baseClass);
        if (!name.isEmpty()) {
            arguments.addProperty("name", name);
        }
        lifelines.add(aliased(ClassDiagramAnswer.call("create_lifeline_tool", arguments), alias));
        return alias;
    }

    private String message(String kind, String name, String source, String targetLifeline, String operation, String arguments) {
        String alias = "message_" + ++aliasCount;
        JsonObject message = new JsonObject();
        message.addProperty("diagramId", "$diagram.id");
        message.addProperty("sourceId", source);
        message.addProperty("targetId", "$" + targetLifeline + ".id");
        message.addProperty("operationId", "$" + operation + ".id");
        message.addProperty("messageType", kind);
        message.addProperty("messageName", name);
        if (!arguments.isEmpty()) {
            message.addProperty("parameters", arguments);
        }
        message.addProperty("y", y);
        body.add(aliased(ClassDiagramAnswer.call("create_message_tool", message), alias));
        y += MESSAGE_STEP;
        messageCount++;
        openFragments.forEach(fragment -> fragment.add(targetLifeline));
        return alias;
    }

    private static JsonObject aliased(JsonObject call, String alias) {
        call.addProperty("alias", alias);
        return call;
    }
}
