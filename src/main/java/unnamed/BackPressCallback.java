/*
 * Sends the system back gesture to MainActivity.handleBtnKeluarClick, so back goes through the
 * same exit checks as the Keluar button.
 */
package unnamed;

import androidx.activity.OnBackPressedCallback;

import id.web.smkn1telukkuantan.exam.MainActivity;

/** The back key does what the Keluar button does. */
public final class BackPressCallback extends OnBackPressedCallback {
    public final MainActivity activity;

    public BackPressCallback(MainActivity activity) {
        // Enabled from creation, so it takes over back as soon as it is added to a dispatcher.
        super(true);
        this.activity = activity;
    }

    @Override
    public final void handleOnBackPressed() {
        this.activity.handleBtnKeluarClick();
    }
}
