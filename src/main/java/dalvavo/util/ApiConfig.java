package dalvavo.util;

/**
 * One named connection to an OpenAI-compatible chat API: its base URL, key and model.
 */
public class ApiConfig {
    private final String name;
    private final String url;
    private final String key;
    private final String model;

    public ApiConfig(String name, String url, String key, String model) {
        this.name = name;
        this.url = url;
        this.key = key;
        this.model = model;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getKey() {
        return key;
    }

    public String getModel() {
        return model;
    }
}
