// Stand-in for the host UML tool's API (DalvavoAPI): a plain in-memory model, not the host itself.
package com.change_vision.jude.api.inf.model;

import com.change_vision.jude.api.inf.exception.InvalidEditingException;

import java.util.List;

/** Its operands cover the lifelines that lie under the fragment when it is made. */
public class ICombinedFragment extends INamedElement {
    private final String interactionOperator;
    private final List<ILifeline> coveredLifelines;

    public ICombinedFragment(IInteraction owner, String name, String interactionOperator, List<ILifeline> coveredLifelines) {
        super(owner, name);
        this.interactionOperator = interactionOperator;
        this.coveredLifelines = coveredLifelines;
        new IInteractionOperand(this, "", "");
    }

    public String getInteractionOperator() {
        return interactionOperator;
    }

    public IInteractionOperand[] getInteractionOperands() {
        return owned(IInteractionOperand.class).toArray(new IInteractionOperand[0]);
    }

    public IInteractionOperand addInteractionOperand(String name, String guard) throws InvalidEditingException {
        return new IInteractionOperand(this, name, guard);
    }

    ILifeline[] getCoveredLifelines() {
        return coveredLifelines.toArray(new ILifeline[0]);
    }
}
