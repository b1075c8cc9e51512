/*
 * Runs the exam screen's repeating jobs from one Runnable type, with the mode fixed at
 * construction selecting the job. Each branch reads and changes MainActivity state only through
 * its static accessors. While its condition holds, a branch posts this same instance again on the
 * handler for that job, so a loop ends simply by not reposting. The security branch also calls
 * startLockTask to pin the screen when the device reports no lock task mode.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;

import id.web.smkn1telukkuantan.exam.MainActivity;

/**
 * Repeating task of the exam screen. Mode 0 polls server messages, mode 1 runs the
 * security checks, mode 2 updates the exam timer and any other mode counts down the
 * token cooldown.
 */
public final class ExamTimerTask implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public ExamTimerTask(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        switch (this.mode) {
            case 0:
                // An inactive exam ends the message loop: the running flag is cleared and nothing
                // is reposted.
                if (!MainActivity.isUjianActive(mainActivity)) {
                    MainActivity.clearPesanLoopRunning(mainActivity);
                    return;
                }
                // A fetch is skipped while an earlier request is still in progress, but the loop
                // still reposts below, so polling resumes at the next interval.
                if (!MainActivity.isRequestInProgress(mainActivity)) {
                    MainActivity.checkServerMessages(mainActivity);
                }
                // Clearing the running flag elsewhere stops this loop at its next tick.
                if (MainActivity.isPesanLoopRunning(mainActivity)) {
                    MainActivity.getPesanHandler(mainActivity).postDelayed(this, MainActivity.POLLING_INTERVAL);
                    return;
                }
                return;
            case 1:
                // These checks run only with anti-cheat on, no earlier violation, an active exam
                // and no dialog showing. The first check that fails reports and returns, which
                // also skips the repost at the end of this branch, so the loop does not run again
                // unless it is posted anew.
                if (MainActivity.isAntiCheatActive(mainActivity) && !MainActivity.isSudahMelanggar(mainActivity) && MainActivity.isUjianActive(mainActivity) && !MainActivity.isDialogShowing(mainActivity)) {
                    if (MainActivity.hasOverlayPermission(mainActivity)) {
                        MainActivity.reportViolation(mainActivity, "Izin overlay harus dimatikan!");
                        return;
                    }
                    // Multi-window mode needs API 24 and picture-in-picture needs API 26, so older
                    // devices skip those checks.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && mainActivity.isInMultiWindowMode()) {
                        MainActivity.reportViolation(mainActivity, "Split screen terdeteksi!");
                        return;
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mainActivity.isInPictureInPictureMode()) {
                        MainActivity.reportViolation(mainActivity, "Mode PiP terdeteksi!");
                        return;
                    }
                }
                if (MainActivity.isPinningSupported(mainActivity)) {
                    ActivityManager activityManager = (ActivityManager) mainActivity.getSystemService(Context.ACTIVITY_SERVICE);
                    if (activityManager != null) {
                        try {
                            // getLockTaskModeState exists from API 23, where LOCK_TASK_MODE_NONE means
                            // not in lock task mode. Older versions use the boolean query.
                            boolean notInLockTaskMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? activityManager.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_NONE : !activityManager.isInLockTaskMode();
                            // Pinning is requested only during an active exam and while the device
                            // reports no lock task mode.
                            if (MainActivity.isUjianActive(mainActivity) && notInLockTaskMode) {
                                // Aggressive mode tries at most once per AGGRESSIVE_INTERVAL, and
                                // it calls startLockTask only when checkAppPinned says the app is
                                // not pinned.
                                if (MainActivity.isAggressiveExit(mainActivity)) {
                                    long currentTimeMillis = System.currentTimeMillis();
                                    if (currentTimeMillis - MainActivity.getLastAggressivePinTime(mainActivity) > MainActivity.AGGRESSIVE_INTERVAL) {
                                        try {
                                            if (!MainActivity.checkAppPinned(mainActivity)) {
                                                mainActivity.startLockTask();
                                            }
                                            // The time is recorded only if no exception was
                                            // thrown. After a throw it stays unchanged, so the
                                            // next run, 400 ms later, passes the interval test and
                                            // tries again.
                                            MainActivity.setLastAggressivePinTime(mainActivity, currentTimeMillis);
                                        } catch (Exception ignored) {
                                            // ignored; the next run tries again
                                        }
                                    }
                                } else if (System.currentTimeMillis() - MainActivity.getLastPinPromptTime(mainActivity) >= MainActivity.PIN_COOLDOWN) {
                                    try {
                                        // Normal mode prompts at most once per PIN_COOLDOWN,
                                        // measured from the last prompt that did not throw.
                                        mainActivity.startLockTask();
                                        MainActivity.setLastPinPromptTime(mainActivity, System.currentTimeMillis());
                                    } catch (Exception ignored) {
                                        // ignored; the next run tries again
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // A failure in the lock task query turns pinning support off, so later
                            // runs skip this block and the forced pin below.
                            MainActivity.disablePinningSupport(mainActivity);
                            e.printStackTrace();
                        }
                    }
                }
                // Both checks run on every tick, whatever happened with pinning above.
                MainActivity.runSecurityCheck(mainActivity);
                MainActivity.runForcedViolationCheck(mainActivity);
                // isPinningSupported is read again because the catch above may have just turned it
                // off.
                if (MainActivity.isPinningSupported(mainActivity) && !MainActivity.checkAppPinned(mainActivity) && !MainActivity.isDialogShowing(mainActivity)) {
                    MainActivity.forcePinApp(mainActivity);
                }
                // Aggressive mode repeats every 400 ms instead of every 1200 ms.
                if (MainActivity.isAggressiveExit(mainActivity)) {
                    MainActivity.getSecurityHandler(mainActivity).postDelayed(this, 400L);
                } else {
                    MainActivity.getSecurityHandler(mainActivity).postDelayed(this, 1200L);
                }
                return;
            case 2:
                if (MainActivity.isUjianActive(mainActivity)) {
                    // A start time of 0 leaves the timer text unchanged, but the loop still
                    // reposts every second.
                    if (MainActivity.getStartTime(mainActivity) != 0) {
                        // elapsedRealtime does not follow wall clock changes. For example, 2725 s
                        // since start gives 45 minutes and 25 seconds, shown as 45:25. Minutes are
                        // not folded into hours, so 75 minutes shows as 75:00.
                        int elapsedSeconds = (int) ((SystemClock.elapsedRealtime() - MainActivity.getStartTime(mainActivity)) / 1000);
                        int minutes = elapsedSeconds / 60;
                        int seconds = elapsedSeconds % 60;
                        MainActivity.getTxtTimer(mainActivity).setText(String.format("%02d:%02d", minutes, seconds));
                        MainActivity.refreshExitButtonState(mainActivity, minutes);
                        // 2700 s is the 45-minute lock. Before it the lock panel shows and
                        // submitting is blocked; for example, at 600 s elapsed, 2100 s remain and
                        // 35:00 is shown. After it, every tick hides the panel and lifts the block
                        // again.
                        if (MainActivity.isAntiCheatActive(mainActivity) && elapsedSeconds < 2700) {
                            MainActivity.getLayoutLockTimer(mainActivity).setVisibility(View.VISIBLE);
                            MainActivity.applySubmitBlock(mainActivity, true);
                            int remainingSeconds = 2700 - elapsedSeconds;
                            MainActivity.getTxtCountdownLock(mainActivity).setText(String.format("%02d:%02d", remainingSeconds / 60, remainingSeconds % 60));
                        } else if (MainActivity.isAntiCheatActive(mainActivity) && elapsedSeconds >= 2700) {
                            MainActivity.getLayoutLockTimer(mainActivity).setVisibility(View.GONE);
                            MainActivity.applySubmitBlock(mainActivity, false);
                        }
                    }
                    // The timer reposts only while the exam is active.
                    MainActivity.getTimerHandler(mainActivity).postDelayed(this, 1000L);
                    return;
                }
                return;
            default:
                // A stopped token timer ends the loop without touching the button.
                if (MainActivity.isTokenTimerRunning(mainActivity)) {
                    if (MainActivity.getTokenRemainingTime(mainActivity) > 0) {
                        // The value shown is read before the decrement: 65000 ms remaining shows
                        // "Tunggu 1:05" and then stores 64000.
                        int tokenRemainingTime = (int) (MainActivity.getTokenRemainingTime(mainActivity) / 1000);
                        int minutes = tokenRemainingTime / 60;
                        int seconds = tokenRemainingTime % 60;
                        MainActivity.getBtnCekToken(mainActivity).setText("Tunggu " + minutes + ":" + String.format("%02d", seconds));
                        MainActivity.setTokenRemainingTime(mainActivity, MainActivity.getTokenRemainingTime(mainActivity) - 1000);
                        mainActivity.getSharedPreferences("exam", Context.MODE_PRIVATE).edit()
                                .putLong("token_remaining", MainActivity.getTokenRemainingTime(mainActivity)).apply();
                        MainActivity.getTokenHandler(mainActivity).postDelayed(this, 1000L);
                        return;
                    }
                    // At zero or below, the button is re-enabled and relabelled, the flag is
                    // cleared and the stored value is removed, and no repost follows.
                    MainActivity.getBtnCekToken(mainActivity).setEnabled(true);
                    MainActivity.getBtnCekToken(mainActivity).setText("Cek Token");
                    MainActivity.clearTokenTimerRunning(mainActivity);
                    mainActivity.getSharedPreferences("exam", Context.MODE_PRIVATE).edit().remove("token_remaining").apply();
                    return;
                }
                return;
        }
    }
}
