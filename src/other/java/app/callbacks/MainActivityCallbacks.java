/*
 * Routes results and events back into a MainActivity, with the behavior picked by the kind fixed
 * at construction. a() handles activity results: scanned or picked config text, VPN permission, a
 * granted permission, and file-chooser and camera results for the web page. c() posts JSON details
 * to the UI thread through EventDispatcher for kinds 4 and 5, or else builds a ComponentName. b()
 * and notifyDownloadState() do the same kind of posting for action events and download progress,
 * whatever the kind. Each path that answers fileUploadCallback also clears it.
 */
package app.callbacks;

import android.content.ComponentName;
import android.net.Uri;
import android.net.VpnService;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.journeyapps.barcodescanner.ScanIntentResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

import ovh.emu.zion.MainActivity;

public final class MainActivityCallbacks implements u0.p_2, u0.l_2, c.b_2 {
    public final int kind;
    public final MainActivity activity;

    /**
     * The kind must suit the interface method that will be called, because each method casts its
     * argument according to kind.
     */
    public MainActivityCallbacks(MainActivity mainActivity, int i5) {
        this.kind = i5;
        this.activity = mainActivity;
    }

    @Override
    public void a(Object obj) {
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 6:
                // A scan result with null contents leaves the saved config unchanged.
                ScanIntentResult scanIntentResult = (ScanIntentResult) obj;
                int i10 = MainActivity.DEFAULT_FLAGS;
                String contents = scanIntentResult.getContents();
                if (contents != null) {
                    mainActivity.saveConfig(contents);
                }
                break;
            case 7:
                // A null Uri means nothing was picked, and the case then does nothing.
                Uri uri = (Uri) obj;
                int i11 = MainActivity.DEFAULT_FLAGS;
                if (uri != null) {
                    Object content;
                    try {
                        InputStream openInputStream = mainActivity.getContentResolver().openInputStream(uri);
                        v0.c_2.b(openInputStream);
                        // The stream is read as text in charset C0.a_2.a through an 8192-character
                        // buffer. The reader is passed to D0.b_2.n on both the success and the
                        // failure path.
                        InputStreamReader inputStreamReader = new InputStreamReader(openInputStream, C0.a_2.a);
                        BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 8192);
                        try {
                            content = D0.b_2.H(bufferedReader);
                        } catch (Throwable th2) {
                            // On failure the original exception is handed to D0.b_2.n together
                            // with the reader, then rethrown to the outer catch.
                            try {
                                throw th2;
                            } catch (Throwable th3) {
                                D0.b_2.n(bufferedReader, th2);
                                throw th3;
                            }
                        }
                        D0.b_2.n(bufferedReader, null);
                    } catch (Throwable th4) {
                        // Any failure, from opening the stream to reading it, becomes an l0.b_2,
                        // so the user sees a setup error instead of a crash.
                        content = new l0.b_2(th4);
                    }
                    if (!(content instanceof l0.b_2)) {
                        mainActivity.saveConfig((String) content);
                    }
                    Throwable readError = l0.c_2.a(content);
                    if (readError != null) {
                        mainActivity.showSetupError("Can't read that file: " + readError.getMessage());
                    }
                }
                break;
            case 8:
                c.a_2 permissionResult = (c.a_2) obj;
                int i12 = MainActivity.DEFAULT_FLAGS;
                v0.c_2.e("it", permissionResult);
                // VpnService.prepare returns null once this app may set up a VPN. Otherwise the
                // activity is left on the retry screen with its pending flags reset.
                if (VpnService.prepare(mainActivity) == null) {
                    mainActivity.connectTunnel(null);
                } else {
                    mainActivity.wasPaused = true;
                    mainActivity.pendingFlags = 0;
                    mainActivity.showRetry("zion needs permission to set up its WireGuard tunnel.");
                }
                break;
            case 9:
                boolean granted = (Boolean) obj;
                if (granted) {
                    // A granted permission continues with X.a_2.D and the activity's stored
                    // requestCode. A refusal does nothing.
                    X.a_2.D(mainActivity, mainActivity.requestCode);
                } else {
                    int i13 = MainActivity.DEFAULT_FLAGS;
                }
                break;
            case 10:
                c.a_2 result = (c.a_2) obj;
                int i14 = MainActivity.DEFAULT_FLAGS;
                v0.c_2.e("result", result);
                ValueCallback<Uri[]> valueCallback = mainActivity.fileUploadCallback;
                if (valueCallback != null) {
                    // parseResult turns the result code result.a and the returned data result.b
                    // into the Uri array the chooser expects, or null.
                    valueCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.a, result.b));
                }
                // Clearing the callback means a later result of this kind finds nothing to answer.
                mainActivity.fileUploadCallback = null;
                break;
            case 11:
                // Hands the captured camera image to the web page's file chooser.
                boolean goodPick = (Boolean) obj;
                ValueCallback<Uri[]> valueCallback2 = mainActivity.fileUploadCallback;
                if (valueCallback2 != null) {
                    Uri uri2;
                    Uri[] picked;
                    // picked stays null when the capture failed or no target Uri was prepared,
                    // which answers the chooser with no files.
                    if (goodPick && (uri2 = mainActivity.cameraImageUri) != null) {
                        picked = new Uri[]{uri2};
                    } else {
                        picked = null;
                    }
                    valueCallback2.onReceiveValue(picked);
                }
                mainActivity.fileUploadCallback = null;
                // Both the callback and the prepared image Uri are dropped, so the next capture
                // starts from nothing.
                mainActivity.cameraImageUri = null;
                break;
            default:
                // A false flag ends the pending chooser request with no files instead of leaving
                // it waiting.
                boolean z10 = (Boolean) obj;
                if (z10) {
                    int i15 = MainActivity.DEFAULT_FLAGS;
                    mainActivity.prepareCameraImage();
                } else {
                    ValueCallback<Uri[]> valueCallback3 = mainActivity.fileUploadCallback;
                    if (valueCallback3 != null) {
                        valueCallback3.onReceiveValue(null);
                    }
                    mainActivity.fileUploadCallback = null;
                }
                break;
        }
    }

    @Override
    public Object b(Object obj, Object obj2) {
        try {
            String action = (String) obj;
            Double d5 = (Double) obj2;
            int i5 = MainActivity.DEFAULT_FLAGS;
            v0.c_2.e("action", action);
            // Ignores kind: builds {"action": action, "seconds": d5}, with a null d5 sent as
            // JSONObject.NULL, and posts it to the UI thread as an EventDispatcher of kind 0.
            JSONObject put = new JSONObject().put("action", action).put("seconds", d5 != null ? d5 : JSONObject.NULL);
            MainActivity mainActivity = this.activity;
            mainActivity.runOnUiThread(new EventDispatcher(mainActivity, put, 0));
            return l0.f_2.a;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public Object c(Object obj) {
        l0.f_2 unit = l0.f_2.a;
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 4:
                JSONObject detail = (JSONObject) obj;
                int i5 = MainActivity.DEFAULT_FLAGS;
                v0.c_2.e("detail", detail);
                // Kinds 4 and 5 differ only in the EventDispatcher kind they post, 3 or 1.
                mainActivity.runOnUiThread(new EventDispatcher(mainActivity, detail, 3));
                return unit;
            case 5:
                JSONObject detail2 = (JSONObject) obj;
                int i10 = MainActivity.DEFAULT_FLAGS;
                v0.c_2.e("detail", detail2);
                mainActivity.runOnUiThread(new EventDispatcher(mainActivity, detail2, 1));
                return unit;
            default:
                String className = (String) obj;
                v0.c_2.e("name", className);
                // Every other kind treats the argument as a class name and returns a ComponentName
                // in this app's package, with a fixed package prefix put before the name.
                return new ComponentName(mainActivity.getPackageName(), "ovh.emu.zion." + className);
        }
    }

    /**
     * Sends one JSON event for a download's progress to the page through EventDispatcher kind 2,
     * with a null total sent as JSONObject.NULL. openable, folder and path can only be true or set
     * for the state "completed". For example, a completed download that canOpen rejects but whose
     * file is in completedFiles gives openable false, folder true and path set to that file's
     * absolute path.
     */
    public void notifyDownloadState(int i5, String str, long j5, Long l10, String str2) {
        try {
            int i10 = MainActivity.DEFAULT_FLAGS;
            v0.c_2.e("name", str);
            v0.c_2.e("state", str2);
            JSONObject put = new JSONObject().put("id", i5).put("name", str).put("received", j5).put("total", l10 != null ? l10 : JSONObject.NULL).put("state", str2);
            boolean z10 = false;
            JSONObject put2 = put.put("openable", str2.equals("completed") && DownloadHelper.canOpen(i5));
            // A finished download has a folder when it can be opened or its file is known.
            if (str2.equals("completed")) {
                if (!DownloadHelper.canOpen(i5)) {
                    // An entry in completedFiles holds the file in its a field. A missing entry or
                    // a null file gives no folder.
                    l0.a_2 pair = (l0.a_2) DownloadHelper.completedFiles.get(i5);
                    File file;
                    String path;
                    if (pair != null && (file = (File) pair.a) != null) {
                        path = file.getAbsolutePath();
                    } else {
                        path = null;
                    }
                    if (path != null) {
                        z10 = true;
                    }
                } else {
                    z10 = true;
                }
            }
            JSONObject put3 = put2.put("folder", z10);
            Object path2 = null;
            // path comes from completedFiles alone, apart from canOpen, so an openable download
            // with no entry there still sends a null path.
            if (str2.equals("completed")) {
                l0.a_2 pair2 = (l0.a_2) DownloadHelper.completedFiles.get(i5);
                if (pair2 != null) {
                    File file2 = (File) pair2.a;
                    if (file2 != null) {
                        path2 = file2.getAbsolutePath();
                    }
                }
            }
            JSONObject put4 = put3.put("path", path2 != null ? path2 : JSONObject.NULL);
            MainActivity mainActivity = this.activity;
            mainActivity.runOnUiThread(new EventDispatcher(mainActivity, put4, 2));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions unchanged from a method that can't declare them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
