package com.dramerel.elephant;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app with Robolectric as its host: MainActivity first, then each activity and service
 * the app asks the system for. It prints the texts of each new screen, dialog and toast, and keeps
 * the app and its servers running for the seconds given as the first argument.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    public static void main(String[] args) {
        System.setProperty("launch.seconds", args.length > 0 ? args[0] : "60");
        boolean ok = new JUnitCore().run(AppLauncher.class).wasSuccessful();
        System.exit(ok ? 0 : 1);
    }

    @Test
    public void run() {
        long end = System.currentTimeMillis() + 1000 * Long.parseLong(System.getProperty("launch.seconds", "60"));
        show(Host.launch());
        Dialog shownDialog = null;
        CharSequence shownToast = null;
        while (System.currentTimeMillis() < end) {
            Host.waitFor(() -> false, 200);
            for (Activity activity = Host.startNextActivity(); activity != null; activity = Host.startNextActivity()) {
                show(activity);
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != shownDialog && dialog.isShowing()) {
                shownDialog = dialog;
                System.out.println("[dialog] " + texts(dialog.getWindow().getDecorView()));
            }
            CharSequence toast = ShadowToast.getTextOfLatestToast();
            if (toast != null && !toast.equals(shownToast)) {
                shownToast = toast;
                System.out.println("[toast] " + toast);
            }
        }
        Host.stopServices();
    }

    private static void show(Activity activity) {
        System.out.println("[screen] " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : "")
                + " " + texts(activity.getWindow().getDecorView()));
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // every view passes through the search, which finds none
        Host.find(view, v -> {
            if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0) {
                texts.add(((TextView) v).getText().toString());
            }
            return false;
        });
        return texts;
    }
}
