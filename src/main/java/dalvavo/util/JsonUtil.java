package dalvavo.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that turn model output into JSON. validateToolCalls always returns text
 * serialized by Gson or the empty tool_calls constant. validateEntryMethods returns the repaired
 * text when a repair succeeds, and otherwise the cleaned text, which may still be invalid.
 */
public class JsonUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(JsonUtil.class);
    private static final Gson COMPACT_GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static final String TOOL_CALLS_KEY = "tool_calls";
    private static final String TOOL_CALLS_QUOTED = "\"tool_calls\"";
    private static final String TOOL_KEY = "tool";
    private static final String TOOL_QUOTED = "\"tool\"";
    private static final String ARGUMENTS_KEY = "arguments";
    private static final String ARGUMENTS_QUOTED = "\"arguments\"";
    private static final String ALIAS_KEY = "alias";
    private static final String ALIAS_QUOTED = "\"alias\"";

    private static final String ENTRIES_KEY = "entries";
    private static final String ENTRIES_QUOTED = "\"entries\"";
    private static final String PARAMETERS_KEY = "parameters";
    private static final String PARAMETERS_QUOTED = "\"parameters\"";
    private static final String ID_KEY = "id";
    private static final String ID_QUOTED = "\"id\"";
    private static final String NAME_QUOTED = "\"name\"";
    private static final String TYPE_EXPRESSION_QUOTED = "\"typeExpression\"";

    private static final String EMPTY_TOOL_CALLS_JSON = "{\"tool_calls\": []}";
    private static final String EMPTY_ENTRIES_JSON = "{\"entries\": []}";

    private static final Pattern CODE_BLOCK_PATTERN = Pattern.compile("^```(?:json)?\\s*", Pattern.MULTILINE);
    private static final Pattern TRAILING_CODE_BLOCK_PATTERN = Pattern.compile("```\\s*$", Pattern.MULTILINE);

    private static final boolean DEBUG = false;

    private JsonUtil() {
        // Prevent instantiation
    }

    /**
     * Validates and repairs the JSON output for entry methods
     * 
     * @param rawOutput The LLM output string containing broken or malformed JSON
     * @return A new string with valid JSON containing fixed entries array
     */
    public static String validateEntryMethods(String rawOutput) {
        if (rawOutput == null || rawOutput.trim().isEmpty()) {
            return EMPTY_ENTRIES_JSON;
        }

        String cleanedOutput = cleanLlmJsonOutput(rawOutput.trim());
        // Write cleaned output (after initial cleaning) to temp file
        Path cleanedFilePath = writeContentToTempFile(cleanedOutput);

        // cleanLlmJsonOutput wraps invalid content that lacks "tool_calls" inside a tool_calls
        // array. An entries payload can therefore arrive here wrapped, and the strategies below
        // pull the entries array back out of it.
        String repairedResult = repairEntriesJsonFormat(cleanedOutput);
        // Counts as repaired only when the text changed and the new text parses. Text that changed
        // but still fails to parse is logged as not repaired.
        boolean wasRepaired = !cleanedOutput.equals(repairedResult) && isValidJson(repairedResult);

        if (wasRepaired && cleanedFilePath != null) {
            String baseFileName = cleanedFilePath.getFileName().toString();
            String fixedFileName = baseFileName.replace(".json", "_fixed.json");

            // Write fixed output to similarly named file in temp dir
            writeContentToTempFileWithName(repairedResult, fixedFileName);

            LOGGER.info("Entries JSON was repaired.");
        } else if (wasRepaired) {
            // fallback - no original filename to base on, append _fixed
            writeContentToTempFile(repairedResult, "_fixed");
            LOGGER.info("Entries JSON was repaired.");
        } else {
            LOGGER.debug("Entries JSON was valid or could not be repaired.");
        }

        return repairedResult;
    }

    private static String repairEntriesJsonFormat(String content) {
        if (content == null || content.trim().isEmpty()) {
            return content;
        }

        String processed = content.trim();
        LOGGER.debug("Original content for entries repair: {}", processed);

        // If already valid JSON, return as is
        if (isValidJson(processed)) {
            LOGGER.debug("Content is already valid JSON");
            return processed;
        }

        // Try repairing tool_calls with embedded entries first
        if (processed.contains(TOOL_CALLS_KEY) && processed.contains(ENTRIES_KEY)) {
            String repaired = repairToolCallsWithEntriesFormat(processed);
            if (isValidJson(repaired)) {
                LOGGER.info("Successfully repaired tool_calls with entries format");
                return repaired;
            }
        }

        // Try repairing tool_calls with arguments-embedded entries
        if (processed.contains(TOOL_CALLS_KEY) && processed.contains(ARGUMENTS_KEY)) {
            String repaired = repairToolCallsWithArgumentsFormat(processed);
            if (isValidJson(repaired)) {
                LOGGER.info("Successfully repaired tool_calls with arguments format");
                return repaired;
            }
        }

        // Try repairing invalid primitive tool_calls format
        if (processed.contains(TOOL_CALLS_KEY) && processed.contains(ENTRIES_KEY)) {
            String repaired = repairInvalidPrimitiveToolCallsFormat(processed);
            if (isValidJson(repaired)) {
                LOGGER.info("Successfully repaired invalid primitive tool_calls format");
                return repaired;
            }
        }

        // Try wrapping array content
        if (processed.startsWith("[") && processed.endsWith("]")) {
            String wrapped = "{\"entries\":" + processed + "}";
            if (isValidJson(wrapped)) {
                LOGGER.warn("Wrapped array into valid JSON object");
                return wrapped;
            }
        }

        // If all repair attempts failed, return original content
        LOGGER.error("All repair attempts failed, returning original content");
        // On failure the argument is returned unchanged, not the trimmed copy.
        return content;
    }

    /**
     * Repairs tool_calls with entries embedded
     */
    private static String repairToolCallsWithEntriesFormat(String content) {
        try {
            // Extract the tool_calls array
            int toolCallsStart = content.indexOf(TOOL_CALLS_KEY);
            int arrayStart = content.indexOf('[', toolCallsStart);
            int firstObjectStart = content.indexOf('{', arrayStart);

            if (firstObjectStart < 0)
                return content;

            int objectEnd = findMatchingCurlyBracket(content, firstObjectStart);
            if (objectEnd < 0)
                return content;

            // Only the first object in the tool_calls array is inspected.
            String toolCallContent = content.substring(firstObjectStart, objectEnd + 1);
            int entriesIndex = toolCallContent.indexOf(ENTRIES_KEY);
            if (entriesIndex < 0)
                return content;

            int entriesArrayStart = toolCallContent.indexOf('[', entriesIndex);
            int entriesArrayEnd = findMatchingBracket(toolCallContent, entriesArrayStart);
            // A -1 from indexOf, when no bracket follows the key, is rejected here.
            // findMatchingBracket then scanned from index 0, and its result is discarded.
            if (entriesArrayStart <= 0 || entriesArrayEnd <= entriesArrayStart) {
                return content;
            }

            String entriesArray = toolCallContent.substring(entriesArrayStart, entriesArrayEnd + 1);
            return String.format("{%s:%s}", ENTRIES_QUOTED, entriesArray);

        } catch (Exception e) {
            LOGGER.error("Failed to repair tool_calls with entries format", e);
            return content;
        }
    }

    /**
     * Repairs tool_calls with arguments-embedded entries
     */
    private static String repairToolCallsWithArgumentsFormat(String content) {
        try {
            // This fixes cases like:
            // {"tool_calls": [{"tool": "get_entry_methods", "arguments": {"entries": [
            // ["entry1", "method1", "description1"], ...]}}]}
            int argumentsIndex = content.indexOf(ARGUMENTS_KEY);
            int argumentsStart = content.indexOf('{', argumentsIndex);
            int argumentsEnd = findMatchingCurlyBracket(content, argumentsStart);

            if (argumentsStart < 0 || argumentsEnd < 0) {
                return content;
            }

            String argumentsContent = content.substring(argumentsStart, argumentsEnd + 1);
            int entriesIndex = argumentsContent.indexOf(ENTRIES_KEY);
            if (entriesIndex < 0)
                return content;

            int entriesArrayStart = argumentsContent.indexOf('[', entriesIndex);
            int entriesArrayEnd = findMatchingBracket(argumentsContent, entriesArrayStart);

            if (entriesArrayStart <= 0 || entriesArrayEnd <= entriesArrayStart) {
                return content;
            }

            String entriesArray = argumentsContent.substring(entriesArrayStart, entriesArrayEnd + 1);
            return String.format("{%s:%s}", ENTRIES_QUOTED, entriesArray);

        } catch (Exception e) {
            LOGGER.error("Failed to repair tool_calls with arguments format", e);
            return content;
        }
    }

    /**
     * Repairs invalid primitive tool_calls format
     */
    private static String repairInvalidPrimitiveToolCallsFormat(String content) {
        try {
            // This fixes cases like:
            // {"tool_calls": invalid, "entries": [invalid entries]}
            int entriesIndex = content.indexOf(ENTRIES_KEY);
            if (entriesIndex < 0)
                return content;

            int arrayStart = content.indexOf('[', entriesIndex);
            if (arrayStart < 0)
                return content;

            int arrayEnd = findMatchingBracket(content, arrayStart);
            if (arrayEnd < 0)
                return content;

            String entriesArray = content.substring(arrayStart, arrayEnd + 1);
            return String.format("{%s:%s}", ENTRIES_QUOTED, entriesArray);

        } catch (Exception e) {
            LOGGER.error("Failed to repair invalid primitive tool_calls format", e);
            return content;
        }
    }

    /**
     * Writes content to a temporary file with a specific filename and returns the
     * file path
     * Note: All temporary file operations are disabled.
     * 
     * @param content  The content to write
     * @param fileName The filename to use
     * @return null (temporary file operations are disabled)
     */
    private static Path writeContentToTempFileWithName(String content, String fileName) {
        // Temporary file operations are disabled
        return null;
    }

    /**
     * Writes the given content to a temporary .json file with a suffix indicating
     * whether it was originally valid or fixed.
     * Note: All temporary file operations are disabled.
     * 
     * @param content The content to write
     * @param suffix  A string to append to distinguish source (e.g., "_original",
     *                "_fixed")
     * @return null (temporary file operations are disabled)
     */
    private static Path writeContentToTempFile(String content, String suffix) {
        // Temporary file operations are disabled
        return null;
    }

    /**
     * Overload with no suffix
     * Note: All temporary file operations are disabled.
     * 
     * @param content The content to write
     * @return null (temporary file operations are disabled)
     */
    private static Path writeContentToTempFile(String content) {
        return writeContentToTempFile(content, null);
    }

    /**
     * Cleans LLM JSON output: removes code block markers, fixes parameters
     * arrays, fixes JSON structure and validates the final result.
     */
    private static String cleanLlmJsonOutput(String content) {
        if (content == null || content.isBlank()) {
            return content;
        }

        String cleanedContent = content.strip();

        // 1. Remove code block markers
        cleanedContent = removeCodeBlockMarkers(cleanedContent);

        // 2. Fix parameters array issues (before other structural changes)
        cleanedContent = fixParametersArrayIssues(cleanedContent);

        // 3. Fix JSON structure issues
        cleanedContent = fixJsonStructure(cleanedContent);

        // 4. Validate and finalize JSON
        cleanedContent = validateAndFinalizeJson(cleanedContent);

        return cleanedContent;
    }

    /**
     * Fix parameters array issues specifically - both empty and filled arrays
     */
    private static String fixParametersArrayIssues(String content) {
        if (!content.contains(PARAMETERS_QUOTED)) {
            return content;
        }

        StringBuilder result = new StringBuilder(content);

        // Case 1: Empty parameters array without closing bracket
        Pattern pattern = Pattern.compile("(\"parameters\"\\s*:\\s*\\[)(\\s*)(\"alias\"\\s*:)", Pattern.DOTALL);
        // A new matcher is created after every edit because the builder's content and length have
        // changed under the old one. The loop ends because each fixed spot gains a "]," between
        // the [ and "alias", so the same spot cannot match again.
        for (Matcher matcher = pattern.matcher(result); matcher.find(); matcher = pattern.matcher(result)) {
            int bracketEnd = matcher.end(1);
            int aliasStart = matcher.start(3);
            result.replace(bracketEnd, aliasStart, "],");
            LOGGER.info("Fixed empty parameters array by replacing with ],");
        }

        // Case 2: Filled parameters array without closing bracket
        pattern = Pattern.compile(
                "(\"parameters\"\\s*:\\s*\\[\\s*(?:\\{\\s*\"name\"\\s*:\\s*\"[^\"]*\"\\s*,\\s*\"typeExpression\"\\s*:\\s*\"[^\"]*\"\\s*\\}\\s*,?\\s*)*)(\\s*\"alias\"\\s*:)",
                Pattern.DOTALL);
        for (Matcher matcher = pattern.matcher(result); matcher.find(); matcher = pattern.matcher(result)) {
            String arrayContent = matcher.group(1);
            String trimmedContent = arrayContent.trim();
            boolean endsWithComma = trimmedContent.endsWith(",");
            int insertPos = matcher.start(2);

            // If the array content ends with a comma, we need to remove it and add ], at the insert position
            if (endsWithComma) {
                int commaPos = result.lastIndexOf(",", insertPos - 1);
                if (commaPos > matcher.start(1)) {
                    result.delete(commaPos, commaPos + 1);
                    insertPos = commaPos;
                }
            }

            result.insert(insertPos, "],");
            LOGGER.info("Fixed filled parameters array by inserting ], before alias");
        }

        return result.toString();
    }

    /**
     * Remove code block markers from the beginning and end of the content
     */
    private static String removeCodeBlockMarkers(String content) {
        // Remove opening ```json or ```
        String result = CODE_BLOCK_PATTERN.matcher(content).replaceFirst("");
        // Remove closing ```
        result = TRAILING_CODE_BLOCK_PATTERN.matcher(result).replaceAll("");
        return result.trim();
    }

    /**
     * Fix JSON structure issues following the repair workflow
     */
    private static String fixJsonStructure(String content) {
        if (content == null || content.isBlank()) {
            return EMPTY_TOOL_CALLS_JSON;
        }

        String result = content.trim();

        // Early return if already perfect
        if (isValidJson(result)) {
            return result;
        }

        // 1. Ensure starts with {
        if (!result.startsWith("{")) {
            // Leading prose is dropped up to the first brace, and trailing prose after the last
            // brace. For example, Here: {"a":1} done becomes {"a":1}. Text with no brace at all is
            // wrapped in braces instead.
            int braceIndex = result.indexOf('{');
            result = braceIndex != -1 ? result.substring(braceIndex) : "{" + result;
        }

        // 2. Ensure ends with }
        if (!result.endsWith("}")) {
            int lastBraceIndex = result.lastIndexOf('}');
            result = lastBraceIndex != -1 ? result.substring(0, lastBraceIndex + 1) : result + "}";
        }

        // 3. Fix bracket imbalance
        return fixBracketImbalance(result);
    }

    /**
     * Fix bracket and brace imbalances
     */
    private static String fixBracketImbalance(String json) {
        StringBuilder result = new StringBuilder(json);

        // Close what is still open, innermost first, so the added closers nest
        closeOpenStructures(result);

        // Fix braces imbalance
        long openBraces = countChar(result, '{');
        long closeBraces = countChar(result, '}');
        fixCharImbalance(result, '{', '}', openBraces, closeBraces);

        // Fix brackets imbalance
        long openBrackets = countChar(result, '[');
        long closeBrackets = countChar(result, ']');
        fixCharImbalance(result, '[', ']', openBrackets, closeBrackets);

        // Fix incomplete parameters arrays that don't have closing brackets
        result = new StringBuilder(fixIncompleteParametersArray(result.toString()));

        return removeCommonProblematicPatterns(result.toString());
    }

    /**
     * Appends a closer for each brace and bracket left open outside strings, in the reverse order
     * of opening. A closer that does not match the innermost open one is left to the count-based
     * fix.
     */
    private static void closeOpenStructures(StringBuilder builder) {
        Deque<Character> closers = new ArrayDeque<>();
        boolean inString = false;
        boolean escaped = false;
        for (int i = 0; i < builder.length(); i++) {
            char c = builder.charAt(i);
            if (escaped) {
                escaped = false;
            } else if (c == '\\') {
                escaped = inString;
            } else if (c == '"') {
                inString = !inString;
            } else if (!inString && (c == '{' || c == '[')) {
                closers.push(c == '{' ? '}' : ']');
            } else if (!inString && !closers.isEmpty() && closers.peek() == c) {
                closers.pop();
            }
        }
        while (!closers.isEmpty()) {
            builder.append(closers.pop());
        }
    }

    /**
     * Fix incomplete parameters arrays that don't have closing brackets
     */
    private static String fixIncompleteParametersArray(String json) {
        if (!json.contains(PARAMETERS_KEY)) {
            return json;
        }

        StringBuilder result = new StringBuilder(json);

        // Pattern to find parameters array that might be incomplete
        Pattern incompleteParamsPattern = Pattern.compile("\"parameters\"\\s*:\\s*\\[", Pattern.DOTALL);
        Matcher matcher = incompleteParamsPattern.matcher(result);

        while (matcher.find()) {
            int arrayStart = matcher.start();
            int bracketStart = result.indexOf("[", arrayStart);

            if (bracketStart == -1)
                continue;

            // Look for the next alias or closing pattern after the array start
            int nextCharPos = bracketStart + 1;

            // Skip whitespace
            while (nextCharPos < result.length() && Character.isWhitespace(result.charAt(nextCharPos))) {
                nextCharPos++;
            }

            // An array already closed right after [ is empty and complete
            if (nextCharPos < result.length() && result.charAt(nextCharPos) == ']') {
                continue;
            }

            // If immediately after [ we find a comma or }, the array is empty
            if (nextCharPos < result.length() &&
                    (result.charAt(nextCharPos) == ',' || result.charAt(nextCharPos) == '}'
                            || result.charAt(nextCharPos) == '\n')) {
                result.insert(nextCharPos, "]");
                continue;
            }

            // If we find an alias immediately, close the empty array
            if (nextCharPos < result.length() && result.charAt(nextCharPos) == '"') {
                // Ten characters are enough to hold the seven-character "alias" including its
                // quotes.
                String afterBracket = result.substring(nextCharPos, Math.min(nextCharPos + 10, result.length()));
                if (afterBracket.startsWith(ALIAS_QUOTED)) {
                    result.insert(nextCharPos, "]");
                    continue;
                }
            }

            // Look for the alias that should come after parameters
            int aliasPos = result.indexOf(ALIAS_QUOTED, bracketStart);
            if (aliasPos > bracketStart) {
                // Check if there's already a closing bracket before alias
                int closingBracketBeforeAlias = result.lastIndexOf("]", aliasPos);
                if (closingBracketBeforeAlias < bracketStart) {
                    // No closing bracket found, insert one before alias
                    result.insert(aliasPos, "]");
                    continue;
                }
            }

            // If no alias found, scan forward for the end of the parameters array
            int currentPos = bracketStart + 1;
            int braceCount = 0;
            int bracketCount = 1; // We're starting after the opening bracket
            boolean inString = false;
            boolean escaped = false;

            while (currentPos < result.length()) {
                char c = result.charAt(currentPos);

                if (escaped) {
                    escaped = false;
                } else if (c == '\\') {
                    escaped = true;
                } else if (c == '"') {
                    inString = !inString;
                } else if (!inString) {
                    if (c == '{') {
                        braceCount++;
                    } else if (c == '}') {
                        braceCount--;
                        if (braceCount == 0) {
                            // End of an object inside the array
                            // Check if this closing brace is followed by a comma or appears to end the tool
                            // call
                            int nextCharPosAfterBrace = currentPos + 1;
                            while (nextCharPosAfterBrace < result.length() &&
                                    Character.isWhitespace(result.charAt(nextCharPosAfterBrace))) {
                                nextCharPosAfterBrace++;
                            }

                            if (nextCharPosAfterBrace < result.length()) {
                                char nextChar = result.charAt(nextCharPosAfterBrace);
                                if (nextChar == ',') {
                                    // This closing brace is followed by a comma, so the parameters array is not
                                    // closed
                                    currentPos = nextCharPosAfterBrace;
                                } else if (nextChar == ']') {
                                    // This closing brace is followed by a closing bracket, so everything is closed
                                    break;
                                } else {
                                    // This might be the end of the tool call, insert bracket after closing brace
                                    String remaining = result.substring(nextCharPosAfterBrace,
                                            Math.min(nextCharPosAfterBrace + 50, result.length()));
                                    if (remaining.contains(ALIAS_QUOTED) || remaining.contains(TOOL_QUOTED) ||
                                            remaining.startsWith("}") ||
                                            (remaining.startsWith("\"") && !remaining.startsWith("\","))) {
                                        result.insert(currentPos + 1, "]");
                                        break;
                                    }
                                }
                            }
                        }
                    } else if (c == '[') {
                        bracketCount++;
                    } else if (c == ']') {
                        bracketCount--;
                        if (bracketCount == 0) {
                            // End of the parameters array
                            break;
                        }
                    }
                }

                currentPos++;

                // Limit how far the scan goes
                if (currentPos - bracketStart > 2000) {
                    break;
                }
            }

            // If the scan stopped at or near the end of the content, insert a closing bracket at a reasonable position
            if (currentPos >= result.length() - 1) {
                int aliasPosFinal = result.indexOf(ALIAS_QUOTED, bracketStart);
                int closingBrace = result.indexOf("}", bracketStart);

                if (aliasPosFinal > bracketStart) {
                    result.insert(aliasPosFinal, "]");
                } else if (closingBrace > bracketStart) {
                    result.insert(closingBrace, "]");
                } else {
                    result.append("]");
                }
            }
        }

        return result.toString();
    }

    /**
     * Count occurrences of a character in a string
     */
    private static long countChar(CharSequence sequence, char target) {
        return sequence.chars().filter(ch -> ch == target).count();
    }

    /**
     * Fix character imbalance by removing or adding characters
     */
    private static void fixCharImbalance(StringBuilder builder, char openChar, char closeChar, long openCount,
            long closeCount) {
        if (closeCount > openCount) {
            // Remove excess closing characters
            removeExtraChars(builder, closeChar, (int) (closeCount - openCount));
        } else if (openCount > closeCount) {
            // Add missing closing characters
            addMissingChars(builder, closeChar, (int) (openCount - closeCount));
        }
    }

    /**
     * Remove the last occurrences of a character, searching from the end of the string
     */
    private static void removeExtraChars(StringBuilder builder, char target, int count) {
        // Surplus closers are removed starting from the end of the text, so the last ones in the
        // document go first.
        for (int i = builder.length() - 1; i >= 0 && count > 0; i--) {
            if (builder.charAt(i) == target) {
                builder.deleteCharAt(i);
                count--;
            }
        }
    }

    /**
     * Add missing characters to the end of the string
     */
    private static void addMissingChars(StringBuilder builder, char target, int count) {
        for (int i = 0; i < count; i++) {
            // Missing closers are all appended at the very end. Braces are added before brackets
            // because fixBracketImbalance handles braces first.
            builder.append(target);
        }
    }

    /**
     * Remove common problematic patterns
     */
    private static String removeCommonProblematicPatterns(String content) {
        String result = content;

        // Remove trailing artifacts
        if (result.endsWith("]}]}")) {
            result = result.substring(0, result.length() - 2);
        } else if (result.endsWith("]} }")) {
            result = result.substring(0, result.length() - 2);
        } else if (result.endsWith("}}") && !result.endsWith("{}}") && isValidJson(result.substring(0, result.length() - 1))) {
            // Only remove one } if it is an artifact: the text is valid without it
            result = result.substring(0, result.length() - 1);
        }

        return result;
    }

    /**
     * Validate and finalize the JSON, wrapping in tool_calls if needed
     */
    private static String validateAndFinalizeJson(String content) {
        // If already valid, return as-is
        if (isValidJson(content)) {
            return content;
        }

        // Ensure we have proper tool_calls structure
        String result = content.trim();

        if (!result.startsWith("{")) {
            result = "{" + result;
        }
        if (!result.endsWith("}")) {
            result = result + "}";
        }

        // If it doesn't contain tool_calls, wrap the content
        if (!result.contains(TOOL_CALLS_KEY)) {
            result = wrapContentInToolCalls(result);
        }

        return result;
    }

    /**
     * Wrap content in tool_calls structure
     */
    private static String wrapContentInToolCalls(String content) {
        String trimmed = content.trim();

        // If it's already a JSON object (starts with { and ends with })
        if (trimmed.startsWith("{") && trimmed.endsWith("}") && trimmed.length() > 2) {
            // Extract inner content without braces
            String innerContent = trimmed.substring(1, trimmed.length() - 1).trim();

            // If inner content starts with [ and ends with ], it's tool_calls array content
            if (innerContent.startsWith("[") && innerContent.endsWith("]")) {
                return String.format("{%s: %s}", TOOL_CALLS_QUOTED, innerContent);
            }

            // Otherwise, wrap the inner content in array format
            return String.format("{%s: [%s]}", TOOL_CALLS_QUOTED, innerContent);
        }

        // If it's not a JSON object at all, wrap it entirely
        return String.format("{%s: [%s]}", TOOL_CALLS_QUOTED, trimmed);
    }

    /**
     * Formats a JsonObject as compact JSON, adding a space after the colon of
     * empty tool_calls and parameters arrays.
     */
    private static String formatForSpace(JsonObject jsonObject) {
        String compact = COMPACT_GSON.toJson(jsonObject);

        // Gson's compact output has no space after the colon. Adding one here makes an empty
        // result byte-identical to EMPTY_TOOL_CALLS_JSON, whichever path produced it.
        return compact
                .replace("\"tool_calls\":[]", "\"tool_calls\": []")
                .replace("\"parameters\":[]", "\"parameters\": []");
    }

    /**
     * Ensures the JSON object has a proper tool_calls structure
     */
    private static String ensureToolCallsStructure(JsonObject jsonObject) {
        // An object without tool_calls but with a tool key is treated as a single call. Any other
        // such object, and a tool_calls value that is not an array, yields the empty result.
        if (!jsonObject.has(TOOL_CALLS_KEY)) {
            // Check if the entire object is actually a tool call
            if (jsonObject.has(TOOL_KEY)) {
                JsonObject result = new JsonObject();
                JsonArray toolCallsArray = new JsonArray();
                toolCallsArray.add(normalizeToolCall(jsonObject));
                result.add(TOOL_CALLS_KEY, toolCallsArray);
                return formatForSpace(result);
            }
            return EMPTY_TOOL_CALLS_JSON;
        }

        JsonElement toolCallsElement = jsonObject.get(TOOL_CALLS_KEY);
        if (!toolCallsElement.isJsonArray()) {
            return EMPTY_TOOL_CALLS_JSON;
        }

        // Process the tool_calls array
        JsonObject result = new JsonObject();
        JsonArray originalArray = toolCallsElement.getAsJsonArray();
        JsonArray normalizedArray = new JsonArray();

        for (JsonElement element : originalArray) {
            if (element.isJsonObject()) {
                JsonObject normalized = normalizeToolCall(element.getAsJsonObject());
                // Elements that are not objects, or whose normalized form fails isValidToolCall,
                // are dropped without notice.
                if (isValidToolCall(normalized)) {
                    normalizedArray.add(normalized);
                }
            }
        }

        result.add(TOOL_CALLS_KEY, normalizedArray);
        return formatForSpace(result);
    }

    /**
     * Extracts tool calls that already have the complete structure
     */
    private static List<JsonObject> extractCompleteToolCalls(String json) {
        List<JsonObject> toolCalls = new ArrayList<>();

        // Use a more flexible pattern to find tool calls
        Pattern toolPattern = Pattern.compile("\\{\\s*\"tool\"\\s*:\\s*\"([^\"]+)\"");
        Matcher matcher = toolPattern.matcher(json);

        int lastIndex = 0;
        while (matcher.find(lastIndex)) {
            int startIndex = matcher.start();
            int endIndex = findMatchingCurlyBracket(json, startIndex);

            if (endIndex == -1) {
                // Skip incomplete tool calls - will be handled by extractAndRepairIncompleteToolCalls
                lastIndex = matcher.end();
                continue;
            }

            String toolCallStr = json.substring(startIndex, endIndex + 1);
            JsonObject toolCall = parseToolCall(toolCallStr);

            if (toolCall != null && isValidToolCall(toolCall)) {
                // Complete and valid tool call
                toolCalls.add(toolCall);
                // After a successful parse the search resumes past the whole object, so "tool"
                // keys nested inside it are not matched again.
                lastIndex = endIndex + 1;
            } else {
                // Skip past this match
                lastIndex = matcher.end();
            }
        }

        return toolCalls;
    }

    /**
     * Extracts and repairs incomplete tool calls that have tool and arguments but
     * no closing brace
     */
    private static List<JsonObject> extractAndRepairIncompleteToolCalls(String json) {
        List<JsonObject> toolCalls = new ArrayList<>();

        // Look for patterns where we have a complete "tool" and "arguments" object,
        // but the tool call object is not properly closed
        Pattern incompletePattern = Pattern.compile("\"tool\"\\s*:\\s*\"([^\"]+)\"\\s*,\\s*\"arguments\"\\s*:\\s*\\{");
        Matcher matcher = incompletePattern.matcher(json);

        int lastIndex = 0;
        while (matcher.find(lastIndex)) {
            int startIndex = findToolCallStart(json, matcher.start());
            if (startIndex == -1) {
                lastIndex = matcher.end();
                continue;
            }

            // Find the end of the arguments object, whose brace ends the match
            int argsStart = json.indexOf('{', matcher.end() - 1);
            if (argsStart == -1) {
                lastIndex = matcher.end();
                continue;
            }

            int argsEnd = findMatchingCurlyBracket(json, argsStart);
            if (argsEnd == -1) {
                lastIndex = matcher.end();
                continue;
            }

            // Check if we have a complete tool call that just needs closing brace
            String toolCallStr = json.substring(startIndex, argsEnd + 1);

            // Try to parse and see if it's valid
            JsonObject toolCall = parseToolCall(toolCallStr);
            if (toolCall != null && isValidToolCall(toolCall)) {
                toolCalls.add(toolCall);
                lastIndex = argsEnd + 1;
            } else {
                lastIndex = matcher.end();
            }
        }

        return toolCalls;
    }

    /**
     * Extracts broken tool calls with enhanced argument parsing
     */
    private static List<JsonObject> extractBrokenToolCalls(String json) {
        List<JsonObject> toolCalls = new ArrayList<>();

        // Look for tool call patterns, even broken ones
        Pattern toolNamePattern = Pattern.compile("\"tool\"\\s*:\\s*\"([^\"]+)\"");
        Matcher matcher = toolNamePattern.matcher(json);

        int lastIndex = 0;
        while (matcher.find(lastIndex)) {
            int toolStart = matcher.start();
            String toolName = matcher.group(1);

            // Check if this is part of a complete tool call
            if (isPartOfCompleteToolCall(json, toolStart)) {
                lastIndex = matcher.end();
                continue;
            }

            // Build a tool call with the found tool
            JsonObject toolCall = buildToolCall(json, toolStart, toolName);
            if (toolCall != null && isValidToolCall(toolCall)) {
                toolCalls.add(toolCall);
                lastIndex = findToolCallEnd(json, toolStart);
            } else {
                lastIndex = matcher.end();
            }
        }

        return toolCalls;
    }

    /**
     * Builds a tool call with enhanced argument extraction
     */
    private static JsonObject buildToolCall(String json, int startIndex, String toolName) {
        JsonObject toolCall = new JsonObject();
        toolCall.addProperty(TOOL_KEY, toolName);

        // The id added by addSequenceNumbersToToolCalls sits inside the arguments text, so a
        // rebuilt call keeps its sequence number through the key-value extraction.
        JsonObject arguments = extractArguments(json, startIndex);
        toolCall.add(ARGUMENTS_KEY, arguments);

        return toolCall;
    }

    /**
     * Argument extraction that handles more edge cases
     */
    private static JsonObject extractArguments(String json, int startIndex) {
        JsonObject arguments = new JsonObject();

        // Find "arguments" position
        int argsStart = json.indexOf(ARGUMENTS_KEY, startIndex);
        if (argsStart == -1)
            return arguments;

        // Find the next opening brace
        int braceStart = json.indexOf('{', argsStart);
        if (braceStart == -1)
            return arguments;

        String argumentsContent = extractContentBetweenBraces(json, braceStart);
        if (argumentsContent != null) {
            parseArgumentsContent(argumentsContent, arguments);
        }

        return arguments;
    }

    /**
     * Extracts content between braces, handling unclosed braces
     */
    private static String extractContentBetweenBraces(String json, int braceStart) {
        int braceEnd = findMatchingCurlyBracket(json, braceStart);

        if (braceEnd != -1) {
            // Complete object
            return json.substring(braceStart + 1, braceEnd);
        } else {
            // Unclosed object - use heuristic to find the end
            return extractPartialContent(json, braceStart + 1);
        }
    }

    /**
     * Extracts partial content when braces are unclosed
     */
    private static String extractPartialContent(String json, int startIndex) {
        StringBuilder content = new StringBuilder();
        int depth = 0;
        boolean inString = false;

        for (int i = startIndex; i < json.length(); i++) {
            char c = json.charAt(i);

            if (c == '\\') {
                content.append(c);
                if (i + 1 < json.length()) {
                    content.append(json.charAt(i + 1));
                    i++;
                }
                continue;
            }

            if (inString) {
                content.append(c);
                if (c == '"') {
                    inString = false;
                }
                continue;
            }

            if (c == '"') {
                inString = true;
                content.append(c);
                continue;
            }

            if (c == '{') {
                depth++;
                content.append(c);
                continue;
            }

            if (c == '}') {
                if (depth == 0) {
                    // Found the end of the arguments object
                    break;
                }
                depth--;
                content.append(c);
                continue;
            }

            // Handle end of arguments object
            if (c == ',' && depth == 0) {
                // Comma at base level - might be end of arguments
                content.append(c);
                continue;
            }

            // At base level, stop at the end of the tool call or after 500 characters
            if (depth == 0 && (c == ']' || c == '[' || i - startIndex > 500)) {
                break;
            }

            content.append(c);
        }

        return content.toString();
    }

    /**
     * Parses arguments content using multiple strategies
     */
    private static void parseArgumentsContent(String content, JsonObject arguments) {
        // Strategy 1: Find simple key-value pairs
        extractKeyValuePairsBasic(content, arguments);

        // Strategy 2: Find advanced key-value pairs (strings, arrays, objects)
        extractKeyValuePairsAdvanced(content, arguments);

        // Strategy 3: Clean broken content
        cleanArguments(arguments);
    }

    /**
     * Extracts basic key-value pairs (strings, numbers, booleans)
     */
    private static void extractKeyValuePairsBasic(String content, JsonObject arguments) {
        // Values are matched lazily up to the next comma, brace or bracket, so this handles
        // numbers, booleans and plain words. The first occurrence of a key wins.
        Pattern basicPattern = Pattern.compile("\"([^\"]+)\"\\s*:\\s*([^,}\\]]+?)\\s*(?=,|\\}|\\]|$)");
        Matcher matcher = basicPattern.matcher(content);

        while (matcher.find()) {
            String key = matcher.group(1);
            String value = matcher.group(2).trim();

            JsonElement jsonValue = parseJsonValue(value);
            // Avoid duplicates
            if (!arguments.has(key)) {
                arguments.add(key, jsonValue);
            }
        }
    }

    /**
     * Extracts advanced key-value pairs with arrays and objects
     */
    private static void extractKeyValuePairsAdvanced(String content, JsonObject arguments) {
        // Pattern to capture keys with complex values
        Pattern advancedPattern = Pattern.compile("\"([^\"]+)\"\\s*:\\s*(\"[^\"]*\"|\\[[^\\]]*\\]|\\{[^}]*\\}|[^,}\\]]+)");
        Matcher matcher = advancedPattern.matcher(content);

        while (matcher.find()) {
            String key = matcher.group(1);
            String value = matcher.group(2).trim();

            if (arguments.has(key)) {
                continue; // Don't overwrite basic values
            }

            JsonElement jsonValue = parseJsonValue(value);
            arguments.add(key, jsonValue);
        }
    }

    /**
     * Parses a value into a JsonElement with enhanced error handling
     */
    private static JsonElement parseJsonValue(String value) {
        value = value.trim();

        if (value.isEmpty()) {
            return JsonNull.INSTANCE;
        }

        // String between quotes; a lone quote is no string
        if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
            String innerValue = value.substring(1, value.length() - 1);
            // Handle escaped quotes
            innerValue = innerValue.replace("\\\"", "\"");
            return new JsonPrimitive(innerValue);
        }

        // Array
        if (value.startsWith("[") && value.endsWith("]")) {
            try {
                return JsonParser.parseString(value);
            } catch (JsonSyntaxException e) {
                // If array is broken, try to clean it
                return new JsonPrimitive(cleanStringValue(value));
            }
        }

        // Object
        if (value.startsWith("{") && value.endsWith("}")) {
            try {
                return JsonParser.parseString(value);
            } catch (JsonSyntaxException e) {
                // If object is broken, try to clean it
                return new JsonPrimitive(cleanStringValue(value));
            }
        }

        // Numbers
        try {
            // A value containing a dot is read as a double; otherwise it is read as an int.
            // Integers outside the int range, or forms like 1e5, fail both and end up as strings.
            if (value.contains(".")) {
                return new JsonPrimitive(Double.parseDouble(value));
            }
            return new JsonPrimitive(Integer.parseInt(value));
        } catch (NumberFormatException e) {
            // Booleans
            if ("true".equals(value)) {
                return new JsonPrimitive(true);
            }
            if ("false".equals(value)) {
                return new JsonPrimitive(false);
            }

            // Default to string
            return new JsonPrimitive(cleanStringValue(value));
        }
    }

    /**
     * Cleans broken string values
     */
    private static String cleanStringValue(String value) {
        // Remove trailing commas and other artifacts
        value = value.replaceAll(",\\s*$", "");

        // Remove unbalanced brackets at the end
        value = value.replaceAll("[\\[\\]{}]\\.*$", "");
        value = value.replaceAll("^[\\[\\]{}]\\.*", "");

        // Remove extra quotes
        value = value.replaceAll("^\"+|\"+$", "");

        return value.trim();
    }

    /**
     * Cleans the arguments object of broken values
     */
    private static void cleanArguments(JsonObject arguments) {
        List<String> keysToRemove = new ArrayList<>();

        for (Map.Entry<String, JsonElement> entry : arguments.entrySet()) {
            JsonElement value = entry.getValue();

            if (value.isJsonPrimitive()) {
                String stringValue = value.getAsString();
                // Check if value looks like broken content
                if (stringValue.contains("\"]") ||
                        stringValue.contains("}\"") ||
                        stringValue.matches(".*[\\[\\]{}].*[\\[\\]{}].*")) {
                    keysToRemove.add(entry.getKey());
                }
            }
        }

        // Remove broken keys
        for (String key : keysToRemove) {
            arguments.remove(key);
        }
    }

    /**
     * Checks if the current position is part of a complete tool call JSON object
     *
     * @param json            The original JSON string
     * @param currentPosition The position to check
     * @return True if the position is part of a complete JSON object, false
     *         otherwise
     */
    private static boolean isPartOfCompleteToolCall(String json, int currentPosition) {
        int toolStart = findToolCallStart(json, currentPosition);
        if (toolStart == -1) {
            return false;
        }

        int endIndex = findMatchingCurlyBracket(json, toolStart);
        if (endIndex == -1) {
            return false; // Incomplete object
        }

        // Try to parse the object to see if it's valid
        String potentialToolCall = json.substring(toolStart, endIndex + 1);
        try {
            JsonObject toolCall = JsonParser.parseString(potentialToolCall).getAsJsonObject();
            return isValidToolCall(toolCall);
        } catch (JsonSyntaxException e) {
            return false; // Invalid JSON structure
        }
    }

    /**
     * Finds the end of a broken tool call
     */
    private static int findToolCallEnd(String json, int startIndex) {
        // Try to find the complete tool call first
        int endIndex = findMatchingCurlyBracket(json, startIndex);
        if (endIndex != -1) {
            return endIndex;
        }

        // If no complete end, search for patterns that mark the end
        int nextTool = json.indexOf("{\"tool\"", startIndex + 1);
        if (nextTool != -1) {
            return nextTool - 1;
        }

        int arrayEnd = json.indexOf(']', startIndex);
        if (arrayEnd != -1) {
            return arrayEnd;
        }

        // As a last resort, cap at 500 characters or the end of the string
        return Math.min(startIndex + 500, json.length() - 1);
    }

    /**
     * Parses a tool call, repairing it once if the first attempt fails
     */
    private static JsonObject parseToolCall(String toolCallStr) {
        try {
            return JsonParser.parseString(toolCallStr).getAsJsonObject();
        } catch (JsonSyntaxException e) {
            // Try various repair strategies
            String repaired = repairToolCallJson(toolCallStr);
            try {
                return JsonParser.parseString(repaired).getAsJsonObject();
            } catch (JsonSyntaxException e2) {
                return null;
            }
        }
    }

    /**
     * Repairs broken JSON with multiple strategies
     */
    private static String repairToolCallJson(String json) {
        if (json == null || json.trim().isEmpty()) {
            return "{}";
        }

        String repaired = json.trim();

        // Count unbalanced braces
        int openBraces = countOccurrences(repaired, '{');
        int closeBraces = countOccurrences(repaired, '}');

        // Add missing closing braces
        if (openBraces > closeBraces) {
            // Example: {"tool":"a","arguments":{"x":1} has two opening braces and one closing
            // brace, so one } is appended. Braces are counted without regard to strings.
            for (int i = 0; i < openBraces - closeBraces; i++) {
                repaired += "}";
            }
        }

        // Remove trailing commas before closing braces or brackets
        repaired = repaired.replaceAll(",(\n?\\s*[}\\])])", "$1");

        // Fix unclosed strings
        repaired = fixUnclosedStrings(repaired);

        // Ensure valid start
        if (!repaired.startsWith("{")) {
            repaired = "{" + repaired;
        }

        // Ensure valid end
        if (!repaired.endsWith("}")) {
            repaired = repaired + "}";
        }

        return repaired;
    }

    /**
     * Validates if a tool call has the required structure
     */
    private static boolean isValidToolCall(JsonObject toolCall) {
        // Must have a tool name
        if (!toolCall.has(TOOL_KEY) ||
                !toolCall.get(TOOL_KEY).isJsonPrimitive() ||
                !toolCall.get(TOOL_KEY).getAsJsonPrimitive().isString()) {
            return false;
        }

        String toolName = toolCall.get(TOOL_KEY).getAsString();
        if (toolName == null || toolName.trim().isEmpty()) {
            return false;
        }

        // Tool names should not be too long (indicates broken content)
        if (toolName.length() > 100) {
            return false;
        }

        // Arguments should be present (can be empty, but not missing)
        return toolCall.has(ARGUMENTS_KEY);
    }

    /**
     * Fixes unclosed strings
     */
    private static String fixUnclosedStrings(String json) {
        StringBuilder result = new StringBuilder();
        boolean inString = false;
        boolean escaped = false;

        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);

            if (escaped) {
                result.append(c);
                escaped = false;
                continue;
            }

            if (c == '\\') {
                result.append(c);
                escaped = true;
                continue;
            }

            if (c == '"') {
                result.append(c);
                inString = !inString;
                continue;
            }

            result.append(c);
        }

        // If a string was left open, close it
        if (inString) {
            result.append('"');
        }

        return result.toString();
    }

    /**
     * Counts the occurrences of a character in a string
     */
    private static int countOccurrences(String str, char ch) {
        int count = 0;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == ch) {
                count++;
            }
        }
        return count;
    }

    /**
     * Finds the matching closing curly bracket for a given opening curly bracket.
     * Handles nested objects and strings.
     * 
     * @param str        The string to search in
     * @param startIndex The index of the opening curly bracket
     * @return The index of the matching closing curly bracket, or -1 if not found
     */
    private static int findMatchingCurlyBracket(String str, int startIndex) {
        int count = 1;
        boolean inString = false;
        char stringQuote = '"';

        // A backslash skips the next character even outside strings. Counting starts at 1, which
        // assumes startIndex holds the opening brace; a -1 startIndex makes the scan start at
        // index 0.
        for (int i = startIndex + 1; i < str.length(); i++) {
            char c = str.charAt(i);

            // Handle escape characters in strings
            if (c == '\\') {
                i++; // Skip the next character as it's escaped
                continue;
            }

            // Handle string boundaries
            if (inString) {
                if (c == stringQuote) {
                    inString = false;
                }
            } else {
                if (c == stringQuote) {
                    inString = true;
                } else if (c == '{') {
                    count++;
                } else if (c == '}') {
                    count--;
                }
            }

            if (count == 0) {
                return i;
            }
        }

        return -1; // No matching closing curly bracket found
    }

    /**
     * Finds the starting position of the current incomplete tool call.
     * 
     * @param json            The original JSON string
     * @param currentPosition The current position being processed
     * @return The index of the opening curly bracket of the tool call, or -1 if not
     *         found
     */
    private static int findToolCallStart(String json, int currentPosition) {
        // Search backwards from the current position to find the nearest {
        for (int i = currentPosition; i >= 0; i--) {
            if (json.charAt(i) == '{') {
                return i;
            }
        }
        return -1;
    }

    /**
     * Finds a matching bracket by counting opening and closing brackets.
     * 
     * @param str        The string containing the brackets
     * @param startIndex The index of the opening bracket
     * @return The index of the matching closing bracket, or -1 if not found
     */
    private static int findMatchingBracket(String str, int startIndex) {
        int count = 1;
        // Unlike findMatchingCurlyBracket, this does not track strings. Brackets inside string
        // values change the depth.
        for (int i = startIndex + 1; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == '[') {
                count++;
            } else if (c == ']') {
                count--;
            }
            if (count == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Utility method to check if a string is valid JSON
     */
    static boolean isValidJson(String content) {
        try {
            // Gson's JsonParser.parseString parses leniently, so "valid" here also covers input
            // such as unquoted names or single-quoted strings. Trailing content after the first
            // value still fails.
            JsonParser.parseString(content);
            return true;
        } catch (JsonSyntaxException e) {
            return false;
        }
    }

    /**
     * Utility method to safely extract string values from JsonObject
     */
    static String getStringSafe(JsonObject obj, String key) {
        // Null is returned only for a missing key or a JSON null value.
        return hasKeySafe(obj, key) ? obj.get(key).getAsString() : null;
    }

    /**
     * Utility method to safely check if JsonObject has a key
     */
    static boolean hasKeySafe(JsonObject obj, String key) {
        return obj.has(key) && !obj.get(key).isJsonNull();
    }

    /**
     * Simple check to see if content looks like it might be JSON
     */
    static boolean looksLikeJson(String content) {
        if (content == null || content.isBlank()) {
            return false;
        }

        String trimmed = content.trim();
        // Only the outer delimiters are checked; the content is not parsed.
        return (trimmed.startsWith("{") && trimmed.endsWith("}")) ||
                (trimmed.startsWith("[") && trimmed.endsWith("]"));
    }

    /**
     * Adds sequence numbers to tool calls based on their order of appearance
     * in the JSON content. This helps in maintaining the order of tool calls.
     *
     * @param content The JSON content containing tool calls
     * @return Modified content with sequence numbers added to tool calls
     */
    private static String addSequenceNumbersToToolCalls(String content) {
        if (content == null || content.trim().isEmpty()) {
            return content;
        }

        StringBuffer result = new StringBuffer();
        // Pattern to find tool call objects and capture their position
        Pattern toolCallPattern = Pattern.compile("(\"tool\"\\s*:\\s*\"[^\"]+\"\\s*,\\s*\"arguments\"\\s*:\\s*\\{)");
        Matcher matcher = toolCallPattern.matcher(content);

        int sequenceNumber = 1;
        while (matcher.find()) {
            // The id goes directly after the opening brace of arguments, so it ends up inside
            // arguments, not beside tool. For example, "tool":"a","arguments":{"x":1} becomes
            // "tool":"a","arguments":{"id":1,"x":1}. Numbers start at 1 in order of appearance.
            // getSequenceNumber reads them from arguments, and they remain in the returned JSON.
            String sequenceField = String.format("\"id\":%d,", sequenceNumber++);
            matcher.appendReplacement(result, matcher.group(1) + sequenceField);
        }
        matcher.appendTail(result);

        return result.toString();
    }

    /**
     * Sorts the tool_calls array in a JsonObject based on sequence numbers
     *
     * @param jsonObject The JsonObject containing tool_calls
     * @return A new JsonObject with tool_calls sorted by sequence number
     */
    private static JsonObject sortToolCallsBySequenceNumber(JsonObject jsonObject) {
        // An object without tool_calls is returned as is, so the result may lack that key.
        if (!jsonObject.has(TOOL_CALLS_KEY)) {
            return jsonObject;
        }

        JsonElement toolCallsElement = jsonObject.get(TOOL_CALLS_KEY);
        if (!toolCallsElement.isJsonArray()) {
            return jsonObject;
        }

        JsonArray toolCallsArray = toolCallsElement.getAsJsonArray();
        List<JsonObject> toolCallList = new ArrayList<>();

        // Convert JsonArray to List for sorting
        for (JsonElement element : toolCallsArray) {
            // Elements that are not objects are dropped from the sorted array.
            if (element.isJsonObject()) {
                toolCallList.add(element.getAsJsonObject());
            }
        }

        // Sort based on sequence number
        toolCallList.sort((a, b) -> {
            int seqA = getSequenceNumber(a);
            int seqB = getSequenceNumber(b);
            return Integer.compare(seqA, seqB);
        });

        // Create a new JsonArray with sorted tool calls
        JsonArray sortedArray = new JsonArray();
        for (JsonObject toolCall : toolCallList) {
            sortedArray.add(toolCall);
        }

        // Create a new JsonObject with the sorted array
        JsonObject result = new JsonObject();
        result.add(TOOL_CALLS_KEY, sortedArray);
        return result;
    }

    /**
     * Extracts the sequence number from a tool call object
     *
     * @param toolCall The tool call object
     * @return The sequence number, or Integer.MAX_VALUE if none found
     */
    private static int getSequenceNumber(JsonObject toolCall) {
        // Only arguments.id counts as a sequence number. A missing id, a non-primitive id, or a
        // non-numeric string id maps to Integer.MAX_VALUE, so such calls sort after every numbered
        // call.
        if (toolCall.has(ARGUMENTS_KEY) && toolCall.get(ARGUMENTS_KEY).isJsonObject()) {
            JsonObject arguments = toolCall.getAsJsonObject(ARGUMENTS_KEY);
            if (arguments.has(ID_KEY) && arguments.get(ID_KEY).isJsonPrimitive()) {
                try {
                    return arguments.get(ID_KEY).getAsInt();
                } catch (NumberFormatException e) {
                    // If conversion fails, push to the end
                }
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Validates and repairs the JSON output for tool calls
     * 
     * @param rawOutput The LLM output string containing broken or malformed JSON
     * @return A new string with valid JSON containing fixed tool call
     */
    public static String validateToolCalls(String rawOutput) {
        if (rawOutput == null || rawOutput.trim().isEmpty()) {
            return EMPTY_TOOL_CALLS_JSON;
        }

        String cleanedOutput = cleanLlmJsonOutput(rawOutput.trim());

        // Write cleaned output (after initial cleaning) to temp file
        Path cleanedFilePath = writeContentToTempFile(cleanedOutput);

        // First try to parse as valid JSON
        if (isValidJson(cleanedOutput)) {
            // A valid object is passed through ensureToolCallsStructure. A valid array is used
            // directly as the tool_calls value. A valid document of any other kind, such as a bare
            // string under lenient parsing, falls through to the numbering path below.
            try {
                JsonElement parsedElement = JsonParser.parseString(cleanedOutput);
                if (parsedElement.isJsonObject()) {
                    JsonObject jsonObject = parsedElement.getAsJsonObject();
                    return ensureToolCallsStructure(jsonObject);
                } else if (parsedElement.isJsonArray()) {
                    JsonObject result = new JsonObject();
                    // The array is wrapped as is; its elements are neither normalized nor filtered
                    // here.
                    result.add(TOOL_CALLS_KEY, parsedElement.getAsJsonArray());
                    return formatForSpace(result);
                }
            } catch (JsonSyntaxException e) {
                // Continue with repair process if the above fails
            }
        }

        // If JSON is invalid, first add sequence numbers
        String withSequenceNumbers = addSequenceNumbersToToolCalls(cleanedOutput);

        String repairedResult;
        try {
            // Try to parse again with sequence numbers
            JsonElement parsedElement = JsonParser.parseString(withSequenceNumbers);

            if (parsedElement.isJsonObject()) {
                JsonObject jsonObject = parsedElement.getAsJsonObject();
                JsonObject sortedObject = sortToolCallsBySequenceNumber(jsonObject);
                repairedResult = formatForSpace(sortedObject);
            } else if (parsedElement.isJsonArray()) {
                JsonObject result = new JsonObject();
                JsonArray array = parsedElement.getAsJsonArray();
                JsonArray sortedArray = sortToolCallArrayBySequenceNumber(array);
                result.add(TOOL_CALLS_KEY, sortedArray);
                repairedResult = formatForSpace(result);
            } else {
                // Fallback to extracting and repairing tool calls with order preservation
                repairedResult = extractAndRepairToolCallsWithOrderPreservation(withSequenceNumbers);
            }
        } catch (JsonSyntaxException e) {
            // If it still fails, try regex-based extraction & repair with order preservation
            repairedResult = extractAndRepairToolCallsWithOrderPreservation(withSequenceNumbers);
        }

        // Write the fixed output
        if (cleanedFilePath != null) { // Check if writing to temp file was successful
            String baseFileName = cleanedFilePath.getFileName().toString();
            String fixedFileName = baseFileName.replace(".json", "_fixed.json");
            writeContentToTempFileWithName(repairedResult, fixedFileName);
        } else {
            // fallback - no original filename to base on, append _fixed
            writeContentToTempFile(repairedResult, "_fixed");
        }

        return repairedResult;
    }

    /**
     * Sorts a JsonArray of tool calls by their sequence numbers
     * 
     * @param toolCallsArray The array of tool calls to sort
     * @return A new sorted JsonArray
     */
    private static JsonArray sortToolCallArrayBySequenceNumber(JsonArray toolCallsArray) {
        List<JsonObject> toolCallList = new ArrayList<>();

        // Convert JsonArray to List for sorting
        for (JsonElement element : toolCallsArray) {
            if (element.isJsonObject()) {
                toolCallList.add(element.getAsJsonObject());
            }
        }

        // Sort based on sequence number
        toolCallList.sort((a, b) -> {
            int seqA = getSequenceNumber(a);
            int seqB = getSequenceNumber(b);
            return Integer.compare(seqA, seqB);
        });

        // Create a new JsonArray with sorted tool calls
        JsonArray sortedArray = new JsonArray();
        for (JsonObject toolCall : toolCallList) {
            sortedArray.add(toolCall);
        }

        return sortedArray;
    }

    /**
     * Tool call extraction that preserves order and drops duplicates
     */
    private static String extractAndRepairToolCallsWithOrderPreservation(String json) {
        List<JsonObject> toolCalls = new ArrayList<>();

        // Strategy 1: Extract tool calls that already have the complete structure
        toolCalls.addAll(extractCompleteToolCalls(json));

        // Strategy 2: Extract tool calls that have tool and arguments but unclosed
        // objects
        toolCalls.addAll(extractAndRepairIncompleteToolCalls(json));

        // Strategy 3: Extract broken tool calls
        toolCalls.addAll(extractBrokenToolCalls(json));

        return buildFinalResultWithOrderPreservation(toolCalls);
    }

    /**
     * Builds the final result preserving the original order
     */
    private static String buildFinalResultWithOrderPreservation(List<JsonObject> toolCalls) {
        if (toolCalls.isEmpty()) {
            return EMPTY_TOOL_CALLS_JSON;
        }

        // Sort by sequence number to maintain original order
        toolCalls.sort((a, b) -> {
            int seqA = getSequenceNumber(a);
            int seqB = getSequenceNumber(b);
            return Integer.compare(seqA, seqB);
        });

        JsonObject result = new JsonObject();
        JsonArray toolCallsArray = new JsonArray();
        Set<Integer> seenIds = new HashSet<>();

        for (JsonObject toolCall : toolCalls) {
            JsonObject normalized = normalizeToolCall(toolCall);
            int id = getSequenceNumber(normalized);
            // Calls are deduplicated by sequence number. The same call found by more than one
            // extraction strategy carries the same id, so only its first copy is kept. Calls
            // without an id share Integer.MAX_VALUE, so those are deduplicated by their content.
            if (id == Integer.MAX_VALUE ? !toolCallsArray.contains(normalized) : seenIds.add(id)) {
                toolCallsArray.add(normalized);
            }
        }

        result.add(TOOL_CALLS_KEY, toolCallsArray);
        return formatForSpace(result);
    }

    /**
     * Normalizes a tool call to ensure consistent structure
     */
    private static JsonObject normalizeToolCall(JsonObject toolCall) {
        JsonObject normalized = new JsonObject();

        // Copy tool name
        if (toolCall.has(TOOL_KEY)) {
            normalized.add(TOOL_KEY, toolCall.get(TOOL_KEY));
        }

        if (toolCall.has(ALIAS_KEY)) {
            normalized.add(ALIAS_KEY, toolCall.get(ALIAS_KEY));
        }

        // Normalize arguments
        JsonObject arguments = new JsonObject();
        // Only tool, alias and arguments are kept; every other top-level field of the call is
        // dropped. Every argument is copied over, including the inserted id.
        if (toolCall.has(ARGUMENTS_KEY) && toolCall.get(ARGUMENTS_KEY).isJsonObject()) {
            JsonObject originalArgs = toolCall.getAsJsonObject(ARGUMENTS_KEY);
            // Copy all extracted arguments to maintain completeness
            for (Map.Entry<String, JsonElement> entry : originalArgs.entrySet()) {
                arguments.add(entry.getKey(), entry.getValue());
            }
        }

        normalized.add(ARGUMENTS_KEY, arguments);

        return normalized;
    }
}
