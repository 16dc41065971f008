/*
 * Shows categories as a single-column list: it fills arrayList through dataInsert and leaves
 * requesting, refresh and display to AbstractFragment.
 */
package com.bridera.popwallpaper.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bridera.popwallpaper.Adapters.AdapterCategory;
import com.bridera.popwallpaper.Models.Category;
import com.bridera.popwallpaper.R;
import com.bridera.popwallpaper.Utils.Constant;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoriesFragment extends AbstractFragment {

    public ArrayList<Category> arrayList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        arrayList = new ArrayList<>();
        adapter = new AdapterCategory(getActivity(), arrayList);
        // One column and no pagination, so only page 0 is fetched; both must be set before
        // super.onCreateView reads them.
        spanCount = 1;
        isPaginated = false;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected Integer getLayout() {
        return R.layout.fragment_home;
    }

    @Override
    protected String getUrl() {
        return Constant.URL_API_CATEGORIES;
    }

    @Override
    protected void dataInsert(JSONObject jsonObject, int page) {
        try {
            // An object the Category constructor rejects is logged and left out of the list.
            arrayList.add(new Category(jsonObject));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void dataClear() {
        arrayList.clear();
    }
}
