/*
 * Finds a package's category by downloading its Google Play details page through CacheManager into
 * "<pkg>.tmp" in the cache directory. It reads the file back as text and takes the text of the
 * first genre link. The overload without a language uses "en_US". A missing file, a page without
 * the genre link, or a link without a closing tag all yield null.
 */
package net.telvavel.android.autoappsort.analyzer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import net.telvavel.android.autoappsort.model.PackageAnalyzer;
import net.telvavel.android.autoappsort.utils.CacheManager;
import net.telvavel.android.utils.MyLog;

public class GooglePlayAnalyzer implements PackageAnalyzer {

    private static final String TAG = "GooglePlayAnalyzer";

    private CacheManager cm;

    private static final String cat_start = "<a itemprop=\"genre\" href=\"https://play.google.com/store/apps/category";
    private static final String cat_end = "</a>";

    public GooglePlayAnalyzer() {
        cm = CacheManager.getInstance();
    }

    @Override
    public String getCategory(String pkg) {
        return getCategory(pkg, "en_US");
    }

    @Override
    public String getCategory(String pkg, String languageCode) {
        String url = getUrl(pkg, languageCode);

        cm.downloadFileToCache(url, pkg + ".tmp");

        String filename = cm.getCachePath() + pkg + ".tmp";
        MyLog.d(TAG, filename);

        File file = new File(filename);
        StringBuilder stringBuilder = new StringBuilder();

        // If the file can't be opened the error is only printed and the builder stays empty. That
        // later yields null, because the marker isn't found.
        try {
            InputStream inputStream = new FileInputStream(file);
            String receiveString = "";

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString + "\n");
                }

                bufferedReader.close();
            }

            inputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String result = stringBuilder.toString();

        if (result == null)
            return null;

        try {
            String category;
            int cat_start_pos = result.indexOf(cat_start);
            // A page without the genre link has no category.
            if (cat_start_pos == -1)
                return null;

            // Skips the rest of the opening tag, so the text starts just after the next ">". For
            // `category/TOOLS">Tools &amp; More</a>` this gives "Tools &amp; More".
            cat_start_pos = result.indexOf(">", cat_start_pos) + 1;
            int cat_end_pos = result.indexOf(cat_end, cat_start_pos);

            // If no closing tag follows, cat_end_pos is -1 and substring throws; the catch below
            // treats that as a failed analysis.
            category = result.substring(cat_start_pos, cat_end_pos);

            // Long texts are cut to 50 characters before the entity is decoded, so the final
            // result can be shorter than 50.
            if (category.length() > 50)
                category = category.substring(0, 50);
            category = category.replaceAll("&amp;", "&");
            MyLog.i(TAG, ">>>>>>>>>> PKG: " + pkg + " CAT: |" + category + "|");
            return category;
        } catch (StringIndexOutOfBoundsException e) {
            MyLog.e(TAG, "Failed to analyze " + pkg);
        }

        return null;
    }

    /**
     * hl carries the language and id the package: package p with language de_DE gives the query
     * hl=de_DE&id=p.
     */
    private String getUrl(String pkg, String languageCode) {
        String url = "https://play.google.com/store/apps/details?hl=%s&id=%s";
        return String.format(url, languageCode, pkg);
    }
}
