// Stand-in for the ad service's banner: no network; once loaded it shows a plain "Ad" placeholder.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context, String placementId, AdSize size) {
        super(context);
        setGravity(Gravity.CENTER);
        setHeight((int) (size.getHeight() * context.getResources().getDisplayMetrics().density));
    }

    public void loadAd() {
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
        setText("Ad");
    }

    /** The stand-in holds no ad resources: it only takes the placeholder away. */
    public void destroy() {
        setText(null);
        setBackground(null);
    }
}
