/*
 * Builds the launcher list from two parallel lists, titles and actions, then routes each tap
 * through the interstitial helper with the matching action. onCreate fills both lists in the same
 * order before the adapter is set, so a row's position is also its index in actions. The audio
 * receiver is registered on the application context when the screen is created and unregistered
 * with that same context when it is destroyed.
 */
package com.mivovik.islamicringtonemp3offline;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the app's screens and opens the one tapped, through the interstitial.
 */
public class AndromoDashboardActivity extends ActionBarListDashboardActivity {

    private final InterstitialHelperBase interstitial = new InterstitialHelper();
    /**
     * Parallel to actions: index i in both lists is one row, for example row 0 is the Market141800
     * entry and row 1 opens Audio205767.
     */
    private final List<String> titles = new ArrayList<String>();
    private final List<Runnable> actions = new ArrayList<Runnable>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard);
        addEntry(R.string.Market141800_title, () -> new Market141800().runIntent(this));
        addScreen(R.string.Audio205767_title, Audio205767.class);
        addScreen(R.string.Audio205773_title, Audio205773.class);
        addScreen(R.string.Audio205778_title, Audio205778.class);
        addScreen(R.string.Audio205780_title, Audio205780.class);
        addScreen(R.string.Audio205783_title, Audio205783.class);
        ListView list = findViewById(R.id.dashboard_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        InterstitialHelperBase.registerAudioReceiver(getApplicationContext());
    }

    private void addEntry(int titleId, Runnable action) {
        titles.add(getString(titleId));
        actions.add(action);
    }

    private void addScreen(int titleId, Class<?> screen) {
        addEntry(titleId, () -> startActivity(new Intent(this, screen)));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's action is not run here but handed to the interstitial helper together with
        // this activity.
        interstitial.show(this, actions.get(position));
    }

    @Override
    protected void onDestroy() {
        InterstitialHelperBase.unregisterAudioReceiver(getApplicationContext());
        super.onDestroy();
    }
}
