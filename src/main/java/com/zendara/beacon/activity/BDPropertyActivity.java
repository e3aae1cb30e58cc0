/*
 * Shows a map centred on a kid's location, read from the local session, with a hideable list of
 * nearby points of interest. onCreate picks the layout by map mode and gives up at once if no kid
 * is in the session. loadBDMap builds a round photo bitmap and creates the map, and initData binds
 * an empty list to the adapter. When the map reports ready, and again on every onStart, updateMap
 * recentres the map and loads points whose results replace the list contents. Tapping a list row
 * moves the map to that point and opens its info window.
 */
package com.zendara.beacon.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zendara.beacon.MapController.IdaLBS.IdaLocationInterface;
import com.zendara.beacon.MapController.IdaLBS.IdaLocationUtil;
import com.zendara.beacon.MapController.IdaMap.IdaMapFactory;
import com.zendara.beacon.MapController.IdaMap.IdaMapView;
import com.zendara.beacon.MapController.IdaMapTools;
import com.zendara.beacon.R;
import com.zendara.beacon.activity.customerview.ListItemClickHelp;
import com.zendara.beacon.adapter.BDPropertyAdapter;
import com.zendara.beacon.domain.IdaKidInfo;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.Tools;
import com.zendara.beacon.util.localsession.localSession;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class BDPropertyActivity extends BaseActivity{
    private LinearLayout mDetailLinearlayout;
    private ListView mListView;
    /**
     * Stays null until loadBDMap creates it, which is why onStart, onStop and onDestroy check for
     * null before forwarding.
     */
    private IdaMapView mMapView = null;
    /**
     * The same instance is handed to the adapter in initData and is refilled in place by
     * updateMap's callback.
     */
    private List<IdaMapView.IdaPoiInfo> mListData;
    private BDPropertyAdapter mBDProperty;
    private IdaKidInfo mKidInfo;
    /**
     * Outline bitmap with the kid's rounded photo drawn into it, or the icon_gcoding resource when
     * composing fails.
     */
    private Bitmap bitmap4BD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once and used both for the layout and for createMap, so the layout's map container
        // and the map type agree.
        IdaLocationUtil.MAPMODE mode = IdaMapTools.getInstance().getMapType(this);
        if(mode == IdaLocationUtil.MAPMODE.Baidu)
        {
            setContentView(R.layout.activity_bdproperty_baidu);
        }
        else
        {
            setContentView(R.layout.activity_bdproperty_google);
        }

        mKidInfo = null;
        localSession session = localSession.getSession();
        // Without kid info in the session the activity finishes, and none of the views, the map or
        // the list are set up.
        mKidInfo = (IdaKidInfo)session.get(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO);
        if(mKidInfo == null){
            finish();
        }
        else {
            View v = this.findViewById(R.id.btn_back);
            v.setOnClickListener(this);
            v.setTag(ConstantTable.EVENT_BACK);

            v = findViewById(R.id.showList);
            setViewEvent(v, "showList");
            v = findViewById(R.id.hideList);
            setViewEvent(v, "hideList");

            mListView = (ListView) findViewById(R.id.detailList);
            mDetailLinearlayout = (LinearLayout)findViewById(R.id.detailLinearlayout);
            // The list panel starts hidden, and the showList and hideList tags toggle it in
            // viewClick.
            mDetailLinearlayout.setVisibility(View.GONE);

            loadBDMap(mode);

            // Must run before any point-of-interest result arrives, because that callback writes
            // to mListData and mBDProperty.
            initData();
        }

    }

    /**
     * Positions outside the list are ignored, for example -1 or a position equal to the size after
     * the list was refilled.
     */
    private void processClick(int pos)
    {
        if(pos <= -1 || pos >= mListData.size())
            return;
        mMapView.moveToPosition(mListData.get(pos).posX,mListData.get(pos).posY);
        mMapView.AddWindowInfo(mListData.get(pos));
    }

    private void initData(){
        mListData = new ArrayList<>();

        // The row-click helper passes only the row position on; the item view, widget and which
        // values are not used.
        mBDProperty = new BDPropertyAdapter(this, mListData, new ListItemClickHelp() {
            @Override
            public void onClick4List(View item, View widget, int position, int which) {
                processClick(position);
            }
        });
        mListView.setAdapter(mBDProperty);
        mBDProperty.notifyDataSetChanged();
    }

    @Override
    public void viewClick(String viewTag) {
        if(viewTag.equals(ConstantTable.EVENT_BACK)){
            finish();
         }else if(viewTag.equals("hideList")){
            mDetailLinearlayout.setVisibility(View.GONE);
        }else if(viewTag.equals("showList")){
            mDetailLinearlayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 在对话框点击确定，调用的回调方法，因为没有对话框操作，就直接复写了
     */
    @Override
    public void alertClick() {
    }


    /**
     * 返回键调用方法
     */
    @Override
    public void backButtonCkick() {
        finish();
    }

    /**
     * Builds bitmap4BD in fallback steps: cached photo, then the default icon as the photo, then
     * icon_gcoding if composing throws.
     */
    private void loadBDMap(IdaLocationUtil.MAPMODE mode)
    {
        bitmap4BD = null;
        String strLocal = "";
        try {
            // Looks up the image loader's disk cache file for the kid's image URL; any exception
            // leaves strLocal empty, so no decode is tried.
            strLocal = ImageLoader.getInstance().getDiskCache().get(mKidInfo.getImgURL()).getPath();
        } catch (Exception ex) {
        }

        Bitmap bmp = null;
        if (strLocal.length() > 1) {
            try {
                bmp = BitmapFactory.decodeFile(strLocal);
            } catch (Exception ex) {
            }
        }
        // decodeFile returns null for a file it cannot decode, so this covers both a missing path
        // and a bad file.
        if (bmp == null) {
            bmp = BitmapFactory.decodeResource(getResources(), R.drawable.detail_default_icon);
        }
        try {
            Bitmap bmpOutline = BitmapFactory.decodeResource(getResources(), R.drawable.map_person_outline);

            int base = 154;
            int baseWO = 172;
            int newWO = bmpOutline.getWidth();
            // Computed as a double, because 258 / 172 in integer arithmetic would give 1 instead
            // of 1.5.
            double dRate = newWO;
            dRate = dRate / baseWO;
            // Sizes scale with the outline's width against the 172 reference; a 344-wide outline
            // gives dRate 2.0, photo size 308 and offsets 18 and 20, and a 258-wide one gives 1.5,
            // 231, 13 and 15 after truncation.
            int baseNew = (int) (base * dRate);
            int offX = (int) (9 * dRate);
            int offY = (int) (10 * dRate);

            // The photo is forced to a baseNew by baseNew square regardless of its original aspect
            // ratio.
            Bitmap bmpScale = Bitmap.createScaledBitmap(bmp, baseNew, baseNew, false);
            bmpScale = Tools.getRoundedCornerBitmap(bmpScale, baseNew);
            // Draws the rounded photo onto the outline at offset offX, offY.
            bitmap4BD = Tools.combineBitmap(bmpOutline, bmpScale, offX, offY);
        } catch (Exception ex) {

        }
        if (bitmap4BD == null) {
            bitmap4BD = BitmapFactory.decodeResource(getBaseContext().getResources(),
                    R.drawable.icon_gcoding);
        }

        // The ready callback performs the first update; updateMap also runs from onStart.
        mMapView = IdaMapFactory.getInstance().createMap(this, R.id.mpv, mode, new IdaMapView.MapReady2UseCallback() {
            @Override
            public void onReady() {
                    updateMap(getKidLatlng(),true);
            }
        });
    }

    private IdaLocationInterface.IdaPoint getKidLatlng() {
        // Latitude goes first and longitude second; updateMap reads them back as x and y.
        return new IdaLocationInterface.IdaPoint(mKidInfo.getLatitude(),mKidInfo.getLongitude());
    }

    /**
     * bFirst is passed straight to updateHeaderPosition; point results arrive later through the
     * callback.
     */
    private void updateMap(IdaLocationInterface.IdaPoint cenpt,boolean bFirst)
    {
        mMapView.updateHeaderPosition(cenpt.x,cenpt.y,bFirst);
        mMapView.loadPoi(this, cenpt.x, cenpt.y, new IdaMapView.LoadPOICallback() {
            @Override
            public void onResultCallBack(List<IdaMapView.IdaPoiInfo> result) {

                // Clearing first means the list holds exactly the latest result, and
                // notifyDataSetChanged then redraws the rows.
                mListData.clear();
                mListData.addAll(result);
                mBDProperty.notifyDataSetChanged();

            }
        });
    }

    @Override
    protected void onResume() {
        mMapView.onResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if(mMapView != null)
        {
            mMapView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        if(mMapView != null)
        {
            mMapView.onStart();
        }
        super.onStart();

        // Runs every time the activity starts, so returning to the screen reloads the points for
        // the kid's stored position.
        updateMap(getKidLatlng(),true);
    }

    @Override
    protected void onStop() {
        if(mMapView != null)
        {
            mMapView.onStop();
        }
        super.onStop();
    }
}
