/*
 * Keeps a processing status per file path and allows changes only along permitted transitions.
 * Single updates and batch updates both check canTransition and write under one shared lock, so
 * each check-then-write is atomic. The counting and snapshot methods take the same lock, so they
 * never see a batch half applied. A path with no status yet accepts any status, while PROCESSED
 * and SKIPPED are terminal and reject every later change.
 */
package dalvavo.ai.batch;

import dalvavo.util.SourceCodeReader;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileStatusManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(FileStatusManager.class);
    
    /**
     * Every read-then-write sequence goes through lock, even though the map itself is concurrent,
     * because canTransition and put must act as one step.
     */
    private final Map<Path, SourceCodeReader.FileStatus> files;
    private final Object lock = new Object();
    
    public FileStatusManager(Map<Path, SourceCodeReader.FileStatus> initialFiles) {
        // ConcurrentHashMap rejects null keys and values, so an initial map that holds a null
        // status throws NullPointerException here.
        this.files = new ConcurrentHashMap<>(initialFiles);
    }
    
    /**
     * ファイルのステータスを更新
     * @param file 対象ファイル
     * @param newStatus 新しいステータス
     * @return 更新が成功したかどうか
     */
    public boolean updateFileStatus(Path file, SourceCodeReader.FileStatus newStatus) {
        synchronized (lock) {
            // A null result means the path is not tracked yet; canTransition accepts it, so this
            // method also registers new paths.
            SourceCodeReader.FileStatus currentStatus = files.get(file);
            
            // ステータス遷移のバリデーション
            if (canTransition(currentStatus, newStatus)) {
                files.put(file, newStatus);
                LOGGER.trace("File status update: {} {} -> {}", file.getFileName(), currentStatus, newStatus);
                return true;
            } else {
                // A rejected transition leaves the map unchanged and is reported to the caller
                // only through the false return value.
                LOGGER.warn("Invalid status transition: {} {} -> {}", file.getFileName(), currentStatus, newStatus);
                return false;
            }
        }
    }
    
    /**
     * バッチファイルのステータスを一括更新
     * @param filesInBatch バッチに含まれるファイル
     * @param newStatus 新しいステータス
     */
    public void updateBatchStatus(List<Path> filesInBatch, SourceCodeReader.FileStatus newStatus) {
        synchronized (lock) {
            boolean anyChanged = false;
            for (Path file : filesInBatch) {
                SourceCodeReader.FileStatus currentStatus = files.get(file);
                // Files whose transition is rejected are skipped without any result for that file,
                // and the rest of the batch still updates.
                if (canTransition(currentStatus, newStatus)) {
                    files.put(file, newStatus);
                    anyChanged = true;
                    LOGGER.trace("File status update: {} {} -> {}", file.getFileName(), currentStatus, newStatus);
                }
            }
            
            if (anyChanged) {
                // The count logged is the size of the whole list, not the number of files that
                // actually changed.
                LOGGER.debug("Batch update complete: {} files -> {}", filesInBatch.size(), newStatus);
            }
        }
    }
    
    /**
     * 現在のファイル統計を取得
     * @return ファイルカウント統計
     */
    public FileCounts getFileCounts() {
        synchronized (lock) {
            int processed = 0, skipped = 0, processing = 0, unprocessed = 0;
            
            for (SourceCodeReader.FileStatus status : files.values()) {
                // The switch expression in canTransition has no default, so these four constants
                // are all the enum has, and total always equals their sum; for example, 3
                // processed, 1 skipped, 0 processing and 2 unprocessed gives a total of 6.
                switch (status) {
                    case PROCESSED -> processed++;
                    case SKIPPED -> skipped++;
                    case PROCESSING -> processing++;
                    case UNPROCESSED -> unprocessed++;
                }
            }
            
            return new FileCounts(processed, skipped, processing, unprocessed, files.size());
        }
    }
    
    /**
     * ファイル状態のスナップショットを取得
     * @return ファイル状態のコピー
     */
    public Map<Path, SourceCodeReader.FileStatus> getFilesSnapshot() {
        synchronized (lock) {
            // The copy is taken under the lock, so it shows one consistent moment, and later edits
            // by the caller do not affect the manager.
            return new HashMap<>(files);
        }
    }
    
    /**
     * ステータス遷移が可能かどうかを判定
     * @param from 現在のステータス
     * @param to 遷移先のステータス
     * @return 遷移可能な場合true
     */
    private boolean canTransition(SourceCodeReader.FileStatus from, SourceCodeReader.FileStatus to) {
        if (from == null) return true; // 新しいファイル
        
        // Same-state moves are rejected, so UNPROCESSED to UNPROCESSED returns false. PROCESSING
        // to UNPROCESSED is allowed, so a file can go back to waiting, and UNPROCESSED may jump
        // straight to PROCESSED or SKIPPED.
        return switch (from) {
            case UNPROCESSED -> to == SourceCodeReader.FileStatus.PROCESSING || 
                               to == SourceCodeReader.FileStatus.SKIPPED ||
                               to == SourceCodeReader.FileStatus.PROCESSED;
            case PROCESSING -> to == SourceCodeReader.FileStatus.PROCESSED || 
                              to == SourceCodeReader.FileStatus.SKIPPED ||
                              to == SourceCodeReader.FileStatus.UNPROCESSED;
            case PROCESSED, SKIPPED -> false; // 終端状態からは遷移不可
        };
    }
    
    /**
     * ファイル統計情報を保持するクラス
     */
    public static class FileCounts {
        public final int processed;
        public final int skipped;
        public final int processing;
        public final int unprocessed;
        public final int total;
        
        public FileCounts(int processed, int skipped, int processing, int unprocessed, int total) {
            this.processed = processed;
            this.skipped = skipped;
            this.processing = processing;
            this.unprocessed = unprocessed;
            this.total = total;
        }
    }
}
