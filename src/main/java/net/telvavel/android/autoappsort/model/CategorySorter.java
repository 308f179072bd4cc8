/*
 * Orders category names for display: null first, then the all-apps label, then the new-category
 * label, then ordinary names alphabetically ignoring case, then the uncategorized label, and the
 * ignore label last. The four labels are read from string resources once in the constructor, so
 * the order follows the language in effect at construction.
 */
package net.telvavel.android.autoappsort.model;

import android.content.Context;

import java.util.Comparator;

import net.telvavel.android.autoappsort.R;

public class CategorySorter implements Comparator<String> {
    Context context;
    private final String strAll;
    private final String strOther;
    private final String strNewCategory;
    private final String strIgnore;

    public CategorySorter(Context context){
        this.context = context;
        strNewCategory = context.getString(R.string.new_category);
        strOther = context.getString(R.string.cat_uncategorized);
        strAll = context.getString(R.string.all_apps);
        strIgnore = context.getString(R.string.cat_ignore);
    }

    @Override
    public int compare(String cat1, String cat2) {
        if (cat1 == null && cat2 == null) {return 0;}
        if (cat1 == null) {return -1;}
        if (cat2 == null) {return 1;}

        if(
                cat1.equals(strAll)
                ) {
                    return -1;
        }
        if(
                cat2.equals(strAll)
                ) {
                    return 1;
        }

        if (cat1.equals(strNewCategory)) {
            return -1;
        }

        if (cat2.equals(strNewCategory)) {
            return 1;
        }

        // Ignore is tested before uncategorized, so when the two meet, ignore lands after it:
        // sorting [ignore, "Tools", uncategorized, all-apps] gives all-apps, Tools, uncategorized,
        // ignore.
        if (cat1.equals(strIgnore)) {
            return 1;
        }

        if (cat2.equals(strIgnore)) {
            return -1;
        }

        if (cat1.equals(strOther)) {
            return 1;
        }

        if (cat2.equals(strOther)) {
            return -1;
        }

        return cat1.compareToIgnoreCase(cat2);
    }
}
