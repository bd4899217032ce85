package dornero.xm.app.dornero;

import android.database.DataSetObserver;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

import stubs.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Set-up shared by the job tests and the start command: the server stand-in on this machine, and
 * Retrofit handing its callbacks to the main thread as on a device (it picks its Android platform
 * from the VM's name).
 */
public abstract class ServerTest {
    static final int PORT = Integer.getInteger("stub.port", 8089);

    static {
        System.setProperty("java.vm.name", "Dalvik");
        System.setProperty("dornero.url", "http://localhost:" + PORT + "/");
    }

    protected static StubServer server;
    private static HttpServer erring;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        if (erring != null) erring.stop(0);   // left up by a failed test
    }

    /** Stops the stand-in; until the returned server stops, its port answers every request with status 500 and no body. */
    protected static HttpServer erring() throws IOException {
        server.stop();
        erring = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        erring.createContext("/", x -> { x.sendResponseHeaders(500, -1); x.close(); });
        erring.start();
        return erring;
    }

    /** Runs the main looper and the clock until cond holds: replies, picture downloads, delayed messages. */
    protected static void waitFor(Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!cond.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            step();
        }
    }

    /** Lets the app run for about ms of its clock. */
    protected static void settle(long ms) throws Exception {
        for (long t = 0; t < ms; t += 50) step();
    }

    private static void step() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(10);
    }

    /** Every shown text under v, in order, one per line. */
    protected static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    /** The stand-in's reply to a request sent past the app (set-up, or a look at the server's state); form is url-encoded. */
    protected static String http(String path, String form, boolean post) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path + (post ? "" : "?" + form)).openConnection();
        if (post) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream o = c.getOutputStream()) { o.write(form.getBytes(StandardCharsets.UTF_8)); }
        }
        try (InputStream in = c.getInputStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    protected static String toast() {
        return ShadowToast.shownToastCount() == 0 ? "" : String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** Data-change notices from the adapter of v while v lays out its rows again, nothing having changed. */
    protected static int relayoutNotices(AdapterView<?> v) throws Exception {
        int[] n = {0};
        DataSetObserver o = new DataSetObserver() { @Override public void onChanged() { n[0]++; } };
        v.getAdapter().registerDataSetObserver(o);
        v.requestLayout();
        settle(100);
        v.getAdapter().unregisterDataSetObserver(o);
        return n[0];
    }

    /** A tap on row i of a list or grid. */
    protected static void click(AdapterView<?> list, int i) {
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }
}
