// Stand-in for the host UML tool's API (DalvavoAPI): a plain in-memory model, not the host itself.
package com.change_vision.jude.api.inf.model;

/** What a sequence diagram shows: its lifelines, messages and combined fragments. */
public class IInteraction extends INamedElement {

    public IInteraction(ISequenceDiagram owner, String name) {
        super(owner, name);
    }

    public ILifeline[] getLifelines() {
        return owned(ILifeline.class).toArray(new ILifeline[0]);
    }

    public IMessage[] getMessages() {
        return owned(IMessage.class).toArray(new IMessage[0]);
    }

    public ICombinedFragment[] getFragments() {
        return owned(ICombinedFragment.class).toArray(new ICombinedFragment[0]);
    }
}
