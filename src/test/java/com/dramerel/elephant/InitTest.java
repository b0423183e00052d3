/*
 * Exercises first-run setup by driving InitActivity under Robolectric through Host. Each test
 * starts from a reset process, launches MainActivity and takes the InitActivity it must ask for.
 * It then clicks dialogs and views and checks shared preferences and the next activity requested.
 * Calling Host.newProcess mid-test mimics a relaunch: statics are reset but preferences persist,
 * so later launches see earlier choices.
 */
package com.dramerel.elephant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceManager;

import com.dramerel.elephant.common.MyApplication;
import com.dramerel.elephant.ui.InitActivity;
import com.dramerel.elephant.ui.PrivacyPolicyActivity;
import com.dramerel.elephant.ui.client.ClientInitActivity;
import com.dramerel.elephant.ui.server.ServerIndexActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 1-4: first launch, privacy policy, device identity, mode choice. */
@RunWith(RobolectricTestRunner.class)
public class InitTest {

    /**
     * Runs before every test because the app's statics survive across Robolectric tests in one JVM
     * and would leak state between them.
     */
    @Before
    public void newProcess() {
        Host.newProcess();
    }

    /**
     * MainActivity must request InitActivity on each launch here; Host.next throws an
     * AssertionError otherwise.
     */
    private InitActivity launch() {
        Host.launch();
        return Host.next(InitActivity.class);
    }

    /**
     * Reads the consent flag from the preference file named after the package, defaulting to false
     * when it was never written.
     */
    private boolean privacyAgreed() {
        return Host.app().getSharedPreferences(Host.app().getPackageName(), Context.MODE_PRIVATE)
                .getBoolean("pref_privacy_shown", false);
    }

    @Test
    public void firstLaunchAsksForPrivacyConsentUntilAgreed() {
        InitActivity init = launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling lets the queued finish and click handling run before the checks.
        Host.idle();
        assertTrue(init.isFinishing());
        assertFalse(privacyAgreed());

        // asked again on the next launch; agreeing stores the flag
        Host.newProcess();
        launch();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        // A different dialog object shows consent was asked again on relaunch, not left over from
        // the declined one.
        assertNotEquals(dialog, again);
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(privacyAgreed());

        Host.newProcess();
        launch();
        // Once agreed, no new dialog is shown, so the latest dialog is still the one from the
        // previous launch.
        assertSame(again, ShadowDialog.getLatestDialog());
    }

    @Test
    public void policyLinkOpensThePolicyText() {
        launch();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        Spanned text = (Spanned) message.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // The first clickable span must cover exactly the bracketed policy title, not the whole
        // message.
        assertEquals("《隐私政策》", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());

        links[0].onClick(message);
        PrivacyPolicyActivity policy = Host.next(PrivacyPolicyActivity.class);
        String shown = ((TextView) policy.findViewById(R.id.privacy_policy_text_view)).getText().toString();
        assertTrue(shown.startsWith("**隐私政策**"));
        assertTrue(shown.contains("privacy@mail.example"));
    }

    @Test
    public void keyPairIsMadeOnceAndReused() {
        launch();
        String stored = PreferenceManager.getDefaultSharedPreferences(Host.app()).getString("publicKey", "");
        // The stored public key must decode to exactly 32 bytes.
        assertEquals(32, Base64.decode(stored, Base64.DEFAULT).length);
        // Trimmed because Base64.DEFAULT encoding ends its output with a newline, which the
        // in-memory string lacks.
        assertEquals(stored.trim(), MyApplication.getPublicKeyStr());
        assertEquals(32, MyApplication.getPrivateKey().length);

        Host.newProcess();
        launch();
        // After a relaunch the same key comes back and the stored text is unchanged, so no new
        // pair was generated.
        assertEquals(stored.trim(), MyApplication.getPublicKeyStr());
        assertEquals(stored, PreferenceManager.getDefaultSharedPreferences(Host.app()).getString("publicKey", ""));
    }

    @Test
    public void modeChoiceIsStoredAndRoutesLaterLaunches() {
        InitActivity init = launch();
        SwitchCompat asServer = init.findViewById(R.id.swc_asServer);
        TextView description = init.findViewById(R.id.tV_Description);
        // Server mode is preselected when no choice has been stored.
        assertTrue(asServer.isChecked());
        assertTrue(description.getText().toString().startsWith("服务端模式"));

        asServer.setChecked(false);
        assertTrue(description.getText().toString().startsWith("客户端模式"));
        ((Button) init.findViewById(R.id.btn_start)).performClick();
        // Client mode is stored as "0"; server mode as "1" below.
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(Host.app()).getString("asServer", ""));
        assertEquals(ClientInitActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());

        Host.newProcess();
        launch();
        // launch still returns InitActivity, which then asks for ClientInitActivity because of the
        // stored "0".
        assertEquals(ClientInitActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());

        // back to the server mode
        Host.newProcess();
        // Removing the stored choice makes the switch fall back to its server default.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().remove("asServer").commit();
        init = launch();
        ((Button) init.findViewById(R.id.btn_start)).performClick();
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(Host.app()).getString("asServer", ""));
        assertEquals(ServerIndexActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
        // Starting requests exactly one activity; nothing else is queued after it.
        assertNull(org.robolectric.Shadows.shadowOf(Host.app()).getNextStartedActivity());
    }
}
