/*
 * Keeps the supported languages and the selected one, and shows the picker that changes it.
 * populateLanguages builds the list and must run first, since the other methods index into it; it
 * moves the device language, or English when that is not listed, to position 0. Selecting an
 * index, directly or by code, also resets the game's Greek pairs.
 */
package gr.prirorex.anagram;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

class LanguageManager {

    public int getSelectedIndex() {
        return selectedIndex;
    }

    ArrayList<LanguageEntry> languages;
    private int selectedIndex;

    public int findLocaleIndex() {
        // Looks for the device language, then English, then falls back to 0; on an unchanged list
        // from populateLanguages, either match is at index 0.
        String localeCode = Locale.getDefault().getLanguage();

        for(int i=0; i < languages.size(); i++) {
            if(languages.get(i).code.equals(localeCode))
                return i;
        }

        for(int i=0; i < languages.size(); i++) {
            if(languages.get(i).code.equals("en"))
                return i;
        }

        return 0;
    }

    void populateLanguages()
    {
        languages = new ArrayList<>();
        languages.add(new LanguageEntry("bg", "Български"));
        languages.add(new LanguageEntry("de", "Deutsche"));
        languages.add(new LanguageEntry("el", "Ελληνικά"));
        // Records English's index (3) before adding it, as the fallback when the device language
        // is not listed.
        int preferredLanguage = languages.size();
        languages.add(new LanguageEntry("en", "English"));
        languages.add(new LanguageEntry("es", "Español"));
        languages.add(new LanguageEntry("fr", "Français"));
        languages.add(new LanguageEntry("it", "Italiano"));
        languages.add(new LanguageEntry("nl", "Nethrlands"));
        languages.add(new LanguageEntry("pt", "Português"));
        languages.add(new LanguageEntry("ru", "Русский язык"));

        String loc = Locale.getDefault().getLanguage();

        for(int i =0; i < languages.size(); i++) {
            if(languages.get(i).code.equals(loc)) {
                preferredLanguage = i;
                break;
            }
        }

        // Move the device language (or English) to the top of the list.
        LanguageEntry le = languages.get(preferredLanguage);
        // With locale "fr", entry 5 is removed and put first, giving fr, bg, de, el, en and so on.
        languages.remove(preferredLanguage);
        languages.add(0, le);
    }

    void setSelectedIndex(int val) {
        selectedIndex = val;
        MainActivity.game.resetGreekPairs();
    }

    public void selectByCode(String code) {
        // An unknown code selects index 0, which after populateLanguages is the device language or
        // English.
        int index = 0;
        for( int i = 0; i < languages.size(); i++) {
            if(languages.get(i).code.equals(code)) {
                index = i;
                break;
            }
        }
        setSelectedIndex(index);
    }

    public String getSelectedCode() {
        // A negative index yields an empty code; getCurrentCode has no such check.
        if(selectedIndex < 0)
            return "";
        return languages.get(selectedIndex).code;
    }

    public String getSelectedCodeOrEmpty() {
        if(selectedIndex < 0)
            return "";
        return getCodeAt(selectedIndex);
    }

    protected Bitmap loadFlagBitmap(String code) {
        AssetManager assetManager = MainActivity.instance.getAssets();

        // Reads the flag from assets as "<code>.png"; try-with-resources closes the stream, and
        // any read error gives null.
        try (InputStream istr = assetManager.open(code + ".png"))
        {
            return BitmapFactory.decodeStream(istr);
        } catch (IOException e1)
        {
            e1.printStackTrace();
            return null;
        }
    }

    public String getCurrentCode() {
        return languages.get(selectedIndex).code;
    }

    public String getCodeAt(int i) {
        return languages.get(i).code;
    }

    void showLanguageDialog() {
        int size = MainActivity.getBoardSize();

        String title = MainActivity.instance.getResources().getString(R.string.selectlanguage);

        ListView lv = MainActivity.instance.buildBoard(title);

        // Flag icons are sized to an eighth of the board size.
        LanguageAdapter adapter = new LanguageAdapter(MainActivity.instance, size / 8);

        // Rows are added in list order, so a clicked position is also the index into languages.
        for(int i = 0; i < languages.size(); i++) {
            adapter.addItem(languages.get(i).displayName + " (" + languages.get(i).code + ")", loadFlagBitmap(languages.get(i).code));
        }

        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()  {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any exception from selectLanguage is printed and not passed on to the list view.
                try {
                    MainActivity.instance.selectLanguage(position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
