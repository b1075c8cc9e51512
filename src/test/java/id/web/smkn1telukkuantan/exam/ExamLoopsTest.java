/*
 * Covers MainActivity's timed loops by moving the main looper clock. It checks the exam timer and
 * the 45-minute exit lock, how violations are counted and what every third one does, expiry of
 * stored violations, the token cooldown surviving a restart, and server messages including a
 * reset. Violation and cooldown state is read straight from the exam prefs.
 */
package id.web.smkn1telukkuantan.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExamLoopsTest extends ExamAppTest {
    private static final long MINUTE = 60_000L;

    private static SharedPreferences examPrefs() {
        // Taken from the application rather than the activity, so it can be used before launch.
        return RuntimeEnvironment.getApplication().getSharedPreferences("exam", Context.MODE_PRIVATE);
    }

    @Test
    public void timerCountsUpAndLocksSubmitForFortyFiveMinutes() {
        storeStudent("BUDI", "X TJKT 1");
        launch();
        startExam();
        // After 1.5 s the timer shows one whole second, and the lock countdown shows one second
        // less than 45:00.
        idle(1500);
        assertEquals("00:01", text(R.id.txtTimer));
        assertTrue(shown(R.id.layoutLockTimer));
        assertEquals("44:59", text(R.id.txtCountdownLock));
        assertFalse(view(R.id.btnKeluar).isEnabled());
        // The lock is applied by loading script into the WebView. While locked, that script
        // carries data-blocked; once unlocked, it disconnects _observerKirim.
        assertTrue(web().getLastLoadedUrl().contains("data-blocked"));

        idle(45 * MINUTE);
        assertTrue(text(R.id.txtTimer).startsWith("45:"));
        assertFalse(shown(R.id.layoutLockTimer));
        assertTrue(view(R.id.btnKeluar).isEnabled());
        assertTrue(web().getLastLoadedUrl().contains("_observerKirim.disconnect()"));
    }

    @Test
    public void violationsAreCountedAndEveryThirdLocksTheToken() {
        storeStudent("BUDI", "X TJKT 1");
        launch();
        startExam();
        idle(100);
        // The overlay permission is switched on mid-exam, and the periodic check catches it within
        // the next 1.2 s.
        ShadowSettings.setCanDrawOverlays(true);
        idle(1200);
        assertEquals("🚫 PELANGGARAN: Izin overlay harus dimatikan!", ShadowToast.getTextOfLatestToast());
        assertEquals("Kemungkinan Pelanggaran : 1", text(R.id.txtViolationCounter));
        assertEquals(1, examPrefs().getInt("violation_count", 0));
        // An overlay violation is not an aggressive exit, but it still ends the exam two seconds
        // later.
        assertFalse(MainActivity.isAggressiveExit(activity));
        idle(2000);
        assertFalse(MainActivity.isUjianActive(activity));
        assertFalse(shown(R.id.ujianContentFrame));

        // The permission is switched off again, because an active overlay permission blocks the
        // next start.
        ShadowSettings.setCanDrawOverlays(false);
        startExam();
        // Losing window focus is the second violation, and it counts as an aggressive exit.
        activity.onWindowFocusChanged(false);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("🚫 PELANGGARAN: Fokus layar teralihkan!"));
        assertTrue(MainActivity.isAggressiveExit(activity));
        idle(2000);

        startExam();
        activity.onWindowFocusChanged(false);
        // At the third violation the count is a multiple of three. The token check is then locked
        // for two minutes, shown on the button as 2:00.
        assertEquals("Kemungkinan Pelanggaran : 3", text(R.id.txtViolationCounter));
        idle(0);
        assertFalse(view(R.id.btnCekToken).isEnabled());
        assertEquals("Tunggu 2:00", text(R.id.btnCekToken));
    }

    @Test
    public void storedViolationsExpireAfterEightyMinutes() {
        long now = System.currentTimeMillis();
        // Two violations that began 10 minutes ago are still in force at launch.
        examPrefs().edit().putInt("violation_count", 2).putLong("violation_start", now - 10 * MINUTE).commit();
        launch();
        assertEquals("Kemungkinan Pelanggaran : 2", text(R.id.txtViolationCounter));

        // Moving the start back 80 minutes makes them expire on the next resume: the counter is
        // hidden and the count removed.
        examPrefs().edit().putLong("violation_start", now - 80 * MINUTE).commit();
        controller.pause().resume();
        assertFalse(shown(R.id.txtViolationCounter));
        assertFalse(examPrefs().contains("violation_count"));
    }

    @Test
    public void tokenCooldownResumesAfterRestart() {
        storeStudent("BUDI", "X TJKT 1");
        // Three seconds of token cooldown are left from an earlier run.
        examPrefs().edit().putLong("token_remaining", 3000).commit();
        launch();
        assertFalse(view(R.id.btnCekToken).isEnabled());
        // launch has already idled about a second, so 1 or 2 seconds remain, shown as m:ss.
        assertTrue(text(R.id.btnCekToken).matches("Tunggu 0:0[12]"));
        // The remaining time is written back as it counts down, so a restart resumes from the
        // lower value.
        assertTrue(examPrefs().getLong("token_remaining", 0) < 3000);
        idle(4000);
        assertEquals("Cek Token", text(R.id.btnCekToken));
        assertTrue(view(R.id.btnCekToken).isEnabled());
        // When the cooldown reaches zero the key is removed and the button label is restored.
        assertFalse(examPrefs().contains("token_remaining"));
    }

    @Test
    public void serverMessagesShowAndResetEndsTheExam() throws Exception {
        // This message is addressed to this student by nama and kelas.
        writeData(DATA.replace("\"pesan\":[]", "\"pesan\":[{\"nama\":\"BUDI\",\"kelas\":\"X TJKT 1\",\"pesan\":\"Sisa waktu 10 menit\"}]"));
        storeStudent("BUDI", "X TJKT 1");
        launch();
        startExam();
        // Messages are fetched over the network, so the test waits in real time.
        waitFor(() -> shown(R.id.txtPesanUjian));
        assertEquals("Sisa waktu 10 menit", text(R.id.txtPesanUjian));
        // Within 90 s the message is hidden again.
        idle(90_000);
        assertFalse(shown(R.id.txtPesanUjian));

        writeData(DATA.replace("\"pesan\":[]", "\"pesan\":[{\"nama\":\"BUDI\",\"kelas\":\"X TJKT 1\",\"pesan\":\"UJIAN DI RESET\"}]"));
        // Two minutes of polling are enough for the reset message to be fetched.
        idle(2 * MINUTE);
        // The reset counts a violation and, 2 s later, takes the student back home.
        waitFor(() -> examPrefs().getInt("violation_count", 0) == 1);
        idle(2000);
        assertEquals("Kembali ke Home - Tunggu 45 menit untuk keluar", ShadowToast.getTextOfLatestToast());
        assertFalse(MainActivity.isUjianActive(activity));
        // The reset also stops the message loop.
        assertFalse(MainActivity.isPesanLoopRunning(activity));
    }
}
