// Stand-in for Google's ad banner: no ad network exists here. loadAd reports a loaded ad at once;
// a tap reports the ad opened, the user leaving the app, then the ad closed.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        if (adListener != null)
            adListener.onAdLoaded();
    }

    @Override
    public boolean performClick() {
        if (adListener != null) {
            adListener.onAdOpened();
            adListener.onAdLeftApplication();
            adListener.onAdClosed();
        }
        return super.performClick();
    }
}
