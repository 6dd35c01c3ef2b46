/*
 * Runs a four-state screen (checking, unlinked, pairing, linked) that links the device to an
 * Arcade account and then lists and downloads games from that account's library. Every network or
 * disk call runs on one background thread, and the results are posted back to the main thread
 * through a Handler before any view is touched. Pairing requests a code, shows it, can open the
 * approval page, and polls until the outcome is known, while a one-second ticker on the main
 * thread shows the time left and cancels on expiry. Because the executor has a single thread, the
 * polling loop holds it, and any later library load, download or unlink waits until polling stops.
 */
package com.torbelor.crashplayer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/** Links this device to an Arcade account and downloads games from its library. */
public class ArcadeAccountActivity extends AppCompatActivity implements ArcadeGameAdapter.OnDownloadListener {

    private static final String TAG = "ArcadeAccount";

    /**
     * setState maps each value to exactly one visible view; CHECKING shows only the progress
     * spinner and hides every button group.
     */
    private enum State {CHECKING, UNLINKED, PAIRING, LINKED}

    /**
     * Tasks run one at a time in the order they were submitted, so downloads are sequential and
     * never overlap a library load or unlink.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * UI updates from background tasks are posted through this handler, and the countdown ticker
     * is scheduled on it as well.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private GameManager gameManager;
    private ArcadeClient client;
    private ArcadeGameAdapter adapter;

    // Views
    private ProgressBar progress;
    private View unlinkedGroup, pairingGroup, linkedGroup;
    private TextView pairingUrl, userCode, pairingStatus, libraryEmpty;
    private Button linkButton, linkCodeButton, reopenButton, cancelButton, unlinkButton;
    private RecyclerView libraryRecycler;

    /**
     * The countdown reads this to stop ticking once the screen leaves PAIRING.
     */
    private State state = State.CHECKING;
    /**
     * Holds the code currently being approved and is null when no pairing is in progress;
     * openApprovalPage and the countdown both do nothing while it is null.
     */
    private ArcadeClient.PairingCode pairing;
    /**
     * Shared between the main thread, which clears it to cancel, and the polling loop, which
     * checks it before and after each poll so that a result arriving after a cancel is discarded.
     */
    private final AtomicBoolean polling = new AtomicBoolean(false);
    /** True when the user chose the "link with code" flow (so we don't auto-open the browser). */
    private boolean codeFlow = false;

    /**
     * Kept so stopCountdown can remove the pending tick; at most one ticker exists at a time.
     */
    private Runnable countdown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arcade_account);

        Toolbar toolbar = findViewById(R.id.arcade_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.arcade_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        gameManager = GameManager.getInstance(this);

        progress = findViewById(R.id.arcade_progress);
        unlinkedGroup = findViewById(R.id.arcade_unlinked_group);
        pairingGroup = findViewById(R.id.arcade_pairing_group);
        linkedGroup = findViewById(R.id.arcade_linked_group);
        pairingUrl = findViewById(R.id.arcade_pairing_url);
        userCode = findViewById(R.id.arcade_user_code);
        pairingStatus = findViewById(R.id.arcade_pairing_status);
        libraryEmpty = findViewById(R.id.arcade_library_empty);
        linkButton = findViewById(R.id.arcade_link_button);
        linkCodeButton = findViewById(R.id.arcade_link_code_button);
        reopenButton = findViewById(R.id.arcade_reopen_button);
        cancelButton = findViewById(R.id.arcade_cancel_button);
        unlinkButton = findViewById(R.id.arcade_unlink_button);
        libraryRecycler = findViewById(R.id.arcade_library_recycler);

        adapter = new ArcadeGameAdapter(this);
        libraryRecycler.setLayoutManager(new LinearLayoutManager(this));
        libraryRecycler.setAdapter(adapter);

        linkButton.setOnClickListener(v -> beginPairing(false));
        linkCodeButton.setOnClickListener(v -> beginPairing(true));
        reopenButton.setOnClickListener(v -> openApprovalPage());
        cancelButton.setOnClickListener(v -> cancelPairing());
        unlinkButton.setOnClickListener(v -> confirmUnlink());

        try {
            client = new ArcadeClient(this);
        } catch (IllegalStateException e) {
            // The token store could not be opened; close the screen instead of crashing.
            Log.e(TAG, "Arcade token store unavailable", e);
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // The first screen depends only on whether the client already holds a link; when linked,
        // the library load starts straight away.
        if (client.isLinked()) {
            setState(State.LINKED);
            loadLibrary();
        } else {
            setState(State.UNLINKED);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Polling is cleared first so the loop exits at its next check; shutdownNow then drops
        // queued tasks and interrupts the one that is running.
        polling.set(false);
        stopCountdown();
        executor.shutdownNow();
        super.onDestroy();
    }

    private void setState(State s) {
        state = s;
        progress.setVisibility(s == State.CHECKING ? View.VISIBLE : View.GONE);
        unlinkedGroup.setVisibility(s == State.UNLINKED ? View.VISIBLE : View.GONE);
        pairingGroup.setVisibility(s == State.PAIRING ? View.VISIBLE : View.GONE);
        linkedGroup.setVisibility(s == State.LINKED ? View.VISIBLE : View.GONE);
    }

    // ------------------------------------------------------------------ Pairing

    private void beginPairing(boolean isCodeFlow) {
        // Stored in a field because the main-thread callback that reads it runs only after the
        // pairing request returns.
        codeFlow = isCodeFlow;
        setState(State.CHECKING);
        executor.execute(() -> {
            try {
                ArcadeClient.PairingCode pc = client.requestPairingCode();
                // pairing is assigned before showPairing because the first countdown tick and
                // openApprovalPage both return early while it is null.
                main.post(() -> {
                    pairing = pc;
                    showPairing(pc);
                    if (!codeFlow) openApprovalPage();
                    // Polling is queued behind this request task, which has already finished by
                    // the time this callback runs, so the loop can start immediately.
                    startPolling(pc);
                });
            } catch (ArcadeClient.ArcadeException e) {
                main.post(() -> {
                    toast(e.getMessage());
                    setState(State.UNLINKED);
                });
            }
        });
    }

    private void showPairing(ArcadeClient.PairingCode pc) {
        setState(State.PAIRING);
        pairingUrl.setText(pc.verificationUri);
        userCode.setText(pc.userCode);
        pairingStatus.setText(R.string.arcade_waiting);
        startCountdown();
    }

    private void openApprovalPage() {
        if (pairing == null) return;
        // Tries a Custom Tab first, falls back to a plain ACTION_VIEW intent on any exception, and
        // shows a toast only if both attempts fail.
        try {
            CustomTabsIntent tabs = new CustomTabsIntent.Builder().build();
            tabs.launchUrl(this, Uri.parse(pairing.verificationUriComplete));
        } catch (Exception e) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pairing.verificationUriComplete)));
            } catch (Exception ignored) {
                toast("No browser available. Enter the code on another device.");
            }
        }
    }

    /** Polls the token endpoint until the user approves, denies or the code expires. */
    private void startPolling(ArcadeClient.PairingCode pc) {
        // Set on the main thread before the task is submitted so that the loop's first check
        // passes.
        polling.set(true);
        executor.execute(() -> {
            // Results other than LINKED, DENIED and EXPIRED go round again, and this loop adds no
            // delay of its own between calls to pollForToken.
            while (polling.get()) {
                ArcadeClient.PollResult result;
                try {
                    result = client.pollForToken(pc);
                } catch (ArcadeClient.ArcadeException e) {
                    // If the user cancelled while the call was in flight, the error is dropped
                    // silently instead of being shown.
                    if (!polling.get()) return;
                    main.post(() -> {
                        toast(e.getMessage());
                        cancelPairing();
                    });
                    return;
                }
                // Re-checked after the call so that a cancel made during the call discards
                // whatever result came back.
                if (!polling.get()) return;
                if (result == ArcadeClient.PollResult.LINKED) {
                    polling.set(false);
                    main.post(() -> {
                        stopCountdown();
                        setState(State.LINKED);
                        loadLibrary();
                    });
                    return;
                }
                if (result == ArcadeClient.PollResult.DENIED) {
                    polling.set(false);
                    main.post(() -> {
                        toast(getString(R.string.arcade_denied));
                        cancelPairing();
                    });
                    return;
                }
                if (result == ArcadeClient.PollResult.EXPIRED) {
                    polling.set(false);
                    main.post(() -> {
                        toast(getString(R.string.arcade_expired));
                        cancelPairing();
                    });
                    return;
                }
            }
        });
    }

    /**
     * Runs on the main thread; the background loop notices the cleared flag at its next check
     * rather than stopping at once.
     */
    private void cancelPairing() {
        polling.set(false);
        stopCountdown();
        pairing = null;
        setState(State.UNLINKED);
    }

    private void startCountdown() {
        // Removes any earlier ticker so that pairing again never leaves two tickers updating the
        // same label.
        stopCountdown();
        countdown = new Runnable() {
            @Override
            public void run() {
                // The ticker ends without rescheduling once pairing is cleared or the state has
                // changed, so a stale tick does nothing.
                if (pairing == null) return;
                if (state != State.PAIRING) return;
                long remaining = pairing.secondsRemaining();
                if (remaining <= 0) {
                    toast(getString(R.string.arcade_expired));
                    cancelPairing();
                    return;
                }
                // Formats the remaining time as minutes and padded seconds, for example 125
                // seconds gives 125/60 = 2 and 125%60 = 5, shown as "2:05".
                pairingStatus.setText(getString(R.string.arcade_expires_in,
                        String.format(Locale.US, "%d:%02d", remaining / 60, remaining % 60)));
                // Reschedules the same Runnable, which the countdown field still references, so
                // stopCountdown can remove it.
                main.postDelayed(this, 1000);
            }
        };
        // The first tick runs as soon as the main loop is free, so the label updates without
        // waiting a full second.
        main.post(countdown);
    }

    private void stopCountdown() {
        if (countdown != null) {
            main.removeCallbacks(countdown);
            countdown = null;
        }
    }

    // ------------------------------------------------------------------ Library

    private void loadLibrary() {
        // Fetches the library and the set of already downloaded IDs off the main thread, then
        // hands both to the adapter and shows either the list or the empty message.
        executor.execute(() -> {
            try {
                List<ArcadeGame> games = client.myLibrary();
                Set<String> ids = gameManager.downloadedArcadeGameIds();
                main.post(() -> {
                    adapter.setGames(games, ids);
                    libraryEmpty.setVisibility(games.isEmpty() ? View.VISIBLE : View.GONE);
                    libraryRecycler.setVisibility(games.isEmpty() ? View.GONE : View.VISIBLE);
                });
            } catch (ArcadeClient.NotLinkedException e) {
                main.post(() -> {
                    toast(e.getMessage());
                    setState(State.UNLINKED);
                });
            } catch (ArcadeClient.ArcadeException e) {
                main.post(() -> toast(e.getMessage()));
            }
        });
    }

    @Override
    public void onDownload(ArcadeGame game) {
        // The item is marked as downloading on the main thread at once, before the task is queued
        // behind any other work.
        adapter.setDownloading(game.id, true);
        executor.execute(() -> {
            // The partial file sits in the cache directory and is named by game ID, so each game
            // gets its own temporary path.
            File tmp = new File(getCacheDir(), "arcade-" + game.id + ".crashcart.part");
            try {
                client.downloadCart(game.id, tmp);
                // A null result means the file downloaded but could not be installed, so the item
                // is reset rather than marked as downloaded.
                GameInfo info = gameManager.installArcadeGame(tmp, game);
                main.post(() -> {
                    if (info != null) {
                        adapter.markDownloaded(game.id);
                        toast(game.title + " added to your library");
                    } else {
                        adapter.setDownloading(game.id, false);
                        toast("Downloaded, but the cart couldn't be installed.");
                    }
                });
            } catch (ArcadeClient.NotLinkedException e) {
                main.post(() -> {
                    adapter.setDownloading(game.id, false);
                    toast(e.getMessage());
                    setState(State.UNLINKED);
                });
            } catch (ArcadeClient.ArcadeException e) {
                main.post(() -> {
                    adapter.setDownloading(game.id, false);
                    toast(e.getMessage());
                });
            } finally {
                // Never leave a partial cart cache file behind.
                //noinspection ResultOfMethodCallIgnored
                tmp.delete();
            }
        });
    }

    // ------------------------------------------------------------------ Unlink

    private void confirmUnlink() {
        // Only the positive button calls doUnlink; cancelling the dialog changes nothing.
        new AlertDialog.Builder(this, R.style.Theme_CrashPlayer_Dialog)
                .setTitle(R.string.arcade_unlink_confirm_title)
                .setMessage(R.string.arcade_unlink_confirm)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.arcade_unlink, (d, w) -> doUnlink())
                .show();
    }

    private void doUnlink() {
        // The spinner is shown while the request runs; if it fails, the screen returns to LINKED
        // because the link is still in place.
        setState(State.CHECKING);
        executor.execute(() -> {
            try {
                client.unlink();
                main.post(() -> setState(State.UNLINKED));
            } catch (ArcadeClient.ArcadeException e) {
                main.post(() -> {
                    toast(e.getMessage());
                    setState(State.LINKED);
                });
            }
        });
    }

    private void toast(String msg) {
        // Null or empty messages are skipped, so an exception without a message produces no toast
        // at all.
        if (msg != null && !msg.isEmpty()) {
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }
}
