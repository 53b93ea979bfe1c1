package it.fendanex.mycity.view.viewpagers;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

/**
 * Plays a video, looping, on a TextureView. The player opens when the video is set and gets the
 * surface whenever the view has one; playback does not wait for it.
 */
public class TextureVideoView2 extends TextureView implements TextureView.SurfaceTextureListener {

    public enum ScaleType {
        CENTER_CROP
    }

    private MediaPlayer mediaPlayer;
    private Surface surface;
    private ScaleType scaleType;
    private boolean prepared;
    private boolean startRequested;

    public TextureVideoView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setVideoPath(String path) {
        open(null, path);
    }

    public void setVideoURI(Uri uri) {
        open(uri, null);
    }

    private void open(Uri uri, String path) {
        release();
        mediaPlayer = new MediaPlayer();
        try {
            if (uri != null)
                mediaPlayer.setDataSource(getContext(), uri);
            else
                mediaPlayer.setDataSource(path);
        } catch (Exception e) {
            release();
            return;
        }
        mediaPlayer.setLooping(true);
        mediaPlayer.setSurface(surface);
        mediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> applyScale());
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            applyScale();
            if (startRequested)
                mp.start();
        });
        mediaPlayer.prepareAsync();
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        applyScale();
    }

    public void start() {
        startRequested = true;
        if (prepared)
            mediaPlayer.start();
    }

    public void pause() {
        startRequested = false;
        if (prepared)
            mediaPlayer.pause();
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    /**
     * CENTER_CROP: scales the video to fill the view, keeping its proportions, and crops what
     * overflows around the centre.
     */
    private void applyScale() {
        if (!prepared || scaleType != ScaleType.CENTER_CROP)
            return;
        float videoWidth = mediaPlayer.getVideoWidth();
        float videoHeight = mediaPlayer.getVideoHeight();
        if (videoWidth == 0 || videoHeight == 0 || getWidth() == 0 || getHeight() == 0)
            return;
        float scale = Math.max(getWidth() / videoWidth, getHeight() / videoHeight);
        Matrix matrix = new Matrix();
        matrix.setScale(videoWidth * scale / getWidth(), videoHeight * scale / getHeight(), getWidth() / 2f, getHeight() / 2f);
        setTransform(matrix);
    }

    private void release() {
        if (mediaPlayer != null)
            mediaPlayer.release();
        mediaPlayer = null;
        prepared = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        release();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surface = new Surface(surfaceTexture);
        if (mediaPlayer != null)
            mediaPlayer.setSurface(surface);
        applyScale();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        applyScale();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (mediaPlayer != null)
            mediaPlayer.setSurface(null);
        surface.release();
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
