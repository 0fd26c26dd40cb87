/*
 * Converts dp to pixels by the display density: 8 dp at density 2.0 gives 16 px.
 */
package dranozo.sdk.utilities;

import android.content.Context;
import android.util.TypedValue;

public class Dimensions {
    public static float convertDpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
