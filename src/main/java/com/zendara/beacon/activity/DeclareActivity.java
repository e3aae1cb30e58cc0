/*
 * Shows a scrollable declaration with agree and disagree buttons and returns the choice to the
 * caller as an activity result, RESULT_OK for agree and RESULT_CANCELED for disagree.
 */
package com.zendara.beacon.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.Button;
import android.widget.TextView;

import com.zendara.beacon.R;
import com.zendara.beacon.util.ConstantTable;

public class DeclareActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_declare);
        initView();
    }

    private void initView(){
        Button agree = (Button)findViewById(R.id.agree);
        // Agree reuses the EVENT_BACK tag, which viewClick turns into RESULT_OK; disagree uses
        // EVENT_LOGOUT for RESULT_CANCELED.
        setViewEvent(agree,ConstantTable.EVENT_BACK);
        Button disagree = (Button)findViewById(R.id.disagree);
        setViewEvent(disagree,ConstantTable.EVENT_LOGOUT);

        TextView detailContent = (TextView)findViewById(R.id.declare_content);
        // Without a movement method the TextView would not scroll text longer than its height.
        detailContent.setMovementMethod(ScrollingMovementMethod.getInstance());
    }

    @Override
    public void viewClick(String viewTag) {
        if(viewTag != null){
            if(viewTag.equals(ConstantTable.EVENT_BACK)){
                // The result intent only names LoginActivity and carries no extras; the result
                // code is what tells the two choices apart.
                Intent intent = new Intent();
                intent.setClass(DeclareActivity.this, LoginActivity.class);
                setResult(RESULT_OK,intent);
                finish();
            }else if(viewTag.equals(ConstantTable.EVENT_LOGOUT)){
                Intent intent = new Intent();
                intent.setClass(DeclareActivity.this, LoginActivity.class);
                setResult(RESULT_CANCELED,intent);
                finish();
            }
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
        // Finishes without setResult, so the caller gets Android's default RESULT_CANCELED, the
        // same as disagree.
        finish();
    }
}
