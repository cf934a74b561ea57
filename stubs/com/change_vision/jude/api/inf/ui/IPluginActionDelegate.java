// Stand-in for the host UML tool's API (DalvavoAPI): a plain in-memory model, not the host itself.
package com.change_vision.jude.api.inf.ui;

/** A plug-in action the host runs from its menu. */
public interface IPluginActionDelegate {

    Object run(IWindow window);
}
