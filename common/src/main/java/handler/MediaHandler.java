/*
 * Plays one affirmation clip from the app's assets and fades its volume in or out on a timer.
 * load() must come first: it creates a new player, sets it to the asset named after the
 * affirmation's id, starts playback, and arranges for the player to be released and the callback
 * run when the clip ends. play() and stop() then set the volume, or change it one step per tick on
 * a background daemon timer, through updateVolume(). The iVolume field is shared, so a fade in and
 * a fade out running together move the same level.
 */
package handler;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import objects.Affirmation;

public class MediaHandler {
    // Declare Variables
    private MediaPlayer mediaPlayer;
    private Context context;
    private int position = 0;
    private boolean internal = false;

    // When there is no more music to play
    private OnStopTrackEventListener mOnStopTrackEventListener;

    /**
     * Fade level on a 0 to 100 integer scale, which updateVolume() keeps in range and turns into
     * the player's float gain.
     */
    private int iVolume;
    private static final int INT_VOLUME_MAX = 100;
    private static final int INT_VOLUME_MIN = 0;
    private static final float FLOAT_VOLUME_MAX = 1;
    private static final float FLOAT_VOLUME_MIN = 0;

    boolean loaded = false;

    public MediaHandler(Context context) {
        this.context = context;
    }

    // Event that triggers when there is the end of playlist is reached
    public interface OnStopTrackEventListener { void onStopTrack(); }
    public void setOnStopTrackEventListener(OnStopTrackEventListener eventListener) {
        mOnStopTrackEventListener = eventListener;
    }

    // Loads the mediaplayer with file
    public void load(Affirmation affirmation, final MediaHandlerInterface callback) {
        mediaPlayer = new MediaPlayer();

        AssetManager am = context.getResources().getAssets();
        try {
            // Opening and closing the stream checks that the asset exists before a file descriptor
            // is taken; for an id of 7 the asset name is "7.mp3".
            am.open(affirmation.getId() + ".mp3").close();
            AssetFileDescriptor descriptor = context.getAssets().openFd(affirmation.getId() + ".mp3");
            mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
        } catch (IOException e) {
            // If the asset is missing, the error is only printed and the player has no data
            // source, so the prepare below fails and that failure is only logged.
            e.printStackTrace();
        }

        try {
            // Playback begins here, before play() sets any level or starts a fade in.
            mediaPlayer.prepare();
            mediaPlayer.start();
            mediaPlayer.setLooping(false);
        }
        catch(Exception e) {
            Log.i("info", e.toString());
        }

      // Set actions after loading the song
        afterLoad(callback);
    }

    // Is playing
    public boolean isplaying() {
        try{
            return mediaPlayer.isPlaying();
        }catch (IllegalStateException e){
            // Released when its clip completed
            return false;
        }
    }

    /**
     * The player is released before the callback runs. After that, until the next load(),
     * isplaying() reports false and the other calls act on a released player.
     */
    private void afterLoad(final MediaHandlerInterface callback) {
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
                callback.onMediaReady();
            }
        });
    }

     //Play music file
    public void play(int duration) {
        // A positive duration starts from silence and fades in; zero or a negative duration gives
        // full volume at once.
        if(duration > 0) {
            iVolume = INT_VOLUME_MIN;
        }
        else {
            iVolume = INT_VOLUME_MAX;
        }
        updateVolume(mediaPlayer, 0);
        if(duration > 0) {
            // Each tick reads the mediaPlayer field, so a load() during the fade carries the rest
            // of it onto the new player.
            final Timer timer = new Timer(true);
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    updateVolume(mediaPlayer, 1);
                    if(iVolume == INT_VOLUME_MAX) {
                        timer.cancel();
                        timer.purge();
                    }
                }
            };
            // calculate delay, cannot be zero, set to 1 if zero
            int delay = duration/INT_VOLUME_MAX;
            // Spreads the 100 steps over the duration: 3000 ms gives a 30 ms period. Below 100 ms
            // the integer division gives 0, which schedule() rejects as a period, so 1 ms is used.
            if(delay == 0) {
                delay = 1;
            }

            timer.schedule(timerTask, delay, delay);
        }
   }

    public void resume() {
        try{
            // Seeks back to the position saved by pause(); if seekTo() is refused in the player's
            // current state, start() is called without seeking.
            mediaPlayer.seekTo(position);
            mediaPlayer.start();
        }catch (IllegalStateException e){
            mediaPlayer.start();
        }
    }

    // Pause audio
    public void pause() {
        try{
            mediaPlayer.pause();
            // The position is saved only after the pause succeeds, so resume() can seek back to
            // it.
            position = mediaPlayer.getCurrentPosition();
        }catch (IllegalStateException ex){
            ex.printStackTrace();
        }
    }

    // Stop audio with fade
    public void stop(int duration) {
        // Zero stops and releases the player at once; a negative duration only sets silence and
        // leaves the player unreleased.
        if(duration == 0){
            if(isplaying()) {
                mediaPlayer.pause();
            }
            mediaPlayer.release();
        } else {
            // The fade keeps its own reference, so it ends on, and releases, the player that was
            // current at this call even if load() replaces the field.
            final MediaPlayer player = mediaPlayer;
            if (duration > 0) {
                iVolume = INT_VOLUME_MAX;
            } else {
                iVolume = INT_VOLUME_MIN;
            }
            updateVolume(mediaPlayer, 0);
            if (duration > 0) {
                final Timer timer = new Timer(true);
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        try{
                            updateVolume(player, -1);
                            if (iVolume == INT_VOLUME_MIN) {
                                if(player.isPlaying()) {
                                    player.pause();
                                }
                                player.release();
                                timer.cancel();
                                timer.purge();
                            }
                        }catch (IllegalStateException e){
                            // Its clip completed during the fade and released it
                            timer.cancel();
                        }
                    }
                };
                // calculate delay, cannot be zero, set to 1 if zero
                int delay = duration / INT_VOLUME_MAX;
                if (delay == 0) {
                    delay = 1;
                }
                timer.schedule(timerTask, delay, delay);
            }


        }
    }

    /**
     * Moves the level by change (+1 fade in, -1 fade out, 0 to just apply it), then sets both
     * channels to 1 - ln(100 - level)/ln(100): level 0 gives 0, 50 about 0.15, 90 gives 0.5.
     */
    private void updateVolume(MediaPlayer player, int change) {
        // increment or decrement depending on type of fade
        iVolume = iVolume + change;

        // ensure iVolume within boundaries
        if(iVolume < INT_VOLUME_MIN) {
            iVolume = INT_VOLUME_MIN;
        }
        else if(iVolume > INT_VOLUME_MAX) {
            iVolume = INT_VOLUME_MAX;
        }

        // convert to float value
        float fVolume = 1 - ((float)Math.log(INT_VOLUME_MAX-iVolume)/(float)Math.log(INT_VOLUME_MAX));

        // ensure fVolume within boundaries
        if(fVolume < FLOAT_VOLUME_MIN) {
            fVolume = FLOAT_VOLUME_MIN;
        }
        else if(fVolume > FLOAT_VOLUME_MAX) {
            // Reached at level 100, where the log of zero is negative infinity and the gain comes
            // out infinite.
            fVolume = FLOAT_VOLUME_MAX;
        }

        player.setVolume(fVolume, fVolume);
    }
}
