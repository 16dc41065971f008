/*
 * Robolectric tests that drive MainActivity's navigation drawer and check what each entry sends to
 * the test server, stores and shows. Each test must call openMain first, because it fills the
 * controller, main and nav fields that select, item and header read. select passes a menu item
 * straight to onNavigationItemSelected instead of tapping the drawer. Requests are checked by
 * taking requestCount before an action and passing that mark to waitForRequest, and body parses a
 * request's JSON from its first brace. Results are read back from PrefManager, FirebaseAuth, the
 * drawer header, dialogs, toasts and the activities the shadow records as started.
 */
package com.bridera.popwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.bridera.popwallpaper.Activitys.AuthActivity;
import com.bridera.popwallpaper.Activitys.MainActivity;
import com.bridera.popwallpaper.Activitys.ViewActivity;
import com.bridera.popwallpaper.Models.Content;
import com.bridera.popwallpaper.Utils.MyFirebaseMessagingService;
import com.bridera.popwallpaper.Utils.PrefManager;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Account, drawer tools and the push token, from MainActivity's drawer. */
public class DrawerAccountTest extends AppTest {

    /**
     * Kept so a test can pause and resume MainActivity after signing in, before it reads the
     * drawer header.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private NavigationView nav;

    @Test
    public void loginShowsEmailInDrawerAndLogoutClearsIt() throws Exception {
        openMain();
        // Mark taken before signing in, so the auth POST is looked for among the requests made
        // from here on.
        int mark = requestCount();
        signIn();

        // The device token is empty here because this test stores no push token, unlike
        // newPushTokenIsSentWithEventsContactAndReport.
        assertEquals("POST /api/auth?ver=273 {\"app\":\"herowallpaper\",\"device_token\":\"\","
                + "\"google_token\":\"local-google-id-token\"}", waitForRequest(mark, "POST /api/auth"));
        assertEquals("local-user-0001", PrefManager.getInstance(app).getUser().uuid);
        // The header and menu are checked only after MainActivity has gone through a pause and
        // resume following the sign-in in AuthActivity.
        controller.pause().resume();
        assertEquals("local.user@example.com", header());
        assertTrue(item(R.id.nav_logout).isVisible() && !item(R.id.nav_login).isVisible());

        select(R.id.nav_logout);
        // Gives the logout's queued work time to run before the header, menu, stored user and
        // FirebaseAuth are checked.
        run(100);
        assertEquals("", header());
        assertTrue(item(R.id.nav_login).isVisible() && !item(R.id.nav_delete_account).isVisible());
        assertNull(PrefManager.getInstance(app).getUser());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(app.getString(R.string.success_logout), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverDownGivesLocalProfileAndDeleteAccountPostsAndSignsOut() throws Exception {
        openMain();
        // Every request on this queue fails with a ServerError, so the auth call made during
        // sign-in cannot succeed.
        RequestQueue server = network(request -> {
            throw new ServerError();
        });
        signIn();
        useQueue(server);
        controller.pause().resume();
        // With the server failing, the header shows the email with a leading underscore, which
        // marks the locally built profile this test expects.
        assertEquals("_local.user@example.com", header());

        int mark = requestCount();
        select(R.id.nav_delete_account);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.button).performClick();
        // Deletion goes through the contact endpoint: the body carries the fixed message and the
        // stored user's uuid, which is still present because the failed auth left the local
        // profile.
        JSONObject body = body(waitForRequest(mark, "POST /api/contact"));
        assertEquals("DELETE ACCOUNT", body.getString("message"));
        assertEquals("local-user-0001", body.getString("uuid"));
        // Sign-out is awaited by polling until the drawer header is empty, not by a fixed delay.
        waitFor("sign-out", () -> header().isEmpty());
        assertEquals("Your request has been submitted.", text(dialog, R.id.body));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(item(R.id.nav_login).isVisible());
    }

    @Test
    public void contactAndRedeemSendToServerAndCheckEmptyInput() throws Exception {
        openMain();
        select(R.id.nav_contact);
        Dialog contact = ShadowDialog.getLatestDialog();
        // Taken before the empty click, so the later wait also covers any request that click could
        // have made.
        int mark = requestCount();
        contact.findViewById(R.id.tvApply).performClick();
        assertEquals(app.getString(R.string.enter_message), ShadowToast.getTextOfLatestToast());
        ((EditText) contact.findViewById(R.id.tvText)).setText("Love the aurora wallpapers");
        contact.findViewById(R.id.tvApply).performClick();
        assertEquals("Love the aurora wallpapers", body(waitForRequest(mark, "POST /api/contact")).getString("message"));
        waitFor("sent", () -> text(contact, R.id.tvLabel).equals(app.getString(R.string.message_sent)));
        // After sending, the dialog label switches to the sent text and the send button is hidden.
        assertEquals(View.GONE, contact.findViewById(R.id.tvApply).getVisibility());

        select(R.id.nav_redeem);
        Dialog redeem = ShadowDialog.getLatestDialog();
        redeem.findViewById(R.id.tvApply).performClick();
        assertEquals(app.getString(R.string.enter_code), ShadowToast.getTextOfLatestToast());
        ((EditText) redeem.findViewById(R.id.tvCode)).setText("GIFT 2024");
        mark = requestCount();
        redeem.findViewById(R.id.tvApply).performClick();
        // The code is URL-encoded into the query, so its space arrives as %20.
        assertEquals("GET /api/voucher?ver=273&code=GIFT%202024", waitForRequest(mark, "GET /api/voucher"));
        // The refusal arrives as a toast and the code is not applied: premium stays off and the
        // code field stays visible.
        waitFor("the server's answer", () -> "This code is not valid.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(PrefManager.getInstance(app).isPremium());
        assertEquals(View.VISIBLE, redeem.findViewById(R.id.tvCode).getVisibility());
    }

    @Test
    public void rateShareAboutAndFollowOpenTheirTargets() throws Exception {
        openMain();
        // Each of the four lower ratings leads to the same feedback dialog with an editable text
        // field; it is dismissed so the next round starts again from the rate dialog.
        for (int star : new int[]{R.id.star1, R.id.star2, R.id.star3, R.id.star4}) {
            select(R.id.nav_rate);
            ShadowDialog.getLatestDialog().findViewById(star).performClick();
            Dialog next = ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.rate_t4), text(next, R.id.tvLabel));
            assertTrue(next.findViewById(R.id.tvText) instanceof EditText);
            next.dismiss();
        }
        select(R.id.nav_rate);
        // Five stars leads instead to a dialog offering the store review, which is requested only
        // after its button is pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.star5).performClick();
        Dialog good = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.rate_t3_1), text(good, R.id.body));
        assertFalse(reviewRequested());
        good.findViewById(R.id.button).performClick();
        // The review request is detected through ShadowLog, by a log message that contains
        // requestInAppReview.
        waitFor("the store review", this::reviewRequested);

        select(R.id.nav_share);
        // Share starts a chooser that wraps a send intent whose text is the app's store link.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=com.bridera.popwallpaper",
                share.getStringExtra(Intent.EXTRA_TEXT));

        select(R.id.nav_about);
        assertEquals("Version 7.1.3", text(ShadowDialog.getLatestDialog(), R.id.tvVersion));

        select(R.id.nav_follow);
        Dialog follow = ShadowDialog.getLatestDialog();
        int[] buttons = {R.id.btn1, R.id.btn2, R.id.btn3};
        String[] links = {Config.APP_FOLLOW_FACEBOOK, Config.APP_FOLLOW_TIKTOK, Config.APP_FOLLOW_INSTAGRAM};
        // The three follow buttons map in order onto the three Config follow links; each click
        // starts a VIEW intent for its own link.
        for (int i = 0; i < 3; i++) {
            follow.findViewById(buttons[i]).performClick();
            Intent view = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse(links[i]), view.getData());
        }
    }

    @Test
    public void newPushTokenIsSentWithEventsContactAndReport() throws Exception {
        // The token goes straight to the messaging service, which stores it under DEVICE_TOKEN
        // before MainActivity is opened.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("push-token-7");
        assertEquals("push-token-7", PrefManager.getInstance(app).getString("DEVICE_TOKEN"));
        int mark = requestCount();
        openMain();
        // Opening MainActivity reports the stored token as a device_token event.
        waitForRequest(mark, "GET /api/event/simple?do=1&app=herowallpaper&type=device_token&data=push-token-7&");

        select(R.id.nav_contact);
        Dialog contact = ShadowDialog.getLatestDialog();
        ((EditText) contact.findViewById(R.id.tvText)).setText("hi");
        contact.findViewById(R.id.tvApply).performClick();
        assertEquals("push-token-7", body(waitForRequest(mark, "POST /api/contact")).getString("token"));

        // ViewActivity is started with a Content built from the server's item JSON and passed in
        // the content extra.
        Content item = new Content(new JSONObject(get("api/id?ver=273&uuid=ai-glass-fox")));
        ViewActivity view = Robolectric.buildActivity(ViewActivity.class,
                new Intent(app, ViewActivity.class).putExtra("content", item)).setup().get();
        view.findViewById(R.id.reportBtn).performClick();
        Dialog report = ShadowDialog.getLatestDialog();
        ((EditText) report.findViewById(R.id.tvText)).setText("wrong picture");
        mark = requestCount();
        report.findViewById(R.id.tvApply).performClick();
        JSONObject body = body(waitForRequest(mark, "POST /api/contact"));
        // The report dialog prefixes the typed text with REPORT: and sends it through the contact
        // endpoint, along with the same token.
        assertEquals("REPORT: wrong picture", body.getString("message"));
        assertEquals("push-token-7", body.getString("token"));
    }

    /**
     * Loads the config, sets up MainActivity and finds the drawer, then drains every intent
     * started during setup, so later getNextStartedActivity calls see only what the test
     * triggered.
     */
    private void openMain() throws Exception {
        loadConfig();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        nav = main.findViewById(R.id.nav_view);
        while (shadowOf(main).getNextStartedActivity() != null) ;
    }

    /** The drawer's login: AuthActivity, started as MainActivity starts it, signs in and closes. */
    private void signIn() {
        select(R.id.nav_login);
        // The intent MainActivity started for login is used to build AuthActivity, so the sign-in
        // runs with that intent's extras.
        Intent auth = shadowOf(main).getNextStartedActivity();
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class, auth).setup().get();
        waitFor("AuthActivity to close", activity::isFinishing);
    }

    private void select(int id) {
        // Calls the listener directly, so the drawer's open or closed state plays no part.
        main.onNavigationItemSelected(item(id));
    }

    private MenuItem item(int id) {
        return nav.getMenu().findItem(id);
    }

    private String header() {
        return text(nav.getHeaderView(0), R.id.text_view_name_nave_header);
    }

    /**
     * Accepts either a Dialog or a View as parent, since a Dialog is not a View but both offer
     * findViewById; the view found must be a TextView.
     */
    private static String text(Object parent, int id) {
        View view = parent instanceof Dialog ? ((Dialog) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static JSONObject body(String request) throws Exception {
        // A recorded request holds the method, path and body on one line, e.g. "POST
        // /api/auth?ver=273 {...}"; everything from the first brace onward is parsed as the body.
        return new JSONObject(request.substring(request.indexOf('{')));
    }

    /**
     * Scans every captured log entry and returns true as soon as one mentions requestInAppReview.
     */
    private boolean reviewRequested() {
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            if (log.msg.contains("requestInAppReview")) return true;
        }
        return false;
    }
}
