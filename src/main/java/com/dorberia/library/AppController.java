package com.dorberia.library;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Patterns;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.hockeyapp.android.CrashManager;

public class AppController extends Application implements AudioManager.OnAudioFocusChangeListener
{
    //--------------------------------------------------------------------------
    public interface BackgroundListener {
        void applicationEnteredBackground();
        void applicationEnteredForeground();
    }
    //--------------------------------------------------------------------------

    //--------------------------------------------------------------------------
    private static ResourceIds sResourceIds; //Resource ids for the application
    private static Context sContext;
    private static AndroidIapManager sAndroidIapManager = null;//Android In-App Purchase processing
    private static NetworkChangeReceiver sNetworkMonitor = null; // Network Monitor
    //--------------------------------------------------------------------------

    //--------------------------------------------------------------------------
    protected Map<String,String> mAppInfoDict; // Hold onto all of the app data
    //--------------------------------------------------------------------------

    //--------------------------------------------------------------------------
    private String mShowName; // The show that we are running in this application
    private Activity mActivity = null;
    private boolean mIsPaused = false;
    //--------------------------------------------------------------------------

    //--------------------------------------------------------------------------
    // Core interface
    private native void nativeInitialize(String ShowName, String locale);
    public native void updateConversation();
    public native void nativePauseExperience();
    public native void nativeUnpauseExperience();
    //--------------------------------------------------------------------------

	//--------------------------------------------------------------------------
	// App lifecycle
	public native void nativeApplicationEnteredBackground();
	public native void nativeApplicationEnteredForeground();
	//--------------------------------------------------------------------------

    //--------------------------------------------------------------------------
    // SFX player
    public native void nativeLoadSFX(String Path);
    public native void nativePlaySFX(String Id, float Volume, float Pitch, boolean Interruptible);
    public native void nativePlaySFXFromEvent(Pointer pEvent);
    //--------------------------------------------------------------------------

    //--------------------------------------------------------------------------
    // Activity registration
    public native void nativeSubscribe(Object activity, String eventType);
    public native void nativeGetActivityInterface(ActivityInterface activityInterface, String name);
    public native void nativeStartActivity(String activityName);
    public native void nativeStopActivity();
    //--------------------------------------------------------------------------

    //--------------------------------------------------------------------------
    // Asset retrieval
    public native String[] nativeGetDirectoryContents(String directory);
    //--------------------------------------------------------------------------

    //--------------------------------------------------------------------------
    // Manifests
    public native void nativeLoadServerSettings();
    public native boolean nativeAppUpdateRequired();
    public native boolean nativeAppUpdateAvailable();
    //--------------------------------------------------------------------------

    //--------------------------------------------------------------------------
    // Events
    public native void nativeProcessEvent(final String eventName);
    //--------------------------------------------------------------------------

    //--------------------------------------------------------------------------
    // Network
    public native void nativeUpdateContent();
    public native boolean nativeGetCurrentAccountStateConsented();
    public native boolean nativeGetCurrentAccountStateValid();
    public native String nativeGetCurrentAccountEmail();
    public native String nativeGetKeychainEmail();
    public native boolean nativeCreateAccount(String Email, boolean AllowMoreContent);
    public native boolean nativeLoginAccount();
    public native boolean nativeRefreshAccount();
    public native void nativeRegisterKeychain(String Email);
    public native void nativeLogout();
    public native void nativeSetNetworkStatus(int status);
    public native boolean nativeIsCreateAccountActivity(String activityName);
    
    //Voiceid
    public native boolean nativeResendConsentEmail();
    public native boolean nativeConsentDetected();
    public native String nativeDownloadSettingsFile(String fileName);
    //--------------------------------------------------------------------------

    //--------------------------------------------------------------------------
    // Audio output configuration
    public static int GetMinAudioOutputBufferLength(int sampleRate) {
        return AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static int GetOutputFramesPerBuffer() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            final AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            return Integer.parseInt(audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
        } else {
            return GetMinAudioOutputBufferLength(48000);
        }
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static int GetOutputSampleRate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            return Integer.parseInt(audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
        } else {
            return AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
        }
    }
    
    static {
        System.loadLibrary("protobuf");
        System.loadLibrary("DorbeRia");
    }

    /**
     * sContext is set here so the static helpers work before initialize() runs. initialize()
     * assigns it again.
     */
    public AppController() {
        sContext = this;
        Log.FYI("***********************     Constructor for the AppController");
    }

    public static Context getContext() {
        return sContext;
    }
    
    //Get the application context instance
    public static AppController GetAppController() {
        // Returns null only while no AppController has been constructed.
        return sContext != null && sContext instanceof AppController ? (AppController)sContext : null;
    }
    
    //Get the main audio manager for the system
    public static AudioManager GetAudioManager() {
        final AppController ac = GetAppController();
        return ac != null ? (AudioManager)ac.getSystemService(AUDIO_SERVICE) : null;
    }

    //Get the AndroidIapManger that handles In-App purchases from Android
    public static AndroidIapManager GetAndroidIapManager() {
        return sAndroidIapManager;
    }

    //Get the Resource ids for the applicaation
    public static ResourceIds getResourceIds() {
        return sResourceIds;
    }

    //Set the Resource id for the application
    public static void setResourceIds(ResourceIds resourceIds) {
        sResourceIds = resourceIds;
    }
    
    //Pass events from native code on to the current activity
    public void ReceiveEvent(final Pointer pEvent, final String category, final String eventType, final String[] paramKeys, final String[] paramValues) {
        //Pass the event through to the activity
        final DorbeRiaActivity dorbeRiaActivity = GetDorbeRiaActivity();
        if (dorbeRiaActivity != null) {
            dorbeRiaActivity.ReceiveEvent(pEvent,category,eventType,paramKeys,paramValues);
        }
    }

    //--------------------------------------------------------------------------
    //Microphone interface
    public native void nativeStartListening();
    public native void nativeStopListening();
    public native boolean nativeConversationCanProcessUserInput();
    public native float nativeGetCurrentMicEnergyLevel();
    //--------------------------------------------------------------------------

    //--------------------------------------------------------------------------
    //Helper methods
    public static String getDataDir(Context context) { 
        String dataDir = ""; 
        try { 
            File dataDirFile = context.getDir("data", Context.MODE_PRIVATE); 
            dataDir = dataDirFile.getCanonicalPath(); 
        } catch (IOException e) { 
            Log.OMG(e); 
        } 
        return dataDir; 
    } 
    
    public static String getInstallDir(Context context) { 
        String dataDir = ""; 
        try { 
            File dataDirFile = context.getDir("install", Context.MODE_PRIVATE); 
            dataDir = dataDirFile.getCanonicalPath(); 
        } catch (IOException e) { 
            Log.OMG(e); 
        } 
        return dataDir; 
    } 

    public static String getTempDir(Context context) { 
        String dataDir = ""; 
        try { 
            dataDir = context.getCacheDir().getCanonicalPath(); 
        } catch (IOException e) { 
            Log.OMG(e); 
        } 
        return dataDir; 
    }

    /**
     * Copies an APK asset into the install dir in 4096-byte chunks. On success both streams are
     * closed here, and on IOException they are closed through Utils.close. Returns false on any
     * IOException, which can leave a partial file behind.
     */
    public static boolean installAsset(String assetName) { 
        boolean result = false; 
        InputStream is = null; 
        OutputStream os = null; 
        try { 
            is = sContext.getAssets().open(assetName); 
            os = new BufferedOutputStream(new FileOutputStream(AppController.getInstallDir(sContext)+"/"+assetName)); 
            byte[] buffer = new byte[4096]; 
            int length = is.read(buffer); 
            while (length != -1) { 
                os.write(buffer, 0, length); 
                length = is.read(buffer); 
            } 
            is.close(); 
            os.close(); 
            result = true; 
        } catch (IOException e) { 
            Log.OMG(e); 
            Utils.close(is);			 
            Utils.close(os);			 
        } 
        return result; 
    } 

    /**
     * Returns "" when the key is absent. Requires initialize() to have created mAppInfoDict.
     */
    public String getExpansionUrl() { 
        String local_assets_url = mAppInfoDict.get("local_assets_url"); 
        if (local_assets_url == null) { 
            local_assets_url = ""; 
        } 
        return local_assets_url; 
    }
    
    /**
     * Free bytes on the data partition. For example, 1000 available blocks of 4096 bytes gives
     * 4096000.
     */
    public static long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    /**
     * Resolves to <external storage>/Android/obb/<package>/main.<versionCode>.<package>.obb. For
     * example, versionCode 12 gives main.12.<package>.obb. Returns "" when that file does not
     * exist.
     */
    public static String getExpansionPath() { 
        String expansionPath =  
            Environment.getExternalStorageDirectory().toString() + 
            File.separator + "Android" + 
            File.separator + "obb" + 
            File.separator + sContext.getPackageName() + 
            File.separator + "main." + 
            GetBuildVersionFromContext(sContext) + 
            "." + 
            sContext.getPackageName() + 
            ".obb"; 
        File expansion = new File(expansionPath); 
        if (!expansion.exists()) { 
            expansionPath = ""; 
        } 
        return expansionPath; 
    }
    //--------------------------------------------------------------------------

    //--------------------------------------------------------------------------
    //App info dictionary
    public Map<String,String> GetAppInfoDict() {
        return mAppInfoDict;
    }
    
    //Get a specific value by key (string helper)
    public String GetAppInfoValueByKey(String key) {
        return (mAppInfoDict != null && mAppInfoDict.containsKey(key)) ? mAppInfoDict.get(key) : "";
    }

    //Application specific application info
    protected void InitializeAppInfoDict(Map<String,String> info, Activity activity) {
        info.put("hockey_app_id", "");
    }
    //--------------------------------------------------------------------------

    //--------------------------------------------------------------------------
    public void ActivityOnPause(Activity activity) {
        
    }
    
    //Activity lifecycle encapsulation
    public void ActivityOnResume(Activity activity) {
        CrashManager.register(activity,mAppInfoDict.get("hockey_app_id"));
    }

    /**
     * The mIsPaused guard makes repeated calls harmless, so nativePauseExperience runs once per
     * pause transition.
     */
    public void PausePlayExperience() {
        if (!mIsPaused) {
            nativePauseExperience();
            mIsPaused = true;
        }
    }

    /**
     * Resuming also restarts the conversation loop, because the loop stops rescheduling itself
     * while mIsPaused is true.
     */
    public void UnpausePlayExperience() {
        if (mIsPaused) {
            nativeUnpauseExperience();
            mIsPaused = false;
            startConversationLoop();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    /**
     * Counts the number of activities in the app. This is incremented when an activity is started
     * and decremented when an activity is stopped.
     * 
     * Only DorbeRiaActivity (and subclasses) are counted.
     */
    public final class ActivityLifecycle implements ActivityLifecycleCallbacks {
        private int mActivityCount = 0;
        private List<BackgroundListener> mListeners = new ArrayList<BackgroundListener>();

        public boolean IsInForeground() {
            return mActivityCount > 0;
        }

        public boolean IsInBackground() {
            return mActivityCount == 0;
        }

        public void addListener(BackgroundListener listener)    { mListeners.add(listener);     }
        public void removeListener(BackgroundListener listener) { mListeners.remove(listener);  }

        @Override public void onActivityCreated (Activity activity, Bundle savedInstanceState)  {}
        @Override public void onActivityDestroyed(Activity activity) {}
        @Override public void onActivityPaused(Activity activity)   {}
        @Override public void onActivityResumed(Activity activity)  {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

        /**
         * Only the 0→1 transition of the DorbeRiaActivity count counts as entering the foreground.
         * The native side hears first, then the listeners, and play resumes last. This mirrors
         * onActivityStopped in reverse order.
         */
        @Override
        public void onActivityStarted(Activity activity) {
            if (activity instanceof DorbeRiaActivity) {
                mActivityCount++;
                if (1 == mActivityCount) {
                    AppController.this.nativeApplicationEnteredForeground();

                    // Each listener's exception is caught so one failing listener cannot stop the
                    // others or skip the unpause. Listeners must not add or remove listeners from
                    // inside these callbacks, because the for-each iterator would throw
                    // ConcurrentModificationException outside the try.
                    for (BackgroundListener l : mListeners) {
                        try {
                            l.applicationEnteredForeground();
                        } catch (Exception e) {
                            Log.WTF("BackgroundListener threw exception: " + e.toString());
                        }
                    }

                    UnpausePlayExperience();
                }
            }
        }

        /**
         * On the 1→0 transition, play is paused first, then the listeners run, and the native side
         * is told last. Activities that are not DorbeRiaActivity never change the count.
         */
        @Override
        public void onActivityStopped(Activity activity) {
            if (activity instanceof DorbeRiaActivity) {
                mActivityCount--;
                if (0 == mActivityCount) {
                    PausePlayExperience();

                    for (BackgroundListener l : mListeners) {
                        try {
                            l.applicationEnteredBackground();
                        } catch (Exception e) {
                            Log.WTF("BackgroundListener threw exception: " + e.toString());
                        }
                    }

                    AppController.this.nativeApplicationEnteredBackground();
                }
            }
        }
    }

    public void onAudioFocusChange(int focusChange) {
    }
    
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The callbacks are registered before super.onCreate() so the count is in place before any
     * activity can start.
     */
    @Override public void onCreate() {
        mLifecycle = new ActivityLifecycle();
        this.registerActivityLifecycleCallbacks(mLifecycle);
        super.onCreate();
    }

    /**
     * Initialize the application
     * 
     * @param ShowName The name of the show that this app is "wearing" at the moment.
     * @param activity activity passed on to InitializeAppInfoDict
     */
    public void initialize(final String ShowName, Activity activity) {
        mShowName = ShowName;
        sContext = this;
        mAppInfoDict = new HashMap<String,String>();
        InitializeAppInfoDict(mAppInfoDict, activity);
        initializeNetworkMonitor();

        //Tell the audio driver that we are interested in taking over the audio stage!
        final AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        final int result = audioManager.requestAudioFocus(this,AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN);
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.OMG("could not get audio focus");
        }

        //Initialize the In app purchase path if this is the correct store
        if (sAndroidIapManager == null) {
            if (Utils.IsKindleAppStore()) {
                sAndroidIapManager = new AmazonIapManager();
            } else if (Utils.IsGoogleAppStore()) {
                sAndroidIapManager = new GoogleIapManager();
            } else {
                Log.OMG("Installed from an unsupported app store, disabling IAP");
            }
        }

        // These assets are copied into the install dir on every initialize, replacing earlier
        // copies. They must be copied before the nativeLoadSFX calls below, which load from those
        // paths.
        installAsset("mic-pop.wav");
        installAsset("mic-press-click.wav");
        installAsset("mic-release-click.wav");
        installAsset("Post_Input_Sound.mp3");

        //Core: Initialization
        nativeInitialize(mShowName, Locale.getDefault().toString());

        nativeLoadSFX(AppController.getInstallDir(this)+"/mic-pop.wav");
        nativeLoadSFX(AppController.getInstallDir(this)+"/mic-release-click.wav");
        nativeLoadSFX(AppController.getInstallDir(this)+"/Post_Input_Sound.mp3");

        checkForNewServerContent();
    }

    /**
     * The static guard registers the receiver once per process, even if initialize runs again.
     */
    public void initializeNetworkMonitor() {
        if (sNetworkMonitor == null) {
            sNetworkMonitor = new NetworkChangeReceiver();
            final IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            registerReceiver(sNetworkMonitor, filter);
        }
    }

    /**
     * Runs on a worker thread started by checkForNewServerContent. Both outcomes send message 0,
     * which the main-looper handler turns into the same UserUpdate() dialog. When an update is
     * required, nativeUpdateContent is skipped.
     */
    private class NewContentChecker implements Runnable {
        public AppController mAppController;
        public Handler mHandler;

        @Override public void run()
        {
            mAppController.nativeLoadServerSettings();
            if (mAppController.nativeAppUpdateRequired()) {
                //Native side has identified that the running version does no longer meet the requiremnets to talk to the server
                mHandler.sendEmptyMessage(0);
            } else {
                if (mAppController.nativeAppUpdateAvailable()) {
                    //A new version of the app is available in the app store, ask the user if they want to update
                    mHandler.sendEmptyMessage(0);
                }

                mAppController.nativeUpdateContent();
            }
        }
    }

    private ActivityLifecycle mLifecycle = null;

    //Network monitor
    public boolean ReachabilityForInternetConnection() {
        return nativeIsNetworkConnected();
    }

    //Open a URL in an external viewer
    public void OpenURL(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        mActivity.startActivityForResult(intent, 0);
    }

    //Open a URL that points to the app store
    public void OpenAppStore(String bundleID) {
        if (Utils.IsKindleAppStore()) {
            OpenURL("http://www.amazon.com/gp/mas/dl/android?p="+bundleID);
        } else {
            OpenURL("market://details?id="+bundleID);
        }
    }

    //Send the current user to the app store to update their app
    public void SendUserToAppStore() {
        OpenAppStore(getApplicationContext().getPackageName());
    }

    //Email validation
    public static final boolean IsValidEmail(CharSequence target) {
        //Check to see if we have a valid domain
        boolean bResult = false;
        final ArrayList<String> invalidDomains = new ArrayList<String>();

        final AppController ac = GetAppController();
        final PackageManager pm = ac.getPackageManager();
        final String installerPackage = pm.getInstallerPackageName(ac.getPackageName());
        if (installerPackage != null) {
            invalidDomains.add("studio.example");
            invalidDomains.add("studio-org.example");
            invalidDomains.add("studio-net.example");
            invalidDomains.add("studio-co.example");//Just in case ;)
            invalidDomains.add("studio-short.example");
            invalidDomains.add("showsite.example");
            invalidDomains.add("theshowsite.example");
            invalidDomains.add("theshowsite-net.example");
            invalidDomains.add("theshowsite-org.example");
        }

        final String[] chunks = target.toString().split("@");
        if (chunks.length == 2) {
            //Check the domain for validity
            final String domain = chunks[1];
            if (invalidDomains.contains(domain)) {
                return bResult;
            }
        }

        // Apart from the blocked domains, validity is decided only by Patterns.EMAIL_ADDRESS.
        if (TextUtils.isEmpty(target)) {
            bResult = false;
        } else {
            bResult = Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
        return bResult;
    }

    //Send the current user to the app store to update their app
    public void UserUpdate() {
        // Does nothing when no activity is held, so an update notice arriving before
        // setCurrentActivity is lost.
        if (mActivity != null) {
            //Next show the user a lovely dialog that will send them to the app store
            AlertDialog.Builder bld = new AlertDialog.Builder(mActivity);
            bld.setMessage("There is an updated version of "+AppController.this.GetAppName()+" available. Press OK to download from the app store.");
            bld.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    AppController.this.SendUserToAppStore();
                }
            });
            bld.create().show();
        }
    }

    /**
     * Prints the native listing of the app's data dir to stdout. A failed package lookup prints
     * only the header line.
     */
    public void listAllFiles() {
        System.out.println("LISTING ALL FILES");
       	final PackageInfo packageInfo;
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	        final String[] files = nativeGetDirectoryContents(packageInfo.applicationInfo.dataDir);
	        final ArrayList<String> list = new ArrayList<String>(Arrays.asList(files));
	        for(final String x : list){
	        	System.out.println(x);
	        }
		} catch (PackageManager.NameNotFoundException e) {
		}
    }

    //--------------------------------------------------------------------------
    //Activity controls for the UI

    /**
     * Updates the conversation and the current activity, rescheduling itself every 10 ms while not paused
     */
    Handler mLoopHandler = new Handler();
    /**
     * Each run reschedules itself before doing any work, so the 10 ms interval runs from the start
     * of one pass to the start of the next. Once mIsPaused is set, the current pass still updates
     * once but posts nothing more, so the loop stays stopped until startConversationLoop() is
     * called again.
     */
    Runnable mConversationLoop = new Runnable() {
        @Override
        public void run() {
            if (!mIsPaused) {
                mLoopHandler.postDelayed(this, 10);
            }

            updateConversation();

            final AppController ac = (AppController) getApplicationContext();
            Activity a = ac.getCurrentActivity();
            if (a != null && a instanceof DorbeRiaActivity)
            {
                ((DorbeRiaActivity) a).update();
            }
        }
    };

    public void startConversationLoop() {
        mLoopHandler.postDelayed(mConversationLoop, 0);
    }

    /**
     * This only removes pending runs and does not set mIsPaused, so startConversationLoop()
     * restarts it directly.
     */
    public void stopConversationLoop() {
        mLoopHandler.removeCallbacks(mConversationLoop);
    }

    /**
     * Get the package name
     *
     * @return [String] of the package name
     */
    public String GetPackageName() {
        return getApplicationContext().getPackageName();
    }

    /**
     * Requires the manifest label to be a string resource, because labelRes is 0 when the label is
     * a literal.
     */
    public static String GetAppNameFromContext(final Context context) {
        int stringId = context.getApplicationInfo().labelRes;
        return context.getString(stringId);
    }

    /**
     * Get the app name
     *
     * @return [String] of the app name
     */
    public String GetAppName() {
        return GetAppNameFromContext(getApplicationContext());
    }

    public static String GetAppVersionFromContext(final Context context) {
        String result = "";
        final PackageManager manager  = context.getPackageManager();
        final String packageName = context.getPackageName();
        try {
            PackageInfo info = manager.getPackageInfo(packageName, 0);
            result = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            //Do nothing, keep the empty result
        }
        return result;
    }

    /**
     * Get the app version
     *
     * @return [String] of the app version
     */
    public String GetAppVersion() {
        return GetAppVersionFromContext(getApplicationContext());
    }

    /**
     * Get the build version
     *
     * @return [String] of the build version code
     */
    public static String GetBuildVersionFromContext(final Context context) {
        String result = "";
        final PackageManager manager  = context.getPackageManager();
        final String packageName = context.getPackageName();
        try {
            PackageInfo info = manager.getPackageInfo(packageName, 0);
            result = String.valueOf(info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            //Do nothing, keep the empty result
        }
        return result;
    }

    /**
     * Get the build version
     *
     * @return [String] of the build version
     */
    public String GetBuildVersion() {
        return GetBuildVersionFromContext(getApplicationContext());
    }

    /**
     * Get the show name
     *
     * @return [String] of the show name
     */
    public String GetShowName() {
        return mShowName;
    }

    /**
     * Get the current activity
     *
     * @return the activity set as being current
     */
    public Activity getCurrentActivity() {
        return mActivity;
    }

    /**
     * nativeSubscribe runs only when no activity is held. Clearing to null and setting again
     * subscribes again.
     */
    public void setCurrentActivity(Activity activity) {
        if (mActivity == null) {
            nativeSubscribe(this, "playscreen");
        }
        mActivity = activity;
    }

    /**
     * Get an instance of the activity lifecycle tracker
     * 
     * ActivityLifecycle keeps track of how many activities have been started and paused in the app,
     * so we can know if the app is on the background or not. (0 == background)
     */
    public ActivityLifecycle getActivityLifecycle() {
        return mLifecycle;
    }

    /**
     * Pop up dialog telling the user the app requires more storage and quit the application
     * 
     * @param   complete     whether the app should reserve room for all asset files
     */
    public void checkStorageSize(boolean complete) {
        Log.FYI("******CHECKING AVAILABLE STORAGE SIZE");
        String compressed_size = mAppInfoDict.get("local_assets_compressed_size");
        String uncompressed_size = mAppInfoDict.get("local_assets_uncompressed_size");
    	long availableSize = getAvailableInternalMemorySize();
        // 30% safety factor for reserved size
        long totalSize;
    	if(complete) {
    	    totalSize = (Long.parseLong(compressed_size, 10) + Long.parseLong(uncompressed_size, 10));
    	} else {
    	    totalSize = Long.parseLong(uncompressed_size, 10);
    	}
    	// Worked example: a compressed size of 100000000 plus an uncompressed size of 200000000
    	// gives 300000000. The required space is then 390000000 bytes, compared against the free
    	// space on the data partition. When complete is false, only the uncompressed size is
    	// counted.
    	if((long) (totalSize * 1.3) > availableSize) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
            alertDialogBuilder.setTitle("More Space Required");
            alertDialogBuilder.setMessage("Thomas & Friends Talk To You requires more internal storage than is currently available. You have "+availableSize+" bytes available and "+totalSize+" is required. Exiting Application");
            // The dialog cannot be dismissed, so the only way out is OK, which finishes the
            // current activity.
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    mActivity.finish();
                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
    	}
    }

    //Attempt to get the current activity of interest from this thing that we're holding.  If we are not holding it then we use null
    public DorbeRiaActivity GetDorbeRiaActivity() {
        DorbeRiaActivity activity = null;
        if (mActivity != null && DorbeRiaActivity.class.isInstance(mActivity)) {
            activity = (DorbeRiaActivity)mActivity;
        }
        return activity;
    }

    /**
     * finishAffinity() only exists from API 16. Below that this method does nothing.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void ShutdownApplication() {
        // Walk up to the root activity and finish every activity in its affinity
        int api =Build.VERSION.SDK_INT;
        if(api >= Build.VERSION_CODES.JELLY_BEAN){
            AppController ac = GetAppController();
            Activity activity = ac.getCurrentActivity();
            if (activity != null) {
                // finishAffinity() throws IllegalStateException when called on an embedded child
                // activity, so the walk climbs to the top-level parent first.
                while (activity.getParent() != null) {
                    activity = activity.getParent();
                }
                activity.finishAffinity();
            }
        }
    }
    
    /**
     * Check to see if there is anything new available on the server
     */
    public void checkForNewServerContent() {
        //Run the check on its own thread; it reports back to the main thread through the handler
        NewContentChecker checker = new NewContentChecker();
        checker.mAppController = this;
        // The handler is bound to the main looper so UserUpdate() builds its dialog on the UI
        // thread, even though the message comes from the worker thread.
        checker.mHandler = new Handler(Looper.getMainLooper()) {
            @Override public void handleMessage(Message message) {
                AppController.this.UserUpdate();
            }
        };
        
        final Thread thread = new Thread(checker);
        thread.start();
    }
    
    public native String nativeFindAsset(String name);
    public native String nativeBaseName(String path);
    public native String nativeDirName(String path);
    public native boolean nativeIsDir(String path);
    public native boolean nativeIsNetworkConnected();

    public native String[] nativeGetAssetsUnderDirectory(String path);
    public native String nativeGetExecStateId(Pointer exec);
    
    public native String nativeGetCurrentPhoneme(String characterId);
	public native void nativeFireResponse(String responseId, String widgetId);
	public native void nativeParentGatePassed();
	public native void nativeParentGateFailed();
    public native void nativeInterruptPlayExperienceWithEvent();
    
    public native void nativeRegisterBlockingId(String blockingId);
    public native void nativeUnregisterBlockingId(String blockingId);
    public native void nativeAddBlockingId(String blockingId, String blockingGroup);
    public native void nativeRemoveBlockingId(String blockingId, String blockingGroup);

	public native boolean nativeIsBlocked(String blockingId);
	public native String[] nativeGetWidgetsInGroup(String group);

	public native void nativeBrokenMicPressed();

    public native int nativeRandomInt(int max);
    public native double nativeRandomDoubleSmoothBump(double centerPt, double radius);
    public native double nativeSmoothStep(double d);

}
