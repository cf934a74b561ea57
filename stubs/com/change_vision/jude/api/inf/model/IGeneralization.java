// Stand-in for the host UML tool's API (DalvavoAPI): a plain in-memory model, not the host itself.
package com.change_vision.jude.api.inf.model;

/** Owned by the subclass. */
public class IGeneralization extends INamedElement {
    private IClass superType;

    public IGeneralization(IClass subType, IClass superType, String name) {
        super(subType, name);
        this.superType = superType;
    }

    public IClass getSuperType() {
        return superType;
    }

    @Override
    void replaceReference(IClass from, IClass to) {
        if (superType == from) {
            superType = to;
        }
    }
}
