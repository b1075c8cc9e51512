/*
 * Sends one complaint and reports the result. run builds a pengaduan GET request to
 * MainActivity.API_REGISTER_URL with nama, kelas and isi URL-encoded. It counts the complaint as
 * sent only if the JSON reply has status "success". On success it stores the send time in the
 * given prefs, then posts a result toast back to the UI thread.
 */
package unnamed;

import android.content.SharedPreferences;
import android.widget.Toast;

import org.json.JSONObject;

import id.web.smkn1telukkuantan.exam.MainActivity;

/** Sends one complaint to the register script; started on its own thread by kirimPengaduan. */
public final class ComplaintSubmitTask implements Runnable {
    public final MainActivity activity;
    public final String nama;
    public final String kelas;
    public final String isi;
    public final SharedPreferences prefs;

    public ComplaintSubmitTask(MainActivity activity, String nama, String kelas, String isi, SharedPreferences prefs) {
        this.activity = activity;
        this.nama = nama;
        this.kelas = kelas;
        this.isi = isi;
        this.prefs = prefs;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        boolean sent;
        try {
            String result = mainActivity.makeApiRequest(MainActivity.API_REGISTER_URL + "?action=pengaduan&nama="
                    + mainActivity.encodeUrlParam(this.nama) + "&kelas=" + mainActivity.encodeUrlParam(this.kelas)
                    + "&isi=" + mainActivity.encodeUrlParam(this.isi));
            // optString falls back to "error", so a reply without a status counts as a failure. A
            // reply that is not JSON throws and lands in the catch.
            sent = new JSONObject(result).optString("status", "error").equals("success");
        } catch (Exception e) {
            // A network or parse failure looks the same to the user as a refused complaint. It
            // leaves last_pengaduan_time unchanged, so no wait is started.
            sent = false;
        }
        if (sent) {
            // kirimPengaduan reads this time for its 3-minute wait between complaints.
            this.prefs.edit().putLong("last_pengaduan_time", System.currentTimeMillis()).apply();
        }
        // Assigned once so the lambda below can capture it.
        String message = sent ? "✅ Pengaduan berhasil dikirim" : "❌ Gagal mengirim pengaduan";
        // run executes off the main thread, so the toast is posted to the UI thread to be shown.
        mainActivity.runOnUiThread(() -> Toast.makeText(mainActivity, message, Toast.LENGTH_SHORT).show());
    }
}
