/*
 * Connects to an ECG device over a Bluetooth RFCOMM socket on its own thread, reads the device's
 * info reply, then binds the device's serial to the signed-in user through the server. run creates
 * the socket, retries the connect, asks the device for its info through the parser, and then asks
 * the server for the device and for any user already holding it, updating the current user when
 * none does. Each outcome goes to the Handler given at construction as an integer code, sometimes
 * with a text in obj. The socket and streams stay open only after a successful bind;
 * stopBlueTooth, called later, sends stop commands and then closes them.
 */
package com.selbetor.roundoctor.ecgbtutil;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;

import com.selbetor.model.domain.model.AuthToken;
import com.selbetor.model.domain.model.ECGDevice;
import com.selbetor.model.domain.model.RegisteredUser;
import com.selbetor.model.interfaces.inter_other.SelbeTorECGData;
import com.selbetor.model.interfaces.inter_register.SelbeTorRegisteredUser;
import com.selbetor.model.util.NetWorkService;
import com.selbetor.roundoctor.RounDoctorApplication;
import com.selbetor.roundoctor.utils.CommUtils;
import com.selbetor.roundoctor.utils.ParseExcepiton;
import com.selbetor.roundoctor.utils.PreferUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BTBindThread extends Thread {
	/**
	 * Each outcome of connecting and binding is reported to the handler as one of these codes in
	 * Message.what.
	 */
	private final int BT_CONNECT_FAILED = 997;
	private final int BT_CONNECTED = 996;
	private final int BT_SENDMSG_FAILED = 993;
	private final int DEVICE_GET_NULL = 994;
	private final int DEVICE_IS_BYOTHER_BINDED = 995;
	private final int DEVICE_BIND_FAILED = 998;
	private final int DEVICE_BIND_SUCCESS = 999;
	private final int DEVICE_BIND_ING = 991;
	private final int NETWORK_IS_TIMEOUT = 1004;
	private BluetoothDevice btDevice;
	Handler handler;// 线程间消息通信的Handler
	private BluetoothSocket socket;
	private OutputStream mmOutStream;
	private InputStream mmInStream;
	//Socket 对象通信时的UUID
	private static final UUID MY_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");


	EcgDataParser24 ecgParser24;

	public BTBindThread(BluetoothDevice btDevice, Handler hl,
			EcgDataParser24.EcgDataGetListener ecgDataGetListener) {
		// The parser is initialised before run starts, so getIOStream can parse the info reply;
		// btCThreadstop later calls stopInit on it.
		ecgParser24 = new EcgDataParser24(ecgDataGetListener);
		ecgParser24.EcgDataParserInit();
		this.handler = hl;
		this.btDevice = btDevice;
	}

	/**
	 * Write errors and a missing stream are reported as BT_SENDMSG_FAILED instead of being thrown,
	 * so callers carry on.
	 */
	private void btCThreadwrite(byte[] buffer) {
		if (mmOutStream != null) {
			try {
				mmOutStream.write(buffer);
				mmOutStream.flush();
			} catch (IOException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(BT_SENDMSG_FAILED);
			}
		} else {
			handler.sendEmptyMessage(BT_SENDMSG_FAILED);
		}
	}

	/**
	 * After a failed bind, run has already closed the socket, so the streams are null and the loop
	 * below ends at once.
	 */
	public void stopBlueTooth() {
		
		try {
			btCThreadwrite(EcgDataParser24.PackEcgDeivceStop());
			Thread.sleep(4);
			boolean isRead = true;
			// keep sending the stop command until no more data arrives
			while (isRead) {
				if(mmInStream != null){
						// Reads only what is already buffered; with nothing available the array
						// has length 0, read returns 0, and the loop ends after one more stop
						// command.
						byte[] data = new byte[mmInStream.available()];
						int len = mmInStream.read(data);
						if(len <= 0){
							isRead = false;
						}
						btCThreadwrite(EcgDataParser24.PackEcgDeivceStop());
						Thread.sleep(2);
				} else {
					isRead = false;
				}
				
			}
			btCThreadstop();
		} catch (Exception e) {
			e.printStackTrace();
			// A failed read or wait still closes the socket and streams.
			btCThreadstop();
		}
	}

	/**
	 * Resets the parser before closing the socket; both the normal and the failing stop paths use
	 * this.
	 */
	private void btCThreadstop() {
		ecgParser24.stopInit();
		closeSocket();
	}

	/**
	 * The streams are cleared before the close so that btCThreadwrite and stopBlueTooth see null
	 * and stop using them.
	 */
	private void closeSocket() {
		if(socket != null) {
			mmInStream = null;
			mmOutStream = null;
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		socket = null;
	}

	@Override
	public void run() {
		super.run();
		createSocket();
		// If createSocket left socket null, every connect attempt returns false, so the loop uses
		// all 20 tries and reports a failure.
		boolean isSocketCreated = false;
		int count = 0;
		// retry the connection up to 20 times
		while (!isSocketCreated) {
			isSocketCreated = createSocketConnect();
			if (!isSocketCreated) {
				count++;
			}
			// Setting the flag only leaves the loop; count still equal to 20 is what marks the
			// failure below. For example, a connect on the third try leaves count at 2.
			if (count == 20) {
				isSocketCreated = true;
			}
		}
		if (count == 20) {
			Message msg = handler.obtainMessage(BT_CONNECT_FAILED);
			msg.obj = "设备蓝牙没有连接成功";
			handler.sendMessage(msg);
			return;
		} else if (!getIOStream()) {
			// Without the device's own serial there is nothing to bind.
			closeSocket();
			return;
		}

		String serialno = PreferUtils.getIntance().getTempSerialNo();
		boolean bound = false;
		try {
			handler.sendEmptyMessage(DEVICE_BIND_ING);
			// The same token is used for every server call below.
			AuthToken token = CommUtils.refreshToken();
			RegisteredUser self = RounDoctorApplication.getInstance()
					.getRegisterUser();
			//设备信息
			ECGDevice device = null;
			try {
				device = NetWorkService.createApi(SelbeTorECGData.class,
						PreferUtils.getIntance().getServerUrl()).getECGDevice(
						NetWorkService.bear + token.getAccess_token(), serialno,
						null);
				// An unknown device clears the user's saved serial, keyed by id card number, as
				// most of the failure paths below also do.
				if (device == null) {
					PreferUtils.getIntance().setSerialNo(
							PreferUtils.getIntance().getIdCardNo(), "");
					handler.sendEmptyMessage(DEVICE_GET_NULL);
					return;
				}

			} catch (Exception e) {
				e.printStackTrace();
				PreferUtils.getIntance().setSerialNo(
						PreferUtils.getIntance().getIdCardNo(), "");
				handler.sendEmptyMessage(NETWORK_IS_TIMEOUT);
				return;
			}
			
			//注册用户信息
			RegisteredUser tempuser = null;
			try {
				tempuser = NetWorkService.createApi(
						SelbeTorRegisteredUser.class,
						PreferUtils.getIntance().getServerUrl())
						.getByDeviceSerial(
								NetWorkService.bear + token.getAccess_token(),
								serialno);
				// A device already tied to the same id card number counts as bound without an
				// update; a device tied to another user is refused.
				if (tempuser != null) {
					if (!PreferUtils.getIntance().getIdCardNo()
							.equals(tempuser.getIdCardNo())) {
						PreferUtils.getIntance().setSerialNo(
								PreferUtils.getIntance().getIdCardNo(), "");
						handler.sendEmptyMessage(DEVICE_IS_BYOTHER_BINDED);
						return;
					}
				} else {
					// No user holds the device yet, so it is attached to the current user, and the
					// user returned by the update becomes tempuser.
					self.setDevice(device);
					tempuser = NetWorkService.createApi(
							SelbeTorRegisteredUser.class,
							PreferUtils.getIntance().getServerUrl())
							.updateRegisteredUser(
									NetWorkService.bear
											+ token.getAccess_token(), self,
									true, null);
				}
			} catch (Exception e) {
				e.printStackTrace();
				
				// The server's error text is passed on unchanged, except for an expired token,
				// which is replaced by a login message.
				String errmsg = ParseExcepiton.parsException(e).getValue();
				if (errmsg.equals("oauth_token_error"))
					errmsg = "登录信息过期，请您重新登录";
				PreferUtils.getIntance().setSerialNo(
						PreferUtils.getIntance().getIdCardNo(), "");
				Message msg = handler.obtainMessage(DEVICE_BIND_FAILED);
				msg.obj = errmsg;
				handler.sendMessage(msg);
				return;
			}
			
			// A null update reply counts as a failed bind, but unlike the paths above it leaves
			// the saved serial unchanged.
			if(tempuser == null){
				Message msg = handler.obtainMessage(DEVICE_BIND_FAILED);
				msg.obj = "更新信息失败，请稍候重试";
				handler.sendMessage(msg);
				return;
			}
			// The serial is saved for the user only here, and bound is set so that finally keeps
			// the connection open.
			PreferUtils.getIntance().setSerialNo(
					PreferUtils.getIntance().getIdCardNo(), serialno);
			bound = true;
			handler.sendEmptyMessage(DEVICE_BIND_SUCCESS);
			
		} catch (Exception e) {
			// Errors outside the inner tries, such as those from refreshing the token, are
			// reported as a network timeout.
			e.printStackTrace();
			handler.sendEmptyMessage(NETWORK_IS_TIMEOUT);
		} finally {
			// Only a bound device stays connected, for the screen's stopBlueTooth; a refused one is
			// let go, so that the next connect to it can succeed.
			if (!bound) {
				closeSocket();
			}
		}
	}

	/**
	 * Returns true only when connect succeeds; a null or already connected socket returns false,
	 * and exceptions are swallowed so the caller retries.
	 */
	private boolean createSocketConnect() {
		boolean result = false;
		if (socket != null && !socket.isConnected()) {
			try {
				socket.connect();
				Thread.sleep(50);
				result = true;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * @return true when the device's info reply was read, so that its serial is the temp serial
	 */
	private boolean getIOStream() {

		try {
			mmInStream = socket.getInputStream();
			mmOutStream = socket.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
			Message msg = handler.obtainMessage(BT_CONNECT_FAILED);
			msg.obj = "设备蓝牙没有连接成功";
			handler.sendMessage(msg);
			return false;
		}

		try {
			if (socket != null && mmInStream != null) {
				handler.sendEmptyMessage(BT_CONNECTED);
				// Sends the info command, waits 300 ms, then reads whatever has arrived; a slower
				// reply leaves bb short or empty and the parse fails.
				byte[] buffer = EcgDataParser24.PackEcgDeivceInfoCmd();
				btCThreadwrite(buffer);
				Thread.sleep(300);
				byte[] bb = new byte[mmInStream.available()];
				int length = mmInStream.read(bb);
				System.out.println("设备控制信息数据的长度：" + length);
				if (ecgParser24.EcgParserCMDInfo(bb)) {
					// The device's MAC is saved for this user before the server bind, so it stays
					// saved even if that bind later fails.
					PreferUtils.getIntance().setECGDeviceBTMAC(
							PreferUtils.getIntance().getIdCardNo(),
							btDevice.getAddress());
					return true;
				} else {
					Message msg = handler.obtainMessage(BT_CONNECT_FAILED);
					msg.obj = "没有获取到设备信息，不能与设备通信";
					handler.sendMessage(msg);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Message msg = handler.obtainMessage(BT_CONNECT_FAILED);
			msg.obj = "通过输出流发命令";
			handler.sendMessage(msg);
		}
		return false;
	}

	private void createSocket() {
		try {
			// An IOException leaves socket null, which run's retry loop turns into a connect
			// failure after 20 tries.
			socket = btDevice.createRfcommSocketToServiceRecord(MY_UUID);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
