/*
 * Edits three on/off options (notice, notice sound, push) kept as ints, 1 for on and 0 for off, in
 * the "Push" shared preferences. onCreate binds each check box to a field through its listener,
 * then loads the stored values and checks the boxes to match. The Done button writes all three
 * keys at once, shows a confirmation and leaves the screen 100 ms later, while the back button
 * leaves without saving.
 */
package com.solrelin.onlyyou;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

/**
 * 设置程序相关功能
 *
 */
public class AllSetting extends Activity {

	private TextView navtitle;
	private Button nextbt;
	private Button rebt;
	private KnowOrNot kn;
	private SharedPreferences pref;
	
	private CheckBox opennotice;
	private CheckBox openaudio;
	private CheckBox openpush;
	
	/**
	 * The initial 1 is the default used when a key has never been saved, so a fresh install shows
	 * all three options checked.
	 */
	private int sysnotice=1;
	private int sysnotice_audio=1;
	private int syspush=1;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.all_setting);
		
		
		kn = new KnowOrNot(this);
		
		nextbt = (Button) findViewById(R.id.next_bt);
		navtitle = (TextView) findViewById(R.id.nav_title);
		rebt = (Button) findViewById(R.id.re_bt);
		
		navtitle.setBackgroundColor(Color.TRANSPARENT);
		navtitle.setText(getString(R.string.moresetting));
		nextbt.setText(R.string.done);
		
		rebt.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				onBackPressed();

			}});
		nextbt.setOnClickListener(new mySumitSave());
		
		opennotice=(CheckBox) findViewById(R.id.opennotice);
		opennotice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if (isChecked){
					sysnotice=1;				
				}else{
					sysnotice=0;
				}
				
			}});
		
		openaudio=(CheckBox) findViewById(R.id.openaudio);
		openaudio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if (isChecked){
					sysnotice_audio=1;				
				}else{
					sysnotice_audio=0;
				}
				
			}});
		
		openpush=(CheckBox) findViewById(R.id.openpush);
		openpush.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if (isChecked){
					syspush=1;				
				}else{
					syspush=0;
				}
				
			}});
		
		
		
	   
		pref=getSharedPreferences("Push",Context.MODE_APPEND);
		
		// Each read falls back to the field's current value, which is still the default 1 at this
		// point.
		sysnotice=pref.getInt("sysnotice", sysnotice);
		sysnotice_audio=pref.getInt("sysnotice_audio", sysnotice_audio);
		syspush=pref.getInt("syspush", syspush);
		
		// The listeners are attached before these calls, so any state change here writes the same
		// value back into the field. Only a stored 1 shows as checked.
		opennotice.setChecked( (sysnotice==1));
		openaudio.setChecked( (sysnotice_audio==1));
		openpush.setChecked( (syspush==1));
		
	}
	
	
	
	
	private class mySumitSave implements android.view.View.OnClickListener{

		@Override
		public void onClick(View v) {
			
		
			// The toggles only change the fields, so nothing reaches storage until this single
			// commit writes all three keys together.
			pref.edit()
			    .putInt("sysnotice", sysnotice)
			    .putInt("sysnotice_audio", sysnotice_audio)
			    .putInt("syspush", syspush)
			    .commit();
			kn.alert("保存设置成功！");
			// The handler is created on the UI thread, so the delayed onBackPressed runs there
			// after the confirmation has been posted. It is the same exit path the back button
			// uses.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					onBackPressed();
				}
			}, 100);
		}
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Analytics pause and resume calls are paired with the lifecycle callbacks.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

}
