/*
 * Describes one bottom bar entry: a title, an icon and a color, each given either as a resource id
 * or as a direct value. A nonzero resource id takes precedence over the direct value, and each
 * setter clears the other form, so only the value set last is in effect. The getters resolve
 * resource ids through the Context passed to them.
 */
package com.obdarel.filemanager.bottombar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;

public class BottomNavigationItem {
    private String title = "";
    /**
     * Opaque grey, used when no color resource is set.
     */
    private int color = 0xff888888;

    /**
     * 0 means no resource; valid resource ids are nonzero, so the getters test against 0.
     */
    private @StringRes int titleRes = 0;
    private @DrawableRes
    int drawableRes = 0;
    private @ColorRes
    int colorRes = 0;

    private Drawable drawable;

    /**
     * @param titleRes Resource id of the Title Text
     * @param drawableRes Resource id for the drawable image for the item
     * @param colorRes Resource id of the Color to be applied for the item when hit
     */
    public BottomNavigationItem(@StringRes int titleRes, @DrawableRes int drawableRes, @ColorRes int colorRes) {
        this.titleRes = titleRes;
        this.drawableRes = drawableRes;
        this.colorRes = colorRes;
    }

    public BottomNavigationItem(String title, @DrawableRes int resource) {
        this.title = title;
        this.drawableRes = resource;
    }

    /**
     * Like the first constructor, but with a literal title; here color is a color resource id, and
     * the title string is what getTitle returns.
     */
    @Deprecated
    public BottomNavigationItem(String title, @DrawableRes int drawableRes, @ColorRes int color) {
        this.title = title;
        this.drawableRes = drawableRes;
        this.colorRes = color;
    }

    public BottomNavigationItem(String title, Drawable drawable) {
        this.title = title;
        this.drawable = drawable;
    }

    /**
     * color here is a packed ARGB value rather than a resource id; colorRes stays 0, so getColor
     * returns this value unchanged.
     */
    public BottomNavigationItem(String title, Drawable drawable, @ColorInt int color) {
        this.title = title;
        this.drawable = drawable;
        this.color = color;
    }

    /**
     * Example: with titleRes 0 and title "Files" this returns "Files"; with any nonzero titleRes
     * the string is looked up and title is ignored.
     */
    public String getTitle(Context context) {
        return titleRes != 0 ? context.getString(titleRes) : title;
    }

    public void setTitle(String title) {
        this.title = title;
        titleRes = 0;
    }

    public void setTitle(@StringRes int titleRes) {
        this.titleRes = titleRes;
        this.title = "";
    }

    public int getColor(Context context) {
        return colorRes != 0 ?
                ContextCompat.getColor(context, colorRes) :
                color;
    }

    public void setColor(@ColorInt int color) {
        this.color = color;
        colorRes = 0;
    }

    public void setColorRes(@ColorRes int colorRes) {
        this.colorRes = colorRes;
        // Setting color to 0 means that a later setColorRes(0) makes getColor return 0, a fully
        // transparent color.
        this.color = 0;
    }

    /**
     * Tries the resource as a vector drawable first and falls back to ContextCompat when
     * VectorDrawableCompat throws NotFoundException. Without a resource id, the stored drawable is
     * returned, and it may be null.
     */
    public Drawable getDrawable(Context context) {
        if(drawableRes != 0) {
            try {
                return VectorDrawableCompat.create(context.getResources(), drawableRes, null);
            } catch (Resources.NotFoundException ex) {
                return ContextCompat.getDrawable(context, drawableRes);
            }
        } else {
            return drawable;
        }
    }

    public void setDrawable(@DrawableRes int drawableRes) {
        this.drawableRes = drawableRes;
        drawable = null;
    }

    /**
     * Clearing drawableRes is needed because getDrawable checks the resource id first and would
     * otherwise ignore this drawable.
     */
    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
        drawableRes = 0;
    }
}
