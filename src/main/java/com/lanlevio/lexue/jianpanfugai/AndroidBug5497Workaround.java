/*
 * Keeps a full-screen activity's page above the soft keyboard. The constructor hooks a global
 * layout listener onto the first child of the content frame. On each layout pass, the child's
 * height is set to the bottom of the visible frame, but only when that value changed since the
 * last pass. assistActivity keeps no reference to the instance, because the registered listener
 * holds it.
 */
package com.lanlevio.lexue.jianpanfugai;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * 全屏时软键盘会盖住网页的输入框：监听内容视图的布局，把内容子视图的高度设为可见区域的高度，
 * 键盘弹出时页面缩到键盘上方，键盘收起时恢复。
 */
public class AndroidBug5497Workaround {

    private View mChildOfContent;
    private FrameLayout.LayoutParams frameLayoutParams;
    /**
     * Starts at 0, so the first layout pass with a nonzero visible bottom always applies a height.
     */
    private int usableHeightPrevious;

    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
    }

    private void possiblyResizeChildOfContent() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        //内容铺到状态栏下面，所以可用高度从屏幕顶端算到可见区域的底边
        int usableHeightNow = r.bottom;
        // Without this check, each requestLayout would trigger another layout pass and fire this
        // listener again.
        if (usableHeightNow != usableHeightPrevious) {
            frameLayoutParams.height = usableHeightNow;
            mChildOfContent.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }
}
