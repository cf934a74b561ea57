// Stand-in for the host UML tool's API (DalvavoAPI): a plain in-memory model, not the host itself.
package com.change_vision.jude.api.inf.model;

import com.change_vision.jude.api.inf.editor.TransactionManager;
import com.change_vision.jude.api.inf.exception.InvalidUsingException;
import com.change_vision.jude.api.inf.presentation.IPresentation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Base of every model element. Each element knows its owner and what it owns, and every live
 * element is kept in one registry so that it can be found by type or id. An element made inside a
 * transaction is removed again when that transaction is aborted.
 */
public abstract class IElement {
    private static final Map<String, IElement> ELEMENTS = Collections.synchronizedMap(new LinkedHashMap<>());

    private final String id = UUID.randomUUID().toString();
    private IElement owner;
    final List<IElement> owned = new ArrayList<>();
    final List<IPresentation> presentations = new ArrayList<>();

    protected IElement(IElement owner) {
        setOwner(owner);
        ELEMENTS.put(id, this);
        if (TransactionManager.isInTransaction()) {
            TransactionManager.recordUndo(this::remove);
        }
    }

    /** Every live element, in the order they were made, for lookups by type and id. */
    public static List<IElement> all() {
        synchronized (ELEMENTS) {
            return new ArrayList<>(ELEMENTS.values());
        }
    }

    /** The live element with this id, or null. */
    public static IElement byId(String id) {
        return ELEMENTS.get(id);
    }

    public String getId() {
        return id;
    }

    public IElement getOwner() {
        return owner;
    }

    /** Where this element is shown: one presentation per diagram that shows it. */
    public IPresentation[] getPresentations() throws InvalidUsingException {
        return presentations.toArray(new IPresentation[0]);
    }

    /** Stand-in internals: the plug-in deletes through BasicModelEditor.delete. */
    public void remove() {
        if (ELEMENTS.remove(id) == null) {
            return;
        }
        new ArrayList<>(owned).forEach(IElement::remove);
        new ArrayList<>(presentations).forEach(IPresentation::remove);
        setOwner(null);
        removed();
    }

    /** Stand-in internals: points a reference to one class at another. */
    void replaceReference(IClass from, IClass to) {
    }

    /** Runs once, after this element has been removed, to remove what cannot live without it. */
    protected void removed() {
    }

    /** Stand-in internals: moves this element under another owner. */
    public void setOwner(IElement newOwner) {
        if (owner != null) {
            owner.owned.remove(this);
        }
        owner = newOwner;
        if (newOwner != null) {
            newOwner.owned.add(this);
        }
    }

    /** Stand-in internals: records a presentation that shows this element. */
    public void addPresentation(IPresentation presentation) {
        presentations.add(presentation);
    }

    public void removePresentation(IPresentation presentation) {
        presentations.remove(presentation);
    }

    <T> List<T> owned(Class<T> type) {
        return owned.stream().filter(type::isInstance).map(type::cast).toList();
    }
}
