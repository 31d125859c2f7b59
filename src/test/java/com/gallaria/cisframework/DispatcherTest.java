/*
 * Exercises CISApiDispatcher through NativeSide. Native messages and calls are routed by protocol
 * name to a registered receiver, and whatever that receiver sends or returns reaches the fake
 * native side as JSON. An unknown protocol and a missing native proxy are expected to be logged
 * rather than delivered. During dispatch, MsgCtx exposes the incoming message, and
 * SetNextSendMsgId makes the next outgoing message carry that message's id. The built-in protocols
 * are covered too: the verify listing, CISNative's toast, CISUnitTest's records and the cis.test
 * echo in SDK debug mode.
 */
package com.gallaria.cisframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.gallaria.cisframework.CISApiDispatcher.CISApiMessage;
import com.gallaria.cisframework.Defines.APICommonError;
import com.gallaria.cisframework.Defines.ProtocolCategory;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DispatcherTest {
    /**
     * Records each one-way message as "method:text:id", then answers with an Echo that reuses the
     * incoming id.
     */
    static class Receiver implements CISApiDispatcher.CISApiProtocol {
        final List<String> seen = new ArrayList<>();

        @Override
        public void processMessage(String method, CISApiMessage msg) {
            seen.add(method + ":" + msg.getPropertyString("text") + ":" + CISApiDispatcher.MsgCtx().MessageId);
            // This must come before SendMessage so the Echo carries the incoming id; the Plain
            // send below shows that a send without it carries no MessageId.
            CISApiDispatcher.SetNextSendMsgId(CISApiDispatcher.MsgCtx().MessageId);
            CISApiDispatcher.SendMessage(CISApiMessage.create("test.proto", "Echo").putProperty("category", ProtocolCategory.Supply));
        }

        @Override
        public CISApiMessage processMessageCall(String method, CISApiMessage msg) {
            // Any method other than Sum yields null, which reaches native as a null reply.
            if (!method.equals("Sum"))
                return null;
            List<Double> values = msg.getPropertyArray("values", Double.class);
            // For values [1.5,2] the reply's sum is 1.5 + 2 = 3.5; the JSON integer 2 is read as a
            // Double.
            return CISApiMessage.create("test.proto", "ret").putProperty("sum", values.get(0) + values.get(1));
        }
    }

    @Test
    public void nativeMessageAndCallReachTheirReceiver() {
        NativeSide side = NativeSide.install();
        Receiver receiver = new Receiver();
        // The GA category given here is what the GetRegisteredProtocols call at the end asks for.
        CISApiDispatcher.RegistReceiver("test.proto", receiver, new ProtocolCategory[]{ProtocolCategory.GA});

        NativeSide.send("test.proto", "Say", 41, "{\"text\":\"hi\"}");
        assertEquals("Say:hi:41", receiver.seen.get(0));
        // The message context is expected to be cleared once dispatch returns.
        assertNull(CISApiDispatcher.MsgCtx());
        JsonObject echo = side.last("Echo");
        // The Echo carries 41 because the receiver copied the incoming id before sending.
        assertEquals(41, echo.get("MessageId").getAsLong());
        // enums travel as their integer code
        assertEquals(ProtocolCategory.Supply.getValue(), echo.getAsJsonObject("Properties").get("category").getAsInt());

        // A call returns the receiver's reply, which is expected to carry the caller's id (42)
        // without any SetNextSendMsgId.
        JsonObject reply = NativeSide.call("test.proto", "Sum", 42, "{\"values\":[1.5,2]}");
        assertEquals(42, reply.get("MessageId").getAsLong());
        assertEquals(3.5, reply.getAsJsonObject("Properties").get("sum").getAsDouble(), 0);
        // The receiver returns null for methods it does not handle, so the call yields null.
        assertNull(NativeSide.call("test.proto", "Other", 43, "{}"));

        // the next message sent without SetNextSendMsgId carries no id
        CISApiDispatcher.SendMessage("test.proto", "Plain", null, null);
        assertTrue(!side.last("Plain").has("MessageId"));

        // The verify protocol answers with the names registered under the given category;
        // test.proto was registered under GA above.
        JsonObject verify = NativeSide.call(CISProtocolVerify.PROTOCOL, "GetRegisteredProtocols", 44,
                "{\"category\":" + ProtocolCategory.GA.getValue() + "}");
        assertTrue(verify.getAsJsonObject("Properties").getAsJsonArray("protocols").toString().contains("test.proto"));
    }

    @Test
    public void unknownProtocolIsLogged() {
        // Both the one-way send and the call to an unregistered protocol are expected to log the
        // missing receiver, and the call returns null.
        NativeSide.send("no.such.proto", "X", 1, "{}");
        assertNull(NativeSide.call("no.such.proto", "X", 2, "{}"));
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            logged |= item.msg.contains("no receiver for protocol no.such.proto");
        assertTrue(logged);
    }

    @Test
    public void sentMessageWithoutProxyIsLogged() {
        // With no proxy set, SendMessage has nowhere to deliver, and the log line is expected to
        // name the lost method.
        CISActivity.SetNativeProxy(null);
        CISApiDispatcher.SendMessage("test.proto", "Lost", null, 7L);
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            logged |= item.msg.contains("no native proxy") && item.msg.contains("Lost");
        assertTrue(logged);
    }

    @Test
    public void nativeAsksForAToast() {
        NativeSide.send(CISNative.PROTOCOL, "ShowToast", 1, "{\"title\":\"Hello\",\"msg\":\"world\"}");
        // The toast is shown through the main looper, so the looper is idled before reading; the
        // title and msg are joined by a newline.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hello\nworld", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unitTestRecordsAreReadByNative() {
        // Each action is first registered with InitAndAwakeAction, then TriggerAction records its
        // outcome. The expected JSON shows status 1 for a trigger without an error, and status 2
        // with the error's code and msg for one with an APIError.
        CISUnitTest.InitAndAwakeAction("Init", "sdk.a", "Analytics");
        CISUnitTest.InitAndAwakeAction("LogEvent", "sdk.a", "Analytics");
        CISUnitTest.TriggerAction("Init", "sdk.a", "Analytics");
        CISUnitTest.TriggerAction("LogEvent", "sdk.a", "Analytics",
                APIError.create(APICommonError.Unknown.getValue(), "boom", 0));

        String records = NativeSide.call(CISUnitTest.PROTOCOL, "GetRecords", 1, "{}").toString();
        assertTrue(records.contains("{\"action\":\"Init\",\"protocol\":\"sdk.a\",\"category\":\"Analytics\",\"status\":1}"));
        assertTrue(records.contains("\"action\":\"LogEvent\",\"protocol\":\"sdk.a\",\"category\":\"Analytics\",\"status\":2,\"error\":{\"code\":1,\"msg\":\"boom\""));
    }

    @Test
    public void sdkDebugModeEchoesOnCisTest() {
        NativeSide side = NativeSide.install();
        // The devtool link with sdkdbg=true turns on SDK debug mode, and that is what makes
        // cis.test answer below.
        Robolectric.buildActivity(CISActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("cisframework://devtoolui?sdkdbg=true"))).setup();

        NativeSide.send("cis.test", "messagejava", 9, "{}");
        JsonObject echo = side.last("messagenative");
        assertEquals(9, echo.get("MessageId").getAsLong());
        // A messagejava message is answered with messagenative, which keeps id 9 and carries the
        // integer 11.
        assertEquals(11, echo.getAsJsonObject("Properties").get("int").getAsInt());
        assertEquals("callresp", NativeSide.call("cis.test", "call", 10, "{}").get("Method").getAsString());
        // Only the method named call gets a reply; any other call to cis.test yields null.
        assertNull(NativeSide.call("cis.test", "other", 11, "{}"));
    }
}
