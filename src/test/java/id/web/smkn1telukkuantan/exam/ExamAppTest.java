/*
 * Shared base for the Robolectric tests that run MainActivity against a local ExamScriptServer.
 * Before each test, DATA is written to a temporary exams.json and the server starts on its default
 * port to serve it. After each test the server is stopped. A test stores a student if needed,
 * calls launch, and then drives the UI through view, select and the idle helpers. The activity,
 * controller and server fields are shared between these helpers, so launch must run before any
 * view lookup.
 */
package id.web.smkn1telukkuantan.exam;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;


import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import stubs.ExamScriptServer;

/** Runs the app as Android starts it, against the stand-in scripts on this machine. */
public abstract class ExamAppTest {
    /**
     * Holds one exam for each class level (X, XI, XII), each with its own token, and no messages.
     * Tests pick entries by spinner position, so changing the order or count changes what position
     * 1 selects.
     */
    static final String DATA = "{\"ujian\":["
            + "{\"kls\":\"X TJKT 1\",\"mpl\":\"Matematika\",\"token\":\"MTK10\",\"link\":\"https://forms.test/mtk/viewform\"},"
            + "{\"kls\":\"XI TKR\",\"mpl\":\"Fisika\",\"token\":\"FIS11\",\"link\":\"https://forms.test/fis\"},"
            + "{\"kls\":\"XII TPL\",\"mpl\":\"Web\",\"token\":\"WEB12\",\"link\":\"https://forms.test/web\"}],"
            + "\"pesan\":[]}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    Path dataFile;
    ExamScriptServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void startStandIn() throws Exception {
        dataFile = folder.newFile("exams.json").toPath();
        writeData(DATA);
        // Tests rewrite dataFile during a test and expect later requests to see the new content.
        server = new ExamScriptServer(ExamScriptServer.DEFAULT_PORT, dataFile);
    }

    @After
    public void stopStandIn() {
        // Null when a test has already stopped the server and cleared the field, as the error-path
        // tests do.
        if (server != null) server.stop();
    }

    void writeData(String json) throws Exception {
        Files.write(dataFile, json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * commit writes synchronously, so the values are stored before launch reads them. With a
     * stored student, MainActivity opens on the login form instead of the identity form.
     */
    static void storeStudent(String nama, String kelas) {
        RuntimeEnvironment.getApplication().getSharedPreferences("siswa", Context.MODE_PRIVATE).edit()
                .putString("nama", nama).putString("kelas", kelas).commit();
    }

    /** Starts MainActivity, lets pinning take hold and waits for the exam list. */
    MainActivity launch() {
        // setup runs create, start and resume, so onCreate's loading and the resume checks have
        // run when it returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // One simulated second lets delayed work posted during start run before the status is
        // polled.
        idle(1000);
        // The status begins with ⏳ while the exam list loads; any other prefix means loaded, empty
        // or failed.
        waitFor(() -> !text(R.id.txtStatus).startsWith("⏳"));
        return activity;
    }

    /** Picks class X's exam, checks its token and starts the exam. */
    void startExam() {
        waitFor(() -> !text(R.id.txtStatus).startsWith("⏳"));
        // Position 1 is the first entry after the placeholder: class level X, and then its only
        // exam.
        select(R.id.spinnerKelas, 1);
        select(R.id.spinnerUjian, 1);
        ((TextView) view(R.id.edtToken)).setText("mtk10");
        view(R.id.btnCekToken).performClick();
        // The token check answers after two seconds of looper time, and only then does the start
        // button appear.
        idle(2000);
        view(R.id.btnMulaiUjian).performClick();
    }

    void select(int spinnerId, int position) {
        ((Spinner) view(spinnerId)).setSelection(position);
        // Idling runs the posted selection callback before the caller's next step.
        idle(0);
    }

    <T extends View> T view(int id) {
        // The generic return lets callers assign the result to any View subtype without a cast; a
        // wrong type throws ClassCastException at the assignment.
        return activity.findViewById(id);
    }

    ShadowWebView web() {
        return shadowOf((WebView) view(R.id.webView));
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    static void idle(long millis) {
        // Moves the paused main looper's clock forward and runs every task due in that span, so
        // delayed and repeating work fires without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper until a background request has answered. */
    static void waitFor(BooleanSupplier condition) {
        // Requests run on real background threads, so real time has to pass: up to 500 rounds of
        // 10 ms sleep, about 5 s. Each round first runs whatever those threads have posted to the
        // main looper.
        for (int i = 0; i < 500; i++) {
            // idle runs the tasks due now without moving the clock.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in 5 s");
    }
}
