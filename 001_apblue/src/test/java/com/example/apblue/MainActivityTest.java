package com.example.apblue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.example.apblue.stubs.ShadowPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static final String NOTE = "\u0002testetestetesteteste\n\r\u0003";

	private List<Integer> notes(ShadowPrinter printer) {
		List<Integer> numbers = new ArrayList<Integer>();
		Matcher note = Pattern.compile("(\\d+)" + NOTE).matcher(printer.printed());
		while (note.find()) {
			numbers.add(Integer.valueOf(note.group(1)));
		}
		Collections.sort(numbers);
		return numbers;
	}

	@Test
	public void startPrintsNinetyNineNotesOnTheQuattroePrinterAndListsIt() throws InterruptedException {
		ShadowPrinter other = ShadowPrinter.pair("QUATTRO 01", '0');
		ShadowPrinter printer = ShadowPrinter.pair("QUATTROE 02", '0');
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		List<Integer> expected = new ArrayList<Integer>();
		for (int note = 1; note < 100; note++) {
			expected.add(note);
		}
		// Each note is written on a thread of its own, in no set order.
		for (int i = 0; i < 50 && !notes(printer).equals(expected); i++) {
			Thread.sleep(100);
		}
		assertEquals(expected, notes(printer));
		assertEquals("", other.printed());

		ListView list = (ListView) activity.findViewById(R.id.listBuscaImpressora);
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
