/*
 * Plays videos inside a relative layout and ties their playback to the native app controller's
 * blocking mechanism, so a native execution state waits until a video is prepared or has played
 * for a set time. One VideoView is kept in a static field, shared by every instance, and moved
 * into whichever instance's layout preloads or plays next. PreloadVideo attaches and sizes it, and
 * PlayVideo starts it and, on completion, lays a still of the last frame over it. Blocks are added
 * under one fixed key with an exec-state ID and lifted by a prepared callback, a scheduled task,
 * SeekToEnd or the error dialog's button.
 */
package com.dorberia.library;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ActivityVideoView extends ActivityView
{
    /**
     * Single background thread that runs the delayed unblock tasks created by ScheduleUnblock,
     * shared by all instances.
     */
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Key under which every instance adds and removes its blocks with the native controller;
     * registered in the constructor and unregistered in finalize.
     */
    static String blockingId = "ToyActivityVideoWidget_AISystemBlockingKey";
    /**
     * Created once by SetupVideoView and reparented into whichever instance's layout needs it, so
     * only one instance can show it at a time.
     */
    private static VideoView sVideoView = null;
    RelativeLayout relativeLayout = null;
    /**
     * Short path of the video last attached here by PreloadVideo; PlayVideo compares against it to
     * decide whether it can start without reloading.
     */
    String mCurrentlyLoadedFilename = null;
    /**
     * Exec-state ID this view is currently blocking, or null; SeekToEnd and the dialog button
     * release it, so every removal also resets it.
     */
    String mBlockedExecState = null;

    /**
     * Reads size metadata and the final frame of the current video; replaced on every preload of
     * an existing file.
     */
    private MediaMetadataRetriever mRetriever = null;
    /**
     * Snapshot of the last frame shown over the video after completion; removed again before
     * playback restarts.
     */
    private ImageView mImageView = null;
    private Bitmap mBitmap = null;

    ActivityVideoView(Context context, ActivityWidget widgetDescription, ActivityView parentView, Ui parentUi)
    {
        // The layout becomes this view's root through mView, while the shared VideoView is only
        // created here and is attached later by PreloadVideo.
        super(context, widgetDescription, parentView, parentUi);

        relativeLayout = new RelativeLayout(context);
        mView = relativeLayout;

        SetupVideoView(context);

        LayoutView();

        // Register our blocking ID with the native app controller.
        GetAppController().nativeRegisterBlockingId(blockingId);
    }

    protected void PrintDescription()
    {
        // The filename is only known once a video has been preloaded.
        if(mCurrentlyLoadedFilename != null)
        {
            Ui.Log("Asset of type " + mDescription.type + " with filename " + mCurrentlyLoadedFilename);
        }
        else
        {
            Ui.Log("Asset of type " + mDescription.type);
        }
    }

    /**
     * Only the first call creates the view, so later calls keep the existing one even when passed
     * a different context.
     */
    static void SetupVideoView(Context context)
    {
        if(sVideoView == null)
        {
            sVideoView = new VideoView(context);
        }
    }

    /**
     * The dialog cannot be dismissed without its button, and pressing OK releases whatever exec
     * state this view is blocking so native execution can continue after a playback error.
     */
    void ShowUnsupportedMessage(final DorbeRiaActivity context)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialogBuilder.setTitle("HD Video Required");
        alertDialogBuilder.setMessage("Thomas & Friends Talk To You requires devices with HD video capability. This device does not support HD video. Sorry!");
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                GetAppController().nativeRemoveBlockingId(blockingId, mBlockedExecState);
                mBlockedExecState = null;
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Resolves the asset through the native controller and points the shared view at it. Unless
     * the same file is already attached to this layout, it installs listeners, moves the view here
     * and sizes it; with block true the exec state waits until the player is prepared. A missing
     * file is only logged and leaves every field unchanged.
     */
    void PreloadVideo(final DorbeRiaActivity mainActivity, final String videoShortPath, final String execStateID, boolean block)
    {
        String videoPath = GetAppController().nativeFindAsset(videoShortPath);

        File videoFile = new File(videoPath);
        if(videoFile.exists())
        {
            // The second argument false makes the file readable by everyone, not just its owner.
            videoFile.setReadable(true, false);
            sVideoView.setVideoPath(videoPath);

            // The previous retriever is released before a new one replaces it.
            if(mRetriever != null)
            {
                try
                {
                    mRetriever.release();
                }
                catch (IOException e)
                {
                    Log.OMG(e);
                }
                mRetriever = null;
            }
            mRetriever = new MediaMetadataRetriever();
            mRetriever.setDataSource(videoPath);

            // If this view is new, or we're playing on a different video, perform all that attachment nonsense.
            if(mCurrentlyLoadedFilename == null ||
               sVideoView.getParent() != relativeLayout ||
               !mCurrentlyLoadedFilename.equals(videoShortPath))
            {

                // When block is true this listener is replaced further down, and only the last one
                // set runs on prepare.
                sVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
                {
                    @Override
                    public void onPrepared(MediaPlayer mp)
                    {
                        FitVideo(mp.getVideoWidth(), mp.getVideoHeight());
                    }
                });
                sVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
                {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra)
                    {
                        ShowUnsupportedMessage(mainActivity);
                        return true;
                    }
                });

                // If this video has not been attached yet, add it to our own view.
                if(sVideoView.getParent() == null)
                {
                    RelativeLayout.LayoutParams fl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    sVideoView.setLayoutParams(fl);
                    relativeLayout.addView(sVideoView);
                }
                else if(sVideoView.getParent() != relativeLayout)
                {
                    // The VideoView has been placed in a different container, so move it to this one.
                    ((ViewGroup) sVideoView.getParent()).removeView(sVideoView);
                    // Clears any translation left by the previous container's fit before FitVideo
                    // sets new values.
                    sVideoView.setTranslationX(0);
                    sVideoView.setTranslationY(0);
                    RelativeLayout.LayoutParams fl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    sVideoView.setLayoutParams(fl);
                    relativeLayout.addView(sVideoView);
                }

                // Sizing from metadata right away gives the layout its shape before the player is
                // prepared; the prepared listener refits with the player's own dimensions.
                int videoWidth  = Integer.parseInt(mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                int videoHeight = Integer.parseInt(mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                FitVideo(videoWidth, videoHeight);

                // If we were told to preload AND BLOCK until loaded, set it up and set the blocking flag.
                if(block)
                {
                    // Besides refitting, this listener drops any last-frame snapshot and lifts the
                    // block added just below.
                    sVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
                    {
                        @Override
                        public void onPrepared(MediaPlayer mp)
                        {
                            if(mImageView != null)
                            {
                                if(mImageView.getParent() != null)
                                {
                                    ((ViewGroup)mImageView.getParent()).removeView(mImageView);
                                }
                            }

                            FitVideo(mp.getVideoWidth(), mp.getVideoHeight());
                            GetAppController().nativeRemoveBlockingId(blockingId, execStateID);
                            mBlockedExecState = null;
                        }
                    });
                    GetAppController().nativeAddBlockingId(blockingId, execStateID);
                    mBlockedExecState = execStateID;
                }

                // Recorded only in the attach branch, so a repeated preload of the same attached
                // file keeps its earlier listeners.
                mCurrentlyLoadedFilename = videoShortPath;
            }
        }
        else
        {
            Log.WTF("VIDEO NOT FOUND: " + videoShortPath);
        }
    }

    /**
     * Turns the block time into a delay in milliseconds from now. Null means the whole duration, a
     * non-negative value is seconds from the start, and a negative value counts back from the end.
     * With a duration of 10000 ms, "-2.5" gives 10000 - 2500 = 7500 and "1.5" gives 1500. Zero
     * lifts the block at once; any other value is lifted later on the worker thread.
     */
    void ScheduleUnblock(String blockUntilString, final String execStateID)
    {
        int durationInMSec = sVideoView.getDuration();
        int blockUntil;
        if(blockUntilString != null)
        {
            // A non-numeric string makes Double.valueOf throw NumberFormatException to the caller.
            Double blockUntilLiteral = Double.valueOf(blockUntilString);
            if(blockUntilLiteral >= 0.0)
            {
                blockUntil = (int)(blockUntilLiteral * 1000.0);
            }
            else
            {
                blockUntil = durationInMSec + (int)(blockUntilLiteral * 1000.0);
            }
        }
        else
        {
            blockUntil = durationInMSec;
        }

        if (blockUntil == 0.0)
        {
            GetAppController().nativeRemoveBlockingId(blockingId, execStateID);
            mBlockedExecState = null;
        }
        else
        {
            // Runs on the worker thread, so the native removal and the field reset happen off the
            // UI thread.
            Runnable unblock = new Runnable() {
                public void run() {
                    GetAppController().nativeRemoveBlockingId(blockingId, execStateID);
                    mBlockedExecState = null;
                }
            };
            worker.schedule(unblock, blockUntil, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * On the fast path the same file is already attached here, so it blocks, starts now and
     * schedules the unblock from this moment. Otherwise it preloads without blocking, blocks, and
     * waits for prepare to schedule the unblock, because only then is the duration known.
     */
    void PlayVideo(final DorbeRiaActivity mainActivity, final String videoShortPath, final String execStateID, final String blockUntilString)
    {
        // If we're already loaded on this video, and the shared view still holds it in our layout,
        // immediately start and set the event to fire when done.
        if(mCurrentlyLoadedFilename != null && mCurrentlyLoadedFilename.equals(videoShortPath) && sVideoView.getParent() == relativeLayout)
        {
            GetAppController().nativeAddBlockingId(blockingId, execStateID);
            mBlockedExecState = execStateID;

            // The end frame is requested in microseconds, so a duration of 8000 ms becomes 8000000
            // µs; the closest frame keeps the final picture on screen once playback stops.
            sVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    if (mRetriever != null)
                    {
                        mBitmap = mRetriever.getFrameAtTime(mp.getDuration() * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
                        if (mBitmap != null)
                        {
                            mImageView = new ImageView(mView.getContext());
                            mImageView.setImageBitmap(mBitmap);

                            // Added at the bitmap's own size; FitImage then resizes it to cover
                            // the window view.
                            relativeLayout.addView(mImageView, new RelativeLayout.LayoutParams(mBitmap.getWidth(), mBitmap.getHeight()));
                            FitImage();
                        }
                    }
                }
            });

            // Remove any snapshot image view we may be covering the video view with.
            if(mImageView != null && mImageView.getParent() != null)
            {
                // Without this the old snapshot would cover the video while it plays.
                relativeLayout.removeView(mImageView);
                mImageView = null;
            }

            // Started before ScheduleUnblock, which reads the duration from the view.
            sVideoView.start();
            ScheduleUnblock(blockUntilString, execStateID);
        }
        else
        {
            // Preloads without blocking because this method adds its own block right after.
            PreloadVideo(mainActivity, videoShortPath, execStateID, false);

            GetAppController().nativeAddBlockingId(blockingId, execStateID);
            mBlockedExecState = execStateID;
            // Replaces the listener installed by PreloadVideo, so the refit is repeated here.
            sVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
                @Override
                public void onPrepared(MediaPlayer mp)
                {
                    // Remove any snapshot image view we may be covering the video view with.
                    if(mImageView != null && mImageView.getParent() != null)
                    {
                        relativeLayout.removeView(mImageView);
                        mImageView = null;
                    }

                    // Set sizes and ready the blocking queue.
                    FitVideo(mp.getVideoWidth(), mp.getVideoHeight());
                    // Scheduling waits for prepare so the duration comes from the prepared player.
                    ScheduleUnblock(blockUntilString, execStateID);
                }
            });

            sVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    if(mRetriever != null)
                    {
                        mBitmap = mRetriever.getFrameAtTime(mp.getDuration() * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
                        if (mBitmap != null)
                        {
                            mImageView = new ImageView(mView.getContext());
                            mImageView.setImageBitmap(mBitmap);

                            relativeLayout.addView(mImageView, new RelativeLayout.LayoutParams(mBitmap.getWidth(), mBitmap.getHeight()));
                            FitImage();
                        }
                    }
                    else
                    {
                        // Only logged; no snapshot is shown in this case.
                        Log.WTF("NO RETRIEVER PRESENT");
                    }
                }
            });
            // Play that funky video music.
            sVideoView.start();
        }
    }

    /**
     * Only "seek_to_end" is acted on, and any other command is ignored.
     */
    void ControlVideo(String command)
    {
        if(command.equals("seek_to_end"))
        {
            SeekToEnd();
        }
    }

    /**
     * Jumps to the end and releases the current block at once instead of waiting for the scheduled
     * task.
     */
    void SeekToEnd()
    {
        if(sVideoView != null)
        {
            sVideoView.seekTo(sVideoView.getDuration());
            if(mBlockedExecState != null)
            {
                GetAppController().nativeRemoveBlockingId(blockingId, mBlockedExecState);
                mBlockedExecState = null;
            }
        }
    }

    /**
     * Scales the video to cover the window view while keeping its aspect ratio, splitting the
     * overflow evenly and shifting it off screen through negative translation. For a 1000x500
     * window (ratio 2) and a 1920x1080 video (ratio 1.777), the height branch runs: 1000 / 1.777 =
     * 562.5, minus 500 and cast gives 62, halved to yMargin 31, so the height becomes 562 and the
     * view shifts up by 31.
     */
    void FitVideo(int width, int height)
    {
        double videoRatio;
        // Zero height falls back to a square ratio so the division cannot fail.
        if(height != 0) {
            videoRatio = (double) width / (double) height;
        }
        else
        {
            videoRatio = 1;
        }

        double viewRatio = (double)Ui.WindowViewWidth(mContext) / (double)Ui.WindowViewHeight(mContext);

        int xMargin = 0;
        int yMargin = 0;
        int videoWidth = Ui.WindowViewWidth(mContext);
        int videoHeight = Ui.WindowViewHeight(mContext);

        // A wider video keeps the window height and overflows left and right; otherwise it keeps
        // the width and overflows top and bottom.
        if(videoRatio > viewRatio)
        {
            xMargin = (int)(((double)Ui.WindowViewHeight(mContext) * videoRatio) - Ui.WindowViewWidth(mContext)) / 2;
            videoWidth = videoWidth + (xMargin * 2);
        }
        else
        {
            yMargin = (int)(((double)Ui.WindowViewWidth(mContext) / videoRatio) - Ui.WindowViewHeight(mContext)) / 2;
            videoHeight = videoHeight + (yMargin * 2);
        }

        sVideoView.setTranslationX(Ui.WindowViewOffsetX(mContext) - xMargin);
        sVideoView.setTranslationY(Ui.WindowViewOffsetY(mContext) - yMargin);
        sVideoView.setLayoutParams(new RelativeLayout.LayoutParams(videoWidth, videoHeight));
    }

    /**
     * Uses the same cover math as FitVideo, but takes the ratio from the image view's current
     * width and height rather than from the frame.
     */
    void FitImage()
    {
        if(mImageView != null)
        {
            double imageRatio = (double) mImageView.getWidth() / (double) mImageView.getHeight();
            double viewRatio = ((double) Ui.WindowViewWidth(mContext) / (double) Ui.WindowViewHeight(mContext));

            int xMargin = 0;
            int yMargin = 0;
            int imageWidth = Ui.WindowViewWidth(mContext);
            int imageHeight = Ui.WindowViewHeight(mContext);

            if (imageRatio > viewRatio)
            {
                xMargin = (int) (((double) Ui.WindowViewHeight(mContext) * imageRatio) - Ui.WindowViewWidth(mContext)) / 2;
                imageWidth = imageWidth + (xMargin * 2);
            } else
            {
                yMargin = (int) (((double) Ui.WindowViewWidth(mContext) / imageRatio) - Ui.WindowViewHeight(mContext)) / 2;
                imageHeight = imageHeight + (yMargin * 2);
            }

            // CENTER_CROP makes the bitmap fill the enlarged bounds without distortion.
            mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mImageView.setTranslationX(Ui.WindowViewOffsetX(mContext) - xMargin);
            mImageView.setTranslationY(Ui.WindowViewOffsetY(mContext) - yMargin);
            mImageView.setLayoutParams(new RelativeLayout.LayoutParams(imageWidth, imageHeight));
        }
    }

    /**
     * Only the snapshot's visibility follows show and hide; the shared video view is left alone.
     */
    @Override
    void DidShow()
    {
        if (mImageView != null)
        {
            mImageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    void DidHide()
    {
        if (mImageView != null)
        {
            mImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Unregisters the shared key when the garbage collector finalizes an instance.
     */
    protected void finalize()
    {
        GetAppController().nativeUnregisterBlockingId(blockingId);
    }
}
