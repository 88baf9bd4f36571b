/*
 * Makes a LinearLayout checkable by forwarding isChecked, setChecked and toggle to a
 * CheckedTextView child that it finds once inflation is done.
 */
package com.lanralor.mobile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

public class CheckableLinearLayout extends LinearLayout implements Checkable {
    private CheckedTextView checkedView;

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isChecked() {
        // With no CheckedTextView child, the row reports unchecked.
        return checkedView != null && checkedView.isChecked();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // If several children are CheckedTextView the last one wins; with none, checkedView stays
        // null and setChecked and toggle do nothing.
        int n = getChildCount();
        for (int i = 0; i < n; i++) {
            View child = getChildAt(i);
            if (child instanceof CheckedTextView) {
                checkedView = (CheckedTextView)child;
            }
        }
    }

    @Override
    public void setChecked(boolean checked) {
        if (checkedView != null) {
            checkedView.setChecked(checked);
        }
    }

    @Override
    public void toggle() {
        if (checkedView != null) {
            checkedView.toggle();
        }
    }
}
