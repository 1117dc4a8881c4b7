/*
 * Holds static helpers that each make one platform call on the object passed in and keep no state
 * of their own, so the calls can be made in any order. They set the MIME types an EditorInfo
 * accepts, attach a window-insets listener to a DrawerLayout, or save styleable attribute data on
 * a RecyclerView or ViewPager2.
 */
package androidx.tracing;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

public final class Trace$$ExternalSyntheticApiModelOutline0 {

    /**
     * Stores the array reference itself, so later changes to the caller's array show through this
     * EditorInfo.
     */
    public static void m(EditorInfo obj, String[] contentMimeTypes) {
        obj.contentMimeTypes = contentMimeTypes;
    }

    public static void m(DrawerLayout obj, View.OnApplyWindowInsetsListener listener) {
        obj.setOnApplyWindowInsetsListener(listener);
    }

    /**
     * Passes all six arguments unchanged to the View method that records the attribute data used
     * to style this view.
     */
    public static void m(RecyclerView obj, Context context, int[] attrs, AttributeSet attrsSet, TypedArray array, int defStyleAttr, int defStyleRes) {
        obj.saveAttributeDataForStyleable(context, attrs, attrsSet, array, defStyleAttr, defStyleRes);
    }

    public static void m(ViewPager2 obj, Context context, int[] attrs, AttributeSet attrsSet, TypedArray array, int defStyleAttr, int defStyleRes) {
        obj.saveAttributeDataForStyleable(context, attrs, attrsSet, array, defStyleAttr, defStyleRes);
    }
}
