/*
 * Feeds raw UIA page JSON to DisplayViewModel.applyUiaPageJson and checks the per-app page map,
 * the shown page and the supported app list. Ids are written as "AppleMusic", "apple_music" and
 * "Spotify", but they are read back lower-case with underscores, so the test relies on that
 * normalization.
 */
package com.talvora.displaystudio.viewmodel

import com.talvora.displaystudio.model.uia.UiaNode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApplyUiaPageJsonTest {
    @Test
    fun patchMergesIntoStoredPageAndUnknownAppIsRegistered() = runBlocking {
        val vm = DisplayViewModel()
        vm.applyUiaPageJson("""{"appId":"AppleMusic","status":"ready","state":{"title":"A","n":1},"layout":{"type":"spacer"}}""")
        // In patch mode the empty status keeps "ready". The state keys merge, replacing title and
        // keeping n. The missing layout keeps the stored spacer.
        vm.applyUiaPageJson("""{"appId":"apple_music","mode":"patch","status":"","state":{"title":"B"}}""")
        val page = vm.uiaPagesByApp.value.getValue("apple_music")
        assertEquals("ready", page.status)
        assertEquals(mapOf("title" to "B", "n" to 1), page.state)
        assertTrue(page.layout is UiaNode.SpacerNode)
        assertEquals(page, vm.currentUiaPage.value)

        vm.applyUiaPageJson("""{"appId":"Spotify","appName":"Spotify","layout":{"type":"spacer"}}""")
        assertTrue(vm.supportedUiaApps.value.any { it.id == "spotify" && it.isInstalledOnPc })
        // A page for another app is stored but not shown.
        assertEquals(page, vm.currentUiaPage.value)
    }
}
