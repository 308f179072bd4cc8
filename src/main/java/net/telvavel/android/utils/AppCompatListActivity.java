package net.telvavel.android.utils;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

/**
 * An AppCompatActivity whose content is a ListView, in the way of ListActivity.
 */
public class AppCompatListActivity extends AppCompatActivity {
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mListView = new ListView(this);
        setContentView(mListView);
    }

    protected ListView getListView() {
        return mListView;
    }
}
