/*
 * Plays plist-described animations inside a child Ui, either once, looping in place, or cycling at
 * random through "keep alive" animations. The constructor parses the widget params, including an
 * encoded keep-alive list, and starts the entrance animation if the view is already shown.
 * PlayAnimation resolves asset paths, creates the child Ui mPlistUi under mUi when it is absent,
 * and attaches a listener to a new plist view. The listener shows the Ui when the animation
 * starts. When it stops, the listener releases any blocking id and then either replays, picks a
 * keep-alive animation, or tears the child Ui down. DidShow restarts looping playback and DidHide
 * tears down. The listener runnables and DidHide share mPlistUi and both null-check it.
 */
package com.dorberia.library;

import android.content.Context;
import android.graphics.Color;

import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

public class ActivityPlistView extends ActivityView {
    private String mPlistPath = null;
    private String mEntranceAnim = null;
    /**
     * Keep-alive animation name mapped to its sound asset. Being a TreeMap, iteration is in sorted
     * key order, which the random pick in the stop handler relies on.
     */
    private Map<String, String> mKeepAliveMap = null;
    private boolean mIsLooping = false;
    private double mMinInterval = 0.0;
    private double mMaxInterval = 0.0;
    /**
     * Child Ui that holds the running plist view. It is null when nothing is playing, after
     * DidHide, or after a non-looping animation ends.
     */
    Ui mPlistUi = null;
    Ui mUi = null;
    
    ActivityPlistView(Context context, ActivityWidget description, ActivityView parent, Ui ui) {
        super(context, description, parent, ui);
        
        mKeepAliveMap = new TreeMap<String, String>();

        mUi = new Ui(ui);
        // mUi is removed from ui's children and becomes this widget's view, which LayoutView then
        // places.
        ui.removeView(mUi);
        mView = mUi;
        
        LayoutView();

        for (Map.Entry<String,String> entry : mDescription.params.entrySet()) {
            String name  = entry.getKey();
            String value = entry.getValue();
            if ( name.equals("plist") )             { mPlistPath = value; }
            else if ( name.equals("do_loop") )      { mIsLooping = Boolean.parseBoolean(value); }
            else if ( name.equals("min_loop_interval") ) { mMinInterval = Double.parseDouble(value); }
            else if ( name.equals("max_loop_interval") ) { mMaxInterval = Double.parseDouble(value); }
            else if ( name.equals("keep_alives") ) {
                if (!value.equals("")) {
                    // Entries are separated by "|". Each entry drops its first and last character,
                    // then splits on ", ", and each field drops its quote characters. For example,
                    // "('wave', 'hi.mp3')|('nod', '')" gives wave→hi.mp3 and nod→an empty sound.
                    String[] pairs = value.split("\\|");
                    for ( String pair : pairs ) {
                        pair = pair.substring(1, pair.length()-1);
                        String[] data = pair.split(", ");
                        String anim = data[0].substring(1, data[0].length()-1);
                        if ( data[1].equals("") ) {
                            mKeepAliveMap.put(anim, "''");
                        } else {
                            String sfx = data[1].substring(1, data[1].length()-1);
                            mKeepAliveMap.put(anim, sfx);
                        }
                    }
                }
            }
            else if ( name.equals("anim") ) { 
                if (!value.equals(""))
                mEntranceAnim = value;
            }
        }

        // An entrance animation named "loop" turns looping on even without do_loop.
        if ( mEntranceAnim != null && mEntranceAnim.equals("loop") )
            mIsLooping = true;
        
        // this plist is set to be visible
        if ( mPlistPath != null && mEntranceAnim != null && this.GetView().isShown() ) {
            // Plays at construction only if the view is already shown. Otherwise DidShow starts
            // it, but only when looping.
            PlayAnimation( mEntranceAnim, mPlistPath, "", false, false, "", "" );
        }
    }

    /**
     * plistPathShort is used only while no plist path has been set. Once set, mPlistPath stays, so
     * later calls keep using the first path. An empty or unresolved path makes this a no-op.
     */
    public void PlayAnimation( final String animName, String plistPathShort, String sfxPath, final boolean blockOnAnim, final boolean blockOnSfx, final String blockingId, final String execStateID ) {
        if ( null == mPlistPath ) {
            mPlistPath = plistPathShort;
        }
        
        if ( mPlistPath == null || mPlistPath.equals("") )
            return;

        // Sound paths are resolved once here and captured for the stop handler's replays.
        final String plistPath = GetAppController().nativeFindAsset( mPlistPath );
        final String sfxPathToPlay;
        if ( sfxPath != null && !sfxPath.equals("") ) {
            sfxPathToPlay = GetAppController().nativeFindAsset( sfxPath );
        } else {
            sfxPathToPlay = "";
        }

        if ( plistPath != null ) {
            
            // An existing child Ui is reused. Each call adds a new plist view to it.
            if ( mPlistUi == null ) {
                mPlistUi = new Ui(mUi);
            }

            // allow showing through the actual video view
            mPlistUi.setBackgroundColor(Color.TRANSPARENT);

            final ToyAnimPlistView plistView = mPlistUi.CreatePlistView(UiLayout.make(), plistPath, false);
            if ( plistView != null ) {
                plistView.setListener(new ToyAnimPlistListener() {
    
                    // The child Ui stays unshown until the animation actually starts. The work is
                    // posted with runOnUiThread so the view change happens on the UI thread.
                    @Override
                    public void animationDidStart() {
                        // at this point of time we can turn on visibility
                        GetAppController().getCurrentActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                // DidHide may have cleared the child Ui before this ran.
                                if ( mPlistUi != null ) {
                                    mPlistUi.Show();
                                }
                            }
                        });
                    }

                    @Override
                    public void animationDidStop() {
                        GetAppController().getCurrentActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                // The blocking id is released on every stop when either block flag
                                // is set and the id is non-empty. When looping, that happens after
                                // the first cycle.
                                if ( (blockOnAnim || blockOnSfx) && !blockingId.equals("") ) {
                                    GetAppController().nativeRemoveBlockingId(blockingId, execStateID);
                                }
                                
                                // maybe there is a more appropriate place to dismiss plistUi
                                if ( mIsLooping ) {
                                    // Zero intervals means continuous looping. With no keep-alives
                                    // the same animation replays with the loop flag set. Otherwise
                                    // one keep-alive is chosen at random.
                                    if ( mMaxInterval == 0.0 && mMinInterval == 0.0 ) {
                                        if ( mKeepAliveMap.isEmpty() ) {
                                            plistView.playAnimation(animName, plistPath, sfxPathToPlay, true);
                                        } else {
                                            Set<String> toChoose = mKeepAliveMap.keySet();
                                            int size = toChoose.size();
                                            // Picks the item-th key in sorted order. For example,
                                            // with keys {blink, nod, wave} and item 2 it picks
                                            // wave.
                                            int item = new Random().nextInt(size);
                                            int i = 0;
                                            String animToPlay = "";
                                            for (String obj : toChoose)  
                                            {  
                                                if(i == item) {
                                                    animToPlay = obj;
                                                }
                                                i = i + 1;
                                            }
                                            String sfxToPlay;
                                            // A keep-alive with an empty sound plays silently.
                                            // Otherwise its sound is resolved to a full asset
                                            // path.
                                            if ( mKeepAliveMap.get(animToPlay).isEmpty() )
                                                sfxToPlay = "";
                                            else
                                                sfxToPlay = GetAppController().nativeFindAsset(mKeepAliveMap.get(animToPlay));

                                            // Played without the loop flag so that its stop fires
                                            // this handler again and the next keep-alive is
                                            // chosen.
                                            plistView.playAnimation(animToPlay, plistPath, sfxToPlay, false);
                                        }
                                    } else {
                                        // With a nonzero interval nothing replays, and the child
                                        // Ui is left in place.
                                        Log.WTF("Plist keep alives using a delay are not implemented yet");
                                    }
                                } else {
                                    // Same teardown as DidHide, unless DidHide already ran. The next
                                    // PlayAnimation builds a new child Ui.
                                    if ( mPlistUi != null ) {
                                        mUi.removeView(mPlistUi);
                                        mPlistUi.removeAllViews();
                                        mPlistUi.Dismiss();
                                        mPlistUi = null;
                                    }
                                }
                            }
                        });
                        
                    }

                });

                // The loop flag is set only for continuous looping without keep-alives. Every
                // other case plays once so the stop handler decides what follows.
                if ( mIsLooping ) {
                    if ( mMaxInterval == 0.0 && mMinInterval == 0.0 ) {
                        if ( mKeepAliveMap.isEmpty() ) {
                            plistView.playAnimation(animName, plistPath, sfxPathToPlay, true);
                        } else {
                            plistView.playAnimation(animName, plistPath, sfxPathToPlay, false);
                        }
                    } else {
                        plistView.playAnimation(animName, plistPath, sfxPathToPlay, false);
                    }
                } else {
                    plistView.playAnimation(animName, plistPath, sfxPathToPlay, false);
                }
            }
            else {
                // Logged only when the child Ui could not create the plist view.
                Log.WTF ( "Failed to create plist" );
            }
            
        }
    }

    /**
     * Only looping playback restarts on show. A one-shot entrance animation plays only from the
     * constructor or an outside PlayAnimation call.
     */
    @Override
    public void DidShow() {
        // restart on reload/re-enter screen
        if ( mIsLooping && mPlistPath != null && mEntranceAnim != null ) {
            PlayAnimation( mEntranceAnim, mPlistPath, "", false, false, "", "" );
        }
    }

    @Override
    public void DidHide() {
        // Clears mPlistUi so that pending listener runnables skip their work and the next
        // PlayAnimation builds a fresh child Ui.
        if ( mPlistUi != null ) {
            mUi.removeView(mPlistUi);
            mPlistUi.removeAllViews();
            mPlistUi.Dismiss();
            mPlistUi = null;
        }
    }
}
