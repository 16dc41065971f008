/*
 * Robolectric tests for the AI generate tool and its remix variant, following each from user input
 * to the ViewActivity opened on the result. With ads on, a create first sends a verify call and
 * then offers premium or a rewarded ad. With Constant.NO_ADS set, it sends an exec call and then
 * polls result calls for the same call id, an order that assertExecThenResult checks. NO_ADS is a
 * static flag, so adsBackOn resets it after each test. Remix reads its image from
 * generate-remix/image in the files dir, written either through the pick and crop flow or directly
 * by the test.
 */
package com.bridera.popwallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bridera.popwallpaper.Activitys.GenerateRemixToolActivity;
import com.bridera.popwallpaper.Activitys.GenerateToolActivity;
import com.bridera.popwallpaper.Activitys.ViewActivity;
import com.bridera.popwallpaper.Models.Content;
import com.bridera.popwallpaper.Utils.Constant;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/** The AI generate tool (from the custom dialog or the Custom tab) and its remix. */
public class GenerateTest extends AppTest {

    /**
     * Runs after each test, whether it passed or failed, so a NO_ADS set by one test does not
     * carry into the next.
     */
    @After
    public void adsBackOn() {
        Constant.NO_ADS = false;
    }

    @Test
    public void generateListsPromptsVerifiesForFreeUsersAndOpensTheResult() throws Exception {
        loadConfig();
        // One mark taken before the tool opens; the prompt, verify and exec checks below all look
        // from it.
        int start = requestCount();
        GenerateToolActivity tool = Robolectric.buildActivity(GenerateToolActivity.class).setup().get();
        RecyclerView prompts = tool.findViewById(R.id.recyclerView);
        RecyclerView styles = tool.findViewById(R.id.recyclerViewStyles);
        // The first page gives ten prompts and three styles; the prompt list must also have laid
        // out rows before it can be scrolled.
        waitFor("prompts and styles", () -> prompts.getAdapter().getItemCount() == 10
                && styles.getAdapter().getItemCount() == 3 && prompts.getChildCount() > 0);
        // Scrolling far down reaches the end of the list and loads page 1, which brings the count
        // to 12.
        prompts.scrollBy(0, 3000);
        waitFor("the next page", () -> prompts.getAdapter().getItemCount() == 12);
        waitForRequest(start, "GET /api/ai-prompts?ver=273&page=1");

        // no prompt: a toast and nothing sent
        tool.findViewById(R.id.button_ai_create).performClick();
        assertEquals("Please select a prompt from examples below styles", ShadowToast.getTextOfLatestToast());

        // Back to the top; run lets the list lay out again so that child 0 is the first prompt.
        prompts.scrollToPosition(0);
        run(100);
        // Picking a prompt copies its title into the input; picking the second style sets the
        // style that is sent.
        prompts.getChildAt(0).findViewById(R.id.image).performClick();
        styles.getChildAt(1).findViewById(R.id.image).performClick();
        JSONObject sample = new JSONArray(get("api/ai-prompts?ver=273&page=0")).getJSONObject(0);
        String style = new JSONArray(get("api/styles?ver=273")).getJSONObject(1).getString("uuid");
        assertEquals(sample.getString("title"), ((EditText) tool.findViewById(R.id.customInput)).getText().toString());

        // a free user: verify, then the offer of premium or a rewarded ad
        tool.findViewById(R.id.button_ai_create).performClick();
        String verify = waitForRequest(start, "POST /api/ai/generate");
        // The verify call's query has mode=verify, and its body carries the prompt title, the
        // chosen style's uuid and the prompt's uuid.
        assertTrue(verify, verify.contains("mode=verify") && verify.contains("\"prompt\":\"" + sample.getString("title"))
                && verify.contains("\"style\":\"" + style + "\"") && verify.contains("\"uuid\":\"" + sample.getString("uuid")));
        // The offer is awaited as the latest dialog that holds buttonMore, the ad option.
        waitFor("the offer", () -> ShadowDialog.getLatestDialog().findViewById(R.id.buttonMore) != null);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, offer.findViewById(R.id.buttonMore).getVisibility());
        assertEquals(String.format(app.getString(R.string.preview_premium), Constant.APP_PRICE),
                ((TextView) offer.findViewById(R.id.button)).getText().toString());
        offer.dismiss();
        // Dismissing the offer sends nothing more: the verify call is still the only generate call
        // since the start.
        assertEquals(1, generateCalls(start, "ai/generate").size());

        // ads off (premium): exec, then the result of that call is polled and shown
        Constant.NO_ADS = true;
        int mark = requestCount();
        tool.findViewById(R.id.button_ai_create).performClick();
        // The result item opened here is gen-result.
        assertEquals("gen-result", resultShown(tool).uuid);
        assertExecThenResult(generateCalls(mark, "ai/generate"));
    }

    @Test
    public void remixCropsThePickedImageAndOpensTheResult() throws Exception {
        loadConfig();
        ActivityController<GenerateToolActivity> toolController = Robolectric.buildActivity(GenerateToolActivity.class).setup();
        GenerateToolActivity tool = toolController.get();
        tool.findViewById(R.id.button_ai_create_remix).performClick();
        Intent pick = shadowOf(tool).getNextStartedActivity();
        // Remix first asks for an image through GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File photo = new File(app.getCacheDir(), "photo.png");
        // A sample image is fetched from the test server and written to the cache as the picked
        // file.
        try (InputStream in = new URL(SERVER + "files/backgrounds/teal.png").openStream()) {
            Files.write(photo.toPath(), in.readAllBytes());
        }
        // The tool is paused while the picker and crop results are delivered and resumed
        // afterwards, as on a return from those screens.
        toolController.pause();
        shadowOf(tool).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent cropIntent = shadowOf(tool).getNextStartedActivity();
        // The crop activity is actually run, and its own result code and intent are handed back to
        // the tool.
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        shadowOf(tool).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        toolController.resume();
        Intent remixIntent = shadowOf(tool).getNextStartedActivity();
        assertEquals(GenerateRemixToolActivity.class.getName(), remixIntent.getComponent().getClassName());
        // The cropped file's path comes from the URI extra in the crop result.
        File cropped = new File(((Uri) shadowOf(crop).getResultIntent()
                .getParcelableExtra("CROP_IMAGE_EXTRA_RESULT_URI")).getPath());
        File copy = new File(app.getFilesDir(), "generate-remix/image");
        // The tool copies the cropped bytes unchanged into generate-remix/image, the file the
        // remix screen loads.
        assertArrayEquals(Files.readAllBytes(cropped.toPath()), Files.readAllBytes(copy.toPath()));
        Bitmap shape = BitmapFactory.decodeFile(copy.getPath());
        // The crop follows the screen's aspect ratio, within 0.01.
        assertEquals("the screen's shape", (float) Constant.SCREEN_SIZE_AW / Constant.SCREEN_SIZE_AH,
                (float) shape.getWidth() / shape.getHeight(), 0.01f);

        GenerateRemixToolActivity remix = Robolectric.buildActivity(GenerateRemixToolActivity.class, remixIntent).setup().get();
        ImageView image = remix.findViewById(R.id.image);
        Bitmap expected = BitmapFactory.decodeFile(copy.getPath());
        // The wait ends only once the view holds a bitmap whose centre pixel matches the file's.
        waitFor("the cropped image", () -> image.getDrawable() instanceof BitmapDrawable
                && centre(((BitmapDrawable) image.getDrawable()).getBitmap()) == centre(expected));
        RecyclerView styles = remix.findViewById(R.id.recyclerViewStyles);
        waitFor("styles", () -> styles.getAdapter().getItemCount() == 3);
        ViewGroup chips = remix.findViewById(R.id.labelsChips);
        JSONArray labels = new JSONArray(Config.APP_REMIX_LABELS);
        // One chip per label in Config.APP_REMIX_LABELS, which is a JSON array.
        assertEquals(labels.length(), chips.getChildCount());

        // no prompt and no style: a toast and nothing sent
        int mark = requestCount();
        remix.findViewById(R.id.button_ai_create).performClick();
        // With neither a prompt nor a style, create only shows a toast; the mark taken above lets
        // generateCalls confirm that nothing was sent.
        assertEquals("Please insert prompt or select a style.", ShadowToast.getTextOfLatestToast());

        // Clicking a chip puts its label into the prompt input.
        chips.getChildAt(0).performClick();
        assertEquals(labels.getString(0), ((EditText) remix.findViewById(R.id.customInput)).getText().toString());
        Constant.NO_ADS = true;
        remix.findViewById(R.id.button_ai_create).performClick();
        assertEquals("gen-result", resultShown(remix).uuid);
        List<String> calls = generateCalls(mark, "ai/remix");
        assertExecThenResult(calls);
        // The exec body carries the chip label as the prompt and the image as base64 with
        // JSON-escaped slashes; the /9j/ prefix shows the image was sent as a JPEG.
        assertTrue(calls.get(0), calls.get(0).contains("\"prompt\":\"" + labels.getString(0) + "\"")
                && calls.get(0).matches(".*\"image\":\"\\\\/9j\\\\/.*")); // the JPEG, base64
    }

    @Test
    public void cancelWhileAResultPollIsInFlightStopsThePolling() throws Exception {
        loadConfig();
        // The image is written straight to where the remix screen reads it, skipping the pick and
        // crop flow.
        File image = new File(app.getFilesDir(), "generate-remix/image");
        image.getParentFile().mkdirs();
        try (InputStream in = new URL(SERVER + "files/backgrounds/teal.png").openStream()) {
            Files.write(image.toPath(), in.readAllBytes());
        }
        // polls counts the result polls that holdResultPolls sees; counting down release lets the
        // held poll go on.
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger polls = holdResultPolls(release);
        GenerateRemixToolActivity remix = Robolectric.buildActivity(GenerateRemixToolActivity.class).setup().get();
        ((EditText) remix.findViewById(R.id.customInput)).setText("a cat");
        Constant.NO_ADS = true;
        remix.findViewById(R.id.button_ai_create).performClick();
        // Waits until exactly one poll is in flight.
        waitFor("a result poll", () -> polls.get() == 1);

        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        release.countDown(); // the poll then fails
        run(5000);
        // After a long run there is still only one poll, so cancelling stopped the polling loop
        // even though the pending poll then failed.
        assertEquals(1, polls.get());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // No result screen was started either.
        assertNull(shadowOf(remix).getNextStartedActivity());
    }

    /** The ViewActivity the tool opens on the polled result. */
    private static Content resultShown(Activity tool) {
        // A one-element array lets the lambda keep the intent it pulls, since a captured local
        // variable must be effectively final.
        Intent[] next = new Intent[1];
        // Each check consumes one started intent, so other activities are passed over until one
        // for ViewActivity appears.
        waitFor("the result screen", () -> (next[0] = shadowOf(tool).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(ViewActivity.class.getName()));
        return (Content) next[0].getSerializableExtra("content");
    }

    private static List<String> generateCalls(int mark, String tool) throws Exception {
        // Keeps the requests since the mark that begin with a POST to the given tool's path
        // followed by a query, e.g. ai/generate or ai/remix.
        return requestsSince(mark).stream().filter(r -> r.startsWith("POST /api/" + tool + "?")).collect(Collectors.toList());
    }

    /** One exec call, then result polls of that same call id. */
    private static void assertExecThenResult(List<String> calls) {
        // Requires at least the exec call and one poll, with exec first.
        assertTrue(calls.toString(), calls.size() >= 2 && calls.get(0).contains("mode=exec"));
        // Extracts the call id between &call= and the next &; e.g. a request containing
        // &call=42&mode=exec gives 42.
        String call = calls.get(0).replaceAll(".*&call=([^&]*)&.*", "$1");
        // Every later call must poll that same id in result mode.
        for (String poll : calls.subList(1, calls.size())) {
            assertTrue(poll, poll.contains("call=" + call + "&mode=result"));
        }
    }

    /**
     * The middle pixel serves as a quick way to compare two bitmaps decoded from the same image.
     */
    private static int centre(Bitmap b) {
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }
}
