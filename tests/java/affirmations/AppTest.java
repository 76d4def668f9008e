/*
 * Robolectric tests that run each app's launcher activity, its registration, count and delay
 * dialogs, its player activity and the media handlers inside one JVM. setUp makes every
 * MediaPlayer report the asset file it plays and a length of CLIP_MS, and records each created
 * player with its creation time, so tests can move the paused main looper's clock and check exact
 * timing. Registration is checked against a SignupServer that is started once for the class unless
 * signup.url is already set. Private members (the user field, isInternetAvailable,
 * generatePlayOrder) are reached by reflection.
 */
package affirmations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import handler.MediaHandler;
import handler.MediaHandlerAudio;
import objects.Affirmation;
import objects.User;
import signup.SignupServer;

/**
 * Runs in each app's module, against that app's manifest, resources and assets.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Length every clip reports through the media info provider; the timing tests add it to a
     * player's creation time.
     */
    private static final int CLIP_MS = 1000;
    /**
     * Static, so the asset scan runs once for the class rather than once per test; keyed by each
     * mp3's start offset, because the data-source transform gets only the descriptor and offset.
     */
    private static final Map<Long, String> ASSET_AT = new HashMap<>();

    private Application app;
    private List<String> lines;
    /**
     * players and createdAt are filled in step by the create listener, so index i is the i-th
     * MediaPlayer made in this test and its creation time; JUnit builds a new instance per test,
     * so both start empty.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private final List<Long> createdAt = new ArrayList<>();
    /**
     * Kept so a test can drive the player activity through pause, stop and destroy afterwards.
     */
    private ActivityController<? extends Activity> playerController;

    // Uses the stand-in that -Dsignup.url names, else starts one here
    @BeforeClass
    public static void signupStandIn() throws Exception {
        if (System.getProperty("signup.url") == null) {
            // Port 0 lets the system choose a free port, which getPort reads back into signup.url
            // for PostEmail and signups().
            SignupServer stub = new SignupServer(0);
            System.setProperty("signup.url", "http://localhost:" + stub.getPort() + "/signup");
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // One affirmation per line; a line's 1-based position is its clip number (see clipOf).
        lines = new BufferedReader(new InputStreamReader(app.getAssets().open("affirmations.txt")))
                .lines().collect(Collectors.toList());
        // Each clip lasts CLIP_MS, as the device would report it; asset sources are named by file
        if (ASSET_AT.isEmpty()) {
            for (String asset : app.getAssets().list("")) {
                // Only mp3 assets are mapped; others are skipped.
                if (!asset.endsWith(".mp3")) continue;
                try (AssetFileDescriptor fd = app.getAssets().openFd(asset)) {
                    ASSET_AT.put(fd.getStartOffset(), asset);
                }
            }
        }
        // Turns a descriptor-based source into the asset name found by its offset, so
        // getDataSource equals DataSource.toDataSource("name.mp3"); an offset that was not mapped
        // gives null.
        DataSource.setFileDescriptorTransform((fd, offset) -> ASSET_AT.get(offset));
        // A preparation delay of 0 lets prepare finish at once, so playback timing depends only on
        // CLIP_MS and the app's own delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(CLIP_MS, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // Calls on a released player throw, as on a device
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(player);
            // uptimeMillis moves only when the paused looper is idled, so these times are exact
            // deadlines for the playback test.
            createdAt.add(SystemClock.uptimeMillis());
        });
    }

    private Activity launch() throws Exception {
        // Reading the launcher intent from the package manager lets the same test run in any app
        // module without naming its main activity.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class), launcher).setup().get();
    }

    private Activity launchRegistered() throws Exception {
        // A saved "email" in "PREFERENCE" marks the user as registered; commit writes it before
        // launch reads it, so no registration dialog opens.
        app.getSharedPreferences("PREFERENCE", 0).edit().putString("email", "saved@example.com").commit();
        return launch();
    }

    private View view(Activity activity, String id) {
        // Views are looked up by resource name; an unknown name gives id 0 and findViewById then
        // returns null.
        return activity.findViewById(app.getResources().getIdentifier(id, "id", app.getPackageName()));
    }

    private String label(Activity activity, String id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    private void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // Types into the dialog that the button opens and presses OK
    private void enter(Activity main, String button, String text) {
        view(main, button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the OK handler posted, so labels are updated before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private EditText registrationInput(AlertDialog dialog) {
        // The registration dialog's view is a container with the input as its first child, while
        // enter() treats the count and delay dialogs' view as the EditText itself.
        return (EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
    }

    private String signups() throws Exception {
        // A GET returns every kept sign-up, one per line, so a test can search it for an address.
        return new String(new URL(System.getProperty("signup.url")).openStream().readAllBytes());
    }

    private Activity startPlayer(Activity main) throws Exception {
        view(main, "startAudioButton").performClick();
        // Under Robolectric the click only records the intent; the test builds the player activity
        // itself from it so any extras reach it.
        Intent started = shadowOf(main).getNextStartedActivity();
        playerController = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                .asSubclass(Activity.class), started);
        return playerController.setup().get();
    }

    private DataSource clipOf(String text) {
        // Example: the third line of affirmations.txt maps to "3.mp3"; indexOf takes the first
        // match if a line repeats.
        return DataSource.toDataSource((lines.indexOf(text) + 1) + ".mp3");
    }

    @Test
    public void launchShowsMainScreenAndRegistersOnFirstLaunch() throws Exception {
        Activity main = launch();
        // The count defaults to the number of lines, e.g. 12 lines gives "12 Affirmations".
        assertEquals(lines.size() + " Affirmations", label(main, "numberaffs"));
        assertEquals("1.0 Second Delay", label(main, "seconddelay"));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        // nanoTime makes the address unique, so the server's list, shared by all tests in this
        // class, cannot already hold it.
        String email = "reader" + System.nanoTime() + "@example.com";
        registrationInput(dialog).setText(email);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // PostEmail posts on a background thread, so this polls up to 50 × 100 ms = 5 s.
        for (int wait = 0; wait < 50 && !signups().contains(email); wait++) Thread.sleep(100);
        assertTrue(signups().contains(email));
        assertEquals(email, app.getSharedPreferences("PREFERENCE", 0).getString("email", ""));

        Activity next = launch();
        // With the address now saved, the second launch opens no new dialog: the latest dialog is
        // still the first.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        Field user = next.getClass().getDeclaredField("user");
        user.setAccessible(true);
        assertEquals(email, ((User) user.get(next)).getEmail());
    }

    @Test
    public void invalidEmailReopensTheDialogAndPostsNothing() throws Exception {
        launch();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        String before = signups();
        // Blank input fails e-mail validation.
        registrationInput(first).setText("  ");
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(first, again);
        assertTrue(again.isShowing());
        assertEquals("Please Enter a Valid E-mail Address to Continue.", shadowOf(again).getMessage());
        assertEquals("", app.getSharedPreferences("PREFERENCE", 0).getString("email", ""));
        // An unchanged list shows that no sign-up was posted.
        assertEquals(before, signups());
    }

    @Test
    public void countAndDelayDialogsKeepTheOldValueOnUnparsableInput() throws Exception {
        Activity main = launchRegistered();
        enter(main, "numberaffs", "1");
        // A count of 1 uses the singular label.
        assertEquals("1 Affirmation", label(main, "numberaffs"));
        // Empty input cannot be parsed, so the previous count is kept.
        enter(main, "numberaffs", "");
        assertEquals("1 Affirmation", label(main, "numberaffs"));
        enter(main, "seconddelay", "2.5");
        assertEquals("2.5 Second Delay", label(main, "seconddelay"));
        enter(main, "seconddelay", "");
        assertEquals("2.5 Second Delay", label(main, "seconddelay"));
    }

    @Test
    public void isInternetAvailableFollowsTheActiveNetwork() throws Exception {
        Activity main = launchRegistered();
        Method available = main.getClass().getMethod("isInternetAvailable");
        assertTrue((Boolean) available.invoke(main));
        // With no active network the check reports no internet.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse((Boolean) available.invoke(main));
    }

    @Test
    public void playShowsEachAffirmationWithItsClipAndWaitsTheDelay() throws Exception {
        Activity main = launchRegistered();
        enter(main, "numberaffs", "3");
        enter(main, "seconddelay", "2.5");
        Activity player = startPlayer(main);

        List<String> shown = new ArrayList<>();
        for (int clip = 1; clip <= 3; clip++) {
            // Each clip gets a new player, so after clip n exactly n players exist.
            assertEquals(clip, players.size());
            String text = label(player, "affirmationtext");
            assertTrue(lines.contains(text));
            assertEquals(clipOf(text), shadowOf(players.get(clip - 1)).getDataSource());
            shown.add(text);
            // The next clip waits out this one and then the delay, to the millisecond
            idle(createdAt.get(clip - 1) + CLIP_MS + 2499 - SystemClock.uptimeMillis());
            assertEquals(clip, players.size());
            idle(1);
        }
        // Three clips with a count of 3 show three different affirmations.
        assertEquals(3, shown.stream().distinct().count());
        assertTrue(player.isFinishing());
        // The short class name is relative to the package, e.g. ".FinishedPlayer"; substring(1)
        // drops the dot.
        assertEquals("FinishedPlayer", shadowOf(player).getNextStartedActivity().getComponent().getShortClassName().substring(1));

        // A count of 0 plays nothing and finishes
        enter(main, "numberaffs", "0");
        Activity none = startPlayer(main);
        assertTrue(none.isFinishing());
        // A count of 0 creates no player, so the total stays at the three from before.
        assertEquals(3, players.size());
    }

    @Test
    public void repeatTwicePlaysPairsOverBackgroundMusic() throws Exception {
        Activity main = launchRegistered();
        view(main, "checkboxMusic").performClick();
        view(main, "checkboxRepeatTwice").performClick();
        enter(main, "numberaffs", "3");
        Activity player = startPlayer(main);

        // The background music player is created before any clip, so it is players.get(0).
        MediaPlayer music = players.get(0);
        assertEquals(DataSource.toDataSource("background.mp3"), shadowOf(music).getDataSource());
        assertTrue(music.isLooping());
        List<String> shown = new ArrayList<>();
        // The loop is capped at 10 steps; each step waits one clip plus the default 1 s delay.
        while (!player.isFinishing() && shown.size() < 10) {
            shown.add(label(player, "affirmationtext"));
            idle(CLIP_MS + 1000);
        }
        // An odd count rounds up to whole pairs
        assertEquals(4, shown.size());
        // 5 = one music player plus four clip players, since each repeat gets its own player.
        assertEquals(5, players.size());
        assertEquals(shown.get(0), shown.get(1));
        assertEquals(shown.get(2), shown.get(3));
        // Neighbouring pairs must differ.
        assertNotEquals(shown.get(1), shown.get(2));
        assertTrue(music.isPlaying());
    }

    @Test
    public void stopFinishesThePlayerAndStartsNothingMore() throws Exception {
        List<Throwable> crashes = new ArrayList<>();
        // Collects exceptions thrown on background threads, such as fade threads, so the final
        // assertion sees them.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        Activity player = startPlayer(launchRegistered());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // The player holds a wake lock while playing and must release it once destroyed.
        assertTrue(wakeLock.isHeld());
        idle(CLIP_MS / 2);
        view(player, "buttonstop").performClick();
        assertTrue(player.isFinishing());
        idle(10 * CLIP_MS);
        // Stopping halfway through the first clip means no second clip player is ever made.
        assertEquals(1, players.size());
        assertNull(shadowOf(player).getNextStartedActivity());
        playerController.pause().stop().destroy();
        assertFalse(wakeLock.isHeld());

        // A fade still running when the handler loads again releases only the player it stopped
        MediaHandler clip = new MediaHandler(app);
        clip.load(Affirmation.generateAffirmations(app).get(0), () -> {});
        clip.stop(10);
        clip.load(Affirmation.generateAffirmations(app).get(1), () -> {});
        MediaHandlerAudio music = new MediaHandlerAudio(app);
        music.load("background");
        music.stop(15);
        music.load("background");
        // Fades run on their own threads, so this polls up to 5 s for the stopped players 1 and 3
        // to be released.
        for (int wait = 0; wait < 50 && (shadowOf(players.get(1)).getState() != State.END
                || shadowOf(players.get(3)).getState() != State.END); wait++) Thread.sleep(100);
        assertEquals(State.END, shadowOf(players.get(1)).getState());
        // The players loaded after each stop keep playing: a fade releases only the player it was
        // started on.
        assertEquals(State.STARTED, shadowOf(players.get(2)).getState());
        assertEquals(State.END, shadowOf(players.get(3)).getState());
        assertEquals(State.STARTED, shadowOf(players.get(4)).getState());

        // After its clip has played out, the handler reports not playing and stops without failing
        idle(CLIP_MS);
        assertFalse(clip.isplaying());
        clip.stop(0);
        // The player's clip, which completed while its stop fade ran, failed no fade thread
        assertEquals(List.of(), crashes);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void playOrderHasTheAskedLengthAndNoAffirmationTwiceInARow() throws Exception {
        Activity player = startPlayer(launchRegistered());
        // generatePlayOrder(count, list, repeatTwice) returns a list of 1-based line numbers.
        Method generate = player.getClass().getDeclaredMethod("generatePlayOrder", int.class, ArrayList.class, boolean.class);
        generate.setAccessible(true);
        for (int run = 0; run < 200; run++) {
            boolean twice = run % 2 == 1;
            // Example with 10 lines: run 4 asks for 5 with twice false; run 5 asks for 6 with
            // twice true; asked cycles from 1 to 30.
            int asked = 1 + run % (3 * lines.size());
            List<Integer> order = (List<Integer>) generate.invoke(player, asked, new ArrayList<Integer>(), twice);
            // With twice, an odd request rounds up to whole pairs: asked 5 gives 6 entries.
            assertEquals(twice && asked % 2 == 1 ? asked + 1 : asked, order.size());
            for (int i = 0; i < order.size(); i++) {
                assertTrue(order.get(i) >= 1 && order.get(i) <= lines.size());
                // With twice, odd indices repeat the entry before them; every other neighbouring
                // pair, including the step from one pair to the next, must differ.
                if (i > 0 && !(twice && i % 2 == 1)) assertNotEquals(order.get(i - 1), order.get(i));
                if (twice && i % 2 == 1) assertEquals(order.get(i - 1), order.get(i));
            }
        }
        // A very large count must still produce a list of exactly that length.
        assertEquals(1000000, ((List<?>) generate.invoke(player, 1000000, new ArrayList<Integer>(), false)).size());
    }
}
