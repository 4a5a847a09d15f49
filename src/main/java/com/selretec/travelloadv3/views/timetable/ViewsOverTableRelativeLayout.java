/*
 * Places a TableLayout grid as the first child and positions other child views over it at cell
 * coordinates that may be fractional. Each overlay's column, row, width and height are kept as a
 * ViewLocation in viewsToDraw. onMeasure turns the sizes into exact pixel sizes from the first
 * cell's layout params, and onLayout turns column and row into margins from the first cell's
 * laid-out size and the top of the target row. While scaling is on, onMeasure reports the
 * rectangle set by scaleDrawingCache, and when a cache bitmap is present it is stretched into that
 * rectangle in place of the children.
 */
package com.selretec.travelloadv3.views.timetable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.ArrayList;
import java.util.List;

public class ViewsOverTableRelativeLayout extends RelativeLayout {

    /**
     * Position and size of one overlay in cell units; fractions are allowed, so col 1.5 starts
     * halfway into the second column.
     */
    public static class ViewLocation {

        View view;
        float col;
        float row;
        float width;
        float height;

        public ViewLocation(View view, float col, float row, float width, float height) {
            this.view = view;
            this.col = col;
            this.row = row;
            this.width = width;
            this.height = height;
        }
    }

    private static final boolean USE_DRAWING_CACHE = false;
    private boolean ignoreLayoutRequest;
    /**
     * Overlays in the order they were added; each view is also a child of this layout, so
     * removeSubViews removes it from both.
     */
    List<ViewLocation> viewsToDraw = new ArrayList<>();
    boolean layoutChanged = false;
    private Bitmap drawingCache;
    private Rect drawingCacheDstRect;
    private boolean isScaling = false;

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // With a cache bitmap present, every child, the table included, is skipped because onDraw
        // paints the bitmap in their place.
        if (drawingCache == null)
            return super.drawChild(canvas, child, drawingTime);
        else
            return false;
    }

    public ViewsOverTableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ViewsOverTableRelativeLayout(Context context) {

        super(context);
        init();
    }

    private void init() {

        // A ViewGroup skips onDraw by default; this turns it on so the cache bitmap can be
        // painted.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (drawingCache != null) {

            // A null source rect takes the whole bitmap, stretched to fill drawingCacheDstRect.
            canvas.drawBitmap(drawingCache, null, drawingCacheDstRect, null);

        } else {

            super.onDraw(canvas);
        }
    }

    @Override
    public void addView(View child) {

        // Measure and layout read the table through getChildAt(0), so it must come first; later
        // views are added without checks.
        if (getChildCount() == 0) {

            if (child instanceof TableLayout) {

                super.addView(child);

            } else {

                throw new RuntimeException("First view added needs to be a TableLayout.");
            }
        } else {

            super.addView(child);
        }
    }

    /**
     * Records the location before adding the view. Goes through addView(View), so it throws if no
     * table has been added yet.
     */
    public void addView(View view, float column, float row, float width, float height) {

        viewsToDraw.add(new ViewLocation(view, column, row, width, height));
        addView(view);
    }

    public void addView(ViewLocation l) {

        viewsToDraw.add(l);
        addView(l.view);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (isScaling) {

            // While scaling, the size comes from drawingCacheDstRect, so scaleDrawingCache must
            // have run first or this throws on null; right is the width and bottom the height.
            setMeasuredDimension(drawingCacheDstRect.right, drawingCacheDstRect.bottom);

        } else {

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            if (!ignoreLayoutRequest) {

                TableLayout table = (TableLayout) getChildAt(0);

                table.measure(widthMeasureSpec, heightMeasureSpec);

                // Overlay views are sized in units of the first cell plus its 2px spacing
                View cell = ((TableRow) table.getChildAt(0)).getChildAt(0);
                int cellWidth = (cell.getLayoutParams().width + 2);
                int cellHeight = (cell.getLayoutParams().height + 2);

                for (ViewLocation viewLocation : viewsToDraw) {

                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewLocation.view.getLayoutParams();

                    // Sizes are truncated: a 48px cell plus 2 gives 50, and a height of 1.5 gives
                    // 75px.
                    lp.height = (int) (cellHeight * viewLocation.height);
                    lp.width = (int) (cellWidth * viewLocation.width);
                    int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
                    int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);

                    viewLocation.view.measure(childWidthMeasureSpec, childHeightMeasureSpec);
                }
            }
        }
    }

    private int getRowCount() {

        TableLayout table = (TableLayout) getChildAt(0);

        return table.getChildCount();
    }

    /**
     * The column count is taken from the first row only.
     */
    private int getColCount() {

        TableLayout table = (TableLayout) getChildAt(0);

        return ((TableRow) table.getChildAt(0)).getChildCount();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Positions are computed on every layout pass, so overlay views added while the bounds
        // stay the same are still placed.
        if ((!isScaling() || drawingCache == null) && !ignoreLayoutRequest) {

            layoutChanged = changed;

            {

                // RelativeLayout positions the children first, which gives the cell its size and
                // the rows their tops; the overlays are then moved.
                super.onLayout(changed, l, t, r, b);

                TableLayout table = (TableLayout) getChildAt(0);

                View cell = ((TableRow) table.getChildAt(0)).getChildAt(0);
                // This uses the laid-out size, whereas onMeasure uses the layout params.
                int cellWidth = (cell.getWidth() + 2);
                int cellHeight = (cell.getHeight() + 2);

                for (ViewLocation viewLocation : viewsToDraw) {

                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewLocation.view.getLayoutParams();

                    // For example, a cell width of 50 and col 2.5 give a left margin of 125.
                    lp.leftMargin = (int) (cellWidth * viewLocation.col);

                    View childAt = table.getChildAt((int) viewLocation.row);

                    // A row index past the last table row leaves that view where the
                    // RelativeLayout pass put it.
                    if (childAt != null) {

                        // Fractional part of the row offsets the view within that row
                        lp.topMargin = (int) (childAt.getTop() + (cellHeight * (viewLocation.row - ((int)viewLocation.row))));
                        // Right and bottom use the lp.width and lp.height set in onMeasure.
                        viewLocation.view.layout(lp.leftMargin, lp.topMargin, lp.leftMargin + lp.width, lp.topMargin + lp.height);
                    }
                }
            }
        }
    }

    public void removeSubViews() {

        for (ViewLocation viewLocation : viewsToDraw) {
            removeView(viewLocation.view);
        }
        viewsToDraw.clear();

        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }

    public void scaleDrawingCache(int cellWidth, int totalHeight) {

        // The width spans every column of the first row: 7 columns of 40px give 280.
        drawingCacheDstRect = new Rect(0, 0, getColCount() * cellWidth, totalHeight);
    }

    public boolean isScaling() {
        return isScaling;
    }

    public void setScaling(boolean isScaling) {
        this.isScaling = isScaling;

        // Turning scaling off drops the cache so the children are drawn again; turning it on keeps
        // any existing cache.
        if (! isScaling)
            drawingCache = null;
    }

    public void setIgnoreLayoutRequest(boolean ignoreLayoutRequest) {
    }
}
