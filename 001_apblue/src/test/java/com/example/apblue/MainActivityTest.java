package com.example.apblue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.example.apblue.stubs.ShadowPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static final String NOTE = "\u0002testetestetesteteste\n\r\u0003";

	@Test
	public void startPrintsNinetyNineNotesOnTheQuattroePrinterAndListsIt() throws InterruptedException {
		ShadowPrinter other = ShadowPrinter.pair("QUATTRO 01", '0');
		ShadowPrinter printer = ShadowPrinter.pair("QUATTROE 02", '0');
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// The start doesn't wait for the printer: openBT alone waits a second.
		assertEquals("", printer.printed());
		StringBuilder expected = new StringBuilder();
		for (int note = 1; note < 100; note++) {
			expected.append("teste\n").append(note).append(NOTE);
		}
		for (int i = 0; i < 50 && printer.printed().length() < expected.length(); i++) {
			Thread.sleep(100);
		}
		assertEquals(expected.toString(), printer.printed());
		assertEquals("", other.printed());

		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("findBt retornou true", ShadowToast.getTextOfLatestToast());
		ListView list = activity.findViewById(R.id.listBuscaImpressora);
		shadowOf(list).populateItems();
		assertEquals(1, list.getCount());
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("Selecionado: QUATTROE 02", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void startWithNoQuattroePrinterPrintsNothing() {
		ShadowPrinter other = ShadowPrinter.pair("QUATTRO 01", '0');
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertEquals("", other.printed());
		assertEquals(0, ((ListView) activity.findViewById(R.id.listBuscaImpressora)).getCount());
	}

	@Test
	public void optionsMenuInflates() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
	}
}
