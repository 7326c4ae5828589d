package com.google.android.material.theme.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

/**
 * Resolves a theme overlay from a view's attributes and wraps the context in ContextThemeWrapper
 * only when one is needed.
 */
public class a_2 {
    private static final int[] a;
    private static final int[] b;

    static {
        a = new int[] {
                android.R.attr.theme,
                R.attr.theme
        };
        b = new int[] {
                R.attr.materialThemeOverlay
        };
    }

    /**
     * android:theme takes priority over the second attribute. Returns 0 when neither is set.
     */
    private static int a(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, a);
        int appTheme = array.getResourceId(0, 0);
        int materialTheme = array.getResourceId(1, 0);
        array.recycle();
        if (appTheme != 0) {
            return appTheme;
        }
        return materialTheme;
    }

    private static int b(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray array = context.obtainStyledAttributes(attrs, b, defStyleAttr, defStyleRes);
        int styleId = array.getResourceId(0, 0);
        array.recycle();
        return styleId;
    }

    public static Context c(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int themeOverlayId = b(context, attrs, defStyleAttr, defStyleRes);
        // The context is not wrapped again when it is already a ContextThemeWrapper whose
        // getThemeResId() equals this overlay id.
        boolean contextHasThemeOverlay = (context instanceof ContextThemeWrapper)
                && ((ContextThemeWrapper) context).getThemeResId() == themeOverlayId;

        if (themeOverlayId != 0 && !contextHasThemeOverlay) {
            Context themedContext = new ContextThemeWrapper(context, themeOverlayId);
            // The theme attributes are read from the original context, not the wrapper
            int androidThemeOverlayId = a(context, attrs);
            if (androidThemeOverlayId != 0) {
                // Applied with force=true after the overlay, so android:theme values win on
                // conflicting attributes.
                themedContext.getTheme().applyStyle(androidThemeOverlayId, true);
            }
            return themedContext;
        }
        return context;
    }
}
