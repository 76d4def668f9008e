package com.selrotor.positivehabitsaffirmations;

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
	TextView affirmationView;
	private CountDownTimer cdTimer;
	private ImageButton buttonpause;
	private Boolean playing = true;
	int timeRemaining;
	int count = 0;
	Random rng = new Random();
	ArrayList<Affirmation> affirmations = new ArrayList<Affirmation>();
	ArrayList<Integer> playOrder = new ArrayList<Integer>();
	private String currentAudioSlug = "";
	private MediaHandler audio = new MediaHandler(this);
	private MediaHandlerAudio backgroundMusic = new MediaHandlerAudio(this);
	private double delay;

	private PowerManager.WakeLock wl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK , "MyWakeLock");
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_player);

		affirmationView = (TextView) findViewById(R.id.affirmationtext);
		// generate all of the affirmations
		// playOrder holds 1-based positions into this list, so the list must be loaded before the
		// play order is generated.
		affirmations = Affirmation.generateAffirmations(this);
		
		Intent intent = getIntent();

		// Without the extra, one full round of all affirmations is played.
		int numberOfAffirmations = intent.getIntExtra("numberOfAffirmations", affirmations.size());
		Boolean checkboxMusic = intent.getBooleanExtra("checkboxMusic", false);
		Boolean checkboxRepeatTwice = intent.getBooleanExtra("checkboxRepeatTwice", false);
		// Seconds between affirmations. The default is 1 second.
		delay = intent.getDoubleExtra("delay", 1);
		
		// Must run before startPlaying, because playAffirmation takes entries from the front of
		// this list.
		playOrder = generatePlayOrder(numberOfAffirmations, playOrder, checkboxRepeatTwice);

		ImageButton b = (ImageButton) findViewById(R.id.buttonstop);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playing = false;
				try {
					// The stop calls are wrapped so a failing handler cannot prevent finish().
					audio.stop(10);
				} catch (Exception e) {}
				try {	
					backgroundMusic.stop(15);
				} catch (Exception e) {}
				//Stops this activity and sends the user back to the "main activity"
				finish(); 
			}
		});

		startPlaying(checkboxMusic);
	}

	public void startPlaying(Boolean checkboxMusic) {
		// A partial wake lock keeps the CPU running so playback continues with the screen off.
		wl.acquire();
		if(checkboxMusic) {
			backgroundMusic.load(new User().getBackgroundMusicName()); //setup music.
		}
		if(playOrder.size() > 0) {
			playAffirmation(); //Load and play an audio.
		} else {
			playerFinish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Playback has ended, been stopped or been left, so the CPU may sleep again
		wl.release();
	}

	@Override
	public void onMediaReady() { //Called when the clip has played to its end.
		//This is the time delay between Affirmations (currently sentences)
		if(playOrder.size() > 0){
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Cleared by the stop button, so a callback still pending after stop does not
					// load more audio.
					if(playing) {
						playAffirmation();
					}
				}
			}, (long) (delay * 1000d));
		} else {
			playerFinish();
		}
	}

	public void playAffirmation() { 
		count++;
		Log.i("information", count + "");
		int firstNumber = playOrder.get(0);
		playOrder.remove(0);
		//Setup affirmation that is to be played.
		Affirmation currentAffirmation = affirmations.get(firstNumber - 1);
		audio.load(currentAffirmation, this);
		//Show the affirmation text.
		affirmationView.setText(currentAffirmation.getAffirmation());
	}

	private void playerFinish(){
		//Time is up, finish the activity
		try {
			backgroundMusic.stop(15);
		} catch (Exception e) {}
		Intent intent = new Intent(this, FinishedPlayer.class);
		startActivity(intent);
		finish();
	}

	  /**
	   * Generates a random list of affirmation numbers to play sentences in random order.
	   * 
	   * @param requiredNumberOfAffirmations the number of random numbers to generate
	   * @param playOrder List the order of random numbers 
	   * @param twiceRepeat if each sentence is to be added twice in a row
	   * @return List the order of random numbers
	   */
	private ArrayList<Integer> generatePlayOrder(int requiredNumberOfAffirmations, ArrayList<Integer> playOrder, boolean twiceRepeat){

		//Store the number of affirmations
		int numberAffirmations = affirmations.size();

		while (playOrder.size() < requiredNumberOfAffirmations) {
			//Used to remember last item that was viewed to make sure that an affirmation if not double looped
			int noRepeat = 0;

			//If the list already has entries, remember the last one
			if(playOrder.size() > 0){
				// Values are never 0, so noRepeat 0 means nothing has been queued yet.
				noRepeat = playOrder.get(playOrder.size()-1);
			}

			//Adds a shuffled round of numbers; if a round would start with the last played one, a new round is generated instead
			Set<Integer> generated = generateRandomNumbers(numberAffirmations, noRepeat);
			for (int g : generated) {
				if(g != noRepeat){

					if (playOrder.size() < requiredNumberOfAffirmations){
						if(twiceRepeat){
							playOrder.add(g);
							playOrder.add(g);
						} else {
							playOrder.add(g);
						}
					} else {
						return playOrder;
					}

				} else {
					break;
				}
			}

			// Each pass adds at most one round, so it goes on until the required size is reached
		}
		return playOrder;

	}

	  /**
	   * Generates a Set of numbers that are random and unique
	   * 
	   * @param number the number of random numbers to generate, each between 1 and number
	   * @param noRepeat not used
	   * @return Set the numbers in random order
	   */
	private Set<Integer> generateRandomNumbers(int number, int noRepeat){
		Set<Integer> generated = new LinkedHashSet<Integer>();
		// Draws until every value from 1 to number is present, so each round is a permutation. A
		// number of 0 gives an empty set.
		while (generated.size() < number) 
		{
			Integer next = rng.nextInt(number) + 1;
			generated.add(next);
		}

		return generated;
	}

}
