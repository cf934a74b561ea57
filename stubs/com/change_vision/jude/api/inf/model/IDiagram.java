// Stand-in for the host UML tool's API (DalvavoAPI): a plain in-memory model, not the host itself.
package com.change_vision.jude.api.inf.model;

import com.change_vision.jude.api.inf.exception.InvalidUsingException;
import com.change_vision.jude.api.inf.presentation.IPresentation;

import java.util.ArrayList;
import java.util.List;

public abstract class IDiagram extends INamedElement {
    private final List<IPresentation> contents = new ArrayList<>();

    protected IDiagram(IPackage owner, String name) {
        super(owner, name);
    }

    /** The presentations drawn on this diagram, in the order they were made. */
    @Override
    public IPresentation[] getPresentations() throws InvalidUsingException {
        return contents.toArray(new IPresentation[0]);
    }

    /** Stand-in internals: the editors add presentations. */
    public void addContent(IPresentation presentation) {
        contents.add(presentation);
    }

    public void removeContent(IPresentation presentation) {
        contents.remove(presentation);
    }

    @Override
    protected void removed() {
        new ArrayList<>(contents).forEach(IPresentation::remove);
    }
}
