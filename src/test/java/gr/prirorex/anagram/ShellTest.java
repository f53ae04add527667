/*
 * Robolectric tests drive MainActivity through its screens by tapping labelled views and list
 * rows, then check the static state it keeps in MainActivity (mode, game, languageManager,
 * consentGiven) together with the saved preferences. Several tests launch twice with clearGame
 * between the launches, so whatever the second launch shows has to be rebuilt from what the first
 * one saved. installStore and recreate set up the two conditions the activity reacts to: a present
 * store package, and a rebuilt activity instance. The consent and ad stubs answer synchronously,
 * so their effects can be asserted right after launch.
 */
package gr.prirorex.anagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.Menu;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

public class ShellTest extends AppTestCase {

    /**
     * Registers a package under the Play Store's name with the shadow package manager. Before this
     * call the options menu stays empty, and after it the menu holds four items and the rate
     * prompt can appear.
     */
    private static void installStore() {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        store.applicationInfo.nonLocalizedLabel = "Store";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
    }

    /**
     * The controller destroys the activity and builds a new one. The activity field must be
     * refreshed from the controller, or later taps would reach the destroyed instance. The idle
     * call lets the new instance's posted work run first.
     */
    private void recreate() {
        controller.recreate();
        activity = controller.get();
        idle(50);
    }

    @Test
    public void relaunchRestoresLanguageCategorySubCategoryAndLevel() {
        launch();
        tap("Select category");
        tapRow("Olympic sports");
        tapRow("Winter sports");
        // Choosing a subcategory has already saved level 1, before the game state is cleared.
        assertEquals(1, preferences().getInt("level", 0));
        clearGame();
        launch();
        assertEquals("en", MainActivity.languageManager.getSelectedCode());
        // The counts show 5 puzzles for the Winter subcategory, against 14 for the whole Olympic
        // category on the home title below.
        assertEquals("Olympic sports - Winter sports (0/5)", homeTitle());
        assertEquals("olympicsports", MainActivity.game.getCategoryName());
        assertEquals("winter", MainActivity.game.getSelectedSub());
        // The level field is private, so it is read by reflection, and the cast unboxes the
        // generic result.
        assertEquals(1, (int) ReflectionHelpers.getField(MainActivity.game, "level"));
    }

    @Test
    public void backKeyReturnsWhereEachScreenSays() {
        launch();
        tap("Select language");
        activity.onBackPressed();
        // Back from the language list returns to home, whose mode is 7.
        assertEquals(7, MainActivity.mode);
        tap("Select category");
        tapRow("Olympic sports");
        // The category row opens its subcategory list (mode 3). Back from there lands on the
        // three-row category list (mode 2), and back again reaches home.
        assertEquals(3, MainActivity.mode);
        activity.onBackPressed();
        assertEquals(2, MainActivity.mode);
        assertEquals(3, rows().size());
        activity.onBackPressed();
        assertEquals(7, MainActivity.mode);
        assertEquals("Olympic sports (0/14)", homeTitle());
        tap("Play");
        idle(50);
        // Back on the play dialog dismisses it, nulls activity.dialog and brings the home buttons
        // back. A further back on home then finishes the activity.
        activity.dialog.onBackPressed();
        assertEquals(7, MainActivity.mode);
        assertNull(activity.dialog);
        assertNotNull(activity.findViewById(R.id.button_play1));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreatedActivityReopensTheScreenOfItsMode() {
        launch();
        tap("Select language");
        recreate();
        assertEquals(1, MainActivity.mode);
        // Mode 1 survives recreation, and the rebuilt screen again lists all ten languages.
        assertEquals(10, rows().size());
        activity.onBackPressed();
        tap("Select category");
        recreate();
        assertEquals(2, MainActivity.mode);
        assertEquals(3, rows().size());
        tapRow("Olympic sports");
        recreate();
        assertEquals(3, MainActivity.mode);
        assertEquals(3, rows().size());
        // Picking "All sports" goes straight home (mode 7) instead of opening a deeper list.
        tapRow("All sports");
        recreate();
        assertEquals(7, MainActivity.mode);
        assertNotNull(activity.findViewById(R.id.button_play1));
        tap("Play");
        idle(50);
        // The letters are kept so the recreated play dialog can be checked to show the same puzzle
        // and its definition, not a new one.
        String word = question().letters;
        recreate();
        assertEquals(5, MainActivity.mode);
        assertNotNull(activity.dialog);
        assertEquals(word, question().letters);
        assertEquals(question().definition, textOf(activity.dialog.findViewById(R.id.definition)));
    }

    @Test
    public void optionsMenuWithTheStoreOffersRateWebInviteAndOtherApps() {
        launch();
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // With no store installed, the menu gets no items at all.
        assertEquals(0, menu.size());
        installStore();
        activity.onCreateOptionsMenu(menu);
        assertEquals(4, menu.size());
        activity.onOptionsItemSelected(menu.findItem(R.id.action_rate));
        // Rating opens the market page for this package and also stores pref_app_rate as false.
        assertEquals("market://details?id=gr.prirorex.anagram", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(preferences().getBoolean("pref_app_rate", true));
        activity.onOptionsItemSelected(menu.findItem(R.id.action_webpage));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        activity.onOptionsItemSelected(menu.findItem(R.id.action_invite));
        Intent invite = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, invite.getAction());
        // Invite wraps an ACTION_SEND intent inside a chooser, so the inner intent is read from
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND, ((Intent) invite.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        activity.onOptionsItemSelected(menu.findItem(R.id.action_other_apps));
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("developer"));
    }

    @Test
    public void ratePromptOnEveryTenthLaunchOffersFeedback() {
        installStore();
        // Starting from a stored count of 8, the first launch shows no prompt and the second one
        // does, matching a prompt on every tenth launch.
        preferences().edit().putLong("pref_launch_count", 8).commit();
        launch();
        assertNull(ShadowDialog.getLatestDialog());
        clearGame();
        launch();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // The negative button leads to feedback: a chooser wrapping a mail intent whose text
        // carries the app version. It also turns the rate preference off.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(10);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App Version: 1.0"));
        assertFalse(preferences().getBoolean("pref_app_rate", true));
    }

    @Test
    public void askLaterKeepsThePromptForLaterLaunches() {
        installStore();
        // From a count of 19, this launch brings up the prompt. The neutral "later" button only
        // closes it and leaves the rate preference alone, so a count of 29 prompts again on the
        // next launch.
        preferences().edit().putLong("pref_launch_count", 19).commit();
        launch();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(10);
        assertFalse(prompt.isShowing());
        preferences().edit().putLong("pref_launch_count", 29).commit();
        clearGame();
        launch();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void consentIsAskedOnceThenTheBannerIsRequestedWithTheDataTitle() {
        launch();
        // The stub form closes at once with the first option it was offered, so consent is already
        // given and PERSONALIZED right after launch.
        assertTrue(MainActivity.consentGiven);
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(activity).getConsentStatus());
        tap("Play");
        idle(100);
        ViewGroup banner = activity.dialog.findViewById(R.id.adView);
        AdView ad = (AdView) banner.getChildAt(0);
        assertEquals("Riddles", ad.getAdUnitId());
        // The banner sits at the bottom of the screen: its y equals the screen height minus the
        // ad's measured height.
        assertEquals(MainActivity.getScreenSize().y - ad.getHeight(), (int) banner.getY());

        // A stored NON_PERSONALIZED status is kept on the next launch instead of being asked
        // again.
        ConsentInformation.getInstance(activity).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        clearGame();
        launch();
        assertTrue(MainActivity.consentGiven);
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(activity).getConsentStatus());
    }

    @Test
    public void testLabGetsNoConsentFormAndNoAds() {
        // Setting "firebase.test.lab" to "true" marks a Test Lab device. The app then skips the
        // consent form, the status stays UNKNOWN, and the play dialog gets no adView.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), "firebase.test.lab", "true");
        launch();
        assertFalse(MainActivity.consentGiven);
        assertEquals(ConsentStatus.UNKNOWN, ConsentInformation.getInstance(activity).getConsentStatus());
        tap("Play");
        idle(100);
        assertNotNull(question());
        assertNull(activity.dialog.findViewById(R.id.adView));
    }

    @Test
    public void choosingACategoryReloadsItsDataAndSyllablesInTheBackground() throws Exception {
        launch();
        tap("Select category");
        tapRow("Animals");
        List<WordInfo> puzzles = null;
        // The category loads in the background, so this polls up to 50 times every 100 ms (5
        // seconds) until there are 8 puzzles, the first has tokens, and it has a non-empty image
        // name.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            puzzles = ReflectionHelpers.getField(MainActivity.game, "puzzles");
            if (puzzles.size() == 8 && puzzles.get(0).tokens != null && puzzles.get(0).imageName.length() > 0) {
                break;
            }
        }
        // loadedKey records the asset path of the language and category that were loaded.
        assertEquals("en/animals.gan_", ReflectionHelpers.getField(MainActivity.game, "loadedKey"));
        for (WordInfo puzzle : puzzles) {
            // Each puzzle's syllable tokens must join back into exactly its letters.
            assertEquals(puzzle.letters, String.join("", puzzle.tokens));
        }
    }
}
