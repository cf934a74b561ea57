// Stand-in for the host UML tool's API (DalvavoAPI): a plain in-memory model, not the host itself.
package com.change_vision.jude.api.inf.model;

import com.change_vision.jude.api.inf.exception.InvalidEditingException;

public class IInteractionOperand extends INamedElement {
    private String guard;

    public IInteractionOperand(ICombinedFragment owner, String name, String guard) {
        super(owner, name);
        this.guard = guard;
    }

    public String getGuard() {
        return guard;
    }

    public void setGuard(String guard) throws InvalidEditingException {
        this.guard = guard;
    }

    public ILifeline[] getLifelines() {
        return ((ICombinedFragment) getOwner()).getCoveredLifelines();
    }
}
