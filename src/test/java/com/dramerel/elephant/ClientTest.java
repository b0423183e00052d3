/*
 * Robolectric tests of client mode, where this phone pairs with a server phone run as a
 * PeerProcess, then browses, uploads and saves its files. Each test starts from a new process with
 * GalleryProvider registered, so picked files resolve through a content provider. Pairing goes
 * through the init screen, the scanner's result and a "配对成功" toast, after which the gallery loads
 * from the peer. Helpers write solid-colour JPEGs, answer the gallery picker with one Uri or a
 * ClipData of several, and wait on toasts and views with long timeouts because most steps cross
 * the network to the peer. The settings and feedback tests run without pairing.
 */
package com.dramerel.elephant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.dramerel.elephant.common.CommonUtil;
import com.dramerel.elephant.common.MyApplication;
import com.dramerel.elephant.model.MediaInfo;
import com.dramerel.elephant.ui.FeedbackActivity;
import com.dramerel.elephant.ui.InitActivity;
import com.dramerel.elephant.ui.PrivacyPolicyActivity;
import com.dramerel.elephant.ui.client.ClientIndexActivity;
import com.dramerel.elephant.ui.client.ClientInitActivity;
import com.dramerel.elephant.ui.client.ClientSettingActivity;
import com.dramerel.elephant.ui.client.ImageDetailActivity;
import com.dramerel.elephant.ui.client.MediaDetailActivity;
import com.dramerel.elephant.ui.client.ScanQRCaptureActivity;
import com.google.zxing.client.android.Intents;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import okhttp3.Request;
import okhttp3.Response;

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
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

/** Jobs 9-14: pairing with a server phone, the gallery, media and image detail, settings, feedback. */
@RunWith(RobolectricTestRunner.class)
public class ClientTest {
    /**
     * Started once for the class and closed after the last test. The tests use its QR text, its
     * share switch and the files it stores.
     */
    private static PeerProcess peer;

    @BeforeClass
    public static void startPeer() throws Exception {
        peer = new PeerProcess();
        peer.expect("QR ", 120000);
    }

    @AfterClass
    public static void stopPeer() {
        peer.close();
    }

    @Before
    public void newProcess() {
        Host.newProcess();
        // Registers the test provider under its authority, so Uris built by GalleryProvider.uriOf
        // resolve in this process.
        Robolectric.setupContentProvider(GalleryProvider.class, GalleryProvider.AUTHORITY);
    }

    @After
    public void stop() {
        Host.stopServices();
    }

    private static boolean toasted(String text) {
        // Polls for up to 30 s because most of these toasts follow network calls. A toast with the
        // same text shown before the call also satisfies the check, which is why some steps reset
        // ShadowToast first.
        return Host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 30000);
    }

    /** The app started by a user who agrees to the policy and picks the client mode. */
    private static ClientInitActivity clientInit() {
        // Returns the init screen once the policy has been accepted. Unchecking the server switch
        // before start leads to ClientInitActivity instead of the server screens.
        InitActivity init = ServerTest.agreed();
        ((SwitchCompat) init.findViewById(R.id.swc_asServer)).setChecked(false);
        init.findViewById(R.id.btn_start).performClick();
        ClientInitActivity clientInit = Host.next(ClientInitActivity.class);
        // The servers are awaited here too, because this phone's servers run in client mode as
        // well.
        ServerTest.awaitServers();
        return clientInit;
    }

    /** The scanner, a camera screen, hands back what it read. */
    private static void scan(ClientInitActivity clientInit, String contents) {
        clientInit.findViewById(R.id.btn_scanQR).performClick();
        // The scan button asks for a permission first. The host grants it, and only then is the
        // scanner started for a result.
        Host.answerPermissions(clientInit, true);
        ShadowActivity.IntentForResult scanner = shadowOf(clientInit).getNextStartedActivityForResult();
        assertEquals(ScanQRCaptureActivity.class.getName(), scanner.intent.getComponent().getClassName());
        // The result carries the contents and the "QR_CODE" format under the zxing Intents keys,
        // as the real scanner would return them.
        shadowOf(clientInit).receiveResult(scanner.intent, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, contents).putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"));
    }

    private static ClientIndexActivity paired() throws Exception {
        scan(clientInit(), peer.qr());
        assertTrue(toasted("配对成功"));
        return Host.next(ClientIndexActivity.class);
    }

    private static RecyclerView loaded(ClientIndexActivity index) {
        RecyclerView grid = index.findViewById(R.id.imageRecyclerView);
        assertTrue(Host.waitFor(() -> grid.getVisibility() == View.VISIBLE && grid.getAdapter() != null, 30000));
        return grid;
    }

    private static File photo(String name, int color) throws Exception {
        File file = new File(Host.app().getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
        // An 800 by 600 bitmap filled with one colour and saved as a JPEG at quality 90. Each
        // call's colour and name give a distinct file.
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static void pick(ClientIndexActivity index, File... files) {
        Uri[] uris = new Uri[files.length];
        for (int i = 0; i < files.length; i++) {
            // Files are handed over as provider Uris rather than file paths.
            uris[i] = GalleryProvider.uriOf(files[i]);
        }
        pick(index, uris);
    }

    /** The gallery picker's answer to btn_upload. */
    private static void pick(ClientIndexActivity index, Uri... files) {
        // The read permission is granted up front, so the upload button goes straight to the
        // picker.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        index.findViewById(R.id.btn_upload).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(index).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        Intent result = new Intent();
        // A single file comes back as the result's data. Several come back as ClipData, whose
        // first item is given at creation and whose others are added after.
        if (files.length == 1) {
            result.setData(files[0]);
        } else {
            ClipData clip = ClipData.newRawUri("picked", files[0]);
            for (int i = 1; i < files.length; i++) {
                clip.addItem(new ClipData.Item(files[i]));
            }
            result.setClipData(clip);
        }
        shadowOf(index).receiveResult(picker.intent, Activity.RESULT_OK, result);
    }

    @Test
    public void pairsByScanningTheServerQr() throws Exception {
        ClientInitActivity clientInit = clientInit();
        // Text without the pairing shape is rejected without a network call, so the toast is
        // checked at once.
        scan(clientInit, "not a pairing code");
        assertEquals("二维码异常，请检查确认", ShadowToast.getTextOfLatestToast());
        // A well-formed code pointing at this phone's own first address on a port nothing answers,
        // so pairing is attempted and fails over the network.
        scan(clientInit, "[" + MyApplication.getMyIpList().get(0) + "]:21999|token");
        assertTrue(toasted("配对失败，请刷新二维码或检查服务端网络、本机网络"));
        // the server phone refuses a token it did not give
        ShadowToast.reset();
        // The regex replaces everything after the last "|" with "stale". The peer's real address
        // is kept, but the token is one it never issued.
        scan(clientInit, peer.qr().replaceAll("[^|]*$", "stale"));
        assertTrue(toasted("配对失败，请刷新二维码或检查服务端网络、本机网络"));

        scan(clientInit, peer.qr());
        assertTrue(toasted("配对成功"));
        Host.next(ClientIndexActivity.class);
        assertTrue(MyApplication.getWhomDao().existSlave());
        // The first stored address of the first slave contact is the server phone's address.
        String server = MyApplication.getAddressDao().findAddressListByWhomId(MyApplication.getWhomDao().findAllSlave().get(0)).get(0);
        assertTrue(server, server.endsWith("]:21111"));
        // the server phone has this phone's addresses
        try (Response response = CommonUtil.getClient().newCall(new Request.Builder()
                .url("https://" + server + "/v1/address?key=" + android.net.Uri.encode(MyApplication.getPublicKeyStr())).build()).execute()) {
            // The server returns the address list it stored for this phone, which must equal
            // CommonUtil.getAddressList() exactly.
            assertEquals(CommonUtil.getAddressList(), JSON.parseObject(response.body().string()).getJSONArray("result"));
        }

        // the next launch goes straight to the gallery; the service's cleaner trims a cache of 600 MiB
        // to below 250 MiB, oldest files first
        File[] cached = new File[3];
        for (int i = 0; i < cached.length; i++) {
            cached[i] = new File(Host.app().getCacheDir(), "cached" + i);
            try (RandomAccessFile file = new RandomAccessFile(cached[i], "rw")) {
                // 200L << 20 bytes is 200 MiB per file, 600 MiB in all; setLength sets the size
                // without writing the data.
                file.setLength(200L << 20);
            }
            // The files are made 3, 2 and 1 minutes old. Deleting the oldest first goes from 600
            // to 400 MiB, then to 200 MiB, which is below 250 MiB, so cached2 is kept.
            assertTrue(cached[i].setLastModified(System.currentTimeMillis() - 60000L * (3 - i)));
        }
        Host.newProcess();
        // The relaunch runs with a stored pairing: InitActivity, then ClientInitActivity, which
        // finishes itself, then the gallery.
        Host.launch();
        Host.next(InitActivity.class);
        assertTrue(Host.next(ClientInitActivity.class).isFinishing());
        Host.next(ClientIndexActivity.class);
        assertTrue(Host.waitFor(() -> !cached[0].exists() && !cached[1].exists(), 20000));
        assertTrue(cached[2].exists());
    }

    @Test
    public void galleryListsUploadsAndOpensDetail() throws Exception {
        ClientIndexActivity index = paired();
        RecyclerView grid = loaded(index);
        TextView offline = index.findViewById(R.id.tV_offline);
        // The offline label stays hidden while the server answers.
        assertEquals(View.GONE, offline.getVisibility());
        int before = grid.getAdapter().getItemCount();

        // A hex nanoTime stamp keeps file names apart from uploads made by other tests to the same
        // peer.
        String stamp = Long.toHexString(System.nanoTime());
        pick(index, photo("sea" + stamp + ".jpg", Color.BLUE), photo("hill" + stamp + ".jpg", Color.GREEN));
        assertTrue(toasted("上传成功"));
        // Two new grid items appear once the server lists both files.
        assertTrue(Host.waitFor(() -> grid.getAdapter().getItemCount() == before + 2, 30000));
        // Each upload leaves a thumbnail in the cache, named after the file with ".thumbnail.jpeg"
        // appended.
        assertTrue(new File(MyApplication.getMyCacheDir(), "sea" + stamp + ".jpg.thumbnail.jpeg").exists());
        assertTrue(Host.waitFor(() -> grid.getChildCount() > 0 && ((ImageView) grid.getChildAt(0).findViewById(R.id.show_img)).getDrawable() != null, 10000));
        // a pick from a provider that gives no file path fails, and says so
        pick(index, Uri.parse(GalleryProvider.uriOf(photo("bay" + stamp + ".jpg", Color.GRAY)) + "?no_data=1"));
        assertTrue(toasted("上传失败"));

        // "my_network" tells of a lost and a found address; btn_refresh reloads too
        LocalBroadcastManager.getInstance(index).sendBroadcast(new Intent("my_network").putExtra("network_status", "0"));
        assertTrue(toasted("IP地址丢失"));
        LocalBroadcastManager.getInstance(index).sendBroadcast(new Intent("my_network").putExtra("network_status", "1"));
        assertTrue(toasted("已获取到IP地址"));

        // a server that stops sharing refuses: the upload fails and the gallery shows it offline
        peer.command("share 0");
        // The peer answers with a "SHARE " line once the switch has taken effect.
        peer.expect("SHARE ", 10000);
        pick(index, photo("late" + stamp + ".jpg", Color.RED));
        assertTrue(toasted("上传失败"));
        index.findViewById(R.id.btn_refresh).performClick();
        // After a refresh while the server refuses, the offline label shows and the grid is
        // hidden.
        assertTrue(Host.waitFor(() -> offline.getVisibility() == View.VISIBLE, 30000));
        assertEquals("服务离线", offline.getText().toString());
        assertEquals(View.GONE, grid.getVisibility());
        peer.command("share 1");
        peer.expect("SHARE ", 10000);
        index.findViewById(R.id.btn_refresh).performClick();
        assertTrue(Host.waitFor(() -> grid.getVisibility() == View.VISIBLE, 30000));

        assertTrue(Host.waitFor(() -> grid.getChildCount() > before, 10000));
        // The child at index "before" is the first file uploaded here. The detail pager opens on
        // the same index.
        grid.getChildAt(before).performClick();
        MediaDetailActivity detail = Host.next(MediaDetailActivity.class);
        assertEquals(before, ((ViewPager) detail.findViewById(R.id.view_page)).getCurrentItem());

        index.findViewById(R.id.btn_setting).performClick();
        Host.next(ClientSettingActivity.class);
    }

    @Test
    public void mediaDetailShowsTheFullImageAndSavesIt() throws Exception {
        ClientIndexActivity index = paired();
        RecyclerView grid = loaded(index);
        String name = "pier" + Long.toHexString(System.nanoTime()) + ".jpg";
        pick(index, photo(name, Color.YELLOW));
        assertTrue(toasted("上传成功"));
        // The count before the upload is also the index the new item will take.
        int last = grid.getAdapter().getItemCount();
        // Waits for both the adapter count and the laid-out children, because the click needs the
        // child view to exist.
        assertTrue(Host.waitFor(() -> grid.getAdapter().getItemCount() == last + 1 && grid.getChildCount() == last + 1, 30000));
        grid.getChildAt(last).performClick();
        MediaDetailActivity detail = Host.next(MediaDetailActivity.class);
        ViewPager pager = detail.findViewById(R.id.view_page);
        assertEquals(last, pager.getCurrentItem());
        // The detail screen downloads the full file into the cache under its original name.
        assertTrue(Host.waitFor(() -> new File(MyApplication.getMyCacheDir(), name).exists(), 30000));
        // Pages tag their image as "image" plus the position; a drawable appears once the image
        // has loaded.
        assertTrue(Host.waitFor(() -> pager.findViewWithTag("image" + last) != null
                && ((ImageView) pager.findViewWithTag("image" + last)).getDrawable() != null, 30000));

        // The tag sits on the image, and the image's parent page holds the download button.
        View page = (View) pager.findViewWithTag("image" + last).getParent();
        page.findViewById(R.id.download_btn).performClick();
        assertTrue(toasted("已保存"));
        assertSavedToGallery(name);

        // a file the server does not have
        ArrayList<MediaInfo> missing = new ArrayList<>();
        // A made-up id with type "1" at the real server's address, so the request reaches the
        // server but names no file it has.
        missing.add(new MediaInfo("0123456789abcdef", "1", "missing.jpg", serverAddress()));
        MediaDetailActivity gone = detail(MediaDetailActivity.class, missing);
        // Lets the screen's startup work finish, so toasts from it are raised before the reset and
        // do not count as the save result.
        Host.idle();
        ShadowToast.reset();
        ViewPager gonePager = gone.findViewById(R.id.view_page);
        assertTrue(Host.waitFor(() -> gonePager.findViewWithTag("image0") != null, 10000));
        ((View) gonePager.findViewWithTag("image0").getParent()).findViewById(R.id.download_btn).performClick();
        assertTrue(toasted("保存失败"));
    }

    /** The file is saved in DCIM/Camera and the gallery is told of it. */
    private static void assertSavedToGallery(String name) {
        File saved = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera"), name);
        assertTrue(saved.exists());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
    }

    /** A detail screen on the first item, with the list the way the gallery hands it on. */
    private static <T extends Activity> T detail(Class<T> type, ArrayList<MediaInfo> files) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("fileList", files);
        return Robolectric.buildActivity(type, new Intent(Host.app(), type).putExtra("bundle", bundle).putExtra("index", 0)).setup().get();
    }

    private static String serverAddress() {
        return MyApplication.getAddressDao().findAddressListByWhomId(MyApplication.getWhomDao().findAllSlave().get(0)).get(0);
    }

    @Test
    public void imageDetailShowsOneItemAndSavesIt() throws Exception {
        ClientIndexActivity index = paired();
        RecyclerView grid = loaded(index);
        String name = "lake" + Long.toHexString(System.nanoTime()) + ".jpg";
        pick(index, photo(name, Color.CYAN));
        assertTrue(toasted("上传成功"));
        int count = grid.getAdapter().getItemCount();
        assertTrue(Host.waitFor(() -> grid.getAdapter().getItemCount() == count + 1, 30000));
        // the host starts the screen with the gallery's list, as the gallery hands it on
        String id = null;
        // Each row of the server's list is [id, type, name]. The id of the file uploaded here is
        // picked by its name; if the name is absent, id stays null.
        for (java.util.List<String> file : CommonUtil.getFileList(serverAddress()).getFileList()) {
            if (file.get(2).equals(name)) {
                id = file.get(0);
            }
        }
        ArrayList<MediaInfo> files = new ArrayList<>();
        files.add(new MediaInfo(id, "1", name, serverAddress()));
        ImageDetailActivity detail = detail(ImageDetailActivity.class, files);
        ImageView image = detail.findViewById(R.id.details_img);
        // A drawable is already set right after setup; the full file in the cache is awaited
        // separately below.
        assertNotNull(image.getDrawable());
        assertTrue(Host.waitFor(() -> new File(MyApplication.getMyCacheDir(), name).exists(), 30000));

        // Clears earlier toasts so "已保存" must come from this save.
        ShadowToast.reset();
        detail.findViewById(R.id.download).performClick();
        assertTrue(toasted("已保存"));
        assertSavedToGallery(name);
    }

    @Test
    public void settingsShowAboutFeedbackAndPolicy() {
        ClientSettingActivity settings = Robolectric.buildActivity(ClientSettingActivity.class).setup().get();
        // The preferences live in a fragment held in R.id.container.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.container);

        fragment.findPreference("about").performClick();
        TextView about = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(about.getText().toString().startsWith("版本:V1.0"));

        fragment.findPreference("feedback").performClick();
        // Runs pending work so the feedback dialog is showing before it is read.
        Host.idle();
        AlertDialog feedback = (AlertDialog) ShadowDialog.getLatestDialog();
        // With an empty input, the positive button shows a toast and leaves the dialog open. Only
        // with text does it send and close.
        feedback.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isShowing());
        // The input is found by walking the dialog's views for the first EditText.
        EditText input = (EditText) Host.find(feedback.getWindow().getDecorView(), view -> view instanceof EditText);
        input.setText("很好用");
        feedback.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("感谢您的反馈！", ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isShowing());

        fragment.findPreference("privacy_policy").performClick();
        Host.next(PrivacyPolicyActivity.class);
    }

    @Test
    public void feedbackScreenAsksForTextThenSends() {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        feedback.findViewById(R.id.send_feedback_btn).performClick();
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
        ((EditText) feedback.findViewById(R.id.feedback_input)).setText("  很好用 ");
        feedback.findViewById(R.id.send_feedback_btn).performClick();
        assertEquals("反馈发送成功", ShadowToast.getTextOfLatestToast());
    }
}
