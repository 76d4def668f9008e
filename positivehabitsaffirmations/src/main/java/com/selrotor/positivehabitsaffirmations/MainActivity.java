/*
 * Settings screen for an affirmation session: the user picks how many affirmations to play, the
 * pause after each one, background music and whether each repeats twice. Dialogs and checkbox
 * handlers store these choices in fields, and the start button packs them into Intent extras for
 * PlayerActivity. At creation it also checks the private "PREFERENCE" store for a saved e-mail
 * and, if there is none and developerMode is off, shows a registration dialog that cannot be
 * cancelled. Submitting a valid address posts it through PostEmail and saves it; an invalid one
 * reopens the dialog.
 */
package com.selrotor.positivehabitsaffirmations;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import helpers.PostEmail;

import objects.Affirmation;
import objects.User;

public class MainActivity extends Activity {

	private User user;
	boolean developerMode = false;

	public static final int progress_bar_type = 0;

	private ProgressDialog prgDialog;
	private int timeSelected;
	private Affirmation currentAudio;
	ImageView currentImage;

	private Button delayView;

	private int numberOfAffirmations;
	private String numberOfAffirmationsText;

	private Button numberOfAffirmationsView;

	private Boolean firstTime = false;

	private Boolean checkboxMusic = false;
	
	private double delay = 1.0;

	private Boolean checkboxRepeatTwice = false;

	boolean cancelDownload = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		delayView = (Button) findViewById(R.id.seconddelay);
		numberOfAffirmationsView = (Button) findViewById(R.id.numberaffs);

		ImageButton start = (ImageButton) findViewById(R.id.startAudioButton);

		// The count defaults to the full generated list, so with 12 affirmations the button reads
		// "12 Affirmations" until the user changes it.
		numberOfAffirmations = Affirmation.generateAffirmations(this).size();
		
		// Only counts above 1 get the plural; 1 or 0 shows the singular word.
		numberOfAffirmationsView.setText(numberOfAffirmations +" " + (numberOfAffirmations > 1 ? "Affirmations" : "Affirmation"));
		delayView.setText(delay + " Second Delay");
		
		// Runs after the labels are set, so the registration dialog, if shown, appears over a
		// filled-in screen.
		launchBootstrap();
		
		start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startPlayerActivity();
			} 
		});
	}
	
	/**
	 * Copies the clicked CheckBox's state into the flag, which is read only when
	 * startPlayerActivity builds the bundle.
	 */
	public void checkboxMusicClicked(View view) {
		CheckBox cb = (CheckBox) view;
		if(cb.isChecked()) {
			checkboxMusic = true;
		} else {
			checkboxMusic = false;
		}
	}
	
	public void checkboxRepeatTwiceClicked(View view) {
		CheckBox cb = (CheckBox) view;
		if(cb.isChecked()) {
			checkboxRepeatTwice = true;
		} else {
			checkboxRepeatTwice = false;
		}
	}

	/**
	 * The input is prefilled with the current count, so pressing OK without edits keeps it.
	 */
	public void numberAffs(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Number Of Affirmations");

		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setText(""+numberOfAffirmations);
		
		builder.setView(input);

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					numberOfAffirmations = Integer.parseInt(input.getText().toString());
				} catch (NumberFormatException e) {
					// Keep the previous value when the input is empty or not a number.
				}
				// The label is refreshed even when parsing failed, in which case it shows the
				// previous value again.
				numberOfAffirmationsView.setText(numberOfAffirmations +" " + (numberOfAffirmations > 1 ? "Affirmations" : "Affirmation"));
			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		builder.show();
	}

	public void secondDelay(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Affirmation Delay");

		builder.setMessage("Time Delay After Each Affirmation in Seconds. Hint: Can be a decimal number.");

		final EditText input = new EditText(this);
		// No sign but a decimal point, so "2.5" can be typed; PlayerActivity multiplies it by 1000
		// and waits 2500 ms between clips.
		input.setKeyListener(DigitsKeyListener.getInstance(false, true));
		input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		// With the default, the field shows "1.0".
		input.setText(""+delay);
		builder.setView(input);

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					delay = Double.parseDouble(input.getText().toString());
				} catch (NumberFormatException e) {
					// Keep the previous value when the input is empty or not a number.
				}
				delayView.setText(delay + " Second Delay");
			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		builder.show();
	}

	/**
	 * These key names must match the ones PlayerActivity reads with getIntExtra, getBooleanExtra
	 * and getDoubleExtra, or it falls back to its defaults.
	 */
	private void startPlayerActivity() {
		Bundle dataBundle = new Bundle();
		dataBundle.putInt("numberOfAffirmations", numberOfAffirmations);
		dataBundle.putBoolean("checkboxMusic", checkboxMusic);
		dataBundle.putBoolean("checkboxRepeatTwice", checkboxRepeatTwice);
		dataBundle.putDouble("delay", delay);
		
		Intent myIntent = new Intent(this, PlayerActivity.class);
		myIntent.putExtras(dataBundle);
		startActivity(myIntent);
	}
	
	/**
	 * Returns true whenever an active network is reported, without checking whether it is actually
	 * connected.
	 */
	public boolean isInternetAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null) {
			return false;
		} else {
			return true;
		}
	}

	public void firstLaunchModal(String message) {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText nameInput = new EditText(this);
		final EditText emailInput = new EditText(this);
		nameInput.setHint("Enter your first name.");
		emailInput.setHint("Enter your e-mail address here.");
		// Only the e-mail field goes into the layout, and the name submitted below is always an
		// empty string.
		layout.addView(emailInput);

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Quick Registration");

		alert.setView(layout);
		alert.setMessage(message);
		// With no cancel and only a Submit button, the dialog closes only through Submit.
		alert.setCancelable(false); //cant cancel without submitting info

		alert.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) 
			{  
				String name = "";
				String email = emailInput.getText().toString().trim();
				User u = new User(name, email);
				PostEmail postIt = new PostEmail(u);
				// An invalid address opens a fresh dialog with a new message, so the user keeps
				// getting asked until a valid one is given.
				if(postIt.isValidEmail(email)) {
					postIt.post();
					SharedPreferences prefs = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
					// Once a non-empty e-mail is stored, launchBootstrap skips this dialog on
					// later launches; commit writes it synchronously.
					prefs.edit().putString("name", name).putString("email", email).commit(); //Saved so this alert box is not shown again.
				} else {
					firstLaunchModal("Please Enter a Valid E-mail Address to Continue.");
				}
			}
		});

		AlertDialog alertDialog = alert.create();
		alertDialog.show();
		
		// Forces the soft keyboard open so the user can type the address straight away.
		alertDialog.getWindow().setSoftInputMode(
			      WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	public void launchBootstrap() { //Default action at launch of application.
		
		// Get saved state and put up modal if first time.
		if((getSharedPreferences("PREFERENCE", MODE_PRIVATE)).getString("email", "").equals("") && !developerMode) {
			firstLaunchModal("Quick registration. Enter your e-mail address below to save your settings and receive updates.");
		} else {
			user = new User(getSharedPreferences("PREFERENCE", MODE_PRIVATE).getString("name", ""), getSharedPreferences("PREFERENCE", MODE_PRIVATE).getString("email", ""));
		}
	}
}
