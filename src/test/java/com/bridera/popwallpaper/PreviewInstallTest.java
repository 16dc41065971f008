/*
 * Checks the wallpaper preview and install flow. OpenPreviewActivity forwards to
 * WallpaperPreviewActivity, which downloads what each kind of wallpaper needs into lws/<uuid>
 * under the files dir and tells Unity to load it. Apply starts InstallActivity; after a rewarded
 * ad (or none when ads are off), it stores the choice under the free slot's preference keys and
 * opens the live-wallpaper picker. CurrentWallpaper lets each test choose which service the system
 * reports as set, and that choice is reset before each test. The file helpers read the app's files
 * dir, and download fetches the expected bytes from the test server.
 */
package com.bridera.popwallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.service.wallpaper.WallpaperService;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bridera.popwallpaper.Activitys.AdsRewardActivity;
import com.bridera.popwallpaper.Activitys.InstallActivity;
import com.bridera.popwallpaper.Activitys.MainActivity;
import com.bridera.popwallpaper.Activitys.OpenPreviewActivity;
import com.bridera.popwallpaper.Activitys.WallpaperPreviewActivity;
import com.bridera.popwallpaper.Models.Content;
import com.bridera.popwallpaper.Models.Player;
import com.bridera.popwallpaper.Models.Wallpaper;
import com.bridera.popwallpaper.Utils.Constant;
import com.bridera.popwallpaper.Utils.LiveWallpaper;
import com.bridera.popwallpaper.Utils.LiveWallpaperSecond;
import com.bridera.popwallpaper.Utils.PrefManager;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Wallpaper preview, install from it, custom wallpaper from a photo. */
@org.robolectric.annotation.Config(shadows = PreviewInstallTest.CurrentWallpaper.class)
public class PreviewInstallTest extends AppTest {

    /**
     * Robolectric 4.18.1's own WallpaperManager shadow names an SDK 36 class and fails to load on
     * SDK 35; this one answers the live wallpaper the system has set.
     */
    @Implements(WallpaperManager.class)
    public static class CurrentWallpaper {
        /**
         * Static, so it outlives a single test; noWallpaperSet resets it before each one.
         */
        static WallpaperInfo current;

        @Implementation
        protected WallpaperInfo getWallpaperInfo() {
            // Null means no live wallpaper is set, and InstallActivity then picks the first slot.
            return current;
        }
    }

    @Before
    public void noWallpaperSet() {
        // Each test starts with no live wallpaper reported as set.
        CurrentWallpaper.current = null;
    }

    /** The system now shows this live wallpaper service. */
    private void wallpaperSet(Class<?> service) throws Exception {
        Intent intent = new Intent(WallpaperService.SERVICE_INTERFACE).setClass(app, service);
        // GET_META_DATA makes the resolved service carry the wallpaper meta-data that the
        // WallpaperInfo constructor reads.
        CurrentWallpaper.current = new WallpaperInfo(app, app.getPackageManager().resolveService(intent, PackageManager.GET_META_DATA));
    }

    @Test
    public void previewLoadsWallpaperListsAndModesAndMakesDepthFor2d() throws Exception {
        JSONObject vr = new JSONObject(loadConfig().getString("vr.params_v3"));
        // This content item has a single image, so the same file serves as both the crop and the
        // lateral layer.
        WallpaperPreviewActivity preview = preview("content", new Content(item("bg-aurora-lake")));
        waitFor("the wallpaper", () -> sent("LoadCenterCrop") != null);
        assertEquals(Collections.singletonList("bg-aurora-lake"), files("lws/bg-aurora-lake"));
        assertEquals(file("lws/bg-aurora-lake/bg-aurora-lake"), sent("LoadCenterCrop"));
        assertEquals(file("lws/bg-aurora-lake/bg-aurora-lake"), sent("LoadLateral"));
        assertEquals("3d_cube", sent("commandSetMode"));
        assertEquals(vr.getString("cameraDeep"), sent("cameraDeepSetter"));

        RecyclerView effects = preview.findViewById(R.id.recyclerViewVFXParticles);
        RecyclerView players = preview.findViewById(R.id.recyclerViewVFXPlayers);
        // A wallpaper preview offers no choice of background.
        assertEquals(View.GONE, preview.findViewById(R.id.btnTypeBackgrounds).getVisibility());
        // The first effect row is snow.
        tap(effects, 0);
        waitFor("the effect", () -> sent("LoadVFXParticles") != null);
        assertEquals(file("vfx-particles/snow.bundle") + "|particles", sent("LoadVFXParticles"));
        // Switching to the players tab hides the effect list.
        preview.findViewById(R.id.btnTypePlayers).performClick();
        assertEquals(View.GONE, effects.getVisibility());
        tap(players, 0);
        waitFor("the player", () -> sent("LoadPlayer") != null);
        assertEquals(file("players/pl-robot/robot.bundle"), sent("LoadPlayer"));
        // Adding a player switches the mode to "3d".
        assertEquals("3d", sent("commandSetMode"));

        // Plain 2D sends "2d_static" and must not start making a depth map.
        preview.findViewById(R.id.btnMode2D).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("2d_static", sent("commandSetMode"));
        assertFalse(deepAsked());
        int mark = requestCount();
        // The deep mode posts the image to /api/deep with mode=exec. The map it returns is saved
        // as dp_<uuid>, byte for byte the server's depth.png, and loaded in "2d" mode.
        preview.findViewById(R.id.btnModeDeep).performClick();
        waitFor("the depth map", () -> sent("LoadDepth") != null);
        assertEquals("2d", sent("commandSetMode"));
        assertEquals(file("lws/bg-aurora-lake/dp_bg-aurora-lake"), sent("LoadDepth"));
        assertArrayEquals(download("files/backgrounds/depth.png"), read("lws/bg-aurora-lake/dp_bg-aurora-lake"));
        assertTrue(requestsSince(mark).stream().anyMatch(r -> r.startsWith("POST /api/deep")
                && r.contains("mode=exec") && r.contains("\"image\"")));

        // This wallpaper's download fails. The preview closes with the connection error toast and
        // leaves no files in its folder.
        WallpaperPreviewActivity lost = preview("wallpaper", new Wallpaper(item("bg-lost-harbor")));
        waitFor("the failed download to close the preview", lost::isFinishing);
        assertEquals(app.getString(R.string.error_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.emptyList(), files("lws/bg-lost-harbor"));
    }

    @Test
    public void previewDownloadsWhatEachKindNeeds() throws Exception {
        loadConfig();
        // A layered wallpaper downloads all three files and then uses its own depth image, so deep
        // mode asks for no map.
        WallpaperPreviewActivity layered = preview("wallpaper", new Wallpaper(item("bg-ocean-wave")));
        waitFor("the layers", () -> sent("LoadDepth") != null);
        assertEquals(Arrays.asList("bg-ocean-wave", "dp_bg-ocean-wave", "lateral_bg-ocean-wave"), files("lws/bg-ocean-wave"));
        assertEquals(file("lws/bg-ocean-wave/lateral_bg-ocean-wave"), sent("LoadLateral"));
        layered.findViewById(R.id.btnModeDeep).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("2d", sent("commandSetMode"));
        assertFalse("a wallpaper with a depth image asks for none", deepAsked());

        // A scene wallpaper is one bundle, so the deep button is hidden.
        WallpaperPreviewActivity scene = preview("wallpaper", new Wallpaper(item("bg-moon-base")));
        waitFor("the scene", () -> sent("LoadScene") != null);
        assertEquals(Collections.singletonList("moon-base.bundle"), files("lws/bg-moon-base"));
        assertEquals(file("lws/bg-moon-base/moon-base.bundle"), sent("LoadScene"));
        assertEquals(View.GONE, scene.findViewById(R.id.btnModeDeep).getVisibility());

        // A video preview is sent with "|_preview" appended and asks for no depth map.
        preview("wallpaper", new Wallpaper(item("cu-rain-video")));
        waitFor("the video", () -> sent("LoadCenterVideo") != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Collections.singletonList("cu-rain-video"), files("lws/cu-rain-video"));
        assertEquals(file("lws/cu-rain-video/cu-rain-video") + "|_preview", sent("LoadCenterVideo"));
        assertFalse("a 2d video asks for no depth", deepAsked());

        // A plain 2d content image gets its depth map without any tap; its main file must be the
        // server's teal.png.
        preview("content", new Content(item("ai-glass-fox")));
        waitFor("the 2d image's depth map", () -> sent("LoadDepth") != null);
        assertArrayEquals(download("files/backgrounds/teal.png"), read("lws/ai-glass-fox/ai-glass-fox"));
        assertEquals(Arrays.asList("ai-glass-fox", "dp_ai-glass-fox"), files("lws/ai-glass-fox"));

        // A player preview loads the player on the first background, bg-aurora-lake. It shows the
        // background list and hides the players tab.
        WallpaperPreviewActivity player = preview("player", new Player(item("pl-cat")));
        waitFor("the player on the first background", () -> file("lws/bg-aurora-lake/bg-aurora-lake").equals(sent("LoadCenterCrop")));
        assertEquals(file("players/pl-cat/cat.bundle"), sent("LoadPlayer"));
        assertEquals("3d_cube", sent("commandSetMode"));
        assertEquals(View.VISIBLE, player.findViewById(R.id.recyclerViewVFXBackgrounds).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.btnTypePlayers).getVisibility());
    }

    @Test
    public void applyInstallsAfterTheRewardedAdIntoTheFreeSlot() throws Exception {
        loadConfig();
        WallpaperPreviewActivity preview = preview("wallpaper", new Wallpaper(item("bg-ocean-wave")));
        tap(preview.findViewById(R.id.recyclerViewVFXParticles), 0);
        waitFor("the effect", () -> sent("LoadVFXParticles") != null);
        // Apply closes the preview and starts InstallActivity; the intent it used is run again by
        // each install call below.
        preview.findViewById(R.id.btnApply).performClick();
        assertTrue(preview.isFinishing());
        Intent install = shadowOf(preview).getNextStartedActivity();
        PrefManager prf = PrefManager.getInstance(app);

        // A cancelled ad opens no picker and leaves LW_DATA empty.
        assertNull("an ad not earned installs nothing", install(install, Activity.RESULT_CANCELED));
        assertEquals("", prf.getString("LW_DATA"));

        // With ad result 3, nothing is set yet, so the first slot is filled and the picker targets
        // LiveWallpaper. No player was chosen, so LW_PLAYER stays empty.
        Intent picker = install(install, 3);
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.getAction());
        assertEquals(new ComponentName(app, LiveWallpaper.class),
                picker.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        assertEquals("bg-ocean-wave", new JSONObject(prf.getString("LW_DATA")).getString("uuid"));
        assertEquals("fx-snow", new JSONObject(prf.getString("LW_VFX_PARTICLE")).getString("uuid"));
        assertEquals("", prf.getString("LW_PLAYER"));

        // With the first service set, the second slot is filled. Its effect is stored only as a
        // uuid, under LW_VFX_PARTICLE_UUID_SECOND.
        wallpaperSet(LiveWallpaper.class);
        picker = install(install, 3);
        assertEquals(new ComponentName(app, LiveWallpaperSecond.class),
                picker.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        assertEquals("bg-ocean-wave", new JSONObject(prf.getString("LW_DATA_SECOND")).getString("uuid"));
        assertEquals("fx-snow", prf.getString("LW_VFX_PARTICLE_UUID_SECOND"));

        wallpaperSet(LiveWallpaperSecond.class);
        // With the second service set and the first slot's data cleared, the install goes back to
        // the first slot.
        prf.setString("LW_DATA", "");
        Constant.NO_ADS = true;
        try {
            picker = install(install, null);
        } finally {
            // NO_ADS is static; finally turns it off again even if the install throws, so later
            // tests keep the ad gate.
            Constant.NO_ADS = false;
        }
        assertEquals("with ads off there is no ad gate", new ComponentName(app, LiveWallpaper.class),
                picker.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        assertEquals("bg-ocean-wave", new JSONObject(prf.getString("LW_DATA")).getString("uuid"));
    }

    @Test
    public void customWallpaperFromAPhotoIsCroppedPreviewedAndCopiedPerSlot() throws Exception {
        loadConfig();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Create, then Custom, asks for any image through ACTION_GET_CONTENT.
        main.findViewById(R.id.button_create).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.customBtnCustom).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // A 180 by 200 PNG in the cache dir stands as the picked photo.
        File photo = new File(app.getCacheDir(), "photo.png");
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(180, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        // The cropper runs on the intent the main screen started, and its result code and intent
        // go back to the main screen.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        shadowOf(main).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals("custom-lw", ((Wallpaper) open.getSerializableExtra("wallpaper")).uuid);
        byte[] cropped = read("lws/custom-lw/custom-lw");
        Bitmap shape = BitmapFactory.decodeByteArray(cropped, 0, cropped.length);
        // The crop must keep the screen's aspect ratio, within 0.01.
        assertEquals("the screen's shape", (float) Constant.SCREEN_SIZE_AW / Constant.SCREEN_SIZE_AH,
                (float) shape.getWidth() / shape.getHeight(), 0.01f);
        // The stored image must be the cropper's output file, byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(CropImage.getActivityResult(shadowOf(cropper).getResultIntent())
                .getUri().getPath()).toPath()), cropped);

        WallpaperPreviewActivity preview = preview(open);
        waitFor("the photo in the preview", () -> sent("LoadCenterCrop") != null);
        assertEquals(file("lws/custom-lw/custom-lw"), sent("LoadCenterCrop"));
        preview.findViewById(R.id.btnApply).performClick();
        Intent install = shadowOf(preview).getNextStartedActivity();
        // The first install fills the first slot; with LiveWallpaper then set, the second fills
        // the second slot. Each slot gets its own copy of the photo under its own uuid.
        install(install, 3);
        wallpaperSet(LiveWallpaper.class);
        install(install, 3);

        PrefManager prf = PrefManager.getInstance(app);
        assertEquals("custom-lw-live", new JSONObject(prf.getString("LW_DATA")).getString("uuid"));
        assertEquals("custom-lw-live-second", new JSONObject(prf.getString("LW_DATA_SECOND")).getString("uuid"));
        assertArrayEquals(cropped, read("lws/custom-lw-live/custom-lw-live"));
        assertArrayEquals(cropped, read("lws/custom-lw-live-second/custom-lw-live-second"));
    }

    /** Opens the preview as the carousel and the main screen do, through OpenPreviewActivity. */
    private WallpaperPreviewActivity preview(String extra, Serializable value) {
        // The value goes in as a Serializable extra named after its kind: content, wallpaper or
        // player.
        return preview(new Intent(app, OpenPreviewActivity.class).putExtra(extra, value));
    }

    private WallpaperPreviewActivity preview(Intent openPreview) {
        // Clearing first makes sent return only what this preview sends.
        UnityPlayer.clearSentMessages();
        OpenPreviewActivity open = Robolectric.buildActivity(OpenPreviewActivity.class, openPreview).setup().get();
        // OpenPreviewActivity only forwards: it must finish, and the intent it started builds the
        // preview.
        assertTrue(open.isFinishing());
        return Robolectric.buildActivity(WallpaperPreviewActivity.class, shadowOf(open).getNextStartedActivity()).setup().get();
    }

    /**
     * Runs InstallActivity from (a parcelled copy of) the preview's intent; the rewarded-ad screen
     * it opens answers with adResult (null: ads are off, no such screen). Returns the
     * live-wallpaper picker it opened, or null.
     */
    private static Intent install(Intent fromPreview, Integer adResult) {
        // Passing the intent through a Parcel gives each run fresh copies of the Serializable
        // extras, as a real start across processes would. Changes one run makes to those objects
        // then can't reach the next run of the same intent.
        Parcel parcel = Parcel.obtain();
        fromPreview.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ActivityController<InstallActivity> c = Robolectric.buildActivity(InstallActivity.class,
                Intent.CREATOR.createFromParcel(parcel)).setup();
        // The parcel is recycled once the intent has been read from it.
        parcel.recycle();
        if (adResult != null) {
            // The first screen InstallActivity starts must be the rewarded-ad screen.
            Intent ad = shadowOf(c.get()).getNextStartedActivity();
            assertEquals(AdsRewardActivity.class.getName(), ad.getComponent().getClassName());
            // Pausing before the result and resuming after it follow the lifecycle an activity
            // goes through when a result returns.
            c.pause();
            shadowOf(c.get()).receiveResult(ad, adResult, new Intent());
            c.resume();
        }
        // InstallActivity must finish in every case, cancelled or not.
        assertTrue(c.get().isFinishing());
        return shadowOf(c.get()).getNextStartedActivity();
    }

    private static void tap(RecyclerView list, int position) {
        // Rows appear only after the list loads, so the test waits for the row at the given
        // position first.
        waitFor("the list", () -> list.getChildCount() > position);
        list.getChildAt(position).findViewById(R.id.image).performClick();
    }

    /** Whether the preview started making a depth map (its dialog shows at once). */
    private static boolean deepAsked() {
        // getShownDialogs lists every dialog shown so far, so once a depth map has been started
        // this stays true for the rest of the test.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog
                && String.valueOf(shadowOf((ProgressDialog) d).getMessage()).startsWith("Generating 3D Deep"));
    }

    private List<String> files(String dir) {
        String[] names = new File(app.getFilesDir(), dir).list();
        // A missing folder gives an empty list. Sorting makes the order independent of the file
        // system.
        List<String> list = names == null ? Collections.emptyList() : Arrays.asList(names);
        Collections.sort(list);
        return list;
    }

    private byte[] read(String path) throws Exception {
        return Files.readAllBytes(new File(app.getFilesDir(), path).toPath());
    }

    private static byte[] download(String path) throws Exception {
        // Fetches the expected bytes straight from the test server, to compare them with what the
        // app saved.
        try (InputStream in = new URL(SERVER + path).openStream()) {
            return in.readAllBytes();
        }
    }
}
