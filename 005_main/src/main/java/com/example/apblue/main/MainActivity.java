/*
 * Shows the paired printers as a list, prints nine test lines to a printer when its row is tapped,
 * and shows a printer's status in a toast when its context menu's Status item is picked. onCreate
 * fills printersList through initList before it builds simpleAdpt over that same list, and both
 * context menu handlers read rows back through simpleAdpt. Printing and status reading each open
 * the connection with findBT and call closeBT only when findBT returned 0.
 */
package com.example.apblue.main;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.example.apblue.library.BlueActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class MainActivity extends BlueActivity {
	private final String TAG = "APBlue";
	/**
	 * Set in onCreate; the context menu handlers use it to map a row position back to its printer
	 * map.
	 */
	SimpleAdapter simpleAdpt;
	/**
	 * Each entry is a one-key map from "printer" to a device name, which the adapter binds to
	 * android.R.id.text1.
	 */
	List<Map<String, String>> printersList = new ArrayList<Map<String, String>>();

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// The cast holds because the menu is registered on the ListView, so position indexes the
		// adapter's rows.
		AdapterContextMenuInfo aInfo = (AdapterContextMenuInfo) menuInfo;
		HashMap<String, String> map = (HashMap<String, String>) simpleAdpt
				.getItem(aInfo.position);
		menu.setHeaderTitle("Impressora " + map.get("printer"));
		// This is the only item, so onContextItemSelected does not check the item id.
		menu.add(1, 1, 1, "Status");

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		String st = "Status ";
		ContextMenuInfo menuInfo = item.getMenuInfo();
		AdapterContextMenuInfo aInfo = (AdapterContextMenuInfo) menuInfo;

		HashMap<String, String> map = (HashMap<String, String>) simpleAdpt
				.getItem(aInfo.position);
		String dev = map.get("printer");

		// A findBT failure gives its code, 1 to 4, and a printer that doesn't answer gives 0,
		// "Sem Comunicação"; any unlisted code keeps the "Status " text.
		int stImp = leStatusImpressora(dev);
		// Codes 48 to 51 name the paper and document combinations; for example, a return of 50
		// gives "Com Papel / Com Documento".
		switch (stImp) {
		case 48:
			st = "Com Papel / Sem Documento";
			break;
		case 49:
			st = "Sem Papel / Sem Documento";
			break;
		case 50:
			st = "Com Papel / Com Documento";
			break;
		case 51:
			st = "Sem Papel / Com Documento";
			break;
		case 0:
			st = "Sem Comunicação";
			break;
		case 1:
			st = "O aparelho nao suporta bluetooth";
			break;
		case 2:
			st = "Bluetooth nao esta habilitado no aparelho";
			break;
		case 3:
			st = "Nenhum device pareado";
			break;
		case 4:
			st = "Device nao encontrado";
			break;
		}
		// The raw code is shown too, e.g. "name 50 Com Papel / Com Documento".
		Toast.makeText(this, dev + " " + stImp + " " + st, Toast.LENGTH_SHORT)
				.show();

		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Must run before the adapter is built so the rows exist when the list is first drawn.
		initList();

		final ListView lv = findViewById(R.id.listView);
		simpleAdpt = new SimpleAdapter(this, printersList,
				android.R.layout.simple_list_item_1, new String[] { "printer" },
				new int[] { android.R.id.text1 });
		lv.setAdapter(simpleAdpt);
		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentAdapter, View view,
					int position, long id) {
				TextView clickedView = (TextView) view;

				// Works because simple_list_item_1 rows are TextViews holding the printer name.
				String dev = (String) clickedView.getText();
				if (imprimeLinhas(dev)) {
					Toast.makeText(getBaseContext(), "IMP OK." + dev,
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getBaseContext(), "ERRO IMP." + dev,
							Toast.LENGTH_SHORT).show();

				}
			}
		});
		registerForContextMenu(lv);

	}

	private void initList() {
		// Null names are skipped, and an empty array leaves the list empty.
		String[] printers = findQuattroPaired();
		int i;
		for (i = 0; i < printers.length; i++) {
			if (printers[i] != null) {
				printersList.add(createprinter("printer", printers[i]));
			}
		}
	}

	private HashMap<String, String> createprinter(String key, String name) {
		HashMap<String, String> printer = new HashMap<String, String>();
		printer.put(key, name);
		return printer;
	}

	public int leStatusImpressora(String dev) {
		int st = findBT(dev);
		if (st == 0) {
			// The status read overwrites st, so codes 1 to 4 can only come from findBT.
			st = leStatus();
			closeBT();
			Log.d(TAG, "leu status ");
		}
		return st;
	}

	public boolean imprimeLinhas(String dev) {
		if (findBT(dev) == 0) {
			Log.d(TAG, "vai enviar....");
			// Runs for i from 1 to 9, sending lines such as "1 ABCDEFGHIJKLMNOPQRSTUVXWYZ\n".
			for (int i = 1; i < 10; i++) {
				String linhaImp = i + " ABCDEFGHIJKLMNOPQRSTUVXWYZ\n";
				boolean resultado = writeImpressora(linhaImp);
				// A failed write only skips the log line; the loop goes on and the method still
				// returns true.
				if (resultado)
					Log.d(TAG, linhaImp + " OK");
			}
			closeBT();
			Log.d(TAG, " fim ");

		} else {
			return false;
		}
		return true;
	}

}
