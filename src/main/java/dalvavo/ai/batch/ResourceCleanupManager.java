/*
 * Collects AutoCloseable resources and closes them once, in reverse order of registration. An
 * atomic flag makes cleanup run only on its first call. Registration and the close loop
 * synchronize on the list itself.
 */
package dalvavo.ai.batch;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceCleanupManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(ResourceCleanupManager.class);
    
    private final List<AutoCloseable> resources = new ArrayList<>();
    private final AtomicBoolean cleanedUp = new AtomicBoolean(false);
    
    /**
     * リソースを登録
     * @param resource クリーンアップ対象のリソース
     */
    public void registerResource(AutoCloseable resource) {
        // After cleanup has started, new registrations are dropped and those resources are not
        // closed by this manager.
        if (!cleanedUp.get()) {
            synchronized (resources) {
                resources.add(resource);
            }
        }
    }
    
    /**
     * すべてのリソースをクリーンアップ
     * 登録順の逆順でクローズされる（LIFO）
     */
    public void cleanup() {
        // compareAndSet lets only the first caller run the close loop; every later call returns at
        // once.
        if (cleanedUp.compareAndSet(false, true)) {
            synchronized (resources) {
                // LIFO順でクローズ
                List<Exception> errors = new ArrayList<>();
                // Reverse order means resources registered as A, B, C are closed as C, B, A. Null
                // entries are skipped.
                for (int i = resources.size() - 1; i >= 0; i--) {
                    AutoCloseable resource = resources.get(i);
                    try {
                        if (resource != null) {
                            resource.close();
                            LOGGER.debug("Resource cleanup successful: {}", resource.getClass().getSimpleName());
                        }
                    } catch (Exception e) {
                        // Failures are collected rather than rethrown, so one failing close does
                        // not stop the others; only the error count is logged at the end.
                        errors.add(e);
                        LOGGER.warn("Resource cleanup failed: {}", resource.getClass().getSimpleName(), e);
                    }
                }
                resources.clear();
                
                if (!errors.isEmpty()) {
                    LOGGER.error("{} errors occurred during resource cleanup", errors.size());
                }
            }
        }
    }
}
