package dalvavo.action;

import dalvavo.ai.ToolSequenceExecutor;
import dalvavo.util.ApiTester;
import dalvavo.util.DalvavoApiHelper;
import dalvavo.util.ConfigUtil;
import dalvavo.util.Messages;
import dalvavo.util.SourceCodeReader;

import com.change_vision.jude.api.inf.DalvavoAPI;
import com.change_vision.jude.api.inf.exception.InvalidUsingException;
import com.change_vision.jude.api.inf.exception.ProjectNotFoundException;
import com.change_vision.jude.api.inf.model.IElement;
import com.change_vision.jude.api.inf.project.ProjectAccessor;
import com.change_vision.jude.api.inf.view.IViewManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Template for reverse engineering: execute runs the checks and reports errors in dialogs, and
 * subclasses supply only the generation step through callGenerateUMLModels.
 */
public abstract class Reverser {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(Reverser.class);
	
	/**
	 * Executes the reverse engineering process
	 * 
	 * @param codeDirectory Path to the code directory
	 * @param includeSubdirectories Whether to include subdirectories
	 */
	public void execute(Path codeDirectory, boolean includeSubdirectories) {
		// Get view manager and set restrain message to true to prevent dialogs
		IViewManager viewManager = getViewManager();
		
		try {
			// Restraint is switched on before any check, so each early return below still passes
			// through the finally block that switches it off.
			viewManager.setRestrainMessage(true);
			
			// Validate directory
			if (!Files.isDirectory(codeDirectory)) {
				JOptionPane.showMessageDialog(null, 
						Messages.getString("reverse.error.invalid.directory"), 
						Messages.getString("reverse.error.invalid.directory.title"), 
						JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			List<Path> files = SourceCodeReader.getAllCodeFiles(codeDirectory, includeSubdirectories);
			if (files.isEmpty()) {
				String message = Messages.getString("reverse.error.no.files", codeDirectory.toString());
				JOptionPane.showMessageDialog(null, message, 
						Messages.getString("reverse.error.no.files.title"), 
						JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			
			// Test the API connection before starting the process.
			if (!ApiTester.testConnection(ConfigUtil.getCurrentApiConfig())) {
				JOptionPane.showMessageDialog(null,
						Messages.getString("reverse.error.ai.connection"),
						Messages.getString("dialog.error.title"),
						JOptionPane.ERROR_MESSAGE);
				return;
			}
			// Reached only when the directory exists, holds at least one code file and the API
			// answered the test.
			callGenerateUMLModels(codeDirectory, includeSubdirectories);
			
		} catch (ProjectNotFoundException | IOException e) {
			LOGGER.error("Error executing reverse.", e);
			JOptionPane.showMessageDialog(null,
					Messages.getString("reverse.error.generation", e.getMessage()),
					Messages.getString("dialog.error.title"),
					JOptionPane.ERROR_MESSAGE);
			
		} catch (Exception e) {
			// Anything else lands here, including the InterruptedException, ClassNotFoundException
			// and InvalidUsingException that callGenerateUMLModels may throw, and is reported as
			// unexpected.
			LOGGER.error("Error executing reverse.", e);
			JOptionPane.showMessageDialog(null,
					Messages.getString("reverse.error.unexpected", e.getMessage()),
					Messages.getString("dialog.error.title"),
					JOptionPane.ERROR_MESSAGE);
			
		} finally {
			// Always reset the restrain message flag
			viewManager.setRestrainMessage(false);
		}
	}
	
	/**
	 * Gets the view manager from the Dalvavo API.
	 * 
	 * @return The IViewManager instance, or null if it cannot be retrieved.
	 */
	private IViewManager getViewManager() {
		try {
			ProjectAccessor projectAccessor = DalvavoAPI.getDalvavoAPI().getProjectAccessor();
			return projectAccessor.getViewManager();
		} catch (ClassNotFoundException | InvalidUsingException e) {
			LOGGER.error("Error to get view manager", e);
			return null;
		}
	}
	
	/**
	 * Abstract method for subclasses to implement their specific UML generation logic.
	 * 
	 * @param codeDirectory Path to the code directory.
	 * @param includeSubdirectories Whether to include subdirectories.
	 */
	protected abstract void callGenerateUMLModels(Path codeDirectory, boolean includeSubdirectories)
			throws ClassNotFoundException, ProjectNotFoundException, IOException, InterruptedException,
			InvalidUsingException;
	
	/**
	 * Collects Dalvavo elements from the JSON result by matching JSON ids with Dalvavo API elements
	 * and performing type checking for the specified type.
	 * 
	 * @param <E> The expected Dalvavo element type
	 * @param result The JSON result containing element ids
	 * @param helper The DalvavoApiHelper instance for element retrieval by id
	 * @param type The expected element type class for type safety
	 * @return Set of collected elements matching the specified type
	 * @throws ProjectNotFoundException If Dalvavo project is not found
	 */
	protected <E extends IElement> Collection<E> collectElements(JsonObject result, DalvavoApiHelper helper,
			Class<E> type) throws ProjectNotFoundException {
		// A HashSet keeps each element once even when several steps name the same id, and it does
		// not keep step order.
		Collection<E> elements = new HashSet<>();
		
		JsonArray steps = result.getAsJsonArray("steps");
		for (JsonElement stepElement : steps) {
			// Steps that are not objects, and steps without an "id", are skipped.
			if (!stepElement.isJsonObject())
				continue;
			
			JsonObject step = stepElement.getAsJsonObject();
			
			// Get element id from JSON
			if (step.has("id")) {
				String id = step.get("id").getAsString();
				
				// Retrieve Dalvavo element using the id and perform type checking
				E element = helper.findElementById(id, type);
				// isInstance is false for null, so an id the helper doesn't resolve is skipped
				// rather than added.
				if (type.isInstance(element)) {
					elements.add(element);
				}
			}
		}
		
		return elements;
	}
	
	/**
	 * Executes tool call sequences from AI response
	 * 
	 * @param sequenceExecutor ToolSequenceExecutor instance
	 * @param response JSON response containing tool calls
	 * @return JSON response with tool execution results, or null if error occurs
	 */
	protected JsonObject executeTools(ToolSequenceExecutor sequenceExecutor, JsonObject response) {
		// Null is returned both for a malformed response and for a failed execution, so callers
		// cannot tell the two apart.
		if (!isValidToolSequenceResponse(response)) {
			LOGGER.warn("Skipping tool execution due to an invalid AI response format.");
			return null;
		}
		
		LOGGER.info("Executing tool calls from AI response.");
		try {
			Gson gson = new GsonBuilder().disableHtmlEscaping().create();
			
			return sequenceExecutor.executeSequence(gson.toJson(response));
		} catch (Exception e) {
			LOGGER.error(
					"An error occurred during tool execution. Skipping this response. Cause: {}",
					e.getMessage(), e);
			return null;
		}
	}
	
	/**
	 * Validates whether a JSON object has the structure of a valid tool call sequence.
	 * 
	 * @param sequence The JSON object to validate.
	 * @return true if the structure is valid, false otherwise.
	 */
	private boolean isValidToolSequenceResponse(JsonObject sequence) {
		try {
			// The response is valid only when "tool_calls" is a non-empty array, so an empty list
			// runs nothing.
			return sequence.has("tool_calls") && sequence.get("tool_calls").isJsonArray()
					&& sequence.getAsJsonArray("tool_calls").size() > 0;
		} catch (Exception e) {
			LOGGER.error("Error validating tool sequence response.", e);
			return false;
		}
	}
}
