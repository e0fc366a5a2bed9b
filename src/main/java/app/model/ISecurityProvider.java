/*
 * Binder interface for a security provider, with a server-side Stub that dispatches incoming
 * transactions to the implementation. Each case checks the interface token, reads the arguments in
 * the order the caller wrote them, calls the method and writes the no-exception header. Object
 * results follow as a 1/0 presence flag and, when present, the object's own parcel fields. Callers
 * must use the same transaction codes and argument order.
 */
package app.model;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of the enterprise security provider.
 */
public interface ISecurityProvider extends IInterface {

    SimpleTextRecord fetchRecord(String reference, boolean notifyUser)
            throws RemoteException;

    BinaryPayload getBinaryPayload(String category, String user) throws RemoteException;

    ProfileRecord fetchProfile(String reference, boolean history) throws RemoteException;

    ParcelablePolicy getBatch(String[] tags) throws RemoteException;

    TokenRecord getTokenRecord() throws RemoteException;

    BaseParcelable registerPayload(String category, String reference,
            byte[] data, int validity) throws RemoteException;

    void reset() throws RemoteException;

    void refresh() throws RemoteException;

    BaseParcelable lookupRecord(String category, String reference)
            throws RemoteException;

    abstract class Stub extends android.os.Binder implements ISecurityProvider {

        private static final String DESCRIPTOR = "com.telravio.android.sso.aidl.IEnterpriseSecurityProvider";

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in the same process
            // returns it directly instead of a proxy.
            this.attachInterface(this, DESCRIPTOR);
        }
        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data,
                android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Answers the descriptor query without enforceInterface, since callers send no
                // token for it.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getBatch:
                {
                    // enforceInterface throws SecurityException when the caller's token differs
                    // from DESCRIPTOR, so the implementation is never reached.
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String[] _arg0;
                    _arg0 = data.createStringArray();
                    ParcelablePolicy _result = this.getBatch(_arg0);
                    reply.writeNoException();
                    // The flag tells the reader whether a parcel follows; 0 means null and nothing
                    // else is written.
                    if ((_result != null)) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE marks the object as a return value.
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getBinaryPayload:
                {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    BinaryPayload _result = this.getBinaryPayload(_arg0, _arg1);
                    reply.writeNoException();
                    if ((_result != null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_fetchProfile:
                {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    boolean _arg1;
                    // Booleans travel as ints; any nonzero value is true.
                    _arg1 = (0 != data.readInt());
                    ProfileRecord _result = this.fetchProfile(_arg0, _arg1);
                    reply.writeNoException();
                    if ((_result != null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_fetchRecord:
                {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    boolean _arg1;
                    _arg1 = (0 != data.readInt());
                    SimpleTextRecord _result = this.fetchRecord(_arg0, _arg1);
                    reply.writeNoException();
                    if ((_result != null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_registerPayload:
                {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    byte[] _arg2;
                    // createByteArray returns null when the caller wrote a null array.
                    _arg2 = data.createByteArray();
                    int _arg3;
                    _arg3 = data.readInt();
                    BaseParcelable _result = this.registerPayload(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    if ((_result != null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getTokenRecord:
                {
                    data.enforceInterface(DESCRIPTOR);
                    TokenRecord _result = this.getTokenRecord();
                    reply.writeNoException();
                    if ((_result != null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_reset:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // Void methods answer with only the no-exception header.
                    this.reset();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_refresh:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.refresh();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_lookupRecord:
                {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    BaseParcelable _result = this.lookupRecord(_arg0, _arg1);
                    reply.writeNoException();
                    if ((_result != null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
            }
            // Unknown codes go to Binder.onTransact, which returns false for them.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION (getTokenRecord 0 up to lookupRecord 8)
         * and do not follow declaration order; a client sending another numbering would hit the
         * wrong method.
         */
        static final int TRANSACTION_getBatch= IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getBinaryPayload= IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_fetchProfile= IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_fetchRecord= IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_registerPayload= IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getTokenRecord= IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_reset= IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_refresh= IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_lookupRecord= IBinder.FIRST_CALL_TRANSACTION + 8;
    }
}
