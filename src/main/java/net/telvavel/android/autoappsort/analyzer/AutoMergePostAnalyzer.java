/*
 * Post analyzer that maps a category name to its merge target through AutoMergeManager. The
 * argument named pkg receives a category when AnalyzerManager calls it, and the language is
 * ignored.
 */
package net.telvavel.android.autoappsort.analyzer;

import net.telvavel.android.autoappsort.model.PackageAnalyzer;
import net.telvavel.android.autoappsort.utils.AutoMergeManager;

public class AutoMergePostAnalyzer implements PackageAnalyzer {
    private final AutoMergeManager mAutoMergeManager = AutoMergeManager.getInstance();

    @Override
    public String getCategory(String pkg) {
        return mAutoMergeManager.getTargetCategory(pkg);
    }

    @Override
    public String getCategory(String pkg, String lang) {
        return getCategory(pkg);
    }
}
