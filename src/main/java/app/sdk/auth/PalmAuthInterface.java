/*
 * Binder interface for the remote authorization service, with two calls: authorize as transaction
 * 1 and authorizeSilently as transaction 2. Stub decodes incoming transactions and dispatches them
 * to the implementation. Proxy encodes calls for a remote binder, and asInterface picks between
 * the two. Both sides must agree on the descriptor string, the transaction codes and the argument
 * order. That order is an int presence flag, then the Bundle when the flag is nonzero, then the
 * callback's binder. Results return through the AuthCallback binder, not the reply parcel.
 */
package app.sdk.auth;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PalmAuthInterface extends IInterface {

    abstract class Stub extends Binder implements PalmAuthInterface {

        public Stub() {
            // Registering the descriptor lets queryLocalInterface return this object for
            // same-process callers, so asInterface skips the proxy.
            this.attachInterface(this, "com.transsion.palmsdk.auth.IPalmAuthService");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION answers the framework's descriptor query with the same string
            // used everywhere else.
            if(code == INTERFACE_TRANSACTION) {
                reply.writeString("com.transsion.palmsdk.auth.IPalmAuthService");
                return true;
            } else if(code == 1) {
                // enforceInterface throws before anything is read if the parcel's token does not
                // match this descriptor.
                data.enforceInterface("com.transsion.palmsdk.auth.IPalmAuthService");
                Bundle params;
                // The int flag mirrors what Proxy writes: 0 means the caller passed a null Bundle.
                if(data.readInt() != 0) {
                    params = Bundle.CREATOR.createFromParcel(data);
                } else {
                    params = null;
                }
                AuthCallback callback = AuthCallback.AuthCallbackStub.asInterface(data.readStrongBinder());
                this.authorize(params, callback);
                // Written only after authorize returns, so the caller's readException sees success
                // only once the implementation has accepted the call.
                reply.writeNoException();
                return true;
            } else if(code == 2) {
                data.enforceInterface("com.transsion.palmsdk.auth.IPalmAuthService");
                Bundle params;
                if(0 != data.readInt()) {
                    params = Bundle.CREATOR.createFromParcel(data);
                } else {
                    params = null;
                }
                AuthCallback callback = AuthCallback.AuthCallbackStub.asInterface(data.readStrongBinder());
                this.authorizeSilently(params, callback);
                reply.writeNoException();
                return true;
            } 
            // Codes other than 1, 2 and the interface query fall through to Binder's default
            // handling.
            return super.onTransact(code, data, reply, flags);
        }

        public static class Proxy implements PalmAuthInterface {
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void authorize(Bundle params, AuthCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.transsion.palmsdk.auth.IPalmAuthService");
                    if(params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The callback is sent as a binder so the service can call back into this
                    // process; the cast requires any non-null callback to be an AuthCallbackStub.
                    data.writeStrongBinder(callback != null ? (AuthCallback.AuthCallbackStub) callback : null);
                    this.remote.transact(1, data, reply, 0);
                    // readException rethrows, on this side, any exception the remote side wrote
                    // into the reply.
                    reply.readException();
                } finally {
                    // Both parcels are recycled in finally, even when transact or readException
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void authorizeSilently(Bundle params, AuthCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.transsion.palmsdk.auth.IPalmAuthService");
                    // Unlike authorize, the presence flag is always 1 here, so params must be
                    // non-null.
                    data.writeInt(1);
                    params.writeToParcel(data, 0);
                    data.writeStrongBinder(callback != null ? (AuthCallback.AuthCallbackStub) callback : null);
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public static PalmAuthInterface asInterface(IBinder binder) {
            if(binder == null) {
                return null;
            } else {
                // A binder living in this process yields the local Stub; otherwise a Proxy wraps
                // the remote binder.
                IInterface aidl = binder.queryLocalInterface("com.transsion.palmsdk.auth.IPalmAuthService");
                return aidl instanceof PalmAuthInterface ? (PalmAuthInterface) aidl : new PalmAuthInterface.Stub.Proxy(binder);

            }
        }
    }

    void authorize(Bundle params, AuthCallback callback) throws RemoteException;

    void authorizeSilently(Bundle params, AuthCallback callback) throws RemoteException;
}
