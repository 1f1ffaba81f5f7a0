/*
 * Keeps one rate-limit Session per group id in a process-wide singleton map. recordSent keeps a
 * sliding window of send times, and a sixth send within 10 seconds starts a 30-second ban. The ban
 * counts down on the main-thread Handler once per second and reports each step to the observer.
 * clear stops every countdown and forgets all sessions.
 */
package chatroom;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 群聊的发言频率限制（"发言限制"）：10秒内发出超过5条消息即禁止发言30秒. 禁言状态通过观察者通知界面，
 * 参数为int[]{状态, 剩余秒数}：0 开始禁言、2 每秒的剩余时间、1 解除禁言.
 */
public class ChatSessionManager {
    private static final int MAX_MESSAGES = 5;
    private static final long WINDOW_MILLIS = 10 * 1000;
    private static final int PROHIBIT_SECONDS = 30;

    private static final ChatSessionManager instance = new ChatSessionManager();
    private final ConcurrentHashMap<String, Session> sessions = new ConcurrentHashMap<>();

    public static ChatSessionManager getInstance() {
        return instance;
    }

    /** 群gid的发言状态. */
    public Session get(String gid) {
        // A session is created on first lookup, so later calls for the same gid share it.
        return sessions.computeIfAbsent(gid, k -> new Session());
    }

    public void clear() {
        for (Session s : sessions.values())
            s.stop();
        sessions.clear();
    }

    public static class Session {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final LinkedList<Long> sentTimes = new LinkedList<>();
        private Observer prohibitObserver = null;
        private int remaining = 0;

        private final Runnable tick = new Runnable() {
            @Override
            public void run() {
                // From 30 the countdown reports state 2 with 29 down to 1, then state 1 with 0
                // once the ban ends.
                remaining--;
                if (remaining > 0) {
                    notifyState(2);
                    handler.postDelayed(this, 1000);
                } else {
                    notifyState(1);
                }
            }
        };

        public boolean isProhibited() {
            return remaining > 0;
        }

        /** 记录发出了一条消息，超过频率限制时开始禁言. */
        public void recordSent() {
            long now = System.currentTimeMillis();
            sentTimes.add(now);
            // Entries more than 10000 ms old are dropped; an entry exactly 10000 ms old stays.
            while (!sentTimes.isEmpty() && now - sentTimes.getFirst() > WINDOW_MILLIS)
                sentTimes.removeFirst();
            // e.g. sends at 0, 1, 2, 3, 4 and 5 seconds leave six in the window, which is more
            // than 5 and starts the ban. Clearing the window means the count starts fresh after
            // the ban.
            if (sentTimes.size() > MAX_MESSAGES && !isProhibited()) {
                sentTimes.clear();
                remaining = PROHIBIT_SECONDS;
                notifyState(0);
                handler.postDelayed(tick, 1000);
            }
        }

        public void setProhibitObserver(Observer observer) {
            this.prohibitObserver = observer;
        }

        void stop() {
            // Cancels a pending tick without reporting state 1.
            handler.removeCallbacks(tick);
            remaining = 0;
        }

        private void notifyState(int state) {
            if (prohibitObserver != null)
                prohibitObserver.update(null, new int[]{state, remaining});
        }
    }
}
