/*
 * Shows a character as a fitted background bitmap with mouth and eye image views layered over it
 * in one RelativeLayout, and animates those views on each update. The constructor reads the widget
 * params, loads the background, and then calls LoadMouthShapes and LoadEyesShapes. Either load
 * method can be called again later: it removes its old views, re-reads its own params, and adds
 * one ImageView per asset found under the named directory, offset and sized by BuildCrop. update()
 * gets the character's current phoneme from native code and shows the matching mouth view. Before
 * that, updateEyeState() blinks and moves the eyes using deadlines stored in fields, so it must be
 * called repeatedly to animate.
 */
package com.dorberia.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Layered character view whose mouth follows the phoneme reported for mCharacterID and whose eyes
 * blink and dart at random intervals.
 */
public class ActivityLipSyncView extends ActivityView {
    private String mMouthShapesName = "";
    /**
     * Maps each dot-separated token of a mouth file's base name to that file's view, so several
     * keys can share one ImageView.
     */
    private HashMap<String, ImageView> mMouthShapes = null;

    private String mEyeShapesName = "";
    /**
     * Open-eye variants. Only the one at mSelectedOpenEyesIndex is visible while the eyes are
     * open.
     */
    private ArrayList<ImageView> mOpenEyesImages = null;
    private ArrayList<ImageView> mClosedEyesImages = null;
    
    /**
     * Basis is the size of the source image space and the crop rect lies inside it. Both are
     * stored at half the parsed values, and BuildCrop maps them onto the frame.
     */
    private CGSize mMouthCropBasis = new CGSize();
    private CGRect mMouthCropRect = new CGRect();
    private CGSize mEyeCropBasis = new CGSize();
    private CGRect mEyeCropRect = new CGRect();
    private String mImagePath = new String();
    private RelativeLayout mViewGroup = null;

    public String  mCharacterID = new String();

    /**
     * Uptime in milliseconds at which the eyes next toggle. Zero means no blink has been scheduled
     * yet, and updateEyeState then treats the eyes as closed.
     */
    private long mTimeOfBlinkStateChange;
    private long mTimeOfEyeDartChange;
    /**
     * Starts true so that the first toggle in updateEyeState opens the eyes.
     */
    private boolean mEyesClosed;
    private int mSelectedOpenEyesIndex;

    public ActivityLipSyncView(Context context, ActivityWidget description, ActivityView parent, Ui ui) {
        super(context, description, parent, ui);

        mMouthShapes = new HashMap<String, ImageView>();
        mOpenEyesImages = new ArrayList<ImageView>();
        mClosedEyesImages = new ArrayList<ImageView>();

        mTimeOfBlinkStateChange = 0;
        mTimeOfEyeDartChange = 0;
        mEyesClosed = true;
        mSelectedOpenEyesIndex = 0;

        mViewGroup = new RelativeLayout(context);
        // The RelativeLayout is this widget's view, so LayoutView and every overlay work on the
        // same container.
        mView = mViewGroup;

        LayoutView();

        // Later entries overwrite earlier fields. The same crop keys are parsed again by the load
        // methods called at the end of the constructor.
        for (Map.Entry<String,String> entry : mDescription.params.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            if (name.equals("image")) {
                mImagePath = value;
            }
            else if (name.equals("lipsync")) {
                mMouthShapesName = value;
            }
            else if (name.equals("eyeshapes")) {
                mEyeShapesName = value;
            }
            else if (name.equals("mouth_crop")) {
                // x,y,w,h
                // 1. this is in the original image's coordinate system
                // 2. this is relative to the origin of the image itself, not its frame
                String[] tokens = value.split("[,]");
                // Each value is halved. For example, "100,40,60,20" becomes origin (50,20) and
                // size (30,10). Fewer than four comma-separated integers throws while parsing.
                mMouthCropRect.origin.x = Integer.parseInt(tokens[0]) / 2.0f;
                mMouthCropRect.origin.y = Integer.parseInt(tokens[1]) / 2.0f;
                mMouthCropRect.size.width = Integer.parseInt(tokens[2]) / 2.0f;
                mMouthCropRect.size.height = Integer.parseInt(tokens[3]) / 2.0f;
            }
            else if (name.equals("mouth_crop_basis")) {
                String[] tokens = value.split("[,]");
                // Halved like the crop rect, so a basis of "800,600" is stored as 400x300 in the
                // same space as the rect.
                mMouthCropBasis.width = Integer.parseInt(tokens[0]) / 2.0f;
                mMouthCropBasis.height = Integer.parseInt(tokens[1]) / 2.0f;
            }
            else if (name.equals("eye_crop")) {
                // x,y,w,h
                // 1. this is in the original image's coordinate system
                // 2. this is relative to the origin of the image itself, not its frame
                String[] tokens = value.split("[,]");
                mEyeCropRect.origin.x = Integer.parseInt(tokens[0]) / 2.0f;
                mEyeCropRect.origin.y = Integer.parseInt(tokens[1]) / 2.0f;
                mEyeCropRect.size.width = Integer.parseInt(tokens[2]) / 2.0f;
                mEyeCropRect.size.height = Integer.parseInt(tokens[3]) / 2.0f;
            }
            else if (name.equals("eye_crop_basis")) {
                String[] tokens = value.split("[,]");
                mEyeCropBasis.width = Integer.parseInt(tokens[0]) / 2.0f;
                mEyeCropBasis.height = Integer.parseInt(tokens[1]) / 2.0f;
            }
            else if (name.equals("character")) {
                mCharacterID = value;
            }
        }

        // this background image is set to be visible
        AppController app = (AppController) context.getApplicationContext();

        // The background is optional. A missing file is logged and skipped, and the mouth and eye
        // loads still run.
        if (!mImagePath.isEmpty()) {
            String path = app.nativeFindAsset(mImagePath);
            File f = new File(path);
            if (!f.exists()) {
                Log.WTF(path + " doesn't exist.");
            } else {
                final Bitmap bitmap = Ui.LoadBitmapFromFile(path);
                if (bitmap != null) {
                    // RegisterBitmap is called only for a bitmap that decoded successfully.
                    AddFittedBitmap(bitmap);
                    
                    // register bitmap for proper tracking
                    RegisterBitmap(bitmap);
                }
                
            }
        }

        // Mouth views are added to the layout before eye views, so later-added eye views draw
        // above them.
        LoadMouthShapes(mDescription.params);
        LoadEyesShapes(mDescription.params);
    }

    /**
     * Replaces every eye view. It can be called again with new params to swap the eye set, and it
     * reads mEyeShapesName even if params no longer name it.
     */
    public void LoadEyesShapes(Map<String,String> params) {
        // clean up on reload
        if (mOpenEyesImages.size() > 0) {
            for ( ImageView iv : mOpenEyesImages ) {
                DismissImageView(iv);
                mViewGroup.removeView(iv);
            }
            // The old list is replaced, not reused, after each view has been dismissed and
            // detached.
            mOpenEyesImages = new ArrayList<ImageView>();
        }

        if (mClosedEyesImages.size() > 0) {
            for ( ImageView iv : mClosedEyesImages ) {
                DismissImageView(iv);
                mViewGroup.removeView(iv);
            }
            mClosedEyesImages = new ArrayList<ImageView>();
        }

        AppController app = GetAppController();
        
        // Only eye keys are read here, so a reload leaves the mouth settings untouched.
        for (Map.Entry<String,String> entry : params.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            if (name.equals("eyeshapes")) {
                mEyeShapesName = value;
            }
            else if (name.equals("eye_crop")) {
                // x,y,w,h
                // 1. this is in the original image's coordinate system
                // 2. this is relative to the origin of the image itself, not its frame
                String[] tokens = value.split("[,]");
                mEyeCropRect.origin.x = Integer.parseInt(tokens[0]) / 2.0f;
                mEyeCropRect.origin.y = Integer.parseInt(tokens[1]) / 2.0f;
                mEyeCropRect.size.width = Integer.parseInt(tokens[2]) / 2.0f;
                mEyeCropRect.size.height = Integer.parseInt(tokens[3]) / 2.0f;
            }
            else if (name.equals("eye_crop_basis")) {
                String[] tokens = value.split("[,]");
                mEyeCropBasis.width = Integer.parseInt(tokens[0]) / 2.0f;
                mEyeCropBasis.height = Integer.parseInt(tokens[1]) / 2.0f;
            }
        }

        // An empty directory name leaves both eye lists empty, and updateEyeState then returns at
        // once.
        if (mEyeShapesName.isEmpty() == false) {

            String[] assets = app.nativeGetAssetsUnderDirectory(mEyeShapesName);

            // One crop is computed per load and applied to every eye asset, so all eye variants
            // share one offset and scale.
            CGRect crop = BuildCrop(mEyeCropBasis, mEyeCropRect);
            
            for (String asset : assets) {
                String path = app.nativeFindAsset(asset);
                File f = new File(path);
                if (!f.exists()) {
                    Log.WTF(path + " doesn't exist.");
                } else {
                    ImageView iv = new ImageView(mContext);
                    final Bitmap bitmap = Ui.LoadBitmapFromFile(path);
                    if (bitmap != null) {
                        // todo: we will want to have some image scaling support for ImageView
                        double mult = 1.0;
                        // Assets whose path contains "@2x" are drawn at half size. For example, a
                        // 200 px wide bitmap with crop scale 1.5 gives a layout width of
                        // 200*1.5*0.5 = 150 px.
                        if (path.contains("@2x"))
                            mult = 0.5;

                        iv.setImageBitmap(bitmap);
                        
                        // register bitmap for proper tracking
                        RegisterBitmap(bitmap);

                        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);

                        // use a relative layout so that the rectangle's origin can be set
                        mViewGroup.addView(iv, new RelativeLayout.LayoutParams((int)((bitmap.getWidth() * crop.size.width) * mult), (int)((bitmap.getHeight() * crop.size.height) * mult)));
                        // Translation, not layout margins, places the view at BuildCrop's offset
                        // inside the RelativeLayout.
                        iv.setTranslationX(crop.origin.x);
                        iv.setTranslationY(crop.origin.y);
                    }

                    // Each new view starts hidden.
                    iv.setVisibility(View.INVISIBLE);

                    String base = app.nativeBaseName(path);
                    // Sorting is by case-insensitive substring of the base name. Only the first
                    // OPEN view is made visible. A name containing both words counts as open, and
                    // a name with neither is not kept in either list.
                    if (base.toUpperCase().contains("OPEN")) {
                        if (mOpenEyesImages.size() == 0) {
                            iv.setVisibility(View.VISIBLE);
                        }
                        mOpenEyesImages.add(iv);
                    } else if (base.toUpperCase().contains("CLOSED")) {
                        mClosedEyesImages.add(iv);
                    }
                }
            }
        }
    }

    /**
     * Replaces every mouth view using the lipsync directory and the mouth crop params. It mirrors
     * LoadEyesShapes apart from how views are keyed.
     */
    public void LoadMouthShapes(Map<String,String> params) {
        // clean up on reload
        if (mMouthShapes.keySet().size() > 0) {
            for ( String key : mMouthShapes.keySet() ) {
                final ImageView iv = mMouthShapes.get(key);
                DismissImageView(iv);
                mViewGroup.removeView(iv);
            }
            // The old map is replaced after each view has been dismissed and removed from the
            // layout.
            mMouthShapes = new HashMap<String, ImageView>();
        }

        AppController app = GetAppController();
        
        for (Map.Entry<String,String> entry : params.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            if (name.equals("lipsync")) {
                mMouthShapesName = value;
            }
            else if (name.equals("mouth_crop")) {
                // x,y,w,h
                // 1. this is in the original image's coordinate system
                // 2. this is relative to the origin of the image itself, not its frame
                String[] tokens = value.split("[,]");
                mMouthCropRect.origin.x = Integer.parseInt(tokens[0]) / 2.0f;
                mMouthCropRect.origin.y = Integer.parseInt(tokens[1]) / 2.0f;
                mMouthCropRect.size.width = Integer.parseInt(tokens[2]) / 2.0f;
                mMouthCropRect.size.height = Integer.parseInt(tokens[3]) / 2.0f;
            }
            else if (name.equals("mouth_crop_basis")) {
                String[] tokens = value.split("[,]");
                mMouthCropBasis.width = Integer.parseInt(tokens[0]) / 2.0f;
                mMouthCropBasis.height = Integer.parseInt(tokens[1]) / 2.0f;
            }
        }

        // An empty directory name leaves the map empty, so update() shows no mouth.
        if (mMouthShapesName.isEmpty() == false) {

            String[] assets = app.nativeGetAssetsUnderDirectory(mMouthShapesName);

            // One crop per load is applied to every mouth asset.
            CGRect crop = BuildCrop(mMouthCropBasis, mMouthCropRect);

            for (String asset : assets) {
                String path = app.nativeFindAsset(asset);
                File f = new File(path);
                if (!f.exists()) {
                    Log.WTF(path + " doesn't exist.");
                } else {
                    ImageView iv = new ImageView(mContext);
                    final Bitmap bitmap = Ui.LoadBitmapFromFile(path);
                    if (bitmap != null) {
                        // todo: we will want to have some image scaling support for ImageView
                        double mult = 1.0;
                        if (path.contains("@2x"))
                            mult = 0.5;

                        iv.setImageBitmap(bitmap);
                        
                        // register bitmap for proper tracking
                        RegisterBitmap(bitmap);
                        
                        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);

                        // use a relative layout so that the rectangle's origin can be set
                        mViewGroup.addView(iv, new RelativeLayout.LayoutParams((int)((bitmap.getWidth() * crop.size.width) * mult), (int)((bitmap.getHeight() * crop.size.height) * mult)));
                        iv.setTranslationX(crop.origin.x);
                        iv.setTranslationY(crop.origin.y);
                    }

                    iv.setVisibility(View.INVISIBLE);

                    String base = app.nativeBaseName(path);
                    // The base name is split on dots. For example, "AA.EE.png" yields the keys
                    // "AA" and "EE" for one view, while "png" and "jpg" are skipped. A token
                    // repeated across files keeps the view loaded last.
                    String tokens[] = base.split("[.]");

                    for (String token : tokens)
                        if (!token.equals("png") && !token.equals("jpg"))
                            mMouthShapes.put(token, iv);
                }
            }
        }
    }

    /**
     * Scales the basis to cover the frame while keeping its aspect ratio, centres it, and returns
     * the crop origin in frame pixels multiplied by mScaling. The returned size holds the scale
     * factor in both fields rather than a width and height, and crop_rect's size is not read. For
     * example, a 400x200 frame with a 100x100 basis gives scale 4, a yoff of -200, and crop origin
     * (10,20) maps to (40,-20).
     */
    private CGRect BuildCrop(CGSize basis, CGRect crop_rect) {
        CGRect frame = mFrameRef;

        float out_aspect = frame.size.width / frame.size.height;
        float in_aspect = basis.width / basis.height;

        float scale;
        float xo;
        float yo;
        
        // When the frame is wider than the basis, the basis is scaled to the frame width so its
        // height overflows. Otherwise it is scaled to the height so its width overflows. Either
        // way the overflow is split evenly on both sides.
        if ( out_aspect > in_aspect ) {
            scale = frame.size.width / basis.width;
            float actualWidth = basis.width * scale;
            float actualHeight = basis.height * scale;
            float xoff = frame.size.width - actualWidth;
            float yoff = frame.size.height - actualHeight;
            xo = xoff / 2.0f + crop_rect.origin.x * scale;
            yo = yoff / 2.0f + crop_rect.origin.y * scale;
        }
        else {
            scale = frame.size.height / basis.height;
            float actualWidth = basis.width * scale;
            float actualHeight = basis.height * scale;
            float xoff = frame.size.width - actualWidth;
            float yoff = frame.size.height - actualHeight;
            xo = xoff / 2.0f + crop_rect.origin.x * scale;
            yo = yoff / 2.0f + crop_rect.origin.y * scale;
        }
        // The origin is truncated to int after scaling by mScaling. The scale factor is left as a
        // float because callers multiply it by bitmap sizes.
        return new CGRect((int)(mScaling*xo), (int)(mScaling*yo), mScaling*scale, mScaling*scale);
    }
    
    /**
     * Shows exactly one mouth view per call: the one keyed by the current phoneme, or otherwise
     * the first key in HashMap iteration order, which is arbitrary. A null or unknown phoneme
     * falls back the same way.
     */
    @Override
    public void update() {
        AppController app = (AppController) mContext.getApplicationContext();
        String phoneme = app.nativeGetCurrentPhoneme(mCharacterID);

        // Eye timing is advanced on every call, whether or not a mouth is shown.
        updateEyeState();

        ImageView iv_match = null;
        ImageView iv_default = null;

        // Every view is hidden before the chosen one is shown. A view stored under several keys is
        // hidden several times but shown at most once.
        for (String key : mMouthShapes.keySet()) {
            ImageView iv = mMouthShapes.get(key);
            iv.setVisibility(View.INVISIBLE);

            if (key.equals(phoneme))
                iv_match = iv;
            
            if ( iv_default == null )
                iv_default = iv;
        }

        if (iv_match != null)
            iv_match.setVisibility(View.VISIBLE);
        else if (iv_default != null)
            iv_default.setVisibility(View.VISIBLE);
    }

    // randomize opened eyes selection on each blink
    // display closed eyes images when needed
    private void updateEyeState() {
        AppController app = (AppController) mContext.getApplicationContext();

        // only closed eye images are available, display the first one
        if (mOpenEyesImages.size() == 0) {
            if (mClosedEyesImages.size() != 0) {
                for (int i=0; i<mClosedEyesImages.size(); ++i) {
                    ImageView iv = mClosedEyesImages.get(i);
                    iv.setVisibility( (i == 0 ? View.VISIBLE : View.INVISIBLE) );
                }
            }
            return;
        }

        // the rest of the cases depend on time delta calculations to handle randomness
        if (mTimeOfBlinkStateChange == 0)
            mEyesClosed = true;
        
        // if we have scheduled change events waiting, process
        long now = SystemClock.uptimeMillis();
        // Views are touched only when a dart or blink deadline has passed, so calls between
        // deadlines leave visibility unchanged.
        boolean needVisibilityUpdate = false;

        // The first call always passes this check because the deadline starts at 0. The dart index
        // is chosen independently of blinking and only shows while the eyes are open.
        if (now >= mTimeOfEyeDartChange) {
            mSelectedOpenEyesIndex = app.nativeRandomInt(mOpenEyesImages.size());
            needVisibilityUpdate = true;

            // schedule next eye dart event
            long eyedart_duration = (long) app.nativeRandomDoubleSmoothBump( 2000.0, 7000.0 );
            // The next dart is scheduled 2 to 7 seconds ahead using native code's smooth-bump
            // distribution.
            mTimeOfEyeDartChange = now + eyedart_duration;
        }

        // On the first call the eyes were just forced closed, so this toggle opens them and
        // schedules the first blink 2 to 9 seconds later.
        if (now >= mTimeOfBlinkStateChange) {
            mEyesClosed = !mEyesClosed;

            // if we're closing the eyes, set an event to open them
            if (mEyesClosed) {
                // keep the eyes closed for 2-5 frames
                mTimeOfBlinkStateChange = now + (41 * (2 + app.nativeRandomInt(4)));
            } else {
                // How long the eyes stay open before the next close, drawn from 2000 to 9000 ms.
                long blink_duration = (long) app.nativeRandomDoubleSmoothBump( 2000.0, 9000.0 );
                mTimeOfBlinkStateChange = now + blink_duration;
            }

            needVisibilityUpdate = true;
        }
        
        // now do the change
        if (needVisibilityUpdate) {
            // While closed, every open view is hidden. While open, only the selected dart index is
            // shown.
            for (int i = 0; i<mOpenEyesImages.size(); ++i) {
                ImageView iv = mOpenEyesImages.get(i);

                if (mEyesClosed)
                    iv.setVisibility(View.INVISIBLE);
                else
                    iv.setVisibility( (i == mSelectedOpenEyesIndex ? View.VISIBLE : View.INVISIBLE) );
            }

            // A closed variant is picked at random on each visibility update and shown only while
            // the eyes are closed, so opening the eyes hides every closed view.
            if (!mClosedEyesImages.isEmpty()) {
                int rand = app.nativeRandomInt( mClosedEyesImages.size() );
                for (int i = 0; i < mClosedEyesImages.size(); ++i) {
                    ImageView iv = mClosedEyesImages.get(i);
                    if ( i == rand ) {
                        iv.setVisibility( (mEyesClosed ? View.VISIBLE : View.INVISIBLE) );
                    } else {
                        iv.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }
}
