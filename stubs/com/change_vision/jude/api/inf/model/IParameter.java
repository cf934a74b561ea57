// Stand-in for the host UML tool's API (DalvavoAPI): a plain in-memory model, not the host itself.
package com.change_vision.jude.api.inf.model;

public class IParameter extends ITypedElement {

    public IParameter(IOperation owner, String name, String typeExpression) {
        super(owner, name, typeExpression);
    }
}
