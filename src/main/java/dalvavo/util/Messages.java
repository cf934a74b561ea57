package dalvavo.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts shown to the user, read from the dalvavo/util/messages bundle. Arguments fill the
 * {0}-style places of a text through MessageFormat.
 */
public final class Messages {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("dalvavo.util.messages");

    private Messages() {
    }

    /**
     * Returns the text for key with args filled in. A key the bundle lacks comes back as the key
     * itself, so a missing text shows up without breaking the dialog.
     */
    public static String getString(String key, Object... args) {
        try {
            return MessageFormat.format(BUNDLE.getString(key), args);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
