package com.bridera.popwallpaper.Activitys;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bridera.popwallpaper.Fragments.PlayersFragment;
import com.bridera.popwallpaper.R;
import com.bridera.popwallpaper.Utils.Constant;

/**
 * Search results for one content type: the "type" extra (absent for wallpapers, or "player",
 * "generated", "custom"), the "mode" extra ("video" or "image", with custom) and the text of the
 * search field, prefilled from the "search" extra. Submitting the field searches again.
 */
public class SearchActivity extends AppCompatActivity {

    EditText searchText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        Toolbar toolbar = findViewById(R.id.toolbar);
        this.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        searchText = findViewById(R.id.searchText);
        if (getIntent().hasExtra("search")) searchText.setText(getIntent().getStringExtra("search"));
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchText.getWindowToken(), 0);
                    search();
                    return true;
                }
                return false;
            }
        });

        // After a re-creation the fragment manager restores the results fragment itself.
        if (savedInstanceState == null) search();
    }

    /**
     * Shows a fresh results list for the current text, so paging starts again at page 0.
     */
    private void search() {
        String url = Constant.URL_API_SEARCH;
        if (getIntent().hasExtra("type")) url += "&type=" + Uri.encode(getIntent().getStringExtra("type"));
        if (getIntent().hasExtra("mode")) url += "&mode=" + Uri.encode(getIntent().getStringExtra("mode"));
        url += "&search=" + Uri.encode(searchText.getText().toString().trim());
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, ResultsFragment.newInstance(url))
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The paged content grid of the main lists (refresh, next page on scroll, tap opens the
     * carousel, which pages on with the same URL), requesting the URL from its arguments.
     */
    public static class ResultsFragment extends PlayersFragment {

        public static ResultsFragment newInstance(String url) {
            ResultsFragment fragment = new ResultsFragment();
            Bundle args = new Bundle();
            args.putString("url", url);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        protected String getUrl() {
            return getArguments().getString("url");
        }
    }
}
