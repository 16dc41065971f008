/*
 * Shows a paged list of background content along with a horizontal strip of promo items, and plugs
 * into AbstractFragment through the hooks it overrides. onCreateView builds both lists and their
 * adapters before handing off to the base class, and setView then binds the promo strip and starts
 * the promo request. dataInsert fills the main list and dataClear empties it, while only
 * loadPromo's response fills the promo list. Tapping a promo item opens SearchActivity with that
 * item's title as the query, and each afterLoad passes a growing page counter to the ad manager.
 */
package com.bridera.popwallpaper.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

public class WallpapersFragment extends AbstractFragment {

    // LET ADS
    AdManager adManager;

    // INIT RECYCLER AND ADAPTER
    RecyclerView recyclerViewPromo;
    /**
     * Backing list shared with the AdapterContent built in onCreateView; dataInsert appends to it
     * and dataClear empties it.
     */
    public ArrayList<Content> arrayList;
    /**
     * Promo items, appended only from loadPromo's response and never cleared in this class.
     */
    ArrayList<Simple> arrayListPromo;
    AdapterSimple adapterPromo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // CONFIGURE PROMO
        promoVisible = true;

        // INIT ARRAYS
        arrayList = new ArrayList<>();
        // The adapter wraps arrayList itself, so it shows whatever dataInsert and dataClear do to
        // that list; its request is set to the same backgrounds endpoint that getUrl returns.
        adapter = new AdapterContent(getActivity(),arrayList);
        ((AdapterContent)adapter).request = getUrl();

        // INIT PROMO ARRAY
        arrayListPromo = new ArrayList<>();
        adapterPromo = new AdapterSimple(getActivity(),arrayListPromo);
        adapterPromo.layout = R.layout.adapter_simple_small;

        // INIT ADMANAGER
        adManager = AdManager.getInstance(getActivity());
        // setView reads adapterPromo and promoVisible, so both are set up above before the base
        // class takes over.
        return super.onCreateView(inflater, container, savedInstanceState);

    }

    @Override
    protected void setView(View view) {
        // The base setup runs first, and the promo strip is added on top of it.
        super.setView(view);

        // INIT RECYCLER
        recyclerViewPromo = view.findViewById(R.id.recyclerViewPromo);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerViewPromo.setLayoutManager(layoutManager);
        // The strip's own size does not change with its content, so RecyclerView can skip
        // re-measuring on updates.
        recyclerViewPromo.setHasFixedSize(true);
        recyclerViewPromo.setAdapter(adapterPromo);

        // OPEN SEARCH FOR CLICKED PROMO
        adapterPromo.setOnItemClickListener(new AdapterSimple.OnItemClickListener() {
            @Override
            public void onItemClick(View view, Simple obj, int position) {
                // The promo title becomes the search text, marked with type "generated"; for
                // example, a promo titled "Neon" opens SearchActivity searching for "Neon".
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("type","generated");
                intent.putExtra("search",obj.title);
                startActivity(intent);
            }
        });

        // LOAD PROMO
        if(promoVisible){
            // promoVisible is set to true in onCreateView.
            loadPromo();
        }

    }

    // LOAD PROMO
    protected void loadPromo() {

        // A GET request with no body; Volley parses the reply as a JSON array and hands it to the
        // listener.
        JsonArrayRequest jsArrayRequest = new JsonArrayRequest(Request.Method.GET, Constant.URL_API_PROMO, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(final JSONArray response) {

                // Parsing is posted 100 ms later to a Handler on the thread that received the
                // response, so the promo list and adapter are changed on that thread.
                new Handler().postDelayed(new Runnable() {
                    public void run() {

                        // An empty array ends here without notifying the adapter.
                        if(response.length()<=0) return;
                        for (int i = 0; i < response.length(); i++) {

                            try {

                                // An element that is not an object throws here and the outer catch
                                // skips it; the loop goes on with the next element.
                                JSONObject jsonObject = response.getJSONObject(i);
                                try{
                                    // A promo missing uuid, title or image makes the Simple
                                    // constructor throw; that item is dropped and the rest still
                                    // load.
                                    Simple objPromo = new Simple(jsonObject);
                                    arrayListPromo.add(objPromo);
                                }catch (JSONException e){
                                    e.printStackTrace();
                                }
                                // The adapter is notified after each element and once more after
                                // the loop, so 5 valid promos trigger 6 refreshes.
                                adapterPromo.notifyDataSetChanged();

                            } catch (JSONException e){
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
                // An error leaves the strip empty; the promo is asked for again when the list's
                // view is made anew.
            }
        });

        // The request runs asynchronously on the application's shared queue, so this method
        // returns before any promo arrives.
        MyApplication.getInstance().addToRequestQueue(jsArrayRequest);

    }

    /**
     * The page number is passed on to the content adapter rather than stored here.
     */
    @Override
    protected void setPage(int page) {
        ((AdapterContent)adapter).page = page;
    }

    @Override
    protected Integer getLayout() {
        // This layout must contain R.id.recyclerViewPromo, which setView looks up.
        return R.layout.fragment_home;
    }

    @Override
    protected String getUrl() {
        return Constant.URL_API_BACKGROUNDS;
    }

    @Override
    protected void dataInsert(JSONObject jsonObject, int idPage) {
        // Each item is tagged with the page it came from; an object the Content constructor
        // rejects is dropped with only a stack trace.
        try {
            Content objItem = new Content(jsonObject);
            objItem.page = idPage;
            arrayList.add(objItem);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void dataClear() {
        // Only the content list is emptied; the promo items stay.
        arrayList.clear();
    }

    /**
     * scrollPage++ hands the ad manager the current count and then increments it, so successive
     * loads pass n, n+1, n+2 and so on.
     */
    @Override
    protected void afterLoad() {

        // LOAD ADS
        adManager.showScrollPageAds(getActivity(), scrollPage++);

    }

}
