/*
 * Checks the rules of the category data through the game's own parser, using a small text in the
 * data format and calling parseData by reflection on a launched game. The tests cover sub-category
 * counts and membership, used words, difficulty tiers and the RSA wrapping that GanWriter makes.
 * The last two tests seed preferences before launch() and check what the category and sub-category
 * lists show.
 */
package gr.prirorex.anagram;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataRulesTest extends AppTestCase {

    /**
     * The lines are a header, the title, SUB lines (name, count, label, with an empty name for the
     * whole category), LEVEL and puzzle lines. The sixth pipe field of a puzzle line lists its
     * sub-categories and the last field is its length; %d sets the level.
     */
    private static final String SPORTS = "1\nSports\nSUB ,4,All\nSUB ball,2,Ball games\nSUB ice,2,On ice\n"
            + "SUB iceball,1,Ice ball\nLEVEL %d\n"
            + "RUGBY|Oval ball||||ball|5\nTENNIS|Racket||||ball|6\nCURLING|Stones||||ice|7\n"
            + "BANDY|Ball on ice||||iceball|3\nICE HOCKEY|Puck||||ball,ice|9\nLUGE|Sled||||ice|4\n";

    private List<WordInfo> parse(String text) {
        // The second argument is false in every call here; the parsed list is read afterwards from
        // the private puzzles field.
        ReflectionHelpers.callInstanceMethod(MainActivity.game, "parseData",
                ClassParameter.from(InputStream.class, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))),
                ClassParameter.from(boolean.class, false));
        return ReflectionHelpers.getField(MainActivity.game, "puzzles");
    }

    private static List<String> words(List<WordInfo> puzzles) {
        List<String> words = new ArrayList<>();
        for (WordInfo puzzle : puzzles) {
            words.add(puzzle.letters);
        }
        // Sorting makes the comparisons independent of the parse order.
        words.sort(null);
        return words;
    }

    @Test
    public void parseReadsTitleSubCategoriesAndPuzzleFields() {
        launch();
        List<WordInfo> puzzles = parse(String.format(SPORTS, 1));
        assertEquals("Sports", MainActivity.game.getTitle());
        assertEquals(4, MainActivity.game.subCategories.size());
        Candidate ice = MainActivity.game.subCategories.get(2);
        assertEquals("ice", ice.word);
        assertEquals(2, ice.count);
        assertEquals("On ice", ice.label);
        assertEquals(6, puzzles.size());
        WordInfo hockey = puzzles.stream().filter(p -> p.letters.equals("ICE HOCKEY")).findFirst().get();
        assertEquals("Puck", hockey.definition);
        // The sub-category field keeps its surrounding bars after parsing.
        assertEquals("|ball,ice|", hockey.subCategories);
        assertEquals(9, hockey.length);
    }

    @Test
    public void puzzleOfTwoSubCategoriesCountsInEach() {
        launch();
        WordInfo hockey = parse(String.format(SPORTS, 1)).stream().filter(p -> p.letters.equals("ICE HOCKEY")).findFirst().get();
        MainActivity.game.markFound(hockey);
        // Each counter key is "foundsub_", the data file path, "_" and the sub-category name, so
        // one puzzle in ball and ice raises both counters to 1.
        String counter = "foundsub_" + MainActivity.game.getDataFilePath() + "_";
        assertEquals(1, preferences().getLong(counter + "ball", 0));
        assertEquals(1, preferences().getLong(counter + "ice", 0));
    }

    @Test
    public void selectedSubCategoryKeepsOnlyWholeItems() {
        launch();
        MainActivity.game.setSelectedSub("ice");
        // "ice" keeps CURLING, LUGE and ICE HOCKEY (ball,ice) but not BANDY, whose "iceball" only
        // contains "ice" as text.
        assertEquals(Arrays.asList("CURLING", "ICE HOCKEY", "LUGE"), words(parse(String.format(SPORTS, 1))));
    }

    @Test
    public void usedWordsAreLeftOut() {
        launch();
        preferences().edit()
                .putString(activity.getUsedWordsKey(), "TENNIS|LUGE").commit();
        MainActivity.game.loadUsedWords();
        assertEquals(Arrays.asList("BANDY", "CURLING", "ICE HOCKEY", "RUGBY"), words(parse(String.format(SPORTS, 1))));
    }

    /**
     * Orders by length, and by letters on equal length, and returns each puzzle's difficulty in
     * that order.
     */
    private static int[] tiersByLength(List<WordInfo> puzzles) {
        int[] tiers = new int[puzzles.size()];
        List<WordInfo> sorted = new ArrayList<>(puzzles);
        sorted.sort((a, b) -> a.length != b.length ? a.length - b.length : a.letters.compareTo(b.letters));
        for (int i = 0; i < sorted.size(); i++) {
            tiers[i] = sorted.get(i).difficulty;
        }
        return tiers;
    }

    @Test
    public void tiersGoByLengthAndLevelTwoReversesThem() {
        launch();
        // The lengths are 3, 4, 5, 6, 7 and 9, so the six puzzles split into three tiers of two
        // from short to long, and LEVEL 2 gives the reverse order.
        assertArrayEquals(new int[] {1, 1, 2, 2, 3, 3}, tiersByLength(parse(String.format(SPORTS, 1))));
        assertArrayEquals(new int[] {3, 3, 2, 2, 1, 1}, tiersByLength(parse(String.format(SPORTS, 2))));
    }

    @Test
    public void dataWrappedWithAnotherKeyCannotBeRead() throws Exception {
        launch();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        byte[] data = GanWriter.encode(String.format(SPORTS, 1), generator.generateKeyPair().getPrivate());
        PublicKey key = ReflectionHelpers.callInstanceMethod(MainActivity.game, "loadPublicKey");
        // Only the first 256 bytes form the RSA block of a 2048-bit key, so decrypting that block
        // with the bundled public key fails when a fresh key wrapped it.
        assertThrows(RuntimeException.class, () -> RsaDecryptor.decrypt(key, Arrays.copyOf(data, 256)));
        byte[] good = GanWriter.encode(String.format(SPORTS, 1), GanWriter.privateKey());
        // With the key from the class path the block decrypts to the 200 zip bytes that GanWriter
        // wrapped.
        assertEquals(GanWriter.PREFIX, RsaDecryptor.decrypt(key, Arrays.copyOf(good, 256)).length);
    }

    private static int background(View row) {
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    @Test
    public void categoryListShowsProgressAndShades() {
        // Three of the eight animals are stored as found before launch, so the row reads 3/8.
        preferences().edit()
                .putString("pref_used_words_en-animals", "CAT|DOG|HORSE").commit();
        launch();
        tap("Select category");
        assertEquals("Animals (photo) (3/8)", rows().get(1));
        ListView list = list();
        View animals = list.getAdapter().getView(1, null, list);
        // This row is shaded with rainbow and accent colour index 2, while a row with nothing
        // found stays white.
        assertEquals(MainActivity.controller.getRainbowColor(2), background(animals));
        assertEquals(MainActivity.controller.getAccentColor(2), (int) ReflectionHelpers.getField(animals, "textColor"));
        assertEquals(Color.WHITE, background(list.getAdapter().getView(0, null, list)));
    }

    @Test
    public void subCategoryListShowsFoundCounts() {
        // The category count comes from the two used words and the winter count from the stored
        // foundsub counter of 2, with the data file path as the middle of the key.
        preferences().edit()
                .putString("pref_used_words_en-olympicsports", "CURLING|LUGE")
                .putLong("foundsub_en/olympicsports.gan_winter", 2).commit();
        launch();
        tap("Select category");
        tapRow("Olympic sports");
        assertEquals(Arrays.asList("All sports (2/14)", "Summer sports (0/9)", "Winter sports (2/5)"), rows());
        ListView list = list();
        assertEquals(MainActivity.controller.getRainbowColor(2), background(list.getAdapter().getView(2, null, list)));
        assertEquals(Color.WHITE, background(list.getAdapter().getView(1, null, list)));
    }
}
