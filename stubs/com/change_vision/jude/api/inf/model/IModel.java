// Stand-in for the host UML tool's API (DalvavoAPI): a plain in-memory model, not the host itself.
package com.change_vision.jude.api.inf.model;

/** The root package of a project. */
public class IModel extends IPackage {

    public IModel(String name) {
        super(null, name);
    }
}
