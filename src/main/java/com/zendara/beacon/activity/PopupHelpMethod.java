/*
 * Shows an SOS help menu for the child that an earlier screen left in the shared localSession
 * under SOS_KID_SESSION_INFO_4_SEND, and sends each tapped option to another screen. Tags given to
 * setViewEvent in onCreate are dispatched by viewClick to radar search, the BDPropertyActivity
 * screen, a guardian picker, or finishing. The guardian picker path is a round trip.
 * nav2CallOthers fills session keys that PopupMaxThreeOption reads, builds a local mPhoneMap and
 * starts the picker with request code 2. onActivityResult then uses the returned option key to
 * look up mPhoneMap and place a call.
 */
package com.zendara.beacon.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zendara.beacon.R;
import com.zendara.beacon.domain.IdaKidInfo;
import com.zendara.beacon.domain.IdaUserInfo;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.localsession.localSession;
import com.zendara.beacon.util.nethelper.network.NetServiceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PopupHelpMethod extends BaseActivity {

	/**
	 * The child whose help options are shown. It is read once in onCreate and handed on through
	 * the session by each navigation method.
	 */
	private IdaKidInfo mIdaKidInfo =null;
	/**
	 * Maps PopupMaxThreeOption.KEY_OPT1..3 to the value passed to nav2CallPhone for that choice.
	 * It is rebuilt on every nav2CallOthers call and stays null until the picker has been opened
	 * once.
	 */
	private HashMap mPhoneMap;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.activity_popup_help_method_dialg);
		
		
        localSession session = localSession.getSession();
        mIdaKidInfo = (IdaKidInfo) session.get(ConstantTable.SOS_KID_SESSION_INFO_4_SEND);
        // Without a child there is nothing to show, so the activity closes at once. Removing the
        // key clears any entry that maps to null.
        if(mIdaKidInfo==null){
        	session.remove(ConstantTable.SOS_KID_SESSION_INFO_4_SEND);
            finish();
        }else{
            LinearLayout call_llo = (LinearLayout) findViewById(R.id.call_llo);
            setViewEvent(call_llo, "call_llo");
            
            LinearLayout call_llf = (LinearLayout) findViewById(R.id.call_llf);
            setViewEvent(call_llf, "call_llf");
            
            Button all_done = (Button) findViewById(R.id.all_done);
            setViewEvent(all_done, "all_done");
            // Wraps the localized label in <u> so that Html.fromHtml renders it underlined.
            all_done.setText(Html.fromHtml("<u>"+getStringFromValues(R.string.iknow)+"</u>"));
            
            LinearLayout call_others = (LinearLayout) findViewById(R.id.call_others);
            setViewEvent(call_others, "call_others");
            
            
            
        }
	}

	@Override
	public void viewClick(String tag) {
	    // Tags are the strings passed to setViewEvent in onCreate; any other tag does nothing.
	    if(tag!=null){
	      if(tag.equals("call_llo")){
	    	  nav2SearchbyRadar();
	      }else if(tag.equals("all_done")) {
	    	  nav2Finish();
	      }else if(tag.equals("call_others")){
	    	  nav2CallOthers();
	      }else if(tag.equals("call_llf")){
	    	  nav2BDProperty();
	      }
	    }
	}

	@Override
	public void alertClick() {

	}
	
	private void nav2SearchbyRadar(){
        localSession session = localSession.getSession();
        session.put(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO, mIdaKidInfo);
        // Stores null under "CLS" before starting RadarActivity, which replaces any value an
        // earlier screen left there.
        session.put("CLS", null);
        Intent intent = new Intent(this, RadarActivity.class);
        startActivity(intent);
	}
	
	private void nav2BDProperty(){
        localSession session = localSession.getSession();
        session.put(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO, mIdaKidInfo);
        Intent intent = new Intent(this, BDPropertyActivity.class);
        startActivity(intent);
	}
	
	private void nav2CallPhone(String strPhone){
		// Uses the CALL action, which places the call directly instead of opening the dialer. The
		// tel: URI is plain concatenation of strPhone.
		Intent intent=new Intent("android.intent.action.CALL",Uri.parse("tel:"+strPhone));  
		startActivity(intent);
	}
	
	private void nav2CallOthers(){
		// Collects at most three keepers other than the signed-in user (NetServiceHelper.userId),
		// taking primary keepers first and then auth keepers. Example: primaries [me, A] and auth
		// [B, C, D] give [A, B, C]; D is never reached because the second loop stops at size 3.
		List<IdaUserInfo> keepers = new ArrayList<IdaUserInfo>();
		boolean bbreak = false;
		for(IdaUserInfo usr : mIdaKidInfo.getPrimaryKeepers()){
			if(usr.getId() == NetServiceHelper.userId.intValue()) continue;
			keepers.add(usr);
			if(keepers.size()==3) {
				bbreak = true;
				break;
			}
		}
		
		// bbreak is true only when the primary list alone filled three slots, in which case the
		// auth list is skipped.
		if(!bbreak){
			for(IdaUserInfo usr : mIdaKidInfo.getAuthKeepers()){
				if(usr.getId() == NetServiceHelper.userId.intValue()) continue;
				keepers.add(usr);
				if(keepers.size()==3) {
					bbreak = true;
					break;
				}
			}
		}
		
		// If both lists are empty or hold only the current user, a tip is shown and no picker
		// opens.
		if(keepers.size()<1){
			showLongTip(getStringFromValues(R.string.sos_help_no_keeper));
			return;
		}
		
		 localSession session = localSession.getSession();
		 // The picker reads and removes these keys in its onCreate, so they must be set before
		 // startActivityForResult.
		 session.put(PopupMaxThreeOption.KEY_CLS, PopupHelpMethod.class);
		 session.put(PopupMaxThreeOption.KEY_TITLE, getStringFromValues(R.string.sos_local_call_guardians));
	 
		 // Index i pairs the n-th keeper with KEY_OPTn in both places: the picker label
		 // (relation:name) and mPhoneMap. The default branch cannot be hit because keepers holds
		 // at most three entries.
		 mPhoneMap = new HashMap();
		 int i = 0;
		for(IdaUserInfo usr : keepers){
				switch (i) {
				case 0:
					mPhoneMap.put(PopupMaxThreeOption.KEY_OPT1, usr.getName());
					session.put(PopupMaxThreeOption.KEY_OPT1, usr.getRelation()+":"+usr.getName());
					break;
				case 1:
					mPhoneMap.put(PopupMaxThreeOption.KEY_OPT2, usr.getName());
					session.put(PopupMaxThreeOption.KEY_OPT2, usr.getRelation()+":"+usr.getName());
					break;
				    
				case 2:
					mPhoneMap.put(PopupMaxThreeOption.KEY_OPT3, usr.getName());
					session.put(PopupMaxThreeOption.KEY_OPT3, usr.getRelation()+":"+usr.getName());
					break;
				default:
					break;
				}
				i++;
		}
		Intent intent=new Intent();
		intent.setClass(this, PopupMaxThreeOption.class);
		// Request code 2 is the value onActivityResult matches to act on the picker's answer.
		startActivityForResult(intent, 2);
	}	
	
    @Override  
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
        // A cancelled picker starts no call.
        switch (resultCode) {
            case RESULT_CANCELED:
            break;

 

            default:
            switch (requestCode) {
               
                case 2:
                    // The picker returns its chosen key in the "option" extra, for example
                    // KEY_OPT2. A key with no mPhoneMap entry is ignored.
                    if(data!=null){
                        Bundle bundle = data.getExtras();
                        if(mPhoneMap.get(bundle.getString("option"))!=null){
                        	nav2CallPhone((String) mPhoneMap.get(bundle.getString("option")));
                        }
                    }
                   
                    break; 
                default:
                break;
            }
            break;
      }
      // Reached for every result, after any call has been started.
      super.onActivityResult(requestCode, resultCode, data);
    }
    
	@Override
	public void backButtonCkick() {
		
	}
	
    public void nav2Finish(){
        	clearKidNameSession();
	    	// Hands the child to the main activity's detail view through the static
	    	// MainActivity.mainActivity reference before this screen closes.
	    	MainActivity.mainActivity.nav2KidDetailViewMain(mIdaKidInfo);
    	finish();
    }
    
    /**
     * Removes the session entry keyed by the child's name; does nothing if no child was loaded.
     */
    private void clearKidNameSession(){
    	if(mIdaKidInfo!=null){
    		localSession session = localSession.getSession();
    		session.remove(mIdaKidInfo.getName());
    	}
    }
   
}
