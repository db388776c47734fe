/*
 * A GridView whose pinch gesture scales the visible cells live and changes the column count, then
 * animates the cells back to normal size when the finger lifts. Each touch event goes to GridView
 * and then to a ScaleGestureDetector. ScaleListener updates pinchScale and the static zoomScale,
 * and asks whichever owner is set, startActivity or mainActivity, to change columns. On ACTION_UP
 * a ZoomAnimation eases the cells to scale 1, and onAnimationEnd refreshes the grid through the
 * owner. With both owner fields null, a pinch only switches off choice mode.
 */
package com.zalvazo.imageviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.GridView;

    public class ZoomGrid extends GridView {
        public MainActivity mainActivity;
        public StartActivity startActivity;
        /**
         * Scale gathered since the last column change; it is reset to 1 on touch down, on touch up
         * and after each column change, and is tested against 1 and 0.75.
         */
        float pinchScale;
        private ScaleGestureDetector scaleDetector;
        /**
         * Projected cell width after scaling, used to test whether a row would overflow the
         * screen.
         */
        int columnWidth;
        /**
         * Static, so every ZoomGrid instance shares one visual scale.
         */
        public static float zoomScale = 1f;
        static boolean scrollIdle = true;
        /**
         * Set by onScale and read on ACTION_UP, so the settle animation starts only after a pinch.
         */
        boolean scaled = false;

        /**
         * Moves every attached child's scale from the current zoomScale toward targetScale.
         */
        public class ZoomAnimation extends Animation {
            public int targetScale;

            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // With zoomScale 0.75 and targetScale 1, halfway through (0.5) the cells are at
                // 0.875.
                float td = (targetScale - zoomScale) * interpolatedTime;
                float scale = zoomScale + td;

                for(int i=0; i<getChildCount(); i++) {
                    getChildAt(i).setScaleX(scale);
                    getChildAt(i).setScaleY(scale);
                }
            }

            @Override
            public void initialize(int width, int height, int parentWidth,
                                   int parentHeight) {
                super.initialize(width, height, parentWidth, parentHeight);
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }

        };


        @Override
        protected void onAnimationEnd() {
            // Flags raised during the pinch (noDiskCache, cancelAll) are cleared only here, after the
            // grid is refreshed.
            super.onAnimationEnd();
            if(startActivity != null) {
                startActivity.refreshGrid();
                BitmapLoader.noDiskCache = false;
            }
            if(mainActivity != null) {
                mainActivity.refreshGrid();
                ImageLoadTask.cancelAll = false;
            }
            // Matches the animation's final child scale, so the next pinch starts from 1.
            zoomScale = 1;
            setChoiceMode(CHOICE_MODE_MULTIPLE_MODAL);  // This was set to disabled when GridView was scaled
        }

        public ZoomGrid(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            // Only the two-argument constructor, which layout inflation uses, also installs the
            // scroll listener.
            scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        }

        public ZoomGrid(Context context, AttributeSet attrs) {
            super(context, attrs);
            scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
            setOnScrollListener(new OnScrollListener() {
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Items are redrawn once scrolling stops.
                    if(scrollState == SCROLL_STATE_IDLE) {
                        scrollIdle = true;
                        invalidateViews();
                    } else
                        scrollIdle = false;
                }
            });
        }

        public ZoomGrid(Context context) {
            super(context);
            scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        }

        private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
           @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Turned off so that pinching cannot start multi-select; onAnimationEnd turns it
                // back on.
                setChoiceMode(CHOICE_MODE_NONE);
                if(startActivity != null) {
                    BitmapLoader.noDiskCache = true;
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    // Both values take the same factor, but only zoomScale is the scale drawn on
                    // screen.
                    pinchScale *= detector.getScaleFactor();
                    zoomScale *= detector.getScaleFactor();
                    columnWidth = (int) (StartActivity.cellWidth * zoomScale); // New column width
                    // Starts at the current column count and is adjusted below.
                    int newnum = getNumColumns();   // New number of columns

                    if(getNumColumns() > StartActivity.columnOffset && pinchScale > 1) {
                        // Zooming in removes a column once the scaled row no longer fits. With
                        // width 1080, 4 columns and cellWidth 270, zoomScale 1.1 gives 297*4 =
                        // 1188 > 1080, so there are now 3 columns of 360. A zoomScale of 0.75
                        // keeps them drawn 270 wide, which avoids a jump.
                        if((columnWidth*newnum > metrics.widthPixels)) {

                            newnum--;
                            columnWidth = metrics.widthPixels / newnum;
                            StartActivity.cellWidth = columnWidth;
                            pinchScale = 1f;
                            zoomScale = 0.75f;
                            // The owner takes the count less columnOffset, not the raw count.
                            startActivity.setGridSizeKeepPosition(newnum - StartActivity.columnOffset);
                        }
                    }

                    // Zooming out adds a column after the pinch shrinks below 0.75 since the last
                    // change. This stops at columnOffset+1 columns.
                    if(getNumColumns() < StartActivity.columnOffset+2 && pinchScale < 0.75) {
                        newnum++;
                        columnWidth = metrics.widthPixels / newnum;
                        StartActivity.cellWidth = columnWidth;
                        pinchScale = 1f;
                        // Adds to the shrunken scale, so the new, narrower cells do not appear to
                        // jump in size.
                        zoomScale += 0.25f;
                        startActivity.setGridSizeKeepPosition(newnum - StartActivity.columnOffset);
                    }


                    // At columnOffset columns there is nothing left to merge, so the scale is
                    // capped at 1.
                    if(newnum == StartActivity.columnOffset && zoomScale > 1) {
                        zoomScale = 1;
                        pinchScale = 1;
                    }
                    // Lower bound for the live scale while a column change is pending.
                    if(zoomScale < 0.5) {
                        zoomScale = 0.5f;
                        pinchScale = 1;
                    }

                    // Only children that are currently attached are scaled here.
                    for(int i=0; i<getChildCount(); i++){
                        getChildAt(i).setScaleX(zoomScale);
                        getChildAt(i).setScaleY(zoomScale);
                    }
                }

                if(mainActivity != null) {
                    // Mirrors the branch above, using MainActivity's columnWidth and columnBias
                    // and calling setGridColumns.
                    ImageLoadTask.cancelAll = true;
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    pinchScale *= detector.getScaleFactor();
                    zoomScale *= detector.getScaleFactor();
                    columnWidth = (int) (MainActivity.columnWidth * zoomScale); // New column width
                    int newnum = getNumColumns();   // New number of columns

                     // A column is removed only while more than columnBias columns remain.
                     if(getNumColumns() > MainActivity.columnBias && pinchScale > 1) {
                        if((columnWidth*newnum > metrics.widthPixels)) {

                            newnum--;
                            columnWidth = metrics.widthPixels / newnum;
                            MainActivity.columnWidth = columnWidth;
                            pinchScale = 1f;
                            zoomScale = 0.75f;
                            mainActivity.setGridColumns(newnum - MainActivity.columnBias);
                        }
                    }

                    // A column is added only while the count is below columnBias+4.
                    if(getNumColumns() < MainActivity.columnBias+4 && pinchScale < 0.75) {
                        newnum++;
                        columnWidth = metrics.widthPixels / newnum;
                        MainActivity.columnWidth = columnWidth;
                        pinchScale = 1f;
                        zoomScale += 0.25f;
                        mainActivity.setGridColumns(newnum - MainActivity.columnBias);
                    }


                    if(newnum == MainActivity.columnBias && zoomScale > 1) {
                        zoomScale = 1;
                        pinchScale = 1;
                    }
                    if(zoomScale < 0.5) {
                        zoomScale = 0.5f;
                        pinchScale = 1;
                   }

                    for(int i=0; i<getChildCount(); i++){
                        getChildAt(i).setScaleX(zoomScale);
                        getChildAt(i).setScaleY(zoomScale);
                    }
                }
                scaled = true;
                return true;
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // GridView handles the event first, so scrolling and item taps still work, and then
            // the pinch detector sees it.
            super.onTouchEvent(ev);
            scaleDetector.onTouchEvent(ev);

            final int action = ev.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    // Each new gesture starts from unscaled cells.
                    pinchScale = 1f;
                    zoomScale = 1f;
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    pinchScale = 1f;
                    if(scaled) {
                        scaled = false;
                        // StartActivity commits the final size through setGridSize, not
                        // setGridSizeKeepPosition, which is used during the pinch.
                        if(startActivity != null)
                            startActivity.setGridSize(getNumColumns() - StartActivity.columnOffset);
                        // MainActivity gets previewGridColumns here; its grid is refreshed when
                        // the animation ends.
                        if(mainActivity != null)
                            mainActivity.previewGridColumns(getNumColumns() - MainActivity.columnBias);
                        // Both owners use a target of 1, so the cells settle back to full size
                        // over 500 ms.
                        ZoomAnimation zoomscale = new ZoomAnimation();
                        if(startActivity != null)
                            zoomscale.targetScale = 1;
                        if(mainActivity != null)
                            zoomscale.targetScale = 1;
                        zoomscale.setDuration(500);
                        startAnimation(zoomscale);
                    }
                    break;
                }
                case MotionEvent.ACTION_POINTER_DOWN: {
                    break;
                }
                case MotionEvent.ACTION_POINTER_UP: {
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    break;
                }
            }
            // Every event is reported as handled, whatever the action.
            return true;
        }

    }
