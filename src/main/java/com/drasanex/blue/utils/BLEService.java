/*
 * Runs a bound Android service that scans for Bluetooth LE peripherals, connects to several at
 * once and sends each one short ASCII commands by writing GATT characteristics. A scan collects
 * devices for ten seconds and broadcasts the list. connect or connectAll then opens a GATT link,
 * and once MyCallBack has discovered the services it records the link, plus a DrasanexDevice
 * holding its characteristics, in the two static parallel lists. Every write method walks those
 * lists by index and pauses between devices, so a device is addressed only after its services were
 * discovered. Notifications are turned back into text and passed on as Handler messages or
 * broadcasts, and queued command arrays go out only after startCmdRun has started the consumer
 * thread.
 */
package com.drasanex.blue.utils;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BLEService extends Service {
	
	/**
	 * gatts and drasanexDevices are parallel lists: index i in one must describe the same
	 * peripheral as index i in the other. Every write loop below pairs them by index, so any
	 * insert or remove must touch both at the same position. They are static, so they outlive a
	 * single service instance.
	 */
	public static List<BluetoothGatt> gatts = new ArrayList<BluetoothGatt>();
	public static List<DrasanexDevice> drasanexDevices = new ArrayList<DrasanexDevice>();
	public static List<BluetoothGattCharacteristic> characteristicsList = new ArrayList<BluetoothGattCharacteristic>();
	
	private static int count = 0;
	/**
	 * Selectors for getDefaultData: each value picks which characteristic of the first device is
	 * queried and which notification is enabled first.
	 */
	private static final int DEFAULT_DELAY = 1;
    private static final int DEFAULT_STATE = 2;
    private static final int DEFAULT_NAME = 3;
    private static final int DEFAULT_COLORFLOW = 4;
    
    
    
    private BluetoothManager manager;
    private BluetoothAdapter adapter;
    /**
     * True while a scan started by scanLeDevice is running; it keeps a second start from clearing
     * the results and rescheduling the ten-second stop.
     */
    private boolean scaning = false;
    public String delayNotification;
    public MyBind myBind = new MyBind();


    /**
     * Devices seen in the current scan, deduplicated by address; findAddress holds the same
     * addresses in the same order and is the list connectAll walks.
     */
    public List<BluetoothDevice> foundDevices = new ArrayList<BluetoothDevice>();


    private List<String> address = new ArrayList<String>();
    private List<String> findAddress = new ArrayList<String>();
    /**
     * Receives what=1 messages carrying a colour and a value from notifications, and what=2
     * messages carrying RSSI readings; it also runs the scan stop and every delayed write, so
     * replacing it through setHandler changes where those run.
     */
    private Handler handler = new Handler();
    public void setHandler(Handler handler) {
        this.handler = handler;
    }
    public void setAddress(List<String> address) {
        this.address = address;
    }
    

    @Override
    public void onCreate() {
        super.onCreate();
        manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager.getAdapter();
    }
    
    @Override
	public boolean onUnbind(Intent intent) {
    	// Unbinding tears down every link: close disconnects and closes each GATT and empties the
    	// shared lists.
    	close();
    	stopReadRssi();
		return super.onUnbind(intent);
	}
     
    
    /**
     * Posted ten seconds after a scan starts, so a scan ends on its own even when nobody calls
     * scanLeDevice(false).
     */
    private Runnable stopScan = new Runnable() {
        @Override
        public void run() {
        	adapter.stopLeScan(mLeScanCallback);
            scaning = false;
        }
    };
    private  BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
        	// Each device is reported once per scan: the address check returns before a repeated
        	// advertisement can add it again or trigger another broadcast.
        	for(BluetoothDevice temp: foundDevices){
        		if(temp.getAddress().equals(device.getAddress())){
        			return;
        		}
        	}
        	foundDevices.add(device);
        	findAddress.add(device.getAddress());
        	
        	// 将获取到的设备发给activity，由用户选择需要连接的设备。
        	Intent i = new Intent("com.drasanex.blue.DEVICE_FOUND");
        	// Each broadcast carries the full list found so far, not just the new device; for
        	// example, the third device found produces a broadcast with three entries.
        	i.putParcelableArrayListExtra("devices",(ArrayList<? extends Parcelable>) foundDevices);
        	BLEService.this.sendBroadcast(i);

        }
    };

    public void connectFirst(){
    	scanLeDevice(true);
    }
    public void scanLeDevice(boolean enable){
    	if(enable){
    		if(!scaning){
    			// Removing any pending stop first leaves only this scan's stop queued; 1000*10
    			// gives 10,000 ms.
    			handler.removeCallbacks(stopScan);
        		handler.postDelayed(stopScan, 1000*10);
        		// Results are cleared only when a new scan really starts, so calling this while a
        		// scan runs keeps the current results.
        		foundDevices.clear();
        		findAddress.clear();
        		adapter.startLeScan(mLeScanCallback);
        		scaning = true;
    		}
    	}else{
    		scaning = false;
            adapter.stopLeScan(mLeScanCallback);
    	}
    	
    }
    /**
     * Stops any scan, then reuses an existing GATT for the same address by calling connect on it;
     * otherwise it opens a new link with autoConnect false and a fresh MyCallBack. A new link is
     * not added to gatts here; it enters the list only in onServicesDiscovered, so the write
     * methods skip it until discovery completes.
     */
    public void connect(String address){
    	scanLeDevice(false);
    	if(gatts==null){
    		gatts = new ArrayList<BluetoothGatt>();
    	}
    	
    	for(BluetoothGatt gatt:gatts){
    		if(address.equals(gatt.getDevice().getAddress())){
    			gatt.connect();
    			return;
    		}
    	}
    	BluetoothDevice device = adapter.getRemoteDevice(address);
        device.connectGatt(this, false, new MyCallBack());
    }
    
    
	/**
	 * Holds per-device command arrays filled by writeColorAndBrightness(String[]) and drained by
	 * run_cmd; because the queue is concurrent, one thread can fill it while the consumer polls it
	 * on another.
	 */
	private ConcurrentLinkedQueue<String[]> cmd = new ConcurrentLinkedQueue<String[]>();
	/**
	 * Consumer for cmd. It loops forever on its own thread, looking at the queue every 10 ms while
	 * it is empty. A command stops early when there are fewer devices than gatts or the array is
	 * empty; the next one is still sent.
	 */
	private Runnable run_cmd = new Runnable() {
		@Override
		public synchronized void run() {
			while(true){
				if(!cmd.isEmpty()){
					final String[] data = cmd.poll();
					// Device i gets data[i], and when the array is shorter than the device list,
					// data[0] is sent instead. For example, {"a","b"} with three devices writes
					// "a", "b", then "a". Each write waits 60 ms first.
					for(int i = 0; i<gatts.size(); i++){
						String data1 = i < data.length ? data[i] : null;
			    		try {
							Thread.sleep(60);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if(i>=drasanexDevices.size()){
							break;
						}
		    			BluetoothGattCharacteristic c = drasanexDevices.get(i).getColor_brightness();
		    			if(i>=data.length){
		    				if(data.length>0){
		    					c.setValue(data[0].getBytes());
		    				}else{
		    					break;
		    				}
		    			}else{
		    				c.setValue(data1.getBytes());
		    			}
		    			gatts.get(i).writeCharacteristic(c);
		    			System.out.println(gatts.get(i)+"==> "+c.getUuid().toString()+"    :"+data1+" c:"+c.toString());
					}
				}else{
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};
    /**
     * Each call starts another thread running the same Runnable; because run is synchronized on
     * that shared object, only one of those threads is inside the loop at a time.
     */
    public void startCmdRun(){
    	new Thread(run_cmd).start();
    }
    /**
     * Sends the same text to every device in list order, sleeping 80 ms on the calling thread
     * before each write, so with n devices the call blocks about 80·n ms. It stops early if
     * drasanexDevices is shorter than gatts.
     */
    public synchronized void writeColorAndBrightness(String data){
    	for(int i = 0; i<gatts.size(); i++){
    		try {
				Thread.sleep(80);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    		if(i>=drasanexDevices.size()){
    			break;
    		}
			BluetoothGattCharacteristic c = drasanexDevices.get(i).getColor_brightness();
			c.setValue(data.getBytes());
			gatts.get(i).writeCharacteristic(c);
			System.out.println(gatts.get(i)+"==> "+c.getUuid().toString()+"    :"+data+" c:"+c.toString());
    	}
    }
    /**
     * Queues the array for run_cmd, which writes it only once startCmdRun has started that thread.
     */
    public synchronized void writeColorAndBrightness(final String[] data){
    	System.out.println("======>start wirte");
    	cmd.offer(data);
    	new Thread(new Runnable() {
			@Override
			public void run() {
		    	for(int i = 0; i<gatts.size(); i++){
		    		String data1 = i < data.length ? data[i] : null;
		    		try {
						Thread.sleep(60);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
		    		if(i>=drasanexDevices.size()){
		    			break;
		    		}
	    			BluetoothGattCharacteristic c = drasanexDevices.get(i).getColor_brightness();
	    			// An empty array ends the loop before anything is written; otherwise indexes
	    			// past the array's end reuse data[0], as in run_cmd.
	    			if(i>=data.length){
	    				if(data.length>0){
	    					System.out.println("data 000000000000000000000");
	    					c.setValue(data[0].getBytes());
	    				}else{
	    					return;
	    				}
	    			}else{
	    				c.setValue(data1.getBytes());
	    			}
	    			gatts.get(i).writeCharacteristic(c);
	    			System.out.println(gatts.get(i)+"==> "+c.getUuid().toString()+"    :"+data1+" c:"+c.toString());
	    		}
			}
		});
    	
    }
    /**
     * Builds "S " plus the time, right-padded with commas to exactly six characters, and writes it
     * to each device's info characteristic. For example, time 5 gives "S 5,,," and time 1234 gives
     * "S 1234" with no padding.
     */
    public void setTrans(final long time){
    	for(int i = 0; i<gatts.size();i++){
			BluetoothGattCharacteristic c = drasanexDevices.get(i).getInfo();

			String data = "S "+time;
			// The text is the same for every device, so a value longer than six characters, such
			// as time 12345, returns on the first pass and nothing is written to any device.
			if(data.length()>6){
				return;
			}
			while (data.length()<6){
				data+=",";
			}
			System.out.println("data:"+data);
			c.setValue(data.getBytes());
			gatts.get(i).writeCharacteristic(c);
			System.out.println(gatts.get(i).getDevice().getAddress()+"==> "+c.getUuid().toString()+"    :"+data+" c:"+c.toString());
			try {
				// The pause grows with the index: none after the first device, 50 ms after the
				// second and 100 ms after the third. Because it follows the write, the first two
				// writes go out back to back.
				Thread.sleep(i*50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
    }
    /**
     * Writes the same text to each device's delay characteristic; the pause after device i is i·70
     * ms, so there is none after the first device.
     */
    public void writeDelayCmd(String data){
    	for(int i = 0; i<gatts.size();i++){
			BluetoothGattCharacteristic c = drasanexDevices.get(i).getDelay();
			c.setValue(data.getBytes());
			gatts.get(i).writeCharacteristic(c);
			System.out.println(gatts.get(i).getDevice().getAddress()+"==> "+c.getUuid().toString()+"    :"+data+" c:"+c.toString());
			try {
				Thread.sleep(i*70);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
    }
    /**
     * Writes the text to each device's colorflow characteristic, with a fixed 150 ms pause after
     * every write, the last one included.
     */
    public void writeColorFlow(String data){
    	for(int i = 0; i<gatts.size();i++){
			BluetoothGattCharacteristic c = drasanexDevices.get(i).getColorflow();
			c.setValue(data.getBytes());
			gatts.get(i).writeCharacteristic(c);
			System.out.println(gatts.get(i).getDevice().getAddress()+"==> "+c.getUuid().toString()+"    :"+data+" c:"+c.toString());
			try {
				Thread.sleep(150);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
    }
    /**
     * Writes the raw text to each device's shadow characteristic, pausing 100 ms after each write.
     */
    public void setShadow(String data){
    	for(int i = 0; i<gatts.size();i++){
			BluetoothGattCharacteristic c = drasanexDevices.get(i).getShadow();
			c.setValue(data.getBytes());
			gatts.get(i).writeCharacteristic(c);
    		try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}
    }
    /**
     * Sends "TS" when true and "TE" when false to every device's shadow characteristic; "TE" is
     * also what onServicesDiscovered writes when a device is first set up.
     */
    public void setShadow(boolean isShadow){
    	for(int i = 0; i<gatts.size();i++){
			BluetoothGattCharacteristic c = drasanexDevices.get(i).getShadow();
			if(isShadow){
				c.setValue("TS".getBytes());
			}else{
				c.setValue("TE".getBytes());
			}
			gatts.get(i).writeCharacteristic(c);
			System.out.println(gatts.get(i).getDevice().getAddress()+"==> "+c.getUuid().toString()+"    :"+isShadow+" c:"+c.toString());
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}
    }

    /**
     * Works on the first device only. It enables notifications on that device's colorflow query
     * notify characteristic now and writes "CF" to the query characteristic one second later, so
     * the descriptor write can finish before the command goes out. With no devices it does
     * nothing.
     */
    public void colorFlowNotification(){
        if(drasanexDevices.size()>=1){
            final BluetoothGattCharacteristic characteristic= drasanexDevices.get(0).getColorflow_query();
            setCharacteristicsNotification(drasanexDevices.get(0).getColorflow_query_notify(), gatts.get(0));

            System.out.println("write to : "+characteristic.getUuid().toString()+"  value:CF");
            characteristic.setValue("CF".getBytes());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    gatts.get(0).writeCharacteristic(characteristic);
                }
            },1000);
        }
    }
    /**
     * Follows the same pattern for the delay query: notification is enabled at once and "RT" is
     * written to device 0 one second later. An answer starting with "RTB" is picked up in
     * onCharacteristicChanged.
     */
    public void delayNotification(){
        if(drasanexDevices.size()>=1){
            final BluetoothGattCharacteristic characteristic= drasanexDevices.get(0).getDelay_query();
            setCharacteristicsNotification(drasanexDevices.get(0).getDelay_query_notify(), gatts.get(0));

            characteristic.setValue("RT".getBytes());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    gatts.get(0).writeCharacteristic(characteristic);
                }
            },1000);
        }
    }
    /**
     * Stops the RSSI polling that onServicesDiscovered started for each device.
     */
    public void stopReadRssi(){
    	for(DrasanexDevice device: drasanexDevices){
    		device.stopReadRemoteRssi();
    	}
    }
    /**
     * Walks gatts from the end, so removing by index never shifts an entry not yet visited; each
     * link is disconnected before it is closed. The lists are cleared only when at least one link
     * existed.
     */
    public void close(){
        System.out.println("close");
        stopReadRssi();
    	if(gatts.size()>=1){
    		for(int i = gatts.size()-1; i>=0;i--){
    			BluetoothGatt gatt = gatts.remove(i);
    			System.out.println(gatt.getDevice().getAddress());
    			gatt.disconnect();
        		gatt.close();
    		}
    		gatts.clear();
    		characteristicsList.clear();
    		drasanexDevices.clear();
    	}
    }
    /**
     * Finds the last link whose device has this address, disconnects and closes it, then removes
     * the DrasanexDevice at the same index j. This relies on the parallel-list rule, and nothing
     * changes when the address is not found.
     */
    public void disconnect(String address){
        int j = -1;
        for(int i = gatts.size()-1; i>=0; i--){
            if(i<0){
                return ;
            }
            if(gatts.get(i).getDevice().getAddress().equals(address)) {
                gatts.get(i).disconnect();
                gatts.remove(i).close();
                j = i;
                break;
            }
        }
        if(j>=0&&j<drasanexDevices.size()){
            drasanexDevices.remove(j).stopReadRemoteRssi();
        }
    }
    
    /**
     * Counts links that have finished service discovery, because gatts grows only in
     * onServicesDiscovered.
     */
    public int getDeviceNum(){
    	return gatts.size();
    }
	@Override
	public IBinder onBind(Intent intent) {
		return myBind;
	}
	/**
	 * Local binder: a client in the same process gets the service object itself and calls its
	 * methods directly.
	 */
	public class MyBind extends Binder{
		
		public BLEService getService(){
			return BLEService.this;
		}
	}
	
    /**
     * Connects to every address from the last scan in discovery order; each connect call also
     * stops scanning.
     */
    public void connectAll() {
		for(String address:findAddress){
			connect(address);
		}
	}
    /**
     * Turns on local delivery for the characteristic, then writes the enable-notification value
     * into its Client Characteristic Configuration descriptor (0x2902) so the peripheral starts
     * sending. Without that descriptor, only the local flag is set.
     */
    private void setCharacteristicsNotification(BluetoothGattCharacteristic characteristic, BluetoothGatt gatt) {
		System.out.println("start config notification:"+characteristic.getUuid().toString());
    	gatt.setCharacteristicNotification(characteristic, true);
    	BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));

		if(descriptor!=null) {
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(descriptor);
			System.out.println("write des");
		}
    }
	
	// Turns space-separated hex bytes into text, skipping "00" bytes.
	private static String toStringValue(String s){
		// For example, "41 00 42" splits into three tokens: "00" is skipped and the others become
		// chars 65 and 66, giving "AB". A trailing space adds no token, because split drops
		// trailing empty strings.
		String[] sss = s.split(" ");
        String s1 = "";
        for(String ss:sss){
            if(ss.equals("00")){
                continue;
            }
            s1+=(char) hexStringToAlgorism(ss);
        }
    	return s1;
    }
    /**
     * Parses a hex string digit by digit from the right, weighting each digit by a power of 16.
     * For example, "1a" becomes "1A": 'A' gives 65-55=10 times 1 and '1' gives 1 times 16, so the
     * result is 26.
     */
    public static int hexStringToAlgorism(String hex) {
		hex = hex.toUpperCase();
		int max = hex.length();
		int result = 0;
		for (int i = max; i > 0; i--) {
			char c = hex.charAt(i - 1);
			int algorism = 0;
			if (c >= '0' && c <= '9') {
				algorism = c - '0';
			} else {
				// Any non-digit is mapped by subtracting 55, which yields 10 to 15 only for 'A' to
				// 'F'; other characters are not rejected.
				algorism = c - 55;
			}
			// Math.pow returns a double, and the compound assignment narrows the sum back to int.
			result += Math.pow(16, max - i) * algorism;
		}
		return result;
	}
    /**
     * A new instance is made for each new link by connect; it reacts to that link's events and
     * keeps the shared lists and the handler up to date.
     */
    class MyCallBack extends BluetoothGattCallback {
		private boolean disconnect = true;
		private String TAG = "Service_value";
		public MyCallBack() {

		}



		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			super.onReadRemoteRssi(gatt, rssi, status);
			// RSSI readings go to the handler as what=2, with the value boxed in obj.
			Message m = new Message();
			m.what = 2;
			m.obj = rssi;
			handler.sendMessage(m);
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			System.out.println("status:"+status+" newState:"+newState);
			// Only a successful connect starts discovery; every other combination, including a
			// failed status, is handled as a loss of the link.
			if (newState == BluetoothProfile.STATE_CONNECTED&& status==BluetoothGatt.GATT_SUCCESS) {
                try {
					// The one-second pause blocks this callback thread before discovery starts.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				gatt.discoverServices();
				System.out.println(gatt.getDevice().getAddress()+" has connected");
				Intent intent = new Intent("com.drasanex.blue.DEVICE_DEVICE_CONNECTED");
				sendBroadcast(intent);
			}else{
                // The loop breaks right after the removal, so the for-each never advances over a
                // modified list. Both lists are matched by address, so a link that never reached
                // discovery is simply absent from both.
                for(BluetoothGatt bluetoothGatt: gatts){
                    if(bluetoothGatt.getDevice().getAddress().equals(gatt.getDevice().getAddress())){
                        gatts.remove(bluetoothGatt);
                        break;
                    }
                }
                for(int i = 0; i<drasanexDevices.size(); i++){
                    if(drasanexDevices.get(i).getAddress().equals(gatt.getDevice().getAddress())){
                        drasanexDevices.remove(i).stopReadRemoteRssi();
                        break;
                    }
                }
                gatt.close();
                // The disconnected broadcast is sent only for STATE_DISCONNECTED, but the cleanup
                // above runs for every other state too.
                if(newState==BluetoothGatt.STATE_DISCONNECTED){
                    Intent i = new Intent("com.drasanex.blue.DEVICE_DISCONNECTED");
                    i.putExtra("address",gatt.getDevice().getAddress());
                    sendBroadcast(i);
                }
                System.out.println(gatts.size()+"  =======  "+drasanexDevices.size());
                // When the last device goes, one extra broadcast tells receivers that nothing is
                // connected.
                if(gatts.size()==0&&drasanexDevices.size()==0){
                    Intent intent = new Intent("com.drasanex.blue.DEVICE_NONE_CONNECTED");
                    sendBroadcast(intent);
                }
			}
		}
        /**
         * Formats bytes as two-digit uppercase hex, each followed by a space, then appends " value
         * ". Negative bytes print in unsigned form, so {0x0A, (byte)0xFF} gives "0A FF  value ".
         */
        private String getStringValue(byte[] bytes){
            StringBuilder stringBuilder = new StringBuilder(bytes.length);

            for(byte byteChar : bytes){

                stringBuilder.append(String.format("%02X ", byteChar));
            }
            return stringBuilder.toString()+" value ";
        }
		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
			System.out.println("discover service");
			super.onServicesDiscovered(gatt, status);
			BluetoothGattService service = gatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"));
			// A device without the lights' service is no light: it is disconnected like a failed one.
			if(service==null){
				gatt.disconnect();
				return;
			}
			List<BluetoothGattCharacteristic> gattCharacteristics = service.getCharacteristics();
			DrasanexDevice drasanexDevice = new DrasanexDevice();
			System.out.println("start loop");
			// Each characteristic of the service is matched against fixed UUID strings and stored
			// in the matching DrasanexDevice slot. Unmatched characteristics are ignored, and
			// slots with no match stay unset.
			for(BluetoothGattCharacteristic gattCharacteristic: gattCharacteristics){
				if(gattCharacteristic.getUuid().toString().equals("0000fff1-0000-1000-8000-00805f9b34fb")){
					drasanexDevice.setColor_brightness(gattCharacteristic);
				}
				if(gattCharacteristic.getUuid().toString().equals("0000fff2-0000-1000-8000-00805f9b34fb")){
					drasanexDevice.setDelay(gattCharacteristic);
				}
				if(gattCharacteristic.getUuid().toString().equals("0000fff3-0000-1000-8000-00805f9b34fb")){
					drasanexDevice.setDelay_query(gattCharacteristic);
					System.out.println("value:");
				}
				if(gattCharacteristic.getUuid().toString().equals("0000fff5-0000-1000-8000-00805f9b34fb")){
					drasanexDevice.setState(gattCharacteristic);
				}
				if(gattCharacteristic.getUuid().toString().equals("0000fff7-0000-1000-8000-00805f9b34fb")){
					drasanexDevice.setColorflow(gattCharacteristic);
				}
				if(gattCharacteristic.getUuid().toString().equals("0000fffa-0000-1000-8000-00805f9b34fb")){
					drasanexDevice.setColorflow_query(gattCharacteristic);
				}
				if(gattCharacteristic.getUuid().toString().equals("0000fff8-0000-1000-8000-00805f9b34fb")){
					drasanexDevice.setName(gattCharacteristic);
				}
				if(gattCharacteristic.getUuid().toString().equals("0000fffe-0000-1000-8000-00805f9b34fb")){
					drasanexDevice.setPwd(gattCharacteristic);
				}
				if(gattCharacteristic.getUuid().toString().equals("0000fffd-0000-1000-8000-00805f9b34fb")){
					// The info characteristic is preset with "S " here but not written; setTrans
					// replaces the value before each of its writes.
					gattCharacteristic.setValue("S ");
					drasanexDevice.setInfo(gattCharacteristic);
				}
				if(gattCharacteristic.getUuid().toString().equals("0000fffc-0000-1000-8000-00805f9b34fb")){
					// The shadow characteristic is written "TE" at once, during discovery and
					// before the device joins the lists.
					gattCharacteristic.setValue("TE".getBytes());
					gatt.writeCharacteristic(gattCharacteristic);
					drasanexDevice.setShadow(gattCharacteristic);
				}
				if(gattCharacteristic.getUuid().toString().equals("0000fff4-0000-1000-8000-00805f9b34fb")){
					drasanexDevice.setDelay_query_notify(gattCharacteristic);
					// For these notify characteristics only the local flag is set here; the
					// descriptor write that makes the peripheral send is done by
					// setCharacteristicsNotification, as in delayNotification or getDefaultData.
					gatt.setCharacteristicNotification(gattCharacteristic, true);
				}
				if(gattCharacteristic.getUuid().toString().equals("0000fff6-0000-1000-8000-00805f9b34fb")){
					drasanexDevice.setState_notify(gattCharacteristic);				
				}
				if(gattCharacteristic.getUuid().toString().equals("0000fff9-0000-1000-8000-00805f9b34fb")){
					drasanexDevice.setName_notify(gattCharacteristic);				
					gatt.setCharacteristicNotification(gattCharacteristic, true);	
				}
				if(gattCharacteristic.getUuid().toString().equals("0000fffb-0000-1000-8000-00805f9b34fb")){
					drasanexDevice.setColorflow_query_notify(gattCharacteristic);
					gatt.setCharacteristicNotification(gattCharacteristic, true);
				}
			}
			drasanexDevice.setAddress(gatt.getDevice().getAddress());

			// An entry for the same address is replaced in place, so a reconnected device keeps
			// its index in both lists; j and k record where the old entries were. A device seen
			// for the first time is appended to the end of both lists.
			int j = -1,k=-1;
			for(int i = gatts.size()-1; i>=0; i--){
				if(gatts.get(i).getDevice().getAddress().equals(gatt.getDevice().getAddress())){
					gatts.remove(i);
					j = i;
				}
				if(drasanexDevices.get(i).getAddress().equals(gatt.getDevice().getAddress())){
					drasanexDevices.remove(i);
					k = i;
				}
			}
			if(j>-1){
				gatts.add(j,gatt);
			}else {
				gatts.add(gatt);
			}
			if(k>-1){
				drasanexDevices.add(k, drasanexDevice);
			}else {
				drasanexDevices.add(drasanexDevice);
			}
			System.out.println("add ok: gatt size:"+gatts.size()+"  devices size:"+drasanexDevices.size());
			// Only the very first device triggers getDefaultData, which enables state
			// notifications on device 0 and asks it for its state.
			if(gatts.size()==1){
				getDefaultData(DEFAULT_STATE);
				System.out.println("get default");
			}
			// Every newly discovered device is asked for its state with "S", whether or not it is
			// first, half a second later, once the "TE" write above has finished.
			final BluetoothGattCharacteristic cc = drasanexDevice.getState();
			cc.setValue("S".getBytes());
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					gatt.writeCharacteristic(cc);
				}
			}, 500);
			Intent intent = new Intent("com.drasanex.blue.DEVICE_CONNECTED");
			intent.putExtra("address",gatt.getDevice().getAddress());
			sendBroadcast(intent);

			// RSSI polling starts last and reports through the same handler; close, disconnect and
			// a lost link each stop it.
			drasanexDevice.startReadRemoteRssi(gatt,handler);
		}


		public void setTran(long time){
		}
		/**
		 * Picks a characteristic of the first device and a command by selector, first enabling
		 * notifications on the matching notify characteristic. For example, DEFAULT_DELAY selects
		 * the delay query, enables delay query notify and sets "RT". The write is deferred one
		 * second so the descriptor write can finish first.
		 */
		private void getDefaultData(int i){
			BluetoothGatt gatt = gatts.get(0);
			final BluetoothGattCharacteristic characteristic;
			switch (i){
				case DEFAULT_STATE:
					characteristic = drasanexDevices.get(0).getState();
					System.out.println("send :"+drasanexDevices.get(0).getState_notify());
					setCharacteristicsNotification(drasanexDevices.get(0).getState_notify(), gatt);

					characteristic.setValue("S".getBytes());
					break;
				case DEFAULT_NAME:
					characteristic = drasanexDevices.get(0).getName();
					setCharacteristicsNotification(drasanexDevices.get(0).getName_notify(), gatt);

					characteristic.setValue("NF,,,,,,,,,,,,,".getBytes());
					break;
				case DEFAULT_COLORFLOW:
					characteristic = drasanexDevices.get(0).getColorflow_query();
					setCharacteristicsNotification(drasanexDevices.get(0).getColorflow_query_notify(),gatt);

					characteristic.setValue("CF".getBytes());
					break;
				case DEFAULT_DELAY:
					characteristic = drasanexDevices.get(0).getDelay_query();
					setCharacteristicsNotification(drasanexDevices.get(0).getDelay_query_notify(),gatt);
					characteristic.setValue("RT".getBytes());
					break;

				// An unknown selector leaves characteristic null.
				default:characteristic=null;break;

			}
			// The posted task first checks that a device is still present. It then writes the
			// chosen command, requests state notifications again, sets "S" on the same
			// characteristic and writes it a second time.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(drasanexDevices.size()!=0){
						gatt.writeCharacteristic(characteristic);
						System.out.println("write default:"+characteristic.getUuid().toString());
						setCharacteristicsNotification(drasanexDevices.get(0).getState_notify(), gatt);
						System.out.println("send :"+drasanexDevices.get(0).getState_notify());
						setCharacteristicsNotification(drasanexDevices.get(0).getState_notify(), gatt);
						characteristic.setValue("S".getBytes());
						gatt.writeCharacteristic(characteristic);
					}
				}
			}, 1000);

		}
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicRead(gatt, characteristic, status);

            final StringBuilder stringBuilder = new StringBuilder(characteristic.getValue().length);
            for(byte byteChar : characteristic.getValue()){
                stringBuilder.append(String.format("%02X ", byteChar));
            }
            System.out.println("read from "+characteristic.getUuid().toString()+" data:"+stringBuilder.toString());
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);
			System.out.println(gatt.getDevice().getAddress()+"："+"　"+characteristic.getUuid().toString()+ "write success ,status:" + status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			super.onCharacteristicChanged(gatt, characteristic);
			System.out.println("notification");


			// The raw bytes pass through hex text and toStringValue, so zero bytes are dropped
			// before any parsing.
			final StringBuilder stringBuilder = new StringBuilder(characteristic.getValue().length);
			for(byte byteChar : characteristic.getValue())
				stringBuilder.append(String.format("%02X ", byteChar));

			String value = toStringValue(stringBuilder.toString());
			System.out.println(value);
			// A reply starting with "RTB" carries the delay value after the first space; for "RTB
			// 120", delayNotification becomes "120", which is broadcast. Replies without a second
			// part are ignored.
			if(value.startsWith("RTB")){
				String[] parts = value.split(" ");
				if(parts.length<2){
					return;
				}
				delayNotification  = parts[1];
				Intent intent = new Intent("com.drasanex.blue.DEVICE_DELAYNOTIFICATION");
				intent.putExtra("delayMsg",delayNotification);
				sendBroadcast(intent);
				return;
			}
			if(handler==null){
				return;
			}
			// Other replies are comma-separated: three integers for red, green and blue, then a
			// fourth field passed on as text. A reply with fewer than four fields, or with a
			// non-integer colour, is dropped.
			String[] s = value.split(",");
			if(s.length<4){
				return;
			}
			int R;
			int G;
			int B;
			try {
				R = Integer.valueOf(s[0]);
				G = Integer.valueOf(s[1]);
				B = Integer.valueOf(s[2]);
			} catch (NumberFormatException e) {
				return;
			}
			// For example, "10,20,30,50" gives Color.rgb(10,20,30) = 0xFF0A141E, which is
			// -16116706 as a signed int, so the handler gets what=1 with obj "-16116706,50".
			// Color.rgb expects each component in 0..255.
			int c = Color.rgb(R, G, B);

			Message m = new Message();
			m.what = 1;
			m.obj = c+","+s[3];
			handler.sendMessage(m);
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorRead(gatt, descriptor, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorWrite(gatt, descriptor, status);
			System.out.println("config success:"+status+"  uuid"+descriptor.getUuid().toString());
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			super.onReliableWriteCompleted(gatt, status);
			System.out.println("this is what?");
		}

	}
    
}
