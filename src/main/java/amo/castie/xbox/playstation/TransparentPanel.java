package amo.castie.xbox.playstation;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

// The info popup panel: a LinearLayout on a translucent dark rounded background.
public class TransparentPanel extends LinearLayout {

    public TransparentPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xD0202020);
        bg.setCornerRadius(12 * getResources().getDisplayMetrics().density);
        setBackground(bg);
    }
}
