package com.selrarix.gameframework;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selrarix.base.IActivityResultListener;
import com.selrarix.base.INativeCallback;
import com.selrarix.base.IPreferences;
import com.selrarix.input.GamepadSystem;

import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;

/**
 * Activity that hosts the native game: it owns the game thread, the render view, input routing,
 * text entry and the user preference file. Only one instance is reachable at a time, through
 * s_instance, which the static helpers read.
 */
public class GameActivity extends Activity implements IPreferences, Choreographer.FrameCallback
{
	// The global game activity instance.
	protected static GameActivity s_instance = null;

	// File containing the user preferences.
	final String PREFS_FILE = "userprefs";

	// The pause semaphore used to block the thread on pause.
	Semaphore m_pauseSemaphore;

	// Handler used to run functions on the ui thread asynchronously.
	Handler m_uiHandler;

	// The thread the game runs on.
	GameThread m_gameThread;

	// The view that the game graphics are being rendered to.
	GameView m_view;

	// The object that handles gamepad input.
	GamepadSystem m_gamepadSystem;

	// The object that handles the virtual keyboard.
	TextInputWidget m_textInputWidget;

	// The object that handles access to game network functions.
	GameNetwork m_network;

	// The object that handles virtual keyboard input from Android to Native code.
	TextInputNative m_textInputNative;

	// The object that handles virtual keyboard size changes.
	VirtualKeyboardHandler m_virtualKeyboardHandler = new VirtualKeyboardHandler(this);

	// Layout to show as splashscreen.
	// If set, this is shown during startup and removed by hideSplashscreen().
	RelativeLayout m_splashscreenLayout = null;

	// We can get text input either via setKeyboardInput() or the widget itself. This
	// is used internally to track which is the case. User code should never need to read this.
	boolean m_useTextInputWidgetText = true;

	// This text is used only if m_useTextInputWidgetText = false
	String m_inputText;

	// Local record of whether we're in the default screen mode or the no-sleep mode.
	boolean m_isDefaultScreenMode = false;

	// True while the game is paused.
	boolean m_isPaused = true;

	// Message shown to confirm that the player wants to exit
	private String m_confirmExitMessage = "Exit App?";

	// Used to display exit confirmation toast
	private Toast m_exitGracePeriodToast = null;

	// Choreographer callback on each vblank; forwards it to native code.
	@Override
	public void doFrame( long frameTimeNanos )
	{
		// Skip if the game thread is gone; callbacks can still arrive during activity destruction.
		if( m_gameThread != null )
		{
			// m_gameFramework is only valid after startGame has run Native.create, and startGame
			// sets m_gameThread after that. So a non-null game thread means the handle is usable.
			Native.vblankInterrupt( m_gameFramework );
		}

		// Choreographer callbacks fire only once, so the callback re-posts itself. That keeps the
		// native side getting one vblank call per display frame.
		Choreographer.getInstance().postFrameCallback( this );
	}

	// Exits the game activity, changing the task to the Home screen.
	public void exitActivity()
	{
		// This brings the home screen to the front before finishing, so the user lands on the
		// launcher and not on an earlier activity in this task.
		Intent homeIntent = new Intent(Intent.ACTION_MAIN);
		homeIntent.addCategory(Intent.CATEGORY_HOME);
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(homeIntent);
		finish();
	}

	// Returns an AlarmCreator object. By default it returns null.
	public AlarmCreator getAlarmCreator()
	{
		// Subclasses override this to supply alarm support. Callers must handle null.
		return null;
	}

	// Returns the native game framework object.
	public long getGameFramework()
	{
		return m_gameFramework;
	}

	// Returns the associated game view.
	public GameView getGameView()
	{
		return m_view;
	}

	// Returns the associated GamepadSystem object
	public GamepadSystem getGamepadSystem()
	{
		return m_gamepadSystem;
	}

	// Returns the handler object used to run callbacks on the UI thread asychronously.
	public Handler getHandler()
	{
		return m_uiHandler;
	}

	// Gives native code a way to read the keyboard input
	public String getKeyboardInput()
	{
		// This needs startGame to have created the widget. The widget text is read even when
		// m_inputText is the one returned.
		String widgetText = m_textInputWidget.getText().toString();
		String t = m_useTextInputWidgetText ? widgetText : m_inputText;
		
		// The native side expects carriage returns as line breaks. For example, "a\nb" is returned
		// as "a\rb".
		t = t.replace( "\n", "\r" ); // Convert line feeds to carriage returns.

		return t;
	}

	// Returns the interface that allows native methods to be called from the UI thread.
	public INativeCallback getNativeCallbacks()
	{
		return m_gameThread;
	}

	// Gets a float preference or returns the passed default if not set.
	public float getPreference( String key, float defValue )
	{
		// All getters and setters share the private "userprefs" file, so a key written as one type
		// must be read back as the same type.
		return getSharedPreferences( PREFS_FILE, Context.MODE_PRIVATE ).getFloat( key, defValue );
	}

	// Gets a string preference or returns the passed default if not set.
	public String getPreference( String key, String defValue )
	{
		return getSharedPreferences( PREFS_FILE, Context.MODE_PRIVATE ).getString( key, defValue );
	}

	// Gets a boolean preference or returns the passed default if not set.
	public boolean getPreference( String key, boolean defValue )
	{
		return getSharedPreferences( PREFS_FILE, Context.MODE_PRIVATE ).getBoolean( key, defValue );
	}

	// Gets the surface that can be rendered to
	public Surface getSurface()
	{
		return m_view.getHolder().getSurface();
	}

	// Returns the area of the display exclusively used by the virtual keyboard.
	public Rect getVirtualKeyboardArea()
	{
		return m_virtualKeyboardHandler.getVirtualKeyboardArea();
	}

	// Provides mechanism for exiting the game
	public void handleUnhandledBackButton()
	{
		Log.d("keen", "[GameActivity] handleUnhandledBackButton, toast:" + m_exitGracePeriodToast );

		// Player back button twice to exit
		if( m_exitGracePeriodToast != null )
		{
			m_exitGracePeriodToast.cancel();
			m_exitGracePeriodToast = null;

			// A second press while the toast is still pending counts as confirmation. The short
			// delay lets the toast cancel before the task moves back.
			getHandler().postDelayed( new Runnable() {
				@Override
				public void run()
				{
					moveTaskToBack(false);
				}
			}, 50 );
		}
		else // If this is the first tap, prompt user to tap again if he really wants to exit.
		{
			m_exitGracePeriodToast = Toast.makeText( GameActivity.this, m_confirmExitMessage, Toast.LENGTH_SHORT );
			m_exitGracePeriodToast.show();

			// Clear toast after 2 seconds
			getHandler().postDelayed( new Runnable() {
				@Override
				public void run()
				{
					if( m_exitGracePeriodToast != null )
					{
						m_exitGracePeriodToast.cancel();
						m_exitGracePeriodToast = null;
					}
				}
			}, 2000 );
		}
	}

	// Hides the keyboard and the widget.
	public void hideKeyboard()
	{
		// Views may only be touched on the UI thread, and this can be called from the game thread.
		this.runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				InputMethodManager inputMgr = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );
				inputMgr.hideSoftInputFromWindow( m_textInputWidget.getWindowToken(), 0 );
				m_textInputWidget.setVisibility( View.INVISIBLE );
			}
		} );
	}

	// Hides the splashscreen image.
	// See setupSplashscreen for more details.
	protected void hideSplashscreen()
	{
		runOnUiThread( new Runnable() {
			@Override
			public void run()
			{
				if( m_splashscreenLayout != null )
				{
					ViewGroup parent = (ViewGroup)m_splashscreenLayout.getParent();
					// The layout is attached only in startGame. If that has not happened yet, the
					// reference is kept so a later call can still remove it.
					if( parent != null )
					{
						parent.removeView( m_splashscreenLayout );
						m_splashscreenLayout = null;
					}
				}
			}
		} );
	}

	// True if the device is connected to wifi
	public boolean isConnectedToWifi()
	{
		return m_network.isConnectedToWifi();
	}

	// Checks whether a preference is set.
	public boolean isPreferenceSet( String key )
	{
		return getSharedPreferences( PREFS_FILE, MODE_PRIVATE ).contains( key );
	}

	// Adds a listener that receives activity results and lifecycle events.
	public void addActivityResultListener(IActivityResultListener listener)
	{
		m_activityResultListeners.add(listener);
	}

	public void removeActivityResultListener(IActivityResultListener listener)
	{
		m_activityResultListeners.remove(listener);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Listeners are notified after the superclass handles the result.
		for (IActivityResultListener listener : m_activityResultListeners)
		{
			listener.onActivityResult(requestCode, resultCode, data);
		}
	}

	// Handle back button events.
	public void onBackPressed()
	{
		Log.d( "keen", "[GameActivity] onBackPressed" );

		// While paused, the game thread is blocked on the pause semaphore and would not run a
		// queued callback, so the press is handled here instead.
		if( m_isPaused )
		{
			// While paused, move the task to the background directly.
			moveTaskToBack( false );
		}
		else if( m_gameThread != null )
		{
			// Native calls on the game thread, so back handling is queued onto it rather than run
			// on the UI thread.
			m_gameThread.queueCallback( new Runnable() {
				@Override
				public void run()
				{
					Native.handleBackButton(m_gameFramework);
				}
			} );
		}
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		s_instance = this;
		m_uiHandler = new Handler();
		m_network = new GameNetwork( this );
		m_activityResultListeners = new LinkedList<IActivityResultListener>();
		m_splashscreenLayout = new RelativeLayout( this );

		setupSplashscreen( m_splashscreenLayout );

		// The screen stays awake from the start, so m_isDefaultScreenMode starts false and the first
		// setScreenModeDefault call is what clears this flag.
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );

		// The keyboard handler watches layout changes of the whole window to measure the area the
		// soft keyboard covers.
		getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener( m_virtualKeyboardHandler );

		// The native library is loaded here, but the game object is only created by startGame,
		// which subclasses call.
		Native.load();
	}

	@Override
	protected void onDestroy()
	{
		Log.d( "keen", "[GameActivity] onDestroy" );

		// Notify Activity result listeners
		for( IActivityResultListener listener : m_activityResultListeners )
		{
			listener.onDestroy();
		}

		// Cleared first so static helpers stop using an activity that is being torn down.
		s_instance = null;

		// Stops the self-repeating vblank callback and the Wi-Fi broadcasts to this activity.
		Choreographer.getInstance().removeFrameCallback( this );
		unregisterReceiver( m_network );

		if( m_pauseSemaphore != null )
		{
			// This releases a game thread blocked in the pause callback. Otherwise
			// destroyGameAndWait below would wait forever.
			m_pauseSemaphore.release();
		}

		if( m_gameThread != null )
		{
			m_gameThread.destroyGameAndWait();
			m_gameThread = null;
			// A game thread that ended on an exception never ran the pause that parks the audio.
			m_audioPlayer.onPause();

			// The native object is destroyed only after the game thread has stopped and the audio
			// thread is parked, so no queued callback or audio pull can still use the handle.
			Native.destroy( m_gameFramework );
		}

		if( m_gamepadSystem != null )
		{
			InputManager inputManager = getSystemService( InputManager.class );
			inputManager.unregisterInputDeviceListener( m_gamepadSystem );

			m_gamepadSystem = null;
		}

		// Call the parent's onDestroy
		super.onDestroy();
	}

	@Override
	public boolean onGenericMotionEvent( MotionEvent event )
	{
		if( m_gamepadSystem != null && m_gamepadSystem.onGenericMotion( event ) )
		{
			return true;
		}

		return super.onGenericMotionEvent( event );
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		boolean r = true;

		// The menu key is consumed here and is never passed to the gamepad system or the
		// superclass.
		if( m_gameThread != null && keyCode == KeyEvent.KEYCODE_MENU )
		{
			Native.handleMenuButton( m_gameFramework );
		}
		else if( m_gamepadSystem == null || !(m_gamepadSystem.onKey( keyCode, event )) )
		{
			r = super.onKeyDown( keyCode, event );
		}

		return r;
	}

	@Override
	public boolean onKeyUp( int keyCode, KeyEvent event )
	{
		if( m_gamepadSystem != null && m_gamepadSystem.onKey( keyCode, event ) )
		{
			return true;
		}

		return super.onKeyUp( keyCode, event );
	}

	@Override
	public void onLowMemory()
	{
		if( m_gameThread != null )
		{
			Native.traceError( "Low memory Warning received\n" );
			Native.memoryWarningReceived( m_gameFramework );
		}

		super.onLowMemory();
	}

	@Override
	protected void onPause()
	{
		Log.d( "keen", "[GameActivity] onPause" );

		// Set before queuing, so onBackPressed stops forwarding to native code at once.
		m_isPaused = true;

		if( m_gameThread != null )
		{
			m_gameThread.queueCallback( new Runnable() {
				@Override
				public void run()
				{
					m_musicPlayer.onPause();
					m_audioPlayer.onPause();
					m_textInputNative.onKeyboardClosed();

					Native.onPause( m_gameFramework );

					try
					{
						// The game thread parks here until onResume releases a permit, which halts
						// the game loop while the activity is in the background.
						m_pauseSemaphore.acquire();
					}
					catch( InterruptedException e )
					{
					}
				}
			} );
		}

		super.onPause();

		// Notify any consumers who implement IActivityResultListener interface of the onPause event.
		for( IActivityResultListener listener : m_activityResultListeners )
		{
			listener.onPause();
		}
	}

	@Override
	protected void onResume()
	{
		Log.d( "keen", "[GameActivity] onResume" );

		m_isPaused = false;

		super.onResume();

		if( m_gameThread != null )
		{
			// System bars may have come back while the activity was away, so they are hidden again
			// on every resume.
			hideSystemUi();

			m_gameThread.queueCallback( new Runnable() {
				@Override
				public void run()
				{
					m_musicPlayer.onResume();
					m_audioPlayer.onResume();
					Native.onResume( m_gameFramework );
				}
			} );

			// The semaphore starts at -1. The first resume after startGame only raises it to 0,
			// and each later resume adds the one permit that frees the acquire queued by the
			// matching pause.
			m_pauseSemaphore.release();
		}

		// Notify any consumers who implement IActivityResultListener interface of the onResume event.
		for( IActivityResultListener listener : m_activityResultListeners )
		{
			listener.onResume();
		}
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		Log.d( "keen", "[GameActivity] onSaveInstanceState" );

		super.onSaveInstanceState( outState );

		// First save all our internal native game info
		if( m_gameThread != null )
			Native.onSaveInstanceState( m_gameFramework );
	}

	@Override
	protected void onStart()
	{
		Log.d( "keen", "[GameActivity] onStart" );

		super.onStart();

        // Notify any consumers who implement IActivityResultListener interface of the onStart event.
		for( IActivityResultListener listener : m_activityResultListeners )
			listener.onStart();
	}

	@Override
	protected void onStop()
	{
		Log.d( "keen", "[GameActivity] onStop" );

		super.onStop();

		// Notify any consumers who implement IActivityResultListener interface of the onStop event.
		for( IActivityResultListener listener : m_activityResultListeners )
			listener.onStop();
	}

	// Called when the surface changes.
	// Tells the game thread to update the resolution;
	public void onSurfaceChanged( int format, final int width, final int height )
	{
		if( m_gameThread != null )
		{
			m_gameThread.queueCallback( new Runnable() {
				@Override
				public void run()
				{
					// This runs on the game thread so the resolution changes between frames, not
					// in the middle of one.
					m_gameThread.setSurfaceResolution( width, height );
				}
			} );
		}
	}

	// Called when the surface is created.
	// Passes the new surface to the native code.
	public void onSurfaceCreated()
	{
		if( m_gameThread != null )
		{
			Native.surfaceCreated( m_gameFramework, getSurface() );
		}
	}

	// Called when the surface is destroyed.
	// Passes this information to native code.
	public void onSurfaceDestroyed()
	{
		if( m_gameThread != null )
		{
			Native.surfaceDestroyed( m_gameFramework );
		} 
	}

	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
		// Ignore touches while there is no game thread
		if( m_gameThread == null )
			return false;

		int action = event.getActionMasked();
		int actionIndex = event.getActionIndex();
		// The pointer id stays stable for a finger across events, unlike the index, so native code
		// tracks touches by id.
		int actionId = event.getPointerId( actionIndex );
		int count = event.getPointerCount();

		switch( action )
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				Native.touchStart( m_gameFramework,
						event.getX( actionIndex ),
						event.getY( actionIndex ),
						actionId );

				// Any touch may have revealed the system bars, so they are hidden again.
				hideSystemUi();

				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				Native.touchEnd( m_gameFramework, actionId );
				break;

			case MotionEvent.ACTION_MOVE:
				// One move event carries positions for every active pointer, so every pointer is
				// reported, not only the action index.
				for( int i = 0; i < count; i++ )
				{
					Native.touchMove( m_gameFramework,
							event.getX( i ),
							event.getY( i ),
							event.getPointerId( i ) );
				}
				break;

			case MotionEvent.ACTION_CANCEL:
				// A cancel ends every pointer at once.
				for( int i = 0; i < count; i++ )
				{
					Native.touchCancel( m_gameFramework, event.getPointerId( i ) );
				}
				break;

			default:
				// Unhandled actions return false so the superclass can see them.
				return false;
		}

		return true;
	}

	@Override
	public void onTrimMemory( int level )
	{
		if( m_gameThread != null )
		{
			Native.traceError( "onTrimMemory( " + level + " ) received\n" );
			// Every trim level is reported to native code as the same memory warning. Only the log
			// line carries the level.
			Native.memoryWarningReceived( m_gameFramework );
		}

		super.onTrimMemory( level );
	}

	@Override
	public void onWindowFocusChanged( boolean hasFocus )
	{
		super.onWindowFocusChanged( hasFocus );

		Log.d( "keen", "[GameActivity] onWindowFocusChanged " + hasFocus );
	}

	public void setConfirmExitMessage( String confirmExitMessage )
	{
		this.m_confirmExitMessage = confirmExitMessage;
	}

	// Sets keyboard input to show next time the keyboard is opened
	// via showKeyboard();
	public void setKeyboardInput( String text )
	{
		m_inputText = text;
		// Until the UI thread copies the text into the widget, getKeyboardInput returns
		// m_inputText. After the copy it goes back to reading the widget.
		m_useTextInputWidgetText = false;

		if( m_textInputWidget != null )
		{
			runOnUiThread( new Runnable()
			{
				@Override
				public void run()
				{
					Editable e = m_textInputWidget.getText();
					e.clear();

					e.append( m_inputText );
					// This puts the cursor after the inserted text.
					Selection.setSelection( e, e.length() );

					m_useTextInputWidgetText = true;
				}
			} );
		}
	}

	protected void setObbFileName( String obbFileName )
	{
		m_obbFileName = obbFileName;
	}

	// Sets a float preference.
	public void setPreference( String key, float value )
	{
		SharedPreferences.Editor editor = getSharedPreferences( PREFS_FILE, MODE_PRIVATE ).edit();
		editor.putFloat( key, value );
		// commit writes synchronously, so the value is on disk before the call returns. The same
		// holds for the setters below.
		editor.commit();
	}

	// Sets a string preference.
	public void setPreference( String key, String value )
	{
		SharedPreferences.Editor editor = getSharedPreferences( PREFS_FILE, MODE_PRIVATE ).edit();
		editor.putString( key, value );
		editor.commit();
	}

	// Sets a boolean preference.
	public void setPreference( String key, boolean value )
	{
		SharedPreferences.Editor editor = getSharedPreferences( PREFS_FILE, MODE_PRIVATE ).edit();
		editor.putBoolean( key, value );
		editor.commit();
	}

	// Sets back to the default screen power state. This will allow the screen to sleep,
	// unless locked to awake by the hardware, in which case this call will have no effect.
	public void setScreenModeDefault()
	{
		// The flag is tracked locally so repeated calls do not post redundant window updates.
		if( !m_isDefaultScreenMode )
		{
			m_isDefaultScreenMode = true;

			m_uiHandler.post( new Runnable()
			{
				@Override
				public void run()
				{
					// Window flags must be changed on the UI thread.
					getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
				}
			} );
		}
	}

	// Sets the screen power state to avoid the screen being turned off the the inactivity timeout.
	public void setScreenModeNoSleep()
	{
		if( m_isDefaultScreenMode )
		{
			m_isDefaultScreenMode = false;

			m_uiHandler.post( new Runnable()
			{
				@Override
				public void run()
				{
					getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
				}
			} );
		}
	}

	// Splash screens to show immediately while game is loading
	// Derived classes should override this and add a background image to the passed layout.
	// This function is called in onCreate() to fill the splashscreen layout shown at startup.
	protected void setupSplashscreen( RelativeLayout layout )
	{
	}

	// Shows the keyboard with the widget visible.
	public void showKeyboard( final int maxCharacterCount, final String allowedChars,
							  final boolean multiLine, final boolean autoCorrection,
							  final boolean showWidget, final int fontSize,
							  final int textColour, final int backgroundColour,
							  final int x, final int y, final int width, final int height )
	{
		this.runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				// Filters are applied before the layout and focus change, so the first typed
				// characters are already limited.
				m_textInputWidget.setFilters( maxCharacterCount, allowedChars, autoCorrection );

				FrameLayout.LayoutParams lp;
				if( showWidget )
				{
					lp = new FrameLayout.LayoutParams( width, height );
					lp.leftMargin = x;
					lp.topMargin = y;
				}
				else
				{
					// A 0x0 widget still takes keyboard focus and input, but nothing shows on
					// screen.
					lp = new FrameLayout.LayoutParams( 0, 0 );
				}

				m_textInputWidget.setLayoutParams( lp );
				// fontSize is in pixels, not scaled units.
				m_textInputWidget.setTextSize( TypedValue.COMPLEX_UNIT_PX, fontSize );
				m_textInputWidget.setSingleLine( !multiLine );
				m_textInputWidget.setVisibility( View.VISIBLE );
				m_textInputWidget.setTextColor( textColour );
				m_textInputWidget.setBackgroundColor( backgroundColour );

				m_textInputWidget.requestFocus();
				InputMethodManager inputMgr = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );
				inputMgr.showSoftInput( m_textInputWidget, 0 );
			}
		} );
	}

	// Get system info of given type.
	public static String getSystemInfo( int type )
	{
		String info = "unknown system info";

		switch( type )
		{
			case 0: info = Locale.getDefault().toString(); break; // language
			case 1: info = Build.VERSION.RELEASE; break; // operating system version
			case 2: info = Build.MANUFACTURER + " " + Build.MODEL; break; // platform description
			case 3: info = Locale.getDefault().getCountry(); break; // country
			case 4: info = System.getProperty("os.arch"); break; // OS architecture
			case 5: // package version
				info = "unknown";

				try
				{
					if (s_instance != null)
					{
						PackageInfo pkg = s_instance.getPackageManager().getPackageInfo(s_instance.getPackageName(), 0);
						info = pkg.versionName;
					}

				}
				catch (PackageManager.NameNotFoundException e)
				{
				}

				break;
			case 6: // timezone offset
				// Determine our current timezone offset
				TimeZone currentTimezone = TimeZone.getDefault();

				// Integer division truncates and ignores daylight saving. For example, +5:30
				// (19800000 ms) gives "5".
				info = (currentTimezone.getRawOffset() / DateUtils.HOUR_IN_MILLIS) + ""; // convert from millisecs to hours

				break;
		}

		// Any type outside 0 to 6 returns "unknown system info".
		return info;
	}

	// Gets the absolute path to write game's save file(s) to. Can be called statically as well.
	public static String getAbsoluteSaveFileDirectory()
	{
		// This needs s_instance to be set. Between onCreate and onDestroy that holds.
		return s_instance.getFilesDir().getAbsolutePath();
	}

	private int getAppVersion()
	{
		try
		{
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			return pInfo.versionCode; // Return the version number
		}
		catch (PackageManager.NameNotFoundException e)
		{
			throw new RuntimeException("Could not get app version: " + e);
		}
	}

	// Returns the number of available bytes of memory.
	public static long getAvailableMemoryInBytes()
	{
		// Returns 0 when no activity exists, so a caller cannot tell that case from a real zero.
		if (s_instance == null)
			return 0;

		MemoryInfo mi = new MemoryInfo();
		ActivityManager activityManager = (ActivityManager) s_instance.getSystemService(ACTIVITY_SERVICE);

		activityManager.getMemoryInfo(mi);

		return mi.availMem;
	}

	// Returns total number of bytes of memory
	public static long getTotalMemoryInBytes()
	{
		if (s_instance == null)
			return 0;

		MemoryInfo mi = new MemoryInfo();
		ActivityManager activityManager = (ActivityManager) s_instance.getSystemService(ACTIVITY_SERVICE);

		activityManager.getMemoryInfo(mi);

		return mi.totalMem;
	}

	// Allows derived classes to configure the text input widget.
	// Useful for specifying IME options such as IME_FLAG_NO_FULLSCREEN.
	protected void configureTextInput( TextInputWidget widget )
	{
	}

	// Hides the Android UI to give the game more screen space on Android 4.4 and newer.
	private void hideSystemUi()
	{
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
		{
			int flags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
			flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			// Sticky immersive mode lets the bars appear briefly on a swipe and then hide again
			// without an app callback.
			flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;  // Need for immersive (full screen) to work

			getWindow().getDecorView().setSystemUiVisibility( flags );
		}
		else
		{
			getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LOW_PROFILE );
		}      
	}

	// Creates and starts the game engine thread.
	protected void startGame()
	{
		// Get the path to the calling APK so we can pass it to native code for locating its assets.
		String apkPath = "";
		PackageManager packageManager = getPackageManager();
		try
		{
			ApplicationInfo appInfo = packageManager.getApplicationInfo(getPackageName(), 0);
			apkPath = appInfo.sourceDir;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			throw new RuntimeException("Unable to locate APK path");
		}

		// Get the host address from the bundle
		String hostAddress = "";
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("hostaddress"))
		{
			hostAddress = extras.getString("hostaddress");
		}

		String internalFilePath = this.getFilesDir().getAbsolutePath();
		String externalFilePath = this.getCacheDir().toString();

        // Get the full path to the class name used to create the game activity.
        // Used by native code for keeping track of the calling activity.
        String pathToActivity = getClass().getCanonicalName();
        // The canonical dotted name is turned into slash form. For example, "com.a.Game" becomes
        // "com/a/Game".
        pathToActivity = pathToActivity.replace(".", "/");

		// The native object must exist before the players, the view and the thread are built,
		// since they all use this handle.
		m_gameFramework = Native.create( this, pathToActivity, apkPath, m_obbFileName, internalFilePath, externalFilePath, hostAddress );
		m_musicPlayer = new MusicPlayer( this );
		m_audioPlayer = new AudioPlayer( m_gameFramework );
		m_audioPlayer.start();

		m_view = new GameView( this );
		setContentView( m_view );

		InputManager inputManager = (InputManager)getSystemService( Context.INPUT_SERVICE );
		m_gamepadSystem = new GamepadSystem( inputManager );
		inputManager.registerInputDeviceListener( m_gamepadSystem, null );

		// The splash layout is added after the game view, so it draws on top until
		// hideSplashscreen removes it.
		addContentView( m_splashscreenLayout, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT ) );
		getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N )
			getWindow().setSustainedPerformanceMode( true );

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics( dm );
		Native.setScreenDpi( m_gameFramework, dm.xdpi, dm.ydpi );

		hideSystemUi();

		// The game thread starts here, so this must come before any onResume can release a permit.
		m_pauseSemaphore = new Semaphore( -1 );
		m_gameThread = new GameThread( this );
		m_gameThread.start();

		// Create the code for handling text input.
		m_textInputNative = new TextInputNative( getNativeCallbacks() );
		m_textInputWidget = new TextInputWidget( m_view.getContext(), m_textInputNative );
		m_textInputWidget.setFocusableInTouchMode( true );
		m_textInputWidget.setVisibility( View.INVISIBLE );
		// Subclass options are applied before IME_ACTION_DONE is set, so the done action always
		// wins.
		configureTextInput( m_textInputWidget );
		m_textInputWidget.setImeOptions( EditorInfo.IME_ACTION_DONE ); 
		m_textInputWidget.setOnEditorActionListener( new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction( TextView v, int actionId, KeyEvent event )
			{
				Log.w( "keen", "onEditorAction actionId = " + actionId );

				if( actionId == EditorInfo.IME_ACTION_DONE )
				{
					Log.w( "keen", "Native.confirmVirtualKeyboardInput();" );
					Native.confirmVirtualKeyboardInput();
				}

				// Returning false lets the default editor action, such as closing the keyboard,
				// still happen.
				return false;
			}
		} );

		addContentView( m_textInputWidget, new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT,
			RelativeLayout.LayoutParams.MATCH_PARENT ) );

		// This starts the self-repeating vblank callback once the game thread exists.
		Choreographer.getInstance().postFrameCallback( this );
	}

	// List of all currently registered activity result listeners.
	private LinkedList<IActivityResultListener> m_activityResultListeners;

	// The audio player that handles playing back audio.
	AudioPlayer m_audioPlayer;

	// The main game framework native object.
	protected long m_gameFramework;

	// The music player that handles music playback.
	MusicPlayer m_musicPlayer;

	// Name of the expansion file, if it exists
	String m_obbFileName = "";
}
