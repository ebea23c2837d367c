/*
 * Bridges an authorization result or cancel across a Binder, so one side can deliver onResult or
 * onCancel to a callback object living on the other side. AuthCallbackStub is the receiving end:
 * onTransact turns transaction code 1 into onCancel and code 2 into onResult. Proxy is the sending
 * end: it writes the same interface token and Bundle layout and blocks on the remote transact.
 * asInterface picks the stub itself when the callback is in the same process and a Proxy
 * otherwise, so callers use one interface either way.
 */
package app.sdk.auth;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AuthCallback extends IInterface {

    abstract class AuthCallbackStub extends Binder implements AuthCallback {

        public AuthCallbackStub() {
            // Registering this object under the descriptor is what lets queryLocalInterface in
            // asInterface return it directly to callers in the same process.
            this.attachInterface(this, "com.transsion.palmsdk.auth.IAuthCallback");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if(code == INTERFACE_TRANSACTION) {
                // INTERFACE_TRANSACTION is the platform's descriptor query; the answer must be the
                // same string the proxy writes as its token.
                reply.writeString("com.transsion.palmsdk.auth.IAuthCallback");
                return true;
            } else if(code == 1) {
                // enforceInterface throws SecurityException when the sender's token differs from
                // this descriptor, so onCancel runs only for matching callers.
                data.enforceInterface("com.transsion.palmsdk.auth.IAuthCallback");
                this.onCancel();
                reply.writeNoException();
                return true;
            } else if(code == 2) {
                data.enforceInterface("com.transsion.palmsdk.auth.IAuthCallback");
                // The leading int is the presence flag that Proxy.transact writes: 1 followed by
                // the Bundle, or 0 for a null result, so a null sent through the proxy arrives
                // here as null.
                Bundle result = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                this.onResult(result);
                reply.writeNoException();
                return true;
            }
            // Codes other than the descriptor query, 1 and 2 fall through to Binder's default
            // handling.
            return super.onTransact(code, data, reply, flags);
        }

        public static class Proxy implements AuthCallback {
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onCancel() throws RemoteException {
                // Only code 2 writes a payload, so the null Bundle is ignored and the cancel
                // parcel carries just the token.
                transact(1, null);
            }

            @Override
            public void onResult(Bundle result) throws RemoteException {
                transact(2, result);
            }

            public void transact(int code, Bundle result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.transsion.palmsdk.auth.IAuthCallback");
                    // The parcel layout here must match what onTransact reads for code 2, flag
                    // first and then the Bundle, or the stub would misread the data.
                    if(code == 2) {
                        if(result != null) {
                            data.writeInt(1);
                            result.writeToParcel(data, 0);
                        } else {
                            data.writeInt(0);
                        }
                    }
                    // Flags 0 makes this a two-way call: the caller blocks until the stub has run
                    // the callback and written its reply.
                    this.remote.transact(code, data, reply, 0);
                    // Rethrows an exception that the other side recorded in the reply; the stub
                    // writes writeNoException on success, so nothing is thrown then.
                    reply.readException();
                } finally {
                    // Recycling happens in finally, so both parcels return to the pool even when
                    // transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public static AuthCallback asInterface(IBinder binder) {
            if(binder == null) {
                return null;
            }
            IInterface aidl = binder.queryLocalInterface("com.transsion.palmsdk.auth.IAuthCallback");
            // A local object found under the descriptor is used as is; any other binder is wrapped
            // in a Proxy that marshals calls across processes.
            return aidl instanceof AuthCallback ? (AuthCallback) aidl : new AuthCallback.AuthCallbackStub.Proxy(binder);
        }
    }

    void onCancel() throws RemoteException;

    void onResult(Bundle result) throws RemoteException;
}
