package dalvavo.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Type Syntax Converter
 * 
 * <p>A utility class for converting Java 5+ type syntax in method parameters.
 * 
 * <p>Main feature: Varargs (variable-length arguments) conversion
 * <ul>
 *   <li>Convert varargs format (Type...) to array format (Type[])</li>
 *   <li>Preserve array dimensions intact</li>
 * </ul>
 * 
 * <p>Conversion examples:
 * <pre>
 * String... → String[]
 * int[]... → int[][]
 * int[][]... → int[][][]
 * List<String>... → List<String>[]
 * Map<String,Integer>[]... → Map<String,Integer>[][]
 * </pre>
 */
public class TypeSyntaxConverter {

    /**
     * The greedy group takes everything before the final three dots, so "String...." keeps
     * "String." as its base type.
     */
    private static final Pattern VARARGS_PATTERN = Pattern.compile("^(.+)\\.\\.\\.$");

    /**
     * Convert varargs type to array type
     * 
     * <p>Conversion rule:
     * <ul>
     *   <li>String... → String[]</li>
     *   <li>int[]... → int[][]</li>
     *   <li>int[][]... → int[][][]</li>
     *   <li>List<String>... → List<String>[]</li>
     *   <li>Map<String,Integer>[]... → Map<String,Integer>[][]</li>
     * </ul>
     * 
     * <p>Key points:
     * <ul>
     *   <li>Remove trailing ...</li>
     *   <li>Append [] directly at the end of the type</li>
     *   <li>Preserve the array dimensions and generic information of the original type</li>
     * </ul>
     * 
     * @param typeName original type name, may be varargs format (T...) or non-varargs format or null
     * @return Converted type name. If not varargs format or input is null/empty, return the original value.
     */
    public static String convertVarargsToArray(String typeName) {
        if (typeName == null) {
            return null;
        }

        // Input that is not varargs comes back exactly as given, surrounding spaces included; only
        // a converted result is trimmed.
        String trimmedTypeName = typeName.trim();
        if (trimmedTypeName.isEmpty() || !trimmedTypeName.endsWith("...")) {
            return typeName;
        }

        Matcher m = VARARGS_PATTERN.matcher(trimmedTypeName);
        if (m.matches()) {
            // Trimming the group drops any space before the dots, so " int[] ... " gives
            // "int[][]".
            String baseType = m.group(1).trim();
            return baseType + "[]";
        }

        // A bare "..." without a base type
        return typeName;
    }

    /**
     * Normalize generic type syntax
     * 
     * <p>Step 1: Process empty generic parameters, converting them to ?
     * <p>Step 2: Simplify <? extends X> and <? super X> wildcards
     * 
     * @param fqgn uses fully qualified Java generic names (FQGN)
     * @return the type after processing, or the original value if null or blank
     */
    public static String normalizeGenericSyntax(String fqgn) {
        if (fqgn == null || fqgn.trim().isEmpty()) {
            return fqgn;
        }
        
        String trimmedFqgn = fqgn.trim();
        
        // Step 1: Handle empty generic parameters
        String normalized = normalizeEmptyGenericParameters(trimmedFqgn);
        
        // Step 2: Simplify <? extends ...> and <? super ...> 
        // Step 1 trims every parameter, so spaces after commas are lost: "Map<String, >" comes
        // back as "Map<String,?>".
        return simplifyWildCard(normalized);
    }
    
    /**
     * Process empty generic parameters
     * Each empty first-level parameter is converted to ?, recursively
     * 
     * <p>Example:
     * <ul>
     *   <li>List&lt;&gt; → List&lt;?&gt;</li>
     *   <li>Map&lt;String,&gt; → Map&lt;String,?&gt;</li>
     * </ul>
     * 
     * @param fqgn uses fully qualified Java generic names (FQGN)
     * @return the type after processing
     */
    static String normalizeEmptyGenericParameters(String fqgn) {
        // Blank parameters from the split below reach this branch, which puts "?" in the empty
        // slot of "List<>" or "Map<String,>". A null argument throws NullPointerException here.
        if (fqgn.trim().isEmpty()) {
            return "?";
        }
        
        String trimmedFqgn = fqgn.trim();
        
        // Find the first '<' and the last '>'
        int firstLtIndex = trimmedFqgn.indexOf('<');
        int lastGtIndex = trimmedFqgn.lastIndexOf('>');
        
        // If there is no valid generic part, return directly
        if (firstLtIndex == -1 || lastGtIndex == -1 || firstLtIndex >= lastGtIndex) {
            return trimmedFqgn;
        }
        
        // The generic part runs from the first '<' to the last '>'. Deeper levels are handled by
        // recursing on each top-level parameter.
        String prefix = trimmedFqgn.substring(0, firstLtIndex);
        String genericParams = trimmedFqgn.substring(firstLtIndex + 1, lastGtIndex);
        
        // Recursively process generic parameters
        StringBuilder newGenericParams = new StringBuilder();
        
        // Find the parameters of the first layer (note the nested situation)
        int depth = 0;
        int start = 0;
        // Depth counting stops commas inside nested generics from splitting. In
        // "Map<String,List<>>" only the first comma splits, and "List<>" recurses to "List<?>".
        for (int i = 0; i < genericParams.length(); i++) {
            char ch = genericParams.charAt(i);
            if (ch == '<') {
                depth++;
            } else if (ch == '>') {
                depth--;
            } else if (ch == ',' && depth == 0) {
                // Found a first layer parameter
                String param = genericParams.substring(start, i).trim();
                newGenericParams.append(normalizeEmptyGenericParameters(param));
                newGenericParams.append(",");
                start = i + 1;
            }
        }
        
        // Process the last parameter
        String lastParam = genericParams.substring(start).trim();
        newGenericParams.append(normalizeEmptyGenericParameters(lastParam));
        
        // Parameters are rejoined with bare commas, so "Map<String, Integer>" becomes
        // "Map<String,Integer>". What follows the last '>', such as array brackets, is kept.
        return prefix + "<" + newGenericParams + ">" + trimmedFqgn.substring(lastGtIndex + 1);
    }

    /**
     * Simplify generic wildcard
     * 
     * <p>1. Simplify wildcard (? extends A) to its upper bound
     * <p>Example:
     * - List<? extends String> → List<String>
     * - List<? extends Number> → List<Number>
     * - Map<String, ? extends Object> → Map<String, Object>
     * - List<? extends List<Object>> → List<List<Object>>
     * - List<? extends List<? extends String>> → List<List<String>>
     * <p>2. Simplify wildcard (? super A) to ?
     * <p>Example:
     * - List<? super String> → List<?>
     * - List<? super Number> → List<?>
     * - Map<String, ? super Object> → Map<String, ?>
     * - List<? super List<Object>> → List<?>
     * - List<? super List<?extends Object>> → List<?>
     * 
     * @param fqgn uses fully qualified Java generic names (FQGN)
     * @return the type after processing
     */
    public static String simplifyWildCard(String fqgn) {
        if (fqgn == null || !fqgn.contains("?")) {
            return fqgn;
        }
        
        StringBuilder sb = new StringBuilder(fqgn);
        
        // At most ten wildcards are rewritten per call. Any beyond that stay in the result.
        int maxIterations = 10; // Prevent infinite loop
        int iterations = 0;
        
        while (iterations++ < maxIterations) {
            String current = sb.toString();
            
            // Find the next wildcard pattern
            int startExtends = current.indexOf("? extends ");
            int startSuper = current.indexOf("? super ");
            
            int startIndex = -1;
            boolean isExtends = false;
            
            if (startExtends != -1 && (startSuper == -1 || startExtends < startSuper)) {
                startIndex = startExtends;
                isExtends = true;
            } else if (startSuper != -1) {
                // The whole super bound, nested generics included, is replaced in one pass:
                // "List<? super List<? extends Object>>" becomes "List<?>".
                startIndex = startSuper;
                isExtends = false;
            } else {
                // No more wildcards found, exit the loop
                break;
            }
            
            // Find the starting position of a type, skipping extra spaces
            int typeStart = current.indexOf(" ", startIndex + 2) + 1;
            while (Character.isWhitespace(current.charAt(typeStart))) {
                typeStart++;
            }
            
            // Find the end position of the type, considering nested generics
            int depth = 0;
            int typeEnd = typeStart;
            for (int i = typeStart; i < current.length(); i++) {
                char ch = current.charAt(i);
                if (ch == '<') {
                    depth++;
                } else if (ch == '>') {
                    depth--;
                } else if ((ch == ',' || ch == ' ') && depth == 0) {
                    // At the first layer, a comma or space indicates the end
                    break;
                }
                typeEnd = i + 1; // Move the end position past the current character
                // Depth below zero marks the '>' that closes the enclosing generic, which stays
                // outside the bound.
                if (depth < 0) {
                    // If depth < 0, move the end position back to the current character
                    typeEnd = i;
                    break;
                }
            }
            
            // Remove extra spaces at the end
            while (typeEnd > typeStart && Character.isWhitespace(current.charAt(typeEnd - 1))) {
                typeEnd--;
            }

            // Replace "? extends A" or "? super A" with simplified type
            if (isExtends) {
                // Handle wildcard (? extends A) → A
                String simplifiedType = current.substring(typeStart, typeEnd);
                // Indexes taken from current still fit sb, because sb equals current at the start
                // of each pass.
                sb.replace(startIndex, typeEnd, simplifiedType);
            } else {
                // Handle wildcard (? super A) → ?
                sb.replace(startIndex, typeEnd, "?");
            }
            
            // Check if any changes were made in this iteration
            if (sb.toString().equals(current)) {
                // No changes made, exit loop
                break;
            }
        }
        return sb.toString();
    }
}
