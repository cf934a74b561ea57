// Stand-in for the host UML tool's API (DalvavoAPI): a plain in-memory model, not the host itself.
package com.change_vision.jude.api.inf.exception;

public class InvalidEditingException extends Exception {
    private static final long serialVersionUID = 1L;
    private final String key;

    public InvalidEditingException(String key, String message) {
        super(message);
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
