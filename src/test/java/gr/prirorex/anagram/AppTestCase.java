/*
 * Shared set-up of the tests: clears the game's static state that a test before left behind,
 * registers the sound clips with the host's media player, launches MainActivity and reads what
 * its views show.
 */
package gr.prirorex.anagram;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base for the app's tests: a subclass calls launch(), drives the screen with tap, play
 * and tapRow, and reads the results with homeTitle, rows and question.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * Both fields are set only by launch(), so every helper that reads activity needs launch() to
     * run first.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void clearGame() {
        // Any executor left by an earlier test is shut down before the static fields it may use
        // are reset, because static fields of MainActivity outlive a single test.
        stopBackgroundThread();
        MainActivity.instance = null;
        MainActivity.controller = null;
        MainActivity.game = null;
        MainActivity.languageManager = null;
        MainActivity.mode = 0;
        MainActivity.consentGiven = false;
        // The clips are registered before every test, so the shadow player knows each one.
        registerSounds();
    }

    /**
     * Runs after each test and also from clearGame; because the field is set to null, a second
     * call does nothing.
     */
    @After
    public void stopBackgroundThread() {
        if (MainActivity.backgroundThread != null) {
            MainActivity.backgroundThread.shutdown();
            MainActivity.backgroundThread = null;
        }
    }

    static void registerSounds() {
        for (int id : new int[] {R.raw.no1, R.raw.no2, R.raw.no3, R.raw.yes1}) {
            // Each clip is keyed by an android.resource URI made from the package name and its
            // resource id; MediaInfo(300, 0) gives a 300 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://gr.prirorex.anagram/" + id),
                    new ShadowMediaPlayer.MediaInfo(300, 0));
        }
    }

    MainActivity launch() {
        // setup() takes the activity through create, start and resume; the following idle then
        // runs the work it posted in the first 10 ms.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(10);
        return activity;
    }

    static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("default", Context.MODE_PRIVATE);
    }

    static WordInfo question() {
        // Reads the private field question of the static controller by reflection.
        return ReflectionHelpers.getField(MainActivity.controller, "question");
    }

    static void idle(long millis) {
        // Advances the main looper's clock by millis and runs each task that falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static String textOf(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        // BigTextView and AutoFitTextView are not TextViews, so their private text field is read
        // instead; any other view gives "".
        if (view instanceof BigTextView || view instanceof AutoFitTextView) {
            return ReflectionHelpers.getField(view, "text");
        }
        return "";
    }

    String homeTitle() {
        return textOf(activity.findViewById(R.id.category));
    }

    /** The first view on screen, in the activity or the round's dialog, with this description. */
    View withDescription(String description) {
        // While a dialog is open, only its window is searched, so views of the activity behind it
        // are not found.
        View root = activity.dialog != null ? activity.dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView();
        return find(root, description);
    }

    /**
     * Depth-first search in which a parent whose description matches is returned before its
     * children are checked; String.valueOf turns a missing description into "null".
     */
    private static View find(View view, String description) {
        if (description.contentEquals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), description);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    void tap(String description) {
        // Throws NullPointerException when no view has the description.
        withDescription(description).performClick();
        idle(10);
    }

    void play(String button) {
        tap(button);
        // Waits 60 ms in all: 10 inside tap and 50 here.
        idle(50);
    }

    ListView list() {
        // Looks only at direct children of R.id.layout and returns the first ListView, or null if
        // there is none.
        ViewGroup layout = activity.findViewById(R.id.layout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof ListView) {
                return (ListView) layout.getChildAt(i);
            }
        }
        return null;
    }

    List<String> rows() {
        ListView list = list();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh with a null convertView; a LanguageAdapter row shows its
            // text in rowlanguage, any other row in row.
            rows.add(textOf(list.getAdapter().getView(i, null, list).findViewById(
                    list.getAdapter() instanceof LanguageAdapter ? R.id.rowlanguage : R.id.row)));
        }
        return rows;
    }

    void tapRow(String part) {
        ListView list = list();
        List<String> rows = rows();
        for (int i = 0; i < rows.size(); i++) {
            // Matches the first row that contains the part as a substring, case-sensitive;
            // position and id are both i.
            if (rows.get(i).contains(part)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle(10);
                return;
            }
        }
        throw new AssertionError(part + " not in " + rows);
    }
}
