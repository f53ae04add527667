/*
 * Loads anagram puzzle categories from the app's assets, turns the chosen category's data file
 * into a shuffled, difficulty-tiered list of puzzles, and hands them out one at a time. Puzzles
 * are filtered by level, by sub-category and by words already found. setCategoryDir and
 * loadCategories fill the category list. selectCategory then loads the saved found words and
 * sub-categories and flags a reload. nextPuzzle goes through ensureLoaded, reloadIfNeeded,
 * openDecryptedStream and parseData, which also runs shuffleAndSort and assignTiers. Progress,
 * per-sub-category counters and the level are kept in the "default" SharedPreferences. Images come
 * from a cached asset read by loadImage, and syllable splitting fills each puzzle's tokens.
 */
package gr.prirorex.anagram;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Anagram game encapsulation in a class.
 */

public class AnagramGame {
    /** Recently shown puzzles, used to go back to a previous one. */
    private ArrayList<WordInfo> recentPuzzles = new ArrayList<>();

    /**
     * Set of words already found in the current category, keyed by the puzzle letters; every value
     * is 1. It is filled by loadUsedWords and saved joined with '|' by markFound, and parseData
     * and pickNextIndex skip any puzzle whose letters are in it.
     */
    private HashMap<String, Integer> usedWords = new HashMap<>();

    /** Greek consonant pairs that stay together in a syllable. */
    private HashMap<String, Integer> greekPairs = new HashMap<>();

    /** 0 for any level, 1 for easy, 2 for medium, 3 for hard. */
    private int level = 0;

    /** list of puzzles */
    private ArrayList<WordInfo> puzzles;

    /**
     * Difficulty mode. 0 disables the levels and 2 reverses their order.
     */
    private Integer difficultyMode = 0;

    /** Title string. */
    private String title = "";

    /** Index of category. */
    private int currentIndex;

    /** List of categories. */
    private ArrayList<WordEntry> categories;

    /** Asset last copied to the cache file. */
    private String lastAssetPath = "";

    /** lock for threads */
    private final Lock lock = new ReentrantLock();

    /** Asset folder of the categories. */
    private String categoryDir;
    /**
     * Data file path plus "_" plus selectedSub for the data last parsed by reloadIfNeeded; "-"
     * never equals a real key, so it forces the next reload to parse.
     */
    private String loadedKey = "";

    /**
     * Set by selectCategory and resetProgress and cleared by ensureLoaded, which then reloads
     * once.
     */
    private boolean reloadPending;

    /**
     * Sub-category entries, either from the "SUB" lines of the data file or from the copy cached
     * by loadSubCategories; the list pickers and selectSubCategory address them by position.
     */
    ArrayList<Candidate> subCategories;
    /**
     * Word of the chosen sub-category; empty means no sub-category filter, and several methods
     * turn null into empty before use.
     */
    private String selectedSub;

    /**
     * Copies in 1 KB chunks and stops as soon as a read returns no bytes or the end of the stream;
     * neither stream is closed here.
     */
    private void copyStream(InputStream is, OutputStream os) throws IOException {
        int bytesRead;
        byte[] buffer = new byte[1024];
        while ((bytesRead = is.read(buffer)) > 0) {
            os.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Returns exactly limit fields. Once limit fields are filled, the text still left is dropped,
     * and fields that were never reached are "". Only the first character after each match is
     * skipped, so splitter is meant to be one character long. Example: ("|", "a|b|c", 2) gives
     * ["a", "b"], and ("|", "a|", 4) gives ["a", "", "", ""].
     */
    private String[] splitLimited(String splitter, String input, int limit) {
        String[] result = new String[limit];
        int i = 0;
        while (!input.isEmpty() && ((i + 1) <= limit)) {
            int pos = input.indexOf(splitter);
            if (pos == -1) {
                result[i++] = input;
                break;
            }
            result[i++] = input.substring(0, pos);
            input = input.substring(pos + 1);
        }
        // Pads every field that was not reached with "", so callers can index up to limit - 1
        // without null checks.
        for (; i < limit; ++i) {
            result[i] = "";
        }
        return result;
    }


    /**
     * Reads the "key.key" asset, unmasks it with xorBytes against the repeated bytes of startkey,
     * and parses the result as an X.509-encoded RSA public key for openDecryptedStream.
     */
    private PublicKey loadPublicKey()
            throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        InputStream inputStream = MainActivity.instance.getAssets().open("key.key");
        DataInputStream in = new DataInputStream(inputStream);
        // The buffer is sized from available(), which this code takes to be the whole length of
        // the asset.
        int size = inputStream.available();
        byte[] key = new byte[size];
        in.readFully(key);
        in.close();
        final String startkey = "KEY_PLACEHOLDER";
        byte[] finalkey = new byte[size];
        xorBytes(key, size, startkey.getBytes(), startkey.length(), finalkey);

        X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(finalkey);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(pubKeySpec);
    }


    private InputStream openAsset(String fileName) throws IOException {
        return MainActivity.instance.getAssets().open(fileName);
    }

    /**
     * Data file layout: the first 256 bytes form one RSA block, decrypted with the asset key. Its
     * plaintext is put back at the front, and the rest of the file follows unchanged. The joined
     * bytes are a zip archive, and unzip returns its first entry. Example: a 1000-byte asset whose
     * block decrypts to 200 bytes gives len = 1000 - 256 + 200 = 944, with the remaining 744 bytes
     * read in at offset 200. Returns null when any of the caught exceptions occurs.
     */
    private InputStream openDecryptedStream() {
        String fileName = getDataFilePath();
        try {
            PublicKey publicKey = loadPublicKey();
            InputStream inputStream = openAsset(fileName);
            int len = inputStream.available();
            byte[] buf = new byte[256];
            inputStream.read(buf, 0, 256);
            byte[] out = RsaDecryptor.decrypt(publicKey, buf);
            len = len - 256 + out.length;
            byte[] newbuf = new byte[len];
            inputStream.read(newbuf, out.length, len - out.length);
            System.arraycopy(out, 0, newbuf, 0, out.length);

            return unzip(new ByteArrayInputStream(newbuf));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Shuffle the puzzles by giving them random scores and sorting them.
     */
    private void shuffleAndSort() {
        // Each puzzle gets a random score in [0, choice), where choice is 4 when pendingAction is
        // 1 and 10 otherwise. WordComparator then orders the list, so pickNextIndex's "first
        // match" is a random pick.
        Random generator = new Random();
        int choice = MainActivity.instance.pendingAction == 1 ? 4 : 10;
        for (int i = 0; i < puzzles.size(); i++) {
            puzzles.get(i).score = choice * generator.nextFloat();
        }
        Collections.sort(puzzles, new WordComparator());
    }

    /**
     * Parse anagram data.
     *
     * @param inputStream containing the data for parsing.
     * @param subs true to parse the sub categories only.
     */
    private void parseData(InputStream inputStream, boolean subs)  {
        if (selectedSub == null) {
            selectedSub = "";
        }
        // Every parse starts from empty lists and default mode, so a subs-only parse also wipes
        // the loaded puzzles; selectCategory relies on reloadPending to refill them.
        puzzles = new ArrayList<>();
        subCategories = new ArrayList<>();
        difficultyMode = 0;
        title = "";

        try {
            InputStreamReader isr = new InputStreamReader(inputStream);
            BufferedReader reader = new BufferedReader(isr);
            String nextLine;
            String line;
            int lineno = 0;
            boolean fixlevel = true;
            while ((line = reader.readLine()) != null) {
                ++lineno;
                if (lineno == 1) {
                    continue;
                }
                if (lineno == 2) {
                    title = line;
                    continue;
                }
                if (line.indexOf("|") != -1) {
                    String[] tokens = splitLimited("|", line, 10);
                    nextLine = tokens[5];
                    // Field 5 is a comma list of sub-categories. The line is kept only when
                    // selectedSub equals the whole field or one whole item of it, so "ab" does not
                    // match "abc".
                    if (!selectedSub.isEmpty()) {
                        boolean found = false;
                        if (nextLine.equals(selectedSub)) {
                            found = true;
                        } else {
                            while (!nextLine.isEmpty()) {
                                int ks = nextLine.indexOf(",");
                                if (ks == -1) {
                                    if (nextLine.equals(selectedSub)) {
                                        found = true;
                                    }
                                    break;
                                } else {
                                    if (nextLine.substring(0, ks).equals(selectedSub)) {
                                        found = true;
                                        break;
                                    }
                                    nextLine = nextLine.substring(ks + 1);
                                }
                            }
                        }
                        if (!found) {
                            continue;
                        }
                    }
                    if (subs) {
                        // no need to process the rest of the lines in the file, return gently
                        return;
                    }

                    WordInfo item = new WordInfo();
                    item.letters = tokens[0];
                    // Words already found never enter puzzles, so a category whose words are all
                    // found parses to an empty list.
                    if (usedWords.containsKey(item.letters)) {
                        continue;
                    }
                    item.definition = tokens[1];
                    item.description = tokens[2];
                    item.source = tokens[3];
                    item.imageName = tokens[4];
                    item.subCategories = tokens[5];
                    // The '|' wrapping lets pickNextIndex test whole items with its four patterns,
                    // and markFound splits on it.
                    if (!item.subCategories.isEmpty()) {
                        item.subCategories = "|" + item.subCategories + "|";
                    }
                    // The "0" prefix makes an empty field parse as 0, and " 12 " becomes "012",
                    // which is 12. A non-numeric field throws NumberFormatException, which the
                    // catch below does not handle.
                    item.length = Integer.parseInt("0" + tokens[6].trim());
                    if (fixlevel && (!item.definition.isEmpty())) {
                        fixlevel = false;
                    }
                    item.asked = false;
                    puzzles.add(item);
                } else {
                    int ks = line.indexOf(" ");
                    if (ks < 0) {
                        continue;
                    }
                    nextLine = line.substring(0, ks);
                    if (nextLine.equals("SUB")) {
                        // substring(4) drops "SUB ". With a limit of 3, a label that contains a
                        // comma keeps only the text before that comma, e.g. "a,5,x,y" gives label
                        // "x".
                        String[] tokens = splitLimited(",", line.substring(4), 3);
                        Candidate item = new Candidate();
                        item.word = tokens[0];
                        item.count = Integer.valueOf("0" + tokens[1]);
                        item.label = tokens[2];
                        subCategories.add(item);
                    } else if (nextLine.equals("LEVEL")) {
                        // substring(6) drops "LEVEL "; the value 0 disables levels and 2 reverses
                        // the tiers in assignTiers.
                        difficultyMode = Integer.parseInt("0" + line.substring(6));
                    }
                }
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // Shuffling first matters because assignTiers breaks ties in length by list position, so
        // puzzles of equal length fall on either side of a tier boundary at random.
        shuffleAndSort();
        assignTiers();
    }

    /**
     * Only the first zip entry is read into memory and returned as a byte stream; any further
     * entries are ignored.
     */
    private InputStream unzip(InputStream is) throws IOException {
        ByteArrayOutputStream baos = null;
        ZipInputStream zin = new ZipInputStream(is);
        byte[] buffer = new byte[1024];
        int read = 0;
        ZipEntry ze = zin.getNextEntry();
        if (ze != null) {
            baos = new ByteArrayOutputStream();
            while ((read = zin.read(buffer)) != -1) {
                baos.write(buffer, 0, read);
            }
            zin.closeEntry();
        }
        zin.close();
        return new ByteArrayInputStream(baos.toByteArray());
    }

    /**
     * Add new category to the list.
     *
     * @param name category
     * @param title category title
     * @param wordCount category words count
     * @param folder asset folder of the category, empty for the default one
     * @param photo category icon is a photo or not
     */
    private void addCategory(int id, int count, String name, String title, int wordCount, String folder, boolean photo) {
        WordEntry entry = new WordEntry();
        entry.name = name;
        entry.title = title;
        entry.wordCount = wordCount;
        entry.folder = folder;
        entry.photo = photo;
        categories.add(entry);
    }

    /**
     * Every asset is copied to one shared cache file, anagram.gin, and the copy is skipped when
     * the same asset was the last one copied. lastAssetPath is cleared before copying and set only
     * after the file is closed, so a copy that throws part way is never taken as current.
     */
    private String cacheAsset(String dirname, String filename) throws IOException {
        String fileName = MainActivity.instance.getApplicationContext().getCacheDir() + "/anagram.gin";
        String newPath = dirname + "/" + filename;
        if (newPath.equals(lastAssetPath)) {
            return fileName;
        }
        InputStream is = MainActivity.instance.getAssets().open(dirname + "/" + filename);
        lastAssetPath = "";
        OutputStream os = new FileOutputStream(fileName);
        copyStream(is, os);
        os.flush();
        os.close();
        is.close();
        lastAssetPath = newPath;
        return fileName;
    }

    /**
     * Make sure that puzzles array is set (reload if needed).
     */
    private void ensureLoaded() {
        boolean reloaded = false;
        if (reloadPending) {
            reloadPending = false;
            reloadIfNeeded(false);
            reloaded = true;
        }
        if ((puzzles == null) || (puzzles.size() == 0)) {
            // An empty list is left to nextPuzzle, which asks about the end of questions once.
            if (!reloaded) {
                reloadIfNeeded(false);
            }
        }
    }

    /**
     * Splits each puzzle's letters into syllable tokens with splitWord, reusing two 100-slot
     * buffers and copying out only the used part. The loop stops as soon as
     * MainActivity.backgroundThread is null or not running, so later entries may keep no tokens.
     * An entry whose split gives 0, e.g. in an unsupported language, keeps its earlier tokens.
     */
    void computeSyllables() {
        if (puzzles == null) {
            return;
        }
        String[] syllables = new String[100];
        String[] scratch = new String[100];
        for (WordInfo entry : puzzles) {
            if (MainActivity.backgroundThread != null && MainActivity.backgroundThread.isRunning()) {
                int num = splitWord(entry.letters, syllables, scratch);
                if (num != 0) {
                    entry.tokens = new String[num];
                    System.arraycopy(syllables, 0, entry.tokens, 0, num);
                }
                continue;
            }
            break;
        }
    }

    /**
     * The TreeMap key "%09d-%05d" zero-pads length and index, so string order equals numeric order
     * of length and then list position. Example with 10 puzzles: s3 = 3 and s3x2 = 6, so ranks 1-3
     * get tier 1, ranks 4-6 get tier 2 and ranks 7-10 get tier 3, with the shortest words in tier
     * 1. difficultyMode 2 swaps tiers 1 and 3.
     */
    private void assignTiers() {
        TreeMap<String, Integer> tm = new TreeMap<>();
        for (int i = 0; i < puzzles.size(); i++) {
            tm.put(String.format("%09d-%05d", puzzles.get(i).length, i), i);
        }
        int t = 0;
        Iterator<Map.Entry<String, Integer>> iter = tm.entrySet().iterator();
        int s3 = tm.size() / 3;
        int s3x2 = (tm.size() * 2) / 3;
        while (iter.hasNext()) {
            ++t;
            Map.Entry<String, Integer> entry = iter.next();
            int i = entry.getValue();
            int ps = 3;
            if (t <= s3) {
                ps = 1;
            } else if (t <= s3x2) {
                ps = 2;
            }
            if (difficultyMode == 2) {
                if (ps == 1) {
                    ps = 3;
                } else if (ps == 3) {
                    ps = 1;
                }
            }
            puzzles.get(i).difficulty = ps;
        }
    }

    /**
     * The pair table is filled only for "el"; for every other language it stays empty, so pair
     * lookups in the syllable splitters always miss.
     */
    void resetGreekPairs() {
        greekPairs.clear();
        if (MainActivity.languageManager.getSelectedCode().equals("el")) {
            fillGreekPairs();
        }
    }

    private void fillGreekPairs() {
        greekPairs.put("ΒΓ", 1);
        greekPairs.put("ΒΔ", 1);
        greekPairs.put("ΒΛ", 1);
        greekPairs.put("ΒΡ", 1);
        greekPairs.put("ΓΔ", 1);
        greekPairs.put("ΓΚ", 1);
        greekPairs.put("ΓΛ", 1);
        greekPairs.put("ΓΝ", 1);
        greekPairs.put("ΓΡ", 1);
        greekPairs.put("ΔΝ", 1);
        greekPairs.put("ΔΡ", 1);
        greekPairs.put("ΘΛ", 1);
        greekPairs.put("ΘΝ", 1);
        greekPairs.put("ΘΡ", 1);
        greekPairs.put("ΚΒ", 1);
        greekPairs.put("ΚΛ", 1);
        greekPairs.put("ΚΝ", 1);
        greekPairs.put("ΚΡ", 1);
        greekPairs.put("ΚΤ", 1);
        greekPairs.put("ΜΝ", 1);
        greekPairs.put("ΜΠ", 1);
        greekPairs.put("ΝΤ", 1);
        greekPairs.put("ΠΛ", 1);
        greekPairs.put("ΠΝ", 1);
        greekPairs.put("ΠΡ", 1);
        greekPairs.put("ΠΤ", 1);
        greekPairs.put("ΠΦ", 1);
        greekPairs.put("ΣΒ", 1);
        greekPairs.put("ΣΓ", 1);
        greekPairs.put("ΣΘ", 1);
        greekPairs.put("ΣΚ", 1);
        greekPairs.put("ΣΛ", 1);
        greekPairs.put("ΣΜ", 1);
        greekPairs.put("ΣΝ", 1);
        greekPairs.put("ΣΠ", 1);
        greekPairs.put("ΣΤ", 1);
        greekPairs.put("ΣΦ", 1);
        greekPairs.put("ΣΧ", 1);
        greekPairs.put("ΤΖ", 1);
        greekPairs.put("ΤΜ", 1);
        greekPairs.put("ΤΡ", 1);
        greekPairs.put("ΤΣ", 1);
        greekPairs.put("ΦΘ", 1);
        greekPairs.put("ΦΚ", 1);
        greekPairs.put("ΦΛ", 1);
        greekPairs.put("ΦΡ", 1);
        greekPairs.put("ΦΤ", 1);
        greekPairs.put("ΦΧ", 1);
        greekPairs.put("ΧΘ", 1);
        greekPairs.put("ΧΛ", 1);
        greekPairs.put("ΧΝ", 1);
        greekPairs.put("ΧΡ", 1);
        greekPairs.put("ΧΤ", 1);
    }

    /**
     * Sets c[i] = a[i] XOR b[i % m] for the first n bytes, repeating b as needed; m must be above
     * 0. Mapping negative bytes into 0..255 does not change the low 8 bits that the cast keeps.
     */
    private void xorBytes(byte[] a, int n, byte[] b, int m, byte[] c) {
        for (int i = 0; i < n; ++i) {
            int aa = a[i] < 0 ? 256 + a[i] : a[i];
            int j = i % m;
            int bb = b[j] < 0 ? 256 + b[j] : b[j];
            c[i] = (byte) (aa ^ bb);
        }
    }


    /**
     * Sub-categories are cached in preferences under "sub_" plus the data file path, as
     * "52:word,count,label:word,count,label...". The entries are read only when the first field
     * equals "52", the same value written below. Otherwise the data file is parsed in subs-only
     * mode and the cache is written. In cached entries, ':' separates entries and the label is
     * everything after the second comma, so it may contain commas. Entries missing a comma or with
     * a non-numeric count are skipped.
     */
    private void loadSubCategories() {
        String shared = "sub_" + getDataFilePath();
        SharedPreferences settings = MainActivity.instance.getSharedPreferences("default", Context.MODE_PRIVATE);
        String tx = settings.getString(shared, "");
        String s;
        int ds = tx.indexOf(":");
        if (ds < 0) {
            s = tx;
            tx = "";
        } else {
            s = tx.substring(0, ds);
            tx = tx.substring(ds + 1);
        }
        if (s.equals(String.valueOf(52))) {
            subCategories = new ArrayList<>();
            while (!tx.isEmpty()) {
                Candidate candidate = new Candidate();
                ds = tx.indexOf(":");
                if (ds < 0) {
                    s = tx;
                    tx = "";
                } else {
                    s = tx.substring(0, ds);
                    tx = tx.substring(ds + 1);
                }
                ds = s.indexOf(",");
                if (ds < 0) {
                    continue;
                }
                candidate.word = s.substring(0, ds);
                s = s.substring(ds + 1);
                ds = s.indexOf(",");
                if (ds < 0) {
                    continue;
                }
                try {
                    candidate.count = Integer.parseInt(s.substring(0, ds));
                } catch (NumberFormatException e) {
                    continue;
                }
                candidate.label = s.substring(ds + 1);
                subCategories.add(candidate);
            }
        } else {
            // This subs-only parse also resets puzzles and title through parseData; the caller's
            // reload flag refills them.
            InputStream inputStream = openDecryptedStream();
            parseData(inputStream, true);
            String value = String.valueOf(52);
            for (Candidate item : subCategories) {
                value += ":" + item.word + "," + String.valueOf(item.count) + "," + item.label;
            }
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(shared, value);
            editor.apply();
        }
    }

    /**
     * Reads two bytes as an unsigned little-endian number: the bytes 0x34, 0x12 give 0x1234 =
     * 4660.
     */
    private int readShort(RandomAccessFile f) throws IOException {
        byte[] bytes = new byte[2];
        f.read(bytes, 0, 2);
        int len = 0;
        for (int i = bytes.length - 1; i >= 0; --i) {
            len <<= 8;
            len += (bytes[i] >= 0) ? bytes[i] : bytes[i] + 256;
        }
        return len;
    }


    /**
     * Returns the index of the first puzzle that is not asked, not found, at the current level
     * (only when levels are enabled), in the selected sub-category and not already used. Because
     * the list was shuffled by score, "first" here gives a random pick. If nothing matches, every
     * puzzle not found is marked not asked again and the level filter alone is applied. It returns
     * -1 only when even that finds nothing.
     */
    private int pickNextIndex() {
        int size = puzzles.size();
        int[] indices = new int[size];
        int matching = 0;
        for (int i = 0; i < size; ++i) {
            WordInfo entry = puzzles.get(i);
            if (entry.asked || entry.found) continue;
            // The level filter applies only when a level is chosen and the file enables levels;
            // otherwise every tier qualifies.
            if (level != 0 && difficultyMode != 0 && entry.difficulty != level) continue;
            // parseData stores subCategories wrapped in '|'. The four patterns match selectedSub
            // as a whole comma-separated item at the start, in the middle or at the end, so one
            // name that contains another does not match.
            if (!selectedSub.isEmpty() &&
                    !(entry.subCategories.contains("|" + selectedSub + "|") ||
                            entry.subCategories.contains("|" + selectedSub + ",") ||
                            entry.subCategories.contains("," + selectedSub + ",") ||
                            entry.subCategories.contains("," + selectedSub + "|"))) {
                continue;
            }
            if (usedWords.containsKey(entry.letters)) continue;
            indices[matching++] = i;
        }
        if (matching == 0) {
            // On this second pass the asked flag is cleared for every entry not found, including
            // entries the level filter then skips.
            for (int i = 0; i < size; ++i) {
                WordInfo entry = puzzles.get(i);
                if (entry.found) continue;
                entry.asked = false;
                if (level != 0 && difficultyMode != 0 && entry.difficulty != level) continue;
                indices[matching++] = i;
            }
        }
        if (matching == 0) {
            return -1;
        }
        return indices[0];
    }

    /**
     * Splits one upper-case Greek word into syllables. The vowels are the seven unaccented
     * capitals, so accented or lower-case letters count as consonants. A vowel joins the current
     * syllable unless it follows another vowel that does not form one of the six listed pairs. A
     * consonant after a vowel starts a new syllable, except as the word's last letter. Between two
     * consonants, a pair listed in greekPairs stays together. Otherwise the earlier consonant
     * moves back to close the previous syllable. Example: "ΑΡΤΟΣ" gives ΑΡ|ΤΟΣ and "ΑΣΤΡΟ" gives
     * Α|ΣΤΡΟ. Returns the number of slots filled; result needs one slot per letter.
     */
    private int splitGreekSyllables(String word, String[] result) {
        String vowels = "ΑΕΗΙΟΥΩ";
        String previous = "--";
        int j = 0;
        for (int i = 0; i < word.length(); ++i) {
            String current = word.substring(i, i + 1);
            if (i == 0) {
                result[j++] = current;
            } else if (vowels.contains(current)) {
                if (vowels.contains(previous)) {
                    String p2 = previous + current;
                    if (p2.equals("ΟΥ") || p2.equals("ΑΥ") || p2.equals("ΕΥ") ||
                            p2.equals("ΟΙ") || p2.equals("ΕΙ") || p2.equals("ΑΙ")) {
                        result[j - 1] = result[j - 1] + current;
                    } else {
                        if (vowels.contains(previous)) {
                            result[j++] = current;
                        } else {
                            result[j - 1] = current;
                        }
                    }
                } else {
                    result[j - 1] = result[j - 1] + current;
                }
            } else {
                if (vowels.contains(previous)) {
                    if (i == word.length() - 1) {
                        result[j - 1] = result[j - 1] + current;
                    } else {
                        result[j++] = current;
                    }
                } else {
                    // At the second letter there is no earlier syllable to hand a consonant back
                    // to, so the two leading consonants stay together.
                    if (i == 1) {
                        result[j - 1] = result[j - 1] + current;
                    } else {
                        String p2 = previous + current;
                        if (greekPairs.containsKey(p2)) {
                            result[j - 1] = result[j - 1] + current;
                        } else {
                            // Moves the lone previous consonant back: in "ΑΡΤΟΣ", [Α, Ρ] becomes
                            // [ΑΡ, Τ] when Τ arrives.
                            if (j > 1) {
                                result[j - 2] = result[j - 2] + result[j - 1];
                                result[j - 1] = current;
                            } else {
                                result[j++] = current;
                            }
                        }
                    }
                }
            }
            previous = current;
        }
        return j;
    }

    /**
     * Same scheme as the Greek splitter over the vowels AEIOU. Example: "TABLE" gives TAB|LE,
     * because "BL" is not in greekPairs, so B moves back and L starts the next syllable. "POEM"
     * gives PO|EM, because "OE" is not among the listed pairs and the final M joins the last
     * syllable.
     */
    private int splitLatinSyllables(String word, String[] result) {
        String vowels = "AEIOU";
        String previous = "--";
        int j = 0;
        for (int i = 0; i < word.length(); ++i) {
            String current = word.substring(i, i + 1);
            if (i == 0) {
                result[j++] = current;
            } else if (vowels.contains(current)) {
                if (vowels.contains(previous)) {
                    String p2 = previous + current;
                    if (p2.equals("ΟΥ") || p2.equals("ΑΥ") || p2.equals("ΕΥ") ||
                            p2.equals("ΟΙ") || p2.equals("ΕΙ") || p2.equals("ΑΙ")) {
                        result[j - 1] = result[j - 1] + current;
                    } else {
                        if (vowels.contains(previous)) {
                            result[j++] = current;
                        } else {
                            result[j - 1] = result[j - 1] + current;
                        }
                    }
                } else {
                    result[j - 1] = result[j - 1] + current;
                }
            } else {
                if (vowels.contains(previous)) {
                    if (i == word.length() - 1) {
                        result[j - 1] = result[j - 1] + current;
                    } else {
                        result[j++] = current;
                    }
                } else {
                    if (i == 1) {
                        result[j - 1] = result[j - 1] + current;
                    } else {
                        String p2 = previous + current;
                        if (greekPairs.containsKey(p2)) {
                            result[j - 1] = current;
                        } else {
                            if (j > 1) {
                                result[j - 2] = result[j - 2] + result[j - 1];
                                result[j - 1] = current;
                            } else {
                                result[j++] = current;
                            }
                        }
                    }
                }
            }
            previous = current;
        }
        return j;
    }

    String getTitle() {
        return title;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Returns "" unless categories is loaded and currentIndex is within it.
     */
    String getCategoryName() {
        if (categories == null) {
            return "";
        }
        if (currentIndex < 0) {
            return "";
        }
        if (currentIndex < categories.size()) {
            return categories.get(currentIndex).name;
        }
        return "";
    }

    boolean hasPhoto() {
        if (categories == null) {
            return false;
        }
        if (currentIndex < 0) {
            return false;
        }
        if (currentIndex < categories.size()) {
            return categories.get(currentIndex).photo;
        }
        return false;
    }

    /**
     * Returns 0 whenever there is no valid category, no level is chosen or the data file disables
     * levels, so callers see "any level" in all those cases.
     */
    int getLevel() {
        if (categories == null) {
            return 0;
        }
        if (currentIndex < 0) {
            return 0;
        }
        if (currentIndex >= categories.size()) {
            return 0;
        }
        if (level <= 0 || difficultyMode == 0) {
            return 0;
        }
        return level;
    }

    String getCategoryTitle() {
        if (categories == null) {
            return "";
        }
        if (currentIndex < 0) {
            return "";
        }
        if (currentIndex < categories.size()) {
            return categories.get(currentIndex).title;
        }
        return "";
    }

    String getCategoryId() {
        if (categories == null) {
            return "";
        }
        if (currentIndex < 0) {
            return "";
        }
        if (currentIndex < categories.size()) {
            return categories.get(currentIndex).name;
        }
        return "";
    }

    /**
     * Looks up the count of the entry whose word equals selectedSub; an empty selection matches an
     * entry with an empty word, and no match gives 0.
     */
    int getSubCategoryCount() {
        if (selectedSub == null) {
            selectedSub = "";
        }
        int count = 0;
        for (Candidate item : subCategories) {
            if (item.word.equals(selectedSub)) {
                count = item.count;
                break;
            }

        }
        return count;
    }

    /**
     * Returns the selected word only if it is still in subCategories, so a stale selection reads
     * as "".
     */
    String getSelectedSubKey() {
        if (selectedSub.isEmpty()) {
            return "";
        }
        for (int i = 0; i < subCategories.size(); ++i) {
            if (subCategories.get(i).word.equals(selectedSub)) {
                return subCategories.get(i).word;
            }
        }
        return "";
    }

    String getSelectedSubLabel() {
        if (selectedSub.isEmpty()) {
            return "";
        }
        for (int i = 0; i < subCategories.size(); ++i) {
            if (subCategories.get(i).word.equals(selectedSub)) {
                return subCategories.get(i).label;
            }
        }
        return "";
    }

    /**
     * Builds "<categoryDir>/<name>.gan". The same string is part of the preference keys for
     * sub-category counters and the sub-category cache, so changing it disconnects saved progress.
     */
    String getDataFilePath() {
        if (currentIndex < 0) {
            return "";
        }
        return categoryDir + "/" + categories.get(currentIndex).name + ".gan";
    }

    /**
     * The image asset, from the category's own folder or from categoryDir, starts with a 2-byte
     * little-endian length. That is followed by a header line of '$'-separated records
     * "name|start|size". The image bytes start at 2 + length + start. Each record must be followed
     * by a '$', or the lookup returns null. Example: length 120 and record "cat.jpg|500|2048" read
     * 2048 bytes from position 622.
     */
    Bitmap loadImage(String fileName) {
        WordEntry entry = categories.get(currentIndex);
        String dirname = entry.folder.isEmpty() ? categoryDir : entry.folder;
        try (RandomAccessFile f = new RandomAccessFile(new File(cacheAsset(dirname, entry.name + ".gin")), "r")) {
            int offset = readShort(f);
            String hdr = "$" + f.readLine();
            offset += 2;
            int ks = hdr.indexOf("$" + fileName);
            if (ks < 0) {
                return null;
            }
            ks++;
            int limit = hdr.indexOf("$", ks);
            if (limit < 0) {
                return null;
            }
            String line = hdr.substring(ks, limit);
            String[] s = line.split(Pattern.quote("|"));
            if (s.length < 3) {
                return null;
            }
            int start = Integer.parseInt(s[1]);
            int size = Integer.parseInt(s[2]);
            byte[] buffer = new byte[size];

            f.seek(offset + start);
            f.read(buffer, 0, size);
            return BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Found words are capped at the category's word count: 12 used words with a count of 10 show
     * "10/10".
     */
    String getProgressText() {
        int max = 0;
        if (categories != null && currentIndex >= 0 && currentIndex < categories.size()) {
            max = categories.get(currentIndex).wordCount;
        }
        int found = max;
        if (usedWords.size() <= max) {
            found = usedWords.size();
        }
        return String.valueOf(found) + "/" + String.valueOf(max);
    }

    boolean isPhoto() {
        if (categories == null) {
            return false;
        }
        if (currentIndex < 0) {
            return false;
        }
        if (currentIndex < categories.size()) {
            return categories.get(currentIndex).photo;
        }
        return false;
    }

    /**
     * Parses the current category's file unless it is already loaded for the selected
     * sub-category, the only one whose puzzles parseData keeps. With nowait true, it returns
     * at once if another thread holds the lock; otherwise it polls every 10 ms until it gets the
     * lock. loadedKey is set only after parsing, so a failed or skipped call leaves a reload still
     * due.
     */
    void reloadIfNeeded(boolean nowait) {
        if (currentIndex == -1) {
            return;
        }
        if (!lock.tryLock()) {
            if (!nowait) {
                // Polls instead of blocking so the waiting thread sleeps 10 ms between attempts;
                // an interrupt is only printed and the polling goes on.
                while (!lock.tryLock()) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                return;
            }
        }
        try {
            // The key includes selectedSub because parseData keeps only that sub-category's
            // puzzles, so a change of sub-category alone forces a new parse.
            String current = getDataFilePath() + "_" + selectedSub;
            if (!current.equals(loadedKey)) {
                InputStream fis = openDecryptedStream();
                parseData(fis, false);
                loadedKey = current;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * currentIndex is set first because getDataFilePath and the used-words key depend on it.
     * loadSubCategories may run a subs-only parse that empties puzzles, which is why the reload is
     * left pending and loadedKey is set to "-". The background thread is then asked to refresh for
     * the new data file.
     */
    public void selectCategory(int index) {
        currentIndex = index;
        recentPuzzles.clear();
        reloadPending = true;
        loadedKey = "-";
        selectedSub = "";
        loadUsedWords();
        loadSubCategories();
        MainActivity.backgroundThread.requestRefresh(getDataFilePath());
    }

    /**
     * An unknown name falls back to the first of the listed category names that exists, then to
     * index 0.
     */
    void selectCategoryByName(String name) {
        int index = -1;
        for (int i = 0; i < categories.size(); ++i) {
            if (categories.get(i).name.equals(name)) {
                index = i;
                break;
            }
        }

        if (index != -1) {
            selectCategory(index);
            return;
        }

        String[] fallbacks = {"ainigmata", "riddles", "proverbs", "olympicsports"};
        for (String fallback : fallbacks) {
            for (int i = 0; i < categories.size(); ++i) {
                if (categories.get(i).name.equals(fallback)) {
                    selectCategory(i);
                    return;
                }
            }
        }
        selectCategory(0);
    }

    /**
     * Row height is a tenth of the board size, with text at 70% of it. Each label shows how many
     * non-empty '|'-separated words are saved for the category, out of its word count. The
     * appended '|' makes the last word count. The shade is count * 7 / wordCount truncated, so 5
     * of 20 gives 1. Categories with nothing found get no shade and draw white with black text.
     * Tapping a row passes its position to MainActivity.selectCategory.
     */
    void showCategoryList() {
        int rowheight = MainActivity.getBoardSize() / 10;
        int fontsize = (int) (rowheight * 0.7);

        String msg = MainActivity.instance.getResources().getString(R.string.select_category);
        ListView board = MainActivity.instance.buildBoard(msg);
        ArrayList<String> names = new ArrayList<>();
        SharedPreferences settings = MainActivity.instance.getApplicationContext().getSharedPreferences("default", Context.MODE_PRIVATE);
        HashMap<Integer, Integer> colors = new HashMap<>();
        ArrayList<String> labels = new ArrayList<>();
        int shade;
        for (int i = 0; i < categories.size(); ++i) {
            String title = categories.get(i).title;
            if (categories.get(i).photo) {
                title += " " + MainActivity.instance.getString(R.string.photo);
            }
            int count = 0;
            String key = MainActivity.languageManager.getSelectedCode() + "-" + categories.get(i).name;
            String tx = settings.getString("pref_used_words_" + key, "") + "|";

            while (!tx.isEmpty()) {
                int ks = tx.indexOf("|");
                if (ks == -1) {
                    break;
                }
                if (ks > 0) {
                    ++count;
                }
                tx = tx.substring(ks + 1);
            }
            String sk = title + " (" + String.valueOf(count) + "/" + String.valueOf(categories.get(i).wordCount) + ")";
            if (count > 0) {
                shade = (int) (count * 7.0 / categories.get(i).wordCount);
                colors.put(i, shade);
            }
            labels.add(sk);
        }
        // The adapter starts from an empty list and gets the labels through add below. getView
        // inflates a fresh row each time and indexes labels and colors by position, so both must
        // stay in the same order as categories.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(MainActivity.instance, R.layout.table1_row, names) {
            public View getView(int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = MainActivity.instance.getLayoutInflater();
                View row = inflater.inflate(R.layout.table1_row, null, true);
                BigTextView textView = row.findViewById(R.id.row);
                if (position < labels.size() && position >= 0) {
                    textView.setText(labels.get(position));
                }
                int z = -1;
                if (colors.containsKey(position)) {
                    z = colors.get(position);
                }
                int fc;
                if (z >= 0) {
                    textView.setBackgroundColor(MainActivity.controller.getRainbowColor(z));
                    fc = MainActivity.controller.getAccentColor(z);
                } else {
                    textView.setBackgroundColor(Color.rgb(255, 255, 255));
                    fc = Color.rgb(0, 0, 0);
                }
                textView.setTextColor(fc);
                textView.setTextSize(fontsize);
                textView.centerVertically();
                row.setMinimumHeight(rowheight);
                return textView;
            }

        };
        for (String item : labels) {
            adapter.add(item);
        }
        board.setAdapter(adapter);
        board.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    MainActivity.instance.selectCategory(position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * Builds the sub-category picker. A named sub-category shows its saved "foundsub_" counter.
     * The entry with an empty word stands for the whole category and counts saved words as
     * separators plus one, so "a|b|c" gives 3. Shades use found * 7 / count as in the category
     * list, and -1 marks a white row. Tapping passes the position to
     * MainActivity.selectSubCategory, whose positions match subCategories.
     */
    void showSubCategoryList() {
        int rowheight = MainActivity.getBoardSize() / 10;
        int fontsize = (int) (rowheight * 0.7);


        String msg = MainActivity.instance.getResources().getString(R.string.selectsub);
        ListView board = MainActivity.instance.buildBoard(msg);
        ArrayList<String> names = new ArrayList<>();
        SharedPreferences settings = MainActivity.instance.getApplicationContext().getSharedPreferences("default", Context.MODE_PRIVATE);

        final ArrayList<String> labels = new ArrayList<>();
        int[] colors = new int[subCategories.size()];
        for (Candidate item : subCategories) {
            long found;
            if (!item.word.isEmpty()) {
                found = settings.getLong("foundsub_" + getDataFilePath() + "_" + item.word, 0);
            } else {
                String key = "pref_used_words_" + MainActivity.languageManager.getSelectedCode() + "-" + getCategoryName();
                String words = settings.getString(key, "");
                found = 0;
                for (int k = 0; k < words.length(); ++k) {
                    if (words.charAt(k) == '|') {
                        ++found;
                    }
                }
                if (!words.isEmpty()) {
                    ++found;
                }
            }
            String sk = item.label + " (" + String.valueOf(found) + "/" + Integer.toString(item.count) + ")";
            int shade = (int) (found * 7.0 / item.count);
            if (found > 0) {
                colors[labels.size()] = shade;
            } else {
                colors[labels.size()] = -1;
            }
            labels.add(sk);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(MainActivity.instance, R.layout.table1_row, names) {
            public View getView(int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = MainActivity.instance.getLayoutInflater();
                View row = inflater.inflate(R.layout.table1_row, null, true);
                BigTextView textView = row.findViewById(R.id.row);
                textView.setText(labels.get(position));

                int fc;
                int z = colors[position];
                if (z >= 0) {
                    textView.setBackgroundColor(MainActivity.controller.getRainbowColor(z));
                    fc = MainActivity.controller.getAccentColor(z);
                } else {
                    textView.setBackgroundColor(Color.rgb(255, 255, 255));
                    fc = Color.rgb(0, 0, 0);
                }
                textView.setTextColor(fc);
                textView.setTextSize(fontsize);
                textView.centerVertically();
                row.setMinimumHeight(rowheight);
                return textView;
            }

        };
        String key = MainActivity.languageManager.getSelectedCode() + "-" + getCategoryName();
        String tx = settings.getString("pref_used_words_" + key, "") + "|";

        while (!tx.isEmpty()) {
            int ks = tx.indexOf("|");
            if (ks == -1) {
                break;
            }
            tx = tx.substring(ks + 1);
        }
        for (String item : labels) {
            adapter.add(item);
        }
        board.setAdapter(adapter);
        board.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    MainActivity.instance.selectSubCategory(position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
    }

    String getSelectedSub() {
        return selectedSub;
    }

    /**
     * Each line of categories.txt is id|count|name|title|wordCount|photo|folder. The "0" prefix
     * makes empty count fields 0, but an empty or non-numeric id throws. setCategoryDir must run
     * first so that categories is not null. Returns the number of categories read.
     */
    int loadCategories() throws IOException {
        categories.clear();
        String fileName = categoryDir + "/categories.txt";
        InputStream is = MainActivity.instance.getAssets().open(fileName);
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader reader = new BufferedReader(isr);
        String line;
        while ((line = reader.readLine()) != null) {
            String[] tokens = splitLimited("|", line, 7);
            int id = Integer.parseInt(tokens[0]);
            int count = Integer.parseInt("0" + tokens[1]);
            String name = tokens[2];
            String title = tokens[3];
            int wordCount = Integer.parseInt("0" + tokens[4]);
            boolean photo = tokens[5].equals("photo");
            addCategory(id, count, name, title, wordCount, tokens[6], photo);
        }
        reader.close();
        return categories.size();
    }

    /**
     * The saved string is '|'-joined. The '|' appended here makes the loop also pick up the last
     * word, and empty items or repeats are skipped. Example: "ab|cd" yields ab and cd.
     */
    public void loadUsedWords() {
        usedWords.clear();
        String key = MainActivity.instance.getUsedWordsKey();
        SharedPreferences setting = MainActivity.instance.getApplicationContext().getSharedPreferences("default", Context.MODE_PRIVATE);
        String tx = setting.getString(key, "") + "|";
        while (true) {
            int ks = tx.indexOf("|");
            if (ks == -1) {
                break;
            }
            key = tx.substring(0, ks);
            tx = tx.substring(ks + 1);
            if (usedWords.containsKey(key)) {
                continue;
            }
            if (key.isEmpty()) {
                continue;
            }
            usedWords.put(key, 1);
        }
    }

    /**
     * Clears the found words and sub-category counters for the current category. Setting loadedKey
     * to "-" can never match a real key, so the next access always parses again.
     */
    void resetProgress() {
        usedWords.clear();
        reloadPending = true;
        puzzles.clear();
        loadedKey = "-";
        SharedPreferences settings = MainActivity.instance.getApplicationContext().getSharedPreferences("default", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(MainActivity.instance.getUsedWordsKey(), "");
        // The "finish_" flag for this key is set to 1 together with clearing the word list.
        editor.putLong("finish_" + MainActivity.instance.getUsedWordsKey(), 1);
        editor.putString(MainActivity.instance.getUsedWordsKey(), "");

        // Only the counters of the sub-categories currently in subCategories are zeroed.
        for (Candidate sub : subCategories) {
            editor.putLong("foundsub_" + getDataFilePath() + "_" + sub.word, 0);
        }
        editor.apply();
    }

    /**
     * Records the word as found and saves the whole set again, joined with '|'. It increments the
     * found counter for each sub-category of the entry. The found flag keeps the entry from
     * being picked again in this session.
     */
    protected void markFound(WordInfo entry) {
        usedWords.put(entry.letters, 1);
        SharedPreferences settings = MainActivity.instance.getApplicationContext().getSharedPreferences("default", Context.MODE_PRIVATE);
        String joined = TextUtils.join("|", usedWords.keySet().toArray(new String[0]));
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(MainActivity.instance.getUsedWordsKey(), joined);
        // subCategories is "|a,b|"; its commas become '|' too, so each sub-category counts alone.
        String ranges = entry.subCategories.replace(",", "|");
        // Example: "|a,b|" becomes "|a|b|", giving the keys "", "a", "b" and ""; the empty ones
        // are skipped, so "a" and "b" each gain one.
        while (!ranges.isEmpty()) {
            int ks = ranges.indexOf("|");
            String key;
            if (ks < 0) {
                key = ranges;
                ranges = "";
            } else {
                key = ranges.substring(0, ks);
                ranges = ranges.substring(ks + 1);
            }
            if (key.isEmpty()) {
                continue;
            }
            String mm = "foundsub_" + getDataFilePath() + "_" + key;
            long sumfound = settings.getLong(mm, 0) + 1;
            editor.putLong(mm, sumfound);
        }
        editor.apply();
        entry.found = true;
    }

    /**
     * Returns the next puzzle, or the one before the current puzzle when previous is true and at
     * least two are in recentPuzzles. Note that pickNextIndex still runs first, and on its empty
     * pass it may reset asked flags. If nothing is found, the level is raised one step at a time
     * up to 3. When no puzzle is left, confirmEndOfQuestions is called and null is returned.
     */
    WordInfo nextPuzzle(boolean previous) {
        ensureLoaded();
        int index = pickNextIndex();
        if (previous && recentPuzzles.size() > 1) {
            WordInfo currentPuzzle = recentPuzzles.get(recentPuzzles.size() - 2);
            recentPuzzles.remove(recentPuzzles.size() - 2);
            return currentPuzzle;
        }
        // Each pass either raises the level through setLevel, which also saves it and re-tiers, or
        // ends once level 3 is reached. A match at any level breaks out, and no match at level 3
        // ends the questions with null.
        while (true) {
            if (index >= 0) break;
            if (level < 3) {
                setLevel(level + 1);
                index = pickNextIndex();
            }
            if (index < 0 && level >= 3) {
                MainActivity.controller.confirmEndOfQuestions();
                return null;
            }
        }

        WordInfo chosenItem = puzzles.get(index);
        // Turns each literal backslash-n in the text into a blank line; the entry is changed in
        // place, so later calls find nothing to replace.
        chosenItem.description = chosenItem.description.replace("\\n", "\n\n");
        puzzles.get(index).asked = true;
        recentPuzzles.add(chosenItem);
        // The history is capped at 20 entries by dropping the oldest one.
        int depth = 20;
        if (recentPuzzles.size() > depth) {
            recentPuzzles.remove(0);
        }
        return chosenItem;
    }

    /**
     * The early return compares the unclamped value, and clamping keeps level within 0..3. The
     * saved key combines categoryDir, selectedSub and the category title, so each sub-category
     * keeps its own level. Clearing recentPuzzles means "previous" cannot step back past a level
     * change. assignTiers runs again over the loaded list.
     */
    void setLevel(int diff) {
        if (this.level == diff) {
            return;
        }
        this.level = diff;
        if (level < 0) {
            level = 0;
        } else if (level > 3) {
            level = 3;
        }
        String key = categoryDir + "_" + selectedSub + "_" + categories.get(currentIndex).title + "_level";
        SharedPreferences settings = MainActivity.instance.getApplicationContext().getSharedPreferences("default", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, level);
        editor.apply();

        recentPuzzles.clear();

        assignTiers();
    }

    /**
     * A position past the end of subCategories clears the selection, and picking the current
     * selection changes nothing. No reload happens here; reloadIfNeeded notices the new key on the
     * next access.
     */
    void selectSubCategory(int chosen) {
        if (selectedSub == null) {
            selectedSub = "";
        }
        if (chosen >= subCategories.size()) {
            if (selectedSub.equals("")) {
                return;
            }
            selectedSub = "";
        } else {
            String s = subCategories.get(chosen).word;
            if (s.equals(selectedSub)) {
                return;
            }
            setSelectedSub(s);
        }
    }

    /**
     * A name that is not found selects position 0.
     */
    void selectSubCategoryByName(String sub) {
        int index = 0;
        for (int i = 0; i < subCategories.size(); ++i) {
            if (subCategories.get(i).word.equals(sub)) {
                index = i;
                break;
            }
        }
        selectSubCategory(index);
    }

    void setSelectedSub(String value) {
        selectedSub = value;
    }

    /**
     * Sets level 1 when the file enables levels and 0 otherwise, directly on the field, so nothing
     * is saved and the tiers are not recomputed.
     */
    void updateLevelFromMode() {
        level = (difficultyMode > 0) ? 1 : 0;
    }

    /**
     * Returns the previous index and leaves no category selected with an empty list, so
     * loadCategories has to follow before any category access.
     */
    int setCategoryDir(String assetDir) {
        categoryDir = assetDir;
        int lastIndex = currentIndex;
        currentIndex = -1;
        categories = new ArrayList<>();
        return lastIndex;
    }

    /**
     * Splits the text on spaces, writes each word's syllables to puzzle, and puts a " " token
     * between words. Example in Greek: "ΑΡΤΟΣ ΝΕΟ" gives ΑΡ, ΤΟΣ, " ", ΝΕ, Ο and returns 5. A
     * language other than Greek or the six listed codes returns 0 at once. puzzle must have room
     * for every syllable and separator, or an ArrayIndexOutOfBoundsException is thrown.
     */
    int splitWord(String s, String[] puzzle, String[] scratch) {
        if (s == null) {
            return 0;
        }
        String lang = MainActivity.languageManager.getSelectedCode();
        int index = 0;
        while (!s.isEmpty()) {
            String currentToken;
            int ks = s.indexOf(" ");
            if (ks < 0) {
                currentToken = s;
                s = "";
            } else {
                currentToken = s.substring(0, ks);
                s = s.substring(ks + 1);
            }
            int num;
            if (lang.equals("el")) {
                // Grows scratch for long Greek words; the larger array lives only in this call.
                if (currentToken.length() > scratch.length) {
                    scratch = new String[currentToken.length()];
                }
                num = splitGreekSyllables(currentToken, scratch);
            } else if (lang.equals("en") || lang.equals("es") || lang.equals("fr") ||
                    lang.equals("it") || lang.equals("nl") || lang.equals("pt")) {
                num = splitLatinSyllables(currentToken, scratch);
            } else {
                return 0;
            }
            for (int j = 0; j < num; ++j) {
                puzzle[index++] = scratch[j];
            }
            if (!s.isEmpty()) {
                puzzle[index++] = " ";
            }
        }
        return index;
    }
}
