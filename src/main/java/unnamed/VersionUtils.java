/*
 * Holds text helpers for sorting and display: removing, moving or splitting articles in titles,
 * measuring how far apart two strings are, formatting durations and file sizes, hex-encoding
 * bytes, and ordering version strings. The article helpers all read two static lists that the
 * static initializer fills once, when the class loads. The duration helpers share one formatter
 * and one argument array, and only use them while holding a lock on that formatter.
 * VersionComparator works on its own and shares no state with the rest of the class.
 */
package unnamed;

import android.content.Context;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Formatter;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class VersionUtils {
    /**
     * Lowercase leading articles, each with one trailing space, so a prefix match also needs the
     * word break after it. Elided articles ending in an apostrophe are also kept without the space.
     * Order matters, because the first entry that matches wins.
     */
    private static ArrayList<String> articles = new ArrayList<>();
    /**
     * Lowercase trailing articles, each stored as ", article", so they match titles of the form
     * "Beatles, The".
     */
    private static ArrayList<String> suffixArticles = new ArrayList<>();

    static {
        // Read once at class load, so a later change of the default locale does not change which
        // articles are in the lists.
        String language = Locale.getDefault().getLanguage();

        articles.addAll(Arrays.asList("The", "A", "An"));
        suffixArticles.add("The");

        articles.addAll(Arrays.asList("El", "La", "Los", "Las", "Uno", "Una"));
        suffixArticles.addAll(Arrays.asList("El", "La", "Los", "Las"));

        articles.addAll(Arrays.asList("Le", "L\'", "Les", "Un", "Une", "Des"));
        suffixArticles.addAll(Arrays.asList("Le", "L\'", "Les"));

        articles.addAll(Arrays.asList("Das", "Der", "Ein", "Eine"));
        suffixArticles.addAll(Arrays.asList("Das", "Der"));
        // "Die", Italian "I" and the Portuguese articles are only added under a matching default
        // language, because these words are ordinary words or titles in other languages.
        if (language.equals(Locale.GERMAN.getLanguage())) {
            articles.add("Die");
            suffixArticles.add("Die");
        }

        articles.addAll(Arrays.asList("Il", "Lo", "Gli"));
        suffixArticles.addAll(Arrays.asList("Il", "Lo", "Gli"));
        if (language.equals(Locale.ITALIAN.getLanguage())) {
            articles.add("I");
            suffixArticles.add("I");
        }

        if (language.equals("pt")) {
            articles.addAll(Arrays.asList("O", "Os", "As"));
            suffixArticles.addAll(Arrays.asList("O", "Os", "As"));
        }

        // Normalizes every entry to lowercase plus a space, e.g. "The" becomes "the ", and an
        // elided entry such as "L'" becomes both "l' " and "l'". Matching compares against the
        // lowercased title, so entries must already be lowercase.
        for (int i = 0; i < articles.size(); i++) {
            String article = articles.get(i).trim().toLowerCase();
            if (article.endsWith("'"))
                articles.add(i++, article + " ");
            articles.set(i, article.endsWith("'") ? article : article + " ");
        }
        for (int i = 0; i < suffixArticles.size(); i++) {
            // Normalizes every entry to ", " plus lowercase, e.g. "The" becomes ", the".
            suffixArticles.set(i, ", " + suffixArticles.get(i).trim().toLowerCase());
        }
    }

    public static String toHex(byte[] buf) {
        char[] hexchar = {'0', '1', '2', '3',
                '4', '5', '6', '7',
                '8', '9', 'a', 'b',
                'c', 'd', 'e', 'f'};
        if (buf == null)
            return null;
        int length = buf.length;
        if (length <= 0)
            return "";

        StringBuilder out = new StringBuilder(2 * length);
        for (int i = 0; i < length; i++) {
            // Masking both nibbles keeps the indexes in 0..15 even for negative bytes, e.g. byte
            // -1 gives hi 15 and low 15, so "ff".
            byte low = (byte) (buf[i] & 0xf);
            byte hi = (byte) ((buf[i] & 0xf0) >> 4);
            out.append(hexchar[hi]);
            out.append(hexchar[low]);
        }
        return out.toString();
    }

    /**
     * Computes the edit distance with two rolling rows of the dynamic-programming table, so memory
     * is O(length of the shorter string). For example, "kitten" and "sitting" give 3.
     */
    public static int levenshteinDistance(String s0, String s1) {
        if (s0 == null || s1 == null)
            throw new IllegalArgumentException("Strings must not be null");

        int len0 = s0.length();
        int len1 = s1.length();

        if (len0 == 0)
            return len1;
        if (len1 == 0)
            return len0;

        // cs0 is the shorter string, cs1 the longer one
        String cs0, cs1;
        // Putting the shorter string on the row axis keeps both arrays as small as possible. The
        // distance is symmetric, so swapping does not change the result.
        if (len0 > len1) {
            cs0 = s1;
            cs1 = s0;
            len0 = s1.length();
            len1 = s0.length();
        } else {
            cs0 = s0;
            cs1 = s1;
        }

        int[] v0 = new int[len0 + 1];
        int[] v1 = new int[len0 + 1];
        int[] vtemp;

        for (int i = 0; i <= len0; i++) {
            v0[i] = i;
        }

        // Each outer step fills row i from row i-1. The three terms are insertion, deletion and
        // substitution, where a substitution costs 0 if the characters are equal.
        for (int i = 1; i <= len1; i++) {
            v1[0] = i;

            char cs1i = cs1.charAt(i - 1);

            for (int j = 1; j <= len0; j++) {
                int cost = (cs0.charAt(j - 1) == cs1i) ? 0 : 1;

                v1[j] = Math.min(
                        Math.min(
                                v1[j - 1] + 1,
                                v0[j] + 1),
                        v0[j - 1] + cost);
            }

            // Swaps the rows instead of allocating new ones, so after the last step the finished
            // row is in v0. That is why v0 is the row returned.
            vtemp = v0;
            v0 = v1;
            v1 = vtemp;
        }

        return v0[len0];
    }

    /**
     * Turns a trailing article into a leading one, with its first letter in upper case, e.g.
     * "Beatles, The" becomes "The Beatles". Only the first suffix that matches is moved, and a
     * title with no suffix comes back unchanged.
     */
    public static String moveSuffixArticleToFront(String title) {
        if (title == null)
            return title;

        String lowerCaseTitle = title.toLowerCase();

        if (suffixArticles != null) {
            for (String article : suffixArticles) {
                if (lowerCaseTitle.endsWith(article)) {
                    // Dropping the ", " prefix leaves the bare article. The remaining title is cut
                    // from the original string, so its case is kept.
                    char[] articleNoPrefix = article.substring(2).toCharArray();
                    articleNoPrefix[0] = Character.toUpperCase(articleNoPrefix[0]);
                    title = new String(articleNoPrefix) + " " + title.substring(0, title.length() - article.length());
                    break;
                }
            }
        }

        return title;
    }

    /**
     * Removes one leading article, or failing that one trailing ", article", and returns the rest.
     * For example, "The Wall" becomes "Wall" and "Wall, The" becomes "Wall".
     */
    public static String stripArticle(String title) {
        if (title == null)
            return title;

        int startFirstNonArticleChar = 0;
        // Finds the first letter or digit, so a title that starts with punctuation, such as "\"The
        // Wall\"", is still matched. If the title has no letter or digit, the search starts at 0.
        for (int i = 0; i < title.length(); i++) {
            if (Character.isLetterOrDigit(title.charAt(i))) {
                startFirstNonArticleChar = i;
                break;
            }
        }

        String lowerCaseTitle = title.toLowerCase();

        if (articles != null) {
            for (String article : articles) {
                // The characters before the article are dropped along with it, so "\"The Wall\""
                // gives "Wall\"".
                if (lowerCaseTitle.startsWith(article, startFirstNonArticleChar))
                    return title.substring(startFirstNonArticleChar + article.length());
            }
        }

        if (suffixArticles != null) {
            for (String article : suffixArticles) {
                if (lowerCaseTitle.endsWith(article)) {
                    title = title.substring(0, title.length() - article.length());
                    break;
                }
            }
        }

        return title;
    }

    /**
     * Splits a title into its leading article and the rest. For "The Wall", split[0] is "The " and
     * split[1] is "Wall". The title must not be null and split needs at least two slots. If
     * nothing matches, split is left untouched and the method returns false.
     */
    public static boolean matchesTitleParts(String title, String[] split) {
        boolean result = false;

        int startFirstNonArticleChar = 0;
        for (int i = 0; i < title.length(); i++) {
            if (Character.isLetterOrDigit(title.charAt(i))) {
                startFirstNonArticleChar = i;
                break;
            }
        }

        if (articles != null) {
            String lowerCaseTitle = title.toLowerCase();
            for (String article : articles) {
                if (lowerCaseTitle.startsWith(article, startFirstNonArticleChar)) {
                    int exclusiveIndexArticleEnd = startFirstNonArticleChar + article.length();
                    split[0] = title.substring(0, exclusiveIndexArticleEnd);
                    split[1] = title.substring(exclusiveIndexArticleEnd);
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Uses the short pattern resource below one hour (3600 seconds) and the long one from one hour
     * up.
     */
    public static String formatElapsedTime(Context context, long seconds) {
        String duration = context.getString(seconds < 3600 ? R.string.track_length_short_format : R.string.track_length_long_format);
        return formatDurationWith(seconds, duration);
    }

    /**
     * Shared scratch state for formatDurationWith. It is reused on every call to avoid
     * allocations, so it must only be touched while holding the lock on formatter.
     */
    private static final StringBuilder builder = new StringBuilder();
    private static final Formatter formatter = new Formatter(builder, Locale.getDefault());
    private static final Object[] formatArgs = new Object[5];

    public static String formatDurationWith(long durationSeconds, String pattern) {
        // The lock covers resetting the builder, filling the arguments and formatting, so
        // concurrent callers cannot mix their values together.
        synchronized (formatter) {
            builder.setLength(0);

            // For 3725 seconds the arguments are hours 1, total minutes 62, minutes within the
            // hour 2, total seconds 3725 and seconds within the minute 5. A pattern picks what it
            // needs by argument index, e.g. "%1$d:%3$02d:%5$02d" gives "1:02:05".
            formatArgs[0] = durationSeconds / 3600;
            formatArgs[1] = durationSeconds / 60;
            formatArgs[2] = (durationSeconds / 60) % 60;
            formatArgs[3] = durationSeconds;
            formatArgs[4] = durationSeconds % 60;

            return formatter.format(pattern, formatArgs).toString();
        }
    }

    /**
     * Builds text such as "1 hour, 2 mins" by peeling off whole days, then hours, then minutes.
     * Zero units are left out and a unit takes a plural "s" unless it is exactly 1.
     */
    public static String formatDurationText(long durationMillis, boolean useLongSuffixes) {
        String[] multiUnitIntervalSuffix = new String[]{
                "day", "hour", useLongSuffixes ? "minute" : "min", useLongSuffixes ? "second" : "sec"};

        long[] durationUnits = new long[multiUnitIntervalSuffix.length];

        durationUnits[0] = TimeUnit.DAYS.convert(durationMillis, TimeUnit.MILLISECONDS);

        durationMillis -= TimeUnit.MILLISECONDS.convert(durationUnits[0], TimeUnit.DAYS);
        durationUnits[1] = TimeUnit.HOURS.convert(durationMillis, TimeUnit.MILLISECONDS);

        durationMillis -= TimeUnit.MILLISECONDS.convert(durationUnits[1], TimeUnit.HOURS);
        durationUnits[2] = TimeUnit.MINUTES.convert(durationMillis, TimeUnit.MILLISECONDS);

        // Seconds are only computed when the duration is under one minute, so 3,723,000 ms gives
        // "1 hour, 2 mins" and drops the 3 seconds.
        if (durationUnits[0] == 0 && durationUnits[1] == 0 && durationUnits[2] == 0) {
            durationMillis -= TimeUnit.MILLISECONDS.convert(durationUnits[2], TimeUnit.MINUTES);
            durationUnits[3] = TimeUnit.SECONDS.convert(durationMillis, TimeUnit.MILLISECONDS);
        }

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < durationUnits.length; i++) {
            if (durationUnits[i] > 0)
                sb.append(String.format("%d %s%s, ", durationUnits[i], multiUnitIntervalSuffix[i], durationUnits[i] == 1 ? "" : "s"));
        }

        if (sb.length() == 0)
            return String.format("0 %s", useLongSuffixes ? "seconds" : "secs");
        else
            return sb.toString().substring(0, sb.length() - 2);
    }

    private static final int[] millisPerUnit = new int[]{1000, 60 * 1000, 60 * 60 * 1000, 24 * 60 * 60 * 1000};

    /**
     * Scales the byte count by powers of 1024 and formats it with at most one decimal, e.g. 1536
     * gives "1.5 kB". A length of zero or less returns null.
     */
    public static String formatSize(long length) {
        if (length <= 0)
            return null;
        String[] units = {"B", "kB", "MB", "GB", "TB", "PB", "EB"};
        // The truncated base-1024 logarithm picks the unit: 1536 gives log 1.06, so index 1, which
        // is kB.
        int units_index = (int) (Math.log10(length) / Math.log10(1024));
        DecimalFormat df = new DecimalFormat("#,##0.#");
        double size = length / Math.pow(1024, units_index);
        return df.format(size) + " " + units[units_index];
    }

    /**
     * Prepends a single mark character only when the layout direction is right-to-left. Otherwise
     * the sequence is returned as it is.
     */
    public static CharSequence formatTitle(Context context, CharSequence charSequence) {
        if (UiUtils.isRtlLayout(context))
            charSequence = "\u200f" + charSequence;
        return charSequence;
    }

    static int[] punctuationCodes = new int[]{0x2026, 0x20ac, 0x2022, 0x2013, 0x2014};

    /**
     * Raw Comparator, so compare casts both arguments to String. A non-String argument throws
     * ClassCastException.
     */
    public static class VersionComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareStrings((String) lhs, (String) rhs);
        }

        public int compareStrings(String version1, String version2) {
            return compareNatural(version1, version2);
        }

        /**
         * Null sorts before any version. Otherwise segments are compared left to right,
         * numerically where they parse as integers, so "1.10" is greater than "1.9".
         */
        public static int compareNatural(String version1, String version2) {
            if (version1 == null && version2 == null)
                return 0;
            else if (version1 == null)
                return -1;
            else if (version2 == null)
                return +1;

            // Any run of characters other than ASCII letters and digits is a separator, so "1-2_b"
            // gives ["1", "2", "b"].
            String[] split1 = version1.split("[^a-zA-Z0-9]+");
            String[] split2 = version2.split("[^a-zA-Z0-9]+");

            // Running to the length of the shorter array lets it reach the end check: when all
            // shared segments are equal, the version with more segments is greater, e.g. "1.0" is
            // greater than "1".
            for (int i = 0; i <= Math.min(split1.length, split2.length); i++) {
                if (i == split1.length)
                    return i == split2.length ? 0 : -1;
                else if (i == split2.length)
                    return +1;
                else {
                    // A segment that does not parse keeps MAX_VALUE, so a numeric segment sorts
                    // before a non-numeric one, e.g. "2" is less than "beta".
                    int program1Value = Integer.MAX_VALUE;
                    int program2Value = Integer.MAX_VALUE;

                    try {
                        program1Value = Integer.parseInt(split1[i]);
                    } catch (Exception e) {
                    }

                    try {
                        program2Value = Integer.parseInt(split2[i]);
                    } catch (Exception e) {
                    }

                    if (program1Value != program2Value)
                        return program1Value - program2Value;
                    else {
                        // When the numbers are equal or both segments are non-numeric, plain
                        // string order decides, e.g. "01" is less than "1" and "alpha" is less
                        // than "beta".
                        int result = split1[i].compareTo(split2[i]);
                        if (result != 0)
                            return result;
                    }
                }
            }

            return 0;
        }
    }
}
