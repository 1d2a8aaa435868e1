// Stand-in for the HTC Sense SDK (not served by any registry): a ListView that draws a divider
// below a row only where its IDividerController says.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ListView;

public class HtcListView extends ListView {
    private IDividerController mController;
    private final Paint mPaint = new Paint();

    public HtcListView(Context context) {
        this(context, null);
    }

    public HtcListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDivider(null);
        mPaint.setColor(0xFFD0D0D0);
    }

    public void setDividerController(IDividerController controller) {
        mController = controller;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mController == null) return;
        for (int i = 0; i < getChildCount(); i++) {
            if (mController.getDividerType(getFirstVisiblePosition() + i) != 0) {
                int bottom = getChildAt(i).getBottom();
                canvas.drawRect(getPaddingLeft(), bottom - 1, getWidth() - getPaddingRight(), bottom, mPaint);
            }
        }
    }
}
