/*
 * Builds a scrollable timetable grid with four parts: a header row of numbered columns, a left
 * column of hourly labels, a calendar column that can be collapsed, and a main grid with
 * caller-supplied views laid over it. The constructor inflates the layout and wires scroll
 * syncing. initTables must run before row colors, cell sizes or scrolling are used, since those
 * read the tables it creates. The main scroll views drive the header and left columns through one
 * shared scroll listener. This view takes over every touch and forwards coordinate-shifted copies
 * to the main scrollers, a scale detector and a gesture detector, while a touch listener passes
 * near-stationary touches on to the calendar and main grids as clicks.
 */
package com.selretec.travelloadv3.views.timetable;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.utils.Utils;
import com.selretec.travelloadv3.views.timetable.ViewsOverTableRelativeLayout.ViewLocation;

import java.util.List;

public class TimeTableChooserView extends FrameLayout {

	private static final float TEXT_SIZE = 10;
	/**
	 * Pixel sizes are computed per instance at construction from density-independent units;
	 * CELL_HEIGHT is the base row height that zooming and initTables cap at twice its value.
	 */
	public final int CELL_WIDTH = (int) dipToPx(46);
	public final int CELL_HEIGHT = (int) dipToPx(35);
	/**
	 * Current row height in pixels, starting at CELL_HEIGHT; scrollToCell and the zoom listener
	 * read it.
	 */
	int cellHeight = (int) dipToPx(35);

	private float scaleFactor = 1.0F;

	private GestureDetector leftCalGestureDetector;

	private ScaleGestureDetector scaleDetector;

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		/**
		 * While this is false, onScale does nothing and only returns true, so pinch gestures never
		 * change cell sizes.
		 */
		static final boolean ACTIVATE_ZOOMING = false;
		private float newCellHeight;

        @Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (ACTIVATE_ZOOMING){
				float scaleFactor = detector.getScaleFactor();
				if (scaleFactor >= 1){
					final int MAX_CELL_HEIGHT = CELL_HEIGHT*2;
					// Only growth (scaleFactor >= 1) is handled. For example, with cellHeight 40,
					// MAX_CELL_HEIGHT 70 and scaleFactor 1.5, the new height is min(70, 60) = 60.
					int newCellHeight = (int)Math.min(MAX_CELL_HEIGHT, cellHeight*scaleFactor);
					// A change within 1% counts as incomplete, so only the time column is resized
					// and the cached drawings of the grids are stretched, avoiding a full
					// relayout.
					boolean complete = scaleFactor > 1.01f || scaleFactor < 0.99f;
					setCellSize(CELL_WIDTH, newCellHeight, complete);
					if (complete){
						if (newCellHeight == MAX_CELL_HEIGHT){
							cellHeight = newCellHeight;
						}else{
							cellHeight = (int)(cellHeight*scaleFactor);
						}
					}
				}
			}
			return true;
		}

        @Override
		public void onScaleEnd(ScaleGestureDetector detector) {
		}
		
	}

	private float dipToPx(int i) {
		return Utils.dipToPx(i);
	}

	private View container;

	private ObservableHorizontalScrollView headerScrollX;

	private ObservableScrollView leftTimeScrollY;

    private HorizontalScrollView leftCalInnerScrollX;

	private ObservableScrollView leftCalOuterScrollY;

	private ObservableHorizontalScrollView mainInnerScrollX;

	private ObservableScrollView mainOuterScrollY;

	private LeftCalWidthManager leftCalWidthManager;
	
	public TimeTableChooserView(Context context) {
		super(context);
		init();
	}

	public int getTimeOffset() {
		return timeOffset;
	}

	public TimeTableChooserView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TimeTableChooserView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ViewsOverTableRelativeLayout getLeftCalViewsOverTableRelativelayout() {
		// Child 0 is the overlay layout that initLeftCalTable installs, so this cast holds only
		// after initTables has run.
		return (ViewsOverTableRelativeLayout) leftCalInnerScrollX.getChildAt(0);
	}
	
	public ViewsOverTableRelativeLayout getMainViewsOverTableRelativeLayout() {
		return (ViewsOverTableRelativeLayout) mainInnerScrollX.getChildAt(0);
	}

	/**
	 * Sets a color of a row
	 */
	public void setRowColor(int row, int color){
		// Row indexes count the calendar table's rows; an index past the end makes getChildAt
		// return null, and then neither table is colored.
		TableLayout table = (TableLayout)getLeftCalViewsOverTableRelativelayout().getChildAt(0);
		TableRow tableRow = (TableRow)table.getChildAt(row);
		if (tableRow != null){
			// The calendar table has one cell per row, while the main table's rows are colored
			// cell by cell below.
			LinearLayout cell = (LinearLayout)tableRow.getChildAt(0);
			cell.setBackgroundColor(color);
			
			table = (TableLayout)getMainViewsOverTableRelativeLayout().getChildAt(0);
			tableRow = (TableRow)table.getChildAt(row);
			for (int i=0; i<tableRow.getChildCount(); i++){
				cell = (LinearLayout)tableRow.getChildAt(i);
				cell.setBackgroundColor(color);
			}
		}
	}
	
	public void setClickDispatcherEnabled(boolean enabled){
		if (enabled){
			// The listener returns false, so onTouchEvent still runs after it for every event.
			setOnTouchListener(new ClickDispatcher());
		}else{
			setOnTouchListener(null);
		}
	}
	
	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		container = inflater.inflate(R.layout.time_table_chooser_view, this);

		headerScrollX = (ObservableHorizontalScrollView) container
				.findViewById(R.id.headerScrollX);
		leftTimeScrollY = (ObservableScrollView) container
				.findViewById(R.id.leftTimeScrollY);
        leftCalOuterScrollY = (ObservableScrollView) container
                .findViewById(R.id.leftCalOuterScrollY);
        leftCalInnerScrollX = (HorizontalScrollView) container
				.findViewById(R.id.leftCalInnerScrollX);
		mainOuterScrollY = (ObservableScrollView) container
				.findViewById(R.id.mainOuterScrollY);
		mainInnerScrollX = (ObservableHorizontalScrollView) container
				.findViewById(R.id.mainInnerScrollX);

		scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
		leftCalWidthManager = new LeftCalWidthManager();
		leftCalGestureDetector = new GestureDetector(getContext(), leftCalWidthManager);
		setClickDispatcherEnabled(true);

		// One listener serves both main scroll views. It reads the scroll positions from the main
		// views rather than from the callback arguments, so either axis moving keeps the header in
		// step horizontally and both left columns in step vertically.
		ScrollViewListener syncer = new ScrollViewListener() {
			@Override
			public void onScrollChanged(FrameLayout scrollView, int x, int y,
					int oldx, int oldy) {
				int scrollX = mainInnerScrollX.getScrollX();
				int scrollY = mainOuterScrollY.getScrollY();

				headerScrollX.scrollTo(scrollX, 0);
				leftTimeScrollY.scrollTo(0, scrollY);
                leftCalOuterScrollY.scrollTo(0, scrollY);
			}
		};

		mainOuterScrollY.setScrollViewListener(syncer);
		mainInnerScrollX.setScrollViewListener(syncer);
	}

	int timeOffset;

	public void initTables(int columns, int rows, int cellHeight, int timeOffset, List<ViewLocation> flightViews) {
		// The row height is capped at twice the base height; timeOffset must be stored before
		// initLeftTimeTable, whose labels read it.
		this.cellHeight = Math.min(CELL_HEIGHT*2, cellHeight);
		this.timeOffset = timeOffset;
		initHeaderTopLeft();
		// columns counts the two corner cells built by initHeaderTopLeft, and rows counts the
		// header row, so the data tables get columns - 2 columns and rows - 1 rows.
		initHeaderTable(columns - 2);
		initLeftTimeTable(rows - 1);
		initLeftCalTable(rows - 1);
		initMainTable(columns - 2, rows - 1);
		// The cells are created without sizes; this complete pass sizes the time, main and
		// calendar tables together.
		setCellSize(CELL_WIDTH, this.cellHeight, true);

		for (ViewLocation l : flightViews){
			// Overlay views are added after sizing, on top of the main table inside its overlay
			// layout.
			getMainViewsOverTableRelativeLayout().addView(l);
		}
		
	}

	private void initHeaderTopLeft() {
		// The inflated header row must already hold at least two children, since indexes 0 and 1
		// are removed and replaced below.
		TableRow tr = (TableRow) (container.findViewById(R.id.headerRow));
		tr.setBackgroundColor(Color.rgb(122, 122, 122));

		TableRow.LayoutParams llp = new TableRow.LayoutParams(CELL_WIDTH - 2,
				CELL_HEIGHT);
		llp.setMargins(0, 0, 2, 0);

		LinearLayout cell = new LinearLayout(getContext());
		cell.setBackgroundColor(Color.rgb(93, 93, 93));
		cell.setLayoutParams(llp);
		TextView tv = new TextView(getContext());
		tv.setText(R.string.time);
		tv.setTextColor(Color.LTGRAY);
		tv.setTextSize(TEXT_SIZE);
		tv.setPadding(4, 4, 4, 3);
		cell.addView(tv);
		tr.removeViewAt(0);
		tr.addView(cell, 0);

		LinearLayout calCell = new LinearLayout(getContext());
		calCell.setBackgroundColor(Color.rgb(93, 93, 93));
		calCell.setLayoutParams(llp);
		TextView calText = new TextView(getContext());
		calText.setText("Cal");
		calText.setTextColor(Color.LTGRAY);
		calText.setTextSize(TEXT_SIZE);
		calText.setPadding(4, 4, 4, 3);
		calCell.addView(calText);
		tr.removeViewAt(1);
		tr.addView(calCell, 1);

	}

	private void initHeaderTable(int width) {
		TableRow.LayoutParams llp = new TableRow.LayoutParams(CELL_WIDTH - 2,
				CELL_HEIGHT);
		llp.setMargins(0, 0, 2, 0);

		TableLayout table = new TableLayout(getContext());
		TableRow tr = new TableRow(getContext());
		tr.setBackgroundColor(Color.rgb(122, 122, 122));
		tr.setPadding(0, 0, 0, 2);
		for (int i = 0; i < width; i++) {
			LinearLayout cell = new LinearLayout(getContext());
			cell.setBackgroundColor(Color.rgb(93, 93, 93));
			cell.setLayoutParams(llp);
			TextView tv = new TextView(getContext());
			// Labels are numbered from 1, not from the loop index 0.
			tv.setText("Flug " + (i + 1));
			tv.setTextColor(Color.LTGRAY);
			tv.setTextSize(TEXT_SIZE);
			tv.setPadding(4, 4, 4, 3);
			cell.addView(tv);
			tr.addView(cell);
		}
		table.addView(tr);
		headerScrollX.removeAllViews();
		headerScrollX.addView(table);
	}

	private void initLeftTimeTable(int height) {
		TableLayout table = new TableLayout(getContext());
		for (int i = 0; i < height; i++) {
			TableRow tr = new TableRow(getContext());
			tr.setBackgroundColor(Color.rgb(122, 122, 122));
			tr.setPadding(0, 0, 0, 2);
			LinearLayout cell = new LinearLayout(getContext());
			cell.setBackgroundColor(Color.rgb(93, 93, 93));
			TextView tv = new TextView(getContext());
			// Hours wrap past midnight; for example, timeOffset 22 with i = 3 gives "1:00".
			tv.setText((timeOffset+i) % 24 + ":00");
			tv.setTextColor(Color.LTGRAY);
			tv.setTextSize(TEXT_SIZE);
			// No layout params are set here; setCellSize gives these cells their width and height.
			tv.setPadding(4, 2, 4, 2);
			cell.addView(tv);
			tr.addView(cell);
			table.addView(tr);
		}
		leftTimeScrollY.removeAllViews();
		leftTimeScrollY.addView(table);
	}

	private void initLeftCalTable(int height) {
		TableLayout table = new TableLayout(getContext());
		for (int i = 0; i < height; i++) {
			TableRow tr = new TableRow(getContext());
			tr.setBackgroundColor(Color.rgb(188, 188, 188));
			// The 2-pixel bottom padding exposes the row background as a horizontal grid line.
			// scrollToCell counts this padding into each row's height.
			tr.setPadding(0, 0, 0, 2);
			LinearLayout cell = new LinearLayout(getContext());
			cell.setBackgroundColor(Color.rgb(237, 237, 237));

			tr.addView(cell);
			table.addView(tr);
		}
		
		ViewsOverTableRelativeLayout viewsOverTableRelativeLayout = new ViewsOverTableRelativeLayout(
				getContext());
		viewsOverTableRelativeLayout.addView(table);
		FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// Right gravity keeps the table against the right edge of its horizontal scroller.
		p.gravity = Gravity.RIGHT;
		viewsOverTableRelativeLayout.setLayoutParams(p);
		leftCalInnerScrollX.removeAllViews();
		leftCalInnerScrollX.addView(viewsOverTableRelativeLayout);
	}

	private void initMainTable(int width, int height) {
		TableLayout table = new TableLayout(getContext());
		for (int y = 0; y < height; y++) {
			TableRow tr = new TableRow(getContext());
			tr.setBackgroundColor(Color.rgb(188, 188, 188));
			tr.setPadding(0, 0, 0, 2);
			for (int x = 0; x < width; x++) {
				LinearLayout cell = new LinearLayout(getContext());
				cell.setBackgroundColor(Color.rgb(237, 237, 237));

				tr.addView(cell);
			}
			table.addView(tr);
		}
		mainInnerScrollX.removeAllViews();
		
		// The table is wrapped in an overlay layout so that initTables can lay flight views over
		// the grid at table coordinates.
		ViewsOverTableRelativeLayout viewsOverTableRelativeLayout = new ViewsOverTableRelativeLayout(
				getContext());
		viewsOverTableRelativeLayout.addView(table);
		mainInnerScrollX.addView(viewsOverTableRelativeLayout);
	}

	public void setCellHeight(float height){
		// The field keeps only the whole-pixel part, but the full float goes to setCellSize, so
		// fractional heights still spread across rows.
		cellHeight = (int) height; 
		setCellSize(CELL_WIDTH, height, true);
	}
	
	private void setCellSize(int width, float height, boolean complete) {
		// Heights below 15 dp are raised to 15 dp for the cells; the cellHeight field is not
		// changed here.
		float max = Math.max(height, dipToPx(15));
		
		// set left table:
		TableLayout timeTable = (TableLayout) leftTimeScrollY.getChildAt(0);
		// The time column is resized on every call, even on incomplete zoom steps, so the left
		// labels always follow the current height.
		setCellSize(timeTable, width, max);

		if (complete){
			// set main table:
			RelativeLayout relativeLayout = (RelativeLayout)mainInnerScrollX.getChildAt(0);
			TableLayout mainTable = (TableLayout) relativeLayout.getChildAt(0);
			setCellSize(mainTable, width, max);
			
			// set cal table:
			RelativeLayout calTableRelativeLayout = getLeftCalViewsOverTableRelativelayout();
			TableLayout calTable = (TableLayout) calTableRelativeLayout.getChildAt(0);
			// The calendar cells always use the expanded width of four cells, whatever width the
			// calendar column currently shows.
			setCellSize(calTable, CELL_WIDTH*4, max);
		}else{
			// The grids are not relaid out here. Their cached drawings are scaled to the time
			// table's current height, which was just resized above.
			getMainViewsOverTableRelativeLayout().scaleDrawingCache(width, leftTimeScrollY.getChildAt(0).getHeight());
			getLeftCalViewsOverTableRelativelayout().scaleDrawingCache(CELL_WIDTH * 4, leftTimeScrollY.getChildAt(0).getHeight());
		}

	}

	private void setCellSize(TableLayout table, int width, float height) {
		// All cells share these two parameter objects, so every cell in a row gets the same size.
		TableRow.LayoutParams llpFloor = new TableRow.LayoutParams(width
				- 2, (int)height);
		llpFloor.setMargins(0, 0, 2, 0);

		TableRow.LayoutParams llpCeiling = new TableRow.LayoutParams(width - 2, (int)height+1);
		llpCeiling.setMargins(0, 0, 2, 0);

		// The fractional part of the height is spread by giving some rows one extra pixel, so the
		// total comes close to rows times height.
		float subDec = height - (int)height;
		
		for (int row=0; row<table.getChildCount();row++){
			View child1 = table.getChildAt(row);
			if (child1 instanceof TableRow){
				TableRow tr = (TableRow)child1;
				for (int col=0; col<tr.getChildCount();col++){
					LinearLayout cell = (LinearLayout)tr.getChildAt(col);
					
					// Rows up to index count × fraction get the ceiling. For example, 10 rows at
					// height 20.5 give a threshold of 5.0, so rows 0 to 5 are 21 pixels high and
					// rows 6 to 9 are 20. With a whole-number height, row 0 still gets the extra
					// pixel.
					if ((table.getChildCount() * subDec) < row){
						cell.setLayoutParams(llpFloor);
					}else{
						cell.setLayoutParams(llpCeiling);
					}
				}
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true takes every touch away from the children. The main scrollers still see
		// copies shifted by mainOuterScrollY's origin, so they can track drags; clicks reach the
		// children only through ClickDispatcher.
		super.onInterceptTouchEvent(MotionEvent.obtain(ev));
		if (leftCalWidthManager.allowsMainScrollToLeft()){
			mainInnerScrollX.onInterceptTouchEvent(getOffsetMotionEvent(ev, mainOuterScrollY));
		}
		mainOuterScrollY.onInterceptTouchEvent(getOffsetMotionEvent(ev, mainOuterScrollY));
		return true;	
	}	
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Each consumer gets its own copy of the event, because getOffsetMotionEvent and the
		// detectors would otherwise act on a shared, shifted event.
		super.onTouchEvent(MotionEvent.obtain(ev));
		
		if (leftCalWidthManager.allowsMainScrollToLeft()){
			try{
				mainInnerScrollX.onTouchEvent(getOffsetMotionEvent(ev, mainOuterScrollY));
			}catch(IllegalArgumentException e){
				//SHOULD NOT OCCUR!
			}
		}
		
		mainOuterScrollY.onTouchEvent(getOffsetMotionEvent(ev, mainOuterScrollY));
		
		// The scale detector runs after the scrollers, but it can only change sizes when
		// ACTIVATE_ZOOMING is true.
		scaleDetector.onTouchEvent(MotionEvent.obtain(ev));
		
		// The gesture detector gets the original event, whose raw coordinates its tap handler
		// tests against the calendar column.
		leftCalGestureDetector.onTouchEvent(ev);
		
		return true;
	}

	private MotionEvent getOffsetMotionEvent(MotionEvent event, View view){
		// Translates the event from this view's coordinates into the target's by subtracting the
		// target's origin. A coordinate that would turn negative is instead moved to 1, so the
		// target never receives an event left of or above its own bounds.
		int deltaX = -view.getLeft();
		int deltaY = -view.getTop();
		if (event.getX() + deltaX < 0){
			deltaX = (int) (-event.getX()+1);
		}
		if (event.getY() + deltaY < 0){
			deltaY = (int) (-event.getY()+1);
		}
		
		MotionEvent ev = MotionEvent.obtain(event);
		ev.offsetLocation(deltaX, deltaY);
		return ev;
	}
	
	private boolean isPointInsideView(float x, float y, View view){
		int[] location = new int[2];
	    view.getLocationOnScreen(location);
	    int viewX = location[0];
	    int viewY = location[1];

	    // The test uses raw screen coordinates against the view's screen position; a point exactly
	    // on an edge counts as outside.
	    return (x > viewX && x < (viewX + view.getWidth())) &&
	            (y > viewY && y < (viewY + view.getHeight()));
	}

    /**
	 * Scrolls the table by the given number of cells.
	 */
	public void scrollToCell(float scrollToCell) {
		// Each row is cellHeight plus its 2-pixel bottom padding; for example, 2.5 cells at height
		// 35 scroll by 92 pixels. The scroll is relative, not absolute.
		final int scrollTo = (int) ((cellHeight + 2) * scrollToCell);
		Log.i(getClass().getSimpleName(), "scroll to "+scrollTo);
		// Posting defers the scroll until after pending layout, so a scroll requested right after
		// initTables acts on a laid-out table.
		mainOuterScrollY.post(new Runnable() {

            @Override
            public void run() {
                mainOuterScrollY.scrollBy(0, scrollTo);
            }
        });
	}
	
	/**
	 * Because onInterceptTouchEvent claims every touch, this listener is the route by which taps
	 * reach views inside the calendar and main grids. It forwards the down event, then moves and
	 * the up event only while the finger stays near the start.
	 */
	private final class ClickDispatcher implements OnTouchListener {
		private float startX, startY;
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN){
				startX = event.getX();
				startY = event.getY();
				dispatch(event);
			}else if (event.getAction() == MotionEvent.ACTION_MOVE && sameSpot(event)){
				dispatch(event);
			}else if (event.getAction() == MotionEvent.ACTION_UP && sameSpot(event)){
				dispatch(event);
			}
			return false;
		}

		private void dispatch(MotionEvent event){
			try{
				if (isPointInsideView(event.getRawX(), event.getRawY(), leftCalOuterScrollY)){
					MotionEvent e = MotionEvent.obtain(event);
					// The copy is moved into the target's local coordinates before dispatch; a
					// point inside both views is sent to each of them.
					e.offsetLocation(-leftCalOuterScrollY.getLeft(), -leftCalOuterScrollY.getTop());
					leftCalOuterScrollY.dispatchTouchEvent(e);
				}
				if (isPointInsideView(event.getRawX(), event.getRawY(), mainOuterScrollY)){
					MotionEvent e = MotionEvent.obtain(event);
					e.offsetLocation(-mainOuterScrollY.getLeft(), -mainOuterScrollY.getTop());
					mainOuterScrollY.dispatchTouchEvent(e);
				}
			}catch(IllegalArgumentException e){
				//SHOULD NOT OCCUR
				e.printStackTrace();
			}
		}
		
		private boolean sameSpot(MotionEvent event){
			// Both axes must stay under 60 pixels of the down position. Once the finger strays
			// further, moves and the up event are no longer forwarded, so the children see a touch
			// that never ends.
			return Math.abs(startX - event.getX()) < 60f && Math.abs(startY - event.getY()) < 60;
		}
	}
	
	private class LeftCalWidthManager implements GestureDetector.OnGestureListener {

		@Override
        public boolean onDown(MotionEvent e) {
			return false;
		}

		/**
		 * This always returns true, so the main horizontal scroller receives every touch.
		 */
		public boolean allowsMainScrollToLeft(){
			return true;
		}
		
		@Override
        public void onShowPress(MotionEvent e) {
		}

		@Override
        public boolean onSingleTapUp(MotionEvent ev) {
			boolean handled = false;
			if (isPointInsideView(ev.getRawX(), ev.getRawY(), leftCalOuterScrollY)){
				// Taps on the calendar column toggle it between one and four cell widths. Because
				// oldLeftCalWidth starts at 0, the first tap sets the collapsed width.
				if (oldLeftCalWidth == CELL_WIDTH){
					setLeftCalWidth(CELL_WIDTH*4);
				}else{
					setLeftCalWidth(CELL_WIDTH);
				}
				handled = true;
			}
			return handled;
		}
		
		int oldLeftCalWidth = 0;
		private void setLeftCalWidth(int width){
			// The requested width is clamped to one to four cell widths; for example, with
			// CELL_WIDTH 46, a request for 500 becomes 184.
			int max = Math.max(CELL_WIDTH, Math.min(CELL_WIDTH * 4, width));
			
			if (oldLeftCalWidth != max){
				// This flag is set on every width change after the first, before the scroller is
				// relaid out.
				if (oldLeftCalWidth != 0)
                    getMainViewsOverTableRelativeLayout().setIgnoreLayoutRequest(true);

				Log.v("TTCV", "setting new left cal width: "+max);
				oldLeftCalWidth = max;
				// The scroller's existing layout params are changed in place, and requestLayout
				// makes the new width take effect.
				leftCalInnerScrollX.getLayoutParams().width = max;
				leftCalInnerScrollX.requestLayout();
			}
		}
		
		@Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}
		
		@Override
        public void onLongPress(MotionEvent e) {
		}

		@Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// When the calendar is collapsed (within 3 pixels of one cell width), a leftward fling
			// is handed to the main grid with its sign flipped, scrolling it toward later columns.
			if (leftCalOuterScrollY.getWidth() <= CELL_WIDTH + 3 && velocityX < 0){
				mainInnerScrollX.fling((int) -velocityX);
			}
			return false;
		}
	}

	public void setLeftCalWidth(int width) {
		leftCalWidthManager.setLeftCalWidth(width);
	}

	public static class VerticalEventView extends LinearLayout{
		
		private int flightIndex;

		public VerticalEventView(Context context, AttributeSet attrs) {
			super(context, attrs);
			init();
		}

		public VerticalEventView(Context context) {
			super(context);
			init();
		}

		private void init() {
			setOrientation(LinearLayout.VERTICAL);
			setBackgroundResource(R.drawable.rectangle_round);
		}
		
		public void addSegment(String segment, float weight) {
			TextView textView = new TextView(getContext());
			textView.setText(segment);
			textView.setTextSize(10);
			textView.setGravity(Gravity.CENTER_HORIZONTAL);
			
			// Segments alternate styles by position: even indexes get white text on the rounded
			// background, and odd indexes get the main color on a white band.
			if (getChildCount() % 2 == 0){
				textView.setTextColor(Color.WHITE);
			} else{
				textView.setTextColor(getResources().getColor(R.color.main));
				textView.setBackgroundColor(0xFFFFFFFF);
			}
			
			LinearLayout.LayoutParams params = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// The weight sets each segment's share of the view's height when that height is fixed
			// by the parent.
			params.weight = weight;
			params.topMargin=0;
			params.bottomMargin = 0;
			addView(textView, params);
		}

		public void setColor(int color) {
			// The background set in init must be a GradientDrawable; any other background makes
			// this cast throw.
			GradientDrawable drawable = ((GradientDrawable)getBackground());
			drawable.setColor(color);
		}

		public int getFlightIndex() {
			return flightIndex;
		}

		public void setFlightIndex(int flightIndex) {
			this.flightIndex = flightIndex;
		}
	}
}
