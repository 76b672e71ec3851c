package com.example.apblue.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Set;
import java.util.UUID;

/**
 * O Objetivo desta classe é agilizar o desenvolvimento de Apps Android para comunicação com impressoras Bluetooth.
 * 
 * Com ela é possivel não ter que se preocupar em gerenciar o adaptador do bluetooth, bem como localizar e se conectar à
 * impressoras pareadas previamente com o aparelho. Após a finalização do App, a conexão Bluetooth
 * deve ser encerrada por meio do metodo  closeBT
 * 
 * A classe não bloqueia o acesso ao Socket BT, que é unico; evitar acessos concorrentes
 * fica a cargo da aplicação.
 * 
 * A enumeração de erros é a seguinte
 * 0 - tudo certo
 * 1 - dispositivo não tem adaptador Bluetooth
 * 2 - Usuário não ativou o adaptador Blutooth do aparelho
 * 3 - Não existe impressoras pareadas
 * 4 - as impressoras pareadas não são compativeis com o App
 * 5 - Erro ao criar o socket RFCOMM
 * 6 - Erro ao interromper a procura de dispositivos bluetooth proximos
 * 7 - Erro ao conectar o socket
 * 8 - bluetooth esta desconectado ou o dispositivo esta desligado. Não e possivel criar o canal de saida
 * 9 - bluetooth esta desconectado ou o dispositivo esta desligado. Não e possivel criar o canal de entrada
 * 
 * O metodo findBT retorna este valor
 *
 */
@SuppressLint("NewApi")
public class BlueActivity extends Activity {
	private BluetoothDevice mmDevice;
	private BluetoothSocket mmSocket;
	private BluetoothAdapter mBluetoothAdapter;
	
	OutputStream mmOutputStream;
	InputStream mmInputStream;
	
	private final String TAG = "APBlue";
	String devName;
	
	public int findBT(String devBT){
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		int erroBT = 0;
		if(mBluetoothAdapter == null)
		{
			erroBT=1;
		}
		
		if(erroBT==0)
		{
			if(!mBluetoothAdapter.isEnabled())
			{
				Intent enableBluetooth = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				enableBluetooth.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(enableBluetooth);

				/**
				 * VERIFICA SE O BLUETOOTH FOI CONFIGURADO CORRETAMENTE
				 */
				Calendar clock1 = Calendar.getInstance();
			    long timemillis1 = clock1.getTimeInMillis();
				
			    boolean t=true;
			    while(t){
			    	if(!mBluetoothAdapter.isEnabled()){
			    		Calendar clock = Calendar.getInstance();
			    		long timemillis = clock.getTimeInMillis();
						// If the clock moves backwards, the start time is reset so the elapsed
						// time never goes negative and the wait can still end.
						if (timemillis1 > timemillis)
							timemillis1 = timemillis;
			    		// Busy-waits up to 10000 ms (10 s) for the user to enable the adapter;
			    		// after that the result is 2.
			    		if((timemillis-timemillis1)>10000){
			    			t = false;
			    			erroBT=2;
			    		}
					}
					else{ t = false; }
			    }
			}
		}
		if(erroBT==0)
		{
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
			if(pairedDevices.size() > 0){
				
				for(BluetoothDevice device : pairedDevices)
				{
					try{
						// Matching is by prefix: the name is cut to the length of devBT, so "PRT"
						// matches "PRT-01". A null or shorter name throws, and the fixed value
						// below is compared instead.
						devName = device.getName().substring(0, devBT.length());
					}catch(Exception ex)
					{
						devName="12345678";
					}
					
					Log.d(TAG,String.valueOf(device.getName()));
					if(devName.equals(devBT)){
						
						Log.d(TAG,device.getName());
						mmDevice = device;
						// The first matching device that opens returns 0 at once; a failed open
						// moves on to the next match.
						erroBT = openBT();
						if(erroBT == 0){
							return erroBT;
						}
						else
						{
							Log.d(TAG,"Deu erro. vai para a proxima");
						}
					}
				}
				// Reached whenever no device opened, so an openBT error code from a matched device
				// is replaced by 4.
				erroBT=4;
			}
			else { 
				erroBT=3;
			}
			
		}
		return erroBT;
	}
	
	public String[] findQuattroPaired(){
		// Holds at most ten names, and unused slots stay null; an eleventh match throws
		// ArrayIndexOutOfBoundsException.
		String[] printers = new String[10];
		int i=0;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		int erroBT=0;
		if(mBluetoothAdapter == null)
		{
			erroBT=1;
		}
		
		if(erroBT==0)
		{
			if(!mBluetoothAdapter.isEnabled())
			{
				Intent enableBluetooth = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				enableBluetooth.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(enableBluetooth);

				/**
				 * VERIFICA SE O BLUETOOTH FOI CONFIGURADO CORRETAMENTE
				 */
				Calendar clock1 = Calendar.getInstance();
			    long timemillis1 = clock1.getTimeInMillis();
				
			    boolean t=true;
			    while(t){
			    	if(!mBluetoothAdapter.isEnabled()){
			    		Calendar clock = Calendar.getInstance();
			    		long timemillis = clock.getTimeInMillis();
						if (timemillis1 > timemillis)
							timemillis1 = timemillis;
			    		if((timemillis-timemillis1)>10000){
			    			t = false;
			    			erroBT=2;
			    		}
					}
					else{ t = false; }
			    }
			}
		}
		if(erroBT==0)
		{
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
			if(pairedDevices.size() > 0){
				
				for(BluetoothDevice device : pairedDevices)
				{
					try{
						// Seven characters, the length of "QUATTRO".
						devName = device.getName().substring(0, 7);
					}catch(Exception ex)
					{
						devName="12345678";
					}
					
					Log.d(TAG,String.valueOf(device.getName()));
					if(devName.equals("QUATTRO")){
						
						Log.d(TAG,device.getName());
						printers[i]= device.getName();
						i++;
					}
				}
			}
		}
		return printers;
	}
	
	
	private int openBT(){
		// standard uuid
		UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); 
		// Each step runs only while op is 0, so the code of the first failing step is returned.
		int op= 0;
		try {
			mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
		} catch (IOException e) {
			Log.d(TAG,"Bluetooth erro 1");
			op=5;
		}
		if(op==0)
		{
			Log.d(TAG,"openBT1");
			try {
				// Discovery is cancelled before connect, since an active scan slows the
				// connection.
				mBluetoothAdapter.cancelDiscovery();
			} catch (Exception e1) {
				Log.d(TAG,"Bluetooth erro 0");
				op=6;
			}
		}
		if(op==0)
		{
			Log.d(TAG,"openBT2");
			try{
				mmSocket.connect();
			}
			catch(IOException ex){
				Log.d(TAG,"ioexception no connect");
				op=7;
				closeBT();
			}
			
		if(op==0)
		{
		try {
			// Waits one second after connecting before taking the streams; an interruption is only
			// logged.
			Thread.sleep(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		}
		}
		if(op==0)
		{
			Log.d(TAG,"openBT3");
			try {
				mmOutputStream = mmSocket.getOutputStream();
			} catch (IOException e) {
				Log.d(TAG,"Bluetooth erro 3");
				op=8;
			}
		}
		if(op==0)
		{
			Log.d(TAG,"openBT4");
			try {
				mmInputStream = mmSocket.getInputStream();
			} catch (IOException e) {
				Log.d(TAG,"Bluetooth erro 4");
				op=9;
			}
		}
		
		if(op==0)
			Log.d("open BT","bt aberto");
		
		return op;
	}
	
	public int leStatus()
	{		
		// Sends the three characters 27, 's' and '0'.
		String cmd1 = (char)27+"s"+0;

		int b = 0;
		
		
		 try{ 
			 mmOutputStream.write(cmd1.getBytes());
			 }catch(IOException ex){
				 Log.d(TAG, ex.getMessage());
			 }
		
		 Log.d(TAG,"enviou cmd status");
		long timemillis2, timemillis1;
		
		Calendar clock1 = Calendar.getInstance();
		timemillis1 = clock1.getTimeInMillis();

		// Only what has arrived is read, so with no answer in 10 s, a closed stream included, 0 is
		// returned. An IOException leaves b at 0 and retries.
		while (b == 0) {
			try {
				if (mmInputStream.available() > 0)
					b = mmInputStream.read();
			} catch (IOException e) {
				Log.e(TAG, "disconnected" + b, e);
			}
			/**
			 * Verificaçao do timeout: após 10 segundos sem resposta diferente de zero,
			 * o laço de leitura é encerrado
			 */
			Calendar clock = Calendar.getInstance();
			timemillis2 = clock.getTimeInMillis();

			if (timemillis1 > timemillis2)
				timemillis1 = timemillis2;

			if ((timemillis2 - timemillis1) > 10000) {
				Log.d(TAG,"timeout");
				return b;
			}
		}
		return b;
	}

	public boolean writeImpressora(final String strImp){
				
		int i = 0;
		try{
			i = leStatus();
			Log.d(TAG,"mminput"+i);
		
			// The data is written on its own thread, which is waited for before the second status
			// command.
			Thread writer = new Thread(new Runnable(){
				public void run(){
					Log.d(TAG,strImp);					
					byte[] param = strImp.getBytes();

					try{
						mmOutputStream.write(param);
					}
					catch(IOException ex){
						Log.d(TAG,ex.getMessage());
					}
				}
			});
			writer.start();
			writer.join();

			i = leStatus();

			mmOutputStream.flush();
			
			return true;
		}
		catch(IOException | InterruptedException e){
			// Only a flush failure or an interruption gives false; write errors and status values
			// are just logged or ignored.
			return false;
		}
	}
	
	/**
	 * Only the socket is closed; the stream fields keep their references.
	 */
	public void closeBT(){
		try {
			mmSocket.close();
		} catch (IOException e) {
			Log.d(TAG, e.getMessage());
		}
	}	
}
