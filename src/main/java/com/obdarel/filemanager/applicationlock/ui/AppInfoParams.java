/*
 * Carries the data of one installed app for the app lock screens: name, icon, package name, size
 * and version, plus the checked, preLoad and selected flags. toJSONObject writes only the package
 * name, app name, version code and version name, leaving out the icon, the size and the flags. The
 * nested comparator orders items by display name with a default-locale collator.
 */
package com.obdarel.filemanager.applicationlock.ui;

import android.graphics.drawable.Drawable;

import java.text.Collator;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfoParams {
    /**
     * 应用名称
     */
    public String appName;
    /**
     * 应用图标
     */
    public Drawable appIcon;
    /**
     * 应用包名
     */
    public String packageName;
    /**
     * 应用大小
     */
    public int size;
    /**
     * 应用versionCode
     */
    public int versionCode;
    /**
     * 应用versionName
     */
    public String versionName;
    /**
     * Public and also set through setChecked; the list adapter writes each row's lock state here
     * on every bind.
     */
    public boolean isChecked = false;
    private boolean preLoad = false;
    /**
     * Boxed, so setSelected can store null and getSelected will then return null; unboxing that
     * into a boolean throws.
     */
    private Boolean isSelected = false;

    public AppInfoParams() {

    }

    public Drawable getAppIcon() {
        return appIcon;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getSize() {
        return size;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public Boolean getSelected() {
        return isSelected;
    }

    public void setSelected(Boolean selected) {
        isSelected = selected;
    }

    public boolean getPreLoad() {
        return preLoad;
    }

    public void setPreLoad(boolean preLoad) {
        this.preLoad = preLoad;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    /**
     * JSONObject.put with a null value removes the key, so a null package name or version name is
     * left out of the result. A JSONException is printed and the partly filled object is still
     * returned.
     */
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("package_name", packageName);//应用的包名
            json.put("app_name", appName);//应用的名字
            json.put("version_code", versionCode);//版本号
            json.put("version_name", versionName);//版本名字
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * 应用信息比较
     */
    public static class DisplayNameComparator implements Comparator<AppInfoParams> {
        /**
         * PRIMARY strength, set in the constructor, ignores case and accent differences, so "mail"
         * and "Mail" compare as 0 and a stable sort keeps their input order.
         */
        private final Collator mCollator = Collator.getInstance();
        private AppInfoParams mAP;

        public DisplayNameComparator(AppInfoParams ap) {
            mAP = ap;
            mCollator.setStrength(Collator.PRIMARY);
        }

        /**
         * Orders items by app name through the collator; an app with no name set goes by its
         * package name.
         */
        public final int compare(AppInfoParams a, AppInfoParams b) {
            CharSequence sa = a.getAppName();
            if (sa == null) {
                sa = a.getPackageName();
            }
            CharSequence sb = b.getAppName();
            if (sb == null) {
                sb = b.getPackageName();
            }
            // When both the app name and the package name of an item are null, toString throws a
            // NullPointerException.
            return mCollator.compare(sa.toString(), sb.toString());
        }
    }
}
