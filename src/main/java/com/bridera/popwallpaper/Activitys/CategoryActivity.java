/*
 * Lists one category's wallpapers. It builds a category query URL from the intent extras and
 * places SearchActivity's results fragment in the container, which does the loading, paging and
 * taps. The toolbar shows the category title with an up button that finishes the activity.
 */
package com.bridera.popwallpaper.Activitys;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bridera.popwallpaper.R;
import com.bridera.popwallpaper.Utils.Constant;

/**
 * Wallpapers of one category: the "category" extra is the title, "category_alias" and
 * "category_tags" select the items on the server.
 */
public class CategoryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);

        Intent i = getIntent();
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Set before setSupportActionBar, which takes the activity's current title into the
        // toolbar.
        this.setTitle(i.getStringExtra("category"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // After a re-creation the fragment manager restores the results fragment itself.
        if (savedInstanceState == null) {
            // Both values are percent-encoded, so a space or & inside them cannot split the query;
            // e.g. tags "sky & sea" are sent as sky%20%26%20sea.
            String url = Constant.URL_API_CATEGORY
                    + "&alias=" + Uri.encode(i.getStringExtra("category_alias"))
                    + "&tags=" + Uri.encode(i.getStringExtra("category_tags"));
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, SearchActivity.ResultsFragment.newInstance(url))
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
