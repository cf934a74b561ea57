// Stand-in for the host UML tool's API (DalvavoAPI): a plain in-memory model, not the host itself.
package com.change_vision.jude.api.inf.model;

/** Owned by the implementing class. */
public class IRealization extends INamedElement {
    private IClass supplier;

    public IRealization(IClass client, IClass supplier, String name) {
        super(client, name);
        this.supplier = supplier;
    }

    public IClass getSupplier() {
        return supplier;
    }

    @Override
    void replaceReference(IClass from, IClass to) {
        if (supplier == from) {
            supplier = to;
        }
    }
}
