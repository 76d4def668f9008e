package helpers;

import android.util.Log;
import android.util.Patterns;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import objects.User;

/**
 * Sends a registration to the sign-up server. The server's address is the "signup.url" setting;
 * by default it is the sign-up stand-in on this machine.
 */
public class PostEmail {

    private User user;

    public PostEmail(User user) {
        this.user = user;
    }

    public boolean isValidEmail(String email) {
        // A null address returns false instead of throwing.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    // Posts the name and e-mail as a form in the background, since the caller is the main thread
    public void post() {
        // Read on the calling thread before the worker starts.
        final String signupUrl = System.getProperty("signup.url", "http://localhost:8080/signup");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String form = "name=" + URLEncoder.encode(user.getName(), "UTF-8")
                            + "&email=" + URLEncoder.encode(user.getEmail(), "UTF-8");
                    HttpURLConnection connection = (HttpURLConnection) new URL(signupUrl).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = connection.getOutputStream();
                    out.write(form.getBytes("UTF-8"));
                    out.close();
                    // getResponseCode() waits for the server's reply. The status is only logged,
                    // and nothing is reported back to the caller.
                    Log.i("info", "Sign-up posted: " + connection.getResponseCode());
                    connection.disconnect();
                } catch (IOException e) {
                    // Network errors end here on the worker thread. By then the caller has already
                    // returned and saved the registration.
                    Log.i("info", e.toString());
                }
            }
        }).start();
    }
}
