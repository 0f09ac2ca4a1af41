/*
 * Draws a horizontal bar split into coloured segments, each as wide as its share of the padded
 * width. Callers build segments with createSegment and pass them to setSegments, which resets the
 * animation and redraws. Several segments are drawn at once. A single segment is drawn in growing
 * steps, and once it is full the rest of the bar is filled with the background paint.
 */
package com.lenovo.optimizer.media;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.lenovo.optimizer.AttrIds;
import com.lenovo.optimizer.R;

import java.util.Collection;

public class PercentageBarChart extends View {
    /**
     * Read into a local on each draw; when it is null, nothing beyond the view's own background is
     * drawn.
     */
    private Collection<Segment> segments;
    private final Paint emptyPaint = new Paint();
    /**
     * Width in pixels already drawn for a single segment; it grows on each frame until it reaches
     * the segment width.
     */
    private float animProgress;
    private float animStep;
    private int minWidth = 1;

    public PercentageBarChart(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Index 1 is the minimum segment width in pixels, default 1. Index 0 is the fill for the
        // empty part, defaulting to the transparent colour resource.
        final TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.Styleable.otherAttrs);
        minWidth = a.getDimensionPixelSize(1, 1);
        final int bgColor =
                a.getColor(0, getResources().getColor(R.color.transparent));
        a.recycle();
        emptyPaint.setColor(bgColor);
        emptyPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        float currentWidth;
        final int size;
        final int left = getPaddingLeft();
        final int right = getWidth() - getPaddingRight();
        final int top = getPaddingTop();
        final int bottom = getHeight() - getPaddingBottom();
        final int width = right - left;
        float currentLeft = left;
        Collection<Segment> segs = segments;
        if (segs != null) {
            size = segs.size();
            if (size != 1) {
                for (final Segment segment : segs) {
                    if (segment.percentage == 0.0F) {
                        currentWidth = 0.0F;
                    } else {
                        // Any non-zero share is at least minWidth wide: with a width of 200 and a
                        // percentage of 0.001, 0.2 px becomes 1 px.
                        currentWidth = Math.max(minWidth, width
                                * segment.percentage);
                    }
                    final float actualRight = currentLeft + currentWidth;
                    // A segment that would pass the right edge is clipped there and drawing stops,
                    // so later segments are skipped. Example: with right at 200, the current left
                    // at 150 and a width of 60, the segment is drawn only to 200.
                    if (actualRight > right) {
                        canvas.drawRect(currentLeft, top, right, bottom,
                                segment.paint);
                        return;
                    }

                    canvas.drawRect(currentLeft, top, actualRight, bottom,
                            segment.paint);
                    // Each segment starts where the previous one ended; on this path the space
                    // after the last segment is not painted.
                    currentLeft += currentWidth;
                }
            } else
                // a single segment grows step by step until it reaches its full width
                if (segs.size() == 1) {
                    for (final Segment segment : segs) {
                        if (segment.percentage == 0.0F) {
                            currentWidth = 0.0F;
                        } else {
                            currentWidth = Math.max(minWidth, width
                                    * segment.percentage);
                        }
                        final float actualRight = currentLeft + currentWidth;
                        if (actualRight > right) {
                            canvas.drawRect(currentLeft, top, right, bottom,
                                    segment.paint);
                            return;
                        }

                        // The segment width is split into 50 steps. For 100 px each frame adds 2
                        // px, and invalidate asks for another frame until the total reaches 100.
                        animStep = (actualRight - currentLeft) / 50;
                        animProgress += animStep;
                        if (animProgress < actualRight - currentLeft) {
                            invalidate();
                            canvas.drawRect(currentLeft, top, currentLeft
                                    + animProgress, bottom, segment.paint);
                        } else {

                            canvas.drawRect(currentLeft, top, actualRight,
                                    bottom, segment.paint);
                            currentLeft += currentWidth;
                            // Once the segment is full, the remainder from its end to the right
                            // edge gets emptyPaint.
                            canvas.drawRect(currentLeft, top, right, bottom,
                                    emptyPaint);
                        }
                    }
                }
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        // Only the paint of the empty part changes; the view's own background is left as it is.
        emptyPaint.setColor(color);
    }

    public static final class Segment {
        public final float percentage;
        public final Paint paint;

        /**
         * percentage is a fraction of the width, so 0.25 fills a quarter of it.
         */
        protected Segment(final float percentage, final Paint paint) {
            this.percentage = percentage;
            this.paint = paint;
        }
    }

    public static Segment createSegment(float percentage, int color) {
        final Paint paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        return new Segment(percentage, paint);
    }

    public final void setSegments(Collection<Segment> segments) {
        this.segments = segments;
        // a new single segment grows again from nothing
        animProgress = 0;
        invalidate();
    }
}
