/*
 * Positions and scales an Android view from a widget description laid out on a 1024x768
 * (landscape) or 768x1024 (portrait) reference canvas. The constructor works out a device scale
 * factor and, for root views, a centring offset. UpdateFrame then maps the reference rect
 * mFrameRef into device pixels in mFrame. UpdateLayout turns mFrame into layout params and a
 * translation, adding each ancestor's frame, and keeps the prior spot in mPositionPrevious so
 * AnimatePositionChange can glide from the old spot to the new one. TranslateAssetTo chains these
 * steps for a move, and Dismiss recycles bitmaps registered through RegisterBitmap.
 */
package com.dorberia.library;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public abstract class ActivityView {
	protected Context mContext;
	protected Ui mUi;
	protected Ui mParentUi;
	protected View mView;
	protected ActivityWidget mDescription;
	public ActivityView mParentView;
	public ArrayList<ActivityView> mChildViews;
	
	public static final float TABLET_REF_DPI = 132.0f;
	
	//rect in scaled asset space. Don't modify unless scaling is modified
	public CGRect mFrame;
	//rect in unscaled asset space
	public CGRect mFrameRef;
	//position in device pixels, including parent offsets
	public CGPoint mPosition;
	public CGPoint mPositionPrevious;
	
	//global scaling of frame
	public float mScaling;
	//offset of view in device pixels
	public CGPoint mViewOffset;
	
	public boolean mStretched;
	
	/**
	 * Bitmaps recycled by Dismiss; DismissBitmap recycles one and drops it from this list.
	 */
	private ArrayList<Bitmap> mBitmaps = new ArrayList<Bitmap>();
	
	ActivityView(Context context, ActivityWidget description, ActivityView parent, Ui parentUi)
	{
		mContext = context;
		mDescription = description;
		mParentUi = parentUi;
		mView = null;
		mParentView = parent;
		mChildViews = new ArrayList<ActivityView>();
		
		//set up scaling
		final float deviceWidth = mContext.getResources().getDisplayMetrics().widthPixels;
		final float deviceHeight = mContext.getResources().getDisplayMetrics().heightPixels;
		final boolean isPortrait = Ui.OrientationIsPortrait(mContext);

		final float deviceRatio = deviceWidth / deviceHeight;
		final float refWidth = isPortrait ? 768.0f : 1024.0f;
		final float refHeight = isPortrait ? 1024.0f : 768.0f;
		final float refRatio = refWidth / refHeight;
		
		mStretched = false;
		//background and videos get rescaled even if they don't have aspect ratio 4:3
		boolean doScaling = false;
		if(mDescription.type.equals("video")) {
			doScaling = true;
			mStretched = true;
		} else if (mParentView == null && mDescription.type.equals("button") && ! mDescription.params.containsKey("image")) {
			doScaling = true;
		}
		
		mScaling = 1.0f;
		mViewOffset = new CGPoint(0.0f, 0.0f);
		
		// Device wider than the reference: scale by height and leave horizontal slack. E.g.
		// 1920x1200 landscape has ratio 1.6 > 1.333, so mScaling = 1200/768 = 1.5625; a 1024x768
		// video frame becomes 1228.8 wide with frameOffset.x = (1024 - 1228.8)/2 = -102.4, which
		// keeps its centre in place.
		if(deviceRatio > refRatio) {
			mScaling = deviceHeight / refHeight;
			if(doScaling) {
				final float newWidth = mDescription.frame.size.height * deviceRatio;
				mDescription.frameOffset.x = (mDescription.frame.size.width - newWidth) / 2.0f;
				mDescription.frame.size.width = newWidth;
			}
		} else {
			// At or below the reference ratio, portrait scales by height and landscape by width.
			if(Ui.OrientationIsPortrait(mContext)) {
				mScaling = deviceHeight / refHeight;
			} else {
				mScaling = deviceWidth / refWidth;
			}
		}
		
		//set up frame
		mFrameRef = new CGRect(mDescription.frame.origin.x + mDescription.frameOffset.x,
				mDescription.frame.origin.y + mDescription.frameOffset.y,
				mDescription.frame.size.width, mDescription.frame.size.height);
		
		// Only root views get a window offset: the spare device pixels are shared out by where the
		// asset's centre sits on the reference canvas. Continuing the example, deviceOffset.x =
		// 1920 - 1600 = 320 and the video's centre ratio is 0.5, so mViewOffset.x = 160 and
		// mFrame.x = 160 + 1.5625 * -102.4 = 0 with width 1920. Child views keep a zero offset
		// because UpdateLayout adds the parent's frame instead.
		if(mParentView == null) {
			final CGPoint assetCenterRatioRef = new CGPoint(
					(mFrameRef.origin.x + mFrameRef.size.width / 2.0f) / refWidth,
					(mFrameRef.origin.y + mFrameRef.size.height / 2.0f) / refHeight);
			final CGPoint deviceOffset = new CGPoint(
					deviceWidth - mScaling * refWidth,
					deviceHeight - mScaling * refHeight);
			mViewOffset.x += (deviceOffset.x * assetCenterRatioRef.x);
			mViewOffset.y += (deviceOffset.y * assetCenterRatioRef.y);
			
		} 
		mPosition = null;
		mPositionPrevious = null;
		// UpdateFrame needs mScaling, mViewOffset and mFrameRef, all set above.
		UpdateFrame();
	}
	
	void UpdateFrame()
	{
		mFrame = new CGRect(mViewOffset.x + mScaling * mFrameRef.origin.x,
				mViewOffset.y + mScaling * mFrameRef.origin.y,
				mScaling * mFrameRef.size.width,
				mScaling * mFrameRef.size.height);
	}
	
	void update()
	{
	}
	
	ActivityWidget GetDescription()
	{
		return mDescription;
	}
	
	View GetView()
	{
		return mView;
	}
	
	
	public String GetViewId()
	{
		return (mDescription.id);
	}
	
	
	protected void PrintDescription()
	{
		Ui.Log("Asset of type " + mDescription.type);
	}
	
	void DidShow()
	{
		
	}
	
	void DidHide()
	{
		
	}
	
	String GetCurrentResolutionId()
	{
		return Ui.OrientationIsPortrait(mContext)? "iPad_P_R" : "iPad_L_R";
	}
	
	String GetCurrentResolutionLocationId(String resolutionId)
	{
		// Maps a resolution id to its location key; ids not listed give an empty string.
		String id = resolutionId == ("iPad_L_R")? "iPad_L_R_location" :
			resolutionId == ("iPad_P_R")? "iPad_P_R_location" :
			resolutionId == ("iPhone4_L_R")? "iPhone4_L_R_location" :
			resolutionId == ("iPhone4_P_R")? "iPhone4_P_R_location" :
			resolutionId == ("iPhone5_L_R")? "iPhone5_L_R_location" :
			resolutionId == ("iPhone5_P_R")? "iPhone5_P_R_location" : "";
			
		return id;
	}
	
	String GetCurrentResolutionLocationId()
	{
		return GetCurrentResolutionLocationId(GetCurrentResolutionId());
	}
	
	AppController GetAppController()
	{
		return (AppController)(mContext.getApplicationContext());
	}
	
	/**
	 * Adds the bitmap as a child ImageView laid out at a reduced texture size, then scales it back
	 * up with setScaleX/Y and centres it in mFrame by translation; the default centre pivot means
	 * the scaling leaves the centre where it is.
	 */
	public ImageView AddFittedBitmap(Bitmap bitmap)
			{
				//helper function to add image to view
				ImageView view = new ImageView(mView.getContext());
				//scale content to fit in given frame
				RelativeLayout rLayout = (RelativeLayout)mView;
				
				if(rLayout != null) {
					view.setImageBitmap(bitmap);
					
					
					
					double s = mScaling;
					double offx = 0.0, offy = 0.0;
					
					double frameWidth = mFrame.size.width;
					double frameHeight = mFrame.size.height;
					
					//calculate scaling factor
					double ratioWidth = frameWidth / bitmap.getWidth();
					double ratioHeight = frameHeight / bitmap.getHeight();
					
					// initialScale ends as the smallest of 1, ratioWidth and ratioHeight, then is
					// halved. E.g. frame 200x100 and bitmap 400x400: ratios 0.5 and 0.25 give
					// 0.25, halved to 0.125, so the layout is 50x50 and s = mScaling / 0.125 = 8 *
					// mScaling.
					double initialScale = 1.0;
					if(ratioWidth < initialScale)
						initialScale = ratioWidth;
					if(ratioHeight < initialScale && ratioHeight < ratioWidth)
						initialScale = ratioHeight;   
					
					//cut the asset scale in half
					initialScale = initialScale / 2.0;
					
					s = s / initialScale;
					
					final double devicePixelWidth = bitmap.getWidth() * initialScale;
					final double devicePixelHeight = bitmap.getHeight() * initialScale;

					// Layout sizes are whole pixels, so flooring shrinks the view. The larger of
					// the two lost fractions is scaled back in, and half the extra size is taken
					// off the translation to keep the view centred. E.g. 50.6 floors to 50, giving
					// compensateScale 1.012 and oversize 0.3.
					final int deviceTextureWidth = (int) Math.floor(devicePixelWidth);
					final int deviceTextureHeight = (int) Math.floor(devicePixelHeight);
					
					final double compensateScaleX = devicePixelWidth / deviceTextureWidth;
					final double compensateScaleY = devicePixelHeight / deviceTextureHeight;
					
					final double compensateScale = (compensateScaleX > compensateScaleY? compensateScaleX: compensateScaleY);
					double oversizeX = deviceTextureWidth * (compensateScale - 1.0) * 0.5;
					double oversizeY = deviceTextureHeight * (compensateScale - 1.0) * 0.5;
					
					view.setScaleType(ImageView.ScaleType.FIT_CENTER);

					//add it to view hierarchy
					rLayout.addView(view, new RelativeLayout.LayoutParams(deviceTextureWidth, deviceTextureHeight));
					
					// Shrink for reference space: with mScaling 1 and frameRef 200x100 in the
					// example, the ratios 0.5 and 0.25 give maxRatio 0.5, so s drops from 8 to 4
					// and the 50-pixel view shows 200 pixels wide, matching the frame. A maxRatio
					// of 1 or more leaves s unchanged.
					final double rectRatioWidth = mFrameRef.size.width / bitmap.getWidth();
					final double rectRatioHeight = mFrameRef.size.height / bitmap.getHeight();
					
					//if the reference frame is smaller than the bitmap, shrink accordingly
					double maxRatio;
					if(rectRatioWidth > rectRatioHeight)
						maxRatio = rectRatioWidth;
					else
						maxRatio = rectRatioHeight;
					
					if(maxRatio < 1.0)
						s *= maxRatio;
					  
					view.setScaleX((float) (s * compensateScale));
					view.setScaleY((float) (s * compensateScale));
					
					// In the example, translation x = 100 - 25 = 75 and y = 50 - 25 = 25, which
					// puts the centre of the 50x50 layout at the frame centre before it is scaled
					// around that pivot.
					view.setTranslationX((float)(
							0.5 * frameWidth + offx - 0.5 * devicePixelWidth - oversizeX));
					view.setTranslationY((float)(
							0.5 * frameHeight + offy - 0.5 * devicePixelHeight - oversizeY));
										
				} else {
					Ui.Log("Trying to add image to a non RelativeLayout node");
				}
				
				return view;
			}
	
	/**
	 * Does nothing to this view until UpdateLayout has run twice, since mPositionPrevious is null
	 * before then. It snaps the view back to the previous position and animates x/y to mPosition;
	 * with loop set, each end replays the same jump and glide. Children animate with the same
	 * timing but never loop.
	 */
	void AnimatePositionChange(double duration, double delay, final boolean loop, final String curve)
	{
		if(mPositionPrevious != null) {	
			mView.setTranslationX(GetViewOffsetX() + mPositionPrevious.x);
			mView.setTranslationY(GetViewOffsetY() + mPositionPrevious.y);
	
			TimeInterpolator interpolator;
			// Curve names match case-insensitively; unknown names, including the empty string
			// TranslateAssetTo passes for null, fall back to ease in-out.
			if(curve.equalsIgnoreCase("linear"))
				interpolator = new LinearInterpolator();
			else if(curve.equalsIgnoreCase("easeinout"))
				interpolator = new AccelerateDecelerateInterpolator();
			else if(curve.equalsIgnoreCase("easein"))
				interpolator = new AccelerateInterpolator();
			else if(curve.equalsIgnoreCase("easeout"))
				interpolator = new DecelerateInterpolator();
			else
				//default to ease in-out
				interpolator = new AccelerateDecelerateInterpolator();			
			
			// Duration and delay arrive in seconds and are converted to milliseconds for the
			// animator.
			mView.animate().setListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationEnd(Animator animation) {
					if(loop) {
						AnimatePositionChange(duration, delay, true, curve);
					}
				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationStart(Animator animation) {
				}
			}).x(GetViewOffsetX() + mPosition.x).y(GetViewOffsetY() + mPosition.y)
				.setDuration((int)(1000.0*duration)).setStartDelay((int)(1000.0*delay)).setInterpolator(interpolator);
		}
		
		for(ActivityView child : mChildViews) {
			child.AnimatePositionChange(duration, delay, false, curve);
		}
	}
	
	/**
	 * Moves the asset so its reference origin sits at translation plus its frameOffset, then
	 * animates there. UpdateLayout must run before AnimatePositionChange so that mPositionPrevious
	 * holds the old spot; it recurses so children record their own old and new positions too.
	 */
	void TranslateAssetTo(CGPoint translation, double duration, double delay, 
			final String blockingId, final String execStateId, boolean loop, final String curve)
	{
		//we are shifting by the original upper-left location in asset space
		//but this method always designates that as (0,0)
		mFrameRef.origin.x = translation.x + mDescription.frameOffset.x;
		mFrameRef.origin.y = translation.y + mDescription.frameOffset.y;
		
		UpdateFrame();
		UpdateLayout(true);

		AnimatePositionChange(duration, delay, loop, curve == null? "" : curve);
		
		// When both ids are non-empty, the blocking id is released once delay plus duration has
		// elapsed, which is when a single non-looping run finishes.
		if(blockingId != null && !blockingId.isEmpty() && execStateId != null && !execStateId.isEmpty()) {
			mView.postDelayed(new UnblockAIRunnable(blockingId, execStateId),
					(int)(1000.0*(duration+delay)));
		}
	}
	
	/**
	 * Hides the view rather than removing it, runs the DidHide hook, then recycles every
	 * registered bitmap.
	 */
	protected void Dismiss()
	{
		// not every activity view has a view created yet
		if (mView != null)
		{
			mView.setVisibility(View.GONE);
		}
		DidHide();
		
		//free any bitmaps
		for(Bitmap bitmap : mBitmaps) {
			bitmap.recycle();
		}
	}
	
	void RegisterBitmap(Bitmap bitmap) {
		mBitmaps.add(bitmap);
	}
	
	void DismissBitmap(Bitmap bitmap) {
		//free bitmaps
		bitmap.recycle();
	
		mBitmaps.remove(bitmap);
	}
	
	/**
	 * Hides the view and frees its bitmap through DismissBitmap; the cast expects a BitmapDrawable
	 * or no drawable.
	 */
	void DismissImageView(ImageView imgView) {
		//free any bitmaps
		imgView.setVisibility(View.GONE);
		BitmapDrawable drawable = (BitmapDrawable)imgView.getDrawable();
		if(drawable != null) {
			DismissBitmap(drawable.getBitmap());
		}
	}
	
	
	/**
	 * Posted by TranslateAssetTo; it rechecks both ids before asking the AppController to drop the
	 * blocking id.
	 */
	class UnblockAIRunnable implements Runnable {
		UnblockAIRunnable(String blockingId, String execStateId) {
			mBlockingId = blockingId;
			mExecStateId = execStateId;
		}
		
		public void run() {
			if(mBlockingId != null &&
					!mBlockingId.isEmpty() && mExecStateId != null && !mExecStateId.isEmpty()) {
				GetAppController().nativeRemoveBlockingId(mBlockingId, mExecStateId);
			}
		}
		
		String mBlockingId = "";
		String mExecStateId = "";
	}
	
	void LayoutView() {
		LayoutView(false);
	}
	
	/**
	 * Adds mView only when a parent Ui exists. fillWindow sizes the view to the window and places
	 * it at the window offset, bypassing mFrame; otherwise UpdateLayout positions it from mFrame.
	 */
	void LayoutView(boolean fillWindow) {
		if(mParentUi != null) {
			if(mDescription.hideOnStart) {
				mView.setVisibility(View.INVISIBLE);
			}
			
			if(fillWindow) { //rescale to fill window
				mParentUi.addView(mView, 
						new RelativeLayout.LayoutParams(Ui.WindowViewWidth(mContext),
								Ui.WindowViewHeight(mContext)));
				mView.setTranslationX(Ui.WindowViewOffsetX(mContext));
				mView.setTranslationY(Ui.WindowViewOffsetY(mContext));
			} else { //adjust position depending on parent/child relationship
				mParentUi.addView(mView);
				UpdateLayout();
			}
		}
	}
	
	void UpdateLayout() { 
		UpdateLayout(false); 
	}
	
	/**
	 * Records the old position, then builds the new one from mFrame plus each ancestor's frame
	 * origin. Each ancestor's frameOffset is subtracted at this view's scaling, since that offset
	 * is already inside the ancestor's frame. Stretched views get MATCH_PARENT params instead of
	 * the frame size. With recursive set, the whole subtree is refreshed after this view.
	 */
	void UpdateLayout(boolean recursive) {
		
		mPositionPrevious = mPosition;
		mPosition = new CGPoint(mFrame.origin.x, mFrame.origin.y);
		
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				(int)mFrame.size.width,(int)mFrame.size.height);
		
		if(mStretched) {
			layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		}
		mView.setLayoutParams(layoutParams);
		
		//adjust for parent view position. assume mPosition originally set in window coordinates
		ActivityView parent = mParentView;
		while(parent != null) {
			mPosition.x += parent.mFrame.origin.x;
			mPosition.y += parent.mFrame .origin.y;
		
			//compensate for translation from the frameOffset
			if(parent != null) {
				mPosition.x -= parent.mDescription.frameOffset.x * mScaling;
				mPosition.y -= parent.mDescription.frameOffset.y * mScaling;
			}
			parent = parent.mParentView;
		}
		
		//we don't need to compensate for window offset as window coordinates are the same as root coordinates
		mView.setTranslationX(GetViewOffsetX() + mPosition.x);
		mView.setTranslationY(GetViewOffsetY() + mPosition.y);
		
		//special case - when it updates its parent, it always updates its children
		if(recursive) {
			for(ActivityView child : mChildViews) {
				child.UpdateLayout(true);
			}
		}
	}
	
	/**
	 * Stretched views fill their parent and so skip the window offset.
	 */
	int GetViewOffsetX()
	{
		return (mStretched ? 0 : Ui.WindowViewOffsetX(mContext));
	}
	
	int GetViewOffsetY()
	{
		return (mStretched ? 0 : Ui.WindowViewOffsetY(mContext));
	}
}
