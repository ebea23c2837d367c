/*
 * Reads the device's advertising identifier and limit-ad-tracking flag by binding to the Google
 * Play services advertising-id service and sending it two raw binder transactions.
 * AdServiceConnection hands the IBinder from the connection callback to the waiting caller through
 * a one-slot queue. fetchAdInfo blocks in takeBinder, runs both transactions, and unbinds in a
 * finally block. It returns the pair as an immutable AdInfo.
 */
package app.sdk.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Internal helper for fetching GAID.
 */
public class GoogleAdIdHelper {

    public static AdInfo fetchAdInfo(Context context) throws Exception {
        // The binder arrives through onServiceConnected on the main thread, so waiting here on
        // that thread would only end in the timeout.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }

        // Throws NameNotFoundException when the Play Store package is absent, before any bind is
        // attempted.
        context.getPackageManager().getPackageInfo("com.android.vending", 0);

        AdServiceConnection connection = new AdServiceConnection();
        Intent serviceIntent = new Intent("com.google.android.gms.ads.identifier.service.START");
        serviceIntent.setPackage("com.google.android.gms");

        // When binding fails there is nothing to unbind, so the throw sits before the try.
        boolean bound = context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
        if (!bound) {
            throw new IOException("Google Play connection failed");
        }

        try {
            IBinder binder = connection.takeBinder();
            if (binder == null) {
                throw new IOException("Google Play connection failed");
            }

            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            String adId;
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                // Code 1 replies with one string, the id; readException rethrows any remote
                // failure before it is read.
                binder.transact(1, data, reply, 0);
                reply.readException();
                adId = reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }

            // Fresh parcels are needed because the first pair was recycled; any non-zero reply int
            // marks tracking as limited.
            data = Parcel.obtain();
            reply = Parcel.obtain();
            boolean limitAdTracking;
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                data.writeInt(1);
                binder.transact(2, data, reply, 0);
                reply.readException();
                limitAdTracking = reply.readInt() != 0;
            } finally {
                reply.recycle();
                data.recycle();
            }

            return new AdInfo(adId, limitAdTracking);
        } finally {
            context.unbindService(connection);
        }
    }

    public static final class AdServiceConnection implements ServiceConnection {

        public final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>(1);
        public boolean called = false;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                binderQueue.put(service);
            } catch (InterruptedException ignored) {
                // No-op, we rely on timeout on the consumer side
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        public IBinder takeBinder() throws InterruptedException {
            // Single use: a second call throws. Returns null if no binder arrives within 10
            // seconds, which fetchAdInfo turns into an IOException.
            if (called) {
                throw new IllegalStateException();
            }
            called = true;
            return binderQueue.poll(10, TimeUnit.SECONDS);
        }
    }

    public static final class AdInfo {

        public final String advertisingId;
        public final boolean limitAdTracking;

        public AdInfo(String advertisingId, boolean limitAdTracking) {
            this.advertisingId = advertisingId;
            this.limitAdTracking = limitAdTracking;
        }
    }
}
