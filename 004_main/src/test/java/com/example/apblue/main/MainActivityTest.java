package com.example.apblue.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.widget.ListView;
import android.widget.TextView;

import com.example.apblue.stubs.ShadowPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** Serves 004_main and 005_main alike: the same screen on either library. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private ListView start() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		ListView list = activity.findViewById(R.id.listView);
		// Robolectric does no layout, so the rows exist as children only after populateItems; row,
		// tap and status all reach them through getChildAt.
		shadowOf(list).populateItems();
		return list;
	}

	private String row(ListView list, int position) {
		return ((TextView) list.getChildAt(position)).getText().toString();
	}

	private void tap(ListView list, int position) {
		list.performItemClick(list.getChildAt(position), position, position);
	}

	private void status(ListView list, int position) {
		list.getChildAt(position).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Impressora " + row(list, position), shadowOf(menu).getTitle());
		assertEquals("Status", shadowOf(menu).getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
	}

	@Test
	public void listsOnlyThePairedQuattroPrinters() {
		ShadowPrinter.pair("QUATTRO 01", '0');
		ShadowPrinter.pair("OTHER 01", '0');
		ShadowPrinter.pair("QUATTRO 02", '0');
		ListView list = start();
		assertEquals(2, list.getCount());
		assertEquals("QUATTRO 01", row(list, 0));
		assertEquals("QUATTRO 02", row(list, 1));
	}

	@Test
	public void withBluetoothOffTheStartAsksForItAndListsThePrintersOnceItIsOn() {
		ShadowPrinter.pair("QUATTRO 01", '0');
		final ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
		adapter.setEnabled(false);
		final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// The user switches Bluetooth on once asked.
		Thread user = new Thread(new Runnable() {
			public void run() {
				// Spins until the activity has started an intent, which the test then expects to
				// be ACTION_REQUEST_ENABLE. Because start then returns with one row, the list was
				// filled after this switch-on.
				while (app.peekNextStartedActivity() == null) {
					Thread.yield();
				}
				adapter.setEnabled(true);
			}
		});
		// Daemon, so the loop can't keep the JVM alive if no request ever comes.
		user.setDaemon(true);
		user.start();
		ListView list = start();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, app.getNextStartedActivity().getAction());
		assertEquals(1, list.getCount());
	}

	@Test
	public void tapPrintsNineLinesInOrder() {
		ShadowPrinter.pair("QUATTRO 01", '0');
		ShadowPrinter printer = ShadowPrinter.pair("QUATTRO 02", '0');
		ListView list = start();
		tap(list, 1);
		assertEquals("IMP OK.QUATTRO 02", ShadowToast.getTextOfLatestToast());
		StringBuilder lines = new StringBuilder();
		// Tapping row 1 must send exactly these nine lines, numbered 1 to 9, each followed by the
		// same letter run, to "QUATTRO 02" in this order.
		for (int i = 1; i < 10; i++) {
			lines.append(i).append(" ABCDEFGHIJKLMNOPQRSTUVXWYZ\n");
		}
		assertEquals(lines.toString(), printer.printed());
	}

	@Test
	public void statusToastsThePrintersCodeAndText() {
		ShadowPrinter.pair("QUATTRO 01", 51);
		status(start(), 0);
		assertEquals("QUATTRO 01 51 Sem Papel / Com Documento", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPrinterThatCantBeReachedGivesErrors() {
		ShadowPrinter.pair("QUATTRO 01", '0');
		ListView list = start();
		// Emptying the bonded set after the rows are built keeps "QUATTRO 01" on screen with
		// nothing to connect to. The tap then toasts an error, and Status reports code 3.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.<BluetoothDevice>emptySet());
		tap(list, 0);
		assertEquals("ERRO IMP.QUATTRO 01", ShadowToast.getTextOfLatestToast());
		status(list, 0);
		assertEquals("QUATTRO 01 3 Nenhum device pareado", ShadowToast.getTextOfLatestToast());
	}
}
