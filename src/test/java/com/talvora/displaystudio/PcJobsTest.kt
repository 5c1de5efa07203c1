/*
 * Drives the PC Apps and UI-automation tabs through the app's UI against the PC-host stub. It
 * checks both what the stub receives and what the view model reports. Before every test, the data
 * hook edits the stub's first UIA page. Each test starts the activity, lets NSD or a silent socket
 * reach it, taps through the tabs, and then reads the payloads that controls() returns.
 */
package com.talvora.displaystudio

import android.os.Looper
import com.talvora.displaystudio.model.AppLanguage
import com.talvora.displaystudio.model.AppTab
import com.talvora.displaystudio.util.AppStrings
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CompletableFuture
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The PC Apps tab and the UI-automation tab it opens. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class PcJobsTest : MainActivityTestSupport() {
    private val en = AppLanguage.EN

    /** The PC's page names its play button, as a page may, and gives its action as the app reads it. */
    override fun pcData(data: JSONObject) {
        // The first UIA page's layout: its second child becomes a control labelled Play with the
        // action togglePlay, which the UIA test taps.
        val layout = data.getJSONArray("uiaPages").getJSONObject(0).getJSONObject("layout")
        layout.getJSONArray("children").getJSONObject(1).put("contentDescription", "Play").put("action", "togglePlay")
    }

    /** The PC's apps are grouped, searched and launched on the PC. */
    @Test
    fun pcAppsAreSearchedAndLaunched() {
        start()
        nsdFindsThePc()
        click(AppStrings.tabPcApps(en))
        node("${AppStrings.pcAppsFrequent(en)} (1)")
        node("${AppStrings.pcAppsSystem(en)} (1)")
        type(AppStrings.pcAppsSearchPlaceholder(en), "wec")
        // Typing "wec" filters the list so that Editor disappears; the next click succeeds only
        // because WeChat is still listed.
        waitFor("search result") { !shows("Editor") }
        click("WeChat")
        waitFor("launch sent") { controls().any { it[0].toInt() == 10 } }
        // After command byte 10, the rest of the payload is the app's id as text, here 103.
        assertEquals("103", controls().first { it[0].toInt() == 10 }.let { String(it, 1, it.size - 1) })
        // streamSource changes only once the stub reports the launched app back.
        waitFor("PC reports the launched app") { vm.streamSource.value == "WeChat" }
    }

    /** When the PC does not answer the apps request, the tab stops loading after 8 s. */
    @Test
    fun appsTabStopsLoadingWhenThePcDoesNotAnswer() {
        start()
        // Accepts the app's connection but never answers it.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silentPc ->
            val link = CompletableFuture.supplyAsync { silentPc.accept() }
            nsdFindsThePc(silentPc.localPort)
            // Bytes waiting on the accepted socket show that the app connected and sent its first
            // message.
            waitFor("the app's handshake") { (link.getNow(null)?.getInputStream()?.available() ?: 0) > 0 }
            click(AppStrings.tabPcApps(en))
            val refresh = AppStrings.pcAppsRefresh(en) // the refresh icon, a spinner while loading
            // While the tab is loading, the icon is a spinner, so the refresh label is absent.
            assertFalse(shows(refresh))
            val looper = shadowOf(Looper.getMainLooper())
            // Looper time jumps 7.5 s, which is under the 8 s limit, so the tab is still loading.
            looper.idleFor(Duration.ofMillis(7500)); run(50)
            assertFalse(shows(refresh))
            // Another 600 ms brings the total to 8.1 s, past the limit, so the refresh icon
            // returns.
            looper.idleFor(Duration.ofMillis(600)); run(50)
            assertTrue(shows(refresh))
            // Closes the accepted socket; use closes the listening one.
            link.get().close()
        }
    }

    /** A supported app opens the UIA tab with the PC's page; its button sends the action back. */
    @Test
    fun uiaPageIsShownAndItsActionReachesThePc() {
        start()
        nsdFindsThePc()
        click(AppStrings.tabPcApps(en))
        click("Apple Music")
        // Tapping a supported app switches tabs at once, so the tab is read without a wait.
        assertEquals(AppTab.UIA_APPS, vm.currentTab.value)
        node("Stand-in Song")
        click("Play")
        // Control payloads whose first byte is 15 carry JSON after that byte.
        fun actions() = controls().filter { it[0].toInt() == 15 }.map { JSONObject(String(it, 1, it.size - 1)) }
        waitFor("UIA action sent") { actions().any { it.getString("action") == "togglePlay" } }
        // The action names the app that the page belongs to by its id.
        assertEquals("apple_music", actions().first { it.getString("action") == "togglePlay" }.getString("appId"))
        // The PC applies it and sends the page back.
        waitFor("page updated") { vm.currentUiaPage.value?.state?.get("isPlaying") == true }
    }
}
