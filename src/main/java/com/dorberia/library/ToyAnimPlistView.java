/*
 * Plays a layered sprite animation described by a property list on an OpenGL ES 2.0 surface. The
 * view reads and parses the plist file, then hands its top-level dictionary to PlistRenderer. On
 * the GL thread, onSurfaceCreated builds one Layer per image key and loads each texture from the
 * plist's directory. onDrawFrame turns elapsed time into a frame number, asks each layer for its
 * transform and z value, sorts the layers by z and draws them. Rendering happens only on request,
 * so each frame requests the next until every layer's opacity track has run out; playAnimation may
 * come before or after the layers load.
 */
package com.dorberia.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.SystemClock;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ToyAnimPlistView extends GLSurfaceView {
	
	/**
	 * Forwarded to the renderer on each playAnimation call, so set it before starting an
	 * animation.
	 */
	private ToyAnimPlistListener mListener = null;
	private PlistRenderer mRenderer = null;
	/**
	 * Path of the plist currently loaded. The renderer also reads it on the GL thread to find the
	 * directory that layer images are loaded from.
	 */
	private String mPlistPath = null;
	private Context mContext;
	private boolean mIsTransition;
	/**
	 * Per-layer offset added to z values so that layers sharing a z still get distinct TreeMap
	 * keys.
	 */
	static final float sEpsilon     = 0.000001f;
	
	public ToyAnimPlistView(Context context, String plistPath, boolean isTransition) {
		super(context);
		mContext = context;
		// Requests an ES 2.0 context, which the Layer shaders need.
		setEGLContextClientVersion(2);
		// Transition views keep an opaque surface; the others float above the window with a
		// transparent background, matching the alpha-zero clear colour set in onSurfaceCreated.
		if (!isTransition) {
			getHolder().setFormat(PixelFormat.TRANSLUCENT);
			setZOrderOnTop(true);
			setBackgroundColor(Color.TRANSPARENT);
		}
		// RGBA 8888 with a 16-bit depth buffer for the depth test, and no stencil buffer.
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        
        // Stored before lazyLoadPlist, because the renderer is built there and takes this flag.
        mIsTransition = isTransition;
        
        lazyLoadPlist(plistPath);
	}
	
	/**
	 * Every top-level key other than height, width and fps names a layer image, and its value is
	 * that layer's dictionary.
	 */
	protected boolean isAsset(String key) {
		return !(key.equals("height") || key.equals("width") || key.equals ("fps"));
	}
	
	public void lazyLoadPlist(String plistPath) {
		// Reloads only when the path differs from the one already loaded, so repeating a call with
		// the same path does nothing.
		if (mPlistPath == null || !plistPath.equals(mPlistPath)) {

			try {

				RandomAccessFile f = new RandomAccessFile(new File(plistPath), "r");
				FileChannel ch = f.getChannel();
				// The whole file is read into one heap buffer, so the channel size must fit in an
				// int.
				ByteBuffer buffer = ByteBuffer.allocate((int) ch.size());
				ch.read(buffer);

				NSDictionary topLevelDict = (NSDictionary) PropertyListParser
						.parse(buffer.array());
				
				ch.close();
				f.close();

				// The renderer constructor parses width, height and fps, so a plist missing any of
				// them fails here and lands in the catch below.
				PlistRenderer renderer = new PlistRenderer(topLevelDict, mIsTransition);
				
				// Set the Renderer for drawing on the GLSurfaceView. It throws when this view has
				// one already, and the path and renderer stay as they were.
				setRenderer(renderer);
				// Assigned only after setRenderer succeeds, so a failure leaves the earlier state
				// untouched.
				mPlistPath = plistPath;
				mRenderer = renderer;
				
				// Render the view only when there is a change in the drawing data
				setRenderMode(RENDERMODE_WHEN_DIRTY);

			} catch (Exception ex) {
				// Any failure, from I/O, parsing or renderer setup, is logged and otherwise
				// ignored; the view then keeps whatever renderer it had.
				Log.FYI("Exception Caught: " + ex.toString() + " " + ex.getMessage());
			}
		}
	}

	public void playAnimation(
		String animName,
		String plistPath,
		String sfxName,
		boolean looping) 
	{
		// Before a plist has loaded successfully there is no renderer and the call is dropped.
		if (mRenderer != null)
			mRenderer.playAnimation(animName, mListener, sfxName, looping);
	}
	
	public void setListener(ToyAnimPlistListener listener) {
		mListener = listener;
	}

 	/**
 	 * Owns the parsed plist, the layers built from it and the timing state. playAnimation runs on
 	 * the caller's thread and the GL callbacks on the render thread; the synchronized methods keep
 	 * the animation fields consistent between them.
 	 */
 	public class PlistRenderer implements GLSurfaceView.Renderer {
 		
 		private String mSfxName;
 		private NSDictionary mTopLevelDict;
 		/**
 		 * Filled on the GL thread in onSurfaceCreated; it stays empty until then, and onDrawFrame
 		 * waits on mHasLoaded for that reason.
 		 */
 		private Map<String, Layer> mAssetToLayer;
 		/**
 		 * Width and height hold half the plist's values. The offsets are set in onSurfaceChanged
 		 * to crop the plist area to the surface's aspect ratio.
 		 */
 		private float mPlistWidth, mPlistHeight, mFps, mXOffset, mYOffset;
 		/**
 		 * Uptime in milliseconds at which the current run started; frame numbers are measured from
 		 * it.
 		 */
 		private long mAnimStartTime;
 		private ToyAnimPlistListener mListener;
 		private String mAnimName;
 		/**
 		 * mHasLoaded only turns true after every layer has been built without an exception.
 		 */
 		private boolean mHasLoaded, mIsLooping = false;
 		
 	    private final float[] mMVPMatrix = new float[16];
 	    private final float[] mProjMatrix = new float[16];
 	    /**
 	     * The view matrix stays identity, so the combined matrix equals the projection.
 	     */
 	    private final float[] mVMatrix = new float[16];
 	    private final float[] tempMatrix = new float[16];
        
 		public PlistRenderer(NSDictionary topLevelDict, boolean isTransition) {
 			mTopLevelDict = topLevelDict;
 			mAssetToLayer = new HashMap<String, Layer>();
 			
 			// Width and height are read through their string form, while fps must be stored as a
 			// string, since it is cast to NSString.
 			float width = new NSNumber(mTopLevelDict.get("width").toString()).floatValue();
 			float height = new NSNumber(mTopLevelDict.get("height").toString()).floatValue();
 			
 			mPlistWidth = width / 2;
 			mPlistHeight = height / 2;
 			
 			NSString fps = (NSString) mTopLevelDict.get("fps");
			mFps = Float.parseFloat(fps.toString());
 	        
 	        Matrix.setIdentityM(mMVPMatrix, 0);
 	        Matrix.setIdentityM(mProjMatrix, 0);
 	        Matrix.setIdentityM(mVMatrix, 0);
 	        Matrix.setIdentityM(tempMatrix, 0);
 	        
 	        mAnimStartTime = 0;
 	        mListener = null;
 	        mAnimName = null;
 	        mHasLoaded = false;
 	        mIsTransition = isTransition;
		}
 		
 		public synchronized void playAnimation(
 			String animName,
 			ToyAnimPlistListener listener, 
 			String sfxName,
 			boolean looping) 
 		{
 			// Replaces any animation in progress; the clock restarts from now.
 			mListener = listener;
 			mAnimName = animName;
 			mSfxName = sfxName;
 			mAnimStartTime = SystemClock.uptimeMillis();

 			AppController app = ((AppController) mContext.getApplicationContext());

 			// The sound is loaded on every call, even if the layers are not ready yet, so that it
 			// can be played when the animation starts.
 			if (sfxName != null && !sfxName.equals(""))
 				app.nativeLoadSFX(sfxName);
 		    
 			// If the layers already exist the animation starts at once. Otherwise onSurfaceCreated
 			// starts it after building them, using the name, listener and sound stored above.
 			if (mHasLoaded) {
 				mListener.animationDidStart();
 				if (sfxName != null && !sfxName.equals(""))
 					app.nativePlaySFX(mSfxName, 1.0f, 0.0f, true);
 				// Needed because of RENDERMODE_WHEN_DIRTY; without it no frame would be drawn.
 				requestRender();
 			}
 			
 			mIsLooping = looping;
 		}

 		@Override
 		public synchronized void onDrawFrame(GL10 unused) {
 			
 			// Nothing is drawn while idle or before the layers are loaded, so the last frame stays
 			// on the surface.
 			if (mAnimName == null || !mHasLoaded)
 				return;
 			
 			// Redraw background color
 			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
 			GLES20.glClearDepthf(1.0f);
 			
 			Iterator<Layer> texIter = mAssetToLayer.values().iterator();
 			long frameTime = SystemClock.uptimeMillis();
 			long timeDiff = frameTime - mAnimStartTime;
 			// Elapsed time times fps gives the frame index; for example, 1500 ms at 24 fps gives
 			// 1.5 × 24 = frame 36.
 			int frameNum = (int) (((float) timeDiff / 1000.0) * mFps);
 			
 			// Calculate the projection and view transformation
 			Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mVMatrix, 0);
 			
 			// Sort the layers by z value
			TreeMap<Float, Layer> sortedLayers = new TreeMap<Float, Layer>(); 

			
			// Counts layers in HashMap iteration order; each layer adds this many epsilons to its
			// z. For example, two layers at z 0 get keys 0 and 0.000001 instead of one overwriting
			// the other.
			int mult = 0;
 			
 			while (texIter.hasNext()) {
 				
 				Layer thisLayer = texIter.next();
 				// Load matrix data into layer, also returns the z value
 				float z = thisLayer.loadMatrixAndGrabZValue(mAnimName, frameNum);
 				// Small offset keeps layers with equal z from replacing each other
 				Float zValue = z + mult * sEpsilon;
 				sortedLayers.put(zValue, thisLayer);
 				mult++;
 			}
 			
 			// Stays true only if every drawn layer reports its opacity track exhausted; with no
 			// layers it stays true and the run ends at once.
 			boolean finished = true;
 			Iterator<Map.Entry<Float, Layer>> it = sortedLayers.entrySet().iterator();
 			
 			// TreeMap iterates keys in ascending order, so the layer with the lowest z is drawn
 			// first.
 			while (it.hasNext()) {
 				
 				Map.Entry<Float, Layer> entry = it.next();
 				Layer toDraw = entry.getValue();
 				// Draw is called before IsAnimationDone for each layer, so even the frame on which
 				// the animation ends is still drawn, with each track held on its last entry.
 				toDraw.Draw(mMVPMatrix, mAnimName, frameNum);
 				if (!toDraw.IsAnimationDone(mAnimName, frameNum))
 					finished = false;
 			}
 			
 			// A one-shot run clears the name so later frames draw nothing. The listener is
 			// notified once and then dropped.
 			if (finished && !mIsLooping) {
 				mAnimName = null;
 				if (mListener != null) {
 					mListener.animationDidStop();
 					mListener = null;
 				}
 			} else if (finished && mIsLooping) {
 				// Looping restarts the clock, so the next frame number starts again from 0.
 				mAnimStartTime = SystemClock.uptimeMillis();
 				requestRender();
 			}
 			else {
 				// Keeps the draw loop going while any layer still has frames left.
 				requestRender();
 			}
 		}
 		
 	   @Override
 	    public void onSurfaceChanged(GL10 gl, int width, int height) {
 			
 			// Derives a crop of the plist area that fills the surface without distortion. For
 			// example, a 1024×768 plist gives a half-size of 512×384, ratio 1.333. A 1080×1920
 			// surface has ratio 0.5625, so the visible width is 384 × 1080 / 1920 = 216 and the x
 			// offset is (512 − 216) / 2 = 148, which crops both sides equally.
 			float ratio = (float) width / height;
 			float pwOverHeight = mPlistWidth / mPlistHeight;
 			
 			
 			if (pwOverHeight > ratio) {
 				float pwOver = mPlistHeight * width / height;
 				mXOffset = (mPlistWidth - pwOver) / 2;
 				mYOffset = 0;
 			}
 			else {
 				
 				// When the surface is relatively wider, the full width is kept instead and the top
 				// and bottom are cropped equally.
 				float phOver = mPlistWidth * height / width;
 				mXOffset = 0;
 				mYOffset = (mPlistHeight - phOver) / 2;
 			}
 			
 			Log.FYI("Offsets: " + mXOffset + " " + mYOffset);
 			Log.FYI("Bounds: " + mXOffset + " " + (mPlistWidth - mXOffset) + " " + (mPlistHeight - mYOffset) + " " + (mYOffset));
 			
 	        // Adjust the viewport based on geometry changes,
 	        // such as screen rotation
 	        GLES20.glViewport(0, 0, width, height);
 	        
 	        // right/left, top/bottom, near/far
 	        Matrix.setIdentityM(mProjMatrix, 0);
        	// Bottom is passed as the larger y and top as the offset, so y grows downward on
        	// screen. The depth range −1000 to 1000 leaves room for layer z values and rotations.
        	Matrix.orthoM(tempMatrix, 0, mXOffset, mPlistWidth - mXOffset, mPlistHeight - mYOffset, mYOffset, -1000, 1000);
    		// Transposed because the vertex shader computes vPosition * uMVPMatrix, so every
    		// matrix it uses is uploaded in transposed form.
    		Matrix.transposeM(mProjMatrix, 0, tempMatrix, 0);
 	        // tempMatrix is reset to identity here, so it does not keep the ortho values after
 	        // use.
 	        Matrix.setIdentityM(tempMatrix, 0);
 	    }

 	    @Override
 	    public synchronized void onSurfaceCreated(GL10 gl, EGLConfig config) {
 			   
 			// Set the background frame color
 			GLES20.glEnable(GLES20.GL_TEXTURE_2D);
 			// A transition clears to opaque black; otherwise the clear colour is fully
 			// transparent, so the window shows through.
 			if (!mIsTransition)
 				GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
 			else
 				GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
			GLES20.glClearDepthf(1.0f);
 			GLES20.glEnable(GLES20.GL_DEPTH_TEST);
 			// With LEQUAL, a fragment at the same depth as one already drawn still passes, so
 			// later layers can cover earlier ones at equal depth.
 			GLES20.glDepthFunc(GLES20.GL_LEQUAL);
 			GLES20.glDepthMask(true);
 			GLES20.glEnable(GLES20.GL_BLEND);
 			// Standard alpha blending, which the per-layer opacity in the fragment colour depends
 			// on.
 			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
 			
 			Set<String> keys = mTopLevelDict.keySet();
 			Iterator<String> keyIter = keys.iterator();
 			
 			try {
 				
 				// Layers are built here because creating shaders and textures needs the GL context
 				// that this callback runs with.
 				while (keyIter.hasNext()) {
 					
 					String key = keyIter.next();
 					
 					if (!isAsset(key))
 						continue;
 					
 					NSDictionary objDict = (NSDictionary) mTopLevelDict.get(key);
 					
 					AppController app = ((AppController) mContext.getApplicationContext());
 					// The image path is the plist's directory, as returned by nativeDirName,
 					// followed by the key itself.
 					String path = app.nativeDirName(mPlistPath) + key;
 					
 					Layer layerToAdd = new Layer(objDict, key, path);
 					
 					mAssetToLayer.put(key, layerToAdd);
 					Log.FYI("Constructing layer: " + key);

 				} // end while
 				
 				// If we have an animation to play, start it now!
 				if (mAnimName != null) {

	 				// The clock restarts so that loading time does not skip frames of an animation
	 				// requested before the surface existed.
	 				mAnimStartTime = SystemClock.uptimeMillis();
	 				mListener.animationDidStart();
	 			    
	 				if (mSfxName != null && !mSfxName.equals("")) {
		 				AppController app = ((AppController) mContext.getApplicationContext());
		 				app.nativePlaySFX(mSfxName, 1.0f, 0.0f, true);
	 				}
	 				requestRender();
 				}
 				// Skipped if any layer throws, so onDrawFrame then never draws.
 				mHasLoaded = true;

 			} catch (Exception ex) {

 				Log.OMG(ex);
 			}
 			
 	        Log.FYI("CREATED GL SURFACE");
 	    }
 	}
 	
 	/**
 	 * This class represents a layer of the compound image.
 	 */
 	public class Layer {
 		
 		private NSDictionary mObjDict;
 		private String mKey, mPath;
		/**
		 * Each vertex has x, y, z and w; w is 1 so translation in the matrices applies.
		 */
		static final int COORDS_PER_VERTEX = 4;
		private final FloatBuffer vertexBuffer;
		private final ShortBuffer drawListBuffer;
		private final int mTextureCoordinateDataSize = 2;
		private final FloatBuffer mTextureCoordinates;
		private int mMVPMatrixHandle;
		private int mPositionHandle;
		private int mColorHandle;
		private int mTextureUniformHandle;
		private int mTextureCoordinateHandle;
		private int mTextureDataHandle;
		/**
		 * The row-vector product vPosition * uMVPMatrix is the reason the Java code transposes
		 * every matrix before upload.
		 */
		private final String vertexShaderCode =
			"attribute vec2 a_TexCoordinate;" +
			"varying vec2 v_TexCoordinate;" +
			"uniform mat4 uMVPMatrix;"+
			"attribute vec4 vPosition;" +
			"void main() {" +
			  // the matrix must be included as a modifier of gl_Position
			  "  gl_Position = vPosition * uMVPMatrix;" +
			  "v_TexCoordinate = a_TexCoordinate;" +
			"}";

		private final String fragmentShaderCode =
			"precision mediump float;" +
			"uniform vec4 v_Color;" +
			"uniform sampler2D u_Texture;" +
			"varying vec2 v_TexCoordinate;" +
			"void main() {" +
			  "gl_FragColor = v_Color * texture2D(u_Texture, v_TexCoordinate);" +
			"}";

		private final int shaderProgram;
		
		/**
		 * Placeholder unit quad; the constructor overwrites x and y from the layer's size and
		 * anchor before building the vertex buffer.
		 */
		float[] spriteCoords = {
		    0.0f,   0.0f, 0.0f, 1.0f,  // top left
		    0.0f,  -1.0f, 0.0f, 1.0f,  // bottom left
		    1.0f,  -1.0f, 0.0f, 1.0f,  // bottom right
		    1.0f,   0.0f, 0.0f, 1.0f   // top right
		};

		/**
		 * Two triangles, 0-1-2 and 0-2-3, cover the quad.
		 */
		private short[] drawOrder = {0, 1, 2, 0, 2, 3}; // order to draw vertices
		private final int vertexStride = COORDS_PER_VERTEX * 4; // 4 bytes per vertex

		float[] color = { 1.0f, 1.0f, 1.0f, 1.0f };
		private float[] mTransform, mFinalMatrix;
		
		public Layer(NSDictionary objDict, String key, String path) {
			
			mObjDict = objDict;
			mKey = key;
			mPath = path;
			
			// Texture t = 0 goes to vertex 0, whose y is the smallest. Since the projection makes
			// y grow downward, the bitmap's first row appears at the top.
			float[] textureCoordinateData = {    
				    // Mapping coordinates for the vertices
					0.0f, 0.0f,	
					0.0f, 1.0f, 	 
					1.0f, 1.0f, 
					1.0f, 0.0f,	
			};
			
			// initialize vertex Buffer for texture coordinates
			mTextureCoordinates = ByteBuffer
				.allocateDirect(textureCoordinateData.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
			
			mTextureCoordinates
				.put(textureCoordinateData).position(0);
			
		    // initialize byte buffer for the draw list
		    ByteBuffer dlb = ByteBuffer.allocateDirect(
		    // (# of coordinate values * 2 bytes per short)
		            spriteCoords.length * 2);
		    // Sized by spriteCoords.length, giving room for 16 shorts of which drawOrder fills
		    // six.
		    dlb.order(ByteOrder.nativeOrder());
		    drawListBuffer = dlb.asShortBuffer();
		    drawListBuffer.put(drawOrder);
		    drawListBuffer.position(0);

			int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER,
			                                        vertexShaderCode);
			int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER,
			                                               fragmentShaderCode);
			
			
			// create empty OpenGL ES Program
		    shaderProgram = GLES20.glCreateProgram();             
		    	
		    // add the vertex shader to program
		    GLES20.glAttachShader(shaderProgram, vertexShader);   
		    
		    // add the fragment shader to program
		    GLES20.glAttachShader(shaderProgram, fragmentShader);
		    
		    // Binding must happen before glLinkProgram to take effect.
		    GLES20.glBindAttribLocation(shaderProgram, 0, "a_TexCoordinate");
		    
		    GLES20.glLinkProgram(shaderProgram);                  // creates OpenGL ES program executables
	        
		    // Load the texture
		    mTextureDataHandle = loadTexture();

		    // Layer size and anchor are required NSNumber entries; a missing one throws and aborts
		    // layer loading in onSurfaceCreated.
		    float width = ((NSNumber) mObjDict.get("width")).floatValue();
		    float height = ((NSNumber) mObjDict.get("height")).floatValue();
		    float anchorPointX = ((NSNumber) mObjDict.get("anchorPointX")).floatValue();
		    float anchorPointY = ((NSNumber) mObjDict.get("anchorPointY")).floatValue();
		    
		    // Places the anchor at the origin. For example, width 100, height 50 and anchor (20,
		    // 10) give corners (−20, −10), (−20, 40), (80, 40) and (80, −10), so transforms rotate
		    // and scale about the anchor.
		    spriteCoords[0] = -anchorPointX;
			spriteCoords[1] = -anchorPointY;
			spriteCoords[4] = -anchorPointX;
			spriteCoords[5] = -anchorPointY + height;
			spriteCoords[8] = -anchorPointX + width;
			spriteCoords[9] = -anchorPointY + height;
			spriteCoords[12] = -anchorPointX + width;
			spriteCoords[13] = -anchorPointY;
			
			ByteBuffer bb = ByteBuffer.allocateDirect(
				spriteCoords.length * 4);
		    bb.order(ByteOrder.nativeOrder());
		    vertexBuffer = bb.asFloatBuffer();
		    vertexBuffer.put(spriteCoords);
		    vertexBuffer.position(0);
		    
		    mTransform = new float[16];
		    mFinalMatrix = new float[16];
		}
		
        /**
         * Draws one quad for the given frame, using this layer's opacity at that frame and the
         * transform that loadMatrixAndGrabZValue stored for it, so that method must run first for
         * the same frame.
         */
        public void Draw(float[] mvpMatrix, String animName, int frameNum) {
        	
        	// The animation name must exist in this layer's dictionary; there is no fallback if it
        	// does not.
        	NSDictionary animDict = (NSDictionary) mObjDict.get("animations");
        	NSDictionary currentDict = (NSDictionary) animDict.get(animName);
        	NSArray opacities = (NSArray) currentDict.get("opacities");
        	// Frames past the end reuse the last opacity, so a finished layer holds its final
        	// state.
        	NSNumber opacity = (NSNumber) opacities.objectAtIndex(
				(frameNum >= opacities.count()) ? opacities.count() - 1 : frameNum
			);
        	
 		    // if fully transparent then skip
 		    if (opacity.floatValue() == 0.0f)
 		    	return;
 		    	
 		    // Add program to OpenGL ES environment
			GLES20.glUseProgram(shaderProgram);

		    // get handle to vertex shader's vPosition member
		    mPositionHandle = GLES20.glGetAttribLocation(shaderProgram, "vPosition");
		    // Enable a handle to the triangle vertices
		    GLES20.glEnableVertexAttribArray(mPositionHandle);
		    // Prepare the triangle coordinate data
		    GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, vertexStride, vertexBuffer);
		    
		    mTextureUniformHandle = GLES20.glGetAttribLocation(shaderProgram, "u_Texture");
		    mTextureCoordinateHandle = GLES20.glGetAttribLocation(shaderProgram, "a_TexCoordinate");

		    mColorHandle = GLES20.glGetUniformLocation(shaderProgram, "v_Color");
		    // Opacity is stored as a percentage; 50 becomes alpha 0.5 and multiplies the texture
		    // colour.
		    float[] color = {1.0f, 1.0f, 1.0f, opacity.floatValue() / 100.0f};
		    GLES20.glUniform4fv(mColorHandle, 1, color, 0);
		    
		    // Bind the texture to this unit.
	        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
	        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureDataHandle);

	        // Tell the texture uniform sampler to use this texture in the shader by binding to texture unit 0.
	        GLES20.glUniform1i(mTextureUniformHandle, 0);
	        
	        // Pass in the texture coordinate information
	        mTextureCoordinates.position(0);	        
	        GLES20.glVertexAttribPointer(mTextureCoordinateHandle, mTextureCoordinateDataSize, GLES20.GL_FLOAT, false,
	        		0, mTextureCoordinates);
	        GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
		    
		    // get handle to shape's transformation matrix
	        mMVPMatrixHandle = GLES20.glGetUniformLocation(shaderProgram, "uMVPMatrix");
		        
	        // Apply the projection and view transformation
	        Matrix.multiplyMM(mFinalMatrix, 0, mTransform, 0, mvpMatrix, 0);
	        // Both matrices are stored transposed, so mTransform × mvp equals the transpose of
	        // projection × layer transform. In the shader's row-vector product the layer transform
	        // is applied first, then the projection.
	        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mFinalMatrix, 0);

		    // Draw the square
		    GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawOrder.length, GLES20.GL_UNSIGNED_SHORT, drawListBuffer);

		    // Disable vertex array
		    GLES20.glDisableVertexAttribArray(mPositionHandle);
        }
        
        /**
         * Done once the frame index reaches the length of the opacity track; with 30 entries,
         * frame 30 and later count as done.
         */
        public boolean IsAnimationDone(String animName, int frameNum) {
        	
    		NSDictionary animDict = (NSDictionary) mObjDict.get("animations");
    		NSDictionary currentDict = (NSDictionary) animDict.get(animName);
    		NSArray opacities = (NSArray) currentDict.get("opacities");
    		return (frameNum >= opacities.count());
        }
        
        int loadTexture() {
        	
        	int texturenames[] = new int[1];
        	
        	GLES20.glGenTextures(1, texturenames, 0);

    		try {
    			
    			// A zero name means generation failed; in that case the decode is skipped and the
    			// check below throws.
    			if (texturenames[0] != 0)
    			{
    				BufferedInputStream buf = new BufferedInputStream(
						new FileInputStream(mPath)
					);
    				Bitmap bitmap = BitmapFactory.decodeStream(buf);
    				buf.close();
    				
    		        int[] maxTextureSizeArray = new int[1];
    		        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTextureSizeArray, 0);
    		        int maxTextureSize = maxTextureSizeArray[0];
    				
    				// Images larger than the GPU's limit in either dimension are rejected before
    				// upload.
    				if (bitmap.getHeight() > maxTextureSize || bitmap.getWidth() > maxTextureSize)
    					throw new RuntimeException("Error loading texture.");
    				
    				// Bind to the texture in OpenGL
    				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texturenames[0]);
    				
    				// Set filtering
    				GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
    				GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    				// Nearest filtering and edge clamping; no mipmaps are generated, so the
    				// non-mipmap min filter is needed for the texture to sample.
    				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
    				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
    				
    				// Load the bitmap into the bound texture.
    				GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

    				// The pixels have been copied to GL by this point, so the bitmap's memory can
    				// be freed.
    				bitmap.recycle();
    				Log.FYI("Loaded bitmap: " + mKey);
    	        }
    			
    			if (texturenames[0] == 0)
    			{
    				throw new RuntimeException("Error loading texture.");
    			}
    	        
    		} catch (Exception ex) {
    			
    			// Failures are only logged; the generated name is returned either way, so the
    			// layer may draw with a texture that holds no image.
    			Log.OMG(ex);
    		}
    		
    		return texturenames[0];
        }
        
        public float GetAnimationValue(
        	NSDictionary dict,
        	String valueName, 
        	int frameNum) 
        {
        	// Positions and rotations default to 0 when their track is absent.
        	return GetAnimationValue(dict, valueName, frameNum, 0.0f);
        }
        
        public float GetAnimationValue(
        	NSDictionary dict,
        	String valueName, 
        	int frameNum,
        	float defaultValue) 
        {	
        	float returnVal = defaultValue;
        	// An absent track yields the default; a present one clamps the frame to its last
        	// entry. For example, with five values, frame 9 reads entry 4.
        	if (dict.containsKey(valueName)) {
        		NSArray values = (NSArray) dict.get(valueName);
        		NSNumber value = (NSNumber) values.objectAtIndex(
    				(frameNum >= values.count()) ? values.count() - 1 : frameNum
    			);
        		returnVal = value.floatValue();
        	}
        	return returnVal;
        }
        
        /**
         * This function builds the transform matrix and also grab the z-index
         * for use by the renderer.
         * 
         */
        public float loadMatrixAndGrabZValue(
        	String animName, 
        	int frameNum) 
        {
    		NSDictionary animDict = (NSDictionary) mObjDict.get("animations");
        	NSDictionary currentDict = (NSDictionary) animDict.get(animName);
        	
	        float zValue = 0.0f;
	        
        	// Either per-property tracks or a track of full matrices describe the motion; xforms
        	// wins when present.
        	if (!currentDict.containsKey("xforms")) {
        		
    	        float xPos = GetAnimationValue(currentDict, "xPositions", frameNum);
    	        float yPos = GetAnimationValue(currentDict, "yPositions", frameNum);
    	        float zPos = GetAnimationValue(currentDict, "zPositions", frameNum);
    	        // Scales are percentages, defaulting to 100, so 50 means half size; rotations are
    	        // in degrees.
    	        float zScale = GetAnimationValue(currentDict, "zScales", frameNum, 100.0f) / 100.0f;
    	        float xScale = GetAnimationValue(currentDict, "xScales", frameNum, 100.0f) / 100.0f;
    	        float yScale = GetAnimationValue(currentDict, "yScales", frameNum, 100.0f) / 100.0f;
    	        float xAngle = GetAnimationValue(currentDict, "xRotations", frameNum);
    	        float yAngle = GetAnimationValue(currentDict, "yRotations", frameNum);
    	        float zAngle = GetAnimationValue(currentDict, "rotations", frameNum);
        		
    	        float[] tempTransform = new float[16];
    	        Matrix.setIdentityM(tempTransform, 0);
    	        // Each call multiplies on the right, giving S·Rx·Ry·Rz·T. A vertex is therefore
    	        // translated first, then rotated about z, y and x, and scaled last.
    	        Matrix.scaleM(tempTransform, 0, xScale, yScale, zScale);
    	        Matrix.rotateM(tempTransform, 0, xAngle, 1.0f, 0.0f, 0.0f);
    	        Matrix.rotateM(tempTransform, 0, yAngle, 0.0f, 1.0f, 0.0f);
    	        Matrix.rotateM(tempTransform, 0, zAngle, 0.0f, 0.0f, 1.0f);
    	        Matrix.translateM(tempTransform, 0, xPos, yPos, zPos);
    	        
    	        // In this branch zValue stays 0, so these layers sort only by their epsilon
    	        // offsets.
    	        Matrix.transposeM(mTransform, 0, tempTransform, 0);
        	} else {
        		
        		NSArray transforms = (NSArray) currentDict.get("xforms");
        		// Each entry is one frame's matrix; frames past the end reuse the last one.
        		NSArray xform = (NSArray) transforms.objectAtIndex(
    				(frameNum >= transforms.count()) ? transforms.count() - 1 : frameNum
    			);
        		
        		float[] tempTransform = new float[16];
    
        		// More than 12 numbers are read as 16 values in column-major order; otherwise 12
        		// values are read as three axis columns followed by a translation column.
        		if (xform.count() > 12) {
        			
	        		for (int i = 0; i < 16; i++)
	        		{
	        			// Reads exactly 16 entries, so an array of 13 to 15 throws.
	        			NSNumber xformNum = (NSNumber) xform.objectAtIndex(i);
	        			tempTransform[i] = xformNum.floatValue();
	        		}
	        		
	        		Matrix.transposeM(mTransform, 0, tempTransform, 0);
        		}
        		else {
        			
        			tempTransform[0] = ((NSNumber) xform.objectAtIndex(0)).floatValue();
        			tempTransform[1] = ((NSNumber) xform.objectAtIndex(1)).floatValue();
        			tempTransform[2] = ((NSNumber) xform.objectAtIndex(2)).floatValue();
        			tempTransform[3] = 0;
        			
        			tempTransform[4] = ((NSNumber) xform.objectAtIndex(3)).floatValue();
        			tempTransform[5] = ((NSNumber) xform.objectAtIndex(4)).floatValue();
        			tempTransform[6] = ((NSNumber) xform.objectAtIndex(5)).floatValue();
        			tempTransform[7] = 0;
        			
        			tempTransform[8] = ((NSNumber) xform.objectAtIndex(6)).floatValue();
        			tempTransform[9] = ((NSNumber) xform.objectAtIndex(7)).floatValue();
        			tempTransform[10] = ((NSNumber) xform.objectAtIndex(8)).floatValue();
        			tempTransform[11] = 0;
        			
        			tempTransform[12] = ((NSNumber) xform.objectAtIndex(9)).floatValue();
        			tempTransform[13] = ((NSNumber) xform.objectAtIndex(10)).floatValue();
        			tempTransform[14] = ((NSNumber) xform.objectAtIndex(11)).floatValue();
        			// The bottom row is set to 0, 0, 0, 1, making the matrix affine.
        			tempTransform[15] = 1;
        			
        			Matrix.transposeM(mTransform, 0, tempTransform, 0);
        		}
        		
        		// After the transpose, element 11 holds the z translation: xform entry 11 in the
        		// 12-value form, or entry 14 in the 16-value form.
        		zValue = mTransform[11];
        	}
        	
        	return zValue;
        }
 	}
 	
	/**
	 * Compiles shader source and returns the GL handle; the Layer constructor attaches the result
	 * to its program.
	 */
	public static int loadShader(int type, String shaderCode){

		// create a vertex shader type (GLES20.GL_VERTEX_SHADER)
		// or a fragment shader type (GLES20.GL_FRAGMENT_SHADER)
		int shader = GLES20.glCreateShader(type);

		// add the source code to the shader and compile it
		GLES20.glShaderSource(shader, shaderCode);
		GLES20.glCompileShader(shader);

		// The handle is returned without reading back the compile result.
		return shader;
	}
}
