/*
 * Defines a Binder interface through which one Android process asks another for device identity
 * values (parameters, Ethernet and WLAN MAC addresses, serial number, hardware model, chip id) and
 * reads or writes application parameters. On the service side, Stub turns each incoming Parcel
 * into a call on the abstract methods by transaction code and writes the result back. On the
 * client side, Proxy packs the arguments, sends the transaction, rethrows any remote exception and
 * then unpacks the result. asInterface chooses between the local object and a Proxy. A
 * process-wide fallback set once through setDefaultImpl answers proxy calls whose transaction the
 * remote side did not handle.
 */
package com.nornelor.device;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDeviceRemoteService extends IInterface {

	int VERSION = 5;

	/**
	 * Every method returns null, false or -1, and asBinder returns null; an instance can be passed
	 * to setDefaultImpl so that unhandled proxy calls yield these empty results.
	 */
	class Default implements IDeviceRemoteService {
		@Override
		public String getDeviceParameter(String param, String query) throws RemoteException {
			return null;
		}

		@Override
		public String getApplicationParameter(String param, String query) throws RemoteException {
			return null;
		}

		@Override
		public boolean setApplicationParameter(String param, String value) throws RemoteException {
			return false;
		}

		@Override
		public byte[] getEthernetMacAddress() throws RemoteException {
			return null;
		}

		@Override
		public String getDeviceSerialNumber() throws RemoteException {
			return null;
		}

		@Override
		public String getDeviceHardwareModel() throws RemoteException {
			return null;
		}

		@Override
		public byte[] getWlanMacAddress() throws RemoteException {
			return null;
		}

		@Override
		public String getSocChipId() throws RemoteException {
			return null;
		}

		@Override
		public int getInterfaceVersion() {
			return -1;
		}

		@Override
		public IBinder asBinder() {
			return null;
		}
	}

	/**
	 * Service-side base class: a subclass implements the interface methods, and this class routes
	 * each incoming transaction code to them.
	 */
	abstract class Stub extends Binder implements IDeviceRemoteService {
		/**
		 * Token written first in every request and checked by enforceInterface on arrival, so
		 * client and service must use the same string.
		 */
		private static final String DESCRIPTOR = "com.nornelor.device.IDeviceRemoteService";
		/**
		 * These offsets are the wire contract between Proxy and onTransact; for example
		 * getSocChipId travels as FIRST_CALL_TRANSACTION + 7, and renumbering breaks peers built
		 * with the old numbers.
		 */
		static final int TRANSACTION_getDeviceParameter = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_getApplicationParameter = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_setApplicationParameter = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_getEthernetMacAddress = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_getDeviceSerialNumber = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_getDeviceHardwareModel = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_getWlanMacAddress = (IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_getSocChipId = (IBinder.FIRST_CALL_TRANSACTION + 7);

		/**
		 * Fixed at LAST_CALL_TRANSACTION, so this code stays the same however many methods are
		 * numbered up from FIRST_CALL_TRANSACTION.
		 */
		static final int TRANSACTION_getInterfaceVersion = IBinder.LAST_CALL_TRANSACTION;

		public Stub() {
			// Registers this object under DESCRIPTOR so that queryLocalInterface in the same
			// process finds it and asInterface can skip the Proxy.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IDeviceRemoteService interface,
		 * generating a proxy if needed.
		 */
		public static IDeviceRemoteService asInterface(IBinder obj) {
			// A null binder gives a null interface rather than a Proxy around nothing.
			if (obj == null) {
				return null;
			}
			// A match means the service lives in this process, so calls go straight to it without
			// any parceling.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IDeviceRemoteService) {
				return (IDeviceRemoteService) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Each case checks the token, reads arguments in exactly the order Proxy wrote them,
			// calls the implementation, writes the no-exception marker, then writes the result;
			// changing the order on one side alone corrupts the reply.
			switch (code) {
			// Answers the platform's descriptor query without a token check.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_getInterfaceVersion:
				data.enforceInterface(DESCRIPTOR);
				reply.writeNoException();
				reply.writeInt(getInterfaceVersion());
				return true;
			case TRANSACTION_getDeviceParameter: {
				data.enforceInterface(DESCRIPTOR);
				String param = data.readString();
				String query = data.readString();
				String ret = getDeviceParameter(param, query);
				reply.writeNoException();
				reply.writeString(ret);
				return true;
			}
			case TRANSACTION_getApplicationParameter: {
				data.enforceInterface(DESCRIPTOR);
				String param = data.readString();
				String query = data.readString();
				String ret = getApplicationParameter(param, query);
				reply.writeNoException();
				reply.writeString(ret);
				return true;
			}
			case TRANSACTION_setApplicationParameter: {
				data.enforceInterface(DESCRIPTOR);
				String param = data.readString();
				String value = data.readString();
				boolean ret = setApplicationParameter(param, value);
				reply.writeNoException();
				// A boolean goes over the wire as an int; the Proxy reads any nonzero value as
				// true.
				reply.writeInt(ret ? 1 : 0);
				return true;
			}
			case TRANSACTION_getEthernetMacAddress: {
				data.enforceInterface(DESCRIPTOR);
				byte[] macAddress = getEthernetMacAddress();
				reply.writeNoException();
				// A null array is written as length -1, which createByteArray on the client turns
				// back into null.
				reply.writeByteArray(macAddress);
				return true;
			}
			case TRANSACTION_getDeviceSerialNumber: {
				data.enforceInterface(DESCRIPTOR);
				String serialNumber = getDeviceSerialNumber();
				reply.writeNoException();
				reply.writeString(serialNumber);
				return true;
			}
			case TRANSACTION_getDeviceHardwareModel: {
				data.enforceInterface(DESCRIPTOR);
				String hardwareModel = getDeviceHardwareModel();
				reply.writeNoException();
				reply.writeString(hardwareModel);
				return true;
			}
			case TRANSACTION_getWlanMacAddress: {
				data.enforceInterface(DESCRIPTOR);
				byte[] macAddress = getWlanMacAddress();
				reply.writeNoException();
				reply.writeByteArray(macAddress);
				return true;
			}
			case TRANSACTION_getSocChipId: {
				data.enforceInterface(DESCRIPTOR);
				String chipId = getSocChipId();
				reply.writeNoException();
				reply.writeString(chipId);
				return true;
			}
			}
			// Codes not matched above go to Binder.onTransact, which handles platform codes and
			// otherwise returns false; the Proxy then sees a false status.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IDeviceRemoteService {
			/**
			 * Binder of the remote service; every call in this class transacts through it.
			 */
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			/**
			 * Static, so one fallback is shared by every Proxy in the process.
			 */
			public static IDeviceRemoteService sDefaultImpl;

			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public String getDeviceParameter(String param, String query) throws RemoteException {
				// Both parcels are released in the finally block even when transact or
				// readException throws.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String ret;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(param);
					_data.writeString(query);
					// Flags 0 makes this a blocking call that waits for the reply.
					boolean _status = mRemote.transact(IDeviceRemoteService.Stub.TRANSACTION_getDeviceParameter,
							_data, _reply, 0);
					// A false status means the remote side did not handle the code; the call then
					// goes to the fallback when one is set, and otherwise the empty reply is read
					// as usual.
					if (!_status && IDeviceRemoteService.Stub.getDefaultImpl() != null) {
						return IDeviceRemoteService.Stub.getDefaultImpl().getDeviceParameter(param, query);
					}
					// Rethrows an exception that the service wrote into the reply, and must run
					// before the result is read.
					_reply.readException();
					ret = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return ret;
			}

			@Override
			public String getApplicationParameter(String param, String query) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String ret;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(param);
					_data.writeString(query);
					boolean _status = mRemote.transact(IDeviceRemoteService.Stub.TRANSACTION_getApplicationParameter,
							_data, _reply, 0);
					if (!_status && IDeviceRemoteService.Stub.getDefaultImpl() != null) {
						return IDeviceRemoteService.Stub.getDefaultImpl().getApplicationParameter(param, query);
					}
					_reply.readException();
					ret = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return ret;
			}

			@Override
			public boolean setApplicationParameter(String param, String value) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean ret;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(param);
					_data.writeString(value);
					boolean _status = mRemote.transact(IDeviceRemoteService.Stub.TRANSACTION_setApplicationParameter,
							_data, _reply, 0);
					if (!_status && IDeviceRemoteService.Stub.getDefaultImpl() != null) {
						return IDeviceRemoteService.Stub.getDefaultImpl().setApplicationParameter(param, value);
					}
					_reply.readException();
					// Turns the 1 or 0 written by onTransact back into a boolean.
					ret = 0 != _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return ret;
			}

			@Override
			public byte[] getEthernetMacAddress() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				byte[] ret;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					boolean _status = mRemote.transact(IDeviceRemoteService.Stub.TRANSACTION_getEthernetMacAddress,
							_data, _reply, 0);
					if (!_status && IDeviceRemoteService.Stub.getDefaultImpl() != null) {
						return IDeviceRemoteService.Stub.getDefaultImpl().getEthernetMacAddress();
					}
					_reply.readException();
					// Gives null when the service returned a null array.
					ret = _reply.createByteArray();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return ret;
			}

			@Override
			public String getDeviceSerialNumber() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String ret;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					boolean _status = mRemote.transact(IDeviceRemoteService.Stub.TRANSACTION_getDeviceSerialNumber,
							_data, _reply, 0);
					if (!_status && IDeviceRemoteService.Stub.getDefaultImpl() != null) {
						return IDeviceRemoteService.Stub.getDefaultImpl().getDeviceSerialNumber();
					}
					_reply.readException();
					ret = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return ret;
			}

			@Override
			public String getDeviceHardwareModel() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String ret;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					boolean _status = mRemote.transact(IDeviceRemoteService.Stub.TRANSACTION_getDeviceHardwareModel,
							_data, _reply, 0);
					if (!_status && IDeviceRemoteService.Stub.getDefaultImpl() != null) {
						return IDeviceRemoteService.Stub.getDefaultImpl().getDeviceHardwareModel();
					}
					_reply.readException();
					ret = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return ret;
			}

			@Override
			public byte[] getWlanMacAddress() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				byte[] ret;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					boolean _status = mRemote.transact(IDeviceRemoteService.Stub.TRANSACTION_getWlanMacAddress, _data,
							_reply, 0);
					if (!_status && IDeviceRemoteService.Stub.getDefaultImpl() != null) {
						return IDeviceRemoteService.Stub.getDefaultImpl().getWlanMacAddress();
					}
					_reply.readException();
					ret = _reply.createByteArray();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return ret;
			}

			@Override
			public String getSocChipId() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String ret;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					boolean _status = mRemote.transact(IDeviceRemoteService.Stub.TRANSACTION_getSocChipId, _data,
							_reply, 0);
					if (!_status && IDeviceRemoteService.Stub.getDefaultImpl() != null) {
						return IDeviceRemoteService.Stub.getDefaultImpl().getSocChipId();
					}
					_reply.readException();
					ret = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return ret;
			}

			/**
			 * -1 means the version has not been fetched yet.
			 */
			private int mCachedVersion = -1;

			@Override
			public int getInterfaceVersion() throws RemoteException {
				// The version is fetched over Binder once and then served from the cache; unlike
				// the other methods, this one ignores the transact status and never consults the
				// fallback. If the service itself reports -1, as Default does, the value is never
				// cached and every call transacts again.
				if (mCachedVersion == -1) {
					Parcel data = Parcel.obtain();
					Parcel reply = Parcel.obtain();
					try {
						data.writeInterfaceToken(DESCRIPTOR);
						mRemote.transact(Stub.TRANSACTION_getInterfaceVersion, data, reply, 0);
						reply.readException();
						mCachedVersion = reply.readInt();
					} finally {
						reply.recycle();
						data.recycle();
					}
				}
				return mCachedVersion;
			}
		}

		/**
		 * Only the first non-null implementation is kept: it returns true when it stores impl, and
		 * false for null or when a fallback is already set.
		 */
		public static boolean setDefaultImpl(IDeviceRemoteService impl) {

			if (Proxy.sDefaultImpl == null && impl != null) {
				Proxy.sDefaultImpl = impl;
				return true;
			}
			return false;
		}

		/**
		 * Returns null until setDefaultImpl has stored an implementation.
		 */
		public static IDeviceRemoteService getDefaultImpl() {
			return Proxy.sDefaultImpl;
		}
	}

	/**
	 * Through a Proxy each of these calls blocks on a Binder transaction and can throw
	 * RemoteException; through the local object it is a plain method call.
	 */
	String getDeviceParameter(String param, String query) throws RemoteException;

	String getApplicationParameter(String param, String query) throws RemoteException;

	/**
	 * Returns true or false as chosen by the service implementation, carried over the wire as 1 or
	 * 0.
	 */
	boolean setApplicationParameter(String param, String value) throws RemoteException;

	byte[] getEthernetMacAddress() throws RemoteException;

	String getDeviceSerialNumber() throws RemoteException;

	String getDeviceHardwareModel() throws RemoteException;

	byte[] getWlanMacAddress() throws RemoteException;

	String getSocChipId() throws RemoteException;

	/**
	 * Through a Proxy this is fetched over Binder once and then cached, as described above.
	 */
	int getInterfaceVersion() throws RemoteException;
}
