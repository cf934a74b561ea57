// Stand-in for the host UML tool's API (DalvavoAPI): a plain in-memory model, not the host itself.
package com.change_vision.jude.api.inf.ui;

import javax.swing.JFrame;

/** The host's main window, as handed to a plug-in action. */
public interface IWindow {

    JFrame getParent();
}
