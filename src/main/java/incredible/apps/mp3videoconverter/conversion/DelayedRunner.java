package incredible.apps.mp3videoconverter.conversion;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs callbacks on the main thread, grouped by string tokens so that all pending callbacks for a
 * token can be cancelled together.
 */
public final class DelayedRunner {

    /**
     * A mapping from a token (String) to its associated {@code TokenEntry} instance. This map is
     * used to track the number of pending callbacks.
     */
    private static final Map<String, TokenEntry> pendingTokens = new HashMap<>();
    /**
     * The handler used to deliver the messages.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper()) {
        // Handler hands a message with a callback straight to it, passing handleMessage by, so
        // the token is released here.
        @Override
        public void dispatchMessage(Message msg) {
            Runnable callback = msg.getCallback();
            if (null == callback) {
                super.handleMessage(msg);
            } else {
                callback.run();
                // msg.obj is the TokenEntry passed to postAtTime; an untracked post has none.
                // Releasing after the run keeps the pending count accurate.
                if (msg.obj != null)
                    releaseToken((TokenEntry) msg.obj);
            }
        }
    };

    private DelayedRunner() {
    }

    /**
     * Removes all the pending messages associated with the token.
     */
    public static void cancelDelayed(String token) {
        TokenEntry entry;
        synchronized (pendingTokens) {
            // The entry is removed from the map before its messages are dropped. A later post with
            // the same token creates a new entry, which this cancel does not affect.
            entry = pendingTokens.remove(token);
        }
        if (null == entry) {
            return;
        }
        mainHandler.removeCallbacksAndMessages(entry);
    }

    /**
     * Waits for {@code delay} milliseconds and executes the {@code runnable} on the UI thread.
     */
    public static void postDelayed(String token, Runnable runnable, long delay) {
        if ("".equals(token)) {
            // an empty token is posted untracked and is not added to pendingTokens
            mainHandler.postDelayed(runnable, delay);
            return;
        }
        // postAtTime needs an uptime-based deadline, matching the Handler's clock.
        long now = SystemClock.uptimeMillis();
        mainHandler.postAtTime(runnable, acquireToken(token), now + delay);
    }

    /**
     * Associates the token with a {@link TokenEntry}.
     *
     * @param token a String supposed to refer to an operation.
     * @return a TokenEntry representing this {@code token}.
     */
    private static TokenEntry acquireToken(String token) {
        synchronized (pendingTokens) {
            TokenEntry entry = pendingTokens.get(token);
            if (null == entry) {
                entry = new TokenEntry(token);
                pendingTokens.put(token, entry);
            }
            // One count per posted callback. It drops back as each callback runs.
            ++entry.count;
            return entry;
        }
    }

    /**
     * Disassociates the token with its associated {@link TokenEntry}.
     */
    private static void releaseToken(TokenEntry entry) {
        synchronized (pendingTokens) {
            // Only the last pending callback removes the mapping.
            if (0 == --entry.count) {
                String token = entry.token;
                TokenEntry removed = pendingTokens.remove(token);
                if (removed != entry) {
                    // the token maps to another entry; put that one back
                    pendingTokens.put(token, removed);
                }
            }
        }
    }

    /**
     * An entry used for tracking the number of pending callbacks associated with the same token.
     */
    private static final class TokenEntry {

        /**
         * The token
         */
        final String token;

        /**
         * Counts the number of messages associated with the token.
         */
        int count = 0;

        private TokenEntry(String token) {
            this.token = token;
        }
    }
}
