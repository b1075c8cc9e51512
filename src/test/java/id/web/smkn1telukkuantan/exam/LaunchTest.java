/*
 * Checks the state right after start. The window is FLAG_SECURE and held in portrait, and lock
 * task mode is on. The identity form shows for a new student and the login form for a stored one.
 * The status line reports a loaded, empty or failed exam list.
 */
package id.web.smkn1telukkuantan.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.content.pm.ActivityInfo;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends ExamAppTest {

    @Test
    public void newStudentSeesIdentityFormAndExamListLoads() {
        launch();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // Any lock task state other than NONE counts, so launch has requested pinning.
        assertTrue(activity.getSystemService(ActivityManager.class).getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE);
        assertTrue(shown(R.id.identitasContainer));
        assertFalse(shown(R.id.loginContainer));
        assertEquals("✅ Data dimuat", text(R.id.txtStatus));
    }

    @Test
    public void storedStudentGoesToLoginAndEmptyListSaysSo() throws Exception {
        // An empty ujian array loads successfully but is reported as empty, not as an error.
        writeData("{\"ujian\":[]}");
        storeStudent("BUDI", "X TJKT 1");
        launch();
        assertTrue(shown(R.id.loginContainer));
        assertFalse(shown(R.id.identitasContainer));
        assertEquals("BUDI", text(R.id.txtNamaSiswa));
        assertEquals("❌ Data ujian kosong", text(R.id.txtStatus));
    }

    @Test
    public void standInDownShowsError() {
        // With no server the load fails and the status shows a bare error.
        server.stop();
        server = null;
        launch();
        assertEquals("❌ Error", text(R.id.txtStatus));
    }
}
