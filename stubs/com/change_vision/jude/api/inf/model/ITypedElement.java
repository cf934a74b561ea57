// Stand-in for the host UML tool's API (DalvavoAPI): a plain in-memory model, not the host itself.
package com.change_vision.jude.api.inf.model;

import com.change_vision.jude.api.inf.exception.InvalidEditingException;

/** An element with a type expression: attribute, operation (its return type) or parameter. */
public abstract class ITypedElement extends INamedElement {
    private String typeExpression;

    protected ITypedElement(IElement owner, String name, String typeExpression) {
        super(owner, name);
        this.typeExpression = typeExpression;
    }

    public String getTypeExpression() {
        return typeExpression;
    }

    public void setTypeExpression(String typeExpression) throws InvalidEditingException {
        this.typeExpression = typeExpression;
    }
}
