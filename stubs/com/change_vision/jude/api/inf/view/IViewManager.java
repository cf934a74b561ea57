// Stand-in for the host UML tool's API (DalvavoAPI): a plain in-memory model, not the host itself.
package com.change_vision.jude.api.inf.view;

public class IViewManager {
    private final IDiagramViewManager diagramViewManager = new IDiagramViewManager();
    private boolean restrainMessage;

    public IDiagramViewManager getDiagramViewManager() {
        return diagramViewManager;
    }

    /** While true, the host shows no messages of its own. */
    public void setRestrainMessage(boolean restrainMessage) {
        this.restrainMessage = restrainMessage;
    }

    public boolean isRestrainMessage() {
        return restrainMessage;
    }
}
