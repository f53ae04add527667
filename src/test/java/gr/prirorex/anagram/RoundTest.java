/*
 * Plays rounds in the dialog that Play or Syllables opens and reads the round's state from the
 * controller's private fields by reflection. Pool cells have ids equal to their index in the pool,
 * and answer slots start at id 1000, as cell(0) and cell(1000) are used below. Tests seed found
 * words with leaveOnly before launch() so that a known word is asked, then tap pieces with put and
 * solve and check toasts, coins, preferences and the dialogs that follow. Idling 600 ms lets
 * delayed steps such as the next word or the zoom run.
 */
package gr.prirorex.anagram;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RoundTest extends AppTestCase {

    private List<String> pool() {
        // Letters still to be placed, in the order their cells show.
        return ReflectionHelpers.getField(MainActivity.controller, "availableLetters");
    }

    private List<String> answer() {
        // One entry per answer slot, "?" while the slot is empty.
        return ReflectionHelpers.getField(MainActivity.controller, "answerLetters");
    }

    private String[] pieces() {
        // The word split into the pieces the answer needs, with " " for a gap that is never in the
        // pool.
        return ReflectionHelpers.getField(MainActivity.controller, "answerChars");
    }

    private View cell(int id) {
        return activity.dialog.findViewById(id);
    }

    private String dialogText(int id) {
        return textOf(activity.dialog.findViewById(id));
    }

    /**
     * indexOf takes the first matching cell, so with a repeated piece the earliest copy is placed.
     */
    private void put(String piece) {
        cell(pool().indexOf(piece)).performClick();
        idle(10);
    }

    private void solve() {
        for (String piece : pieces()) {
            // Spaces are skipped because they have no pool cell to tap.
            if (!piece.equals(" ")) {
                put(piece);
            }
        }
    }

    /** Stores every word of the category but one as found, so that a round asks that one. */
    private void leaveOnly(String category, String word, String... others) {
        List<String> found = new ArrayList<>(Arrays.asList(others));
        // Only the first copy of word is removed; a word found in none of them, such as "", leaves
        // every word stored as found.
        found.remove(word);
        preferences().edit().putString("pref_used_words_en-" + category, String.join("|", found)).commit();
    }

    private static final String[] RIDDLES = {"CLOCK", "PIANO", "TOWEL", "SHADOW", "CANDLE", "MAP", "ECHO", "SPONGE"};

    @Test
    public void roundShowsClueCoinsAndMovesLettersBetweenPoolAndAnswer() {
        launch();
        play("Play");
        assertEquals(5, MainActivity.mode);
        WordInfo question = question();
        assertEquals(question.definition, dialogText(R.id.definition));
        assertEquals("Riddles (0/8)", dialogText(R.id.category));
        assertEquals("30 ?", dialogText(R.id.coins));
        assertNotNull(cell(R.id.buttonSound));
        // split("") gives one string per character, and the pool starts in sorted order.
        List<String> letters = new ArrayList<>(Arrays.asList(question.letters.split("")));
        letters.sort(null);
        assertEquals(letters, pool());
        String first = pool().get(0);
        cell(0).performClick();
        assertEquals(first, answer().get(0));
        assertEquals(first, textOf(cell(1000)));
        assertEquals(letters.size() - 1, pool().size());
        cell(1000).performClick();
        // Tapping a filled slot sends its letter to the end of the pool and leaves "?" behind.
        assertEquals("?", answer().get(0));
        assertEquals(first, pool().get(pool().size() - 1));
        // A second tap on the now empty slot changes nothing, so the pool stays full.
        cell(1000).performClick();
        assertEquals(letters.size(), pool().size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void labelBrokenOnANarrowViewReturnsToOneLineOnAWideOne() {
        launch();
        play("Play");
        View coins = cell(R.id.coins);
        // At 40 pixels wide the label breaks into two lines, and a wide layout joins it again.
        coins.layout(0, 0, 40, 200);
        assertEquals("30\n?", textOf(coins));
        coins.layout(0, 0, 400, 60);
        assertEquals("30 ?", textOf(coins));
    }

    @Test
    public void winMarksTheWordFoundAddsACoinAndAsksTheNext() {
        launch();
        play("Play");
        WordInfo question = question();
        solve();
        assertEquals("Correct: " + question.letters + " (" + question.definition + ")", ShadowToast.getTextOfLatestToast());
        // The found word is saved under the used-words key, and one coin is added to the 30.
        assertEquals(question.letters, preferences().getString(activity.getUsedWordsKey(), ""));
        assertEquals(31, activity.getCoins());
        // The next word is asked only after the delay, and the title count moves to 1/8.
        idle(600);
        assertNotEquals(question.letters, question().letters);
        assertEquals("Riddles (1/8)", dialogText(R.id.category));
    }

    @Test
    public void wrongAnswerIsToldAndItsLettersStay() {
        launch();
        play("Play");
        List<String> sorted = new ArrayList<>(pool());
        // Placing the letters in sorted order fills every slot with what is, in these riddles, a
        // wrong word.
        for (String letter : sorted) {
            put(letter);
        }
        String word = String.join("", sorted);
        assertEquals("not correct: " + word, ShadowToast.getTextOfLatestToast());
        // A wrong answer leaves its letters in the slots and costs no coin.
        assertEquals(sorted, answer());
        assertTrue(pool().isEmpty());
        assertEquals(30, activity.getCoins());
    }

    @Test
    public void partialAnswerIsNotJudged() {
        launch();
        play("Play");
        put(pool().get(0));
        // No toast appears, because an answer is judged only once every slot is filled.
        assertNull(ShadowToast.getLatestToast());
    }

    private void chooseOlympicSportsAll() {
        tap("Select category");
        tapRow("Olympic sports");
        tapRow("All sports");
    }

    @Test
    public void syllablesRoundPoolsTheSyllablesOfTheWord() {
        launch();
        chooseOlympicSportsAll();
        play("Syllables");
        // The value 2 marks a syllables round.
        assertEquals(2, activity.pendingAction);
        String[] pieces = pieces();
        assertTrue(pieces.length >= 3);
        // The pieces join back into the word, and the space between words stays a piece but not a
        // pool entry.
        assertEquals(question().letters, String.join("", pieces));
        List<String> sorted = new ArrayList<>(Arrays.asList(pieces));
        sorted.remove(" ");
        sorted.sort(null);
        assertEquals(sorted, pool());
        solve();
        assertEquals(31, activity.getCoins());
    }

    @Test
    public void syllableSplittingFollowsGreekAndLatinRules() {
        launch();
        String[] out = new String[20];
        int n = MainActivity.game.splitWord("ICE HOCKEY", out, new String[20]);
        // ICE HOCKEY splits into "I", "CE", " ", "HOC" and "KEY"; n is the number of pieces
        // written into out.
        assertArrayEquals(new String[] {"I", "CE", " ", "HOC", "KEY"}, Arrays.copyOf(out, n));
        n = MainActivity.game.splitWord("BADMINTON", out, new String[20]);
        assertArrayEquals(new String[] {"BAD", "MIN", "TON"}, Arrays.copyOf(out, n));
        MainActivity.languageManager.selectByCode("el");
        n = MainActivity.game.splitWord("ΠΟΔΟΣΦΑΙΡΟ", out, new String[2]);
        assertArrayEquals(new String[] {"ΠΟ", "ΔΟ", "ΣΦΑΙ", "ΡΟ"}, Arrays.copyOf(out, n));
        n = MainActivity.game.splitWord("ΑΘΛΗΤΙΣΜΟΣ", out, new String[2]);
        assertArrayEquals(new String[] {"Α", "ΘΛΗ", "ΤΙ", "ΣΜΟΣ"}, Arrays.copyOf(out, n));
        MainActivity.languageManager.selectByCode("ru");
        // Russian gives no pieces, which matches the missing syllables button in LaunchTest.
        assertEquals(0, MainActivity.game.splitWord("КОШКА", out, new String[20]));
    }

    @Test
    public void hintPlacesTheNextLetterInRedForACoin() {
        launch();
        play("Play");
        String[] pieces = pieces();
        String wrong = pool().stream().filter(p -> !p.equals(pieces[0])).findFirst().get();
        // A wrong piece is placed first so that the hint has to replace the content of slot 0.
        put(wrong);
        tap("Coins");
        assertEquals(29, activity.getCoins());
        assertEquals("29 ?", dialogText(R.id.coins));
        assertEquals(pieces[0], answer().get(0));
        // The displaced piece goes back to the pool.
        assertTrue(pool().contains(wrong));
        // A hinted piece is drawn in dark red, while other slots stay white.
        assertEquals(Color.rgb(0xc0, 0, 0), ((AutoFitTextView) cell(1000)).paint.getColor());
        assertEquals(Color.WHITE, ((AutoFitTextView) cell(1001)).paint.getColor());
        tap("Coins");
        assertEquals(pieces[1], answer().get(1));
        cell(1000).performClick();
        // Tapping a hinted slot does not give its piece back.
        assertEquals(pieces[0], answer().get(0));
    }

    @Test
    public void hintTakesItsLetterFromAnotherAnswerSlot() {
        leaveOnly("riddles", "PIANO", RIDDLES);
        launch();
        play("Play");
        put("I");
        put("P");
        cell(1000).performClick();
        tap("Coins");
        // The hint moves P from slot 1 into slot 0, leaving every other slot empty, and charges
        // one coin.
        assertEquals(Arrays.asList("P", "?", "?", "?", "?"), answer());
        assertEquals(29, activity.getCoins());
    }

    @Test
    public void hintWithoutCoinsDoesNothing() {
        // A stored launch version without coins or a date starts the round with 0 coins.
        preferences().edit().putInt("pref_launch_version", 52).commit();
        launch();
        play("Play");
        assertEquals(0, activity.getCoins());
        tap("Coins");
        assertEquals("?", answer().get(0));
        assertEquals(0, activity.getCoins());
    }

    @Test
    public void muteSwitchesTheIconSavesAndSilencesTheSounds() {
        launch();
        play("Play");
        View sound = cell(R.id.buttonSound);
        android.graphics.Bitmap on = ((BitmapDrawable) sound.getBackground()).getBitmap();
        tap("Sound");
        assertTrue(preferences().getBoolean("pref_mute", false));
        // The icon's centre pixel must change when mute is switched on.
        int middle = on.getWidth() / 2;
        assertNotEquals(on.getPixel(middle, middle),
                ((BitmapDrawable) sound.getBackground()).getBitmap().getPixel(middle, middle));
        // Filling every slot triggers the judging sound, but while muted no player is created.
        for (String letter : new ArrayList<>(pool())) {
            put(letter);
        }
        assertNull(MainActivity.controller.player);
        tap("Sound");
        assertFalse(preferences().getBoolean("pref_mute", true));
        // Emptying one slot and refilling it judges the answer again, now with sound on.
        cell(1000).performClick();
        put(pool().get(0));
        assertNotNull(MainActivity.controller.player);
        assertTrue(MainActivity.controller.player.isPlaying());
    }

    @Test
    public void winWithInfoTextShowsItInADialogBeforeTheNextWord() {
        // Thirteen of the fourteen sports are stored as found, which leaves only ARCHERY to ask.
        leaveOnly("olympicsports", "ARCHERY", "ATHLETICS", "SWIMMING", "GYMNASTICS", "ARCHERY", "FENCING",
                "ROWING", "CYCLING", "VOLLEYBALL", "BADMINTON", "BIATHLON", "CURLING", "BOBSLEIGH", "SKELETON",
                "ICE HOCKEY");
        launch();
        chooseOlympicSportsAll();
        play("Play");
        assertEquals("ARCHERY", question().letters);
        solve();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Olympic archers shoot at a target 70 metres away.\n\nThe inner gold ring scores ten points.\n"
                + "The bows used are recurve bows.", shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
        idle(10);
        // Closing the info dialog after the last word leads to the Confirm dialog for playing
        // again.
        assertEquals("Confirm", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void pictureShowsZoomsAndWinShowsSourceAndPicture() {
        leaveOnly("animals", "TIGER", "CAT", "DOG", "HORSE", "RABBIT", "ELEPHANT", "GIRAFFE", "PENGUIN");
        launch();
        tap("Select category");
        tapRow("Animals");
        play("Play");
        assertEquals("TIGER", question().letters);
        ImageView thumb = (ImageView) cell(R.id.imagequess);
        assertEquals(View.VISIBLE, thumb.getVisibility());
        assertNotNull(((BitmapDrawable) thumb.getDrawable()).getBitmap());
        // Counts this process's open file descriptors on Linux; twenty image loads must open fewer
        // than ten that stay open.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            MainActivity.game.loadImage(question().imageName);
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
        thumb.performClick();
        // The zoom shows the large image and hides the game layout until the image is tapped
        // again.
        idle(600);
        View zoomed = cell(R.id.expanded_image);
        assertEquals(View.VISIBLE, zoomed.getVisibility());
        assertEquals(View.GONE, cell(R.id.game_layout).getVisibility());
        zoomed.performClick();
        idle(600);
        assertEquals(View.GONE, zoomed.getVisibility());
        assertEquals(View.VISIBLE, cell(R.id.game_layout).getVisibility());

        solve();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The tiger is the largest living cat species.", shadowOf(dialog).getMessage().toString());
        assertNotNull(((ImageView) dialog.findViewById(android.R.id.icon)).getDrawable());
        // The positive button opens the word's source page as the next started activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals("https://en.wikipedia.org/wiki/Tiger",
                shadowOf(activity).getNextStartedActivity().getData().toString());
    }

    @Test
    public void allWordsFoundAsksToPlayAgainYesReplaysNoStaysHome() {
        // MAP is the only word not yet found, so winning it finishes the category.
        leaveOnly("riddles", "MAP", RIDDLES);
        launch();
        play("Play");
        solve();
        idle(600);
        assertEquals(7, MainActivity.mode);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Confirm", shadowOf(confirm).getTitle().toString());
        // No closes the dialog and stays home with no round dialog.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(10);
        assertEquals(7, MainActivity.mode);
        assertNull(activity.dialog);

        play("Play");
        confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Yes clears the used words to an empty string, not the "-" default, and starts again at
        // 0/8.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
        assertEquals(5, MainActivity.mode);
        assertNotNull(activity.dialog);
        assertNotNull(question());
        assertEquals("Riddles (0/8)", dialogText(R.id.category));
        assertEquals("", preferences().getString(activity.getUsedWordsKey(), "-"));
    }

    @Test
    public void categoryFoundInAnEarlierSessionAsksOnce() {
        // "" matches no riddle, so all eight are already found before launch.
        leaveOnly("riddles", "", RIDDLES);
        launch();
        play("Play");
        assertEquals(7, MainActivity.mode);
        // Only one dialog may be showing: the Confirm dialog, and no round dialog behind it.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing()).count());
    }
}
