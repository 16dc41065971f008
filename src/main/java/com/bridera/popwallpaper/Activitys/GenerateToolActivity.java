/*
 * Runs a screen for AI image generation. It fills a grid of example prompts page by page and a
 * horizontal strip of styles from the server, and a tap on either is remembered for the next
 * request. The create button either sends a "verify" call and then offers premium or a rewarded
 * ad, or, when ads are off, sends an "exec" call and polls for the result until ViewActivity
 * opens. On the ad path, handlerReward waits until the ad has started before sending "exec", and
 * onResume starts the result poll once the reward screen reports an unlock. The callID field ties
 * the requests of one generation together under one queue tag, so Cancel and onDestroy can drop
 * them. A second button picks and crops an image, then hands it to the remix screen.
 */
package com.bridera.popwallpaper.Activitys;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.bridera.popwallpaper.Adapters.AdapterSimple;
import com.bridera.popwallpaper.Config;
import com.bridera.popwallpaper.Models.Content;
import com.bridera.popwallpaper.Models.Simple;
import com.bridera.popwallpaper.R;
import com.bridera.popwallpaper.Utils.AdManager;
import com.bridera.popwallpaper.Utils.AppManager;
import com.bridera.popwallpaper.Utils.Constant;
import com.bridera.popwallpaper.Utils.PrefManager;
import com.bridera.popwallpaper.Utils.Utils;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenerateToolActivity extends AppCompatActivity {

    AdManager adManager;
    AppManager appManager;
    PrefManager prf;
    private FirebaseAnalytics mFirebaseAnalytics;
    RecyclerView recyclerView, recyclerViewStyles;
    RelativeLayout progressBar;
    /**
     * Starts null and is assigned in onCreate before showRefresh is first called.
     */
    SwipeRefreshLayout swipeRefreshLayout = null;
    private AdapterSimple adapter;
    AdapterSimple adapterStyles;
    private ArrayList<Simple> arrayList;
    ArrayList<Simple> arrayListStyles;
    /**
     * Index of the next prompts page to request. It is reset to 0 by firstLoadData and moves up
     * only after a non-empty page has been added.
     */
    private int page = 0;
    /**
     * The last example and style the user tapped. Both stay null until tapped, and nothing in this
     * class clears them afterwards, so callGenerate sends whatever was chosen last.
     */
    Simple sample, style;
    ImageView scrollTop;
    /**
     * Stays false while a prompts page is in flight, so scroll events cannot queue overlapping
     * loads of the same page.
     */
    private boolean itShouldLoadMore = true;
    GridLayoutManager gridLayoutManager;
    /**
     * Number of grid columns: 3, or 4 when Utils.isTablet reports a tablet.
     */
    Integer spanCount = 3;
    /**
     * callID is the queue tag of the current generation. It is replaced on each callGenerate, and
     * getGenerate polls reuse it.
     */
    String pageTitle = "", prompt = "", callID = "";
    /**
     * Set in onActivityResult when the reward screen unlocks generation, and consumed exactly once
     * by the next onResume.
     */
    private Boolean unlockedAdsGenerate = false;
    /**
     * handlerReward drives the once-a-second ad check; handler drives the 2 s result polls and is
     * cleared by Cancel and onDestroy.
     */
    Handler handlerReward, handler;
    ProgressDialog progressDialog;
    /**
     * Time of the last style-strip toggle, so the strip changes at most once per second however
     * many scroll events arrive.
     */
    Long topAction = 0L;
    protected boolean topVisible = true;
    /**
     * onResume uses this to decide whether to offer a promo or a back ad. It is false until the
     * first onResume ends, is reset by onActivityResult, and is set when a result opens
     * ViewActivity.
     */
    Boolean isResume = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generate_tool);

        prf = PrefManager.getInstance(GenerateToolActivity.this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        adManager = AdManager.getInstance(GenerateToolActivity.this);
        appManager = AppManager.getInstance(GenerateToolActivity.this);

        pageTitle = "Ai Tool";
        Toolbar toolbar = findViewById(R.id.toolbar);
        setTitle(pageTitle);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        scrollTop = (ImageView) findViewById(R.id.scroll_top);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.black);
        // The pull-to-refresh spinner stands in for the first page's loading indicator; loadMore
        // turns it off when a response or error arrives.
        showRefresh(true);
        progressBar = (RelativeLayout) findViewById(R.id.relativeLayoutLoadMore);

        arrayList = new ArrayList<>();
        adapter = new AdapterSimple(this, arrayList);
        // Lets the adapter mark the tapped example as selected; the click listener below copies
        // its title into the input.
        adapter.selectable = true;
        if (Utils.isTablet(getApplicationContext())) {
            spanCount = 4;
        }
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        gridLayoutManager = new GridLayoutManager(this, spanCount);
        recyclerView.setLayoutManager(gridLayoutManager);
        // The grid keeps a fixed size, so appending pages does not resize the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                // dy > 0 means the list moved toward later items. Only then can a next-page load
                // fire, and the scroll-to-top button hides.
                if (dy > 0) {
                    if (!itShouldLoadMore) return;
                    int visible_item_count = gridLayoutManager.getChildCount();
                    int total_item_count = gridLayoutManager.getItemCount();
                    int first_visible_item_position = gridLayoutManager.findFirstVisibleItemPosition();
                    // Loads the next page when the last visible item is within 4 of the end. For
                    // example, with 30 items, the first visible at 21 and 6 on screen, 27 >= 26
                    // triggers loadMore.
                    if ((visible_item_count + first_visible_item_position) >= (total_item_count - 4)) {
                        loadMore();
                    }
                    scrollTop.setVisibility(View.GONE);
                } else if (dy < 0) {
                    // Scrolling back up shows the jump-to-top button only once the list is past
                    // its first two positions.
                    if (gridLayoutManager.findFirstVisibleItemPosition() > 1) {
                        scrollTop.setVisibility(View.VISIBLE);
                    } else {
                        scrollTop.setVisibility(View.GONE);
                    }
                }
                // This throttle is separate from the paging check above, so the style strip hides
                // when scrolling down and returns when scrolling up, at most once a second.
                if (System.currentTimeMillis() - topAction > 1000) {
                    topAction = System.currentTimeMillis();
                    if (dy > 0) {
                        if (recyclerViewStyles != null && topVisible) {
                            // topVisible flips before the animation starts, so a later event
                            // within the same direction does not start it again.
                            topVisible = false;
                            recyclerViewStyles.setVisibility(View.GONE);
                            recyclerViewStyles.animate().
                                    scaleY(0).
                                    setInterpolator(new AccelerateDecelerateInterpolator()).
                                    setDuration(300).
                                    withEndAction(new Runnable() {
                                        @Override
                                        public void run() {
                                            recyclerViewStyles.setVisibility(View.GONE);
                                        }
                                    });
                        }
                    } else if (dy < 0) {
                        if (recyclerViewStyles != null && !topVisible) {
                            topVisible = true;
                            recyclerViewStyles.setVisibility(View.VISIBLE);
                            // A 1 ms duration makes the strip reappear at once, while hiding
                            // animates over 300 ms.
                            recyclerViewStyles.animate().scaleY(1).
                                    setInterpolator(new AccelerateDecelerateInterpolator()).
                                    setDuration(1);
                        }
                    }
                }
            }
        });
        adapter.setOnItemClickListener(new AdapterSimple.OnItemClickListener() {
            @Override
            public void onItemClick(View view, Simple obj, int position) {
                ((EditText) findViewById(R.id.customInput)).setText(obj.title);
                // The example object is kept so callGenerate can send its uuid, title and params
                // along with whatever text is in the input.
                sample = obj;
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                scrollTop.setVisibility(View.GONE);
                refreshData();
            }
        });
        scrollTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recyclerView.scrollToPosition(0);
                scrollTop.setVisibility(View.GONE);
            }
        });

        arrayListStyles = new ArrayList<>();
        adapterStyles = new AdapterSimple(this, arrayListStyles);
        adapterStyles.layout = R.layout.adapter_simple_small_select;
        adapterStyles.selectable = true;
        recyclerViewStyles = (RecyclerView) findViewById(R.id.recyclerViewStyles);
        recyclerViewStyles.setVisibility(View.VISIBLE);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerViewStyles.setLayoutManager(linearLayoutManager);
        recyclerViewStyles.setHasFixedSize(true);
        recyclerViewStyles.setAdapter(adapterStyles);
        adapterStyles.setOnItemClickListener(new AdapterSimple.OnItemClickListener() {
            @Override
            public void onItemClick(View view, Simple obj, int position) {
                style = obj;
            }
        });

        // Styles load on their own request, independently of the paged prompts grid started below.
        firstLoadDataStyles();

        findViewById(R.id.button_ai_create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText editText = (EditText) findViewById(R.id.customInput);
                prompt = editText.getText().toString();
                // An empty input stops the flow with a hint. Text typed by hand is accepted, with
                // or without a tapped example.
                if (prompt.isEmpty()) {
                    Toast.makeText(GenerateToolActivity.this, "Please select a prompt from examples below styles", Toast.LENGTH_SHORT).show();
                } else {
                    // Passing false means the ad/verify path is taken unless Constant.NO_ADS is
                    // set.
                    generateAction(false);
                }
            }
        });

        firstLoadData();

        findViewById(R.id.button_ai_create_remix).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*"});
                // Request code 999 routes the picked image to the cropper in onActivityResult.
                startActivityForResult(intent, 999);
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reset so the onResume that follows a returned result offers neither the promo nor a back
        // ad.
        isResume = false;
        // the reward screen returns 3 when generation is unlocked
        if (requestCode == 4 && resultCode == 3) {
            unlockedAdsGenerate = true;
        }
        if (resultCode == RESULT_OK) {
            if (requestCode == 999) {
                Uri imageUri = data.getData();
                if (imageUri != null) {
                    // The crop window is locked to the aspect ratio given by the two screen-size
                    // constants, with no padding around the initial window.
                    CropImage.activity(imageUri)
                            .setInitialCropWindowPaddingRatio(0)
                            .setFixAspectRatio(true)
                            .setAspectRatio(Constant.SCREEN_SIZE_AW, Constant.SCREEN_SIZE_AH)
                            .start(this);
                }
            }
        }
        // The cropper's result is checked apart from the RESULT_OK branch above, so its error code
        // still reaches the toast below.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri imageUri = result.getUri();
                // The cropped image is copied into the app's generate-remix folder under the name
                // "image" before the remix screen opens.
                Utils.copyFile(getApplicationContext(), imageUri, getFilesDir().toString() + "/generate-remix/", "image");
                startActivity(new Intent(this, GenerateRemixToolActivity.class));
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Toast.makeText(this, result.getError().getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void progressGenerate() {
        // Only one dialog exists at a time. getGenerate calls this on every poll and onResume
        // calls it again after the ad, and those calls return here while the dialog is up.
        if(progressDialog != null && progressDialog.isShowing()) {
            return;
        }
        progressDialog = new ProgressDialog(GenerateToolActivity.this, R.style.DialogAlertTheme);
        progressDialog.setMessage("Generating. Please wait ...");
        progressDialog.setCancelable(true);
        // The second call wins, so the dialog is not cancelable. Only the Cancel button, which
        // also stops pending polls and drops the call's request in flight, closes it.
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if(handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
                // Dropping every request tagged with the current callID stops a verify, exec or
                // result call still in the queue.
                MyApplication.getInstance().cancelPendingRequests(callID);
                progressDialog.dismiss();
            }
        });
        progressDialog.show();
    }

    // verify (or, when forced, execute) a generation request
    private void callGenerate(final Boolean forced, final Boolean getResult) {
        // Logs act_generate_1 for an exec call and act_generate_0 for a verify call.
        mFirebaseAnalytics.logEvent("act_generate_" + (forced ? "1" : "0"), null);
        // Each call, including a retry from the error dialog, gets a fresh id made of the current
        // time and a random UUID.
        callID = "call_" + System.currentTimeMillis() + "_" + UUID.randomUUID().toString();
        progressGenerate();
        JSONObject data = new JSONObject();
        try {
            // These three values are passed to Utils.getTKN, and only its output goes in the body,
            // as "token".
            HashMap<String, String> formParams = new HashMap<>();
            formParams.put("premium", prf.getBoolean("IS_PREMIUM") ? "1" : "0");
            formParams.put("callID", callID);
            formParams.put("device", prf.getString("DEVICE_TOKEN"));
            data.put("token", Utils.getTKN(formParams));
            data.put("prompt", prompt);
            // An empty string is sent when no style has been tapped.
            data.put("style", style != null ? style.uuid : "");
            // The example's fields are sent only when an example was tapped. Otherwise the body
            // carries just token, prompt and style.
            if(sample != null) {
                data.put("uuid", sample.uuid);
                data.put("sample_prompt", sample.title);
                data.put("params", sample.params);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The query names the call, the premium flag and the mode; exec when forced, otherwise
        // verify. The rand value makes each URL differ.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, Constant.URL_API_AI_GENERATE + "&rand=" + System.currentTimeMillis() + "&call=" + callID + "&premium=" + (prf.getBoolean("IS_PREMIUM") ? "1" : "0") + "&mode=" + (forced ? "exec" : "verify"), data, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject resp) {
                // An exec response carries no result here. With getResult the polling starts at
                // once; on the ad path getResult is false and the dialog stays up until onResume
                // starts the poll.
                if (forced) {
                    if (getResult) {
                        getGenerate();
                    }
                } else {
                    // A successful verify always ends in the premium dialog. The server message is
                    // used only for non-premium users when the response type is "limit".
                    progressDialog.dismiss();
                    String message = "";
                    try {
                        if (!prf.getBoolean("IS_PREMIUM") && resp.has("type") && resp.getString("type").equals("limit")) {
                            message = resp.getString("message");
                        }
                    } catch (Exception ignored) {
                    }
                    _premiumDialog(message);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // The raw server body, if any, replaces the generic connection error as the dialog
                // text.
                String message = getString(R.string.error_connection);
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    try {
                        message = new String(error.networkResponse.data, "UTF-8");
                    } catch (UnsupportedEncodingException ignored) {
                    }
                }
                new AlertDialog.Builder(GenerateToolActivity.this, R.style.DialogAlertTheme)
                        .setMessage(message)
                        .setPositiveButton(R.string.retry_btn, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A retry repeats the same mode and result flags under a new
                                // callID.
                                callGenerate(forced, getResult);
                            }
                        })
                        .setNegativeButton(R.string.close_btn, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setCancelable(false).show();
            }
        });
        MyApplication.getInstance().addToRequestQueue(request, callID);
    }

    // get result
    private void getGenerate() {
        progressGenerate();
        // The handler is kept in a field so the dialog's Cancel button can drop a pending poll; it
        // cancels a request already queued through its callID tag.
        handler = new Handler();
        // Each poll waits 2 s before sending, giving the server time between attempts.
        handler.postDelayed(new Runnable() {
            public void run() {
                // A body-less result request under the same callID that the exec call used.
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, Constant.URL_API_AI_GENERATE + "&rand=" + System.currentTimeMillis() + "&call=" + callID + "&mode=result", null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject resp) {
                        progressDialog.dismiss();
                        try {
                            Intent intent = new Intent(GenerateToolActivity.this, ViewActivity.class);
                            // If Content cannot be built from the response, the catch below shows
                            // a connection error and polling stops.
                            intent.putExtra("content", new Content(resp));
                            startActivity(intent);
                            // Makes the next onResume, on return from ViewActivity, eligible for a
                            // promo or back ad.
                            isResume = true;
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), R.string.error_connection, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any error, including a not-ready reply, schedules another poll 2 s
                        // later. This repeats until a success, Cancel or onDestroy.
                        getGenerate();
                    }
                });
                MyApplication.getInstance().addToRequestQueue(request, callID);
            }
        }, 2000);
    }

    private void callGenerateReward() {
        // Checks once a second until AdManager reports a started reward or a clicked native ad,
        // then sends the exec call without polling for the result.
        handlerReward = new Handler();
        handlerReward.postDelayed(new Runnable() {
            public void run() {
                // While neither ad flag is set, this reschedules itself. onResume removes the
                // pending check, so waiting ends when this screen comes back.
                if(!AdManager.rewardIsStarted() && !AdManager.nativeClicked) {
                    callGenerateReward();
                } else {
                    // forced is true and getResult false: the result poll is left to onResume,
                    // which starts it when the reward screen returned code 3.
                    callGenerate(true, false);
                }
            }
        }, 1000);
    }

    // generate action
    private void generateAction(Boolean skipAds) {
        // With ads on and not skipped, only a verify call goes out. Otherwise exec runs and the
        // result is polled straight away. The shown caller always passes false.
        if(!Constant.NO_ADS && !skipAds) {
            callGenerate(false, false);
        } else {
            callGenerate(true, true);
        }
    }

    private void _premiumDialog(String mess) {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_reward, null);
        // The dialog is sized to 90% of the screen width.
        dialogView.setMinimumWidth((int) ((getResources().getDisplayMetrics().widthPixels) * 0.9));
        // set view
        final Dialog dialog = new Dialog(GenerateToolActivity.this, R.style.DialogCustomTheme);
        dialog.setContentView(dialogView);
        // With no server message, the preview texts are used and the ad button is made visible.
        // With a message, the body shows it and the ad button keeps its layout visibility.
        if(mess.isEmpty()) {
            ((TextView) dialog.findViewById(R.id.title)).setText(R.string.preview_title);
            ((TextView) dialog.findViewById(R.id.body)).setText(R.string.preview_body);
            ((TextView) dialog.findViewById(R.id.buttonMore)).setText(R.string.preview_ads);
            ((TextView) dialog.findViewById(R.id.buttonMore)).setVisibility(View.VISIBLE);
        } else {
            ((TextView) dialog.findViewById(R.id.title)).setText(R.string.preview_title);
            ((TextView) dialog.findViewById(R.id.body)).setText(mess);
        }
        ((TextView) dialog.findViewById(R.id.button)).setText(String.format(getString(R.string.preview_premium), Constant.APP_PRICE));
        ((TextView) dialog.findViewById(R.id.button)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                // Billing opens under request code 2, which onActivityResult here does not test
                // for.
                _openBilling();
            }
        });
        ((TextView) dialog.findViewById(R.id.buttonMore)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                // The dialog closes before the ad flow starts, so it is not left behind the reward
                // screen.
                _openAdsGenerate();
            }
        });
        dialog.show();
    }

    private void _openBilling() {
        Intent intent = new Intent(GenerateToolActivity.this, BillingActivity.class);
        startActivityForResult(intent, 2);
    }

    private void _openAdsGenerate() {
        // Polling starts before the reward screen opens, so the exec call goes out as soon as the
        // ad reports it has started.
        callGenerateReward();
        Intent intent = new Intent(GenerateToolActivity.this, AdsRewardActivity.class);
        startActivityForResult(intent, 4);
    }

    @Override
    protected void onPause() {
        EditText editText = (EditText) findViewById(R.id.customInput);
        // Focus leaves the prompt input before the screen is paused.
        editText.clearFocus();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A result poll left running would go on after the screen is gone.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        // Also drops any generation request still queued under the current callID.
        MyApplication.getInstance().cancelPendingRequests(callID);
        super.onDestroy();
    }

    private void firstLoadData() {
        page = 0;
        loadMore();
    }

    private void loadMore() {
        // Cleared first so scroll events during this request cannot start a second load.
        itShouldLoadMore = false;
        // show loading ...
        if (page > 0) {
            progressBar.setVisibility(View.VISIBLE);
        }
        // The page index goes in the query, so each load asks for the page after the last
        // non-empty one.
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, Constant.URL_API_AI_PROMPTS + "&page=" + page, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(final JSONArray response) {
                Handler handler = new Handler();
                // The result is applied after 100 ms on the main thread, alongside showRefresh's
                // own 100 ms delay.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // stop refresh
                        showRefresh(false);
                        // hide loading
                        progressBar.setVisibility(View.GONE);
                        itShouldLoadMore = true;
                        // check response
                        if (response.length() <= 0 && arrayList.size() == 0) {
                            findViewById(R.id.lyt_no_item).setVisibility(View.VISIBLE);
                            return;
                        } else {
                            findViewById(R.id.lyt_no_item).setVisibility(View.GONE);
                            // A later empty page adds nothing and leaves page unchanged, so the
                            // next scroll near the end asks for the same page again.
                            if (response.length() <= 0) return;
                        }
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject object = response.getJSONObject(i);
                                // An element that fails to parse is skipped, and the rest of the
                                // page is still added.
                                Simple item = new Simple(object);
                                arrayList.add(item);
                                adapter.notifyDataSetChanged();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // page moves on only after a non-empty response has been added.
                        page += 1;
                        adapter.notifyDataSetChanged();
                    }
                }, 100);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                // An error ends this load with no retry of its own; pull to refresh, or a scroll
                // for the next page, asks again.
                showRefresh(false);
                progressBar.setVisibility(View.GONE);
                itShouldLoadMore = true;
            }
        });
        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(request);
    }

    private void firstLoadDataStyles() {
        // One unpaged request fills the style strip. It is made once, from onCreate, and pull to
        // refresh does not repeat it.
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, Constant.URL_API_STYLES, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(final JSONArray response) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // An empty response leaves the strip empty.
                        if (response.length() <= 0) return;
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject object = response.getJSONObject(i);
                                Simple item = new Simple(object);
                                arrayListStyles.add(item);
                                adapterStyles.notifyDataSetChanged();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        adapterStyles.notifyDataSetChanged();
                    }
                }, 100);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                // An error leaves the styles list empty, with no retry.
            }
        });
        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(request);
    }

    private void refreshData() {
        // The old items are removed and the adapter told before page 0 is requested again through
        // firstLoadData.
        arrayList.clear();
        adapter.notifyDataSetChanged();
        firstLoadData();
    }

    private void showRefresh(final boolean state) {
        if (state) {
            swipeRefreshLayout.setRefreshing(true);
        } else {
            // Turning the spinner on is immediate; turning it off waits 100 ms.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }, 100);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen; the event still goes to the superclass.
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from the reward screen or anywhere else, pending ad checks stop here, so the exec
        // call can only fire while this screen is not resumed.
        if(handlerReward != null) {
            handlerReward.removeCallbacksAndMessages(null);
        }
        appManager.checkBattery();
        appManager.checkConfig();
        adManager.checkAd();
        // The unlock flag is consumed once and starts the result poll for the callID of the exec
        // call. The promo and back-ad checks are skipped on this resume.
        if (unlockedAdsGenerate) {
            unlockedAdsGenerate = false;
            getGenerate();
        } else {
            // The promo is offered only when the previous resume finished normally and no result
            // came back in between. It also requires the promo code not to be marked as clicked
            // and Constant.PROMO_SHOW still to be false.
            if(isResume) {
                if (!Config.APP_PROMO.isEmpty()) {
                    try {
                        JSONObject jsonObject = new JSONObject(Config.APP_PROMO);
                        // prf remembers a click per promo code, and Constant.PROMO_SHOW blocks a
                        // second promo once one is shown.
                        if (!prf.getBoolean("PROMO_CLICK_" + jsonObject.getString("code")) && !Constant.PROMO_SHOW) {
                            if (promoDialog(jsonObject)) {
                                Constant.PROMO_SHOW = true;
                                // Once a promo is shown, isResume is cleared so the back ad below
                                // is skipped on this resume.
                                isResume= false;
                            }
                        }
                    } catch (JSONException e) {
                        Utils.eLog(e.getMessage());
                    }
                }
            }
            // Reached with isResume true only if no promo was shown on this resume.
            if(isResume) {
                adManager.showBackAds(this);
            }
            // Set at the end so the first resume after onCreate offers neither the promo nor a
            // back ad.
            isResume = true;
        }
    }

    public Boolean promoDialog(JSONObject jsonObject) {
        // Returns false while AdManager has a dialog up, so the caller leaves PROMO_SHOW unset and
        // tries again on a later resume.
        if(adManager.isBusyDialog()) {
            return false;
        }
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_promo, null);
        dialogView.setMinimumWidth((int) ((getResources().getDisplayMetrics().widthPixels) * 0.9));
        // set dialog
        final Dialog dialog = new Dialog(GenerateToolActivity.this, R.style.DialogCustomTheme);
        dialog.setCancelable(true);
        dialog.setContentView(dialogView);
        String finalGoUrl, finalGoCode;
        try {
            ((TextView) dialog.findViewById(R.id.promoText)).setText(jsonObject.getString("body"));
            // A "video" key shows a looping video in place of the image; otherwise "image" is
            // loaded with Glide.
            if (jsonObject.has("video")) {
                dialog.findViewById(R.id.promoImage).setVisibility(View.GONE);
                VideoView videoView = (VideoView) dialog.findViewById(R.id.promoVideo);
                videoView.setVisibility(View.VISIBLE);
                try {
                    // AUDIOFOCUS_NONE lets the promo video play without taking audio focus. The
                    // catch covers platforms where setAudioFocusRequest does not exist.
                    videoView.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE);
                } catch (Exception | NoSuchMethodError ignored) {
                }
                videoView.setVideoPath(jsonObject.getString("video"));
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        try {
                            mediaPlayer.setLooping(true);
                        } catch (Exception ignored) {
                        }
                        mediaPlayer.start();
                    }
                });
                videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // Returning true marks playback errors as handled, so VideoView shows no
                        // error dialog of its own.
                        return true;
                    }
                });
            } else {
                dialog.findViewById(R.id.promoVideo).setVisibility(View.GONE);
                ImageView imageView = (ImageView) dialog.findViewById(R.id.promoImage);
                imageView.setVisibility(View.VISIBLE);
                Glide.with(GenerateToolActivity.this).load(jsonObject.getString("image")).fitCenter().into(imageView);
            }
            // A missing "body", "url" or "code" key throws, and the catch returns true without
            // showing the dialog.
            finalGoUrl = jsonObject.getString("url");
            finalGoCode = jsonObject.getString("code");
        } catch (Exception e) {
            // Returning true here marks the promo as shown even though no dialog appeared, so the
            // caller will not try it again.
            return true;
        }
        TextView buttonContinue = (TextView) dialog.findViewById(R.id.promoOpen);
        buttonContinue.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(finalGoUrl)));
                // The click is stored per promo code after the link opens, so this promo is not
                // offered again.
                prf.setBoolean("PROMO_CLICK_"+finalGoCode, true);
            }
        });
        ImageView closeButton = (ImageView) dialog.findViewById(R.id.WindowClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        return true;
    }

}
