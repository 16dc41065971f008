/*
 * Opens ViewActivity under Robolectric with a content item built from the server's api/id answer
 * and checks what the screen shows and which requests it sends. The first test follows one
 * generated item through image loading, share and save through one cached file, a report posted to
 * /api/contact, and the upscale round trip. That round trip runs from the verify request through
 * the offer dialog, the rewarded-ad screen that sends exec, and back to the result poll that opens
 * a new ViewActivity. The other tests check which buttons each kind of item gets, and that
 * cancelling during a held poll ends the polling. Before each action a mark is taken from
 * requestCount, and only requests listed by requestsSince(mark) are matched.
 */
package com.bridera.popwallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridera.popwallpaper.Activitys.AdsRewardActivity;
import com.bridera.popwallpaper.Activitys.ViewActivity;
import com.bridera.popwallpaper.Models.Content;
import com.bridera.popwallpaper.Utils.AdManager;
import com.bridera.popwallpaper.Utils.Constant;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/** ViewActivity with a content item (as the magic, generate and deep-link callers open it). */
public class ViewContentTest extends AppTest {

    @Test
    public void viewShowsImageSharesSavesReportsAndUpscales() throws Exception {
        loadConfig();
        int mark = requestCount();
        ActivityController<ViewActivity> controller = open("gen-result");
        ViewActivity view = controller.get();
        ImageView image = view.findViewById(R.id.image);
        // the item's image fetched and centre-cropped to the view (the placeholder is not cropped)
        waitForRequest(mark, "GET /files/backgrounds/orange.png");
        // Waits until the bitmap is exactly as tall as the view; the width check below then shows
        // it was cropped to the view's size in both directions.
        waitFor("the item's image", () -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight() == image.getHeight());
        assertEquals(image.getWidth(), ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        // share and save: the image downloaded to the cache, handed on through the FileProvider
        Intent share = chooserAfterClick(view, R.id.btnShare);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // Share and save both point at the one cached file images/image.jpg, whose bytes must
        // equal the server's original png.
        assertEquals("content://com.bridera.popwallpaper.fileprovider/images/image.jpg", stream.toString());
        try (InputStream in = new URL(SERVER + "files/backgrounds/orange.png").openStream()) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(new File(view.getCacheDir(), "images/image.jpg").toPath()));
        }
        assertEquals(Config.URL_SHARE_APP, share.getStringExtra(Intent.EXTRA_TEXT));
        Intent save = chooserAfterClick(view, R.id.btnSave);
        assertEquals(stream, save.getParcelableExtra(Intent.EXTRA_STREAM));
        assertNull(save.getStringExtra(Intent.EXTRA_TEXT));

        // report: an empty one is refused with a toast, a written one is posted to contact
        view.findViewById(R.id.reportBtn).performClick();
        Dialog report = ShadowDialog.getLatestDialog();
        // The mark is taken before the empty click, so the count of one contact POST below also
        // proves the refused report sent nothing.
        mark = requestCount();
        report.findViewById(R.id.tvApply).performClick();
        assertEquals(app.getString(R.string.enter_message), ShadowToast.getTextOfLatestToast());
        ((EditText) report.findViewById(R.id.tvText)).setText("Wrong picture");
        report.findViewById(R.id.tvApply).performClick();
        String posted = waitForRequest(mark, "POST /api/contact");
        // The posted body carries the item's uuid and the typed text behind the prefix "REPORT: ".
        assertTrue(posted, posted.contains("\"uuid\":\"gen-result\"") && posted.contains("\"message\":\"REPORT: Wrong picture\""));
        waitFor("sent", () -> ((TextView) report.findViewById(R.id.tvLabel)).getText().toString()
                .equals(app.getString(R.string.message_sent)));
        assertEquals(1, requestsSince(mark).stream().filter(r -> r.startsWith("POST /api/contact")).count());

        // upscale: verify, the offer, a rewarded ad sends exec, back on the screen the result is polled
        AdManager.getInstance(app).loadAd("admob_rewardedAd"); // as MainActivity does at start
        mark = requestCount();
        view.findViewById(R.id.btnUpscale).performClick();
        // The first upscale request is the verify step; it must name the item and carry a call id.
        assertTrue(waitForRequest(mark, "POST /api/ai/upscale").contains("uuid=gen-result&call="));
        waitFor("the offer", () -> ShadowDialog.getLatestDialog().findViewById(R.id.buttonMore) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonMore).performClick();
        Intent adsIntent = shadowOf(view).getNextStartedActivity();
        assertEquals(AdsRewardActivity.class.getName(), adsIntent.getComponent().getClassName());
        // The view is paused as it would be while the ad screen covers it.
        controller.pause();
        ActivityController<AdsRewardActivity> ads = Robolectric.buildActivity(AdsRewardActivity.class, adsIntent).setup();
        // The part "mode=exec" skips the earlier verify request, which has the same prefix.
        String exec = waitForRequest(mark, "POST /api/ai/upscale", "mode=exec");
        assertTrue(exec.contains("uuid=gen-result"));
        ads.pause().resume(); // back from the ad
        // Hands the ad screen's result code and intent back to the view, as returning from it
        // would.
        shadowOf(view).receiveResult(adsIntent, shadowOf(ads.get()).getResultCode(), shadowOf(ads.get()).getResultIntent());
        controller.resume();
        Intent[] result = new Intent[1];
        // Each getNextStartedActivity call takes one started intent, so intents for other screens
        // are dropped until a ViewActivity intent appears.
        waitFor("the result screen", () -> (result[0] = shadowOf(view).getNextStartedActivity()) != null
                && result[0].getComponent().getClassName().equals(ViewActivity.class.getName()));
        assertEquals("gen-upscaled", ((Content) result[0].getSerializableExtra("content")).uuid);
        // Keeps only the value between "&call=" and the next "&"; for
        // "uuid=gen-result&call=abc&mode=exec" this gives "abc".
        String callId = exec.replaceAll(".*&call=([^&]*)&.*", "$1");
        // The result poll must reuse the call id that exec was sent with.
        assertTrue(waitForRequest(mark, "POST /api/ai/upscale", "mode=result").contains("call=" + callId));
    }

    @Test
    public void onlyResourceWallpapersAreSavedAndOnlyGeneratedOnesUpscaled() throws Exception {
        loadConfig();
        // A gallery item gets a save button but no upscale button.
        ViewActivity gallery = open("ai-glass-fox").get();
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.btnSave).getVisibility());
        assertEquals(View.GONE, gallery.findViewById(R.id.btnUpscale).getVisibility());

        // not a resource: no save, shared as the dynamic link of the item
        ViewActivity plain = open("bg-aurora-lake").get();
        assertEquals(View.GONE, plain.findViewById(R.id.btnSave).getVisibility());
        assertEquals(View.GONE, plain.findViewById(R.id.btnUpscale).getVisibility());
        Intent share = chooserAfterClick(plain, R.id.btnShare);
        assertEquals("text/plain", share.getType());
        // The text is the dynamic link: URL_SHARE_FIREBASE, then "/?link=", then the URL-encoded
        // item address URL_SHARE + "/background/bg-aurora-lake".
        assertEquals(Config.URL_SHARE_FIREBASE + "/?link=" + Uri.encode(Config.URL_SHARE + "/background/bg-aurora-lake"),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void cancelWhileAnUpscalePollIsInFlightStopsThePolling() throws Exception {
        loadConfig();
        CountDownLatch release = new CountDownLatch(1);
        // The counter is read as the number of result polls, and the latch is only counted down
        // after the cancel, so the first poll stays in flight.
        AtomicInteger polls = holdResultPolls(release);
        ViewActivity view = open("gen-result").get();
        // With ads off the click leads straight to polling; the static flag is reset in finally so
        // later tests see ads again.
        Constant.NO_ADS = true;
        try {
            view.findViewById(R.id.btnUpscale).performClick();
            waitFor("a result poll", () -> polls.get() == 1);
            ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            release.countDown(); // the poll then fails
            // After the held poll fails and time passes, there must still be just one poll, no
            // open dialog and no result screen.
            run(5000);
        } finally {
            Constant.NO_ADS = false;
        }
        assertEquals(1, polls.get());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(view).getNextStartedActivity());
    }

    private ActivityController<ViewActivity> open(String uuid) throws Exception {
        // Fetches the item as the app would, with ver=273, and passes it as the serializable
        // "content" extra; setup() takes the activity through create, start and resume.
        Content content = new Content(new JSONObject(get("api/id?ver=273&uuid=" + uuid)));
        return Robolectric.buildActivity(ViewActivity.class,
                new Intent(app, ViewActivity.class).putExtra("content", content)).setup();
    }

    /** Clicks the button and returns the intent the chooser was started with. */
    private static Intent chooserAfterClick(ViewActivity view, int button) {
        view.findViewById(button).performClick();
        // Peeking leaves the intent in place; the next line then takes it.
        waitFor("the chooser", () -> shadowOf(view).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ACTION_SEND intent, and that inner intent is what callers check.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Sharing or saving must leave the view open.
        assertFalse(view.isFinishing());
        return send;
    }

    /**
     * Returns the first request since mark that starts with prefix and contains part; the
     * one-element array lets the lambda hand it out, and checked exceptions are rethrown unchecked
     * because the lambda cannot throw them.
     */
    private static String waitForRequest(int mark, String prefix, String part) {
        String[] found = new String[1];
        waitFor(prefix + " " + part, () -> {
            try {
                requestsSince(mark).stream().filter(r -> r.startsWith(prefix) && r.contains(part))
                        .findFirst().ifPresent(r -> found[0] = r);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return found[0] != null;
        });
        return found[0];
    }
}
