/*
 * Lists the user's kids, taken from MainActivity.mainActivity.getKidsOfMine, and refills the list
 * on every onResume so that changes made on other screens show up on return. Tapping a row's
 * detail part puts that kid in the localSession under VIEW_KID_DETAIL_SESSION_INFO and opens
 * MyKidDetail4KidManagementActivity. A row's delete button asks for confirmation, then sends a "d"
 * update through NetServiceHelper. The back and add buttons reach viewClick through their
 * setViewEvent tags. mIdaKidInfoList is passed to the adapter once and is only ever changed in
 * place (clear, addAll, remove), each time followed by notifyDataSetChanged.
 */
package com.zendara.beacon.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.zendara.beacon.R;
import com.zendara.beacon.activity.customerview.DeleteItemListView;
import com.zendara.beacon.activity.customerview.DialogClickHelp;
import com.zendara.beacon.activity.customerview.ListItemClickHelp;
import com.zendara.beacon.adapter.myKidManagementAdapter;
import com.zendara.beacon.domain.IdaKidInfo;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.localsession.localSession;
import com.zendara.beacon.util.nethelper.network.NetServiceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyKidManagementActivity extends BaseActivity {

    private DeleteItemListView mListView;
    /**
     * Created once in initView and handed to the adapter, so it must be mutated rather than
     * reassigned or the adapter would not see the new rows.
     */
    private List<IdaKidInfo> mIdaKidInfoList;
    private myKidManagementAdapter mMyKidManagementAdapter;

    private LinearLayout mLinearLayout4Back;
    private LinearLayout mLinearLayout4Add;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mykid_management);
        initView();

    }

    /**
     * When MainActivity.mainActivity is null nothing changes, and the rows already shown stay as
     * they were.
     */
    private void fillListViewData(){
        if(MainActivity.mainActivity != null){
            if(mIdaKidInfoList != null){
                mIdaKidInfoList.clear();
                //get data;
                mIdaKidInfoList.addAll(MainActivity.mainActivity.getKidsOfMine());
            }
            if(mMyKidManagementAdapter != null){
                mMyKidManagementAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and again after returning from the add or detail screens, so the
        // list reflects whatever MainActivity holds now.
        fillListViewData();
    }


    private void nav2ItemDetail(int position){
        // A position outside 0..size-1, for example 3 in a list of 3, shows an error tip instead
        // of throwing.
        if(position >=0 && position < mIdaKidInfoList.size()){
            localSession session = localSession.getSession();
            // The detail screen reads the chosen kid from the session under this key, so it must
            // be put there before startActivity.
            session.put(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO, mIdaKidInfoList.get(position));
            Intent it = new Intent(this, MyKidDetail4KidManagementActivity.class);
            startActivity(it);
        } else {
            showTip("SYS ERR!");
        }
    }

    private void initView(){

        mLinearLayout4Back = (LinearLayout) findViewById(R.id.btn_back);
        setViewEvent(mLinearLayout4Back, ConstantTable.EVENT_BACK);

        mLinearLayout4Add = (LinearLayout) findViewById(R.id.btn_add);
        setViewEvent(mLinearLayout4Add, ConstantTable.EVENT_ADD_KID);

        //prepare data;
        mIdaKidInfoList = new ArrayList<IdaKidInfo>();
        mListView = (DeleteItemListView) findViewById(R.id.myList);
        // listViewClickImp receives item clicks from the adapter and acts only on detail clicks.
        mMyKidManagementAdapter = new myKidManagementAdapter(this, mIdaKidInfoList, new listViewClickImp());
        mListView.setAdapter(mMyKidManagementAdapter);
        mListView.setDelButtonClickListener(new DeleteItemListView.DelButtonClickListener() {
            @Override
            public void clickHappend(int position) {
                // A stale position from the list view is ignored rather than causing an
                // out-of-range get.
                if(position > -1 && position < mIdaKidInfoList.size()){
                    nav2DelKid(mIdaKidInfoList.get(position));
                }
            }
        });
    }

    private void nav2DelKid(final IdaKidInfo kid){
        // Deletion starts only when the user confirms; cancelling the dialog leaves everything
        // unchanged.
        showConfirmEX(getStringFromValues(R.string.delete_confirm_tip), new DialogClickHelp() {
            @Override
            public void onClick() {
                deleteKid(kid);
            }
        });
    }

    private void deleteKid(final IdaKidInfo kid){
        showNoCancelLoading();
        // The empty string is the image argument, and "d" selects the delete operation for this
        // kid.
        NetServiceHelper.sendUpdateKid(this, "", kid, "d", new NetServiceHelper.asyHttpResponseCallback() {
            @Override
            public void callBack(int nType, Object obj) {
                hideNoCancelLoading();
                // Only nType 1 with code 1 counts as success. The kid is removed from MainActivity
                // and from the local list, so the row disappears without a refill.
                if(nType == 1 && obj != null && NetServiceHelper.getInt(((HashMap) obj).get("code")) == 1){
                    //remove successful;
                    if(MainActivity.mainActivity != null){
                        MainActivity.mainActivity.removeKid(kid);
                    }
                    // List.remove(Object) drops the first element that equals kid.
                    mIdaKidInfoList.remove(kid);
                    mMyKidManagementAdapter.notifyDataSetChanged();
                } else{
                    //fail to remove;
                    showTip(getStringFromValues(R.string.server_error));
                }
            }
        });
    }

    @Override
    public void viewClick(String tag) {
        if(tag != null){
            if(tag.equals(ConstantTable.EVENT_BACK)){
                finish();
            } else if(tag.equals(ConstantTable.EVENT_ADD_KID)){
                nav2AddKid();
            }
        }
    }

    private void nav2AddKid(){
        Intent it = new Intent(this, AddKidActivity.class);
        startActivity(it);
    }

    @Override
    public void alertClick() {
    }

    @Override
    public void backButtonCkick() {
        finish();
    }

    /**
     * Only EVENT_ITEM_DETAIL clicks are handled; any other which value is ignored.
     */
    class listViewClickImp implements ListItemClickHelp{
        @Override
        public void onClick4List(View item, View widget, int position, int which) {
            if(which == ConstantTable.EVENT_ITEM_DETAIL){
                nav2ItemDetail(position);
            }
        }
    }
}
