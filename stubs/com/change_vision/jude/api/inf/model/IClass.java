// Stand-in for the host UML tool's API (DalvavoAPI): a plain in-memory model, not the host itself.
package com.change_vision.jude.api.inf.model;

import com.change_vision.jude.api.inf.exception.InvalidEditingException;

import java.util.ArrayList;

public class IClass extends INamedElement {
    private boolean isAbstract;
    private boolean isLeaf;

    public IClass(IElement owner, String name) {
        super(owner, name);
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

    /** A class that has subclasses cannot be a leaf. */
    public void setLeaf(boolean isLeaf) throws InvalidEditingException {
        if (isLeaf && getSpecializations().length > 0) {
            throw new InvalidEditingException("leafError", getName() + " has subclasses and cannot be a leaf.");
        }
        this.isLeaf = isLeaf;
    }

    public IAttribute[] getAttributes() {
        return owned(IAttribute.class).toArray(new IAttribute[0]);
    }

    public IOperation[] getOperations() {
        return owned(IOperation.class).toArray(new IOperation[0]);
    }

    public IClass[] getNestedClasses() {
        return owned(IClass.class).toArray(new IClass[0]);
    }

    public IClassifierTemplateParameter[] getTemplateParameters() {
        return owned(IClassifierTemplateParameter.class).toArray(new IClassifierTemplateParameter[0]);
    }

    /** The generalizations to this class's super classes. */
    public IGeneralization[] getGeneralizations() {
        return owned(IGeneralization.class).toArray(new IGeneralization[0]);
    }

    /** The generalizations from this class's subclasses. */
    public IGeneralization[] getSpecializations() {
        return all().stream().filter(e -> e instanceof IGeneralization g && g.getSuperType() == this)
                .toArray(IGeneralization[]::new);
    }

    public IRealization[] getClientRealizations() {
        return owned(IRealization.class).toArray(new IRealization[0]);
    }

    /**
     * Stand-in internals: an enumeration takes this class's place, with its name, stereotypes,
     * tagged values, members, relations and shapes, and this class is removed.
     */
    public IEnumeration becomeEnumeration() {
        IEnumeration enumeration = new IEnumeration(getOwner(), getName());
        enumeration.stereotypes.addAll(stereotypes);
        enumeration.taggedValues.putAll(taggedValues);
        new ArrayList<>(owned).forEach(element -> element.setOwner(enumeration));
        new ArrayList<>(presentations).forEach(presentation -> presentation.setModel(enumeration));
        all().forEach(element -> element.replaceReference(this, enumeration));
        remove();
        return enumeration;
    }
}
