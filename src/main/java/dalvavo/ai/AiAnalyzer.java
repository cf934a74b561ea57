/*
 * Turns a batch of source files into one chat-completion request to a model that is asked to emit
 * UML-modeling tool calls, and turns the reply into an AiResponse. analyze builds a system
 * instruction from the subclass's main instruction, adding language rule blocks chosen by file
 * extension and optional user instructions in front. It wraps that instruction and ToolExecutor's
 * tool descriptors into a JSON payload and sends the serialized payload as the system message,
 * with the combined source code as the user message. Only the first choice of the reply is used:
 * its finish reason and content are checked, filtered through validateContent and parsed as a JSON
 * object. Failures other than thread interruption come back as unsuccessful AiResponse values
 * carrying an error type, not as exceptions.
 */
package dalvavo.ai;

import dalvavo.util.ApiConfig;
import dalvavo.util.CodeBatch;
import dalvavo.util.JsonUtil;
import dalvavo.util.SourceCodeReader;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.openai.client.OpenAIClient;
import com.openai.client.okhttp.OpenAIOkHttpClient;
import com.openai.models.chat.completions.ChatCompletion;
import com.openai.models.chat.completions.ChatCompletionCreateParams;
import com.openai.models.completions.CompletionUsage;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for analyzers that differ only in their main prompt. Subclasses must supply
 * getMainInstruction, and may override buildSystemInstruction or validateContent. Everything else,
 * from the client setup to response parsing, is shared. One instance holds one client and can run
 * analyze repeatedly, because no per-call state is kept in fields.
 */
public abstract class AiAnalyzer {
    private static final Logger LOGGER = LoggerFactory.getLogger(AiAnalyzer.class);
    /**
     * Built once in the constructor from the configured base URL and key. It is reused for every
     * analyze call on this instance.
     */
    private final OpenAIClient client;
    /**
     * Model name sent with each request. It also decides in createAndCallApi whether a temperature
     * is set. This class assigns it only in the constructor.
     */
    private String apiModel;
    /**
     * Free-form text placed before the predefined prompt when it is non-null and not blank.
     * Otherwise it is ignored.
     */
    private String userInstructions;

    /**
     * Always the first block of the language-rules text, whatever extensions the batch contains.
     * It is appended even when no extension matches a language block.
     */
    private static final String NON_CODE_FILTER_RULES = "### NON-CODE FILE FILTERING RULES (CRITICAL - APPLIES TO ALL ANALYZERS)\n\n" +
            "**ABSOLUTE MANDATE**: You MUST automatically detect and ignore non-code files based on content analysis.\n\n" +
            "**NON-CODE FILE IDENTIFICATION PATTERNS**:\n\n" +
            "1. **DOCUMENTATION/MARKUP FILES**:\n" +
            "   - Files containing primarily natural language text with minimal or no code syntax\n" +
            "   - Files with extensive markdown formatting (headers, links, lists without code blocks)\n" +
            "   - Files with XML/HTML that appears to be documentation (e.g., <p>, <div>, <span> tags without programming logic)\n" +
            "   - Configuration files with simple key-value pairs without complex logic\n\n" +
            "2. **DATA/CONTENT FILES**:\n" +
            "   - JSON/YAML/XML files that contain only data structures without executable code\n" +
            "   - Files with extensive hardcoded data arrays, constants, or lookup tables\n" +
            "   - CSV/TSV data files or other tabular data formats\n\n" +
            "3. **BUILD/CONFIGURATION FILES**:\n" +
            "   - Build scripts (Gradle, Maven, Makefile) that only specify dependencies and tasks\n" +
            "   - Configuration files (.properties, .ini, .conf) with simple settings\n" +
            "   - Dockerfiles and container configuration files\n\n" +
            "4. **CONTENT-BASED DETECTION HEURISTICS**:\n" +
            "   - **High Text-to-Code Ratio**: Files where >70% of content is natural language\n" +
            "   - **Lack of Programming Constructs**: No classes, functions, methods, variables, control structures\n" +
            "   - **Presence of Documentation Markers**: Comments exceeding 50% of file content, README patterns\n" +
            "   - **Simple Data Structures**: Only contains data definitions without behavior\n\n" +
            "**FILTERING ACTION**:\n" +
            "- When a file is identified as non-code, COMPLETELY IGNORE its content for UML modeling\n" +
            "- Do NOT generate any tool calls based on non-code file content\n" +
            "- Continue processing other valid code files in the batch\n\n" +
            "**EXCEPTION CONDITIONS**:\n" +
            "- **Mixed Content Files**: If a file contains both documentation AND executable code, process ONLY the code portions\n" +
            "- **Code in Documentation**: If markdown/HTML contains executable code blocks, process those code blocks\n" +
            "- **Templated Code**: Configuration files that generate code (e.g., Thymeleaf, JSP) should be processed for their code aspects\n\n" +
            "**VALIDATION CHECK**:\n" +
            "Before excluding any file, verify it doesn't contain:\n" +
            "- Class/interface/enum definitions\n" +
            "- Function/method implementations\n" +
            "- Variable declarations with complex types\n" +
            "- Control flow statements (if, for, while, etc.)\n" +
            "- Language-specific syntax elements\n";

    /**
     * Appended once per batch when any file has the extension "java".
     */
    private static final String JAVA_RULES =
            "### Java\n"
                    + "- **Sealed Classes/Interfaces (CRITICAL FIELD OVERRIDE)**: For any classifier declared with the `sealed` keyword:\n"
                    + "    - **MANDATORY FIELD**: You **MUST** explicitly include the `isLeaf` field in the `create_class_tool` arguments.\n"
                    + "    - **VALUE ENFORCEMENT (ABSOLUTE DENIAL)**: You **MUST** set `isLeaf: false`. **STRICTLY FORBIDDEN**: You **MUST NOT** generate `isLeaf: true`. The presence of the `sealed` keyword ensures the class is open for specialization.\n"
                    + "    - Set `isAbstract: true` only if the class is explicitly declared `abstract`.\n"
                    + "    - **CRITICAL RELATIONSHIP POSTPONEMENT (ZERO TOLERANCE)**: You **MUST NOT** generate any `create_realization_tool` or `create_generalization_tool` calls based on the `permits` clause found in the sealed type's definition. The relationship (e.g., `DecimalDigits` implements `Digits`) **MUST ONLY** be modeled when analyzing the source code for the **permitted class/interface itself** (e.g., `DecimalDigits.java`).\n"
                    + "    - Sealed classes represent restricted inheritance hierarchies, not leaf nodes.\n";

    /**
     * Appended for the extension "cs".
     */
    private static final String CSHARP_RULES =
            "### C#\n"
                    + "- **Nullable Types**: Ignore `?`. Use multiplicity `\"0..1\"`.\n"
                    + "- **Ref/Out**: Ignore `ref`, `out`, `in` modifiers in parameters.\n"
                    + "- **Readonly Structs**: Model as normal structs (immutability handled globally).\n";

    /**
     * Shared by the extensions "cpp", "c" and "h". Deduplication in buildSystemInstruction is per
     * extension, not per block, so a batch holding both .c and .h files appends this text once for
     * each of them.
     */
    private static final String CPP_RULES =
            "### C/C++\n"
                    + "- **Functions**: Model function prototypes/definitions as `create_operation_tool` calls.\n"
                    + "- **Pointers/References**: Keep `*` and `&` in type names.\n"
                    + "- **Const Qualifiers**: Remove `const` from type expressions.\n"
                    + "- **Unions**: Model `typedef union` as `create_class_tool` with `stereotype: \"union\"`.\n"
                    + "\n"
                    + "**CRITICAL UNION MODELING RULES**:\n"
                    + "- **Anonymous Structs in Unions**: For anonymous structs within unions (e.g., `struct { double w, h; } rect;`):\n"
                    + "    - **MUST** model the struct members as **direct attributes** of the union class\n"
                    + "    - **PROHIBITED**: Creating separate inner classes for anonymous struct members\n"
                    + "    - **Attribute Naming**: Use descriptive names combining struct and field names (e.g., `rect_width`, `rect_height`, `circle_radius`)\n"
                    + "    - **Rationale**: Anonymous struct members are part of the union's memory layout, not independent entities\n"
                    + "\n"
                    + "- **Named Structs in Unions**: Only create inner classes for explicitly named/nested structs (not anonymous ones)\n"
                    + "- **Union Memory Accuracy**: All variant attributes coexist in the union class, reflecting C memory sharing semantics\n"
                    + "\n"
                    + "**CRITICAL STRUCT EMBEDDING RULES**:\n"
                    + "- **Direct Struct Embedding**: When a struct contains another struct/union as a direct member (not pointer):\n"
                    + "    - **MUST** model as **Attribute** using `create_attribute_tool`\n"
                    + "    - **PROHIBITED**: Creating association relationships for directly embedded structs/unions\n"
                    + "    - **Examples**:\n"
                    + "        - `ShapeData data;` → attribute: `data: ShapeData`\n"
                    + "        - `Coord position;` → attribute: `position: Coord`\n"
                    + "        - `union Data payload;` → attribute: `payload: Data`\n"
                    + "\n"
                    + "- **Pointer References**: Only create associations for pointer/reference types:\n"
                    + "    - `Shape* shape;` → association to Shape\n"
                    + "    - `Shape& shape;` → association to Shape\n"
                    + "    - `Shape** shapes;` → association to Shape with multiplicity\n"
                    + "\n"
                    + "- **Const Methods**: For `void func() const`, include `isConst: true` parameter.\n"
                    + "\n"
                    + "**ATTRIBUTE VS ASSOCIATION DECISION TREE**:\n"
                    + "1. Is the field a pointer/reference? → **Association**\n"
                    + "2. Is the field a direct struct/union embed? → **Attribute**\n"
                    + "3. Is the field an array of user-defined types? → **Association**\n"
                    + "4. Otherwise → **Attribute**\n"
                    + "\n"
                    + "**ATTRIBUTE NAMING EXAMPLES**:\n"
                    + "- `struct { double width, height; } rectangle;` → attributes: `rectangle_width: double`, `rectangle_height: double`\n"
                    + "- `struct { double radius; } circle;` → attribute: `circle_radius: double`\n"
                    + "- `ShapeData data;` → attribute: `data: ShapeData`\n";

    /**
     * Appended for the extension "py".
     */
    private static final String PYTHON_RULES =
            "### Python\n"
                    + "- **`self`, `cls`**: Omit from parameters.\n"
                    + "- **`@property`**: Model a method with `@property` as a UML attribute (`create_attribute_tool`). `isChangeable` is `true` if a corresponding `@<name>.setter` exists.\n";

    /**
     * Appended for the extension "go".
     */
    private static final String GO_RULES =
            "### Go\n"
                    + "- **Pointers**: `*Order` becomes `\"Order*\"`.\n"
                    + "- **Multi-Return**: Use first non-error type as `returnType`.\n"
                    + "- **Receivers**: Omit from parameters.\n"
                    + "- **Anonymous Interfaces**: For `interface{...}`, create a class with `stereotype: \"interface\"`. Naming should follow this priority:\n"
                    + "    1.  **Method-based Naming**: If the interface has a single method, name the class by appending `\"er\"` to the verb of the method name (e.g., `Move()` -> `Mover`).\n"
                    + "    2.  **Context-based Naming**: If the interface has multiple methods, derive a descriptive name from its parameter or function context.\n"
                    + "    3.  **Conflict Resolution**: If the generated name conflicts with an existing class, append a numerical suffix to ensure uniqueness (e.g., `Mover1`).\n"
                    + "You MUST model the interface's methods as `abstract` operations. Then, you MUST **scan all provided source code** to find any structs that implement these methods and generate a realization for each.\n"
                    + "\n"
                    + "---\n"
                    + "\n"
                    + "**CRITICAL GO LANG MAPPING RULES (ZERO TOLERANCE FOR DEVIATION)**\n"
                    + "\n"
                    + "- **Constructor/Factory Functions (New... Function)**: Any top-level function named `NewClassName` (e.g., `NewAirplane`, `NewCar`) that returns an instance or pointer of `*ClassName` MUST be modeled as an **Operation** on `ClassName` with the property **`\"isStatic\": true`**.\n"
                    + "\n"
                    + "- **Embedded Structs (Generalization vs. Association)**: For structs that anonymously embed custom types:\n"
                    + "    1.  **Generalization (Is-A) - PRIORITY 1**: If the embedded struct is clearly intended as a base type, allowing method/field promotion (e.g., `Airplane` embedding `Vehicle`, `Car` embedding `Vehicle`), you **MUST** model it using **`create_generalization_tool`** (Inheritance). This rule takes precedence for base-type embedding, **regardless of whether other fields or embedded structs are present**.\n"
                    + "    2.  **Composition/Aggregation (Has-A) - PRIORITY 2**: For all other embedded custom types that represent distinct components or roles (e.g., `BlackBox`, `Crew`, `AirPort` in `Airplane`), you **MUST** model the relationship using **`create_association_tool`** (Composition or Aggregation).\n"
                    + "        - **Composition**: Use for strongly owned parts (e.g., `BlackBox`).\n"
                    + "        - **Aggregation or Association**: Use for independent or referenced parts (e.g., `Crew`, `AirPort`).\n"
                    + "    The association's `targetRoleName` MUST be set to the name of the embedded type (e.g., `targetRoleName: \"Crew\"`).\n"
                    + "\n"
                    + "---\n"
                    + "\n"
                    + "- **Standard Field Attributes**: Model explicit fields (non-embedded) as standard **Attributes** (e.g., `Altitude int` in `Airplane`).\n";

    /**
     * Appended for the extension "rs".
     */
    private static final String RUST_RULES =
            "### Rust\n"
                    + "- `&str` -> `\"str*\"`.\n"
                    + "- `()` (unit type) -> `\"void\"`.\n"
                    + "- `Result<T, E>`: If `T` is `()`, `Result<void, E>`.\n"
                    + "- `&dyn Trait` -> `\"Trait*\"`\n"
                    + "\n"
                    + "**CRITICAL LIFETIME HANDLING RULES (ABSOLUTE REQUIREMENT)**:\n"
                    + "- **Lifetimes (`'a`, `'static`, etc)**: You **MUST** completely remove all lifetime parameters from ALL type expressions.\n"
                    + "    - Example: `Car<'a>` -> `\"Car\"` (NOT `\"Car<a>\"` and NOT with template parameters)\n"
                    + "    - Example: `&'a mut String` -> `\"String*\"`\n"
                    + "    - Example: `Result<T, E<'b>>` -> `\"Result<T,E>\"`\n"
                    + "- **PROHIBITED**: You **MUST NOT** generate `templateParameters` for lifetime parameters.\n"
                    + "- **PROHIBITED**: You **MUST NOT** include lifetime parameters in return types or parameter types.\n"
                    + "\n"
                    + "- **Mut References**: Keep `&mut` as `\"Type*\"` (ignore `mut` but keep `&`).\n"
                    + "\n"
                    + "---\n"
                    + "\n"
                    + "**CRITICAL RUST INHERITANCE MODELING RULES**:\n"
                    + "\n"
                    + "- **Composition vs Inheritance Analysis**: When a struct contains another struct as a field:\n"
                    + "    1. **Inheritance Pattern (Is-A Relationship)**: If the embedded struct represents a **base type** and the containing struct is conceptually a **specialization** (e.g., `Airplane { vehicle: Vehicle }`, `Car { vehicle: Vehicle }`), you **MUST** model this using **`create_generalization_tool`**.\n"
                    + "    2. **Composition Pattern (Has-A Relationship)**: If the embedded struct represents a **component** (e.g., `Airplane { black_box: BlackBox }`), you **MUST** model this using **`create_association_tool`** with `associationType: \"composition\"`.\n"
                    + "\n"
                    + "- **Field Naming as Clue**: Field names like `vehicle` (base type name) indicate inheritance, while names like `black_box` (distinct component) indicate composition.\n";

    /**
     * Shared by "ts" and "tsx". As with the C/C++ block, a batch with both extensions appends it
     * twice.
     */
    private static final String TYPESCRIPT_RULES =
            "### TypeScript\n"
                    + "- **Optional Properties (`?`)**: Use multiplicity `\"0..1\"` for optional properties and parameters.\n"
                    + "- **Type Aliases**: Model complex type aliases as classes with appropriate structure.\n"
                    + "- **Union Types**: For union types `A | B`, use the first non-primitive type.\n"
                    + "- **Intersection Types**: For intersection types `A & B`, create a generalization to both types.\n"
                    + "- **Readonly**: Set `isChangeable: false` for `readonly` properties.\n"
                    + "- **Generic Constraints**: Model only the constrained type, ignore constraint clauses.\n"
                    + "- **Decorators**: Ignore decorators, focus on structural elements.\n"
                    + "\n"
                    + "**CRITICAL REACT RULES**:\n"
                    + "- **React Component Inheritance (MANDATORY)**: When a class extends `Component<P, S>` or `Component<P>`:\n"
                    + "    - **MUST** create a generalization relationship using `create_generalization_tool`\n"
                    + "    - **MUST** include the generic parameters in the superClass name (e.g., `\"Component<Props,State>\"`)\n"
                    + "    - **PROHIBITED**: You MUST NOT skip creating inheritance relationships for React components\n"
                    + "- **External Dependencies**: For classes extending external types (like React's `Component`):\n"
                    + "    - Create generalization relationships even if the superclass is not defined in the analyzed code\n"
                    + "    - Include package/module information if available (e.g., `\"react::Component\"`)\n"
                    + "- **React Interfaces**:\n"
                    + "    - Model props/state interfaces as separate classes with stereotype \"interface\"\n"
                    + "    - **DO NOT** create association relationships for interface properties\n"
                    + "    - The type dependencies are already expressed through generic parameters\n"
                    + "    - Interface properties should be modeled as attributes, not associations\n";

    /**
     * Shared by "kt" and "kts". A batch with both extensions appends it twice.
     */
    private static final String KOTLIN_RULES =
            "### Kotlin\n"
                    + "- **Nullable Types (`?` suffix)**: Use multiplicity `\"0..1\"` for nullable types.\n"
                    + "- **Val vs Var**: For `val` properties, set `isChangeable: false`. For `var`, set `isChangeable: true`.\n"
                    + "- **Lateinit**: Ignore the `lateinit` modifier.\n"
                    + "- **Extension Functions**: Model as static operations with `isStatic: true`.\n"
                    + "- **Generic Variance**:\n"
                    + "    - `out T`: Model as `T`\n"
                    + "    - `in T`: Model as `?`\n"
                    + "- **Data Classes**: Include all properties. For generated methods, include only if explicitly defined in source code.\n"
                    + "- **Sealed Classes**: For `sealed` classes:\n"
                    + "    - Set `isAbstract: true` (Kotlin sealed classes are inherently abstract)\n"
                    + "    - Set `isLeaf: false` (sealed classes are designed to have limited inheritance)\n"
                    + "    - Generate generalizations to all direct subclasses found in the same file\n"
                    + "    - Sealed classes represent restricted inheritance hierarchies, not leaf nodes\n"
                    + "- **Companion Objects**: Model as inner classes with `isStatic: true`.\n";

    /**
     * Appended for the extension "js" only. "jsx" or other variants match no case and add nothing.
     */
    private static final String JAVASCRIPT_RULES =
            "### JavaScript\n"
                    + "- **Optional chaining (`?.`)**: Multiplicity `\"0..1\"`.\n"
                    + "- **Prototypal inheritance**: Use `create_generalization_tool`.\n"
                    + "- **Constructor functions**: Model as classes with prototype methods.\n"
                    + "- **Factory functions**: Return type as association.\n"
                    + "- **Symbols**: Type `\"Symbol\"`.\n"
                    + "- **Dynamic properties**: Only explicitly defined.\n"
                    + "- **Module exports**: `module.exports` as primary class.\n";

    /**
     * Appended for the extension "php".
     */
    private static final String PHP_RULES =
            "### PHP\n"
                    + "- **Nullable types (`?Type`)**: Multiplicity `\"0..1\"`.\n"
                    + "- **Traits**: `stereotype: \"trait\"`.\n"
                    + "- **Type declarations**: `array`, `callable`, `iterable`, `mixed` as primitive-like.\n"
                    + "- **self, parent**: Resolve to FQN.\n"
                    + "- **Constructor promotion**: Parameters become attributes.\n"
                    + "- **Magic methods**: Omit unless explicit.\n";

    /**
     * Format string with one %s slot, filled with the user's instructions. The text block ends
     * with a newline after the last heading line, so the main instruction that follows starts on
     * its own line. The user's text is passed as the argument, not the format, so a percent sign
     * in it is not interpreted.
     */
    private static final String USER_PROMPT_TEMPLATE = """
            # USER-SPECIFIED INSTRUCTIONS (HIGHEST PRIORITY)
            You MUST follow these instructions before all other rules. If there is a conflict, these rules take precedence.

            %s

            ---
            # PREDEFINED INSTRUCTIONS
            """;

    /**
     * Appended for the extension "dart".
     */
    private static final String DART_RULES =
            "### Dart\n"
                    + "- **Mixins**: Model `with` mixin relationships using **`create_generalization_tool`** (NOT realization)\n"
                    + "- **Getters/Setters**:\n"
                    + "    - Model explicit getters as operations with appropriate return types\n"
                    + "    - Model explicit setters as operations with `void` return type and one parameter\n"
                    + "- **Constructors**: Use consistent naming, prefer `\"constructor\"` over class name\n"
                    + "- **Nullable Types (`?`)**: Use multiplicity `\"0..1\"` for nullable parameters\n"
                    + "- **Factory Constructors**: Model as static operations with `isStatic: true`\n"
                    + "- **Named Constructors**: Include in class operations with descriptive names\n"
                    + "- **Final Fields**: Set `isChangeable: false` for `final` fields\n"
                    + "- **Private Members**: Use appropriate visibility for members starting with `_`\n";

    /**
     * Copies the model name and user instructions, and builds the HTTP client from the config's
     * URL and key. No request is sent here, so a wrong URL or key only shows up when analyze runs.
     */
    public AiAnalyzer(ApiConfig config, String userInstructions) {
        // The base URL comes from the config, so any endpoint that speaks this chat-completions
        // API can be used, not only the default host.
        this.client = OpenAIOkHttpClient.builder()
                .baseUrl(config.getUrl())
                .apiKey(config.getKey())
                .build();

        this.apiModel = config.getModel();
        this.userInstructions = userInstructions;
    }

    /**
     * Runs one request for the whole batch and returns its result. Thread interruption propagates
     * as InterruptedException. Other API or parsing failures are reported inside the returned
     * AiResponse instead of being thrown.
     */
    public AiResponse analyze(CodeBatch batch) throws Exception {
        // A fresh ToolExecutor is created per call, only to obtain the descriptors of the tools
        // the model may call.
        ToolExecutor toolExecutor = new ToolExecutor();
        JsonArray availableTools = toolExecutor.getAllToolDescriptorsForAI();

        // The rule blocks depend only on which extensions occur in the batch, not on the file
        // contents.
        String systemInstruction = buildSystemInstruction(batch.getFilesInBatch());
        // The payload mixes the instruction text and the tool declarations into one JSON object.
        // That object is later serialized and sent as the system message text, rather than as
        // structured API tool definitions.
        JsonObject requestPayload = buildRequest(systemInstruction, availableTools);
        // This text becomes the user message unchanged. Its line count is only used for the log
        // line below.
        String sourceCode = batch.getCombinedSourceCode();

        LOGGER.info("Starting AI analysis for {} lines of source code...", sourceCode.lines().count());
        // Wall-clock timing covers the whole call, including response processing in
        // processApiResponse.
        long startTime = System.currentTimeMillis();

        // The serialized JSON payload is the system prompt and the raw source code is the user
        // prompt.
        AiResponse response = callOpenAI(requestPayload.toString(), sourceCode);

        long endTime = System.currentTimeMillis();
        long duration = endTime - startTime;
        // Milliseconds are divided by 1000.0 so the log shows fractions: for example, 2,500 ms is
        // logged as 2.5 seconds.
        LOGGER.info("AI analysis completed in {} seconds.", duration / 1000.0);

        return response;
    }

    /**
     * Assembles the final system text in three steps. It collects the filter rules plus one
     * language block per distinct extension, substitutes them into the subclass's main
     * instruction, and then optionally prefixes the formatted user instructions. With an empty
     * file list, only the filter rules are substituted.
     */
    protected String buildSystemInstruction(List<Path> files) {
        // Tracks extensions already handled, so two .java files add the Java block only once.
        Set<String> processedExtensions = new HashSet<>();
        StringBuilder languageRulesBuilder = new StringBuilder();

        // Added before the loop so the filtering rules lead the substituted text in every case.
        languageRulesBuilder.append(NON_CODE_FILTER_RULES);

        for (Path filePath : files) {
            // The switch below compares this value exactly against lowercase labels. A value in
            // other letter case matches no block, and a null value would make the switch throw
            // NullPointerException.
            String extension = SourceCodeReader.getFileExtension(filePath);

            // Set.add returns false for a repeat, which skips extensions already seen. Blocks are
            // therefore appended in the order their extensions first appear in the file list.
            if (!processedExtensions.add(extension)) {
                continue;
            }

            // No default branch: an unknown extension such as "md" or "xml" adds no language block
            // but is still recorded as seen.
            switch (extension) {
                case "java" -> languageRulesBuilder.append(JAVA_RULES);
                case "cpp", "c", "h" -> languageRulesBuilder.append(CPP_RULES);
                case "cs" -> languageRulesBuilder.append(CSHARP_RULES);
                case "py" -> languageRulesBuilder.append(PYTHON_RULES);
                case "go" -> languageRulesBuilder.append(GO_RULES);
                case "rs" -> languageRulesBuilder.append(RUST_RULES);
                case "ts", "tsx" -> languageRulesBuilder.append(TYPESCRIPT_RULES);
                case "kt", "kts" -> languageRulesBuilder.append(KOTLIN_RULES);
                case "js" -> languageRulesBuilder.append(JAVASCRIPT_RULES);
                case "php" -> languageRulesBuilder.append(PHP_RULES);
                case "dart" -> languageRulesBuilder.append(DART_RULES);
            }
        }

        // String.replace swaps every occurrence of the literal placeholder. If the subclass's
        // instruction lacks the placeholder, the collected rules are silently dropped.
        String mainInstruction = getMainInstruction()
                .replace("{language_specific_rules}", languageRulesBuilder.toString());

        // A null or whitespace-only value, for example "   ", counts as absent, so no
        // user-priority header is emitted.
        if (userInstructions != null && !userInstructions.isBlank()) {
            // The user block comes first so its text sits above the predefined instructions,
            // followed by the separator and heading from the template.
            String formattedUserInstructions = String.format(USER_PROMPT_TEMPLATE, userInstructions);
            return formattedUserInstructions + mainInstruction;
        } else {
            // Without user instructions the result is just the main instruction with the rules
            // substituted.
            return mainInstruction;
        }
    }

    /**
     * Must return the subclass's full prompt, containing the literal marker
     * {language_specific_rules} where the language blocks belong.
     */
    protected abstract String getMainInstruction();

    /**
     * Wraps the descriptor array as a one-element array: [{"functionDeclarations": tools}]. The
     * descriptor array itself is added as-is, not rebuilt.
     */
    private JsonArray createToolsPayload(JsonArray tools) {
        JsonArray toolsArray = new JsonArray();
        JsonObject toolConfig = new JsonObject();
        toolConfig.add("functionDeclarations", tools);
        toolsArray.add(toolConfig);
        return toolsArray;
    }

    /**
     * Builds {"contents":[{"role":"user","parts":[{"text": instruction}]}],"tools":[...]}. The
     * result is only ever serialized to a string for the system message.
     */
    private JsonObject buildRequest(String systemInstruction, JsonArray availableToolsForAI) {
        JsonObject requestPayload = new JsonObject();

        JsonArray contentsArray = new JsonArray();
        JsonObject systemMessage = new JsonObject();
        // The whole system instruction goes into a single text part.
        systemMessage.addProperty("text", systemInstruction);

        JsonArray partsArray = new JsonArray();
        partsArray.add(systemMessage);

        JsonObject content = new JsonObject();
        // The role label is part of the JSON text only. The actual message role is set separately
        // in createAndCallApi.
        content.addProperty("role", "user");
        content.add("parts", partsArray);
        contentsArray.add(content);
        requestPayload.add("contents", contentsArray);

        // Tools are attached after the contents, so the serialized JSON lists them second.
        requestPayload.add("tools", createToolsPayload(availableToolsForAI));

        return requestPayload;
    }

    /**
     * Funnels every failure into a return value except interruption. Errors raised while building
     * or sending the request, or escaping processApiResponse, become API_COMMUNICATION_ERROR with
     * the exception message appended.
     */
    private AiResponse callOpenAI(String systemPrompt, String userPrompt) throws Exception {
        try {
            ChatCompletion chatCompletion = createAndCallApi(systemPrompt, userPrompt);
            return processApiResponse(chatCompletion);
        } catch (InterruptedException e) {
            // Interruption is logged and rethrown rather than wrapped, so callers still see the
            // thread's interruption.
            LOGGER.warn("Thread was interrupted while waiting for an API response.");
            throw e;
        } catch (Exception e) {
            // Any other exception, including a non-object JSON reply surfacing from
            // parseJsonResponse, ends up here. It is returned as a failed response with a null
            // payload.
            LOGGER.error("An unexpected error occurred during the OpenAI API call.", e);
            return new AiResponse(false, AiResponse.ErrorType.API_COMMUNICATION_ERROR, "An unexpected error occurred during the OpenAI API call. " + e.getMessage(), null);
        }
    }

    /**
     * Sends one system message and one user message, then blocks until the completion returns.
     */
    private ChatCompletion createAndCallApi(String systemPrompt, String userPrompt) throws Exception {
        ChatCompletionCreateParams.Builder builder = ChatCompletionCreateParams.builder()
                .model(apiModel);

        // The serialized JSON payload, carrying the instruction and the tool declarations, goes in
        // as the system message.
        builder.addSystemMessage(systemPrompt);
        builder.addUserMessage(userPrompt);

        // The check is a case-sensitive substring test. For example, "gpt-4o" gets temperature
        // 0.0, while "gpt-5-mini" is sent without a temperature and uses the service default.
        if (!apiModel.contains("gpt-5")) {
            builder.temperature(0.0);
        }
        ChatCompletionCreateParams params = builder.build();
        // Synchronous call: any network or API error thrown here is handled by callOpenAI's catch
        // blocks.
        return client.chat().completions().create(params);
    }

    /**
     * Checks, in order, usage logging, presence of choices, finish reason, non-empty validated
     * content and JSON parsing. Each failing check returns a distinct error type, and only a
     * parsed JSON object yields a successful response.
     */
    private AiResponse processApiResponse(ChatCompletion chatCompletion) {
        Optional<CompletionUsage> usage = chatCompletion.usage();

        // Token usage is logged when the API reports it. Its absence is not an error.
        if (usage.isPresent()) {
            LOGGER.info(usage.get().toString());
        }

        // An empty choice list is reported as EMPTY_RESPONSE before anything else is read.
        if (chatCompletion.choices() == null || chatCompletion.choices().isEmpty()) {
            LOGGER.error("API call returned no choices.");
            return new AiResponse(false, AiResponse.ErrorType.EMPTY_RESPONSE, "API call returned no choices.", null);
        }

        // Only the first choice is used, even if the API returned several.
        ChatCompletion.Choice choice = chatCompletion.choices().getFirst();

        String finishReason = null;
        try {
            // Lowercasing makes the checks below case-insensitive, so "LENGTH" and "length" are
            // treated alike.
            finishReason = choice.finishReason().asString().toLowerCase();

            // A blank finish reason is treated as an empty response and the content is not
            // examined.
            if (finishReason == null || finishReason.isBlank()) {
                LOGGER.error("API call returned an empty finish reason.");
                return new AiResponse(false, AiResponse.ErrorType.EMPTY_RESPONSE, "API call returned an empty finish reason.", null);
            } else if (finishReason.equals("length") || finishReason.equals("max_tokens")) {
                // Both "length" and "max_tokens" mean the output was cut off. Such output is
                // rejected as LENGTH_LIMIT_EXCEEDED instead of being parsed.
                LOGGER.error("AI generation stopped due to length limit (LENGTH/MAX_TOKENS).");
                return new AiResponse(false, AiResponse.ErrorType.LENGTH_LIMIT_EXCEEDED, "AI generation stopped due to length limit (LENGTH/MAX_TOKENS).", null);
            } else if (finishReason.equals("stop")) {
                // "stop" only adds a log line. Other reasons, such as "tool_calls", fall through
                // to content processing without logging.
                LOGGER.info("AI generation finished successfully (STOP).");
            }
        } catch (Exception e) {
            // A failure while reading or converting the finish reason is reported as
            // UNEXPECTED_EXCEPTION instead of reaching callOpenAI.
            LOGGER.error("AI call cannot determine finish reason.", e);
            return new AiResponse(false, AiResponse.ErrorType.UNEXPECTED_EXCEPTION, "AI call cannot determine finish reason. " + e.getMessage(), null);
        }

        // Missing message content becomes an empty string, which then fails the blank check below
        // as EMPTY_RESPONSE.
        String responseContent = choice.message().content().orElse("");

        // The content first goes through the overridable validation hook. Only what that hook
        // returns is parsed.
        String finalJsonString = validateContent(responseContent);

        // A null or blank result from validation means nothing usable remained, and no JSON
        // parsing is attempted.
        if (finalJsonString != null && !finalJsonString.isBlank()) {
            return parseJsonResponse(finalJsonString);
        } else {
            LOGGER.error("API call returned empty content.");
            return new AiResponse(false, AiResponse.ErrorType.EMPTY_RESPONSE, "API call returned empty content.", null);
        }
    }

    /**
     * Default hook that delegates to JsonUtil.validateToolCalls. Subclasses can override it to
     * clean or check the reply differently, and returning null or blank text makes the call report
     * EMPTY_RESPONSE.
     */
    protected String validateContent(String content) {
        return JsonUtil.validateToolCalls(content);
    }

    /**
     * Parses the validated text and requires a JSON object at the top level. Malformed JSON is
     * returned as INVALID_JSON_RESPONSE. A well-formed array or primitive makes getAsJsonObject
     * throw IllegalStateException, which is not caught here and reaches callOpenAI's general
     * catch.
     */
    private AiResponse parseJsonResponse(String cleanedContent) {
        try {
            JsonElement element = JsonParser.parseString(cleanedContent);
            // On success the error type and message are null, and the parsed object is the
            // payload.
            return new AiResponse(true, null, null, element.getAsJsonObject());
        } catch (JsonSyntaxException e) {
            // Syntax errors are logged with Gson's message and returned as a failed response
            // rather than thrown.
            LOGGER.error("Invalid JSON response from AI {}", e.getMessage());
            return new AiResponse(false, AiResponse.ErrorType.INVALID_JSON_RESPONSE, "Invalid JSON response from AI. " + e.getMessage(), null);
        }
    }
}
