/*
 * Tests MainActivity under Robolectric by starting it through launch() and then acting as the
 * WebView engine and the system: they call the WebViewClient and WebChromeClient that the activity
 * installed, drive its lifecycle through the ActivityController, and switch device features and
 * qualifiers to turn the same activity into a phone or a TV. Every test starts as a touchscreen
 * phone with picture-in-picture, set up in phone(), and tv() adds the leanback feature.
 * pipParamsHanded() swaps a process-wide system controller, and restore() puts it back after each
 * test.
 */
package com.talnofen.wef

import android.app.Activity
import android.app.ActivityClient
import android.app.IActivityClientController
import android.app.PictureInPictureParams
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.WindowInsets
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy

/**
 * Each job of MainActivity, started from the app's launch intent. The tests play Android's WebView
 * engine and the system through the clients, callbacks and lifecycle that MainActivity hands them.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val startUrl = "https://www.streaming-site.example/"

    private val watchUrl = "https://www.streaming-site.example/watch/1"

    private val pipLink = "talnofen-pip://enter"

    /**
     * The activity's single WebView, looked up by id on every call, so it returns a replacement
     * after a renderer crash.
     */
    private val Activity.webView: WebView
        get() = findViewById(R.id.webView)

    private val Activity.client
        get() = shadowOf(webView).webViewClient

    private val Activity.chrome
        get() = shadowOf(webView).webChromeClient

    /**
     * True when the activity last asked for the status bars or the navigation bars to be visible;
     * infix and binds tighter than !=, so the mask is applied before the zero test.
     */
    private val Activity.barsVisible
        get() = window.insetsController!!.requestedVisibleTypes and
                (WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()) != 0

    /** Back as the system delivers it. */
    @Suppress("DEPRECATION")
    private fun Activity.back() = onBackPressed()

    /**
     * A renderer detail that reports a crash rather than a kill by the system, handed to
     * onRenderProcessGone in the crash tests.
     */
    private val crash =
        object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }

    /**
     * Sets a system feature on Robolectric's shadow package manager, which the activity sees when
     * it decides whether it is a TV and whether picture-in-picture is allowed.
     */
    private fun feature(name: String, on: Boolean) =
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .setSystemFeature(name, on)

    @Before
    fun phone() {
        feature(PackageManager.FEATURE_TOUCHSCREEN, true)
        feature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
    }

    /**
     * A no-op until pipParamsHanded() installs a recorder, and then the step that reinstates the
     * previous controller.
     */
    private var restoreSystem: () -> Unit = {}

    @After
    fun restore() = restoreSystem()

    /** The picture-in-picture settings that the activity hands the system from now on. */
    private fun pipParamsHanded(): List<PictureInPictureParams> {

        val handed = mutableListOf<PictureInPictureParams>()
        // A deep proxy answers every call with a default value, so the activity's other calls to
        // the system still return.
        val system = ReflectionHelpers.createDeepProxy(IActivityClientController::class.java)
        val recorder =
            Proxy.newProxyInstance(
                system.javaClass.classLoader,
                arrayOf(IActivityClientController::class.java)
            ) { _, method, args ->
                if (method.name == "setPictureInPictureParams") handed += args[1] as PictureInPictureParams
                // A Java proxy passes null args for methods that take no arguments, hence orEmpty
                // before spreading them.
                method.invoke(system, *args.orEmpty())
            }

        // The previous controller is kept so that restoreSystem can reinstate it after the test,
        // because ActivityClient holds it for the whole process.
        val previous = ActivityClient.setActivityClientController(recorder as IActivityClientController)
        restoreSystem = { ActivityClient.setActivityClientController(previous) }
        // The list is live, so later setPictureInPictureParams calls keep appending to it and
        // last() is always the newest settings.
        return handed
    }

    private fun tv() =
        feature(PackageManager.FEATURE_LEANBACK, true)

    /** What the WebView engine asks when a page navigates: true cancels the navigation. */
    private fun Activity.cancels(url: String): Boolean {

        // A main-frame GET with a user gesture, the kind of navigation the activity's URL rules
        // are meant to judge.
        val request =
            object : WebResourceRequest {
                override fun getUrl() = Uri.parse(url)
                override fun isForMainFrame() = true
                override fun isRedirect() = false
                override fun hasGesture() = true
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = emptyMap<String, String>()
            }

        val cancelled =
            client.shouldOverrideUrlLoading(webView, request)

        // The String overload, used before API 24, decides the same.
        @Suppress("DEPRECATION")
        assertEquals(url, cancelled, client.shouldOverrideUrlLoading(webView, url))

        return cancelled
    }

    @Test
    fun startLoadsTheSiteInAConfiguredWebView() {

        // Cookies are switched off first, so acceptCookie() being true afterwards shows the
        // activity turned them on.
        CookieManager.getInstance().setAcceptCookie(false)

        val activity = launch().get()
        val webView = activity.webView

        assertTrue(activity is MainActivity)
        with(webView.settings) {
            assertTrue(javaScriptEnabled)
            assertTrue(domStorageEnabled)
            assertTrue(mediaPlaybackRequiresUserGesture)
            assertFalse(allowFileAccess)
            assertEquals(100, textZoom)
            assertFalse(supportMultipleWindows())
        }
        assertEquals(Color.BLACK, shadowOf(webView).backgroundColor)
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertEquals(startUrl, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun recreationRestoresThePageInsteadOfLoadingTheStartPage() {

        val controller = launch()
        // Pushing history sets the WebView's current url, which the activity must save and restore
        // when it is recreated.
        shadowOf(controller.get().webView).pushEntryToHistory(watchUrl)

        controller.recreate()

        val webView = controller.get().webView
        // The restored page is watchUrl and not startUrl, which shows the saved history won over
        // the start page.
        assertEquals(watchUrl, webView.url)
    }

    @Test
    fun eachTvSignalAloneMakesATv() {

        // The only outward sign of TV mode checked here is supportMultipleWindows(), which these
        // tests find true on a TV and false on a phone.
        fun actsAsTv(qualifiers: String, leanback: Boolean = false, touch: Boolean = true): Boolean {
            RuntimeEnvironment.setQualifiers(qualifiers)
            feature(PackageManager.FEATURE_LEANBACK, leanback)
            feature(PackageManager.FEATURE_TOUCHSCREEN, touch)
            return launch().get().webView.settings.supportMultipleWindows()
        }

        assertTrue(actsAsTv("television"))
        assertTrue(actsAsTv("sw411dp", leanback = true))
        // A smallest width of 600dp with no touchscreen counts as a TV, while 599dp or a
        // touchscreen does not.
        assertTrue(actsAsTv("sw600dp", touch = false))
        assertFalse(actsAsTv("sw599dp", touch = false))
        assertFalse(actsAsTv("sw600dp"))
        assertFalse(actsAsTv("sw411dp"))
    }

    @Test
    fun tvCancelsTheBlockedHostAndItsSubdomainsOnly() {

        tv()
        val activity = launch().get()

        assertTrue(activity.cancels("https://commercialhalftime.com/break"))
        // Host matching ignores case and covers subdomains, but a name that merely ends in the
        // same letters is loaded.
        assertTrue(activity.cancels("https://ads.CommercialHalftime.com/"))
        assertFalse(activity.cancels("https://notcommercialhalftime.com/"))
        assertFalse(activity.cancels(watchUrl))
        // The pip link is consumed on a TV as well and in any letter case, even though a TV never
        // enters picture-in-picture.
        assertTrue(activity.cancels("TALNOFEN-PIP://enter"))
    }

    @Test
    fun phoneLoadsTheBlockedHostAndConsumesThePipLink() {

        val activity = launch().get()

        assertFalse(activity.cancels("https://commercialhalftime.com/break"))
        // A malformed URL is loaded rather than making the check fail.
        assertFalse(activity.cancels("http://[not a url"))
        assertTrue(activity.cancels("Talnofen-Pip://enter"))
    }

    @Test
    fun finishedPageGetsThePipButtonOnAPhoneOnly() {

        fun evaluatedScript(): String? {
            val activity = launch().get()
            activity.client.onPageFinished(activity.webView, watchUrl)
            return shadowOf(activity.webView).lastEvaluatedJavascript
        }

        assertTrue(evaluatedScript()!!.contains(pipLink))

        tv()
        // On a TV no script is evaluated at all after the page finishes.
        assertNull(evaluatedScript())
    }

    @Test
    fun pipLinkEntersPictureInPictureOnAPhoneWithTheFeatureOnly() {

        fun entersPip(): Boolean {
            val activity = launch().get()
            activity.cancels(pipLink)
            return activity.isInPictureInPictureMode
        }

        assertTrue(entersPip())

        tv()
        assertFalse(entersPip())

        // With leanback off again, the device is a phone without the picture-in-picture feature,
        // so the link still does not enter it.
        feature(PackageManager.FEATURE_LEANBACK, false)
        feature(PackageManager.FEATURE_PICTURE_IN_PICTURE, false)
        assertFalse(entersPip())
    }

    @Test
    fun fullscreenCoversTheWebViewUntilThePageExitsIt() {

        val activity = launch().get()
        val player = View(activity)
        val hidden = mutableListOf<String>()
        val pipParams = pipParamsHanded()

        // The lambda is WebChromeClient's CustomViewCallback, and recording its calls shows
        // whether the activity asked the page to leave fullscreen.
        activity.chrome.onShowCustomView(player) { hidden += "player" }

        assertSame(activity.findViewById(R.id.root_container), player.parent)
        assertEquals(View.INVISIBLE, activity.webView.visibility)
        assertEquals(
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
            activity.requestedOrientation
        )
        assertFalse(activity.barsVisible)
        // Entering fullscreen hands the system settings that allow automatic picture-in-picture,
        // and leaving hands settings that turn it off.
        assertTrue(pipParams.last().isAutoEnterEnabled)

        activity.chrome.onShowCustomView(View(activity)) { hidden += "second" }
        // A second custom view while one is showing is refused at once through its own callback,
        // and the first player stays.
        assertEquals(listOf("second"), hidden)

        activity.chrome.onHideCustomView()

        assertNull(player.parent)
        assertEquals(View.VISIBLE, activity.webView.visibility)
        assertEquals(
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
            activity.requestedOrientation
        )
        assertTrue(activity.barsVisible)
        assertFalse(pipParams.last().isAutoEnterEnabled)
        // A hide that comes from the page does not call the player's callback again, because the
        // page has already left fullscreen.
        assertEquals(listOf("second"), hidden)
    }

    @Test
    fun fullscreenOnATvLocksLandscape() {

        tv()
        val activity = launch().get()

        activity.chrome.onShowCustomView(View(activity)) {}

        // A TV locks plain landscape, where a phone uses sensor landscape so the player can turn
        // with the device.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
    }

    @Test
    fun backLeavesFullscreenThenGoesBackThenFinishes() {

        val activity = launch().get()
        val hidden = mutableListOf<String>()
        activity.chrome.onShowCustomView(View(activity)) { hidden += "player" }
        shadowOf(activity.webView).setCanGoBack(true)

        // The first back only leaves fullscreen through the player's callback; goBack is
        // untouched, though history exists.
        activity.back()
        assertEquals(listOf("player"), hidden)
        assertEquals(View.VISIBLE, activity.webView.visibility)
        assertEquals(0, shadowOf(activity.webView).goBackInvocations)

        activity.back()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        shadowOf(activity.webView).setCanGoBack(false)
        // With no history left, back finishes the activity.
        activity.back()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun webViewPausesWithTheActivityButNotInPictureInPicture() {

        val controller = launch()
        controller.pause()
        assertTrue(shadowOf(controller.get().webView).wasOnPauseCalled())

        val inPip = launch()
        // The pip link puts this second activity into picture-in-picture before it is paused.
        inPip.get().cancels(pipLink)
        inPip.pause()
        assertFalse(shadowOf(inPip.get().webView).wasOnPauseCalled())
    }

    @Test
    fun configurationChangeInFullscreenKeepsTheActivityAndHidesTheBarsAgain() {

        val controller = launch()
        val activity = controller.get()
        activity.chrome.onShowCustomView(View(activity)) {}
        // Bars are shown by hand so that the check after the change proves the activity hid them
        // again.
        activity.window.insetsController!!.show(WindowInsets.Type.systemBars())

        val landscape =
            Configuration(activity.resources.configuration).apply {
                orientation = Configuration.ORIENTATION_LANDSCAPE
                // The also block runs after the old height is read, so width and height swap: 411
                // by 731 becomes 731 by 411.
                screenWidthDp = screenHeightDp.also { screenHeightDp = screenWidthDp }
            }
        controller.configurationChange(landscape)

        // The controller keeps the same instance, so the activity handled the change itself
        // instead of being recreated.
        assertSame(activity, controller.get())
        assertFalse(activity.barsVisible)
    }

    @Test
    fun crashedRendererIsReplacedOnceUntilTheNextResume() {

        val controller = launch()
        val activity = controller.get()
        val crashed = activity.webView
        crashed.loadUrl(watchUrl)

        // Returning true tells the engine the crash was handled, and the activity swaps in a
        // fresh, configured WebView in the same container.
        assertTrue(activity.client.onRenderProcessGone(crashed, crash))

        val replacement = activity.webView
        assertNotSame(crashed, replacement)
        assertTrue(shadowOf(crashed).wasDestroyCalled())
        assertSame(activity.findViewById(R.id.root_container), replacement.parent)
        assertTrue(replacement.settings.javaScriptEnabled)
        assertEquals(watchUrl, shadowOf(replacement).lastLoadedUrl)

        // A second crash before the next resume leaves the replacement in place, so replacing
        // happens once per resume.
        activity.client.onRenderProcessGone(replacement, crash)
        assertSame(replacement, activity.webView)

        controller.pause().resume()
        activity.client.onRenderProcessGone(replacement, crash)
        assertNotSame(replacement, activity.webView)
    }

    @Test
    fun crashBeforeAnyPageLoadsTheStartPageAndNothingIsReplacedWhileFinishing() {

        val activity = launch().get()
        val parent = FrameLayout(activity)
        // A WebView outside the activity's layout and without a loaded page, so the replacement
        // must go into this parent and fall back to startUrl.
        val unloaded = WebView(activity).also { parent.addView(it) }

        activity.client.onRenderProcessGone(unloaded, crash)

        val replacement = parent.findViewById<WebView>(R.id.webView)
        assertEquals(startUrl, shadowOf(replacement).lastLoadedUrl)

        val finishing = launch().get()
        val webView = finishing.webView
        finishing.finish()

        // A finishing activity still reports the crash as handled but neither replaces nor
        // destroys the WebView.
        assertTrue(finishing.client.onRenderProcessGone(webView, crash))
        assertSame(webView, finishing.webView)
        assertFalse(shadowOf(webView).wasDestroyCalled())
    }

    @Test
    fun webViewIsDestroyedWithTheActivity() {

        val controller = launch()
        val webView = controller.get().webView

        controller.pause().stop().destroy()

        assertTrue(shadowOf(webView).wasDestroyCalled())
    }
}
