package dalvavo.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles UnprocessedJson file organization and persistence in
 * {@code ~/.dalvavo/{edition}/ai-reverse/json-data/}.
 */
public final class JsonSession {

	private static final Logger LOGGER = LoggerFactory.getLogger(JsonSession.class);
	private static final String AI_REVERSE_SUBDIR = "ai-reverse";
	private static final String JSON_DATA_SUBDIR = "json-data";
	private static final String JSON_FILE_PREFIX = "json-";
	private static final String JSON_FILE_SUFFIX = ".json";

	private static final Gson GSON = new GsonBuilder()
			.disableHtmlEscaping()
			.create();

	/**
	 * Names have one-second resolution, so two sessions created in the same second share one
	 * directory; createDirectories does not fail when it already exists.
	 */
	private static final DateTimeFormatter TIMESTAMP_FORMAT =
			DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

	private JsonSession() {
		// Utility class
	}

	/**
	 * Creates a new session directory for unprocessed JSON files.
	 *
	 * <p>Path: {@code ~/.dalvavo/{edition}/ai-reverse/json-data/{yyyyMMdd-HHmmss}/}
	 *
	 * @return session directory path, or null on failure
	 */
	public static Path createSession() {
		try {
			String edition = DalvavoApiHelper.getEdition();
			String userHome = System.getProperty("user.home");
			// Without user.home the tree is created relative to the working directory.
			if (userHome == null) {
				userHome = ".";
			}

			String sessionName = LocalDateTime.now().format(TIMESTAMP_FORMAT);
			Path sessionDir = Paths.get(userHome, ".dalvavo", edition, AI_REVERSE_SUBDIR, JSON_DATA_SUBDIR, sessionName);
			Files.createDirectories(sessionDir);

			LOGGER.info("Created unprocessed JSON session directory: {}", sessionDir);
			return sessionDir;
		} catch (IOException e) {
			LOGGER.error("Failed to create unprocessed JSON session directory", e);
			return null;
		}
	}

	/**
	 * Writes JSON data to a session directory as a JSON file.
	 *
	 * @param sessionDir  the session directory (must exist)
	 * @param index       the file index
	 * @param json        the JSON content to write
	 * @return the path of the written file, or null on failure
	 */
	public static Path writeJson(Path sessionDir, int index, JsonObject json) {
		if (sessionDir == null || json == null) {
			return null;
		}

		try {
			// The index is zero-padded to three digits so name order matches index order up to
			// 999: 7 becomes json-007.json. From 1000 the order breaks, since json-1000.json sorts
			// before json-101.json.
			String fileName = JSON_FILE_PREFIX + String.format("%03d", index) + JSON_FILE_SUFFIX;
			Path file = sessionDir.resolve(fileName);

			// An existing file with the same index is overwritten. HTML escaping is off, so
			// characters such as < and & are written literally.
			Files.writeString(file, GSON.toJson(json), StandardCharsets.UTF_8);
			LOGGER.debug("Wrote JSON to {}", file);
			return file;
		} catch (IOException e) {
			LOGGER.error("Failed to write JSON file", e);
			return null;
		}
	}

	/**
	 * Returns the default directory for importing UnprocessedJson files.
	 *
	 * @return path to {@code ~/.dalvavo/{edition}/ai-reverse/json-data}
	 */
	public static String getDefaultImportDirectory() {
		String edition = DalvavoApiHelper.getEdition();
		String userHome = System.getProperty("user.home");
		if (userHome == null) {
			userHome = ".";
		}
		return Paths.get(userHome, ".dalvavo", edition, AI_REVERSE_SUBDIR, JSON_DATA_SUBDIR).toString();
	}

	/**
	 * Lists regular .json files of any name, only at the top level, in lexicographic path order.
	 */
	public static List<Path> listAllJsonFilesInDirectory(Path directory) {
		if (directory == null || !Files.isDirectory(directory)) {
			return List.of();
		}
		try {
			List<Path> files = new ArrayList<>();
			try (DirectoryStream<Path> stream =
					Files.newDirectoryStream(directory, entry ->
							Files.isRegularFile(entry)
							&& entry.getFileName().toString().endsWith(JSON_FILE_SUFFIX))) {
				for (Path p : stream) {
					files.add(p);
				}
			}
			files.sort(Path::compareTo);
			return files;
		} catch (IOException e) {
			LOGGER.error("Failed to list JSON files in directory", e);
			return List.of();
		}
	}

	/**
	 * Lists the {@code json-*.json} files in a session directory, sorted by filename.
	 *
	 * @param sessionDir the session directory
	 * @return list of JSON file paths, sorted by name
	 */
	public static List<Path> listJsonFiles(Path sessionDir) {
		if (sessionDir == null || !Files.isDirectory(sessionDir)) {
			return List.of();
		}

		try {
			List<Path> files = new ArrayList<>();
			try (DirectoryStream<Path> stream =
					Files.newDirectoryStream(sessionDir, candidate ->
							candidate.getFileName().toString().startsWith(JSON_FILE_PREFIX)
							&& candidate.getFileName().toString().endsWith(JSON_FILE_SUFFIX))) {
				for (Path p : stream) {
					files.add(p);
				}
			}
			files.sort(Path::compareTo);
			return files;
		} catch (IOException e) {
			LOGGER.error("Failed to list JSON files in session", e);
			return List.of();
		}
	}

	/**
	 * Loads JSON from a file.
	 *
	 * @param jsonFile the JSON file path
	 * @return the JsonObject, or null on failure
	 */
	public static JsonObject loadJson(Path jsonFile) {
		if (jsonFile == null || !Files.isRegularFile(jsonFile)) {
			return null;
		}

		try (Reader reader = Files.newBufferedReader(jsonFile, StandardCharsets.UTF_8)) {
			// A file whose top level is not a JSON object fails here and is reported as null, the
			// same as a parse error.
			return JsonParser.parseReader(reader).getAsJsonObject();
		} catch (Exception e) {
			LOGGER.error("Failed to load JSON from {}", jsonFile, e);
			return null;
		}
	}

	/**
	 * Recursively deletes a session directory and all its contents.
	 *
	 * @param sessionDir the session directory to delete
	 */
	public static void deleteSessionDirectory(Path sessionDir) {
		if (sessionDir == null || !Files.isDirectory(sessionDir)) {
			return;
		}

		try {
			// Files are deleted on visit and each directory only after its contents. An error
			// aborts the walk, can leave a partial tree, and is only logged.
			Files.walkFileTree(sessionDir, new SimpleFileVisitor<>() {
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
					Files.delete(file);
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
					if (exc != null) {
						throw exc;
					}
					Files.delete(dir);
					return FileVisitResult.CONTINUE;
				}
			});
			LOGGER.info("Deleted session directory: {}", sessionDir);
		} catch (IOException e) {
			LOGGER.warn("Failed to delete session directory: {}", sessionDir, e);
		}
	}
}
