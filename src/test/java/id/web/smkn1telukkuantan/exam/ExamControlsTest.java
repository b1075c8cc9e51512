/*
 * Exercises MainActivity's buttons and dialogs: the complaint button, exit through back and Keluar
 * under the 45-minute lock, the admin code, the refresh cooldown, the home button, the Web button,
 * the pinning and overlay warning, and the exam WebView client. Each test stores a student,
 * launches and usually starts an exam. It then checks toasts, view visibility, the siswa and exam
 * prefs, and what the server recorded.
 */
package id.web.smkn1telukkuantan.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExamControlsTest extends ExamAppTest {

    /**
     * Robolectric's most recently shown dialog; this is only meaningful right after a click that
     * opened one.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Searches the views depth-first and returns the first EditText found, or null. The dialog's
     * input field has no id to look up, so it is found from the decor view.
     */
    private static EditText input(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = input(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Types into the latest dialog and presses its positive button. */
    private static void answer(String text) {
        // The latest dialog must contain a text field. Otherwise input returns null and setText
        // throws.
        input(dialog().getWindow().getDecorView()).setText(text);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that the positive button posted.
        idle(0);
    }

    private String toast() {
        // String.valueOf turns "no toast yet" into the string "null". assertEquals can then report
        // it, and startsWith in waitFor does not throw.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void complaintIsSentOnlyDuringExamAndOncePerThreeMinutes() {
        storeStudent("BUDI", "X TJKT 1");
        launch();
        // Before startExam the complaint button only toasts and opens no dialog.
        view(R.id.btnPengaduan).performClick();
        assertEquals("Pengaduan hanya bisa diakses saat ujian!", toast());
        startExam();
        view(R.id.btnPengaduan).performClick();
        // Whitespace-only text is rejected before any request is made.
        answer("  ");
        assertEquals("❌ Pengaduan tidak boleh kosong!", toast());
        view(R.id.btnPengaduan).performClick();
        answer("Andi membuka catatan");
        // The complaint is sent from a background thread, so the test waits in real time for its
        // success toast.
        waitFor(() -> toast().startsWith("✅"));
        assertEquals(1, server.complaints.size());
        assertEquals("Andi membuka catatan", server.complaints.get(0).get("isi"));
        // kelas comes from the stored student, not from anything typed in the dialog.
        assertEquals("X TJKT 1", server.complaints.get(0).get("kelas"));
        assertTrue(activity.getSharedPreferences("siswa", Context.MODE_PRIVATE).contains("last_pengaduan_time"));
        view(R.id.btnPengaduan).performClick();
        answer("Lagi");
        // The wait is three minutes from the recorded send, so a retry seconds later shows about 2
        // minutes 50-odd seconds left, and the server still holds one complaint.
        assertTrue(toast().startsWith("❌ Tunggu 2m 5"));
        assertEquals(1, server.complaints.size());
    }

    @Test
    public void leavingAsksFirstAndIsLockedForFortyFiveMinutes() {
        storeStudent("BUDI", "X TJKT 1");
        launch();
        startExam();
        // Ten seconds into the exam, 44 min 50 s of the 45-minute exit lock remain, which is the
        // figure the toast shows.
        idle(10_000);
        // The back gesture reaches the same handler as Keluar through BackPressCallback.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("⏳ Tunggu 44 menit 50 detik lagi untuk keluar!", toast());
        assertFalse(activity.isFinishing());
        // Once past the lock, Keluar asks for confirmation instead of finishing right away.
        idle(45 * 60_000L);
        view(R.id.btnKeluar).performClick();
        assertTrue(dialog().isShowing());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(activity.isFinishing());
        // Confirming the exit also removes the stored exam link.
        assertFalse(activity.getSharedPreferences("exam", Context.MODE_PRIVATE).contains("link_ujian"));
    }

    @Test
    public void adminCodeClosesTheApp() {
        storeStudent("BUDI", "X TJKT 1");
        launch();
        // A long press on the header asks for a code. Before an exam, a wrong code only toasts.
        view(R.id.txtJudulHeader).performLongClick();
        answer("12345");
        assertEquals("❌ Kode Salah!", toast());
        assertFalse(activity.isFinishing());
        startExam();
        idle(1000);
        view(R.id.txtJudulHeader).performLongClick();
        // This code closes the app. Because the exit lock is still running, the exit is also
        // counted as one violation.
        answer("00000");
        assertTrue(toast().startsWith("🚫 PELANGGARAN: Keluar saat tombol keluar terkunci!"));
        assertEquals(1, activity.getSharedPreferences("exam", Context.MODE_PRIVATE).getInt("violation_count", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refreshReloadsListOrPageWithFiveSecondLock() {
        storeStudent("BUDI", "X TJKT 1");
        launch();
        // Before an exam, refresh reloads the exam list and then refuses another refresh for five
        // seconds.
        view(R.id.btnRefresh).performClick();
        assertEquals("⏳ Memuat data ujian...", toast());
        view(R.id.btnRefresh).performClick();
        assertEquals("⏳ Tunggu 5 detik untuk refresh lagi...", toast());
        idle(5000);
        startExam();
        // During an exam, refresh reloads the WebView page instead of the list.
        view(R.id.btnRefresh).performClick();
        assertEquals(1, web().getReloadInvocations());
    }

    @Test
    public void homeButtonEndsTheExam() {
        storeStudent("BUDI", "X TJKT 1");
        launch();
        startExam();
        view(R.id.btnDashboard).performClick();
        assertFalse(MainActivity.isUjianActive(activity));
        assertFalse(shown(R.id.ujianContentFrame));
        // Ending the exam clears the WebView by loading a blank page.
        assertEquals("about:blank", web().getLastLoadedUrl());
    }

    @Test
    public void webPageOpensOnlyBeforeTheExam() {
        storeStudent("BUDI", "X TJKT 1");
        launch();
        view(R.id.btnWeb).performClick();
        // Before an exam, the Web button starts WebActivity. The recorded intent is used to build
        // that activity and check what it loads.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        // WebActivity sets its WebView as the whole content view, so the WebView is the first
        // child of the content frame.
        WebView page = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://smkn1telukkuantan.web.id", shadowOf(page).getLastLoadedUrl());

        startExam();
        view(R.id.btnWeb).performClick();
        assertEquals("Web hanya bisa diakses sebelum ujian!", toast());
    }

    @Test
    public void securityWarningCoversTheAppUntilPinnedWithoutOverlay() {
        storeStudent("BUDI", "X TJKT 1");
        launch();
        // launch leaves the app pinned, so no warning is shown.
        assertFalse(shown(R.id.layoutPinningWarning));
        activity.stopLockTask();
        // Leaving lock task mode and then resuming shows the warning, because the check runs on
        // resume.
        controller.pause().resume();
        assertTrue(shown(R.id.layoutPinningWarning));
        idle(2000);
        // Two seconds later the app reports itself pinned again, with no action from the user.
        assertTrue(MainActivity.checkAppPinned(activity));

        ShadowSettings.setCanDrawOverlays(true);
        controller.pause().resume();
        // The overlay permission alone also shows the warning and hides the login form, even while
        // the app is pinned.
        assertTrue(shown(R.id.layoutPinningWarning));
        assertFalse(shown(R.id.loginContainer));
        view(R.id.btnBukaPinning).performClick();
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        view(R.id.btnBukaOverlay).performClick();
        Intent overlay = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // The overlay settings screen is aimed at this app through a package: URI.
        assertEquals("package:" + activity.getPackageName(), overlay.getDataString());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void examPageClientHidesSplashAndShowsOffline() {
        storeStudent("BUDI", "X TJKT 1");
        launch();
        startExam();
        WebView page = view(R.id.webView);
        // The installed client is called directly, the way the WebView would call it, because no
        // page really loads under Robolectric.
        web().getWebViewClient().onPageFinished(page, "https://forms.test/mtk/viewform");
        assertFalse(shown(R.id.splashText));
        web().getWebViewClient().onReceivedError(page, -2, "offline", "https://forms.test/mtk/viewform");
        assertTrue(shown(R.id.layoutOffline));
    }
}
