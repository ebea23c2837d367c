/*
 * Stand-in for androidx.localbroadcastmanager (an aar that Maven can't put on a classpath, and not served
 * as a jar). It does the real work: broadcasts within the process, delivered on the main thread to each
 * registered receiver whose filter matches.
 */
package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocalBroadcastManager {

    public static LocalBroadcastManager instance;

    public final Context appContext;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final List<Registration> registrations = new CopyOnWriteArrayList<>();

    public static class Registration {
        public final BroadcastReceiver receiver;
        public final IntentFilter filter;

        public Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    /**
     * The library's constructor is private, but this stub's is public. Managers built here share
     * no registrations with the one returned by getInstance.
     */
    public LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (instance == null) {
            instance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        registrations.add(new Registration(receiver, filter));
    }

    public boolean sendBroadcast(final Intent intent) {
        boolean delivered = false;
        for (Registration registration : registrations) {
            int match = registration.filter.match(intent.getAction(), intent.resolveTypeIfNeeded(appContext.getContentResolver()),
                    intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager");
            if (match >= 0) {
                final BroadcastReceiver receiver = registration.receiver;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        receiver.onReceive(appContext, intent);
                    }
                });
                delivered = true;
            }
        }
        return delivered;
    }
}
