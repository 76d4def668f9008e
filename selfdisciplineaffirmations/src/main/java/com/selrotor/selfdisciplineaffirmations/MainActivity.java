/*
 * Runs the settings screen. It collects the affirmation count and the delay from dialogs, and the
 * two options from checkboxes, keeps them in fields, and passes them to PlayerActivity as intent
 * extras when start is pressed. On creation it counts the available affirmations to seed the
 * default count. It then checks stored preferences and, if no e-mail is saved and developer mode
 * is off, shows a registration dialog that cannot be cancelled. The count and delay dialogs parse
 * their input on OK and then rewrite the matching button label from the field.
 */
package com.selrotor.selfdisciplineaffirmations;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
    private ProgressDialog prgDialog;

    // Progress Dialog type
    public static final int progress_bar_type = 0;
    /**
     * When true, launchBootstrap skips the registration dialog even if no e-mail has been stored.
     */
    boolean developerMode = false;
    private Boolean firstTime = false;

    private Button delayView;
    /**
     * When true, PlayerActivity loads background music before the first affirmation.
     */
    private Boolean checkboxMusic = false;
    /**
     * Pause in seconds after each affirmation, 1 by default; PlayerActivity multiplies it by 1000,
     * so 1.5 waits 1500 ms.
     */
    private double delay = 1;
    private Button numberOfAffirmationsView;
    /**
     * When true, PlayerActivity adds each drawn affirmation twice in a row to its play order.
     */
    private Boolean checkboxRepeatTwice = false;
    private int timeSelected;
    private String numberOfAffirmationsText;
    /**
     * How many affirmations to play; seeded in onCreate with the size of the generated list, then
     * replaced by whatever number the user types, with no upper bound checked.
     */
    private int numberOfAffirmations;
    private Affirmation currentAudio;
    ImageView currentImage;
    boolean cancelDownload = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);


        //assets initialization

        delayView = (Button) findViewById(R.id.seconddelay);
        numberOfAffirmationsView = (Button) findViewById(R.id.numberaffs);

        ImageButton start = (ImageButton) findViewById(R.id.startAudioButton);

        // The list is generated here only to be counted; the label uses the singular for any count
        // not above 1, so 0 shows "0 Affirmation".
        numberOfAffirmations = Affirmation.generateAffirmations(this).size();
        numberOfAffirmationsView.setText(numberOfAffirmations + " " + (numberOfAffirmations > 1 ? "Affirmations" : "Affirmation"));
        delayView.setText(delay + " Second Delay");

        // Runs after the views are bound and labelled; either it shows the registration dialog or
        // it builds the user from stored preferences.
        launchBootstrap();

        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPlayerActivity();
            }
        });
    }

    /**
     * Copies the checkbox state into checkboxMusic on each click; the cast assumes the clicked
     * view is a CheckBox, and the value is only sent when start is pressed.
     */
    public void checkboxMusicClicked(View view) {

        // Is the view now checked?
        CheckBox cb = (CheckBox) view;
        if (cb.isChecked()) {
            this.checkboxMusic = true;
        } else {
            this.checkboxMusic = false;
        }
    }

    /**
     * Same pattern as checkboxMusicClicked, for the repeat-twice option.
     */
    public void checkboxRepeatTwiceClicked(View view) {

        // Is the view now checked?
        CheckBox cb = (CheckBox) view;
        if (cb.isChecked()) {
            this.checkboxRepeatTwice = true;
        } else {
            this.checkboxRepeatTwice = false;
        }
    }

    /**
     * Shows a dialog prefilled with the current count; OK parses and relabels, and Cancel leaves
     * both the field and the label unchanged.
     */
    public void numberAffs(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Number Of Affirmations");
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText(numberOfAffirmations + "");
        builder.setView(input);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Text beyond int range, such as 99999999999, also throws here, so the old
                    // count stays; the label below is rewritten in every case.
                    numberOfAffirmations = Integer.parseInt(input.getText().toString());
                } catch (NumberFormatException e) {
                    // keep the previous value on empty or invalid input
                }
                numberOfAffirmationsView.setText(numberOfAffirmations + " " + (numberOfAffirmations > 1 ? "Affirmations" : "Affirmation"));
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
     * Shows a dialog prefilled with the current delay, for example "1.0", and on OK stores the
     * parsed value and relabels the button.
     */
    public void secondDelay(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Affirmation Delay");
        builder.setMessage("Time Delay After Each Affirmation in Seconds. Hint: Can be a decimal number.");
        final EditText input = new EditText(this);
        // The key listener is built without a sign and with the decimal point allowed.
        input.setKeyListener(DigitsKeyListener.getInstance(false, true));
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setText(delay + "");

        builder.setView(input);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Input "2.5" sets delay to 2.5 and the label to "2.5 Second Delay"; a lone
                    // "." fails to parse and the previous delay stays.
                    delay = Double.parseDouble(input.getText().toString());
                } catch (NumberFormatException e) {
                    // keep the previous value on empty or invalid input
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
     * Packs the four settings under keys that PlayerActivity reads back by the same names; a key
     * renamed on one side only would make PlayerActivity use its defaults of the full list, no
     * music, no repeat and 1 second.
     */
    private void startPlayerActivity() {

        Bundle dataBundle = new Bundle();

        dataBundle.putInt("numberOfAffirmations", this.numberOfAffirmations);
        dataBundle.putBoolean("checkboxMusic", this.checkboxMusic);
        dataBundle.putBoolean("checkboxRepeatTwice", this.checkboxRepeatTwice);
        dataBundle.putDouble("delay", this.delay);

        Intent myIntent = new Intent(this, PlayerActivity.class);
        myIntent.putExtras(dataBundle);
        startActivity(myIntent);
    }

    /**
     * Returns true whenever the system reports an active default network; getActiveNetworkInfo
     * gives null when there is none, and the state of a non-null result is not checked.
     */
    public boolean isInternetAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null;
    }


    /**
     * Builds the registration dialog with the message passed in, so the same method serves both
     * the first prompt and the retry prompt.
     */
    public void firstLaunchModal(String message) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText nameInput = new EditText(this);
        final EditText emailInput = new EditText(this);
        nameInput.setHint("Enter your first name.");
        emailInput.setHint("Enter your e-mail address here.");
        // Only the e-mail field is placed in the layout.
        layout.addView(emailInput);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Quick Registration");
        alert.setView(layout);
        alert.setMessage(message);
        alert.setCancelable(false);
        alert.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The name is always the empty string here, so that is what gets stored under
                // "name".
                String name = "";
                String email = emailInput.getText().toString().trim();

                User u = new User(name, email);
                PostEmail postIt = new PostEmail(u);

                // A valid address is posted and then saved with commit, which writes
                // synchronously; once an e-mail is stored, launchBootstrap skips this dialog on
                // later launches.
                if (postIt.isValidEmail(email)) {
                    postIt.post();
                    getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit()
                            .putString("name", name)
                            .putString("email", email)
                            .commit();
                } else {
                    // An invalid address opens a new dialog with the retry message; clicking the
                    // button closes the current one, so the loop repeats until a valid address is
                    // given.
                    firstLaunchModal("Please Enter a Valid E-mail Address to Continue.");
                }

            }
        });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
        // The dialog's window is only used after show, and the soft keyboard is set to stay
        // visible for typing.
        alertDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }


    /**
     * Chooses between registration and loading the stored user: a missing e-mail reads as the ""
     * default, which triggers the dialog unless developerMode is set.
     */
    public void launchBootstrap(){
        if ( getSharedPreferences("PREFERENCE", MODE_PRIVATE).getString("email", "").equals("") && developerMode == false ) {
            firstLaunchModal("Quick registration. Enter your e-mail address below to save your settings and receive updates.");
        } else {
            // The user field is assigned only on this branch, from the stored name and e-mail.
            user = new User(getSharedPreferences("PREFERENCE", MODE_PRIVATE).getString("name", ""),getSharedPreferences("PREFERENCE", MODE_PRIVATE).getString("email", ""));
        }

    }



}
