/*
 * Draws a semicircular radar: three concentric ring arcs centred on the bottom middle of a square
 * view, a gradient fan, a scan wedge that bounces between two angles, and icons for one kid and
 * the user. start() loads the bitmaps and launches a thread that moves the shared scan angle one
 * degree every 15 ms and requests a redraw. onDraw reads that angle and direction to paint the
 * wedge. The kid icon sits on the vertical centre line, lower for nearer distances; stop()
 * interrupts the thread.
 */
package com.zendara.beacon.activity.Radar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.zendara.beacon.R;
import com.zendara.beacon.domain.IdaKidInfo;
import com.zendara.beacon.util.Tools;
import com.zendara.beacon.util.nethelper.network.NetServiceHelper;

public class RadarView extends FrameLayout {
    /**
     * Side length in pixels of the square view and radius of the radar circle; 500 until
     * setViewSize replaces it.
     */
    private int viewSize = 500;  //这个是框架的全部view
    private Paint mPaintLine, mPaintSector, mPaintKid;
    private volatile boolean isStart = false;
    private ScanThread mThread = null;
    /**
     * Current wedge edge in degrees, written by ScanThread and read by onDraw; at 0 the thread's
     * first step snaps it to mStartAngle.
     */
    private int start = 0;
    private final int paintWidth = 2;
    private Shader mShader;
    private Matrix matrix;
    /**
     * True while the wedge grows from mStartAngle, false while it shrinks back.
     */
    private boolean bFoward = true;
    public float PI = (float) Math.PI;
    public float MAX_SCANNING_DIS = 30; //最大的扫描距离
    private Bitmap mapUser = null, mapKid = null;
    private int mapOffSet = 30;
    private int headViewSize = 60;
    /**
     * Skips nested draws; start() resets it to true.
     */
    private boolean bDrawFinish = true;
    private boolean mbSetViewSize = false;

    private Context mCt;
    /*
     *  定义半圆起始角度
     * */
    private float mStartAngle = 70;
    /**
     * Used as the sweep length, not an absolute end: the scan runs from mStartAngle to mStartAngle
     * + mEndAngle, 70 to 180 by default.
     */
    private float mEndAngle = 110;
    Shader mRadialGradient = null;
    private IdaKidInfo mKidInfo = null;

    /***
     * 设置雷达的view 起始 角度
     *
     * @param degress 滑动的角度
     */
    public void setArcStartAngle(int degress) {
        // Start 180 with sweep 180 runs clockwise from the left through the top, the upper half of
        // the circle; start is reset to the left edge.
        mStartAngle = 180;
        mEndAngle = 180;
        start = (int) mStartAngle;
    }

    /***
     * 设置 需要扫描的 kid id
     *
     * @param kidInfo
     */
    public void setScanKid(IdaKidInfo kidInfo) {
        mKidInfo = kidInfo;
    }

    private void init() {

        // Converts dp to pixels, e.g. 30 dp at density 2 gives 60 px.
        mapOffSet = Tools.dip2px(mCt, mapOffSet);
        headViewSize = Tools.dip2px(mCt, headViewSize);
        initPaint();
        setBackgroundColor(Color.TRANSPARENT);

    }

    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mCt = context;
        mShader = new SweepGradient(viewSize >> 1, viewSize, 0, 0xffffffff);
        matrix = new Matrix();
        init();
    }

    public RadarView(Context context) {
        super(context);
        this.mCt = context;
        mShader = new SweepGradient(viewSize >> 1, viewSize, 0, 0xffffffff);
        matrix = new Matrix();

        init();
    }

    private void initPaint() {
        mPaintLine = new Paint();
        mPaintLine.setStrokeWidth(paintWidth);
        mPaintLine.setAntiAlias(true);
        mPaintLine.setStyle(Paint.Style.STROKE);
        mPaintLine.setColor(0xffff0000);

        mPaintSector = new Paint();
        mPaintSector.setColor(0x9d00ff00);
        mPaintSector.setAntiAlias(true);

        mPaintKid = new Paint();
        mPaintKid.setColor(0xffffff00);
        mPaintKid.setAntiAlias(true);
        mPaintKid.setStyle(Paint.Style.STROKE);

        mPaintKid.setStrokeWidth(1);
    }

    public void setViewSize(int size) {
        viewSize = size;
        // Transparent at angle 0 fading to white, centred on the bottom middle like the arcs.
        mShader = new SweepGradient(viewSize >> 1, viewSize, 0, 0xffffffff);
        setMeasuredDimension(viewSize, viewSize);

        mbSetViewSize = true;

        // Green, yellow and red spread evenly out to radius viewSize; REPEAT restarts the bands
        // beyond it.
        mRadialGradient = new RadialGradient(viewSize >> 1, viewSize, viewSize, new int[]{0xff00ff00, 0xffffff00, 0xffff0000}, null, Shader.TileMode.REPEAT);
    }

    public boolean isSetViewsizeFinish() {
        return mbSetViewSize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Ignores the parent's specs, so the view is always viewSize square.
        setMeasuredDimension(viewSize, viewSize);
    }


    public void loadKidDefaultMap() {
        mapKid = BitmapFactory.decodeResource(getResources(), R.drawable.detail_default_icon);

        mapKid = Tools.zoomImage(mapKid, headViewSize, headViewSize);
        // getKidMap dereferences mKidInfo, so setScanKid must get a non-null kid before start().
        mapKid = getKidMap(mKidInfo);

        mapUser = BitmapFactory.decodeResource(getResources(), R.drawable.person_defult);
        mapUser = Tools.zoomImage(mapUser, headViewSize, headViewSize);
        mapUser = Tools.getShareThumb(getContext(), NetServiceHelper.userImgURL, headViewSize, headViewSize, mapUser);
        mapUser = Tools.getRoundCornerImage(mapUser, headViewSize);
    }

    public void start() {
        if (!isStart) {
            /*
             * 启动绘制线程
             */
            mThread = new ScanThread();
            loadKidDefaultMap();
            // set before the thread starts: its loop runs only while isStart is true
            isStart = true;
            mThread.start();
        }
        // Runs even when already started, so onDraw resumes if the guard was left false.
        bDrawFinish = true;
    }

    public void stop() {
        if (isStart) {
            isStart = false;
            // Ends the thread's sleep so it exits promptly.
            mThread.interrupt();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        /*
         * 没画完不进入下一次绘制
         */
        if (!bDrawFinish) {
            return;
        }
        bDrawFinish = false;
        super.onDraw(canvas);
        int x = viewSize >> 1;
        int y = viewSize;
        y = y * 2;
        float a = viewSize * 0.3333f;
        // Centre (viewSize/2, viewSize), radius viewSize, so the upper half reaches the view's top
        // edge.
        RectF oval = new RectF(-viewSize * 0.5f, 0, y - viewSize * 0.5f, y);
        oval.inset(3, 3);
        mPaintLine.setColor(0xffffffff);
        canvas.drawArc(oval, mStartAngle, mEndAngle, true, mPaintLine);

        // Each inset cuts the radius by a third of viewSize: with viewSize 300 the radii are 297,
        // 197 and 97.
        oval.inset(a, a);
        mPaintLine.setColor(0xffffffff);
        canvas.drawArc(oval, mStartAngle, mEndAngle, true, mPaintLine);

        oval.inset(a, a);
        mPaintLine.setColor(0xffffffff);
        canvas.drawArc(oval, mStartAngle, mEndAngle, true, mPaintLine);

        // Before setViewSize this gradient is null, leaving the fan plain translucent green.
        mPaintSector.setShader(mRadialGradient);
        RectF oval2 = new RectF(-viewSize * 0.5f, 0, y - viewSize * 0.5f, y);
        oval2.inset(3, 3);
        canvas.drawArc(oval2, mStartAngle, mEndAngle, true, mPaintSector);

        mPaintSector.setShader(mShader);
        oval2.set(-viewSize * 0.5f, 0, y - viewSize * 0.5f, y);
        // Forward the wedge spans mStartAngle to start; backward, start to the end. With 180/180
        // and start 270: 180 to 270, or 270 to 360.
        if (bFoward) {
            canvas.drawArc(oval2, mStartAngle, start - mStartAngle, true, mPaintSector);
        } else {
            canvas.drawArc(oval2, start, mStartAngle + mEndAngle - start, true, mPaintSector);
        }

        drawOneKid(mKidInfo, mPaintKid, canvas);
        bDrawFinish = true;
    }

    protected class ScanThread extends Thread {
        int halfRadaSize = viewSize >> 1;


        public void run() {
            while (isStart) {
                // Clamps start and flips direction at either end; a 180-degree pass takes at least
                // about 2.7 s.
                if (start <= mStartAngle) {
                    bFoward = true;
                    start = (int) mStartAngle;
                } else if (start >= mStartAngle + mEndAngle) {
                    bFoward = false;
                    start = (int) (mStartAngle + mEndAngle);
                }
                if (bFoward)
                    start++;
                else
                    start--;

                // postInvalidate because this runs off the UI thread.
                postInvalidate();
                try {
                    Thread.sleep(15);
                } catch (InterruptedException ee) {
                    break;
                }
            }
        }
    }


    /***
     * 在雷达范围上绘制一个kid
     *
     * @param kidInfo 需要绘制的儿童小孩
     * @param paint   需要使用的画笔
     * @param canvas  画个地方
     */
    public void drawOneKid(IdaKidInfo kidInfo, Paint paint, Canvas canvas) {
        // Draws nothing until start() has loaded the bitmaps, nor after stop().
        if (mapKid == null) return;
        if (!isStart) return;
        int x, y;
        int halfRadaSize = viewSize >> 1;
        x = halfRadaSize - mapOffSet;
        y = 0;

        // Other kids keep their icon at the top edge.
        if (kidInfo != null && kidInfo.isCare() && kidInfo.isFound() && kidInfo.getNearestDistance() < MAX_SCANNING_DIS) {
            double distance = kidInfo.getNearestDistance();
            y = viewSize - mapOffSet - headViewSize;

            // With viewSize 600, mapOffSet 60, headViewSize 120: y starts at 420 and distance 15
            // gives p 210, circle centre at 210; distance 0 keeps 420, just above the user icon.
            int p = (int) (distance * y / MAX_SCANNING_DIS);
            y -= p;
            canvas.drawBitmap(mapKid, x, y - mapOffSet, paint);
            canvas.drawCircle(mapOffSet + x, y, mapOffSet, paint);
        } else {
            canvas.drawBitmap(mapKid, x, y, paint);
            canvas.drawCircle(mapOffSet + x, mapOffSet + y, mapOffSet, paint);
        }

        canvas.drawBitmap(mapUser, x, viewSize - mapOffSet * 2, paint);
    }

    /***
     * 构建kid 图 标
     * @param kidInfo
     * @return
     */
    public Bitmap getKidMap(IdaKidInfo kidInfo) {
        // Passes the scaled default bitmap along with the kid's image URL.
        Bitmap kidMap = Tools.getShareThumb(getContext(), kidInfo.getImgURL(), headViewSize, headViewSize, mapKid);

        kidMap = Tools.getRoundCornerImage(kidMap, headViewSize / 2);
        return kidMap;
    }


}
