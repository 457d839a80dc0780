package ovh.emu.zion

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.os.SystemClock
import android.util.Base64
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * A single screen wrapping the portal:
 *   1. the WireGuard config is imported once (QR scan, file or paste);
 *   2. the app brings the WireGuard tunnel up in the background;
 *   3. the portal is then shown full-screen in a WebView;
 *   4. if the portal asks to change the config, the app goes back to the
 *      config screen and the stored config is discarded.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var store: ConfigStore
    private lateinit var tunnel: ZionTunnel

    private lateinit var web: WebView
    private lateinit var setup: View
    private lateinit var setupError: TextView
    private lateinit var status: View
    private lateinit var statusText: TextView
    private lateinit var progress: View
    private lateinit var retry: Button
    private lateinit var changeConfig: Button

    private lateinit var lock: View
    private lateinit var lockError: TextView
    private lateinit var biometricPrompt: BiometricPrompt

    /** start() has run (after the first unlock when the app is locked). */
    private var started = false
    /** The portal URL has been loaded; later reconnects reload it. */
    private var portalLoaded = false
    /** The app is covered by the biometric lock screen. */
    private var locked = false
    /** Elapsed realtime when the app last left the foreground; 0 when never. */
    private var backgroundedAt = 0L

    /** Address of the node the tunnel is on (null before the first connect). */
    @Volatile
    private var currentNode: String? = null
    /** Consecutive health probes that failed — drives the automatic node switch; -1 while a switch runs. */
    private var healthMisses = 0
    /** The switching-node toast has been shown for the current failover. */
    private var switchShown = false
    /**
     * Tunnel up and down run one at a time on this thread, in submission order. A forget's down()
     * can never overlap a running connect.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private val prefs by lazy { getSharedPreferences("zion", MODE_PRIVATE) }
    /**
     * Probes get their own thread, so they never queue behind a connect that can block for several
     * handshake waits.
     */
    private val prober: ExecutorService = Executors.newSingleThreadExecutor()

    /** Watches the tunnel against the current node and fails over when it dies. */
    private val healthCheck = object : Runnable {
        override fun run() {
            // Rescheduling comes first, so the loop keeps running every HEALTH_INTERVAL_MS even
            // when a check below returns early. Only onDestroy removes it.
            web.postDelayed(this, HEALTH_INTERVAL_MS)
            if (locked || !portalLoaded) return
            // A negative counter means a failover connect is in flight, so no probe is started.
            if (tunnel.state != Tunnel.State.UP || healthMisses < 0) return
            prober.execute {
                val ok = tunnel.gatewayReachable(PROBE_TIMEOUT_MS)
                runOnUiThread {
                    // Probe results that finish after the failover started are dropped, so they
                    // cannot re-arm the counter mid-switch.
                    if (healthMisses < 0) return@runOnUiThread // a reconnect is already running
                    // With HEALTH_MISSES = 2 and a 30 s interval, two failed probes in a row,
                    // about 60 s apart, trigger a switch. Any successful probe resets the count.
                    healthMisses = if (ok) 0 else healthMisses + 1
                    if (healthMisses >= HEALTH_MISSES) {
                        // Disarm the check until the reconnect resolves; connect()
                        // resets the counter itself.
                        healthMisses = -1
                        if (!switchShown) {
                            switchShown = true
                            Toast.makeText(this@MainActivity, R.string.switching_node,
                                    Toast.LENGTH_LONG).show()
                        }
                        // The current node is passed as avoid, so it is tried last.
                        connect(currentNode)
                    }
                }
            }
        }
    }

    /** QR scanner — the zxing activity returns the scanned payload as text. */
    private val scanQr = registerForActivityResult(ScanContract()) { result ->
        result.contents?.let(::importConfig)
    }

    /** File picker for a WireGuard config file. */
    private val chooseFile = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri ?: return@registerForActivityResult
        runCatching { contentResolver.openInputStream(uri)!!.bufferedReader().use { it.readText() } }
            .onSuccess(::importConfig)
            .onFailure { showSetup("Can't read that file: ${it.message}") }
    }

    /** The one-time Android consent for the VPN. */
    private val vpnPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // prepare() is asked again after the consent screen closes. null means consent was
        // granted.
        if (VpnService.prepare(this) == null) connect() else showError(
                "zion needs permission to set up its WireGuard tunnel.")
    }

    /** Permission to post notifications (Android 13+), asked lazily. */
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        // Post the badge that was waiting for permission.
        if (granted) UnreadBadge.update(this, unreadCount)
    }

    /** Unread-conversation count last pushed by the portal — shown once permitted. */
    private var unreadCount = 0

    /** Show [count] as the unread badge; asks for notification permission once. */
    private fun showUnread(count: Int) {
        unreadCount = count
        // Before API 33 there is no runtime permission to ask, so the badge is posted directly.
        val needsPermission = count > 0 && !UnreadBadge.canPost(this) && Build.VERSION.SDK_INT >= 33
        if (needsPermission) {
            val asked = getSharedPreferences("zion", MODE_PRIVATE)
                .getBoolean("askedNotifications", false)
            if (!asked) {
                // The flag is written before the request, so a denial is never asked again.
                getSharedPreferences("zion", MODE_PRIVATE)
                    .edit().putBoolean("askedNotifications", true).apply()
                notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
            // The badge waits. The permission callback posts the latest unreadCount if permission
            // is granted.
            return
        }
        UnreadBadge.update(this, count)
    }

    /** `<input type="file">` uploads. */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    private val pickUpload =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            fileCallback?.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data))
            // Cleared so a later chooser never reports to a finished request.
            fileCallback = null
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        RainIcon.apply(this)
        setContentView(R.layout.activity_main)

        store = ConfigStore(this)
        tunnel = ZionTunnel(this)

        web = findViewById(R.id.web)
        setup = findViewById(R.id.setup)
        setupError = findViewById(R.id.setup_error)
        status = findViewById(R.id.status)
        statusText = findViewById(R.id.status_text)
        progress = findViewById(R.id.progress)
        retry = findViewById(R.id.retry)
        changeConfig = findViewById(R.id.change_config)

        lock = findViewById(R.id.lock)
        lockError = findViewById(R.id.lock_error)
        findViewById<Button>(R.id.unlock).setOnClickListener { authenticate() }
        biometricPrompt = BiometricPrompt(
                this, ContextCompat.getMainExecutor(this), LockCallback())

        // The loop starts once at creation. The locked and portalLoaded checks inside keep it idle
        // until the portal is up.
        web.postDelayed(healthCheck, HEALTH_INTERVAL_MS)
        val root = findViewById<View>(R.id.root)
        // Padding covers the system bars and the keyboard, so the keyboard never hides portal
        // inputs. CONSUMED stops child views from applying the same insets again.
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
            val bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            WindowInsetsCompat.CONSUMED
        }

        findViewById<Button>(R.id.scan_qr).setOnClickListener {
            scanQr.launch(ScanOptions()
                .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                .setPrompt("Scan the WireGuard QR code")
                .setBeepEnabled(false)
                .setOrientationLocked(false))
        }
        findViewById<Button>(R.id.choose_file).setOnClickListener {
            chooseFile.launch(arrayOf("*/*"))
        }
        findViewById<Button>(R.id.paste_text).setOnClickListener { askForText() }
        retry.setOnClickListener { startTunnel() }
        changeConfig.setOnClickListener { forgetConfig() }

        setUpWebView(web)
        listenToPortal()
        listenToDownloads()
        showDownloadProgress()
        listenToMusicButtons()

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // While locked, back closes the app and never reaches the portal underneath.
                if (locked) { finish(); return }
                when {
                    // Let the portal first dismiss its modal panels (app menu etc.).
                    web.visibility == View.VISIBLE && portalLoaded ->
                        web.evaluateJavascript(
                            "!!(window.__zionBack && window.__zionBack())") { closed ->
                            if (closed != "true") goBack()
                        }
                    else -> goBack()
                }
            }
        })

        // While locked, start() waits until the first successful unlock.
        if (canLock()) lockApp() else start()
    }

    /** Back behaviour on a full-screen view: history first, then the exit dialog. */
    private fun goBack() =
            if (web.visibility == View.VISIBLE && web.canGoBack()) web.goBack() else confirmExit()

    private fun start() {
        started = true
        if (store.config == null) showSetup() else startTunnel()
    }

    override fun onStart() {
        super.onStart()
        MusicService.appStarted(this)
        // Bring the music bar back in the portal while a track is playing.
        if (portalLoaded && MusicService.playing()) {
            web.evaluateJavascript("window.dispatchEvent(new CustomEvent('zion:music-show'))", null)
        }
        // A long background is a new session: re-lock.
        val now = SystemClock.elapsedRealtime()
        // backgroundedAt > 0 means the app has left the foreground at least once. elapsedRealtime
        // ignores wall-clock changes and counts deep sleep. Example: returning after 61 s
        // re-locks, after 30 s it does not.
        if (started && !locked && backgroundedAt > 0 &&
                now - backgroundedAt > RELOCK_AFTER_MS && canLock()) {
            lockApp()
        }
    }

    override fun onStop() {
        super.onStop()
        MusicService.appStopped()
        // A rotation stops and restarts the activity, and that must not count as leaving the
        // foreground.
        if (!isChangingConfigurations) {
            backgroundedAt = SystemClock.elapsedRealtime()
            RainIcon.apply(this)
        }
    }

    override fun onResume() {
        super.onResume()
        // Coming back from the background: make sure the tunnel is still up.
        if (!locked && portalLoaded && tunnel.state != Tunnel.State.UP) startTunnel()
    }

    // --- lock ------------------------------------------------------------

    /** True when the device has any enrolled authenticator (biometric or PIN). */
    private fun canLock() = BiometricManager.from(this)
            .canAuthenticate(LOCK_AUTHENTICATORS) == BiometricManager.BIOMETRIC_SUCCESS

    /** Cover the app with the lock screen and prompt for authentication. */
    private fun lockApp() {
        locked = true
        lockError.visibility = View.GONE
        lock.visibility = View.VISIBLE
        lock.post { authenticate() } // let the activity finish settling first
    }

    private fun authenticate() {
        biometricPrompt.authenticate(BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.lock_title))
                .setSubtitle(getString(R.string.lock_prompt))
                .setAllowedAuthenticators(LOCK_AUTHENTICATORS)
                .build())
    }

    /** Hide the lock screen and continue the normal session. */
    private fun unlockApp() {
        locked = false
        lock.visibility = View.GONE
        // The first unlock starts the session. Later unlocks only revive a tunnel that dropped
        // while the app was covered.
        if (!started) start()
        else if (portalLoaded && tunnel.state != Tunnel.State.UP) startTunnel()
    }

    private inner class LockCallback : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) =
                unlockApp()

        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            // Cancellations (user, negative button or system) show no error.
            val cancelled = errorCode == BiometricPrompt.ERROR_USER_CANCELED ||
                    errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON ||
                    errorCode == BiometricPrompt.ERROR_CANCELED
            lockError.text = errString
            // Cancellations leave the text set but hidden.
            lockError.visibility = if (cancelled) View.GONE else View.VISIBLE
        }
    }

    override fun onDestroy() {
        web.removeCallbacks(healthCheck)
        Downloads.listener = null
        MusicService.onAction = null
        // isFinishing separates leaving the app from a configuration change, which keeps the music
        // service and tunnel running.
        if (isFinishing) stopService(Intent(this, MusicService::class.java))
        // Leaving zion brings the tunnel down as well.
        if (isFinishing) worker.execute { tunnel.down() }
        worker.shutdown()
        // Pending probes are dropped, since their results would only touch a destroyed activity.
        prober.shutdownNow()
        super.onDestroy()
    }

    // --- config import ---------------------------------------------------

    private fun askForText() {
        val input = EditText(this).apply {
            hint = "[Interface]\nPrivateKey = \u2026"
            typeface = Typeface.MONOSPACE
            textSize = 13f
            minLines = 8
            setPadding(40, 32, 40, 32)
        }
        AlertDialog.Builder(this)
            .setTitle("Paste WireGuard config")
            .setView(input)
            .setPositiveButton("Connect") { _, _ -> importConfig(input.text.toString()) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** Validate [text] as a WireGuard config, store it, then connect. */
    private fun importConfig(text: String) {
        val parsed = runCatching { parse(text) }
        parsed.onFailure { showSetup("That isn't a valid WireGuard config: ${it.message}") }
        parsed.onSuccess { config ->
            // Reject configs without a server — they can't work.
            if (config.peers.isEmpty()) {
                showSetup("The config has no [Peer] (server) section.")
                return
            }
            // The config is stored only after it parsed and has a peer. A stored config therefore
            // always passes this same parse in connect().
            store.config = text
            startTunnel()
        }
    }

    private fun parse(text: String): Config =
            ByteArrayInputStream(text.toByteArray()).use { Config.parse(it) }

    private fun forgetConfig() {
        AlertDialog.Builder(this)
            .setTitle("Change WireGuard config?")
            .setMessage("The current config is removed from this phone. You can import a new one right after.")
            .setPositiveButton("Remove") { _, _ ->
                portalLoaded = false
                web.visibility = View.GONE
                // Clearing the page together with portalLoaded = false makes the next openPortal
                // load PORTAL_URL afresh instead of reloading.
                web.loadUrl("about:blank")
                // Sent through worker so it runs after any connect already queued, not alongside
                // it.
                worker.execute { tunnel.down() }
                store.config = null
                showSetup()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // --- tunnel + portal -------------------------------------------------

    /** Ask for VPN permission if needed, then bring the tunnel up. */
    private fun startTunnel() {
        showStatus(getString(R.string.connecting))
        val consent = VpnService.prepare(this)
        if (consent != null) vpnPermission.launch(consent) else connect()
    }

    /**
     * Bring the tunnel up on the first node candidate that handshakes. [avoid]
     * is a node address that just proved dead: it is tried last so the
     * failover lands on a different node.
     */
    private fun connect(avoid: String? = null) {
        // Without a stored config there is nothing to connect, so the setup screen is shown
        // instead.
        val text = store.config ?: run { showSetup(); return }
        // While the portal is on screen, a reconnect runs without covering it with the status
        // screen.
        if (!portalLoaded) showStatus(getString(R.string.connecting))
        worker.execute {
            // Bring the tunnel up on [endpoint] and wait for a fresh handshake.
            // Returns true when a handshake arrived, false on timeout.
            fun tryEndpoint(config: Config, endpoint: String, handshakeTimeout: Long): Boolean {
                // Only handshakes newer than now count — a lingering session of a
                // previous tunnel would make a dead endpoint look alive.
                val startMs = System.currentTimeMillis()
                tunnel.up(config, endpoint)
                val deadline = startMs + handshakeTimeout
                // Tolerate a clock step during bring-up: a fresh handshake may be
                // recorded slightly before startMs when system time is adjusted.
                val handshakeFloor = startMs - CLOCK_SLACK_MS
                while (tunnel.latestHandshakeMillis() < handshakeFloor &&
                        System.currentTimeMillis() < deadline) {
                    // Polls every 250 ms, about 60 polls for the 15 s single-endpoint wait.
                    Thread.sleep(250)
                }
                return tunnel.latestHandshakeMillis() >= handshakeFloor
            }

            val connection = runCatching {
                val config = parse(text)
                // A node chosen by the user wins; otherwise the portal's primary.
                val remembered = prefs.getString(PREF_NODE, null)
                val preferred = remembered ?: prefs.getString(PREF_PRIMARY, null)
                var candidates = tunnel.endpointCandidates(config, preferred)
                // The node being avoided goes last.
                if (avoid != null) candidates = candidates.sortedBy { it.startsWith("$avoid:") }
                // Several candidates get a shorter wait each.
                val handshakeTimeout = if (candidates.size > 1) NODE_HANDSHAKE_TIMEOUT_MS
                        else HANDSHAKE_TIMEOUT_MS
                // Try candidates in order until one completes a handshake.
                var endpoint = candidates.firstOrNull { tryEndpoint(config, it, handshakeTimeout) }
                        ?: throw IllegalStateException("no handshake")
                // Without a chosen node, move to the portal's primary when it
                // handshakes; else go back to the endpoint found above.
                if (remembered == null) {
                    val primary = queryPrimary()
                    if (primary != null) prefs.edit().putString(PREF_PRIMARY, primary).apply()
                    val primaryEndpoint = candidates.firstOrNull { it.startsWith("$primary:") }
                    // Skipping primary == avoid keeps a failover from landing back on the node
                    // that just died.
                    if (primary != null && primary != avoid && primaryEndpoint != null &&
                            primaryEndpoint != endpoint) {
                        if (tryEndpoint(config, primaryEndpoint, handshakeTimeout)) {
                            endpoint = primaryEndpoint
                        } else if (!tryEndpoint(config, endpoint, handshakeTimeout)) {
                            throw IllegalStateException("no handshake")
                        }
                    }
                }
                // Only the host is kept; the port after the last colon is dropped.
                currentNode = endpoint.substringBeforeLast(':')
            }
            runOnUiThread {
                // The counter is reset on success and on failure alike, which re-arms the health
                // check after every connect.
                healthMisses = 0
                connection
                    .onSuccess {
                        // Announce a finished node failover and reload the portal
                        // over the new path.
                        if (avoid != null && switchShown) {
                            Toast.makeText(this, R.string.switched_node,
                                    Toast.LENGTH_SHORT).show()
                            web.reload()
                        }
                        switchShown = false
                        if (web.visibility != View.VISIBLE) openPortal()
                    }
                    .onFailure { throwable ->
                        // During an automatic failover the portal may already be on
                        // screen; a failure must not replace it with an error.
                        if (avoid != null && web.visibility == View.VISIBLE) return@onFailure
                        // This matches the exact message thrown above for a failed handshake.
                        showError(if (throwable.message == "no handshake")
                                "The WireGuard server doesn't answer. " +
                                "Check your internet connection, or the config."
                            else
                                "Couldn't start the WireGuard tunnel: ${throwable.message}")
                    }
            }
        }
    }

    // --- node selection --------------------------------------------------

    /** GET /__zion/primary on the portal: the address of the primary node, or null. */
    private fun queryPrimary(): String? {
        return runCatching {
            val connection = (URL("https://portal.example/__zion/primary")
                    .openConnection() as HttpURLConnection).apply {
                connectTimeout = PROBE_TIMEOUT_MS
                readTimeout = PROBE_TIMEOUT_MS
            }
            try {
                // Any status other than 200 yields no primary.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) return@runCatching null
                val body = connection.inputStream.bufferedReader().use { it.readText() }
                JSONObject(body).optString("address")
                        .takeIf { it.matches(Regex("""^\d{1,3}(\.\d{1,3}){3}$""")) }
            } finally {
                // This runs on every path, including the early non-200 return.
                connection.disconnect()
            }
        }.getOrNull()
    }

    /** Push the current (and preferred) node to the portal page as `zion:node`. */
    private fun sendNode() {
        // JSONObject.NULL serialises to a JS null in the event detail.
        val detail = JSONObject()
            .put("current", currentNode ?: JSONObject.NULL)
            .put("preferred", prefs.getString(PREF_NODE, null) ?: JSONObject.NULL)
        // The JSON text is inlined as an object literal in the dispatched script.
        web.evaluateJavascript(
            "window.dispatchEvent(new CustomEvent('zion:node', { detail: $detail }))", null)
    }

    private fun openPortal() {
        status.visibility = View.GONE
        setup.visibility = View.GONE
        web.visibility = View.VISIBLE
        // First navigation loads the portal; later reconnects reload it.
        if (!portalLoaded) {
            portalLoaded = true
            web.loadUrl(PORTAL_URL)
        } else {
            web.reload()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setUpWebView(view: WebView) {
        view.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false
            // Required for window.open(); onCreateWindow below keeps such
            // popups inside the app.
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
            // The portal and the pages it opens may not load plain-http content.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // Tag the app in the user agent.
            userAgentString = "$userAgentString ZionApp/1.20"
        }
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(view, true)
        }
        view.webViewClient = PortalClient()
        view.webChromeClient = PortalChrome()
        view.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
            Downloads.start(this, url, userAgent, contentDisposition, mimetype)
        }
    }

    /** Messages the portal page posts to the `ZionApp` bridge. */
    private fun listenToPortal() {
        // Without this feature, messages from the portal are never received.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return
        WebViewCompat.addWebMessageListener(
                web, "ZionApp", setOf(PORTAL_ORIGIN)) { _, message, _, isMainFrame, _ ->
            // Only the top-level portal page may ask — never an embedded frame.
            if (!isMainFrame) return@addWebMessageListener
            val data = message.data ?: return@addWebMessageListener
            // Plain string form.
            if (data == "change-wireguard-config") { forgetConfig(); return@addWebMessageListener }
            val json = runCatching { JSONObject(data) }.getOrNull() ?: return@addWebMessageListener
            // Report which node this phone is on.
            if (json.optString("type") == "get-node") sendNode()
            // Change of the chosen node from the portal; null clears it.
            if (json.optString("type") == "set-node") {
                // isNull is true both for an explicit null and for a missing key, so either one
                // clears the choice.
                val address = if (json.isNull("address")) null else json.optString("address")
                if (address == null || address.matches(Regex("""^\d{1,3}(\.\d{1,3}){3}$"""))) {
                    // A null value removes the key, which switches back to automatic choice.
                    prefs.edit().putString(PREF_NODE, address).apply()
                    // Reconnect when the pick differs from the node in use.
                    if ((address ?: prefs.getString(PREF_PRIMARY, null)) != currentNode) connect()
                    // Push the state back so the page reflects it.
                    sendNode()
                }
            }
            // The active music stream, so the app can play it in the background.
            if (json.optString("type") == "music") {
                MusicService.update(this, json)
            }
            // Rain reading from the portal.
            if (json.optString("type") == "rain") {
                RainNotice.update(this,
                    if (json.isNull("rain")) null else json.optString("rain"),
                    if (json.isNull("mm")) null else json.optDouble("mm"))
            }
            // Unread conversations — drives the launcher-icon badge.
            if (json.optString("type") == "unread-count") {
                // A missing count reads as 0, and negative counts are clamped to 0.
                showUnread(json.optInt("count").coerceAtLeast(0))
            }
            // Transfer-panel actions from the portal.
            if (json.optString("type") == "download-show") Downloads.showFolder(this)
            // A missing id reads as 0.
            if (json.optString("type") == "download-open") Downloads.open(this, json.optInt("id"))
            if (json.optString("type") == "download-control") {
                val id = json.optInt("id")
                when (json.optString("action")) {
                    "pause" -> Downloads.pause(id)
                    "resume" -> Downloads.resume(id)
                    "cancel" -> Downloads.cancel(id)
                }
            }
        }
    }

    /**
     * Forward music hardware buttons (earbuds, car controls) to the portal's
     * music bar as `zion:music`.
     */
    private fun listenToMusicButtons() {
        MusicService.onAction = { action, seconds ->
            val detail = JSONObject().put("action", action)
                .put("seconds", seconds ?: JSONObject.NULL)
            runOnUiThread {
                if (portalLoaded) web.evaluateJavascript(
                        "window.dispatchEvent(new CustomEvent('zion:music', " +
                        "{ detail: $detail }))", null)
            }
        }
    }

    /** Mirror every download's progress into the transfer panel. */
    private fun showDownloadProgress() {
        Downloads.listener = { id, name, received, total, state ->
            val detail = JSONObject()
                .put("id", id).put("name", name).put("received", received)
                .put("total", total ?: JSONObject.NULL).put("state", state)
                .put("openable", state == "completed" && Downloads.isOpenable(id))
                .put("folder", state == "completed" && Downloads.isOpenable(id))
            runOnUiThread {
                if (portalLoaded) web.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('zion:download'," +
                        " { detail: $detail }))", null)
            }
        }
    }

    /**
     * Route portal downloads and image copies through the app: the injected
     * download-bridge.js posts a URL, base64 file data, clipboard data or an
     * error to the `ZionDownloads` bridge.
     */
    private fun listenToDownloads() {
        // Without both features neither the bridge nor the injected script is set up, and
        // downloads go through setDownloadListener alone.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) ||
            !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return
        val portalOrigins = setOf(PORTAL_ORIGIN, "https://*.portal.example")
        WebViewCompat.addWebMessageListener(
            web, "ZionDownloads", portalOrigins
        ) { _, message, _, _, _ ->
            val json = runCatching { JSONObject(message.data ?: "") }.getOrNull()
                ?: return@addWebMessageListener
            // Keep only the last path segment of the file name.
            val name = json.optString("name").substringAfterLast('/').trim()
            when {
                json.has("url") -> {
                    val uri = Uri.parse(json.optString("url"))
                    // Only portal URLs are handed to the native downloader.
                    if (uri.scheme == "https" && isPortalHost(uri.host)) {
                        Downloads.start(this, uri.toString(),
                            web.settings.userAgentString, null, null, name)
                    }
                }
                // Order matters: a clipboard message also carries data, so it must match here
                // before the generic data branch.
                json.optBoolean("clipboard") -> {
                    // "Copy image": put the bytes on the system clipboard.
                    val base64 = json.optString("data")
                    // Malformed base64 throws. Here it becomes null and leads to the failure
                    // toast.
                    val bytes = runCatching { Base64.decode(base64, Base64.DEFAULT) }.getOrNull()
                    val copied = bytes != null && runCatching {
                        val mime = json.optString("mime").ifBlank { "image/png" }
                        ImageClipboard.copy(this, mime, bytes)
                    }.isSuccess
                    if (!copied)
                        Toast.makeText(this, "Couldn't copy the image", Toast.LENGTH_LONG).show()
                }
                json.has("data") -> {
                    val base64 = json.optString("data")
                    val bytes = runCatching { Base64.decode(base64, Base64.DEFAULT) }.getOrNull()
                    if (bytes != null) {
                        // A blank name falls back to "download", and a blank mime to null.
                        Downloads.saveBytes(this, name.ifBlank { "download" },
                            json.optString("mime").ifBlank { null }, bytes)
                    } else {
                        Toast.makeText(this, "Download failed: unreadable file", Toast.LENGTH_LONG).show()
                    }
                }
                json.has("error") ->
                    Toast.makeText(this, "Download failed: ${json.optString("error")}",
                        Toast.LENGTH_LONG).show()
            }
        }
        // The placeholder is replaced before injection, so the script carries the real portal
        // origin.
        val script = assets.open("download-bridge.js").bufferedReader().use { it.readText() }
            .replace("__PORTAL_ORIGIN__", PORTAL_ORIGIN)
        // The script runs before the page's own scripts on every portal-origin document, popups
        // excluded.
        WebViewCompat.addDocumentStartJavaScript(web, script, portalOrigins)
    }

    /** Open [uri] in an external app, if any can. */
    private fun openExternally(uri: Uri) {
        try { startActivity(Intent(Intent.ACTION_VIEW, uri)) }
        catch (_: ActivityNotFoundException) {
            // No app can open it — nothing useful to show here.
        }
    }

    private inner class PortalClient : WebViewClient() {

        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest
        ): Boolean {
            val uri = request.url
            // The portal itself stays inside the WebView.
            if (uri.scheme == "https" && isPortalHost(uri.host)) return false
            // In-page schemes stay too; everything else leaves the app.
            if (uri.scheme == "about" || uri.scheme == "blob" || uri.scheme == "data")
                return false
            openExternally(uri)
            return true
        }

        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError
        ) {
            // Only a failed main frame of the main view shows the error screen.
            if (!request.isForMainFrame || view !== web) return
            showError("portal.example didn't load (${error.description}).")
        }
    }

    /** window.open() + <input type="file"> -> app-side handling. */
    inner class PortalChrome : WebChromeClient() {

        override fun onShowFileChooser(
            webView: WebView,
            callback: ValueCallback<Array<Uri>>,
            params: FileChooserParams
        ): Boolean {
            // Answering null releases the WebView's earlier request. Otherwise that request stays
            // pending.
            fileCallback?.onReceiveValue(null) // cancel a still-open previous request
            fileCallback = callback
            return try {
                pickUpload.launch(params.createIntent())
                true
            } catch (_: ActivityNotFoundException) {
                // Returning false tells the WebView that no chooser opened. The callback is not
                // kept.
                fileCallback = null
                false
            }
        }

        override fun onCreateWindow(
            view: WebView,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message
        ): Boolean {
            // A link to an external target opens in another app instead of a popup.
            val hit = view.hitTestResult
            // The hit test tells whether window.open came from tapping a link, and gives that
            // link's URL.
            val target = if (hit.type == WebView.HitTestResult.SRC_ANCHOR_TYPE ||
                hit.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) hit.extra?.let { Uri.parse(it) } else null
            if (target != null && target.scheme in setOf("http", "https", "mailto") &&
                !(target.scheme == "https" && isPortalHost(target.host))) {
                openExternally(target)
                // Returning false means no popup is created and resultMsg stays unused.
                return false // no popup WebView is created
            }
            // Any other window.open(): show it full-screen and hand the system
            // the new view.
            val popup = WebView(this@MainActivity)
            setUpWebView(popup)
            val dialog = Dialog(this@MainActivity,
                android.R.style.Theme_Black_NoTitleBar_Fullscreen)
            dialog.setContentView(popup, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            // Back goes through the popup's history, then closes it.
            dialog.setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                    if (popup.canGoBack()) popup.goBack() else dialog.dismiss()
                    true
                } else {
                    false
                }
            }
            // Every way of closing the dialog frees the popup WebView.
            dialog.setOnDismissListener { popup.destroy() }
            // This replaces the PortalChrome set by setUpWebView. Popups handle only closing, with
            // no file chooser or nested windows.
            popup.webChromeClient = object : WebChromeClient() {
                override fun onCloseWindow(window: WebView) = dialog.dismiss()
            }
            dialog.show()
            (resultMsg.obj as WebView.WebViewTransport).setWebView(popup)
            resultMsg.sendToTarget()
            return true
        }
    }

    // --- screens / state -------------------------------------------------

    private fun showSetup(error: String? = null) {
        web.visibility = View.GONE
        status.visibility = View.GONE
        setup.visibility = View.VISIBLE
        setupError.text = error
        setupError.visibility = if (error != null) View.VISIBLE else View.GONE
    }

    private fun showStatus(message: String) {
        web.visibility = View.GONE
        setup.visibility = View.GONE
        status.visibility = View.VISIBLE
        statusText.text = message
        progress.visibility = View.VISIBLE
        retry.visibility = View.GONE
        changeConfig.visibility = View.GONE
    }

    /**
     * Reuses the status screen, but swaps the spinner for retry and change-config.
     */
    private fun showError(message: String) {
        showStatus(message)
        progress.visibility = View.GONE
        retry.visibility = View.VISIBLE
        changeConfig.visibility = View.VISIBLE
    }

    private fun confirmExit() {
        AlertDialog.Builder(this)
            .setTitle("Close zion?")
            .setMessage("The WireGuard tunnel is turned off when zion closes.")
            .setPositiveButton("Close") { _, _ -> finish() }
            .setNeutralButton(R.string.change_config) { _, _ -> forgetConfig() }
            .setNegativeButton("Cancel", null)
            .show()
    }

    companion object {
        private const val DOMAIN = "portal.example"
        private const val PORTAL_URL = "https://portal.example/"
        /** The origin the portal bridges are pinned to. */
        private const val PORTAL_ORIGIN = "https://portal.example"

        /** Handshake wait when a single endpoint is tried. */
        private const val HANDSHAKE_TIMEOUT_MS = 15_000L

        /**
         * Handshakes up to this much older than the bring-up still count as
         * fresh, so a clock step during bring-up doesn't hide them.
         */
        private const val CLOCK_SLACK_MS = 2_000L

        /** Shorter handshake wait per candidate when there are several nodes. */
        private const val NODE_HANDSHAKE_TIMEOUT_MS = 8_000L

        /** Health probing while connected: every 30 s... */
        private const val HEALTH_INTERVAL_MS = 30_000L
        /** ...fail over after this many consecutive failed probes. */
        private const val HEALTH_MISSES = 2
        /** Gateway probe timeout. */
        private const val PROBE_TIMEOUT_MS = 6_000

        /** SharedPreferences key: the user's chosen node (null = auto), shared with the portal page. */
        private const val PREF_NODE = "preferredNode"
        /** SharedPreferences key: the portal's advertised primary node. */
        private const val PREF_PRIMARY = "primaryNode"

        /** Weak biometrics with a PIN/pattern/password device credential as fallback. */
        private const val LOCK_AUTHENTICATORS = BiometricManager.Authenticators.BIOMETRIC_WEAK or
                BiometricManager.Authenticators.DEVICE_CREDENTIAL
        /** A background pause this long re-locks the app (short returns stay open). */
        private const val RELOCK_AFTER_MS = 60_000L

        /** True for the portal domain and its subdomains. */
        fun isPortalHost(host: String?) =
                host == DOMAIN || host?.endsWith(".$DOMAIN") == true
    }
}
