// Stand-in for the host UML tool's API (DalvavoAPI): a plain in-memory model, not the host itself.
package com.change_vision.jude.api.inf.presentation;

import com.change_vision.jude.api.inf.model.IDiagram;
import com.change_vision.jude.api.inf.model.IElement;

public class ILinkPresentation extends IPresentation {
    private final INodePresentation source;
    private final INodePresentation target;

    public ILinkPresentation(String type, IElement model, IDiagram diagram, INodePresentation source,
            INodePresentation target) {
        super(type, model, diagram);
        this.source = source;
        this.target = target;
    }

    public INodePresentation getSource() {
        return source;
    }

    public INodePresentation getTarget() {
        return target;
    }
}
