// Stand-in for the host UML tool's API (DalvavoAPI): a plain in-memory model, not the host itself.
package com.change_vision.jude.api.inf.editor;

import com.change_vision.jude.api.inf.exception.InvalidEditingException;

import java.util.ArrayList;
import java.util.List;

/** Edits are made inside a transaction; aborting one removes the elements made in it. */
public final class TransactionManager {
    private static boolean inTransaction;
    private static final List<Runnable> undoActions = new ArrayList<>();

    private TransactionManager() {
    }

    public static synchronized void beginTransaction() {
        if (inTransaction) {
            throw new IllegalStateException("A transaction is already open.");
        }
        inTransaction = true;
    }

    public static synchronized void endTransaction() {
        undoActions.clear();
        inTransaction = false;
    }

    public static synchronized void abortTransaction() {
        inTransaction = false;
        List<Runnable> actions = new ArrayList<>(undoActions);
        undoActions.clear();
        for (int i = actions.size() - 1; i >= 0; i--) {
            actions.get(i).run();
        }
    }

    public static synchronized boolean isInTransaction() {
        return inTransaction;
    }

    /** Stand-in internals: what to undo if the open transaction is aborted. */
    public static synchronized void recordUndo(Runnable action) {
        undoActions.add(action);
    }

    static synchronized void checkInTransaction() throws InvalidEditingException {
        if (!inTransaction) {
            throw new InvalidEditingException("transactionError", "No transaction is open.");
        }
    }
}
