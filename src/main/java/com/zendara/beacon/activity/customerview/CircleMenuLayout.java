/*
 * Places menu items on an arc around a square area, with an optional center child, and lets the
 * user turn the arc by dragging or flinging. One shared value, mStartAngle, ties the parts
 * together: adapteStartAngle resets it from the item count, dispatchTouchEvent and
 * AutoFlingRunnable shift it, and each requestLayout makes onLayout place the ring items from it.
 * Three maps link each item's image view, its IdaKidInfo and its tip button. addMenuItem fills the
 * maps, removeView empties them, and notifyKidDataChange reads them to tint images and show
 * counts.
 */
package com.zendara.beacon.activity.customerview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.zendara.beacon.ImageLoader.ImageLoaderWrapper;
import com.zendara.beacon.ImageLoader.RoundedViewAware;
import com.zendara.beacon.R;
import com.zendara.beacon.domain.IdaKidInfo;
import com.zendara.beacon.util.ConstantTable;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;

/**
 * 自定义的圆形控件
 */
public class CircleMenuLayout extends ViewGroup {

    /**
     * With these defaults a ring item is 80/480 = 1/6 of the side, the center item 220/480 ≈ 0.46
     * and the padding 7/480. The static final ratio below reads itemSize and circleSize once, when
     * the class is initialized, so later changes to them do not reach it.
     */
    static float itemSize = 80.0f;//菜单项图标的宽度和高度
    static float circleSize = 480.0f;//外层大圈
    static float circleButton = 220.0f;//中心圈的大小

    // 该容器内child item的默认尺寸比例
    private static final float RADIO_DEFAULT_CHILD_DIMENSION = itemSize / circleSize;
    private float RADIO_DEFAULT_CENTERITEM_DIMENSION = circleButton / circleSize;

    // 容器的内边距,无视padding属性，如需边距请用该变量
    private static final float RADIO_PADDING_LAYOUT = 7 / circleSize;

    // 菜单的个数
    private int mMenuItemCount;
    // 如果旋转角度小于该值，则认为是onclick
    private static final int NOCLICK_VALUE = 3;

    /**
     * 容器的尺寸
     */
    private int mRadius;
    /**
     * 上一次触摸的位置
     */
    private float mLastX;
    private float mLastY;
    /**
     * Degrees turned since the last ACTION_DOWN; ACTION_UP uses it to tell a click from a drag
     * and, with mDownTime, to derive the fling speed.
     */
    private float mTmpAngle;
    private long mDownTime;
    private static final int FLINGABLE_VALUE = 300;
    // 当每秒移动角度达到该值时，认为是快速移动
    private int mFlingableValue = FLINGABLE_VALUE;
    // 容器的内边距
    private float mPadding = 0;
    // 布局时的开始角度
    private double mStartAngle = 0;

    // Menu item点击的回调接口
    private OnMenuItemClickListener mOnMenuItemClickListener;

    // Menu item的布局Id
    private int mMenuItemLayoutId = R.layout.circle_menu_item;

    /**
     * mKidMapView and mViewMapKid are inverse maps between a kid and its item's image view, not
     * the item's root view; mKidMapTip holds the tip button for the same kid. Lookups depend on
     * IdaKidInfo's equals and hashCode.
     */
    private HashMap<IdaKidInfo, View> mKidMapView;
    private HashMap<View, IdaKidInfo> mViewMapKid;
    private HashMap<IdaKidInfo, View> mKidMapTip;

    public CircleMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Clears inherited padding, because placement uses mPadding instead.
        setPadding(0, 0, 0, 0);

        mKidMapView = new HashMap<IdaKidInfo, View>();
        mViewMapKid = new HashMap<View, IdaKidInfo>();
        mKidMapTip = new HashMap<IdaKidInfo, View>();

    }

    public HashMap<View, IdaKidInfo> getKidFromMapView() {
        return mViewMapKid;
    }

    public HashMap<IdaKidInfo, View> getViewFromMapKid() {
        return mKidMapView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int resWidth = 0;
        int resHeight = 0;

        /**
         * 根据传入的参数，分别获取测量模式和测量值
         */
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        /**
         * 如果宽或者高的测量模式非精确值
         */
        if (widthMode != MeasureSpec.EXACTLY
                || heightMode != MeasureSpec.EXACTLY) {
            // 主要设置为背景图的高度
            resWidth = getSuggestedMinimumWidth();
            // 如果未设置背景图片，则设置为屏幕宽高的默认值
            resWidth = resWidth == 0 ? getDefaultWidth() : resWidth;

            resHeight = getSuggestedMinimumHeight();
            // 如果未设置背景图片，则设置为屏幕宽高的默认值
            resHeight = resHeight == 0 ? getDefaultWidth() : resHeight;
        } else {
            /**
             * 如果都设置为精确值，则直接取小值；
             */
            resWidth = resHeight = Math.min(widthSize, heightSize);
        }

        // mRadius is then the full side length, not half of it: onLayout puts the center at
        // mRadius / 2. For a 480 x 480 view, ring items get 80, the center item 220 and mPadding
        // 7.
        setMeasuredDimension(resWidth, resHeight);

        /**
         * 获得容器尺寸
         */
        mRadius = Math.max(getMeasuredWidth(), getMeasuredHeight());

        /**
         * menu item数量
         */
        final int count = getChildCount();

        /**
         * menu item的尺寸(方形)
         */
        int childSize = (int) (mRadius * RADIO_DEFAULT_CHILD_DIMENSION);



        int childMode = MeasureSpec.EXACTLY;

        // 迭代测量
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);

            if (child.getVisibility() == GONE) {
                continue;
            }
            int makeMeasureSpec = 0;
            // The child with the center id gets its own larger size; every other visible child
            // gets the ring size.
            if (child.getId() == R.id.id_circle_menu_item_center) {
                makeMeasureSpec = MeasureSpec.makeMeasureSpec(
                        (int) (mRadius * RADIO_DEFAULT_CENTERITEM_DIMENSION), childMode);
            } else {
                makeMeasureSpec = MeasureSpec.makeMeasureSpec(childSize, childMode);
            }

            child.measure(makeMeasureSpec, makeMeasureSpec);
        }

        // This is recomputed on every measure, so a value passed to setPadding(float) lasts only
        // until the next measure pass.
        mPadding = RADIO_PADDING_LAYOUT * mRadius;

    }

    /**
     * 设置menu item点击事件
     *
     * @param mOnMenuItemClickListener
     */
    public void setOnMenuItemClickListener(OnMenuItemClickListener mOnMenuItemClickListener) {
        this.mOnMenuItemClickListener = mOnMenuItemClickListener;
    }

    private double setAngle2Grid44(double angle) {
        return angle;
    }

    /**
     * Snaps an angle into 24-degree bands. For example, -50 is not above -43 but is above -67, so
     * it becomes -66; angles at or below -139 keep the initial -42.
     */
    private double setAngle2Grid45(double angle) {
        double adjustAngle = -42;
        if (angle > -43) {
            adjustAngle = -42;
        } else if (angle > -67) {
            adjustAngle = -66;
        } else if (angle > -91) {
            adjustAngle = -90;
        } else if (angle > -115) {
            adjustAngle = -114;
        } else if (angle > -139) {
            adjustAngle = -138;
        }
        return adjustAngle;
    }

    /**
     * 设置0, 0位于左上角
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int layoutRadius = mRadius;
        // Laying out the child views
        final int childCount = getChildCount();
        // With fewer than two children nothing is placed, not even the center item.
        if (childCount < 2) {
            return;
        }
        /**
         * menu item的尺寸
         */
        int cWidth = (int) (layoutRadius * RADIO_DEFAULT_CHILD_DIMENSION);
        // The step divides 120 degrees by every child but one, which assumes exactly one child is
        // the center item. With the center plus three ring items the step is -40, and from the
        // start angle -20 the items land at -50, -90 and -130 degrees, symmetric about straight
        // up.
        float angleStep = -120.0F / (getChildCount() - 1);

        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            if (child.getId() == R.id.id_circle_menu_item_center) {
                continue;
            } else if (child.getVisibility() == GONE) {
                continue;
            }

            // Each placed item adds angleStep. With childCount-1 ring items that adds up to -120,
            // so this modulo returns the start to its pre-layout value on the next pass. Java
            // keeps the sign, so -135 % 120 = -15.
            mStartAngle %= 120;
            // The -30 offset makes a single item, whose start is -60, sit at -90, which is
            // straight up because screen y grows downward.
            double newAngle = mStartAngle - 30;
            // 计算，中心点到menu item中心的距离
            float tmp = layoutRadius / 2f - cWidth / 2f - mPadding;
            // tmp cosa 即menu item中心的x的坐标
            int left = layoutRadius / 2
                    + (int) Math.round(tmp
                    * Math.cos(Math.toRadians(newAngle)) - 1 / 2f
                    * cWidth);
            // tmp sina 即menu item的y的坐标
            int top = layoutRadius / 2
                    + (int) Math.round(tmp
                    * Math.sin(Math.toRadians(newAngle)) - 1 / 2f
                    * cWidth);

            // Worked case for a side of 480 and angle -90: tmp = 240 - 40 - 7 = 193, left = 240 +
            // round(0 - 40) = 200 and top = 240 + round(-193 - 40) = 7, so the item's top edge
            // sits exactly mPadding below the border.
            child.layout(left, top, left + cWidth, top + cWidth);
            // 叠加角度
            mStartAngle += angleStep;
        }


        View cView = findViewById(R.id.id_circle_menu_item_center);
        if (cView != null) {
            // The listener is set again on every layout pass; it forwards taps on the center item
            // to itemCenterClick.
            cView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnMenuItemClickListener != null) {
                        mOnMenuItemClickListener.itemCenterClick(v);
                    }
                }
            });

            // 设置center item位置
            int cl = layoutRadius / 2 - cView.getMeasuredWidth() / 2;
            int cr = cl + cView.getMeasuredWidth();
            // The same offset serves for left and top, which centers the item only because the
            // area is treated as a square of side mRadius.
            cView.layout(cl, cl, cr, cr);
        }

    }

    /**
     * 根据手指的移动旋转菜单，快速移动时自动滚动
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = x;
                mLastY = y;
                mDownTime = System.currentTimeMillis();
                mTmpAngle = 0;

                // 如果当前已经在快速滚动
                if (isFling) {
                    // 移除快速滚动的回调
                    removeCallbacks(mFlingRunnable);
                    isFling = false;
                    // Returning true swallows the touch that stops a fling, so no child sees it as
                    // a click.
                    return true;
                }


                break;
            case MotionEvent.ACTION_MOVE:

                // 获得开始的角度
                float start = getAngle(mLastX, mLastY);
                // 获得当前的角度
                float end = getAngle(x, y);

                // 如果是一、四象限，则直接end-start
                if (getQuadrant(x, y) == 1 || getQuadrant(x, y) == 4) {
                    // getAngle comes from asin and only spans -90 to 90, which cannot tell the
                    // left half from the right. So in quadrants 2 and 3, the left half, the
                    // difference is negated, and a clockwise drag adds positive degrees on either
                    // side.
                    mStartAngle += end - start;
                    mTmpAngle += end - start;
                } else {
                    // 二、三象限，角度值取反
                    mStartAngle += start - end;
                    mTmpAngle += start - end;
                }
                // 重新布局
                requestLayout();
                mLastX = x;
                mLastY = y;
                break;

            // Example: 60 degrees turned in 100 ms gives 600 degrees per second, above the default
            // 300, so a fling is posted and the release is consumed.
            case MotionEvent.ACTION_UP:
                // 计算，每秒移动的角度
                float anglePerSecond = mTmpAngle * 1000
                        / (System.currentTimeMillis() - mDownTime);

                // 如果达到该值认为是快速移动
                if (Math.abs(anglePerSecond) > mFlingableValue && !isFling) {

                    // post一个任务，去自动滚动
                    post(mFlingRunnable = new AutoFlingRunnable(anglePerSecond));
                    return true;
                }

                // 如果当前旋转角度超过该值，则不再当作点击
                if (Math.abs(mTmpAngle) > NOCLICK_VALUE) {
                    // Consuming the release after more than 3 degrees keeps children from treating
                    // the drag as a click; smaller turns reach super and can fire an item's
                    // listener.
                    return true;
                }
                break;
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Claiming every event keeps the gesture flowing to this layout even when it starts
        // outside any clickable child, so dragging works anywhere in the area.
        return true;
    }

    /**
     * @return 根据触摸的位置，计算角度
     */
    private float getAngle(float xTouch, float yTouch) {
        // Measured from the center at mRadius / 2. With mRadius 480, a touch at (240, 0) gives x =
        // 0, y = -240 and asin(-1) = -90 degrees, and a touch at (480, 240) gives 0.
        double x = xTouch - (mRadius / 2d);
        double y = yTouch - (mRadius / 2d);
        return (float) (Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI);
    }

    /**
     * 根据当前位置，计算象限
     *
     * @param x
     * @param y
     * @return
     */
    private int getQuadrant(float x, float y) {
        // Quadrants as seen on screen: 1 is upper right, 2 upper left, 3 lower left and 4 lower
        // right. Points on the center lines count as right or lower.
        int tmpX = (int) (x - mRadius / 2);
        int tmpY = (int) (y - mRadius / 2);
        if (tmpX >= 0) {
            return tmpY >= 0 ? 4 : 1;
        } else {
            return tmpY >= 0 ? 3 : 2;
        }

    }

    /**
     * 是否正在快速滚动
     */
    private boolean isFling;

    /**
     * Kept so ACTION_DOWN can remove the posted runnable; isFling, raised by the runnable itself,
     * tells it to do so.
     */
    private AutoFlingRunnable mFlingRunnable;

    private void autoCenter() {
    }

    /**
     * 清空并重新添加菜单项
     */
    public void setMenuItemFromKid(List<IdaKidInfo> kidInfoList) {
        // The items added earlier leave the ring before the maps that find them are cleared.
        for (View img : mViewMapKid.keySet()) {
            // super.removeView is used because the override would change mViewMapKid during this
            // iteration over its keySet and would decrement mMenuItemCount, which is reset below
            // anyway.
            super.removeView((View) img.getParent());
        }
        mKidMapView.clear();
        mViewMapKid.clear();
        mKidMapTip.clear();

        mMenuItemCount = 0;
        addMenuItems(kidInfoList);
    }

    /**
     * 设置MenuItem的布局文件
     */
    public void setMenuItemLayoutId(int mMenuItemLayoutId) {
        this.mMenuItemLayoutId = mMenuItemLayoutId;
    }

    /**
     * 添加菜单项
     *
     */
    private void addMenuItems(List<IdaKidInfo> mIdaKidInfoList) {

        for (IdaKidInfo kidInfo : mIdaKidInfoList) {
            addMenuItem(kidInfo);
        }
    }

    public void addMenuItem(IdaKidInfo kidInfo) {
        // Once five items are counted, later calls return before counting.
        if (mMenuItemCount > 4) { //max 5
            return;
        }
        if (kidInfo != null) {

            /**
             * 根据用户设置的参数，初始化view
             */
            LayoutInflater mInflater = LayoutInflater.from(getContext());

            // The item is inflated with this layout as parent for its layout params but not
            // attached, so addView below adds it exactly once.
            View view = mInflater.inflate(mMenuItemLayoutId, this, false);
            RoundedImageView iv = (RoundedImageView) view
                    .findViewById(R.id.id_circle_menu_item_image);
            Button bt = (Button) view.findViewById(R.id.id_circle_menu_item_tip);
            // The tip stays hidden until notifyKidDataChange shows a count.
            bt.setVisibility(INVISIBLE);
            if (iv != null) {
                iv.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(kidInfo.getImgURL(), new RoundedViewAware(iv),
                        ImageLoaderWrapper.getWrapper().getOptions());
                iv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnMenuItemClickListener != null) {
                            // The position is always 0, so a listener can tell items apart only by
                            // the view, for example through getKidFromMapView.
                            mOnMenuItemClickListener.itemClick(v, 0);
                        }
                    }
                });
            }

            addView(view);
            // Both removal paths remove the image's parent, so the image must be a direct child of
            // the item layout's root.
            mViewMapKid.put(iv, kidInfo);
            mKidMapView.put(kidInfo, iv);
            mKidMapTip.put(kidInfo, bt);
        }
        // A null kidInfo adds no view but still takes one of the five slots and moves the start
        // angle.
        mMenuItemCount++;
        adapteStartAngle();
    }

    public void removeMenuItem(IdaKidInfo kid) {
        View img = mKidMapView.get(kid);
        if (img != null) {
            // Goes through the overridden removeView, which also updates the count, the maps and
            // the start angle.
            removeView((View) img.getParent());
        }
    }


    @Override
    public void removeView(View view) {
        super.removeView(view);
        // Decrements for every view removed through this method, whether it is a menu item or not.
        mMenuItemCount--;

        RoundedImageView rdImg = (RoundedImageView) view
                .findViewById(R.id.id_circle_menu_item_image);
        IdaKidInfo kid = mViewMapKid.get(rdImg);
        if (kid != null) {
            mKidMapView.remove(kid);
            mViewMapKid.remove(rdImg);
            mKidMapTip.remove(kid);
        }
        // At zero items the previous start angle is kept.
        if (mMenuItemCount >= 1) {
            adapteStartAngle();
        }
    }

    private void adapteStartAngle() {
        // Each value centers the ring about -90 once onLayout applies its -30 offset. For example,
        // 2 items start at -30 and land at -60 and -120, and 4 items start at -15 and land at -45,
        // -75, -105 and -135.
        if (mMenuItemCount == 5) {
            mStartAngle = 0;
        } else if (mMenuItemCount == 4) {
            mStartAngle = -15;
        } else if (mMenuItemCount == 3) {
            mStartAngle = -20;
        } else if (mMenuItemCount == 2) {
            mStartAngle = -30;
        } else if (mMenuItemCount == 1) {
            mStartAngle = -60;
        } else {
            mStartAngle = 0;
        }
    }


    /**
     * 如果每秒旋转角度达到该值，则自动滚动
     *
     */
    private class AutoFlingRunnable implements Runnable {

        private float angelPerSecond;

        public AutoFlingRunnable(float velocity) {
            this.angelPerSecond = velocity;
        }

        /**
         * Each frame, 30 ms apart, turns the ring by a thirtieth of the speed and divides the
         * speed by 1.0666. From 600 degrees per second the first frame turns 20 degrees, and the
         * speed drops under 20 after about 53 frames, roughly 1.6 seconds.
         */
        public void run() {
            // 如果小于20,则停止
            if ((int) Math.abs(angelPerSecond) < 20) {
                isFling = false;
                return;
            }
            isFling = true;
            // 不断改变mStartAngle，让其滚动，/30为了避免滚动太快
            mStartAngle += (angelPerSecond / 30);
            // 逐渐减小这个值
            angelPerSecond /= 1.0666F;
            // The runnable reposts itself; ACTION_DOWN removes it through mFlingRunnable.
            postDelayed(this, 30);
            // 重新布局
            requestLayout();

        }

    }

    /**
     * 设置滑动的阀值，大于该值，自动滚动
     *
     */
    public void setFlingableValue(int mFlingableValue) {
        this.mFlingableValue = mFlingableValue;
    }

    /**
     * 设置内边距
     *
     */
    public void setPadding(float mPadding) {
        this.mPadding = mPadding;
    }



    /**
     * 获得默认该layout的尺寸
     *
     */
    private int getDefaultWidth() {
        WindowManager wm = (WindowManager) getContext().getSystemService(
                Context.WINDOW_SERVICE);

        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        // Uses the shorter screen side in pixels, so the default square fits in either
        // orientation.
        return Math.min(outMetrics.widthPixels, outMetrics.heightPixels);
    }

    /**
     * 菜单的点击事件接口
     *
     */
    public interface OnMenuItemClickListener {
        void itemClick(View view, int pos);

        void itemCenterClick(View view);
    }


    public void notifyDatasetChange(List<IdaKidInfo> idaKidInfoList) {
        for (IdaKidInfo kid : idaKidInfoList) {
            notifyKidDataChange(kid);
        }
    }

    /**
     * Reloads only the image from the kid's current URL; the color filter, tip and border are left
     * to notifyKidDataChange.
     */
    public void updateCircleMenuIcon(IdaKidInfo kid) {
        if (kid != null) {
            RoundedImageView img = (RoundedImageView) mKidMapView.get(kid);
            if (img != null) {
                ImageLoader.getInstance()
                        .displayImage(kid.getImgURL(), new RoundedViewAware(img),
                                ImageLoaderWrapper.getWrapper().getOptions());
            }
        }
    }

    /**
     * Kids without an image in mKidMapView are ignored. A kid not cared for is greyed with
     * TOGGLE_OFF_COLOR_FILTER and its tip is hidden. A cared-for kid is shown in full color, with
     * the number of getWatchers4Delay entries on the tip when there are any. The red or grey
     * border depends only on that count, not on isCare.
     */
    public void notifyKidDataChange(IdaKidInfo kid) {
        if (kid != null) {
            RoundedImageView img = (RoundedImageView) mKidMapView.get(kid);
            if (img != null) {
                Button bt = (Button) mKidMapTip.get(kid);
                if (kid.isCare() == false) {
                    img.setColorFilter(ConstantTable.TOGGLE_OFF_COLOR_FILTER);

                    if (bt != null) {
                        bt.setVisibility(INVISIBLE);
                    }
                } else {
                    img.setColorFilter(null);

                    if (bt != null) {
                        if (kid.getWatchers4Delay().size() > 0) {
                            bt.setText(String.valueOf(kid.getWatchers4Delay().size()));
                            bt.setVisibility(View.VISIBLE);
                        } else {
                            bt.setVisibility(INVISIBLE);
                        }
                    }
                }
                if (kid.getWatchers4Delay().size() > 0) {
                    img.setBorderColor(Color.RED);
                } else {
                    img.setBorderColor(Color.GRAY);
                }
            }
        }
    }
}
