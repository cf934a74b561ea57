// Stand-in for the host UML tool's API (DalvavoAPI): a plain in-memory model, not the host itself.
package com.change_vision.jude.api.inf.model;

import com.change_vision.jude.api.inf.exception.InvalidEditingException;

/**
 * A field of a class, an end of an association (then typed by the class at that end and owned by
 * the class at the other end), or a qualifier of an association end.
 */
public class IAttribute extends ITypedElement {
    private IClass type;
    private IAssociation association;
    private boolean isStatic;
    private boolean isChangeable = true;
    private String initialValue = "";
    private String[][] multiplicity = new String[0][];
    private String navigability = "Unspecified";
    private AggregationKind aggregationKind = AggregationKind.NONE;

    public IAttribute(IElement owner, String name, String typeExpression, IClass type) {
        super(owner, name, typeExpression);
        this.type = type;
    }

    /** The class that types an association end or a qualifier, or null for a plain field. */
    public IClass getType() {
        return type;
    }

    @Override
    void replaceReference(IClass from, IClass to) {
        if (type == from) {
            type = to;
        }
    }

    public IAssociation getAssociation() {
        return association;
    }

    void setAssociation(IAssociation association) {
        this.association = association;
    }

    public IAttribute[] getQualifiers() {
        return owned(IAttribute.class).toArray(new IAttribute[0]);
    }

    public boolean isStatic() {
        return isStatic;
    }

    public void setStatic(boolean isStatic) throws InvalidEditingException {
        this.isStatic = isStatic;
    }

    public boolean isChangeable() {
        return isChangeable;
    }

    public void setChangeable(boolean isChangeable) throws InvalidEditingException {
        this.isChangeable = isChangeable;
    }

    public String getInitialValue() {
        return initialValue;
    }

    public void setInitialValue(String initialValue) throws InvalidEditingException {
        this.initialValue = initialValue;
    }

    /** Each range is {lower, upper} or {single}, such as {"0", "*"} or {"1"}. */
    public String[][] getMultiplicityStrings() {
        return multiplicity;
    }

    public void setMultiplicityStrings(String[][] multiplicity) throws InvalidEditingException {
        this.multiplicity = multiplicity;
    }

    public String getNavigability() {
        return navigability;
    }

    public void setNavigability(String navigability) throws InvalidEditingException {
        this.navigability = navigability;
    }

    public AggregationKind getAggregationKind() {
        return aggregationKind;
    }

    public void setAggregationKind(AggregationKind aggregationKind) throws InvalidEditingException {
        this.aggregationKind = aggregationKind;
    }

    /** An association end cannot live alone, so removing one removes its association. */
    @Override
    protected void removed() {
        if (association != null) {
            association.remove();
        }
    }
}
