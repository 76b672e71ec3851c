package com.example.apblue;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;

@SuppressLint("NewApi")
public class MainActivity extends Activity {
	
	private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice mmDevice;
    private BluetoothSocket mmSocket;
    OutputStream mmOutputStream;
    InputStream mmInputStream;
    public String txtEnvia;
    String devName;
    ListView lvl;             
    private final String TAG = "APBlue";
    private String mac = "";
    boolean procuraImpressora = true;
    boolean achouImpressora = false;
    List<String> listArray = new ArrayList<String>();
   
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		procuraImpressora=false;
		
		Toast.makeText(getBaseContext(), "vai imprimir", Toast.LENGTH_SHORT).show();
		// A busca, a conexão e a impressão esperam pela impressora: rodam fora da thread da tela.
		new Thread(new Runnable() {
			public void run() {
				procuraImpressora = imprimeNota("\u0002testetestetesteteste\n\r\u0003");
			}
		}).start();
		
      
		lvl = findViewById(R.id.listBuscaImpressora);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_list_item_1, listArray);
		lvl.setAdapter(adapter);
	
		lvl.setOnItemClickListener(onItemClick);
		
	}
	private View.OnClickListener onClick = new View.OnClickListener() {
		  @Override
		  public void onClick(View v) {
			  String st = (String)lvl.getAdapter().getItem(lvl.getCheckedItemPosition());
			  
			  Toast.makeText(getBaseContext(), "Posicao : "+st, Toast.LENGTH_SHORT).show();
		  }
		};
	AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {			
		@Override
		public void onItemClick(AdapterView<?> adapter, View v, int position,long id) {
			String stItem = (String)adapter.getItemAtPosition(position);
			 
			 Toast.makeText(getBaseContext(), "Selecionado: "+stItem, Toast.LENGTH_LONG).show();
			
		}
		  
		};


	private void mostraToast(final String msg) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}


	private int findBT()
	{
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		int erroBT=0;

		if(mBluetoothAdapter == null) {
			erroBT=1;
		}

		if(erroBT==0)
		{
			if(!mBluetoothAdapter.isEnabled()) {
				Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				enableBluetooth.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(enableBluetooth);

				Calendar c1 = Calendar.getInstance();
				long startTime = c1.getTimeInMillis();

				while(!mBluetoothAdapter.isEnabled())
				{
					Calendar c2 = Calendar.getInstance();
					long l2 = c2.getTimeInMillis();

					if(startTime>l2)
						startTime=l2;

					if((l2-startTime)>10000)	//10  seg
					{
						erroBT=2;
						break;
					}
				}
			}
		}

		if(erroBT==0){
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
			if(pairedDevices.size() > 0) {
				achouImpressora=false;
				for(BluetoothDevice device : pairedDevices)
				{
					try{
						devName = device.getName().substring(0,8);
					}catch (Exception e){
						devName = "12345678";
					}	
					Log.d(TAG,String.valueOf(device.getName()));
					if(devName.equals("QUATTROE"))
					{
						
						Log.d(TAG,device.getName());
						runOnUiThread(new Runnable() {
							public void run() {
								listArray.add(device.getName());
								((ArrayAdapter<?>) lvl.getAdapter()).notifyDataSetChanged();
							}
						});
						mmDevice = device;
						mac = device.getAddress();
						erroBT = openBT();
						if(erroBT==0){
							return erroBT;
						}else{
							Log.d(TAG,"Deu erro. vai para a proxima");
							mostraToast("erro"+mac);
						}
					}
				}
				erroBT=4;
			} else {
				erroBT=3;
			}
		}
		
		return erroBT;
	}

	private int openBT(){
		int erroBT=0;
		UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
		try{
			mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
		}catch(IOException e){
			mostraToast("Bluetooth erro 1");
			return 5;
		}
		
		Log.d(TAG,"openBT1");
		try{
			mBluetoothAdapter.cancelDiscovery();
		}catch(Exception e){
			mostraToast("Bluetooth erro 0");
			return 6;
		}

		Log.d(TAG,"openBT2");
		try{
			mmSocket.connect();
		}catch(IOException e){
			mostraToast("Bluetooth erro 2");
			Log.d(TAG,e.toString()+mmDevice.getUuids());
			closeBT();
			return 7;
		}
		//espera um segundo antes de abrir os streams
		
        try {
            Thread.sleep(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
		Log.d(TAG,"openBT3");
		try{
			mmOutputStream = mmSocket.getOutputStream();
		}catch(IOException e){
			mostraToast("Bluetooth erro 3");
			return 8;
		}

		Log.d(TAG,"openBT4");
		try{
			mmInputStream = mmSocket.getInputStream();
		}catch(IOException e){
			mostraToast("Bluetooth erro 4");
			return 9;
		}
		Log.d("open BT","bt aberto");
		return erroBT;
	}

	private void closeBT(){
		try{
			mmSocket.close();
		}catch(IOException e){
			Log.d(TAG,e.toString());
		}
	}

	private String beginListenForData(String msg) 
	{
		String instring = null;

		try
		{
			mmOutputStream.write(msg.getBytes());
		}
		catch (IOException e)
		{
			Log.d(TAG,e.getMessage());
		}

		Scanner scan = new Scanner(new InputStreamReader(mmInputStream));
		scan.useDelimiter("0");
		instring = scan.next();
		Log.d(TAG, "inbyte");

		return instring;
	}

	public boolean writeImpressora(String strImp) 
	{
		String msg = "teste\n\u001bs0";
		int mminput=0;

		try{
			mmOutputStream.write(msg.getBytes());
		}catch(IOException e){
			Log.d(TAG,e.getMessage());
		}
		Calendar c1 = Calendar.getInstance();
		long startTime = c1.getTimeInMillis();

		while(mminput==0){
			try {
				if(mmInputStream.available()>0)
					mminput= mmInputStream.read();
			} catch (IOException e) {
				Log.e(TAG, "disconnected"+mminput, e);
			}	

			Calendar c2 = Calendar.getInstance();
			long l2 = c2.getTimeInMillis();

			if(startTime>l2)
				startTime=l2;

			if((l2-startTime)>10000)	//10  seg
			{
				return false;
			}
		}
		Log.d(TAG,"mminput"+mminput);

		Thread workerThread = new Thread(new Runnable()
		{
			public void run()
			{
				Log.d(TAG,strImp);
				byte[] byteString = strImp.getBytes();                
				try
				{
					mmOutputStream.write(byteString);
				}
				catch (IOException e)
				{
					Log.d(TAG,e.getMessage());
				}
			}
		}); 
		workerThread.start();
		try {
			workerThread.join();
		} catch (InterruptedException e) {
			Log.d(TAG,e.toString());
		}
		return true;
	}
	public boolean imprimeNota(final String montaNota){
		boolean atendeu=false;
		Log.d(TAG,"vai enviar....");

		int erroBT = findBT();
		if (erroBT==0){
			mostraToast("findBt retornou true");
			try
			{
				Log.d(TAG," "+montaNota);
				for(int j=1;j<100;j++){
					String montaNota1 = ""+j+montaNota;
					writeImpressora(montaNota1);	
					mmOutputStream.flush();
				}
    	    	
    	    	mmSocket.close();
				Log.d(TAG," fim ");

				atendeu=true;
				
			}catch (IOException ex){
				ex.printStackTrace();
				Log.d(TAG,"ERRO enviando dados....");
				closeBT();
			}
		}else{
			return atendeu; 
		}
		return atendeu;
	}
}
