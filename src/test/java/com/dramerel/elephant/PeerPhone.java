package com.dramerel.elephant;

import androidx.appcompat.widget.SwitchCompat;

import com.dramerel.elephant.common.CommonUtil;
import com.dramerel.elephant.common.MyApplication;
import com.dramerel.elephant.common.StatusEnum;
import com.dramerel.elephant.common.WhomTypeEnum;
import com.dramerel.elephant.db.domain.WhomDomain;
import com.dramerel.elephant.db.domain.WordsDomain;
import com.dramerel.elephant.ui.server.ServerIndexActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A second phone for the tests, run in its own JVM (so with its own identity, databases and
 * preferences): this app, started by a user in server mode with sharing on, on ports 21111 and
 * 21112. It prints "QR <content>" once it serves and "RECEIVED <text>" for each chat message it
 * stores, and takes commands on standard input: "qr" (show a new pairing QR), "send <text>" (to
 * its newest contact; prints "SENT true|false"), "share 0|1" (the sharing switch; prints "SHARE")
 * and "quit".
 */
@RunWith(RobolectricTestRunner.class)
public class PeerPhone {

    public static void main(String[] args) {
        boolean ok = new JUnitCore().run(PeerPhone.class).wasSuccessful();
        System.exit(ok ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // the commands come on the console, which WebSocketManager.startServer also reads once its
        // server stops; the app gets a console of its own, as in the tests
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        Host.newProcess();
        MyApplication.setPort(21111);
        ServerIndexActivity home = ServerTest.serverHome();
        ((SwitchCompat) home.findViewById(R.id.swc_serverSwitch)).setChecked(true);
        // a WebSocket server that failed to start is started again by the service's check a minute later
        if (!Host.waitFor(ServerTest::serving, 90000)) {
            throw new AssertionError("the peer's server did not start");
        }
        BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = console) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    commands.add(line);
                }
            } catch (Exception ignored) {
            }
            commands.add("quit");
        });
        reader.setDaemon(true);
        reader.start();

        String command = "qr";
        int reported = 0;
        while (!"quit".equals(command)) {
            if ("qr".equals(command)) {
                home.findViewById(R.id.btn_showQR).performClick();
                Host.idle();
                say("QR " + Host.scanQr(ShadowDialog.getLatestDialog()));
            } else if (command != null && command.startsWith("share ")) {
                ((SwitchCompat) home.findViewById(R.id.swc_serverSwitch)).setChecked(command.endsWith("1"));
                say("SHARE " + CommonUtil.getConfig("serverSwitch"));
            } else if (command != null && command.startsWith("send ")) {
                say("SENT " + CommonUtil.sendMessage(newestContact(), command.substring(5)));
            }
            List<WordsDomain> words = MyApplication.getWordsDao().findAll();
            for (; reported < words.size(); reported++) {
                WordsDomain word = words.get(reported);
                if (word.getStatus() == StatusEnum.WORDS_RECEIVED.toInt() && !word.getWhomId().equals(MyApplication.getPublicKeyStr())) {
                    say("RECEIVED " + word.getContent());
                }
            }
            Host.waitFor(() -> !commands.isEmpty(), 200);
            command = commands.poll();
        }
        Host.stopServices();
    }

    private static String newestContact() {
        String whomId = null;
        for (WhomDomain whom : MyApplication.getWhomDao().findAll()) {
            if (whom.getType() == WhomTypeEnum.WHOM_USER.toInt()) {
                whomId = whom.getWhomId();
            }
        }
        return whomId;
    }

    private static void say(String line) {
        System.out.println(line);
        System.out.flush();
    }
}
