// Part of the stand-in for the OpenAI-compatible chat model (see ChatModelStandIn): reads the Java
// files of a request. It is no language model.
package standin;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.nodeTypes.NodeWithTypeParameters;
import com.github.javaparser.ast.type.ArrayType;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.github.javaparser.ast.type.Type;
import com.github.javaparser.ast.type.WildcardType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * The Java files of a request, marked "// --- File: Name.java ---" ... "// --- End Of File ---",
 * parsed, with every type they declare and its FQN in the form the prompts ask for:
 * "pkg::sub::Outer$Inner".
 */
final class JavaSources {
    private static final Pattern FILE = Pattern.compile("// --- File: (.+?) ---\\n(.*?)\\n// --- End Of File[^\\n]*---",
            Pattern.DOTALL);
    private static final Set<String> JAVA_LANG = Set.of("Object", "String", "Integer", "Long", "Double", "Float",
            "Boolean", "Character", "Byte", "Short", "Number", "Iterable", "Comparable", "Runnable", "Thread",
            "StringBuilder", "Exception", "RuntimeException", "Math", "System", "Enum", "Void");
    static final Set<String> COLLECTIONS = Set.of("List", "ArrayList", "LinkedList", "Set", "HashSet", "TreeSet",
            "LinkedHashSet", "Collection", "Iterable", "Queue", "Deque", "ArrayDeque", "Optional");
    static final Set<String> MAPS = Set.of("Map", "HashMap", "TreeMap", "LinkedHashMap", "ConcurrentHashMap");

    final List<CompilationUnit> units = new ArrayList<>();
    /** Every declared type, outer types before the types nested in them, with its FQN. */
    final Map<TypeDeclaration<?>, String> types = new LinkedHashMap<>();

    JavaSources(String userMessage) {
        JavaParser parser = new JavaParser(new ParserConfiguration()
                .setLanguageLevel(ParserConfiguration.LanguageLevel.JAVA_21));
        Matcher file = FILE.matcher(userMessage);
        while (file.find()) {
            ParseResult<CompilationUnit> result = parser.parse(file.group(2));
            if (file.group(1).endsWith(".java") && result.isSuccessful() && result.getResult().isPresent()) {
                CompilationUnit unit = result.getResult().get();
                units.add(unit);
                String pkg = unit.getPackageDeclaration().map(p -> p.getNameAsString().replace(".", "::") + "::").orElse("");
                unit.getTypes().forEach(type -> index(type, pkg));
            }
        }
    }

    private void index(TypeDeclaration<?> type, String prefix) {
        String fqn = prefix + type.getNameAsString();
        types.put(type, fqn);
        type.getMembers().stream().filter(TypeDeclaration.class::isInstance)
                .forEach(member -> index((TypeDeclaration<?>) member, fqn + "$"));
    }

    String fqn(TypeDeclaration<?> type) {
        return types.get(type);
    }

    static String packageOf(String fqn) {
        int separator = fqn.lastIndexOf("::");
        return separator < 0 ? "" : fqn.substring(0, separator);
    }

    /** A simple name and its outer classes, such as "Outer$Inner". */
    static String classPart(String fqn) {
        return fqn.substring(fqn.lastIndexOf("::") + (fqn.contains("::") ? 2 : 0));
    }

    /** The type declared in the request that the name means where it is used, or null. */
    TypeDeclaration<?> declaration(String name, Node context) {
        String fqn = resolveName(name, context);
        return types.entrySet().stream().filter(e -> e.getValue().equals(fqn)).map(Map.Entry::getKey)
                .findFirst().orElse(null);
    }

    TypeDeclaration<?> declaration(Type type, Node context) {
        return type instanceof ClassOrInterfaceType classType ? declaration(classType.getNameWithScope(), context) : null;
    }

    /**
     * The FQN a type name means where it is used: a type parameter stays as it is, a declared
     * type of the request (nearest package first), an imported type, a java.lang type, else the
     * name as written. A dotted name is a package path when it starts in lower case, and
     * otherwise an outer class with the classes nested in it.
     */
    String resolveName(String name, Node context) {
        String[] parts = name.split("\\.");
        if (parts.length > 1 && Character.isLowerCase(parts[0].charAt(0))) {
            return String.join("::", List.of(parts).subList(0, parts.length - 1)) + "::" + parts[parts.length - 1];
        }
        String first = parts[0];
        if (isTypeParameter(first, context)) {
            return name;
        }
        String unitPackage = context.findCompilationUnit()
                .flatMap(CompilationUnit::getPackageDeclaration).map(p -> p.getNameAsString().replace(".", "::")).orElse("");
        String outer = types.values().stream().filter(fqn -> fqn.endsWith("$" + first) || classPart(fqn).equals(first))
                .sorted((a, b) -> Boolean.compare(!packageOf(a).equals(unitPackage), !packageOf(b).equals(unitPackage)))
                .findFirst()
                .or(() -> imported(first, context))
                .orElse(JAVA_LANG.contains(first) ? "java::lang::" + first : first);
        return parts.length == 1 ? outer : outer + "$" + String.join("$", List.of(parts).subList(1, parts.length));
    }

    private static Optional<String> imported(String name, Node context) {
        return context.findCompilationUnit().stream().flatMap(unit -> unit.getImports().stream())
                .filter(i -> !i.isAsterisk() && !i.isStatic()).map(ImportDeclaration::getNameAsString)
                .filter(i -> i.endsWith("." + name)).map(i -> i.replace(".", "::")).findFirst();
    }

    private static boolean isTypeParameter(String name, Node context) {
        for (Node node = context; node != null; node = node.getParentNode().orElse(null)) {
            if (node instanceof NodeWithTypeParameters<?> generic
                    && generic.getTypeParameters().stream().anyMatch(p -> p.getNameAsString().equals(name))) {
                return true;
            }
        }
        return false;
    }

    /** The type as the prompts ask for it, such as "java::util::List<pkg::Item>[]". */
    String typeExpression(Type type, Node context) {
        if (type instanceof ArrayType array) {
            return typeExpression(array.getComponentType(), context) + "[]";
        }
        if (type instanceof WildcardType wildcard) {
            return "?" + wildcard.getExtendedType().map(t -> " extends " + typeExpression(t, context))
                    .or(() -> wildcard.getSuperType().map(t -> " super " + typeExpression(t, context))).orElse("");
        }
        if (type instanceof ClassOrInterfaceType classType) {
            String arguments = classType.getTypeArguments()
                    .map(args -> args.stream().map(arg -> typeExpression(arg, context)).collect(Collectors.joining(",", "<", ">")))
                    .orElse("");
            return resolveName(classType.getNameWithScope(), context) + arguments;
        }
        return type.asString();
    }

    /**
     * The declared class or interface a field of this type refers to: the type itself, the
     * element of an array or collection, or the value of a map; null for anything else, enums
     * included.
     */
    TypeDeclaration<?> referencedClass(Type type, Node context) {
        Type element = type;
        if (type instanceof ArrayType array) {
            element = array.getElementType();
        } else if (type instanceof ClassOrInterfaceType classType && classType.getTypeArguments().isPresent()) {
            List<Type> arguments = classType.getTypeArguments().get();
            if (COLLECTIONS.contains(classType.getNameAsString()) && arguments.size() == 1) {
                element = arguments.get(0);
            } else if (MAPS.contains(classType.getNameAsString()) && arguments.size() == 2) {
                element = arguments.get(1);
            }
        }
        TypeDeclaration<?> declaration = declaration(element, context);
        return declaration == null || declaration.isEnumDeclaration() ? null : declaration;
    }

    /** Whether the field holds many: an array, a collection or a map. */
    static boolean isMany(Type type) {
        return type instanceof ArrayType || type instanceof ClassOrInterfaceType classType
                && (COLLECTIONS.contains(classType.getNameAsString()) || MAPS.contains(classType.getNameAsString()));
    }
}
