/*
 * Builds and positions Android views inside a RelativeLayout, converting fractional grid layouts
 * (position, size, grid divisions, optional aspect ratio) into pixel translations and layout-param
 * sizes. A root Ui attaches itself to an Activity's content and sizes itself from the window
 * dimensions, which ExtendWindow can double through the shared static mWindowScale. A child Ui
 * sizes itself from its parent's layout params. The creator methods read the mutable font field at
 * the moment they run, so callers set font name, color and scale before each create call. Popups
 * build a new root Ui over the visible window, then add a dimming mask, the content and a close
 * path that fades the overlay out and dismisses it.
 */
package com.dorberia.library;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

public class Ui extends RelativeLayout {
	/**
	 * Multiplier applied to the device pixel size to get the window size that root layouts use. It
	 * is 1 by default and 2 after ExtendWindow. It is static and read by every root constructor,
	 * so it must be set before the first root Ui is built.
	 */
	public static float mWindowScale = 1.0f;
	public int mColorButtonDefault = Color.rgb(249, 117, 29);
	public int mColorButtonPressedDefault = Color.rgb(204, 80, 21);
	public int mColorFontDefault = Color.WHITE;
	/**
	 * Fade length in milliseconds, passed directly to setDuration by FadeIn and FadeOut.
	 */
	public int mFadeDuration =  400;

	/**
	 * Per-instance text settings read by InitText, CreateButton and the popup builders at call
	 * time. Several methods overwrite fields here as a side effect, and that changes every view
	 * this Ui creates afterwards.
	 */
	public UiFont font = new UiFont();

	public Ui(Activity activity) {
		this(activity, UiLayout.make());
	}

	public Ui(Activity activity, UiLayout layout) {
		// constructor called when creating the 'root' Ui
		super(activity);
		// On screens shorter than the 600dp reference the factor exceeds 1 and text shrinks by its
		// inverse. For example, a 500dp-tall portrait screen gives a factor of 1.2 and a font size
		// multiplier of about 0.83.
		this.font.size *= GetFontScaleAdjust();
		// The root takes focus before its children and is focusable in touch mode. Clipping is off
		// because children are placed with translations and may draw outside the root's bounds.
		setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
		setFocusableInTouchMode(true);
		setClipChildren(false);
		// The FILL_PARENT params are only a starting point. ApplyLayout then writes exact pixel
		// width and height into them, and child Ui instances and the creators read those values.
		activity.addContentView(this, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		this.ApplyLayout(layout);
	}
	public Ui(Ui ui) {
		this(ui, UiLayout.make());
	}
	public Ui(Ui ui, UiLayout layout) {
		// A child Ui shares its parent's context, so GetActivity still resolves to the same
		// Activity.
		super(ui.getContext());
		this.font.size *= GetFontScaleAdjust();
		setClipChildren(false);

		// constructor called to create a sub-ui from an existing ui
		ui.addView(this);
		this.ApplyLayout(layout, ui.GetWidth(), ui.GetHeight());
	}

	public void ApplyLayout(UiLayout layout, int parentWidth, int parentHeight) {
		// Frame in pixels is parent size times pos or size divided by the grid. If ratio is
		// non-zero, the box shrinks along its too-long axis and stays centred. For example, a
		// 1000x500 parent with size 1x1, grid 1x1 and ratio 1 gives a current ratio of 2. Width
		// becomes 500 and posX moves right by 250.
		double width =  parentWidth * layout.size.x / layout.grid.x;
		double height = parentHeight * layout.size.y / layout.grid.y;
		double posX = parentWidth * layout.pos.x / layout.grid.x;
		double posY = parentHeight * layout.pos.y / layout.grid.y;
		if (layout.ratio != 0.) {
			double ratio = width / height;
			if (ratio != layout.ratio)
			{
				if (ratio > layout.ratio) {
					double newWidth = layout.ratio * width / ratio;
					posX += 0.5 * (width - newWidth);
					width = newWidth;
				}
				else {
					double newHeight = height * ratio / layout.ratio;
					posY += 0.5 * (height - newHeight);
					height = newHeight;
				}
			}
		}
		ViewSetFrame(this, posX, posY, width, height);
	}

	public void ApplyLayout(UiLayout layout) {
		// Root sizing uses the window dimensions, which include mWindowScale, not the size of any
		// parent view.
		ApplyLayout(layout, WindowWidth(this.getContext()), WindowHeight(this.getContext()));
	}

	static public UiLayout GetPhoneLayout(Activity activity, Vector2f align, Vector2f scale) {
		// Grid is 1x1, so size and pos are fractions of the parent. Align is set to 1 so text is
		// centred, while the align argument only drives placement.
		UiLayout layout = UiLayout.make();
		layout.align.x = 1;
		layout.align.y = 1;
		layout.grid.x = 1;
		layout.grid.y = 1;

		// Each size is the adaptive reference scale times the caller's scale, capped at the full
		// parent.
		layout.size.x = GetPhoneAdaptiveScaleX(activity) * scale.x;
		if (layout.size.x > 1.)
			layout.size.x = 1;
		layout.size.y = GetPhoneAdaptiveScaleY(activity) * scale.y;
		if (layout.size.y > 1.)
			layout.size.y = 1;
		// Align 0 puts the box at the start, 1 centres it and 2 puts it at the end. For example,
		// size 0.7 with align 1 gives pos 0.15.
		layout.pos.x = align.x * (1. - layout.size.x) / 2.;
		layout.pos.y = align.y * (1. - layout.size.y) / 2.;
		return layout;
	}
	public float GetFontScaleAdjust() {
		// Uses the long-side adaptive scale, so only screens shorter than 600dp on their long side
		// reduce the font. Larger screens keep factor 1.
		float factor = GetPhoneAdaptiveScaleY(GetActivity());
		return factor > 1.0f ? 1.0f / factor : 1.0f;
	}

	static public boolean OrientationIsPortrait(Context context)
	{
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	static public void ExtendWindow(DorbeRiaActivity activity) {
		// Doubles the window so the device screen sits at its centre. For example, a 1080px-wide
		// device gives a window 2160px wide at x = -540. requestWindowFeature must run before the
		// Activity sets its content, and this must run before any root Ui is built.
		mWindowScale = 2.0f;

		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

		WindowManager.LayoutParams wattr = activity.getWindow().getAttributes();
		wattr.gravity = Gravity.TOP | Gravity.LEFT;
		wattr.x = WindowPosX(activity);
		wattr.y = WindowPosY(activity);
		wattr.width = WindowWidth(activity);
		wattr.height = WindowHeight(activity);
		activity.getWindow().setAttributes(wattr);
		StatusBarHide(activity);
	}

	static public void StatusBarHide(Activity activity) {
		// Sets fullscreen and hides navigation first. On Jelly Bean and later it also sets the
		// fullscreen system UI flag and hides the action bar when one exists.
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {       // Jelly Bean
			View decorView = activity.getWindow().getDecorView();
			int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			decorView.setSystemUiVisibility(uiOptions);
			ActionBar actionBar = activity.getActionBar();
			if (actionBar != null)
				actionBar.hide();
		}
	}

	static public int WindowWidth(Context context) {
		return (int) (DeviceWidth(context) * mWindowScale);
	}

	static public int WindowHeight(Context context) {
		return (int) (DeviceHeight(context) * mWindowScale);
	}

	static public int WindowPosX(Context context) {
		// Negative half of the extra width, which centres the enlarged window over the device.
		// With mWindowScale at 1 this is 0.
		return -(WindowWidth(context) - DeviceWidth(context))/2;
	}

	static public int WindowPosY(Context context) {
		return -(WindowHeight(context) - DeviceHeight(context))/2;
	}

	static public UiLayout WindowViewLayout(Context c) {
		// Pixel layout on a grid the size of the window that covers the visible device area. The
		// origin moves back one pixel and the size grows by one, so the frame starts one pixel
		// before the visible edge and still ends at the device's far edge.
		return UiLayout.make(WindowViewOffsetX(c)   - 1,
				WindowViewOffsetY(c) - 1,
				WindowViewWidth(c)  + 1,
				WindowViewHeight(c) + 1,
				WindowWidth(c),
				WindowHeight(c));
	}

	static public int WindowViewOffsetX(Context context) {
		return -WindowPosX(context);
	}

	static public int WindowViewOffsetY(Context context) {
		return -WindowPosY(context);
	}

	static public int WindowViewWidth(Context context) {
		return DeviceWidth(context);
	}

	static public int WindowViewHeight(Context context) {
		return DeviceHeight(context);
	}

	static public int DeviceWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	static public int DeviceHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	static public int GetDPI(Context context) {
		// Physical pixels per dp scaled by 160. For example, a height of 1920px over 640dp gives
		// 480.
		return (int) (((float) DisplayMetrics.DENSITY_MEDIUM *  context.getResources().getDisplayMetrics().heightPixels) / context.getResources().getConfiguration().screenHeightDp);
	}

	public static int GetPhoneRefDpWidth() { return 350; }
	/**
	 * Ratio of the 350dp phone reference width to the screen's short side: width in portrait,
	 * height in landscape. For example, a 400dp-wide portrait screen gives 0.875.
	 */
	public static float GetPhoneAdaptiveScaleX(Activity activity) {
		float scale;
		if (OrientationIsPortrait(activity))
			scale = (float)GetPhoneRefDpWidth() / (float)activity.getResources().getConfiguration().screenWidthDp;
		else {
			scale = (float)GetPhoneRefDpWidth() / (float)activity.getResources().getConfiguration().screenHeightDp;
		}
		return scale;
	}
	public static int GetPhoneRefDpHeight() { return 600; }
	/**
	 * Ratio of the 600dp phone reference height to the screen's long side: height in portrait,
	 * width in landscape. Values above 1 mean the screen is smaller than the reference.
	 */
	public static float GetPhoneAdaptiveScaleY(Activity activity) {
		float scale;
		if (OrientationIsPortrait(activity))
			scale = (float)GetPhoneRefDpHeight() / (float)activity.getResources().getConfiguration().screenHeightDp;
		else
			scale = (float)GetPhoneRefDpHeight() / (float)activity.getResources().getConfiguration().screenWidthDp;
		return scale;
	}

	public int GetHeight() {
		// Returns the pixel height that ApplyLayout stored. It is not the measured or laid-out
		// height, so it is only meaningful after a constructor has applied a layout.
		return getLayoutParams().height;
	}
	public int GetWidth() {
		return getLayoutParams().width;
	}
	public static boolean IsTablet(Context context) {
		// True for LARGE and XLARGE size classes, since those values follow LARGE within the size
		// mask.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	public static boolean IsTablet() {
		return IsTablet(AppController.getContext());
	}

	//////////////////////////////////////////
	// Actions
	//

	public void AnimateTranslate(float x0, float y0, float x1, float y1, float duration) {
		// Duration is given in seconds and converted to milliseconds. FillAfter keeps the view
		// drawn at its end point. As a view animation, this changes only where the view is drawn,
		// not its layout position.
		AnimationSet animSet = new AnimationSet(true);
		TranslateAnimation translate = new TranslateAnimation(x0, x1, y0, y1);
		translate.setDuration((int)(1000.0f * duration));
		animSet.setFillAfter(true);
		animSet.addAnimation(translate);
		this.startAnimation(animSet);
	}
	public void FadeIn() {
		AnimationSet animSet = new AnimationSet(true);
		// FillAfter holds full opacity after the fade ends, which replaces any earlier fade-out
		// held at zero alpha.
		animSet.setFillAfter(true);
		AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeIn.setDuration(mFadeDuration);
		animSet.addAnimation(fadeIn);
		this.startAnimation(animSet);
	}

	public void FadeOut() {
		FadeOut(false);
	}

	public void FadeOutAndDestroy() {
		FadeOut(true);
	}

	public void FadeOut(boolean remove) {
		// FillAfter leaves the view fully transparent once the fade ends. When remove is true, the
		// listener calls Dismiss as soon as the fade ends.
		AnimationSet animSet = new AnimationSet(true);
		animSet.setFillAfter(true);
		AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
		fadeOut.setDuration(mFadeDuration);
		if (remove)
			fadeOut.setAnimationListener(new Animation.AnimationListener(){
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					Dismiss();
				}
				@Override
				public void onAnimationRepeat(Animation animation) {}});
		animSet.addAnimation(fadeOut);
		this.startAnimation(animSet);
	}

	public void Dismiss() {
		// Children are removed and the view is set to GONE, but the Ui itself stays attached to
		// its parent.
		removeAllViews();
		setVisibility(View.GONE);
	}

	public void Show() {
		setVisibility(View.VISIBLE);
	}

	public void Hide() {
		setVisibility(View.INVISIBLE);
	}

/////////////////////////////////////////////////////////////////////////////////////////
// creators
//

	public TextView CreateTextView(UiLayout layout) {
		// Creates a text view with no text, styled and placed the same way as one that has text.
		return CreateTextView(layout, "");
	}
	public View CreateView(UiLayout layout) {
		// The plain view is framed by AddView from this Ui's stored pixel size.
		View view = new View(this.getContext());
		AddView(view, layout);
		return view;
	}

	public TextView CreateTextView(UiLayout layout, String text) {
		TextView t = new TextView(this.getContext());
		InitText(t, layout, text);
		return t;
	}

	public ToyAnimPlistView CreatePlistView(UiLayout layout, String file, boolean isTransition) {
		ToyAnimPlistView animView = new ToyAnimPlistView(this.getContext(), file, isTransition);
		addView(animView);
		return animView;
	}

	public EditText CreateEditText(UiLayout layout, String text, float cornerTL, float cornerTR, float cornerBR, float cornerBL) {
		EditText t = new EditText(this.getContext());
		// The text is used as the hint, not the content. The field is single-line and gets a
		// rounded background filled with font.color.
		InitText(t, layout, "");
		t.setSingleLine();
		t.setHint(text);
		t.setFocusableInTouchMode(true);
		ViewAddRoundedBackground(t, font.color, cornerTL, cornerTR, cornerBR, cornerBL);
		// Text color is the RGB inverse of the background so it stays readable. For example, a
		// white font color gives black text on a white field.
		t.setTextColor(Color.rgb(255 - Color.red(font.color), 255 - Color.green(font.color), 255 - Color.blue(font.color)));
		return t;
	}
	public ImageView CreateBgImage(String filename) {
		// The filename is an asset path. If loading fails, the bitmap is null and the image view
		// is empty.
		return CreateBgImage(LoadBitmapFromAsset(filename));
	}
	public ImageView CreateBgImage(Bitmap bitmap) {
		ImageView view = new ImageView(this.getContext());
		view.setImageBitmap(bitmap);
		view.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		// CENTER_CROP fills the whole Ui and crops the overflow, so the image keeps its aspect
		// ratio.
		view.setScaleType(ImageView.ScaleType.CENTER_CROP);

		addView(view);
		return view;
	}

	public void AddView(View view, UiLayout layout) {
		// WRAP_CONTENT params are set first so ViewSetFrame has params to overwrite. Coordinates
		// come from this Ui's own stored pixel width and height.
		view.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		ViewSetFrame(
				view, 
				getLayoutParams().width * layout.pos.x / layout.grid.x,
				getLayoutParams().height * layout.pos.y  / layout.grid.y, 
				getLayoutParams().width * layout.size.x / layout.grid.x,
				getLayoutParams().height * layout.size.y / layout.grid.y
		);
		addView(view);
	}

	public ImageView CreateImage(UiLayout layout, String filename) {
		ImageView imageView = new ImageView(getContext());
		InitImage(imageView, layout, filename);
		return imageView;
	}

	private void InitImage(ImageView imageView, UiLayout layout, String filename) {
		imageView.setImageBitmap(LoadBitmapFromAsset(filename));
		imageView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		ViewSetFrame(
				imageView, 
				getLayoutParams().width * layout.pos.x / layout.grid.x,
				getLayoutParams().height * layout.pos.y  / layout.grid.y, 
				getLayoutParams().width * layout.size.x / layout.grid.x,
				getLayoutParams().height * layout.size.y / layout.grid.y
		);
		// FIT_CENTER keeps the bitmap's aspect ratio inside the computed frame, so the frame can
		// have spare space on one axis.
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(imageView);
	}

	///////////////////////////////
	// UI util
	////////////////////////////////////////////////////

	static public void Log(String str) {
		android.util.Log.e("Ui", str);
	}


	public float RoundPosition(double p) {
		// Flooring moves the edge to the nearest whole pixel on the left or top.
		return (float)Math.floor(p);
	}

	public int RoundSize(double s, double p) {
		// The size grows by the part of the position that flooring removed, then rounds up, so the
		// far edge still covers the requested one. For example, x 10.6 and w 20.3 give pos 10 and
		// size ceil(0.6 + 20.3) = 21, covering pixels 10 to 31.
		return (int)Math.ceil(p - Math.floor(p) + s);
	}

	//set pos and size on TextView. flooring pos and expanding size for minimal discrete positioning error
	public void TextViewSetFrame(TextView t, double x_, double y_, double w_, double h_) {
		// Sizes a TextView through setWidth and setHeight, which fix its text box, instead of
		// through its layout params.
		t.setTranslationX(RoundPosition(x_));
		t.setTranslationY(RoundPosition(y_));
		t.setWidth(RoundSize(w_, x_));
		t.setHeight(RoundSize(h_, y_));
	}
	//set pos and size on View. flooring pos and expanding size for minimal discrete positioning error
	public void ViewSetFrame(View t, double x_, double y_, double w_, double h_) {
		// Writes the size into the existing layout params, so the view must already have them.
		// Position is set by translation, not by layout rules.
		t.setTranslationX(RoundPosition(x_));
		t.setTranslationY(RoundPosition(y_));
		t.getLayoutParams().width = RoundSize(w_, x_);
		t.getLayoutParams().height = RoundSize(h_, y_);
	}
 
//////////////////////
	// Text UI elems
	//////////////////////////////

	public UiButton CreateButton(UiLayout layout, String str, int buttonColor, int buttonPressedColor) {
		// The font is read at call time in the same way InitText reads it, and the gravity mapping
		// is the same too.
		UiButton t = new UiButton(this.getContext(), buttonColor, buttonPressedColor);
		if (font.name != null) {
			t.setTypeface(Typeface.createFromAsset(getContext().getAssets(), font.name));
		}

		t.setText(str);
		t.setTextSize(TypedValue.COMPLEX_UNIT_SP, font.size * font.scale);
		t.setTextColor(font.color);
		t.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		t.setGravity( (layout.align.x == 0 ? Gravity.LEFT : layout.align.x == 2 ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL)
				| (layout.align.y == 0 ? Gravity.TOP : layout.align.y == 2 ? Gravity.BOTTOM : Gravity.CENTER_VERTICAL));
		TextViewSetFrame(t, 
				getLayoutParams().width * layout.pos.x / layout.grid.x,
				getLayoutParams().height * layout.pos.y  / layout.grid.y, 
				getLayoutParams().width * layout.size.x / layout.grid.x,
				getLayoutParams().height * layout.size.y / layout.grid.y
				);
		// The corner radius is a quarter of the measured height, measured after TextViewSetFrame
		// has fixed the height.
		t.SetCornerRadius(ViewGetHeight(t) / 4);
		addView(t);
		return t;
	}
	public UiImageButton CreateButton(UiLayout layout, String filename) {
		UiImageButton imageButton = new UiImageButton(this.getContext());
		// Uses the same asset loading and framing as CreateImage, but builds a UiImageButton.
		InitImage(imageButton, layout, filename);
		return imageButton;
	}

	public void ViewOnClickTextPopup(View view, String content) {
		ViewOnClickTextPopup(view, content, UiLayout.make());
	}
	public void ViewOnClickTextPopup(View view, String content, UiLayout layout) {
		ViewOnClickTextPopup(view, content, layout, false);
	}

	public void ViewOnClickHtmlPopup(View view, String filename) {
		ViewOnClickHtmlPopup(view, filename, UiLayout.make());
	}
	public void ViewOnClickHtmlPopup(View view, String filename, UiLayout layout) {
		// With fromFile true, the filename names an HTML page rather than literal text.
		ViewOnClickTextPopup(view, filename, layout, true);
	}

	public void ViewOnClickTextPopup(View view, final String content, final UiLayout layout, final boolean fromFile) {
		// Each click builds a new popup overlay. Any exception while building it is caught and
		// dropped inside the handler.
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					DialogTextPopup(content, layout, fromFile);
				}
				catch (Exception e) {
				}
			}
		});
		view.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Turns text gray while pressed and restores font.color on release. This is the
				// font color at release time, not the view's original color. Returning false lets
				// the click listener still fire.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (v instanceof TextView) {
						TextView tv = (TextView)v;
						tv.setTextColor(Color.GRAY);
					}
					break;
				case MotionEvent.ACTION_UP:
					if (v instanceof TextView) {
						TextView tv = (TextView)v;
						tv.setTextColor(font.color);
					}
					break;
				}
				return false;
			}
		});
	}

	public void CreateOverlayError(String icon, String title, String description, boolean dismissable) {
		// The mask is added first, so it sits beneath the icon and text added after it and covers
		// the rest of the Ui.
		TextView mask = CreateTextView(UiLayout.make());
		mask.setBackgroundColor(Color.argb(200, 0, 0, 0));
		// These assignments change this Ui's font for good, so later creators on the same Ui
		// inherit white, this typeface and the last scale.
		font.color = Color.WHITE;
		font.name = "GrilledCheese.ttf";
		// An empty icon name falls back to the default caution image.
		if (icon.equals("")) icon = "caution-icon-white.png";
		CreateImage(UiLayout.make(0.4f, 0.25f, 0.2f, 0.10f), icon);
		font.scale = 1.0f;
		CreateTextView(UiLayout.make(0.0f, 0.4f, 1.0f, 0.1f), title);
		font.scale = 0.5f;
		CreateTextView(UiLayout.make(0.0f, 0.5f, 1.0f, 0.1f), description);
		// If dismissable, a tap on the mask fades the overlay out and dismisses it. Otherwise an
		// empty click listener makes the mask clickable, so it consumes taps and the views behind
		// it get none.
		if(dismissable) {
			CreateImage(UiLayout.make(0.8f, 0.8f, 0.15f, 0.15f), "overlay-quit.png");
			ViewAddOnClickCloseUi(mask);
		}
		else {
			ViewAddOnClick(mask);
		}
		FadeIn();
	}

	public void ViewAddOnClick(View view) {
		// Setting any listener makes the view clickable. Taps are then consumed by this view and
		// do nothing.
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {}
		});
	}

	public void ViewAddOnClickCloseUi(final View view) {
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The listener is cleared first so further taps during the fade cannot start
					// another fade-out.
					view.setOnClickListener(null);
					FadeOutAndDestroy();
				}
				catch (Exception e) {
				}
			}
		});
	}

	public static void ViewHideKeyboard(View v) {
		// Hides the soft keyboard attached to the given view's window.
		InputMethodManager imm =(InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	void HideKeyboard() {
		// Hides the keyboard for whichever view currently holds focus in the Activity.
		Activity  activity = GetActivity();
		View view = activity.getCurrentFocus();
		InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public void ShowInputDialog(String title, final CallableWithString onOK, final Callable<Void> onCancel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(GetActivity());
		builder.setTitle(title);
		final EditText input = new EditText(this.getContext());
		// The field uses the text class with the email-address variation, which sets the keyboard
		// layout offered.
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		builder.setView(input);

		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Hides the keyboard, stores the typed text in the callback, then calls
						// it. Nothing happens beyond closing the dialog when onOK is null.
						ViewHideKeyboard(input);
						if (onOK != null) {
							onOK.SetInput(input.getText().toString());
							onOK.call();
						}
					}
				});
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ViewHideKeyboard(input);
						// Cancels the dialog before running the optional cancel callback.
						// Exceptions from that callback are printed, not rethrown.
						dialog.cancel();
						if (onCancel != null) {
							try {
								onCancel.call();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
		// The dialog is created before the editor listener is attached, because the listener needs
		// a reference to it in order to dismiss it.
		final AlertDialog dialog = builder.create();

	    input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId,
	            KeyEvent event) {
	          // Pressing Enter, or the IME Done action, submits the same way OK does and dismisses
	          // the dialog, but only when onOK is set. Returning false leaves default editor
	          // handling in place.
	          if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
	  					if (onOK != null) {
	    						onOK.SetInput(input.getText().toString());
	    						onOK.call();
	    						dialog.dismiss();
	  					}
	          }
	          return false;
	        }
	    });

		dialog.show();
	}


	public void ShowMessage(String title, String content, final Callable<Void> onOK) {
		AlertDialog.Builder bld = new AlertDialog.Builder(GetActivity());
		bld.setTitle(title);
		bld.setMessage(content);
		// The OK handler calls onOK and prints any exception it throws.
		bld.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					onOK.call();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		bld.create().show();
	}

	public void InitAsDialogTextPopup(String content, UiLayout layout, boolean fromFile) {
		// Only file popups are standalone. They close only from their quit button, while plain
		// text popups close when the mask is tapped.
		boolean standalone = fromFile;
		TextView mask = CreateTextView(UiLayout.make());
		mask.setBackgroundColor(Color.argb(100, 0, 0, 0));
		// Copies the requested layout, then caps each dimension at 0.8 and moves that axis to 0.1,
		// in grid units, which centres it on a grid of 1.
		UiLayout bgLayout = UiLayout.make(layout.pos.x,  layout.pos.y, layout.size.x, layout.size.y, layout.grid.x, layout.grid.y);
		double area = bgLayout.size.x * bgLayout.size.y;
		if (bgLayout.size.x > 0.8f) {
			bgLayout.size.x = 0.8f;
			bgLayout.pos.x = 0.1f;
		}
		if (bgLayout.size.y > 0.8f) {
			bgLayout.size.y = 0.8f;
			bgLayout.pos.y = 0.1f;
		}

		font.scale = 0.8f;
		// Text popups shrink the font in proportion to the lost area. For example, a requested 1x1
		// box is capped to 0.8x0.8, giving a ratio of 0.64 and a font scale of 0.8 x 0.64 = 0.512.
		if (!fromFile) font.scale *= bgLayout.size.x * bgLayout.size.y / area;
		TextView bg = CreateTextView(bgLayout);
		ViewAddRoundedBackground(bg,	Color.WHITE, 0.2f);

		// Margins are a fraction of the box on each side: 2% for web pages and 5% for plain text.
		float xTextMargin = fromFile ? 0.02f : 0.05f, yTextMargin = xTextMargin;
		UiLayout contentLayout = UiLayout.make(
				bgLayout.pos.x + xTextMargin * bgLayout.size.x,
				bgLayout.pos.y + yTextMargin * bgLayout.size.y,
				bgLayout.size.x * (1 - 2 * xTextMargin),
				bgLayout.size.y * (1 - 2 * yTextMargin),
				1,
				1,
				0
		);
		if (fromFile) {
			// The WebView goes in a child Ui so it fills the content frame through FILL_PARENT
			// inside that sub-layout.
			Ui ui = new Ui(this, contentLayout);
			android.webkit.WebView webview = new android.webkit.WebView(this.getContext());
			ui.addView(webview, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			webview.setVerticalScrollBarEnabled(false);
			// Text zoom is a percentage. For example, a scale of 0.8 with an adjust of 1 gives 80.
			webview.getSettings().setTextZoom((int)(100 * font.scale * GetFontScaleAdjust()));
			webview.setHorizontalScrollBarEnabled(false);
			webview.setOverScrollMode(View.OVER_SCROLL_NEVER);
			// Loads from the bundled asset folder by default. If the controller returns a
			// non-empty downloaded path, that local file is loaded instead.
			String filename = "file:///android_asset/Supporting_Files/" + content;
			String remoteFile = GetAppController().nativeDownloadSettingsFile(content);
			if (!remoteFile.isEmpty())
				filename = "file://" + remoteFile;
			webview.loadUrl(filename);
		}
		else {
			// Plain text uses a fixed dark gray. This also sets this Ui's font color for later
			// creators.
			font.color = Color.rgb(76, 76, 76);
			CreateTextView(contentLayout, content);
		}

		if (standalone) {
			ViewAddOnClick(mask);
			float quitTextureSize = 0.1f;
			// The quit button is a square 0.1 in size, centred on the background's top-left
			// corner.
			View quitTexture = CreateButton(UiLayout.make(bgLayout.pos.x - quitTextureSize / 2, bgLayout.pos.y - quitTextureSize / 2, quitTextureSize, quitTextureSize), "KillButton@2x.png");
			ViewAddOnClickCloseUi(quitTexture);
		}
		else {
			ViewAddOnClickCloseUi(mask);
		}

		FadeIn();
	}


	public void DialogTextPopup(String content, UiLayout layout, boolean fromFile) {
		// Each popup is its own root Ui, added to the Activity and framed to the visible window,
		// so it covers this Ui. The context must be an Activity.
		Ui ui = new Ui((Activity)getContext(), WindowViewLayout(getContext()));
		ui.InitAsDialogTextPopup(content, layout, fromFile);
	}


	private void InitTextViewLayout(TextView t, UiLayout layout) {
		// Converts grid units to pixels from this Ui's stored layout-param size, the same way
		// AddView does.
		TextViewSetFrame(t, 
				getLayoutParams().width * layout.pos.x / layout.grid.x,
				getLayoutParams().height * layout.pos.y  / layout.grid.y, 
				getLayoutParams().width * layout.size.x / layout.grid.x,
				getLayoutParams().height * layout.size.y / layout.grid.y
		);
	}
	private void InitText(TextView t, UiLayout layout, String str) {
		t.setText(str);
		if (font.name != null) {
			t.setTypeface(Typeface.createFromAsset(getContext().getAssets(), font.name));
		}
		t.setTextSize(TypedValue.COMPLEX_UNIT_SP, font.size * font.scale);
		t.setTextColor(font.color);
		t.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// Align 0 maps to left or top, 2 to right or bottom, and any other value to centre on that
		// axis.
		t.setGravity( (layout.align.x == 0 ? Gravity.LEFT : layout.align.x == 2 ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL)
				| (layout.align.y == 0 ? Gravity.TOP : layout.align.y == 2 ? Gravity.BOTTOM : Gravity.CENTER_VERTICAL));
		InitTextViewLayout(t, layout);
		addView(t);
	}
	public void UpdateTextView(TextView t,  String str, int size) {
		// Overwrites this Ui's font.size with the adjusted size, truncated to an int. Views
		// created later use the new size.
		font.size = (int)(size * GetFontScaleAdjust());
		t.setText(str);
		t.setTextSize(TypedValue.COMPLEX_UNIT_SP, font.size * font.scale);
		t.setTextColor(font.color);
	}


	public static int ViewGetWidth(View view) {
		// measure(0, 0) passes UNSPECIFIED for both axes, so the result is the view's desired
		// size, not its laid-out size.
		view.measure(0, 0);
		return view.getMeasuredWidth();
	}

	public static int ViewGetHeight(View view) {
		view.measure(0, 0);
		return view.getMeasuredHeight();
	}


	public static void ViewAddBorders(View view) {
		// Gives the view a plain rectangle stroked gray, 10 pixels wide, as its background.
		ShapeDrawable rectShapeDrawable = new ShapeDrawable();
		Paint paint = rectShapeDrawable.getPaint();
		paint.setColor(Color.GRAY);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(10);
		view.setBackgroundDrawable(rectShapeDrawable);
	}

	public TextView TextViewLinkify(TextView view) {
		final TextView fview = view;
		// Underlines the text and turns it gray while pressed. Returning false keeps the click
		// handling the caller attached.
		view.setPaintFlags(view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		view.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					fview.setTextColor(Color.GRAY);
					break;
				case MotionEvent.ACTION_UP:
					fview.setTextColor(font.color);
					break;
				}
				return false;
			}
		});
		return view;
	}
	public void ViewAddRoundedBackground(TextView view, int color) {
		ViewAddRoundedBackground(view, color, 1.0f, 1.0f, 1.0f, 1.0f);
	}
	public void ViewAddRoundedBackground(TextView view, int color, float cornerScale) {
		ViewAddRoundedBackground(view, color, cornerScale, cornerScale, cornerScale, cornerScale);
	}
	/**
	 * The base radius is a quarter of the smaller measured side, computed with integer division.
	 * Each corner scales it and sets both the x and y radius in the order top-left, top-right,
	 * bottom-right, bottom-left. For example, a 200x80 view gives 20, and a scale of 0.2 gives 4.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void ViewAddRoundedBackground(View view, int color, float cornerTL, float cornerTR, float cornerBR, float cornerBL) {
		final GradientDrawable shape = new GradientDrawable();
		float corner = Math.min(ViewGetWidth(view), ViewGetHeight(view)) / 4;
		float [] f = new float[] {corner * cornerTL, corner * cornerTL,
				corner * cornerTR, corner * cornerTR,
				corner * cornerBR, corner * cornerBR,
				corner * cornerBL, corner * cornerBL};
		shape.setCornerRadii(f);
		shape.setColor(color);
		// setBackground exists only from Jelly Bean onward, so older versions use the older
		// setter.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) 
			view.setBackgroundDrawable(shape);
		else
			view.setBackground(shape);
	}

	public Ui CreateProgressWheel(final String message, int x, int y) {
		// The wheel and its text live in a child Ui of this one, and the whole group is returned
		// so the caller can fade it or dismiss it.
		final Ui ui = new Ui(this);
		ui.font.color = Color.WHITE;
		ProgressBar progressBar = new ProgressBar(this.getContext(), null, android.R.attr.progressBarStyleSmall);
		ui.addView(progressBar);

		TextView t = ui.CreateTextView(
				UiLayout.make(0.0, 0.0, 1.0, 1.0, 1.0, 1.0, 1, 0), message);

		// The text's pixel size positions the label at y plus 0.6 of the text height. The spinner
		// goes left of the horizontally centred text, 1.3 spinner widths from its start, and half
		// a text height below the label's translation.
		CGSize dimensions = ui.TextEvaluateSize(message, ui.font.name, (int)t.getTextSize());
		t.setTranslationX(x);
		t.setTranslationY((int)(y + dimensions.height * 0.6));

		progressBar.setTranslationX((int)(x + ui.GetWidth() * 0.5 - dimensions.width * 0.5 - ViewGetWidth(progressBar) * 1.3));
		progressBar.setTranslationY((int)(t.getTranslationY() + dimensions.height * 0.5));
		return ui;
	}

	public CGSize TextEvaluateSize(String message, String fontName, int textSize) {
		// Measures the tight glyph bounds at the given pixel size, using the asset typeface when
		// one is named and the default typeface otherwise.
		Paint p = new Paint();
		Rect bounds = new Rect();
		p.setTypeface(Typeface.DEFAULT);
		if (fontName != null) {
			p.setTypeface(Typeface.createFromAsset(getContext().getAssets(), fontName));
		}
		p.setTextSize(textSize); //could incorporate ui.font.scale
		p.getTextBounds(message, 0, message.length(), bounds);

		return new CGSize(bounds.width(), bounds.height());
	}

	static public Bitmap LoadBitmapFromFile(String file) {
		// Returns null if the file cannot be opened or if BitmapFactory cannot decode it. When the
		// stream was opened, it is closed in finally.
		Bitmap b  = null;
		FileInputStream is = null;

		try {
			is = new FileInputStream(file);
			b = BitmapFactory.decodeStream(is);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if (is != null) {
				try {
					is.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return b;
	}

	static public Bitmap LoadBitmapFromAsset(String file) {
		Bitmap b  = null;
		InputStream is = null;
		// The path is relative to the app's assets, read through the application-wide context
		// instead of this view's context.
		try {
			is = AppController.getContext().getAssets().open(file);
			b = BitmapFactory.decodeStream(is);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if (is != null) {
				try {
					is.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return b;
	}

	public Activity GetActivity() { 
		// Valid because root constructors take an Activity and child Ui instances reuse their
		// parent's context.
		return (Activity)getContext(); 
	}

	public DorbeRiaActivity GetDorbeRiaActivity() { 
		return (DorbeRiaActivity)GetActivity(); 
	}

	public AppController GetAppController() { 
		// Casts the context that AppController.getContext() returns to AppController.
		return (AppController)AppController.getContext(); 
	}

	public UiCircularWaveView CreateCircularWaveView(float freq, float ampl, float phase) {
		UiCircularWaveView view = new UiCircularWaveView(this.getContext());
		view.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		addView(view);
		// Radii come from this Ui's stored pixel width: the outer radius is half of it and the
		// inner radius is 80% of that. Reset runs before Update applies frequency, amplitude and
		// phase.
		float radius0 = GetWidth() / 2, radius1 = 0.8f * radius0;
		view.Reset(radius0, radius1);
		view.Update(freq, ampl, phase);
		return view;
	}
}
