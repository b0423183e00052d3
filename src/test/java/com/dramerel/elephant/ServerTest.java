/*
 * Robolectric tests of the app in server mode: its home screen, its background service, its HTTPS
 * API and its WebSocket protocol. Each test starts from a fresh Host process and stops the
 * services afterwards, so a later test finds the ports free. The static helpers walk a user
 * through the policy dialog and the mode button, then poll until both servers answer. Peer plays
 * an in-JVM device on the WebSocket side, and PeerProcess plays a whole second phone in its own
 * JVM.
 */
package com.dramerel.elephant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.PowerManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dramerel.elephant.common.ActionEnum;
import com.dramerel.elephant.common.CommonUtil;
import com.dramerel.elephant.common.MyApplication;
import com.dramerel.elephant.common.StatusEnum;
import com.dramerel.elephant.common.WhomTypeEnum;
import com.dramerel.elephant.db.domain.FileDomain;
import com.dramerel.elephant.db.domain.WordsDomain;
import com.dramerel.elephant.model.RequestVo;
import com.dramerel.elephant.ui.InitActivity;
import com.dramerel.elephant.ui.client.ClientInitActivity;
import com.dramerel.elephant.ui.client.ClientSettingActivity;
import com.dramerel.elephant.ui.server.ChatActivity;
import com.dramerel.elephant.ui.server.ChatListActivity;
import com.dramerel.elephant.ui.server.Msg;
import com.dramerel.elephant.ui.server.ServerIndexActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5-8: the server home, AirService, the HTTP API and the WebSocket protocol. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    @Before
    public void newProcess() {
        // Gives each test a fresh app process state.
        Host.newProcess();
    }

    @After
    public void stop() {
        // Frees the HTTP and WebSocket ports for the next test.
        Host.stopServices();
    }

    /** The app started by a user who agrees to the policy: its mode screen. */
    static InitActivity agreed() {
        Host.launch();
        InitActivity init = Host.next(InitActivity.class);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        return init;
    }

    /** The app started by a user who agrees to the policy and picks the server mode. */
    static ServerIndexActivity serverHome() {
        agreed().findViewById(R.id.btn_start).performClick();
        return Host.next(ServerIndexActivity.class);
    }

    /** Until both servers answer and the IP watch has found this device's address. */
    static void awaitServers() {
        // Polls serving for up to thirty seconds.
        assertTrue(Host.waitFor(ServerTest::serving, 30000));
    }

    /** Both servers answer and the IP watch has found this device's address. */
    static boolean serving() {
        // The empty check comes first because webSocketOpen reads index 0 of the same IP list; the
        // && short-circuit keeps it from running on an empty list.
        return !MyApplication.getMyIpList().isEmpty() && CommonUtil.pingAddress(self()) && webSocketOpen();
    }

    /** This device's address, as the app itself gives it to its peers. */
    static String self() {
        return CommonUtil.getAddressList().get(0);
    }

    static String wss() {
        return "wss://[" + MyApplication.getMyIpList().get(0) + "]:" + (MyApplication.getPort() + 1);
    }

    private static String showQr(ServerIndexActivity home) {
        home.findViewById(R.id.btn_showQR).performClick();
        Host.idle();
        return Host.scanQr(ShadowDialog.getLatestDialog());
    }

    private static String token(ServerIndexActivity home) {
        // The QR reads "[ip]:port|token", so the last part after the pipe is the token. The pipe
        // is escaped because split takes a regex.
        String[] parts = showQr(home).split("\\|");
        return parts[parts.length - 1];
    }

    private static Response call(Request.Builder request) throws Exception {
        // Runs the request synchronously on the app's own OkHttp client and returns the response
        // with its body unread.
        return CommonUtil.getClient().newCall(request.build()).execute();
    }

    private static Response get(String path) throws Exception {
        return call(new Request.Builder().url("https://" + self() + path));
    }

    @Test
    public void serverHomeShowsStorageSharesAndPairsByQr() throws Exception {
        ServerIndexActivity home = serverHome();
        // before the IP watch has found an address
        home.findViewById(R.id.btn_showQR).performClick();
        assertEquals("未获得IPv6地址，请检查网络", ShadowToast.getTextOfLatestToast());
        String dosage = ((TextView) home.findViewById(R.id.tV_dosage)).getText().toString();
        // The dosage text has three parts separated by slashes, and its last part must be 0, for
        // example "1.5 GB/32 GB/0".
        assertTrue(dosage, dosage.matches("[\\d.]+ [KMG]?B/[\\d.]+ [KMG]?B/0"));
        awaitServers();

        SwitchCompat sharing = home.findViewById(R.id.swc_serverSwitch);
        // Sharing starts off in a fresh process.
        assertFalse(sharing.isChecked());
        sharing.setChecked(true);
        // The switch writes "1" or "0" to the serverSwitch config, and it takes or releases the
        // wake lock along with it.
        assertEquals("1", CommonUtil.getConfig("serverSwitch"));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        sharing.setChecked(false);
        assertEquals("0", CommonUtil.getConfig("serverSwitch"));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // the lock goes with its screen; a new one takes it again
        sharing.setChecked(true);
        // A second home screen, built while sharing is on, takes a new wake lock. Destroying that
        // screen must release its lock.
        ActivityController<ServerIndexActivity> again = Robolectric.buildActivity(ServerIndexActivity.class).setup();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        again.destroy();
        assertFalse(lock.isHeld());

        String qr = showQr(home);
        // The QR holds this device's first IP in brackets, the WebSocket port 11112 and the
        // current token.
        assertEquals("[" + MyApplication.getMyIpList().get(0) + "]:11112|" + MyApplication.getToken(), qr);

        home.findViewById(R.id.btn_setting).performClick();
        // The setting button opens ClientSettingActivity.
        Host.next(ClientSettingActivity.class);

        // the service, stopped, frees its WebSocket port; started while the port is taken, it
        // counts as not running, and the server home opened again starts it
        Host.stopServices();
        // After stopServices the WebSocket port must refuse TCP connections.
        assertFalse(webSocketOpen());
        try (ServerSocket taken = new ServerSocket()) {
            // Binding the WebSocket port on "::" makes the service's own bind fail, and
            // AirService.isRunning must drop to false within ten seconds.
            taken.bind(new InetSocketAddress("::", MyApplication.getPort() + 1));
            Host.app().startService(new Intent(Host.app(), AirService.class));
            assertTrue(Host.waitFor(() -> !AirService.isRunning, 10000));
        }
        // The socket above is closed by now, so a new home screen can start the service on the
        // freed port.
        Robolectric.buildActivity(ServerIndexActivity.class).setup();
        awaitServers();
    }

    private static boolean webSocketOpen() {
        // A plain TCP connect to the first IP on the WebSocket port counts as open. Any
        // IOException, such as a refused connection, counts as closed.
        try (Socket socket = new Socket(MyApplication.getMyIpList().get(0), MyApplication.getPort() + 1)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void airServiceServesFromClientModeAndTellsContactsItsAddresses() throws Exception {
        try (PeerProcess peer = new PeerProcess()) {
            // Allows up to two minutes, since the child must boot Robolectric and PeerPhone itself
            // waits up to ninety seconds for its server.
            String peerQr = peer.expect("QR ", 120000);
            // a server-mode user adds the peer phone as a contact
            serverHome();
            awaitServers();
            // The id that addPeer returns is the key under which the peer's addresses are stored.
            // Exactly one address must be stored for it.
            String peerId = ChatTest.addPeer(Robolectric.buildActivity(ChatListActivity.class).setup().get(), peerQr);
            List<String> peerAddresses = MyApplication.getAddressDao().findAddressListByWhomId(peerId);
            assertEquals(1, peerAddresses.size());
            String peerAddress = peerAddresses.get(0);

            // the phone restarts in client mode: the service alone picks the storage and tells every contact
            CommonUtil.setConfig("asServer", "0");
            Host.newProcess();
            List<String> statuses = Collections.synchronizedList(new ArrayList<>());
            // Records every network_status extra carried by "my_network" broadcasts after the
            // relaunch.
            LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    statuses.add(intent.getStringExtra("network_status"));
                }
            }, new IntentFilter("my_network"));
            Host.launch();
            Host.next(InitActivity.class);
            // Launching in client mode goes from InitActivity straight to ClientInitActivity, with
            // no server home. The servers must still come up.
            Host.next(ClientInitActivity.class);
            awaitServers();
            assertNotNull(MyApplication.getStorageFile());
            // At least one of the broadcasts must carry the status "1".
            assertTrue(statuses.contains("1"));
            // connect throws unless the WebSocket server accepts, so this proves the service
            // serves in client mode.
            new Peer().connect(wss());

            String myKey = MyApplication.getPublicKeyStr();
            assertTrue(Host.waitFor(() -> {
                // Asks the peer phone's HTTP API which addresses it holds for this device.
                // Uri.encode protects the '+', '/' and '=' that Base64 keys can contain.
                try (Response response = call(new Request.Builder().url("https://" + peerAddress + "/v1/address?key=" + android.net.Uri.encode(myKey)))) {
                    return JSON.parseObject(response.body().string()).getJSONArray("result").contains(self());
                } catch (Exception e) {
                    // Any failure counts as not yet, so the poll keeps retrying for up to thirty
                    // seconds.
                    return false;
                }
            }, 30000));
            // what is left to tell is kept: the seed contact, which has no reachable address
            assertTrue(Host.waitFor(() -> {
                // The pending notifications live under toNotifyWhomQueue in the "elephant"
                // preferences. The queue must keep the seed contact's entry and must have dropped
                // the peer's address, which has been told.
                String queue = Host.app().getSharedPreferences("elephant", Context.MODE_PRIVATE).getString("toNotifyWhomQueue", "");
                return queue.contains("7cZuRrFaPZrF1G7ScnM32AtfiBfAy5rL8P") && !queue.contains(peerAddress);
            }, 30000));
        }
    }

    @Test
    public void httpApiServesPairedDevicesOnly() throws Exception {
        ServerIndexActivity home = serverHome();
        awaitServers();
        // The ping route answers "0" to anyone.
        assertEquals("0", get("/v1/ping").body().string());

        // a device pairs from this machine's address
        Peer peer = new Peer().connect(wss());
        String appKey = peer.register(token(home), self());
        // Pairing returns the app's own public key, checked inside register against the app's
        // validToken.
        assertEquals(MyApplication.getPublicKeyStr(), appKey);
        // /v1/whom returns the stored address for a known whom_id and an empty body for an unknown
        // one.
        assertEquals(self(), get("/v1/whom?whom_id=" + android.net.Uri.encode(peer.publicKeyStr)).body().string());
        assertEquals("", get("/v1/whom?whom_id=unknown").body().string());
        assertEquals(Collections.singletonList(self()),
                JSON.parseObject(get("/v1/address?key=" + android.net.Uri.encode(peer.publicKeyStr)).body().string()).getJSONArray("result"));

        // its new addresses, sealed with the shared key, replace the stored ones; a bad seal is refused
        String sealed = peer.seal(Arrays.asList(self(), "[2001:db8::2]:11111"), appKey);
        // The sealed list replaces the stored addresses, in the given order.
        assertTrue(CommonUtil.updateAddress(self(), peer.publicKeyStr, sealed));
        assertEquals(Arrays.asList(self(), "[2001:db8::2]:11111"), MyApplication.getAddressDao().findAddressListByWhomId(peer.publicKeyStr));
        // A new Peer has another key pair, so its shared key with the app differs and its seal
        // cannot be opened; the update is refused.
        assertFalse(CommonUtil.updateAddress(self(), peer.publicKeyStr, new Peer().seal(Collections.singletonList(self()), appKey)));

        // the storage routes need the sharing switch and a stored caller
        assertEquals(401, get("/v1/files?offset=0&limit=10").code());
        ((SwitchCompat) home.findViewById(R.id.swc_serverSwitch)).setChecked(true);
        assertEquals(200, get("/v1/files?offset=0&limit=10").code());
        // The loopback address ::1 is not stored for any contact, so a request from it gets 401
        // even with sharing on.
        try (Response fromElsewhere = call(new Request.Builder().url("https://[::1]:11111/v1/files?offset=0&limit=10"))) {
            assertEquals(401, fromElsewhere.code());
        }
        // Leaving out limit gets 400.
        assertEquals(400, get("/v1/files?offset=0").code());

        // a photo and a video of one name become one live photo
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 1024x768 solid blue JPEG at quality 90 serves as the photo.
        Bitmap photo = Bitmap.createBitmap(1024, 768, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        byte[] video = "not really a video".getBytes(StandardCharsets.UTF_8);
        String videoPath = new File(MyApplication.getMyStoragePath(), "IMG_1.mp4").getAbsolutePath();
        // Robolectric's retriever returns this size, a 2000 ms duration and a frame at one second
        // (1000000 µs) for the video's path. Without them the app could not read the video.
        ShadowMediaMetadataRetriever.addMetadata(videoPath, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(videoPath, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480");
        ShadowMediaMetadataRetriever.addMetadata(videoPath, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addFrame(videoPath, 1000000, Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
        RequestBody upload = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("files", "IMG_1.jpg", RequestBody.create(MediaType.parse("image/jpeg"), jpeg.toByteArray()))
                .addFormDataPart("files", "IMG_1.mp4", RequestBody.create(MediaType.parse("video/mp4"), video))
                .build();
        // the ids come back as the list's text, "[id]"
        String ids = call(new Request.Builder().url("https://" + self() + "/v1/upload").post(upload)).body().string();
        // The body is the id list's text, so "[ab12]" gives the id "ab12" once the brackets are
        // stripped.
        assertTrue(ids, ids.matches("\\[[0-9a-f]+]"));
        String id = ids.substring(1, ids.length() - 1);
        FileDomain stored = MyApplication.getFileDao().findById(id);
        // The pair is stored as one record of type 3, whose extend holds the video's path.
        assertEquals(3, stored.getType());
        assertEquals(videoPath, stored.getExtend());

        JSONObject files = JSON.parseObject(get("/v1/files?offset=0&limit=10").body().string());
        assertEquals(200, files.getIntValue("code"));
        // Each row of the listing is [id, type as text, name].
        assertEquals(Arrays.asList(id, "3", "IMG_1.jpg"), files.getJSONArray("data").getJSONArray(0));
        try (Response original = get("/v1/file?id=" + id + "&type=0")) {
            // Type 0 returns the original JPEG byte for byte, as an attachment under its uploaded
            // name.
            assertEquals("attachment;filename=IMG_1.jpg", original.header("Content-Disposition"));
            assertArrayEquals(jpeg.toByteArray(), original.body().bytes());
        }
        byte[] thumbnail = get("/v1/file?id=" + id + "&type=1").body().bytes();
        // Type 1 returns a thumbnail 512 pixels high.
        assertEquals(512, BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length).getHeight());
        // Type 2 returns the video's bytes. Serving it left a ".thumbnail.jpeg" file beside the
        // video.
        assertArrayEquals(video, get("/v1/file?id=" + id + "&type=2").body().bytes());
        assertTrue(new File(videoPath + ".thumbnail.jpeg").exists());
        // /v1/space must match the storage's free space to within 1 << 24 bytes (16 MiB), since
        // free space can change between the two reads.
        assertEquals(MyApplication.getStorageFile().getFreeSpace(), JSON.parseObject(get("/v1/space").body().string()).getLongValue("data"), 1 << 24);
        // Leaving out type gets 400.
        assertEquals(400, get("/v1/file?id=" + id).code());

        // a file of a stored name keeps the stored one's content; a name without a dot is stored too
        ByteArrayOutputStream otherJpeg = new ByteArrayOutputStream();
        // The second IMG_1.jpg is red, so its bytes differ from the stored blue one.
        photo.eraseColor(Color.RED);
        photo.compress(Bitmap.CompressFormat.JPEG, 90, otherJpeg);
        RequestBody again = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("files", "IMG_1.jpg", RequestBody.create(MediaType.parse("image/jpeg"), otherJpeg.toByteArray()))
                .addFormDataPart("files", "notes", RequestBody.create(MediaType.parse("text/plain"), video))
                .build();
        String moreIds = call(new Request.Builder().url("https://" + self() + "/v1/upload").post(again)).body().string();
        // Both files get ids, yet the id of IMG_1.jpg still serves the first blue bytes.
        assertTrue(moreIds, moreIds.matches("\\[[0-9a-f]+, [0-9a-f]+]"));
        assertArrayEquals(jpeg.toByteArray(), get("/v1/file?id=" + id + "&type=0").body().bytes());
        // a page past the last file is empty
        assertEquals(3, JSON.parseObject(get("/v1/files?offset=0&limit=10").body().string()).getJSONArray("data").size());
        // An offset of 3 is past the last of the three rows.
        assertTrue(JSON.parseObject(get("/v1/files?offset=3&limit=10").body().string()).getJSONArray("data").isEmpty());
        assertFalse(get("/v1/file?id=unknown&type=0").isSuccessful());
        // A body that is not multipart gets 400.
        assertEquals(400, call(new Request.Builder().url("https://" + self() + "/v1/upload")
                .post(RequestBody.create(MediaType.parse("text/plain"), "no files"))).code());
    }

    @Test
    public void webSocketPairsOnceAndServesContacts() throws Exception {
        ServerIndexActivity home = serverHome();
        awaitServers();
        // a wrong token, then a token already used, are refused
        Peer stranger = new Peer().connect(wss());
        // A wrong token gets no reply, and the app then closes the connection.
        assertNull(stranger.register("wrong-token", self()));
        assertTrue(stranger.closedByApp());
        // Each call to token shows a new QR and so reads a fresh token.
        String token = token(home);
        Peer peer = new Peer().connect(wss());
        // an address of this machine where nothing listens
        String nowhere = "[" + MyApplication.getMyIpList().get(0) + "]:21999";
        String appKey = peer.register(token, nowhere);
        assertEquals(MyApplication.getPublicKeyStr(), appKey);
        assertEquals(WhomTypeEnum.WHOM_USER.toInt(), MyApplication.getWhomDao().findById(peer.publicKeyStr).getType());
        assertEquals(Collections.singletonList(nowhere), MyApplication.getAddressDao().findAddressListByWhomId(peer.publicKeyStr));
        Peer late = new Peer().connect(wss());
        // The token was used by peer's pairing, so this second use is refused and nothing is
        // stored for late.
        assertNull(late.register(token, self()));
        assertFalse(MyApplication.getWhomDao().existWhom(late.publicKeyStr));

        // AUTH: no contact, or a key that does not check out, is refused; a contact is answered with the app's key
        assertNull(new Peer().connect(wss()).auth(appKey, true));
        Peer wrongKey = new Peer().connect(wss());
        // wrongKey pairs with a fresh token, then reconnects; connect clears its queue and latch.
        // Its AUTH with a key other than the shared one gets no reply.
        wrongKey.register(token(home), self());
        assertNull(wrongKey.connect(wss()).auth(appKey, false));
        JSONObject reply = peer.connect(wss()).auth(appKey, true);
        // The reply carries the app's key, and an encryptedKey that opens under the shared key to
        // the UTF-8 bytes of that same key.
        RequestVo.AuthVo authVo = reply.getObject("data", RequestVo.AuthVo.class);
        assertEquals(appKey, authVo.getPublicKeyStr());
        assertArrayEquals(appKey.getBytes(StandardCharsets.UTF_8),
                CommonUtil.decrypt(CommonUtil.base64Decode(authVo.getEncryptedKey()), peer.sharedKey(appKey)));
        // another contact connected at the same time takes nothing of this one's
        assertNotNull(wrongKey.connect(wss()).auth(appKey, true));

        // MESSAGE is stored as received and shown by its open chat
        ChatListActivity chatList = Robolectric.buildActivity(ChatListActivity.class).setup().get();
        ListView contacts = chatList.findViewById(R.id.listViewWhom);
        // The test expects peer's row second to last in the list, and the next line checks that it
        // is there.
        int position = contacts.getAdapter().getCount() - 2;
        assertEquals(peer.publicKeyStr, ((WhomBean) contacts.getAdapter().getItem(position)).getWhomId());
        contacts.performItemClick(null, position, position);
        ChatActivity chat = Host.next(ChatActivity.class);
        // The MESSAGE payload is a MessageVo sealed with the shared key.
        peer.send(ActionEnum.MESSAGE, peer.seal(new RequestVo.MessageVo("你好"), appKey));
        // Within ten seconds exactly one word must be stored for peer, with the sent text and the
        // received status.
        assertTrue(Host.waitFor(() -> {
            List<WordsDomain> words = MyApplication.getWordsDao().findByWhomId(peer.publicKeyStr);
            return words.size() == 1 && "你好".equals(words.get(0).getContent()) && words.get(0).getStatus() == StatusEnum.WORDS_RECEIVED.toInt();
        }, 10000));
        ListView shown = chat.findViewById(R.id.msg_list_view);
        // The open chat must show the same message without being reopened.
        assertTrue(Host.waitFor(() -> shown.getAdapter().getCount() == 1
                && "你好".equals(((Msg) shown.getAdapter().getItem(0)).getContent()), 10000));

        // UPDATE_IP replaces its IPs, the one it calls from approved; FIND_IP is answered with it
        RequestVo.UpdateIpVo update = new RequestVo.UpdateIpVo();
        // One IP is this machine's first IP, the one peer calls from; the other is in the
        // 2001:db8::/32 documentation range. Only the first may end up stored.
        update.setIpList(Arrays.asList(MyApplication.getMyIpList().get(0), "2001:db8:0:0:0:0:0:4"));
        peer.send(ActionEnum.UPDATE_IP, peer.seal(update, appKey));
        assertTrue(Host.waitFor(() -> MyApplication.getIpDao().findIpListByWhomId(peer.publicKeyStr)
                .equals(Collections.singletonList(MyApplication.getMyIpList().get(0))), 10000));
        RequestVo.FindIpVo find = new RequestVo.FindIpVo();
        find.setWhomId(peer.publicKeyStr);
        peer.send(ActionEnum.FIND_IP, peer.seal(find, appKey));
        JSONObject found = peer.next();
        assertEquals(ActionEnum.FIND_IP.toInt(), found.getIntValue("action"));
        // fastjson's getBytes decodes the Base64 data. The bytes are then decrypted with the
        // shared key into a FindIpVo.
        RequestVo.FindIpVo answer = JSON.parseObject(CommonUtil.decrypt(found.getBytes("data"), peer.sharedKey(appKey)), RequestVo.FindIpVo.class);
        // The answer for peer's own id is the IP it called from.
        assertEquals(MyApplication.getMyIpList().get(0), answer.getIp());
    }
}
