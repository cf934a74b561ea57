// Stand-in for the host UML tool's API (DalvavoAPI): a plain in-memory model, not the host itself.
package com.change_vision.jude.api.inf.model;

import java.util.Arrays;

/** Member end 0 is typed by the first class, member end 1 by the second. */
public class IAssociation extends INamedElement {
    private final IAttribute[] memberEnds;

    public IAssociation(IElement owner, String name, IAttribute firstEnd, IAttribute secondEnd) {
        super(owner, name);
        memberEnds = new IAttribute[] { firstEnd, secondEnd };
        firstEnd.setAssociation(this);
        secondEnd.setAssociation(this);
    }

    public IAttribute[] getMemberEnds() {
        return memberEnds.clone();
    }

    @Override
    protected void removed() {
        Arrays.stream(memberEnds).forEach(IAttribute::remove);
    }
}
