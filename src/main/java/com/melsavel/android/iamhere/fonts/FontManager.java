/*
 * Applies the icon typefaces bundled under fonts/ to text views. Both getters pass the given asset
 * path straight to FontCache. Both mark methods walk a view tree depth-first and set a typeface on
 * every TextView leaf. Children of a ViewGroup get the typeface loaded from SOLID or BRANDS, so
 * the tf argument takes effect only when the view passed in is itself a TextView.
 */
package com.melsavel.android.iamhere.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FontManager {
    public static final String ROOT = "fonts/",
            SOLID = ROOT + "fa-solid-900.ttf",
            BRANDS = ROOT + "fa-brands-400.ttf";

    public static Typeface getTypefaceSolid(Context context, String font) {
        return FontCache.get(font, context);
    }

    public static Typeface getTypefaceBrands(Context context, String font) {
        return FontCache.get(font, context);
    }

    public static void markAsIconContainerSolid(View v, Typeface tf, Context c) {
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                // The typeface is looked up through FontCache for each child, so only the first
                // lookup reads the asset.
                markAsIconContainerSolid(child, getTypefaceSolid(c, SOLID), c);
            }
        } else if (v instanceof TextView) {
            ((TextView) v).setTypeface(tf);
        }
    }

    public static void markAsIconContainerBrands(View v, Typeface tf, Context c) {
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                markAsIconContainerBrands(child, getTypefaceBrands(c, BRANDS), c);
            }
        } else if (v instanceof TextView) {
            ((TextView) v).setTypeface(tf);
        }
    }

}
