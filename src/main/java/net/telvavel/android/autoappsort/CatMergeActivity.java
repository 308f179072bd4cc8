/*
 * Lets the user pick several categories and merge them into one named category through
 * CategoryManager, optionally adding auto-merge rules so the merged names keep mapping to the new
 * one. The list shows every category, sorted by CategorySorter. catsToMerge, seeded from the
 * launching intent, records the checked names, and the adapter rebuilds each row's check mark from
 * it. The Merge menu action opens a dialog that offers the checked names as a starting point for
 * the new name, runs the merge, reports success as the activity result and finishes.
 */
package net.telvavel.android.autoappsort;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.telvavel.android.autoappsort.model.CategorySorter;
import net.telvavel.android.autoappsort.utils.AutoMergeManager;
import net.telvavel.android.autoappsort.utils.CategoryManager;
import net.telvavel.android.utils.AppCompatListActivity;

public class CatMergeActivity extends AppCompatListActivity {

    /**
     * Names of the categories picked for merging; onCreate replaces this list with the
     * "catsToMerge" extra of the launching intent.
     */
    private ArrayList<String> catsToMerge = new ArrayList<>();
    private CategoryManager cman;
    private ListView lvCats;

    private Button btnMerge;
    private AlertDialog dlgMerge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cman = new CategoryManager(this);

        setTitle(R.string.Merge);

        // Load the categories
        ArrayList<String> categories = cman.getCategories();
        Collections.sort(categories, new CategorySorter(this));

        catsToMerge = (ArrayList) getIntent().getSerializableExtra("catsToMerge");

        lvCats = getListView();
        final MergeCatsAdapter catsAdapter = new MergeCatsAdapter(this, categories);
        lvCats.setAdapter(catsAdapter);

        lvCats.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CheckedTextView ctv = (CheckedTextView) view;

                // The check state before toggling decides the change: a checked row's name is
                // taken out of catsToMerge (its last occurrence), and an unchecked one is added.
                // notifyDataSetChanged then redraws the rows from catsToMerge.
                if (ctv.isChecked()) {
                    catsToMerge.remove(catsToMerge.lastIndexOf(ctv.getText().toString()));
                } else {
                    catsToMerge.add(ctv.getText().toString());
                }
                ctv.toggle();
                catsAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(getString(R.string.Merge))
                .setIcon(android.R.drawable.ic_menu_save)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu item has no id, so it is recognised by its title.
        if (item.getTitle().equals(getString(R.string.Merge))) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            final View vDlg = View.inflate(this, R.layout.merge_title_dialog, null);

            final RadioGroup rgNames = (RadioGroup) vDlg.findViewById(R.id.rgNames);
            final EditText etName = (EditText) vDlg.findViewById(R.id.etName);
            btnMerge = (Button) vDlg.findViewById(R.id.btnMerge);

            btnMerge.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    boolean mergeResult = false;
                    // The new name is read from the text field, which a radio choice fills with
                    // one of the picked names but which the user may also type freely.
                    String newCatName = etName.getText().toString();

                    // Merge the selected categories into
                    // one single, newly created category.
                    mergeResult = cman.mergeCategory(catsToMerge, newCatName);

                    CheckBox chkboxCreateAutoMerge = (CheckBox) vDlg.findViewById(R.id.chkboxCreateAutoMerge);
                    if (chkboxCreateAutoMerge.isChecked()) {
                        // If the user checked the create automerge functionality
                        // then the auto merge rules need to be create for the input categories
                        AutoMergeManager amm = AutoMergeManager.getInstance();

                        // A rule is added for each picked name except one equal to the new name,
                        // so the target never maps to itself. Merging "Arcade" and "Puzzle" into
                        // "Arcade" adds only "Puzzle > Arcade". Rules are added whether or not the
                        // merge succeeded.
                        for (String src : catsToMerge) {
                            if (!src.equals(newCatName)) {
                                amm.addRule(src, etName.getText().toString());
                            }
                        }
                    }

                    // The caller learns through the result code whether the merge succeeded.
                    if (mergeResult) {
                        setResult(Activity.RESULT_OK);
                    } else {
                        setResult(Activity.RESULT_CANCELED);
                    }
                    // The dialog is closed before finishing the activity that owns it.
                    dlgMerge.dismiss();
                    finish();
                }
            });

            // One radio button per picked category. Its id is the absolute hash of the name, so
            // the change listener can look the button up by the checked id.
            for (String catName : catsToMerge) {
                RadioButton rb = new RadioButton(CatMergeActivity.this);
                rb.setText(catName);
                rb.setId(Math.abs(catName.hashCode()));
                rgNames.addView(rb);
            }

            rgNames.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    RadioButton rbChecked = (RadioButton) rgNames.findViewById(checkedId);
                    etName.setText(rbChecked.getText());
                }
            });

            builder.setView(vDlg);
            dlgMerge = builder.show();
        }
        return false;
    }

    /**
     * Returns a launcher shortcut as this activity's result and then finishes. The shortcut
     * carries the label as its name, an intent opening DrawerActivity with the label as its
     * "category" extra, and the default launcher icon.
     */
    void addShortcutToLauncher(String label) {
        Intent shortcutIntent = new Intent();

        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                label);

        Intent targetIntent = new Intent(getBaseContext(), DrawerActivity.class);
        targetIntent.putExtra("category", label);

        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, targetIntent);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_default_launcher));

        setResult(RESULT_OK, shortcutIntent);
        finish();
    }

    /**
     * Renders each category as a checked row whose check mark mirrors catsToMerge.
     */
    class MergeCatsAdapter extends ArrayAdapter<String> {

        public MergeCatsAdapter(Context context, List<String> objects) {
            // A resource id of 0 is passed because getView inflates its own rows.
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Padding and an 18 sp text size are set only on freshly inflated rows; recycled rows
            // keep them.
            if (convertView == null) {
                convertView = View.inflate(CatMergeActivity.this, R.layout.simple_checked_list_item, null);
                CheckedTextView chktxtView = (CheckedTextView) convertView;
                chktxtView.setPadding(10, 20, 10, 20);
                chktxtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            }
            CheckedTextView chktxtView = (CheckedTextView) convertView;

            String stritem = getItem(position);
            chktxtView.setText(stritem);

            // Recycled rows still carry the previous item's check mark, so every call recomputes
            // it by scanning catsToMerge for an equal name.
            boolean found = false;
            Iterator<String> itr = catsToMerge.iterator();
            while (itr.hasNext()) {
                if (itr.next().equals(stritem)) {
                    found = true;
                    break;
                }
            }
            if (found) {
                chktxtView.setChecked(true);
            } else {
                chktxtView.setChecked(false);
            }

            return convertView;
        }
    }

}
