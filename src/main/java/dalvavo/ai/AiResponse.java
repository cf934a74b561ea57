package dalvavo.ai;

import com.google.gson.JsonObject;

import java.util.Optional;

/**
 * A mixed data model representing the result of an AI analysis request.
 * Success: success=true, data is JsonObject content
 * Failure: success=false, errorType is ErrorType, errorMessage is String
 */
public class AiResponse {
	
	/**
	 * The constructor doesn't check success against the other fields. Readers branch on isSuccess
	 * first and treat each Optional as possibly empty either way.
	 */
	private final boolean success;
	private final Optional<ErrorType> errorType;
	private final Optional<String> errorMessage;
	private final Optional<JsonObject> data;

	public enum ErrorType {
		API_COMMUNICATION_ERROR,
		EMPTY_RESPONSE,
		LENGTH_LIMIT_EXCEEDED,
		INVALID_JSON_RESPONSE,
		UNEXPECTED_EXCEPTION
	}

	/**
	 * Constructor
	 *
	 * @param success      Indicates whether the operation was successful.
	 * @param errorType    The type of error (can be null if successful).
	 * @param errorMessage A detailed error message (can be null if successful).
	 * @param data         The successful data (can be null if unsuccessful).
	 */
	public AiResponse(boolean success, ErrorType errorType, String errorMessage, JsonObject data) {
		this.success = success;
		// Null arguments become Optional.empty, so no getter returns null.
		this.errorType = Optional.ofNullable(errorType);
		this.errorMessage = Optional.ofNullable(errorMessage);
		this.data = Optional.ofNullable(data);
	}
	
	// Getters
	public boolean isSuccess() {
		return success;
	}
	
	public Optional<ErrorType> getErrorType() {
		return errorType;
	}
	
	public Optional<String> getErrorMessage() {
		return errorMessage;
	}
	
	public Optional<JsonObject> getData() {
		return data;
	}
}
