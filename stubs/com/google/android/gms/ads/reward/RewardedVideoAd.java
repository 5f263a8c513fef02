// Stand-in for Google Mobile Ads (old API, not served here): a rewarded video. There is no ad server:
// every load ends in onRewardedVideoAdFailedToLoad(ERROR_CODE_NO_FILL); no video plays, no reward comes.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public interface RewardedVideoAd {
    void loadAd(String adUnitId, AdRequest adRequest);

    void show();

    boolean isLoaded();

    void setRewardedVideoAdListener(RewardedVideoAdListener listener);

    RewardedVideoAdListener getRewardedVideoAdListener();

    void pause(Context context);

    void resume(Context context);

    void destroy(Context context);

    /** The only rewarded video of this host. */
    final class NoFill implements RewardedVideoAd {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private RewardedVideoAdListener listener;

        @Override
        public void loadAd(String adUnitId, AdRequest adRequest) {
            // Both arguments are ignored here, and the posted failure reaches whichever listener
            // is set when it runs.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            });
        }

        @Override
        public void show() {
        }

        @Override
        public boolean isLoaded() {
            return false;
        }

        @Override
        public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
            this.listener = listener;
        }

        @Override
        public RewardedVideoAdListener getRewardedVideoAdListener() {
            return listener;
        }

        @Override
        public void pause(Context context) {
        }

        @Override
        public void resume(Context context) {
        }

        @Override
        public void destroy(Context context) {
            // A load still pending at destroy then reports to nobody.
            listener = null;
        }
    }
}
