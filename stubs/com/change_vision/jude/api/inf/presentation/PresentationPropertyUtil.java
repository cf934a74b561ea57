// Stand-in for the host UML tool's API (DalvavoAPI): a plain in-memory model, not the host itself.
package com.change_vision.jude.api.inf.presentation;

public final class PresentationPropertyUtil {

    private PresentationPropertyUtil() {
    }

    /** The key of a combined fragment property that holds the height of operand index - 1. */
    public static String createOperandLengthKey(int index) {
        return "operand." + index + ".length";
    }
}
