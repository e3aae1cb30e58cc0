/*
 * Lets the user pick one of four relation labels (grandpa, grandma, father, mother) on a wheel and
 * returns it as the "relation" extra. onCreate stretches the dialog frame to the display width and
 * preselects the label stored under "relation_sel" in localSession. It then wires up the wheel and
 * the finish button. The wheel listener keeps whichRelation in step with the wheel, so the button
 * returns the label currently shown.
 */
package com.zendara.beacon.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zendara.beacon.R;
import com.zendara.beacon.activity.customerview.widget.OnWheelChangedListener;
import com.zendara.beacon.activity.customerview.widget.WheelView;
import com.zendara.beacon.adapter.RelationAdapter;
import com.zendara.beacon.domain.IdaKidInfo;
import com.zendara.beacon.util.localsession.localSession;

public class PopupRelationSelector extends Activity {


    private WheelView mWheelView4Relation ;
	private String[] relations;
	/**
	 * Starts at 0, the item the wheel shows first. If "relation_sel" matches none of the four
	 * relations, it stays 0.
	 */
	private int whichRelation = 0;
	private IdaKidInfo mIdaKidInfo;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_popup_relation_selector_dialg);
		
		Display display = getWindowManager().getDefaultDisplay();
		RelativeLayout frame = (RelativeLayout) this.findViewById(R.id.frame);
		FrameLayout.LayoutParams linearParams = (FrameLayout.LayoutParams) frame
				.getLayoutParams();
		// Sets the frame width to the full display width in pixels so the popup spans the screen.
		linearParams.width = display.getWidth();
		frame.setLayoutParams(linearParams);
		
        // This order fixes the indexes used by whichRelation, by the adapter and for the returned
        // label.
        this.relations = new String[] {this.getApplicationContext().getString(R.string.grandpa), 
        		                              this.getApplicationContext().getString(R.string.grandma), 
        		                             this.getApplicationContext().getString(R.string.father),
        		                             this.getApplicationContext().getString(R.string.mother) };	
		
		localSession session = localSession.getSession();
		String rel = (String) session.get("relation_sel");
		int i = 0;
		// Matches by exact string equality against the localized labels; for example, a stored
		// father label gives index 2.
		for(String s : relations){
			if(s.equals(rel)){
				whichRelation = i;
				break;
			}
			i++;
		}
		// Removed after use, so a later popup starts at the first item unless a new value is
		// stored.
		session.remove("relation_sel");
		
		mWheelView4Relation = (WheelView) findViewById(R.id.wheelview);
		initWheelView();
		
		LinearLayout linearLayout4Finish = (LinearLayout)findViewById(R.id.button);
		linearLayout4Finish.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
					Intent intent=new Intent();
					intent.setClass(PopupRelationSelector.this, AddDeviceGuidlineActivity.class);
					// Returns the label itself with RESULT_OK, not its index. The result intent
					// targets AddDeviceGuidlineActivity.
					intent.putExtra("relation", relations[whichRelation]);
				    
				    PopupRelationSelector.this.setResult(RESULT_OK, intent);					
				    PopupRelationSelector.this.finish();
					
			}
        });
       
	}
	
	
	private void initWheelView(){
		
		    mWheelView4Relation.setViewAdapter(new RelationAdapter(this, relations, whichRelation));
		    mWheelView4Relation.setCurrentItem(whichRelation);
	    	
	    	OnWheelChangedListener wheelListener_config = new OnWheelChangedListener() {
				@Override
				public void onChanged(WheelView wheel, int oldValue, int newValue) {
					
					whichRelation = newValue;
				
				    // Each time the wheel moves, a fresh adapter is built with the new index and
				    // the current item is set back to that index.
				    mWheelView4Relation.setViewAdapter(new RelationAdapter(PopupRelationSelector.this, relations, whichRelation));
				    mWheelView4Relation.setCurrentItem(whichRelation);

				}
			};

			mWheelView4Relation.addChangingListener(wheelListener_config);
	    
	}
	
}
