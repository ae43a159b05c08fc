// Stand-in for myinnos' alphabet-index fast-scroll RecyclerView
// (in.myinnos.alphabetsindexfastscrollrecycler.IndexFastScrollRecyclerView), which no registry here
// serves. A plain RecyclerView that keeps the index-bar settings but draws no index bar.
package in.myinnos.alphabetsindexfastscrollrecycler;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import androidx.recyclerview.widget.RecyclerView;

public class IndexFastScrollRecyclerView extends RecyclerView {
    private int indexBarColor;
    private int indexTextSize = 12;
    private int indexBarTextColor;
    private float indexBarTransparentValue = 0.6f;
    private boolean indexBarStrokeVisibility = true;
    private Typeface typeface;

    public IndexFastScrollRecyclerView(Context context) {
        super(context);
    }

    public IndexFastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndexFastScrollRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Colour resource id of the index bar. */
    public void setIndexBarColor(int colorRes) {
        indexBarColor = colorRes;
    }

    public void setIndexTextSize(int size) {
        indexTextSize = size;
    }

    /** Colour resource id of the index bar's letters. */
    public void setIndexBarTextColor(int colorRes) {
        indexBarTextColor = colorRes;
    }

    public void setIndexBarTransparentValue(float value) {
        indexBarTransparentValue = value;
    }

    public void setIndexBarStrokeVisibility(boolean shown) {
        indexBarStrokeVisibility = shown;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }
}
