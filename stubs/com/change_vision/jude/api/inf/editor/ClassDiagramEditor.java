// Stand-in for the host UML tool's API (DalvavoAPI): a plain in-memory model, not the host itself.
package com.change_vision.jude.api.inf.editor;

import com.change_vision.jude.api.inf.exception.InvalidEditingException;
import com.change_vision.jude.api.inf.model.IClassDiagram;
import com.change_vision.jude.api.inf.model.IDiagram;
import com.change_vision.jude.api.inf.model.IElement;
import com.change_vision.jude.api.inf.model.IPackage;
import com.change_vision.jude.api.inf.presentation.ILinkPresentation;
import com.change_vision.jude.api.inf.presentation.INodePresentation;

import java.awt.geom.Point2D;

/** Draws on the class diagram it was last given or made. */
public class ClassDiagramEditor {
    private static final double NODE_WIDTH = 160;
    private static final double NODE_HEIGHT = 80;
    private IDiagram diagram;

    public void setDiagram(IDiagram diagram) {
        this.diagram = diagram;
    }

    public IClassDiagram createClassDiagram(IPackage owner, String name) throws InvalidEditingException {
        TransactionManager.checkInTransaction();
        IClassDiagram classDiagram = new IClassDiagram(owner, name);
        diagram = classDiagram;
        return classDiagram;
    }

    public INodePresentation createNodePresentation(IElement model, Point2D location) throws InvalidEditingException {
        TransactionManager.checkInTransaction();
        return new INodePresentation(typeOf(model), model, diagram, null, location.getX(), location.getY(), NODE_WIDTH, NODE_HEIGHT);
    }

    public ILinkPresentation createLinkPresentation(IElement model, INodePresentation source, INodePresentation target)
            throws InvalidEditingException {
        TransactionManager.checkInTransaction();
        return new ILinkPresentation(typeOf(model), model, diagram, source, target);
    }

    /** "Class", "Enumeration", "Association" and so on, from the model type. */
    private static String typeOf(IElement model) {
        return model.getClass().getSimpleName().substring(1);
    }
}
