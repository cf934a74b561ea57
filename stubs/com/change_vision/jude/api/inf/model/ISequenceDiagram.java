// Stand-in for the host UML tool's API (DalvavoAPI): a plain in-memory model, not the host itself.
package com.change_vision.jude.api.inf.model;

public class ISequenceDiagram extends IDiagram {
    private final IInteraction interaction;

    public ISequenceDiagram(IPackage owner, String name) {
        super(owner, name);
        interaction = new IInteraction(this, name);
    }

    public IInteraction getInteraction() {
        return interaction;
    }
}
