// Stand-in for the host UML tool's API (DalvavoAPI): a plain in-memory model, not the host itself.
package com.change_vision.jude.api.inf.model;

public class IPackage extends INamedElement {

    public IPackage(IElement owner, String name) {
        super(owner, name);
    }

    /** The packages and classes directly in this package. */
    public INamedElement[] getOwnedElements() {
        return owned.stream().filter(e -> e instanceof IPackage || e instanceof IClass)
                .toArray(INamedElement[]::new);
    }

    public IDiagram[] getDiagrams() {
        return owned(IDiagram.class).toArray(new IDiagram[0]);
    }
}
