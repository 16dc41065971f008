/*
 * Runs the app's home screen: a five-page ViewPager kept in step with a bottom chip bar, a
 * navigation drawer for account, purchase, rating, contact, redeem and deletion actions, and
 * dialogs that post to the contact and voucher endpoints through the shared Volley queue. onCreate
 * records launch statistics in PrefManager and the static Constant and Config fields, wires the
 * views, then runs the user, update, rating and deep-link checks. The deep-link step needs the
 * pager to be set up already. onResume reloads the user and, one second later, premium state. A
 * back ad shows only when isResume was left true by an earlier resume. onBackPressed goes through
 * a fixed chain of prompts before the drawer close that finishes the activity.
 */
package com.bridera.popwallpaper.Activitys;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.common.base.Strings;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.ismaeldivita.chipnavigation.ChipNavigationBar;
import com.bridera.popwallpaper.Config;
import com.bridera.popwallpaper.Fragments.CategoriesFragment;
import com.bridera.popwallpaper.Fragments.CustomFragment;
import com.bridera.popwallpaper.Fragments.GeneratedFragment;
import com.bridera.popwallpaper.Fragments.PlayersFragment;
import com.bridera.popwallpaper.Fragments.WallpapersFragment;
import com.bridera.popwallpaper.Models.Content;
import com.bridera.popwallpaper.Models.SysUser;
import com.bridera.popwallpaper.Models.Wallpaper;
import com.bridera.popwallpaper.R;
import com.bridera.popwallpaper.Utils.AdManager;
import com.bridera.popwallpaper.Utils.AppManager;
import com.bridera.popwallpaper.Utils.BillingManager;
import com.bridera.popwallpaper.Utils.Constant;
import com.bridera.popwallpaper.Utils.DBHelper;
import com.bridera.popwallpaper.Utils.PrefManager;
import com.bridera.popwallpaper.Utils.Utils;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own drawer listener, so every drawer tap arrives in
 * onNavigationItemSelected.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * View references assigned in onCreate; the listeners and dialogs below read them, so none of
     * them work before setContentView and the findViewById calls there.
     */
    DrawerLayout drawerLayout;
    ActionBarDrawerToggle actionBarDrawerToggle;
    NavigationView navigationView;
    ChipNavigationBar chipNavigationBar;
    ViewPager viewPager;

    ViewPagerAdapter adapter;
    /**
     * Page order is the add order in onCreate: 0 players, 1 wallpapers, 2 generated, 3 categories,
     * 4 custom. The chip mappings, the search button and the deep-link modes all rely on these
     * indexes.
     */
    private final List<Fragment> mFragmentList = new ArrayList<>();

    /**
     * Request codes that tell results apart: STORAGE_PERMISSION_CODE is matched in
     * onRequestPermissionsResult, CUSTOM_BG in onActivityResult, and UPD_REQUEST_CODE is passed to
     * the immediate update flow.
     */
    private int STORAGE_PERMISSION_CODE = 1;
    private int UPD_REQUEST_CODE = 2;
    private final int CUSTOM_BG = 200;

    //variable instances
    PrefManager prf;
    /**
     * Singletons fetched in onCreate; dbHelper is fetched again on each onResume.
     */
    DBHelper dbHelper;
    AdManager adManager;
    BillingManager billingManager;
    AppManager appManager;
    /**
     * Signed-in user as stored in PrefManager, or null when signed out; the contact, feedback and
     * delete requests add email and uuid only when it is set.
     */
    SysUser user;

    // Firebase
    FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Counts checkPremium runs, one per resume outside debug builds; onResume turns multiples of
     * 3, 5 and 10 into analytics events.
     */
    private int nTimes = 0;
    /**
     * One-shot flags for onBackPressed: exitAction allows the jump to the wallpapers page once,
     * and unlockAction allows the unlock dialog once, per activity instance.
     */
    Boolean exitAction = false;
    Boolean unlockAction = false;
    /**
     * False until the first onResume finishes, so the first resume never shows a back ad; code
     * that calls onResume itself, or returns from the picker, resets it to false first.
     */
    Boolean isResume = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Used for every analytics event below, so it must be created before the launch statistics
        // run.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Variables
        prf = PrefManager.getInstance(this);
        dbHelper = DBHelper.getInstance(this);
        adManager = AdManager.getInstance(this);
        billingManager = BillingManager.getInstance(this);
        appManager = AppManager.getInstance(this);

        //Toolbar and Drawer
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Blank title so the toolbar shows only the navigation icon and the layout's own views.
        getSupportActionBar().setTitle("");

        // This event and the open_time increment below run on every onCreate, so an activity
        // recreated after a configuration change also counts as an open.
        mFirebaseAnalytics.logEvent("app_open", null);

        // Open times
        prf.setInt("open_time", prf.getInt("open_time") + 1);

        // Install date
        if (prf.getInt("open_time") > 1) {

            // The bucket comes from the time since install_date, tested from the largest threshold
            // down: over 7 days is w1, over 3 days d3, over 2 days d2, over 1 day d1, otherwise
            // d0. For example 50 hours is 180,000,000 ms, which fails the 7- and 3-day tests and
            // passes the 2-day one, giving d2.
            if (System.currentTimeMillis() - Long.parseLong(prf.getStringZero("install_date")) > 604800000L) {
                Constant.OPEN_TIME = "w1";
                mFirebaseAnalytics.logEvent("stats_second_open_w1", null);
            }
            else if (System.currentTimeMillis() - Long.parseLong(prf.getStringZero("install_date")) > 259200000L){
                Constant.OPEN_TIME = "d3";
                mFirebaseAnalytics.logEvent("stats_second_open_d3", null);
            }
            else if (System.currentTimeMillis() - Long.parseLong(prf.getStringZero("install_date")) > 172800000L) {
                Constant.OPEN_TIME = "d2";
                mFirebaseAnalytics.logEvent("stats_second_open_d2", null);
            }
            else if (System.currentTimeMillis() - Long.parseLong(prf.getStringZero("install_date")) > 86400000L ){
                Constant.OPEN_TIME = "d1";
                mFirebaseAnalytics.logEvent("stats_second_open", null);
                Config.API_APP_BACK_ADS = Config.API_APP_BACK_ADS_SECOND;
            }
            else {
                Constant.OPEN_TIME = "d0";
                mFirebaseAnalytics.logEvent("stats_first_open", null);
            }

        } else {

            // open_time is 1 only on the first launch, so this is where the install time is
            // stored; every later launch measures against it.
            Constant.OPEN_TIME = "d0";
            mFirebaseAnalytics.logEvent("stats_first_open", null);
            prf.setString("install_date", String.valueOf(System.currentTimeMillis()));

       }

       // Any bucket other than d0 switches the back-ad setting to its second value, so this covers
       // w1, d3 and d2 as well as d1.
       Constant.setOpenTime(Constant.OPEN_TIME);
       if ( !Constant.OPEN_TIME.equals("d0") ) {
           Config.API_APP_BACK_ADS = Config.API_APP_BACK_ADS_SECOND;
       }

        // Open ads
        if (!prf.getBoolean("NO_ADS")){
            // Open ads need ads enabled, a positive API_APP_OPEN_ADS and a launch count at least
            // that value. With "3", the first two launches show none and every launch from the
            // third on does. A value of 0 or below turns them off, and a non-numeric value makes
            // parseInt throw.
            if (Integer.parseInt(Config.API_APP_OPEN_ADS) > 0 ){
                if (prf.getInt("open_time") >= Integer.parseInt(Config.API_APP_OPEN_ADS)) {
                    adManager.openAds(this);
                }
            }
        }

        // Setup drawer
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // A null tint list leaves the drawer menu icons in their own colours instead of one tint.
        navigationView.setItemIconTintList(null);

        // The toggle is added as a drawer listener and synced so the toolbar icon follows the
        // drawer's open and closed state.
        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.setDrawerIndicatorEnabled(true);
        actionBarDrawerToggle.syncState();
        // The custom icon is set after syncState, so it is not replaced by the toggle's own
        // indicator at setup.
        toolbar.setNavigationIcon(R.drawable.ic_action_action);

        // Setup ViewPager
        viewPager = findViewById(R.id.vp_horizontal_ntb);
        // A limit of 100 is far above the five pages, so every page fragment stays alive once
        // loaded instead of being destroyed when the user moves away.
        viewPager.setOffscreenPageLimit(100);
        // All five fragments are added before setAdapter; adding pages after attaching would need
        // notifyDataSetChanged on the adapter.
        adapter = new ViewPagerAdapter(getSupportFragmentManager());
        chipNavigationBar = findViewById(R.id.chipNavigation);
        adapter.addFragment(new PlayersFragment());
        adapter.addFragment(new WallpapersFragment());
        adapter.addFragment(new GeneratedFragment());

        // ChipNavigation
        chipNavigationBar.setMenuResource(R.menu.bottom_menu_hero);
        adapter.addFragment(new CategoriesFragment());
        adapter.addFragment(new CustomFragment());
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
        // The first chip is selected only on a fresh start, which matches page 0 chosen above.
        if (savedInstanceState == null) {
            chipNavigationBar.setItemSelected(R.id.item_1, true);
        }

        viewPager.setAdapter(adapter);
        // Page swipes drive the chip bar; the chip listener below drives the pager, so the two
        // always point at the same index.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Select the chip matching the page
                int _id = 0;
                // Positions 0 to 4 map to item_1 to item_5; any other position returns and leaves
                // the chip bar unchanged.
                if (position == 0) {
                    _id = R.id.item_1;
                }
                else if (position == 1){
                    _id = R.id.item_2;
                }
                else if (position == 2){
                    _id = R.id.item_3;
                }
                else if (position == 3){
                    _id = R.id.item_4;
                }
                else if (position == 4){
                    _id = R.id.item_5;
                }
                else {
                    return;
                }

                chipNavigationBar.setItemSelected(_id,true);
                chipNavigationBar.setItemEnabled(_id,true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Reverse mapping from chip id to page index; an id other than the five items leaves the
        // page unchanged.
        chipNavigationBar.setOnItemSelectedListener(new ChipNavigationBar.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int id) {
                // Show the page matching the chip
                switch(id) {
                    case R.id.item_1:
                        viewPager.setCurrentItem(0);
                        break;
                    case R.id.item_2:
                        viewPager.setCurrentItem(1);
                        break;
                    case R.id.item_3:
                        viewPager.setCurrentItem(2);
                        break;
                    case R.id.item_4:
                        viewPager.setCurrentItem(3);
                        break;
                    case R.id.item_5:
                        viewPager.setCurrentItem(4);
                        break;
                }

            }
        });

        // Init
        checkUser();
        // checkUser runs first so a stored user whose Firebase session is gone is removed before
        // loadUser fills the drawer from it.
        loadUser();
        // The update check is asynchronous; its result may start the immediate update flow after
        // onCreate has returned.
        checkUpdate();

        // With in-app rating on, a launch count at or above API_APP_RATE_OPEN_VALUE requests the
        // review flow on every launch. For example, with "5" that is every launch from the fifth
        // on. onBackPressed skips its own rating dialog in this mode.
        if (prf.getInt("open_time") >= Integer.parseInt(Config.API_APP_RATE_OPEN_VALUE) &&
                Config.API_APP_RATE_IN_APP.equals("1")) {
            inAppRate();
        }

        // Custom Button
        findViewById(R.id.button_home_generate).setVisibility(View.GONE);
        // The create button opens the chooser dialog; the separate generate button is hidden
        // above.
        findViewById(R.id.button_create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCustom();
            }
        });

        //Premium
        findViewById(R.id.premium).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openBalance();
            }
        });

        //Search
        findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String type = "wallpapers";

                // Only the players and generated chips have their own search type; the wallpapers,
                // categories and custom chips fall through to the plain search with no type extra.
                if (chipNavigationBar.getSelectedItemId() == R.id.item_1)
                    type = "players";

                if (chipNavigationBar.getSelectedItemId() == R.id.item_3)
                    type = "generated";

                if (type.equals("players")) {
                    Intent toI = new Intent(MainActivity.this, SearchActivity.class);
                    // The local value is "players", but the extra sent is "player", the same value
                    // the player deep-link search uses.
                    toI.putExtra("type", "player");
                    startActivity(toI);
                }
                else if (type.equals("generated")) {
                    Intent toI = new Intent(MainActivity.this, SearchActivity.class);
                    toI.putExtra("type", "generated");
                    startActivity(toI);
                }
                else {
                    Intent toI = new Intent(MainActivity.this, SearchActivity.class);
                    startActivity(toI);
                }
            }
        });

        // DeepLINK
        getDynamicLink();

        //Check slow device
        Boolean hasGyroscope = false;
        // Defaults used if the lookups throw: no sensors and 300 dpi, which marks the device as
        // slow.
        Boolean hasProximity = false;
        Boolean hasBarometer = false;
        Integer dens = 300;
        try {
            PackageManager pm = this.getPackageManager();
            hasGyroscope = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
            hasProximity = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY);
            hasBarometer = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER);
            dens = this.getResources().getDisplayMetrics().densityDpi;
        } catch ( Exception e) {
            ;
        }
        // A device counts as slow unless it has a gyroscope and a proximity sensor plus either a
        // barometer or at least 450 dpi. For example, gyroscope and proximity with no barometer at
        // 420 dpi gives DEVICE_SLOW true, and the same at 480 dpi gives false.
        prf.setBoolean("DEVICE_SLOW", !( hasGyroscope && hasProximity && (hasBarometer || dens >= 450) ));

        // Passes the stored device token and the gyroscope result to the application object.
        MyApplication.getInstance().tokenEvent("device_token", prf.getString("DEVICE_TOKEN"), hasGyroscope);

        //Load ad
        if (!prf.getBoolean("NO_ADS"))
            adManager.loadAd("admob_rewardedAd");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // AUTH ------------------------
    private void authEvent(){
        // Called after sign-out; it only reloads the user into the drawer.
        loadUser();
    }

    private void checkUser() {

        // A stored user with no Firebase session is removed so the app does not show an account
        // that is no longer signed in.
        if (FirebaseAuth.getInstance().getCurrentUser() == null){
            prf.removeUser();
        }

    }

    private void checkPremium(){

        // Premium state is written both in memory (Constant.NO_ADS) and in prefs (NO_ADS, which
        // onCreate reads before showing open or rewarded ads), and the premium button and balance
        // item show only for non-premium users.
        if (prf.isPremium()) {
            Constant.NO_ADS = true;
            prf.setBoolean("NO_ADS", true);
            findViewById(R.id.premium).setVisibility(View.GONE);
            navigationView.getMenu().findItem(R.id.nav_balance).setVisible(false);
        }
        else {
            Constant.NO_ADS = false;
            prf.setBoolean("NO_ADS", false);
            findViewById(R.id.premium).setVisibility(View.VISIBLE);
            navigationView.getMenu().findItem(R.id.nav_balance).setVisible(true);
        }

        // The unlock code only ever turns NO_LOCK on; a non-premium result above does not turn it
        // off.
        if (prf.getBoolean("IS_UNLOCK_CODE")){
            Constant.NO_LOCK = true;
        }

        // Runs one second after each resume, so the resume statistics in onResume see the count
        // from the previous resume; the first onResume sees 0.
        nTimes++;
    }

    private void loadUser(){

        // prf.getUser returns null when nobody is signed in, which selects the signed-out branch
        // below.
        user = prf.getUser();

        if (this.user != null) {

            Constant.DATA_USER_UUID = user.uuid;

            // An account flagged premium writes APP_ADS and IS_PREMIUM; nothing here resets them
            // when the flag is false.
            if (user.is_premium){
                prf.setString("APP_ADS", "0");
                prf.setBoolean("IS_PREMIUM", true);
            }

            if (user.is_unlock){
                Constant.NO_LOCK = true;
            }

            // The header shows the email only when it is non-empty; otherwise the text stays as it
            // was.
            if (!user.email.isEmpty()) {
                ((TextView) navigationView.getHeaderView(0).findViewById(R.id.text_view_name_nave_header)).setText(user.email);
            }

            // Signed-in users see logout and delete instead of login; the else branch reverses all
            // three.
            navigationView.getMenu().findItem(R.id.nav_login).setVisible(false);
            navigationView.getMenu().findItem(R.id.nav_logout).setVisible(true);
            navigationView.getMenu().findItem(R.id.nav_delete_account).setVisible(true);
        }
        else {

            // Clears the shared uuid and the header name so nothing from the previous account
            // stays on screen.
            Constant.DATA_USER_UUID = null;

            ((TextView) navigationView.getHeaderView(0).findViewById(R.id.text_view_name_nave_header)).setText("");

            navigationView.getMenu().findItem(R.id.nav_login).setVisible(true);
            navigationView.getMenu().findItem(R.id.nav_logout).setVisible(false);
            navigationView.getMenu().findItem(R.id.nav_delete_account).setVisible(false);

        }

    }

    /**
     * Entry point used by onResume; reloading the user there picks up a sign-in done in
     * AuthActivity.
     */
    private void initCheck(){

        loadUser();

    }

    //----NavigationView---------------------

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        // The drawer closes first, so any dialog or activity opened below appears over a closed
        // drawer.
        drawerLayout.closeDrawer(GravityCompat.START);

        // Each item id is tested on its own; the ids are distinct, so one branch runs per tap.
        if (item.getItemId() == R.id.nav_balance) {
            openBalance();
        }

        if (item.getItemId() == R.id.nav_login) {
            signIn();
        }

        if (item.getItemId() == R.id.nav_logout) {
            signOut();
        }

        if (item.getItemId() == R.id.nav_rate) {
            showRate();
        }

        if (item.getItemId() == R.id.nav_share) {
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            // The shared text is the store page built from this app's package name, sent as plain
            // text through a chooser.
            String shareBodyText = "https://play.google.com/store/apps/details?id="+this.getPackageName();
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBodyText);
            startActivity(Intent.createChooser(sharingIntent, "share via"));
        }

        if (item.getItemId() == R.id.nav_contact) {
            showContact();
        }

        if (item.getItemId() == R.id.nav_about) {
            showAbout();
        }

        if (item.getItemId() == R.id.nav_follow) {
            showFollow();
        }

        if (item.getItemId() == R.id.nav_redeem) {
            showRedeem();
        }

        if (item.getItemId() == R.id.nav_delete_account) {
            showDeleteAccount();
        }

        // Returning false means NavigationView does not mark the tapped item as selected, so the
        // menu has no sticky highlight.
        return false;
    }

    // Custom ------------------------
    public void customCreate(){

        // verifyPermissions returns true, so this goes straight to the picker; the result comes
        // back to onActivityResult as CUSTOM_BG.
        if (verifyPermissions()) {

            // Before KitKat a chooser over ACTION_GET_CONTENT is shown. From KitKat on,
            // CATEGORY_OPENABLE limits results to content that can be opened as a stream, and
            // EXTRA_MIME_TYPES repeats the image filter.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select"), CUSTOM_BG);
            } else {

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*"});

                startActivityForResult(intent, CUSTOM_BG);
            }
        }
    }

    /**
     * Returns true without checking anything, so customCreate never waits for a permission result.
     */
    public Boolean verifyPermissions(){

        return true;
    }

    public Boolean _verifyPermissions(){
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_MEDIA_IMAGES}, STORAGE_PERMISSION_CODE);
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A grant calls customCreate again, which reopens the picker. Only the first result entry
        // is read, since the request made with this code asks for one permission.
        if (requestCode == STORAGE_PERMISSION_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                customCreate();
            } else {
                Toast.makeText(this, "Error permissions", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from the picker or crop screen also triggers onResume; clearing the flag stops
        // that resume from showing a back ad.
        isResume = false;

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CUSTOM_BG: {
                    // A successful pick with no data URI is ignored, and the crop step does not
                    // start.
                    Uri selectedMediaUri = data.getData();
                    if (selectedMediaUri != null) {
                        // Zero padding makes the first crop window fill the image. The fixed ratio
                        // of Constant.SCREEN_SIZE_AW to SCREEN_SIZE_AH keeps the crop in the
                        // screen's proportions.
                        CropImage
                                .activity(selectedMediaUri)
                                .setInitialCropWindowPaddingRatio(0)
                                .setFixAspectRatio(true)
                                .setAspectRatio(Constant.SCREEN_SIZE_AW, Constant.SCREEN_SIZE_AH)
                                .start(this);
                    }
                    break;
                }
            }
        }

        // The crop result is checked separately from the switch above, because the crop library
        // returns its own request code and may report failure through its error result code.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();

                Wallpaper content = new Wallpaper();
                // Every custom image uses the same uuid, so each crop writes to the same
                // lws/custom-lw folder as the previous one.
                content.uuid = "custom-lw";
                content.center_image = "image";
                content.preview_image = "file://"+getFilesDir().toString()+"/lws/"+ content.uuid + "/" +content.uuid;

                // The current time is added as a query, so these URLs differ from those of earlier
                // custom picks that share the same file path.
                content.preview_image_list = content.preview_image + "?ms="+ System.currentTimeMillis();
                content.preview_image_small = content.preview_image + "?ms="+ System.currentTimeMillis();
                content.preview_image_video = content.preview_image + "?ms="+ System.currentTimeMillis();
                content.lateral_image = "";

                content.isResource = true;

                // The destination folder and file name here must match the preview_image path
                // built above, or the preview would point at a missing file.
                Utils.copyFile(getApplicationContext(), resultUri, getFilesDir().toString() + "/"+"lws"+ "/"+ content.uuid + "/", content.uuid);
                MyApplication.getInstance().deleteFound("/lws/" + content.uuid + "/dp_" + content.uuid);

                Intent openI = new Intent(this, OpenPreviewActivity.class);
                openI.putExtra("wallpaper", content);
                startActivity(openI);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // Crop errors are shown as a short toast of the library's error message; a
                // cancelled crop does nothing.
                Toast.makeText(this, result.getError().getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

    }

    //// -------------------------------------------------
    private void openBalance(){

        // With no in-app product configured, the full billing screen opens; otherwise the purchase
        // for that one product starts directly.
        if (Config.API_APP_PRODUCT_IN_APP.isEmpty()) {
            Intent balanceI = new Intent(this, BillingActivity.class);
            startActivity(balanceI);
        } else {
            billingManager.startPurchase(this, Config.API_APP_PRODUCT_IN_APP);
        }

    }

    private void signIn(){
        Intent authI = new Intent(MainActivity.this, AuthActivity.class);
        startActivity(authI);
    }

    private void signOut(){
        // The completion listener runs whether sign-out succeeded or failed, so the local auth
        // data is always cleared and the drawer always reloads.
        AuthUI.getInstance().signOut(getApplicationContext())
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task)
                    {
                        prf.remove("AUTH_DATA");
                        Toast.makeText(getApplicationContext(),R.string.success_logout, Toast.LENGTH_SHORT).show();

                        authEvent();

                        // Refresh actual view; not a return to the screen, so no back ad
                        isResume = false;
                        // onResume is called by hand to reload the user and premium state;
                        // isResume is cleared first so this refresh shows no back ad.
                        onResume();
                    }
                });
    }

    // Dialog
    private void showCustom() {

        View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_custom, null);
        // The dialog is at least 90% of the screen width, for example 972 px on a 1080 px wide
        // screen; the other dialogs below use the same sizing.
        dialogLayout.setMinimumWidth((int)(getResources().getDisplayMetrics().widthPixels * 0.9));

        final Dialog customDialog = new Dialog(MainActivity.this, R.style.DialogCustomTheme);
        customDialog.setContentView(dialogLayout);

        // The first two options open the search screen in custom mode, one for video and one for
        // images.
        customDialog.findViewById(R.id.customBtnVideo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();

                Intent toI = new Intent(MainActivity.this, SearchActivity.class);
                toI.putExtra("type", "custom");
                toI.putExtra("mode", "video");
                startActivity(toI);

            }
        });

        customDialog.findViewById(R.id.customBtnImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();

                Intent toI = new Intent(MainActivity.this, SearchActivity.class);
                toI.putExtra("type", "custom");
                toI.putExtra("mode", "image");
                startActivity(toI);

            }
        });

        // Opens the generate tool directly, the same as GenerateToolClickListener.
        customDialog.findViewById(R.id.customBtnGenerated).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                customDialog.dismiss();

                Intent toI = new Intent(MainActivity.this, GenerateToolActivity.class);
                startActivity(toI);

            }
        });

        // Picks a local image, which then goes through crop and copy in onActivityResult.
        customDialog.findViewById(R.id.customBtnCustom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                customDialog.dismiss();
                customCreate();

            }
        });

        customDialog.show();

    }

    private void showAbout() {

        View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_about, null);
        dialogLayout.setMinimumWidth((int)(getResources().getDisplayMetrics().widthPixels * 0.9));

        final Dialog customDialog = new Dialog(MainActivity.this, R.style.DialogCustomTheme);
        customDialog.setContentView(dialogLayout);

        TextView button_close = customDialog.findViewById(R.id.tvClose);
        TextView version = customDialog.findViewById(R.id.tvVersion);
        // The version label is a fixed string, not read from the package info.
        version.setText("Version 7.1.3");

        //SET LINKS CLICKABLE
        TextView termsLink = customDialog.findViewById(R.id.app_about_ts);
        // LinkMovementMethod makes the links already in these texts clickable; without it, taps on
        // them do nothing.
        termsLink.setMovementMethod(LinkMovementMethod.getInstance());

        TextView privacyLink = customDialog.findViewById(R.id.app_about_pp);
        privacyLink.setMovementMethod(LinkMovementMethod.getInstance());

        TextView helpLink = customDialog.findViewById(R.id.app_about_hlp);
        helpLink.setMovementMethod(LinkMovementMethod.getInstance());


        button_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
            }
        });

        customDialog.show();

    }

    private void showFollow() {

        View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_follow, null);
        dialogLayout.setMinimumWidth((int)(getResources().getDisplayMetrics().widthPixels * 0.9));

        final Dialog customDialog = new Dialog(MainActivity.this, R.style.DialogCustomTheme);
        customDialog.setContentView(dialogLayout);

        // Each follow button is hidden when its Config URL is null or empty; otherwise a tap opens
        // the URL with ACTION_VIEW.
        if (!Strings.isNullOrEmpty(Config.APP_FOLLOW_FACEBOOK)) {

            TextView buttonFacebook = customDialog.findViewById(R.id.btn1);
            buttonFacebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Config.APP_FOLLOW_FACEBOOK)));
                }
            });
        }
        else {
            TextView buttonFacebook = customDialog.findViewById(R.id.btn1);
            buttonFacebook.setVisibility(View.GONE);
        }

        if (!Strings.isNullOrEmpty(Config.APP_FOLLOW_TIKTOK)) {
            TextView buttonTikTok = customDialog.findViewById(R.id.btn2);
            buttonTikTok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Config.APP_FOLLOW_TIKTOK)));
                }
            });
        }
        else {
            TextView buttonTikTok = customDialog.findViewById(R.id.btn2);
            buttonTikTok.setVisibility(View.GONE);
        }

        if (!Strings.isNullOrEmpty(Config.APP_FOLLOW_INSTAGRAM)) {
            TextView buttonInstagram = customDialog.findViewById(R.id.btn3);
            buttonInstagram.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Config.APP_FOLLOW_INSTAGRAM)));
                }
            });
        }
        else {
            TextView buttonInstagram = customDialog.findViewById(R.id.btn3);
            buttonInstagram.setVisibility(View.GONE);
        }

        TextView close = customDialog.findViewById(R.id.tvClose);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
            }
        });

        customDialog.show();

    }

    private void showContact() {

        View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_contact, null);
        dialogLayout.setMinimumWidth((int)(getResources().getDisplayMetrics().widthPixels * 0.9));

        final Dialog customDialog = new Dialog(MainActivity.this, R.style.DialogCustomTheme);
        customDialog.setContentView(dialogLayout);

        final TextView apply = customDialog.findViewById(R.id.tvApply);
        final EditText text = customDialog.findViewById(R.id.tvText);
        final TextView label = customDialog.findViewById(R.id.tvLabel);
        final TextView button_close = customDialog.findViewById(R.id.tvClose);

        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty message only shows a toast; no request is sent and the dialog stays
                // open.
                if (text.getText().toString().isEmpty()) {
                    Toast.makeText(getApplicationContext(),R.string.enter_message, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The wait dialog is dismissed in both the success and error callbacks, so it
                // cannot stay on screen after the request finishes.
                final ProgressDialog progressDialog = Utils.waitDialog(MainActivity.this);

                JSONObject jsonBody = new JSONObject();

                try {
                    // Email and uuid are sent only for a signed-in user; the other fields are
                    // always present, with premium sent as "YES" or "NO".
                    if (user != null) {
                        jsonBody.put("email", user.email);
                        jsonBody.put("uuid", user.uuid);
                    }
                    jsonBody.put("is_premium", prf.isPremium() ? "YES" : "NO");
                    jsonBody.put("app", "herowallpaper");
                    jsonBody.put("token", prf.getString("DEVICE_TOKEN"));
                    jsonBody.put("message", text.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Posted through the application's shared Volley queue, and its callbacks run on
                // the main thread, so they can update the dialog views.
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                        (Request.Method.POST, Constant.URL_API_CONTACT, jsonBody, new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {

                                progressDialog.dismiss();

                                // On success the dialog switches to its sent state: the message
                                // field and send button hide and the close button shows.
                                label.setText(R.string.message_sent);
                                apply.setVisibility(View.GONE);
                                button_close.setVisibility(View.VISIBLE);
                                text.setVisibility(View.GONE);

                            }
                        },
                        new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {

                                progressDialog.dismiss();

                                // Only a server reply with a body is shown, as the "message" field
                                // of its JSON. A network failure with no response, or a body that
                                // is not JSON, just closes the wait dialog, and the form stays
                                // open for another try.
                                if (error != null && error.networkResponse != null) {
                                    try {
                                        String responseBody = new String(error.networkResponse.data, "UTF-8");
                                        JSONObject jsonError = new JSONObject(responseBody);
                                        Toast.makeText(getApplicationContext(),jsonError.getString("message"), Toast.LENGTH_LONG).show();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                }

                            }
                        });

                MyApplication.getInstance().addToRequestQueue(jsonObjectRequest);

            }
        });

        button_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
            }
        });

        customDialog.show();

    }

    private void showRedeem() {

        View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_redeem, null);
        dialogLayout.setMinimumWidth((int)(getResources().getDisplayMetrics().widthPixels * 0.9));

        final Dialog customDialog = new Dialog(MainActivity.this, R.style.DialogCustomTheme);
        customDialog.setContentView(dialogLayout);

        final TextView label = customDialog.findViewById(R.id.tvLabel);
        final TextView text = customDialog.findViewById(R.id.tvText);
        final TextView apply = customDialog.findViewById(R.id.tvApply);
        final TextView button_close = customDialog.findViewById(R.id.tvClose);

        final EditText code = customDialog.findViewById(R.id.tvCode);

        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A fixed code is checked before anything else and switches on developer mode
                // locally, with no request sent.
                if (code.getText().toString().equals("dev7501")) {

                    Constant.setDev();

                    Toast.makeText(MainActivity.this.getApplicationContext(), "DEV MODE", Toast.LENGTH_SHORT).show();

                    customDialog.dismiss();
                    return;
                }

                // An empty code only shows a toast; no request is sent.
                if (code.getText().toString().isEmpty()) {
                    Toast.makeText(getApplicationContext(),R.string.enter_code, Toast.LENGTH_SHORT).show();
                    return;
                }

                final ProgressDialog progressDialog = Utils.waitDialog(MainActivity.this);

                JsonObjectRequest getValue = new JsonObjectRequest
                        (Request.Method.GET, Constant.URL_API_VOUCHER+"&code="+Uri.encode(code.getText().toString()), null, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {

                                progressDialog.dismiss();

                                try {

                                    // "premium" stores IS_PREMIUM_CODE; "unlock" stores
                                    // IS_UNLOCK_CODE and unlocks now; "unlock_session" unlocks
                                    // only through the in-memory flag, which stores nothing in
                                    // prefs.
                                    if (response.getString("type").equals("premium")) {
                                        text.setText(R.string.activated_premium);
                                        prf.setBoolean("IS_PREMIUM_CODE", true);
                                    }

                                    if (response.getString("type").equals("unlock")){
                                        text.setText(R.string.activated_unlock);
                                        prf.setBoolean("IS_UNLOCK_CODE", true);
                                        Constant.NO_LOCK = true;
                                    }

                                    if (response.getString("type").equals("unlock_session")) {
                                        text.setText(R.string.activated_unlock);
                                        Constant.NO_LOCK = true;
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // The dialog switches to the success layout for any response,
                                // including one whose type matched none of the above or was
                                // missing.
                                label.setText(R.string.congratulations);
                                apply.setVisibility(View.GONE);
                                button_close.setVisibility(View.VISIBLE);
                                code.setVisibility(View.GONE);
                                text.setVisibility(View.VISIBLE);

                                // Refresh actual view; not a return to the screen, so no back ad
                                isResume = false;
                                // A manual resume runs checkPremium and loadUser again so the
                                // redeemed state shows at once; isResume is cleared so no back ad
                                // appears.
                                onResume();

                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                                progressDialog.dismiss();

                                if (error != null && error.networkResponse != null) {
                                    try {
                                        String responseBody = new String(error.networkResponse.data, "UTF-8");
                                        JSONObject jsonError = new JSONObject(responseBody);
                                        Toast.makeText(getApplicationContext(),jsonError.getString("message"), Toast.LENGTH_LONG).show();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                }


                            }
                        });

                MyApplication.getInstance().addToRequestQueue(getValue);

            }
        });

        button_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
            }
        });

        customDialog.show();

    }

    private void showDeleteAccount() {

        View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_bstract, null);
        dialogLayout.setMinimumWidth((int)(getResources().getDisplayMetrics().widthPixels * 0.9));

        final Dialog customDialog = new Dialog(MainActivity.this, R.style.DialogCustomTheme);
        customDialog.setContentView(dialogLayout);

        TextView title = customDialog.findViewById(R.id.title);
        title.setText("");

        TextView body = customDialog.findViewById(R.id.body);
        // The deletion request goes through the same contact endpoint as the contact form, with a
        // fixed message in place of user text.
        body.setText("Are you sure you want to delete your account ?");

        TextView button1 = customDialog.findViewById(R.id.button1);
        button1.setText("Close");
        button1.setVisibility(View.VISIBLE);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
            }
        });

        TextView button = customDialog.findViewById(R.id.button);
        button.setText("Delete");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final ProgressDialog progressDialog = Utils.waitDialog(MainActivity.this);

                JSONObject jsonBody = new JSONObject();

                try {
                    if (user != null) {
                        jsonBody.put("email", user.email);
                        jsonBody.put("uuid", user.uuid);
                    }
                    jsonBody.put("is_premium", prf.isPremium() ? "YES" : "NO");
                    jsonBody.put("app", "herowallpaper");
                    jsonBody.put("token", prf.getString("DEVICE_TOKEN"));
                    jsonBody.put("message", "DELETE ACCOUNT");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                        (Request.Method.POST, Constant.URL_API_CONTACT, jsonBody, new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {

                                progressDialog.dismiss();

                                // On success the Delete button is hidden but the dialog stays
                                // open, so the Close button is left to dismiss it.
                                body.setText("Your request has been submitted.");
                                button.setVisibility(View.GONE);

                                // The user is signed out locally once the server has accepted the
                                // request.
                                signOut();

                            }
                        },
                        new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {

                                progressDialog.dismiss();

                                if (error != null && error.networkResponse != null) {
                                    try {
                                        String responseBody = new String(error.networkResponse.data, "UTF-8");
                                        JSONObject jsonError = new JSONObject(responseBody);
                                        Toast.makeText(getApplicationContext(),jsonError.getString("message"), Toast.LENGTH_LONG).show();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                }

                            }
                        });

                MyApplication.getInstance().addToRequestQueue(jsonObjectRequest);

            }
        });

        customDialog.show();

    }

    /**
     * The adapter is backed by the activity's mFragmentList rather than a list of its own, and
     * getItem returns the same instances that were added.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {

        public ViewPagerAdapter(@NonNull FragmentManager fm) {
            super(fm);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment) {
            mFragmentList.add(fragment);
        }
    }

    // CHECK UPDATE -----------------------------

    private void checkUpdate(){

        // When an immediate update starts, the update screen covers the app until it finishes;
        // UPD_REQUEST_CODE has no branch in onActivityResult.
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);

        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
             // An immediate update starts when one is available or already in progress, and either
             // its priority is at least 4 or the Config.APP_UPDATE test passes, and the immediate
             // type is allowed.
             if ((appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE ||
                    appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) &&
                     (appUpdateInfo.updatePriority() >= 4 || 273 < Config.APP_UPDATE) &&
                     appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                try {
                    appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, UPD_REQUEST_CODE);
                } catch (IntentSender.SendIntentException e) {
                    // If the update flow cannot be started, only an analytics event is logged.
                    mFirebaseAnalytics.logEvent("error_inappupdate", null);
                }
            }
        });

    }

    // IN APP RATE

    private void inAppRate(){

        ReviewManager manager = ReviewManagerFactory.create(this);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();

                // APP_RATED is set as soon as review info arrives, before the flow is launched, so
                // the back-button rating prompt stops even if no review is left.
                prf.setBoolean("APP_RATED", true);

                manager.launchReviewFlow(this, reviewInfo);

            } else {
                mFirebaseAnalytics.logEvent("error_inapprate", null);
            }
        });

    }

    /**
     * Two-button prompt before the star dialog: yes moves on to the stars, and no marks the app as
     * rated so onBackPressed stops asking.
     */
    private void showRateD1() {

        View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_bstract_y_n, null);
        dialogLayout.setMinimumWidth((int)(getResources().getDisplayMetrics().widthPixels * 0.9));

        final Dialog customDialog = new Dialog(MainActivity.this, R.style.DialogCustomTheme);
        customDialog.setContentView(dialogLayout);

        final TextView body = customDialog.findViewById(R.id.body);
        body.setText(R.string.rate_t1);

        // button1 is the no button and button2 the yes button of this layout.
        final TextView button_n = customDialog.findViewById(R.id.button1);
        button_n.setText(R.string.no_btn);

        final TextView button_y = customDialog.findViewById(R.id.button2);
        button_y.setText(R.string.yes_btn);
        button_y.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();

                showRate();

            }
        });

        button_n.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                prf.setBoolean("APP_RATED", true);

                customDialog.dismiss();

            }
        });

        customDialog.show();

    }

    private void showRate() {

        View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_rate, null);
        dialogLayout.setMinimumWidth((int)(getResources().getDisplayMetrics().widthPixels * 0.9));

        final Dialog customDialog = new Dialog(MainActivity.this, R.style.DialogCustomTheme);
        customDialog.setContentView(dialogLayout);

        final TextView button_message = customDialog.findViewById(R.id.body);
        button_message.setText(R.string.rate_t2);

        final ImageView button_rate = customDialog.findViewById(R.id.star1);
        // Stars one to four lead to the feedback form and only five stars leads to the store
        // review; each tap logs its star count first.
        button_rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("stats_rated_1", null);
                customDialog.dismiss();

                showRateBad();

            }
        });

        final ImageView button_rate2 = customDialog.findViewById(R.id.star2);
        button_rate2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("stats_rated_2", null);
                customDialog.dismiss();

                showRateBad();

            }
        });

        final ImageView button_rate3 = customDialog.findViewById(R.id.star3);
        button_rate3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("stats_rated_3", null);
                customDialog.dismiss();

                showRateBad();

            }
        });

        final ImageView button_rate4 = customDialog.findViewById(R.id.star4);
        button_rate4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("stats_rated_4", null);
                customDialog.dismiss();

                showRateBad();

            }
        });

        final ImageView button_rate5 = customDialog.findViewById(R.id.star5);
        button_rate5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("stats_rated_5", null);
                customDialog.dismiss();

                showRateGood();

            }
        });

        customDialog.show();

    }

    private void showRateGood() {

        // Marked rated as soon as five stars is chosen, before the user confirms going to the
        // review.
        prf.setBoolean("APP_RATED", true);

        View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_bstract, null);
        dialogLayout.setMinimumWidth((int)(getResources().getDisplayMetrics().widthPixels * 0.9));

        final Dialog customDialog = new Dialog(MainActivity.this, R.style.DialogCustomTheme);
        customDialog.setContentView(dialogLayout);

        final TextView title = customDialog.findViewById(R.id.title);
        title.setText("");

        final TextView body = customDialog.findViewById(R.id.body);
        body.setText(R.string.rate_t3_1);

        final TextView button = customDialog.findViewById(R.id.button);
        button.setText(R.string.go_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();

                goToRate();

            }
        });

        customDialog.show();

    }

    private void showRateBad() {

        // Reuses the contact layout and request with a different label, so low ratings come back
        // as messages to the contact endpoint.
        prf.setBoolean("APP_RATED", true);

        View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_contact, null);
        dialogLayout.setMinimumWidth((int)(getResources().getDisplayMetrics().widthPixels * 0.9));

        final Dialog customDialog = new Dialog(MainActivity.this, R.style.DialogCustomTheme);
        customDialog.setContentView(dialogLayout);

        final TextView apply = customDialog.findViewById(R.id.tvApply);
        final EditText text = customDialog.findViewById(R.id.tvText);
        final TextView label = customDialog.findViewById(R.id.tvLabel);
        final TextView button_close = customDialog.findViewById(R.id.tvClose);

        label.setText(R.string.rate_t4);

        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (text.getText().toString().isEmpty()) {
                    Toast.makeText(getApplicationContext(),R.string.enter_message, Toast.LENGTH_SHORT).show();
                    return;
                }

                final ProgressDialog progressDialog = Utils.waitDialog(MainActivity.this);

                JSONObject jsonBody = new JSONObject();

                try {
                    if (user != null) {
                        jsonBody.put("email", user.email);
                        jsonBody.put("uuid", user.uuid);
                    }
                    jsonBody.put("is_premium", prf.isPremium() ? "YES" : "NO");
                    jsonBody.put("app", "herowallpaper");
                    jsonBody.put("token", prf.getString("DEVICE_TOKEN"));
                    jsonBody.put("message", text.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                        (Request.Method.POST, Constant.URL_API_CONTACT, jsonBody, new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {

                                progressDialog.dismiss();

                                label.setText(R.string.message_sent);
                                apply.setVisibility(View.GONE);
                                button_close.setVisibility(View.VISIBLE);
                                text.setVisibility(View.GONE);

                            }
                        },
                        new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {

                                progressDialog.dismiss();

                                if (error != null && error.networkResponse != null) {
                                    try {
                                        String responseBody = new String(error.networkResponse.data, "UTF-8");
                                        JSONObject jsonError = new JSONObject(responseBody);
                                        Toast.makeText(getApplicationContext(),jsonError.getString("message"), Toast.LENGTH_LONG).show();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                }

                            }
                        });

                MyApplication.getInstance().addToRequestQueue(jsonObjectRequest);

            }
        });

        button_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
            }
        });

        customDialog.show();

    }

    private void goToRate(){
        // The rating button goes through the in-app review flow.
        inAppRate();
    }

    //DeepLink
    private void getDynamicLink() {

        // Runs once per deep link: the mode is cleared at the end, even after an exception. It is
        // called after the pager is built because the keyword modes switch pages.
        if (!Constant.DATA_DLINK_MODE.isEmpty()) {

            try {

                // The three search modes open the search screen with the link key as the query,
                // adding the player or generated type where named.
                if (Constant.DATA_DLINK_MODE.equals("search")) {
                    Intent searchIntent = new Intent(this, SearchActivity.class);
                    searchIntent.putExtra("search", Constant.DATA_DLINK_KEY);
                    startActivity(searchIntent);
                }
                else if (Constant.DATA_DLINK_MODE.equals("search-generated")){
                    Intent intentSearch = new Intent(this, SearchActivity.class);
                    intentSearch.putExtra("type", "generated");
                    intentSearch.putExtra("search", Constant.DATA_DLINK_KEY);
                    startActivity(intentSearch);
                }
                else if (Constant.DATA_DLINK_MODE.equals("search-player")){
                    Intent intentSearch = new Intent(this, SearchActivity.class);
                    intentSearch.putExtra("type", "player");
                    intentSearch.putExtra("search", Constant.DATA_DLINK_KEY);
                    startActivity(intentSearch);
                }
                else if (Constant.DATA_DLINK_MODE.equals("keyword-player")){
                    // Keyword modes only switch tabs: players to page 0, wallpapers to page 1; the
                    // key is not used.
                    viewPager.setCurrentItem(0);
                }
                else if (Constant.DATA_DLINK_MODE.equals("keyword")){
                    viewPager.setCurrentItem(1);
                }
                else {

                    // Any other mode is taken as a content kind and fetched by uuid; a good reply
                    // opens ViewActivity with Content built from it, while errors and parse
                    // failures are dropped.
                    JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                            (Request.Method.GET, Constant.URL_API_ID+"&kind="+Uri.encode(Constant.DATA_DLINK_MODE)+"&uuid="+Uri.encode(Constant.DATA_DLINK_KEY), null, new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {

                                    try {

                                        Intent intent = new Intent(MainActivity.this, ViewActivity.class);
                                        intent.putExtra("content", new Content(response));
                                        startActivity(intent);

                                    } catch (Exception e) {
                                        ;
                                    }


                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {



                                }
                            });

                    MyApplication.getInstance().addToRequestQueue(jsonObjectRequest);

                }

            } catch (Exception e) {
                ;
            }

            // Cleared after the request is queued, not after it completes, so a later resume or
            // recreation does not repeat the link.
            Constant.DATA_DLINK_MODE = "";

        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // Config, ad and battery checks run on every resume, before the user and premium refresh.
        appManager.checkConfig();
        adManager.checkAd();
        appManager.checkBattery();

        dbHelper = DBHelper.getInstance(this);

        // Reloading the user here picks up a sign-in finished in AuthActivity when this screen
        // comes back.
        initCheck();

        // Debug builds force ads off and skip checkPremium, so nTimes stays 0 and the resume
        // statistics below never fire.
        if ( Constant.DEBUG_VER) {
            Constant.NO_ADS = true;
            prf.setBoolean("NO_ADS", true);
        }
        else {

            // checkPremium runs one second after each resume on the main thread through this
            // Handler, so premium state and nTimes lag the resume by that delay.
            final Handler handler = new Handler();
            handler.postDelayed(() -> {
                //Do something after 1000ms
                checkPremium();
            }, 1000);

        }

        // Firebase
        if (nTimes > 0 && nTimes % 5 == 0) {
            // The three tests are independent: at nTimes 15 both resume_5 and resume_3 are logged,
            // and at 30 all three are.
            mFirebaseAnalytics.logEvent("resume_5", null);
        }
        if (nTimes > 0 && nTimes % 3 == 0) {
            mFirebaseAnalytics.logEvent("resume_3", null);
        }
        if (nTimes > 0 && nTimes % 10 == 0) {
            mFirebaseAnalytics.logEvent("resume_10", null);
        }

        // The back ad and the resume_main event happen only on resumes after the first, and only
        // when nothing cleared isResume just before.
        if (isResume)
            adManager.showBackAds(this);

        if (isResume) {
            mFirebaseAnalytics.logEvent("resume_main", null);
        }

        // Set last, so the tests above see the value from before this resume.
        isResume = true;
    }

    /**
     * Offers unlocking through a rewarded ad; the button opens AdsRewardActivity in unlock mode.
     */
    void unlockDialog(){

        View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_bstract, null);
        dialogLayout.setMinimumWidth((int)(getResources().getDisplayMetrics().widthPixels * 0.9));

        final Dialog customDialog = new Dialog(MainActivity.this, R.style.DialogCustomTheme);
        customDialog.setContentView(dialogLayout);

        final TextView title = customDialog.findViewById(R.id.title);
        title.setText(R.string.unlock_dialog);

        final TextView body = customDialog.findViewById(R.id.body);
        body.setText("");

        final TextView button = customDialog.findViewById(R.id.button);
        button.setText(R.string.preview_ads);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                customDialog.dismiss();

                Intent toI = new Intent(MainActivity.this, AdsRewardActivity.class);
                toI.putExtra("mode", "unlock");
                startActivity(toI);

            }
        });


        customDialog.show();

    }

    @Override
    public void onBackPressed() {

        // During the first two launches, the first back press from any page but wallpapers moves
        // to page 1 instead of leaving. For example, on the second launch from the players tab,
        // the first back shows wallpapers.
        if (!exitAction && prf.getInt("open_time") <= 2 && viewPager.getCurrentItem() != 1) {
            exitAction = true;
            viewPager.setCurrentItem(1);
            return;
        }

        // For locked, ad-showing users whose install count is at or below INSTALLS_UNLOCK, the
        // unlock dialog takes one back press per activity instance.
        if (!Constant.NO_LOCK && !Constant.NO_ADS && !unlockAction && Constant.INSTALLS.intValue() <= Integer.parseInt(Config.INSTALLS_UNLOCK)) {
            unlockAction = true;
            unlockDialog();
            return;
        }

        // With in-app rating off and no rating recorded, a back press shows the rating prompt.
        // This happens when purchase rating is on and a purchase exists, or once the launch count
        // reaches API_APP_RATE_OPEN_VALUE. It repeats on every back press until a choice sets
        // APP_RATED.
        if ( !prf.getBoolean("APP_RATED") && !Config.API_APP_RATE_IN_APP.equals("1") ) {

            if (Config.API_APP_RATE_PURCHASE.equals("1")) {
                if (prf.getBoolean("APP_PURCHASED")) {
                    showRateD1();
                    return;
                }
            }

            if (prf.getInt("open_time") >= Integer.parseInt(Config.API_APP_RATE_OPEN_VALUE)) {
                showRateD1();
                return;
            }

        }

        // First back opens the drawer, the next one exits
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            // Closing the drawer and calling super finishes the activity; an open drawer at this
            // point is read as the second tap.
            drawerLayout.closeDrawer(GravityCompat.START);
            super.onBackPressed();
        } else {
            drawerLayout.openDrawer(GravityCompat.START);
            Toast.makeText(this, "Tap again to exit", Toast.LENGTH_SHORT).show();
        }

    }

}
