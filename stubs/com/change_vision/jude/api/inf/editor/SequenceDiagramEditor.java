// Stand-in for the host UML tool's API (DalvavoAPI): a plain in-memory model, not the host itself.
package com.change_vision.jude.api.inf.editor;

import com.change_vision.jude.api.inf.exception.InvalidEditingException;
import com.change_vision.jude.api.inf.exception.InvalidUsingException;
import com.change_vision.jude.api.inf.model.ICombinedFragment;
import com.change_vision.jude.api.inf.model.IDiagram;
import com.change_vision.jude.api.inf.model.ILifeline;
import com.change_vision.jude.api.inf.model.IMessage;
import com.change_vision.jude.api.inf.model.IPackage;
import com.change_vision.jude.api.inf.model.ISequenceDiagram;
import com.change_vision.jude.api.inf.presentation.ILinkPresentation;
import com.change_vision.jude.api.inf.presentation.INodePresentation;

import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.List;

/**
 * Draws on the sequence diagram it was last given or made. A sync message starts a new activation
 * on the target lifeline and ends on it; a create message moves the created lifeline down to the
 * message and ends on that lifeline.
 */
public class SequenceDiagramEditor {
    private static final double LIFELINE_Y = 20;
    private static final double LIFELINE_WIDTH = 100;
    private static final double LIFELINE_HEAD = 40;
    private static final double ACTIVATION_WIDTH = 10;
    private static final double ACTIVATION_HEIGHT = 30;
    private ISequenceDiagram diagram;

    public void setDiagram(IDiagram diagram) throws InvalidUsingException {
        if (!(diagram instanceof ISequenceDiagram sequenceDiagram)) {
            throw new InvalidUsingException("Not a sequence diagram: " + diagram);
        }
        this.diagram = sequenceDiagram;
    }

    public ISequenceDiagram createSequenceDiagram(IPackage owner, String name) throws InvalidEditingException {
        TransactionManager.checkInTransaction();
        diagram = new ISequenceDiagram(owner, name);
        return diagram;
    }

    public INodePresentation createLifeline(String name, double x) throws InvalidEditingException {
        TransactionManager.checkInTransaction();
        ILifeline lifeline = new ILifeline(diagram.getInteraction(), name);
        INodePresentation presentation = new INodePresentation("Lifeline", lifeline, diagram, null, x, LIFELINE_Y,
                LIFELINE_WIDTH, LIFELINE_HEAD);
        presentation.setProperty("lifeline_length", "400");
        return presentation;
    }

    public ILinkPresentation createMessage(String name, INodePresentation source, INodePresentation target, double y)
            throws InvalidEditingException {
        TransactionManager.checkInTransaction();
        INodePresentation lifeline = lifelineOf(target);
        double x = lifeline.getLocation().getX() + (lifeline.getWidth() - ACTIVATION_WIDTH) / 2;
        INodePresentation activation = new INodePresentation("Activation", null, diagram, lifeline, x, y,
                ACTIVATION_WIDTH, ACTIVATION_HEIGHT);
        return link("sync", name, source, lifeline, activation);
    }

    public ILinkPresentation createCreateMessage(String name, INodePresentation source, INodePresentation target, double y)
            throws InvalidEditingException {
        TransactionManager.checkInTransaction();
        INodePresentation lifeline = lifelineOf(target);
        lifeline.setLocation(new Point2D.Double(lifeline.getLocation().getX(), y - lifeline.getHeight() / 2));
        return link("create", name, source, lifeline, lifeline);
    }

    /**
     * This stub never uses y and adds no shape at that height. It only links source to the
     * target's lifeline, unlike the host editor, where y sets the message's vertical position.
     */
    public ILinkPresentation createDestroyMessage(String name, INodePresentation source, INodePresentation target, double y)
            throws InvalidEditingException {
        TransactionManager.checkInTransaction();
        INodePresentation lifeline = lifelineOf(target);
        return link("destroy", name, source, lifeline, lifeline);
    }

    /** The fragment covers the lifelines whose middle lies between its left and right edges. */
    public INodePresentation createCombinedFragment(String name, String kind, Point2D location, double width, double height)
            throws InvalidEditingException, InvalidUsingException {
        TransactionManager.checkInTransaction();
        double left = location.getX();
        List<ILifeline> covered = Arrays.stream(diagram.getPresentations())
                .filter(p -> p instanceof INodePresentation node && node.getModel() instanceof ILifeline
                        && node.getRectangle().getCenterX() >= left && node.getRectangle().getCenterX() <= left + width)
                .map(p -> (ILifeline) p.getModel()).toList();
        ICombinedFragment fragment = new ICombinedFragment(diagram.getInteraction(), name, kind, covered);
        return new INodePresentation("CombinedFragment", fragment, diagram, null, left, location.getY(), width, height);
    }

    private ILinkPresentation link(String kind, String name, INodePresentation source, INodePresentation targetLifeline,
            INodePresentation end) {
        IMessage message = new IMessage(diagram.getInteraction(), name, kind, (ILifeline) lifelineOf(source).getModel(),
                (ILifeline) targetLifeline.getModel());
        return new ILinkPresentation("Message", message, diagram, source, end);
    }

    private static INodePresentation lifelineOf(INodePresentation node) {
        INodePresentation lifeline = node;
        while (!(lifeline.getModel() instanceof ILifeline)) {
            lifeline = lifeline.getParent();
        }
        return lifeline;
    }
}
