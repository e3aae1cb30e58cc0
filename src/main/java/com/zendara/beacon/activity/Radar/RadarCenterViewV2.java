/*
 * Draws a circular radar with three red rings, a crosshair, a green sweep-gradient disc turned by
 * a shared Matrix, and a marker for each monitored kid in range. start() loads the default head
 * bitmap, sets isStart and launches a ScanThread. Every 200 ms that thread advances the angle,
 * rewrites the matrix under the matrix lock and posts an invalidate, and onDraw reads the matrix
 * under the same lock. stop() clears isStart and interrupts the thread, and markers are drawn only
 * while isStart is true.
 */
package com.zendara.beacon.activity.Radar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.zendara.beacon.R;
import com.zendara.beacon.activity.MainActivity;
import com.zendara.beacon.domain.IdaKidInfo;
import com.zendara.beacon.util.Tools;

import java.util.List;

public class RadarCenterViewV2 extends FrameLayout {

	private int viewSize = 500;
	private volatile boolean isStart = false;
	private Paint mPaintLine;
	private Paint mPaintSector;
	private Paint mPaintKid;
	// 扫描线程
	private ScanThread mThread = null;
	// 开始角度
	private int start = 0;
	private final int paintWidth = 2;

	private Bitmap mapKid = null;

	// 默认头像偏移
	private int mapOffSet = 30;

	private int headViewSize = 60;
	private boolean bDrawFinish = true;

	/**
	 * Sweeps around the centre from color 0 (fully transparent) to opaque green; the centre is
	 * fixed when the shader is built, so setViewSize builds a new one.
	 */
	private Shader mShader = new SweepGradient(viewSize >> 1, viewSize >> 1, 0,
			0xff00ff00);

	public RadarCenterViewV2(Context context) {
		super(context);
		init();
		mapOffSet = Tools.dip2px(context, mapOffSet);
	}

	public RadarCenterViewV2(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		initPaint();
		setBackgroundColor(Color.TRANSPARENT);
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
		mShader = new SweepGradient(viewSize >> 1, viewSize >> 1, 0, 0xff00ff00);
		this.setMeasuredDimension(viewSize, viewSize);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure specs are ignored, so the view is always a viewSize square.
		this.setMeasuredDimension(viewSize, viewSize);
	}

	public void loadKidDefaultMap() {
		mapKid = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.detail_default_icon);
		mapKid = Tools.zoomImage(mapKid, headViewSize, headViewSize);
	}

	public void start() {
		if (!isStart) {
			mThread = new ScanThread();
			loadKidDefaultMap();
			// set before the thread starts: its loop runs only while isStart is true
			isStart = true;
			mThread.start();
		}
		bDrawFinish = true;
	}

	public void stop() {
		if (isStart) {
			isStart = false;
			mThread.interrupt();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A pass paints only while bDrawFinish is true; it is cleared at the start of the pass and
		// set again at the end, and start() also sets it.
		if (bDrawFinish) {
			bDrawFinish = false;

			super.onDraw(canvas);
			int halfRadaSize = viewSize >> 1;
			int innerRing = (int) (halfRadaSize * 0.333);
			int middleRing = (int) (halfRadaSize * 0.666);
			canvas.drawCircle(halfRadaSize, halfRadaSize, innerRing, mPaintLine);
			canvas.drawCircle(halfRadaSize, halfRadaSize, middleRing,
					mPaintLine);
			canvas.drawCircle(halfRadaSize, halfRadaSize, halfRadaSize - 1,
					mPaintLine);
			canvas.drawLine(halfRadaSize, 0, halfRadaSize, viewSize, mPaintLine);
			canvas.drawLine(0, halfRadaSize, viewSize, halfRadaSize, mPaintLine);
			mPaintSector.setShader(mShader);

			canvas.save();
			synchronized (matrix) {
				canvas.concat(matrix);
			}
			canvas.drawCircle(halfRadaSize, halfRadaSize, halfRadaSize - 2,
					mPaintSector);
			// Returns to the initial save level, so the rotation applies to the sweep disc only
			// and not to the markers drawn next.
			canvas.restoreToCount(1);
			drawFoundBLE(mPaintKid, canvas);
			bDrawFinish = true;
		}
	}

	/**
	 * PERV is pi / 6, a 30 degree step between marker slots; the three distances split the range
	 * into green, yellow and red bands in the units of getNearestDistance.
	 */
	public int NUM_VERTEX = 6;
	public float PI = (float) Math.PI;
	public float HOPI = PI / 2;
	public float PERV = PI / NUM_VERTEX;
	public float MAX_SCANNING_DIS = 30;
	public float SAFE_SCANNING_DIS = 10;
	public float WARNING_SCANNING_DIS = 20;

	void drawFoundBLE(Paint paint, Canvas canvas) {
		if (mapKid != null) {
			if (isStart) {
				int index = 0;
				int halfRadaSize = viewSize >> 1;
				List<IdaKidInfo> beacons = MainActivity.mainActivity
						.getKidOfMonitored();
				if (beacons != null) {
					for (IdaKidInfo tempBeacon : beacons) {
						// index counts only kids that are actually drawn, so each in-range kid
						// takes the next angular slot in list order.
						if (tempBeacon != null && tempBeacon.isCare()
								&& tempBeacon.isFound()) {
							// 当前蓝牙扫描信号范围低于 最大设计范围；则显示
							// 否则意味着目标已离开 ，应停止显示
							if (tempBeacon.getNearestDistance() < MAX_SCANNING_DIS) {
								double distance = tempBeacon
										.getNearestDistance();
								// 根据比例来确定该距离在雷达横切面占的像素
								int disView = (int) (halfRadaSize * distance / MAX_SCANNING_DIS);
								// 根据index确定其正余弦值
								int x;
								int y;
								double hi;
								// Even and odd slots use mirrored formulas; with disView 125 and
								// centre 250, index 0 gives hi = pi/2 and the point (250, 125),
								// index 1 gives hi = 2pi/3 and (312, 142), and index 2 gives hi =
								// pi/6 and (358, 188).
								if (index % 2 == 0) {
									hi = HOPI - PERV * index;
									x = halfRadaSize
											+ (int) (disView * Math
													.cos(hi));
									y = halfRadaSize
											- (int) (disView * Math
													.sin(hi));

								} else {
									hi = HOPI + PERV * index;
									x = halfRadaSize
											- (int) (disView * Math
													.cos(hi));
									y = halfRadaSize
											- (int) (disView * Math
													.sin(hi));
								}
								// 根据当前距离所在范围来定其颜色
								paint.setColor(Color.RED);
								// Red is the default; a distance of 15 falls in the 10 to 20 band
								// and draws yellow.
								if (distance < SAFE_SCANNING_DIS)
									paint.setColor(Color.GREEN);
								else if (distance < WARNING_SCANNING_DIS)
									paint.setColor(Color.YELLOW);
								else if (distance < MAX_SCANNING_DIS)
									paint.setColor(Color.RED);

								// The name, head image and ring share one offset; the one-argument
								// constructor converts it from 30 dp to pixels, while the
								// attribute constructor keeps 30.
								canvas.drawText(tempBeacon.getName(), x
										- mapOffSet, y - mapOffSet, paint);
								canvas.drawBitmap(getKidMap(tempBeacon), x
										- mapOffSet, y - mapOffSet, paint);
								canvas.drawCircle(x, y, mapOffSet, paint);

								index++;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Fetches the kid's thumbnail by image URL at 60 by 60, passing mapKid as the last argument,
	 * then rounds its corners with radius 30.
	 */
	public Bitmap getKidMap(IdaKidInfo tempBeacon) {
		return Tools.getRoundCornerImage(Tools.getShareThumb(getContext(),
				tempBeacon.getImgURL(), headViewSize, headViewSize, mapKid),
				headViewSize / 2);
	}

	// 内部类 扫描线程
	protected class ScanThread extends Thread {

		/**
		 * Captured when the thread is built, so after a size change the rotation centre moves only
		 * with a thread that start() creates after stop().
		 */
		int halfRadaSize = viewSize >> 1;

		@Override
		public void run() {
			// The loop runs only while isStart is true. stop ends it by clearing the flag and
			// interrupting its sleep, so a quick start again cannot keep this thread running.
			while (isStart) {

				// Five degrees per 200 ms tick is 25 degrees a second, so a full turn takes 72
				// ticks, or 14.4 seconds.
				start = start + 5;

				synchronized (matrix) {
					matrix.reset();
					matrix.postRotate(start, halfRadaSize, halfRadaSize);
				}

				postInvalidate();
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	}

	private Matrix matrix = new Matrix();
}
