/*
 * Shared helpers for the UI tests, built around one polling loop. waitFor alternates real sleeps
 * with advancing the paused main looper, so background threads and posted main-thread work both
 * progress. card and the offline-then-online scroll both use that loop to wait for layout and
 * loading. text reads a TextView's string by id.
 */
package es.talrolor.mindalia_television;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Lets background work (AsyncTask, ExoPlayer) run by moving the main looper's clock in small steps. */
public final class TestSupport {
    private TestSupport() { }

    /**
     * Returns true as soon as the condition holds, or false after maxMillis of wall-clock time. A
     * condition that is never true turns it into a pause that keeps the looper running.
     */
    public static boolean waitFor(BooleanSupplier condition, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        while (System.currentTimeMillis() < end) {
            // Runs everything due now before each check, so results posted back by background
            // threads are seen.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and gives up with false.
                Thread.currentThread().interrupt();
                return false;
            }
            // Moves the looper clock forward 10 ms to match the real sleep, so delayed posts come
            // due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // One last check after the deadline, so a condition met during the final step still
        // counts.
        return condition.getAsBoolean();
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Scrolls the list to its end while offline (nothing loads), then again online from a little higher up. */
    public static void scrollToEndOfflineThenOnline(RecyclerView list) {
        ConnectivityManager manager = (ConnectivityManager) list.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        int before = list.getAdapter().getItemCount();
        // With null, the connectivity manager reports no active network.
        shadowOf(manager).setActiveNetworkInfo(null);
        list.scrollBy(0, 100000);
        waitFor(() -> false, 300);
        assertEquals("nothing loads offline", before, list.getAdapter().getItemCount());
        shadowOf(manager).setActiveNetworkInfo(network);
        // The list is already at its end, so scrolling down alone would not move it. Stepping up
        // 10 px first makes the second scroll to the end a real movement that can trigger loading.
        list.scrollBy(0, -10);
        list.scrollBy(0, 100000);
    }

    /** The card at this adapter position, scrolled into view and bound. */
    public static View card(RecyclerView list, int position) {
        // The holder only exists after the next layout pass, so this waits up to 5 s. If it never
        // appears, the return line throws NullPointerException.
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
