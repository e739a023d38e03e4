/*
 * setVideoPath and reattachment both go through openVideo, which discards any existing player,
 * builds a new MediaPlayer with wrapped listeners and prepares it asynchronously. The prepared
 * callback starts playback and then notifies the client. The surface callbacks attach or detach
 * the display on their own, so the stream may be prepared before or after the surface exists. mUri
 * outlives the player, which lets a detached and reattached view reopen the same stream.
 */
package vallatra.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import timber.log.Timber;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Plays one video stream (rtsp/http/hls URL) on a surface through Android's MediaPlayer. The
 * listeners use the ijkplayer callback interfaces and get an IMediaPlayer view of the player.
 * Playback starts as soon as the stream is prepared and stops when the view leaves the window.
 */
public class IjkVideoView extends SurfaceView implements SurfaceHolder.Callback {

    private Uri mUri;
    private MediaPlayer mMediaPlayer;
    /**
     * Non-null only between surfaceCreated and surfaceDestroyed; openVideo uses it if the surface
     * already exists.
     */
    private SurfaceHolder mSurfaceHolder;
    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnInfoListener mOnInfoListener;
    /**
     * One wrapper passed to both client listeners in place of the framework player.
     */
    private final IMediaPlayer mPlayer = new AndroidMediaPlayer();

    public IjkVideoView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public IjkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        getHolder().addCallback(this);
    }

    /** Opens the stream at this path, replacing the one playing. */
    public void setVideoPath(String path) {
        mUri = Uri.parse(path);
        openVideo();
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    private void openVideo() {
        // Releasing first keeps at most one player alive per view; a null URI leaves the view with
        // none.
        release();
        if (mUri == null) {
            return;
        }
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Playback starts before the client listener runs, so the listener sees a playing
                // stream.
                mp.start();
                if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared(mPlayer);
                }
            }
        });
        mMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // Returns false when no client listener is set, leaving the info unhandled.
                return mOnInfoListener != null && mOnInfoListener.onInfo(mPlayer, what, extra);
            }
        });
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Timber.d("video error:" + what + " extra:" + extra + " uri:" + mUri);
                // Returning true marks the error handled, so MediaPlayer does not go on to its
                // completion callback.
                return true;
            }
        });
        try {
            mMediaPlayer.setDataSource(getContext(), mUri);
            if (mSurfaceHolder != null) {
                mMediaPlayer.setDisplay(mSurfaceHolder);
            }
            mMediaPlayer.setScreenOnWhilePlaying(true);
            // prepareAsync returns at once; onPrepared above fires later if preparation succeeds.
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            // An unreadable stream leaves the view blank.
            Timber.d("unable to open video " + mUri + ": " + e);
            release();
        }
    }

    private void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            // Nulling the field is what tells onAttachedToWindow to reopen the stream.
            mMediaPlayer = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reopens only when a detach released the player and a path was set earlier.
        if (mMediaPlayer == null && mUri != null) {
            openVideo();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        release();
        super.onDetachedFromWindow();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        if (mMediaPlayer != null) {
            // A player created before the surface existed gets its display here.
            mMediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceHolder = null;
        if (mMediaPlayer != null) {
            // The player keeps its state without a display until a new surface arrives.
            mMediaPlayer.setDisplay(null);
        }
    }

    /** The IMediaPlayer handed to the listeners: this view's MediaPlayer. */
    private class AndroidMediaPlayer implements IMediaPlayer {
    }
}
