// Stand-in for the host UML tool's API (DalvavoAPI): a plain in-memory model, not the host itself.
package com.change_vision.jude.api.inf.view;

import com.change_vision.jude.api.inf.model.IDiagram;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The diagrams open in the host's editor, in the order they were opened. */
public class IDiagramViewManager {
    private final List<IDiagram> openDiagrams = new CopyOnWriteArrayList<>();

    public void open(IDiagram diagram) {
        openDiagrams.remove(diagram);
        openDiagrams.add(diagram);
    }

    public void close(IDiagram diagram) {
        openDiagrams.remove(diagram);
    }

    public IDiagram[] getOpenDiagrams() {
        return openDiagrams.toArray(new IDiagram[0]);
    }
}
