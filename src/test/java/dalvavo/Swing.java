package dalvavo;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Drives the plug-in's windows from a test thread, as a user would. */
public final class Swing {

    private Swing() {
    }

    /** Waits for a visible dialog that matches, and returns it. */
    public static JDialog awaitDialog(Predicate<JDialog> matches) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (System.nanoTime() < deadline) {
            Optional<JDialog> dialog = Arrays.stream(Window.getWindows())
                    .filter(window -> window instanceof JDialog && window.isShowing()).map(JDialog.class::cast)
                    .filter(matches).findFirst();
            if (dialog.isPresent()) {
                return dialog.get();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No such dialog appeared.");
    }

    public static JDialog awaitDialog(String title) throws InterruptedException {
        return awaitDialog(dialog -> title.equals(dialog.getTitle()));
    }

    /** Waits for a message box, answers it with the button of that text, and returns its message. */
    public static String answerMessage(String buttonText) throws Exception {
        JDialog dialog = awaitDialog(d -> find(d, JOptionPane.class, pane -> true) != null);
        String message = String.valueOf(find(dialog, JOptionPane.class, pane -> true).getMessage());
        click(dialog, buttonText);
        return message;
    }

    /** Waits for a message box, closes it with its OK button, and returns its message. */
    public static String closeMessage() throws Exception {
        return answerMessage("OK");
    }

    public static void click(Container container, String buttonText) throws Exception {
        AbstractButton button = find(container, AbstractButton.class, b -> buttonText.equals(b.getText()));
        if (button == null) {
            throw new AssertionError("No button " + buttonText);
        }
        // Clicked later on the event thread: a click that opens a modal dialog returns only when
        // that dialog closes. The empty call then waits until the click has been handled or its
        // dialog runs the event loop.
        SwingUtilities.invokeLater(button::doClick);
        flush();
    }

    /** Waits until the events queued so far have been handled. */
    public static void flush() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
        });
    }

    /** The first component of that type in the container's tree that matches. */
    public static <T> T find(Container container, Class<T> type, Predicate<T> matches) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component) && matches.test(type.cast(component))) {
                return type.cast(component);
            }
            if (component instanceof Container child) {
                T found = find(child, type, matches);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits until the dialog is closed. */
    public static void awaitClosed(Window window) throws Exception {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (window.isShowing()) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("The window stayed open.");
            }
            Thread.sleep(50);
        }
        flush();
    }
}
