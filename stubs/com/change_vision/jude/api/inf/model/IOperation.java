// Stand-in for the host UML tool's API (DalvavoAPI): a plain in-memory model, not the host itself.
package com.change_vision.jude.api.inf.model;

import com.change_vision.jude.api.inf.exception.InvalidEditingException;

/** An operation; its type expression is the return type. */
public class IOperation extends ITypedElement {
    private boolean isStatic;
    private boolean isAbstract;
    private boolean isLeaf;

    public IOperation(IClass owner, String name, String returnType) {
        super(owner, name, returnType);
    }

    public IParameter[] getParameters() {
        return owned(IParameter.class).toArray(new IParameter[0]);
    }

    public boolean isStatic() {
        return isStatic;
    }

    public void setStatic(boolean isStatic) throws InvalidEditingException {
        this.isStatic = isStatic;
    }

    public boolean isAbstract() {
        return isAbstract;
    }

    public void setAbstract(boolean isAbstract) throws InvalidEditingException {
        this.isAbstract = isAbstract;
    }

    public boolean isLeaf() {
        return isLeaf;
    }

    public void setLeaf(boolean isLeaf) throws InvalidEditingException {
        this.isLeaf = isLeaf;
    }
}
