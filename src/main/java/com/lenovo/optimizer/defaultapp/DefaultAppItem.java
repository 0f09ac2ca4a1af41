/*
 * Wraps one intent category for a default-app screen. The IntentResolver reports which activities
 * handle the intent and whether one of them is the default. AppDataHelper turns a ResolveInfo into
 * a label or an icon. createIcon draws into one reused 50 by 50 bitmap: the default app's icon
 * alone, or up to four candidate icons in a 2 by 2 grid when there is no default.
 * createInputMethodIcon draws the icons of enabled input methods whose package appears in the
 * default input method setting.
 */
package com.lenovo.optimizer.defaultapp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import java.util.List;

import unnamed.AppDataHelper;
import unnamed.IntentResolver;

/**
 * 默认应用的item
 * 
 */
public final class DefaultAppItem {

    /**
     * Intent解析辅助
     */
    private IntentResolver resolverHelper = null;

    /**
     * 类别名
     */
    private String category = null;

    /**
     * 应用图标和名称加载器
     */
    public AppDataHelper iconLoader = null;
    
    /**
     * Created on first use and redrawn by both icon methods, so callers get the same Bitmap object
     * each time, and a bitmap returned earlier changes when it is redrawn.
     */
    private Bitmap iconBitmap = null;

    /**
     * 构造函数
     * 
     * @param context
     * @param category
     * @param intent
     */
    public DefaultAppItem(Context context, String category, Intent intent) {

        this.category = category;
        this.resolverHelper = new IntentResolver(context, intent);
        this.iconLoader = AppDataHelper.getInstance(context);
    }
    
    

    /**
     * 获取解析信息列表
     * 
     * @return List 解析信息列表
     */
    public final List<ResolveInfo> getResolveInfos() {

        return this.resolverHelper.getActivities();
    }

    /**
     * 获取类别名
     * 
     * @return String 类别名
     */
    public final String getCategory() {

        return this.category;
    }

    /**
     * 返回是否有默认
     */

    public final boolean hasDefault() {
        return this.resolverHelper.hasDefault();
    }

    /**
     * 返回解析的数量
     */
    public final int getCount() {
        // Returns 0 when the resolver gives no activity list, the case in which getResolveInfos
        // would return null.
        if (this.resolverHelper == null || this.resolverHelper.getActivities() == null) {
            return 0;
        }
        return this.resolverHelper.getActivities().size();
    }

    /**
     * 获得默认Label
     * 
     * @return
     */

    public final String getDefaultLabel() {
        // Null, not an empty string, means that no default app is set.
        if (!this.resolverHelper.hasDefault()) {
            return null;
        }
        return this.iconLoader.loadLabel(this.resolverHelper.getResolveInfo());

    }

    /**
     * Intent
     * 
     * @return
     */
    public final Intent getIntent() {
        return this.resolverHelper.getIntent();
    }

    /**
     * 得到默认应用程序的包名
     * 
     * @return
     */
    public final String getPackageName() {
        if (!this.resolverHelper.hasDefault()) {
            return null;
        }
        // The package comes from the default ResolveInfo's activity, so it is only valid when
        // hasDefault is true, which the check above ensures.
        return this.resolverHelper.getResolveInfo().activityInfo.packageName;
    }

    /**
     * 生成50X50的图标，无默认应用时由最多4个25X25的图标组合
     * 
     * @return bitmap 返回组合的Bitmap
     */
    public final Bitmap createIcon() {
        if (iconBitmap == null) {
            iconBitmap = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(iconBitmap);
        if (this.resolverHelper.hasDefault()) {
            Bitmap appIcon = this.iconLoader.loadIcon(this.resolverHelper.getResolveInfo());
            Rect iconRect = new Rect(0, 0, appIcon.getWidth(), appIcon.getHeight());
            // Scales the whole source icon to fill 50 by 50, whatever its original size.
            Rect desRect = new Rect(0, 0, 50, 50);
            canvas.drawBitmap(appIcon, iconRect, desRect, null);
        } else {
            List<ResolveInfo> resolveInfoList = this.resolverHelper.getActivities();
            int cnt = 0;
            if (resolveInfoList != null) {
                cnt = resolveInfoList.size();
            }
            ResolveInfo resolve;
            Rect desRect = null;
            // Example: three candidates fill the top-left, top-right and bottom-left quarters, and
            // a fifth or later candidate is never drawn.
            for (int index = 0; index < cnt && index < 4; index++) {

                resolve = resolveInfoList.get(index);
                Bitmap appIcon = this.iconLoader.loadIcon(resolve);
                Rect iconRect = new Rect(0, 0, appIcon.getWidth(), appIcon.getHeight());

                // Each index maps to one 25 by 25 quarter: 0 top-left, 1 top-right, 2 bottom-left,
                // 3 bottom-right. The loop stops at 4, so the default case is never reached.
                switch (index) {
                    case 0:

                        desRect = new Rect(0, 0, 25, 25);
                        break;
                    case 1:

                        desRect = new Rect(25, 0, 50, 25);
                        break;
                    case 2:

                        desRect = new Rect(0, 25, 25, 50);
                        break;
                    case 3:

                        desRect = new Rect(25, 25, 50, 50);
                        break;
                    default:
                        break;
                }
                canvas.drawBitmap(appIcon, iconRect, desRect, null);
            }

        }
        return iconBitmap;
    }

    public final Bitmap createInputMethodIcon(Context context) {
        if (iconBitmap == null) {
            iconBitmap = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(iconBitmap);
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> inputMethods = imm.getEnabledInputMethodList();
        Bitmap appIcon;
        Rect iconRect, desRect;
        // The setting holds the default input method's id. A candidate matches when its package
        // name is a substring of that id.
        String defaultInputMethod = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD);
        for (InputMethodInfo imi : inputMethods) {
            String imepackage = imi.getPackageName();
            // Every enabled method whose package appears in the setting is drawn over the full
            // bitmap, so the last match is drawn on top.
            if (defaultInputMethod.contains(imepackage)) {
                appIcon = this.iconLoader.loadPackageIcon(imepackage);
                iconRect = new Rect(0, 0, appIcon.getWidth(), appIcon.getHeight());
                desRect = new Rect(0, 0, 50, 50);
                canvas.drawBitmap(appIcon, iconRect, desRect, null);
            }
        }
        return iconBitmap;
    }
}
