/*
 * Checks CategoryManager edits (change, merge, remove, null categories), the order CategorySorter
 * gives category names, and the AutoMergeManager rule table. Each test starts from the process
 * state that Device.start resets.
 */
package net.telvavel.android.autoappsort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ActivityInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import net.telvavel.android.autoappsort.model.CategorySorter;
import net.telvavel.android.autoappsort.utils.AutoMergeManager;
import net.telvavel.android.autoappsort.utils.CategoryManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CategoryRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CategoryManager cman;

    @Before
    public void setUp() throws Exception {
        Device.start();
        // A fresh CategoryManager per test, over the data left after Device.start.
        cman = new CategoryManager(app);
    }

    @Test
    public void changeMergeAndRemove() {
        ActivityInfo notes = Device.install("com.example.notes", "Notes", false);
        Device.store(notes, "Productivity");
        Device.store(Device.install("com.example.racer", "Racer", false), "Games");
        Device.store(Device.install("com.example.maps", "Maps", false), "Travel");

        cman.changeAppCategory("com.example.notes", notes.name, "Work");
        // Changing the category of a package that was never stored adds it, so Work holds notes
        // and this entry, 2 in all.
        cman.changeAppCategory("com.example.new", "com.example.new.Main", "Work");
        assertEquals(2, cman.getComponentNamesByCategory("Work").size());
        // Productivity is gone once its only app has moved, and the list comes back sorted.
        assertEquals(Arrays.asList("Games", "Travel", "Work"), cman.getCategories());

        // Merging Games and Travel into Fun returns true. An empty list, or one naming only
        // unknown categories, returns false.
        assertTrue(cman.mergeCategory(new ArrayList<>(Arrays.asList("Games", "Travel")), "Fun"));
        assertEquals(Arrays.asList("Fun", "Work"), cman.getCategories());
        assertFalse(cman.mergeCategory(new ArrayList<String>(), "Fun"));
        assertFalse(cman.mergeCategory(new ArrayList<>(Arrays.asList("Gone")), "Fun"));

        // removePackage reports whether an entry was removed, so a second call on the same package
        // gives false.
        assertTrue(cman.removePackage("com.example.notes"));
        assertNull(cman.getCategoryByPackageName("com.example.notes"));
        assertFalse(cman.removePackage("com.example.notes"));

        // An app stored with a null category yields a null entry at the front of getCategories,
        // and getInfoByCategory accepts null to find it.
        Device.store(Device.install("com.example.old", "Old", false), null);
        assertNull(cman.getCategories().get(0));
        assertEquals("com.example.old", cman.getInfoByCategory(app, null).get(0).getActivityInfo().packageName);
    }

    @Test
    public void categoryOrder() {
        List<String> cats = new ArrayList<>(Arrays.asList("Ignore", "b", "Uncategorized", "All apps", "A", null,
                "New category", "C"));
        // Expected order: null first, then All apps and New category, then the other names
        // ignoring case (A, b, C), and Uncategorized and Ignore last.
        Collections.sort(cats, new CategorySorter(app));
        assertEquals(Arrays.asList(null, "All apps", "New category", "A", "b", "C", "Uncategorized", "Ignore"), cats);
    }

    @Test
    public void autoMergeRules() {
        AutoMergeManager rules = AutoMergeManager.getInstance();
        rules.addRule("Racing", "Games");
        rules.addRule("Puzzle", "Games");
        // A second rule for the same source replaces the first, so Racing goes to Fun and the
        // table still holds two entries.
        rules.addRule("Racing", "Fun");
        assertEquals("Fun", rules.getTargetCategory("Racing"));
        assertNull(rules.getTargetCategory("Tools"));
        HashMap<String, String> expected = new HashMap<>();
        expected.put("Racing", "Fun");
        expected.put("Puzzle", "Games");
        assertEquals(expected, rules.getAllRules());
        // Removing Racing leaves only the Puzzle rule.
        rules.removeRule("Racing");
        assertNull(rules.getTargetCategory("Racing"));
        assertEquals(1, rules.getAllRules().size());
    }
}
