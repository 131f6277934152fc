/*
 * Shows the GUI's rewarded ad on the GUI's activity, and any exception from show is swallowed.
 * When the user earns the reward, flags record the reward and mark the ad as no longer showing,
 * and both last-show timestamps are set to now.
 */
package amo.castie.xbox.playstation;

import android.util.Log;

import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;

final class ShowRewardedAdRunnable implements Runnable {
    final CastieGUI gui;

    ShowRewardedAdRunnable(CastieGUI gui) {
        this.gui = gui;
    }

    @Override
    public final void run() {
        try {
            gui.rewardedAd.show(gui.activity, new OnUserEarnedRewardListener() {
                @Override
                public final void onUserEarnedReward(RewardItem rewardItem) {
                    gui.hasRewarded = true;
                    gui.userEarned = true;
                    if (gui.isDebug) {
                        Log.i(CastieGUI.TAG, "RAE: " + rewardItem.getAmount());
                    }
                    gui.israShowing = false;
                    gui.needsReward = true;
                    // With ispbLReward set, ispbReward is raised, paused playback resumes, and
                    // another rewarded ad starts loading.
                    if (gui.ispbLReward) {
                        gui.ispbReward = true;
                        if (gui.isPaused) {
                            gui.doPlay();
                        }
                        gui.tryLoadRewardAd();
                    }
                    gui.lastIShow = System.currentTimeMillis();
                    gui.lastRShow = System.currentTimeMillis();
                }
            });
        } catch (Exception e) {
        }
    }
}
