/*
 * Shows a swipeable carousel of wallpaper items and the actions on the selected one: open a
 * preview, favorite, share, and request a generated variant. The list, start position, page number
 * and query URL come from the launching intent. loadMore appends further pages as the user nears
 * the end, and setData refreshes the buttons for the selected item; every action handler reads the
 * item at currentPosition. Gated actions go through dialogs that start a billing screen or a
 * rewarded-ad screen for a result, and onActivityResult or the buy-now path sets an unlock flag.
 * onResume, which runs after the result arrives, consumes one flag and retries the action with the
 * gate bypassed, while isResume lets it tell a plain return to this screen, which shows a back ad,
 * from a return that brought a result.
 */
package com.bridera.popwallpaper.Activitys;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.bridera.popwallpaper.Adapters.AdapterContentCarousel;
import com.bridera.popwallpaper.Config;
import com.bridera.popwallpaper.Models.Content;
import com.bridera.popwallpaper.R;
import com.bridera.popwallpaper.Utils.AdManager;
import com.bridera.popwallpaper.Utils.AppManager;
import com.bridera.popwallpaper.Utils.BillingManager;
import com.bridera.popwallpaper.Utils.Constant;
import com.bridera.popwallpaper.Utils.DBHelper;
import com.bridera.popwallpaper.Utils.PrefManager;
import com.bridera.popwallpaper.Utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarouselActivity extends AppCompatActivity {

    ViewPager2 viewPager;
    TextView btnOpen;
    ImageView btnFavorite, btnShare;
    TextView btnMagic;
    private AdapterContentCarousel adapter;
    private ArrayList<Content> arrayList;
    /**
     * Index of the item whose controls are shown; the action handlers all read arrayList at this
     * index, so it has to point inside the list when they run.
     */
    private int currentPosition = 0;
    /**
     * Next page number appended to request as &page=; starts at 1 unless the intent supplies one.
     */
    private int page = 1;
    /**
     * Base query URL that loadMore pages through; the page parameter is appended to it.
     */
    private String request = null;
    private FirebaseAnalytics mFirebaseAnalytics;
    AdManager adManager;
    AppManager appManager;
    PrefManager prf;
    DBHelper dbHelper;
    BillingManager billingManager;
    /**
     * unlockedBuy is set when a buy-now purchase starts, while unlockedAds and unlockedAdsMagic
     * are set on a successful rewarded-ad result; onResume clears each one as it acts on it.
     */
    private Boolean unlockedAds = false, unlockedBuy = false, unlockedAdsMagic = false;
    private Boolean backOpen = false, isDownloaded = false;
    /**
     * isResume is false until the first onResume ends and is reset by every onActivityResult,
     * which is how onResume decides whether to show a back ad.
     */
    Boolean isResume = false, isCreate = true;
    /**
     * Counts setData calls and is passed to the ad manager as the scroll index.
     */
    int scrollPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carousel);

        Toolbar toolbar = findViewById(R.id.toolbar);
        this.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        prf = PrefManager.getInstance(this);
        dbHelper = DBHelper.getInstance(this);
        adManager = AdManager.getInstance(this);
        appManager = AppManager.getInstance(this);
        billingManager = BillingManager.getInstance(this);

        // get intent data
        Intent i = getIntent();
        currentPosition = i.getIntExtra("POSITION", 0);
        // A caller can hand over an already loaded list so the carousel opens on the same items;
        // without one the list starts empty and loadMore fills it.
        if (i.hasExtra("array")) {
            arrayList = (ArrayList<Content>) i.getSerializableExtra("array");
        } else {
            arrayList = new ArrayList<>();
        }
        if (i.hasExtra("page")) {
            page = i.getIntExtra("page", 1);
        }
        // request takes precedence over request_search; with neither, the general backgrounds
        // endpoint is paged.
        if (i.hasExtra("request")) {
            request = i.getStringExtra("request");
        } else if (i.hasExtra("request_search")) {
            request = i.getStringExtra("request_search");
        } else {
            request = Constant.URL_API_BACKGROUNDS;
        }
        // A missing type extra still logs an event, with null concatenated into the event name.
        mFirebaseAnalytics.logEvent("act_carousel_" + i.getStringExtra("type"), null);

        adapter = new AdapterContentCarousel(this, arrayList);
        adapter.initPos = currentPosition;

        viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(adapter);
        // Passing false jumps straight to the start position without a scroll animation.
        viewPager.setCurrentItem(currentPosition, false);
        // Keeps two pages on each side bound, so neighbouring videos already exist when the
        // transformer starts or pauses them.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setPageTransformer(new ViewPager2.PageTransformer() {
            @Override
            public void transformPage(@NonNull View page, float position) {
                // With 130 as the unit, offset is 390 pixels: a page one step to the right gets
                // translationX -390 and one step to the left +390, drawing neighbours 390 pixels
                // toward the centre.
                int margin = 130 * 2;
                int offset = margin + 130;
                float myOffset = -offset * position;
                if (viewPager.getOrientation() == ViewPager2.ORIENTATION_HORIZONTAL) {
                    // In right-to-left layouts positions run the other way, so the sign is flipped
                    // to keep pulling neighbours inward.
                    if (ViewCompat.getLayoutDirection(viewPager) == ViewCompat.LAYOUT_DIRECTION_RTL) {
                        page.setTranslationX(-myOffset);
                    } else {
                        page.setTranslationX(myOffset);
                    }
                } else {
                    page.setTranslationY(myOffset);
                }
                // Only exact positions act: the centred page plays its video and pages a full step
                // away pause theirs, while intermediate positions during a drag change nothing. A
                // page with no video view throws here, and the exception is swallowed.
                try {
                    if (position == 0.0f) {
                        VideoView view = (VideoView) page.findViewById(R.id.video);
                        view.start();
                    } else if (position == 1.0f) {
                        VideoView view = (VideoView) page.findViewById(R.id.video);
                        view.pause();
                    } else if (position == -1.0f) {
                        VideoView view = (VideoView) page.findViewById(R.id.video);
                        view.pause();
                    }
                } catch (Exception e) { }
            }
        });
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                // Ignores reselection of the page already shown, so setData and its ad calls do
                // not run twice for it.
                if (position != currentPosition) {
                    currentPosition = position;
                    setData(position);
                    // Prefetches when the second-to-last item is selected; for example, with 20
                    // items, selecting index 18 calls loadMore.
                    if (currentPosition == arrayList.size() - 2) {
                        loadMore();
                    }
                }
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        btnOpen = findViewById(R.id.btnOpen);
        btnOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Free items that still need the download-ad step have isDownloaded false (see
                // setData); NO_ADS skips that step for all items.
                if (isDownloaded || Constant.NO_ADS) {
                    openAction(false);
                } else {
                    openDownload();
                }
            }
        });

        btnFavorite = findViewById(R.id.btnFavorite);
        btnFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                likeAction();
            }
        });

        btnMagic = findViewById(R.id.btnMagic);
        btnMagic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                magicAction(false);
            }
        });

        btnShare = findViewById(R.id.btnShare);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareAction();
            }
        });

        // The first page is set up here because onPageSelected skips the starting position; an
        // empty list gets it from loadMore once the first items arrive.
        if (!arrayList.isEmpty()) setData(currentPosition);

        // With fewer than two items the second-to-last check in onPageSelected compares against -2
        // or -1 and can never match, so the next page is fetched now.
        if (arrayList.size() < 2) {
            loadMore();
        }

    }

    /**
     * forceMagic is true only on the retry from onResume after a rewarded ad, letting the request
     * skip the paywall dialog.
     */
    private void magicAction(Boolean forceMagic) {
        mFirebaseAnalytics.logEvent(
            "act_magic_" + (forceMagic ? "1" : "0"), null
        );

        Content content = arrayList.get(currentPosition);

        if (Constant.NO_ADS || forceMagic) {
            // generate random image for user
            final ProgressDialog progressDialog = Utils.waitDialogMessage(CarouselActivity.this, "Generating. Please wait ...");
            // The timestamp makes each request URL distinct, so Volley's cache cannot return an
            // earlier reply and each tap asks the server afresh.
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                Request.Method.GET,
                Constant.URL_API_MAGIC + "&rand=" + System.currentTimeMillis() + "&uuid=" + content.uuid,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressDialog.dismiss();
                        // A body that Content cannot be built from ends in the same connection
                        // toast as a network failure.
                        try {
                            Intent intent = new Intent(CarouselActivity.this, ViewActivity.class);
                            intent.putExtra("content", new Content(response));
                            startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(
                                getApplicationContext(),
                                R.string.error_connection,
                                Toast.LENGTH_SHORT
                            ).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Toast.makeText(
                            getApplicationContext(),
                            R.string.error_connection,
                            Toast.LENGTH_SHORT
                        ).show();
                    }
                }
            );
            MyApplication.getInstance().addToRequestQueue(jsonObjReq);
        } else {
            // open dialog for premium or rewarded ads
            final View dialogView = getLayoutInflater().inflate(R.layout.dialog_reward, null);
            // The dialog is at least 90% of the screen width; for example, 1080 pixels wide gives
            // a 972-pixel minimum.
            dialogView.setMinimumWidth((int)(getResources().getDisplayMetrics().widthPixels*0.9));
            final Dialog dialog = new Dialog(CarouselActivity.this, R.style.DialogCustomTheme);
            dialog.setContentView(dialogView);
            TextView textView = dialog.findViewById(R.id.title);
            textView.setText(R.string.preview_title);

            textView = dialog.findViewById(R.id.body);
            textView.setText(R.string.preview_body);

            textView = dialog.findViewById(R.id.button);
            textView.setText(String.format(getString(R.string.preview_premium), Constant.APP_PRICE));

            textView = dialog.findViewById(R.id.buttonMore);
            textView.setText(R.string.preview_ads);
            textView.setVisibility(View.VISIBLE);

            textView = dialog.findViewById(R.id.button);
            // Premium purchase uses request code 2, which onActivityResult does not act on beyond
            // clearing isResume.
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    _openBilling();
                }
            });

            textView = dialog.findViewById(R.id.buttonMore);
            // Request code 4 marks this as the magic ad: on success onActivityResult sets
            // unlockedAdsMagic, and onResume reruns magicAction with forceMagic true.
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    _openAdsMagic();
                }
            });

            dialog.show();
        }
    }

    /**
     * Shows the ad manager's download dialog and, after the number of seconds in
     * Config.API_APP_DOWN_ADS, sets isDownloaded so the next tap on btnOpen goes to openAction.
     * For example, a value of 5 arms the button after 5000 ms. The value must parse as an integer,
     * or parseInt throws.
     */
    private void openDownload() {
        adManager.downloadDialog(CarouselActivity.this);
        Handler handler = new Handler();
        int delay = Integer.parseInt(Config.API_APP_DOWN_ADS);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isDownloaded = true;
                btnOpen.setText(R.string.select_preview);
            }
        }, delay * 1000L);
    }

    /**
     * unlockAction is true only on retries from onResume after a purchase or rewarded ad; it
     * bypasses the premium check but not the premium-lock check, which still needs a recorded
     * purchase.
     */
    private void openAction(Boolean unlockAction) {
        Content content = arrayList.get(currentPosition);

        Boolean isPurchased = dbHelper.isPurchased(content.uuid_type);

        // Premium-locked items lead only to purchase options; openBuy offers no rewarded ad.
        if (!Constant.NO_ADS && content.isPremiumLock && !isPurchased) {
            openBuy();
        } else if (!Constant.NO_ADS && !Constant.NO_LOCK && content.isPremium && !unlockAction && !isPurchased) {
            if (content.isPremiumLock) {
                openBuy();
            } else {
                openBilling();
            }
        } else {
            // mark wallpaper as opened
            if (!dbHelper.isOpen(content.uuid_type)) {
                dbHelper.setOpen(content.uuid_type);
            }
            Intent i = new Intent(CarouselActivity.this, OpenPreviewActivity.class);
            i.putExtra("content", content);
            startActivity(i);
        }
    }

    private void likeAction() {
        // The icon is set from the stored state read back after toggling, and the like request is
        // sent on every tap, whichever way the state went.
        dbHelper.toggleFavorite(arrayList.get(currentPosition).uuid_type);
        if (dbHelper.isFavorite(arrayList.get(currentPosition).uuid_type)) {
            btnFavorite.setImageResource(R.drawable.ic_baseline_favorite);
        } else {
            btnFavorite.setImageResource(R.drawable.ic_baseline_favorite_border);
        }
        MyApplication.getInstance().sendVoteRequest(
            Constant.URL_API_VOTE_LIKE,
            arrayList.get(currentPosition).uuid,
            arrayList.get(currentPosition).kind
        );
    }

    private void shareAction() {
        // The wait dialog is dismissed only in the link callback, after one of the two share
        // intents has been started.
        final ProgressDialog progressDialog = Utils.waitDialog(CarouselActivity.this);
        // update share on server
        MyApplication.getInstance().sendVoteRequest(
            Constant.URL_API_VOTE_SHARE,
            arrayList.get(currentPosition).uuid,
            arrayList.get(currentPosition).kind
        );

        // Builds a short link for the URL_SHARE/kind/uuid address; if shortening fails, the same
        // address is shared unshortened, so a share sheet opens either way.
        FirebaseDynamicLinks.getInstance().createDynamicLink()
            .setLink(Uri.parse(
                Config.URL_SHARE + "/" +
                arrayList.get(currentPosition).kind + "/" +
                arrayList.get(currentPosition).uuid
            ))
            .setDomainUriPrefix(Config.URL_SHARE_FIREBASE)
            .setAndroidParameters(new DynamicLink.AndroidParameters.Builder().build())
            .buildShortDynamicLink()
            .addOnCompleteListener(CarouselActivity.this, new OnCompleteListener<ShortDynamicLink>() {
                @Override
                public void onComplete(@NonNull Task<ShortDynamicLink> task) {
                    if (task.isSuccessful()) {
                        // Short link created
                        Uri shortLink = task.getResult().getShortLink();

                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                        sendIntent.putExtra(Intent.EXTRA_TEXT, shortLink.toString());
                        startActivity(Intent.createChooser(sendIntent, "share via"));
                    } else {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                        sendIntent.putExtra(Intent.EXTRA_TEXT,
                            Config.URL_SHARE + "/" +
                            arrayList.get(currentPosition).kind + "/" +
                            arrayList.get(currentPosition).uuid
                        );
                        startActivity(Intent.createChooser(sendIntent, "share via"));
                    }
                    progressDialog.dismiss();
                }
            });
    }

    /**
     * Offers two ways past a premium gate: the main button either starts a buy-now purchase for
     * the item's uuid_type when BUY_NOW_PRICE is set or opens the premium screen, and buttonMore
     * starts a rewarded ad.
     */
    private void openBilling() {
        // open dialog buy app
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_reward, null);
        dialogView.setMinimumWidth((int)(getResources().getDisplayMetrics().widthPixels*0.9));
        final Dialog dialog = new Dialog(CarouselActivity.this, R.style.DialogCustomTheme);
        dialog.setContentView(dialogView);
        TextView textView = dialog.findViewById(R.id.title);
        textView.setText(R.string.preview_title);

        textView = dialog.findViewById(R.id.body);
        textView.setText(R.string.preview_body);

        textView = dialog.findViewById(R.id.buttonMore);
        textView.setText(R.string.preview_ads);
        textView.setVisibility(View.VISIBLE);

        if (Constant.BUY_NOW_PRICE.isEmpty()) {
            textView = dialog.findViewById(R.id.button);
            textView.setText(String.format(getString(R.string.preview_premium), Constant.APP_PRICE));
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    _openBilling();
                }
            });
        } else {
            textView = dialog.findViewById(R.id.button);
            textView.setText(String.format(getString(R.string.preview_buy_now), Constant.BUY_NOW_PRICE));
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // unlockedBuy is set as the purchase flow starts; onResume then reinitialises
                    // billing and opens the item only if the database records it as purchased.
                    billingManager.startPurchaseData(CarouselActivity.this, "buy", arrayList.get(currentPosition).uuid_type);
                    unlockedBuy = true;
                }
            });
        }

        textView = dialog.findViewById(R.id.buttonMore);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Request code 3: a result code of 3 sets unlockedAds, and onResume then marks the
                // item purchased and opens it.
                _openAds();
            }
        });

        dialog.show();
    }

    /**
     * An empty BUY_NOW_PRICE means no per-item purchase is offered, so the premium screen opens
     * directly without a dialog.
     */
    private void openBuy() {
        if (Constant.BUY_NOW_PRICE.isEmpty()) {
            _openBilling();
        } else {
            // open dialog buy now
            final View dialogView = getLayoutInflater().inflate(R.layout.dialog_buy, null);
            dialogView.setMinimumWidth((int)(getResources().getDisplayMetrics().widthPixels*0.9));
            final Dialog dialog = new Dialog(CarouselActivity.this, R.style.DialogCustomTheme);
            dialog.setContentView(dialogView);
            TextView textView = dialog.findViewById(R.id.title);
            textView.setText(R.string.preview_title);

            textView = dialog.findViewById(R.id.button1);
            textView.setText(String.format(getString(R.string.preview_buy_now), Constant.BUY_NOW_PRICE));
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    billingManager.startPurchaseData(CarouselActivity.this, "buy", arrayList.get(currentPosition).uuid_type);
                    unlockedBuy = true;
                }
            });

            textView = dialog.findViewById(R.id.button2);
            textView.setText(String.format(getString(R.string.preview_premium), Constant.APP_PRICE));
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    _openBilling();
                }
            });

            dialog.show();
        }
    }

    /**
     * Request codes 2, 3 and 4 tell billing, the open-item ad and the magic ad apart in
     * onActivityResult.
     */
    private void _openBilling() {
        startActivityForResult(new Intent(CarouselActivity.this, BillingActivity.class), 2);
    }

    private void _openAds() {
        startActivityForResult(new Intent(CarouselActivity.this, AdsRewardActivity.class), 3);
    }

    private void _openAdsMagic() {
        startActivityForResult(new Intent(CarouselActivity.this, AdsRewardActivity.class), 4);
    }

    /**
     * Android calls this before onResume when returning from a started activity. Clearing isResume
     * stops that resume from also showing a back ad. Result code 3 is the rewarded-ad success
     * signal, and it is turned into a flag because onResume does the follow-up work.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        isResume = false;
        if (requestCode == 3 && resultCode == 3) {
            // on success watch video
            unlockedAds = true;
        }
        if (requestCode == 4 && resultCode == 3) {
            // on success magic video
            unlockedAdsMagic = true;
        }
    }

    /**
     * Refreshes the controls for the item at pos; every caller passes currentPosition, which is
     * also what initPos receives.
     */
    private void setData(int pos) {
        adapter.initPos = currentPosition;
        Content content = arrayList.get(pos);

        mFirebaseAnalytics.logEvent("carousel_slide", null);

        // check wallpaper open on ads
        if (Integer.parseInt(Config.API_APP_DOWN_ADS) > 0 &&
            !content.isPremium && !content.isPremiumLock &&
            !Constant.NO_ADS &&
            !dbHelper.isOpen(content.uuid_type)
        ) {
            isDownloaded = false;
            btnOpen.setText(R.string.down_wallpaper);
        } else {
            isDownloaded = true;
            btnOpen.setText(R.string.select_preview);
        }

        adManager.showNativeSmall(CarouselActivity.this, scrollPage);
        // The ad's call-to-action, when present, gets black text at even positions and white at
        // odd ones; for example, index 3 gets white.
        if (findViewById(R.id.ad_call_to_action) != null) {
            Button button = (Button) findViewById(R.id.ad_call_to_action);
            button.setTextColor(pos % 2 == 0 ? Color.BLACK : Color.WHITE);
        }
        adManager.showScrollHAds(CarouselActivity.this, scrollPage);
        // Incremented after both ad calls, so the first slide shown passes 0 to each.
        scrollPage++;

        btnFavorite.setVisibility(View.VISIBLE);

        if (dbHelper.isFavorite(content.uuid_type)) {
            btnFavorite.setImageResource(R.drawable.ic_baseline_favorite);
        } else {
            btnFavorite.setImageResource(R.drawable.ic_baseline_favorite_border);
        }

        // Generating variants is offered only for ai-gallery items; magicAction sends the item's
        // uuid.
        if (content.kind.equals("ai-gallery")) {
            btnMagic.setVisibility(View.VISIBLE);
        } else {
            btnMagic.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the next page of the current request and adds the items to the list. page is
     * advanced only when the response is non-empty, so an empty reply ends paging; a reply for a
     * page that another reply already added is dropped.
     */
    private void loadMore() {
        // The page number at send time, compared with page when the reply is processed.
        final int requested = page;
        JsonArrayRequest jsonArrayReq = new JsonArrayRequest(
            Request.Method.GET,
            request + "&page=" + page,
            null,
            new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(final JSONArray response) {
                    // The reply is handled 100 ms later through this thread's message queue, not
                    // inside the listener itself.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // For example, if onCreate and onPageSelected both request page 3, the
                            // first reply moves page to 4, and the second, with requested still 3,
                            // is dropped.
                            if (response.length() <= 0 || requested != page) return;
                            page++;
                            boolean wasEmpty = arrayList.isEmpty();
                            for (int i = 0; i < response.length(); i++) {
                                try {
                                    JSONObject jsonObject = response.getJSONObject(i);
                                    arrayList.add(new Content(jsonObject));
                                    // The adapter is notified after each item, so a malformed
                                    // object partway through leaves the earlier items already
                                    // added and shown.
                                    adapter.notifyDataSetChanged();
                                } catch (JSONException j) {
                                    j.printStackTrace();
                                }
                            }
                            if (wasEmpty && !arrayList.isEmpty()) setData(currentPosition);
                        }
                    }, 100);
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // An error ends this load; reaching the second-to-last page again asks once
                    // more.
                }
            }
        );
        MyApplication.getInstance().addToRequestQueue(jsonArrayReq);
    }


    /* Action Bar configuration */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow closes this screen.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        isCreate = false;

        // These checks run on every resume, including the first one after onCreate.
        appManager.checkBattery();
        appManager.checkConfig();
        adManager.checkAd();

        // At most one pending unlock is acted on per resume, in the order buy, ad, magic. Each
        // early return skips the back-ad check and leaves isResume unchanged.
        if (unlockedBuy) {
            unlockedBuy = false;
            billingManager.initBilling();
            // If the database does not record the purchase, control falls through to the remaining
            // checks with unlockedBuy already cleared.
            if (dbHelper.isPurchased(arrayList.get(currentPosition).uuid_type)) {
                openAction(true);
                return;
            }
        }
        if (unlockedAds) {
            unlockedAds = false;
            // The ad unlock is stored as a purchase of this item, so openAction lets it through on
            // later taps too.
            dbHelper.togglePurchased(arrayList.get(currentPosition).uuid_type);
            openAction(true);
            return;
        }
        if (unlockedAdsMagic) {
            unlockedAdsMagic = false;
            magicAction(true);
            return;
        }

        // isResume is false on the first resume after onCreate and after any onActivityResult, so
        // back ads show only when the user returns from elsewhere.
        if (isResume) {
            // when activity is open back
            adManager.showBackAds(CarouselActivity.this);
        }
        isResume = true;
    }

}
