package dalvavo.util;

import java.nio.file.Path;
import java.util.List;

/**
 * A data class to represent a batch of source code files to be processed.
 */
public class CodeBatch {
    /** The combined source code text of all files in the batch. */
    private final String combinedSourceCode;

    /** The list of file paths included in this batch. */
    private final List<Path> filesInBatch;

    /**
     * Constructs a new CodeBatch.
     *
     * @param combinedSourceCode The combined source code for the batch.
     * @param filesInBatch A list of the file paths in this batch.
     */
    public CodeBatch(String combinedSourceCode, List<Path> filesInBatch) {
        // The list is stored as given, not copied. Later changes by the caller show through
        // getFilesInBatch, getFileNames and isEmpty.
        this.combinedSourceCode = combinedSourceCode;
        this.filesInBatch = filesInBatch;
    }

    /**
     * Gets the combined source code for this batch.
     *
     * @return The combined source code as a single string.
     */
    public String getCombinedSourceCode() {
        return combinedSourceCode;
    }

    /**
     * Gets the list of file paths included in this batch.
     *
     * @return A list of {@link Path} objects.
     */
    public List<Path> getFilesInBatch() {
        return filesInBatch;
    }
    
    /**
     * Gets a list of just the file names from the files in this batch.
     *
     * @return A list of file names (e.g., "MyClass.java").
     */
    public List<String> getFileNames() {
        // Every path needs a file-name element: a root path gives null from getFileName, and the
        // next map then throws. The result list is unmodifiable.
        return filesInBatch.stream()
                           .map(Path::getFileName)
                           .map(Path::toString)
                           .toList();
    }

    /**
     * Checks if the batch contains any files.
     *
     * @return true if the batch is empty, false otherwise.
     */
    public boolean isEmpty() {
        return filesInBatch.isEmpty();
    }
}
