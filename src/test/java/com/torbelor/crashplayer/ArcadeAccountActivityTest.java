/*
 * Checks the Arcade account screen and ArcadeClient against an ArcadeServer that runs once per JVM
 * on a free port, with a temporary folder of three carts as its library. Tests click buttons to
 * move the screen between its unlinked, pairing and linked groups. They act as the person on the
 * approval page by fetching the page and posting a decision over HTTP. Polling and downloads
 * finish off the main thread, so each expected state is awaited with waitUntil. Some tests link
 * through the client first, so the screen opens already linked. Others revoke the token on the
 * server to see the screen drop back to unlinked.
 */
package com.torbelor.crashplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.AndroidKeyStoreProvider;
import standin.ArcadeServer;

/** The Arcade jobs against the Arcade stand-in server, with the AndroidKeyStore stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ArcadeAccountActivityTest {

    /**
     * Static and made only once, so the URL placed in the system property stays valid for every
     * test in the class.
     */
    private static ArcadeServer server;
    private static File library;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetGameManager();
        AndroidKeyStoreProvider.install();
        // Only the first test starts the server; port 0 lets the OS choose a free port.
        if (server == null) {
            library = Files.createTempDirectory("arcade-library").toFile();
            server = new ArcadeServer(0, library, 0.2, 600);
            // Set once, before any screen or client in this class is created.
            System.setProperty("crashplayer.arcade.url", server.baseUrl());
        }
        // Reset on each test because the server is shared and expiredCodeReturnsToUnlinked cuts
        // the lifetime to 2 seconds.
        server.expiresInSeconds = 600;
        // The carts are written again each time because downloadInstallsCartAndLauncherListsIt
        // replaces doom.crashcart with HTML. The three carts are one rated E with an author, one
        // rated M with no author, and one multiplayer cart.
        TestSupport.writeFile(library, "pong.crashcart", TestSupport.cart("{\"gameId\":\"g-pong\",\"gameName\":\"Pong\",\"author\":\"Ann\",\"content_rating\":\"E\"}"));
        TestSupport.writeFile(library, "doom.crashcart", TestSupport.cart("{\"gameId\":\"g-doom\",\"gameName\":\"Doom\",\"content_rating\":\"M\"}"));
        TestSupport.writeFile(library, "party.crashcart", TestSupport.cart("{\"gameId\":\"g-party\",\"gameName\":\"Party\",\"multiplayer_enabled\":true}"));
    }

    /** A person on the stand-in's page: opens the link, then presses Approve or Deny. */
    private static void decide(String pageUrl, String action) throws Exception {
        HttpURLConnection page = (HttpURLConnection) new URL(pageUrl).openConnection();
        String html = new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The greedy leading .* makes this keep the value of the last code field on the page; if
        // no such field exists, replaceAll leaves the whole page unchanged, and that page is then
        // posted as the code.
        String code = html.replaceAll("(?s).*name=\"code\" value=\"([^\"]*)\".*", "$1");
        HttpURLConnection post = (HttpURLConnection) new URL(server.baseUrl() + "/link").openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            // The form body is sent as it stands, without URL encoding, so the code and action
            // must hold no characters that need escaping.
            out.write(("code=" + code + "&action=" + action).getBytes(StandardCharsets.UTF_8));
        }
        // Reading the reply is what sends the request; a reply containing "Device " counts as the
        // decision having been taken.
        assertTrue(new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("Device "));
    }

    /** Links this device through the app's client, as an earlier visit to the screen did. */
    private static ArcadeClient linked() throws Exception {
        ArcadeClient client = new ArcadeClient(TestSupport.context());
        // Links outside any screen: request a code, approve it on the page, then poll once. LINKED
        // is expected on that first poll, so the approval must be in place before pollForToken
        // runs.
        ArcadeClient.PairingCode code = client.requestPairingCode();
        decide(code.verificationUriComplete, "approve");
        assertEquals(ArcadeClient.PollResult.LINKED, client.pollForToken(code));
        return client;
    }

    private static ArcadeAccountActivity open() {
        // setup() brings the screen to resumed before any assertion looks at it.
        return Robolectric.buildActivity(ArcadeAccountActivity.class).setup().get();
    }

    private static boolean shown(ArcadeAccountActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The library row with this title, once it is listed. */
    private static View row(ArcadeAccountActivity activity, String title) throws Exception {
        RecyclerView list = activity.findViewById(R.id.arcade_library_recycler);
        View[] found = new View[1];
        TestSupport.waitUntil(() -> {
            // Children exist only after a measure and layout pass; a 1000 by 3000 box is tall
            // enough for all three rows to be laid out together, and waitUntil repeats the pass
            // until the title appears.
            list.measure(1000, 3000);
            list.layout(0, 0, 1000, 3000);
            for (int i = 0; i < list.getChildCount(); i++) {
                // There is no break, so if two rows share a title the last one is kept.
                if (text(list.getChildAt(i), R.id.arcade_game_title).equals(title)) found[0] = list.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void linkThroughApprovalPageShowsLibrary() throws Exception {
        ArcadeAccountActivity activity = open();
        assertTrue(shown(activity, R.id.arcade_unlinked_group));
        activity.findViewById(R.id.arcade_link_button).performClick();
        // The pairing group appears only once the server has answered with a code, so the test
        // waits for it instead of checking at once.
        TestSupport.waitUntil(() -> shown(activity, R.id.arcade_pairing_group));

        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        String userCode = text(activity.getWindow().getDecorView(), R.id.arcade_user_code);
        // The page opened must be /link with the shown user code as its code parameter, while the
        // label shows only the bare /link address for typing by hand.
        assertEquals(server.baseUrl() + "/link?code=" + userCode, page.getDataString());
        assertEquals(server.baseUrl() + "/link", text(activity.getWindow().getDecorView(), R.id.arcade_pairing_url));

        decide(page.getDataString(), "approve");
        TestSupport.waitUntil(() -> shown(activity, R.id.arcade_linked_group));
        // After approval the linked group shows, and the Pong row carries the author from the
        // cart's metadata.
        assertEquals("Ann", text(row(activity, "Pong"), R.id.arcade_game_author));
    }

    @Test
    public void codeFlowShowsCodeAndCountdownThenDenialUnlinks() throws Exception {
        ArcadeAccountActivity activity = open();
        activity.findViewById(R.id.arcade_link_code_button).performClick();
        TestSupport.waitUntil(() -> shown(activity, R.id.arcade_pairing_group));
        // Unlike the link button, the code button opens no browser, so no activity is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The countdown starts at 10:00, which is the 600 seconds set in setUp; accepting 9:5x
        // leaves up to ten seconds for ticks to pass before the label is read.
        assertTrue(text(activity.getWindow().getDecorView(), R.id.arcade_pairing_status).matches("Code expires in (10:00|9:5\\d)"));

        decide(server.baseUrl() + "/link?code=" + text(activity.getWindow().getDecorView(), R.id.arcade_user_code), "deny");
        TestSupport.waitUntil(() -> shown(activity, R.id.arcade_unlinked_group));
        // A denial sends the screen back to unlinked and gives the reason in a toast.
        assertEquals("The link request was denied.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void expiredCodeReturnsToUnlinked() throws Exception {
        // With a 2 second lifetime the code lapses while the screen polls, so the two waits below
        // pass in turn: pairing first, then unlinked.
        server.expiresInSeconds = 2;
        ArcadeAccountActivity activity = open();
        activity.findViewById(R.id.arcade_link_code_button).performClick();
        TestSupport.waitUntil(() -> shown(activity, R.id.arcade_pairing_group));
        TestSupport.waitUntil(() -> shown(activity, R.id.arcade_unlinked_group));
        assertEquals("The code expired. Try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelStopsPolling() throws Exception {
        ArcadeAccountActivity activity = open();
        activity.findViewById(R.id.arcade_link_code_button).performClick();
        TestSupport.waitUntil(() -> shown(activity, R.id.arcade_pairing_group));
        // The code is kept so it can still be approved after the cancel.
        String userCode = text(activity.getWindow().getDecorView(), R.id.arcade_user_code);
        activity.findViewById(R.id.arcade_cancel_button).performClick();
        assertTrue(shown(activity, R.id.arcade_unlinked_group));

        // A poll already under way ends; none follows it, so a later approval links nothing.
        Thread.sleep(600);
        decide(server.baseUrl() + "/link?code=" + userCode, "approve");
        // The extra wait and the looper idle give any stray poll result time to reach the screen
        // before its state is checked.
        Thread.sleep(800);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity, R.id.arcade_unlinked_group));
        // A fresh client reads the stored link state, so a token gained by a background poll would
        // show up here even if the screen ignored it.
        assertFalse(new ArcadeClient(activity).isLinked());
    }

    @Test
    public void clientObeysSlowDownAndTreatsUnknownCodesAsExpired() throws Exception {
        ArcadeClient client = new ArcadeClient(TestSupport.context());
        ArcadeClient.PairingCode code = client.requestPairingCode();
        // An interval of 0 makes the client poll at once. The test expects PENDING and an interval
        // raised to 5 seconds, the client's answer to being told to slow down.
        code.intervalSeconds = 0;
        assertEquals(ArcadeClient.PollResult.PENDING, client.pollForToken(code));
        assertEquals(5, code.intervalSeconds, 0.001);

        // A device code the server never issued must come back as EXPIRED.
        ArcadeClient.PairingCode unknown = new ArcadeClient.PairingCode("X", "no-such-code", "", "", 0, 60);
        assertEquals(ArcadeClient.PollResult.EXPIRED, client.pollForToken(unknown));
    }

    @Test
    public void libraryRowsFlagRatingAndMultiplayer() throws Exception {
        // Linking first through the client makes the screen open straight into the linked group,
        // with no pairing steps.
        linked();
        ArcadeAccountActivity activity = open();
        assertTrue(shown(activity, R.id.arcade_linked_group));

        View doom = row(activity, "Doom");
        assertEquals("M", text(doom, R.id.arcade_game_rating));
        assertEquals(View.VISIBLE, doom.findViewById(R.id.arcade_game_rating_warning).getVisibility());
        // Besides the warning icon, the M rating's text must use exactly this ARGB colour.
        assertEquals(0xFFE53935, ((TextView) doom.findViewById(R.id.arcade_game_rating)).getCurrentTextColor());
        View party = row(activity, "Party");
        assertEquals(View.VISIBLE, party.findViewById(R.id.arcade_game_note).getVisibility());
        // The multiplayer cart shows a note and has no action button, so it offers no download
        // from this list.
        assertEquals(View.GONE, party.findViewById(R.id.arcade_game_action).getVisibility());
        View pong = row(activity, "Pong");
        assertEquals(View.GONE, pong.findViewById(R.id.arcade_game_rating_warning).getVisibility());
        // Pong, rated E, shows no warning and the plain Download label.
        assertEquals("Download", text(pong, R.id.arcade_game_action));
    }

    @Test
    public void downloadInstallsCartAndLauncherListsIt() throws Exception {
        linked();
        ArcadeAccountActivity activity = open();
        row(activity, "Pong").findViewById(R.id.arcade_game_action).performClick();
        // The download ends off the main thread; the toast marks that it is done.
        TestSupport.waitUntil(() -> "Pong added to your library".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("In library", text(row(activity, "Pong"), R.id.arcade_game_action));
        // The cart is saved under the server's file name in the app's Games folder, and a newly
        // launched launcher lists it.
        assertTrue(new File(TestSupport.context().getFilesDir(), "Games/pong.crashcart").exists());
        assertTrue(LauncherActivityTest.rows(LauncherActivityTest.launch(null).get()).contains("Pong"));

        // The server now sends something that is not a cart: refused, and no file is left.
        TestSupport.writeFile(library, "doom.crashcart", "<html>oops</html>".getBytes());
        // Rows are looked up again each time, since a rebind can put a title in a different view.
        row(activity, "Doom").findViewById(R.id.arcade_game_action).performClick();
        TestSupport.waitUntil(() -> "The Arcade sent something that isn't a game cart.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Download", text(row(activity, "Doom"), R.id.arcade_game_action));
        assertFalse(new File(TestSupport.context().getFilesDir(), "Games/doom.crashcart").exists());
        // A refused download leaves neither the installed file nor its partial file in the cache,
        // which is named arcade-<gameId>.crashcart.part.
        assertFalse(new File(activity.getCacheDir(), "arcade-g-doom.crashcart.part").exists());
    }

    @Test
    public void unlinkRevokesDevice() throws Exception {
        // The token is read before unlinking, because it is needed afterwards to ask the server
        // directly.
        String token = linked().tokenStore().getToken();
        ArcadeAccountActivity activity = open();
        activity.findViewById(R.id.arcade_unlink_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> shown(activity, R.id.arcade_unlinked_group));

        assertFalse(new ArcadeClient(activity).isLinked());
        HttpURLConnection library = (HttpURLConnection) new URL(server.baseUrl() + "/api/me/library").openConnection();
        library.setRequestProperty("Authorization", "Bearer " + token);
        // The old token must now get 401 from the library API, which shows the server revoked the
        // device and not only that the app dropped its copy.
        assertEquals(401, library.getResponseCode());
    }

    @Test
    public void unauthorizedAnswerUnlinks() throws Exception {
        ArcadeClient client = linked();
        // The device is removed elsewhere, so its token stops working.
        HttpURLConnection revoke = (HttpURLConnection) new URL(server.baseUrl() + "/api/devices/self").openConnection();
        // DELETE on /api/devices/self with the device's own token, answered 204, revokes the
        // device on the server while the app still holds the token.
        revoke.setRequestMethod("DELETE");
        revoke.setRequestProperty("Authorization", "Bearer " + client.tokenStore().getToken());
        assertEquals(204, revoke.getResponseCode());

        ArcadeAccountActivity activity = open();
        // On opening, the revoked token's rejection must send the screen to unlinked with a toast.
        TestSupport.waitUntil(() -> shown(activity, R.id.arcade_unlinked_group));
        assertEquals("This device is no longer linked to an Arcade account.", ShadowToast.getTextOfLatestToast());
        // The client made before the screen opened also reports unlinked, so the stored link was
        // cleared.
        assertFalse(client.isLinked());
    }
}
