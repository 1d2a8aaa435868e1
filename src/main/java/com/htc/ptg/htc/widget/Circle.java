/*
 * Draws a round progress gauge made of concentric filled disks behind text child views, and keeps
 * those views in step with a percentage, a count against a base, or a time in milliseconds.
 * setType must come first: it picks which children are visible and which ring layout onDraw
 * paints, and the percentage and count setters switch on it. Each setter validates its input,
 * ignores repeats, stores the value, writes the matching text rows and invalidates. onDraw then
 * turns the stored value into a sweep angle. The disk bounds come from onSizeChanged and the inset
 * attributes read at construction.
 */
package com.htc.ptg.htc.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.ptg.R;

public class Circle extends RelativeLayout {

    /**
     * Chooses both which child text views setType shows and which ring layout onDraw paints.
     */
    public enum CircleType {
        Percentage,
        Count,
        Count_Percentage,
        Time,
    }

    /**
     * Stays null until setType is called. onDraw skips drawing while it is null, and the setters
     * that switch on it throw if called first.
     */
    private CircleType mType = null;
    private int mColor = 0;
    private int mColorIntermediate = 0;
    /**
     * -1 marks a value never set; the setters accept only non-negative values, so the first valid
     * call always differs from it and is applied.
     */
    private int mPercentage = -1;
    private int mPercentageIntermediate = -1;
    private int mCount = -1;
    private int mCountIntermediate = -1;
    private int mCountBase = -1;
    private String mUnit = null;
    private long mTime = -1;
    private long mTimeIntermediate = -1;

    /**
     * Android measures arc angles clockwise from the 3 o'clock position, so 270 degrees starts
     * each sweep at 12 o'clock.
     */
    private static float NORTH_ANGLE = 270f;
    private static float CIRCLE_ANGLE = 360f;
    private Paint mPaint = new Paint();
    /**
     * Pixel insets from the edge of the square for each successively drawn disk, read from the
     * Circle attributes; they stay 0 with the one-argument constructor.
     */
    private int mInner1 = 0;
    private int mInner2 = 0;
    private int mInner3 = 0;
    private int mInner4 = 0;
    /**
     * Bounding squares for the full disk and each inset disk, recomputed in onSizeChanged.
     */
    private RectF mRectFull = new RectF();
    private RectF mRectRing1 = new RectF();
    private RectF mRectRing2 = new RectF();
    private RectF mRectRing3 = new RectF();
    private RectF mRectRing4 = new RectF();

    public Circle(Context context) {
        super(context);
        // A ViewGroup skips onDraw by default; clearing this flag lets the rings be painted
        // beneath the children.
        setWillNotDraw(false);
        setWillNotCacheDrawing(false);
    }

    public Circle(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setWillNotCacheDrawing(false);
        setupPaintingParams(context, attrs);
    }

    public Circle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        setWillNotCacheDrawing(false);
        setupPaintingParams(context, attrs);
    }

    public void setType(CircleType newType) {
        mType = newType;
        // Hides every child first so only the text views listed for the new type remain visible;
        // each id used below must exist in the layout, or the lookup result is null and the call
        // on it throws.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(GONE);
        }
        switch (mType) {

            case Count:
                findViewById(R.id.textRow1).setVisibility(VISIBLE);
                TextView row2Text = (TextView) findViewById(R.id.textRow2);
                row2Text.setVisibility(VISIBLE);
                break;
            case Count_Percentage:
                findViewById(R.id.textRow1).setVisibility(VISIBLE);
                row2Text = (TextView) findViewById(R.id.textRow2);

                row2Text.setVisibility(VISIBLE);

                findViewById(R.id.textRow3).setVisibility(VISIBLE);
                break;

            // Percentage uses its own pair of text views instead of the rows.
            case Percentage:
                findViewById(R.id.textPercentage1).setVisibility(VISIBLE);
                findViewById(R.id.textPercentage2).setVisibility(VISIBLE);
                break;
            case Time:
                findViewById(R.id.textRow1).setVisibility(VISIBLE);
                row2Text = (TextView) findViewById(R.id.textRow2);
                row2Text.setVisibility(VISIBLE);

                findViewById(R.id.textRow3).setVisibility(VISIBLE);
                break;
        }
    }

    public void setColor(int color, int colorIntermediate) {
        mColor = color;
        mColorIntermediate = colorIntermediate;
        // Only the first text row takes the color; the null check lets this run when the layout
        // has no such child.
        TextView tv = (TextView) findViewById(R.id.textRow1);
        if (tv != null) {
            tv.setTextColor(color);
        }
    }

    public void setPercentage(int newPercentage, int newPercentageIntermediate) {
        // Out-of-range values are ignored silently, leaving the previous state and drawing
        // untouched.
        if (newPercentage >= 0 && newPercentage <= 100
                && newPercentageIntermediate >= 0 && newPercentageIntermediate <= 100) {
            // An unchanged pair returns early, skipping the text update and the redraw.
            if (newPercentage == mPercentage
                    && newPercentageIntermediate == mPercentageIntermediate) {
                return;
            }
            mPercentage = newPercentage;
            // The intermediate value is capped at the main value, so (40, 70) stores 40 for both.
            mPercentageIntermediate = newPercentageIntermediate <= newPercentage
                    ? newPercentageIntermediate : newPercentage;
            switch (mType) {
                case Percentage:
                    TextView tv = (TextView) findViewById(R.id.textPercentage1);
                    tv.setText(String.valueOf(mPercentage));
                    break;
                case Count_Percentage:
                    tv = (TextView) findViewById(R.id.textRow3);
                    // The third row shows for example "75%"; types other than these two get no
                    // text but still redraw.
                    tv.setText(String.format("%d%%", mPercentage));
                    break;
            }
            invalidate();
        }
    }

    public void setPercentage(int newPercentage) {
        setPercentage(newPercentage, newPercentage);
    }

    public void setCount(int newCount, int newCountIntermediate, int newCountBase) {
        // Any negative argument, and a base of 0, is ignored.
        if (newCount < 0 || newCountIntermediate < 0 || newCountBase <= 0) {
            return;
        } else {
            if (newCount == mCount && newCountIntermediate == mCountIntermediate
                    && newCountBase == mCountBase) {
                return;
            }
            mCountBase = newCountBase;
            mCount = newCount;
            // Capped the same way as the percentage: (5, 9, 10) stores 5 for both.
            mCountIntermediate = newCountIntermediate <= newCount
                    ? newCountIntermediate : newCount;
            switch (mType) {
                case Count:
                    TextView tv = (TextView) findViewById(R.id.textRow1);
                    tv.setText(getCountDisplay(mCount));
                    tv = (TextView) findViewById(R.id.textRow2);
                    // The second row shows the remainder against the base. Count 1234 with base
                    // 100 gives "34/100" while the first row shows "1k", and onDraw sweeps that
                    // remainder: 360*34/100 = 122.4 degrees.
                    tv.setText(String.format("%d/%d", mCount % mCountBase, mCountBase));
                    break;
                case Count_Percentage:
                    tv = (TextView) findViewById(R.id.textRow1);
                    tv.setText(getCountDisplay(mCount));
                    break;
                default:
                    break;
            }
            invalidate();
        }
    }

    public void setCount(int newCount, int newCountBase) {
        setCount(newCount, newCount, newCountBase);
    }

    public void setUnit(String newUnit) {
        if (newUnit == null) {
            mUnit = new String();
        }
        mUnit = newUnit;
        // In Count mode setCount also writes this row, so whichever call comes last wins.
        TextView unitTV = (TextView) findViewById(R.id.textRow2);
        unitTV.setText(mUnit);
        invalidate();
    }

    public void setTime(long newTime, long newTimeIntermediate) {
        if (newTime < 0 || newTimeIntermediate < 0) {
            return;
        } else {
            if (newTime == mTime && newTimeIntermediate == mTimeIntermediate) {
                return;
            }
            mTime = newTime;
            mTimeIntermediate = newTimeIntermediate <= newTime ? newTimeIntermediate : newTime;
            // The milliseconds are split into whole days for the first row and the hours and
            // minutes of the current day for the third. For example, 90,061,000 ms gives "1" and
            // "01:01/24:00". The type is not checked, so these rows are written in any mode.
            TextView tv = (TextView) findViewById(R.id.textRow1);
            tv.setText(getCountDisplay((int)(mTime / 86400000)));
            tv = (TextView) findViewById(R.id.textRow3);
            tv.setText(String.format("%02d:%02d/24:00",
                    mTime % 86400000 / 3600000,
                    mTime % 3600000 / 60000));
            invalidate();
        }
    }

    public void setTime(long newTime) {
        setTime(newTime, newTime);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until setType has been called.
        if (mPaint == null || mType == null) {
            return;
        }

        // Each case paints filled wedges back to front, so later, smaller disks cover the centre
        // of earlier ones and what shows is a set of concentric bands. The value band is split
        // into a colored arc from 12 o'clock and a gray remainder.
        switch (mType) {
            case Count:
                mPaint.setColor(Color.WHITE);
                canvas.drawArc(mRectFull, 0, CIRCLE_ANGLE, true, mPaint);

                mPaint.setColor(mColor);
                canvas.drawArc(mRectRing1, NORTH_ANGLE,
                        calculateSweepAngle(mCount % mCountBase, mCountBase), true, mPaint);
                mPaint.setColor(getContext().getResources().getColor(R.color.htc_ptg_circle_gray));
                canvas.drawArc(mRectRing1,
                        NORTH_ANGLE + calculateSweepAngle(mCount % mCountBase, mCountBase),
                        CIRCLE_ANGLE - calculateSweepAngle(mCount % mCountBase, mCountBase), true, mPaint);

                // The white, gray and white inner disks carve the split disk into a ring, with a
                // gray band and a white centre inside; the bands show only if the insets grow from
                // inner1 to inner4.
                mPaint.setColor(Color.WHITE);
                canvas.drawArc(mRectRing2, 0, CIRCLE_ANGLE, true, mPaint);

                mPaint.setColor(getContext().getResources().getColor(R.color.htc_ptg_circle_gray));
                canvas.drawArc(mRectRing3, 0, CIRCLE_ANGLE, true, mPaint);

                mPaint.setColor(Color.WHITE);
                canvas.drawArc(mRectRing4, 0, CIRCLE_ANGLE, true, mPaint);
                break;
            case Count_Percentage:
                mPaint.setColor(Color.WHITE);
                canvas.drawArc(mRectFull, 0, CIRCLE_ANGLE, true, mPaint);

                mPaint.setColor(mColor);
                canvas.drawArc(mRectRing1, NORTH_ANGLE,
                        calculateSweepAngle(mPercentage, 100), true, mPaint);
                mPaint.setColor(getContext().getResources().getColor(R.color.htc_ptg_circle_gray));
                canvas.drawArc(mRectRing1,
                        NORTH_ANGLE + calculateSweepAngle(mPercentage, 100), CIRCLE_ANGLE
                                - calculateSweepAngle(mPercentage, 100), true, mPaint);

                mPaint.setColor(Color.WHITE);
                canvas.drawArc(mRectRing2, 0, CIRCLE_ANGLE, true, mPaint);

                mPaint.setColor(getContext().getResources().getColor(R.color.htc_ptg_circle_gray));
                canvas.drawArc(mRectRing3, 0, CIRCLE_ANGLE, true, mPaint);

                mPaint.setColor(Color.WHITE);
                canvas.drawArc(mRectRing4, 0, CIRCLE_ANGLE, true, mPaint);
                break;

            case Percentage:
                mPaint.setColor(mColor);
                canvas.drawArc(mRectFull, NORTH_ANGLE, calculateSweepAngle(mPercentage, 100),
                        true, mPaint);
                mPaint.setColor(getContext().getResources().getColor(R.color.htc_ptg_circle_gray));
                canvas.drawArc(mRectFull,
                        NORTH_ANGLE + calculateSweepAngle(mPercentage, 100),
                        CIRCLE_ANGLE - calculateSweepAngle(mPercentage, 100), true, mPaint);

                // A single white disk inside the split full disk leaves just one progress ring.
                mPaint.setColor(Color.WHITE);
                canvas.drawArc(mRectRing1, 0, CIRCLE_ANGLE, true, mPaint);
                break;
            case Time:
                mPaint.setColor(Color.WHITE);
                canvas.drawArc(mRectFull, 0, CIRCLE_ANGLE, true, mPaint);

                // Only the time within the current day drives the sweep: 3,661,000 ms into the day
                // gives 360*3661000/86400000, about 15.25 degrees.
                int dayMillis = 24 * 60 * 60 * 1000;
                int timeOfDay = (int)(mTime % dayMillis);
                mPaint.setColor(mColor);
                canvas.drawArc(mRectRing1, NORTH_ANGLE,
                        calculateSweepAngle(timeOfDay, dayMillis), true, mPaint);
                mPaint.setColor(getContext().getResources().getColor(R.color.htc_ptg_circle_gray));
                canvas.drawArc(mRectRing1,
                        NORTH_ANGLE + calculateSweepAngle(timeOfDay, dayMillis),
                        CIRCLE_ANGLE - calculateSweepAngle(timeOfDay, dayMillis), true, mPaint);

                mPaint.setColor(Color.WHITE);
                canvas.drawArc(mRectRing2, 0, CIRCLE_ANGLE, true, mPaint);

                mPaint.setColor(getContext().getResources().getColor(R.color.htc_ptg_circle_gray));
                canvas.drawArc(mRectRing3, 0, CIRCLE_ANGLE, true, mPaint);

                mPaint.setColor(Color.WHITE);
                canvas.drawArc(mRectRing4, 0, CIRCLE_ANGLE, true, mPaint);
                break;
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Drawing uses the largest square anchored at the top-left corner; a 300x200 view gives d
        // = 200 and, with inner1 = 10, ring1 bounds from 10 to 190.
        int d = Math.min(w, h);
        mRectFull.set(0, 0, d, d);
        mRectRing1.set(mInner1, mInner1, d - mInner1, d - mInner1);
        mRectRing2.set(mInner2, mInner2, d - mInner2, d - mInner2);
        mRectRing3.set(mInner3, mInner3, d - mInner3, d - mInner3);
        mRectRing4.set(mInner4, mInner4, d - mInner4, d - mInner4);
    }

    private void setupPaintingParams(Context ctx, AttributeSet attrs) {
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        TypedArray array = ctx.getTheme().obtainStyledAttributes(attrs, R.styleable.Circle, 0, 0);
        try {
            // A missing attribute gives an inset of 0, so that ring covers the full circle.
            mInner1 = array.getDimensionPixelSize(R.styleable.Circle_inner1, 0);
            mInner2 = array.getDimensionPixelSize(R.styleable.Circle_inner2, 0);
            mInner3 = array.getDimensionPixelSize(R.styleable.Circle_inner3, 0);
            mInner4 = array.getDimensionPixelSize(R.styleable.Circle_inner4, 0);
        } catch (Exception e) {
            // On failure the insets keep whatever was read so far, and the finally block recycles
            // the array on both paths.
            return;
        } finally {
            array.recycle();
        }
    }

    private float calculateSweepAngle(int num, int base) {
        // The float constant comes first, so the product is computed in float and does not
        // overflow int even for a day's milliseconds; (25, 100) gives 90 degrees.
        return CIRCLE_ANGLE * num / base;
    }

    private String getCountDisplay(int num) {
        // Values of 1000 and up are shown in whole thousands, truncated, so 1999 gives "1k".
        if (num < 1000) {
            return String.valueOf(num);
        }
        return String.format("%dk", num / 1000);
    }
}
