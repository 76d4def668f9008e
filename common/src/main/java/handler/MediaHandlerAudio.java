/*
 * Loops a named audio track at a lowered volume and fades it in or out on a timer. load() must run
 * first: it looks for the track in the app's assets, falls back to a file in the app's external
 * files directory, then prepares and starts it. play() and stop() move the shared 0 to 100 iVolume
 * level one step per timer tick, and updateVolume() turns that level into a logarithmic gain.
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

public class MediaHandlerAudio {
    // Declare Variables
    private MediaPlayer mediaPlayer;
    private Context context;
    private int position = 0;
    private boolean internal = false;

    // When there is no more music to play
    private OnStopTrackEventListener mOnStopTrackEventListener;

    /**
     * Fade level from 0 to 100, shared by every running fade, from which updateVolume() derives
     * the gain.
     */
    private int iVolume;
    private static final int INT_VOLUME_MAX = 100;
    private static final int INT_VOLUME_MIN = 0;
    private static final float FLOAT_VOLUME_MAX = 1;
    private static final float FLOAT_VOLUME_MIN = 0;

    boolean loaded = false;

    public MediaHandlerAudio(Context context) {
        this.context = context;
    }

    // Event that triggers when there is the end of playlist is reached
    public interface OnStopTrackEventListener { void onStopTrack(); }
    public void setOnStopTrackEventListener(OnStopTrackEventListener eventListener) {
        mOnStopTrackEventListener = eventListener;
    }

    // Loads the mediaplayer with file
    public void load(String currentAudio) {
        mediaPlayer = new MediaPlayer();
        // Built before the asset lookup so the fallback can use it; for "rain" it is the external
        // files directory path followed by "/rain.mp3".
        String dataSource = context.getExternalFilesDir(null) + "/" + currentAudio + ".mp3";

        AssetManager am = context.getResources().getAssets();
        try {
            // Opening and closing the stream tests for the asset; if it is absent, the IOException
            // sends control to the external file instead.
            am.open(currentAudio + ".mp3").close();
            Log.i("info", "File Found");
            AssetFileDescriptor descriptor = context.getAssets().openFd(currentAudio + ".mp3");
            mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
            Log.i("info", "Setting Data Source");
        } catch (IOException e) {
            // Not in the assets, fall back to the external files directory
            try {
                mediaPlayer.setDataSource(dataSource);
            } catch (IOException e1) {
                // If the external file can't be set either, the error is printed, and the prepare
                // below then fails and is only logged.
                e1.printStackTrace();
            }
        }

        try {
            mediaPlayer.prepare();
            // Playback starts at 0.3 gain and repeats; a later play() or stop() replaces this with
            // a level from the fade scale.
            mediaPlayer.setVolume(.3f,.3f);
            mediaPlayer.start();
            mediaPlayer.setLooping(true);
        }
        catch(Exception e) {
            Log.i("info", e.toString());
        }

      // Set actions after loading the song
        afterLoad();
    }

    // Is playing
    public boolean isplaying() {
        return mediaPlayer.isPlaying();
    }

    private void afterLoad() {
        // The listener is empty, so nothing is released or reported when playback completes.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
            }
        });
    }

     //Play music file
    public void play(int duration) {
        // A positive duration fades in from silence; otherwise full volume replaces the 0.3 set by
        // load() at once.
        if(duration > 0) {
            iVolume = INT_VOLUME_MIN;
        }
        else {
            iVolume = INT_VOLUME_MAX;
        }
        updateVolume(mediaPlayer, 0);
        if(duration > 0) {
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
            // Spreads 100 steps over the duration: 2000 ms gives a 20 ms period. Under 100 ms the
            // quotient is 0, which schedule() rejects as a period, so 1 ms is used.
            if(delay == 0) {
                delay = 1;
            }

            timer.schedule(timerTask, delay, delay);
        }
   }

    public void resume() {
        try{
            // Returns to the position pause() saved; if seekTo() is refused in the player's
            // current state, only start() is called.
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
            position = mediaPlayer.getCurrentPosition();
        }catch (IllegalStateException ex){
            ex.printStackTrace();
        }
    }

    // Stop audio with fade
    public void stop(int duration) {
        // Zero releases at once; a positive duration fades from full volume to silence, then
        // pauses and releases; a negative one only mutes.
        if(duration == 0){
            if(mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            mediaPlayer.release();
        } else {
            // Captured so the fade finishes on, and releases, the player current at this call,
            // even if load() replaces the field.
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
                        updateVolume(player, -1);
                        if (iVolume == INT_VOLUME_MIN) {
                            if(player.isPlaying()) {
                                player.pause();
                            }
                            player.release();
                            timer.cancel();
                            timer.purge();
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
     * Moves the level by change and clamps it. The gain is 1 - ln(100 - level)/ln(100), so level 0
     * gives 0, 10 about 0.02 and 90 gives 0.5; at 100 the log of zero makes the gain infinite, and
     * it is clamped to 1.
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
            fVolume = FLOAT_VOLUME_MAX;
        }

        player.setVolume(fVolume, fVolume);
    }
}
