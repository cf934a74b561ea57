// Stand-in for the host UML tool's API (DalvavoAPI): a plain in-memory model, not the host itself.
package com.change_vision.jude.api.inf.presentation;

import com.change_vision.jude.api.inf.editor.TransactionManager;
import com.change_vision.jude.api.inf.exception.InvalidEditingException;
import com.change_vision.jude.api.inf.model.IDiagram;
import com.change_vision.jude.api.inf.model.IElement;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** A shape on a diagram. Its type names what it draws, such as "Class", "Lifeline" or "Message". */
public abstract class IPresentation {
    private final String id = UUID.randomUUID().toString();
    private final String type;
    private IElement model;
    private final IDiagram diagram;
    private final Map<String, String> properties = new LinkedHashMap<>();

    protected IPresentation(String type, IElement model, IDiagram diagram) {
        this.type = type;
        this.model = model;
        this.diagram = diagram;
        diagram.addContent(this);
        if (model != null) {
            model.addPresentation(this);
        }
        if (TransactionManager.isInTransaction()) {
            TransactionManager.recordUndo(this::remove);
        }
    }

    public String getID() {
        return id;
    }

    public String getType() {
        return type;
    }

    /** The element drawn, or null for a shape without one, such as an activation. */
    public IElement getModel() {
        return model;
    }

    /** Stand-in internals: shows another element in this shape. */
    public void setModel(IElement newModel) {
        model.removePresentation(this);
        model = newModel;
        newModel.addPresentation(this);
    }

    public IDiagram getDiagram() {
        return diagram;
    }

    public String getProperty(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, String value) throws InvalidEditingException {
        properties.put(key, value);
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    /** Stand-in internals: takes this shape off its diagram. */
    public void remove() {
        diagram.removeContent(this);
        if (model != null) {
            model.removePresentation(this);
        }
    }
}
