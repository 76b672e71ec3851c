/*
 * Stand-in for the phone and its user: pairs a stand-in printer (ShadowPrinter) for each argument,
 * NAME or NAME=STATUS, starts the app's launcher activity under Robolectric and prints the list's
 * rows, the toasts and what each printer printed. Then it reads standard input to its end:
 * "tap N" taps row N; "hold N" long-presses row N, prints the context menu and chooses Status.
 * Run it from an app's folder with that app's test class path (see the README).
 */
package com.example.apblue.stubs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {

	private static final String PRINTERS = "apblue.printers";

	private final List<String> names = new ArrayList<String>();
	private final List<ShadowPrinter> printers = new ArrayList<ShadowPrinter>();
	private final List<Integer> printedShown = new ArrayList<Integer>();
	private int toastsShown;

	public static void main(String[] args) {
		// The run below happens in Robolectric's own class loader: the arguments reach it this way.
		System.setProperty(PRINTERS, String.join("\n", args));
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		for (String arg : System.getProperty(PRINTERS).split("\n")) {
			if (!arg.isEmpty()) {
				String[] nameStatus = arg.split("=", 2);
				names.add(nameStatus[0]);
				printers.add(ShadowPrinter.pair(nameStatus[0],
						nameStatus.length > 1 ? Integer.parseInt(nameStatus[1]) : '0'));
				printedShown.add(0);
			}
		}
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		report(app, list, true);

		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = input.readLine()) != null;) {
			String[] words = line.trim().split("\\s+");
			if (words.length != 2 || !words[0].matches("tap|hold") || !words[1].matches("\\d+")) {
				System.out.println("? tap N | hold N");
				continue;
			}
			shadowOf(list).populateItems();
			int row = Integer.parseInt(words[1]);
			View view = list.getChildAt(row);
			if (view == null) {
				System.out.println("no row " + row);
			} else if (words[0].equals("tap")) {
				list.performItemClick(view, row, list.getItemIdAtPosition(row));
			} else {
				view.performLongClick();
				Dialog dialog = ShadowDialog.getLatestDialog();
				if (dialog instanceof AlertDialog && dialog.isShowing()) {
					System.out.println("menu: " + shadowOf((AlertDialog) dialog).getTitle());
					Adapter items = shadowOf((AlertDialog) dialog).getAdapter();
					for (int i = 0; i < items.getCount(); i++) {
						System.out.println("  " + items.getItem(i));
					}
					shadowOf((AlertDialog) dialog).clickOnItem(0);
				} else {
					System.out.println("no menu");
				}
			}
			report(app, list, false);
		}
	}

	/** Prints the rows (at start), then the toasts and printed text that are new since the last report. */
	private void report(Application app, ListView list, boolean rows) throws InterruptedException {
		// 001_apblue prints on a thread of its own, after openBT's one-second wait: wait until the
		// printers are quiet, then run what that thread handed to the screen.
		for (int before = -1, now = printedLength(); before != now; now = printedLength()) {
			before = now;
			Thread.sleep(1500);
		}
		shadowOf(Looper.getMainLooper()).idle();
		if (rows) {
			shadowOf(list).populateItems();
			System.out.println("list: " + list.getCount() + " rows");
			for (int i = 0; i < list.getCount(); i++) {
				System.out.println("  " + i + ": " + ((TextView) list.getChildAt(i)).getText());
			}
		}
		List<Toast> toasts = shadowOf(app).getShownToasts();
		for (; toastsShown < toasts.size(); toastsShown++) {
			// ShadowToast keeps each toast's text in a field of its own, with no getter but the latest's.
			System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsShown)), "text"));
		}
		for (int i = 0; i < printers.size(); i++) {
			String printed = printers.get(i).printed();
			if (printed.length() > printedShown.get(i)) {
				System.out.println("printed on " + names.get(i) + ":");
				System.out.println(printed.substring(printedShown.get(i)));
				printedShown.set(i, printed.length());
			}
		}
		System.out.flush();
	}

	private int printedLength() {
		int length = 0;
		for (ShadowPrinter printer : printers) {
			length += printer.printed().length();
		}
		return length;
	}
}
