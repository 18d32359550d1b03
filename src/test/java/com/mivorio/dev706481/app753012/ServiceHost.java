package com.mivorio.dev706481.app753012;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Does for the tests and the start what the system does on a device: it creates the services the
 * app starts or binds, hands each started service its intent and each bind the service's binder,
 * and runs the main looper meanwhile.
 */
final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    ServiceHost() {
        AudioService player = (AudioService) service(AudioService.class);
        for (String action : new String[] {"com.mivorio.dev706481.app753012.audio.action.START", player.getPlayAction()}) {
            bindable(new Intent(action, null, app, AudioService.class), player);
        }
        bindable(new Intent(app, AudioCacheService.class), service(AudioCacheService.class));
    }

    /** The running instance of a service class, created on first use. */
    Service service(Class<? extends Service> type) {
        return services.computeIfAbsent(type, t -> Robolectric.buildService(type).create()).get();
    }

    private void bindable(Intent intent, Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    /**
     * Runs the app for about the given time: the main looper, whose clock moves on with the real
     * one, and every service it starts.
     */
    void run(long millis) throws Exception {
        runUntil(() -> false, millis);
    }

    /** Runs the app as run does until done answers true, for at most the given time. */
    void runUntil(BooleanSupplier done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
                service(type);
                services.get(type).withIntent(started).startCommand(0, ++startId);
                shadowOf(Looper.getMainLooper()).idle();
            }
            Thread.sleep(10);
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
    }
}
