/*
 * Lets the user view, add and delete auto-merge rules, each mapping a source category name to a
 * target name, stored through the shared AutoMergeManager. The two autocomplete fields offer the
 * known categories, and the add button stores a rule. Checking rows in the list selects rules for
 * the remove button. Every change rebuilds the list from the manager's current rules via
 * refreshListView. mCheckedRules holds the Rule objects of the checked rows and decides both each
 * row's check mark and whether the button bar is shown.
 */
package net.telvavel.android.autoappsort;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.telvavel.android.autoappsort.utils.AutoMergeManager;
import net.telvavel.android.autoappsort.utils.CategoryManager;

public class AutoMergeSettingsActivity extends AppCompatActivity {

    private AutoMergeManager mAutoMergeManager;

    private LinearLayout mLlButtonBar;
    private Button mBtnAdd;
    private Button mBtnRemove;

    private ListView mLvRules;
    private AutoCompleteTextView mActvSource;
    private AutoCompleteTextView mActvTarget;
    private ArrayAdapter<Rule> mRulesAdapter;
    private ArrayList<Rule> mRulesArray;

    /**
     * Holds the same Rule instances that sit in mRulesArray. Rule does not override equals, so
     * contains and remove here match by identity and only work against objects of the current
     * list.
     */
    private ArrayList<Rule> mCheckedRules = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_merge_settings);

        CategoryManager cman = new CategoryManager(this);

        mAutoMergeManager = AutoMergeManager.getInstance();

        mLlButtonBar = (LinearLayout) findViewById(R.id.llButtonBar);
        mLvRules = (ListView) findViewById(R.id.lvRuleslist);
        mActvSource = (AutoCompleteTextView) findViewById(R.id.actvSource);
        mActvTarget = (AutoCompleteTextView) findViewById(R.id.actvTarget);
        mBtnAdd = (Button) findViewById(R.id.btnAdd);
        mBtnRemove = (Button) findViewById(R.id.btnRemove);

        mBtnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Let's add a new automerge rule
                String strSrc = mActvSource.getText().toString();
                String strTgt = mActvTarget.getText().toString();
                // Both fields must be non-empty; a blank source or target leaves the rule set
                // untouched.
                if (strSrc != null && strTgt != null) {
                    if (!strSrc.isEmpty() && !strTgt.isEmpty()) {
                        mAutoMergeManager.addRule(strSrc, strTgt);
                        // The rebuilt rows start unchecked, so the old checked entries go too.
                        mCheckedRules.clear();
                        refreshListView();
                    }
                }
            }
        });
        // Focus starts on the add button rather than on either text field.
        mBtnAdd.requestFocus();
        mBtnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rules are removed by their source name alone, matching the manager's rule map,
                // which is keyed by source.
                for (Rule rule : mCheckedRules) {
                    mAutoMergeManager.removeRule(rule.getSource());
                }
                mCheckedRules.clear();
                refreshListView();
            }
        });

        // One adapter of category names serves both fields, so source and target offer the same
        // suggestions.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                R.layout.simple_dropdown_item, cman.getCategories());
        mActvSource.setAdapter(adapter);
        mActvTarget.setAdapter(adapter);

        View.OnFocusChangeListener ofcl = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                AutoCompleteTextView view = (AutoCompleteTextView) v;
                // Opening the dropdown on focus lists every category without the user typing a
                // first letter.
                if (hasFocus) {
                    view.showDropDown();
                }
            }
        };

        mActvSource.setOnFocusChangeListener(ofcl);
        mActvTarget.setOnFocusChangeListener(ofcl);


        mLvRules.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CheckedTextView ctv = (CheckedTextView) view;
                // The toggle is done first so isChecked gives the new state, which decides whether
                // the rule joins or leaves mCheckedRules. The bar shows while at least one rule is
                // checked.
                ctv.toggle();
                if (ctv.isChecked()) {
                    mCheckedRules.add((Rule) mLvRules.getItemAtPosition(position));
                } else {
                    mCheckedRules.remove((Rule) mLvRules.getItemAtPosition(position));
                }

                if (mCheckedRules.size() == 0) {
                    hideButtonBar();
                } else {
                    showButtonBar();
                }
            }
        });

        refreshListView();
    }

    /**
     * Copies the manager's source-to-target map into fresh Rule objects, sorts them by source
     * ignoring case, and installs a new adapter on the list. It then syncs the button bar
     * visibility with mCheckedRules, which callers clear first when the old Rule objects are
     * discarded.
     */
    private void refreshListView() {

        HashMap<String, String> allRules = mAutoMergeManager.getAllRules();
        mRulesArray = new ArrayList<>();

        Iterator<Map.Entry<String, String>> itr = allRules.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<String, String> pair = itr.next();
            mRulesArray.add(new Rule(pair.getKey(), pair.getValue()));
        }

        Collections.sort(mRulesArray, new Rule.Sorter());

        // Each row displays Rule.toString, for example "Games > Entertainment".
        mRulesAdapter = new ArrayAdapter<Rule>(this, R.layout.simple_checked_list_item, mRulesArray) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row keeps its old check mark, so it is set from mCheckedRules.
                CheckedTextView ctv = (CheckedTextView) super.getView(position, convertView, parent);
                ctv.setChecked(mCheckedRules.contains(getItem(position)));
                return ctv;
            }
        };

        mLvRules.setAdapter(mRulesAdapter);
        mRulesAdapter.notifyDataSetChanged();

        if (mCheckedRules.size() == 0) {
            hideButtonBar();
        } else {
            showButtonBar();
        }
    }

    private void showButtonBar() {
        mLlButtonBar.setVisibility(View.VISIBLE);
    }

    private void hideButtonBar() {
        mLlButtonBar.setVisibility(View.GONE);
    }

    /**
     * One row of the list: a source category name and the target it merges into, as taken from one
     * map entry.
     */
    public static class Rule {
        String src;
        String target;

        public Rule(String src, String target) {
            this.src = src;
            this.target = target;
        }

        public String getSource() {
            return src;
        }

        public String getTarget() {
            return target;
        }

        @Override
        public String toString() {
            return this.src + " > " + this.target;
        }

        /**
         * Orders rules by source name without regard to case, so "games" sorts before "Tools"
         * although plain String order puts lowercase letters after uppercase ones.
         */
        public static class Sorter implements Comparator<Rule> {
            @Override
            public int compare(Rule o1, Rule o2) {
                return o1.getSource().compareToIgnoreCase(o2.getSource());
            }
        }
    }

}
