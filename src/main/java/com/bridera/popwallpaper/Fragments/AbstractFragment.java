/*
 * Base for paged JSON list screens. onCreateView inflates the subclass layout and wires
 * pull-to-refresh and a jump-to-top button. setView then attaches the subclass adapter to a grid
 * whose scroll listener calls loadMore near the end of the list. loadMore queues a Volley
 * JsonArrayRequest built from getMethod, getUrl plus the page number, and getRequest, and hands
 * each returned object to dataInsert before advancing page and calling the setPage and afterLoad
 * hooks. Subclasses must assign adapter and any of spanCount, isPaginated, initLoadData or
 * promoVisible before calling super.onCreateView, because it reads them there.
 */
package com.bridera.popwallpaper.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.bridera.popwallpaper.Activitys.MyApplication;
import com.bridera.popwallpaper.R;
import com.bridera.popwallpaper.Utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractFragment extends Fragment {

    /**
     * Set by the subclass before super.onCreateView; setView attaches it and loadMore and
     * refreshData notify it, so it must be non-null by then.
     */
    RecyclerView.Adapter adapter;

    /**
     * Next page number to request; firstLoadData resets it to 0 and each non-empty response
     * advances it by one, while an empty response leaves it as is so the next trigger asks for the
     * same page again.
     */
    protected int page = 0;
    /**
     * Guards against overlapping requests: loadMore clears it and its response or error sets it
     * again, so scrolling starts no second page while one is in flight.
     */
    protected boolean itShouldLoadMore = true;
    int counter = 1;
    /**
     * Grid columns; onCreateView raises the default 3 to 4 on tablets, and a subclass may set
     * another value before super.onCreateView.
     */
    Integer spanCount = 3;
    /**
     * When false, setView adds no scroll listener, so only page 0 is requested.
     */
    Boolean isPaginated = true;
    SwipeRefreshLayout swipeRefreshLayout = null;
    /**
     * Passed to subclass afterLoad hooks as a running page count; refreshData resets it to 0.
     */
    int scrollPage = 0;
    /**
     * When true onCreateView starts loading at once; when false the first load waits for
     * setUserVisibleHint.
     */
    Boolean initLoadData = true;
    /**
     * Time in ms of the last promo show or hide; the scroll listener toggles the promo at most
     * once per second.
     */
    Long promoAction = 0L;
    /**
     * Must be true before super.onCreateView for promoList to be looked up at all; afterwards it
     * tracks whether the promo is shown.
     */
    protected boolean promoVisible = false;

    RecyclerView recyclerView;
    GridLayoutManager gridLayoutManager;
    ImageView scrollTop;
    View promoList;
    RelativeLayout progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayout(), container, false);
        scrollTop = view.findViewById(R.id.scroll_top);
        if (promoVisible) {
            promoList = view.findViewById(R.id.recyclerViewPromo);
        }
        if (promoList != null) promoList.setVisibility(View.VISIBLE);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.black);
        // The spinner shows before any request; the response or error path of loadMore turns it
        // off.
        showRefresh(true);
        progressBar = view.findViewById(R.id.relativeLayoutLoadMore);
        try {
            // Tablets get a 4-column grid instead of the default 3; a subclass's own count stays.
            // A failure in the tablet check only logs and keeps the current spanCount.
            if (Utils.isTablet(getContext()) && spanCount == 3) spanCount = 4;
        } catch (Exception e) {e.printStackTrace();}

        // setView runs after spanCount is final because it builds the grid from it.
        setView(view);
        if (initLoadData) firstLoadData();
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                scrollTop.setVisibility(View.GONE);
                refreshData();
            }
        });
        scrollTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recyclerView.scrollToPosition(0);
                scrollTop.setVisibility(View.GONE);
            }
        });
        return view;
    }

    protected void setView(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        gridLayoutManager = new GridLayoutManager(getActivity(), spanCount);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        if (isPaginated){
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if (dy > 0) {

                        // While a page is in flight the listener returns here, which also skips
                        // the promo toggling below for downward scrolls.
                        if(!itShouldLoadMore) return;

                        int visibleItemCount = gridLayoutManager.getChildCount();
                        int totalItemCount = gridLayoutManager.getItemCount();
                        int pastVisibleItems = gridLayoutManager.findFirstVisibleItemPosition();

                        // Loads when the last visible position is within four items of the end;
                        // e.g. 30 items, first visible 20, 6 on screen gives 26 >= 26, so it
                        // loads.
                        if ((visibleItemCount + pastVisibleItems) >= totalItemCount - 4) {
                            loadMore();
                        }
                        scrollTop.setVisibility(View.GONE);

                    } else if (dy < 0) {
                        // The jump-to-top button shows only when scrolling up with the first
                        // visible position past 1.
                        if (gridLayoutManager.findFirstVisibleItemPosition() > 1) {
                            scrollTop.setVisibility(View.VISIBLE);
                        } else {
                            scrollTop.setVisibility(View.GONE);
                        }
                    }
                    if (System.currentTimeMillis() - promoAction > 1000) {
                        promoAction = System.currentTimeMillis();

                        if (dy > 0) {
                            if (promoList != null && promoVisible) {
                                promoVisible = false;
                                promoList.setVisibility(View.GONE);
                                // The strip is hidden at once here, so the scale animation's end
                                // action only repeats the hide.
                                promoList.animate().scaleY(0f).setInterpolator(new AccelerateDecelerateInterpolator())
                                        .setDuration(300).withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        promoList.setVisibility(View.GONE);
                                    }
                                });
                            }

                        } else if (dy < 0) {
                            if (promoList != null && !promoVisible){
                                promoVisible = true;
                                promoList.setVisibility(View.VISIBLE);
                                // A 1 ms duration makes the restore practically instant.
                                promoList.animate().scaleY(1f).setInterpolator(new AccelerateDecelerateInterpolator())
                                        .setDuration(1);
                            }
                        }
                    }
                }
            });
        }
    }

    protected void firstLoadData(){
        // Restarting at page 0 makes loadMore fetch the first page; existing items stay unless
        // refreshData cleared them first.
        page = 0;
        loadMore();
    }
    protected void loadMore() {
        itShouldLoadMore = false;
        // The bottom loading bar appears only for later pages; the first page uses the swipe
        // spinner.
        if (page > 0) progressBar.setVisibility(View.VISIBLE);
        // Appends &page=N to the getUrl result; the getRequest array, null by default, is sent as
        // the body.
        JsonArrayRequest request = new JsonArrayRequest(getMethod(), getUrl() +"&page="+ page, getRequest(), new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(final JSONArray response) {
                // Items are applied 100 ms after the response, on a Handler made on the current
                // thread.
                new android.os.Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showRefresh(false);
                        progressBar.setVisibility(View.GONE);
                        itShouldLoadMore = true;
                        // An empty page ends loading without advancing page or calling the hooks.
                        if (response.length() <= 0){
                            return;
                        }
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject jsonObject = response.getJSONObject(i);
                                // Each item is tagged with the page it came from; an object that
                                // fails to read is logged and skipped.
                                dataInsert(jsonObject, page);
                                adapter.notifyDataSetChanged();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // page now names the next page, and setPage hands that value to the
                        // subclass before afterLoad runs.
                        page++;
                        setPage(page);
                        afterLoad();
                        adapter.notifyDataSetChanged();
                    }
                }, 100);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An error ends this load with no retry of its own; pull to refresh, or a scroll
                // for the next page, asks again.
                showRefresh(false);
                progressBar.setVisibility(View.GONE);
                itShouldLoadMore = true;
            }
        });
        MyApplication.getInstance().addToRequestQueue(request);
    }
    /**
     * Empties the list at once, then restarts from page 0 100 ms later.
     */
    private void refreshData() {
        scrollPage = 0;
        dataClear();
        adapter.notifyDataSetChanged();
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                firstLoadData();
            }
        }, 100);
    }
    /**
     * Turns the spinner on at once but off only after 100 ms.
     */
    private void showRefresh(final boolean b) {
        if (b) {
            swipeRefreshLayout.setRefreshing(true);
        } else {
            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }, 100);
        }
    }

    abstract protected String getUrl();
    abstract protected void dataInsert(JSONObject jsonObject, int page);
    abstract protected void dataClear();
    abstract protected Integer getLayout();

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isFragmentVisible) {
        super.setUserVisibleHint(isFragmentVisible);
        // Starts a deferred first load when the fragment becomes visible and no page has been
        // loaded; page stays 0 after an empty first response, so each later visibility retries.
        if (isFragmentVisible && !initLoadData && page == 0) {
            showRefresh(true);
            refreshData();
        }
    }

    /**
     * Default hooks: setPage and afterLoad do nothing, and requests use GET with no body.
     */
    protected void setPage(int page) {}
    protected void afterLoad() {}
    protected int getMethod() { return Request.Method.GET; }
    protected JSONArray getRequest() { return null; }
}
