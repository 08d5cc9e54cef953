/*
 * Hosts one WebView that shows a fixed streaming start page and adapts it to phones and TVs.
 * onCreate detects a TV once, configures the WebView, and then either restores saved history or
 * loads the start URL. The WebViewClient catches a private URL scheme to start picture-in-picture,
 * cancels navigation to one host on TVs, injects a page script on non-TV devices that adds a
 * button firing that scheme, and swaps in a fresh WebView when the renderer dies. The
 * WebChromeClient moves the page's fullscreen video view into the root container, and
 * removeFullscreenView undoes those steps whether the page or the back button ends fullscreen.
 */
package com.talnofen.wef

import android.annotation.SuppressLint
import android.app.PictureInPictureParams
import android.app.UiModeManager
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Rational
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.util.Locale

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Loaded on a fresh start, and used again when a crashed WebView reports no URL.
         */
        private const val START_URL = "https://www.streaming-site.example/"

        private const val PIP_SCHEME =
            "talnofen-pip"

        /**
         * Matches this exact host and any subdomain of it, and only on devices detected as TVs.
         */
        private const val BLOCKED_TV_HOST =
            "commercialhalftime.com"
    }

    /**
     * Parent of the WebView; the page's fullscreen view is added here on top of it.
     */
    private lateinit var rootContainer: FrameLayout

    /**
     * Nullable because replaceCrashedWebView swaps the instance and onDestroy clears it, so every
     * later use goes through a safe call.
     */
    private var webView: WebView? = null

    /**
     * Set together with fullscreenCallback in onShowCustomView and cleared in
     * removeFullscreenView; a non-null value means a fullscreen view is already shown.
     */
    private var fullscreenView: View? = null
    private var fullscreenCallback:
            WebChromeClient.CustomViewCallback? =
        null

    /**
     * Read by the back handler to end fullscreen before going back in history, and by
     * onConfigurationChanged to hide the system bars again.
     */
    private var isFullscreen = false

    /**
     * Computed once in onCreate and read by the settings, navigation, injection, orientation and
     * picture-in-picture code.
     */
    private var isTvDevice = false

    /**
     * While true, further renderer crashes are ignored; onResume clears it, and so does a crash
     * whose WebView had no parent.
     */
    private var restoringWebView = false

    override fun onCreate(
        savedInstanceState: Bundle?
    ) {
        super.onCreate(
            savedInstanceState
        )

        // Content stays inside the system bars in normal browsing; the bars are hidden only while
        // a fullscreen view is shown.
        WindowCompat
            .setDecorFitsSystemWindows(
                window,
                true
            )

        setContentView(
            R.layout.activity_main
        )

        rootContainer =
            findViewById(
                R.id.root_container
            )

        // Must run before configureWebView, because configureWebView reads isTvDevice to decide on
        // multiple-window support.
        isTvDevice =
            detectTvDevice()

        val existingWebView =
            findViewById<WebView>(
                R.id.webView
            )

        webView = existingWebView

        configureWebView(
            existingWebView
        )

        // Uses the same key that onSaveInstanceState writes; when this bundle is present,
        // restoring the saved history takes the place of loading START_URL.
        val restoredWebState: Bundle? =
            savedInstanceState
                ?.getBundle(
                    "webview_state"
                )

        if (restoredWebState != null) {

            existingWebView.restoreState(
                restoredWebState
            )

        } else {

            existingWebView.loadUrl(
                START_URL
            )

        }

        setupBackHandling()
    }

    /**
     * Returns true if any one of four signals says TV. Example: a device with no touchscreen and
     * smallestScreenWidthDp 720 counts as a TV even without leanback, while a touchscreen phone at
     * 411 counts only if a UI-mode or leanback check says so.
     */
    private fun detectTvDevice(): Boolean {

        val uiModeManager =
            getSystemService(
                UI_MODE_SERVICE
            ) as? UiModeManager

        // Masking keeps only the type bits of uiMode, so night-mode bits do not affect the
        // comparison.
        val currentUiModeType =
            resources
                .configuration
                .uiMode and
                    Configuration
                        .UI_MODE_TYPE_MASK

        val uiModeIsTelevision =
            currentUiModeType ==
                    Configuration
                .UI_MODE_TYPE_TELEVISION

        val hasLeanbackFeature =
            packageManager
                .hasSystemFeature(
                    PackageManager
                        .FEATURE_LEANBACK
                )

        val hasTouchscreen =
            packageManager
                .hasSystemFeature(
                    PackageManager
                        .FEATURE_TOUCHSCREEN
                )

        val largeScreen =
            resources
                .configuration
                .smallestScreenWidthDp >= 600

        // A second read of the mode type, taken from the system service; a null service makes this
        // comparison false.
        val uiManagerReportsTv =
            uiModeManager?.currentModeType ==
                    Configuration
                .UI_MODE_TYPE_TELEVISION

        return uiModeIsTelevision ||
                hasLeanbackFeature ||

                (
                        !hasTouchscreen &&
                                largeScreen
                        ) ||
                uiManagerReportsTv
    }

    @SuppressLint(
        "SetJavaScriptEnabled",
        "JavascriptInterface"
    )
    private fun configureWebView(
        view: WebView
    ) {

        // Media playback still needs a user gesture and scripts cannot open windows on their own,
        // while DOM storage and cookies stay enabled for the site.
        view.settings.apply {

            javaScriptEnabled = true

            domStorageEnabled = true

            mediaPlaybackRequiresUserGesture =
                true

            allowContentAccess = true

            allowFileAccess = false

            loadsImagesAutomatically = true

            setSupportZoom(false)

            builtInZoomControls = false

            displayZoomControls = false

            textZoom = 100

            cacheMode =
                WebSettings.LOAD_DEFAULT

            javaScriptCanOpenWindowsAutomatically =
                false

            // Enabled only on TVs; no onCreateWindow handler is set in this activity.
            setSupportMultipleWindows(
                isTvDevice
            )
        }

        CookieManager
            .getInstance()
            .setAcceptCookie(
                true
            )

        // Third-party cookies are a per-WebView setting, so this call is repeated for every
        // replacement WebView made after a crash.
        CookieManager
            .getInstance()
            .setAcceptThirdPartyCookies(
                view,
                true
            )

        view.isVerticalScrollBarEnabled =
            false

        view.isHorizontalScrollBarEnabled =
            false

        view.setBackgroundColor(
            Color.BLACK
        )

        view.webViewClient =
            createWebViewClient()

        view.webChromeClient =
            createWebChromeClient()
    }

    /**
     * Both shouldOverrideUrlLoading overloads follow the same rules: the private scheme starts
     * picture-in-picture and is consumed, and on TVs the blocked host is cancelled; every other
     * URL loads normally in the WebView.
     */
    private fun createWebViewClient():
            WebViewClient {

        return object : WebViewClient() {

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {

                val uri =
                    request.url

                if (
                    uri.scheme
                        .equals(
                            PIP_SCHEME,
                            ignoreCase = true
                        )
                ) {

                    // Returning true after this stops the WebView from trying to load the private
                    // scheme as a page.
                    enterNativePictureInPicture()

                    return true
                }

                // True cancels the navigation, so on a TV a link to the blocked host or one of its
                // subdomains does nothing.
                return isTvDevice &&
                        isBlockedTvHost(
                            uri.host
                        )
            }

            override fun shouldOverrideUrlLoading(
                view: WebView,
                url: String
            ): Boolean {

                // A URL that fails to parse is let through as a normal load instead of throwing.
                val uri =
                    runCatching {

                        Uri.parse(
                            url
                        )
                    }.getOrNull() ?: run {

                        return false
                    }

                if (
                    uri.scheme
                        .equals(
                            PIP_SCHEME,
                            ignoreCase = true
                        )
                ) {

                    enterNativePictureInPicture()

                    return true
                }

                if (
                    isTvDevice &&
                    isBlockedTvHost(
                        uri.host
                    )
                ) {

                    return true
                }

                return false
            }

            /**
             * Runs on every finished page load, so the button script is injected again on each new
             * document.
             */
            override fun onPageFinished(
                view: WebView,
                url: String
            ) {

                super.onPageFinished(
                    view,
                    url
                )

                if (!isTvDevice) {

                    injectNativePipButton(
                        view
                    )
                }
            }

            override fun onRenderProcessGone(
                view: WebView,
                detail: RenderProcessGoneDetail
            ): Boolean {

                // While the activity is going away no replacement is built, but true is still
                // returned so the crash is reported as handled and the app process is not killed.
                if (
                    isFinishing ||
                    isDestroyed
                ) {

                    return true
                }

                replaceCrashedWebView(
                    view
                )

                return true
            }
        }
    }

    /**
     * Example: "CDN.Commercialhalftime.com" lowercases to a subdomain and matches through the dot
     * suffix, while a host that only ends in the same letters with no dot before them does not
     * match.
     */
    private fun isBlockedTvHost(
        host: String?
    ): Boolean {

        if (host.isNullOrBlank()) {
            return false
        }

        val normalizedHost =
            host
                .lowercase(
                    Locale.US
                )

        return normalizedHost ==
                BLOCKED_TV_HOST ||

                normalizedHost.endsWith(
                    ".$BLOCKED_TV_HOST"
                )
    }

    /*
     * Adds a PiP button to the website's
     * Plyr control bars, right before the
     * fullscreen button, and re-adds it
     * whenever the controls are recreated.
     */

    private fun injectNativePipButton(
        view: WebView
    ) {

        // The injected button only leads to enterNativePictureInPicture, whose API needs Android O
        // or later, so older versions get no button.
        if (
            Build.VERSION.SDK_INT <
            Build.VERSION_CODES.O
        ) {
            return
        }

        // The script marks each added button with the wef-native-pip class so a control bar is
        // never given two. It uses a window flag so each document gets only one MutationObserver,
        // which re-runs the insertion whenever the DOM changes. The button's click handler runs in
        // the capture phase and stops the event before the player sees it.
        val script = """
            (function() {

                function addWEFPipButton() {

                    var controls = document.querySelectorAll('.plyr__controls');

                    if (!controls || controls.length === 0) {
                        return;
                    }

                    for (var i = 0; i < controls.length; i++) {

                        var controlBar = controls[i];

                        if (controlBar.querySelector('.wef-native-pip')) {
                            continue;
                        }

                        var fullscreenButton =
                            controlBar.querySelector('[data-plyr="fullscreen"]');

                        if (!fullscreenButton) {
                            fullscreenButton =
                                controlBar.querySelector('.plyr__control[aria-label*="Fullscreen"]');
                        }

                        if (!fullscreenButton) {
                            continue;
                        }

                        var pipButton = document.createElement('button');

                        pipButton.type = 'button';
                        pipButton.className =
                            'plyr__controls__item plyr__control wef-native-pip';

                        pipButton.setAttribute(
                            'aria-label',
                            'Picture in Picture'
                        );

                        pipButton.setAttribute(
                            'title',
                            'Picture in Picture'
                        );

                        pipButton.setAttribute(
                            'data-wef-pip',
                            'true'
                        );

                        pipButton.innerHTML =
                            '<svg viewBox="0 0 24 24" aria-hidden="true" ' +
                            'focusable="false">' +
                            '<path d="M19 7H5a2 2 0 0 0-2 2v8a2 2 0 0 0 2 2h14a2 2 0 0 0 2-2V9a2 2 0 0 0-2-2zm0 10H5V9h14v8zM14 13h4v3h-4v-3z"/>' +
                            '</svg>';

                        pipButton.addEventListener(
                            'click',
                            function(event) {

                                event.preventDefault();
                                event.stopPropagation();

                                /*
                                 * Private scheme.
                                 * Android catches this in WebViewClient.
                                 */
                                window.location.href =
                                    'talnofen-pip://enter';
                            },
                            true
                        );

                        /*
                         * Put PiP immediately before Fullscreen.
                         */
                        fullscreenButton.parentNode.insertBefore(
                            pipButton,
                            fullscreenButton
                        );
                    }
                }

                addWEFPipButton();

                /*
                 * Plyr can recreate controls after initialization.
                 * Observe the player and restore our button if necessary.
                 */
                if (!window.__WEF_PIP_OBSERVER__) {

                    window.__WEF_PIP_OBSERVER__ = true;

                    var observer =
                        new MutationObserver(function() {
                            addWEFPipButton();
                        });

                    observer.observe(
                        document.documentElement,
                        {
                            childList: true,
                            subtree: true
                        }
                    );
                }

            })();
        """.trimIndent()

        // The result is not needed, so no callback is passed; the script runs in whatever page
        // just finished loading.
        view.evaluateJavascript(
            script,
            null
        )
    }

    private fun createWebChromeClient():
            WebChromeClient {

        return object : WebChromeClient() {

            override fun onShowCustomView(
                view: View,
                callback: CustomViewCallback
            ) {

                // A second fullscreen request while one is showing is refused at once through its
                // own callback, so the first view and callback stay in place.
                if (fullscreenView != null) {

                    callback.onCustomViewHidden()

                    return
                }

                fullscreenView =
                    view

                fullscreenCallback =
                    callback

                isFullscreen =
                    true

                // Phones may turn to either landscape side using the sensor; TVs get fixed
                // landscape.
                if (!isTvDevice) {

                    requestedOrientation =
                        ActivityInfo
                    .SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                } else {

                    requestedOrientation =
                        ActivityInfo
                    .SCREEN_ORIENTATION_LANDSCAPE
                }

                // INVISIBLE rather than GONE keeps the WebView's layout, so the page is not laid
                // out again under the video.
                webView?.visibility =
                    View.INVISIBLE

                rootContainer.addView(
                    view,
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams
                            .MATCH_PARENT,
                        FrameLayout.LayoutParams
                            .MATCH_PARENT
                    )
                )

                hideSystemBars()

                // On Android S and later this lets the system enter picture-in-picture by itself
                // when the user leaves during fullscreen.
                preparePictureInPicture()
            }

            /**
             * Here the page itself ended fullscreen, so the callback is not called back; only the
             * back button path passes notifyPage = true.
             */
            override fun onHideCustomView() {

                removeFullscreenView(
                    notifyPage = false
                )
            }
        }
    }

    private fun hideSystemBars() {

        val insetsController =
            WindowInsetsControllerCompat(
                window,
                window.decorView
            )

        insetsController.hide(
            WindowInsetsCompat
                .Type
                .systemBars()
        )

        // Swiping from an edge shows the bars for a short time without leaving fullscreen.
        insetsController.systemBarsBehavior =
            WindowInsetsControllerCompat
                .BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    private fun showSystemBars() {

        val insetsController =
            WindowInsetsControllerCompat(
                window,
                window.decorView
            )

        insetsController.show(
            WindowInsetsCompat
                .Type
                .systemBars()
        )
    }

    /**
     * True only on Android O or later on devices that report the picture-in-picture feature; both
     * PiP paths stop early when it is false.
     */
    private fun isPictureInPictureAvailable():
            Boolean {

        return Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.O &&

                packageManager
            .hasSystemFeature(
                PackageManager
                    .FEATURE_PICTURE_IN_PICTURE
            )
    }

    /**
     * Sets the window's picture-in-picture parameters without entering the mode: a 16:9 ratio,
     * plus auto-enter and seamless resize on Android S and later.
     */
    private fun preparePictureInPicture() {

        if (
            !isPictureInPictureAvailable()
        ) {
            return
        }

        if (
            Build.VERSION.SDK_INT >=
            Build.VERSION_CODES.O
        ) {

            val builder =
                PictureInPictureParams
                    .Builder()
                    .setAspectRatio(
                        Rational(
                            16,
                            9
                        )
                    )

            if (
                Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.S
            ) {

                builder.setAutoEnterEnabled(
                    true
                )

                builder
                    .setSeamlessResizeEnabled(
                        true
                    )
            }

            setPictureInPictureParams(
                builder.build()
            )
        }
    }

    /**
     * Started only from the injected button's scheme. TVs are excluded, and auto-enter is turned
     * off here so that only fullscreen playback arms automatic entry.
     */
    private fun enterNativePictureInPicture() {

        if (isTvDevice) {
            return
        }

        if (
            !isPictureInPictureAvailable()
        ) {

            return
        }

        if (
            Build.VERSION.SDK_INT >=
            Build.VERSION_CODES.O
        ) {

            val builder =
                PictureInPictureParams
                    .Builder()
                    .setAspectRatio(
                        Rational(
                            16,
                            9
                        )
                    )

            if (
                Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.S
            ) {

                builder
                    .setAutoEnterEnabled(
                        false
                    )

                builder
                    .setSeamlessResizeEnabled(
                        true
                    )
            }

            enterPictureInPictureMode(
                builder.build()
            )
        }
    }

    override fun onPause() {

        super.onPause()

        /*
         * Keep playback running while the
         * activity is in picture-in-picture.
         */
        if (!isInPictureInPictureMode) {

            // webView.onPause pauses the WebView, which would stop the video shown in the
            // picture-in-picture window.
            webView?.onPause()
        }
    }

    override fun onResume() {

        super.onResume()

        webView?.onResume()

        // Any resume clears the flag, so a renderer crash that happens later can build a
        // replacement again.
        restoringWebView =
            false
    }

    /**
     * The WebView's history is saved as a nested bundle under the key that onCreate reads; if
     * webView is null an empty bundle is stored.
     */
    override fun onSaveInstanceState(
        outState: Bundle
    ) {

        val webState =
            Bundle()

        webView?.saveState(
            webState
        )

        outState.putBundle(
            "webview_state",
            webState
        )

        super.onSaveInstanceState(
            outState
        )
    }

    private fun setupBackHandling() {

        onBackPressedDispatcher
            .addCallback(
                this,
                object : OnBackPressedCallback(
                    true
                ) {

                    override fun handleOnBackPressed() {

                        // Back first leaves fullscreen, then goes back in WebView history, and
                        // only then closes the activity.
                        if (isFullscreen) {

                            // notifyPage = true calls the page's callback, so the page knows its
                            // fullscreen view was closed.
                            removeFullscreenView(
                                notifyPage = true
                            )

                            return
                        }

                        val currentWebView =
                            webView

                        if (
                            currentWebView != null &&
                            currentWebView.canGoBack()
                        ) {

                            currentWebView.goBack()

                        } else {

                            finish()
                        }
                    }
                }
            )
    }

    /**
     * Undoes every step of onShowCustomView in turn, and calling it again is harmless because each
     * step checks for null or simply sets a value again.
     */
    private fun removeFullscreenView(
        notifyPage: Boolean
    ) {

        fullscreenView?.let {

            rootContainer.removeView(
                it
            )

            fullscreenView =
                null
        }

        if (notifyPage) {

            fullscreenCallback
                ?.onCustomViewHidden()
        }

        fullscreenCallback =
            null

        isFullscreen =
            false

        webView?.visibility =
            View.VISIBLE

        showSystemBars()

        // Auto-enter is meant for fullscreen only, so leaving the app afterwards must not start
        // picture-in-picture.
        if (
            Build.VERSION.SDK_INT >=
            Build.VERSION_CODES.S
        ) {

            setPictureInPictureParams(
                PictureInPictureParams
                    .Builder()
                    .setAutoEnterEnabled(
                        false
                    )
                    .build()
            )
        }

        // Gives orientation control back to the system after fullscreen forced landscape.
        requestedOrientation =
            ActivityInfo.
        SCREEN_ORIENTATION_UNSPECIFIED
    }

    override fun onConfigurationChanged(
        newConfig: Configuration
    ) {

        super.onConfigurationChanged(
            newConfig
        )

        // Redraws the page after a rotation or resize.
        webView?.invalidate()

        // The system bars can come back after a configuration change, so they are hidden again
        // while fullscreen, but not inside the picture-in-picture window.
        if (
            isFullscreen &&
            !isInPictureInPictureMode
        ) {

            hideSystemBars()
        }
    }

    /**
     * Saves the crashed view's URL, parent and layout params, destroys it, and puts a new WebView
     * with the same id and params in its place. The new WebView is set up again, so it gets the
     * same clients, settings and cookie rules. Only the URL is kept, so the back history is lost.
     */
    private fun replaceCrashedWebView(
        crashedWebView: WebView
    ) {

        if (restoringWebView) {
            return
        }

        restoringWebView = true

        // Falls back to START_URL when the crashed view has no URL.
        val rescuedUrl =
            crashedWebView.url ?: START_URL

        val parent =
            crashedWebView.parent
                as? ViewGroup

        val oldLayoutParams =
            crashedWebView.layoutParams

        parent?.removeView(
            crashedWebView
        )

        crashedWebView
            .removeJavascriptInterface(
                "AndroidPip"
            )

        crashedWebView
            .stopLoading()

        crashedWebView
            .destroy()

        // A WebView with no parent cannot be replaced in place, so the guard is cleared and
        // webView keeps pointing at the destroyed instance.
        if (parent == null) {

            restoringWebView = false
            return
        }

        val replacement =
            WebView(
                this
            )

        replacement.id =
            R.id.webView

        parent.addView(
            replacement,
            oldLayoutParams
        )

        // Updating the shared reference moves back handling, pause, resume and saved state over to
        // the new instance.
        webView =
            replacement

        configureWebView(
            replacement
        )

        replacement.loadUrl(
            rescuedUrl
        )
    }

    /**
     * The fullscreen references are dropped without calling the page back, and the WebView is
     * stopped and destroyed before super.onDestroy.
     */
    override fun onDestroy() {

        fullscreenCallback =
            null

        fullscreenView =
            null

        webView?.let {

            it.stopLoading()
            it.destroy()
        }

        webView =
            null

        super.onDestroy()
    }
}
