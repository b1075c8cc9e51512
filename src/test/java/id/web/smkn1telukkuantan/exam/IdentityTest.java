/*
 * Tests the identity form that registers a student. fill types the name, picks a class position
 * and enters both WA numbers, then presses save. The tests check how the name is normalised, what
 * the server and the siswa prefs record, the validation messages and their order, a failed
 * request, and skipping to login.
 */
package id.web.smkn1telukkuantan.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IdentityTest extends ExamAppTest {

    private void fill(String nama, int kelas, String waSiswa, String waOrtu) {
        ((TextView) view(R.id.edtNamaLengkap)).setText(nama);
        select(R.id.spinnerKelasIdentitas, kelas);
        ((TextView) view(R.id.edtWaSiswa)).setText(waSiswa);
        ((TextView) view(R.id.edtWaOrtu)).setText(waOrtu);
        view(R.id.btnSimpanIdentitas).performClick();
    }

    private String saved() {
        return activity.getSharedPreferences("siswa", Context.MODE_PRIVATE).getString("nama", "");
    }

    @Test
    public void registeringStoresStudentAndOpensLogin() {
        launch();
        // The name is trimmed, runs of inner spaces are collapsed and the result is upper-cased,
        // so "  budi   santoso " is stored as BUDI SANTOSO.
        fill("  budi   santoso ", 1, "081234567890", "081298765432");
        // Registration runs on a background thread, and the status begins with ⏳ until it answers.
        waitFor(() -> !text(R.id.txtStatusIdentitas).startsWith("⏳"));
        assertEquals("✅ Data tersimpan!", text(R.id.txtStatusIdentitas));
        SharedPreferences prefs = activity.getSharedPreferences("siswa", Context.MODE_PRIVATE);
        assertEquals("BUDI SANTOSO", prefs.getString("nama", ""));
        assertEquals("X TJKT 1", prefs.getString("kelas", ""));
        assertEquals(1, server.students.size());
        // The login form appears within 1.5 s of the success message.
        idle(1500);
        assertTrue(shown(R.id.loginContainer));
        assertEquals("BUDI SANTOSO", text(R.id.txtNamaSiswa));
    }

    @Test
    public void studentAlreadyRegisteredIsStoredToo() {
        // The server already knows this student. Saving still stores the normalised name locally,
        // and the server does not add a second record.
        server.students.add(java.util.Map.of("nama", "BUDI SANTOSO", "kelas", "X TJKT 1"));
        launch();
        fill("Budi Santoso", 1, "081234567890", "081298765432");
        waitFor(() -> !saved().isEmpty());
        assertEquals("BUDI SANTOSO", saved());
        assertEquals(1, server.students.size());
    }

    @Test
    public void invalidFormsToastAndSendNothing() {
        launch();
        // Checks run in order: empty name, digits in the name, class placeholder or empty field,
        // then a WA number that is too short.
        fill("", 1, "081234567890", "081298765432");
        assertEquals("❌ Nama tidak boleh kosong!", ShadowToast.getTextOfLatestToast());
        fill("Budi 2", 1, "081234567890", "081298765432");
        assertEquals("❌ Nama tidak boleh mengandung angka!", ShadowToast.getTextOfLatestToast());
        fill("Budi", 0, "081234567890", "081298765432");
        assertEquals("❌ Semua field harus diisi!", ShadowToast.getTextOfLatestToast());
        fill("Budi", 1, "", "081298765432");
        assertEquals("❌ Semua field harus diisi!", ShadowToast.getTextOfLatestToast());
        fill("Budi", 1, "0812345", "081298765432");
        assertEquals("❌ Nomor WA tidak valid!", ShadowToast.getTextOfLatestToast());
        // None of the rejected forms reached the server, and the form stays open.
        assertTrue(server.students.isEmpty());
        assertTrue(shown(R.id.identitasContainer));
    }

    @Test
    public void failedRequestShowsError() {
        launch();
        // With the server stopped the request fails: an error status is shown, nothing is saved
        // and the save button is enabled again for a retry.
        server.stop();
        server = null;
        fill("Budi", 1, "081234567890", "081298765432");
        waitFor(() -> text(R.id.txtStatusIdentitas).startsWith("❌ Error: "));
        assertEquals("", saved());
        assertTrue(view(R.id.btnSimpanIdentitas).isEnabled());
    }

    @Test
    public void skippingOpensLogin() {
        launch();
        view(R.id.btnSkipIdentitas).performClick();
        assertTrue(shown(R.id.loginContainer));
        assertTrue(!shown(R.id.identitasContainer));
    }
}
