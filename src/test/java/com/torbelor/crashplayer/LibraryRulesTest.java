package com.torbelor.crashplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.text.format.DateUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** The rules that the library jobs rest on, through GameManager, MetadataExtractor and SaveInfo. */
@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {

    @Rule
    public TemporaryFolder downloads = new TemporaryFolder();

    private final TimeZone zone = TimeZone.getDefault();
    private GameManager manager;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetGameManager();
        manager = GameManager.getInstance(TestSupport.context());
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private Uri download(String name, String json) throws Exception {
        return Uri.fromFile(TestSupport.writeFile(downloads.getRoot(), name, TestSupport.cart(json)));
    }

    private static List<String> shown(List<ListItem> items) {
        List<String> out = new ArrayList<>();
        for (ListItem item : items) {
            out.add(item.getType() == ListItem.TYPE_HEADER ? "# " + item.getHeaderTitle() : item.getGame().getGameName());
        }
        return out;
    }

    @Test
    public void importNameRules() throws Exception {
        Uri cart = download("x.crashcart", "{\"gameId\":\"x\"}");
        manager.importGame(cart, "My Game!.crashcart");
        assertTrue(new File(manager.getGamesDirectory(), "My_Game_.crashcart").exists());
        manager.importGame(cart, "pong");
        assertTrue(new File(manager.getGamesDirectory(), "pong.crashcart").exists());
        assertEquals("x", manager.importGame(cart).getGameId());
        assertTrue(new File(manager.getGamesDirectory(), "x.crashcart").exists());

        Uri empty = Uri.fromFile(TestSupport.writeFile(downloads.getRoot(), "empty.crashcart", new byte[0]));
        assertNull(manager.importGame(empty));
        assertFalse(new File(manager.getGamesDirectory(), "empty.crashcart").exists());
    }

    @Test
    public void metadataFallbacks() throws Exception {
        GameInfo bare = MetadataExtractor.extractMetadata(TestSupport.writeFile(downloads.getRoot(), "a.crashcart", TestSupport.cart("{}")));
        assertEquals("unknown", bare.getGameId());
        assertEquals("unknown", bare.getGameName());
        assertEquals("landscape", bare.getOrientation());

        GameInfo named = GameInfo.fromJson("{\"gameId\":\"pong\",\"author\":null,\"description\":\"null\"}", null);
        assertEquals("pong", named.getGameName());
        assertNull(named.getAuthor());
        assertFalse(named.hasDescription());

        assertNull(GameInfo.fromJson("not json", null));
        assertNull(MetadataExtractor.extractMetadata(TestSupport.writeFile(downloads.getRoot(), "b.crashcart", "PRINT 1\n".getBytes())));
        assertNull(MetadataExtractor.extractMetadata(new File(downloads.getRoot(), "missing.crashcart")));
    }

    @Test
    public void searchMatchesNameIdAuthorAndDescription() throws Exception {
        TestSupport.placeCart("tank-01", "Tank", "");
        TestSupport.placeCart("pong", "Pong", ",\"author\":\"Ann Lee\"");
        TestSupport.placeCart("maze", "Maze", ",\"description\":\"Find the EXIT\"");
        manager.scanGames();
        assertEquals(List.of("Tank"), shown(manager.getGroupedGames("TANK-0")));
        assertEquals(List.of("Pong"), shown(manager.getGroupedGames("lee")));
        assertEquals(List.of("Maze"), shown(manager.getGroupedGames("exit")));
        assertEquals(List.of("Maze"), shown(manager.getGroupedGames("maz")));
        assertEquals(3, manager.getGroupedGames("").size());
    }

    @Test
    public void sortByNameIgnoresCaseWithoutHeaders() throws Exception {
        TestSupport.placeCart("b", "beta", "");
        TestSupport.placeCart("a", "Alpha", "");
        TestSupport.placeCart("c", "Gamma", "");
        manager.scanGames();
        assertEquals(List.of("Alpha", "beta", "Gamma"), shown(manager.getGroupedGames("")));
    }

    @Test
    public void recentlyPlayedGroupsByLocalDays() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Australia/Sydney"));
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        long today = midnight.getTimeInMillis();
        long now = System.currentTimeMillis();
        String[][] games = {
                {"early", String.valueOf(today + 30 * 60_000)},                 // 00:30 today
                {"evening", String.valueOf(today - 4 * 3_600_000)},             // 20:00 yesterday
                {"week", String.valueOf(now - 5 * DateUtils.DAY_IN_MILLIS)},
                {"month", String.valueOf(now - 20 * DateUtils.DAY_IN_MILLIS)},
                {"old", String.valueOf(now - 90 * DateUtils.DAY_IN_MILLIS)},
                {"never", "0"}};
        for (String[] game : games) {
            TestSupport.placeCart(game[0], game[0], "");
            TestSupport.context().getSharedPreferences("crashplayer_prefs", 0).edit()
                    .putLong("last_played_" + game[0], Long.parseLong(game[1])).commit();
        }
        manager.scanGames();
        manager.setSortOption(GameManager.SortOption.RECENTLY_PLAYED);
        assertEquals(List.of("# Today", "early", "# Yesterday", "evening", "# Last 7 Days", "week",
                "# Last 30 Days", "month", "# Earlier", "old", "# Never Played", "never"),
                shown(manager.getGroupedGames("")));
    }

    @Test
    public void saveSizeAndDateFormats() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        File save = TestSupport.writeFile(downloads.getRoot(), "s.sav", new byte[512]);
        save.setLastModified(1_767_366_240_000L); // 2026-01-02 15:04 UTC
        assertEquals("512 B", new SaveInfo(save).getFormattedSize());
        assertEquals("Jan 2, 2026 at 3:04 PM", new SaveInfo(save).getFormattedDate());
        assertEquals("1.5 KB", new SaveInfo(TestSupport.writeFile(downloads.getRoot(), "k", new byte[1536])).getFormattedSize());
        assertEquals("2.0 MB", new SaveInfo(TestSupport.writeFile(downloads.getRoot(), "m", new byte[2 * 1024 * 1024])).getFormattedSize());
    }
}
