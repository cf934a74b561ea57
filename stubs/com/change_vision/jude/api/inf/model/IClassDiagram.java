// Stand-in for the host UML tool's API (DalvavoAPI): a plain in-memory model, not the host itself.
package com.change_vision.jude.api.inf.model;

public class IClassDiagram extends IDiagram {

    public IClassDiagram(IPackage owner, String name) {
        super(owner, name);
    }
}
