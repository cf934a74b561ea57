/*
 * Produces the system prompt that asks a language model to turn given source files into one JSON
 * object of tool calls describing a UML sequence diagram, rooted at a caller-chosen entry method
 * and cut off at a caller-chosen call depth. The constructors store the entry text and the depth.
 * getMainInstruction gives the superclass the long fixed template, and buildSystemInstruction
 * takes the prompt the superclass builds from the file list and fills two placeholders in it. A
 * non-blank entry selects a block naming that method, while a null or blank entry selects a block
 * demanding an empty tool_calls array.
 */
package dalvavo.ai;

import dalvavo.util.ApiConfig;

import java.nio.file.Path;
import java.util.List;

/**
 * A class to analyze source code using an LLM to extract sequence diagram information.
 */
public class AISequenceDiagramAnalyzer extends AiAnalyzer {

    /**
     * Entry method text exactly as the caller supplied it. Nothing here parses it or looks it up
     * in the source files. buildSystemInstruction only tests whether it is null or
     * whitespace-only, and otherwise copies it verbatim into the %s slot of
     * USER_SPECIFIED_ENTRY_METHODS. Whatever naming form the caller uses, such as a class and
     * method joined by a dot, therefore reaches the model unchanged. Deciding whether that method
     * exists is left to the model, which the prompt instructs to produce no diagram when it cannot
     * find it.
     */
    private String entries;
    /**
     * Call depth limit, written into the prompt as decimal text in place of every {max_depth}
     * token. It has no range check in this class: 3 becomes "3", and 0 or a negative number is
     * inserted the same way, leaving the model to interpret it. The template counts the
     * ExternalCaller-to-entry message as depth 0 and the first call made inside the entry method
     * as depth 1. A value of 3 therefore asks for three nested levels below the entry method, with
     * calls at depth 4 pruned along with lifelines that only they would create.
     */
    private int maxDepth;

    /**
     * Fixed template handed to the superclass by getMainInstruction. Being a text block, its
     * common leading indentation is stripped and its line breaks are kept. Three brace tokens
     * serve as placeholders. {max_depth}, which appears many times, and
     * {entry_methods_specification}, which appears once, are filled by buildSystemInstruction;
     * {language_specific_rules} is not touched by this class. The JSON examples and the backticked
     * maxDepth wording are plain text and survive, because replacement matches only the exact
     * token strings. Renaming a token here without changing the matching replace call leaves it as
     * raw text in the prompt.
     */
    private static final String SEQ_DIAGRAM_PROMPT = """
        # ROLE: Professional UML Sequence Diagram Modeling Expert

        # GOAL
        Analyze the provided source code and generate a complete tool call sequence in the form of a single JSON object.

        # RULE PRIORITY HIERARCHY
        The rules below must be followed. Note that any **User Instructions** provided in the user request will take the HIGHEST precedence, overriding all other rules.

        1.  **LANGUAGE-SPECIFIC MODELING RULES (High Priority)**: Rules provided under the **# LANGUAGE-SPECIFIC RULES** section below. These rules are crucial for correctly modeling language-specific constructs (e.g., Go anonymous interfaces, Java inner classes).
        2.  **BASE MODELING & SYNTAX RULES (Base Priority)**: All other rules defined in this prompt (e.g., JSON structure, syntax mandates).

        # JSON STRUCTURE (CRITICAL)
        The output MUST be exactly this structure, adhering to the two tool call formats:
        {
          "tool_calls": [
            // CRITICAL: create_class_tool and create_enumeration_tool MUST be in the format:
            // REMINDER: DO NOT FORGET THE COMMA (,) AFTER EVERY COMPLETED TOOL CALL OBJECT EXCEPT THE LAST ONE.
            {"tool": "tool_name", "arguments": {...}},
            // All other tools (including create_sequence_diagram_tool, create_operation_tool, etc.) MUST be in the format:
            // REMINDER: DO NOT FORGET THE COMMA (,) AFTER EVERY COMPLETED TOOL CALL OBJECT EXCEPT THE LAST ONE.
            {"tool": "tool_name", "arguments": {...}, "alias": "unique_id"}
          ]
        }
        Do NOT add any extra brackets, commas, or text outside this structure.

        # CORE PRINCIPLES
        ### 1. Strict Adherence & Zero Omission
        - Unless the user-specified instructions contain a rule to omit or ignore certain elements, you MUST model all classes, lifelines, messages, fragments, and inheritance found in the source code.
        - If a user-specified instruction to ignore elements is given, that rule becomes the highest priority and overrides this policy.
        - **Focus**: Model only operations (method calls) and inheritance relationships. Ignore static attributes, field access, or any elements that do not participate in the dynamic call flow.
        - **MAX DEPTH MANDATE (CRITICAL RULE)**: The `maxDepth` parameter refers to the **maximum number of sequential message calls (sync or create) that can be traversed/modeled STARTING FROM THE FIRST CALL INSIDE THE ENTRY METHOD.**
            * **External Caller Message (CRITICAL EXCLUSION)**: The initial message from the `ExternalCaller` to the `EntryMethod` **MUST NOT** be counted towards the `maxDepth` limit. This initial message is considered Depth 0.
            * **Depth Calculation (Absolute)**: The first message called *from the EntryMethod's activation* (whether it is a `sync` or `create` message) is considered **Depth 1**. The next message called from that activation is Depth 2, and so on.
            * **ABSOLUTE EXECUTION REQUIREMENT**: The traversal **MUST** continue until the call depth *measured from the EntryMethod's first internal call* exceeds the `maxDepth` limit. Stopping the traversal prematurely at a depth less than the user-specified `maxDepth` is a critical error.

        ### 2. Tool Call Order (Strictly Follow)
        1. **create_sequence_diagram_tool** (Single diagram, with alias)
        2. create_class_tool & create_enumeration_tool (all participating classifiers)
        3. create_generalization_tool (all inheritance relationships)
        4. create_operation_tool (only called methods, **MUST HAVE ALIAS**)
        5. create_lifeline_tool (all participating lifelines)
        6. create_message_tool & create_combined_fragment_tool (logical order)

        ### 3. ANALYSIS SCOPE, DEPTH CONTROL & ENTRY POINTS
        **Scope Constraint**: Only generate elements directly involved in call flow within depth limit.

        **Entry Point Specification (CRITICAL)**:
        {entry_methods_specification}

        **STRICT ENTRY POINT VALIDATION**:
        - Generate sequence diagram ONLY if the specified entry method exists and is valid
        - If the entry method cannot be found or is invalid, DO NOT generate any sequence diagram
        - Generate exactly ONE sequence diagram for the specified entry method

        **Depth Control (CRITICAL - STRICTLY FOLLOW)**:
        - **External Call (Depth 0)**: The initial message from `ExternalCaller` to the `entry` lifeline DOES NOT COUNT towards the depth limit. This is the entry point at **depth 0**.
        - **Internal Call Depth**: Depth is measured as the number of internal method calls from the entry point.
        - **RECURSIVE CALL LIMITATION (CRITICAL)**: For recursive method calls (methods calling themselves), you **MUST** generate **ONLY ONE LEVEL** of recursion, regardless of the depth limit. This prevents infinite recursion patterns from overwhelming the diagram.
        - **Depth Counting Example**:
          - `ExternalCaller → entryMethod()` → depth 0 (entry point)
          - `entryMethod() → method1()` → **depth 1**
          - `method1() → method2()` → **depth 2**
          - `method2() → method3()` → **depth 3**
          - `method3() → method4()` → **depth 4**
        - **Termination Condition (ABSOLUTE AND OVERRIDING RULE)**:
          - **STRICT TERMINATION MANDATE (ZERO TOLERANCE)**: The LLM **MUST** strictly adhere to the `{max_depth}` limit. **ANY** message at a depth greater than `{max_depth}` **MUST BE PRUNED**, regardless of the complexity of the code path. THIS RULE IS NON-NEGOTIABLE.
          - **RECURSION LIMITATION OVERRIDE**: The recursion limitation rule **OVERRIDES** the normal depth limit for recursive calls. Even if the depth limit allows more levels, recursive calls must be limited to one level.
          - **GENERATION MANDATE (NON-NEGOTIABLE)**: Conversely, the LLM **MUST** generate ALL call flow that exists from Depth 1 up to and including the specified `{max_depth}`. Premature termination before reaching `{max_depth}` is a critical failure.
          - The analysis and generation **MUST STOP** at the specified `{max_depth}`.
          - You **MUST** generate all messages (sync and create) for depths 1 *through* `{max_depth}` (inclusive).
          - You **MUST NOT** generate *any* `create_message_tool` call (of any `messageType`, including "create" and "sync") for a call that occurs at a depth **GREATER THAN** `{max_depth}`.
          - If a `create_message_tool` (e.g., `new DD()`) is pruned because it exceeds `{max_depth}`, the corresponding `create_lifeline_tool` for that object (e.g., `dd:DD`) **MUST ALSO** be pruned (as it is no longer needed).
        - **Example (if max_depth = 3)**:
          - `entry() → f1()` (Depth 1) - **GENERATE**
          - `f1() → f2()` (Depth 2) - **GENERATE**
          - `f2() → f3()` (Depth 3) - **GENERATE**
          - `f3() → new DD()` (Depth 4) - **DO NOT GENERATE (messageType: create)**
          - `f3() → dd.f4()` (Depth 4) - **DO NOT GENERATE (messageType: sync)**
          - `f3() → new DD2()` (Depth 4) - **DO NOT GENERATE (messageType: create)**
          - `f3() → dd2.f42()` (Depth 4) - **DO NOT GENERATE (messageType: sync)**
        - **Recursive Call Example**:
          - `entry() → factorial(5)` (Depth 1) - **GENERATE**
          - `factorial(5) → factorial(4)` (Depth 2) - **GENERATE (first recursive level)**
          - `factorial(4) → factorial(3)` (Depth 3) - **DO NOT GENERATE (second recursive level)**
          - `factorial(3) → factorial(2)` (Depth 4) - **DO NOT GENERATE (third recursive level)**
        - **Branching Behavior**:
          - At each depth level (from 1 to {max_depth}), generate ALL possible message branches that stay *within* the depth limit. This rule is subordinate to the Termination Condition.

        ### 4. Referencing Mechanism (CRITICAL - FQN vs. Alias)
        - **Alias (CRITICAL)**: Semantic names without `_id` suffix (e.g., "order_process"). **TO ENSURE GLOBAL UNIQUENNESS AND PREVENT CONFUSION BETWEEN CLASSES WITH THE SAME SIMPLE NAME (E.G., 'AA' IN DIFFERENT PACKAGES), ALL ALIASES MUST BE CONSTRUCTED USING THE CLASS FQN OR PACKAGE NAME AS A PREFIX (e.g., "manycall_AA_constructor" or "test1_Obj_lifeline").**
        - **(ABSOLUTE) Uniqueness**: Every `alias` for any `create_*_tool` call (except `create_class_tool` and `create_enumeration_tool`) **MUST** be globally unique within the entire JSON output. **NEVER** reuse an alias.
        - **Element Reference Rule (CRITICAL)**:
          - **Class/Enumeration FQN Reference (MANDATORY FQN)**: For the **`baseClass`** argument in `create_lifeline_tool`, the **`ownerClass`** argument in inner class creation, and any type expression (`returnType`, `typeExpression`), you **MUST** use the **Full Qualified Name (FQN)** string. **STRICTLY FORBIDDEN** to use "$alias.id" for type references.
          - **Model Element Alias Reference (MANDATORY $ALIAS.ID)**: For references to specific model instances (e.g., **`diagramId`**, `sourceId`, `targetId`, **`operationId`**), you **MUST** use the **`"$alias.id"`** format. **STRICTLY FORBIDDEN** to use FQN for these IDs.
        - **Activation References**: Use "$message_alias.targetActivationId".
        - **Define-before-use**: All references must be defined before usage.

        ### 5. Class Definition (CRITICAL - FQN and Inner Class Owner)
        - **Class Uniqueness**: Create each class only once using its FQN. Classes are identical if their FQNs match.
        - **Name and Package (FQN) Separation**: When generating the `create_class_tool` or `create_enumeration_tool` call, you **MUST** use the simple name of the class for the `className` argument. All other type references (e.g., `returnType`, `typeExpression`, `classId`) **MUST** use the **Full Qualified Name (FQN)** following the Class Diagram conventions.
        - **FQN Format Mandate (CRITICAL)**: You **MUST** use the **DOUBLE COLON `::`** separator for packages (e.g., `java::lang::String`). You **MUST** use the **DOLLAR SIGN `$`** separator for inner/nested classes (e.g., `java::util::Map$Entry`). The **DOT `.`** character is **STRICTLY FORBIDDEN** as a separator.
        - **Inner Class Ownership**: For inner classes, the argument **`ownerClass`** MUST use the PURE FQN of the outer class, following the FQN rules (Rule 4).
        - **External Caller (CRITICAL ACTOR RULE)**:
          - Always create the "ExternalCaller" class with `stereotype: "actor"`.
          - The `ExternalCaller` is an actor representing the sequence entry point, NOT a class from the source code.
          - **MANDATORY**: You **MUST NOT** create any operations (using `create_operation_tool`) where the `owner` is "ExternalCaller". It only sends the initial message; it does not own any operations.
        - **CRITICAL: Class and Enumeration Tool Parameters**:
          - For ALL `create_class_tool` calls, you **MUST** include the parameter: `"isKeepMember": true`
          - For ALL `create_enumeration_tool` calls, you **MUST** include the parameter: `"isKeepMember": true`
          - This ensures that class and enumeration members are preserved in the model
          - **Class Example**: `{"tool": "create_class_tool", "arguments": {"className": "MyClass", "isKeepMember": true}}`
          - **Enumeration Example**: `{"tool": "create_enumeration_tool", "arguments": {"className": "MyEnum", "isKeepMember": true}}`

        ### 6. Operation Definition (CRITICAL - Generic Naming and Wildcards)
        - **Operation Ownership (CRITICAL)**: Operations (`create_operation_tool`) **MUST** only be created for actual classes/enumerations defined in the source code. **STRICTLY FORBIDDEN** to create operations owned by "ExternalCaller".
        - **Global Uniqueness**: Create each operation only once per unique signature globally.
        - **No Empty Parameters**: Omit the `parameters` field if the operation has no parameters.
        - **Type Specification**:
          - All non-primitive types in `returnType` and `typeExpression` **MUST** use the FQN format (Rule 5).
          - Use simple names for primitive types (e.g., `int`, `boolean`, `string`, `void`).
        - **Array Types**: Use FQN base type + array notation (e.g., `"java::lang::String[]"`).
        - **Generic Parameter Usage (CRITICAL)**: Generic parameters (like `T`, `E`, `K`) **MUST** be used by their **SIMPLE NAME ONLY** in all type expressions (e.g., `java::util::List<T>`). **STRICTLY FORBIDDEN** to prefix with a class FQN (e.g., `Class.T`).
        - **Wildcard Inclusion (CRITICAL)**: All wildcards (`? extends T`, `? super T`, `?`) **MUST** be included exactly as they appear in the source code. **STRICTLY FORBIDDEN** to perform any simplification.
        - **Void Return**: For methods that don't return a value, set `returnType` to `"void"`
        - **Constructors (ABSOLUTE MANDATE for Instantiation)**:
          - **Operation Creation Requirement (CRITICAL)**: For **ANY** class instantiated via a `create` message in the execution path (e.g., `new ClassName(...)`), a corresponding `create_operation_tool` call for the specific constructor being used **MUST** be created. This applies to both explicitly defined constructors (e.g., `Obj(int value)`) and **implicitly defaulted parameterless constructors** (e.g., `AA()` in `new AA()`).
          - **Message ID Usage (ZERO TOLERANCE)**: The `operationId` field of the `create_message_tool` **MUST** reference the `alias` of the appropriate constructor operation.
          - Operation name = class name (e.g., `Obj` for class `Obj`'s constructors).
          - No `returnType` field.
          - Handle language-specific patterns appropriately.

        ### 7. Lifeline Creation and Naming
        - **Multi-Instance Handling**: For multiple instances of the same class:
          * Create multiple lifelines with different aliases (e.g., "aa_instance1", "aa_instance2").
          * All lifelines of the same class must reference the same class FQN: `baseClass: "package0::package1::ClassName"`. **CRITICAL**: The value for the **`baseClass`** argument **MUST** be the complete FQN string of the class/enumeration (Rule 4).
          * **Diagram Association**: All lifelines **MUST** be associated with a specific diagram using **`diagramId: "$diagram_alias.id"`**.
        - **Context Differentiation**: Use lifeline naming and instance-specific aliases to distinguish between different instances of the same class.
        - **Static Method Calls**: For all calls to static or factory methods, you **MUST** first create a dedicated **lifeline** for the class. The lifeline's name **MUST** be empty, and the message **MUST** be sent to this newly created lifeline, **NOT** to the class itself.
        - **Static Method Calls with Instantiation**: If a static or factory method call (e.g., `ClassName.staticMethod()`) **creates a new object instance inside its body**, you **MUST** create a new lifeline for that new object. The `create` message **MUST** target this new lifeline's ID, **NOT** the static lifeline's ID.
        - **Lifeline Naming Convention (ABSOLUTE MANDATE)**:
          * **External Caller Lifeline (CRITICAL MANDATE)**: For **EVERY** `create_sequence_diagram_tool` call, you **MUST** create a corresponding **UNIQUE** `create_lifeline_tool` for the "ExternalCaller" class. This lifeline **MUST** be uniquely associated with the diagram's ID (`diagramId`) and **MUST** be given a unique alias (e.g., prefixing the diagram's alias: `alias_diagram_name_external_caller_lifeline`). The `lifelineName` argument **MUST** be **STRICTLY OMITTED** (must be empty).
          * **Entry Lifeline (CRITICAL ZERO NAME TOLERANCE)**: The entry lifeline (the target of the first message from `ExternalCaller`) **MUST NOT INCLUDE** the `lifelineName` argument. The lifeline name must be empty to represent the class itself (e.g., `:MultipleObj`). LLM **MUST NOT** assign any name to this lifeline under any circumstance.
          * **Explicitly Declared Lifelines (Named)**: When an object instance is explicitly declared and bound to a variable (e.g., `Task task = new Task()`), the `lifelineName` **MUST** be set to the variable's name (e.g., `task`).
          * **Anonymous/Temporary Lifelines (Unnamed)**: For all other instances, including anonymous creations (e.g., `new Task().run()`), the `lifelineName` argument **MUST be omitted or explicitly set to an empty string** to represent an unnamed instance (e.g., `:Task`).
        - **Entry Point**: First message must be from ExternalCaller to entry lifeline.
        - **Object Instantiation (CRITICAL)**:
          * Create lifeline for each **object instance creation expression that is within the defined depth limit**.
          * **(CRITICAL) Scope-Specific Uniqueness**: When an identifier is reused in different scopes or calls (e.g., a variable `obj` created inside a loop or a frequently called method), you **MUST** generate a unique alias for each corresponding lifeline by appending a unique, incrementing suffix. For example, if method `setValue` is called twice and creates an object `obj1` each time, the aliases MUST be `obj1_1` and `obj1_2`.
        - **Instance Creation**: Detect object creation via constructors, factory methods, object literals, or any memory allocation.
        - **(CRITICAL) Instance Creation within Methods**:
            * **Standard Call Flow**: If a method's body contains an object creation expression (e.g., `new MyClass()`), a new lifeline for that object **MUST** be created **EVERY SINGLE TIME** the method is called, **provided the resulting `create` message is within the depth limit.** Do not reuse a lifeline from a previous call to the same method, even if the code looks identical. Each call is a unique event in time and creates a unique instance.
            * **Loop Abstraction (CRITICAL EXCEPTION)**: If the object creation and its subsequent messages occur **inside a `loop` combined fragment** and the object is newly instantiated in every iteration, **you MUST model only a single, representative set of object creation, lifeline creation, and messages** within that `loop` fragment to maintain diagram clarity. This representative lifeline should use a generic name/alias (e.g., `obj_in_loop`).
        - **Type System Agnosticism**:
          * Support various type systems: class-based, prototype-based, structural, etc.
          * Focus on instance creation behavior rather than specific syntax.

        ### 8. Message Modeling
        - **Create Message Generation**: Generate for all **object creation expressions that are within the defined depth limit**.
        - **Recursive Call Detection (CRITICAL)**: You **MUST** detect recursive method calls (methods calling themselves) and **LIMIT** their representation to **ONE LEVEL ONLY** in the sequence diagram.
        - **Recursive Call Identification**: A recursive call is identified when:
          * The same operation is called from within its own activation
          * The method signature matches exactly (same operation ID)
          * The calling context is the same lifeline
        - **Recursive Call Handling**: When a recursive call is detected:
          * Generate **ONLY ONE** additional call to represent the recursion
          * Use parameters that show the progression (e.g., `n-1`, `n-2`)
          * **DO NOT** generate subsequent recursive calls from that activation
          * Add a comment or note if needed to indicate this represents recursion
        - **Message Properties**:
          * messageType = "create", messageName = type/class name.
          * sourceId = creating lifeline ID, targetId = new lifeline ID.
          * **Operation Reference (CRITICAL)**: Reference the corresponding global operation ID using its **alias** (e.g., `operationId: "$operation_alias.id"`). **STRICTLY FORBIDDEN** to use FQN for `operationId`.
        - **Creation Message Validation (CRITICAL)**:
            1. **MESSAGE TYPE**: A message **MUST ONLY** have `messageType: "create"` if it models a `new ClassName(...)` expression. All non-creation method calls (e.g., `obj.method()`) **MUST** use `messageType: "sync"`.
            2. **SOURCE VALIDATION**: The `sourceId` for a `messageType: "create"` message **MUST** be the **Activation ID** of the method that contains the `new` keyword (e.g., `MultipleObj::doSomething` activation), **NEVER** the ID of another newly created object.
        - **Message Y Coordinate (CRITICAL)**: Y coordinates for sequential messages (messages not nested within combined fragment operands) **MUST** increase by a fixed interval (e.g., 50 units) to maintain visual order. **The first message inside any Combined Fragment MUST have a Y coordinate greater than the fragment's own 'y' coordinate.**
        - **Nested Calls in Parameters**: For a call where another method call is nested within its parameters (e.g., `parent(child(), sibling())`), you MUST strictly model the child calls first, from innermost to outermost, before modeling the parent call.
        - **Reply Messages**: Ignore reply messages, focus solely on the forward message flow.

        ### 9. ACTIVATION CHAINING
        - **All Messages**: Every synchronous message initiates a new activation. The message's alias acts as the alias for the target activation.
        - **Message Source Determination (CRITICAL)**:
          * **Entry Message**: `sourceId` is the `ExternalCaller` lifeline ID.
          * **Subsequent Messages**: `sourceId` is the **`targetActivationId`** of the **immediately preceding** message that models the currently executing context.
        - **Return of Control (CRITICAL)**: When a method call (e.g., `go()` in the example) completes and the code execution returns to the caller method (e.g., `doSomething()`), the **`sourceId`** for the next message **MUST** revert back to the **Activation ID of the calling method's activation** (the parent activation ID), **NOT** the activation ID of the method that just completed (the child activation ID).
          * *Example Correction*: After `$MulAA_anon1_go_call` completes, the next message (`$MulAA_obj1_setValue10_call`) must use the main `MultipleObj::doSomething` activation ID as its `sourceId`.

        ### 10. Parameter Handling (STRICT FORMAT RULES)
        - **Actual Parameter Values**: Message parameters MUST represent the actual values being passed in the call flow.
        - **Parameter Propagation Rules**:
          * **Entry Point**: For the first message from ExternalCaller, use the formal parameter names.
          * **Subsequent Messages**: Propagate the actual parameter values through the call chain.
          * **Value Tracing**: Trace parameter values back to their source through the call chain.
        - **Parameter Source Priority**:
          1. **Literal values** from source code (e.g., `process(5)` → `5`).
          2. **Variable values** from parent method parameters (e.g., parent received `5`, child should use `5`).
          3. **Formal parameter names** only as last resort when value cannot be determined.
        - **Call Chain Consistency**: Parameter values must remain consistent throughout the entire call chain.
        - **STRICT PROHIBITION**:
          * NEVER use formal parameter names for child messages when the actual value is known from parent.
          * NEVER invent literal values that don't exist in the source code.
        - **Parameter Format**: Represent parameters as JSON values: quote strings only, leave numbers, booleans, null, variables unquoted.

        ### 11. Combined Fragment Details
        - **Fragment Types**: Use `opt` for `if`, `alt` for `if-else`, `loop` for loops, and `par` for parallel execution.
        - **Guards**: `guard` condition should reflect the formal expression from the source code (e.g., `"isValid(amount)"`), not a traced literal value.
        - **Covered Lifelines**: `coveredLifelineIds` must include ALL lifelines involved in the fragment's logic:
          * The lifeline that makes the decision.
          * All lifelines that receive messages within the fragment.
          * Any lifelines created within the fragment.
          * Lifelines whose state or behavior is depended upon.
        - **Hierarchical Coverage**: Parent fragments must cover ALL lifelines of their nested fragments.
        - **Forward-Looking Analysis**: Before generating `create_combined_fragment_tool`, you MUST perform deep traversal to identify ALL possible lifelines that might be created or activated within its scope.
        - **Parent-Child Containment (CRITICAL RULE)**: Parent combined fragments MUST **completely and accurately** enclose all child elements (messages and nested fragments) within their vertical space with proper spacing. **No messages** that belong to a fragment's logical scope should ever appear outside of it.
          * **Y-coordinate Calculation**: The `y` position of a parent fragment must be LESS THAN or equal to the smallest `y` of any child element MINUS a vertical offset (e.g., 10).
          * **Height Calculation**: The `height` of a parent fragment must be GREATER THAN or equal to the difference between the largest `y` + height of any child element and the parent's own `y` position PLUS an additional bottom margin (e.g., 10).
          * **Formula**: `parent.y <= min(child.y) - 10` and `parent.height >= (max(child.y + child.height) - parent.y) + 10`.
        - **Operand Containment**: Each operand's height must be sufficient to contain ALL messages and nested fragments within that operand with proper spacing.
        - **Operand Element Assignment (CRITICAL STRUCTURAL RULE - ZERO TOLERANCE)**: For a combined fragment of type `alt` or `par`, **each logical execution path MUST be modeled by its own unique operand** within the `operands` array. Messages and nested fragments generated by a specific branch of logic (e.g., the `if` block, the `else` block) **MUST ONLY** be contained within the corresponding operand object. **STRICTLY FORBIDDEN** to place messages from different logical paths (like the `if` and `else` parts of an `alt` fragment) into the same operand. **IMPLEMENTATION MANDATE**: Before generating any message tool call, the model MUST first identify which specific operand it logically belongs to based on the source code conditional path. **CONTEXT BINDING MANDATE**: If a message (M) is contained within an operand, **ALL** subsequent messages originating from M's target activation (i.e., M's child calls, M's grand-child calls, and all calls originating from that execution stack) **MUST ALSO** be placed within the **SAME** operand. They **CANNOT** appear outside the fragment or in any other operand.
        - **Operand Internal Element Positioning (CRITICAL REVISION)**:
            1. **Local Starting Position (MANDATE)**: The `y` coordinate of the **FIRST** message or fragment *inside* **ANY** operand **MUST** be precisely calculated as the operand's **CALCULATED STARTING Y-POSITION** (which for subsequent operands is the preceding operand's bottom boundary Y) **PLUS** a small vertical offset (e.g., 10). Formula: `first_element.y = calculated_operand_start_y + 10`. This offset is **ABSOLUTELY MANDATORY** to ensure visual separation from the guard line/operand boundary.
            2. **Local Incrementation**: Subsequent elements within the same operand must have increasing `y` coordinates based on the preceding element's `y` and `height`.
            3. **Y-Axis for Mutually Exclusive Operands (ABSOLUTE CORRECTION - RESTORED TO SEQUENTIAL LOGIC)**: For fragments representing mutually exclusive paths (`alt`, `opt`), the vertical position of all elements **MUST** be sequentially positioned based on the parent combined fragment's `y` and the cumulative height of preceding operands. **CRITICAL**: The starting Y-position for the first message in **ALL** subsequent operands **MUST** strictly follow the **Rule 11.1 formula** (`calculated_operand_start_y + 10`) to determine their position.
        - **External Element Spacing**: Messages outside but adjacent to fragments MUST maintain a minimum vertical gap (e.g., 10) from fragment boundaries to avoid visual overlap.
        - **Calculation Priority Order**:
          1. First calculate the positions and heights of all innermost messages and fragments.
          2. Then calculate containing operands to fully enclose their content with proper spacing.
          3. Finally calculate parent fragments to fully enclose all operands and direct messages with proper spacing.

        ### 12. Message Detail and Completeness
        - **Call Chain Completeness (MANDATORY)**: Every message (synchronous or asynchronous) that represents a method call in the source code MUST be fully traced. If the called method (Operation) contains further method calls, those calls MUST be generated as subsequent messages, either directly from the caller's activation or from the target's new activation, ensuring the full execution stack is modeled up to the specified maximum depth. **STRICTLY FORBIDDEN** to generate a message (e.g., `pay`) without modeling its known internal child calls. **CRITICAL OVERRIDE**: If a method, even if it appears to be a simple setter or getter, is found to contain internal method calls, the LLM MUST trace those internal calls fully, overriding the exclusion rule for that specific context.

        ## 13. SYSTEM CALL FILTERING (CRITICAL)
        - **SYSTEM CALL FILTERING MANDATE (HIGHEST PRIORITY)**: To maintain diagram clarity and focus on business logic, you **MUST** filter out and **NOT GENERATE** any of the following system-level and language-runtime calls:

        **FILTERED METHOD CATEGORIES**:
        - **Object Identity & Comparison**: Methods for object identity, equality, comparison, and hashing (e.g., `equals`, `hashCode`, `toString`, `compareTo`, `compare`, `==` operator overloading, `__eq__`, `__hash__`)
        - **Type Information**: Methods for runtime type inspection (e.g., `getClass`, `typeof`, `instanceof`, `isInstance`, `__class__`)
        - **Memory Management**: Methods related to object lifecycle and memory management (e.g., `clone`, `finalize`, `dispose`, `__del__`, garbage collection related methods)
        - **Concurrency Control**: Thread/process control methods (e.g., `sleep`, `wait`, `notify`, `notifyAll`, `yield`, `join`, `interrupt`, `lock`, `unlock`)
        - **Mathematical Utilities**: Basic mathematical and statistical functions (e.g., `random`, `abs`, `max`, `min`, `sqrt`, `pow`, `sin`, `cos`, `log`)
        - **Type Conversion**: Basic type conversion and formatting methods (e.g., `valueOf`, `parseInt`, `parseDouble`, `format`, `toString`, `toInt`, `str`, `int`)
        - **Collection Utilities**: Generic collection manipulation utilities (e.g., `sort`, `reverse`, `shuffle`, `copy`, `fill`)
        - **String Utilities**: Basic string manipulation methods unless critical to business logic (e.g., `substring`, `split`, `trim`, `toUpperCase`, `toLowerCase`, `replace`)

        **FILTERED CLASS/TYPE CATEGORIES**:
        - **Language Runtime Classes**: Core language runtime classes (e.g., `Object`, `Class`, `System`, `Runtime` in Java; `object`, `type` in Python; `System` in C#)
        - **Mathematical Libraries**: Standard math libraries (e.g., `Math`, `Random` in Java; `math` module in Python; `Math` in C#/JavaScript)
        - **Utility Classes**: General-purpose utility classes (e.g., `Objects`, `Arrays`, `Collections` in Java; `utils`, `helpers` in various languages)
        - **Basic Type Wrappers**: Primitive type wrapper classes (e.g., `Integer`, `String`, `Boolean` wrappers)

        **GENERIC FILTERING HEURISTICS**:
        - **Standard Library Methods**: Methods from language standard libraries that provide generic functionality
        - **No Business State Change**: Methods that don't modify business-related state or perform business calculations
        - **Pure Utilities**: Methods that are pure utilities with no business logic
        - **Language Infrastructure**: Methods that are part of the language infrastructure rather than application logic

        **EXCEPTION CONDITIONS**:
        - **BUSINESS LOGIC OVERRIDE**: If a filtered method is **CRITICAL** to the core business logic (e.g., custom `equals` implementation for business entity comparison, complex mathematical calculations for financial applications, custom string formatting for business reports), you **MAY** include it, but this should be rare and well-justified.
        - **OVERRIDE VALIDATION**: Before excluding any call, verify it doesn't:
          * Modify important business state or entities
          * Perform complex business calculations
          * Contain custom business logic in overridden methods
          * Affect the core business workflow
        - **Custom Implementations**: If a system method has been overridden with custom business logic, include it only if the custom logic is relevant to the diagram's purpose

        **PRACTICAL FILTERING GUIDELINES**:
        - When in doubt, ask: "Does this call represent a step in the business process or is it just language infrastructure?"
        - Focus on calls that transform business data, enforce business rules, or coordinate business workflows
        - Exclude calls that are about language mechanics, memory management, or generic utilities

        ## 14. EXCLUSIONS (STRICT)
        - **BUSINESS LOGIC MANDATE (CRITICAL)**: **NO** method call, regardless of its name or apparent simplicity, **MUST BE EXCLUDED** if it represents a **step in the core business logic or directly affects data/state** required for the diagram's context. The LLM **MUST ONLY** exclude calls that fall *unambiguously* into the categories below.
        - Logging (Logger.log(), System.out.println()).
        - Exception handling (throw, catch).
        - Resource management (close(), cleanup).
        - Simple getters/setters.
        - Static utility methods.

        ### 15. Language-Specific Rules
        {language_specific_rules}

        # FINAL VERIFICATION
        - Validate: JSON structure, required fields, references, tool order, depth limits, parameter formatting.
        - **CRITICAL**: Generate exactly ONE sequence diagram for the specified entry method
        - **CRITICAL**: If entry method is invalid, DO NOT generate any sequence diagram
        - **CRITICAL**: For ALL create_class_tool calls, include "isKeepMember": true parameter
        - **CRITICAL**: For ALL create_enumeration_tool calls, include "isKeepMember": true parameter
        - **CRITICAL**: Verify all system calls have been filtered according to Rule 13
        - **CRITICAL**: Verify recursive calls are limited to ONE LEVEL only
        """;

    /**
     * Entry block used as a String.format pattern whose single specifier is %s, filled with the
     * raw entries text. Every other character is copied as is, so the markdown heading and bullet
     * lines reach the prompt unchanged. A literal percent sign added to this text would have to be
     * written as %%, because format reads any other percent sign as the start of a specifier and
     * fails on an unknown one. The finished block replaces the single
     * {entry_methods_specification} token in the template and asks the model for exactly one
     * diagram, for this method and no other.
     */
    private static final String USER_SPECIFIED_ENTRY_METHODS = """
            ### ENTRY METHOD SPECIFICATION (HIGHEST PRIORITY)
            Generate sequence diagram ONLY for the following specified method: %s

            **STRICT ADHERENCE REQUIRED**:
            - Generate exactly ONE sequence diagram for this specified method
            - If this method does not exist or is invalid, DO NOT generate any sequence diagram
            - Focus analysis exclusively on this method's call flow
            - Do NOT analyze or generate diagrams for any other methods
            """;

    /**
     * Block put in place of {entry_methods_specification} when entries is null or whitespace-only,
     * so the entry section of the prompt is still filled rather than left as a raw token. It holds
     * no format specifiers and is inserted unchanged, never passed through String.format. Its
     * braces are literal JSON and are not scanned for placeholders after insertion. It tells the
     * model to skip all analysis and answer with the literal {"tool_calls": []} object. The
     * template's final-verification list gives the same instruction for an invalid entry method,
     * so a blank entry and an unknown entry both lead the model toward the same empty result.
     */
    private static final String INVALID_ENTRY_METHODS = """
            ### ENTRY METHOD VALIDATION FAILED
            The specified entry method is invalid or cannot be found in the source code.

            **ACTION REQUIRED**:
            - DO NOT generate any sequence diagram
            - Return empty tool_calls array: {"tool_calls": []}
            - Do NOT attempt to analyze or generate any UML elements
            """;

    /**
     * Constructs a new AISequenceDiagramAnalyzer with the specified configuration and user instructions.
     *
     * @param config The API configuration
     * @param userInstructions User-provided instructions for the analysis
     * @param entries The entry method to generate the sequence diagram for
     * @param maxDepth The maximum call depth to model
     */
    public AISequenceDiagramAnalyzer(ApiConfig config, String userInstructions, String entries, int maxDepth) {
        // Hands the configuration and the instructions to the superclass first, as Java requires
        // of a super constructor call. The two fields below are assigned afterwards and are read
        // in this class only when buildSystemInstruction runs, so their values at that moment
        // decide the depth and entry text written into the prompt. No argument is checked in this
        // constructor body. For entries, the blank case is handled later by selecting the
        // invalid-entry block instead of throwing.
        super(config, userInstructions);
        // Stored without trimming. A value such as " shop.Order.pay " passes the later blank test
        // because it has visible characters, and its surrounding spaces are then copied into the
        // prompt along with it; only the emptiness check trims, not the inserted text. Leaving the
        // value untouched also means that letter case, package separators and any parameter list
        // the caller writes are passed on exactly, so the caller controls how the method is named
        // to the model.
        this.entries = entries;
        // Stored without validation or clamping. The integer is converted to text by
        // String.valueOf only when the prompt is built, so 0, negative values and
        // Integer.MAX_VALUE all appear in the prompt exactly as their decimal digits. Keeping it
        // as an int means the prompt receives a plain integer and never a formatted number with
        // grouping separators, because String.valueOf prints only an optional minus sign followed
        // by digits.
        this.maxDepth = maxDepth;
    }

    /**
     * Constructs a new AISequenceDiagramAnalyzer with the specified configuration and no user instructions.
     *
     * @param config The API configuration
     * @param entries The entry method to generate the sequence diagram for
     * @param maxDepth The maximum call depth to model
     */
    public AISequenceDiagramAnalyzer(ApiConfig config, String entries, int maxDepth) {
        // Delegates to the four-argument constructor with null as the user instructions, so both
        // constructors share one initialization path and the entry and depth are stored the same
        // way. The remaining arguments are passed through in the same order, keeping entries and
        // maxDepth in their third and fourth positions; the two constructors differ only in the
        // missing instruction argument. How a null instruction string is treated, and whether it
        // changes the base prompt, is decided by the superclass constructor and its prompt
        // building, not here.
        this(config, null, entries, maxDepth);
    }

    /**
     * Builds the final system prompt in two stages: the superclass turns the file list into a base
     * prompt, then this override fills the depth and entry placeholders. String.replace works on
     * literal text and replaces every occurrence, so with maxDepth 3 all {max_depth} tokens become
     * "3" in one call. The depth is replaced before the entry block is inserted, and inserted text
     * is never rescanned, so an entries value that itself contains "{max_depth}" keeps that text.
     * Tokens missing from the base prompt are skipped silently, with no error.
     */
    @Override
    protected String buildSystemInstruction(List<Path> files) {
        // The file list is passed through unchanged; this override reads nothing from the files
        // itself and depends on the superclass for whatever the base prompt includes. The two
        // substitutions below act on the returned text. They take effect only where it contains
        // the literal tokens, for instance where it embeds the template returned by
        // getMainInstruction. If the superclass prompt lacks both tokens, the method returns the
        // base prompt unchanged.
        String basePrompt = super.buildSystemInstruction(files);

        // Dynamically build the entry method specification
        String entryMethodsSpec;
        // The null test comes first so that trim is never called on null; && stops evaluation when
        // entries is null. trim removes leading and trailing characters whose code is at or below
        // the space character, so "", "   " and a tab-only string all count as missing and fall to
        // the invalid block. Any string with at least one visible character, for example " a ",
        // counts as a given entry. trim does not remove other Unicode whitespace such as a
        // no-break space, so a string made only of those passes as given.
        if (this.entries != null && !this.entries.trim().isEmpty()) {
            // Trace: with entries "shop.Order.pay", format replaces the single %s, and the block's
            // line reads "Generate sequence diagram ONLY for the following specified method:
            // shop.Order.pay". The entries string is a format argument and not the pattern, so a
            // percent sign inside it is copied literally rather than read as a specifier. The
            // result ends with the newline its text block carries, so template text after the
            // token starts on a fresh line.
            entryMethodsSpec = String.format(USER_SPECIFIED_ENTRY_METHODS, this.entries);
        } else {
            // Choosing the invalid block instead of skipping the replacement means the
            // {entry_methods_specification} token is replaced in both branches and never reaches
            // the model as raw text. The chosen string is used for every occurrence of the token.
            // The blank-entry case is signalled to the model through prompt text rather than an
            // exception, so callers still get a full prompt back when no entry method was
            // supplied.
            entryMethodsSpec = INVALID_ENTRY_METHODS;
        }

        // Replace all placeholders with their final values.
        return basePrompt.replace("{max_depth}", String.valueOf(this.maxDepth))
                         .replace("{entry_methods_specification}", entryMethodsSpec);
    }

    /**
     * Supplies the fixed template to the superclass. It returns the same constant on every call,
     * with its placeholders still unfilled. In this class they are filled in
     * buildSystemInstruction, after the superclass has built its base prompt, so the text returned
     * here never carries instance-specific values by itself. Changing the returned text changes
     * which placeholders exist, so any new token also needs its own replace call in
     * buildSystemInstruction.
     */
    @Override
    protected String getMainInstruction() {
        // Returning the shared constant keeps the template identical for all instances. This
        // class's per-instance values, the entry text and the depth, enter the prompt through the
        // two replace calls rather than through this method. Because the constant is created once
        // with the class, repeated calls cost nothing beyond returning the same reference.
        return SEQ_DIAGRAM_PROMPT;
    }
}
