package dalvavo.util;

import com.openai.client.OpenAIClient;
import com.openai.client.okhttp.OpenAIOkHttpClient;
import com.openai.errors.OpenAIException;
import com.openai.models.chat.completions.ChatCompletionCreateParams;

import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A utility class for testing the connection to an OpenAI-compliant API endpoint.
 */
public class ApiTester {

    /** A logger for this class. */
    private static final Logger LOGGER = LoggerFactory.getLogger(ApiTester.class);

    /**
     * Tests the connection to the API specified in the given ApiConfig object.
     *
     * @param config The API configuration to test.
     * @return true if the connection was successful, false otherwise.
     */
    public static boolean testConnection(ApiConfig config) {
        if (config == null) {
            return false;
        }
        return testConnection(config.getUrl(), config.getKey(), config.getModel());
    }

    /**
     * Tests the connection to the API with the given parameters.
     * A successful connection is determined by sending a short chat completion request to the specified URL.
     *
     * @param apiUrl The base URL of the API.
     * @param apiKey The API key.
     * @param apiModel The model to test.
     * @return true if the connection was successful, false otherwise.
     */
    public static boolean testConnection(String apiUrl, String apiKey, String apiModel) {
        // Arguments must be non-null: a null here throws before the try block, so it is not turned
        // into false.
        if (apiUrl.isEmpty() || apiKey.isEmpty() || apiModel.isEmpty()) {
            return false;
        }

        OpenAIClient client = null;
        try {
            client = OpenAIOkHttpClient.builder()
                    .baseUrl(apiUrl)
                    .apiKey(apiKey)
                    .timeout(Duration.ofSeconds(5))
                    .build();

            ChatCompletionCreateParams params = ChatCompletionCreateParams.builder()
                    .model(apiModel)
                    .addUserMessage("ping")
                    .maxCompletionTokens(2048L)
                    .build();

            // The response is ignored. Any call that returns without throwing counts as a working
            // connection.
            client.chat().completions().create(params);
            return true;
        } catch (OpenAIException e) {
            LOGGER.error("API test failed.", e);
            return false;
        } catch (Exception e) {
            LOGGER.error("Unexpected error during API test.", e);
            return false;
        } finally {
            // The client is built for this one test, so its connections and threads go with it.
            if (client != null) {
                client.close();
            }
        }
    }
}
