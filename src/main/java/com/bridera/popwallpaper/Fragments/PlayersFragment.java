/*
 * Paged grid of player content, loaded as soon as the view is created. AbstractFragment drives
 * requests and refresh. This class turns each object into a page-tagged Content and passes the
 * next page to the adapter through setPage. After each non-empty page it asks AdManager for a
 * scroll-page ad, with a count that starts at 0 and restarts on refresh.
 */
package com.bridera.popwallpaper.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bridera.popwallpaper.Adapters.AdapterContent;
import com.bridera.popwallpaper.Models.Content;
import com.bridera.popwallpaper.R;
import com.bridera.popwallpaper.Utils.AdManager;
import com.bridera.popwallpaper.Utils.Constant;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayersFragment extends AbstractFragment {

    public ArrayList<Content> arrayList;
    AdManager adManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Loads on view creation rather than waiting for the fragment to become visible.
        initLoadData = true;
        arrayList = new ArrayList<>();
        adapter = new AdapterContent(getActivity(), arrayList);
        AdapterContent adapterContent = (AdapterContent) adapter;
        // The adapter is given the same URL this fragment pages through.
        adapterContent.request = getUrl();
        adManager = AdManager.getInstance(getActivity());
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void setPage(int page) {
        AdapterContent adapterContent = (AdapterContent) adapter;
        adapterContent.page = page;
    }

    @Override
    protected Integer getLayout() {
        return R.layout.fragment_home;
    }

    @Override
    protected String getUrl() {
        return Constant.URL_API_PLAYERS;
    }

    @Override
    protected void dataInsert(JSONObject jsonObject, int page) {
        try {
            Content content = new Content(jsonObject);
            // The page tag lets items from different pages be told apart; an unreadable object is
            // logged and skipped.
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
        adManager.showScrollPageAds(getActivity(), scrollPage++);
    }
}
