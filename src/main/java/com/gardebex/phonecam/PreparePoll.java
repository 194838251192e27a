/*
 * Polls activity.prepareReplies every 250 ms on activity.ui for one PREPARE_TAKE round. It stops
 * when all cameras are ready, when one refuses, or when the deadline passes. On success it arms
 * the activity or starts the synchronized take through dispatchSyncStart, and failures go to
 * failSync. The generation captured at creation ties each poll to its round.
 */
package com.gardebex.phonecam;

import java.util.ArrayList;
import java.util.List;

public final class PreparePoll implements Runnable {
    private final int generation;
    private final MainActivity activity;
    private final List<String> participants;
    private final boolean local;
    private final boolean armOnly;
    private final double deadline;

    PreparePoll(int generation, MainActivity activity, List<String> participants,
            boolean local, boolean armOnly, double deadline) {
        this.generation = generation;
        this.activity = activity;
        this.participants = participants;
        this.local = local;
        this.armOnly = armOnly;
        this.deadline = deadline;
    }

    @Override
    public void run() {
        // A newer round has changed syncGeneration, so this stale poll stops without rescheduling.
        if (generation != activity.syncGeneration) {
            return;
        }
        // Any stored false reply fails the round, even one from a camera outside participants.
        for (Boolean accepted : activity.prepareReplies.values()) {
            if (!accepted) {
                activity.failSync("Camera rejected preparation");
                return;
            }
        }
        boolean remoteReady = true;
        for (String peer : participants) {
            if (!Boolean.TRUE.equals(activity.prepareReplies.get(peer))) {
                remoteReady = false;
                break;
            }
        }
        // When local is false, this device's own answer is not required.
        boolean localReady = !local || Boolean.TRUE.equals(activity.prepareReplies.get(activity.getId()));
        if (remoteReady && localReady) {
            for (String peer : participants) {
                ClockEstimate estimate = activity.clocks.get(peer);
                // Each participant also needs a clock estimate that is usable at the current
                // monotonic time.
                if (estimate == null || !estimate.usable(activity.getMonoMs())) {
                    activity.failSync("Clock estimate expired");
                    return;
                }
            }
            if (armOnly) {
                activity.armed = true;
                // Arming lasts 60000 ms from now, and the keepalive time is reset to 0.
                activity.armedUntil = activity.getMonoMs() + 60000;
                activity.lastArmKeepalive = 0.0;
                activity.refreshBadges();
            } else {
                activity.dispatchSyncStart(participants, local, generation);
            }
            return;
        }
        if (activity.getMonoMs() >= deadline) {
            activity.failSync("Camera preparation timed out");
            return;
        }
        List<String> missing = new ArrayList<>();
        for (String peer : participants) {
            if (activity.prepareReplies.get(peer) == null) {
                missing.add(peer);
            }
        }
        // Ask again the cameras that have not answered yet, then poll once more
        for (String peer : missing) {
            activity.sendExtension("PREPARE_TAKE", peer, activity.preparePayload(), null);
        }
        activity.ui.postDelayed(this, 250L);
    }
}
