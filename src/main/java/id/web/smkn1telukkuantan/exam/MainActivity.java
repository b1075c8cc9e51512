/*
 * Runs a locked-down exam client: a student registers an identity once, picks a class and exam
 * from a list fetched from a server, enters a token, and the exam link opens in a WebView while
 * the app keeps itself pinned with startLockTask. All UI and timer work runs on main-looper
 * handlers; network calls run on plain threads and post back with runOnUiThread. Flags such as
 * isUjianActive, sudahMelanggar and isDialogShowing are shared by the focus, pinning and overlay
 * checks, and the "exam" and "siswa" SharedPreferences persist state across restarts. A violation
 * is recorded once per exam, counted persistently, and returns the app to the home screen two
 * seconds later. Tasks in another package reach private state through the static accessors at the
 * end.
 */
package id.web.smkn1telukkuantan.exam;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.BackPressCallback;
import unnamed.ComplaintSubmitTask;
import unnamed.ExamTimerTask;
import unnamed.ExamWebViewClient;

public class MainActivity extends AppCompatActivity {
    
    private LinearLayout loginContainer;
    private Spinner spinnerKelas, spinnerUjian;
    private EditText edtToken;
    private Button btnCekToken, btnMulaiUjian, btnBukaPinning, btnBukaOverlay;
    private ProgressBar progressBar;
    private TextView txtStatus;
    private LinearLayout headerFrame, footerFrame;
    private FrameLayout ujianContentFrame;
    private WebView webView;
    private TextView splashText;
    private TextView txtTimer;
    private TextView txtJudulHeader;
    private TextView txtCountdownLock;
    private LinearLayout layoutLockTimer;
    private LinearLayout layoutOffline;
    private LinearLayout btnKeluar, btnRefresh, btnDashboard, btnWeb;

    /**
     * Read once at class load from a system property, with a built-in fallback; showAdminLogin
     * compares the typed digits against it with exact string equality.
     */
    private static final String KODE_ADMIN = System.getProperty("exam.admin.code", "00000");
    /**
     * Minimum wall-clock gap in milliseconds between startLockTask retries once isAggressiveExit
     * is set; see paksaSematkan.
     */
    public static final long AGGRESSIVE_INTERVAL = 500L;
    private TextView txtViolationCounter;
    /**
     * 4800000 ms is 80 minutes; loadViolationData discards the stored count once this long has
     * passed since the last recorded violation.
     */
    private static final long VIOLATION_RESET_TIME = 4800000L;
    private int violationCount = 0;
    /**
     * Wall-clock deadline checked by cekToken; while the current time is before it, token checks
     * are refused.
     */
    private long tokenLockUntil = 0;
    /**
     * Milliseconds of token lock still to run; persisted as "token_remaining" and restored by
     * loadTokenLock and onResume.
     */
    private long tokenRemainingTime = 0;
    private boolean isTokenTimerRunning = false;
    private Handler tokenHandler = new Handler(Looper.getMainLooper());
    private Runnable tokenCountdownRunnable;
    /**
     * True from mulaiUjian until resetToHome; gates violations, the exit lock, the dashboard
     * button and the message loop.
     */
    private boolean isUjianActive = false;
    private boolean isAntiCheatActive = false;
    private boolean isGoogleForm = false;
    private boolean isDialogShowing = false;
    /**
     * Latch set by the first violation of an exam so later checks stay silent; cleared by
     * mulaiUjian, resetTimer and resetToHome.
     */
    private boolean sudahMelanggar = false;
    
    
    private List<Map<String, String>> ujianList = new ArrayList<>();
    private Map<String, String> selectedUjian = new HashMap<>();
    
    
    private String linkUjian = "";
    private final Handler timerHandler = new Handler(Looper.getMainLooper());
    private Runnable timerRunnable;
    private final Handler focusHandler = new Handler(Looper.getMainLooper());
    private final Handler securityHandler = new Handler(Looper.getMainLooper());

    private long startTime = 0;
    private Runnable focusRunnable, securityRunnable;
    /**
     * Posted by resetToHome to run 45 minutes later; it re-enables the exit button only if no exam
     * was started in the meantime.
     */
    private final Runnable enableKeluarRunnable = () -> {
        if (!isUjianActive) enableBtnKeluar();
    };
    /**
     * Scheduled by tampilkanPesan to hide the server message 90 seconds after it was last shown.
     */
    private Runnable hidePesanRunnable = () -> {
        if (this.txtPesanUjian != null) this.txtPesanUjian.setVisibility(View.GONE);
    };
    private boolean isPinningSupported = true;
    private boolean isDeveloperModeEnabled = false;
    /**
     * Milliseconds that must pass between ordinary pin attempts, measured on the elapsedRealtime
     * clock.
     */
    public static final long PIN_COOLDOWN = 2000; 
    public static final long POLLING_INTERVAL = 120000;
    private static final long FIRST_CHECK_DELAY = 2000L;
    /**
     * elapsedRealtime of the last non-aggressive startLockTask call, compared with PIN_COOLDOWN.
     */
    private long lastPinAttemptTime = 0;


   /**
    * Locks the token button and starts one countdown task (mode 3) on tokenHandler; removing the
    * previous task first keeps two countdowns from running at once when onResume and
    * triggerViolation both call this.
    */
   private void disableTokenButtonWithTimer() {
        btnCekToken.setEnabled(false); // Kunci tombolnya
        if (tokenCountdownRunnable != null) tokenHandler.removeCallbacks(tokenCountdownRunnable);
        
        tokenCountdownRunnable = new ExamTimerTask(this, 3);
        tokenHandler.post(tokenCountdownRunnable);
    }

    private long violationTime = 0;
    /**
     * Set once violationCount reaches 2 and cleared only when the stored count expires; it
     * switches paksaSematkan to its faster retry path.
     */
    private boolean isAggressiveExit = false;
    private LinearLayout identitasContainer;
    private EditText edtNamaLengkap, edtWaSiswa, edtWaOrtu;
    private Spinner spinnerKelasIdentitas;
    private Button btnSimpanIdentitas, btnSkipIdentitas, btnPengaduan;
    private ProgressBar progressBarIdentitas;
    private TextView txtStatusIdentitas, txtNamaSiswa;
    /**
     * Copies of the "siswa" preferences; the name and class are sent with server-message polls and
     * complaints, and an empty name means no identity is registered.
     */
    private String namaSiswaCache = "", kelasCache = "", waSiswaCache = "", waOrtuCache = "";
    private boolean isPesanLoopRunning = false;
    /**
     * True while a message poll thread is running, so cekPesanServer never starts a second
     * request; cleared in pollServerMessage's finally block.
     */
    private boolean isRequestInProgress = false;
    private Handler pesanHandler = new Handler(Looper.getMainLooper());
    private Runnable pesanRunnable;
    private TextView txtPesanUjian;
    /**
     * Last message text shown, so repeated polls returning the same text do not re-show it or
     * restart its hide timer.
     */
    private String lastPesanCache = "";
    private LinearLayout layoutPinningWarning;
    private long lastPinPromptTime = 0;
    /**
     * Wall-clock time of the last aggressive pin attempt, compared against AGGRESSIVE_INTERVAL.
     */
    private long lastAggressivePinTime = 0;

    /**
     * Endpoint for the exam list (action=getData); overridable through a system property read at
     * class load.
     */
    private static final String API_URL = System.getProperty("exam.api.url", "https://script.google.com/macros/s/YOUR_DATA_SCRIPT_ID/exec");
    /**
     * Endpoint for registration, server messages (action=cek_pesan) and complaints; public so
     * tasks in another package can use it.
     */
    public static final String API_REGISTER_URL = System.getProperty("exam.register.url", "https://script.google.com/macros/s/YOUR_REGISTER_SCRIPT_ID/exec");
    /**
     * 45 * 60 * 1000 = 2700000 ms; the delay before enableKeluarRunnable runs after a return to
     * home.
     */
    private static final long EXAM_LOCK_TIME_MS = 45 * 60 * 1000; // 45 menit dalam milidetik

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE is set before the layout is inflated, so screenshots and screen recording of
        // this window are blocked from the first frame.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE, // Pakai FLAG saja untuk paksa blokir capture
                WindowManager.LayoutParams.FLAG_SECURE
        );
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);
        // Runs before the views are bound because it only reads a system setting.
        checkDeveloperMode();

        setupScreenPinning();

        // View binding must come before anything below, since checkSiswaData, loadViolationData
        // and the setup methods all touch these fields.
        initializeViews();
        initializeIdentitasViews();

        checkSiswaData();
        loadViolationData();
        updateViolationCounter();
        // Restores any token lock left from a previous run, which immediately disables the token
        // button.
        loadTokenLock();

        disableBtnReset();

        setupLoginScreen();
        // Creates timerRunnable, focusRunnable and securityRunnable; the security post at the end
        // of onCreate depends on this having run.
        setupUjianScreen();
        setupRefreshButton();
        setupBackButton();
        
        loadDataUjian();
        setupFullscreen();
        // Must run before startPesanLoop is ever called, or the loop would post a null runnable.
        setupPesanRunnable();

        headerFrame.setVisibility(View.VISIBLE);
        footerFrame.setVisibility(View.VISIBLE);

        // Removing before posting keeps exactly one security task queued even if onCreate's post
        // races another.
        securityHandler.removeCallbacks(securityRunnable);
        securityHandler.post(securityRunnable);
    }
    private void checkDeveloperMode() {
        isDeveloperModeEnabled = Settings.Secure.getInt(getContentResolver(), 
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1;
    }

    private void setupPesanRunnable() {
        pesanRunnable = new ExamTimerTask(this, 0);
    }

    /**
     * Starts a message poll on a worker thread only when none is in flight and both the student
     * name and class are known, since the server query needs both.
     */
    private void cekPesanServer() {
        if (!isRequestInProgress) {
            if (!namaSiswaCache.isEmpty() && !kelasCache.isEmpty()) {
                isRequestInProgress = true;
                new Thread(() -> pollServerMessage()).start();
            }
        }
    }
    /**
     * Idempotent start of the message loop; clearing lastPesanCache lets a message from an earlier
     * exam show again, and the first run happens 2 seconds later.
     */
    private void startPesanLoop() {
        if (isPesanLoopRunning) return;
        isPesanLoopRunning = true;

        lastPesanCache = "";

        pesanHandler.removeCallbacks(pesanRunnable);
        pesanHandler.postDelayed(pesanRunnable, 2000);
    }

   /**
    * Also clears isRequestInProgress so the next exam can poll at once; a poll thread already
    * running is not interrupted and may still post its result.
    */
   private void stopPesanLoop() {
        isPesanLoopRunning = false;
        isRequestInProgress = false;
        pesanHandler.removeCallbacks(pesanRunnable);

        txtPesanUjian.setVisibility(View.GONE);
    }
    /**
     * Runs off the UI thread; only a "success" status with a non-blank message has any effect, and
     * every failure (network, JSON, encoding) is swallowed so polling just tries again next cycle.
     * The early return for a repeated message still passes through finally.
     */
    private void pollServerMessage() {
        try {

            String urlStr = API_REGISTER_URL + "?action=cek_pesan&nama=" + 
                URLEncoder.encode(namaSiswaCache, "UTF-8") + "&kelas=" + 
                URLEncoder.encode(kelasCache, "UTF-8");

            String result = makeApiRequest(urlStr);
            JSONObject res = new JSONObject(result);
            String status = res.optString("status", "error");
            String pesan = res.optString("pesan", "").trim();
            
            if (status.equals("success") && !pesan.isEmpty()) {
                if (pesan.equals(lastPesanCache)) return;
                lastPesanCache = pesan;
                // Showing the message touches views, so it hops back to the main thread.
                runOnUiThread(() -> showServerMessage(pesan));
            }
        } catch (Exception e) { 
            e.getMessage();
        } 
        finally { 
            isRequestInProgress = false;
        }
    }

    private void showServerMessage(String pesan) {

        // The text "UJIAN DI RESET" in any letter case is a command rather than a message: it
        // records a violation, which sends the student back to home after two seconds.
        if (pesan.equalsIgnoreCase("UJIAN DI RESET")) {

            triggerViolation("Ujian Anda telah di-reset oleh Admin!");

            return;
        }

        tampilkanPesan(pesan);
    }


    /**
     * A null or empty text hides the banner; otherwise the banner stays until 90 seconds after the
     * most recent message.
     */
    private void tampilkanPesan(String pesan) {
        if (pesan == null || pesan.isEmpty()) {
            txtPesanUjian.setVisibility(View.GONE);
            return;
        }
        
        txtPesanUjian.setText(pesan);
        txtPesanUjian.setVisibility(View.VISIBLE);
        

        // Cancelling the pending hide first stops an older timer from hiding a newer message
        // early.
        pesanHandler.removeCallbacks(hidePesanRunnable);
        pesanHandler.postDelayed(hidePesanRunnable, 90000);
    }

        /**
         * Active means both enabled and fully opaque; enableBtnKeluar and disableBtnKeluar always
         * change the two together.
         */
        private boolean isBtnKeluarAktif() {
            return btnKeluar.isEnabled() && btnKeluar.getAlpha() == 1.0f;
        }
    private void enableBtnKeluar() {
        btnKeluar.setEnabled(true);
        btnKeluar.setAlpha(1.0f);
        btnKeluar.setClickable(true);
    }
    /**
     * The screen counts as off when the device is not interactive; a missing PowerManager counts
     * as on.
     */
    private boolean isScreenOff() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        return pm != null && !pm.isInteractive();
    }
    @Override
    public void onPause() {
        super.onPause();
        // When the display went to sleep the exam timers keep running; onPause otherwise stops the
        // timer and security tasks, and onResume posts them again.
        if (isScreenOff()) return;
        
        isTokenTimerRunning = false;
        timerHandler.removeCallbacks(timerRunnable);
        securityHandler.removeCallbacks(securityRunnable);
    }

    private void disableBtnKeluar() {
        btnKeluar.setEnabled(false);
        btnKeluar.setAlpha(0.5f);
        btnKeluar.setClickable(false);
    }

    /**
     * The dashboard button acts as the in-exam reset; it is enabled by mulaiUjian and disabled by
     * onCreate and resetToHome, and its click also checks isUjianActive.
     */
    private void enableBtnReset() {
        btnDashboard.setEnabled(true);
        btnDashboard.setClickable(true);
        btnDashboard.setAlpha(1.0f);
    }
    private void disableBtnReset() {
        btnDashboard.setEnabled(false);
        btnDashboard.setClickable(false);
        btnDashboard.setAlpha(0.3f);
    }
    
    /**
     * Reached through refreshExitButtonState with whole minutes elapsed; outside an exam the
     * button is always enabled, during one it stays locked below 45, e.g. 44 keeps it locked and
     * 45 unlocks it.
     */
    private void updateBtnKeluarState(int minutes) {
        if (!isUjianActive) {
            enableBtnKeluar();
            return;
        }

        // Kalau belum 45 menit → KUNCI
        if (minutes < 45) {
            disableBtnKeluar();
            return;
        }

        // Kalau sudah lewat 45 menit → BUKA
        enableBtnKeluar();
    }
    
    /**
     * During an exam the exit is refused for the first 45 minutes with a countdown toast. Example:
     * 1820 s elapsed gives menit 30, detikSisa 60 - 20 = 40 and menitSisa (2700 - 1820) / 60 = 14,
     * so "14 menit 40 detik"; at exactly 1800 s detikSisa becomes 0 and menitSisa 15.
     */
    public void handleBtnKeluarClick() {

        if (!isUjianActive) {
            showExitDialog();
            return;
        }

        long elapsed = SystemClock.elapsedRealtime() - startTime;
        int totalSeconds = (int) (elapsed / 1000);
        int menit = totalSeconds / 60;

        if (menit < 45) {

            int detikSisa = 60 - (totalSeconds % 60);
            if (detikSisa == 60) detikSisa = 0;

            int menitSisa = (45 * 60 - totalSeconds) / 60;

            String pesan = String.format(
                    "⏳ Tunggu %d menit %d detik lagi untuk keluar!",
                    menitSisa,
                    detikSisa
            );

            Toast.makeText(this, pesan, Toast.LENGTH_SHORT).show();
            return;
        }

        // Kalau sudah lewat 45 menit → buka dialog keluar
        showExitDialog();
    }
    /**
     * Restores the persistent violation count unless the last violation is at least 80 minutes
     * old. Example: a violation stored 90 minutes ago clears the keys, the count and
     * isAggressiveExit; one stored 30 minutes ago keeps its count.
     */
    private void loadViolationData() {

        SharedPreferences prefs = getSharedPreferences("exam", MODE_PRIVATE);
        int count = prefs.getInt("violation_count", 0);
        long violationStart = prefs.getLong("violation_start", 0);
        
        // A zero start time means nothing was ever recorded, so the stored count (normally 0) is
        // used as is.
        if (violationStart != 0) {
            long elapsed = System.currentTimeMillis() - violationStart;
            if (elapsed >= VIOLATION_RESET_TIME) {
                isAggressiveExit = false;
                prefs.edit()
                    .remove("violation_count")
                    .remove("violation_start")
                    .apply();
                violationCount = 0;
            } else {
                violationCount = count;
            }
        } else {
            violationCount = count;
        }
        
        updateViolationCounter();
    }

    /**
     * Decides which layer is visible on each resume and security tick: unpinned hides the exam and
     * shows the warning while retrying the pin, a granted overlay permission hides every screen
     * behind the warning, and only when both pass is the warning removed.
     */
    private void checkSecurityLayer() {
        boolean isPinned = isAppPinned();
        boolean hasOverlay = isOverlayPermissionOn();
        if (!isPinned) {
           
            // Called first so the identity or login screen is chosen from stored data before the
            // exam frame is hidden.
            checkSiswaData();
            ujianContentFrame.setVisibility(View.GONE);
            
            webView.setVisibility(View.GONE);
            
            layoutPinningWarning.setVisibility(View.VISIBLE);
            layoutPinningWarning.bringToFront();
            layoutPinningWarning.setClickable(true);
            layoutPinningWarning.setFocusable(true);
            
            // Returns right after the retry so the overlay branch below is not evaluated while
            // unpinned.
            paksaSematkan();
            return;
        }
        if (hasOverlay) {
            
            loginContainer.setVisibility(View.GONE);
            identitasContainer.setVisibility(View.GONE);
            
            ujianContentFrame.setVisibility(View.GONE);
            webView.setVisibility(View.GONE);
            
            layoutPinningWarning.setVisibility(View.VISIBLE);
            layoutPinningWarning.bringToFront();
            layoutPinningWarning.setClickable(true);
            layoutPinningWarning.setFocusable(true);
            return;
        }
        hideSecurityOverlay();
        // The identity/login choice is only reapplied outside an exam, so a running exam's layout
        // is left in place.
        if (!isUjianActive) checkSiswaData();
    }
    private boolean isAccessibilitySuspicious() {
            AccessibilityManager am = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);

            if (am == null) return false;

            List<AccessibilityServiceInfo> enabledServices =
                    am.getEnabledAccessibilityServiceList(
                            AccessibilityServiceInfo.FEEDBACK_ALL_MASK
                    );

            // Lebih dari 3 layanan aksesibilitas aktif dianggap mencurigakan
            return enabledServices.size() > 3;
        }

    

    
    private void setupScreenPinning() {
        // The first pin attempt runs 500 ms later on the main thread rather than inside onCreate
        // itself.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            tryStartScreenPinning();
        }, 500);
    }
    /**
     * Any exception from startLockTask marks pinning as unsupported, which makes paksaSematkan
     * stop retrying, and shows the warning layout instead.
     */
    private void tryStartScreenPinning() {
        try {
            if (!isAppPinned()) {
                
                
                startLockTask();
            }
            isPinningSupported = true;
        } catch (Exception e) {
            isPinningSupported = false;
            showSecurityOverlay();
        }
    }
    /**
     * Retries pinning with rate limits: normally at most once per PIN_COOLDOWN (2000 ms on
     * elapsedRealtime) and never while a dialog is open; after repeated violations at most once
     * per AGGRESSIVE_INTERVAL (500 ms on the wall clock), dialog or not. Exceptions are ignored so
     * callers on timers keep running.
     */
    private void paksaSematkan() {
        
        if (isAppPinned() || !isPinningSupported) {
            return;
        }
        
        long currentTime = SystemClock.elapsedRealtime();
        if (!isAggressiveExit && currentTime - lastPinAttemptTime < PIN_COOLDOWN) {
            return;
        }
        
        try {
            if (isAggressiveExit) {
                if (!isAppPinned()) {
                    long currentMillis = System.currentTimeMillis();
                    if (currentMillis - lastAggressivePinTime > AGGRESSIVE_INTERVAL) {
                       
                        startLockTask();
                        lastAggressivePinTime = currentMillis;
                    }
                }
            } else {
                if (!isDialogShowing) {
                    startLockTask();
                    lastPinAttemptTime = currentTime;
                }
            }
        } catch (Exception e) {
            
        }
    } 
    private void pinAppOnResume() {
        
        paksaSematkan(); 
    }
   

    private void hideSecurityOverlay() {
        layoutPinningWarning.setVisibility(View.GONE);
    }
    
    private void setupUjianScreen() {

        // Security settings are where the user can turn on screen pinning when the automatic
        // request is refused.
        btnBukaPinning.setOnClickListener(v -> startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS)));

        btnBukaOverlay.setOnClickListener(v -> {
            // The overlay permission screen exists only from API 23, so on older versions this
            // button does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                startActivity(new Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())
                ));
            }
        });

       
        setupWebView();
        setupKeyboardDetection();
        initTimer();
        // Asks the framework to discard touches delivered while another visible window covers this
        // view.
        webView.setFilterTouchesWhenObscured(true);    

        btnKeluar.setOnClickListener(v -> handleBtnKeluarClick());

        
        // Long-pressing the header title is the only way into the admin exit dialog.
        txtJudulHeader.setOnLongClickListener(v -> {
            showAdminLogin();
            return true;
        });


        // The separate browser activity can only be opened while no exam is running.
        btnWeb.setOnClickListener(v -> {
            if (isUjianActive) {
                Toast.makeText(MainActivity.this,
                        "Web hanya bisa diakses sebelum ujian!",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            startActivity(new Intent(MainActivity.this, WebActivity.class));
        });

        btnDashboard.setOnClickListener(v -> {
            if (!isUjianActive) return;
            resetToHome();
        });

        // checkAppLeftViolation is stored as the focus task; onWindowFocusChanged and the teardown
        // methods cancel it.
        focusRunnable = this::checkAppLeftViolation;


        securityRunnable = new ExamTimerTask(this, 1);
    }
    private void setupKeyboardDetection() {
    }
    /**
     * Reached through runForcedViolationCheck; it stays silent when the screen is off, no exam
     * runs, a violation is already latched or a dialog is open, and checks pinning before overlay
     * so only one reason is reported.
     */
    private void forceViolationCheck() {
        if (isScreenOff()) return;

        if (!isUjianActive) return;
        if (sudahMelanggar) return;
        if (isDialogShowing) return;

        if (!isAppPinned()) {
            triggerViolation("Pinning dilepas!");
            return;
        }

        if (isOverlayPermissionOn()) {
            triggerViolation("Overlay aktif!");
        }
    }

    private void initTimer() {

        // The same task class is built with modes 0 to 3 across this activity; mode 2 is the one
        // driven by timerHandler during an exam.
        timerRunnable = new ExamTimerTask(this, 2);
    }

    private void setupWebView() {
        WebSettings webSettings = webView.getSettings();
        
        // A fixed marker is appended to the default user agent, so every request the exam page
        // makes carries it.
        String ua = webSettings.getUserAgentString();
        webSettings.setUserAgentString(ua + " CONTOH-EXAM-APP");
        // JavaScript and DOM storage are required by the exam pages and by the scripts injected in
        // blokTombolKirim.
        webSettings.setJavaScriptEnabled(true);

        // A touch flagged as coming through another window counts as a violation and is consumed
        // so the page never receives it.
        webView.setOnTouchListener((v, event) -> {
            if ((event.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0) {
                triggerViolation("Terdeteksi aplikasi melayang di atas layar!");
                return true;
            }
            return false;
        });

        webSettings.setDomStorageEnabled(true);
        // File and content URL access are off and mixed content is refused, so the page can load
        // only network resources over secure links.
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(false);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        
        webView.setWebViewClient(new ExamWebViewClient(this));
    }

    // Blokir tombol kirim form (tombol berikutnya tetap aktif), atau pulihkan semua tombol
    private void blokTombolKirim(boolean blokir) {
        if (webView == null) return;

        if (blokir) {
            // Disables every button whose text or aria-label contains "kirim" or "submit" but not
            // "berikut" or "next", and force-enables the next buttons; one MutationObserver on the
            // body, guarded by window._observerKirim, reapplies this as the form swaps pages.
            webView.loadUrl("javascript:(function(){function processButtons() {document.querySelectorAll('button, div[role=\"button\"], input[type=\"submit\"]').forEach(function(btn) {var text = (btn.textContent || btn.innerText || '').toLowerCase().trim();var label = (btn.getAttribute('aria-label') || '').toLowerCase();var isKirim = text.includes('kirim') || text.includes('submit') || label.includes('kirim') || label.includes('submit');var isBerikutnya = text.includes('berikut') || text.includes('next') || label.includes('berikut') || label.includes('next');if (isKirim && !isBerikutnya) {btn.disabled = true;btn.style.pointerEvents = 'none';btn.style.opacity = '0.5';btn.setAttribute('data-blocked', 'true');}if (isBerikutnya) {btn.disabled = false;btn.style.pointerEvents = 'auto';btn.style.opacity = '1';}});}processButtons();if (!window._observerKirim) {window._observerKirim = new MutationObserver(function() { processButtons(); });window._observerKirim.observe(document.body, { childList: true, subtree: true });}})()");
            return;
        }
        // Undoes the block: disconnects the observer, re-enables every button, clears form
        // onsubmit handlers and replaces each button with a clone, which also drops listeners that
        // were attached with addEventListener.
        webView.loadUrl("javascript:(function(){if (window._observerKirim) {window._observerKirim.disconnect();window._observerKirim = null;}document.querySelectorAll('button, div[role=\"button\"], input[type=\"submit\"]').forEach(function(btn) {btn.disabled = false;btn.style.pointerEvents = 'auto';btn.style.opacity = '1';});document.querySelectorAll('form').forEach(function(form) {form.onsubmit = null;});document.querySelectorAll('button, input[type=\"submit\"]').forEach(function(btn) {var newBtn = btn.cloneNode(true);btn.parentNode.replaceChild(newBtn, btn);});})()");
    }

    /**
     * Encodes with UTF-8 form rules (a space becomes "+"); if encoding throws, the raw value is
     * returned unchanged.
     */
    public String encodeUrlParam(String param) {
        try {
            return URLEncoder.encode(param, "UTF-8");
        } catch (Exception e) {
            return param;
        }
    }

     /**
      * Below API 23 there is no runtime overlay permission, so this reports false there.
      */
     private boolean isOverlayPermissionOn() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M 
                    && Settings.canDrawOverlays(MainActivity.this);
        }

        private void showSecurityOverlay() {
            layoutPinningWarning.setVisibility(View.VISIBLE);
        }
   
    /**
     * A missing ActivityManager counts as not pinned; from API 23 both pinned and fully locked
     * task modes count, since only the NONE state is rejected.
     */
    private boolean isAppPinned() {

        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        if (am == null) return false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return am.isInLockTaskMode();
        }

        return am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
        }
   
    private boolean isUsbDebuggingOn() {
        return Settings.Global.getInt(
                getContentResolver(),
                Settings.Global.ADB_ENABLED,
                0
        ) == 1;
    }
     

     /**
      * Records one violation per exam: the latch blocks repeats, the count and wall-clock time are
      * persisted, the exit button locks, and two seconds later the exam is torn down through
      * resetAfterViolation.
      */
     private void triggerViolation(String reason) {
        if (sudahMelanggar) return;

        sudahMelanggar = true;
        violationTime = SystemClock.elapsedRealtime();

        violationCount++;

        // From the second violation on, pin retries switch to the aggressive 500 ms path.
        if (violationCount >= 2) {
            isAggressiveExit = true;
        }

        updateViolationCounter();

    
        txtTimer.setText("00:00");

        Toast.makeText(this, "🚫 PELANGGARAN: " + reason, Toast.LENGTH_LONG).show();

        disableBtnKeluar();

 
        SharedPreferences prefs = getSharedPreferences("exam", MODE_PRIVATE);
        prefs.edit()
                .putInt("violation_count", violationCount)
                .putLong("violation_start", System.currentTimeMillis())
                .apply();


        // Every third violation (3, 6, 9, ...) adds a 2 * 60 * 1000 = 120000 ms token lock,
        // persisted so it survives a restart, and starts the countdown on the UI thread.
        if (violationCount % 3 == 0) {
            tokenRemainingTime = 2 * 60 * 1000;
            isTokenTimerRunning = true;
            prefs.edit().putLong("token_remaining", tokenRemainingTime).apply();
            runOnUiThread(this::disableTokenButtonWithTimer);
        }


        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            resetAfterViolation();
        }, 2000);
    }
    /**
     * Hidden while the count is zero; otherwise shows the running total.
     */
    private void updateViolationCounter() {
        if (violationCount > 0) {
            txtViolationCounter.setVisibility(View.VISIBLE);
            txtViolationCounter.setText("Kemungkinan Pelanggaran : " + violationCount);
        } else {
            txtViolationCounter.setVisibility(View.GONE);
        }
    }

    /**
     * Restores the lock saved by triggerViolation; a stored value of 0 or none leaves the token
     * button usable.
     */
    private void loadTokenLock() {
        SharedPreferences prefs = getSharedPreferences("exam", MODE_PRIVATE);
        tokenRemainingTime = prefs.getLong("token_remaining", 0);
        if (tokenRemainingTime > 0) {
            isTokenTimerRunning = true;
            disableTokenButtonWithTimer();
        }
    }



    /**
     * Numeric code prompt for a forced exit. With the right code the app always unpins and closes;
     * if the exit button was locked at that moment a violation is recorded first, otherwise only
     * the stored start time is cleared.
     */
    private void showAdminLogin() {
        // Set before the dialog shows so focus loss caused by the dialog is not treated as a
        // violation; every button and dismiss path clears it.
        isDialogShowing = true;

        final EditText passInput = new EditText(this);
        passInput.setHint("Masukkan Kode Admin");
        passInput.setPadding(50, 20, 50, 20);
        passInput.setInputType(InputType.TYPE_CLASS_NUMBER);

        new AlertDialog.Builder(this)
                .setTitle("Akses Admin")
                .setMessage("Masukkan kode untuk keluar paksa:")
                .setView(passInput)

                .setPositiveButton("KELUAR", (dialog, which) -> {
                    isDialogShowing = false;
                    
                    if (passInput.getText().toString().equals(KODE_ADMIN)) {
                        
                        // CEK APAKAH TOMBOL KELUAR AKAN TERKUNCI?
                        if (!isBtnKeluarAktif()) {
                            // Kalau TERKUNCI → lapor pelanggaran, lalu keluar
                            triggerViolation("Keluar saat tombol keluar terkunci!");
                            try { stopLockTask(); } catch (Exception e) {}
                            finishAffinity();
                        } else {
                            // Kalau TIDAK TERKUNCI → Langsung izinkan keluar (tanpa peringatan)
                            try { stopLockTask(); } catch (Exception e) { e.getMessage(); }
                            // commit writes synchronously, so the removal is on disk before
                            // finishAffinity closes the task.
                            getSharedPreferences("exam", MODE_PRIVATE).edit().remove("start_time").commit();
                            finishAffinity();
                        }
                    } else {
                        Toast.makeText(MainActivity.this, "❌ Kode Salah!", Toast.LENGTH_SHORT).show();
                    }
                })

                .setNegativeButton("BATAL", (dialog, which) -> {
                    isDialogShowing = false;
                })

                .setCancelable(true)
                .setOnDismissListener(dialog -> {
                    isDialogShowing = false;
                })
                .show();
    }

    /**
     * Confirms a normal exit; it cannot be cancelled by tapping outside, and on YES it unpins,
     * synchronously clears the saved exam keys and closes every activity in the task.
     */
    private void showExitDialog() {
        isDialogShowing = true;
        new AlertDialog.Builder(MainActivity.this)
                .setTitle("Keluar dari Ujian")
                .setMessage("Anda yakin ingin keluar?")
                .setPositiveButton("YA, KELUAR", (dialog, which) -> {
                    
                    try { stopLockTask(); } catch (Exception e) { e.getMessage(); }
                    getSharedPreferences("exam", MODE_PRIVATE).edit()
                            .remove("start_time").remove("link_ujian").remove("kelas").remove("mapel")
                            .commit();
                    isDialogShowing = false;
                    finishAffinity();
                })
                .setNegativeButton("BATAL", (dialog, which) -> {
                    isDialogShowing = false;
                })
                .setCancelable(false)
                .show();
    }

    /**
     * The spinner labels here are matched by text in updateSpinnerUjian, so renaming one requires
     * changing both places.
     */
    private void setupLoginScreen() {
        List<String> kelasList = new ArrayList<>();
        kelasList.add("-- Pilih Kelas --");
        kelasList.add("KELAS X");
        kelasList.add("KELAS XI");
        kelasList.add("KELAS XII");

        ArrayAdapter<String> kelasAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, kelasList);
        kelasAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerKelas.setAdapter(kelasAdapter);

        spinnerKelas.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, android.view.View view, int pos, long id) {
                updateSpinnerUjian();
            }
            @Override public void onNothingSelected(android.widget.AdapterView<?> parent) {}
        });

        btnCekToken.setOnClickListener(v -> cekToken());
        // Any app holding the overlay permission from API 23 blocks the start; the dialog points
        // to this app's overlay settings and the exam starts only on a later tap.
        btnMulaiUjian.setOnClickListener(v -> {
            // Ujian tidak boleh dimulai selama izin overlay masih aktif
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this)) {
                new AlertDialog.Builder(this)
                        .setTitle("Keamanan Terdeteksi")
                        .setMessage("Mohon matikan izin 'Tampilkan di atas aplikasi lain' (Overlay) di pengaturan HP Anda untuk semua aplikasi sebelum memulai ujian.")
                        .setPositiveButton("Buka Pengaturan", (dialog, which) -> startActivity(new Intent(
                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName())
                        )))
                        .setNegativeButton("Batal", null)
                        .show();
                return;
            }
            mulaiUjian();
        });
    }

   /**
    * Shows the loader and fetches the exam list on a worker thread; also called after every return
    * to home and by the refresh button.
    */
   private void loadDataUjian() {

        progressBar.setVisibility(View.VISIBLE);

        txtStatus.setText("⏳ Memuat Data...");

        new Thread(this::loadExamDataFromServer).start();

    
    }
    

    /**
     * Expects a JSON array of objects with string keys kls, mpl, token and link, each trimmed; any
     * missing key, bad JSON or network failure shows "Error" and leaves the previous ujianList in
     * place.
     */
    private void loadExamDataFromServer() {
        try {

            String json = makeApiRequest(API_URL + "?action=getData");
            JSONArray arr = new JSONArray(json);

            List<Map<String, String>> loaded = new ArrayList<>();

            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                Map<String, String> map = new HashMap<>();
                map.put("kls", obj.getString("kls").trim());
                map.put("mpl", obj.getString("mpl").trim());
                map.put("token", obj.getString("token").trim());
                map.put("link", obj.getString("link").trim());
                loaded.add(map);
            }

           runOnUiThread(() -> {
                    // The list is swapped only on the UI thread, so spinner and token code on that
                    // thread never sees a half-built list.
                    ujianList = loaded;

                    progressBar.setVisibility(View.GONE);

                    if (ujianList.isEmpty()) {
                        txtStatus.setText("❌ Data ujian kosong");
                        return;
                    }

                    txtStatus.setText("✅ Data dimuat");

                    // The success text clears itself after 2 seconds; an empty list keeps its
                    // message.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        clearLoadStatus();
                    }, 2000);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    txtStatus.setText("❌ Error");
                });
            }
        }

    private void clearLoadStatus() {
        txtStatus.setText("");
    }

    /**
     * Rebuilds the exam spinner from ujianList for the chosen grade. Example: "KELAS XI" gives the
     * prefix "XI ", which matches "XI TJKT 1" but not "XII TJKT 1", and the entry appears as "XI
     * TJKT 1 - <mpl>"; the trailing space is what separates X, XI and XII.
     */
    private void updateSpinnerUjian() {
        String pilihKelas = spinnerKelas.getSelectedItem().toString();
        if (pilihKelas.equals("-- Pilih Kelas --")) {
            spinnerUjian.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new String[]{"-- Pilih Ujian --"}));
            return;
        }

        List<String> filteredNames = new ArrayList<>();
        filteredNames.add("-- Pilih Ujian --");
        String filterStr = pilihKelas.equals("KELAS X") ? "X" : (pilihKelas.equals("KELAS XI") ? "XI" : (pilihKelas.equals("KELAS XII") ? "XII" : ""));

        for (Map<String, String> u : ujianList) {
            String namaKelas = u.get("kls");
            if (namaKelas != null && namaKelas.trim().toUpperCase().startsWith(filterStr + " ")) {
                filteredNames.add(namaKelas + " - " + u.get("mpl"));
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, filteredNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerUjian.setAdapter(adapter);
    }

    /**
     * Validates the input, locks the button and runs the actual check 2 seconds later on the main
     * thread; verifyExamToken always re-enables the button.
     */
    private void cekToken() {
        // CEK DULU: Apakah token masih dikunci?
        if (System.currentTimeMillis() < tokenLockUntil) {
            Toast.makeText(this, "⏳ Tunggu 2 menit karena pelanggaran!", Toast.LENGTH_SHORT).show();
            return; // Langsung berhenti
        }
        String pilihUjian = spinnerUjian.getSelectedItem().toString();
        // The token is trimmed and uppercased; the comparison later ignores case anyway.
        String inputToken = edtToken.getText().toString().trim().toUpperCase();

        if (pilihUjian.equals("-- Pilih Ujian --") || inputToken.isEmpty()) {
            Toast.makeText(this, "Pilih Ujian dan isi Token!", Toast.LENGTH_SHORT).show();
            return;
        }

        // KUNCI TOMBOL DAN TAMPILKAN LOADING SAAT MEMERIKSA
        btnCekToken.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        txtStatus.setText("🔍 Memeriksa...");

        new Handler(Looper.getMainLooper()).postDelayed(() -> verifyExamToken(pilihUjian, inputToken), 2000);
    }

    /**
     * Splits the spinner text back into class and subject, e.g. "XI TJKT 1 - Matematika" gives kls
     * "XI TJKT 1" and mpl "Matematika"; the first list entry matching both (ignoring case)
     * decides, and a correct token stores the link and reveals the start button.
     */
    private void verifyExamToken(String pilihUjian, String inputToken) {
        String[] parts = pilihUjian.split(" - ");
        String kls = parts[0].trim();
        String mpl = parts.length > 1 ? parts[1].trim() : "";

        boolean ditemukan = false;
        for (Map<String, String> u : ujianList) {
            if (u.get("kls") != null && u.get("mpl") != null &&
                u.get("kls").equalsIgnoreCase(kls) && u.get("mpl").equalsIgnoreCase(mpl)) {
                ditemukan = true;
                String dbToken = u.get("token");
                String link = u.get("link");
                if (dbToken != null && dbToken.equalsIgnoreCase(inputToken)) {
                    // linkUjian being non-empty is what mulaiUjian checks to allow a start.
                    linkUjian = link; selectedUjian.put("kelas", kls); selectedUjian.put("mapel", mpl);
                    txtStatus.setText("✅ TOKEN BENAR!");
                    btnMulaiUjian.setVisibility(View.VISIBLE);
                    

                    new Handler(Looper.getMainLooper()).postDelayed(this::clearTokenStatus, 2000);
                } else {
                    txtStatus.setText("❌ Token Salah!");
                    btnMulaiUjian.setVisibility(View.GONE);
                    
                }
                break;
            }
        }
        if (!ditemukan) {
            txtStatus.setText("❌ Data tidak ditemukan!");
            btnMulaiUjian.setVisibility(View.GONE);
        }

        progressBar.setVisibility(View.GONE);
        btnCekToken.setEnabled(true);
    }

    private void clearTokenStatus() { 
        txtStatus.setText(""); 
    }
    /**
     * Switches into exam mode: requires a link from a successful token check, resets the violation
     * latch and timer, persists the exam so it can be recalled, swaps the login screen for the
     * WebView and starts the timer, security and message tasks.
     */
    private void mulaiUjian() {
        if (linkUjian.isEmpty()) {
            Toast.makeText(this, "Cek Token dulu!", Toast.LENGTH_SHORT).show();
            return;
        }

        isUjianActive = true;
        isAntiCheatActive = true;
        enableBtnReset();
        sudahMelanggar = false;
        violationTime = 0;
        updateViolationCounter();
        // resetTimer sets startTime, so the second preferences write below stores the same clock
        // value as the first.
        resetTimer();

        // SIMPAN START TIME
        getSharedPreferences("exam", MODE_PRIVATE).edit()
            .putLong("start_time", SystemClock.elapsedRealtime())
            .apply();

        getSharedPreferences("exam", MODE_PRIVATE).edit()
                .putString("link_ujian", linkUjian)
                .putString("kelas", selectedUjian.get("kelas"))
                .putString("mapel", selectedUjian.get("mapel"))
                .putLong("start_time", startTime)
                .apply();

        loginContainer.setVisibility(View.GONE);
        ujianContentFrame.setVisibility(View.VISIBLE);
        webView.setVisibility(View.VISIBLE);
        splashText.setVisibility(View.VISIBLE);

        txtJudulHeader.setText("ASESMEN - " + selectedUjian.get("kelas") + " (" + selectedUjian.get("mapel") + ")");
        txtNamaSiswa.setText(namaSiswaCache != null ? namaSiswaCache.toUpperCase() : "");        
        txtTimer.setText("00:00");

        String loadUrl = linkUjian;
        // A Google Forms "viewform" link gets embedded=true unless it already has it, e.g.
        // ".../viewform" becomes ".../viewform?embedded=true" and ".../viewform?usp=sf_link"
        // becomes "...&embedded=true".
        if (linkUjian.contains("viewform") && !linkUjian.contains("embedded=true")) {
            String separator = linkUjian.contains("?") ? "&" : "?";
            loadUrl = linkUjian + separator + "embedded=true";
        }
        
        webView.loadUrl(loadUrl);

        // The timer is posted without removing first; the security task is removed then posted so
        // only one copy runs.
        timerHandler.post(timerRunnable);
        securityHandler.removeCallbacks(securityRunnable);
        securityHandler.post(securityRunnable);
        // Polls once immediately, while the loop's first run waits 2 seconds.
        cekPesanServer();
        startPesanLoop();
    }

   private void setupFullscreen() {
        View decorView = getWindow().getDecorView();
        // Sticky immersive mode: status and navigation bars are hidden and reappear only briefly
        // after an edge swipe.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
  
   
    /**
     * Re-runs the security layer, reloads the violation count (which may expire it) and any token
     * lock, restarts the message loop and exam tasks if an exam runs, then retries pinning after
     * 1000 ms and checks security again after 800 ms.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!namaSiswaCache.isEmpty()) {
            txtNamaSiswa.setText(namaSiswaCache != null ? namaSiswaCache.toUpperCase() : "");             
        }
        checkSecurityLayer();

        // VALIDASI PELANGGARAN
        loadViolationData();

        // VALIDASI TIMER TOKEN
        if (tokenRemainingTime > 0) {
            isTokenTimerRunning = true;
            disableTokenButtonWithTimer();
        }

        if (isUjianActive && !isPesanLoopRunning) {
            startPesanLoop();
        }

        // PIN APP
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            pinAppOnResume();
        }, 1000);
        if (isUjianActive) {
            // Both runnables are created in setupUjianScreen, so these null checks only matter if
            // onResume somehow precedes it.
            if (timerRunnable != null) {
                timerHandler.post(timerRunnable);
            }
            if (securityRunnable != null) {
                securityHandler.removeCallbacks(securityRunnable);
                securityHandler.post(securityRunnable);
            }
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            onResumeSecurityCheck();
        }, 800);
    }  
    private void onResumeSecurityCheck() {
        checkSecurityLayer();
    }
       
    /**
     * Losing focus during an active exam with no dialog open and no latched violation is a
     * violation, except when the loss comes from the screen turning off; in every other case the
     * focus task is cancelled and, on regaining focus, a pin and security check follows 500 ms
     * later.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        
        if (!hasFocus && isAntiCheatActive && isUjianActive &&
            !isDialogShowing && !sudahMelanggar) {

            // 🔥 Jangan lapor kalau sebenarnya layar mati
            if (!isScreenOff()) {
                triggerViolation("Fokus layar teralihkan! Jangan menekan tombol Home, Notifikasi, atau Aplikasi Melayang.");
            }

        } else {

            focusHandler.removeCallbacks(focusRunnable);

            if (hasFocus) {
                focusHandler.postDelayed(this::onFocusLostCheck, 500);
            }

        }
    }
    /**
     * Runs two seconds after triggerViolation, so the violation toast is visible before the screen
     * changes.
     */
    private void resetAfterViolation() {
        resetToHome();
    }
    /**
     * Runs 500 ms after focus returns: retries pinning if an exam is running unpinned without a
     * latched violation, then re-evaluates which layer to show.
     */
    private void onFocusLostCheck() {
        if (isUjianActive && !isAppPinned() && !sudahMelanggar) {
            paksaSematkan();
        }
        checkSecurityLayer();
    }

    /**
     * Uses elapsedRealtime, which keeps counting during sleep but restarts from zero on reboot, so
     * a stored value is only comparable within one boot.
     */
    private void resetTimer() {
        startTime = SystemClock.elapsedRealtime();
        getSharedPreferences("exam", MODE_PRIVATE).edit()
                .putLong("start_time", startTime)
                .apply();
        sudahMelanggar = false;
        violationTime = 0;
        txtTimer.setText("00:00");
    }
    /**
     * Tears the exam down fully: stops every exam task and the message loop, clears the saved exam
     * keys synchronously, blanks the WebView, restores the login screen, locks the exit for 45
     * minutes and reloads the exam list.
     */
    private void resetToHome() {
        timerHandler.removeCallbacks(timerRunnable);
        securityHandler.removeCallbacks(securityRunnable);
        focusHandler.removeCallbacks(focusRunnable);

        
        isUjianActive = false;
        isAntiCheatActive = false;
        sudahMelanggar = false;
        violationTime = 0;

        
        stopPesanLoop();

        linkUjian = "";
        selectedUjian.clear();
        
        getSharedPreferences("exam", MODE_PRIVATE).edit().remove("link_ujian").remove("kelas").remove("mapel").commit();

        checkSiswaData();
        ujianContentFrame.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        // Loading about:blank stops the exam page and its scripts from running while hidden.
        webView.loadUrl("about:blank");
        
        txtJudulHeader.setText("ASESMEN SEKOLAH CONTOH");
        txtTimer.setText("00:00");
        
        spinnerKelas.setSelection(0);
        spinnerUjian.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new String[]{"-- Pilih Ujian --"}));
        
        edtToken.setText("");
        txtStatus.setText("");
        btnMulaiUjian.setVisibility(View.GONE);
        layoutLockTimer.setVisibility(View.GONE);
        disableBtnKeluar();
        timerHandler.removeCallbacks(enableKeluarRunnable);
        // Removing first keeps repeated resets from stacking several delayed enables; only the
        // latest 45-minute window counts.
        timerHandler.postDelayed(enableKeluarRunnable, EXAM_LOCK_TIME_MS);
        disableBtnReset();
        
        Toast.makeText(this, "Kembali ke Home - Tunggu 45 menit untuk keluar", Toast.LENGTH_SHORT).show();        
        loadDataUjian();
    }

    private void setupRefreshButton() {
        // Debounces refresh to once every 5 seconds: during an exam it reloads the page, otherwise
        // it refetches the exam list.
        btnRefresh.setOnClickListener(v -> {
            if (!btnRefresh.isEnabled()) {
                Toast.makeText(this, "⏳ Tunggu 5 detik untuk refresh lagi...", Toast.LENGTH_SHORT).show();
                return;
            }

            btnRefresh.setEnabled(false);

            // Buka kembali setelah 5 detik
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                btnRefresh.setEnabled(true);
            }, 5000);

            if (isUjianActive) {
                webView.reload();
                Toast.makeText(this, "🔄 Merefresh halaman ujian...", Toast.LENGTH_SHORT).show();
            } else {
               
                Toast.makeText(this, "⏳ Memuat data ujian...", Toast.LENGTH_SHORT).show();
                loadDataUjian();
            }
        });
    }
    /**
     * Reports "Keluar aplikasi!" only during an active exam with anti-cheat on, no dialog open and
     * no violation already latched.
     */
    private void checkAppLeftViolation() {
        if (!isAntiCheatActive || isDialogShowing || sudahMelanggar) return;
        if (isUjianActive) {
            triggerViolation("Keluar aplikasi!");
        }
    }


    private void setupBackButton() {
        // The callback is bound to this activity's lifecycle, so it is removed automatically when
        // the activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, new BackPressCallback(this));
    }
   
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes every pending task so no handler fires against a destroyed activity;
        // stopPesanLoop also hides the message banner.
        timerHandler.removeCallbacks(timerRunnable);
        timerHandler.removeCallbacks(enableKeluarRunnable);
        securityHandler.removeCallbacks(securityRunnable);
        focusHandler.removeCallbacks(focusRunnable);        
        stopPesanLoop();
    }

    private void initializeViews() {
        layoutPinningWarning = findViewById(R.id.layoutPinningWarning);
        btnBukaPinning = findViewById(R.id.btnBukaPinning);
        btnBukaOverlay = findViewById(R.id.btnBukaOverlay);
        txtPesanUjian = findViewById(R.id.txtPesanUjian);
        loginContainer = findViewById(R.id.loginContainer);
        spinnerKelas = findViewById(R.id.spinnerKelas);
        spinnerUjian = findViewById(R.id.spinnerUjian);
        edtToken = findViewById(R.id.edtToken);
        btnCekToken = findViewById(R.id.btnCekToken);
        btnMulaiUjian = findViewById(R.id.btnMulaiUjian);
        progressBar = findViewById(R.id.progressBar);
        txtStatus = findViewById(R.id.txtStatus);
        headerFrame = findViewById(R.id.headerFrame);
        footerFrame = findViewById(R.id.footerFrame);
        ujianContentFrame = findViewById(R.id.ujianContentFrame);
        webView = findViewById(R.id.webView);
        splashText = findViewById(R.id.splashText);
        txtTimer = findViewById(R.id.txtTimer);
        txtJudulHeader = findViewById(R.id.txtJudulHeader);
        txtCountdownLock = findViewById(R.id.txtCountdownLock);
        layoutLockTimer = findViewById(R.id.layoutLockTimer);
        layoutOffline = findViewById(R.id.layoutOffline);
        btnKeluar = findViewById(R.id.btnKeluar);
        btnRefresh = findViewById(R.id.btnRefresh);
        btnDashboard = findViewById(R.id.btnDashboard);
        btnWeb = findViewById(R.id.btnWeb);
        txtViolationCounter = findViewById(R.id.txtViolationCounter);

        // The refresh view is a LinearLayout, so it is made clickable and enabled explicitly; its
        // enabled state doubles as the 5-second debounce flag.
        btnRefresh.setClickable(true);
        btnRefresh.setFocusable(true);
        btnRefresh.setEnabled(true);
    }

    private void initializeIdentitasViews() {
        identitasContainer = findViewById(R.id.identitasContainer);
        edtNamaLengkap = findViewById(R.id.edtNamaLengkap);
        edtWaSiswa = findViewById(R.id.edtWaSiswa);
        edtWaOrtu = findViewById(R.id.edtWaOrtu);
        spinnerKelasIdentitas = findViewById(R.id.spinnerKelasIdentitas);
        btnSimpanIdentitas = findViewById(R.id.btnSimpanIdentitas);
        btnSkipIdentitas = findViewById(R.id.btnSkipIdentitas);
        progressBarIdentitas = findViewById(R.id.progressBarIdentitas);
        txtStatusIdentitas = findViewById(R.id.txtStatusIdentitas);
        txtNamaSiswa = findViewById(R.id.txtNamaSiswa);
        btnPengaduan = findViewById(R.id.btnPengaduan);

        // These labels are stored as the student's class and sent to the server with registration,
        // message polls and complaints, so they must match the values the server expects.
        List<String> kelasIdentitasList = new ArrayList<>();
        kelasIdentitasList.add("-- Pilih Kelas --");
        kelasIdentitasList.add("X TJKT 1"); kelasIdentitasList.add("X TJKT 2");
        kelasIdentitasList.add("XI TJKT 1"); kelasIdentitasList.add("XI TJKT 2");
        kelasIdentitasList.add("XII TJKT 1"); kelasIdentitasList.add("XII TJKT 2");
        kelasIdentitasList.add("X TITL 1"); kelasIdentitasList.add("X TITL 2");
        kelasIdentitasList.add("XI TITL 1"); kelasIdentitasList.add("XI TITL 2");
        kelasIdentitasList.add("XII TITL 1"); kelasIdentitasList.add("XII TITL 2");
        kelasIdentitasList.add("X TO 1"); kelasIdentitasList.add("X TO 2"); kelasIdentitasList.add("X TO 3"); kelasIdentitasList.add("X TO 4");
        kelasIdentitasList.add("XI TBSM 1"); kelasIdentitasList.add("XI TBSM 2");
        kelasIdentitasList.add("XII TBSM 1"); kelasIdentitasList.add("XII TBSM 2");
        kelasIdentitasList.add("XI TKR"); kelasIdentitasList.add("XII TKR");
        kelasIdentitasList.add("XI TAB"); kelasIdentitasList.add("XII TAB");
        kelasIdentitasList.add("X GEO"); kelasIdentitasList.add("XI GEO"); kelasIdentitasList.add("XII GEO");
        kelasIdentitasList.add("X DPIB"); kelasIdentitasList.add("XI DPIB"); kelasIdentitasList.add("XII DPIB");
        kelasIdentitasList.add("X AV"); kelasIdentitasList.add("XI AV"); kelasIdentitasList.add("XII AV");
        kelasIdentitasList.add("X TPL"); kelasIdentitasList.add("XI TPL"); kelasIdentitasList.add("XII TPL");

        ArrayAdapter<String> kelasIdentitasAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, kelasIdentitasList);
        kelasIdentitasAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerKelasIdentitas.setAdapter(kelasIdentitasAdapter);

        btnSimpanIdentitas.setOnClickListener(v -> simpanDataSiswa());
        btnSkipIdentitas.setOnClickListener(v -> lanjutKeLogin());
        btnPengaduan.setOnClickListener(v -> showPengaduanDialog());
    }

    /**
     * Reloads the identity from the "siswa" preferences and shows the identity form when no name
     * is stored, otherwise the login screen with the name in the header.
     */
    private void checkSiswaData() {
        SharedPreferences prefs = getSharedPreferences("siswa", MODE_PRIVATE);
        namaSiswaCache = prefs.getString("nama", "");
        kelasCache = prefs.getString("kelas", "");
        waSiswaCache = prefs.getString("wa_siswa", "");
        waOrtuCache = prefs.getString("wa_ortu", "");

        if (namaSiswaCache.isEmpty()) {
            identitasContainer.setVisibility(View.VISIBLE);
            loginContainer.setVisibility(View.GONE);
        } else {
            identitasContainer.setVisibility(View.GONE);
            loginContainer.setVisibility(View.VISIBLE);
    
            txtNamaSiswa.setText(namaSiswaCache != null ? namaSiswaCache.toUpperCase() : "");         }
    }

    /**
     * Validates locally before contacting the server: name required and digit-free, a class
     * chosen, both WhatsApp numbers present and at least 10 characters long.
     */
    private void simpanDataSiswa() {
        String nama = edtNamaLengkap.getText().toString().trim();        
        String kelas = spinnerKelasIdentitas.getSelectedItem().toString();
        String waSiswa = edtWaSiswa.getText().toString().trim();
        String waOrtu = edtWaOrtu.getText().toString().trim();

        if (nama.isEmpty()) {
            Toast.makeText(this, "❌ Nama tidak boleh kosong!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (nama.matches(".*\\d.*")) {
            Toast.makeText(this, "❌ Nama tidak boleh mengandung angka!", Toast.LENGTH_SHORT).show();
            return;
        }

        if (kelas.equals("-- Pilih Kelas --") || waSiswa.isEmpty() || waOrtu.isEmpty()) {
            Toast.makeText(this, "❌ Semua field harus diisi!", Toast.LENGTH_SHORT).show();
            return;
        }

        if (waSiswa.length() < 10 || waOrtu.length() < 10) {
            Toast.makeText(this, "❌ Nomor WA tidak valid!", Toast.LENGTH_SHORT).show();
            return;
        }

        // Collapses inner whitespace and uppercases, e.g. "budi   santoso" becomes "BUDI SANTOSO",
        // so the stored name matches what the server receives.
        nama = nama.replaceAll("\\s+", " ");
        final String fNama = nama.toUpperCase();

        btnSimpanIdentitas.setEnabled(false);
        progressBarIdentitas.setVisibility(View.VISIBLE);
        txtStatusIdentitas.setText("⏳ Menyimpan...");

        new Thread(() -> {
            try {
                String urlStr = API_REGISTER_URL + "?action=register&nama=" +
                        URLEncoder.encode(fNama, "UTF-8") + "&kelas=" + URLEncoder.encode(kelas, "UTF-8") +
                        "&wa_siswa=" + URLEncoder.encode(waSiswa, "UTF-8") + "&wa_ortu=" + URLEncoder.encode(waOrtu, "UTF-8");

                String result = makeApiRequest(urlStr);
                JSONObject res = new JSONObject(result);

                runOnUiThread(() -> {
                    progressBarIdentitas.setVisibility(View.GONE);
                    btnSimpanIdentitas.setEnabled(true);
                    String status = res.optString("status", "error");

                    // "EXIST" is treated like success, so a student already registered can still
                    // save locally and continue.
                    if (status.equals("success") || status.equals("EXIST")) {
                        SharedPreferences prefs = getSharedPreferences("siswa", MODE_PRIVATE);
                        prefs.edit()
                                .putString("nama", fNama)
                                .putString("kelas", kelas)
                                .putString("wa_siswa", waSiswa)
                                .putString("wa_ortu", waOrtu)
                                .apply();

                        namaSiswaCache = fNama;
                        kelasCache = kelas;
                        txtStatusIdentitas.setText("✅ Data tersimpan!");
                        
                        // The switch to login is delayed 1.5 seconds so the saved message stays
                        // visible.
                        new Handler(Looper.getMainLooper()).postDelayed(this::lanjutKeLogin, 1500);
                    } else {
                        txtStatusIdentitas.setText("❌ " + res.optString("message", "Error"));
                    }
                });
            } catch (Exception e) {
                // Any failure, including an unreadable reply, goes back to the UI thread and shows
                // the exception message.
                runOnUiThread(() -> onSaveError(e));
            }
        }).start();
    }
    private void lanjutKeLogin() {
        identitasContainer.setVisibility(View.GONE);
        loginContainer.setVisibility(View.VISIBLE);
        txtNamaSiswa.setText(namaSiswaCache != null ? namaSiswaCache.toUpperCase() : "");
    }
    /**
     * Blocking GET with 10-second connect and read timeouts, so it must run off the main thread;
     * lines are joined without separators, and a failing status makes getInputStream throw
     * IOException. The connection is always disconnected.
     */
    public String makeApiRequest(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        
        try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
            String inputLine;
            StringBuilder response = new StringBuilder();
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            return response.toString();
        } finally {
            conn.disconnect();
        }
    }
    /**
     * Restores the save button so the student can retry after an error.
     */
    private void onSaveError(Exception e) {
        progressBarIdentitas.setVisibility(View.GONE);
        btnSimpanIdentitas.setEnabled(true);
        txtStatusIdentitas.setText("❌ Error: " + e.getMessage());
    }

    /**
     * Complaints are accepted only during an exam and only from a registered student;
     * isDialogShowing suppresses the focus-loss violation while the dialog is open.
     */
    private void showPengaduanDialog() {
        if (namaSiswaCache.isEmpty()) {
            Toast.makeText(this, "Data siswa tidak ditemukan!", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!isUjianActive) {
            Toast.makeText(MainActivity.this, "Pengaduan hanya bisa diakses saat ujian!", Toast.LENGTH_SHORT).show();
            return;
        }
        isDialogShowing = true;
        final EditText input = new EditText(this);
        input.setHint("Tulis nama siswa dan jenis kecurangan...");
        input.setMinLines(3);
        input.setGravity(2);
        input.setPadding(50, 20, 50, 20);

        new AlertDialog.Builder(this)
                .setTitle("Formulir Pengaduan")
                .setMessage("Laporkan jika ada siswa lain yang curang:")
                .setView(input)
                .setPositiveButton("KIRIM", (dialog, which) -> {
                    isDialogShowing = false;
                    String isi = input.getText().toString().trim();
                    // An empty report shows a toast and sends nothing; the dialog still closes.
                    if (isi.isEmpty()) {
                        Toast.makeText(this, "❌ Pengaduan tidak boleh kosong!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    kirimPengaduan(namaSiswaCache, kelasCache, isi);
                })
                .setNegativeButton("BATAL", (dialog, which) -> {
                    isDialogShowing = false;
                })
                .setCancelable(true)
                .setOnDismissListener(dialog -> {
                    isDialogShowing = false;
                })
                .show();
    }

    /**
     * Falls back to stored identity, then "UNKNOWN", when the passed values are blank, and allows
     * one report per 3 minutes measured from "last_pengaduan_time". Example: 70 s since the last
     * report leaves 110 s, shown as "1m 50s".
     */
    private void kirimPengaduan(String nama, String kelas, String isi) {
        SharedPreferences prefs = getSharedPreferences("siswa", MODE_PRIVATE);
        String namaSiswa = (nama != null && !nama.trim().isEmpty()) ? nama : prefs.getString("nama", "UNKNOWN");
        String kelasSiswa = (kelas != null && !kelas.trim().isEmpty()) ? kelas : prefs.getString("kelas", "UNKNOWN");

        long lastTime = prefs.getLong("last_pengaduan_time", 0);
        long currentTime = System.currentTimeMillis();
        long cooldown = 3 * 60 * 1000; // 3 MENIT
        long elapsed = currentTime - lastTime;
        if (elapsed < cooldown) {
            long remaining = (cooldown - elapsed) / 1000;
            long minutes = remaining / 60;
            long seconds = remaining % 60;
            Toast.makeText(this, "❌ Tunggu " + minutes + "m " + seconds + "s lagi untuk melapor kembali", Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, "⏳ Mengirim pengaduan...", Toast.LENGTH_SHORT).show();
        // The network send runs on its own thread; the task receives the preferences so it can
        // work with them there.
        new Thread(new ComplaintSubmitTask(this, namaSiswa, kelasSiswa, isi, prefs)).start();
    }

    // Akses untuk ExamTimerTask, ExamWebViewClient dan tugas lain di paket unnamed
    public static boolean isUjianActive(MainActivity a) { return a.isUjianActive; }
    /**
     * These static wrappers exist only to give tasks in another package read or write access to
     * private state; they add no checks of their own.
     */
    public static boolean isAntiCheatActive(MainActivity a) { return a.isAntiCheatActive; }
    public static boolean isSudahMelanggar(MainActivity a) { return a.sudahMelanggar; }
    public static boolean isDialogShowing(MainActivity a) { return a.isDialogShowing; }
    public static boolean isRequestInProgress(MainActivity a) { return a.isRequestInProgress; }
    public static boolean isPesanLoopRunning(MainActivity a) { return a.isPesanLoopRunning; }
    /**
     * Lets a task mark the message loop stopped without removing its callbacks, so a later
     * startPesanLoop can run again.
     */
    public static void clearPesanLoopRunning(MainActivity a) { a.isPesanLoopRunning = false; }
    public static boolean isPinningSupported(MainActivity a) { return a.isPinningSupported; }
    /**
     * After this, paksaSematkan returns at once and never calls startLockTask again.
     */
    public static void disablePinningSupport(MainActivity a) { a.isPinningSupported = false; }
    public static boolean isAggressiveExit(MainActivity a) { return a.isAggressiveExit; }
    public static boolean isTokenTimerRunning(MainActivity a) { return a.isTokenTimerRunning; }
    public static void clearTokenTimerRunning(MainActivity a) { a.isTokenTimerRunning = false; }
    public static long getLastAggressivePinTime(MainActivity a) { return a.lastAggressivePinTime; }
    public static void setLastAggressivePinTime(MainActivity a, long time) { a.lastAggressivePinTime = time; }
    public static long getLastPinPromptTime(MainActivity a) { return a.lastPinPromptTime; }
    public static void setLastPinPromptTime(MainActivity a, long time) { a.lastPinPromptTime = time; }
    public static long getStartTime(MainActivity a) { return a.startTime; }
    public static long getTokenRemainingTime(MainActivity a) { return a.tokenRemainingTime; }
    public static void setTokenRemainingTime(MainActivity a, long time) { a.tokenRemainingTime = time; }
    public static Handler getPesanHandler(MainActivity a) { return a.pesanHandler; }
    public static Handler getSecurityHandler(MainActivity a) { return a.securityHandler; }
    public static Handler getTimerHandler(MainActivity a) { return a.timerHandler; }
    public static Handler getTokenHandler(MainActivity a) { return a.tokenHandler; }
    public static TextView getTxtTimer(MainActivity a) { return a.txtTimer; }
    public static TextView getTxtCountdownLock(MainActivity a) { return a.txtCountdownLock; }
    public static TextView getSplashText(MainActivity a) { return a.splashText; }
    public static LinearLayout getLayoutLockTimer(MainActivity a) { return a.layoutLockTimer; }
    public static LinearLayout getLayoutOffline(MainActivity a) { return a.layoutOffline; }
    public static Button getBtnCekToken(MainActivity a) { return a.btnCekToken; }
    public static boolean hasOverlayPermission(MainActivity a) { return a.isOverlayPermissionOn(); }
    public static boolean checkAppPinned(MainActivity a) { return a.isAppPinned(); }
    public static void checkServerMessages(MainActivity a) { a.cekPesanServer(); }
    /**
     * Goes through the same once-per-exam latch as internal violations.
     */
    public static void reportViolation(MainActivity a, String reason) { a.triggerViolation(reason); }
    public static void runSecurityCheck(MainActivity a) { a.checkSecurityLayer(); }
    public static void runForcedViolationCheck(MainActivity a) { a.forceViolationCheck(); }
    public static void forcePinApp(MainActivity a) { a.paksaSematkan(); }
    /**
     * Callers pass whole elapsed minutes; see updateBtnKeluarState for the 45-minute rule.
     */
    public static void refreshExitButtonState(MainActivity a, int minutes) { a.updateBtnKeluarState(minutes); }
    /**
     * Must be called on the main thread, since it calls webView.loadUrl.
     */
    public static void applySubmitBlock(MainActivity a, boolean blokir) { a.blokTombolKirim(blokir); }
}
