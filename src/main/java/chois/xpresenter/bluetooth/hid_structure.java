/*
 * Builds fixed-layout report byte arrays that all start with the same header byte and passes each
 * to SendData, which sends it through one of two BLE singletons. Each builder allocates a fresh
 * array and stores it in a public static field, so the field holds the last report of that kind.
 * Only mouse reports carry the rolling sequence byte from getIndex.
 */
package chois.xpresenter.bluetooth;

public class hid_structure {
	
	public static byte[] MouseData = null;	
		
	public static byte[] UserData = null;	
		
	public static byte[] ConsumerData = null;
	
	public static byte[] KeyData = null;
	
	/**
	 * Starts at -1 so the first getIndex call returns 0.
	 */
	private static int index = -1;
	
	/**
	 * Counts 0..255 and then wraps. The byte cast turns 128..255 into -128..-1, so index 255 is
	 * sent as (byte)-1. The next call reaches 256, which is greater than 0xFF, so it resets to 0.
	 */
	private static byte getIndex(){
		index++;
		if(index > 0xFF)
			index = 0;
		
		return (byte) index;
	}
	
	public static void hid_mouse_send_byte(byte value1, byte value2, byte value3, byte value4)
	{
		// Eleven bytes, though only indices 0..6 are set; Java zero-fills the rest.
		MouseData = new byte[11];
		
		MouseData[0] = (byte) 0xA1;
		MouseData[1] = getIndex();
		MouseData[2] = 0x02;
		MouseData[3] = value1;
		MouseData[4] = value2;
		MouseData[5] = value3;
		MouseData[6] = value4;
		SendData(MouseData);
	}

	/**
	 * Same header and sequence layout as a mouse report, with all value bytes left at zero.
	 */
	public static void hid_mouse_realese_send_byte()
	{
		MouseData = new byte[11];
		
		MouseData[0] = (byte) 0xA1;
		MouseData[1] = getIndex();
		MouseData[2] = 0x02;
		SendData(MouseData);
	}
	
	public static void hid_consumer_send_byte(byte value1, byte value2, byte value3, byte value4)
	{
		ConsumerData = new byte[11];
		ConsumerData[0] = (byte) 0xA1;
		ConsumerData[1] = 0x08;
		ConsumerData[2] = value1;
		ConsumerData[3] = value2;
		ConsumerData[4] = value3;
		ConsumerData[5] = value4;
		SendData(ConsumerData);
	}
	
	/**
	 * value1 goes before the fixed 0x01, byte 4 is fixed at zero, and value2..value8 fill bytes 3
	 * and 5..10.
	 */
	public static void hid_key_press(byte value1, byte value2, byte value3, byte value4, byte value5, byte value6, byte value7, byte value8)
	{
		KeyData = new byte[11];
		KeyData[0] = (byte) 0xA1;
		KeyData[1] = value1;
		KeyData[2] = 0x01;
		KeyData[3] = value2;
		KeyData[4] = 0x00;
		KeyData[5] = value3;
		KeyData[6] = value4;
		KeyData[7] = value5;
		KeyData[8] = value6;
		KeyData[9] = value7;
		KeyData[10] = value8;
		SendData(KeyData);
	}
	/**
	 * Keeps value1 in byte 1 and zeroes every byte after the fixed 0x01.
	 */
	public static void hid_key_release(byte value1)
	{
		KeyData = new byte[11];
		KeyData[0] = (byte) 0xA1;
		KeyData[1] = value1;
		KeyData[2] = 0x01;
		KeyData[3] = 0x00;
		KeyData[4] = 0x00;
		KeyData[5] = 0x00;
		KeyData[6] = 0x00;
		KeyData[7] = 0x00;
		KeyData[8] = 0x00;
		KeyData[9] = 0x00;
		KeyData[10] = 0x00;
		SendData(KeyData);
	}
	
	public static void hid_user_send_byte(byte value1, byte value2, byte value3, byte value4, byte value5)
	{
		UserData = new byte[7];
		UserData[0] = (byte) 0xA1;
		UserData[1] = 0x07;
		UserData[2] = value1;
		UserData[3] = value2;
		UserData[4] = value3;
		UserData[5] = value4;
		UserData[6] = value5;
		SendData(UserData);
		
	}
	
	/**
	 * Creates a DongleListActivity instance to call checkDeviceApi18. If that returns true it
	 * sends through BleSingletonGoogleApi, otherwise through BleSingleton. If the chosen
	 * getInstance returns null, the report is dropped without notice.
	 */
	private static void SendData(byte[] data){
		if(new DongleListActivity().checkDeviceApi18()){
			BleSingletonGoogleApi bleSingleTonGoogleApi = BleSingletonGoogleApi.getInstance();
			if(bleSingleTonGoogleApi != null)
				bleSingleTonGoogleApi.send(data);
		} else {
			BleSingleton bleSingleTon = BleSingleton.getInstance();
			if(bleSingleTon != null)
				bleSingleTon.send(data);
		}
	}
	
}
