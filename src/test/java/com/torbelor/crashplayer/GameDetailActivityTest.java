package com.torbelor.crashplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GameDetailActivityTest {

    private File savesDir;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetGameManager();
        savesDir = new File(TestSupport.context().getFilesDir(), "Saves/pong");
    }

    /** Opens the detail screen as a user does: a tap on the game's card in the launcher. */
    private static GameDetailActivity openFromLauncher() throws Exception {
        LauncherActivity launcher = LauncherActivityTest.launch(null).get();
        RecyclerView grid = launcher.findViewById(R.id.games_recycler);
        grid.measure(1000, 1000);
        grid.layout(0, 0, 1000, 1000);
        grid.getChildAt(0).performClick();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(GameDetailActivity.class, intent).setup().get();
    }

    private static String text(GameDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsDetailsOfTheGame() throws Exception {
        Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.PNG, 100, png);
        TestSupport.placeCart("pong", "Pong", ",\"author\":\"Ann\",\"version\":\"1.2\",\"description\":\"Bats\","
                + "\"orientation\":\"portrait\",\"iconBase64\":\"" + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP) + "\"");
        long played = 1_767_369_840_000L;
        TestSupport.context().getSharedPreferences("crashplayer_prefs", 0).edit().putLong("last_played_pong", played).commit();
        GameDetailActivity activity = openFromLauncher();

        assertEquals("Pong", ((CollapsingToolbarLayout) activity.findViewById(R.id.collapsing_toolbar)).getTitle().toString());
        assertEquals("Pong", text(activity, R.id.game_name));
        assertEquals("Ann", text(activity, R.id.game_author));
        assertEquals("v1.2", text(activity, R.id.game_version));
        assertEquals("Bats", text(activity, R.id.game_description));
        assertEquals("Portrait", text(activity, R.id.game_orientation));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.last_played_row).getVisibility());
        assertEquals(new SimpleDateFormat("MMM d, yyyy 'at' h:mm a", Locale.US).format(new Date(played)),
                text(activity, R.id.game_last_played));
        assertTrue(((ImageView) activity.findViewById(R.id.game_icon)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void optionalRowsStayHiddenWithoutMetadata() throws Exception {
        TestSupport.placeCart("pong", "Pong", "");
        GameDetailActivity activity = openFromLauncher();

        assertEquals(View.GONE, activity.findViewById(R.id.game_author).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.game_version).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.game_description).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.last_played_row).getVisibility());
        assertEquals("Landscape", text(activity, R.id.game_orientation));
        assertEquals(R.drawable.default_game_icon,
                shadowOf(((ImageView) activity.findViewById(R.id.game_icon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void savesListNewestFirstAndLongPressDeletes() throws Exception {
        TestSupport.placeCart("pong", "Pong", "");
        File old = TestSupport.writeFile(savesDir, "old.sav", new byte[100]);
        old.setLastModified(1_700_000_000_000L);
        File recent = TestSupport.writeFile(savesDir, "recent.sav", new byte[1536]);
        recent.setLastModified(1_700_000_100_000L);
        GameDetailActivity activity = openFromLauncher();

        RecyclerView saves = activity.findViewById(R.id.saves_recycler);
        assertEquals("2", text(activity, R.id.save_count));
        saves.measure(1000, 1000);
        saves.layout(0, 0, 1000, 1000);
        View first = saves.getChildAt(0);
        assertEquals("recent.sav", ((TextView) first.findViewById(R.id.save_filename)).getText().toString());
        assertEquals("1.5 KB", ((TextView) first.findViewById(R.id.save_size)).getText().toString());
        assertEquals(new SaveInfo(recent).getFormattedDate(), ((TextView) first.findViewById(R.id.save_date)).getText().toString());
        assertEquals("100 B", ((TextView) saves.getChildAt(1).findViewById(R.id.save_size)).getText().toString());

        first.performLongClick();
        confirm();
        assertFalse(recent.exists());
        assertEquals("1", text(activity, R.id.save_count));
        saves.getChildAt(0).performLongClick();
        confirm();
        assertEquals("0", text(activity, R.id.save_count));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.saves_empty).getVisibility());
        assertEquals(View.GONE, saves.getVisibility());
    }

    @Test
    public void deleteButtonRemovesGameAndCloses() throws Exception {
        File cart = TestSupport.placeCart("pong", "Pong", "");
        GameDetailActivity activity = openFromLauncher();
        activity.findViewById(R.id.delete_button).performClick();
        confirm();

        assertFalse(cart.exists());
        assertEquals("Game deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playMarksPlayedAndStartsGame() throws Exception {
        File cart = TestSupport.placeCart("pong", "Pong", ",\"orientation\":\"portrait\"");
        GameDetailActivity activity = openFromLauncher();
        activity.findViewById(R.id.play_button).performClick();

        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(cart.getAbsolutePath(), game.getStringExtra("game_path"));
        assertEquals(savesDir.getAbsolutePath(), game.getStringExtra("saves_path"));
        assertEquals("portrait", game.getStringExtra("orientation"));
        assertTrue(TestSupport.context().getSharedPreferences("crashplayer_prefs", 0).getLong("last_played_pong", 0) > 0);
    }
}
