/*
 * Shows one wallpaper item from the launching intent as a still preview or a looping video, and
 * offers share, save, open-preview, report and an AI upscale action. Upscale talks to a remote API
 * in steps tied together by a per-call ID: a verify call decides whether to show the premium or ad
 * dialog, an exec call starts the job, and a result call, polled every two seconds, returns a new
 * item that opens in another instance of this screen. The ad route links three pieces: a
 * one-second poll of ad state, the reward screen's result code, and onResume, which starts result
 * polling only once the reward is unlocked. The progressDialog, handler and callID fields are
 * shared by these steps and by onDestroy, which stops any poll and cancels requests tagged with
 * the current ID.
 */
package com.bridera.popwallpaper.Activitys;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.bridera.popwallpaper.Config;
import com.bridera.popwallpaper.Models.Content;
import com.bridera.popwallpaper.R;
import com.bridera.popwallpaper.Utils.AdManager;
import com.bridera.popwallpaper.Utils.Constant;
import com.bridera.popwallpaper.Utils.DownloadFileFromURL;
import com.bridera.popwallpaper.Utils.PrefManager;
import com.bridera.popwallpaper.Utils.Utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewActivity extends AppCompatActivity {

    /**
     * The item being shown. It is set only from the "content" intent extra and is read again by
     * share, open, report and every upscale request.
     */
    Content item;
    ImageView imageView;
    VideoView videoView;
    AdManager adManager;
    PrefManager prf;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Set by onActivityResult when the reward screen returns code 3, and consumed once by onResume
     * to start result polling.
     */
    private Boolean unlockedAdsGenerate = false;
    /**
     * False until the first onResume finishes. Any activity result clears it again, so the resume
     * that follows a result screen shows no back ad.
     */
    Boolean isResume = false;
    /**
     * Tag for the current generate call. Each callGenerate replaces it, and getGenerate's result
     * polls reuse it, so cancelPendingRequests(callID) drops all of that call's requests.
     */
    String callID = "";
    /**
     * Drives the two-second result polls. getGenerate replaces it on each poll, and the Cancel
     * button and onDestroy clear it.
     */
    Handler handler;
    /**
     * Shared by the generate progress and the share wait dialog. shareAction overwrites it, so
     * whichever flow ran last owns it.
     */
    ProgressDialog progressDialog;

    /**
     * Runs the one-second ad-state poll started before the reward screen opens. onResume stops it.
     */
    Handler handlerReward;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        this.setTitle("");

        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.getSupportActionBar().setDisplayShowHomeEnabled(true);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        prf = PrefManager.getInstance(this);

        adManager = AdManager.getInstance(this);
        mFirebaseAnalytics.logEvent("act_view", null);

        adManager.showNativeSmall(this);

        final Intent intent = getIntent();

        // Everything below dereferences item, so this screen requires the launching intent to
        // carry a "content" extra.
        if (intent.hasExtra("content")) {
            item = (Content) intent.getSerializableExtra("content");
        }

        imageView = findViewById(R.id.image);
        videoView = findViewById(R.id.video);
        imageView.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.GONE);

        // Resource wallpapers are center-cropped and keep the Save button. All other items have
        // Save hidden, so Save only ever reaches the download branch of shareAction.
        if (item.type.equals("wallpaper") && item.dataWallpaper.isResource) {

            // Upscale is offered only for wallpapers whose source marks them as generated content.
            if (item.dataWallpaper.source.equals("content_generated")) {
                findViewById(R.id.btnUpscale).setVisibility(View.VISIBLE);
            }

            Glide.with(this)
                    .load(item.preview_image_video)
                    .placeholder(R.drawable.placeholder)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .into(imageView);

        } else {
            Glide.with(this)
                    .load(item.preview_image_video)
                    .placeholder(R.drawable.placeholder)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .into(imageView);

            findViewById(R.id.btnSave).setVisibility(View.GONE);
        }

        // With no preview video only the image is used. Otherwise both views are visible until the
        // player is prepared.
        if (item.preview_video.isEmpty()) {
            imageView.setVisibility(View.VISIBLE);
        } else {

            // setAudioFocusRequest exists only on newer API levels. The missing-method error is
            // ignored so older devices still play the preview, just with default audio focus.
            try {
                videoView.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE);
            } catch (Exception | NoSuchMethodError ex) {}

            videoView.setVisibility(View.VISIBLE);
            videoView.setVideoPath(item.preview_video);

            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    videoView.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.GONE);
                    try {
                        // Looping errors are ignored so playback still starts, just without
                        // repeating.
                        mp.setLooping(true);
                    } catch (Exception ex) {
                    }

                    mp.start();

                    // Only resource wallpapers are stretched; other videos keep the view's own
                    // scaling.
                    if (item.type.equals("wallpaper") && item.dataWallpaper.isResource) {
                        try {
                            float mVideoRatio = 1.0f;
                            // The ratio is height over width. For a 1080x1920 portrait video it is
                            // about 1.78, giving scaleY 1.85 - 1.78 + 1 = 1.07. For a 1920x1080
                            // landscape video it is 0.5625, giving 2.2875. Ratios of 1.85 or more
                            // are left unscaled.
                            mVideoRatio = (float) mp.getVideoHeight() / mp.getVideoWidth();

                            // Stretch videos shorter than the 1.85 target ratio vertically
                            if (mVideoRatio < 1.85f) {
                                videoView.setScaleY(1.85f - mVideoRatio + 1.0f);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });

            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning true marks the error as handled, so VideoView shows no error
                    // dialog and the preview image simply stays.
                    return true;
                }
            });
        }

        findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Share and Save both go through shareAction; the flag only changes the chooser
                // title and whether app text is attached.
                shareAction(false);
            }
        });

        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareAction(true);
            }
        });

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAction();
            }
        });

        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAction();
            }
        });

        findViewById(R.id.btnOpen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAction();
            }
        });

        findViewById(R.id.btnUpscale).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing false means the verify step runs first unless ads are globally off.
                upscaleAction(false);
            }
        });

        findViewById(R.id.reportBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showReport();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A result poll left running would go on after the screen is gone.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        // Requests for the current callID are dropped so no reply reaches the finished screen.
        MyApplication.getInstance().cancelPendingRequests(callID);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs before the matching onResume, so that resume skips the back ad.
        isResume = false;

        // 4 is the request code used for the reward screen; result code 3 means the reward was
        // earned.
        if (requestCode == 4 && resultCode == 3) {
            unlockedAdsGenerate = true;
        }
    }

    private void progressGenerate() {
        if (progressDialog != null && progressDialog.isShowing()) {
            // Repeated polls call this each time, so the early return keeps one dialog instead of
            // stacking new ones.
            return;
        }
        progressDialog = new ProgressDialog(this, R.style.DialogAlertTheme);
        progressDialog.setMessage("Generating. Please wait ...");
        // The later setCancelable(false) wins, so back and outside taps do not close the dialog.
        // Only the Cancel button does, and it also stops pending polls and drops the call's
        // request in flight, so no reply of it is handled.
        progressDialog.setCancelable(true);
        progressDialog.setCancelable(false);
        progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
                MyApplication.getInstance().cancelPendingRequests(callID);
                progressDialog.dismiss();
            }
        });
        progressDialog.show();
    }

    private void callGenerate(Boolean forced, Boolean getResult) {
        mFirebaseAnalytics.logEvent("act_generate_upscale_" + (forced ? "1" : "0"), null);
        // Combines millis and a random UUID, so a retry or a new upscale never reuses an earlier
        // call's tag.
        callID = "call_" + System.currentTimeMillis() + "_" + UUID.randomUUID().toString();
        progressGenerate();
        // The rand parameter makes each URL unique. mode is "exec" to start the job or "verify" to
        // ask whether the user may. premium reflects the stored IS_PREMIUM flag.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                Constant.URL_API_AI_GENERATE_UPSCALE + "&rand=" + System.currentTimeMillis() + "&uuid=" + item.dataWallpaper.uuid + "&call=" + callID + "&premium=" + (prf.getBoolean("IS_PREMIUM") ? "1" : "0") + "&mode=" + (forced ? "exec" : "verify"), null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // On exec the progress dialog stays up. The direct route polls for the result
                // here; the ad route passes false and starts polling from onResume instead.
                if (forced) {
                    if (getResult) {
                        getGenerate();
                    }
                } else {
                    // Verify always ends in the premium dialog. A non-premium "limit" reply
                    // carries the server's message; any other reply leaves it empty, which adds
                    // the watch-ad option.
                    progressDialog.dismiss();
                    String premiumMessage = "";
                    try {
                        if (!prf.getBoolean("IS_PREMIUM") && response.has("type") && response.getString("type").equals("limit")) {
                            premiumMessage = response.getString("message");
                        }
                    } catch (Exception ex) {
                    }
                    _premiumDialog(premiumMessage);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // Falls back to the generic connection message when there is no response body or
                // it cannot be decoded.
                String responseBody = getString(R.string.error_connection);
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    try {
                        responseBody = new String(error.networkResponse.data, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                    }
                }

                new AlertDialog.Builder(ViewActivity.this, R.style.DialogAlertTheme)
                        .setMessage(responseBody)
                        .setPositiveButton(R.string.retry_btn, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retry repeats with the same flags, and callGenerate makes a new
                                // callID for it.
                                callGenerate(forced, getResult);
                            }
                        })
                        .setNegativeButton(R.string.close_btn, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        });

        MyApplication.getInstance().addToRequestQueue(request, callID);
    }

    private void getGenerate() {
        progressGenerate();

        handler = new Handler();
        // Even the first result attempt waits 2000 ms. Each failed attempt schedules another, so
        // polling goes on every two seconds until a reply parses or the user cancels.
        handler.postDelayed(new Runnable() {
            public void run() {
                // The result request carries no uuid; the server matches it by the call tag alone.
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                        Constant.URL_API_AI_GENERATE_UPSCALE + "&rand=" + System.currentTimeMillis() + "&call=" + callID + "&mode=result", null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        progressDialog.dismiss();

                        try {
                            Intent intent = new Intent(ViewActivity.this, ViewActivity.class);
                            // If the reply cannot be built into a Content, the catch shows a
                            // connection toast instead of opening the new item.
                            intent.putExtra("content", new Content(response));
                            startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), R.string.error_connection, Toast.LENGTH_SHORT).show();
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed poll starts the next one. progressGenerate returns early
                        // because the dialog is still showing.
                        getGenerate();
                    }
                });
                MyApplication.getInstance().addToRequestQueue(request, callID);
            }
        }, 2000);

    }

    private void shareAction(Boolean isSave) {
        // Replaces the shared progressDialog with a wait dialog; each branch below dismisses it
        // when done.
        progressDialog = Utils.waitDialog(this);
        if (item.type.equals("wallpaper") && item.dataWallpaper.isResource) {


            // Resource wallpapers are shared as a file: the center image is downloaded to
            // cache/images/image.jpg, and the callback then shares that same path.
            DownloadFileFromURL downloadFile = new DownloadFileFromURL(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                    _shareAction(new File(new File(getCacheDir(), "images"), "image.jpg"), isSave);
                }
            }, item.dataWallpaper.center_image, getCacheDir() + "/images", "image.jpg");
            downloadFile.execute();
            return;
        }

        // If the short link fails, the unsuccessful completion shares the long URL instead, so the
        // user can always share, with one chooser.
        FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(Uri.parse(Config.URL_SHARE + "/" + item.kind + "/" + item.uuid))
                .setDomainUriPrefix(Config.URL_SHARE_FIREBASE)
                .setAndroidParameters(
                        new DynamicLink.AndroidParameters.Builder()
                                .build())
                .buildShortDynamicLink()
                .addOnCompleteListener(this, new OnCompleteListener<ShortDynamicLink>() {
                    @Override
                    public void onComplete(Task<ShortDynamicLink> task) {
                        if (task.isSuccessful()) {
                            Uri shortLink = task.getResult().getShortLink();
                            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shortLink.toString());
                            startActivity(Intent.createChooser(sharingIntent, "share via"));
                        } else {
                            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, Config.URL_SHARE + "/" + item.kind + "/" + item.uuid);
                            startActivity(android.content.Intent.createChooser(sharingIntent, "share via"));
                        }

                        // Dismissed after either branch, so the wait dialog closes whether or not
                        // the short link was built.
                        progressDialog.dismiss();
                    }
                });
    }

    private void callGenerateReward() {

        handlerReward = new Handler();
        handlerReward.postDelayed(new Runnable() {
            public void run() {
                // Either a started reward or a clicked native ad counts as enough to launch the
                // job.
                if (AdManager.rewardIsStarted() || AdManager.nativeClicked) {
                    // Starts the job without polling, since polling waits for the reward screen's
                    // result. Returning here ends this poll chain.
                    callGenerate(true, false);
                    return;
                }
                // Nothing yet, so check again in one second. onResume stops this chain when the
                // user comes back.
                callGenerateReward();
            }
        }, 1000);
    }

    private void upscaleAction(Boolean forced) {

        // With ads off, or when forced, the verify step and its dialog are skipped and the job
        // starts at once with result polling.
        if (Constant.NO_ADS || forced) {
            callGenerate(true, true);
            return;
        }

        callGenerate(false, false);
    }

    private void _premiumDialog(String message) {
        View view = getLayoutInflater().inflate(R.layout.dialog_reward, null);
        // The dialog is sized to 90% of the screen width, for example 972 px on a 1080 px display.
        view.setMinimumWidth((int) (getResources().getDisplayMetrics().widthPixels * 0.9));
        final Dialog customDialog = new Dialog(this, R.style.DialogCustomTheme);
        customDialog.setContentView(view);

        // An empty message means no limit was hit, so the watch-ad button is shown. With a limit
        // message that button's visibility is left as the layout sets it.
        if (message.isEmpty()) {
            ((TextView) customDialog.findViewById(R.id.title)).setText(R.string.preview_title);
            ((TextView) customDialog.findViewById(R.id.body)).setText(R.string.preview_body);
            ((TextView) customDialog.findViewById(R.id.buttonMore)).setText(R.string.preview_ads);
            ((TextView) customDialog.findViewById(R.id.buttonMore)).setVisibility(View.VISIBLE);
        } else {
            ((TextView) customDialog.findViewById(R.id.title)).setText(R.string.preview_title);
            ((TextView) customDialog.findViewById(R.id.body)).setText(message);
        }

        ((TextView) customDialog.findViewById(R.id.button)).setText(String.format(getString(R.string.preview_premium), Constant.APP_PRICE));

        ((TextView) customDialog.findViewById(R.id.button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing premium closes this dialog before billing opens, so returning from
                // billing does not show it again.
                customDialog.dismiss();
                _openBilling();
            }
        });
        ((TextView) customDialog.findViewById(R.id.buttonMore)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The watch-ad route closes the dialog and hands over to the reward flow.
                customDialog.dismiss();
                _openAdsGenerate();
            }
        });
        customDialog.show();
    }

    private void _openBilling() {
        Intent intent = new Intent(ViewActivity.this, BillingActivity.class);
        // Request code 2. onActivityResult does nothing for it except clear isResume.
        startActivityForResult(intent, 2);
    }

    private void _openAdsGenerate() {
        // The ad-state poll starts before the reward screen is launched, so it runs while that
        // screen is in front.
        callGenerateReward();
        Intent intent = new Intent(ViewActivity.this, AdsRewardActivity.class);
        startActivityForResult(intent, 4);
    }

    private void _shareAction(File file, Boolean isSave) {

        // The authority is the package name plus ".fileprovider"; getUriForFile needs a provider
        // with that authority that covers the cache images folder.
        Uri myImageUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);

        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        // Save sends only the image; Share also attaches the app link text.
        if (!isSave) {
            i.putExtra(Intent.EXTRA_TEXT, Config.URL_SHARE_APP);
        }
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.putExtra(Intent.EXTRA_STREAM, myImageUri);
        i.setType("image/jpg");

        Intent chooser = Intent.createChooser(i, isSave ? "Save Image" : "Share Image");

        List<ResolveInfo> resInfoList =
                this.getPackageManager().queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);

        // Grants read and write access to the image URI for each package that resolves the chooser
        // intent.
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;

            this.grantUriPermission(packageName, myImageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        }

        this.startActivity(chooser);
    }

    private void openAction() {
        Intent intent = new Intent(ViewActivity.this, OpenPreviewActivity.class);
        // Passes the same item on, so the full preview shows exactly what this screen shows.
        intent.putExtra("content", item);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Toolbar up closes this screen; the call still falls through to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void showReport() {
        View view = getLayoutInflater().inflate(R.layout.dialog_report, null);
        view.setMinimumWidth((int) (getResources().getDisplayMetrics().widthPixels * 0.9));
        final Dialog customDialog = new Dialog(this, R.style.DialogCustomTheme);
        customDialog.setContentView(view);

        final TextView tvApply = customDialog.findViewById(R.id.tvApply);
        final EditText tvText = customDialog.findViewById(R.id.tvText);
        final TextView tvLabel = customDialog.findViewById(R.id.tvLabel);
        final TextView tvClose = customDialog.findViewById(R.id.tvClose);

        tvApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Empty reports are refused with a toast and send nothing.
                if (tvText.getText().toString().isEmpty()) {
                    Toast.makeText(getApplicationContext(), R.string.enter_message, Toast.LENGTH_SHORT).show();
                    return;
                }

                // This local dialog shadows the field, so a report never touches the generate or
                // share dialog.
                final ProgressDialog progressDialog = Utils.waitDialog(ViewActivity.this);

                JSONObject mJsonParam = new JSONObject();
                try {
                    mJsonParam.put("uuid", item.uuid);
                    mJsonParam.put("is_premium", prf.isPremium() ? "YES" : "NO");
                    mJsonParam.put("app", "herowallpaper");
                    mJsonParam.put("token", prf.getString("DEVICE_TOKEN"));
                    // The "REPORT: " prefix marks the text as a report in the shared contact
                    // endpoint.
                    mJsonParam.put("message", "REPORT: " + tvText.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, Constant.URL_API_CONTACT, mJsonParam, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressDialog.dismiss();

                        // On success the dialog switches to its sent state: input and send are
                        // hidden and only Close remains.
                        tvLabel.setText(R.string.message_sent);
                        tvApply.setVisibility(View.GONE);
                        tvClose.setVisibility(View.VISIBLE);
                        tvText.setVisibility(View.GONE);


                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        // When the server sent a body, its "message" field is shown. Without a
                        // body the error only closes the wait dialog.
                        if (error != null && error.networkResponse != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                                Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

                // Added without the call tag, so cancelling a generate call never cancels a
                // report.
                MyApplication.getInstance().addToRequestQueue(request);

            }
        });

        tvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                customDialog.dismiss();

            }
        });

        customDialog.show();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Stops the ad-state poll on return from the reward screen or any other screen.
        if (handlerReward != null) {
            handlerReward.removeCallbacksAndMessages(null);
        }

        adManager.checkAd();

        // The reward was earned, so result polling starts now. Returning here skips the back ad
        // and leaves isResume false, so the next resume skips it too.
        if (unlockedAdsGenerate) {
            unlockedAdsGenerate = false;
            getGenerate();
            return;
        }

        // Back ads show only on resumes after the first that do not follow an activity result.
        if (isResume) {
            adManager.showBackAds(this);
        }

        isResume = true;
    }
}
