// Stand-in for the host UML tool's API (DalvavoAPI): a plain in-memory model, not the host itself.
package com.change_vision.jude.api.inf.view;

public class IViewManager {
    private final IDiagramViewManager diagramViewManager = new IDiagramViewManager();

    public IDiagramViewManager getDiagramViewManager() {
        return diagramViewManager;
    }

    /** The host would show no messages of its own while true; the stand-in shows none anyway. */
    public void setRestrainMessage(boolean restrainMessage) {
    }
}
