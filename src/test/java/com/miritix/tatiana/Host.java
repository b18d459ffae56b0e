package com.miritix.tatiana;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the app under Robolectric, which runs no service by itself: it runs
 * each service the app starts or binds, one instance a class as the system keeps, and lets the
 * app's threads settle. The device has its shared storage mounted, and its media player plays
 * every source as a track of TRACK_MILLIS.
 */
final class Host {
    static final int TRACK_MILLIS = 10000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final PausedExecutorService background = new PausedExecutorService();
    private int startId;

    Host() {
        // Each run of the app gets its own broadcast manager and cache maps, as each process has.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ShadowPausedAsyncTask.overrideExecutor(background);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // An asset is known by its place in the package, whichever descriptor reads it.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        // The cache goes first: AudioService binds it when it is made.
        bind(new Intent(app, AudioCacheService.class));
        bind(new Intent(AudioService.ACTION_START, null, app, AudioService.class));
        bind(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class));
    }

    private void bind(Intent intent) {
        Service service = service(serviceClass(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);

        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (T) controller.get();
    }

    private Class<? extends Service> serviceClass(Intent intent) {
        return ReflectionHelpers.loadClass(getClass().getClassLoader(), intent.getComponent().getClassName()).asSubclass(Service.class);
    }

    /**
     * The local broadcasts of the given actions from now on, in the order they are sent.
     */
    List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * Runs until nothing is left to do now: the UI thread's messages, the services started,
     * the services' worker threads and the app's background tasks. Delayed messages wait.
     */
    void settle() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            Intent intent;

            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (intent.getAction() == null && intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
                    // Robolectric lists binds among the started services too. The app binds the
                    // cache service with no action and starts it with one; AudioService's bind
                    // (START) it ignores.
                    continue;
                }
                Class<? extends Service> type = serviceClass(intent);
                service(type);
                services.get(type).withIntent(intent).startCommand(0, ++startId);
                busy = true;
            }
            for (ServiceController<? extends Service> controller : services.values()) {
                if (controller.get() instanceof IntentService) {
                    shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
                }
            }
            busy |= background.runAll() > 0;
            shadowOf(Looper.getMainLooper()).idle();

            if (!busy && shadowOf(app).peekNextStartedService() == null) {
                return;
            }
        }
    }
}
