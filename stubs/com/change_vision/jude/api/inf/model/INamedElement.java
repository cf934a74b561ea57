// Stand-in for the host UML tool's API (DalvavoAPI): a plain in-memory model, not the host itself.
package com.change_vision.jude.api.inf.model;

import com.change_vision.jude.api.inf.exception.InvalidEditingException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class INamedElement extends IElement {
    private String name;
    private String visibility = "public";
    final List<String> stereotypes = new ArrayList<>();
    final Map<String, String> taggedValues = new LinkedHashMap<>();

    protected INamedElement(IElement owner, String name) {
        super(owner);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Setters in this stub record no undo, so an aborted transaction keeps the new name, while the
     * host's abort rolls back all edits made within it.
     */
    public void setName(String name) throws InvalidEditingException {
        this.name = name;
    }

    public String getVisibility() {
        return visibility;
    }

    public void setVisibility(String visibility) throws InvalidEditingException {
        this.visibility = visibility;
    }

    public String[] getStereotypes() {
        return stereotypes.toArray(new String[0]);
    }

    public boolean hasStereotype(String stereotype) {
        return stereotypes.contains(stereotype);
    }

    public void addStereotype(String stereotype) throws InvalidEditingException {
        if (!stereotypes.contains(stereotype)) {
            stereotypes.add(stereotype);
        }
    }

    /** Stand-in internals: the plug-in adds tagged values through BasicModelEditor. */
    public void putTaggedValue(String key, String value) {
        taggedValues.put(key, value);
    }

    @Override
    public String toString() {
        return name;
    }
}
