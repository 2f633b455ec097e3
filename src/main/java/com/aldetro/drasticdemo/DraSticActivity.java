/*
 * Runs the emulator's main menu. On creation it loads settings and copies the game database, BIOS
 * files and shaders from the app assets into a system directory. It then builds a four-button menu
 * scaled to the screen and either starts a game named by a shortcut launch or waits for input.
 * Touch, remapped key events, and the external controller library's key and stick events all move
 * one shared selectedIndex through moveSelection, and A, Enter or the mapped confirm key clicks
 * the highlighted button. Started activities report back through request codes in
 * onActivityResult, which chains icon cache, ROM selector and emulator, and can end the menu.
 */
package com.aldetro.drasticdemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;
import com.aldetro.drasticdemo.data.DeviceInfo;
import com.aldetro.drasticdemo.data.EmulatorSettings;
import com.aldetro.drasticdemo.ui.DebugLog;
import com.aldetro.drasticdemo.ui.FontHelper;
import com.aldetro.drasticdemo.ui.Help;
import com.aldetro.drasticdemo.ui.IconCacheActivity;
import com.aldetro.drasticdemo.ui.IntBounds;
import com.aldetro.drasticdemo.ui.RomSelector;
import com.aldetro.drasticdemo.ui.input.ControllerBinder;
import com.aldetro.drasticdemo.ui.input.ICadeKeyMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DraSticActivity extends Activity implements View.OnKeyListener, ControllerListener
{
	/**
	 * Every key event passes through this mapper in dispatchKeyEvent before onKey sees it.
	 */
	private ICadeKeyMapper				inputHandler;
	private RelativeLayout				contentLayout;
	private Controller					controller;
	/**
	 * Keyboard and controller navigation use this order: 0 continue, 1 new game, 2 options, 3
	 * exit. The help button is not in it, so only touch or the TV X key reaches help.
	 */
	private Button[]					menuButtons;
	
	private Button						continueButton;
	private Button						exitButton;
	private Button						newGameButton;
	private Button						optionsButton;
	private Button						helpButton;
	
	/**
	 * Set when the stick passes ±0.5 and cleared only in the dead zone, so one push moves the
	 * highlight one step.
	 */
	private boolean						stickLatched;
	private boolean						created;
	private boolean						isTv;
	
	/**
	 * Index into menuButtons; -1 means nothing is highlighted yet, and the first down or up press
	 * picks a start item.
	 */
	private int							selectedIndex;
	
	/**
	 * Static, so the low-memory dialog appears at most once per process, not once per activity
	 * instance.
	 */
	public static boolean				lowMemoryWarned	= false;
	/**
	 * Static so it survives the activity being recreated; it is the load slot used when request 8
	 * returns.
	 */
	private static int					lastLoadSlot	= -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		isTv = DebugLog.isTvDevice(this);
		created = true;
		
		IntBounds sc = DebugLog.getScreenMetrics(this);
		
		// Settings must be loaded before prepareData, which reads and may set systemPath,
		// biosVersion and shaderVersion.
		EmulatorSettings.loadSettings(getApplicationContext());
		
		if(isTv)
		{
			// The theme is set before any view is inflated, since createMenuLayout inflates with
			// it.
			setTheme(R.style.AppTvTheme);
		}
		
		prepareData();
		
		// The screen metrics' left and top are passed as the screen width and height for the menu
		// layout.
		contentLayout = createMenuLayout(sc.left, sc.top);
		
		if(contentLayout != null)
		{
			setContentView(contentLayout);
		}
		else
		{
			// A null layout means inflation threw, so the activity closes without showing
			// anything.
			finish();
			return;
		}
		
		Typeface f = FontHelper.getTypeface(getApplicationContext());
		((TextView)(findViewById(R.id.tw_version))).setTypeface(f);
		
		// The version text comes from the native library. An UnsatisfiedLinkError means it could
		// not be linked, so this flag routes to the error dialog below instead of the normal
		// start.
		boolean jniUnavailable = false;
		try
		{
			((TextView)(findViewById(R.id.tw_version))).setText(DraSticJNI.getVersionString(0));
		}
		catch(UnsatisfiedLinkError e)
		{
			jniUnavailable = true;
		}
		
		contentLayout.setKeepScreenOn(true);
		contentLayout.setFocusableInTouchMode(true);
		contentLayout.setOnKeyListener(this);
		
		if(!DraSticJNI.loadFailed && !jniUnavailable)
		{
			Intent i = getIntent();
			
			if(!isTv && !EmulatorSettings.firstShortcutInfoShown)
			{
				// Shown once only; the flag is set right away so a later onCreate skips it. Its OK
				// starts the game that a shortcut's launch names.
				runOnUiThread(new ShortcutRunnable(this, this, i));
				EmulatorSettings.firstShortcutInfoShown = true;
			}
			else if(savedInstanceState == null)
			{
				// A null saved state means a fresh launch, not a recreation such as rotation, so a
				// shortcut game is not started twice.
				startShortcutGame(i);
			}
			
			DeviceInfo.showDeviceWarning(this);
			
			// The package version code goes to the native side. Any lookup failure or null result
			// falls back to 0.
			int ver = 0;
			try
			{
				PackageManager pm = getPackageManager();
				PackageInfo pi = null;
				
				if(pm != null && (pi = pm.getPackageInfo(getPackageName(), 0)) != null)
				{
					ver = pi.versionCode;
				}
				else
				{
					ver = 0;
				}
			}
			catch(Exception e)
			{
				ver = 0;
			}
			
			DraSticJNI.onInit(this, ver);
			
			controller = Controller.getInstance(getApplicationContext());
			// The listener is attached only when binding succeeds, so an unbound controller never
			// calls onKeyEvent or onMotionEvent.
			if(controller != null && ControllerBinder.bindController(controller, getApplicationContext()))
			{
				controller.setListener(this, new Handler());
			}
			
			stickLatched = false;
			inputHandler = ICadeKeyMapper.getInstance();
			
			// Highlights the first usable item at once. Continue is still disabled here, so
			// moveSelection(0) turns index 0 into 1, new game.
			if(EmulatorSettings.controllerHasSpecialMap || isTv)
			{
				selectedIndex = 0;
				moveSelection(0);
			}
		}
		else
		{
			// Not cancelable, so its OK button, which closes the app, is the only way out.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(R.string.str_err_jniload))
				.setCancelable(false)
				.setNeutralButton("OK", new ExitOnClickListener(this));
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	@Override
	protected void onActivityResult(int req, int result, Intent data)
	{
		// Request 22 is the shortcut game; when it returns, the menu closes as well.
		if(req == 22)
		{
			finish();
		}
		else
		{
			// Restores the pressed look of the highlighted button, which may have been lost while
			// another activity was in front.
			if(selectedIndex >= 0 && selectedIndex < menuButtons.length)
			{
				for(int i = 0; i < menuButtons.length; i++)
				{
					menuButtons[i].setPressed(i == selectedIndex ? true : false);
				}
			}
			
			switch(req)
			{
				default:
					break;
					
				// Returning from the icon cache (started by request 17) opens the ROM selector as
				// request 2. This completes the chain 17, then 19, then 2, then 6.
				case 19:
					
					Intent i = new Intent(this, RomSelector.class);
					i.putExtra("BASEPATH", EmulatorSettings.basePath);
					startActivityForResult(i, 2);
					
					break;
					
				// returned from RomSelector
				case 2:
					
					// 4101 means the selector picked a game. Its path becomes the last game, and
					// it starts with the chosen load slot.
					if(result == 4101 && data != null)
					{
						String newPath = data.getExtras().getString("GAMEPATH");
						int loadSlot = data.getExtras().getInt("LOADSLOT");
						EmulatorSettings.setLastGamePath(newPath);
						startGame(newPath, loadSlot);
					}
					
					break;
					
				case 5:
					EmulatorSettings.saveSettings(getApplicationContext());
					break;
					
				case 8:
					// Restarts the last game with the static lastLoadSlot; startGame does nothing
					// if no path was ever stored.
					startGame(EmulatorSettings.lastGamePath, lastLoadSlot);
					break;
					
				case 17:
				
					// Settings are saved only once a base path exists, before the icon cache scans
					// that path.
					if(EmulatorSettings.basePath != null)
					{
						EmulatorSettings.saveSettings(getApplicationContext());
					}
					
					Intent j = new Intent(this, IconCacheActivity.class);
					j.putExtra("BASEPATH", EmulatorSettings.basePath);
					startActivityForResult(j, 19);
					
					break;
					
				// returned from the emulator
				case 6:
					
					// 4105 from the emulator closes the menu too; any other result leaves the menu
					// showing.
					if(result == 4105)
					{
						finish();
					}
					
					break;
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning false shows no options menu.
		return false;
	}
	
	/**
	 * Starts at 0 and is reset to -1 by createMenuLayout and on each focus gain.
	 */
	private int	focusState		= 0;
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		if(hasFocus)
		{
			// Continue starts disabled, and the first time the window gains focus it is enabled.
			// Until then, navigation skips index 0.
			focusState = -1;
			continueButton.setEnabled(true);
		}
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		boolean ret = true;
		int action = event.getAction();
		int eventKeyCode = event.getKeyCode();
		
		try
		{
			// Each key event sleeps the UI thread for 1 ms; an interrupt is ignored.
			Thread.sleep(1);
		}
		catch(InterruptedException e)
		{
			
		}
		
		if(action == KeyEvent.ACTION_DOWN)
		{
			// Down is matched both as the D-pad key and as whatever key the active key map holds
			// at index 14.
			if(eventKeyCode == KeyEvent.KEYCODE_DPAD_DOWN || eventKeyCode == EmulatorSettings.activeKeyMap[14])
			{
				// The first press with nothing highlighted only selects the first enabled item,
				// without moving past it.
				if(selectedIndex == -1)
				{
					selectedIndex = continueButton.isEnabled() ? 0 : 1;
					moveSelection(0);
				}
				else
				{
					moveSelection(1);
				}
				return ret;
			}
			else if(eventKeyCode == KeyEvent.KEYCODE_DPAD_UP || eventKeyCode == EmulatorSettings.activeKeyMap[12])
			{
				// Example: with continue enabled, up from nothing sets 0, then moves to -1, which
				// wraps to 3 (exit). With it disabled, 1 moves to 0, which is skipped back to 1.
				if(selectedIndex == -1)
				{
					selectedIndex = continueButton.isEnabled() ? 0 : 1;
				}
				
				moveSelection(-1);
				return ret;
			}
			else if((eventKeyCode == KeyEvent.KEYCODE_ENTER || eventKeyCode == EmulatorSettings.activeKeyMap[2] || eventKeyCode == KeyEvent.KEYCODE_BUTTON_A))
			{
				// The range 0 to 3 matches menuButtons, so -1 (nothing highlighted) clicks
				// nothing.
				if(selectedIndex >= 0 && selectedIndex <= 3)
				{
					menuButtons[selectedIndex].performClick();
				}
				return ret;
			}
			else if(eventKeyCode == KeyEvent.KEYCODE_BACK || eventKeyCode == EmulatorSettings.activeKeyMap[3] || eventKeyCode == KeyEvent.KEYCODE_BUTTON_B)
			{
				// After finish the method falls through and returns false, so the back event still
				// gets default handling.
				finish();
			}
			else if(isTv && eventKeyCode == KeyEvent.KEYCODE_BUTTON_X)
			{
				Intent i = new Intent(this, Help.class);
				startActivity(i);
			}
		}
		else if(action == KeyEvent.ACTION_UP)
		{
			// Key-ups of the handled keys are consumed to match their key-downs. Other key-ups,
			// and key-downs not handled above, return false.
			if(eventKeyCode == EmulatorSettings.activeKeyMap[14] || eventKeyCode == EmulatorSettings.activeKeyMap[12] ||
				eventKeyCode == EmulatorSettings.activeKeyMap[3] || eventKeyCode == EmulatorSettings.activeKeyMap[2] ||
				eventKeyCode == KeyEvent.KEYCODE_BUTTON_B || eventKeyCode == KeyEvent.KEYCODE_BUTTON_A ||
				eventKeyCode == KeyEvent.KEYCODE_BUTTON_X)
			{
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent ev)
	{
		// A null from the mapper means the event is consumed and dropped; a non-null result is
		// dispatched in place of the original.
		KeyEvent remapped = inputHandler.remapKeyEvent(ev);
		
		if(remapped != null)
		{
			return super.dispatchKeyEvent(remapped);
		}
		
		return true;
	}
	
	@Override
	public void onKeyEvent(com.bda.controller.KeyEvent event)
	{
		// Mirrors onKey for the controller library, but only D-pad up and down, A and B are
		// handled; other keys and key-ups are ignored.
		if(event.getAction() == KeyEvent.ACTION_DOWN)
		{
			switch(event.getKeyCode())
			{
				case KeyEvent.KEYCODE_DPAD_DOWN:
					
					if(selectedIndex == -1)
					{
						selectedIndex = continueButton.isEnabled() ? 0 : 1;
						moveSelection(0);
					}
					else
					{
						moveSelection(1);
					}
					
					break;
					
				case KeyEvent.KEYCODE_DPAD_UP:
				
					if(selectedIndex == -1)
					{
						selectedIndex = continueButton.isEnabled() ? 0 : 1;
					}
					
					moveSelection(-1);
					
					break;
					
				case KeyEvent.KEYCODE_BUTTON_A:
				
					if(selectedIndex >= 0 && selectedIndex <= 3)
					{
						DebugLog.log("Pressing button " + selectedIndex);
						menuButtons[selectedIndex].performClick();
					}
					
					break;
					
				case KeyEvent.KEYCODE_BUTTON_B:
					finish();
					break;
			}
		}
	}
	
	@Override
	public void onMotionEvent(com.bda.controller.MotionEvent event)
	{
		// Positive Y is treated as down. Example: holding 0.8 moves one step, and the next step
		// needs the value to return between -0.5 and 0.5 first.
		float stickY = event.getAxisValue(MotionEvent.AXIS_Y);
		if(stickY > 0.5f)
		{
			if(stickLatched == false)
			{
				if(selectedIndex == -1)
				{
					selectedIndex = continueButton.isEnabled() ? 0 : 1;
					moveSelection(0);
				}
				else
				{
					moveSelection(1);
				}
				
				stickLatched = true;
			}
		}
		else if(stickY < -0.5f)
		{
			if(stickLatched == false)
			{
				if(selectedIndex == -1)
				{
					selectedIndex = continueButton.isEnabled() ? 0 : 1;
				}
				
				moveSelection(-1);
				stickLatched = true;
			}
		}
		else
		{
			stickLatched = false;
		}
	}
	
	/**
	 * Wraps at both ends and skips index 0 while continue is disabled. Example: from 3, +1 gives
	 * 4, wraps to 0, and becomes 1 if continue is disabled. Only index 0 is ever skipped.
	 */
	private void moveSelection(int delta)
	{
		selectedIndex += (delta);
		
		if(selectedIndex < 0)
		{
			selectedIndex = menuButtons.length - 1;
		}
		
		if(selectedIndex >= menuButtons.length)
		{
			selectedIndex = 0;
		}
		
		if(selectedIndex == 0 && !continueButton.isEnabled())
		{
			selectedIndex = 1;
		}
		
		// Highlight is shown with the pressed state, since only one button may look pressed.
		for(int i = 0; i < menuButtons.length; i++)
		{
			menuButtons[i].setPressed(i == selectedIndex ? true : false);
		}
	}
	
	@Override
	public void onPause()
	{
		if(controller != null)
		{
			// The controller library is paused and resumed along with the activity.
			controller.onPause();
		}
		
		try
		{
			// While paused, a notification with id 45050 is posted. Tapping it reopens the
			// activity with a copy of the original launch intent, extras included. Any failure is
			// ignored, so onPause always reaches super.onPause.
			Notification.Builder nBuilder = new Notification.Builder(this);
			nBuilder.setSmallIcon(R.drawable.ic_notif);
			nBuilder.setContentTitle(getResources().getString(R.string.app_name));
			nBuilder.setContentText(getResources().getString(R.string.app_notification_text));
			
			Intent nmi = new Intent(getIntent());
			PendingIntent uI = PendingIntent.getActivity(this, 0, nmi, 0);
			nBuilder.setContentIntent(uI);
			
			NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(45050, nBuilder.build());
		}
		catch(Exception e)
		{
			
		}
		
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		if(controller != null)
		{
			controller.onResume();
		}
		
		super.onResume();
	}
	
	/**
	 * State events from the controller library are ignored.
	 */
	@Override
	public void onStateEvent(StateEvent event)
	{
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		try
		{
			NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			// Removes the notification posted in onPause, using the same id 45050.
			notificationManager.cancel(45050);
		}
		catch(Exception e)
		{
			
		}
		
		if(controller != null)
		{
			// Releases the controller and clears the field so later lifecycle calls skip it.
			controller.exit();
			controller = null;
		}
		
		// Settings are saved on every destroy, including finishes from the menu, a game result or
		// an error dialog.
		EmulatorSettings.saveSettings(getApplicationContext());
		
		System.runFinalization();
	}

	@Override
	public void onLowMemory() {
		// Shows only if it was never shown in this process and the user has not turned it off.
		if ((false == lowMemoryWarned) && (false == EmulatorSettings.lowMemWarningDisabled)) {
			lowMemoryWarned = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(R.string.str_err_lowmem))
				.setCancelable(false)
				.setPositiveButton("Close", new LowMemoryCloseListener(this))
				.setNegativeButton("Don't show again", new LowMemoryDontShowListener(this));

			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	/**
	 * Lays the buttons out on an 800×480 design grid (480×800 in portrait) scaled to the screen.
	 * Example: 1600×960 gives ratio 2, buttons 676×104 at x=472, and tops 376, 481, 586 and 691,
	 * one pixel apart.
	 */
	private RelativeLayout createMenuLayout(int screenWidth, int screenHeight)
	{
		try
		{
			RelativeLayout mr;
			
			if(isTv)
			{
				mr = (RelativeLayout)(getLayoutInflater().inflate(R.layout.activity_drastic_tv, null, false));
			}
			else
			{
				mr = (RelativeLayout)(getLayoutInflater().inflate(R.layout.activity_drastic, null, false));
			}
			
			// Each button is inflated on its own and placed by absolute margins, not by the XML
			// layout.
			continueButton = (Button)(getLayoutInflater().inflate(R.layout.layout_btn_continue, null, false));
			exitButton = (Button)(getLayoutInflater().inflate(R.layout.layout_btn_exit, null, false));
			newGameButton = (Button)(getLayoutInflater().inflate(R.layout.layout_btn_newgame, null, false));
			optionsButton = (Button)(getLayoutInflater().inflate(R.layout.layout_btn_options, null, false));
			helpButton = (Button)(getLayoutInflater().inflate(R.layout.layout_btn_help, null, false));
			
			menuButtons = new Button[4];
			menuButtons[0] = continueButton;
			menuButtons[1] = newGameButton;
			menuButtons[2] = optionsButton;
			menuButtons[3] = exitButton;
			
			focusState = -1;
			// focusState is -1 here, so continue always starts disabled.
			continueButton.setEnabled(focusState >= 0);
			continueButton.setOnClickListener(new ContinueClickListener(this));
			exitButton.setOnClickListener(new FinishClickListener(this, this));
			optionsButton.setOnClickListener(new SettingsClickListener(this, this));
			helpButton.setOnClickListener(new HelpClickListener(this, this));
			newGameButton.setOnClickListener(new RomClickListener(this, this));
			
			float ratio_x = (float)screenWidth / 800.0f;
			float ratio_y = (float)screenHeight / 480.0f;
			
			float x = 236.0f, y = 188.0f;
			
			if(screenWidth < screenHeight)
			{
				ratio_x = (float)screenWidth / 480.0f;
				ratio_y = (float)screenHeight / 800.0f;
				x = 74.0f;
				y = 434.0f;
			}
			
			int b_w = (int)(338.0f * ratio_x);
			int b_h = (int)(52.0f * ratio_y);
			int b_x = (int)(x * ratio_x);
			int b_y = (int)(y * ratio_y);
			
			RelativeLayout.LayoutParams cbp = new RelativeLayout.LayoutParams(b_w, b_h);
			RelativeLayout.LayoutParams ebp = new RelativeLayout.LayoutParams(b_w, b_h);
			RelativeLayout.LayoutParams nbp = new RelativeLayout.LayoutParams(b_w, b_h);
			RelativeLayout.LayoutParams obp = new RelativeLayout.LayoutParams(b_w, b_h);
			// The help button is square, with both sides scaled by ratio_x only, and it sits near
			// the right edge (width minus 50 scaled units).
			RelativeLayout.LayoutParams hbp = new RelativeLayout.LayoutParams((int)(40.0f * ratio_x), (int)(40.0f * ratio_x));
			
			cbp.topMargin = b_y;
			nbp.topMargin = b_y + b_h + 1;
			obp.topMargin = b_y + (b_h + 1) * 2;
			ebp.topMargin = b_y + (b_h + 1) * 3;
			cbp.leftMargin = b_x;
			nbp.leftMargin = b_x;
			obp.leftMargin = b_x;
			ebp.leftMargin = b_x;
			
			hbp.leftMargin = screenWidth - (int)(50.0f * ratio_x);
			hbp.topMargin = (int)(18.0f * ratio_x);
			
			mr.addView(continueButton, cbp);
			mr.addView(newGameButton, nbp);
			mr.addView(optionsButton, obp);
			mr.addView(exitButton, ebp);
			
			if(!isTv)
			{
				mr.addView(helpButton, hbp);
			}
			else
			{
				// On TV the help button is never added to the layout; the X key opens help
				// instead.
				helpButton.setVisibility(View.INVISIBLE);
			}
			
			selectedIndex = -1;
			return mr;
		}
		catch(Exception e)
		{
			// Any inflation or cast failure yields null, and onCreate then finishes.
			return null;
		}
	}
	
	/**
	 * Prepares the system directory before the menu is built. When systemPath is unset it chooses
	 * one and always installs. Otherwise the database is reinstalled only when gdb.dat is missing
	 * or its header differs from the bundled one. BIOS files and shaders are handled afterwards.
	 */
	private void prepareData()
	{
		boolean installDatabase = false;
		
		if(EmulatorSettings.systemPath == null)
		{
			File p = getApplicationContext().getFilesDir();
			File e = getApplicationContext().getExternalFilesDir(null);
			
			// getExternalFilesDir returns null when external storage is unavailable, so internal
			// storage is used instead.
			if(e == null)
			{
				e = p;
			}
			
			// If neither directory is available, systemPath stays null and the install steps below
			// all return false.
			if(e != null)
			{
				if(!e.exists())
				{
					e.mkdirs();
				}
				
				installDatabase = true;
				EmulatorSettings.systemPath = e.getAbsolutePath();
			}
		}
		else
		{
			File f = new File(EmulatorSettings.systemPath + "/gdb.dat");
			
			if(f.exists())
			{
				// Set before the comparison, so if anything in it throws, the database is still
				// reinstalled.
				installDatabase = true;
				try
				{
					int pos = 0;
					long bundledHeader = 0, installedHeader = 0;
					InputStream bundledStream = getAssets().open("gdb.dat");
					InputStream installedStream = new FileInputStream(f);
					
					// compare the first 8 bytes of the bundled and the installed database
					for(pos = 0; pos < 8; pos++)
					{
						int bundledByte = bundledStream.read();
						int installedByte = installedStream.read();
						
						if(bundledByte == -1 || installedByte == -1 || installedByte != bundledByte)
						{
							break;
						}
						
						// Bytes are packed little-endian, byte pos filling bits pos*8 upward; for
						// example, bytes 01 02 give 0x0201.
						installedHeader |= ((long)(installedByte & 0xFF)) << (pos * 8);
						bundledHeader |= ((long)(bundledByte & 0xFF)) << (pos * 8);
					}
					
					bundledStream.close();
					installedStream.close();
					
					// Reinstall when the first 8 bytes differ or either stream ended early; pos
					// stops below 8 on the first mismatch or end of stream, so equal headers alone
					// are not enough.
					installDatabase = (bundledHeader != installedHeader || pos != 8);
				}
				catch(Exception e2)
				{
					
				}
			}
			else
			{
				installDatabase = true;
			}
		}
		
		if(installDatabase)
		{
			boolean installed = installGameDatabase();
			
			if(!installed)
			{
 				// With quit set, the error dialog closes the app, and the return skips the BIOS
 				// and shader steps.
 				showError(getResources().getString(R.string.str_err_install).replace("$path$", EmulatorSettings.systemPath), true);
 				return;
			}
			
			DebugLog.log("Tried installing new game_database.xml; successful: " + installed);
		}
		
		File bios_arm7 = new File(EmulatorSettings.systemPath + "/system/drastic_bios_arm7.bin");
		File bios_arm9 = new File(EmulatorSettings.systemPath + "/system/drastic_bios_arm9.bin");
		
		// BIOS files are reinstalled when the stored biosVersion is below 2 or either ARM file is
		// missing.
		if(EmulatorSettings.biosVersion < 2 || !bios_arm7.exists() || !bios_arm9.exists())
		{
			if(!installBios())
			{
				showError(getResources().getString(R.string.str_err_install).replace("$path$", EmulatorSettings.systemPath), true);
				DebugLog.log("error installing free bios");
			}
		}
		
		copyShaders();
	}
	
	/**
	 * Recursively copies an asset folder. An entry counts as a folder if its target already is
	 * one, or if the target is absent and the name has no dot. Files are written only if absent or
	 * overrideExisting is set. The first exception silently ends the rest of the copy.
	 */
	private void copyAssetDir(String path, String tPath, boolean overrideExisting)
	{
		try
		{
			File t = new File(tPath);
			t.mkdirs();
			
			String[] list = getAssets().list(path);
			
			for(String item : list)
			{
				File f = new File(t.getAbsolutePath() + "/" + item);
				
				if(f.isDirectory() || (!f.exists() && !item.contains(".")))
				{
					copyAssetDir(path + "/" + item, tPath + "/" + item, overrideExisting);
				}
				else
				{
					if(!f.exists() || overrideExisting)
					{
						InputStream stream = getAssets().open(path + "/" + item);
						FileOutputStream fos = new FileOutputStream(f);
						
						DebugLog.copyStream(stream, fos);
					}
				}
			}
		}
		catch(Exception e)
		{
			
		}
	}
	
	private void showError(String str, boolean quit)
	{
		// Posted to the UI thread, since prepareData's callers may not be on it.
		runOnUiThread(new AlertRunnable(this, this, str, quit));
	}
	
	private boolean installGameDatabase()
	{
		if(EmulatorSettings.systemPath != null)
		{
			try
			{
				boolean ok = true;
				// Using &= runs both copies even if the first reports failure. An IOException from
				// open or create returns false at once.
				ok &= DebugLog.copyStream(getAssets().open("game_database.xml"), new FileOutputStream(EmulatorSettings.systemPath + "/game_database.xml"));
				ok &= DebugLog.copyStream(getAssets().open("gdb.dat"), new FileOutputStream(EmulatorSettings.systemPath + "/gdb.dat"));
				return ok;
			}
			catch(IOException e)
			{
				return false;
			}
		}
		
		return false;
	}
	
	private void copyShaders()
	{
		if(EmulatorSettings.systemPath != null)
		{
			// Existing shader files are overwritten only while the stored shaderVersion is below
			// 1.
			copyAssetDir("shaders", EmulatorSettings.systemPath + "/shaders", EmulatorSettings.shaderVersion < 1);
		}
	}
	
	private boolean installBios()
	{
		if(EmulatorSettings.systemPath != null)
		{
			try
			{
				// The ARM BIOS files go in a system subfolder, while the zip goes in systemPath
				// itself.
				File f = new File(EmulatorSettings.systemPath + "/system");
				
				if(!f.exists())
				{
					f.mkdirs();
				}
				
				boolean ok = true;
				ok &= DebugLog.copyStream(getAssets().open("drastic_bios_arm7.bin"), new FileOutputStream(EmulatorSettings.systemPath + "/system/drastic_bios_arm7.bin"));
				ok &= DebugLog.copyStream(getAssets().open("drastic_bios_arm9.bin"), new FileOutputStream(EmulatorSettings.systemPath + "/system/drastic_bios_arm9.bin"));
				ok &= DebugLog.copyStream(getAssets().open("drastic_bios.zip"), new FileOutputStream(EmulatorSettings.systemPath + "/drastic_bios.zip"));
				
				return ok;
			}
			catch(IOException e)
			{
				return false;
			}
		}
		
		return false;
	}
	
	/**
	 * Starts the game that a home-screen shortcut's launch names in GAMEPATH, as request 22, so
	 * that leaving the game ends the menu too.
	 */
	final void startShortcutGame(Intent launch)
	{
		// A launch without GAMEPATH, such as a normal launcher start, leaves the menu showing.
		String path = launch.getStringExtra("GAMEPATH");
		
		if(path != null)
		{
			EmulatorSettings.setLastGamePath(path);
			Intent i = new Intent(this, DraSticEmuActivity.class);
			i.putExtra("GAMEPATH", path);
			// Load slot -1 is passed for shortcut games, the same value lastLoadSlot starts with.
			i.putExtra("LOADSLOT", -1);
			startActivityForResult(i, 22);
		}
	}
	
	/**
	 * Runs a game as request 6, whose 4105 result closes the menu. A null path does nothing.
	 */
	final void startGame(String path, int loadSlot)
	{
		if(path != null)
		{
 			Intent i = new Intent(this, DraSticEmuActivity.class);
			i.putExtra("GAMEPATH", path);
			i.putExtra("LOADSLOT", loadSlot);
 			startActivityForResult(i, 6);
		}
	}
}
