/*
 * Both constructors call closeOnEscape once the superclass has built the dialog, which binds
 * Escape through the root pane's input and action maps.
 */
package dalvavo.ui;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

/**
 * A dialog that the Escape key closes, the same way as its Cancel button: by dispose, without
 * saving anything.
 */
public class EscDialog extends JDialog {

    private static final long serialVersionUID = 1L;
    /**
     * Key that ties the Escape binding in the input map to its action in the action map; both maps
     * must use the same key.
     */
    private static final String CLOSE_ACTION = "dalvavo.esc.close";

    public EscDialog(Window owner, String title, Dialog.ModalityType modalityType) {
        super(owner, title, modalityType);
        // Runs after super because it needs the root pane that the JDialog constructor creates.
        closeOnEscape();
    }

    public EscDialog(Dialog owner, String title, boolean modal) {
        super(owner, title, modal);
        closeOnEscape();
    }

    private void closeOnEscape() {
        // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever component inside the dialog holds the
        // focus.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), CLOSE_ACTION);
        getRootPane().getActionMap().put(CLOSE_ACTION, new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
    }
}
