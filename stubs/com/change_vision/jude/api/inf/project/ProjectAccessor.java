// Stand-in for the host UML tool's API (DalvavoAPI): a plain in-memory model, not the host itself.
package com.change_vision.jude.api.inf.project;

import com.change_vision.jude.api.inf.editor.BasicModelEditor;
import com.change_vision.jude.api.inf.editor.ClassDiagramEditor;
import com.change_vision.jude.api.inf.editor.SequenceDiagramEditor;
import com.change_vision.jude.api.inf.exception.InvalidUsingException;
import com.change_vision.jude.api.inf.exception.ProjectNotFoundException;
import com.change_vision.jude.api.inf.model.IElement;
import com.change_vision.jude.api.inf.model.IModel;
import com.change_vision.jude.api.inf.view.IViewManager;

import java.util.List;

/** One project, open from the start, with its editors and its view. */
public class ProjectAccessor {
    private final IModel project = new IModel("untitled");
    private final IViewManager viewManager = new IViewManager();
    private final BasicModelEditor basicModelEditor = new BasicModelEditor();
    private final ClassDiagramEditor classDiagramEditor = new ClassDiagramEditor();
    private final SequenceDiagramEditor sequenceDiagramEditor = new SequenceDiagramEditor();

    public IModel getProject() throws ProjectNotFoundException {
        return project;
    }

    public String getDalvavoEdition() {
        return "professional";
    }

    public IViewManager getViewManager() throws InvalidUsingException {
        return viewManager;
    }

    public BasicModelEditor getBasicModelEditor() throws InvalidUsingException {
        return basicModelEditor;
    }

    public ClassDiagramEditor getClassDiagramEditor() throws InvalidUsingException {
        return classDiagramEditor;
    }

    public SequenceDiagramEditor getSequenceDiagramEditor() throws InvalidUsingException {
        return sequenceDiagramEditor;
    }

    /** The element of the project with this id, or null. */
    public IElement findElementById(String id) throws ProjectNotFoundException {
        return IElement.byId(id);
    }

    /** Every element of the project that is of the given type. */
    public <T extends IElement> List<T> findElements(Class<T> type) throws ProjectNotFoundException {
        return IElement.all().stream().filter(type::isInstance).map(type::cast).toList();
    }
}
