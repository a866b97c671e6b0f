package com.zenrelor.el.jaylani.sonlikaer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The part of Android that Robolectric leaves out, shared by the start and the tests: started
 * services get their intents, bindService gets the real binders, and the shadow media player
 * accepts every data source. None of the app's own logic is here.
 */
final class AppHost {
    /**
     * One instance per class, kept in creation order, so stop destroys them in that order.
     */
    private static final Map<Class<?>, Service> services = new LinkedHashMap<>();
    // Robolectric lists bind intents among the started ones; Android starts no service for them.
    private static final List<Intent> bindIntents = new ArrayList<>();
    /**
     * Never reset, so each onStartCommand across runs gets a new start id.
     */
    private static int startId;

    private AppHost() {
    }

    /** Call before the activity starts: binds go to the real services from then on. */
    static void install() {
        // Drops instances left by an earlier test, so the binders come from fresh services.
        services.clear();
        // Every source reports a length of 60000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        ComponentName player = new ComponentName(app, AudioService.class);
        // This creates the AudioService now, so bindService hands out that instance's binder.
        shadowApp.setComponentNameAndServiceForBindService(player, service(AudioService.class).onBind(new Intent()));
        ComponentName cache = new ComponentName(app, AudioCacheService.class);
        bindIntents.clear();
        // The order matters: index 1 must be the cache intent used just below.
        bindIntents.add(new Intent("com.zenrelor.el.jaylani.sonlikaer.audio.action.START", null, app, AudioService.class));
        bindIntents.add(new Intent(app, AudioCacheService.class));
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                bindIntents.get(1), cache, service(AudioCacheService.class).onBind(new Intent()));
    }

    /** The live instance of a service, created as Android creates it on first use. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> cls) {
        Service s = services.get(cls);
        if (s == null) {
            s = Robolectric.buildService(cls).create().get();
            services.put(cls, s);
        }
        return (T) s;
    }

    /**
     * Runs the main looper and hands each started service its intent, letting background threads
     * work, until done is true or ten seconds pass.
     */
    static boolean run(BooleanSupplier done) {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        // A wall-clock deadline, because background threads run in real time.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                if (isBind(intent)) {
                    continue;
                }
                try {
                    Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    // Flags of 0 make every delivery look like a first start, never a redelivery.
                    service(cls).onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                // Idles again, so work posted by onStartCommand runs before the next intent.
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // A short pause lets background threads work before the next check.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as if it had timed out.
                return false;
            }
        }
    }

    private static boolean isBind(Intent intent) {
        for (Intent bind : bindIntents) {
            // filterEquals compares action, data, type, class and categories, but not extras.
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /** Destroys the live services, as Android does when the app goes away. */
    static void stop() {
        for (Service s : services.values()) {
            s.onDestroy();
        }
        // Cleared, so the next install or service call builds fresh instances.
        services.clear();
    }
}
