// Stand-in for the host UML tool's API (DalvavoAPI): a plain in-memory model, not the host itself.
package com.change_vision.jude.api.inf.presentation;

import com.change_vision.jude.api.inf.model.IDiagram;
import com.change_vision.jude.api.inf.model.IElement;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class INodePresentation extends IPresentation {
    private final INodePresentation parent;
    private final Rectangle2D.Double bounds;

    public INodePresentation(String type, IElement model, IDiagram diagram, INodePresentation parent,
            double x, double y, double width, double height) {
        super(type, model, diagram);
        this.parent = parent;
        this.bounds = new Rectangle2D.Double(x, y, width, height);
    }

    /** The shape this one sits on, such as the lifeline of an activation, or null. */
    public INodePresentation getParent() {
        return parent;
    }

    public Point2D getLocation() {
        return new Point2D.Double(bounds.x, bounds.y);
    }

    public void setLocation(Point2D location) {
        bounds.x = location.getX();
        bounds.y = location.getY();
    }

    public double getWidth() {
        return bounds.width;
    }

    public double getHeight() {
        return bounds.height;
    }

    public Rectangle2D getRectangle() {
        return (Rectangle2D) bounds.clone();
    }
}
