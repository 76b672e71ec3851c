/*
 * Finds a paired Bluetooth device whose name starts with a given prefix, opens an RFCOMM serial
 * socket to it and exchanges bytes with it. findBT switches the adapter on if needed, scans the
 * bonded devices and calls openBT on each match until one connects. openBT stores the socket and
 * its streams in fields that leStatus, writeImpressora and closeBT then use, so a successful
 * findBT must come first. findQuattroPaired only collects the names of bonded devices that start
 * with "QUATTRO".
 */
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

@SuppressLint("NewApi")
public class BlueActivity extends Activity {
	
	private final String TAG="APBlue";

	String devName ;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothSocket mmSocket;
	private BluetoothDevice mmDevice;

	OutputStream mmOutputStream;
	InputStream mmInputStream;


	/**
	 * Returns 0 on success, 1 with no adapter, 2 if the adapter is still off after 10 s, 3 with no
	 * bonded devices and 4 when no match connects. Example: with devBT "MPT", a device named
	 * "MPT-II" gives substring(0,3) = "MPT", which matches.
	 */
	public int findBT(final String devBT) {
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		int erroBT=0;
		if(mBluetoothAdapter == null) {
			erroBT=1;	//"Bluetooth não disponível"
		} else {
			if(!mBluetoothAdapter.isEnabled())	{

				Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				enableBluetooth.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(enableBluetooth);
				Calendar c = Calendar.getInstance(); 
				long timeBlue = c.getTimeInMillis(),timeBlueStart=timeBlue;
				// Busy-waits on the calling thread, polling isEnabled until the user's choice
				// takes effect or 10 s pass.
				while (!mBluetoothAdapter.isEnabled()) {
					c = Calendar.getInstance(); 
					timeBlue = c.getTimeInMillis();	
					// If the clock moves backwards, the start is reset so the elapsed time never
					// goes negative.
					if(timeBlueStart>timeBlue)timeBlueStart=timeBlue;
					if((timeBlue-timeBlueStart) > 10000)	{
						erroBT=2; //Bluetooth não pode ser ligado 
						break;
					}
				}
			}
		}
		if(erroBT==0)	{
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
			if(pairedDevices.size() > 0) {
				for(BluetoothDevice device : pairedDevices)	{
					try {
						// A null name, or one shorter than the prefix, throws here, and the
						// fallback name is compared instead.
						devName = device.getName().substring(0, devBT.length());	
					} catch (Exception E) 		      		{
						devName="12345678";
					}
					Log.d(TAG,String.valueOf(device.getName()));
					
					if(devName.equals(devBT))	{
						Log.d(TAG,device.getName());
						mmDevice = device;
						erroBT = openBT();
						// On a failed open the loop tries the next match, and after the loop 4
						// replaces the specific openBT code.
						if (erroBT == 0) return erroBT;
						Log.d(TAG,"Deu erro. vai para a proxima");
					}      		        			        		 
				} 
				erroBT =	4; // IMPRESSORA DE TICKET NÃO PAREADA
			} 
			else erroBT =	3; ////"Não Tem Nem Nenhum Dispositivo Pareado"
		}
		return erroBT;
	}

	public String[] findQuattroPaired() {
		// Unused slots of the ten stay null, and adapter failures just return the empty array.
		String[] printers = new String[10]; //nunca vai dar mais que 10 certo?
		int numberPrinters = 0;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		int erroBT=0;
		if(mBluetoothAdapter == null) {
			erroBT=1;	//"Bluetooth não disponível"
		} else {
			if(!mBluetoothAdapter.isEnabled())	{

				Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				enableBluetooth.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(enableBluetooth);
				Calendar c = Calendar.getInstance();
				long timeBlue = c.getTimeInMillis(),timeBlueStart=timeBlue;
				while (!mBluetoothAdapter.isEnabled()) {
					c = Calendar.getInstance();
					timeBlue = c.getTimeInMillis();
					if(timeBlueStart>timeBlue)timeBlueStart=timeBlue;
					if((timeBlue-timeBlueStart) > 10000)	{
						erroBT=2; //Bluetooth não pode ser ligado
						break;
					}
				}
			}
		}
		if(erroBT==0)	{
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
			if(pairedDevices.size() > 0) {
				for(BluetoothDevice device : pairedDevices)	{
					try {
						devName = device.getName().substring(0, 7);
					} catch (Exception E) {
						devName="12345678";
					}
					Log.d(TAG,String.valueOf(device.getName()));

					if(devName.equals("QUATTRO"))	{
						Log.d(TAG,device.getName());
						printers[numberPrinters] = device.getName(); // pego o name do paired e add.
						numberPrinters++;
					}
				}
			}
		}
		return printers;
	}
	
	/**
	 * Needs mmDevice to be set. Each failing step returns its own code: 5 socket creation, 6
	 * cancelDiscovery, 7 connect (the socket is closed then), 8 output stream, 9 input stream.
	 */
	private int openBT() {
		int erroBT=0;
		UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); //Standard SerialPortService ID
		try {
			mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
		} catch (IOException e) {
			Log.d(TAG,"Bluetooth erro 1");
			return 5;// Bluetooth erro
		}
		Log.d(TAG,"openBT1");

		try {
			// Discovery is cancelled before connecting, as Android advises, because an ongoing
			// scan slows the connection.
			mBluetoothAdapter.cancelDiscovery();
		}
		catch (Exception e) {
			Log.d(TAG,"Bluetooth erro 0");
			return 6;
		}
		Log.d(TAG,"openBT2");
		try {
			mmSocket.connect();
		}
		catch (IOException e) {
			Log.d(TAG,"ioexception no connect");
			closeBT();
			return 7;
		}

		try {
			// Waits one second after connecting before taking the streams; an interrupt is only
			// printed.
			Thread.sleep(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}

		Log.d(TAG,"openBT3");
		try {
			mmOutputStream = mmSocket.getOutputStream();
		} catch (IOException e) {
			Log.d(TAG,"Bluetooth erro 3");
			return 8;// Bluetooth erro
		}
		Log.d(TAG,"openBT4");
		try {
			mmInputStream  = mmSocket.getInputStream();
		} catch (IOException e) {
			Log.d(TAG,"Bluetooth erro 4");
			return 9;// Bluetooth erro
		}
		Log.d("open BT", "bt aberto");
		return erroBT;


	}
	/**
	 * Sends ESC 's' '0' and returns the first non-zero byte that arrives, or 0 on timeout.
	 */
	public int leStatus(){

		String msg0a = "\u001bs0";
		try {
			// A failed write is only logged, and the wait for a reply still runs.
			mmOutputStream.write(msg0a.getBytes());
		} catch (IOException e) {
			Log.d(TAG, e.getMessage());
		}
		Log.d(TAG, "enviou cmd status");
		int b = 0;
		Calendar c = Calendar.getInstance();
		long time0=c.getTimeInMillis(),time=time0;
		// Loops until read gives a non-zero byte. It reads only what has arrived, so a printer that
		// never answers, or a closed stream, gives 0 after 10 s.
		while (b == 0) {
			try {

				if (mmInputStream.available() > 0)
					b = mmInputStream.read();
			} catch (IOException e) {
				Log.e(TAG, "disconnected" + b, e);
			}
			c = Calendar.getInstance();
			time=c.getTimeInMillis();
			if(time0>time)time0=time;
			if((time-time0) > 10000)	{
				Log.d(TAG,"timeout");
				break;
			}
		}
		return b;
	}
	/**
	 * Asks for the status before and after writing strImp, but neither status changes the result.
	 * Returns true once the write thread has finished and the flush succeeds. An IOException
	 * inside the thread is only logged, so it still gives true.
	 */
	public boolean writeImpressora(String strImp)	{
		int b=0;
		boolean flg = false;
		try {
			b=leStatus();
			Log.d(TAG, "mminput" + b);
			// The write runs on its own thread, and is waited for before the next status request.
			Thread writer = new Thread(new Runnable() {
					public void run() {
						Log.d(TAG, strImp);
						// getBytes uses the platform default charset.
						byte[] byteString = strImp.getBytes();
						try {
							mmOutputStream.write(byteString);
						} catch (IOException e) {
							Log.d(TAG, e.getMessage());
						}
					}
				});
			writer.start();
			writer.join();
			b=leStatus();
			// Flushing after the second status read means buffered data is pushed only after that
			// read's wait.
			mmOutputStream.flush();
			flg=true;
		}catch (IOException | InterruptedException e) {
		}
		return flg;
	}
	/**
	 * Needs the socket from openBT; if mmSocket is still null this throws NullPointerException.
	 */
	public void closeBT() {
		try {
			mmSocket.close();
		}catch(IOException e){
			Log.d(TAG, e.getMessage());
		}
	}
}
