package android.os;

/**
 * Stand-in for a Samsung device's TV-out system service interface (AIDL android.os.ITvoutService),
 * which exists only in that firmware. On any other device ServiceManager has no "tvoutservice", so
 * callers get null from asInterface and skip the TV-out path. Only the members that the app and
 * com.android.server.TvoutService call are declared.
 */
public interface ITvoutService extends IInterface {

    boolean TvoutSetEVFStatus(boolean active) throws RemoteException;

    int TvoutRegisterEVF(boolean on) throws RemoteException;

    abstract class Stub extends Binder implements ITvoutService {
        private static final String DESCRIPTOR = "android.os.ITvoutService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a binder from another process, unlike AIDL's generated asInterface,
         * which wraps such a binder in a Proxy.
         */
        public static ITvoutService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            return (ITvoutService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
