/*
 * Makes a floating button draggable and turns a tap on it into a popup menu that drives the
 * WebView: reload, home, back, forward, exit and cache clearing. setupFloatingButton has to be
 * called once. Its touch listener consumes the whole gesture, so the click listener runs only
 * through performClick when the finger did not move past the slop. The popup is built on first use
 * and dismissed after each menu action. Cache clearing goes through dialogs that offer a quick
 * level (WebView cache plus app cache directories) and a deep level that also removes cookies and
 * web storage.
 */
package com.fenrofen.app;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;

/**
 * 悬浮按钮模块 - 处理悬浮按钮和菜单逻辑
 */
public class FloatingButtonModule {
    /**
     * Raw pixel distance, not dp, that a finger must move in x or y before the gesture counts as a
     * drag; for example, 5 px stays a tap and 12 px starts a drag.
     */
    private static final int TOUCH_SLOP = 8;

    private final AppCompatActivity activity;
    private final FloatingActionButton fab;
    private final WebView webView;
    private PopupWindow actionMenuPopup;

    public FloatingButtonModule(AppCompatActivity activity,
                                 FloatingActionButton fab,
                                 WebView webView) {
        this.activity = activity;
        this.fab = fab;
        this.webView = webView;
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setupFloatingButton() {
        // One-element arrays act as mutable holders that the lambda captures, so values set on
        // ACTION_DOWN survive to the later MOVE and UP events of the same gesture.
        int[] initialXY = new int[2];
        float[] touchXY = new float[2];
        boolean[] dragMoved = new boolean[1];
        fab.setOnClickListener(this::onFabClick);
        fab.setOnTouchListener((view, event) -> onFabTouch(initialXY, touchXY, dragMoved, view, event));
    }

    private void onFabClick(View view) {
        toggleMenuPopup();
    }

    private void toggleMenuPopup() {
        if (actionMenuPopup == null) {
            initMenuPopup();
        }

        if (actionMenuPopup.isShowing()) {
            actionMenuPopup.dismiss();
        } else {
            int verticalOffset = activity.getResources().getDimensionPixelSize(
                    AppResources.dimen.popup_menu_vertical_offset
            );
            // showAsDropDown anchors below the FAB; the negative offset lifts the popup's top to
            // the FAB's top and then higher by the dimension. For example, a 56 px FAB with an 8
            // px offset gives y = -64.
            actionMenuPopup.showAsDropDown(fab, 0, -fab.getHeight() - verticalOffset);
        }
    }

    private void initMenuPopup() {
        ViewGroup rootView = activity.findViewById(android.R.id.content);
        View popupView = LayoutInflater.from(activity)
                .inflate(AppResources.layout.menu_layout, rootView, false);

        popupView.findViewById(AppResources.id.menu_refresh).setOnClickListener(this::invokeReload);
        popupView.findViewById(AppResources.id.menu_home).setOnClickListener(this::invokeLoadBaseUrl);
        popupView.findViewById(AppResources.id.menu_back).setOnClickListener(this::invokeGoBack);
        popupView.findViewById(AppResources.id.menu_forward).setOnClickListener(this::invokeGoForward);
        popupView.findViewById(AppResources.id.menu_exit).setOnClickListener(this::invokeShowExitConfirmation);
        popupView.findViewById(AppResources.id.menu_clear_cache).setOnClickListener(this::invokeClearAppCache);

        actionMenuPopup = new PopupWindow(popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true);
        // A background drawable is set so that touches outside the popup can dismiss it.
        actionMenuPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        actionMenuPopup.setOutsideTouchable(true);
        actionMenuPopup.setElevation(16);
    }

    // 拖动悬浮按钮，松开时贴边；未拖动则视为点击
    private boolean onFabTouch(int[] initialXY, float[] touchXY, boolean[] dragMoved,
                                View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialXY[0] = (int) fab.getX();
                initialXY[1] = (int) fab.getY();
                touchXY[0] = event.getRawX();
                touchXY[1] = event.getRawY();
                dragMoved[0] = false;
                return true;

            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - touchXY[0];
                float dy = event.getRawY() - touchXY[1];
                if (Math.abs(dx) > TOUCH_SLOP || Math.abs(dy) > TOUCH_SLOP) {
                    dragMoved[0] = true;
                    // The position is always start plus total delta, not incremental, so rounding
                    // errors do not accumulate across MOVE events.
                    fab.setX(initialXY[0] + dx);
                    fab.setY(initialXY[1] + dy);
                }
                return true;

            case MotionEvent.ACTION_UP:
                if (dragMoved[0]) {
                    performEdgeSnap();
                } else {
                    fab.performClick();
                }
                return true;

            default:
                // ACTION_CANCEL also lands here, so an interrupted drag stays where it stopped
                // without snapping.
                return false;
        }
    }

    private void performEdgeSnap() {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        float fabWidth = fab.getWidth();
        // Every branch ends at the nearer horizontal edge. For example, with a width of 1080, a
        // FAB of 150 and x of 600, the centre is 675, the middle branch is taken, and the target
        // is 930. Screen width comes from display metrics, not from the parent view.
        float centerX = fab.getX() + fabWidth / 2;
        float leftThreshold = screenWidth / 4f;
        float rightThreshold = screenWidth - leftThreshold;

        if (centerX < leftThreshold) {
            fab.animate().x(0).setDuration(280).start();
        } else if (centerX > rightThreshold) {
            fab.animate().x(screenWidth - fabWidth).setDuration(280).start();
        } else {
            float targetX = centerX < screenWidth / 2f ? 0 : screenWidth - fabWidth;
            fab.animate().x(targetX).setDuration(280).start();
        }
    }

    void invokeShowExitConfirmation(View view) {
        showExitConfirmation();
        actionMenuPopup.dismiss();
    }

    void invokeClearAppCache(View view) {
        clearAppCache();
        actionMenuPopup.dismiss();
    }

    private void clearAppCache() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("清除缓存");
        builder.setMessage("请选择清理范围：\n\n• 快速清理：仅清除临时文件\n• 深度清理：包括登录数据等");
        builder.setPositiveButton("快速清理", this::invokeQuickClear);
        builder.setNeutralButton("深度清理", this::invokeDeepClear);
        builder.setNegativeButton("取消", null);
        builder.create().show();
    }

    void invokeQuickClear(DialogInterface dialog, int which) {
        // true also removes the WebView's disk cache files, not only memory.
        webView.clearCache(true);
        clearCacheDirs();
        showToast("缓存已清理，正在重新加载页面");
        webView.reload();
    }

    private void clearCacheDirs() {
        deleteDir(activity.getCacheDir());
        File externalCacheDir = activity.getExternalCacheDir();
        if (externalCacheDir != null) {
            deleteDir(externalCacheDir);
        }
    }

    /**
     * Deletes depth-first and stops at the first child that cannot be removed, returning false.
     * The directory passed in is deleted too, and a null or missing path returns false. Callers
     * ignore the result.
     */
    private boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                for (String child : children) {
                    if (!deleteDir(new File(dir, child))) {
                        return false;
                    }
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        }
        return false;
    }

    void invokeDeepClear(DialogInterface dialog, int which) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("警告");
        builder.setMessage("深度清理将清除所有网站数据(包括登录信息)，确定继续？");
        builder.setPositiveButton("确定", this::invokeDeepClearConfirmed);
        builder.setNegativeButton("取消", null);
        builder.create().show();
    }

    void invokeDeepClearConfirmed(DialogInterface dialog, int which) {
        webView.clearCache(true);
        clearCacheDirs();
        // With a null callback, cookie removal completes asynchronously, possibly after the reload
        // below starts.
        CookieManager.getInstance().removeAllCookies(null);
        WebStorage.getInstance().deleteAllData();
        showToast("缓存已清理，正在重新加载页面");
        webView.reload();
    }

    private void showExitConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("退出应用");
        builder.setMessage("确定要退出应用吗？");
        builder.setPositiveButton("确定", this::invokeFinishApp);
        builder.setNegativeButton("取消", null);
        builder.create().show();
    }

    void invokeFinishApp(DialogInterface dialog, int which) {
        // Finishes the activity and removes its task from the recent-apps list.
        activity.finishAndRemoveTask();
    }

    void invokeGoBack(View view) {
        // At the first history entry, Back offers to exit instead of doing nothing.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            showExitConfirmation();
        }
        actionMenuPopup.dismiss();
    }

    void invokeGoForward(View view) {
        if (webView.canGoForward()) {
            webView.goForward();
        }
        actionMenuPopup.dismiss();
    }

    void invokeLoadBaseUrl(View view) {
        // The home URL is read only from MainActivity; with any other activity this does nothing
        // except close the menu.
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            webView.loadUrl(mainActivity.getBaseUrl());
        }
        actionMenuPopup.dismiss();
    }

    void invokeReload(View view) {
        webView.reload();
        actionMenuPopup.dismiss();
    }

    private void showToast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
