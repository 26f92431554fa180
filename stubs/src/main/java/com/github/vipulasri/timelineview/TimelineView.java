/*
 * Stand-in for com.github.vipulasri.timelineview.TimelineView (the "timelineview" library), which
 * no package registry reachable here serves. A vertical timeline cell: a marker Drawable with a
 * line above it (to the previous row) and below it (to the next row); the first row has no line
 * above, the last none below. Its XML attributes are in stubs/src/main/res/values/attrs_timeline.xml
 * and, as every resource of the stand-ins, compile into the app's R.
 */
package com.github.vipulasri.timelineview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.zalrafen.driviantasks.R;

public class TimelineView extends View {

    /**
     * Where a row stands in the timeline.
     */
    public static final class LineType {
        public static final int NORMAL = 0;
        public static final int START = 1;
        public static final int END = 2;
        public static final int ONLYONE = 3;

        private LineType() {
        }
    }

    private Drawable marker;
    private int markerSize;
    private boolean markerInCenter;
    private int lineWidth;
    private int linePadding;
    private boolean drawStartLine = true;
    private boolean drawEndLine = true;
    private final Paint startLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint endLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TimelineView(Context context) {
        this(context, null);
    }

    public TimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TimelineView);
        try {
            marker = a.getDrawable(R.styleable.TimelineView_marker);
            markerSize = a.getDimensionPixelSize(R.styleable.TimelineView_markerSize, dp(20));
            markerInCenter = a.getBoolean(R.styleable.TimelineView_markerInCenter, true);
            startLinePaint.setColor(a.getColor(R.styleable.TimelineView_startLineColor, Color.GRAY));
            endLinePaint.setColor(a.getColor(R.styleable.TimelineView_endLineColor, Color.GRAY));
            lineWidth = a.getDimensionPixelSize(R.styleable.TimelineView_lineWidth, dp(2));
            linePadding = a.getDimensionPixelSize(R.styleable.TimelineView_linePadding, 0);
        } finally {
            a.recycle();
        }
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * The timeline type of the row at {@code position} of {@code totalSize} rows: a
     * {@link LineType} value.
     */
    public static int getTimeLineViewType(int position, int totalSize) {
        if (totalSize == 1) {
            return LineType.ONLYONE;
        } else if (position == 0) {
            return LineType.START;
        } else if (position == totalSize - 1) {
            return LineType.END;
        }
        return LineType.NORMAL;
    }

    /**
     * Shows the lines a row of this {@link LineType} has: none above the first row, none below
     * the last.
     */
    public void initLine(int viewType) {
        drawStartLine = viewType != LineType.START && viewType != LineType.ONLYONE;
        drawEndLine = viewType != LineType.END && viewType != LineType.ONLYONE;
        invalidate();
    }

    /**
     * Sets the marker, tinted with {@code color}.
     */
    public void setMarker(Drawable marker, int color) {
        if (marker != null) {
            marker = marker.mutate();
            marker.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        }
        this.marker = marker;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = markerSize + getPaddingLeft() + getPaddingRight();
        int height = markerSize + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        int size = Math.min(markerSize, Math.min(contentWidth, contentHeight));
        int left = getPaddingLeft() + (contentWidth - size) / 2;
        int top = markerInCenter ? getPaddingTop() + (contentHeight - size) / 2 : getPaddingTop();
        float centreX = left + size / 2f;
        float half = lineWidth / 2f;

        if (drawStartLine && top - linePadding > 0) {
            canvas.drawRect(centreX - half, 0, centreX + half, top - linePadding, startLinePaint);
        }
        if (drawEndLine && top + size + linePadding < getHeight()) {
            canvas.drawRect(centreX - half, top + size + linePadding, centreX + half, getHeight(), endLinePaint);
        }
        if (marker != null) {
            marker.setBounds(left, top, left + size, top + size);
            marker.draw(canvas);
        }
    }
}
