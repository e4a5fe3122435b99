/*
 * Unit tests for the two push parsers and for the manager that broadcasts silent messages.
 * PushNavigationParser turns a notification Intent into a PushDestination, reading plain extras, a
 * JSON or query-string payload extra, or a deep-link URI, and the tests pin how it ranks and
 * normalises these sources. PushTransparentMessageParser turns a silent payload string into a wake
 * or sleep message. PushTransparentMessageManager.submitPayload parses a payload and emits the
 * result on its messages flow.
 */
package com.velsano.toothbrush.push

import android.content.Intent
import android.net.Uri
import com.velsano.toothbrush.push.PushDestination.DeviceDetail
import com.velsano.toothbrush.push.PushDestination.DeviceGoal
import com.velsano.toothbrush.push.PushDestination.MessageDetail
import com.velsano.toothbrush.push.PushTransparentMessage.DeviceSleep
import com.velsano.toothbrush.push.PushTransparentMessage.DeviceWake
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric supplies working Intent and Uri classes to these parser tests.
 */
@RunWith(RobolectricTestRunner::class)
class PushPayloadParsersTest {
    /**
     * Builds an Intent that holds only string extras; parse may return null, so the destination is
     * null for an unusable Intent.
     */
    private fun extras(vararg pairs: Pair<String, String>) =
        PushNavigationParser.parse(Intent().apply { pairs.forEach { putExtra(it.first, it.second) } })?.destination

    /**
     * A VIEW Intent carrying only the URI, which checks route detection from the scheme, host,
     * path and query.
     */
    private fun uri(value: String) = PushNavigationParser.parse(Intent(Intent.ACTION_VIEW, Uri.parse(value)))?.destination

    @Test
    fun targetsFromExtrasDataAndPayload() {
        // The target value is trimmed and matched regardless of case and hyphens, and the "did"
        // extra becomes the goal's device id.
        assertEquals(DeviceGoal("d1"), extras("target" to " Device-Goal ", "did" to "d1"))
        // A "route" extra alone is enough to pick a destination that has no id.
        assertEquals(PushDestination.SharedDevices, extras("route" to "shared_devices"))
        // Extras win over the payload.
        assertEquals(
            MessageDetail("m9", null),
            extras("messageId" to "m9", "payload" to """{"target":"message_detail","data":{"messageId":"m1"}}"""),
        )
        // With no extras, the last path segment names the destination.
        assertEquals(PushDestination.MessageSettings, uri("gtpushscheme://com.getui.push/message-settings"))
        // A "page" query parameter also picks the route, even though the path segment "x" is not a
        // destination.
        assertEquals(PushDestination.Home, uri("gtpushscheme://com.getui.push/x?page=home"))
        // Detection does not depend on one particular scheme or host.
        assertEquals(PushDestination.Messages, uri("push://x/messages"))
    }

    @Test
    fun pushTypesMapToTheirRoutes() {
        // A push type inside the payload's data object maps to the goal screen, with "deviceId" as
        // the id.
        assertEquals(DeviceGoal("d2"), extras("payload" to """{"data":{"type":"toothbrush_task_failed","deviceId":"d2"}}"""))
        // A type with no device id still gives the detail screen, with a null id.
        assertEquals(DeviceDetail(null), extras("push_type" to "toothbrush_device_batty_low"))
        // The type can come from the URI path, with the id from the "did" query parameter.
        assertEquals(DeviceDetail("d3"), uri("push://x/toothbrush_brush_head_usage?did=d3"))
        // Escaped JSON, and a query-string envelope around it.
        assertEquals(MessageDetail(null, "i7"), extras("payload" to """{\"type\":\"device_share_invitation\",\"invitationId\":\"i7\"}"""))
        // The same invitation is read from a key=value&key=value payload, with no JSON at all.
        assertEquals(MessageDetail(null, "i8"), extras("payload" to "type=device_share_invitation&invitationId=i8"))
    }

    @Test
    fun unusableIntentsGiveNothingOrTheList() {
        // A detail without ids opens the list.
        assertEquals(PushDestination.Messages, extras("target" to "message_detail", "messageId" to " "))
        // An unknown target gives null even when an id is present.
        assertNull(extras("target" to "unknown", "messageId" to "1"))
        // Broken JSON gives null, not a partial result.
        assertNull(extras("payload" to "{not json"))
        assertNull(extras("payload" to "plain text"))
        // A path ending in a slash is asserted to give no destination.
        assertNull(uri("push://x/home/"))
        // A null Intent is accepted and gives null.
        assertNull(PushNavigationParser.parse(null))
    }

    @Test
    fun transparentPayloads() = runBlocking {
        // A silent message reaches the manager's collectors (navigation refreshes the device status from there).
        val received = async(start = CoroutineStart.UNDISPATCHED) { PushTransparentMessageManager.messages.first() }
        PushTransparentMessageManager.submitPayload("type=toothbrush_device_wake&did=d9")
        assertEquals(DeviceWake("d9"), received.await())
        val p = PushTransparentMessageParser
        // Whitespace around the JSON is ignored, the type is normalised for case and hyphens, and
        // "did" is read from the data object.
        assertEquals(DeviceWake("d1"), p.parsePayload(""" {"type":"Toothbrush-Device-Wake","data":{"did":"d1"}} """))
        // An "event" key and a "device_id" key are accepted in the query-string form.
        assertEquals(DeviceSleep("d2"), p.parsePayload("event=toothbrush_device_sleep&device_id=d2"))
        // A payload that names only the type gives a message with a null device.
        assertEquals(DeviceWake(null), p.parsePayload("payload=toothbrush_device_wake"))
        // Escaped JSON is unescaped, and "eventType" is another key the type can sit under.
        assertEquals(DeviceSleep(null), p.parsePayload("""{\"eventType\":\"toothbrush_device_sleep\"}"""))
        // A bare push type that is not a wake or sleep event is not a silent message.
        assertNull(p.parsePayload("toothbrush_task_failed"))
        assertNull(p.parsePayload("{broken"))
        // Null input gives null and does not throw.
        assertNull(p.parsePayload(null))
    }
}
