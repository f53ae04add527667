/*
 * Launches the app against seeded preferences and checks the home screen it opens on, the coins
 * given at launch and which play buttons exist for the saved language.
 */
package gr.prirorex.anagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageButton;

import org.junit.Test;

public class LaunchTest extends AppTestCase {

    @Test
    public void firstLaunchShowsHomeScreenAndGivesThirtyCoins() {
        launch();
        assertEquals(7, MainActivity.mode);
        assertEquals("Riddles (0/8)", homeTitle());
        assertNotNull(activity.findViewById(R.id.button_play1));
        assertNotNull(activity.findViewById(R.id.buttonPlay2));
        ImageButton language = activity.findViewById(R.id.button_languages);
        assertNotNull(((BitmapDrawable) language.getDrawable()).getBitmap());
        assertEquals(30, activity.getCoins());
        // The coins and the launch count are written to preferences, not only held in the
        // activity.
        assertEquals(30, preferences().getLong("pref_coins", 0));
        assertEquals(1, preferences().getLong("pref_launch_count", 0));
    }

    @Test
    public void launchOnALaterDayAddsThreeCoinsAndTheSameDayNone() {
        // With a stored launch version and date, this is not a first launch: 5 coins plus 3 for a
        // new day gives 8.
        preferences().edit().putLong("pref_coins", 5).putInt("pref_launch_version", 52)
                .putString("pref_launch_date", "2000-01-01").commit();
        launch();
        assertEquals(8, activity.getCoins());
        // clearGame resets only the static state, so the preferences saved by the first launch
        // stay and the second launch counts as the same day.
        clearGame();
        launch();
        assertEquals(8, activity.getCoins());
    }

    @Test
    public void languageWithoutSyllablesHasNoSyllablesButton() {
        preferences().edit().putString("language", "ru").commit();
        launch();
        // Without syllable rules for Russian, the syllables button is never created.
        assertNull(activity.findViewById(R.id.buttonPlay2));
        assertEquals("ru", MainActivity.languageManager.getSelectedCode());
    }
}
