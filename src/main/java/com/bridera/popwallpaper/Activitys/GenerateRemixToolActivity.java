/*
 * Sends a stored image, an optional prompt and an optional server-supplied style to a remix
 * endpoint, then opens the returned content in ViewActivity. A create tap goes through
 * generateAction to callGenerate, which posts in verify or exec mode under a fresh callID; exec
 * with a result wanted hands off to getGenerate, which polls mode=result for that callID. Verify
 * mode ends in _premiumDialog, leading to billing or a rewarded ad, where callGenerateReward fires
 * the exec call and onResume starts the poll once onActivityResult sets the unlock flag. The
 * progress dialog, handler and callID are shared, so Cancel and onDestroy reach whichever poll and
 * request are current.
 */
package com.bridera.popwallpaper.Activitys;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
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

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenerateRemixToolActivity extends AppCompatActivity
{
    PrefManager prf;
    private FirebaseAnalytics mFirebaseAnalytics;
    AdManager adManager;
    AppManager appManager;
    /**
     * callID tags every request of one generation in the request queue and names it to the server;
     * getGenerate reuses the latest value, so a poll always asks for the result of the most recent
     * callGenerate.
     */
    String pageTitle = "", prompt = "", callID = "";
    ChipGroup promptChips;

    RecyclerView recyclerViewStyles;
    AdapterSimple adapterStyles;
    ArrayList<Simple> arrayListStyles;
    /**
     * Last style tapped in the carousel; it stays set once chosen, since nothing here puts it back
     * to null.
     */
    Simple style;

    /**
     * handler holds only the newest result poll, which Cancel and onDestroy clear; handlerReward
     * runs the one-second check in callGenerateReward and is cleared on every resume.
     */
    Handler handler, handlerReward;
    ProgressDialog progressDialog;
    /**
     * Set only when AdsRewardActivity returns the expected result, and consumed by the next
     * onResume to start polling.
     */
    private Boolean unlockedAdsGenerate = false;
    /**
     * False after any activity result and before the first resume, so onResume shows the back ad
     * only when returning from some other screen, such as ViewActivity.
     */
    Boolean isResume = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generate_remix_tool);
        // SHARED PREF
        prf = PrefManager.getInstance(this);
        // FIREBASE ANALYTICS
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // ADMANAGER
        adManager = AdManager.getInstance(this);
        // APPMANAGER
        appManager = AppManager.getInstance(this);

        pageTitle = "Ai Remix Tool";

        // TOOLBAR
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setTitle(pageTitle);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Recycler Styles
        arrayListStyles = new ArrayList<>();
        // The adapter keeps arrayListStyles, so firstLoadDataStyles fills this same list and only
        // has to notify the adapter.
        adapterStyles = new AdapterSimple(this, arrayListStyles);
        adapterStyles.layout = R.layout.adapter_simple_small_select;
        adapterStyles.selectable = true;

        recyclerViewStyles = (RecyclerView) findViewById(R.id.recyclerViewStyles);
        recyclerViewStyles.setVisibility(View.VISIBLE);
        final LinearLayoutManager layoutManagerCarousel = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerViewStyles.setLayoutManager(layoutManagerCarousel);
        recyclerViewStyles.setHasFixedSize(true);
        recyclerViewStyles.setAdapter(adapterStyles);

        adapterStyles.setOnItemClickListener(new AdapterSimple.OnItemClickListener()
        {
            @Override
            public void onItemClick(View view, Simple obj, int position)
            {
                style = obj;
            }
        });

        // FIRST LOAD
        firstLoadDataStyles();

        findViewById(R.id.button_ai_create).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                EditText editText = (EditText) findViewById(R.id.customInput);
                prompt = editText.getText().toString();
                // Either input is enough: an empty prompt with a chosen style, or a prompt with no
                // style, both go on to generate.
                if (prompt.isEmpty() && style==null) {
                    Toast.makeText(GenerateRemixToolActivity.this, "Please insert prompt or select a style.", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // Passing false lets Constant.NO_ADS decide whether the server is asked to
                    // verify first.
                    generateAction(false);
                }
            }
        });

        ImageView imageView = (ImageView) findViewById(R.id.image);

        // Caching is off in memory and on disk so the file at this path, the same one callGenerate
        // uploads, is read fresh on every launch of the screen.
        Glide.with(this)
            .load(getFilesDir()+"/generate-remix/image")
            .placeholder(R.drawable.placeholder)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)
            .into(imageView);

        promptChips = (ChipGroup) findViewById(R.id.labelsChips);
        String appLabelsRemix = Config.APP_REMIX_LABELS;
        // The labels are a JSON array of strings; a parse error only stops chip creation and
        // leaves the rest of the screen working.
        if (!appLabelsRemix.isEmpty())
        {
            try
            {
                JSONArray arr = new JSONArray(appLabelsRemix);
                for (int i = 0; i < arr.length(); i++)
                {
                    String theLabelText = arr.getString(i);

                    Chip chip = new Chip(this);
                    chip.setText(theLabelText);
                    chip.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EditText editText = (EditText) findViewById(R.id.customInput);
                            // A chip replaces the whole prompt text rather than appending to it.
                            editText.setText(((Chip) v).getText().toString());
                        }
                    });
                    promptChips.addView(chip);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        isResume = false;
        // UNLOCK AFTER REWARD ADS ACTIVITY
        if (requestCode == 4 && resultCode==3) {
            unlockedAdsGenerate = true;
        }
    }

    // GENERATE
    private void progressGenerate() {
        // getGenerate calls this on every poll, so the early return keeps one dialog up across
        // repeated polls instead of stacking new ones.
        if (progressDialog != null && progressDialog.isShowing()) return;
        // show it
        progressDialog = new ProgressDialog(this, R.style.DialogAlertTheme);
        progressDialog.setMessage("Generating. Please wait ...");
        // The second call wins, so the dialog can only be closed with Cancel, which also stops the
        // pending poll and drops the call's request in flight, so no reply of it is handled.
        progressDialog.setCancelable(true);
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (handler != null) handler.removeCallbacksAndMessages(null);
                MyApplication.getInstance().cancelPendingRequests(callID);
                progressDialog.dismiss();
            }
        });
        progressDialog.show();
    }
    private void callGenerate(final Boolean forced, final Boolean getResult) {
        // Log Event
        mFirebaseAnalytics.logEvent("act_generate_remix_" + (forced?1:0), null);
        // Generate CallID
        callID = "call_"+System.currentTimeMillis()+"_"+UUID.randomUUID().toString();
        // Show Progress Dialog
        progressGenerate();
        // CREATE POST
        JSONObject jsonBody = new JSONObject();
        try
        {
            HashMap<String, String> tknHeader = new HashMap<>();
            // The premium flag, call id and device token are packed into one value by
            // Utils.getTKN; the premium flag and call id also travel as URL parameters.
            tknHeader.put("premium", prf.getBoolean("IS_PREMIUM") ? "1" : "0");
            tknHeader.put("callID", callID);
            tknHeader.put("device", prf.getString("DEVICE_TOKEN"));
            String theToken = Utils.getTKN(tknHeader);

            // SET REQUEST
            jsonBody.put("token", theToken);
            jsonBody.put("prompt", prompt);
            jsonBody.put("image", Utils.getImageBase64(new File(getFilesDir()+"/generate-remix/image")));
            // An empty string stands for no style.
            jsonBody.put("style", (style != null) ? style.uuid : "");
        }
        catch (JSONException e)
        {
            // A failed put still sends the request with whatever fields were added before it.
            e.printStackTrace();
        }
        
        // REQUEST WITH VOLLEY
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, Constant.URL_API_AI_GENERATE_REMIX+"&rand="+System.currentTimeMillis()+"&call="+callID+"&premium="+(prf.getBoolean("IS_PREMIUM") ? "1" : "0")+"&mode="+(forced?"exec":"verify"), jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response)
            {
                // In exec mode the dialog stays up: with getResult the poll takes over, and
                // without it the reward flow starts the poll later from onResume.
                if (forced)
                {
                    if (getResult)
                    {
                        getGenerate();
                    }
                }
                else
                {
                    progressDialog.dismiss();

                    String previewDescription = "";
                    try
                    {
                        // Premium users never get the server's limit message, so they always see
                        // the default preview text.
                        if (!prf.getBoolean("IS_PREMIUM"))
                        {
                            if (response.has("type") && response.getString("type").equals("limit"))
                            {
                                previewDescription = response.getString("message");
                            }
                        }
                    } catch (Exception e) {}
                    // An empty description means no limit was reported, which shows the offer with
                    // the ad option.
                    _premiumDialog(previewDescription);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {

                progressDialog.dismiss();
                
                String message = getString(R.string.error_connection);
                if (error.networkResponse!=null && error.networkResponse.data!=null) {
                    try {
                        // The raw error body is shown as the message; it falls back to the
                        // connection error text when there is no body.
                        message = new String(error.networkResponse.data, "UTF-8");
                    } catch (UnsupportedEncodingException e) {}
                }
                new AlertDialog.Builder(GenerateRemixToolActivity.this, R.style.DialogAlertTheme)
                        .setMessage(message)
                        .setPositiveButton(R.string.retry_btn, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Retry repeats the same mode and result flag but creates a new
                                // callID.
                                callGenerate(forced, getResult);
                            }
                        })
                        .setNegativeButton(R.string.close_btn, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }).setCancelable(false).show();
            }
        });
        MyApplication.getInstance().addToRequestQueue(request, callID);
    }
    /**
     * Polls mode=result for the current callID every 2 seconds. An error response schedules a new
     * poll with no upper limit, so this repeats until a reply arrives or the Cancel button removes
     * the pending callbacks from handler and cancels the request in flight. Each poll replaces
     * handler, so Cancel only reaches the newest one.
     */
    private void getGenerate() {
        // The first poll runs two seconds after this call, and every error schedules the next one
        // two seconds later.
        progressGenerate();

        handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {

                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, Constant.URL_API_AI_GENERATE_REMIX+"&rand="+System.currentTimeMillis()+"&call="+callID+"&mode=result", null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        progressDialog.dismiss();
                        try
                        {
                            Intent intent = new Intent(GenerateRemixToolActivity.this, ViewActivity.class);
                            // The whole reply is turned into a Content; a failure there shows the
                            // connection error toast instead of opening the viewer.
                            intent.putExtra("content", new Content(response));
                            startActivity(intent);
                            
                            // Makes the next onResume, on return from ViewActivity, show the back
                            // ad.
                            isResume = true;
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), R.string.error_connection, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                        getGenerate();
                    }
                });
                MyApplication.getInstance().addToRequestQueue(request, callID);
            }
        }, 2000);
    }
    /**
     * Checks once a second until the rewarded ad has started or a native ad was clicked, then
     * sends the exec call without polling; onResume stops these checks, so the call is sent only
     * if that happens before the screen returns.
     */
    private void callGenerateReward() {

        handlerReward = new Handler();
        handlerReward.postDelayed(new Runnable() {
            public void run() {

                if (AdManager.rewardIsStarted() || AdManager.nativeClicked) {
                    callGenerate(true, false);
                } else {
                    callGenerateReward();
                }
            }
        }, 1000);
    }
    private void generateAction(final Boolean force) {
        // With ads off or when forced, the exec call and the result poll go out at once; otherwise
        // the server is asked to verify first.
        if (Constant.NO_ADS || force) {
            callGenerate(true, true);
        } else {
            callGenerate(false, false);
        }
    }

    private void _premiumDialog(String previewDescription)
    {
        View customView = getLayoutInflater().inflate(R.layout.dialog_reward, null);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // The dialog is at least 90% of screen width, e.g. 972 px on a 1080 px wide screen.
        int width = (int) (displayMetrics.widthPixels * 0.90);
        customView.setMinimumWidth(width);
        final Dialog customDialog = new Dialog(this, R.style.DialogCustomTheme);
        customDialog.setContentView(customView);

        // Only the default preview offers the ads button; with a server message the ads button
        // keeps its layout visibility.
        if (previewDescription.isEmpty())
        {
            ((TextView)customDialog.findViewById(R.id.title)).setText(R.string.preview_title);
            ((TextView)customDialog.findViewById(R.id.body)).setText(R.string.preview_body);
            ((TextView)customDialog.findViewById(R.id.buttonMore)).setText(R.string.preview_ads);
            ((TextView)customDialog.findViewById(R.id.buttonMore)).setVisibility(View.VISIBLE);
        }
        else
        {
            ((TextView)customDialog.findViewById(R.id.title)).setText(R.string.preview_title);
            ((TextView)customDialog.findViewById(R.id.body)).setText(previewDescription);
        }
        
        ((TextView)customDialog.findViewById(R.id.button)).setText(String.format(getString(R.string.preview_premium), Constant.APP_PRICE));
        ((TextView)customDialog.findViewById(R.id.button)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                customDialog.dismiss();
                _openBilling();
            }
        });
        ((TextView)customDialog.findViewById(R.id.buttonMore)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                customDialog.dismiss();
                _openAdsGenerate();
            }
        });
        customDialog.show();
    }
    private void _openBilling() {
        Intent intent = new Intent(this, BillingActivity.class);
        this.startActivityForResult(intent, 2);
    }
    private void _openAdsGenerate() {
        // The reward check starts before the ad screen opens so it can fire while this activity is
        // paused.
        callGenerateReward();
        Intent intent = new Intent(this, AdsRewardActivity.class);
        // The result arrives in onActivityResult under request code 4.
        this.startActivityForResult(intent, 4);
    }

    @Override
    protected void onPause()
    {
        EditText editText = (EditText) findViewById(R.id.customInput);
        // Clearing focus when the screen is left keeps the input from holding focus.
        editText.clearFocus();
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // A result poll left running would go on after the screen is gone.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        // Requests tagged with the current callID are dropped too, so no reply lands on a
        // destroyed screen.
        MyApplication.getInstance().cancelPendingRequests(callID);
        super.onDestroy();
    }

    // FIRST LOAD DATA STYLES
    private void firstLoadDataStyles()
    {
        // VOLLEY REQUEST STYLES
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, Constant.URL_API_STYLES, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(final JSONArray response)
            {
                // HANDLER DELAY
                Handler handler = new Handler();
                // This local handler is separate from the field, so Cancel and onDestroy do not
                // stop it; the list is filled 100 ms after the reply.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // An empty reply leaves the carousel as it was.
                        if (response.length() <= 0) {
                            return;
                        }
                        for (int i = 0; i < response.length(); i++)
                        {
                            try
                            {
                                JSONObject jsonObject = response.getJSONObject(i);

                                // An item that fails to parse is skipped and the others are still
                                // added.
                                final Simple theStyle = new Simple(jsonObject);
                                arrayListStyles.add(theStyle);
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
            public void onErrorResponse(com.android.volley.VolleyError error) {
                // An error leaves the styles list empty, with no retry.
            }
        });
        MyApplication.getInstance().addToRequestQueue(request);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The up arrow closes the screen rather than navigating to a parent.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Returning here from the ad screen ends the reward check, so a late ad start no longer
        // triggers the exec call.
        if (handlerReward != null) {
            handlerReward.removeCallbacksAndMessages(null);
        }

        // CHECK BATTERY STATUS
        appManager.checkBattery();
        // CHECK NEEDED CONFIG
        appManager.checkConfig();

        // CHECKAD
        adManager.checkAd();

        if (unlockedAdsGenerate)
        {
            unlockedAdsGenerate = false;
            // The exec call has already been sent by callGenerateReward, so only the result poll
            // for the current callID is started; returning skips the back ad and leaves isResume
            // false.
            getGenerate();
            return;
        }
        else if (isResume)
        {
            adManager.showBackAds(this);
        }
        isResume = true;
    }
}
