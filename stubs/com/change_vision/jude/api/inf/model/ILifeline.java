// Stand-in for the host UML tool's API (DalvavoAPI): a plain in-memory model, not the host itself.
package com.change_vision.jude.api.inf.model;

import com.change_vision.jude.api.inf.exception.InvalidEditingException;

public class ILifeline extends INamedElement {
    private IClass base;

    public ILifeline(IInteraction owner, String name) {
        super(owner, name);
    }

    public IClass getBase() {
        return base;
    }

    public void setBase(IClass base) throws InvalidEditingException {
        this.base = base;
    }

    @Override
    void replaceReference(IClass from, IClass to) {
        if (base == from) {
            base = to;
        }
    }
}
