/*
 * Shows the paired printer names returned by findQuattroPaired in a list, where a tap prints test
 * lines and a long press offers a status query. Both actions open a connection to the chosen name
 * with findBT, work through the inherited BlueActivity methods, and call closeBT only when findBT
 * returned 0. printersList must be filled by initList before simpleAdpt is built over it, and the
 * context-menu handlers read rows back through simpleAdpt.
 */
package com.example.apblue.main;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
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
	List<Map<String, String>> printersList = new ArrayList<Map<String, String>>();
	SimpleAdapter simpleAdpt;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo aInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Each row is the single-key map built by createprinter, so "printer" holds the device
		// name.
		HashMap<String, String> data = (HashMap<String, String>) simpleAdpt.getItem(aInfo.position);  
		String dev = data.get("printer");
		menu.setHeaderTitle("Impressora " + dev);
		// The only item added uses id 1, and onContextItemSelected does not check the id.
		menu.add(1, 1, 1, "Status");
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
		AdapterView.AdapterContextMenuInfo aInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		HashMap<String, String> data = (HashMap<String, String>) simpleAdpt.getItem(aInfo.position);  
		String dev = data.get("printer");
		// Codes without a case below keep the text "Status ", but the raw number still appears in
		// the Toast.
		int st = leStatusImpressora(dev);
		String stText = "Status ";
		switch (st) {
		case 0:
			stText = "Sem Comunicação";
			break;
		case 1:
			stText = "O aparelho nao suporta bluetooth";
			break;
		case 2:
			stText = "Bluetooth nao esta habilitado no aparelho";
			break;
		case 3:
			stText = "Nenhum device pareado";
			break;
		case 4:
			stText = "Device nao encontrado";
			break;
		case 48:
			stText = "Com Papel / Sem Documento";
			break;
		case 49:
			stText = "Sem Papel / Sem Documento";
			break;
		case 50:
			stText = "Com Papel / Com Documento";
			break;
		case 51:
			stText = "Sem Papel / Com Documento";
			break;
		}
		Toast.makeText(this, dev + " " + st +  " " + stText, Toast.LENGTH_SHORT).show();
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		initList();

		final ListView lv = findViewById(R.id.listView);

		// The "printer" value of each map fills android.R.id.text1, so the row's text is the
		// device name.
		simpleAdpt = new SimpleAdapter(MainActivity.this, printersList,
				android.R.layout.simple_list_item_1, new String[] {"printer"}, new int[] {android.R.id.text1});

		lv.setAdapter(simpleAdpt);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parentAdapter, View view, int position, long id){
				TextView clickedView = (TextView) view;
				// The cast holds because simple_list_item_1 rows are TextViews showing only the
				// name.
				String dev = (String) clickedView.getText();
				if (imprimeLinhas(dev)) {
					Toast.makeText(getBaseContext(), "IMP OK." +  dev, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getBaseContext(), "ERRO IMP." +  dev, Toast.LENGTH_SHORT).show();
				}

			}
		});
		// Enables the long-press menu built in onCreateContextMenu.
		registerForContextMenu(lv);
	}

	private void initList() {
		String[] printers = findQuattroPaired();

		for (String prnt : printers) {
			// Null names from findQuattroPaired are skipped, so every row has a name.
			if (prnt != null) {
				printersList.add(createprinter("printer", prnt));
			}
		}

	}

	private HashMap<String, String> createprinter(String key, String name){
		HashMap<String, String> printer = new HashMap<String, String>();
		printer.put(key, name);
		return printer;		
	}

	public int leStatusImpressora(String dev) {
		// a failed connection is reported by findBT's code, 1 to 4
		int st = findBT(dev);
		// A nonzero code returns at once, without reading status or calling closeBT.
		if (st != 0) {
			return st;
		}
		st = leStatus();

		closeBT();

		Log.d(TAG,"leu status ");

		return st;
	}


	public boolean imprimeLinhas(String dev) {
		int st = findBT(dev);

		if(st != 0)
		{
			return false;
		}

		Log.d(TAG, "vai enviar....");

		// The loop runs for i from 1 to 9, so nine lines are sent, the first being "1
		// ABCDEFGHIJKLMNOPQRSTUVXWYZ" plus a newline.
		for (int i = 1; i < 10; i++) {
			String linhaImp = String.valueOf(i) + " ABCDEFGHIJKLMNOPQRSTUVXWYZ\n";

			boolean resultado = writeImpressora(linhaImp);

			// A failed write is only left out of the log; the method still returns true once
			// findBT returned 0.
			if (resultado) {
				Log.d(TAG,linhaImp +" OK");
			}
		}

		closeBT();

		Log.d(TAG, " fim ");
		return true;
	}}
