/*
 * Single rules of the app's client, entity and helper code are checked one per test, mostly
 * against the server that AppTestBase runs. They cover how a response's status decides success and
 * which message is toasted, how the parsed user is saved, restored and judged stopped, and when
 * the push token is sent. They also cover how unknown ids resolve, how the serial file is read and
 * written, and how an appeal row records its choice.
 */
package net.garvilin.app.ontime

import android.widget.FrameLayout
import android.widget.Spinner
import java.io.File
import net.garvilin.app.ontime.enumerate.FcmAction
import net.garvilin.app.ontime.enumerate.JsActivity
import net.garvilin.app.ontime.enumerate.LoginBonusType
import net.garvilin.app.ontime.model.entity.Appeal
import net.garvilin.app.ontime.model.entity.MySelf
import net.garvilin.app.ontime.model.net.ApiClientBase
import net.garvilin.app.ontime.model.net.InitialClient
import net.garvilin.app.ontime.ui.util.Option
import net.garvilin.app.ontime.ui.util.SearchAppealAdapter
import net.garvilin.app.ontime.ui.util.readExternalFrom
import net.garvilin.app.ontime.ui.util.writeExternalTo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest : AppTestBase() {

    @Test
    fun responseCheckPassesNormalAndShowsTheServersOrTheGivenError() {
        val client = ApiClientBase(app)
        // Status 0 passes without a toast. Any other status toasts the server's error_message. A
        // response with no status or message toasts the message the caller gave.
        assertTrue(client.checkResponse(JSONObject().put("status", 0), "given"))
        assertFalse(client.checkResponse(JSONObject().put("status", 1).put("error_message", "server's"), "given"))
        assertEquals("server's", lastToast())
        assertFalse(client.checkResponse(JSONObject(), "given"))
        assertEquals("given", lastToast())
    }

    @Test
    fun parsedMySelfIsSavedAndRestoredAndTellsTheStopStatus() {
        val client = InitialClient(app)
        // serial-rules is unknown to the server, which creates it; the 10 comes from the system
        // settings sent in the same answer.
        val parsed = post(client.pathInitial, client.getInitialParams("serial-rules"))
        client.parseMySelf(parsed)
        val me = app.mySelf
        assertEquals(server.userBySerial("serial-rules").id, me.id)
        assertEquals(10, client.system.nicknameLength)
        assertFalse(client.isStopStatus())
        app.mySelf = MySelf()
        app.restoreMyselfFromLocal()
        assertEquals(me, app.mySelf)
        // Maintenance and an inactive account each count as a stop on their own.
        app.mySelf.maintenance = true
        assertTrue(client.isStopStatus())
        app.mySelf = me.copy(active = false)
        assertTrue(client.isStopStatus())
    }

    @Test
    fun pushTokenIsSentOnlyWhenTheServerAsksForIt() {
        // The server asks for a token while the one it holds for the user is empty. Once
        // updateToken has sent the saved token, the next login no longer asks.
        app.savePrefAs(app.getString(R.string.registration_token), "push-token")
        val me = login()
        assertTrue(app.mySelf.tokenRefresh)
        InitialClient(app).updateToken()
        waitFor("token") { me.token == "push-token" }
        waitFor { !app.mySelf.tokenRefresh }
        login()
        assertFalse(app.mySelf.tokenRefresh)
    }

    @Test
    fun unknownIdsGiveNoScreenNoBonusAndNoAction() {
        // Unknown ids give null for screens and bonus types but NONE for push actions, so callers
        // must handle both forms.
        assertNull(JsActivity.fromId(0))
        assertNull(LoginBonusType.fromId(99))
        assertEquals(FcmAction.NONE, FcmAction.fromId(42))
        assertEquals(JsActivity.COIN, JsActivity.fromId(6))
    }

    @Test
    fun serialFileIsWrittenAndReadBackAndMissingReadsEmpty() {
        val path = File(app.filesDir, "serial.txt").path
        // A file that does not exist reads as an empty string.
        assertEquals("", readExternalFrom(path))
        writeExternalTo("serial-1", path)
        assertEquals("serial-1", readExternalFrom(path))
    }

    @Test
    fun appealRowSpinnerSetsSelected() {
        val appeal = Appeal(1, "休日", listOf(Option(11, "土日"), Option(12, "平日")))
        val adapter = SearchAppealAdapter(app, android.R.layout.simple_spinner_item, android.R.layout.simple_spinner_dropdown_item, arrayListOf(appeal))
        val parent = FrameLayout(app)
        val row = adapter.getView(0, null, parent).also { parent.addView(it) }
        row.findViewById<Spinner>(R.id.spAplItemSchDtl).apply {
            // Position 2 is the second option, 12, after the row's first entry. The listener is
            // called by hand with that position so the adapter's handler runs inside the test.
            setSelection(2)
            onItemSelectedListener!!.onItemSelected(this, null, 2, 2)
        }
        assertEquals(12, appeal.selected)
    }
}
