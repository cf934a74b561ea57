// Stand-in for the host UML tool's API (DalvavoAPI): a plain in-memory model, not the host itself.
package com.change_vision.jude.api.inf.model;

import com.change_vision.jude.api.inf.exception.InvalidEditingException;

public class IMessage extends INamedElement {
    private final String kind;
    private final ILifeline source;
    private final ILifeline target;
    private IOperation operation;
    private String argument = "";
    private boolean asynchronous;

    /** kind is "sync", "create" or "destroy". */
    public IMessage(IInteraction owner, String name, String kind, ILifeline source, ILifeline target) {
        super(owner, name);
        this.kind = kind;
        this.source = source;
        this.target = target;
    }

    public String getKind() {
        return kind;
    }

    public ILifeline getSource() {
        return source;
    }

    public ILifeline getTarget() {
        return target;
    }

    public IOperation getOperation() {
        return operation;
    }

    /**
     * This stub records no undo here, so an aborted transaction keeps the new operation, while the
     * host's abort rolls back every edit made within it.
     */
    public void setOperation(IOperation operation) throws InvalidEditingException {
        this.operation = operation;
    }

    public String getArgument() {
        return argument;
    }

    public void setArgument(String argument) throws InvalidEditingException {
        this.argument = argument;
    }

    public boolean isAsynchronous() {
        return asynchronous;
    }

    public void setAsynchronous(boolean asynchronous) throws InvalidEditingException {
        this.asynchronous = asynchronous;
    }
}
