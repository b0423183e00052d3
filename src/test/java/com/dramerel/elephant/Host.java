package com.dramerel.elephant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dramerel.elephant.common.MyApplication;
import com.dramerel.elephant.db.dao.AddressDao;
import com.dramerel.elephant.db.dao.FileDao;
import com.dramerel.elephant.db.dao.IpDao;
import com.dramerel.elephant.db.dao.SecretKeyDao;
import com.dramerel.elephant.db.dao.WhomDao;
import com.dramerel.elephant.db.dao.WordsDao;
import com.dramerel.elephant.ui.MainActivity;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays the Android system's part for the tests and the launcher: it creates each activity and
 * service that the app asks the system for (Robolectric only records the requests) and runs the
 * main looper while the app's own threads work.
 */
public final class Host {
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private static int startId = 0;

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The launcher's start: MainActivity, as Android starts it. */
    public static Activity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Creates the next activity the app asked for, or returns null when it asked for none. */
    @SuppressWarnings("unchecked")
    public static Activity startNextActivity() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The next activity the app asked for, which must be of this class. */
    public static <T extends Activity> T next(Class<T> type) {
        Activity activity = startNextActivity();
        if (activity == null || activity.getClass() != type) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + activity);
        }
        return type.cast(activity);
    }

    /** Creates each service the app asked to start (once) and hands it the start command. */
    @SuppressWarnings("unchecked")
    public static void startServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                ServiceController<? extends Service> controller = services.get(type);
                if (controller == null) {
                    controller = Robolectric.buildService(type, intent).create();
                    services.put(type, controller);
                }
                controller.withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs what the main looper holds, as the UI thread would. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper and starts requested services until the condition holds or time is up;
     * the app's clock moves on with the real one, so frames and delayed messages run.
     */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            startServices();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Destroys the services it created, as when the process ends. */
    public static void stopServices() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
    }

    /** The user's answer to the permission dialog the activity asked for last. */
    public static void answerPermissions(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grant) {
            shadowOf(app()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** What another phone's camera reads from the QR code that the dialog shows. */
    public static String scanQr(Dialog dialog) {
        ImageView image = (ImageView) find(dialog.getWindow().getDecorView(),
                view -> view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)))).getText();
        } catch (Exception e) {
            throw new AssertionError("no QR code shown", e);
        }
    }

    /** The first view in the tree, depth first, that passes the test; null when none does. */
    public static View find(View view, Predicate<View> test) {
        if (test.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A new process: the app keeps its state in statics (MyApplication, the DAO singletons,
     * AirService.isRunning), which outlive a Robolectric test in one JVM.
     */
    public static void newProcess() {
        stopServices();
        // WebSocketManager.startServer reads the console once its server stops; the test JVM's is
        // Surefire's, which the app must not read
        System.setIn(new InputStream() {
            @Override
            public int read() {
                while (true) {
                    try {
                        Thread.sleep(Long.MAX_VALUE);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        });
        try {
            for (Class<?> type : new Class<?>[]{MyApplication.class, AddressDao.class, FileDao.class, IpDao.class,
                    SecretKeyDao.class, WhomDao.class, WordsDao.class, AirService.class}) {
                for (Field field : type.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
                        continue;
                    }
                    field.setAccessible(true);
                    Class<?> fieldType = field.getType();
                    field.set(null, fieldType == boolean.class ? (Object) false
                            : fieldType == int.class ? (Object) 0
                            : fieldType == long.class ? (Object) 0L
                            : fieldType == Map.class ? new HashMap<>() : null);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        MyApplication.setPort(11111);
    }
}
