/*
 * Checks that cancelling a class-diagram reverse asks first, goes on after "No", and after "Yes"
 * closes the progress dialog and leaves the model unchanged, even once the held AI answer arrives.
 * A proxy sits between the plug-in and ChatModelStandIn and holds the class-diagram request on a
 * latch, so the dialog is sure to still be open when Cancel is pressed. The test points the
 * current API configuration at that proxy and opens the latch only after the dialog has closed.
 */
package dalvavo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dalvavo.action.ClassDiagramReverser;
import dalvavo.util.ApiConfig;
import dalvavo.util.ConfigUtil;

import com.sun.net.httpserver.HttpServer;

import java.awt.Window;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ChatModelStandIn;

/** Job 8: Cancel in the progress dialog while the model is still answering. */
class CancelReverseTest {

    /** Passes requests on to the chat model stand-in, holding class-diagram requests until released. */
    private static HttpServer holdingProxy(HttpServer chatModel, CountDownLatch release) throws Exception {
        // Port 0 on the loopback address lets the system pick a free port, which is read back
        // later through getAddress.
        HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        proxy.createContext("/", exchange -> {
            byte[] request = exchange.getRequestBody().readAllBytes();
            try {
                // Only a request whose body carries this prompt text waits on the latch; any other
                // request passes straight through.
                if (new String(request, StandardCharsets.UTF_8).contains("UML Modeling Expert")) {
                    release.await();
                }
                // The request body and path go unchanged to the chat server, and its answer is
                // sent back with status 200 whatever status it had.
                byte[] answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:"
                        + chatModel.getAddress().getPort() + exchange.getRequestURI().getPath()))
                        .POST(HttpRequest.BodyPublishers.ofByteArray(request)).build(),
                        HttpResponse.BodyHandlers.ofByteArray()).body();
                exchange.sendResponseHeaders(200, answer.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            } catch (InterruptedException e) {
                // An interrupted wait sends no answer; the interrupt flag is restored and the
                // finally block still closes the exchange.
                Thread.currentThread().interrupt();
            } finally {
                exchange.close();
            }
        });
        // Without an executor the server would handle exchanges on its one dispatcher thread, so a
        // held request would block every other request.
        proxy.setExecutor(Executors.newCachedThreadPool());
        proxy.start();
        return proxy;
    }

    @Test
    void cancelAsksThenStopsTheReverseAndNothingIsCreated(@TempDir Path code) throws Exception {
        StandIns.write(code, "Kept.java", "package cancelled;\n\npublic class Kept {\n}\n");
        HttpServer chatModel = ChatModelStandIn.start(0, Integer.MAX_VALUE);
        CountDownLatch release = new CountDownLatch(1);
        HttpServer proxy = holdingProxy(chatModel, release);
        ConfigUtil.apiConfigs.put("held", new ApiConfig("held", "http://localhost:" + proxy.getAddress().getPort() + "/v1", "k", "m"));
        ConfigUtil.currentConfigName = "held";

        // execute is queued on the Swing event thread, so the test thread stays free to drive the
        // dialogs.
        SwingUtilities.invokeLater(() -> new ClassDiagramReverser(true, true).execute(code, true));
        // The progress dialog is recognised by the progress bar it holds.
        JDialog progress = Swing.awaitDialog(d -> Swing.find(d, JProgressBar.class, bar -> true) != null);
        Swing.click(progress, "Cancel");
        assertEquals("Do you want to cancel the reverse?", Swing.answerMessage("No"));
        // After "No" the reverse goes on, so the progress dialog must still be showing.
        assertTrue(progress.isShowing());
        Swing.click(progress, "Cancel");
        Swing.answerMessage("Yes");
        Swing.awaitClosed(progress);

        // The held request is released only now, so its answer reaches a reverse that has already
        // been cancelled.
        release.countDown();
        // The wait gives that late answer time to be acted on, if it were, before the model is
        // checked.
        Thread.sleep(3000);
        Swing.flush();
        assertNull(StandIns.findClass("cancelled::Kept"));
        assertEquals(List.of(), StandIns.openDiagrams());
        // No message dialog may be left showing, so a confirmed cancel ends with neither a result
        // message nor an error message.
        assertEquals(List.of(), Arrays.stream(Window.getWindows()).filter(Window::isShowing)
                .filter(w -> w instanceof JDialog d && Swing.find(d, JOptionPane.class, p -> true) != null).toList());
        proxy.stop(0);
        chatModel.stop(0);
    }
}
