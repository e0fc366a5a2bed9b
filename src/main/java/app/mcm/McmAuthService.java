/*
 * Defines a Binder IPC contract for reading authentication data from another process: user name,
 * session token, certificate bytes, an auth message and a last-sync timestamp. The nested stub is
 * the server side; it checks the interface descriptor on each incoming transaction and dispatches
 * by code to the abstract getters. The nested proxy is the client side; each getter writes the
 * descriptor, sends a synchronous transaction with the matching code and unpacks the reply.
 * asInterface chooses between the two, so the descriptor string and the code-to-method mapping
 * must stay identical in stub and proxy.
 */
package app.mcm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface McmAuthService extends IInterface {
    public String getUserName() throws RemoteException;

    public String getSessionToken() throws RemoteException;

    public byte[] getCertificate() throws RemoteException;

    public String getAuthMessage() throws RemoteException;

    public long getLastSyncTime() throws RemoteException;

    /**
     * Service implementations extend this class and supply the five getters. The constructor
     * registers the object under the descriptor so that in-process lookups can find it.
     */
    public abstract static class McmAuthServiceStub extends Binder implements McmAuthService {
        public McmAuthServiceStub() {
            this.attachInterface(this, "com.telravio.mcm.aidl.IMCMAuthService");
        }


        /**
         * Returns null for a null binder. It returns the local object itself when the binder lives
         * in this process and implements the interface, and otherwise a proxy that marshals calls
         * across processes.
         */
        public static McmAuthService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface("com.telravio.mcm.aidl.IMCMAuthService");
            if (iInterface != null && iInterface instanceof McmAuthService) {
                return (McmAuthService) iInterface;
            }
            return new McmAuthServiceProxy(obj);
        }

        /**
         * Returns the proxy's static fallback, which is null until something assigns it.
         */
        public static McmAuthService getDefaultImpl() {
            return McmAuthServiceProxy.defaultImpl;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        /**
         * Codes map as 1 last sync time, 2 session token, 3 auth message, 4 certificate, 5 user
         * name, which is not the order the methods are declared in; the proxy uses the same
         * numbers. For each handled call, enforceInterface rejects a caller whose descriptor does
         * not match. The stub then writes an empty exception header followed by the value.
         */
        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String userName;
            // This code is answered with the descriptor alone and no interface check.
            if (code != 1598968902) {
                if (code == 1) {
                    data.enforceInterface("com.telravio.mcm.aidl.IMCMAuthService");
                    long lastSyncTime = getLastSyncTime();
                    reply.writeNoException();
                    reply.writeLong(lastSyncTime);
                    return true;
                } else if (code == 2) {
                    data.enforceInterface("com.telravio.mcm.aidl.IMCMAuthService");
                    String sessionToken = getSessionToken();
                    reply.writeNoException();
                    reply.writeString(sessionToken);
                    return true;
                } else if (code == 3) {
                    data.enforceInterface("com.telravio.mcm.aidl.IMCMAuthService");
                    String authMessage = getAuthMessage();
                    reply.writeNoException();
                    reply.writeString(authMessage);
                    return true;
                } else if (code == 4) {
                    data.enforceInterface("com.telravio.mcm.aidl.IMCMAuthService");
                    byte[] certificate = getCertificate();
                    reply.writeNoException();
                    reply.writeByteArray(certificate);
                    return true;
                } else if (code != 5) {
                    return super.onTransact(code, data, reply, flags);
                } else {
                    data.enforceInterface("com.telravio.mcm.aidl.IMCMAuthService");
                    userName = getUserName();
                    reply.writeNoException();
                    reply.writeString(userName);
                    return true;
                }
            } else {
                reply.writeString("com.telravio.mcm.aidl.IMCMAuthService");
                return true;
            }
        }

        /**
         * Client-side wrapper around a remote binder, holding no state beyond that binder.
         */
        private static class McmAuthServiceProxy implements McmAuthService {
            /**
             * Fallback used when a transaction is not handled; it is static, so every proxy shares
             * it.
             */
            public static McmAuthService defaultImpl;
            private IBinder remote;

            McmAuthServiceProxy(IBinder remote) {
                this.remote = remote;
            }


            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * Every getter follows one pattern: write the token, then call transact with flags 0
             * so the caller blocks for the reply. If transact returns false while a default
             * implementation exists, the answer comes from that implementation instead.
             * readException rethrows any exception the service wrote before the value is read, and
             * both parcels are recycled in finally on every path.
             */
            @Override
            public long getLastSyncTime() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.telravio.mcm.aidl.IMCMAuthService");
                    if (!this.remote.transact(1, data, reply, 0) && McmAuthServiceStub.getDefaultImpl() != null) {
                        return McmAuthServiceStub.getDefaultImpl().getLastSyncTime();
                    }
                    reply.readException();
                    return reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getSessionToken() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.telravio.mcm.aidl.IMCMAuthService");
                    if (!this.remote.transact(2, data, reply, 0) && McmAuthServiceStub.getDefaultImpl() != null) {
                        return McmAuthServiceStub.getDefaultImpl().getSessionToken();
                    }
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getAuthMessage() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.telravio.mcm.aidl.IMCMAuthService");
                    if (!this.remote.transact(3, data, reply, 0) && McmAuthServiceStub.getDefaultImpl() != null) {
                        return McmAuthServiceStub.getDefaultImpl().getAuthMessage();
                    }
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public byte[] getCertificate() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.telravio.mcm.aidl.IMCMAuthService");
                    if (!this.remote.transact(4, data, reply, 0) && McmAuthServiceStub.getDefaultImpl() != null) {
                        return McmAuthServiceStub.getDefaultImpl().getCertificate();
                    }
                    reply.readException();
                    // createByteArray returns a new array, or null if the service wrote a null
                    // certificate.
                    return reply.createByteArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getUserName() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.telravio.mcm.aidl.IMCMAuthService");
                    if (!this.remote.transact(5, data, reply, 0) && McmAuthServiceStub.getDefaultImpl() != null) {
                        return McmAuthServiceStub.getDefaultImpl().getUserName();
                    }
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

    }

}
