package com.example.apblue.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.example.apblue.stubs.ShadowPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** Serves 002_library and 003_library alike: both offer the same calls with the same results. */
@RunWith(RobolectricTestRunner.class)
public class BlueActivityTest {

	private final BlueActivity blue = new BlueActivity();

	@Test
	public void findBTConnectsToTheFirstPrinterWhoseNameStartsWithTheGivenOne() {
		// Pairing order is bonded order. "QU" is too short to start with "QUATTRO", so "QUATTRO
		// 01" is the first match. No paired name starts with "QUATTRO 02", and that gives 4.
		ShadowPrinter.pair("QU", '0');
		ShadowPrinter.pair("OTHER 01", '0');
		ShadowPrinter.pair("QUATTRO 01", '0');
		assertEquals(0, blue.findBT("QUATTRO"));
		assertEquals(0, blue.findBT("QUATTRO 01"));
		assertEquals(4, blue.findBT("QUATTRO 02"));
	}

	@Test
	public void findBTSaysWhatIsMissing() {
		// An enabled adapter with nothing paired gives 3. Once Bluetooth is reported unsupported,
		// the code is 1 and all ten slots stay null.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		assertEquals(3, blue.findBT("QUATTRO"));
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		assertEquals(1, blue.findBT("QUATTRO"));
		assertArrayEquals(new String[10], blue.findQuattroPaired());
	}

	@Test
	public void findQuattroPairedFillsTheSlotsWithTheQuattroNames() {
		ShadowPrinter.pair("QUATTRO 01", '0');
		ShadowPrinter.pair("OTHER 01", '0');
		// "QUA" and "OTHER 01" are skipped, so the two matches take slots 0 and 1 in pairing order
		// and the rest stay null.
		ShadowPrinter.pair("QUA", '0');
		ShadowPrinter.pair("QUATTROE 02", '0');
		String[] expected = new String[10];
		expected[0] = "QUATTRO 01";
		expected[1] = "QUATTROE 02";
		assertArrayEquals(expected, blue.findQuattroPaired());
	}

	@Test
	public void leStatusReturnsThePrintersStatusByte() {
		ShadowPrinter.pair("QUATTRO 01", 51);
		assertEquals(0, blue.findBT("QUATTRO 01"));
		assertEquals(51, blue.leStatus());
		blue.closeBT();
	}

	@Test
	public void leStatusGivesZeroWhenThePrinterDoesntAnswerIn10Seconds() throws InterruptedException {
		ShadowPrinter.pair("QUATTRO 01", 0);
		assertEquals(0, blue.findBT("QUATTRO 01"));
		// The value starts at -2, so a call still blocked when join gives up after 15 s fails the
		// assert. The daemon flag keeps that thread from holding the JVM open.
		final int[] status = {-2};
		Thread caller = new Thread(new Runnable() {
			public void run() {
				status[0] = blue.leStatus();
			}
		});
		caller.setDaemon(true);
		caller.start();
		caller.join(15000);
		assertEquals(0, status[0]);
	}

	@Test
	public void writeImpressoraPrintsItsTextBeforeItReturns() {
		ShadowPrinter printer = ShadowPrinter.pair("QUATTRO 01", '0');
		assertEquals(0, blue.findBT("QUATTRO"));
		assertTrue(blue.writeImpressora("linha 1\n"));
		assertTrue(blue.writeImpressora("linha 2\n"));
		blue.closeBT();
		assertEquals("linha 1\nlinha 2\n", printer.printed());
	}
}
