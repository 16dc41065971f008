/*
 * Paged grid of generated content that loads only when first shown, with an optional horizontal
 * promo strip. onCreateView configures an AdapterContent with the list URL and a related-search
 * URL, and a small-layout AdapterSimple for promos. setView reuses the base grid and, if
 * promoVisible is already true, fetches promo items once. Each promo opens SearchActivity for
 * generated content with the promo title as the search, and each loaded page is followed by a
 * scroll-page ad request to AdManager.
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
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.bridera.popwallpaper.Activitys.MyApplication;
import com.bridera.popwallpaper.Activitys.SearchActivity;
import com.bridera.popwallpaper.Adapters.AdapterContent;
import com.bridera.popwallpaper.Adapters.AdapterSimple;
import com.bridera.popwallpaper.Models.Content;
import com.bridera.popwallpaper.Models.Simple;
import com.bridera.popwallpaper.R;
import com.bridera.popwallpaper.Utils.AdManager;
import com.bridera.popwallpaper.Utils.Constant;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeneratedFragment extends AbstractFragment {

    public ArrayList<Content> arrayList;
    AdManager adManager;
    AdapterSimple adapterPromo;
    ArrayList<Simple> arrayListPromo;
    RecyclerView recyclerViewPromo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Deferred load: nothing is fetched until the base setUserVisibleHint sees the fragment
        // visible.
        initLoadData = false;
        arrayList = new ArrayList<>();
        adapter = new AdapterContent(getActivity(), arrayList);
        AdapterContent adapterContent = (AdapterContent) adapter;
        // The adapter gets the same list URL this fragment pages through, plus a related-search
        // URL limited to generated content.
        adapterContent.request = getUrl();
        adapterContent.requestSearch = Constant.URL_API_SEARCH_RELATED +"&type=generated";

        arrayListPromo = new ArrayList<>();
        adapterPromo = new AdapterSimple(getActivity(), arrayListPromo);
        // Promo items use the small simple-item layout.
        adapterPromo.layout = R.layout.adapter_simple_small;

        adManager = AdManager.getInstance(getActivity());
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void setView(View view) {
        // The base grid, paging listener and adapter are set up first; the promo strip is added on
        // top.
        super.setView(view);

        recyclerViewPromo = (RecyclerView) view.findViewById(R.id.recyclerViewPromo);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerViewPromo.setLayoutManager(layoutManager);
        recyclerViewPromo.setHasFixedSize(true);
        recyclerViewPromo.setAdapter(adapterPromo);

        adapterPromo.setOnItemClickListener(new AdapterSimple.OnItemClickListener() {
            @Override
            public void onItemClick(View view, Simple obj, int position) {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("type", "generated");
                intent.putExtra("search", obj.title);
                startActivity(intent);
            }
        });
        // promoVisible is false unless set before super.onCreateView, so by default no promo
        // request is made.
        if (promoVisible) {
            loadPromo();
        }
    }

    /**
     * Fills the promo strip once. An error leaves it empty, with no retry.
     */
    protected void loadPromo() {
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, Constant.URL_API_PROMO, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(final JSONArray response) {
                new android.os.Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // An empty response leaves the strip empty; a row that fails to read is
                        // logged and skipped.
                        if (response.length() <= 0) return;
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject jsonObject = response.getJSONObject(i);
                                try {
                                    Simple promo = new Simple(jsonObject);
                                    arrayListPromo.add(promo);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                adapterPromo.notifyDataSetChanged();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        adapterPromo.notifyDataSetChanged();
                    }
                }, 100);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        MyApplication.getInstance().addToRequestQueue(request);
    }

    @Override
    protected void setPage(int page) {
        AdapterContent adapterContent = (AdapterContent) adapter;
        // Keeps the adapter's page in step with the next page to request.
        adapterContent.page = page;
    }

    @Override
    protected Integer getLayout() {
        return R.layout.fragment_home;
    }

    @Override
    protected String getUrl() {
        return Constant.URL_API_GENERATED;
    }

    @Override
    protected void dataInsert(JSONObject jsonObject, int page) {
        try {
            Content content = new Content(jsonObject);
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

    @Override
    protected void afterLoad() {
        // Post-increment passes 0 for the first page after a refresh, then 1, 2 and so on;
        // refreshData resets the count.
        adManager.showScrollPageAds(getActivity(), scrollPage++);
    }
}
