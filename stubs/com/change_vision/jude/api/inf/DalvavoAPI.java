// Stand-in for the host UML tool's API (DalvavoAPI): a plain in-memory model, not the host itself.
package com.change_vision.jude.api.inf;

import com.change_vision.jude.api.inf.project.ProjectAccessor;

public final class DalvavoAPI {
    private static final DalvavoAPI INSTANCE = new DalvavoAPI();
    private final ProjectAccessor projectAccessor = new ProjectAccessor();

    private DalvavoAPI() {
    }

    public static DalvavoAPI getDalvavoAPI() throws ClassNotFoundException {
        return INSTANCE;
    }

    public ProjectAccessor getProjectAccessor() {
        return projectAccessor;
    }
}
