package dranozo.sdk.utilities;

import android.graphics.Rect;
import android.view.View;

/**
 * Keeps a screen's content above the soft keyboard: whenever the layout changes, the root gets a
 * bottom padding as tall as the part of it that the keyboard covers.
 */
public class SoftInputLayoutAdjuster {
    public SoftInputLayoutAdjuster(final View root) {
        final Rect visible = new Rect();
        root.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            root.getWindowVisibleDisplayFrame(visible);
            int[] location = { 0, 0 };
            root.getLocationOnScreen(location);
            int covered = Math.max(0, location[1] + root.getHeight() - visible.bottom);
            if (covered != root.getPaddingBottom()) {
                root.setPadding(root.getPaddingLeft(), root.getPaddingTop(), root.getPaddingRight(), covered);
            }
        });
    }
}
