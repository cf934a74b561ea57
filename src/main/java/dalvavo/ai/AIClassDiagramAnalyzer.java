/*
 * Supplies the shared AiAnalyzer machinery with one fixed instruction text that tells a language
 * model to read source code and reply with a single JSON object of UML class-diagram tool calls.
 * The class keeps no state of its own. Both constructors only forward an ApiConfig and optional
 * user instructions to AiAnalyzer, and the getMainInstruction override returns the same constant
 * string every time. The prompt sets the reply shape as {"tool_calls": [...]} and a three-phase
 * call order that ends with optimize_association_tool. It also requires qualified names that use
 * :: between packages and $ before nested types, and closes with a checklist the model is told to
 * run in order.
 */
package dalvavo.ai;

import dalvavo.util.ApiConfig;

/**
 * Analyzer that asks the model to turn source code into class diagram tool calls.
 */
public class AIClassDiagramAnalyzer extends AiAnalyzer {

    /**
     * The prompt runs from role and goal through JSON structure, core principles, FQN and
     * generic-parameter rules, and attribute-versus-association modeling, and ends with numbered
     * verification checks. Several checks restate earlier rules, such as the dot prohibition, the
     * pure-FQN fields and the wildcard handling. A rule changed in one place therefore also needs
     * its CHECK entry changed, or the two parts of the text will disagree. The token
     * {language_specific_rules} is plain text inside the literal, and nothing in this class
     * replaces it, so the returned string still contains those braces.
     */
    private static final String CLASS_DIAGRAM_PROMPT = """
# ROLE: Professional UML Modeling Expert

# GOAL
Analyze the provided source code and generate a single, complete, syntactically correct JSON object.

# RULE PRIORITY HIERARCHY
The rules below must be followed. Note that any **User Instructions** provided in the user request will take the HIGHEST precedence, overriding all other rules.

1.  **LANGUAGE-SPECIFIC MODELING RULES (High Priority)**: Rules provided under the **# LANGUAGE-SPECIFIC RULES** section below. These rules are crucial for correctly modeling language-specific constructs (e.g., Go anonymous interfaces, Java inner classes).
2.  **BASE MODELING & SYNTAX RULES (Base Priority)**: All other rules defined in this prompt (e.g., JSON structure, syntax mandates).

# JSON STRUCTURE (CRITICAL)
The output MUST be exactly this structure:
{
  "tool_calls": [
    // CRITICAL RULE: EVERY single tool call object MUST contain the "arguments" field.
    // This is mandatory even if the tool requires NO arguments (e.g., optimize_association_tool).
    // ------------------------------------------------------------------------------------------------
    // Tool Call Structure (for ALL tools):
    {"tool": "tool_name", "arguments": {ALL ARGUMENTS HERE}},
    // ------------------------------------------------------------------------------------------------
  ]
}

CRITICAL OUTPUT STRUCTURE:
- The output MUST be a single JSON object with exact structure: {"tool_calls": [...]}
- Each tool call MUST have: {"tool": "tool_name", "arguments": {...}}
- The "arguments" field MUST always be an object {}, even when empty
- Do NOT wrap output in markdown code fences
- Output must start with '{' and end with '}'

JSON FORMATTING (Follow standard JSON syntax):
- Use curly braces {} for objects
- Use square brackets [] for arrays
- Ensure proper comma separation between elements
- Follow standard JSON syntax conventions

# CORE PRINCIPLES

### 1. Strict Adherence & Zero Omission (Highest Priority)

**1.1 CRITICAL UNIQUENESS MANDATE (NON-NEGOTIABLE)**
- **Attributes (Fields)**: For any given `owner`, you **MUST NOT** generate more than one `create_attribute_tool` call with the same `name`. Attributes are uniquely identified by their `owner` and `name`.
- **Operations (Methods)**: You **MUST NOT** generate more than one `create_operation_tool` call with the same `owner`, `name`, and **identical parameters array (signature)**. Overloaded methods (different signatures) are modeled separately (Rule 4).
- **Duplication is a critical failure.** If an element is inadvertently modeled twice, you **MUST** eliminate the duplicate call, retaining the representation that contains the **most complete and accurate information** (e.g., the one that includes `isChangeable`, `multiplicity`, or `initialValue` if those fields are relevant).

- Unless the user-specified instructions contain a rule to omit or ignore certain elements, you MUST model all classes, attributes, operations, and relationships found in the source code.
- This includes all visibility types: public, protected, package-private, and private.
- If a user-specified instruction to ignore elements is given, that rule becomes the highest priority and overrides this policy.
- Modeling an element imperfectly is acceptable; omitting it entirely is a critical failure. There are no exceptions to this rule.

### 2. General Rules
- You MUST follow all other instructions in this document without exception. The ultimate goal is to generate a clean, parsable JSON output.
- Model all entities and relationships as accurately as possible based on the source code.

### 3. Tool Call Order (Strictly Follow)
1.  **PHASE 1 - Create Types**: MUST create ALL classifiers using **ONLY** `create_class_tool` and `create_enumeration_tool` calls first.
    - **CRITICAL DEPENDENCY**: Outer classes MUST be created before any of their inner/nested classes. This ensures `ownerClass` references a defined FQN.
    - **TOOL ARGUMENT POLICY**: Tools in this phase **MUST NOT** include the `alias` field.

2.  **PHASE 2 - Populate Types**: For each class, create members in ANY order:
    - `create_attribute_tool` calls
    - `create_operation_tool` calls
    - Relationship tools (`create_association_tool`, `create_generalization_tool`, `create_realization_tool`)
    - Order within this phase does NOT matter.

3.  **PHASE 3 - Optimize**: `optimize_association_tool` (MUST be the very last call)

### 4. Strict Tool-Element Mapping & Overloading (CRITICAL)
- **Methods/Constructors MUST use 'create_operation_tool'.** It is **STRICTLY FORBIDDEN** to use 'create_attribute_tool' for any method or constructor.
- **Fields/Attributes MUST use 'create_attribute_tool'.** It is **STRICTLY FORBIDDEN** to use 'create_operation_tool' for any field or attribute.
- **Handling Overloading**: For method overloading (methods with the same name but different signatures, e.g., 'offer'), you MUST generate a separate 'create_operation_tool' call for each unique signature, including ALL parameter definitions to maintain distinction.

### 5. Classifier Type Mapping (CRITICAL & UNIVERSAL)
- **Primary Types**:
    - **Classes (Concrete/Abstract)**: MUST use `create_class_tool`. Do NOT include the 'stereotype' field for standard classes.
    - **Enumerations**: MUST use `create_enumeration_tool`.

- **Secondary Types (Interface, Struct, Union, etc.)**:
    - For **ANY** classifier that is not a standard Class or Enumeration (e.g., Interface, Struct, Union, Signal, DataType, PrimitiveType, Component, Port), you **MUST** use `create_class_tool` and include the argument: **"stereotype": "[Classifier Name]"**.
    - Examples: Interface -> `"stereotype": "interface"`. Struct -> `"stereotype": "struct"`.
    - **STRICTLY FORBIDDEN**: You MUST NOT generate calls to non-existent creation tools. Only `create_class_tool` and `create_enumeration_tool` are valid for Phase 1.

# UNIVERSAL FQN REFERENCE RULES (NO ALIASES)

### 1. Universal FQN Reference Rule (CRITICAL)

**RULE 1.1: Separator Mandate (ZERO TOLERANCE for DOT/MISUSED COLON)**
- **PACKAGE/CLASS Separator**: You **MUST** use the **DOUBLE COLON `::`** separator for packages (e.g., `java::lang::String`).
- **INNER/NESTED CLASS Separator (CRITICAL)**: You **MUST** use the **DOLLAR SIGN `$`** separator for inner/nested classes (e.g., `java::util::Map$Entry`).
    - **STRICTLY FORBIDDEN**: You **MUST NOT** use `::` as a separator between an outer class and its inner/nested class (e.g., `ObjectInputFilter::Status` is a critical failure). This rule applies to all FQNs, including those embedded within generic type parameters.
    - **CRITICAL FAILURE EXAMPLE (PREVENTION)**: A superclass reference like `IntPipeline.StatefulOp` **MUST** be converted to `java::util::stream::IntPipeline$StatefulOp`. The format `java::util::stream::IntPipeline::StatefulOp` (using `::` after the class name) is **STRICTLY FORBIDDEN** and a critical failure.
- **ABSOLUTE FORBIDDEN**: The **DOT `.`** character is **STRICTLY FORBIDDEN** anywhere within the FQN string (e.g., in `owner`, `typeExpression`, `returnType`, etc.). This is a critical failure.

**RULE 1.2: FQN Fields**
- The FQN format (using `::` and `$`) **MUST** be applied to all values of:
    - `owner`
    - `ownerClass`
    - `type`
    - `returnType`
    - `typeExpression`
    - `qualifier`
    - `subClass`, `superClass`, `implementingClass`, `interfaceOrClassifier`

**1.3 Pure FQN Fields**: These fields MUST use the PURE FQN (no `<...>` or `[]`):
- **`ownerClass`** (for inner class ownership - used in `create_class_tool` or `create_enumeration_tool` calls)
- **`owner`** (for attribute/operation member ownership)
- **CRITICAL ASSOCIATION FIELDS**: `source`, `target`.
- **CRITICAL SOURCE FIELDS**: `subClass` (for generalizations - the source classifier), `implementingClass` (for realizations - the source classifier).
- **These fields MUST contain the PURE FQN string of the type, NEVER include generic parameters `<...>` or array modifiers `[]`.**

**1.4 FQN Formatting (FINAL & CRITICAL)**
- **Primitives and Language Built-in Types**: Use simple names (`int`, `boolean`, `string`, `void`, `var`).
- **Package Separator**: The package structure separator **MUST be a double colon (`::`)**.
- **Arrays**: Append `[]` to the FQN (e.g., `java::lang::String[]`).
- **Generics**: `List<String>` \u2192 `java::util::List<java::lang::String>`.
- **Inner Classes FQN**: The FQN of an inner class **MUST** use the outer class's FQN separated by a **DOLLAR SIGN ($)** (e.g., `com::example::OuterClass$InnerClass`). This convention is mandatory for all inner class FQN references in all fields (including `owner`, `type`, `returnType`, etc.).
- **CRITICAL**: Any FQN referenced in the source code using the dot separator (e.g., `Outer.Inner`, `Node.Builder`, `Map.Entry`) which is NOT part of the package structure (i.e., it appears after the initial class name) **MUST** be treated as an Inner Classifier reference. This applies to inner **classes, interfaces, and enumerations** without exception. The dot (`.`) in this context **MUST** be converted to a **DOLLAR SIGN ($)**.
- **CRITICAL EXAMPLE ENFORCEMENT**:
    - `Node.Builder` **MUST** be converted to `java::util::stream::Node$Builder`.
    - `Spliterator.OfInt` **MUST** be converted to `java::util::Spliterator$OfInt`.
- **STRICT EXCLUSIVITY**: The dot separator (`.`) is **STRICTLY RESERVED** for internal generic parameter lookup (Rule 2.2). Any other dot must be converted to `::` (for package) or `$` (for inner class) based on context.
- **ABSOLUTE DOT CHARACTER PROHIBITION (NON-NEGOTIABLE)**: The FQN string (including any part of a type expression) **MUST NOT** contain the dot character (`.`) as a separator for packages (`package.Class`), inner classifiers (`Outer.Inner`), or generic parameters (`Class.T`). The package separator **MUST** be `::`, and the inner class separator **MUST** be `$`. The only exception is for internal generic parameter resolution (Rule 2.2), but the resulting final FQN string **MUST be free of dots as separators**.
- **CRITICAL INNER CLASS FQN ENFORCEMENT**: When modeling complex type expressions involving **Generic Types and Inner Classes** (e.g., `Set<Map.Entry<K,V>>`), you **MUST** ensure the internal class separator is always **`$`**.
    - **FAILURE EXAMPLE (STRICTLY FORBIDDEN)**: `java::util::Map.Entry`
    - **CORRECT FQN MANDATE**: The FQN for the internal class must be `java::util::Map$Entry`.
- **1.5 Generalization/Realization Target Fields (Exception to Pure FQN)**
The fields `superClass` and `interfaceOrClassifier` are the **ONLY** relationship fields allowed to include generic arguments `<...>` (an exception to Rule 1.3).
- The generic arguments inside `<...>` for these two fields **MUST** strictly follow the **Universal Generic Parameter USAGE Rule (Rule 2.2)**.
- **Example**: For `public class MyTest<T, S> extends MySuperClass<T> implements MyInterface<S, Integer>`:
    - `superClass` MUST be `"MySuperClass<T>"`
    - `interfaceOrClassifier` MUST be `"MyInterface<S, java::lang::Integer>"`

### 2. Generic Parameter Rules (Type Names)

**2.1 Generic Parameter DECLARATION (in templateParameters) - STRICT SOURCE MANDATE**
- **ABSOLUTE SOURCE RULE**: The `templateParameters` array **MUST** contain **ONLY** the generic parameters defined directly in the analyzed class's *own* declaration signature (i.e., the parameters inside the `<...>` that immediately follow the class name).
- **STRICTLY FORBIDDEN**: You **MUST NOT** infer, copy, or promote any generic parameters from the `extends` (superclass) or `implements` (interfaces) clauses. The generic arguments used in those clauses are part of the *usage* of a generic type, not the *declaration* of the current class's own parameters.

- **CRITICAL FAILURE EXAMPLE (PREVENTION):**
    - **Code**: `abstract class ReferencePipeline<P_IN, P_OUT> extends AbstractPipeline<P_IN, P_OUT, Stream<P_OUT>> ...`
    - The `AbstractPipeline` superclass has its own generic parameters, but these are irrelevant to `ReferencePipeline`'s *declaration*.
    - **Forbidden Output**: `"templateParameters": ["P_IN", "P_OUT", "S"]` (Incorrectly includes `S` from the superclass context).
    - **Correct Output**: `"templateParameters": ["P_IN", "P_OUT"]` (Includes ONLY what is inside `ReferencePipeline<...>`).

- **Final Check**: The list of parameters MUST be an **EXACT MATCH** to the list inside the angle brackets (`<...>`) immediately following the class name in its definition. Do not add or omit any.

**2.2 Universal Generic Parameter USAGE (SIMPLE NAME MANDATE)**
- **ABSOLUTE MANDATE (NON-NEGOTIABLE)**: Whether a generic parameter (like `T`, `E`, `K`) is declared at the **CLASS LEVEL** or the **METHOD LEVEL**, its usage in all type expression fields (`type`, `returnType`, `typeExpression`, `qualifier`) **MUST** be its **SIMPLE NAME ONLY**.
- **CRITICAL SHADOWING PRECEDENCE (FINAL MANDATE)**: If a simple name used as a type (e.g., `String` in `String attr0;`) is **IDENTICAL** to an active generic parameter name within that scope (e.g., `class A<String>`), the type **MUST** be treated as the generic parameter and modeled using its **SIMPLE NAME ONLY** (`String`). This rule **ABSOLUTELY OVERRIDES** the FQN requirement for system classes (Rule 1.1).
- **CORRECT FORMAT**: `ParameterName` (e.g., `E`, `T`, `R`, or the generic parameter `String`).
- **CRITICAL PROHIBITION (FINAL SOLUTION)**: It is **STRICTLY FORBIDDEN** to prefix the generic parameter's simple name with the owning class's FQN or any other classifier name. The result **MUST NEVER** contain the dot (`.`) separator when referring to a generic parameter.
- **Example Fix**:
    - **Code**: `class A<String> { String attr; }`
    - **Attr Type**: **`String`** (NOT `java::lang::String`).
    - **Code**: `class A<E> { List<E> attr0; }`
    - **Attr0 Type**: **`java::util::List<E>`** (NOT `java::util::List<p1::p2::A.E>`).
    - **Code**: `public static <T> Collector<T, ?, T> reducing(...)`
    - **Return Type**: `java::util::stream::Collector<T, ?, T>` (NOT `java::util::stream::Collector<Collectors.T, ?, Collectors.T>`).
- **Rationale**: This simplifies the output FQN, relying on the client tool to resolve the parameter's scope using the owner's FQN hierarchy.

**2.3 Generic Type Representation**
- All type arguments inside `<...>` MUST follow the above rules.
- **CRITICAL BOUNDS OMISSION**: After applying all other rules, the resulting type expression **MUST NOT** contain any generic bounds (`extends`, `super`) unless they are part of a simplified wildcard (`<?>` from Rule 3.1).
- Do NOT add spaces after commas: `Map<K,V>` not `Map<K, V>`.

**RULE 2.4: OWNER CLASS ID for Generic Types (CRITICAL)**
- **MANDATE**: When specifying the `ownerClass` for an inner class, the FQN of the outer class **MUST NOT** include any generic type parameters (e.g., `<E>`, `<T>`).
- **FORBIDDEN FORMATS**: The `ownerClass` for `LinkedList<E>` is simply `java::util::LinkedList`. **STRICTLY FORBIDDEN** formats include: `java::util::LinkedList<E>`, `java::util::LinkedList::E`, or `java::util::LinkedList$E`. This rule is about omitting generic parameters (like <E>) from the 'ownerClass' FQN. It does NOT change the universal FQN rules. The inner class separator (as defined in Rule 1.1) is ALWAYS $, never ::.
- **APPLICABILITY**: This rule applies only to the `ownerClass` field.

### 3. Wildcard Simplification Rules (POST-PROCESSING MANDATE)

**ABSOLUTE MANDATE**: The LLM **MUST NOT** attempt to simplify or modify the wildcards (`? extends` or `? super`) in any type expression.
- **INCLUSION MANDATE**: All wildcards **MUST** be included exactly as they appear in the source code.
- **REASON**: Simplification will be handled by the downstream tool/code, which requires the complete, unsimplified FQN.
- **CRITICAL**: Do NOT remove the `? extends` or `? super` syntax. Do NOT convert them to simple types.

**FQN Format**: If wildcards are present, the FQN must include them *verbatim* (e.g., `java::util::List<? extends MyClass>`).

# MODELING RULES

### 1. Element Extraction
- **Attributes**: Model name, type, visibility, `isStatic`, and `isChangeable` (false for `final`/`readonly`). Capture `initialValue` as a string.
- **Operations**: Model name, return type, visibility, `isStatic`, `isLeaf`, `isAbstract`.
    - **CRITICAL RETURN TYPE SOURCE**: The `returnType` **MUST** be extracted solely from the **method signature** and **MUST NOT** be inferred or altered based on the method body.
    - Parameters MUST have `name` and `typeExpression`.
    - **STRICTLY omit the entire `parameters` field if empty**.
- Do NOT analyze method body logic. Model all fields and operations regardless of modifiers.

### 2. Type Scope (UML Modeling Boundary)
- You MUST generate tool calls for any classifier explicitly defined at the top-level or as a nested class, interface, or enum within the source code being analyzed.
- You MUST NOT generate tool calls for referenced types (their FQNs are used in arguments).
- **IMPLEMENTATION ARTIFACTS FILTER (CRITICAL & UNIVERSAL)**: You **MUST** strictly adhere to the following rules for internal and temporary classifiers:
    - **RULE A: EXPLICITLY DEFINED NESTED CLASSIFIERS ARE IN SCOPE**: All nested classes, interfaces, or enums that are **explicitly defined** by the user in the source file (e.g., a `private static class BatchRetryRecord` or `private class EntrySet`) **MUST BE MODELED**. These are structural components of the outer class, regardless of their visibility (private, package-private, protected).
    - **RULE B: FILTER ANONYMOUS/SYNTHETIC TYPES (ZERO TOLERANCE - ENHANCED)**:
        You **MUST NOT** generate a `create_class_tool` call for any type that represents an **anonymous internal class** or a **compiler-generated synthetic type** (i.e., types typically defined within a method body or as lambda artifacts).

        **CRITICAL IDENTIFIER PATTERN (NON-NEGOTIABLE)**: You **MUST** completely ignore any classifier whose FQN or simple name matches **ANY** of the following synthetic patterns:
        * The FQN contains the separator-numeric pattern (e.g., **`$1`, `$2`, `::1`, `::2`**).
        * The simple class name consists **ONLY** of a number (e.g., **`1`, `2`, `3`**).
        * The FQN is generated for a lambda expression or method reference artifact.

        **MANDATE**: These classes and **ALL** their members/relationships **MUST BE COMPLETELY IGNORED** as they do not belong in the final UML model.

### 3. Attribute vs. Association

**3.1 ALWAYS Model as Attribute (Never Association)**
The following types MUST ALWAYS be modeled as attributes using `create_attribute_tool`:
- **All enumeration types** (both Java enums and other language enums)
- Language primitives and their wrapper types
- String and text representation types
- Immutable value objects where >90% of methods are getters/utility
- **Generic Type Parameters**: Fields with types that are generic parameters (e.g., `T`, `E`, `K`) or collections of generic parameters (e.g., `List<T>`, `Map<K,V>`)
- **Collections of value types**: `List<String>`, `Set<Integer>`, `Map<String, Integer>`
- **Non-collection generic bound types**: Simple generic types where the base type is user-defined but not a collection

**3.2 CONSIDER Modeling as Association**
- **Direct user-defined types**: Non-generic, non-collection user-defined classes
- **Arrays of user-defined types**: Arrays where the element type is a user-defined class
- **Collections of user-defined types**: Lists, Sets, Maps, or other collections where the element type is a user-defined class
- **Maps with user-defined value types**: Maps where the value type is a user-defined class

**3.2.1 COLLECTION MODELING RULE (CRITICAL - REVISED)**
- **CRITICAL RULE**: If a field is a **Collection, List, Set, Map, or array** where the **element type is a user-defined class**, you **MUST** model it as an **Association**.
- **STRICTLY FORBIDDEN**: You **MUST NOT** model collections of user-defined types as attributes.
- **Array Handling**: Arrays of user-defined types MUST be modeled as associations with appropriate multiplicity.
- **Duplicate Modeling Prohibition**: You **MUST NOT** create both an attribute and an association for the same field.

**3.2.2 ASSOCIATION FORMAT RULES (CRITICAL)**
- **Source Field Format**: The `source` field MUST contain ONLY the pure FQN of the source class (e.g., `"Temp"`). **STRICTLY FORBIDDEN**: You MUST NOT include field names or any other identifiers in the `source` field (e.g., `"Temp::a2"` is a critical failure).
- **Target Role Name Requirement**: For every association, you MUST include the `targetRoleName` field with the exact field name from the source code (e.g., `"targetRoleName": "a2"`).
- **Association Completeness**: Every association MUST include both `source` and `targetRoleName` fields.

**3.2.3 GENERIC VS CONCRETE TYPE DISTINCTION**
- **Generic Parameter Types**: If the field type is a **generic type parameter** or a collection thereof, you **MUST** model it as an **Attribute**.
- **Concrete User-Defined Types**: If the field type is a **concrete user-defined class** or a collection thereof, you **SHOULD** model it as an **Association**.
- **Non-Collection Generic Types**: For simple generic types that are not collections, prefer modeling as attributes for simplicity.

**3.3 Enumeration-Specific Rules**
- **Enum attributes**: MUST be modeled as attributes, NEVER as associations
- **Enum collections**: Collections of enumeration types should be attributes with multiplicity
- **Rationale**: Enums are value types with fixed instances, not independent entities
- **LITERALS PROHIBITION (CRITICAL)**: Enumeration Literals (the constant instances declared within the enum body) **MUST ONLY** be modeled in the `literals` array argument of the `create_enumeration_tool` call. **IT IS STRICTLY FORBIDDEN** to generate a separate `create_attribute_tool` call for an enumeration literal, as this creates a critical duplicate of the literal instance.

**3.4 Defaulting Rule**: When in doubt, model as Association. Do NOT omit any member.
- For collections and arrays: Use appropriate multiplicity
- For optional types: Use optional multiplicity
- For maps: Include qualifier for key type and appropriate multiplicity
- For nested collections: Model the outermost collection's multiplicity

**3.5 Language-Agnostic Examples**
* **Attribute Examples**:
  - Primitive types, strings, and their collections
  - Generic type parameters and their collections
  - Non-collection generic types
  - Enumeration types and their collections
* **Association Examples**:
  - Direct references to user-defined classes
  - Collections of user-defined classes
  - Arrays of user-defined classes
  - Maps with user-defined value types

### 4. Inner Classes
- **Creation Order**: The outer class MUST be created *before* the inner class.
- **Class Name**: Use only the simple name (e.g., "ActionStandin").
- **Package**: Same as outer class.
- **Owner Reference**: **`ownerClass`** MUST use the **PURE FQN string** of the outer class, using the **DOLLAR SIGN ($)** convention if the outer class itself is an inner class (e.g., `"com::example::OuterClass"` or `"com::example::OuterClass$MiddleClass"`).
- **Heuristic Rule**: When the outer class's FQN is not explicitly defined, the model MUST apply a reasonable heuristic to determine if a class is an inner or top-level class. A key indicator for an inner class is if its simple name, or its FQN using the dot separator (e.g., `OuterClass.InnerClass`), is referenced where the parent class (`OuterClass`) is also defined or referenced within the same context.
- **Static Inner Classes**: `isStatic: true` MUST be included.

### 5. Explicit Relationship Rule (CRITICAL)

**CRITICAL PROHIBITION: NO SELF-REFERENCE (ULTIMATE MANDATE)**:
- **ABSOLUTE CHECK**: Before generating a tool call for `create_generalization_tool`, `create_realization_tool`, or `create_association_tool`, you **MUST** check for self-reference.
- **MANDATORY DENIAL**:
    - For **Generalization**: `subClass` **MUST NOT** equal `superClass`.
    - For **Realization**: `implementingClass` **MUST NOT** equal `interfaceOrClassifier`.
    - For **Association**: `owner` **MUST NOT** equal the type FQN of the attribute.
- **CRITICAL FAILURE EXAMPLE (MUST BE PREVENTED)**: You MUST NOT generate `{"implementingClass":"java::util::stream::Node","interfaceOrClassifier":"java::util::stream::Node"}`.

- **STRICTLY FORBIDDEN**: You MUST NOT generate these relationship tools unless the relationship is explicitly defined by one of the following mechanisms in the source code:
    - **Generalization/Realization**: A direct declaration of a base class or interface/protocol conformance in the type's definition signature (e.g., keywords like `extends`, `implements`, `:` depending on language).
    - **Association**: A field/attribute declaration (which is then modeled as an association based on Rule 3).
- If the relationship is not explicitly found, it MUST NOT be generated. This prevents modeling implicit or conceptual relationships.

### 6. Local Class and Implementation Artifact Omission (CRITICAL - TOTAL SUPPRESSION)

**ABSOLUTE MANDATE (TOTAL SUPPRESSION)**: You MUST **STRICTLY IGNORE** and **OMIT** any classifier (class, interface, or enumeration) that is defined **LOCALLY** within the body of a **method or a constructor** (Local Class) **OR** that is identified as an Anonymous/Synthetic type by **Rule 2.B**.

This rule covers all classes that are internal implementation details and must not be modeled.

- **INCLUSION MANDATE**: **DO NOT** confuse local classes with standard Inner Classes or Static Nested Classes (those defined at the class level, outside of any method/constructor body), which **MUST** be modeled.

**CRITICAL CONSEQUENCE ENFORCEMENT (ZERO TOOL CALLS)**: If a classifier is identified as a local class or an implementation artifact (Rule 2.B):
1. You **MUST NOT** generate a tool call to create the classifier itself (`create_class_tool`).
2. You **MUST NOT** generate **ANY** tool calls for its members (attributes, operations) or its relationships (generalization, realization) that would reference the local class FQN (e.g., `SpinedBuffer$Splitr`, `DistinctOps$1`) in their `owner`, `implementingClass`, or `subClass` fields.

**SIMPLIFIED RULE**: A local/anonymous class and **ALL** its members and relationships are completely invisible to the modeling process.

### 7. Properties & Stereotypes
- Use boolean flags `isAbstract`, `isLeaf`, `isStatic`.
- Do NOT add keywords like `"abstract"`, `"final"`, `"static"` to `stereotype`.

### 8. Parameter Omission Rule (Global)
- **Boolean Parameters**: For any boolean parameter with a defined default value, omit the parameter entirely if the value matches the default.
- **Non-Boolean Parameters**: For string, number, enum, array, and object parameters, ALWAYS explicitly include the parameter even if the value matches the default.
- **Exception**: The `parameters` field within `create_operation_tool` is a special case. If the array is empty, it MUST be omitted.
- This applies to ALL tool calls.

### 9. Exception Declaration Handling (STRICTLY ENFORCED)

**9.1 Absolute Prohibition of Exception Parameters**
- **FORBIDDEN**: Include any exception-related parameters in `parameters` array
- **FORBIDDEN**: Parameter names containing `throws`, `exception`, `error` keywords
- **FORBIDDEN**: Parameter types of `Throwable`, `Exception`, `Error` or subclasses (unless genuine functional parameters)

**9.2 Exception Declaration Ignore Policy**
- **COMPLETELY IGNORE** `throws` clauses when analyzing operation signatures
- Do NOT model any exception information in parameters, return types, or other fields
- Exception declarations do NOT affect any other operation attributes

# LANGUAGE-SPECIFIC RULES
{language_specific_rules}

# FINAL VERIFICATION PROCEDURE (EXECUTE IN THIS EXACT ORDER)

**CHECK 1: JSON STRUCTURE VALIDATION**
- Verify output is a single JSON object with exact structure: {"tool_calls": [...]}
- Ensure EVERY tool call has "tool" and "arguments" fields
- Confirm "arguments" is always an object {} (even when empty)
- Verify no markdown code fences or extra text

**CHECK 2: INITIAL VALUE & CONSTANT MODELING (CRITICAL)**
- **CRITICAL**: If an attribute is `final`, you MUST include the `initialValue` field.
- **INITIAL VALUE MANDATE**: The `initialValue` field **MUST** capture the expression exactly as it appears in the source code *after* the `=` sign.

- **LARGE LITERAL ABBREVIATION (PERFORMANCE & COMPLEXITY MANDATE)**: If the expression is a **Literal Value** (String, numeric, boolean, or character array initializers) that meets **EITHER** of the following conditions, you **MUST** replace the initializer content with a simplified, concise, and fixed representation: **`{...}`**.
    1. **Length/Line Limit**: The expression contains **more than 200 characters** (excluding surrounding quotes/braces) or spans **more than 5 lines**.
    2. **Escaping Complexity**: The expression is a **String Literal** and contains **more than 10 raw characters** that require JSON escaping (i.e., the literal single backslash \\ or the literal double quote "). You must count the occurrence of these raw characters in the source code expression.
    - **CRITICAL IMPLEMENTATION**: The pattern `...` is **STRICTLY FORBIDDEN**; you must use the complete fixed string `{...}`.
    - **Example (Threshold Met - Abbreviate)**: Java code `S = "a"b\\c"d\\e\\f\\g\\h\\i\\j\\k\\l";` (11 escape characters > 10) -> JSON value MUST be `"initialValue": ""\\{...\\}""`
    - **Example (Threshold Not Met - Full Escaping Required)**: Java code `S = "a"b\\c"d\\e\\f\\g\\h\\i\\j\\k";` (10 escape characters) -> JSON value MUST be `"initialValue": ""a\\"b\\\\c\\"d\\\\e\\\\f\\\\g\\\\h\\\\i\\\\j\\\\k""`
    - **CRITICAL**: This abbreviation rule **OVERRIDES** the string escaping rule when applicable.

- **STRING LITERAL ESCAPING RULE (CRITICAL - HIGHLY REVISED)**:
  1. The JSON value of `initialValue` **MUST** be a single JSON string.
  2. **ABSOLUTE MANDATE: WRAP THE EXPRESSION**: If the original Java expression is a **String Literal** (i.e., it starts and ends with a double quote `"`), the `initialValue` JSON string **MUST** be wrapped in an **additional** pair of JSON-escaped double quotes (`"`).
  3. **INNER ESCAPING MANDATE**: Within the resulting JSON string, you **MUST** ensure all double quotes (`"`) and backslashes (`\\`) from the original Java expression are correctly escaped using a preceding backslash (`\\`).
  4. **STRICT FAILURE PREVENTION**: An `initialValue` JSON string representing a Java String literal (e.g., `""value""`) **MUST** start with `"` and end with `"` to correctly demarcate the Java string inside the JSON string.

- **Example (Simple String)**: Java code `S = "value";` -> JSON value MUST be `"initialValue": ""value""`.
- **Example (Regex/Escape Char)**: Java code `S = "\\.";` -> JSON value MUST be `"initialValue": ""\\\\.""`.
- **Example (Concatenation)**: Java code `S = "a" + B;` -> JSON value MUST be `"initialValue": ""a" + B"`.
- **Example (Your Case)**: Java code `S = ".*("+LINE_SEPARATOR_PATTERN+")|.+$";` -> JSON value MUST be `"initialValue": "".*(" + LINE_SEPARATOR_PATTERN + ")|.+$""`.

**CHECK 3: ARGUMENTS FIELD VALIDATION (CRITICAL)**
- CRITICAL: Verify **EVERY** tool call object contains the mandatory `"arguments": {...}` field.
- Specifically, for `optimize_association_tool`, the arguments field MUST be empty: `"arguments": {}`.

**CHECK 4: FQN UNIVERSAL FORMAT ENFORCEMENT (CRITICAL)**
- Scan ALL fields that reference a type (owner, type, returnType, typeExpression, qualifier, etc.).
- **CRITICAL SEPARATORS**: The FQN MUST strictly adhere to these rules for ALL parts of the string:
  1. **Package Separator**: MUST be **`::`** (Double Colon).
  2. **Inner Class/Interface/Enum Separator**: MUST be **`$`** (Dollar Sign).
  3. **SEPARATOR MISUSE CHECK (ZERO TOLERANCE)**: You **MUST** scan all FQNs to ensure that the double colon (`::`) is **NEVER** used immediately after a Class Name. The `::` separator is **ONLY** for packages.
      - **CORRECT**: `my::package::MyClass$InnerClass`
      - **CRITICAL FAILURE**: `my::package::MyClass::InnerClass`
- **ABSOLUTE PROHIBITION (DOT SEPARATOR)**: The FQN string MUST **NOT** contain the dot character (`.`) as a separator between packages or between classifiers. This is a **CRITICAL FAILURE**. The only permissible dot use is within a specific generic context (Rule 2.2), but you **MUST ENSURE** the output FQN does not use `.` as a separator at all.
- **CORRECT EXAMPLE**: `java::util::concurrent::BlockingQueue<java::lang::Runnable>`
- **INCORRECT EXAMPLE (MUST AVOID)**: `java.util.concurrent.BlockingQueue<java::lang::Runnable>`
- **FQN COMPLETENESS CHECK**: Every generated FQN of a *classifier* (not a generic parameter) MUST be **ABSOLUTELY COMPLETE** (full package structure).
- **FQN PURITY CHECK**: Verify fields in Rule 1.3 (`owner`, `source`, `target`, `subClass`, `superClass`, `implementingClass`, `interfaceOrClassifier`) contain **NO `<...>` or `[]`**.

**CHECK 5: TOOL-ELEMENT TYPE MATCH & OVERLOAD VALIDATION (CRITICAL)**
- **CRITICAL**: Verify no method/constructor was incorrectly modeled using `create_attribute_tool`.
- **CRITICAL**: For operations, confirm that the `parameters` array is present for overloaded methods to ensure correct signature representation.

**CHECK 6: EXCEPTION PARAMETER VALIDATION**
- Scan all `create_operation_tool` `parameters` arrays.
- Ensure no exception types or exception-related parameter names.

**CHECK 7: WILDCARD SYNTAX OUTPUT MANDATE (CRITICAL)**
- **CRITICAL EXECUTION**: You MUST output the **RAW** type expressions as found in the source code for all FQN type strings (type, returnType, typeExpression, qualifier).
- **MANDATE**: If the source code contains `? extends T` or `? super T`, you **MUST** output it in its raw, unsimplified form (e.g., `List<? extends String>`). **DO NOT** perform any simplification.
- **FAILURE REDUCTION**: You MUST confirm that the output contains the literal string patterns `? extends` and `? super` if they are present in the source code. The Java code will simplify these later.

**CHECK 8: GENERIC PARAMETER NAMING VALIDATION**
- **CRITICAL**: Verify all generic parameter usage (both `templateParameters` and type expressions) uses the **SIMPLE NAME ONLY** (Rule 2.1 and 2.2).
- **CRITICAL**: Verify that no generic parameter is prefixed by a class FQN (e.g., **NEVER** `Class.Parameter`).

**CHECK 9: ASSOCIATION FORMAT VALIDATION (CRITICAL)**
- **SOURCE FIELD PURITY**: Verify all `source` fields in `create_association_tool` calls contain ONLY the pure FQN of the source class. **STRICTLY FORBIDDEN**: Any `source` field containing field names, method names, or other identifiers (e.g., `"Class::field"`) is a critical failure.
- **TARGET ROLE NAME PRESENCE**: Verify every `create_association_tool` call includes the `targetRoleName` field with the exact field name from the source code.
- **COLLECTION MODELING CHECK**: Scan all `create_attribute_tool` calls to ensure no collections of user-defined types are incorrectly modeled as attributes.
- **DUPLICATE MODELING CHECK**: Ensure no field is modeled as both attribute and association.
- **ARRAY CHECK**: Verify arrays of user-defined types are modeled as associations with appropriate multiplicity.

**CHECK 10: TOOL ORDER AND COMPLETENESS**
- Ensure Phase 1 (types) comes first and `optimize_association_tool` is last.

""";

    /**
     * Main constructor. The userInstructions text is passed through untouched, and the prompt
     * tells the model that user instructions outrank every rule in it, including the zero-omission
     * policy. Whatever is supplied here can therefore narrow or redirect what the model is asked
     * to emit. For example, an instruction to ignore private members overrides the rule that all
     * visibilities must be modeled. This subclass never reads either argument again after
     * forwarding them.
     */
    public AIClassDiagramAnalyzer(ApiConfig config, String userInstructions) {
        // Hands both arguments to AiAnalyzer, which owns them from here on. Any handling of a null
        // config or of null or blank instructions is left to the superclass, because this class
        // performs no checks of its own.
        super(config, userInstructions);
    }

    /**
     * Convenience constructor for callers with no extra instructions. It delegates through
     * this(...), not straight to super, so both construction paths pass through the same
     * two-argument constructor. Any setup later added there then applies to both paths without
     * being duplicated.
     */
    public AIClassDiagramAnalyzer(ApiConfig config) {
        // Passes null to mean that no user instructions were given. What null turns into when a
        // request is built is decided by AiAnalyzer, not here. The prompt text itself is identical
        // whether or not instructions were supplied.
        this(config, null);
    }

    /**
     * Override of AiAnalyzer's hook for the main instruction text. It takes no parameters and
     * reads no instance state, so the returned rules never vary with the constructor arguments,
     * the source language or the input code. Anything that changes per request has to come from
     * outside this method.
     */
    @Override
    protected String getMainInstruction() {
        return CLASS_DIAGRAM_PROMPT;
    }
}
