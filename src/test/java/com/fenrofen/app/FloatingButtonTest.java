/*
 * Tests the draggable floating button and its popup menu. A tap opens the menu, and each item
 * either drives the WebView or shows a dialog. A drag moves the button and snaps it to the nearer
 * screen side without opening the menu. Touches are sent straight to the button view, and dialogs
 * are answered through clickButton.
 */
package com.fenrofen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.PopupWindow;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class FloatingButtonTest extends AppTestBase {
    private View fab;

    @Before
    public void findButton() {
        fab = activity.findViewById(R.id.fab);
    }

    private void touch(int action, float x, float y) {
        // Down time is 0 with no meta state; only the action and the position matter to the
        // button.
        fab.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Taps the button (a touch that moves 8 px or less), then the menu item. */
    private void choose(int itemId) {
        touch(MotionEvent.ACTION_DOWN, 20, 20);
        // A move of 8 px on each axis still counts as a tap.
        touch(MotionEvent.ACTION_MOVE, 28, 12);
        touch(MotionEvent.ACTION_UP, 28, 12);
        assertTrue(popup().isShowing());
        popup().getContentView().findViewById(itemId).performClick();
        // Choosing an item closes the menu.
        assertFalse(popup().isShowing());
        idle();
    }

    @Test
    public void refreshHomeAndForward() {
        assertEquals(View.VISIBLE, fab.getVisibility());
        choose(R.id.menu_refresh);
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        webView.loadUrl("https://example.org/a");
        choose(R.id.menu_home);
        // Home loads the activity's base URL even after another page has been opened.
        assertEquals(activity.getBaseUrl(), shadowOf(webView).getLastLoadedUrl());

        shadowOf(webView).pushEntryToHistory("https://example.org/a");
        shadowOf(webView).pushEntryToHistory("https://example.org/b");
        // After going back there is a forward entry, so the forward item calls goForward.
        webView.goBack();
        choose(R.id.menu_forward);
        assertEquals(1, shadowOf(webView).getGoForwardInvocations());
    }

    @Test
    public void backGoesBackOrAsksToExit() {
        shadowOf(webView).setCanGoBack(true);
        choose(R.id.menu_back);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        // With history available, no exit dialog appears.
        assertTrue(ShadowDialog.getLatestDialog() == null);

        shadowOf(webView).setCanGoBack(false);
        choose(R.id.menu_back);
        // Without history, the back item asks before leaving.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void exitFinishesAfterConfirmation() {
        choose(R.id.menu_exit);
        // The activity stays open until the confirmation's positive button is pressed.
        assertFalse(activity.isFinishing());
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clearCacheQuickOrDeep() {
        choose(R.id.menu_clear_cache);
        // The positive button clears the cache including disk files, reloads and shows a toast.
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf(webView).didClearCacheIncludeDiskFiles());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertEquals("缓存已清理，正在重新加载页面", ShadowToast.getTextOfLatestToast());

        CookieManager.getInstance().setCookie("https://example.org", "session=1");
        choose(R.id.menu_clear_cache);
        // The neutral button leads to a further confirmation. Cookies survive until that dialog's
        // positive button is pressed, which clears them and reloads a second time.
        clickButton(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(CookieManager.getInstance().hasCookies());
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(CookieManager.getInstance().hasCookies());
        assertEquals(2, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void aDragSnapsToTheNearerEdge() {
        float width = fab.getWidth();
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // Starts at mid-screen, where the right edge is nearer after a move to the right.
        fab.setX(screenWidth / 2f);
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        // A 20 px move counts as a drag, not a tap.
        touch(MotionEvent.ACTION_MOVE, 30, 10);
        touch(MotionEvent.ACTION_UP, 30, 10);
        // Lets the snap animation finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The button has snapped to the right edge, so its left side sits one button width short
        // of the screen width.
        assertEquals(screenWidth - width, fab.getX(), 0.5f);
        assertTrue(popup() == null || !popup().isShowing());
    }
}
