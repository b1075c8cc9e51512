/*
 * Tests the login form. The exam spinner is filtered by the chosen class level, the token check
 * answers after a two-second delay and ignores case, starting an exam loads the stored link and
 * begins the timer and message loop, and an overlay permission blocks the start.
 */
package id.web.smkn1telukkuantan.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Adapter;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ExamAppTest {

    /**
     * Joins the exam spinner's items with ';' so a whole list can be compared in one assert.
     */
    private String exams() {
        Adapter adapter = ((Spinner) view(R.id.spinnerUjian)).getAdapter();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) names.append(adapter.getItem(i)).append(';');
        return names.toString();
    }

    private void checkToken(int exam, String token) {
        select(R.id.spinnerUjian, exam);
        ((TextView) view(R.id.edtToken)).setText(token);
        view(R.id.btnCekToken).performClick();
    }

    @Test
    public void examSpinnerListsOnlyThatClassLevel() {
        storeStudent("BUDI", "X TJKT 1");
        launch();
        select(R.id.spinnerKelas, 1);
        // Position 0 is the placeholder, and positions 1 to 3 are levels X, XI and XII. Each level
        // lists only its own exam, so X does not show the XI or XII exams.
        assertEquals("-- Pilih Ujian --;X TJKT 1 - Matematika;", exams());
        select(R.id.spinnerKelas, 2);
        assertEquals("-- Pilih Ujian --;XI TKR - Fisika;", exams());
        select(R.id.spinnerKelas, 3);
        assertEquals("-- Pilih Ujian --;XII TPL - Web;", exams());
        select(R.id.spinnerKelas, 0);
        assertEquals("-- Pilih Ujian --;", exams());
    }

    @Test
    public void tokenIsCheckedAfterTwoSeconds() throws Exception {
        storeStudent("BUDI", "X TJKT 1");
        launch();
        select(R.id.spinnerKelas, 1);
        // A placeholder exam or an empty token only toasts, and no check is started.
        checkToken(0, "MTK10");
        assertEquals("Pilih Ujian dan isi Token!", ShadowToast.getTextOfLatestToast());
        checkToken(1, "");
        assertEquals("Pilih Ujian dan isi Token!", ShadowToast.getTextOfLatestToast());

        checkToken(1, "salah");
        // The answer comes after 2 s; until then the status shows that the check is running.
        assertEquals("🔍 Memeriksa...", text(R.id.txtStatus));
        idle(2000);
        assertEquals("❌ Token Salah!", text(R.id.txtStatus));
        assertFalse(shown(R.id.btnMulaiUjian));

        // The check button stays disabled while the answer is pending, then is enabled again.
        checkToken(1, "mtk10");
        assertFalse(view(R.id.btnCekToken).isEnabled());
        idle(2000);
        assertEquals("✅ TOKEN BENAR!", text(R.id.txtStatus));
        assertTrue(shown(R.id.btnMulaiUjian));
        assertTrue(view(R.id.btnCekToken).isEnabled());

        // The exam was removed from the server after the list was loaded: the old list is kept.
        writeData("{\"ujian\":[{\"kls\":\"X TJKT 1\",\"mpl\":\"Biologi\",\"token\":\"BIO\",\"link\":\"x\"}]}");
        view(R.id.btnRefresh).performClick();
        waitFor(() -> text(R.id.txtStatus).startsWith("✅"));
        // The Matematika entry is still selectable, but the refreshed data no longer contains it,
        // so the check finds no exam.
        checkToken(1, "MTK10");
        idle(2000);
        assertEquals("❌ Data tidak ditemukan!", text(R.id.txtStatus));
        assertFalse(shown(R.id.btnMulaiUjian));
    }

    @Test
    public void startingOpensTheExamPage() {
        // The name is stored in mixed case, and the header shows it upper-cased.
        storeStudent("Budi", "X TJKT 1");
        launch();
        startExam();
        // ?embedded=true is added to the link only when loading; the prefs keep the link without
        // it.
        assertEquals("https://forms.test/mtk/viewform?embedded=true", web().getLastLoadedUrl());
        assertTrue(shown(R.id.ujianContentFrame));
        assertTrue(shown(R.id.splashText));
        assertEquals("ASESMEN - X TJKT 1 (Matematika)", text(R.id.txtJudulHeader));
        assertEquals("BUDI", text(R.id.txtNamaSiswa));
        SharedPreferences exam = activity.getSharedPreferences("exam", Context.MODE_PRIVATE);
        assertEquals("https://forms.test/mtk/viewform", exam.getString("link_ujian", ""));
        assertEquals("Matematika", exam.getString("mapel", ""));
        assertTrue(exam.contains("start_time"));
        assertTrue(MainActivity.isUjianActive(activity));
        assertTrue(MainActivity.isPesanLoopRunning(activity));
        idle(1500);
        assertEquals("00:01", text(R.id.txtTimer));
        // The security loop has run: the login form stays hidden behind the exam.
        assertFalse(shown(R.id.loginContainer));
    }

    @Test
    public void overlayPermissionBlocksTheStart() {
        storeStudent("BUDI", "X TJKT 1");
        launch();
        // An active overlay permission makes the start show a dialog instead of starting: the exam
        // is not active and nothing is loaded.
        ShadowSettings.setCanDrawOverlays(true);
        startExam();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(MainActivity.isUjianActive(activity));
        assertNull(web().getLastLoadedUrl());
    }
}
