/*
 * TextureView that plays a looping video through its own MediaPlayer. Three events may arrive in
 * any order: async preparation finishing, the surface texture becoming available, and start or
 * pause requests. Two flags record preparation and the latest request, so each event applies what
 * the others left pending. setScaleType is reapplied whenever the view or video size may have just
 * become known.
 */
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
 * Plays a video, looping; playback does not wait for the surface.
 */
public class TextureVideoView2 extends TextureView implements TextureView.SurfaceTextureListener {

    public enum ScaleType {
        CENTER_CROP
    }

    private MediaPlayer mediaPlayer;
    private ScaleType scaleType;
    /**
     * Set only by the prepared listener and cleared on each open, so player calls are skipped
     * until then.
     */
    private boolean prepared;
    /**
     * Remembers the latest start or pause so it takes effect once preparation finishes.
     */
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
        // The previous player is released before another replaces it.
        if (mediaPlayer != null)
            mediaPlayer.release();
        prepared = false;
        mediaPlayer = new MediaPlayer();
        try {
            if (uri != null)
                mediaPlayer.setDataSource(getContext(), uri);
            else
                mediaPlayer.setDataSource(path);
        } catch (Exception e) {
            // On a bad source, the new unprepared player is kept, so start, pause and isPlaying do
            // nothing with it.
            return;
        }
        mediaPlayer.setLooping(true);
        // If the surface already exists it is attached now; otherwise onSurfaceTextureAvailable
        // attaches it.
        if (isAvailable())
            mediaPlayer.setSurface(new Surface(getSurfaceTexture()));
        mediaPlayer.setOnPreparedListener(player -> {
            prepared = true;
            // The video size is known only after preparation, so the crop is first computed here.
            setScaleType(scaleType);
            if (startRequested)
                player.start();
        });
        mediaPlayer.prepareAsync();
    }

    // CENTER_CROP fills the view, keeping the video's proportions.
    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        float width = getWidth(), height = getHeight();
        // Skipped until the player is prepared, the view is laid out and the video has a size. A
        // null scale type also returns.
        if (!prepared || scaleType != ScaleType.CENTER_CROP || width == 0 || mediaPlayer.getVideoWidth() == 0)
            return;
        // Example: a 1080x1920 view and a 1920x1080 video give scale = max(0.5625, 1.778) = 1.778.
        float scale = Math.max(width / mediaPlayer.getVideoWidth(), height / mediaPlayer.getVideoHeight());
        Matrix matrix = new Matrix();
        // The TextureView stretches video to the view by default. So x is rescaled by
        // 1920*1.778/1080 = 3.16 and y by 1.0, yielding 3413x1920 that fills the height and crops
        // the sides equally about the centre pivot.
        matrix.setScale(mediaPlayer.getVideoWidth() * scale / width, mediaPlayer.getVideoHeight() * scale / height, width / 2, height / 2);
        setTransform(matrix);
    }

    public void start() {
        startRequested = true;
        // Before preparation this only records the request.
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

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        if (mediaPlayer != null)
            mediaPlayer.setSurface(new Surface(surfaceTexture));
        // The view now has a size, so a crop requested earlier can be applied.
        setScaleType(scaleType);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Detaches the player so it stops rendering into the destroyed surface.
        if (mediaPlayer != null)
            mediaPlayer.setSurface(null);
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
