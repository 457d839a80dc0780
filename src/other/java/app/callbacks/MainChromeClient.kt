/*
 * Routes a WebView's chrome events to a MainActivity. Fullscreen video views are laid over the
 * window decor and recorded on the activity. File chooser requests go either to the camera or to a
 * picker launcher, through the activity's shared fileUploadCallback. New-window requests either
 * open outside the app or become a popup WebView in a fullscreen dialog. A link counts as external
 * when it is http or mailto, or https to a host that isInternalHost rejects; the same test is
 * applied to the tapped link and to navigations inside a popup.
 */
package app.callbacks

import B.k0
import B.l0_2
import Z.h
import android.Manifest
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import ovh.emu.zion.MainActivity
import util.isInternalHost

open class MainChromeClient(val activity: MainActivity) : WebChromeClient() {

    final override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        // Already in fullscreen? Dismiss the request immediately.
        if (activity.customView != null) {
            callback.onCustomViewHidden()
            return
        }

        // Stored on the activity so that hideCustomView and the guard above can find the active
        // view and tell WebView when it is gone.
        activity.customView = view
        activity.customViewCallback = callback
        view.setBackgroundColor(Color.BLACK)

        val decor = activity.window.decorView as ViewGroup
        // -1 is MATCH_PARENT, so the video view covers the whole decor.
        decor.addView(view, ViewGroup.LayoutParams(-1, -1))

        val window = activity.window
        val keyboardController = h(activity.window.decorView)
        val insetsController =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                l0_2(window, keyboardController)
            else
                k0(window, keyboardController)

        insetsController.t()
        insetsController.O()
    }

    final override fun onHideCustomView() {
        MainActivity.hideCustomView(activity)
    }

    final override fun onShowFileChooser(
        webView: WebView,
        callback: ValueCallback<Array<Uri>>,
        params: FileChooserParams
    ): Boolean {
        // A still-pending earlier request is answered with null first, since WebView expects each
        // file chooser callback to be invoked once.
        activity.fileUploadCallback?.onReceiveValue(null)
        activity.fileUploadCallback = callback

        // True when lastUpdate is under 5000 ms old, for example when it was set 3 seconds ago;
        // resetting it to 0 means only one chooser request uses that mark.
        val pickerReturned = (System.currentTimeMillis() - activity.lastUpdate) < 5000
        activity.lastUpdate = 0

        // Image requests go to the camera when capture is asked for or a picker just returned
        val launchCamera = (params.isCaptureEnabled || pickerReturned) &&
            params.acceptTypes.any { it.startsWith("image/") }

        if (launchCamera) {
            if (activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                activity.prepareCameraImage()
            } else {
                activity.documentLauncher.launch(Manifest.permission.CAMERA)
            }
            // Returning true tells WebView that the callback will be answered later by the camera
            // or permission flow.
            return true
        }

        return try {
            activity.imagePickerLauncher.launch(params.createIntent())
            true
        } catch (_: ActivityNotFoundException) {
            // No app handles the intent, so the callback is dropped and false is returned, and
            // WebView treats the chooser as not shown.
            activity.fileUploadCallback = null
            false
        }
    }

    final override fun onCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message
    ): Boolean {
        val hitTest = view.hitTestResult
        val linkUri = hitTest
            .takeIf {
                it.type == WebView.HitTestResult.SRC_ANCHOR_TYPE ||
                    it.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE
            }
            ?.extra
            ?.let { Uri.parse(it) }

        // A tapped mailto link, or an https link to a host that isInternalHost rejects, opens
        // outside, and false means no window is created; an https link to an internal host falls
        // through to a popup.
        if (linkUri != null && linkUri.scheme in setOf("http", "https", "mailto") &&
            (linkUri.scheme != "https" || !isInternalHost(linkUri.host))
        ) {
            activity.openUri(linkUri)
            return false
        }

        val popup = WebView(activity)
        activity.configureWebView(popup)

        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.setContentView(popup, ViewGroup.LayoutParams(-1, -1))

        // Back on key up steps back in the popup's history, and closes the dialog once there is no
        // history left.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                if (popup.canGoBack()) popup.goBack() else dialog.dismiss()
                true
            } else false
        }
        // Dismissal stops and destroys the popup, so it does not keep loading after the dialog
        // closes.
        dialog.setOnDismissListener {
            popup.stopLoading()
            @Suppress("DEPRECATION")
            popup.clearView()
            popup.onPause()
            popup.destroy()
        }

        popup.webChromeClient = object : WebChromeClient() {
            override fun onCloseWindow(window: WebView) {
                dialog.dismiss()
            }
        }

        var openedExternally = false

        popup.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url
                if (uri.scheme in setOf("http", "https", "mailto") &&
                    (uri.scheme != "https" || !isInternalHost(uri.host))
                ) {
                    openedExternally = true
                    activity.openUri(uri)
                    dialog.dismiss()
                    return true
                }
                return false
            }
        }
        // Show the popup only if it has not been handed to an external app meanwhile; a popup that
        // was never shown gets no dismiss callback, so it is destroyed here. The opener posts it,
        // as the popup runs nothing posted before it is attached.
        view.postDelayed({ if (!openedExternally) dialog.show() else popup.destroy() }, 1500L)

        (resultMsg.obj as WebView.WebViewTransport).webView = popup
        // Hands the popup to the opener WebView, which loads the requested page into it; returning
        // true confirms that the window was created.
        resultMsg.sendToTarget()
        return true
    }
}
