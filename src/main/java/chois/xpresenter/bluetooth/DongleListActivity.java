/*
 * Shows the nearby BLE dongles whose names match, and lets the user connect or disconnect one by
 * tapping its row, rename or delete it through a pop-up, and open the presentation, mouse or help
 * screens. Below SDK 18 it uses one BLE singleton and from 18 up the other, passing itself as the
 * callback. Scan results and connection events come back through the
 * BluetoothGattCallbackInterface methods. Four lists are kept index-aligned: the MyItem rows, MAC
 * addresses, BluetoothDevice objects and check flags. Scanning starts in onStart, onResume and
 * onRestart and stops in onStop, and onDestroy disconnects and closes the singleton.
 */
package chois.xpresenter.bluetooth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import chois.xpresenter.R;
import chois.xpresenter.customListView.MyItem;
import chois.xpresenter.customListView.MyListAdapter;
import chois.xpresenter.customListView.PullToRefreshListView;
import chois.xpresenter.customListView.devicenameView;
import chois.xpresenter.main.MouseActivity;
import chois.xpresenter.main.PresentationActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class DongleListActivity extends Activity implements
		BluetoothGattCallbackInterface {

	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	public static final int MESSAGE_DEVICE_FOUND = 6;
	public static final int MESSAGE_BLE_SERVICE_READY = 7;
	public static final int MESSAGE_BLE_SERVICE_MALFUNCTION = -7;

	public static final String DEVICE_ADRESS = "device_name";
	public static final String TOAST = "toast";

	public static final int REQUEST_ENABLE_BT = 1;

	/**
	 * Raised while a scan result's row refresh is posted, and lowered by a handler 500 ms later;
	 * it is public static so other code can read it.
	 */
	public static boolean preventListViewError = false;
	/**
	 * Passed to PresentationActivity as the "connectStatus" extra when the presentation button is
	 * pressed.
	 */
	private static boolean ConnectionFlag = false;
	/**
	 * Reset to false on every onStart.
	 */
	static boolean CheckOut = false;

	private ProgressDialog bluetoothSearchDialog = null;
	private AlertDialog bluetoothConnectDialog = null;
	private BluetoothAdapter bluetoothAdapter = null;
	private TimerTask searchTimerTask = null;
	private Timer searchTimer = null;
	private TimerTask connectingTimerTask = null;
	private Timer connectingTimer = null;
	/**
	 * One entry per row, aligned with macList and dongleList; an entry is set to 1 when its device
	 * is found again and for every row whenever any row is tapped.
	 */
	private ArrayList<Integer> connectCheckList;
	/**
	 * The search dialog closes itself after 10 000 ms, and the connecting dialog after 5 000 ms.
	 */
	private final long SEARCH_DURATION = 10000L;
	private final long CONNECT_DURATION = 5000L;

	private ArrayList<String> macList;
	private ArrayList<BluetoothDevice> dongleList;

	private static PullToRefreshListView devicelist; // 문구 변경할때는 xml을 직접수정
	private ArrayList<MyItem> list; // 아이템 클래스
	private MyItem item;
	private MyListAdapter myAdapter;

	private LinearLayout devicelist_layout;
	/**
	 * Static so that the static connectHandler can reset their images.
	 */
	static ImageView imgPT, imgMouse, imgHelp;

	private int selectedBtnPos;
	/**
	 * The row last tapped; onConnectAndFoundCharacteristics uses it to switch that row's icon to
	 * connected.
	 */
	private int selectedItemPos;

	/**
	 * True only when the system enable-Bluetooth request came back with RESULT_OK; while it is
	 * true, a refresh, a disconnect from a tap on API 18+, or onRestart relaunches this activity.
	 */
	private boolean mBluetoothAdapterEnable = false;

	/**
	 * Read from the extra that restartActivity sets; when it is true, onCreate schedules a delayed
	 * rescan.
	 */
	private boolean isReStart = false;
	private static Vibrator mVib; // 진동객체
	private static boolean isVibration;
	private static boolean isSound;
	private static SoundPool soundpool;
	private static int soundresource;

	boolean isBluetoothConnect;
	boolean isDisconnecting;
	/**
	 * True from onStart until onStop; while it is false, scan results add no rows.
	 */
	boolean isFocusActivity;

	public static String address;
	public static short rssi;

	private final String TAG = "DongleListActivity";

	private BroadcastReceiver mReceiver;

	SharedPreferences pref;
	SharedPreferences.Editor edit;

	private static final int DEVICENAMEVIEW = 0;
	public static FrameLayout ptr_bg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate()");
		setContentView(R.layout.setdevice);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		isReStart = getIntent().getBooleanExtra("isReStart", false);

		// The singleton is set up with this activity as context and callback before init() runs
		// the BLE start-up that uses it.
		if (checkDeviceApi18()) {
			BleSingletonGoogleApi.getInstance().initBleSingleton(this, this);
		} else {
			BleSingleton.getInstance().initBleSingleton(this, this);
		}

		init();
		// Must run after init(), because it reads the preferences that init() opens.
		initSound();

		if (isReStart == true) // 블루투스 켜라 했을 때만 나오는 화면은 잠깐 딜레이하고 설정해줘야 함
		{
			runOnUiThread(new Runnable() {
				public void run() {

					// The Handler is built on the UI thread, so the rescan runs there one second
					// after start-up.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							if (checkDeviceApi18())
								BleSingletonGoogleApi.getInstance().scanAgain(
										true);
							else
								BleSingleton.getInstance().scanAgain(true);
						}
					}, 1000);
				}
			});
		}
	}

	/**
	 * Starts a fresh instance carrying isReStart=true and finishes the given one, so onCreate runs
	 * init() again and then the delayed rescan.
	 */
	public static void restartActivity(Activity act) {
		Intent intent = new Intent();
		intent.putExtra("isReStart", true);
		intent.setClass(act, DongleListActivity.class);
		act.startActivity(intent);
		act.finish();
	}

	/**
	 * The preferences are opened first, because the rename pop-up listener set up in
	 * initDongleListView writes through edit and reads through pref.
	 */
	private void init() {
		Log.d(TAG, "init()");
		pref = getSharedPreferences("introPass", MODE_PRIVATE);
		edit = pref.edit();

		imgPT = (ImageView) findViewById(R.id.setdevice_btn_pt);
		imgMouse = (ImageView) findViewById(R.id.setdevice_btn_mouse);
		imgHelp = (ImageView) findViewById(R.id.setdevice_help);

		initDongleListView();
		initBleAndScan();
		buttonListener();
	}

	private void initSound() {
		// Both settings default to on; reading them again in each onStart picks up changes made on
		// other screens.
		isVibration = pref.getBoolean("vibration", true);
		isSound = pref.getBoolean("sound", true);
		// The pool plays one stream at a time. It is rebuilt each time this runs, including on
		// every onStart, and the one it replaces is released.
		if (soundpool != null)
			soundpool.release();
		soundpool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		mVib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		soundresource = soundpool.load(this, R.raw.ddok, 1);
	}

	/**
	 * Static and built on the static pool and vibrator, so it works only after initSound has run
	 * at least once.
	 */
	public static void actSoundAndVib() {
		if (isSound) {
			Log.w("sound", "sound");
			soundpool.play(soundresource, 1, 1, 0, 0, 1);
		}

		if (isVibration) {
			mVib.vibrate(500); // 0.5초간 진동
		}
	}

	/**
	 * Only starts the BLE stack here. Scans begin in onStart and in
	 * onAppRegisteredInvokedWithSuccess.
	 */
	private void initBleAndScan() {
		Log.d(TAG,
				"initBleAndScan is running Thread name : "
						+ Thread.currentThread().getName());

		// BLE start-up runs here, within onCreate, so it has run before onStart's first scan.
		if (checkDeviceApi18()) {
			initBleApi18();
		} else {
			if (!BleSingleton.getInstance().startBle()) {
				Log.e(TAG, "startBle() failed");
			}
		}
	}

	// device list (Custom List View(PullToRefreshListView xml)
	private void initDongleListView() {

		Log.d(TAG, "ChoiceDeviceListView()");

		// 초기화
		ptr_bg = (FrameLayout) findViewById(R.id.ptr_bg); // 아래 기능이 되는 viewgroup
															// 설정

		connectCheckList = new ArrayList<Integer>();
		macList = new ArrayList<String>();
		dongleList = new ArrayList<BluetoothDevice>();
		list = new ArrayList<MyItem>();
		// The adapter reads the same list object, so row changes appear only after refreshAdapter
		// calls notifyDataSetChanged.
		myAdapter = new MyListAdapter(this, R.layout.my_devicelist, list);

		devicelist_layout = (LinearLayout) findViewById(R.id.devicelist_lyaout);
		devicelist = (PullToRefreshListView) findViewById(R.id.list_ip); // 문구
																			// 변경할때는
																			// xml을
																			// 직접수정
		devicelist.setAdapter(myAdapter);
		// Divider
		devicelist.setDivider(new ColorDrawable(Color.TRANSPARENT));
		devicelist.setDividerHeight(20);
		// CLick
		devicelist.setOnItemClickListener(deviceClickListener);
		// A pull empties all four lists together and relaunches the activity if Bluetooth was
		// switched on through the request. It then rescans and ends the spinner after 2 s if no
		// scan result ended it first.
		devicelist
				.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

					@Override
					public void onRefresh() {
						Log.i(TAG, "onRefresh");
						clearList(list);
						connectCheckList.clear();
						macList.clear();
						dongleList.clear();
						if (mBluetoothAdapterEnable) {
							restartActivity(DongleListActivity.this);
						}
						refreshAdapter();
						if (checkDeviceApi18())
							BleSingletonGoogleApi.getInstance()
									.scanAgain(true);
						else
							BleSingleton.getInstance().scanAgain(true);

						devicelist.postDelayed(new Runnable() {
							public void run() {
								if (devicelist.isRefreshing())
									devicelist.onRefreshComplete();
							}
						}, 2000);
					}
				});

		myAdapter
				.setOnImageClickListener(new MyListAdapter.OnImageClickListener() {
					@Override
					public void onImageClick(int position, View v) // 화살표
																	// 이미지 눌렀을때
																	// 실행되는
																	// 부분
					{
						selectedBtnPos = position;

						// The row index is kept in preferences so onActivityResult can find which
						// row the pop-up was about.
						edit.putInt("selectedItemNum", position);
						edit.commit();
						int selectedItemNum = pref.getInt("selectedItemNum", 0);

						System.out.println("check_1: " + position);
						System.out.println("check_2: " + selectedItemNum);

						Intent intent = new Intent(DongleListActivity.this,
								devicenameView.class);
						// The pop-up receives the y position of the tapped row and the row's
						// current name.
						intent.putExtra("pos", getDevicenameViewPos(position)); // devicenameView를
																				// 출력하고
																				// 싶은
																				// 위치
																				// y값
																				// 전달
						intent.putExtra("devicename", list.get(position)
								.getName()); // 그 속성의 devicename을
												// devicenameView 명칭에
												// 출력하고 싶어서 전달
						startActivityForResult(intent, DEVICENAMEVIEW);
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode) {

		case REQUEST_ENABLE_BT:
			// Only RESULT_OK counts as enabled; a refusal or cancel leaves the flag false.
			mBluetoothAdapterEnable = resultCode == RESULT_OK;
			break;

		case DEVICENAMEVIEW:
			int selectedItemNum = pref.getInt("selectedItemNum", 0);

			// A disconnect may have emptied the lists while the pop-up was open; the rename
			// then has no row left to name.
			if (resultCode == RESULT_OK && selectedItemNum < macList.size()) { // 장치명 수정을 했을 경우
				// When the pop-up returns no "newDevicename" extra, the name falls back to
				// "X-pointer".
				String name = intent.getExtras().getString("newDevicename",
						"X-pointer");

				// Stored under the MAC address, so checkRegisteredDevice shows the new name
				// whenever this dongle is found again.
				edit.putString(macList.get(selectedItemNum).toString(), name); // mac address를
																				// key로 하여
																				// 장치명을 저장
				edit.commit();

				list.get(selectedItemNum).setName(name);
				refreshAdapter();

			} else if (resultCode == RESULT_FIRST_USER) { // 삭제버튼을 눌러 장치삭제 할 경우

				// Deleting a row first disconnects if that row is the connected device, then drops
				// its saved name and removes the index from all four lists. If the index is out of
				// range, the exception is caught and only printed.
				try {
					String addr;

					if (checkDeviceApi18())
						addr = BleSingletonGoogleApi.getInstance()
								.getMacAddressOfConnectedDevice();
					else
						addr = BleSingleton.getInstance()
								.getMacAddressOfConnectedDevice();

					if ((addr != null)
							&& (addr.equals(macList.get(selectedItemNum)))) {
						Toast.makeText(this, "Disconnect", Toast.LENGTH_SHORT)
								.show();
						if (checkDeviceApi18())
							BleSingletonGoogleApi.getInstance()
									.disconnectIfAny();
						else
							BleSingleton.getInstance().disconnectIfAny();
					}
					edit.remove(macList.get(selectedItemNum).toString());
					edit.commit();
					removeList(list, selectedItemNum);
					macList.remove(selectedItemNum);
					dongleList.remove(selectedItemNum);
					connectCheckList.remove(selectedItemNum);
					refreshAdapter();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		}
	}

	public int getDevicenameViewPos(int pos) // 화살표를 눌렀을때 해당 위치 y값을 확인함
	{ // pos는 adapter 기준 위치이고, 리스트뷰의 child index와 다를 수 있으므로
		// 첫 child의 id만큼 빼서 child 위치를 구한다.
		int topChildId = devicelist.getChildAt(0).getId(); // dummy or real child
		// The adapter position is turned into a child index by subtracting the first child's id;
		// for example, position 3 with a first-child id of 1 gives child 2.
		int childPos = pos - topChildId;
		Log.w("pos", "childPos : " + childPos + " / getId : " + topChildId);

		// Returns the layout's y plus that child's y plus 90, which is where the pop-up is placed.
		return (int) (devicelist_layout.getY() + devicelist.getChildAt(childPos)
				.getY() + 90); // 해당 child의 y값에 90을 더한 위치를 return한다.
	}

	/**
	 * Adds a row for a newly seen dongle, or only flags an existing one. A row whose MAC is
	 * already listed gets its flag set to 1 and no duplicate row. A new row uses the saved name if
	 * there is one, otherwise the advertised name, and starts with the off icon.
	 */
	private void checkRegisteredDevice(BluetoothDevice device) {

		String macAddr = device.getAddress();
		String deviceName = pref.getString(macAddr, null); // macaddress 값을 key 값으로
															// device name 값으로 접근

		if (deviceName != null) // 수정한 이름이 있으면 devicename으로 다시 추가
		{
			for (int i = 0; i < macList.size(); i++) {
				if (macList.get(i).equals(macAddr)) {
					connectCheckList.set(i, 1);
					return;
				}
			}
			item = new MyItem(R.drawable.devicename_connect_off, deviceName);
			// The row is appended through runOnUiThread, while the MAC, device and flag are
			// appended at once on the calling thread.
			addList(list, item);
			macList.add(macAddr);
			dongleList.add(device);
			connectCheckList.add(1);

			runOnUiThread(new Runnable() {
				public void run() {
					Log.d(TAG, "adpater noti 2 Thread thread name : "
							+ Thread.currentThread());
					// The flag stays up for 500 ms around the adapter refresh, then the delayed
					// handler lowers it.
					preventListViewError = true;
					refreshAdapter();
					new Handler().postDelayed(new Runnable() {
						public void run() {
							preventListViewError = false; // 500ms 후 해제
						}
					}, 500);
				}
			});
			return;
		} else {
			for (int i = 0; i < macList.size(); i++) {
				if (macList.get(i).equals(macAddr)) {
					connectCheckList.set(i, 1);
					return;
				}
			}
			item = new MyItem(R.drawable.devicename_connect_off,
					device.getName());
			addList(list, item);
			macList.add(macAddr);
			dongleList.add(device);
			connectCheckList.add(1);

			runOnUiThread(new Runnable() {
				public void run() {
					Log.d(TAG, "adapter noti 3 Thread thread name : "
							+ Thread.currentThread());
					preventListViewError = true;
					refreshAdapter();
					new Handler().postDelayed(new Runnable() {
						public void run() {
							preventListViewError = false;
						}
					}, 500);
				}
			});
		}
	}

	public boolean isNameXPointer(String name) {
		// Each pattern needs at least one character before the word. "X-pointer SMART" passes both
		// tests, but "pointerSMART" fails the first because nothing comes before "pointer".
		if (name.matches(".*.pointer.*") && name.matches(".*.MART.*")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A tap handles three cases. With nothing connected, it shows the connecting dialog and
	 * connects. If the tapped dongle is the connected one, it disconnects. If another dongle is
	 * connected, it disconnects, waits 250 ms and connects to the tapped one.
	 */
	private AdapterView.OnItemClickListener deviceClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> av, View v, int clickedPos,
				long id) {

			selectedItemPos = clickedPos;
			for (int i = 0; i < macList.size(); i++) {
				connectCheckList.set(i, 1);
			}

			// This local shadows the static address field for the rest of the listener.
			String address = macList.get(clickedPos);

			if (checkDeviceApi18()) {
				if (BleSingletonGoogleApi.getInstance()
						.getMacAddressOfConnectedDevice() == null) {
					showConnectingDialog();
					Log.i(TAG,
							"request connect to "
									+ dongleList.get(clickedPos).getName());
					// The API 18+ singleton connects by MAC string; the older one, below, takes
					// the BluetoothDevice and stops scanning before the first connect.
					BleSingletonGoogleApi.getInstance().connect(address);
				} else if (BleSingletonGoogleApi.getInstance()
						.getMacAddressOfConnectedDevice().equals(address)) {
					Toast.makeText(
							DongleListActivity.this,
							DongleListActivity.this.getResources().getString(
									R.string.disconnected), Toast.LENGTH_SHORT)
							.show();
					BleSingletonGoogleApi.getInstance().disconnectIfAny();
					if (mBluetoothAdapterEnable) {
						restartActivity(DongleListActivity.this);
					}
				} else {
					BleSingletonGoogleApi.getInstance().disconnectIfAny();
					try {
						// Pauses 250 ms between the disconnect and the new connect on the thread
						// that handles the tap.
						Thread.sleep(250);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					showConnectingDialog();
					BleSingletonGoogleApi.getInstance().connect(address);
				}
			} else {
				if (BleSingleton.getInstance().getMacAddressOfConnectedDevice() == null) {
					showConnectingDialog();
					Log.i(TAG,
							"request connect to "
									+ dongleList.get(clickedPos).getName());
					BleSingleton.getInstance().scan(false);
					BleSingleton.getInstance().connect(
							dongleList.get(clickedPos), false);
				} else if (BleSingleton.getInstance()
						.getMacAddressOfConnectedDevice().equals(address)) {
					Toast.makeText(DongleListActivity.this, "Disconnecting",
							Toast.LENGTH_SHORT).show();
					BleSingleton.getInstance().disconnectIfAny();
				} else {
					BleSingleton.getInstance().disconnectIfAny();
					try {
						Thread.sleep(250);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					showConnectingDialog();
					BleSingleton.getInstance().connect(
							dongleList.get(clickedPos), false);
				}
			}
		}
	};

	private void buttonListener() {
		// The listener returns true, so this view consumes every touch, and the pull gesture on it
		// is handled by ptr_bg_listener.
		ptr_bg.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				ptr_bg_listener(v, event);
				return true;
			}
		});
	}

	/**
	 * On press it plays the feedback and shows the release image. On release it does the same
	 * reset, relaunch and rescan as a pull-to-refresh, shows the searching image, and after 2 s
	 * shows the down image.
	 */
	public void ptr_bg_listener(View v, MotionEvent touch) {

		if (touch.getAction() == MotionEvent.ACTION_DOWN) {
			actSoundAndVib();
			ptr_bg.setBackgroundResource(R.drawable.ptr_release);
		} else if (touch.getAction() == MotionEvent.ACTION_UP) {
			ptr_bg.setBackgroundResource(R.drawable.ptr_searching);
			Log.i(TAG, "onRefresh");
			clearList(list);
			connectCheckList.clear();
			macList.clear();
			dongleList.clear();
			if (mBluetoothAdapterEnable) {
				restartActivity(DongleListActivity.this);
			}
			refreshAdapter();
			if (checkDeviceApi18())
				BleSingletonGoogleApi.getInstance().scanAgain(true);
			else
				BleSingleton.getInstance().scanAgain(true);
			devicelist.postDelayed(new Runnable() {
				public void run() {
					if (devicelist.isRefreshing())
						devicelist.onRefreshComplete();
				}
			}, 2000);

			// A one-off Handler on the UI thread; its single delayed message, sent 2 000 ms later,
			// resets the background.
			new Handler() {
				public void handleMessage(Message msg) {

					DongleListActivity.ptr_bg
							.setBackgroundResource(R.drawable.ptr_down);

				}
			}.sendEmptyMessageDelayed(0, 2000);
		}
	}

	/**
	 * Message 0 puts all three button images back to their ready state; mOnClick sends it 200 ms
	 * after showing a pressed image.
	 */
	static Handler connectHandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0:
				imgPT.setImageResource(R.drawable.connect_btn_pt_ready);
				imgMouse.setImageResource(R.drawable.connect_btn_mouse_ready);
				imgHelp.setImageResource(R.drawable.help_ready);

				break;
			}
		};
	};

	public void mOnClick(View v) {

		actSoundAndVib();
		Log.w(TAG, "mOnClick " + v.getId());

		if (v.getId() == R.id.setdevice_btn_pt) {
			imgPT.setImageResource(R.drawable.connect_btn_pt_over);
			connectHandler.sendEmptyMessageDelayed(0, 200);

			Intent intent = new Intent(DongleListActivity.this,
					PresentationActivity.class);
			// REORDER_TO_FRONT brings a running instance of the target screen forward instead of
			// stacking another.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("connectStatus", ConnectionFlag);
			startActivity(intent);
		}

		else if (v.getId() == R.id.setdevice_btn_mouse) {
			imgMouse.setImageResource(R.drawable.connect_btn_mouse_over);
			connectHandler.sendEmptyMessageDelayed(0, 200);

			Intent intent = new Intent(DongleListActivity.this,
					MouseActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}

		else if (v.getId() == R.id.setdevice_help) {
			imgHelp.setImageResource(R.drawable.help_over);
			connectHandler.sendEmptyMessageDelayed(0, 200);

			Intent intent = new Intent(DongleListActivity.this,
					ConnectHelp.class);
			startActivity(intent);
		}
	}

	/**
	 * Builds and shows the dialog on the UI thread, then starts the 10 s timer that closes it.
	 */
	private void showSearchDialog() {
		runOnUiThread(new Runnable() {
			public void run() {

				Log.d(TAG, "showSearchDialog Thread thread name : "
						+ Thread.currentThread());
				bluetoothSearchDialog = new ProgressDialog(
						DongleListActivity.this);
				bluetoothSearchDialog.setMessage(DongleListActivity.this
						.getResources().getString(R.string.Searching));
				bluetoothSearchDialog.setCancelable(true);
				bluetoothSearchDialog.show();
				startSearchDialogDisposeTimer();
			}
		});
	}

	private void showNoDeviceToast() {

		runOnUiThread(new Runnable() {
			public void run() {
				Log.d(TAG, "showNoDeviceToast Thread thread name : "
						+ Thread.currentThread());

				list.size();
			}
		});
	}

	private void startSearchDialogDisposeTimer() throws NullPointerException {
		// The task runs on the Timer's own thread; onScanResultInvoked cancels it as soon as a
		// matching dongle is found.
		searchTimerTask = new TimerTask() {
			public void run() {
				Log.d(TAG, "The search timer expired.");
				if (bluetoothSearchDialog != null) {
					bluetoothSearchDialog.cancel();
				}
				showNoDeviceToast();
			}
		};

		try {
			searchTimer = new Timer();
			searchTimer.schedule(searchTimerTask, SEARCH_DURATION);
		} catch (Exception e1) {
			Log.d(TAG, "timer exception");
		}
	}

	/**
	 * Cancels and purges both objects and nulls them, so a second call, or a call with no timer
	 * running, does nothing.
	 */
	private void stopSearchDialogDisposeTimer() {
		Log.d(TAG, "invoked stopTimer().");
		if (searchTimerTask != null) {
			searchTimerTask.cancel();
			searchTimerTask = null;
		}
		if (searchTimer != null) {
			searchTimer.cancel();
			searchTimer.purge();
			searchTimer = null;
		}
	}

	/**
	 * The Cancel button stops the connection attempt, disconnects if a link is already up, and
	 * closes the dialog. The dialog also closes when the 5 s timer fires or when
	 * onConnectAndFoundCharacteristics reports success.
	 */
	private void showConnectingDialog() {

		View progressbar = getLayoutInflater().inflate(
				R.layout.myconnect_dialog, null);
		AlertDialog.Builder createBluetoothConnectDialog = new AlertDialog.Builder(
				this);

		createBluetoothConnectDialog.setTitle(getResources().getString(
				R.string.please_wait));
		createBluetoothConnectDialog.setPositiveButton(
				getResources().getString(R.string.Cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (checkDeviceApi18()) {
							BleSingletonGoogleApi.getInstance()
									.stopConnection();
							if (BleSingletonGoogleApi.getInstance()
									.isConnected()) {
								BleSingletonGoogleApi.getInstance()
										.disconnectIfAny();
							}
						} else {
							BleSingleton.getInstance().stopConnection();
							if (BleSingleton.getInstance().isConnected()) {
								BleSingleton.getInstance().disconnectIfAny();
							}
						}
						if (bluetoothConnectDialog != null) {
							bluetoothConnectDialog.cancel();
						}
					}
				});

		createBluetoothConnectDialog.setView(progressbar);
		bluetoothConnectDialog = createBluetoothConnectDialog.create();
		bluetoothConnectDialog.show();
		startConnecingDialogDisposeTimer();
	}

	/**
	 * Shows the toast only on API 18+; below that, the timeout just closes the dialog.
	 */
	private void showFailConnectToast() {

		runOnUiThread(new Runnable() {
			public void run() {
				Log.d(TAG, "showNoDeviceToast Thread thread name : "
						+ Thread.currentThread());

				if (checkDeviceApi18()) {
					Toast.makeText(DongleListActivity.this, "disconnected",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private void startConnecingDialogDisposeTimer() throws NullPointerException {
		// Fires after CONNECT_DURATION (5 000 ms) on the Timer thread unless
		// stopConnecingDialogDisposeTimer runs first on a successful connection.
		connectingTimerTask = new TimerTask() {
			public void run() {
				Log.d(TAG, "The search timer expired.");
				if (bluetoothConnectDialog != null) {
					bluetoothConnectDialog.cancel();
				}
				showFailConnectToast();
			}
		};

		try {
			connectingTimer = new Timer();
			connectingTimer.schedule(connectingTimerTask, CONNECT_DURATION);
		} catch (Exception e1) {
			Log.d(TAG, "timer exception");
		}
	}

	/**
	 * Also ends any pull-to-refresh spinner before cancelling the connect timeout.
	 */
	private void stopConnecingDialogDisposeTimer() {
		Log.d(TAG, "invoked stopTimer().");
		if (devicelist.isRefreshing()) {
			devicelist.onRefreshComplete();
		}
		if (connectingTimerTask != null) {
			connectingTimerTask.cancel();
			connectingTimerTask = null;
		}
		if (connectingTimer != null) {
			connectingTimer.cancel();
			connectingTimer.purge();
			connectingTimer = null;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		isFocusActivity = true;
		// Sound settings are reloaded here so changes made on the settings screens take effect
		// when this screen returns.
		initSound();
		// 블루투스가 가능한 상태 startScan()
		// checkDeviceApi18 : checking current version of device
		// if api is 18 or higher >> return true
		// others : return false
		if (checkDeviceApi18()) {
			BleSingletonGoogleApi.getInstance().scan(true);
		} else
			BleSingleton.getInstance().scan(true);

		CheckOut = false;
		Log.d(TAG, "onStart()");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume().");
		isFocusActivity = true;
		// On API 18+ a scan is requested here as well as in onStart, so it also restarts after a
		// pause that did not stop the activity.
		if (checkDeviceApi18()) {
			BleSingletonGoogleApi.getInstance().scan(true);
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		Log.d(TAG, "onRestart()");
		if (checkDeviceApi18())
			BleSingletonGoogleApi.getInstance().scan(true);
		else
			BleSingleton.getInstance().scan(true);
		// Coming back to this screen after Bluetooth was switched on through the request
		// relaunches the activity with a fresh list.
		if (mBluetoothAdapterEnable) {
			restartActivity(DongleListActivity.this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause().");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i(TAG, "onStop().");
		// Clearing the focus flag here stops later scan results from adding rows while the screen
		// is hidden.
		isFocusActivity = false;
		if (checkDeviceApi18())
			BleSingletonGoogleApi.getInstance().scan(false);
		else
			BleSingleton.getInstance().scan(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy()");
		// disconnect if any connection exists and close profile
		if (checkDeviceApi18()) {
			// The API 18+ singleton is closed with close(), the older one with closeProfile().
			BleSingletonGoogleApi.getInstance().disconnectIfAny();
			BleSingletonGoogleApi.getInstance().close(); // if the context go
															// away, call close.
		} else {
			BleSingleton.getInstance().disconnectIfAny();
			BleSingleton.getInstance().closeProfile();
		}

		finish();
	}

	//
	// ////////////////////////////////////////////////////////////////////////
	//
	// implement BluetoothGattCallbackInterface:
	//
	// ////////////////////////////////////////////////////////////////////////
	@Override
	public void onAppRegisteredInvokedWithSuccess() {
		// Scanning starts only once the singleton reports a successful registration; a refused
		// scan is only logged.
		Log.d(TAG, "onAppRegisteredInvokedWithSuccess()");

		// Once registration is really done, proceed with below:
		if (checkDeviceApi18()) {
			if (BleSingletonGoogleApi.getInstance().scan(true) == false) {
				Log.e(TAG, "bleSCan failed:: onAppRegisteredInvokedWithSuccess");
			}
		} else {
			if (BleSingleton.getInstance().scan(true) == false) {
				Log.e(TAG, "bleSCan failed:: onAppRegisteredInvokedWithSuccess");
			}
		}
	}

	@Override
	public void onAppRegisteredInvokedWithFailure() {
		// A failed registration is only logged; no scan is started.
		Log.d(TAG, "onAppRegisteredInvokedWithFailure");
	}

	@Override
	public void onScanResultInvoked(BluetoothDevice device) {
		Log.d(TAG, "onScanResultInvoked");

		String deviceName;

		// A null device, a null name or a name that fails isNameXPointer is dropped. Each of these
		// still ends a running pull-to-refresh spinner.
		if (device == null) {
			Log.d(TAG, "----> device is null.");
			if (devicelist.isRefreshing())
				devicelist.onRefreshComplete();
			return;
		}

		deviceName = device.getName();

		if (deviceName == null) {
			Log.d(TAG, "----> device name is null.");
			if (devicelist.isRefreshing())
				devicelist.onRefreshComplete();
			return;
		}

		if (!isNameXPointer(deviceName)) {
			Log.i(TAG, "----> found garbage device " + deviceName);
			if (devicelist.isRefreshing())
				devicelist.onRefreshComplete();
			return;
		}

		Log.i(TAG, "----> found X-SMART device setDevice " + deviceName);

		// 현재 Activity에서 보여줄거니까 백그라운드에서 state가 change 됬을 경우 update를 하지 않는다.
		if (isFocusActivity) {
			// The row is added only while this screen is visible. The search dialog and timer
			// below are cleared either way.
			checkRegisteredDevice(device);
		}

		// need to dispose search dialog and timer
		if (bluetoothSearchDialog != null) {
			Log.d(TAG, "dispose Search Dialog");
			runOnUiThread(new Runnable() {
				public void run() {
					bluetoothSearchDialog.cancel();
				}
			});
		}
		if (devicelist.isRefreshing())
			devicelist.onRefreshComplete();

		checkDeviceApi18();
		stopSearchDialogDisposeTimer();
	}

	@Override
	public void onConnectionStateChangeInvokedBecauseOfDisconnection(
			BluetoothDevice device) {
		// A disconnect empties all four lists and the view, then rescans, so rows come back only
		// as dongles are found again.
		String deviceName = "unKnown";
		if (device != null)
			deviceName = device.getName();
		Log.d(TAG,
				"onConnectionStateChangeInvokedBecauseOfDisconnection: disconnected with "
						+ deviceName);
		clearList(list);
		connectCheckList.clear();
		macList.clear();
		dongleList.clear();
		runOnUiThread(new Runnable() {
			public void run() {
				Log.d(TAG, "adapter noti Thread thread name : "
						+ Thread.currentThread());

				refreshAdapter();
			}
		});

		// start scan again automatically
		if (checkDeviceApi18())
			BleSingletonGoogleApi.getInstance().scanAgain(true);
		else
			BleSingleton.getInstance().scanAgain(true);
	}

	@Override
	public void onConnectAndFoundCharacteristics() {
		// Switches the row last tapped to the connected icon. If the lists changed after the tap
		// and that index is gone, the IndexOutOfBoundsException is caught and only logged, and the
		// toast and dialog closing still follow.
		Log.d(TAG, "onConnectAndFoundCharacteristics");
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					list.get(selectedItemPos).setIcon(
							R.drawable.devicename_connect_on);
				} catch (IndexOutOfBoundsException e) {
					Log.d(TAG, "indexOutOfBoundsException");
				}
				refreshAdapter();
				Toast.makeText(
						DongleListActivity.this,
						DongleListActivity.this.getResources().getString(
								R.string.connected), Toast.LENGTH_SHORT)
						.show();
				if (bluetoothConnectDialog != null) {
					bluetoothConnectDialog.dismiss();
					stopConnecingDialogDisposeTimer();
				}
			}
		});
	}

	/**
	 * Synchronized on the activity, so two refreshes never notify the adapter at the same time.
	 */
	private synchronized void refreshAdapter() {
		myAdapter.notifyDataSetChanged();
	}

	public boolean checkDeviceApi18() {
		// True for any SDK level of 18 or above, false below it; for example, 17 gives false, 18
		// gives true and 21 gives true.
		if (Build.VERSION.SDK_INT == 18 || Build.VERSION.SDK_INT == 19
				|| Build.VERSION.SDK_INT > 18) {
			return true;
		} else
			return false;
	}

	private void initBleApi18() {
		// A failed startBle is only logged; the adapter is still fetched, and the enable request
		// is made if Bluetooth is off.
		if (BleSingletonGoogleApi.getInstance().startBle(this) == false) {
			Log.e(TAG, "startBle() failed");
		}

		bluetoothAdapter = BleSingletonGoogleApi.getInstance()
				.getBluetoothAdapter();
		if (bluetoothAdapter != null) {
			if (!bluetoothAdapter.isEnabled()) {
				// 블루투스 활성화
				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				// The user's answer comes back to onActivityResult under REQUEST_ENABLE_BT and
				// sets mBluetoothAdapterEnable.
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			}
		}

	}

	// 리스트의 각 구성요소를 manage하는 method들
	// ////////////////////////////////////////////////////////////////////////////////
	private void clearList(final ArrayList<MyItem> list) {
		// These helpers change the row list only on the UI thread. When called from the UI thread
		// the change runs at once; from another thread it is queued and may land after the other
		// three lists have changed.
		runOnUiThread(new Runnable() {
			public void run() {
				list.clear();
			}
		});
	}

	private void removeList(final ArrayList<MyItem> list, final int position) {
		runOnUiThread(new Runnable() {
			public void run() {
				list.remove(position);
			}
		});
	}

	private void addList(final ArrayList<MyItem> list, final MyItem item) {
		runOnUiThread(new Runnable() {
			public void run() {
				list.add(item);
			}
		});
	}
}
