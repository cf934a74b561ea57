// Stand-in for the host UML tool's API (DalvavoAPI): a plain in-memory model, not the host itself.
package com.change_vision.jude.api.inf.model;

public class IEnumeration extends IClass {

    public IEnumeration(IElement owner, String name) {
        super(owner, name);
    }

    public IEnumerationLiteral[] getEnumerationLiterals() {
        return owned(IEnumerationLiteral.class).toArray(new IEnumerationLiteral[0]);
    }
}
