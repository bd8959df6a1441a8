package com.elvalio.launcher;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric's host part, as the phone's system would do it: it starts the services and
 * activities the app asks for, stops them when the app does, runs the main looper with the clock
 * moving in real time, creates the surfaces of the screen shown and saves a PNG of each screen
 * shown. Intents for other apps (a GSM call, say) are kept in {@link #external}.
 */
public final class Host {

    public final List<Intent> external = new ArrayList<>();
    /** Every activity started, in order, finished ones too. */
    public final List<Activity> started = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final List<Intent> asked = new ArrayList<>();
    private final File screens;
    private int startId;
    private int shots;

    /** screens: the folder for the PNGs, or null to save none. */
    public Host(File screens) {
        this.screens = screens;
    }

    /** Starts the activity or service the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public void start(Intent intent) {
        Class<?> type = classOf(intent);
        if (type == null) {
            external.add(intent);
        } else if (Service.class.isAssignableFrom(type)) {
            ServiceController<? extends Service> service = services.get(type.getName());
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) type, intent).create();
                services.put(type.getName(), service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        } else {
            ActivityController<? extends Activity> top = top();
            if (top != null) {
                surfaces(top.get().getWindow().getDecorView(), false);
                top.pause().stop();
            }
            ActivityController<? extends Activity> activity =
                    Robolectric.buildActivity((Class<? extends Activity>) type, intent).setup();
            surfaces(activity.get().getWindow().getDecorView(), true);
            activities.add(activity);
            started.add(activity.get());
        }
    }

    /** Runs the app for the given time: the main looper, the clock, and what the app starts or stops. */
    public void run(long millis) {
        ShadowApplication app = shadowOf(application());
        long end = System.currentTimeMillis() + millis;
        do {
            // What the app asked for in the last step starts now, a step later, as on a phone.
            for (Intent intent : new ArrayList<>(asked)) {
                start(intent);
                if (classOf(intent) != null && !Service.class.isAssignableFrom(classOf(intent))) {
                    save();
                }
            }
            asked.clear();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Intent intent;
            while ((intent = app.getNextStartedService()) != null) {
                asked.add(intent);
            }
            while ((intent = app.getNextStartedActivity()) != null) {
                asked.add(intent);
            }
            for (ServiceController<? extends Service> service : new ArrayList<>(services.values())) {
                if (shadowOf(service.get()).isStoppedBySelf()) {
                    services.remove(service.get().getClass().getName());
                    service.destroy();
                }
            }
            ActivityController<? extends Activity> top = top();
            if (top != null && top.get().isFinishing()) {
                activities.remove(top);
                surfaces(top.get().getWindow().getDecorView(), false);
                top.pause().stop().destroy();
                top = top();
                if (top != null) {
                    top.restart().resume();
                    surfaces(top.get().getWindow().getDecorView(), true);
                    save();
                }
            }
            sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** Starts the app as the phone's launcher does: the launcher intent, whose activity is the splash screen. */
    public void launch() {
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(application(), "com.elvalio.itelmobiledialer.dialer.SplashScreen"));
    }

    /** Runs the app until the condition holds, ten seconds at most; tells whether it holds. */
    public boolean runUntil(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            run(100);
        }
        return condition.getAsBoolean();
    }

    /** The activity shown, or null. */
    public Activity shown() {
        ActivityController<? extends Activity> top = top();
        return top == null ? null : top.get();
    }

    /** The running service of that class, or null. */
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> service = services.get(type.getName());
        return service == null ? null : type.cast(service.get());
    }

    /** Ends every activity and service, the top one first. */
    public void stopAll() {
        if (top() != null) {
            surfaces(top().get().getWindow().getDecorView(), false);
        }
        for (int i = activities.size() - 1; i >= 0; i--) {
            activities.get(i).pause().stop().destroy();
        }
        activities.clear();
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Saves the shown screen as the next PNG in the screens folder. */
    public void save() {
        Activity activity = shown();
        if (screens == null || activity == null) {
            return;
        }
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        screens.mkdirs();
        File file = new File(screens, String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            System.out.println("[launcher] saved " + file);
        } catch (IOException e) {
            System.out.println("[launcher] " + file + ": " + e);
        }
    }

    /**
     * Creates or destroys the surfaces of the SurfaceViews under the view, as the window system
     * does when it shows or hides a screen.
     */
    private static void surfaces(View view, boolean create) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(view)).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                if (create) {
                    callback.surfaceCreated(holder);
                    callback.surfaceChanged(holder, PixelFormat.OPAQUE, view.getWidth(), view.getHeight());
                } else {
                    callback.surfaceDestroyed(holder);
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                surfaces(((ViewGroup) view).getChildAt(i), create);
            }
        }
    }

    private ActivityController<? extends Activity> top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    private static Class<?> classOf(Intent intent) {
        if (intent.getComponent() == null) {
            return null;
        }
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
