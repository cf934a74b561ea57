// Stand-in for the host UML tool's API (DalvavoAPI): a plain in-memory model, not the host itself.
package com.change_vision.jude.api.inf.model;

public class IClassifierTemplateParameter extends INamedElement {

    public IClassifierTemplateParameter(IClass owner, String name) {
        super(owner, name);
    }
}
