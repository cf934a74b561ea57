package dalvavo.ai;

import dalvavo.util.ApiConfig;
import dalvavo.util.CodeBatch;
import dalvavo.util.JsonUtil;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Analyzer to identify representative entry points for UML Sequence Diagram generation from a code batch.
 */
public class AISequenceEntryAnalyzer extends AiAnalyzer {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(AISequenceEntryAnalyzer.class);
	
	// Main prompt for entry point discovery
	private static final String ENTRY_DISCOVERY_PROMPT =
			"""
					# ROLE: Professional Code Entry Point Identifier
					
					# GOAL
					Analyze the provided source code batch to identify key entry point methods suitable for generating UML Sequence Diagrams.
					
					An entry point is a public method in a top-level class that represents a key business operation, controller endpoint, or service method.
					
					# OUTPUT FORMAT (CRITICAL - JSON ONLY)
					{
					  "entries": [
					    "ClassName.methodName(parameter_type)",
					    "AnotherClass.anotherMethod(parameter_type...)"
					  ]
					}
					
					**CRITICAL RULES:**
					- PURE JSON OUTPUT ONLY, no other text or code fences
					- MAXIMUM 8 entries, select the most important ones
					- NO wrappers, tool_calls, or other structures
					- Use proper parameter types (e.g., "int", "String", "String[]")
					
					**ENTRY SELECTION CRITERIA (PRIORITIZED):**
					
					**HIGH PRIORITY (Business Critical):**
					- Public service methods with complex business logic
					- Controller endpoints (REST API, web services)
					- Methods that initiate significant workflows
					- Public API methods and main entry points
					- Methods orchestrating multiple business operations
					
					**MEDIUM PRIORITY (Business Relevant):**
					- Methods that call multiple other methods
					- Methods with significant parameter complexity
					- Methods with complex control flow (conditionals, loops)
					- Methods involving object creation and data transformation
					
					**EXCLUSIONS (Avoid):**
					- Inner classes (unless explicitly business entry points)
					- Trivial getters/setters (simple field access)
					- Private/protected methods
					- Logging, exception handling, resource management
					- Static utility methods without business logic
					- Methods containing ONLY logging/print statements
					- Methods with no meaningful internal method calls
					- Methods without control flow (conditionals, loops, branching)
					- Methods that don't affect data state or workflow
					- Single-line methods or trivial operations
					
					
					**BUSINESS LOGIC FOCUS:**
					- Prioritize methods representing core business processes
					- Include methods that directly affect data/state
					- Focus on business use cases and workflows
					- Exclude only unambiguous utility/logging methods
					
					**COMPLEXITY ASSESSMENT:**
					- Evaluate method complexity based on internal calls
					- Consider parameter and control flow complexity
					- Assess business relevance and data impact
					
					**VALIDATION CHECK:**
					1. Valid JSON structure with "entries" array only
					2. Maximum 8 entries, sorted by business importance
					3. Proper method signatures with parameter types
					4. No wrapper structures or extra text
					5. Each entry must have meaningful internal method calls
					6. Exclude methods with only logging/utility calls
					
					# FINAL: Output ONLY the specified JSON structure
					""";
	
	/**
	 * Constructor.
	 *
	 * @param config The API configuration to use for the AI analyzer.
	 */
	public AISequenceEntryAnalyzer(ApiConfig config) {
		// The second argument is null. This analyzer expects a plain JSON object with an "entries"
		// array, not tool calls.
		super(config, null);
	}
	
	/**
	 * Sends a code batch to the AI to discover entry points and returns the discovered entries.
	 *
	 * @param batch The code batch to be analyzed.
	 * @return A list of discovered entry point strings, or an empty list if failed.
	 * @throws Exception If an unexpected error occurs.
	 */
	public List<String> discoverEntries(CodeBatch batch) throws Exception {
		LOGGER.info("Starting AI entry point discovery (max 8 entries).");
		AiResponse response = analyze(batch);
		// On failure the error is logged and an empty list is returned, so callers get the same
		// result for a failed call, missing data and zero entries.
		if (!response.isSuccess()) {
			LOGGER.error("AI Entry discovery failed. Reason: {}", response.getErrorMessage().orElse("Unknown error"));
			return Collections.emptyList();
		}
		
		Optional<JsonObject> dataOptional = response.getData();
		if (dataOptional.isPresent()) {
			JsonObject data = dataOptional.get();
			// Extract the array of entries as per the target format.
			if (data.has("entries") && data.get("entries").isJsonArray()) {
				List<String> entries = extractEntriesFromArray(data.getAsJsonArray("entries"));
				LOGGER.info("Successfully extracted {} entries (max 8 allowed).", entries.size());
				return entries;
			} else {
				// Log an error if the response does not match the expected format.
				LOGGER.error("Discovery failed: Missing 'entries' array in JSON. Root keys: {}",
						data.keySet());
				return Collections.emptyList();
			}
		}
		
		// Reached when the call succeeded but carried no data.
		return Collections.emptyList();
	}
	
	/**
	 * Overrides the base method to use method validation.
	 *
	 * @param content The content string provided by the AI.
	 * @return The validated content string.
	 */
	@Override
	protected String validateContent(String content) {
		// Reply content goes through JsonUtil.validateEntryMethods instead of the base validation.
		return JsonUtil.validateEntryMethods(content);
	}
	
	/**
	 * Overrides the base method to provide the specific prompt for this analyzer.
	 *
	 * @return The instruction prompt for finding sequence entries.
	 */
	@Override
	protected String getMainInstruction() {
		// The prompt asks for at most 8 entries and extractEntriesFromArray enforces the same 8,
		// so the two limits must change together.
		return ENTRY_DISCOVERY_PROMPT;
	}
	
	/**
	 * Extracts a list of non-empty string entries from a JSON array.
	 *
	 * @param entriesArray The JSON array containing entry strings.
	 * @return A list of extracted entry strings.
	 */
	private List<String> extractEntriesFromArray(JsonArray entriesArray) {
		List<String> entriesToProcess = new ArrayList<>();
		int count = 0;
		for (JsonElement element : entriesArray) {
			// Limit to maximum 8 entries
			if (count >= 8) {
				LOGGER.info("Reached maximum of 8 entries, skipping the rest");
				break;
			}
			
			// Numbers, objects, nested arrays and JSON null are ignored rather than turned into
			// text.
			if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
				// Entries are trimmed but not deduplicated, so a repeated signature appears twice
				// and takes two of the 8 slots.
				String entry = element.getAsString().trim();
				if (!entry.isEmpty()) {
					entriesToProcess.add(entry);
					count++;
				}
			}
		}
		return entriesToProcess;
	}
}
