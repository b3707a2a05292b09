/*
 * Runs a full-screen Android activity that turns scripted "activities", described by native code,
 * into views and then drives them through events. LoadActivity asks the native layer for an
 * activity description and covers the screen with a transition layer. It builds an ActivityView
 * tree on a fresh Ui layer and calls endTransition once both the entrance animation and a 750 ms
 * minimum have finished; endTransition starts the native activity. ReceiveEvent then dispatches
 * named event categories, with parallel parameter-name and parameter-value arrays, to widget
 * lookups, dialogs, ads and purchases. Methods whose names contain Custom do nothing here and can
 * be overridden to intercept view creation, clearing, updating, visibility and events, while
 * resume and pause register receivers that pause play behind connection and low-volume overlays.
 */
package com.dorberia.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.chartboost.sdk.Chartboost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Also serves as the AppController.BackgroundListener registered in onCreate; it only logs the
 * foreground and background notifications it receives.
 */
public class DorbeRiaActivity extends Activity implements AppController.BackgroundListener
{
    /**
     * Result id that ShowParentalGateUI hands to its success listener when the correct answer is
     * tapped; the listeners compare against it to detect a pass.
     */
    static public int TT_PARENT_GATE_PASSED = 32;
    /**
     * Static, so one scheduling thread is shared by every instance of this activity; LoadActivity
     * uses it to run the 750 ms minimum-transition timer off the UI thread.
     */
    private static final ScheduledExecutorService worker = 
    		  Executors.newSingleThreadScheduledExecutor();
    AppController mApp;
    RelativeLayout mRootLayout;
    
    // GUIs
    Ui mRootUi = null;
    Ui mGlUi = null;
    Ui mActivityUi = null;
    Ui mActivityUiBg = null;
    Ui mMainUi = null;
    Ui mFrontUi = null;
    /**
     * Black full-window layer shown while an activity loads; endTransition empties and hides it.
     */
    Ui mTransitionScreen = null;
    
    /**
     * Together with mHasTransitionFinished, this gates endTransition. The timer sets this flag and
     * the entrance animation's stop sets the other, and whichever arrives second ends the
     * transition. LoadActivity resets both to false.
     */
    boolean mHasMinTimePassed = false;
    boolean mHasTransitionFinished = false;
    
    // Activity state
    public String mActivityId = null;
    /**
     * Every view built by CreateActivityView, with parents before their children, so lookups by
     * widget id and update() walk the whole tree as a flat list.
     */
    private ArrayList<ActivityView> mActivityViews;
    
    /**
     * Lives on mFrontUi. It is set to null only when HideMicButton(true) dismisses it, after which
     * ShowMicButton builds a new one.
     */
    MicButton mMicButton;
    
    private Ui mConnectionErrorUi = null;
    /**
     * Gates only the showing of the connection overlay; an overlay already on screen is still
     * hidden by HideConnectionErrorUi when the link returns.
     */
    private boolean mConnectionErrorUiAllowed = true;
    NetworkChangeReceiver mConnectionErrorReceiver = null;
    
    private Ui mLowVolumeErrorUi = null;
    /**
     * Starts false and becomes true only when onResume's initial volume check finds the volume
     * low, so later checks can show the overlay only after such a check; HideLowVolumeErrorUi sets
     * it back to false.
     */
    private boolean mLowVolumeErrorUiAllowed = false;
    /**
     * Independent switch set through SetCanShowLowVolumeErrorUi; this flag and
     * mLowVolumeErrorUiAllowed must both be true for the overlay to appear.
     */
    private boolean mLowVolumeErrorUiEnabled = true;
    VolumeChangeReceiver mLowVolumeErrorReceiver = null;

    // default rating dialog texts
    final String sDefFunTitle = "Having Fun?";
    final String sDefFunText = "Are you enjoying %s?";
    final String sDefRateTitle = "Rate Our App?";
    final String sDefRateText = "We hate to bother you about this, but the truth is that app reviews are super important to let us keep improving this product. Would you help us out and rate this app please?";

    /**
     * Builds the Ui layer stack and registers with AppController. On a store build without Google
     * Play services, it blocks with a dialog. No activity content is loaded here; that happens
     * through the Load methods.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // set full_screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // This first call replaces the decor view's flags; each following call reads them back and
        // ORs in one more flag, so all four end up set.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_FULLSCREEN);
        
        getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

        // Loads the AsyncTask class from the main thread so its static setup runs here; any
        // failure is swallowed.
        try { Class.forName("android.os.AsyncTask"); } catch(Throwable t) { }
        
        // set the application controller
        mApp = (AppController) getApplicationContext();
        // Registers this instance with AppController; endTransition and animationDidStart reach
        // the UI thread through getCurrentActivity.
        mApp.setCurrentActivity(this);
        
        // add Application BackgroundListener to this Activity
        mApp.getActivityLifecycle().addListener(this);  
        
        mActivityViews = new ArrayList<ActivityView>();

        // create the root layout
        mRootLayout = new RelativeLayout(this);
        setContentView(mRootLayout);
        
        // create root (non-scaled) UIs
        mRootUi = new Ui(this);
        
        // create the transparent default container for the GL elements and comms UI
        mGlUi = new Ui(this.mRootUi);
        // create the Ui for the backing layers (activity background images)
        mActivityUiBg = new Ui(this.mRootUi);
        // create the Ui for all standard elements
        mMainUi = new Ui(this.mRootUi, Ui.WindowViewLayout(this));
        // mMainUi and mFrontUi use the window-sized layout, while mGlUi and mActivityUiBg take the
        // root's default. mFrontUi carries the mic button and the privacy-policy popup.
        mFrontUi = new Ui(this.mRootUi, Ui.WindowViewLayout(this));
        
        // make initial mic button
        // hide current mic button.
        mMicButton = new MicButton(mFrontUi);
        // The mic button exists from the start but stays hidden until an activity description or a
        // show_mic event shows it.
        HideMicButton();
        
        // set Ui for the transition screens
        mTransitionScreen = new Ui(this, Ui.WindowViewLayout(this));
        // Created directly on the activity rather than under mRootUi, with an opaque black
        // background that hides activity content while views are rebuilt.
        mTransitionScreen.setBackgroundColor(Color.BLACK);
        
        // Check for google play service
    	if (Utils.IsGoogleAppStore() && !Utils.isGooglePlayServiceInstalled())
    	{
    		// The dialog cannot be cancelled and offers only Download. Pressing it opens the store
    		// page for the services package and then shuts the application down.
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle("");
    		builder.setMessage("Thomas and You requires that Google Play services be installed on your phone. This can be downloaded for free from the Google Play Store.");
    		builder.setCancelable(false);
    		final Activity activity = this;
    		builder.setPositiveButton("Download", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id)
                {
                	Utils.sendToGooglePlayStore(activity, Utils.GOOGLE_PLAY_SERVICES_PKG_NAME);
                    AppController.ShutdownApplication();
                }
            });
            builder.create().show();
    	}
    }
    
    /**
     * Only request code 10001, the purchase flow, is examined. It goes to the GoogleIapManager
     * first, and the superclass sees it only when there is no such manager or the manager does not
     * handle it.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	if(requestCode == 10001) // purchase request code
    	{
        	AndroidIapManager manager =  AppController.GetAndroidIapManager();
    		if (manager == null || !(manager instanceof GoogleIapManager) || !((GoogleIapManager)manager).handleActivityResult(requestCode, resultCode, data))
    		{
    			super.onActivityResult(requestCode, resultCode, data);
    		}
    	}
    }
    
    /**
     * Both background callbacks only log; no state changes when the app moves between foreground
     * and background.
     */
    public void applicationEnteredForeground()
    {
        Log.FYI("ACTIVITY: got foreground notification");
    }
    
    public void applicationEnteredBackground()
    {
        Log.FYI("ACTIVITY: got background notification");
    }
    
    /**
     * Same object as mApp, read fresh from the application context.
     */
    public AppController GetAppController()
    {
        return (AppController)getApplicationContext();
    }
    
    public Ui GetMainUi()
    {
        return mMainUi;
    }
    
    public Ui GetGlUi()
    {
        return mGlUi;
    }

    /**
     * Recreates the button on mFrontUi if HideMicButton(true) destroyed it, then shows it.
     */
    public void ShowMicButton()
    {
        if (mMicButton == null)
        {
            mMicButton = new MicButton(mFrontUi);
        }
        mMicButton.Show();
    }
    
    /**
     * Acts only when native code reports a valid account state and the loaded activity id is the
     * create-account one. With consent it loads the "default" activity; otherwise it interrupts
     * native play with an event and hides the mic. Returns true when either branch ran.
     * endTransition calls it after each native start, so this check follows every activity switch.
     */
    public boolean ProceedFromCreateAccountScreen()
    {
    	boolean proceed = false;
    	AppController ac = GetAppController();
    	if (ac.nativeGetCurrentAccountStateValid() && mApp.nativeIsCreateAccountActivity(mActivityId))
    	{
    		if (ac.nativeConsentDetected())
    		{
    			LoadDefaultActivity();
    		}
    		else
    		{
    			ac.nativeInterruptPlayExperienceWithEvent();
    			HideMicButton();
    		}
    		proceed = true;
    	}
    	return proceed;
    }
    
    /**
     * With dismiss false the button is only hidden and kept for reuse; with true it is also
     * dismissed and dropped, so ShowMicButton must create a new one.
     */
    public void HideMicButton(boolean dismiss)
    {
        if (mMicButton != null)
        {
            mMicButton.Hide();
            
            if (dismiss)
            {
                mMicButton.Dismiss();
                mMicButton = null;
            }
        }
    }

    public void HideMicButton()
    {
        HideMicButton(false);
    }

    /**
     * These fixed ids go unchanged through LoadActivity to nativeGetActivityInterface and, later,
     * to nativeStartActivity.
     */
    public void LoadDefaultActivity()
    {
        LoadActivity("default");
    }

    public void LoadStartActivity()
    {
        LoadActivity("start");
    }

    public void LoadCreateAccountActivity()
    {
    	LoadActivity("create_account");
    }
    
    /**
     * Empty hook run before the built-in views are dismissed; an override can tear down views made
     * in CreateCustomActivityView.
     */
    public void ClearCustomActivityViews()
    {
        
    }
    
    /**
     * Dismisses every tracked view and empties the list, so ids from the previous activity no
     * longer resolve in GetWidgetActivity.
     */
    void ClearActivityViews()
    {
        ClearCustomActivityViews();
        
        for (ActivityView view : mActivityViews)
        {
            view.Dismiss();
        }
        
        mActivityViews.clear();
    }
    
    /**
     * Returning true tells CreateActivityView that the widget was handled here. The base returns
     * false, so the built-in types are used.
     */
    public boolean CreateCustomActivityView(Ui ui, ActivityWidget description, ActivityView parent)
    {
        return false;
    }
    
    /**
     * Builds a view for one widget description and, recursively, for its children. Example: an
     * "image" with two "label" children adds the image to mActivityViews, then each label, and
     * both labels also go into the image's mChildViews. Returns null when the custom hook took the
     * widget or the type is unknown.
     */
    ActivityView CreateActivityView(Ui ui, ActivityWidget description, ActivityView parent)
    {
        ActivityView view = null;
        
        // When the custom hook returns true, view stays null, so nothing is tracked here and this
        // method builds none of the widget's children.
        if (!CreateCustomActivityView(ui, description, parent))
        {
            if (description.type.equals("image"))
            {
                view = new ActivityImageView(mApp, description, parent, ui);
            }
            else if (description.type.equals("button"))
            {
                view = new ActivityButtonView(mApp, description, parent, ui);
            }
            else if (description.type.equals("image_anim"))
            {
                view = new ActivityLipSyncView(mApp, description, parent, ui);
            }
            else if (description.type.equals("consent"))
            {
                view = new ActivityConsentView(mApp, description, parent, ui);
            }
            else if (description.type.equals("plist_anim"))
            {
                view = new ActivityPlistView(mApp, description, parent, ui);
            }
            else if (description.type.equals("video"))
            {
                view = new ActivityVideoView(mApp, description, parent, ui);
            }
            else if (description.type.equals("label"))
            {
                view = new ActivityLabelView(mApp, description, parent, ui);
            }
            else
            {
                // An unknown type yields null, which also skips the whole subtree below this
                // widget.
                Log.OMG("*** Unhandled view type " + description.type);
            }
        }
        
        if (view != null)
        {
            // Added before recursing, which gives mActivityViews its parent-first order.
            mActivityViews.add(view);
            
            for (ActivityWidget childDescription : description.children)
            {
                ActivityView childView = CreateActivityView(ui, childDescription, view);
                // Child views are tracked twice: in the flat mActivityViews list, by the recursive
                // call, and in their parent's mChildViews.
                if (childView != null) view.mChildViews.add(childView);
            }
        }
        
        return view;
    }
    
    /**
     * Switches to another scripted activity, and the order of steps matters. The native activity
     * is stopped and the old views dismissed before the new description is read. The new views are
     * built on a fresh Ui before the old activity Ui is dismissed. nativeStartActivity runs only
     * later, from endTransition.
     */
    void LoadActivity(final String activityId)
    {
    	// A create-account preview from the previous load is faded out first; a new one is made at
    	// the end only if the new id is the create-account activity.
    	if (mPreviewViewController != null)
    	{
    		mPreviewViewController.FadeOutAndDestroy();
    		mPreviewViewController = null;
    	}
        mActivityId = activityId;
        // Reset so that endTransition waits for this load's own timer and animation.
        mHasMinTimePassed = false;
        mHasTransitionFinished = false;
        // stop the current activity
        mApp.nativeStopActivity();
        // check for new server content
        mApp.checkForNewServerContent();
        // Child of mActivityUiBg; it replaces mActivityUi only after all views have been built on
        // it.
        Ui myUi = new Ui(mActivityUiBg);
        ClearActivityViews();
        
        ActivityInterface description = new ActivityInterface(getApplicationContext());
        // Fills description from native data: the root widgets, the mic visibility and the
        // optional transition animation and sound names.
        mApp.nativeGetActivityInterface(description, activityId);
        // Handle any messaging for the activity transition screens
        final Runnable task = new Runnable()
        {
        	// Runs on the worker thread 750 ms after the entrance animation starts. If the
        	// animation has already stopped, it ends the transition; otherwise animationDidStop
        	// does.
        	@Override
        	public void run()
        	{
        		mHasMinTimePassed = true;
        		if (mHasTransitionFinished)
        			endTransition(activityId);
        	}
        };
        
        // show the transition screen
        mTransitionScreen.Show();
        
        // A plist that is found plays the entrance animation and ends through the two flags. With
        // no plist, only the black screen is shown, and the transition is ended directly once the
        // views are built.
        if (description.mTransitionPlistPath != null && !description.mTransitionPlistPath.equals(""))
        {
        	// check for transition plist and sfx
        	String plistPath = mApp.nativeFindAsset(description.mTransitionPlistPath);
        	String sfxPath = "";
        	// The sound is optional; without a name, sfxPath stays the empty string passed to
        	// playAnimation.
        	if (description.mTransitionSFXName != null && !description.mTransitionSFXName.equals(""))
        		sfxPath = mApp.nativeFindAsset(description.mTransitionSFXName);

        	if (plistPath != null)
        	{
            	// The plist view is placed on the transition screen itself, so endTransition's
            	// removeAllViews discards it.
            	ToyAnimPlistView anim = mTransitionScreen.CreatePlistView(UiLayout.make(), plistPath, true);
            	// set up listeners
            	anim.setListener(new ToyAnimPlistListener() {

            		@Override
            		public void animationDidStart()
            		{
            			// show the transition screen on the UI thread and mark the minimum time as passed after 750 msec
            			AppController app = (AppController)getApplicationContext();
            			
            			// The Show call and the timer start are posted to the current activity's
            			// UI thread; the 750 ms count starts when that post runs.
            			Activity currentActivity = app.getCurrentActivity();
            			currentActivity.runOnUiThread(new Runnable()
            			{
            				public void run()
            				{
            					mTransitionScreen.Show();
            					// wait at least 750 ms
            					worker.schedule(task, 750, TimeUnit.MILLISECONDS);
            				}
            			});
            		}

            		@Override
            		public void animationDidStop()
            		{
            			// Marks the animation as done. If the 750 ms timer has already fired, the
            			// transition ends now; otherwise the timer's task ends it.
            			mHasTransitionFinished = true;
            			if (mHasMinTimePassed)
            			{
                			endTransition(activityId);
            			}
            		}
            		
            	});
            	// start the animation
            	anim.playAnimation("Entrance", plistPath, sfxPath, false);
        	}
        	else
        	{
        		Log.FYI("**************** ERROR FINDING TRANSITION PLIST: " + description.mTransitionPlistPath);
        		// Without its animation the transition is closed like one without a plist.
        		description.mTransitionPlistPath = null;
        	}
        }
        else
        {
        	mTransitionScreen.Show();
        }
        
        // wait for a short while to allow the animation to start
        try {
			// Runs on the calling thread, holding it for 100 ms before the widget views are
			// created.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        
        // Only root widgets are iterated here, each with a null parent; their children come from
        // CreateActivityView's recursion.
        for (ActivityWidget widget : description.rootWidgets)
        {
            CreateActivityView(myUi, widget, null);
        }
        
        // Applies the description's mic setting, overriding whatever the previous activity left.
        if (description.mMicShouldBeVisible)
        {
            ShowMicButton();
        }
        else
        {
            HideMicButton();
        }
        
        // The previous activity's Ui is dismissed only now, after the new one has been populated.
        if (mActivityUi != null)
        {
            mActivityUi.Dismiss();
        }
        
        mActivityUi = myUi;
        
        // One update pass over the new views and the mic button before the transition can end.
        update();
        // Covers both a description without a plist and a plist that was not found, whose path was
        // set to null above; a found plist ends through the flags instead.
        if (description.mTransitionPlistPath == null || description.mTransitionPlistPath.equals(""))
        	endTransition(activityId);

        // Attached to the main Ui rather than mActivityUi, so it is not removed with the activity
        // views; the next LoadActivity fades it out.
        if (mApp.nativeIsCreateAccountActivity(activityId))
        	mPreviewViewController = new PreviewCreateAccountViewController( GetMainUi() );
    }
    
    // DON'T OVERRIDE THIS METHOD!
    public void endTransition(final String activity)
    {
		// finish the transition on the UI thread
		AppController app = (AppController)getApplicationContext();
		// Posted to the UI thread because the worker thread is among the callers. The order is
		// fixed: clear and hide the black screen, start the native activity, then let
		// ProceedFromCreateAccountScreen possibly jump straight to another activity.
		app.getCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mTransitionScreen.removeAllViews();
				mTransitionScreen.Hide();
				mApp.nativeStartActivity(activity);
				ProceedFromCreateAccountScreen();
			}
		});
    }
    
    /**
     * Empty hook called at the start of each update(), so custom views refresh before the built-in
     * ones.
     */
    public void UpdateCustomActivityViews()
    {
    
    }
    
    /**
     * Refreshes every tracked view, then the mic button; LoadActivity calls it once after building
     * the views.
     */
    public void update()
    {
        UpdateCustomActivityViews();
        
        for (ActivityView view : mActivityViews)
        {
            if (view != null)
            {
                view.update();
            }
        }
        
        if (mMicButton != null)
        {
            mMicButton.update();
        }
    }
    
    /**
     * Non-null only while the loaded activity is the create-account one, since LoadActivity clears
     * it first and creates it only for that id.
     */
    PreviewCreateAccountViewController mPreviewViewController = null;
    /**
     * Receives the fade duration, which the base visibility change does not use; setWidgetVisible
     * ignores its return value.
     */
    public boolean SetWidgetVisibleCustom(boolean visible, String widgetId, double duration)
    {
        return false;
    }
    
    /**
     * Calls the custom hook, then switches the platform view at once between VISIBLE and
     * INVISIBLE, which keeps its layout space. It then fires DidShow or DidHide. Views without a
     * platform view get neither.
     */
    public void setWidgetVisible(boolean visible, ActivityView view, double duration)
    {
        SetWidgetVisibleCustom(visible, view.mDescription.id, duration);
        if (view.GetView() != null)
        {
        	view.GetView().setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        	
            if (visible)
            {
                view.DidShow();
            }
            else
            {
                view.DidHide();
            }
        }
    }
    
    /**
     * Applies to every tracked view with that id, not only the first one as GetWidgetActivity
     * returns.
     */
    public void setWidgetVisible(boolean visible, String name, double duration)
    {
        for (ActivityView view : mActivityViews)
        {
            if (view != null && name.equals(view.GetDescription().id))
            {
                setWidgetVisible(visible, view, duration);
            }
        }
    }
    
    /**
     * A comma list is split, and each part is handled as its own group; a single name is expanded
     * by native code into widget ids. Example: "intro,buttons" recurses on "intro" and on
     * "buttons", and each call toggles the views whose ids native code lists for that group.
     */
    public void setGroupVisible(boolean visible, String name, double duration)
    {
    	String names[] = name.split(",");
    	if(names.length > 1)
    	{
    		for(String item: names)
    		{
    			setGroupVisible( visible, item, duration );
    		}
    	}
    	else
    	{
    		AppController app = (AppController)getApplicationContext();
    		// Group membership comes from native data, not from the widget descriptions held here.
    		String[] widgets = app.nativeGetWidgetsInGroup(name);
    		for (ActivityView view : mActivityViews)
    		{
    			if (view != null && Arrays.asList(widgets).contains(view.GetDescription().id))
    			{
    				setWidgetVisible(visible, view, duration);
    			}
    		}
    	}
    }
    
    /**
     * Returns the first match in parent-first order, or null. Event handlers cast the result to
     * the view type their category works with.
     */
    public ActivityView GetWidgetActivity(String widgetId)
    {
        for(ActivityView view : mActivityViews)
        {
            if (view != null && view.GetDescription().id.equals(widgetId))
                return view;
        }
        return null;
    }
    
    /**
     * Passes whatever FindValue returns, including null for a missing key, to
     * Utils.StringToBoolean.
     */
    public boolean GetValueAsBool(String param, String[] parameterNames, String[] parameterValues)
    {
        String value = FindValue(param, parameterNames, parameterValues);
        return Utils.StringToBoolean(value);
    }
    
    /**
     * Missing or empty values give defval; other values go through Float.parseFloat, so "0.5"
     * gives 0.5f.
     */
    public float GetValueAsFloat(String param, String[] parameterNames, String[] parameterValues, float defval)
    {
        String value = FindValue(param, parameterNames, parameterValues);
        return (value != null && value.length() > 0) ? Float.parseFloat(value) : defval;
    }
    
    /**
     * Looks up a parameter by name in two parallel arrays. Example: names {"id","fade_out"} with
     * values {"door","0.5"} give "0.5" for "fade_out". Only the first occurrence of a name counts.
     * A missing name gives null, and so do arrays of different lengths, which are also logged.
     */
    public String FindValue(String param, String[] parameterNames, String[] parameterValues)
    {
        if (parameterNames.length != parameterValues.length)
        {
            Log.WTF("size of parameter keys (" + parameterNames.length 
                    + ") differs from values (" 
                    + parameterValues.length 
                    + ").");
            return null;
        }
        else
        {
            int index = Arrays.asList(parameterNames).indexOf(param);
            if( index != -1 )
            {
                return parameterValues[index];
            }
            else
            {
                // didn't find parameter.
                return null;
            }
        }
    }
    
    /**
     * Logs each key with the value at the same index, iterating over the keys array.
     */
    public void LogParams(String[] keys, String[] values)
    {
    	for(int i=0; i < keys.length; i++)
    	{
    		Ui.Log("-> Param \"" + keys[i] + "\": " + values[i]);
    	}
    }
    
    //==========
    // Parental Gate Dialog
    //==========
    
    void RatingRequestYes()
    {
    	// Second rating step after HavingFunYes: shows the parental gate and sends the user to the
    	// app store only when the gate is passed. A wrong answer or a cancel records a failed age
    	// gate.
    	Statistic.nativeAgeGateShown();
    	
        final AppController ac = (AppController)AppController.getContext();
        final DorbeRiaActivity thisPtr = ac.GetDorbeRiaActivity();
        thisPtr.ShowParentalGateUI(new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                if (id == TT_PARENT_GATE_PASSED)
                {
                	ac.SendUserToAppStore();
                 	Statistic.nativeAgeGatePassed();
                }
                else
                {
                	Statistic.nativeAgeGateFailed();
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
        	public void onCancel(DialogInterface dialog)
        	{
        		Statistic.nativeAgeGateFailed();
        	}
        });
    }


    /**
     * Shown after a yes to "Having Fun?". Its Yes leads to RatingRequestYes, and its No just
     * closes the dialog.
     */
    void HavingFunYes()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Rate Our App?");
        builder.setMessage("We hate to bother you about this, but the truth is that app reviews are super important to let us keep improving this product. Would you help us out and rate this app please?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
                RatingRequestYes();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
                //Do nothing;
            }
        });
        builder.create().show();
    }
    
    /**
     * Empty text is not recorded; any non-empty text goes to native statistics unchanged.
     */
    void FeedbackReceived(String feedback)
    {
        // if feedback then record the answers.
        if (feedback.length() > 0)
        {
            // record feedback
            Statistic.nativeRatingFeedback(feedback);
        }
    }
    
    /**
     * Shown after a no to "Having Fun?". It collects free text in an EditText and passes it to
     * FeedbackReceived on Ok; both buttons hide the soft keyboard.
     */
    void HavingFunNo()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Sorry To Hear That");
        builder.setMessage("What could we do to improve this app?");
        
        // Set up the input
        final EditText editText = new EditText(this);
        // MATCH_PARENT with weight 1 lets the field fill the dialog's content area; white
        // background and black text are set explicitly, independent of the dialog theme.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f );
        editText.setLayoutParams( lp );
        editText.setBackgroundColor( Color.WHITE );
        editText.setTextColor( Color.BLACK );
        editText.setFocusableInTouchMode(true);
        // Unlimited lines without horizontal scrolling make long feedback wrap instead of
        // scrolling sideways; a null transformation shows the text as typed.
        editText.setMaxLines(Integer.MAX_VALUE);
        editText.setHorizontallyScrolling(false);
        editText.setTransformationMethod(null);
        builder.setView(editText);
        
        // Set up the buttons
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FeedbackReceived(editText.getText().toString());
                Ui.ViewHideKeyboard(editText);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Ui.ViewHideKeyboard(editText);
            }
        });
        
        builder.create().show();
    }
    
    /**
     * Stores RATING_REQUESTED in the private "MyPref" preferences before the dialog appears, so
     * the flag is set even if the user dismisses it. Yes leads to HavingFunYes and No to
     * HavingFunNo.
     */
    public void AskForRating()
    {
        SharedPreferences settings = getSharedPreferences("MyPref", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean("RATING_REQUESTED", true);
        editor.apply();
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Having Fun?");
        // The app label from GetAppName fills the %s.
        builder.setMessage(String.format("Are you enjoying %s?", GetAppName()));
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
                HavingFunYes();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
                HavingFunNo();
            }
        });
        builder.create().show();
    }

    
    // don't call this directly, it should only be called from ReceiveEvent
    public boolean ReceiveEventCustom(Pointer pointer, String category, String nwName, String[] parameterNames, String[] parameterValues)
    {
        // The base returns false, so ReceiveEvent continues with its built-in handling unless an
        // override returns true.
        return false;
    }
    
    /**
     * Central dispatcher for events from the native layer. The category selects the action, and
     * the parameters arrive as parallel name and value arrays read through FindValue. A category
     * that no branch matches is logged.
     */
    public void ReceiveEvent(Pointer pointer, String category, String nwName, String[] parameterNames, String[] parameterValues)
    {
        // The "id" parameter names the target widget, group or activity. It may be null, which the
        // single-widget and group branches check for.
        String name = FindValue("id", parameterNames, parameterValues);
        
        Log.FYI("**************   EVENT RECEIVED: " + category +  ": <" + nwName + ">: " + name);
        
        // A true return from the hook consumes the event completely, including the branches that
        // only log or do nothing.
        if (ReceiveEventCustom(pointer, category, nwName, parameterNames, parameterValues))
            return;
        
        // The activity-completed statistic is recorded once LoadActivity returns, which is before
        // its transition ends.
        if (category.equals("switch_activity"))
        {
            LoadActivity(name);
            
            Statistic.nativeActivityCompleted();
        }
        else if (category.equals("hide_widget") && name != null)
        {
            // Fade times default to 0 when absent, and they reach only SetWidgetVisibleCustom.
            double fadeOut = GetValueAsFloat("fade_out", parameterNames, parameterValues, 0.0f);
            setWidgetVisible(false, name, fadeOut);
        }
        else if (category.equals("show_widget") && name != null)
        {
            double fadeIn = GetValueAsFloat("fade_in", parameterNames, parameterValues, 0.0f);
            setWidgetVisible(true, name, fadeIn);
        }
        else if (category.equals("hide_widget_group") && name != null)
        {
        	double fadeOut = GetValueAsFloat("fade_out", parameterNames, parameterValues, 0.0f);
        	setGroupVisible(false, name, fadeOut);
        }
        else if (category.equals("show_widget_group") && name != null)
        {
        	double fadeIn = GetValueAsFloat("fade_in", parameterNames, parameterValues, 0.0f);
        	setGroupVisible(true, name, fadeIn);
        }
        else if( category.equals("show_hide_widget_group") )
        {
        	// The show list is applied before the hide list, so a widget in a group named in both
        	// ends up hidden.
        	double fadeIn = GetValueAsFloat("fade_in", parameterNames, parameterValues, 0.0f);
        	double fadeOut = GetValueAsFloat("fade_out", parameterNames, parameterValues, 0.0f);
        	
        	String toShow = FindValue("show_widgets", parameterNames, parameterValues);
        	String toHide = FindValue("hide_widgets", parameterNames, parameterValues);
        	
        	setGroupVisible(true, toShow, fadeIn);
        	setGroupVisible(false, toHide, fadeOut);
        }
        else if (category.equals("play_animation"))
        {
            boolean blockExecution = false;
            boolean blockExecutionSFX = false;
            String blockingID = "";
            String execStateID = "";
            String plist = FindValue("plist", parameterNames, parameterValues);
            String anim = FindValue("anim", parameterNames, parameterValues);
            String sfxName = "";
            String widget = FindValue("widget", parameterNames, parameterValues);
            ActivityPlistView view = (ActivityPlistView)GetWidgetActivity(widget);
            
            if(view != null)
            {
                // "block" alone sets both blocking flags; the "block_anim" check below can add to
                // them but never clears them.
                if(GetValueAsBool("block", parameterNames, parameterValues))
                {
                    blockExecution = true;
                    blockExecutionSFX = true;
                }
                
                if(GetValueAsBool("block_anim", parameterNames, parameterValues))
                {
                    blockExecution = true;
                    
                    // if we had set both block and block_anim, the sound will
                    // block execution. If we only set block_anim, we leave the 
                    // sound to play out asynchronous to other sounds
                    if(GetValueAsBool("block_sound", parameterNames, parameterValues))
                    {
                        blockExecutionSFX = true;
                    }
                }
                
                // The blocking id and the native exec-state id are fetched only when the animation
                // blocks; otherwise both stay empty strings.
                if(blockExecution)
                {
                    blockingID = FindValue("blocking_id", parameterNames, parameterValues);
                    AppController app = (AppController)this.getApplicationContext();
                    execStateID = app.nativeGetExecStateId(pointer);
                }
                
                sfxName = FindValue("sfx", parameterNames, parameterValues);
                view.PlayAnimation(anim, plist, sfxName, blockExecution, blockExecutionSFX, blockingID, execStateID);
            }
        }
        else if (category.equals("play_video"))
        {
            // Passes the exec-state id of the triggering event together with block_until as given,
            // which is null when absent.
            String videoName = FindValue("name", parameterNames, parameterValues);
            String widget = FindValue("widget", parameterNames, parameterValues);
            String block_until = FindValue("block_until", parameterNames, parameterValues);
            ActivityVideoView view = (ActivityVideoView)GetWidgetActivity(widget);
            
            if(view != null)
            {
                AppController app = (AppController)this.getApplicationContext();
                String execStateID = app.nativeGetExecStateId(pointer);
            	
                view.PlayVideo(this, videoName, execStateID, block_until );
            }
        }
        else if (category.equals("preload_video"))
        {
            String videoName = FindValue("name", parameterNames, parameterValues);
            String widget = FindValue("widget", parameterNames, parameterValues);
            ActivityVideoView view = (ActivityVideoView)GetWidgetActivity(widget);
            
            if(view != null)
            {
                AppController app = (AppController)this.getApplicationContext();
                String execStateID = app.nativeGetExecStateId(pointer);

                // Same widget lookup as play_video, but it only preloads; the final true is passed
                // to PreloadVideo as given.
                view.PreloadVideo(this, videoName, execStateID, true);
            }
        }
        else if (category.equals("control_video"))
        {
            String command = FindValue("command", parameterNames, parameterValues);
            String widget = FindValue("widget", parameterNames, parameterValues);
            ActivityVideoView view = (ActivityVideoView)GetWidgetActivity(widget);
            
            if(view != null)
            {
                view.ControlVideo(command);
            }
        }
        else if (category.equals("play_sound_effect"))
        {
            // Native code reads the sound details from the event itself through pointer; no
            // parameters are parsed here.
            AppController app = (AppController)this.getApplicationContext();
            app.nativePlaySFXFromEvent(pointer);
        }
        else if (category.equals("show_privacy_policy"))
        {
        	// Shown on mFrontUi, above the activity content.
        	mFrontUi.DialogTextPopup("privacy.html", (UiLayout.make()), true);
        }
        else if (category.equals("show_settings"))
        {
            showSettingsActivity();
        }
        else if (category.equals("set_flag"))
        {
            // set_flag and clear_flag are accepted without any action in this class, so they are
            // not logged as unhandled.
            ;
        }
        else if (category.equals("clear_flag"))
        {
            ;
        }
        else if (category.equals("change_eye_shapes"))
        {
            // Every parameter is copied into the map, including "widget" itself; a repeated name
            // keeps its last value.
            String widget = FindValue("widget", parameterNames, parameterValues);
            Map<String, String> params = new HashMap<String, String>();
            
            for(int i = 0; i < parameterNames.length; i++ )
            {
            	params.put(parameterNames[i], parameterValues[i]);
            }
            
            ActivityLipSyncView view = (ActivityLipSyncView)GetWidgetActivity(widget);
            if(view != null)
            {
                view.LoadEyesShapes(params);
            }
        }
        else if (category.equals("change_mouth_shapes"))
        {
            String widget = FindValue("widget", parameterNames, parameterValues);
            Map<String, String> params = new HashMap<String, String>();
            
            for(int i = 0; i < parameterNames.length; i++ )
            {
            	params.put(parameterNames[i], parameterValues[i]);
            }
            
            ActivityLipSyncView view = (ActivityLipSyncView)GetWidgetActivity(widget);
            if(view != null)
            {
                view.LoadMouthShapes(params);
            }
        }
        else if (category.equals("hide_mic"))
        {
            HideMicButton();
        }
        else if (category.equals("show_mic"))
        {
            ShowMicButton();
        }
        else if (category.equals("ab_test"))
        {
            // Passes the three values through unchanged, with null for any that is missing.
            String ruleset = FindValue("ruleset", parameterNames, parameterValues);
            String value   = FindValue("value",   parameterNames, parameterValues);
            String variant = FindValue("name",    parameterNames, parameterValues);
            Statistic.nativePullstringAbTest(ruleset, value, variant);
        }
        else if (category.equals("log_statistic"))
        {
            String stat = FindValue("name", parameterNames, parameterValues);
            String megacounter = FindValue("counter", parameterNames, parameterValues);
            Statistic.nativePullstringStat(stat, megacounter);
        } 
        else if (category.equals("show_ad"))
        {
            // The ad_location parameter is passed straight to Chartboost; the more_apps branch
            // works the same way.
            String location = FindValue("ad_location", parameterNames, parameterValues);
            Chartboost.showInterstitial(location);
        } 
        else if (category.equals("more_apps"))
        {
            String location = FindValue("ad_location", parameterNames, parameterValues);
            Chartboost.showMoreApps(location);
        } 
        else if (category.equals("change_widget_image"))
        {
            // Both parameters are required. The view's type decides the cast: "image" goes to
            // ActivityImageView, and every other type is treated as a button view.
            String widget = FindValue("widget", parameterNames, parameterValues);
            String asset = FindValue("image", parameterNames, parameterValues);
            if (widget != null && asset != null)
            {
                ActivityView view = GetWidgetActivity(widget);       
                if(view != null)
                {
                	if ( view.mDescription.type.equals("image") )
                	{
                		ActivityImageView imgView = (ActivityImageView)view;
                		imgView.LoadImage(asset);
                	}
                	else
                	{
                        ActivityButtonView btView = (ActivityButtonView)view;
                        btView.LoadImage(asset);
                	}
                }
                else
                {
                    Ui.Log("change_widget_image: Can not find widget " + widget);
                }
            }
        }
        else if (category.equals("update_label"))
        {
            String widget = FindValue("widget", parameterNames, parameterValues);
            
            ActivityLabelView view = (ActivityLabelView)GetWidgetActivity(widget);
            if(view != null)
            {
                // The text is read only after the label is found; a missing "text" passes null to
                // SetText.
                String text = FindValue("text", parameterNames, parameterValues);
                view.SetText(text);
            }
        }
        else if (category.equals("no_op") || category.equals("log_statistic") || category.equals("set_counter"))
        {
            // Considered a success. Nothing more to do.
        }
        else if (category.equals("translate_widget"))
        {
            // Moves a widget to a per-resolution target after an optional delay and duration. The
            // block flag accepts "true" in any case or "yes", and only then are the blocking and
            // exec-state ids fetched.
            String widget = FindValue("widget", parameterNames, parameterValues);
            
            String block = FindValue("block", parameterNames, parameterValues);
            String blockingID = "";
            String execStateID = "";
            if(block != null && !block.equals("") && (Boolean.valueOf(block) || block.equalsIgnoreCase("yes")))
            {
                blockingID = FindValue("blocking_id", parameterNames, parameterValues);
                AppController app = (AppController)this.getApplicationContext();
                execStateID = app.nativeGetExecStateId(pointer);
            }
            
            double delay = 0;
            // Delay and time default to 0 when missing or empty; otherwise they are parsed as
            // doubles.
            String delayStr = FindValue("delay", parameterNames, parameterValues);
            if(delayStr != null && !delayStr.equals(""))
                delay = Double.valueOf(delayStr);
            
            double time = 0;
            String timeStr = FindValue("time", parameterNames, parameterValues);
            if(timeStr != null && !timeStr.equals(""))
                time = Double.valueOf(timeStr);
            
            String curve = FindValue("curve", parameterNames, parameterValues);
            
            Boolean doLoop = false;
            String loopStr = FindValue("do_loop", parameterNames, parameterValues);
            // do_loop follows the same "true"-or-"yes" rule as block.
            if(loopStr != null && (Boolean.valueOf(loopStr) || loopStr.equalsIgnoreCase("yes")))
                doLoop = true;
            
            ActivityView view = GetWidgetActivity(widget);
            if(view != null)
            {
                // The view supplies the name of the parameter that holds its target for the
                // current resolution. An empty name or a missing value leaves the widget where it
                // is.
                String devInfo = view.GetCurrentResolutionLocationId();
                
                if(!devInfo.equals(""))
                {
                    String location = FindValue(devInfo, parameterNames, parameterValues);
                    
                    if(location != null && !location.equals(""))
                    {
                       String[] locValues = location.split(",");
                       
                       // show the translation
                       if(locValues.length >= 2)
                       {
                           // The parameter holds "x,y", and each part is halved. Example:
                           // "640,480" gives CGPoint(320, 240). Values after the second are
                           // ignored.
                           CGPoint target = new CGPoint(Float.valueOf(locValues[0])/2.0f, Float.valueOf(locValues[1])/2.0f);
                           view.TranslateAssetTo(target, time, delay, blockingID, execStateID, doLoop, curve);
                       }
                    }
                }
            }
        }
        else if (category.equals("purchase"))
        {
            // Maps the scripted purchasable id to a store SKU through the manager's table. Unknown
            // ids are logged and nothing is bought; with no manager, the event does nothing.
            String pullstringID = FindValue("purchasable", parameterNames, parameterValues);
            AndroidIapManager androidIapManager = AppController.GetAndroidIapManager();
            if (androidIapManager != null)
            {
                Map<String, String> skus = androidIapManager.getSKUs();
                if (skus != null && skus.containsKey(pullstringID))
                    androidIapManager.launchPurchaseFlow(skus.get(pullstringID));
                else
                    Log.WTF("Couldn't find purchasable for PullStringID: " + pullstringID);
            }
        }
        else if (category.equals("restore_purchases"))
        {
        	AndroidIapManager androidIapManager = AppController.GetAndroidIapManager();
            if (androidIapManager != null)
            {
                // Restoring is done by querying the store inventory through the manager.
                androidIapManager.queryInventory();
            }
        }
        else if (category.equals("show_rating_popup"))
        {
            AskForRating();
        }
        else if (category.equals("parental_gate"))
        {
        	// Same gate as RatingRequestYes, but the outcome is reported to native code through
        	// the parent-gate calls as well as to statistics.
        	Statistic.nativeAgeGateShown();
        	
            final AppController ac = (AppController)AppController.getContext();
            final DorbeRiaActivity thisPtr = ac.GetDorbeRiaActivity();
            thisPtr.ShowParentalGateUI(new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    if (id == TT_PARENT_GATE_PASSED)
                    {
                        ac.nativeParentGatePassed();
                      	Statistic.nativeAgeGatePassed();
                    }
                    else
                    {
                    	ac.nativeParentGateFailed();
                    	Statistic.nativeAgeGateFailed();
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
            	public void onCancel(DialogInterface dialog)
            	{
            		ac.nativeParentGateFailed();
            		Statistic.nativeAgeGateFailed();
            	}
            });
        }
        else if (category.equals("mic_button_pressed") || 
                category.equals("mic_button_released") ||
                category.equals("increase_counter") ||
                category.equals("retry_rules"))
        {
            
        }
        else
        {
            // Reached only by categories that no branch above names.
            Ui.Log("Unhandled event received: " + category + ": <" + nwName + ">: " + name);
        }
    }
    
    /**
     * Empty in this class, so show_settings has no effect unless it is overridden.
     */
    protected void showSettingsActivity()
    {
    	;
    }
    
    /**
     * Reads the label resource from the application info and resolves it to the display name used
     * in the rating and quit dialogs.
     */
    public String GetAppName()
    {
        int stringId = getApplicationContext().getApplicationInfo().labelRes;
        return getApplicationContext().getString(stringId);
    }

    /**
     * Back is consumed: native code is told first, then a confirmation dialog appears whose OK
     * moves the task to the background instead of finishing the activity. Other keys fall through
     * to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = false;
        
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                // inform api layer back button was pressed
                ((AppController)getApplicationContext()).nativeProcessEvent("OnBackButton");
                
                AlertDialog.Builder bld = new AlertDialog.Builder(this);
                bld.setMessage("Do you really want to quit " + GetAppName() + "?");
                bld.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }});
                bld.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        DorbeRiaActivity.this.moveTaskToBack(true);
                    }});
                bld.create().show();
                // Returning true stops the platform's default back behaviour, which would finish
                // the activity.
                result = true;
                break;
        }
        
        if (!result) 
        {
            result = super.onKeyDown(keyCode, event);
        }
        
        return result;
    }
    
    /*** Lifecycle methods ***/
    @Override
    protected void onPause()
    {
        // Receivers are unregistered and nulled, so each registration made in onResume is matched
        // by one unregister here.
        super.onPause();
        ((AppController)getApplicationContext()).ActivityOnPause(this);
        if (mConnectionErrorReceiver != null)
        {
            unregisterReceiver(mConnectionErrorReceiver);
            mConnectionErrorReceiver = null;
        }
        if (mLowVolumeErrorReceiver != null)
        {
        	unregisterReceiver(mLowVolumeErrorReceiver);
        	mLowVolumeErrorReceiver = null;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        ((AppController)getApplicationContext()).ActivityOnResume(this);

        // A new pair of receivers is registered on every resume: one for connectivity and Wi-Fi
        // state changes, one for the volume-changed broadcast.
        mConnectionErrorReceiver = new NetworkChangeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(mConnectionErrorReceiver, intentFilter);
        
        mLowVolumeErrorReceiver = new VolumeChangeReceiver();
        intentFilter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
        registerReceiver(mLowVolumeErrorReceiver, intentFilter);

        // Checks the current state at once rather than waiting for the first broadcast, so a
        // connection that is already missing is shown on resume.
        UpdateConnectionErrorUi();

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Hardware volume keys are first pointed at the music stream. Passing true is the only
        // path that sets mLowVolumeErrorUiAllowed, so the volume overlay can appear when the app
        // resumes muted.
        UpdateVolumeErrorUi(true);
    }
    
    /**
     * No-argument form for later checks; it can show the overlay only if a resume-time check has
     * already allowed it.
     */
    public void UpdateVolumeErrorUi()
    {
        UpdateVolumeErrorUi(false);
    }
    
    public void UpdateVolumeErrorUi(boolean isInitialCheck)
    {
    	AudioManager aManager = (AudioManager)getSystemService(AUDIO_SERVICE);
    	// Ratio of the current to the maximum music volume. Example: with a maximum of 15, level 0
    	// gives 0 and shows the overlay, while level 1 gives about 0.067, above the 0.05
    	// threshold, and hides it.
    	float ratio = (float)aManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float)aManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    	if (ratio <= 0.05f)
    	{
    		if (isInitialCheck)
    		{
    			mLowVolumeErrorUiAllowed = true;
    		}
    		ShowLowVolumeErrorUi();
    	}
    	else
    	{
    		HideLowVolumeErrorUi();
    	}
    }
    
    /**
     * Changing this does not hide an overlay that is already shown.
     */
    public void SetCanShowLowVolumeErrorUi(boolean state)
    {
    	mLowVolumeErrorUiEnabled = state;
    }
    
    /**
     * The null check keeps a single overlay, so each PausePlayExperience call here is balanced by
     * one unpause in HideLowVolumeErrorUi.
     */
    private void ShowLowVolumeErrorUi()
    {
    	if ( mLowVolumeErrorUiAllowed && mLowVolumeErrorUiEnabled && mLowVolumeErrorUi == null )
    	{
			this.GetAppController().PausePlayExperience();
	        mLowVolumeErrorUi = new Ui(this, Ui.WindowViewLayout(this));
	        mLowVolumeErrorUi.CreateOverlayError("overlay-volume-icon.png", "Turn up the volume!", "it's too low right now.", true);
    	}
    }
    
    private void HideLowVolumeErrorUi()
    {
        if (mLowVolumeErrorUi != null)
        {
			this.GetAppController().UnpausePlayExperience();
            mLowVolumeErrorUi.FadeOutAndDestroy();
            mLowVolumeErrorUi = null;
            // Clearing the flag means a later volume drop does not bring the overlay back until
            // the next resume-time check finds the volume low.
            mLowVolumeErrorUiAllowed = false;
        }
    }
    
    /**
     * Affects only future showing; an overlay already on screen stays until the connection
     * returns.
     */
    public void SetCanShowConnectionErrorUi(boolean state)
    {
        mConnectionErrorUiAllowed = state;
    }
    
    /**
     * Shows or hides the overlay from AppController's reachability check; onResume calls it right
     * after registering the receivers.
     */
    public void UpdateConnectionErrorUi()
    {
        AppController app = (AppController)getApplicationContext();
        if (!app.ReachabilityForInternetConnection())
        {
            ShowConnectionErrorUi();
        }
        else
        {
            HideConnectionErrorUi();
        }
    }
    
    private void ShowConnectionErrorUi()
    {
        // As with the volume overlay, the null check pairs one pause here with one unpause in
        // HideConnectionErrorUi.
        if (mConnectionErrorUiAllowed && mConnectionErrorUi == null)
        {
			this.GetAppController().PausePlayExperience();
            mConnectionErrorUi = new Ui(this, Ui.WindowViewLayout(this));
            
            mConnectionErrorUi.CreateOverlayError("", "Can't connect to the internet.", getResources().getString(ResourceIds.string.app_name) + " comes to you over the internet.\n\nWe'll resume when the connection to the internet is restored.", false);
        }
    }
    
    private void HideConnectionErrorUi()
    {
        if (mConnectionErrorUi != null)
        {
			this.GetAppController().UnpausePlayExperience();
            mConnectionErrorUi.FadeOutAndDestroy();
            mConnectionErrorUi = null;
        }
    }
    
    /*** Parental gate code ***/
    public void ShowParentalGateUI(final DialogInterface.OnClickListener success, DialogInterface.OnCancelListener failure)
    {
    	// Shows a list dialog with a random arithmetic question and four answer words. Tapping the
    	// correct word calls success with TT_PARENT_GATE_PASSED. Tapping any other word cancels
    	// the dialog and fires failure, as does dismissing the dialog with back.
    	String wrongAnswers[] = new String[] {"One", "Eleven", "Three", "Five", "Seventeen",
			"Twenty Seven", "Thirty Seven", "Nineteen", "Seventeen", "Thirty One",
			"Forty One", "Twenty Three", "Fifty Nine", "Fifty Three", "Ninety Seven",
			"Eighty Nine", "Eighty Three"};
    	// Maps each question to its answer word. None of the answer words appears among the wrong
    	// answers, so the right answer shows up only once among the choices.
    	HashMap<String,String> pairs = new HashMap<String,String>();
    	pairs.put("What is 7 + 3?", "Ten");
    	pairs.put("What is 8 + 4?", "Twelve");
    	pairs.put("What is 8 - 2?", "Six");
    	pairs.put("What is 8 + 2?", "Ten");
    	pairs.put("What is 6 + 8?", "Fourteen");
    	pairs.put("What is 6 - 4?", "Two");
    	pairs.put("What is 9 - 5?", "Four");
    	pairs.put("What is 2 + 7?", "Nine");
    	pairs.put("What is 3 + 7?", "Ten");
    	pairs.put("What is 5 + 3?", "Eight");
    	pairs.put("What is 10 - 3?", "Seven");
    	pairs.put("What is 3 + 11?", "Fourteen");
    	pairs.put("What is 9 - 7?", "Two");
    	pairs.put("What is 10 + 2?", "Twelve");
    	pairs.put("What is 12 - 8?", "Four");
    	pairs.put("What is 9 + 3?", "Twelve");
        final Random rnd = new Random();
    	
    	final Vector<String> items = new Vector<String>();
    	// cnt, from 0 to 3, is how many wrong answers come before the correct one, which fixes its
    	// position. Example: cnt 2 puts two wrong words at indexes 0 and 1 and the answer at index
    	// 2, and the loop below adds one more wrong word to reach four.
    	int cnt = rnd.nextInt(4);
    	while( items.size() < cnt )
    	{
    		String item = wrongAnswers[rnd.nextInt(wrongAnswers.length)];
    		if( !items.contains(item) )
    		{
    			items.add(item);
    		}
    	}
    	
    	// Picks a random key by index into the key set's array, so HashMap iteration order does
    	// not affect which question appears.
    	String question = (String) pairs.keySet().toArray()[rnd.nextInt( pairs.size() )];
    	
    	final int correct = items.size();
    	items.add(pairs.get( question ));
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Parental Gate: " + question);
        
        while( items.size() < 4 )
        {
        	String item = wrongAnswers[rnd.nextInt(wrongAnswers.length)];
    		if( !items.contains(item) )
    		{
    			items.add(item);
    		}
        }
        
        // which is the tapped row index, compared with the recorded position of the answer.
        builder.setItems(items.toArray( new String[items.size()] ), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	if( which == correct )
            	{
                    success.onClick(dialog, TT_PARENT_GATE_PASSED);
            	}
            	else
            	{
            		// Cancelling rather than dismissing is what routes wrong answers to the
            		// failure listener set below.
            		dialog.cancel();
            	}
            }
        });
        builder.setOnCancelListener(failure);
        builder.create().show();
    }
}
