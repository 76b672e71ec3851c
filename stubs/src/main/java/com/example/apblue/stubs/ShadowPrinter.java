/*
 * Stand-in for a QUATTRO Bluetooth printer, a device that is not rebuilt here: a Robolectric shadow
 * of BluetoothDevice. Each socket opened to it is a connection of its own. On it the printer answers
 * each status request, ESC 's' '0', with its status byte and keeps every other byte as printed text.
 */
package com.example.apblue.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowPrinter extends ShadowBluetoothDevice {

	private static final byte[] STATUS_REQUEST = {27, 's', '0'};

	private int status = '0';
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	/** Pairs a printer with this name and status byte on the default adapter, which it enables. */
	public static ShadowPrinter pair(String name, int status) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
		shadowAdapter.setEnabled(true);
		Set<BluetoothDevice> bonded = new LinkedHashSet<BluetoothDevice>(adapter.getBondedDevices());
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(
				String.format("00:11:22:33:44:%02X", bonded.size()));
		ShadowPrinter printer = Shadow.extract(device);
		printer.setName(name);
		printer.status = status;
		bonded.add(device);
		shadowAdapter.setBondedDevices(bonded);
		return printer;
	}

	/** Everything that this printer has printed so far. */
	public String printed() {
		synchronized (printed) {
			return new String(printed.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		ShadowBluetoothSocket shadowSocket = Shadow.extract(socket);
		shadowSocket.setOutputStream(new Connection(shadowSocket.getInputStreamFeeder()));
		return socket;
	}

	/** What the app writes to the socket: status requests are answered, the rest is printed. */
	private class Connection extends PipedOutputStream {
		private final PipedOutputStream answers;
		private int matched;

		Connection(PipedOutputStream answers) {
			this.answers = answers;
		}

		@Override
		public synchronized void write(int b) throws IOException {
			if ((byte) b == STATUS_REQUEST[matched]) {
				if (++matched == STATUS_REQUEST.length) {
					matched = 0;
					answers.write(status);
					answers.flush();
				}
				return;
			}
			synchronized (printed) {
				printed.write(STATUS_REQUEST, 0, matched);
				matched = 0;
				if ((byte) b == STATUS_REQUEST[0]) {
					matched = 1;
				} else {
					printed.write(b);
				}
			}
		}

		@Override
		public synchronized void write(byte[] b, int off, int len) throws IOException {
			for (int i = off; i < off + len; i++) {
				write(b[i]);
			}
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}
	}
}
