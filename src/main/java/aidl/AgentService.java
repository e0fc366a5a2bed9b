package aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Service interface of the third-party Exchange agent (its MDMAgentService): registration of this
 * app as its managing client and the XML commands (see exchange.ExchangeConfigXml).
 */
public interface AgentService extends IInterface {

    AgentResult registerClient(ExchangeRegistrationResult request) throws RemoteException;

    AgentResult doCommand(String command) throws RemoteException;

    abstract class Stub extends Binder implements AgentService {
        private static final String DESCRIPTOR = "aidl.AgentService";
        static final int TRANSACTION_registerClient = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_doCommand = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static AgentService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof AgentService) {
                return (AgentService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code != TRANSACTION_registerClient && code != TRANSACTION_doCommand) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            AgentResult result = code == TRANSACTION_registerClient
                    ? registerClient(data.readInt() != 0 ? ExchangeRegistrationResult.CREATOR.createFromParcel(data) : null)
                    : doCommand(data.readString());
            reply.writeNoException();
            if (result != null) {
                reply.writeInt(1);
                result.writeToParcel(reply, 0);
            } else {
                reply.writeInt(0);
            }
            return true;
        }

        private static class Proxy implements AgentService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public AgentResult registerClient(ExchangeRegistrationResult request) throws RemoteException {
                Parcel data = Parcel.obtain();
                if (request != null) {
                    data.writeInt(1);
                    request.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                return call(TRANSACTION_registerClient, data);
            }

            @Override
            public AgentResult doCommand(String command) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeString(command);
                return call(TRANSACTION_doCommand, data);
            }

            /** Sends the arguments already written after the interface token is put first. */
            private AgentResult call(int code, Parcel args) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.appendFrom(args, 0, args.dataSize());
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? AgentResult.CREATOR.createFromParcel(reply) : null;
                } finally {
                    args.recycle();
                    data.recycle();
                    reply.recycle();
                }
            }
        }
    }
}
