/*
 * Drives the language and category lists by tapping views by their content descriptions, then
 * checks MainActivity.mode, the home title and the saved preferences after each choice. Mode 1 is
 * the language list, 2 the category list, 3 the sub-category list and 7 the home screen, as the
 * asserts show. The last two tests check that choosing a sub-category keeps only its words: once
 * after a relaunch that saved another sub-category, and once when the game data is reloaded while
 * the sub-category list is open.
 */
package gr.prirorex.anagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

public class ChoiceTest extends AppTestCase {

    @Test
    public void chooseLanguageSwitchesCategoriesAndSaves() {
        launch();
        tap("Select language");
        assertEquals(1, MainActivity.mode);
        List<String> rows = rows();
        // Ten languages are listed, and English comes first.
        assertEquals(10, rows.size());
        assertEquals("English (en)", rows.get(0).trim());
        assertNotNull(MainActivity.languageManager.loadFlagBitmap("el"));
        tapRow("Ελληνικά");
        // Choosing a language goes straight home and saves both the language and its category.
        assertEquals(7, MainActivity.mode);
        assertEquals("el", preferences().getString("language", ""));
        assertEquals("olympicsports", preferences().getString("category", ""));
        assertEquals("Ολυμπιακά αθλήματα (0/10)", homeTitle());
    }

    @Test
    public void everyLanguageShowsItsCategories() {
        launch();
        // English is last, so the loop ends on the language the other tests expect.
        for (String code : Arrays.asList("bg", "de", "el", "es", "fr", "it", "nl", "pt", "ru", "en")) {
            tap("Select language");
            tapRow("(" + code + ")");
            assertEquals(code, MainActivity.languageManager.getSelectedCode());
            tap("Select category");
            // The code is the assert message, so a failure names the language; only English has a
            // third category.
            assertEquals(code, code.equals("en") ? 3 : 2, rows().size());
            // Back returns to the home screen, so the next pass starts from there.
            activity.onBackPressed();
        }
    }

    @Test
    public void chooseCategoryWithoutSubCategoriesGoesHome() {
        launch();
        tap("Select category");
        assertEquals(2, MainActivity.mode);
        assertEquals(Arrays.asList("Olympic sports (0/14)", "Animals (photo) (0/8)", "Riddles (0/8)"), rows());
        tapRow("Animals");
        assertEquals(7, MainActivity.mode);
        assertEquals("Animals (0/8)", homeTitle());
        assertEquals("animals", preferences().getString("category", ""));
    }

    @Test
    public void chooseSubCategoryShowsItsLabelAtHome() {
        launch();
        tap("Select category");
        tapRow("Olympic sports");
        assertEquals(3, MainActivity.mode);
        assertEquals(Arrays.asList("All sports (0/14)", "Summer sports (0/9)", "Winter sports (0/5)"), rows());
        tapRow("Winter sports");
        assertEquals(7, MainActivity.mode);
        assertEquals("Olympic sports - Winter sports (0/5)", homeTitle());
        assertEquals("winter", preferences().getString("sub", ""));
    }

    private static final List<String> WINTER = Arrays.asList("BIATHLON", "CURLING", "BOBSLEIGH", "SKELETON", "ICE HOCKEY");

    @Test
    public void anotherSubCategoryAfterARelaunchAsksItsOwnWords() {
        preferences().edit().putString("language", "en").putString("category", "olympicsports")
                .putString("sub", "summer").commit();
        launch();
        play("Play");
        // The first round is left at once, so the game still holds the summer words it loaded when
        // the second Play asks.
        activity.dialog.onBackPressed();
        tap("Select category");
        tapRow("Olympic sports");
        tapRow("Winter sports");
        play("Play");
        assertTrue(question().letters, WINTER.contains(question().letters));
    }

    @Test
    public void subCategoryChosenAfterTheBackgroundRefreshKeepsOnlyItsWords() {
        launch();
        // The thread is stopped so that the refresh runs in the test thread at the chosen moment
        // and not at a random one.
        MainActivity.backgroundThread.shutdown();
        tap("Select category");
        tapRow("Olympic sports");
        // The refresh that the background thread runs while the sub-category list shows.
        MainActivity.game.reloadIfNeeded(true);
        tapRow("Winter sports");
        play("Play");
        List<WordInfo> puzzles = ReflectionHelpers.getField(MainActivity.game, "puzzles");
        // Five puzzles are left, the winter count shown by the sub-category list, not the fourteen
        // of the whole category.
        assertEquals(5, puzzles.size());
        assertTrue(question().letters, WINTER.contains(question().letters));
    }
}
