package aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callbacks of the Exchange agent into this app (com.telravio.directcontrol.exchange.ExchangeService,
 * which the agent binds after registerClient).
 */
public interface IExchangeService extends IInterface {

    AgentResult requestConfig() throws RemoteException;

    AgentResult cancelRegistration(String reason) throws RemoteException;

    AgentResult doRegister(ExchangeRegistrationResult result) throws RemoteException;

    AgentResult notifyAccountCreated(String params) throws RemoteException;

    abstract class Stub extends Binder implements IExchangeService {
        private static final String DESCRIPTOR = "aidl.IExchangeService";
        static final int TRANSACTION_requestConfig = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_cancelRegistration = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_doRegister = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_notifyAccountCreated = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IExchangeService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IExchangeService) {
                return (IExchangeService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            AgentResult result;
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_requestConfig:
                    data.enforceInterface(DESCRIPTOR);
                    result = requestConfig();
                    break;
                case TRANSACTION_cancelRegistration:
                    data.enforceInterface(DESCRIPTOR);
                    result = cancelRegistration(data.readString());
                    break;
                case TRANSACTION_doRegister:
                    data.enforceInterface(DESCRIPTOR);
                    result = doRegister(data.readInt() != 0 ? ExchangeRegistrationResult.CREATOR.createFromParcel(data) : null);
                    break;
                case TRANSACTION_notifyAccountCreated:
                    data.enforceInterface(DESCRIPTOR);
                    result = notifyAccountCreated(data.readString());
                    break;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            reply.writeNoException();
            if (result != null) {
                reply.writeInt(1);
                result.writeToParcel(reply, 0);
            } else {
                reply.writeInt(0);
            }
            return true;
        }

        private static class Proxy implements IExchangeService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public AgentResult requestConfig() throws RemoteException {
                return call(TRANSACTION_requestConfig, null, null);
            }

            @Override
            public AgentResult cancelRegistration(String reason) throws RemoteException {
                return call(TRANSACTION_cancelRegistration, reason, null);
            }

            @Override
            public AgentResult doRegister(ExchangeRegistrationResult result) throws RemoteException {
                return call(TRANSACTION_doRegister, null, result);
            }

            @Override
            public AgentResult notifyAccountCreated(String params) throws RemoteException {
                return call(TRANSACTION_notifyAccountCreated, params, null);
            }

            private AgentResult call(int code, String text, ExchangeRegistrationResult result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (code == TRANSACTION_doRegister) {
                        data.writeInt(result != null ? 1 : 0);
                        if (result != null) {
                            result.writeToParcel(data, 0);
                        }
                    } else if (code != TRANSACTION_requestConfig) {
                        data.writeString(text);
                    }
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? AgentResult.CREATOR.createFromParcel(reply) : null;
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }
        }
    }
}
