/*
 * Robolectric tests of the contact list and chat screens, run against a second phone started as a
 * PeerProcess. One peer serves the whole class and is ready once it prints its QR line. Each test
 * gets a fresh app process with the server home screen up and its servers awaited, and its
 * services are stopped afterwards. Helpers drive the list through its adapter and item clicks, add
 * the peer by feeding its QR text to the scanner's result, and poll the database and views with
 * Host.waitFor instead of fixed sleeps.
 */
package com.dramerel.elephant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dramerel.elephant.common.ActionEnum;
import com.dramerel.elephant.common.CommonUtil;
import com.dramerel.elephant.common.MyApplication;
import com.dramerel.elephant.common.StatusEnum;
import com.dramerel.elephant.common.WhomTypeEnum;
import com.dramerel.elephant.db.domain.WhomDomain;
import com.dramerel.elephant.model.RequestVo;
import com.dramerel.elephant.ui.client.ScanQRCaptureActivity;
import com.dramerel.elephant.ui.server.ChatActivity;
import com.dramerel.elephant.ui.server.ChatListActivity;
import com.dramerel.elephant.ui.server.Msg;

import java.util.Arrays;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 15-16: contacts and encrypted chat with another phone. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Static so that one peer runs for every test in the class; starting it can take up to two
     * minutes.
     */
    private static PeerProcess peer;

    @BeforeClass
    public static void startPeer() throws Exception {
        peer = new PeerProcess();
        // Blocks until the peer prints a line starting with "QR ", for up to 120000 ms. The tests
        // read peer.qr() afterwards.
        peer.expect("QR ", 120000);
    }

    @AfterClass
    public static void stopPeer() {
        peer.close();
    }

    @Before
    public void newProcess() {
        // The order matters: first the new process, then the server home screen, then waiting on
        // its servers. Each test therefore starts with the app's servers listening.
        Host.newProcess();
        ServerTest.serverHome();
        ServerTest.awaitServers();
    }

    @After
    public void stop() {
        Host.stopServices();
    }

    /** The contacts screen, which the host starts: no screen of the app opens it. */
    private static ChatListActivity chatList() {
        // setup() runs the activity through creation and resume, so its contact list is filled
        // before nameAt reads it.
        return Robolectric.buildActivity(ChatListActivity.class).setup().get();
    }

    private static String nameAt(ChatListActivity list, int position) {
        ListView listView = list.findViewById(R.id.listViewWhom);
        // Builds a fresh row from the adapter with no recycled view, so the text comes from
        // WhomAdapter's own binding rather than from what is on screen.
        return ((TextView) listView.getAdapter().getView(position, null, listView).findViewById(R.id.tVWhomItem)).getText().toString();
    }

    private static void tap(ChatListActivity list, int position) {
        ListView listView = list.findViewById(R.id.listViewWhom);
        // Passes the position as both position and id, which matches WhomAdapter, whose item id is
        // the position.
        listView.performItemClick(listView.getAdapter().getView(position, null, listView), position, position);
    }

    /** Adds the peer phone by scanning its QR code; returns its id once stored. */
    static String addPeer(ChatListActivity list, String qr) {
        list.findViewById(R.id.btnCreateWhom).performClick();
        // The button starts the scanner for a result. The test checks the scanner's target and
        // answers the request directly, so no camera runs.
        ShadowActivity.IntentForResult scanner = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(ScanQRCaptureActivity.class.getName(), scanner.intent.getComponent().getClassName());
        shadowOf(list).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", qr));
        // One-element array: a lambda may only capture effectively final locals, but it can write
        // into an array.
        String[] id = {null};
        // The contact is stored asynchronously, so this polls for up to 20 s for a WHOM_USER row
        // with an address ending in "]:21111", the peer's bracketed address and port. If several
        // rows match, the last one found wins.
        assertTrue(Host.waitFor(() -> {
            for (WhomDomain whom : MyApplication.getWhomDao().findAll()) {
                if (whom.getType() == WhomTypeEnum.WHOM_USER.toInt()
                        && MyApplication.getAddressDao().findAddressListByWhomId(whom.getWhomId()).toString().contains("]:21111")) {
                    id[0] = whom.getWhomId();
                }
            }
            return id[0] != null;
        }, 20000));
        return id[0];
    }

    private static ListView messages(ChatActivity chat) {
        return chat.findViewById(R.id.msg_list_view);
    }

    private static Msg lastMessage(ChatActivity chat) {
        ListView list = messages(chat);
        // The newest message is the adapter's last item, at count - 1.
        return (Msg) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
    }

    @Test
    public void contactsAreAddedByQrListedAndReached() throws Exception {
        ChatListActivity list = chatList();
        // Two fixed entries come first, "Log" at 0 and "RootIndex" at 1, so added contacts start
        // at position 2.
        assertEquals("Log", nameAt(list, 0));
        assertEquals("RootIndex", nameAt(list, 1));
        TextView myName = list.findViewById(R.id.tVMyName);
        // With no name set, this device shows the first four characters of its public key, the
        // same fallback WhomAdapter uses for contacts.
        assertEquals(MyApplication.getPublicKeyStr().substring(0, 4), myName.getText().toString());
        myName.performClick();
        // The dialog's QR text is "[first own IP]:11112|token", an address, then a pipe, then the
        // pairing token.
        assertEquals("[" + MyApplication.getMyIpList().get(0) + "]:11112|" + MyApplication.getToken(), Host.scanQr(ShadowDialog.getLatestDialog()));

        String peerId = addPeer(list, peer.qr());
        list = chatList();
        // Three entries: the two fixed ones plus the peer.
        assertEquals(3, ((ListView) list.findViewById(R.id.listViewWhom)).getAdapter().getCount());
        assertEquals(peerId.substring(0, 4), nameAt(list, 2));

        // "Log" has no address; the seed contact does not answer
        tap(list, 0);
        // The "IP lost" toast is checked at once, without waiting, because it appears
        // synchronously on the tap.
        assertEquals("IP lost", ShadowToast.getTextOfLatestToast());
        // Every tap opens a ChatActivity, even when the contact cannot be reached, and Host.next
        // expects it.
        Host.next(ChatActivity.class);
        tap(list, 1);
        // The seed contact fails only after a network attempt, so this toast is polled for, unlike
        // "IP lost" above.
        assertTrue(Host.waitFor(() -> "当前不在线".equals(ShadowToast.getTextOfLatestToast()), 20000));
        Host.next(ChatActivity.class);

        // the peer is reached over wss on its HTTP port + 1 and answers the AUTH
        tap(list, 2);
        Host.next(ChatActivity.class);
        // Success is an open client WebSocket stored under the peer's id in the app-wide map.
        assertTrue(Host.waitFor(() -> MyApplication.getClientWebSocketMap().get(peerId) != null
                && MyApplication.getClientWebSocketMap().get(peerId).isOpen(), 20000));

        // UPDATE_IP from a contact refreshes its entry
        myName.performClick();
        // The token is the part after "|". The pipe is escaped because split takes a regular
        // expression.
        String token = Host.scanQr(ShadowDialog.getLatestDialog()).split("\\|")[1];
        String wss = ServerTest.wss();
        // An in-process Peer registers with that token, then reconnects and authenticates with the
        // key it got back. That makes it a contact able to send encrypted frames.
        Peer other = new Peer().connect(wss);
        String appKey = other.register(token, ServerTest.self());
        other.connect(wss).auth(appKey, true);
        // This list is built after the registration, so the new contact is among its entries while
        // the test polls it.
        ChatListActivity fresh = chatList();
        RequestVo.UpdateIpVo update = new RequestVo.UpdateIpVo();
        update.setIpList(Arrays.asList("2001:db8:0:0:0:0:0:5", "2001:db8:0:0:0:0:0:6"));
        // The payload is sealed with the key from registration before it is sent.
        other.send(ActionEnum.UPDATE_IP, other.seal(update, appKey));
        ListView entries = fresh.findViewById(R.id.listViewWhom);
        assertTrue(Host.waitFor(() -> {
            for (int i = 0; i < entries.getAdapter().getCount(); i++) {
                WhomBean whom = (WhomBean) entries.getAdapter().getItem(i);
                if (whom.getWhomId().equals(other.publicKeyStr)) {
                    // The whole list is compared, so the stored addresses must match the two sent,
                    // in order, with nothing left over from before.
                    return whom.getAddressList().equals(update.getIpList());
                }
            }
            return false;
        }, 10000));
    }

    @Test
    public void chatSendsAndReceivesEncryptedMessages() throws Exception {
        ChatListActivity list = chatList();
        String peerId = addPeer(list, peer.qr());
        list = chatList();
        tap(list, 2);
        ChatActivity chat = Host.next(ChatActivity.class);
        assertTrue(Host.waitFor(() -> MyApplication.getClientWebSocketMap().get(peerId) != null
                && MyApplication.getClientWebSocketMap().get(peerId).isOpen(), 20000));

        EditText input = chat.findViewById(R.id.et_inputText);
        // Sending with an empty input adds no line, as the next assertion checks.
        chat.findViewById(R.id.send).performClick();
        assertEquals(0, messages(chat).getAdapter().getCount());
        input.setText("你好");
        chat.findViewById(R.id.send).performClick();
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
        // Type 1 marks the line as sent by this device.
        assertEquals(1, lastMessage(chat).getType());
        // stored with the outcome of the send
        assertEquals(StatusEnum.WORDS_SEND_SUCCEED.toInt(), MyApplication.getWordsDao().findByWhomId(peerId).get(0).getStatus());
        // The peer prints "RECEIVED " followed by the text it decrypted. A match proves the
        // message arrived and decrypted correctly on the peer.
        assertEquals("你好", peer.expect("RECEIVED ", 20000));

        // The peer sends on command and reports "SENT true". The reply arrives asynchronously, so
        // the test polls for it as a type 0 line at the end of the list.
        peer.command("send 在吗");
        assertEquals("true", peer.expect("SENT ", 20000));
        assertTrue(Host.waitFor(() -> "在吗".equals(lastMessage(chat).getContent()) && lastMessage(chat).getType() == 0, 20000));

        // the stored history shows when the chat opens again
        chat.finish();
        // The earlier list activity is still usable; tapping it again opens a new ChatActivity.
        tap(list, 2);
        ChatActivity again = Host.next(ChatActivity.class);
        // The first item of the reopened chat is the earliest stored message.
        assertEquals("你好", ((Msg) messages(again).getAdapter().getItem(0)).getContent());
        again.finish();

        // with no connection the message is not sent
        tap(list, 1);
        ChatActivity offline = Host.next(ChatActivity.class);
        ((EditText) offline.findViewById(R.id.et_inputText)).setText("喂");
        offline.findViewById(R.id.send).performClick();
        assertEquals("发送失败", ShadowToast.getTextOfLatestToast());
        // The seed contact's id is read from the list adapter so its stored words can be queried.
        // Its first row is the message that just failed.
        String seed = ((WhomBean) ((ListView) list.findViewById(R.id.listViewWhom)).getAdapter().getItem(1)).getWhomId();
        assertEquals(StatusEnum.WORDS_SEND_FAILED.toInt(), MyApplication.getWordsDao().findByWhomId(seed).get(0).getStatus());
        offline.finish();

        // "Log" shows the app's log as it is written
        tap(list, 0);
        ChatActivity log = Host.next(ChatActivity.class);
        assertTrue(messages(log).getAdapter().getCount() > 0);
        // The log line is written while the Log chat is open. Polling shows the open screen picks
        // it up without being reopened.
        CommonUtil.insertLog("日志测试");
        assertTrue(Host.waitFor(() -> "日志测试".equals(lastMessage(log).getContent()), 10000));
    }
}
