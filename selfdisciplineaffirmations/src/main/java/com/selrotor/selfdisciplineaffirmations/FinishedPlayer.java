package com.selrotor.selfdisciplineaffirmations;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shown when the play order is used up. Back returns to the main screen.
 */
public class FinishedPlayer extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in code, so this screen needs no layout; its text comes from R.string.finished.
        TextView finished = new TextView(this);
        finished.setText(R.string.finished);
        setContentView(finished);
    }
}
