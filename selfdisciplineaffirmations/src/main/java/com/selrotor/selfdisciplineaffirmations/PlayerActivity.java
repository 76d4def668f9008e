/*
 * Plays a random sequence of affirmation clips, with optional background music, and shows each
 * affirmation's text while it plays. onCreate reads the settings from the launching intent, builds
 * playOrder as 1-based indexes into the affirmation list, wires the stop button and calls
 * startPlaying. The loop runs through callbacks: playAffirmation takes the head of playOrder and
 * loads it, onMediaReady waits the delay and calls playAffirmation again, and an empty playOrder
 * leads to playerFinish. A partial wake lock is held from startPlaying until onDestroy.
 */
package com.selrotor.selfdisciplineaffirmations;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import handler.MediaHandler;
import handler.MediaHandlerAudio;
import handler.MediaHandlerInterface;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Random;
import java.util.Set;

import objects.Affirmation;
import objects.User;

public class PlayerActivity extends Activity implements MediaHandlerInterface {

    /**
     * Cleared by the stop button so that a delayed run already posted by onMediaReady does not
     * start another clip.
     */
    private Boolean playing = true;
    int count = 0;
    Random rng = new Random();

    ArrayList<Affirmation> affirmations = new ArrayList<Affirmation>();
    /**
     * Queue of 1-based positions in affirmations, consumed from the front as clips play.
     */
    ArrayList<Integer> playOrder = new ArrayList<Integer>();

    TextView affirmationView;

    private String currentAudioSlug = "";

    private MediaHandler audio = new MediaHandler(this);

    private MediaHandlerAudio backgroundMusic = new MediaHandlerAudio(this);
    private PowerManager.WakeLock wl;
    private double delay;
    int timeRemaining;

    private CountDownTimer cdTimer;
    private ImageButton buttonpause;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen is off, so playback
        // continues.
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_player);

        affirmationView = (TextView) findViewById(R.id.affirmationtext);

        this.affirmations = Affirmation.generateAffirmations(this);

        Intent i = getIntent();
        // When an extra is missing, these defaults match MainActivity's starting values.
        int numberOfAffirmations = i.getIntExtra("numberOfAffirmations", this.affirmations.size());
        Boolean checkboxMusic = i.getBooleanExtra("checkboxMusic", false);
        Boolean checkboxRepeatTwice = i.getBooleanExtra("checkboxRepeatTwice", false);
        this.delay = i.getDoubleExtra("delay", 1);
        this.playOrder = this.generatePlayOrder(numberOfAffirmations, this.playOrder, checkboxRepeatTwice);
        ImageButton b = (ImageButton) findViewById(R.id.buttonstop);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before stopping so any pending delayed run sees it; each stop is wrapped so
                // that a failure there still lets the activity finish.
                playing = false;
                try {
                    audio.stop(10);
                } catch (Exception ex) {
                }

                try {
                    backgroundMusic.stop(15);
                } catch (Exception ex) {
                }

                PlayerActivity.this.finish();
            }
        });

        startPlaying(checkboxMusic);
    }


    public void startPlaying(Boolean checkboxMusic) {
        // Acquired once per start and released in onDestroy.
        wl.acquire();

        if (checkboxMusic)
            backgroundMusic.load(new User().getBackgroundMusicName());
        // A requested count of 0 leaves the order empty, so the player finishes at once.
        if (playOrder.size() > 0)
            playAffirmation();
        else
            playerFinish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Playback has ended, been stopped or been left, so the CPU may sleep again
        wl.release();
    }

    @Override
    public void onMediaReady() {
        // The next clip starts after delay seconds; for example 1.5 gives 1500 ms, and the cast to
        // long drops any fraction of a millisecond.
        if (playOrder.size() > 0) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (playing) {
                        playAffirmation();
                    }
                }
            }, (long)(delay * 1000));
        } else {
            playerFinish();
        }
    }

    public void playAffirmation() {
        count++;
        Log.i("information", "" + count);
        // Removing index 0 consumes the queue front to back; the entries are 1-based, hence the -
        // 1 below.
        int firstNumber = playOrder.get(0);
        playOrder.remove(0);

        Affirmation currentAffirmation = affirmations.get(firstNumber - 1);

        // Passes this activity to the handler; its onMediaReady continues the loop.
        audio.load(currentAffirmation, this);

        affirmationView.setText(currentAffirmation.getAffirmation());


    }

    private void playerFinish() {
        try {
            backgroundMusic.stop(15);
        } catch (Exception e) {
        }

        Intent intent = new Intent(this, FinishedPlayer.class);
        startActivity(intent);
        this.finish();
    }

    /**
     * Appends random rounds of the numbers 1..size until the required length is reached, never
     * placing a number right after the last one added. Example: with size 3, last entry 2 and
     * round [3, 2, 1], 3 is added, 2 stops the round, and the next pass avoids 3. With repeatTwice
     * each accepted number goes in twice, so a required count of 3 ends with 4 entries.
     */
    private ArrayList<Integer> generatePlayOrder(int requiredNumberOfAffirmations, ArrayList<Integer> playOrder, boolean repeatTwice) {
        int numberAffirmations = affirmations.size();
        while (playOrder.size() < requiredNumberOfAffirmations) {
            int noRepeat = 0;

            if (playOrder.size() > 0) {
                noRepeat = playOrder.get(playOrder.size() - 1);
            }

            Set<Integer> generated = generateRandomNumbers(numberAffirmations, noRepeat);

            for (int g : generated) {
                if (g != noRepeat) {
                    if (playOrder.size() < requiredNumberOfAffirmations) {
                        if (repeatTwice) {
                            playOrder.add(g);
                            playOrder.add(g);
                        } else {
                            playOrder.add(g);
                        }
                    } else {
                        return playOrder;
                    }
                } else {
                    // The rest of the round is dropped and the next pass draws a new one.
                    break;
                }
            }

            // Until the size is reached, the next pass appends another round.
        }
        return playOrder;
    }

    /**
     * Draws values in 1..max until each has appeared once; LinkedHashSet keeps first-draw order,
     * so the result is a random permutation of 1..max.
     */
    private Set<Integer> generateRandomNumbers(int max, int noRepeat) {
        Set<Integer> generated = new LinkedHashSet<Integer>();
        while (generated.size() < max) {
            Integer next = rng.nextInt(max) + 1;
            // As we're adding to a set, this will automatically do a containment check
            generated.add(next);
        }
        return generated;
    }
}
