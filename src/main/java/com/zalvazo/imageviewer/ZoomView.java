/*
 * Implements a zoomable, pannable image view that keeps one translation (panX, panY) and one zoom
 * (scale) and repaints whenever either changes. Every touch event passes through a
 * ScaleGestureDetector for pinch zoom and a GestureDetector for taps, double taps and flings, and
 * then through a manual drag handler; all of these update the shared pan and scale fields and call
 * invalidate. onDraw chooses among three sources: the cached AA.screenBitmap when useCache is set
 * and its size key matches, AA.reducedBitmap through a rotation-aware matrix in fitToView mode, or
 * the view's own bitmap scaled by gestureScale. clampPosition recomputes the visible content size,
 * the pan limits and the static offsetX/offsetY, and startFling passes the same limits to an
 * OverScroller that computeScroll advances frame by frame. When a fling ends in fitToView mode,
 * startDecode starts a ZoomBitmapTask2 with the current scale, crop and size.
 */
package com.zalvazo.imageviewer;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.OverScroller;

public class ZoomView extends View {
    /**
     * Drives both real flings and the zero-velocity settle after a drag, a zoom animation or a
     * released touch; computeScroll reads its position each frame.
     */
    private final OverScroller scroller = new OverScroller(getContext());
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    /**
     * Set by onScale and cleared by the ACTION_UP of a double tap or by startDecode, so a double
     * tap whose second touch turned into a pinch does not also toggle the zoom.
     */
    private boolean scaling = false;
    public boolean busy;
    /**
     * onDraw draws AA.screenBitmap only while this is true; every gesture path sets it to false
     * before it changes pan or scale.
     */
    public boolean useCache;
    /**
     * True from animateZoom until onAnimationEnd; while set, the parent may not intercept touches
     * and ACTION_UP does not clamp or settle the position.
     */
    boolean animating;
    /**
     * Compared only against 0, 90, 180 and 270; any other value gives no matrix setup in onDraw
     * and uses the unrotated branches elsewhere.
     */
    int rotation;
    /**
     * Bitmap size times scale, truncated, refreshed by clampPosition; the drag handler uses these
     * values to find where the image edges are.
     */
    int scaledWidth;
    int scaledHeight;
    /**
     * Set while the scroller is running, so the end-of-fling step in computeScroll runs once per
     * fling rather than on every frame afterwards.
     */
    boolean flinging;
    /**
     * Size of the source behind AA.reducedBitmap; onDraw uses the reduced path only while
     * cacheWidth is above zero.
     */
    public int cacheWidth;
    public int cacheHeight;
    /**
     * Ratio from the drawn bitmap's pixels to the layout size; onDraw recomputes it and
     * onDoubleTapEvent reads the latest value.
     */
    float scaleX = 1;
    float scaleY = 1;
    /**
     * Pixel size of the view's own bitmap; onDraw divides bitmapWidth by it so the bitmap fills a
     * bitmapWidth-wide layout at scale 1.
     */
    int thumbWidth;
    int thumbHeight;
    public int pageIndex;
    /**
     * Image size at scale 1 in view pixels; every pan limit and content size multiplies it by
     * scale.
     */
    int bitmapWidth;
    int bitmapHeight;
    /**
     * Visible part of the scaled image, never wider than the view; when it is smaller than the
     * view, the image is centered on that axis instead of being panned.
     */
    float contentWidth;
    float contentHeight;
    public boolean fitToView;
    /**
     * Last position of the active pointer, used to turn ACTION_MOVE events into drag deltas.
     */
    private float lastTouchX;
    private float lastTouchY;
    /**
     * Focus of the previous scale event; 0 means not yet set, and ACTION_DOWN and
     * ACTION_POINTER_UP reset it so a new pinch starts without a jump.
     */
    private float scaleFocusStartX;
    private float scaleFocusStartY;
    Matrix matrix = new Matrix();
    float viewWidth;
    float viewHeight;
    /**
     * Target size used instead of the scaled bitmap when scale equals doubleTapScale in fit mode;
     * the width and height swap roles for 90 and 270 degrees.
     */
    float displayWidth;
    float displayHeight;

    /**
     * Screen position of the image's top-left corner; it is negative once the image is scrolled
     * right or down, and onDraw translates the canvas by it.
     */
    private float panX;
    private float panY;
    /**
     * Pinch focus converted into unscaled image coordinates, so the image point under the fingers
     * can be kept in place as the zoom changes.
     */
    private float pivotX;
    private float pivotY;

    /**
     * Zoom factor actually applied while drawing; onDraw sets it to 1 when the cached image is
     * already rendered at the current zoom, and to scale otherwise.
     */
    private float gestureScale = 1f;

    /**
     * Committed zoom, kept within 1 and maxScale by the pinch handler; 1 means the whole image
     * fits.
     */
    public float scale = 1;
    public float maxScale;
    /**
     * Zoom that a double tap goes to from scale 1; an exact match with scale selects the
     * display-size branches in startFling, clampPosition, startDecode and onDraw.
     */
    public float doubleTapScale;

    /**
     * End zoom of the running ScaleAnimation; onAnimationEnd commits it to scale.
     */
    float targetScale;
    /**
     * Screen pivot of the zoom animation; onAnimationEnd keeps this point fixed when it recomputes
     * the pan.
     */
    float animFocusX;
    float animFocusY;

    /**
     * Pointer that drives dragging, so a second finger landing or lifting does not make the image
     * jump.
     */
    private int activePointerId = INVALID_POINTER_ID;
    private static final int INVALID_POINTER_ID = -1;

    public Bitmap bitmap;
    Paint cachePaint;
    Paint bitmapPaint;

    public ZoomView(Context context) {
        this(context, null, 0);
    }

    public ZoomView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new GestureDetector(context, new GestureListener());

        // The cached image is drawn unscaled at a fixed offset, so it is copied pixel for pixel;
        // the other bitmaps are drawn scaled and therefore use filtering and dither.
        cachePaint = new Paint();
        bitmapPaint = new Paint();
        cachePaint.setAntiAlias(false);
        cachePaint.setFilterBitmap(false);
        cachePaint.setDither(false);
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setDither(true);
    }

    /**
     * Handles pinch zoom by changing gestureScale and scale together and shifting the pan so the
     * image point under the fingers stays under them.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector scaleDetector) {
            boolean handled = false;
            if (bitmap != null) {
                AA.Stop(1);
                AA.disable();
                setControlsEnabled(false);
                scaling = true;
                useCache = false;
                pivotX = scaleDetector.getFocusX();
                pivotY = scaleDetector.getFocusY();

                // On the first scale event after a touch-down there is no previous focus, so the
                // focus-movement shift below starts at zero.
                if (scaleFocusStartX == 0) {
                    scaleFocusStartX = pivotX;
                }
                if (scaleFocusStartY == 0) {
                    scaleFocusStartY = pivotY;
                }
                float startX = pivotX;
                float startY = pivotY;
                // Converts the focus to image coordinates before the scale changes. For example,
                // with panX 0, gestureScale 1, focus 100 and a factor of 2, the pivot is 100,
                // gestureScale becomes 2 and panX becomes 100 - 200 = -100, so image point 100 is
                // still drawn at screen 100.
                pivotX = (pivotX - panX) / gestureScale;
                pivotY = (pivotY - panY) / gestureScale;
                gestureScale *= scaleDetector.getScaleFactor();
                gestureScale = Math.max(1.0f, Math.min(gestureScale, maxScale));

                // scale is clamped the same way as gestureScale; the two stay equal because
                // ACTION_DOWN and the uncached onDraw path both copy scale into gestureScale.
                scale *= scaleDetector.getScaleFactor();
                scale = Math.max(1.0f, Math.min(scale, maxScale));
                panX = startX - pivotX * gestureScale;
                panY = startY - pivotY * gestureScale;
                // follow the movement of the focus point between two scale events
                panX += scaleDetector.getFocusX() - scaleFocusStartX;
                panY += scaleDetector.getFocusY() - scaleFocusStartY;

                scaleFocusStartX = scaleDetector.getFocusX();
                scaleFocusStartY = scaleDetector.getFocusY();

                invalidate();

                // Passing false only recomputes the content size and offsets; it leaves panX and
                // panY where the pinch put them.
                clampPosition(false);

                handled = true;
            }
            return handled;
        }
    }

    /**
     * Centers content that is smaller than the view, halving the gap in integers. For example,
     * viewWidth 1080 and contentWidth 800 give panX 140; the static offsets are the negated pan
     * clamped at 0, so offsetX is 0.
     */
    public void centerContent() {
        panX = ((int)(viewWidth - contentWidth)) / 2;
        panY = ((int)(viewHeight - contentHeight)) / 2;

        offsetX = ((int)panX) * -1;
        offsetY = ((int)panY) * -1;

        if (offsetX < 0) {
            offsetX = 0;
        }
        if (offsetY < 0) {
            offsetY = 0;
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            // Toggles the control visibility of the current activity when there is one, and always
            // consumes the tap.
            if (ImageDetailActivity.activeInstance != null) {
                ImageDetailActivity.activeInstance.setControlsVisible(!ImageDetailActivity.activeInstance.controlsVisible);
            }
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            boolean handled = false;
            if (bitmap != null) {
                if (scaleDetector.isInProgress()) {
                    handled = true;
                } else {
                    if (event.getAction() != MotionEvent.ACTION_UP) {
                        handled = true;
                    } else {
                        // A pinch during this double-tap sequence clears the flag and skips the
                        // zoom toggle.
                        if (scaling) {
                            scaling = false;
                        } else {
                            AA.Stop(1);
                            AA.disable();
                            // From scale 1 this zooms in to doubleTapScale around the tap; from
                            // any other scale it zooms back out to 1.
                            if (scale == 1) {
                                targetScale = doubleTapScale;
                                animFocusX = event.getX();
                                animFocusY = event.getY();

                                // Empty margin beside the fitted image, multiplied by the zoom.
                                int offsetX = (int) (((viewWidth - bitmapWidth * scaleX) / 2) * doubleTapScale);
                                int offsetY = (int) (((viewHeight - bitmapHeight * scaleY) / 2) * doubleTapScale);

                                // keep the zoom focus far enough from the edges
                                float edgeX = (viewWidth) / (((viewWidth * doubleTapScale) - viewWidth) / offsetX);
                                // edgeX reduces to offsetX / (doubleTapScale - 1). For example,
                                // viewWidth 1000, fitted width 600 and zoom 2 give offsetX 400 and
                                // edgeX 400, so a pivot at 400 maps the image's left edge at 200
                                // to 400 - 200 * 2 = 0, flush with the view.
                                float edgeX2 = viewWidth - edgeX;
                                float edgeY = (viewHeight) / (((viewHeight * doubleTapScale) - viewHeight) / offsetY);
                                float edgeY2 = viewHeight - edgeY;

                                if (animFocusX < edgeX) {
                                    animFocusX = edgeX;
                                }
                                if (animFocusX > edgeX2) {
                                    animFocusX = edgeX2;
                                }
                                if (animFocusY < edgeY) {
                                    animFocusY = edgeY;
                                }
                                if (animFocusY > edgeY2) {
                                    animFocusY = edgeY2;
                                }

                                // If even the zoomed image is narrower or shorter than the view,
                                // the pivot goes to the center on that axis so the image stays
                                // centered.
                                if (bitmapWidth * doubleTapScale < viewWidth) {
                                    animFocusX = viewWidth / 2;
                                }
                                if (bitmapHeight * doubleTapScale < viewHeight) {
                                    animFocusY = viewHeight / 2;
                                }
                            } else {
                                // Chooses the pivot that a shrink to 1 maps onto the fitted
                                // position. For example, viewWidth and bitmapWidth 1000, scale 2
                                // and panX -500 give offsetX 500 and animFocusX 500; shrinking
                                // around 500 maps -500..1500 onto 0..1000.
                                targetScale = 1;

                                int offsetX = (int) (((viewWidth - bitmapWidth) / 2) * scale);
                                offsetX += panX * -1;
                                int offsetY = (int) (((viewHeight - bitmapHeight) / 2) * scale);
                                offsetY += panY * -1;
                                animFocusX = (float) viewWidth / (float) ((viewWidth * scale - viewWidth) / offsetX);
                                animFocusY = (float) viewHeight / (float) ((viewHeight * scale - viewHeight) / offsetY);
                            }

                            // Adding 0.49 before truncating rounds the pivot to nearly the nearest
                            // pixel.
                            animateZoom((int) (animFocusX + 0.49), (int) (animFocusY + 0.49));
                            handled = true;
                        }
                    }
                }
            }
            return handled;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float overX = 0;
            float overY = 0;

            float density = getResources().getDisplayMetrics().density;
            int touchSlop = (int) (10 * density);

            // Measures a gap on the right or bottom when the scaled image ends before the view
            // does.
            if (panX + bitmapWidth * scale < viewWidth) {
                overX = viewWidth - (panX + bitmapWidth * scale);
            }
            if (panY + bitmapHeight * scale < viewHeight) {
                overY = viewHeight - (panY + bitmapHeight * scale);
            }

            // A gap on the left or top, where the pan is positive, takes precedence over a gap on
            // the far side.
            if (panX > 0) {
                overX = panX;
            }
            if (panY > 0) {
                overY = panY;
            }
            // An axis that is already past its edge gets no velocity, so the fling adds no
            // momentum there while it is out of bounds.
            if (overX != 0) {
                velocityX = 0;
            }
            if (overY != 0) {
                velocityY = 0;
            }

            startFling(velocityX, velocityY, overX, overY);

            return true;
        }
    }

    void startFling(float velocityX, float velocityY, float overX, float overY) {
        float widthRatio = 1.0f;
        if (rotation == 0) {
            widthRatio = (float) displayWidth / bitmapWidth / ((float) displayHeight / bitmapHeight);
        }
        if (rotation == 180) {
            widthRatio = (float) displayWidth / bitmapWidth / ((float) displayHeight / bitmapHeight);
        }
        if (rotation == 90) {
            widthRatio = (float) displayWidth / bitmapHeight / ((float) displayHeight / bitmapWidth);
        }
        if (rotation == 270) {
            widthRatio = (float) displayWidth / bitmapHeight / ((float) displayHeight / bitmapWidth);
        }
        if (widthRatio < 1) {
        }
        int minX = 0;
        int minY = 0;
        // At doubleTapScale in fit mode the scroll range comes from the display size, with the
        // width and height swapped for 90 and 270 degrees.
        if (scale == doubleTapScale && fitToView) {
            if (rotation == 0 || rotation == 180) {
                minX = -(int) (displayWidth - viewWidth);
                minY = -(int) (displayHeight - viewHeight);
            } else {
                minY = -(int) (displayWidth - viewHeight);
                minX = -(int) (displayHeight - viewWidth);
            }
        } else {
            // Otherwise the range comes from the scaled bitmap, rounded. For example, bitmapWidth
            // 1000, scale 2 and viewWidth 1080 give minX = -(int)(2000.49 - 1080) = -920 and maxX
            // 0.
            minX = -(int) (float) (bitmapWidth * scale + 0.49 - viewWidth);
            minY = -(int) (float) (bitmapHeight * scale + 0.49 - viewHeight);
        }
        int maxX = 0;
        int maxY = 0;
        // content smaller than the view stays centered
        if (contentWidth < viewWidth) {
            maxX = ((int) (viewWidth - contentWidth)) / 2;
            minX = maxX;
        }
        if (contentHeight < viewHeight) {
            maxY = ((int) (viewHeight - contentHeight)) / 2;
            minY = maxY;
        }
        // Callers that only want to settle the position pass zero velocity with the view size as
        // the overscroll distance.
        scroller.fling((int) panX, (int) panY, (int) velocityX, (int) velocityY, minX, maxX, minY, maxY, (int) overX, (int) overY);
        invalidate();
    }

    public void startDecode() {
        // Runs only when no fling is in progress. It requires AA.fullBitmap to be non-null.
        if (scroller.isFinished()) {
            // Clamping with center set snaps the pan into range before the crop offsets below are
            // read from it.
            clampPosition(true);

            AA.Stop(1);
            AA.disable();
            scaling = false;
            setControlsEnabled(false);

            if (AA.fullBitmap != null) {
                ZoomBitmapTask2 asyncRequest2 = new ZoomBitmapTask2(this, getContext());
                asyncRequest2.setSourceSize((int) displayWidth, (int) displayHeight);
                // The render target is the scaled bitmap size, except at doubleTapScale, where it
                // is the display size swapped for 90 and 270 degrees.
                if (scale != doubleTapScale) {
                    asyncRequest2.transformHeight = (int) (bitmapHeight * scale + 0.49);
                    asyncRequest2.transformWidth = (int) (bitmapWidth * scale + 0.49);
                } else {
                    if (rotation == 0 || rotation == 180) {
                        asyncRequest2.transformHeight = displayHeight;
                        asyncRequest2.transformWidth = displayWidth;
                    } else {
                        asyncRequest2.transformHeight = displayWidth;
                        asyncRequest2.transformWidth = displayHeight;
                    }
                }

                // A crop offset is needed only on an axis where the content fills the view; on a
                // smaller axis the whole extent is visible from 0.
                if (contentWidth == viewWidth) {
                    asyncRequest2.cropX = (int) (panX * -1);
                } else {
                    asyncRequest2.cropX = 0;
                }
                if (contentHeight == viewHeight) {
                    asyncRequest2.cropY = (int) (panY * -1);
                } else {
                    asyncRequest2.cropY = 0;
                }
                useCache = false;
                // At scale 1 the crop is forced back to the origin whatever the pan is.
                if (scale == 1) {
                    asyncRequest2.cropX = 0;
                    asyncRequest2.cropY = 0;
                }

                asyncRequest2.setSize((int) contentWidth, (int) contentHeight, scale);
                asyncRequest2.maxScale = maxScale;
                asyncRequest2.scale = scale;
                asyncRequest2.doubleTapScale = doubleTapScale;
                // The rotation is copied into AA before execute, alongside the sizes and scales
                // set on the task.
                AA.rotation = rotation;

                asyncRequest2.execute("");
            }
        }
    }

    /**
     * Enables or disables the four adjustment bars and every child of renderGroup; gestures call
     * it with false. It dereferences ImageDetailActivity.activeInstance directly, so it needs a
     * live instance.
     */
    void setControlsEnabled(boolean enabled) {
        ImageDetailActivity.activeInstance.brightnessBar.setEnabled(enabled);
        ImageDetailActivity.activeInstance.contrastBar.setEnabled(enabled);
        ImageDetailActivity.activeInstance.saturationBar.setEnabled(enabled);
        ImageDetailActivity.activeInstance.temperatureBar.setEnabled(enabled);

        for (int i = 0; i < ImageDetailActivity.activeInstance.renderGroup.getChildCount(); i++) {
            View v = ImageDetailActivity.activeInstance.renderGroup.getChildAt(i);
            v.setEnabled(enabled);
        }
    }

    @Override
    public void computeScroll() {
        super.computeScroll();

        // While the scroller runs, its position becomes the pan and invalidate asks for the next
        // frame, which calls this method again.
        if (scroller.computeScrollOffset()) {
            AA.Stop(1);
            AA.disable();
            useCache = false;
            flinging = true;

            panX = scroller.getCurrX();
            panY = scroller.getCurrY();
            invalidate();

        } else {
            // Runs once when a fling finishes: it clamps the position and, in fit mode, starts a
            // new decode for the settled view.
            if (flinging) {

                clampPosition(false);
                if (fitToView) {
                    startDecode();
                }
                flinging = false;
            }
        }
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        // At scale 1 the parent may intercept touches again, which onTouchEvent blocked while
        // zoomed.
        scale = targetScale;
        if (scale == 1) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        // Keeps animFocus fixed: it converts the focus to image coordinates with the drawn
        // gestureScale, then projects it back at targetScale. For example, panX -500, gestureScale
        // 2 and focus 500 give image point 500 and, at targetScale 1, panX 0.
        float focusX = (animFocusX - panX) / gestureScale;
        float focusY = (animFocusY - panY) / gestureScale;
        panX = animFocusX - focusX * targetScale;
        panY = animFocusY - focusY * targetScale;

        animating = false;

        clampPosition(false);
        // A zero-velocity fling lets the scroller bring the new position back within bounds.
        startFling(0, 0, viewWidth, viewHeight);
    }

    @Override
    protected void onAnimationStart() {
        super.onAnimationStart();
        // A zoom-out (target near 1) commits scale 1 at the start, so clampPosition centers and
        // bounds the content at its final size while the animation draws the shrink.
        if (targetScale < 1.1) {
            scale = 1;
        }
        clampPosition(true);
    }

    void animateZoom(int centerX, int centerY) {
        ScaleAnimation zoomAnimation;
        // A zoom-in animates from 1 because the content is still drawn at scale 1; a zoom-out
        // animates from the current scale down to 1. The pivot is given in view pixels.
        if (targetScale > 1) {
            zoomAnimation = new ScaleAnimation(1f, targetScale, 1f, targetScale, centerX, centerY);
        } else {
            zoomAnimation = new ScaleAnimation(scale, 1f, scale, 1f, centerX, centerY);
        }

        zoomAnimation.setDuration(250);
        useCache = false;
        // Setting animating here keeps ACTION_UP from clamping or settling the position while the
        // 250 ms animation runs.
        animating = true;
        startAnimation(zoomAnimation);
    }

    @TargetApi(14)
    void updateMaxBitmapSize(Canvas canvas) {
        maxBitmapWidth = canvas.getMaximumBitmapWidth();
        maxBitmapHeight = canvas.getMaximumBitmapHeight();
    }

    /**
     * Static, so every instance of the view shares these limits.
     */
    public static int maxBitmapWidth = 1024;
    public static int maxBitmapHeight = 1024;
    /**
     * Negated pan clamped at 0, which is how far the view is scrolled into the image; several
     * methods rewrite these static values after moving the pan.
     */
    public static int offsetX;
    public static int offsetY;

    /**
     * Refreshes the static offsets from the pan whenever the cache flag is set.
     */
    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
        offsetX = ((int) panX) * -1;
        offsetY = ((int) panY) * -1;

        if (offsetX < 0) {
            offsetX = 0;
        }
        if (offsetY < 0) {
            offsetY = 0;
        }
    }

    /**
     * After this call the detectors, paints and matrix are null, and onTouchEvent and onDraw
     * dereference them without checks, so the view must no longer receive touches or draw.
     */
    public void release() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        AA.Stop(1);
        AA.Stop(2);
        AA.disable();
        ImageDetailActivity.activeInstance.decodeOptions.requestCancelDecode();
        gestureDetector = null;
        scaleDetector = null;
        cachePaint = null;
        bitmapPaint = null;
        matrix = null;
    }

    /**
     * Computes the visible part of the image for the current pan and scale and publishes the crop
     * into AA.cropX and AA.cropY.
     */
    void updateOffsets() {
        if (bitmapHeight * scale < viewHeight) {
            contentHeight = (int) (bitmapHeight * scale);
        } else {
            contentHeight = viewHeight;
        }
        if (bitmapWidth * scale < viewWidth) {
            contentWidth = (int) (bitmapWidth * scale);
        } else {
            contentWidth = viewWidth;
        }

        // Shrinks the content when the view runs past the image's far edge. For example, viewWidth
        // 1000, scaled width 1500 and panX -800 give 1800 > 1500, so contentWidth becomes 1000 -
        // (800 + 1000 - 1500) = 700.
        if (contentWidth + panX * -1 > bitmapWidth * scale) {
            contentWidth = viewWidth - (panX * -1 + viewWidth - bitmapWidth * scale);
        }
        if (contentHeight + panY * -1 > bitmapHeight * scale) {
            contentHeight = viewHeight - (panY * -1 + viewHeight - bitmapHeight * scale);
        }

        if (contentWidth == viewWidth) {
            AA.cropX = (int) (panX * -1);
        } else {
            AA.cropX = 0;
        }
        if (contentHeight == viewHeight) {
            AA.cropY = (int) (panY * -1);
        } else {
            AA.cropY = 0;
        }
        offsetX = ((int) panX) * -1;
        offsetY = ((int) panY) * -1;
    }

    /**
     * Always recomputes the content size, the static offsets and scaledWidth/scaledHeight; only
     * when center is true does it also move the pan into range.
     */
    void clampPosition(boolean center) {
        float widthRatio = 1.0f;
        if (rotation == 0) {
            widthRatio = ((float) displayWidth / bitmapWidth / ((float) displayHeight / bitmapHeight));
        }
        if (rotation == 180) {
            widthRatio = ((float) displayWidth / bitmapWidth / ((float) displayHeight / bitmapHeight));
        }
        if (rotation == 90) {
            widthRatio = ((float) displayWidth / bitmapHeight / ((float) displayHeight / bitmapWidth));
        }
        if (rotation == 270) {
            widthRatio = ((float) displayWidth / bitmapHeight / ((float) displayHeight / bitmapWidth));
        }
        if (widthRatio < 1) {
        }
        // The content fills the view unless the scaled image is smaller, in which case it takes
        // the rounded scaled size.
        contentWidth = viewWidth;
        contentHeight = viewHeight;
        if (bitmapHeight * scale < viewHeight) {
            contentHeight = (int) (float) (bitmapHeight * scale + 0.49);
        }
        if (bitmapWidth * scale < viewWidth) {
            contentWidth = (int) (float) (bitmapWidth * scale + 0.49);
        }

        if (center) {
            if (scale != doubleTapScale) {
                // Pulls the image back when its far edge sits inside the view, so that edge lines
                // up with the view's edge.
                if (panX + bitmapWidth * scale < viewWidth) {
                    panX = -(int) (float) (bitmapWidth * scale + 0.49 - viewWidth);
                }
                if (panY + bitmapHeight * scale < viewHeight) {
                    panY = -(int) (float) (bitmapHeight * scale + 0.49 - viewHeight);
                }
            } else {
                if (rotation == 0 || rotation == 180) {
                    if (panX + displayWidth < viewWidth) {
                        panX = -(int) (displayWidth - viewWidth);
                    }
                    if (panY + displayHeight < viewHeight) {
                        panY = -(int) (displayHeight - viewHeight);
                    }
                } else {
                    if (panX + displayHeight < viewWidth) {
                        panX = -(int) (displayHeight - viewWidth);
                    }
                    if (panY + displayWidth < viewHeight) {
                        panY = -(int) (displayWidth - viewHeight);
                    }
                }
            }
            // A positive pan would leave a gap on the left or top, so it is capped at 0; this step
            // runs after the far-edge fix so the near edge wins.
            if (panX > 0) {
                panX = 0;
            }
            if (panY > 0) {
                panY = 0;
            }
            // Centering runs last, so content smaller than the view is always centered regardless
            // of the clamps above.
            if (contentWidth < viewWidth) {
                panX = ((int) (viewWidth - contentWidth)) / 2;
            }
            if (contentHeight < viewHeight) {
                panY = ((int) (viewHeight - contentHeight)) / 2;
            }
        }

        offsetX = ((int) panX) * -1;
        offsetY = ((int) panY) * -1;
        if (offsetX < 0) {
            offsetX = 0;
        }
        if (offsetY < 0) {
            offsetY = 0;
        }
        scaledWidth = (int) (bitmapWidth * scale);
        scaledHeight = (int) (bitmapHeight * scale);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();

        // Used as a key: the cached image is used only when AA.zoomResultSum equals the view width
        // times the content height, for example 1080 * 1500.
        int cacheSum = (int) viewWidth * (int) contentHeight;

        // a matching rendered cache is already at the current scale
        if (useCache && AA.zoomResultSum == cacheSum) {
            gestureScale = 1;
        } else {
            gestureScale = scale;
        }

        // From here on, everything is drawn in image coordinates offset by the pan.
        canvas.translate(panX, panY);
        float cropX = panX;
        float cropY = panY;

        // When the content fills an axis, the cached image is drawn at minus the pan, which puts
        // it at screen 0; on a smaller axis it stays at the pan, which is the centered position.
        if (contentHeight < viewHeight) {
            cropY = 0;
        }
        if (contentWidth < viewWidth) {
            cropX = 0;
        }
        if (maxBitmapWidth == 1024) {
            updateMaxBitmapSize(canvas);
        }

        boolean zoomed = false;

        // The cached image is also skipped while AA.processing is true.
        if (useCache && (AA.zoomResultSum == cacheSum) && !AA.processing) {
            canvas.drawBitmap(AA.screenBitmap, cropX * -1, cropY * -1, cachePaint);
            zoomed = true;
        }

        if (!zoomed) {
            if (fitToView && AA.reducedBitmap != null && cacheWidth > 0) {

                // thumbScaleX works out to bitmapWidth, so scaleX and scaleY come out at 1 apart
                // from float rounding.
                float thumbScaleX = cacheWidth / ((float) cacheWidth / bitmapWidth);
                float thumbScaleY = cacheHeight / ((float) cacheHeight / bitmapHeight);

                scaleX = bitmapWidth / thumbScaleX;
                scaleY = bitmapHeight / thumbScaleY;

                // The matrix is rebuilt on every frame from the rotation and the current
                // gestureScale.
                matrix.reset();
                if (rotation == 0) {
                    if (gestureScale != doubleTapScale) {
                        // Simplifies to gestureScale * bitmapWidth / cacheWidth, mapping cache
                        // pixels onto the layout width. For example, bitmapWidth 1000, cacheWidth
                        // 2000 and gestureScale 2 give 1.0. At doubleTapScale the cache maps
                        // straight onto the display size.
                        float scale = (gestureScale / ((float)displayWidth/bitmapWidth / ((float)displayWidth/cacheWidth)));
                        float scaleY2 = (gestureScale / ((float)displayHeight/bitmapHeight / ((float)displayHeight/cacheHeight)));
                        matrix.setScale(scale * scaleX, scaleY2 * scaleY);
                    } else {
                        float scale = (float) displayWidth / cacheWidth;
                        float scaleY2 = (float) displayHeight / cacheHeight;
                        matrix.setScale(scale, scaleY2);
                    }
                }
                if (rotation == 90) {
                    if (gestureScale != doubleTapScale) {
                        float scale = (gestureScale / ((float)displayHeight/bitmapWidth / ((float)displayHeight/cacheHeight)));
                        float scaleY2 = (gestureScale / ((float)displayWidth/bitmapHeight / ((float)displayWidth/cacheWidth)));
                        matrix.setScale(scaleY2 * scaleY, scale * scaleX);
                        // Rotating 90 degrees about the origin sends the image into negative x, so
                        // the shift right by the scaled cache height brings it back to start at 0.
                        matrix.postRotate(90, 0, 0);
                        matrix.postTranslate((float)scale * cacheHeight * scaleX, 0);
                    } else {
                        float scale = (float) displayHeight / cacheHeight;
                        float scaleY2 = (float) displayWidth / cacheWidth;
                        matrix.setScale(scaleY2, scale);
                        matrix.postRotate(90, 0, 0);
                        matrix.postTranslate(scale * cacheHeight, 0);
                    }
                }
                if (rotation == 180) {
                    if (gestureScale != doubleTapScale) {
                        float scale = (gestureScale / ((float)displayWidth/bitmapWidth / ((float)displayWidth/cacheWidth)));
                        float scaleY2 = (gestureScale / ((float)displayHeight/bitmapHeight / ((float)displayHeight/cacheHeight)));
                        matrix.setScale(scale * scaleX, scaleY2 * scaleY);
                        // A 180-degree turn makes both coordinates negative, so the image is
                        // shifted back by its full scaled width and height.
                        matrix.postRotate(180, 0, 0);
                        matrix.postTranslate((float)scale * (float)cacheWidth * scaleX, (float)scaleY2 * cacheHeight * scaleY);
                    } else {
                        float scale = (float) displayWidth / cacheWidth;
                        float scaleY2 = (float) displayHeight / cacheHeight;
                        matrix.setScale(scale, scaleY2);
                        matrix.postRotate(180, 0, 0);
                        matrix.postTranslate(scale * cacheWidth, scaleY2 * cacheHeight);
                    }
                }
                if (rotation == 270) {
                    if (gestureScale != doubleTapScale) {
                        float scale = (gestureScale / ((float)displayHeight/bitmapWidth / ((float)displayHeight/cacheHeight)));
                        float scaleY2 = (gestureScale / ((float)displayWidth/bitmapHeight / ((float)displayWidth/cacheWidth)));
                        matrix.setScale(scaleY2 * scaleY, scale * scaleX);
                        // Rotating 270 degrees sends the image into negative y, so it is shifted
                        // down by the scaled cache width.
                        matrix.postRotate(270, 0, 0);
                        matrix.postTranslate(0, (float)scaleY2 * cacheWidth * scaleY);
                    } else {
                        float scale = (float) displayHeight / cacheHeight;
                        float scaleY2 = (float) displayWidth / cacheWidth;
                        matrix.setScale(scaleY2, scale);
                        matrix.postRotate(270, 0, 0);
                        matrix.postTranslate(0, (float)scaleY2 * cacheWidth);
                    }
                }

                canvas.drawBitmap(AA.reducedBitmap, matrix, bitmapPaint);

            } else if (bitmap != null) {
                // Maps the bitmap's pixels onto the bitmapWidth-wide layout; a zero layout size
                // falls back to a factor of 1.
                scaleX = (float) bitmapWidth / thumbWidth;
                scaleY = (float) bitmapHeight / thumbHeight;
                if (bitmapWidth == 0) {
                    scaleX = 1;
                }
                if (bitmapHeight == 0) {
                    scaleY = 1;
                }

                // The scale is applied after the pan translation, so the image grows from its
                // top-left corner at the pan position.
                canvas.scale(gestureScale * scaleX, gestureScale * scaleY);
                canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
            }
        }
        // Undoes the pan translation and scaling applied since save, so nothing leaks into later
        // drawing.
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = false;
        // While zoomed or animating, the parent is kept from intercepting so that drags pan the
        // image.
        if (scale > 1 || animating) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        // Both detectors see every event first; gestureHandled decides later whether ACTION_UP may
        // clamp and settle the position.
        scaleDetector.onTouchEvent(ev);
        boolean gestureHandled = gestureDetector.onTouchEvent(ev);

        // Without a bitmap no case runs and false is returned, so the touch is not consumed here.
        if (bitmap != null) {
            handled = true;
            switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    // A new touch stops any fling, records the pointer, resets the pinch focus and
                    // syncs gestureScale with scale.
                    scroller.forceFinished(true);
                    final float x = ev.getX();
                    final float y = ev.getY();
                    lastTouchX = x;
                    lastTouchY = y;
                    scaleFocusStartX = 0;
                    scaleFocusStartY = 0;
                    activePointerId = ev.getPointerId(0);
                    AA.Stop(1);
                    AA.disable();
                    gestureScale = scale;
                    setControlsEnabled(false);
                    break;
                }

                case MotionEvent.ACTION_POINTER_UP: {
                    // Decodes which pointer lifted; if it was the active one, the other pointer
                    // (index 1 or 0) takes over and lastTouch moves to it so the next move does
                    // not jump.
                    final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    final int pointerId = ev.getPointerId(pointerIndex);
                    scaleFocusStartX = 0;
                    scaleFocusStartY = 0;
                    if (pointerId == activePointerId) {
                        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        lastTouchX = ev.getX(newPointerIndex);
                        lastTouchY = ev.getY(newPointerIndex);
                        activePointerId = ev.getPointerId(newPointerIndex);
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {

                    final int pointerIndex = ev.findPointerIndex(activePointerId);
                    final float x = ev.getX(pointerIndex);
                    final float y = ev.getY(pointerIndex);
                    AA.Stop(1);
                    AA.disable();
                    useCache = false;
                    if (!scaleDetector.isInProgress()) {
                        // Near scale 1 a drag does not pan the image.
                        if (scale < 1.01) {
                            break;
                        }
                        final float dx = x - lastTouchX;
                        final float dy = y - lastTouchY;

                        Log.i("AA", String.valueOf(100.0f / (viewWidth / panX)));

                        // past an edge the drag is damped by how far it already went
                        if (!(contentWidth < viewWidth)) {
                            // Between both edges, the drag moves the image one to one.
                            if (panX < 0 && panX + scaledWidth > viewWidth) {
                                panX += dx;
                            } else {
                                if (panX > 0) {
                                    // Past the left edge, the divisor is 1 + 100 * panX /
                                    // viewWidth. For example, viewWidth 1000 and panX 100 give 11,
                                    // so a 22-pixel drag moves the image 2 pixels.
                                    panX += dx / (1 + (100.0f / (viewWidth / panX)));
                                } else {
                                    // The same damping applies past the right edge, using the gap
                                    // between the image's right edge and the view's edge.
                                    panX += dx / (1 + (100.0f / (viewWidth / (viewWidth - (panX + scaledWidth)))));
                                }
                            }
                        }
                        if (!(contentHeight < viewHeight)) {
                            if (panY < 0 && panY + scaledHeight > viewHeight) {
                                panY += dy;
                            } else {
                                if (panY > 0) {
                                    panY += dy / (1 + (100.0f / (viewHeight / panY)));
                                } else {
                                    panY += dy / (1 + (100.0f / (viewHeight / (viewHeight - (panY + scaledHeight)))));
                                }
                            }
                        }
                        invalidate();
                    }

                    lastTouchX = x;
                    lastTouchY = y;
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    if (ImageDetailActivity.activeInstance != null) {
                        // Lifting a finger stops any running slideshow of the current activity.
                        ImageDetailActivity.activeInstance.stopSlideshow();
                    }
                    if (fitToView) {
                        AA.Stop(1);
                        AA.disable();
                    }
                    // A lift that no detector consumed and that is not during a zoom animation
                    // clamps the position and runs a zero-velocity fling to settle into bounds.
                    if (!gestureHandled && !animating) {
                        clampPosition(false);
                        if (contentWidth > 0) {
                            startFling(0, 0, viewWidth, viewHeight);
                        }
                        invalidate();
                        if (fitToView) {
                            activePointerId = INVALID_POINTER_ID;
                        }
                    }
                    break;
                }

                case MotionEvent.ACTION_CANCEL: {
                    // A cancelled gesture drops the active pointer.
                    activePointerId = INVALID_POINTER_ID;
                    break;
                }
            }
        }
        return handled;
    }

}
