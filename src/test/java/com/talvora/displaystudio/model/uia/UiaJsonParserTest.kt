/*
 * Parses JSON pages with UiaJsonParser and checks the documents it returns. One is a full layout
 * page whose bindings are resolved and whose actions are sent through a UiaRenderContext. Others
 * are patch and catalogue messages that carry only state or apps, and flat pages that a legacy
 * mapping turns into a layout. ctx builds a render context over a parsed document's state and
 * records every triggered action in sent, so tests assert on sent.last().
 */
package com.talvora.displaystudio.model.uia

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.talvora.displaystudio.model.AppLanguage
import com.talvora.displaystudio.ui.uia.UiaRenderContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UiaJsonParserTest {
    /**
     * Filled by the action callback in ctx; each entry holds an action, a value and a target.
     */
    private val sent = mutableListOf<Triple<String, String, String>>()

    /**
     * Both colors are Red and haptics do nothing, since only bindings and actions are checked
     * here; the trailing lambda receives every action.
     */
    private fun ctx(doc: UiaDocument) = UiaRenderContext(
        doc.appId, Color.Red, Color.Red, false, AppLanguage.EN, doc.state, mutableStateMapOf(),
        RuntimeEnvironment.getApplication(),
        object : HapticFeedback { override fun performHapticFeedback(hapticFeedbackType: HapticFeedbackType) {} },
    ) { action, value, target -> sent.add(Triple(action, value, target)) }

    @Test
    fun layoutPageResolvesBindingsAndSendsActions() {
        // In the raw string, ${'$'} yields a literal dollar sign, so the JSON holds the binding
        // ${weather.temp} and not a Kotlin template.
        val doc = UiaJsonParser.parse(
            """{"appId":"AppleMusic","state":{"title":"Song","isPlaying":true,"blank":"","weather":{"temp":21},
            "playlists":["Chill","Rock"],"tracks":[{"title":"A","artist":"X"}]},
            "layout":{"type":"vbox","children":[{"type":"nav_list","id":"pl","selectedKey":"current","itemsKey":"playlists"},
            {"type":"text","text":"${'$'}{weather.temp}°"},{"type":"input_bar","id":"in"},{"type":"status_pill"}]}}"""
        )!!
        // The mixed-case appId is normalized to snake case.
        assertEquals("apple_music", doc.appId)
        assertFalse(doc.isPatch)
        val root = doc.layout as UiaNode.ColumnNode
        // A layout node with no id gets a generated one made from its type, here vbox_1.
        assertEquals("vbox_1", root.id)
        val nav = root.children[0] as UiaNode.NavListNode
        // Key attributes become expressions: itemsKey playlists turns into $playlists, and
        // selectedKey is joined by | to a fallback local key built from the node id pl.
        assertEquals("\$playlists", nav.itemsExpr)
        assertEquals("\$current|\$pl_selected_local", nav.selectedExpr)
        val c = ctx(doc)
        assertEquals("21°", c.resolveString((root.children[1] as UiaNode.TextNode).textExpr))
        // | takes the first alternative that is not empty: blank holds an empty string, so title
        // is used.
        assertEquals("Song", c.resolveString("\$blank|\$title"))
        // @item refers to the list element passed as the second argument, here the first track.
        assertEquals("X", c.resolveString("@item.artist", c.resolveList("\$tracks")[0]))
        // The status pill has no explicit state, and its default expression resolves true for this
        // state.
        assertTrue(c.resolveBoolean((root.children[3] as UiaNode.StatusPillNode).stateExpr))
        assertFalse(c.resolveBoolean("!\$isPlaying"))
        assertEquals(2, c.resolveList(nav.itemsExpr).size)

        // A nav item tap sends the plain-string item and selects it at once.
        c.trigger(nav.action, "Rock")
        assertEquals(Triple("select_item", "Rock", ""), sent.last())
        // The tap stored the selection locally, and since current is absent from state,
        // selectedExpr falls back to pl_selected_local and now reads "Rock".
        assertEquals("Rock", c.resolveString(nav.selectedExpr))
        // The input bar sends its own key's text and clears it.
        val input = root.children[2] as UiaNode.InputBarNode
        // The input's key is its id plus _val, "in_val", which is the key checked after the send.
        c.localState[input.inputKey] = "hi"
        c.trigger(input.action)
        assertEquals(Triple("send_message", "hi", ""), sent.last())
        assertEquals("", c.localState["in_val"])
    }

    @Test
    fun patchAndCatalogueCarryOnlyStateOrApps() {
        // mode patch gives no layout and keeps state as sent, including an explicit null value.
        val patch = UiaJsonParser.parse("""{"appId":"wechat","mode":"patch","state":{"title":"Bob","gone":null}}""")!!
        assertTrue(patch.isPatch)
        assertNull(patch.layout)
        assertEquals(mapOf("title" to "Bob", "gone" to null), patch.state)
        // A "uia_state" type is a patch too.
        assertTrue(UiaJsonParser.parse("""{"type":"uia_state","appId":"x","state":{}}""")!!.isPatch)

        // The empty app object is dropped, so one app is registered; online sets isInstalledOnPc,
        // and the lower-cased name becomes its only keyword.
        val catalogue = UiaJsonParser.parse("""{"apps":[{"appId":"AppleMusic","name":"Apple Music","online":true},{}]}""")!!
        assertTrue(catalogue.isPatch)
        val app = catalogue.registeredApps!!.single()
        assertEquals("apple_music", app.id)
        assertTrue(app.isInstalledOnPc)
        assertEquals(listOf("apple music"), app.keywords)
        // Malformed JSON gives null instead of throwing.
        assertNull(UiaJsonParser.parse("{not json"))
    }

    @Test
    fun flatPageIsMappedByLegacyMapper() {
        // There is no layout key here, so the flat fields and controls go through the legacy
        // mapper.
        val doc = UiaJsonParser.parse(
            """{"appId":"AppleMusic","trackTitle":"T","isPlaying":true,"controls":{"playlists":{"items":["A","","B"]},
            "tracks":{"action":"play","items":[{"title":"S1","rawName":"s1.m4a"},{"title":""}]}}}"""
        )!!
        // The mapper gives this app id a fixed accent color.
        assertEquals("#FA2D55", doc.accentColorHex)
        // Empty playlist names are dropped, and so is the track with an empty title.
        assertEquals(listOf("A", "B"), doc.state["playlists"])
        assertEquals(1, (doc.state["tracks"] as List<*>).size)
        val split = (doc.layout as UiaNode.ColumnNode).children.filterIsInstance<UiaNode.SplitPaneNode>().single()
        val table = split.right as UiaNode.DataTableNode
        val c = ctx(doc)
        // Tapping a row sends that row's rawName, not its title, under the controls' action name
        // play.
        c.trigger(table.rowAction!!, c.resolveList(table.itemsExpr)[0])
        assertEquals(Triple("play", "s1.m4a", ""), sent.last())

        // A non-Latin appId also normalizes to a known id, and the input control's placeholder is
        // copied into state as inputPlaceholder.
        val chat = UiaJsonParser.parse("""{"appId":"微信","title":"Ann","controls":{"input":{"placeholder":"Say"}}}""")!!
        assertEquals("wechat", chat.appId)
        assertEquals("Say", chat.state["inputPlaceholder"])
    }
}
