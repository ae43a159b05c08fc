// Stand-in for BlurKit's BlurLayout (io.alterac.blurkit.BlurLayout), which no registry here
// serves. A plain FrameLayout: it shows its children and does not blur what is behind it.
package io.alterac.blurkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BlurLayout extends FrameLayout {
    public BlurLayout(Context context) {
        super(context);
    }

    public BlurLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startBlur() {
    }

    public void pauseBlur() {
    }
}
