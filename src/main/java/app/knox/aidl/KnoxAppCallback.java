/*
 * Binder plumbing for a one-method callback that hands a result code and an optional Bundle to the
 * receiving side. The stub registers itself under a fixed descriptor. asInterface returns that
 * local object when the binder lives in this process, and otherwise wraps the remote binder in the
 * proxy. Incoming calls arrive through onTransact, which decodes the arguments and calls the
 * subclass's notifyResult.
 */
package app.knox.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface KnoxAppCallback extends IInterface {
    public abstract void notifyResult(int code, Bundle result) throws RemoteException;

    public abstract static class KnoxAppCallbackStub extends Binder implements KnoxAppCallback {
        /**
         * Must match the descriptor written by the calling side, or enforceInterface rejects the
         * transaction.
         */
        private static final String DESCRIPTOR = "com.telravio.agent.samsung.aidl.KnoxAppCallback";
        static final int TRANSACTION_notifyResult = 1;

        public KnoxAppCallbackStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static KnoxAppCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface finds only an object attached in this process under the same
            // descriptor.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && (iin instanceof KnoxAppCallback)) {
                return (KnoxAppCallback) iin;
            }
            return new KnoxAppCallbackProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_notifyResult: {
                    data.enforceInterface(DESCRIPTOR);
                    int resultCode = data.readInt();
                    Bundle result;
                    // A nonzero int flag means a Bundle follows in the data; zero delivers a null
                    // result.
                    if (0 != data.readInt()) {
                        result = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        result = null;
                    }
                    this.notifyResult(resultCode, result);
                    return true;
                }
            }
            // Any other code falls through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class KnoxAppCallbackProxy implements KnoxAppCallback {
            private IBinder binder;

            KnoxAppCallbackProxy(IBinder remote) {
                binder = remote;
            }

            @Override
            public IBinder asBinder() {
                return binder;
            }

            @Override
            public void notifyResult(int code, Bundle result) throws RemoteException {
            }
        }
    }
}
