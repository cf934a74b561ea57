/*
 * Loads and saves the application's settings from two stores. Plain app options live in a
 * properties file under the user's home. API endpoint configs live in per-user Java Preferences,
 * with each API key encrypted by a random 32-byte key kept in the same node. The static
 * initializer runs once on first use: it gets or creates that key, builds the crypto helper,
 * resolves the file paths, loads both stores and moves old files into the ai-reverse subdirectory.
 * Callers edit the public static fields directly and persist them with saveApiConfigsOnly or
 * saveAppConfigOnly; when no API configs exist, defaults come from a bundled resource and are
 * written back to Preferences.
 */
package dalvavo.util;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Has only static members; the private constructor prevents instances.
 */
public final class ConfigUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigUtil.class);

    // Configuration keys for API preferences
    private static final String CONFIG_KEY_PREFIX = "api.config.";
    /**
     * Each API config is stored as api.config.<n>.name, .url, .model and .key, where n is a
     * numeric index; only the .name key decides which indices are read back.
     */
    private static final String API_NAME_SUFFIX = ".name";
    private static final String API_URL_SUFFIX = ".url";
    private static final String API_MODEL_SUFFIX = ".model";
    private static final String API_KEY_SUFFIX = ".key";
    /**
     * Holds the 1-based position of the selected config in apiConfigs order. It sits outside the
     * api.config. prefix, so the bulk removal in saveApiConfigsToPreferences does not touch it.
     */
    private static final String CURRENT_CONFIG_INDEX_KEY = "current.config.index";

    // Application configuration keys
    public static final String INCLUDE_SUBDIRECTORIES_KEY = "includeSubdirectories";
    private static final String DETAIL_CLASS_DIAGRAM_KEY = "detailClassDiagram";
    private static final String AUTO_CREATE_CLASS_DIAGRAM_KEY = "autoCreateClassDiagram";
    private static final String CLASS_DIAGRAM_INSTRUCTIONS_KEY = "classDiagramInstructions";
    private static final String SEQUENCE_DIAGRAM_INSTRUCTIONS_KEY = "sequenceDiagramInstructions";
    private static final String SOURCE_DIRECTORY_KEY = "sourceDirectory";
    private static final String MAX_DEPTH_KEY = "maxDepth";
    private static final String DIAGRAM_TYPE_KEY = "diagramType";
    /**
     * The leading slash makes getResourceAsStream resolve from the classpath root rather than from
     * the dalvavo/util package.
     */
    private static final String PRE_DEFINED_CONFIG_FILE = "/api-config.properties";

    /**
     * Keyed by config name and kept in insertion order; that order becomes the index sequence
     * written on save, and configs with the same name collapse into one entry.
     */
    public static Map<String, ApiConfig> apiConfigs = new LinkedHashMap<>();
    /**
     * getCurrentApiConfig only returns a config when this name is a key in apiConfigs.
     */
    public static String currentConfigName;

    // Application configuration variables
    public static boolean includeSubdirectories = true;
    public static boolean detailClassDiagram = true;
    public static boolean autoCreateClassDiagram = true;
    public static String classDiagramInstructions = "";
    public static String sequenceDiagramInstructions = "";
    public static String sourceDirectory = "";
    public static int maxDepth = 5;
    public static String diagramType = "classDiagram";
    public static String entries = "";

    private static final Properties properties = new Properties();
    /**
     * Static initializers run in textual order, so this node exists before the static block reads
     * the encryption key from it.
     */
    private static final Preferences apiPreferences = Preferences.userNodeForPackage(ConfigUtil.class);
    /**
     * Assigned in the static block before loadConfiguration, which reads it.
     */
    private static final File userConfigFile;

    // 鍵管理用の定数
    private static final SimpleCrypto crypto;
    private static final String ENCRYPTION_KEY_PREF = "encryption_key";
    /**
     * 32 bytes is 256 bits, which Base64-encodes to 44 characters in Preferences.
     */
    private static final int AES_KEY_SIZE = 32; // 256-bit

    static {
        // Preferencesから暗号鍵を取得または生成
        byte[] encryptionKey = getOrCreateEncryptionKey();
        // Must be built before loading, because getAPIKey decrypts through crypto while
        // loadApiConfigsFromPreferences runs.
        crypto = new SimpleCrypto(encryptionKey);

        // ユーザーホームディレクトリのAIリバース設定ディレクトリを取得
        String homeDir = System.getProperty("user.home");
        // The edition is a path segment, so each edition keeps its own settings and logs.
        String edition = DalvavoApiHelper.getEdition();

        // 新しい設定ファイルのパスを構築 (.dalvavo/<edition>/ai-reverse/)
        Path aiReverseDir = Paths.get(homeDir, ".dalvavo", edition, "ai-reverse");
        Path newConfigPath = aiReverseDir.resolve("ai-reverse.properties");
        // Resolves to ~/.dalvavo/<edition>/ai-reverse/ai-reverse.properties; the old location is
        // one directory higher.
        userConfigFile = newConfigPath.toFile();

        // 旧設定ファイルのパスを構築 (後方互換性のため) (.dalvavo/<edition>/)
        File oldConfigFile = Paths.get(homeDir, ".dalvavo", edition, "ai-reverse.properties").toFile();

        // 設定ファイルの読み込み処理
        loadConfiguration(oldConfigFile);

        // 旧ログファイルの移行（留め置きログをai-reverse/へ移動）
        migrateOldLogFiles(homeDir, edition);
    }

    /**
     * 旧ログファイル（.dalvavo/<edition>/ai-reverse.log*）を新しいログディレクトリ
     * （.dalvavo/<edition>/ai-reverse/）へ移動する。既存のターゲットがあれば再作成しない。
     */
    private static void migrateOldLogFiles(String homeDir, String edition) {
        Path oldDir = Paths.get(homeDir, ".dalvavo", edition);
        Path newDir = Paths.get(homeDir, ".dalvavo", edition, "ai-reverse");

        // 旧ディレクトリ内のログファイルを検索
        File[] logFiles = oldDir.toFile().listFiles((dir, name) -> name.equals("ai-reverse.log") || name.startsWith("ai-reverse.log."));
        // listFiles returns null when the old directory is missing or cannot be listed.
        if (logFiles == null || logFiles.length == 0) {
            return; // 移行対象なし
        }

        try {
            // 新しいログディレクトリを作成
            if (!newDir.toFile().exists()) {
                Files.createDirectories(newDir);
            }

            // 各ログファイルを移行（ターゲットに同名が無い場合のみ）
            for (File f : logFiles) {
                Path target = newDir.resolve(f.getName());
                // Files.move without REPLACE_EXISTING throws if the target exists, so such files
                // are skipped and left in the old directory.
                if (!target.toFile().exists()) {
                    Files.move(f.toPath(), target);
                    LOGGER.info("Migrated log file: {} -> {}", f.getName(), target);
                }
            }
        } catch (IOException e) {
            // The catch is outside the loop, so one failed move leaves the remaining files
            // unmoved.
            LOGGER.warn("Failed to migrate old log files: {}", e.getMessage());
        }
    }

    /**
     * PreferencesからAES暗号鍵を取得するか、存在しない場合は新規生成して保存
     */
    private static byte[] getOrCreateEncryptionKey() {
        // The key is stored under encryption_key, which lacks the api.config. prefix and so
        // survives saveApiConfigsToPreferences.
        String base64 = apiPreferences.get(ENCRYPTION_KEY_PREF, null);
        if (base64 != null) {
            return Base64.getDecoder().decode(base64);
        } else {
            // ランダムな鍵を生成
            byte[] key = new byte[AES_KEY_SIZE];
            new SecureRandom().nextBytes(key);

            // Base64エンコードして保存
            String base64Key = Base64.getEncoder().encodeToString(key);
            // Stored before flushing so that later runs decrypt with the same key.
            apiPreferences.put(ENCRYPTION_KEY_PREF, base64Key);

            // 重要：Preferencesを即座にフラッシュ
            savePreferences();
            return key;
        }
    }

    /**
     * Preferencesの変更をバックエンドストレージに永続化
     */
    private static void savePreferences() {
        try {
            // A failure is logged, not thrown, so class initialization continues with the key
            // already returned.
            apiPreferences.flush();
            // The message assumes a new key because getOrCreateEncryptionKey is the only caller.
            LOGGER.info("Generated new encryption key and saved to preferences");
        } catch (Exception e) {
            LOGGER.error("Failed to save encryption key to preferences", e);
        }
    }

    private ConfigUtil() {
    }

    /**
     * The new file wins over the old one, and properties are loaded from at most one of them.
     */
    private static void loadConfiguration(final File oldConfigFile) {
        try {
            File configSource = null;
            boolean loadedFromUserFile = false;

            if (userConfigFile.exists()) {
                configSource = userConfigFile;
                loadedFromUserFile = true;
            } else if (oldConfigFile.exists()) {
                configSource = oldConfigFile;
                loadedFromUserFile = true;
                LOGGER.info("Migrating configuration from old path: {}", oldConfigFile.getAbsolutePath());
            }

            if (configSource != null) {
                try (FileReader reader = new FileReader(configSource)) {
                    properties.load(reader);
                    LOGGER.info("Application configuration loaded from: {}", configSource.getAbsolutePath());
                }

                // 旧ファイルから読み込んだ場合は、新しい場所に保存し直して旧ファイルを削除する
                if (configSource.equals(oldConfigFile)) {
                    // Called only after a successful load, so the migrated file contains the old
                    // file's entries.
                    migrateConfigToNewPath(oldConfigFile);
                }
            }

            // Preferencesから設定を読み込み
            loadApiConfigsFromPreferences();
            // When no file was loaded, properties is empty and every field takes its default.
            loadAppConfigFromProperties();

            // The bundled resource is consulted only when Preferences held no named configs.
            if (apiConfigs.isEmpty()) {
                if (loadedFromUserFile) {
                    LOGGER.info("No API configs found. Falling back to resource file.");
                }
                try (InputStream is = ConfigUtil.class.getResourceAsStream(PRE_DEFINED_CONFIG_FILE)) {
                    if (is != null) {
                        Properties resourceProps = new Properties();
                        resourceProps.load(is);
                        LOGGER.info("Loading default API configuration from application resources.");

                        loadApiConfigsFromProperties(resourceProps);
                        // Persists the defaults so later runs read them from Preferences instead
                        // of the resource.
                        saveApiConfigsToPreferences();
                    } else {
                        LOGGER.error("Resource file not found: {}", PRE_DEFINED_CONFIG_FILE);
                    }
                }
            }

        } catch (IOException e) {
            // If reading the properties file throws, the Preferences load, the app-field load and
            // the resource fallback are all skipped, leaving the static field defaults.
            LOGGER.error("Failed to load configuration.", e);
        }
    }

    /**
     * Writes to the new file first and deletes the old file only if the write succeeds, since a
     * write exception jumps to the catch.
     */
    private static void migrateConfigToNewPath(final File oldConfigFile) {
        try {
            // 新しい場所への保存
            File parentDir = userConfigFile.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                // The mkdirs result is ignored; if it fails, the FileWriter throws and the error
                // is logged.
                parentDir.mkdirs();
            }

            try (FileWriter writer = new FileWriter(userConfigFile)) {
                properties.store(writer, "AI Reverse Application Configuration");
            }

            // 旧ファイルの削除
            if (oldConfigFile.exists() && oldConfigFile.isFile()) {
                Files.delete(oldConfigFile.toPath());
                LOGGER.info("Migrated and removed old config: {}", oldConfigFile.getAbsolutePath());
            }
        } catch (IOException e) {
            LOGGER.error("Failed to migrate configuration to new path.", e);
        }
    }

    public static void loadApiConfigsFromPreferences() {
        apiConfigs.clear();
        // Read before the configs are rebuilt, because the stored position is mapped onto the
        // rebuilt map order.
        String currentConfigIndex = apiPreferences.get(CURRENT_CONFIG_INDEX_KEY, null);

        try {
            String[] keys = apiPreferences.keys();
            if (keys == null) {
                return;
            }

            // Indices are parsed to Integer before sorting, so api.config.1.name,
            // api.config.10.name and api.config.2.name give 1, 2, 10; a key like api.config.x.name
            // is dropped by the digit filter.
            List<Integer> indices = Arrays.stream(keys)
                    .filter(key -> key.startsWith(CONFIG_KEY_PREFIX) && key.endsWith(API_NAME_SUFFIX))
                    .map(key -> key.substring(CONFIG_KEY_PREFIX.length(), key.length() - API_NAME_SUFFIX.length()))
                    .filter(s -> s.matches("\\d+"))
                    .map(Integer::valueOf)
                    .sorted()
                    .collect(Collectors.toList());

            for (int index : indices) {
                String name = apiPreferences.get(CONFIG_KEY_PREFIX + index + API_NAME_SUFFIX, "");
                String url = apiPreferences.get(CONFIG_KEY_PREFIX + index + API_URL_SUFFIX, "");
                String model = apiPreferences.get(CONFIG_KEY_PREFIX + index + API_MODEL_SUFFIX, "");
                String apiKey = getAPIKey(index);

                // Entries with an empty name are skipped, so positions in apiConfigs can differ
                // from the stored indices.
                if (!name.isEmpty()) {
                    ApiConfig config = new ApiConfig(name, url, apiKey, model);
                    // A repeated name replaces the earlier value but keeps the earlier position in
                    // the LinkedHashMap.
                    apiConfigs.put(name, config);
                }
            }

            if (currentConfigIndex != null && !apiConfigs.isEmpty()) {
                try {
                    int index = Integer.parseInt(currentConfigIndex);
                    List<String> configNames = apiConfigs.keySet().stream().collect(Collectors.toList());
                    // Example: stored indices 1, 3 and 7 with a current index of 2 select the
                    // config read from index 3, because the index counts positions in apiConfigs.
                    if (index >= 1 && index <= configNames.size()) {
                        currentConfigName = configNames.get(index - 1);
                    }
                } catch (NumberFormatException e) {
                    LOGGER.error("Invalid currentConfigIndex value from preferences.", e);
                }
            }

            // currentConfigName keeps any earlier value when the stored index is missing or out of
            // range; only when it is null is the first config chosen.
            if (currentConfigName == null && !apiConfigs.isEmpty()) {
                currentConfigName = apiConfigs.keySet().iterator().next();
            }

            LOGGER.info("Loaded {} API configurations from preferences", apiConfigs.size());

        } catch (Exception e) {
            LOGGER.error("Failed to load API configurations from preferences", e);
        }
    }

    private static void loadAppConfigFromProperties() {
        // Boolean.parseBoolean gives true only for "true" in any case, so a value like "yes" turns
        // the option off.
        includeSubdirectories = Boolean.parseBoolean(properties.getProperty(INCLUDE_SUBDIRECTORIES_KEY, "true"));
        detailClassDiagram = Boolean.parseBoolean(properties.getProperty(DETAIL_CLASS_DIAGRAM_KEY, "true"));
        autoCreateClassDiagram = Boolean.parseBoolean(properties.getProperty(AUTO_CREATE_CLASS_DIAGRAM_KEY, "true"));
        classDiagramInstructions = properties.getProperty(CLASS_DIAGRAM_INSTRUCTIONS_KEY, "");
        sequenceDiagramInstructions = properties.getProperty(SEQUENCE_DIAGRAM_INSTRUCTIONS_KEY, "");
        sourceDirectory = properties.getProperty(SOURCE_DIRECTORY_KEY, "");
        try {
            // A non-numeric value such as "abc" is logged and replaced by 5.
            maxDepth = Integer.parseInt(properties.getProperty(MAX_DEPTH_KEY, "5"));
        } catch (NumberFormatException e) {
            LOGGER.error("Invalid maxDepth value, defaulting to 5.", e);
            maxDepth = 5;
        }
        diagramType = properties.getProperty(DIAGRAM_TYPE_KEY, "classDiagram");
    }

    private static void saveAppConfigToProperties() throws IOException {
        // Clearing means any keys in the file other than these eight are dropped on the next
        // store.
        properties.clear();
        properties.setProperty(INCLUDE_SUBDIRECTORIES_KEY, String.valueOf(includeSubdirectories));
        properties.setProperty(DETAIL_CLASS_DIAGRAM_KEY, String.valueOf(detailClassDiagram));
        properties.setProperty(AUTO_CREATE_CLASS_DIAGRAM_KEY, String.valueOf(autoCreateClassDiagram));
        properties.setProperty(CLASS_DIAGRAM_INSTRUCTIONS_KEY, classDiagramInstructions);
        properties.setProperty(SEQUENCE_DIAGRAM_INSTRUCTIONS_KEY, sequenceDiagramInstructions);
        properties.setProperty(SOURCE_DIRECTORY_KEY, sourceDirectory);
        properties.setProperty(MAX_DEPTH_KEY, String.valueOf(maxDepth));
        properties.setProperty(DIAGRAM_TYPE_KEY, diagramType);

        File parentDir = userConfigFile.getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }

        try (FileWriter writer = new FileWriter(userConfigFile)) {
            properties.store(writer, "AI Reverse Application Configuration");
        }
    }

    /**
     * Removes every api.config. entry, including the encrypted keys, then renumbers from 1 in map
     * order; configs stored at 1, 3 and 7 come back as 1, 2 and 3.
     */
    private static void saveApiConfigsToPreferences() {
        try {
            String[] keys = apiPreferences.keys();
            if (keys != null) {
                for (String key : keys) {
                    if (key.startsWith(CONFIG_KEY_PREFIX)) {
                        apiPreferences.remove(key);
                    }
                }
            }

            int index = 1;
            for (ApiConfig config : apiConfigs.values()) {
                apiPreferences.put(CONFIG_KEY_PREFIX + index + API_NAME_SUFFIX, config.getName());
                apiPreferences.put(CONFIG_KEY_PREFIX + index + API_URL_SUFFIX, config.getUrl());
                apiPreferences.put(CONFIG_KEY_PREFIX + index + API_MODEL_SUFFIX, config.getModel());
                setAPIKey(index, config.getKey());
                // The selection index is written only when a config name equals currentConfigName;
                // otherwise the previous value stays in Preferences.
                if (config.getName().equals(currentConfigName)) {
                    apiPreferences.put(CURRENT_CONFIG_INDEX_KEY, String.valueOf(index));
                }
                index++;
            }

            // With no configs there is no position to point at, so the stored selection is
            // removed.
            if (apiConfigs.isEmpty()) {
                apiPreferences.remove(CURRENT_CONFIG_INDEX_KEY);
            }

        } catch (Exception e) {
            LOGGER.error("Failed to save API configurations to preferences", e);
        }
    }

    private static void setAPIKey(int index, String key) {
        // Only the encrypted form reaches Preferences; getAPIKey reverses it with the same crypto
        // instance.
        String encrypted = crypto.encrypt(key);
        apiPreferences.put(CONFIG_KEY_PREFIX + index + API_KEY_SUFFIX, encrypted);
    }

    private static String getAPIKey(int index) {
        String encrypted = apiPreferences.get(CONFIG_KEY_PREFIX + index + API_KEY_SUFFIX, "");
        return crypto.decrypt(encrypted);
    }

    /**
     * Writes all API configs back to Preferences and renumbers them from apiConfigs order.
     */
    public static void saveApiConfigsOnly() {
        saveApiConfigsToPreferences();
    }

    /**
     * Rewrites the properties file from the current static field values.
     */
    public static void saveAppConfigOnly() throws IOException {
        saveAppConfigToProperties();
    }

    /**
     * Returns null when nothing is selected or the selected name is no longer in apiConfigs.
     */
    public static ApiConfig getCurrentApiConfig() {
        if (currentConfigName != null && apiConfigs.containsKey(currentConfigName)) {
            return apiConfigs.get(currentConfigName);
        }
        return null;
    }

    /**
     * Repeats the resource fallback from loadConfiguration for use after the user has removed
     * every config; it does nothing while any config remains.
     */
    public static void loadFromResourcesIfEmpty() {
        if (!apiConfigs.isEmpty()) {
            return;
        }

        try (InputStream is = ConfigUtil.class.getResourceAsStream(PRE_DEFINED_CONFIG_FILE)) {
            if (is != null) {
                Properties resourceProps = new Properties();
                resourceProps.load(is);
                LOGGER.info("Reloading API configs from resources due to user deletion.");

                loadApiConfigsFromProperties(resourceProps);
                saveApiConfigsToPreferences();
            } else {
                LOGGER.error("Resource file not found during fallback reload.");
            }
        } catch (IOException e) {
            LOGGER.error("Failed to reload API configuration from resources.", e);
        }
    }

    /**
     * Keys from the resource are taken as plain text; they are encrypted only when
     * saveApiConfigsToPreferences stores them.
     */
    private static void loadApiConfigsFromProperties(Properties props) {
        apiConfigs.clear();

        List<Integer> indices = props.keySet().stream()
                .map(key -> (String) key)
                .filter(key -> key.startsWith(CONFIG_KEY_PREFIX) && key.endsWith(API_NAME_SUFFIX))
                .map(key -> key.substring(CONFIG_KEY_PREFIX.length(), key.length() - API_NAME_SUFFIX.length()))
                .filter(s -> s.matches("\\d+"))
                .map(Integer::valueOf)
                .sorted()
                .collect(Collectors.toList());

        for (int index : indices) {
            // No default is needed, because the index came from an existing .name key.
            String name = props.getProperty(CONFIG_KEY_PREFIX + index + API_NAME_SUFFIX);
            String url = props.getProperty(CONFIG_KEY_PREFIX + index + API_URL_SUFFIX, "");
            String model = props.getProperty(CONFIG_KEY_PREFIX + index + API_MODEL_SUFFIX, "");
            String apiKey = props.getProperty(CONFIG_KEY_PREFIX + index + API_KEY_SUFFIX, "");

            // Unlike the Preferences loader, this one does not skip empty names.
            ApiConfig config = new ApiConfig(name, url, apiKey, model);
            apiConfigs.put(name, config);
        }

        if (!apiConfigs.isEmpty()) {
            // The first config is always selected here, replacing any earlier currentConfigName.
            currentConfigName = apiConfigs.keySet().iterator().next();
        }
    }
}
