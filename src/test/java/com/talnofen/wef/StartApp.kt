/*
 * Starts the app the way a launcher would and prints what came up. launch() resolves the package's
 * launch intent, loads the activity class it names and drives it through Robolectric's setup(),
 * which MainActivityTest also uses for every test. StartApp is a runner that reports the started
 * activity, its title and the URL its WebView loaded.
 */
package com.talnofen.wef

import android.app.Activity
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Starts the activity that the app's launch intent names, with that intent, through create, start
 * and resume, as a launcher does.
 */
fun launch(): ActivityController<out Activity> {

    // The !! fails at once if the package declares no launcher activity.
    val intent =
        RuntimeEnvironment
            .getApplication()
            .packageManager
            .getLaunchIntentForPackage(
                "com.talnofen.wef"
            )!!

    val activityClass =
        Class.forName(
            intent.component!!.className
        ).asSubclass(
            Activity::class.java
        )

    // setup() runs create, start, postCreate, resume and makes the activity visible, so the
    // WebView has begun loading on return.
    return Robolectric
        .buildActivity(
            activityClass,
            intent
        )
        .setup()
}

/**
 * Runs WEF with Robolectric as its Android host: `mvn test -Dtest=StartApp`. It is a runner, not a
 * test, so the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {

        val activity =
            launch().get()

        val webView =
            activity.findViewById<WebView>(
                R.id.webView
            )

        println("Started: ${activity.javaClass.name}")
        println("Title: ${activity.title}")
        println("WebView loads: ${shadowOf(webView).lastLoadedUrl}")
    }
}
