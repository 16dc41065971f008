/*
 * Horizontal strip of content that loads only once the fragment becomes visible. firstLoadData
 * first shows up to two items saved in preferences. AbstractFragment then posts the favorite ids
 * read from DBHelper and appends each returned item. setView replaces the base grid with a
 * horizontal list that pages on rightward scrolls, and wires buttons that open search in video or
 * image mode, the generator tool, or a create action on the host activity.
 */
package com.bridera.popwallpaper.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.bridera.popwallpaper.Activitys.GenerateToolActivity;
import com.bridera.popwallpaper.Activitys.MainActivity;
import com.bridera.popwallpaper.Activitys.SearchActivity;
import com.bridera.popwallpaper.Adapters.AdapterContent;
import com.bridera.popwallpaper.Models.Content;
import com.bridera.popwallpaper.R;
import com.bridera.popwallpaper.Utils.Constant;
import com.bridera.popwallpaper.Utils.DBHelper;
import com.bridera.popwallpaper.Utils.PrefManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomFragment extends AbstractFragment {

    public ArrayList<Content> arrayList;
    DBHelper dbHelper;
    PrefManager prf;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        dbHelper = DBHelper.getInstance(getContext());
        prf = PrefManager.getInstance(getContext());
        arrayList = new ArrayList<>();
        adapter = new AdapterContent(getActivity(), arrayList);
        AdapterContent adapterContent = (AdapterContent) adapter;
        // Set before super.onCreateView so the adapter already has it when setView attaches it.
        adapterContent.isHorizontal = true;
        // Deferred load: the base setUserVisibleHint starts it while page is still 0.
        initLoadData = false;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void setView(View view) {
        // Replaces the base setView entirely, so the grid, spanCount, isPaginated and promo
        // toggling play no part here.
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (dx > 0) {
                    if(!itShouldLoadMore) return;
                    int visibleItemCount = linearLayoutManager.getChildCount();
                    int totalItemCount = linearLayoutManager.getItemCount();
                    int pastVisibleItems = linearLayoutManager.findFirstVisibleItemPosition();
                    // Pages once the last visible item is the final or second-last one; e.g. 10
                    // items, first visible 7, 2 on screen gives 9 >= 9, so it loads.
                    if ( (visibleItemCount + pastVisibleItems) >= totalItemCount - 1) {
                        loadMore();
                    }
                }
            }
        });
        // The create button is hidden; its listener requires the host activity to be MainActivity.
        view.findViewById(R.id.customBtnCustom).setVisibility(View.GONE);
        view.findViewById(R.id.customBtnCustom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.customCreate();
            }
        });
        view.findViewById(R.id.customBtnVideo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                // The type and mode extras select which kind of search SearchActivity runs.
                intent.putExtra("type", "custom");
                intent.putExtra("mode", "video");
                startActivity(intent);
            }
        });
        view.findViewById(R.id.customBtnImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("type", "custom");
                intent.putExtra("mode", "image");
                startActivity(intent);
            }
        });
        view.findViewById(R.id.customBtnGenerated).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), GenerateToolActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void firstLoadData() {
        // Two preference slots each hold one item as JSON text; each non-empty one is parsed and
        // shown ahead of the fetched items, and a parse failure drops it silently.
        String stringLockWallpaper = prf.getString("LW_DATA");
        String stringLockWallpaperSecond = prf.getString("LW_DATA_SECOND");
        if (!stringLockWallpaper.isEmpty()) {
            try {
                Content content = new Content(new JSONObject(stringLockWallpaper));
                arrayList.add(content);
                adapter.notifyDataSetChanged();
            } catch (Exception e){}
        }
        if (!stringLockWallpaperSecond.isEmpty()) {
            try {
                Content content = new Content(new JSONObject(stringLockWallpaperSecond));
                arrayList.add(content);
                adapter.notifyDataSetChanged();
            } catch (Exception e){}
        }
        // refreshData clears the list and then calls this, so the saved items are re-added on
        // every refresh, before page 0 is requested.
        super.firstLoadData();
    }

    @Override
    protected Integer getLayout() {
        return R.layout.fragment_custom;
    }

    @Override
    protected String getUrl() {
        // Adds the current time in ms and the user uuid as query values, so each call yields a
        // different URL.
        return Constant.URL_API_IDS +"&rand="+System.currentTimeMillis() + "&uuid="+ Constant.DATA_USER_UUID;
    }

    @Override
    protected int getMethod() {
        return Request.Method.POST;
    }

    @Override
    protected JSONArray getRequest() {
        // Builds the POST body as an array of {"uuid": id} objects, one per favorite; it runs on
        // every loadMore, so each page sends the current favorites, and with none the body is an
        // empty array.
        JSONArray jsonArray = new JSONArray();
        ArrayList<String> favorites = dbHelper.getFavorites();
        for (int i = 0; i < favorites.size(); i++) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("uuid", favorites.get(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonArray.put(jsonObject);
        }
        return jsonArray;
    }

    @Override
    protected void dataInsert(JSONObject jsonObject, int page) {
        try {
            Content content = new Content(jsonObject);
            // Fetched items carry their page number; the items restored from preferences do not.
            content.page = page;
            arrayList.add(content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void dataClear() {
        arrayList.clear();
    }
}
