/*
 * Defines a two-call binder interface for starting and stopping a tunnel across processes, in the
 * form of an Android AIDL stub. A service returns a Stub subclass from onBind. A client passes the
 * IBinder it receives to asInterface, which returns the local object when caller and service share
 * a process and a Proxy otherwise. The Proxy writes the interface token and string arguments into
 * a Parcel in a fixed order. The Stub's onTransact reads them back in that order, calls the real
 * method and writes a no-exception header followed by the result.
 */
package net.lanlanor.newgp.tunnel;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITunnelService extends IInterface {
	public String startTunnel(String server, String localPort,
			String remotePort, String method, String extra)
			throws RemoteException;

	public void stopTunnel() throws RemoteException;

	public static abstract class Stub extends Binder implements ITunnelService {
		/**
		 * Token written by the Proxy and checked by enforceInterface; both sides must use the same
		 * string or the transaction is rejected.
		 */
		private static final String DESCRIPTOR = "net.lanlanor.newgp.tunnel.ITunnelService";
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static ITunnelService asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// queryLocalInterface returns non-null only after attachInterface has run on the same
			// object in this process, so same-process callers skip parceling entirely.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof ITunnelService))) {
				return ((ITunnelService) iin);
			}
			return new Proxy(obj);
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
			case TRANSACTION_startTunnel: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0;
				// The five reads must follow the Proxy's write order: server, localPort,
				// remotePort, method, extra.
				_arg0 = data.readString();
				String _arg1;
				_arg1 = data.readString();
				String _arg2;
				_arg2 = data.readString();
				String _arg3;
				_arg3 = data.readString();
				String _arg4;
				_arg4 = data.readString();
				String _result = this.startTunnel(_arg0, _arg1, _arg2, _arg3,
						_arg4);
				// The no-exception header must come before the result so the Proxy's readException
				// consumes it before readString.
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_stopTunnel: {
				data.enforceInterface(DESCRIPTOR);
				this.stopTunnel();
				reply.writeNoException();
				return true;
			}
			}
			// Unrecognised codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements ITunnelService {
			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public String startTunnel(String server, String localPort,
					String remotePort, String method, String extra)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				String _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(server);
					data.writeString(localPort);
					data.writeString(remotePort);
					data.writeString(method);
					data.writeString(extra);
					this.remote.transact(Stub.TRANSACTION_startTunnel, data,
							reply, 0);
					// readException rethrows an exception the remote side recorded in place of the
					// no-exception header.
					reply.readException();
					_result = reply.readString();
				} finally {
					// Both parcels go back to the Parcel.obtain pool even when transact throws.
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override
			public void stopTunnel() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					this.remote.transact(Stub.TRANSACTION_stopTunnel, data,
							reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}

		/**
		 * The Stub switch and the Proxy calls share these codes, so renumbering them changes the
		 * wire protocol on both sides.
		 */
		static final int TRANSACTION_startTunnel = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_stopTunnel = (IBinder.FIRST_CALL_TRANSACTION + 1);
	}

}
