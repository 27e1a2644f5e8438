/*
 * Hosts AllMsgFragment in the container view and hands it the launching intent's extras as
 * arguments, so it gets the WholeBean that launch stores under the "WholeBean" key.
 */
package com.talnoria.jpzclim.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.hyphenate.chatuidemo.ui.BaseActivity;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.bean.WholeBean;
import com.talnoria.jpzclim.fragment.AllMsgFragment;

public class AllMsgActivity extends BaseActivity implements View.OnClickListener {



    private WholeBean wholeBean = null;
    public static void launch(Context context,WholeBean wholeBean){
        Intent intent=new Intent();
        intent.setClass(context,AllMsgActivity.class);
        intent.putExtra("WholeBean",wholeBean);
        context.startActivity(intent);
    }

    private AllMsgFragment chatFragment;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so that onNewIntent can compare it with the bean of a later intent.
        wholeBean= (WholeBean) getIntent().getSerializableExtra("WholeBean");
        setContentView(R.layout.activity_allmsg);
        // A recreated screen gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            chatFragment= new AllMsgFragment();
            chatFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.container, chatFragment).commit();
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        WholeBean wholeBean1= (WholeBean) intent.getSerializableExtra("WholeBean");
        // A new intent whose bean equals the current one keeps this screen. A different bean
        // closes it and starts a fresh one, so a new fragment is created with the new extras.
        if(wholeBean.equals(wholeBean1)){
            super.onNewIntent(intent);
        }else{
            finish();
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

}
