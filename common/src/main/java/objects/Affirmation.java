/*
 * Holds one affirmation's text and numeric id, and builds the full list from the affirmations.txt
 * asset; MediaHandler uses the id to name the clip's audio asset.
 */
package objects;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Affirmation {

    private int id;
    private String affirmation;

    public Affirmation() {

    }

    public Affirmation(int id, String affirmation) {
        this.id = id;
        this.affirmation = affirmation;
    }

    public static ArrayList<Affirmation> generateAffirmations(Context context) {
        ArrayList<Affirmation> affirmations = new ArrayList<>();
        int counter = 0;
        String line;
        BufferedReader in = null;

        try {
            in = new BufferedReader(
                    new InputStreamReader(
                            context.getAssets().open("affirmations.txt")
                    ));

            // One affirmation per line, numbered from 1
            while ((line = in.readLine()) != null) {
                // Ids count lines from 1, so the third line becomes id 3, and an empty line still
                // takes an id.
                counter ++;
                affirmations.add(new Affirmation(counter, line));
            }
        } catch (IOException e) {

        } finally {
            if (in != null) {
                try{
                    in.close();
                } catch (IOException ex) {

                }
            }
        }

        // An open or read failure is ignored, and the list holds whatever was read so far,
        // possibly nothing.
        return affirmations;
    }

    public String getAffirmation() {
        return affirmation;
    }

    public void setAffirmation(String affirmation) {
        this.affirmation = affirmation;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
