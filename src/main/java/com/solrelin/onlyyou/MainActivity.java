/*
 * Hosts five tab pages in one ViewPager and keeps a row of five tab buttons highlighted to match.
 * Each page is a separate activity started inside this TabActivity's local activity manager, and
 * the activity's decor view is handed to the pager. A button click only moves the pager. The
 * page-change listener then calls switchNav, which swaps the button backgrounds and logs the tab
 * name. Launch extras decide the start page and whether the notice center opens on top. Back
 * presses go through a two-press exit check timed by mExitTime.
 */
package com.solrelin.onlyyou;

import android.annotation.SuppressLint;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import com.igexin.slavesdk.MessageManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressLint("ResourceAsColor") @SuppressWarnings("unused")
public class MainActivity extends TabActivity{
	private ViewPager mPager;
	/**
	 * Tab button ids in page order. Index i here matches oldbgs[i], selectedbgs[i], viewsname[i]
	 * and the i-th page added in InitViewPager, so all five arrays must change together.
	 */
	public int[] views=new int[]{
			R.id.bt_hot,
			R.id.bt_check,
			R.id.bt_weixin,
			R.id.bt_pub,
			R.id.bt_more
	};
	public int[] oldbgs=new int[]{
			R.drawable.nav_hot_bg1,
			R.drawable.nav_check_bg1,
			R.drawable.nav_weixin_bg1,
			R.drawable.nav_pub_bg1,
			R.drawable.nav_more_bg1
	};
	public int[] selectedbgs=new int[]{
			R.drawable.nav_hot_bg2,
			R.drawable.nav_check_bg2,
			R.drawable.nav_weixin_bg2,
			R.drawable.nav_pub_bg2,
			R.drawable.nav_more_bg2
	};
	
	/**
	 * Event names passed to MobclickAgent.onEvent each time switchNav selects a tab.
	 */
	public String[] viewsname=new String[]{
			"hot",
			"new",
			"weixin",
			"create",
			"seting"
	};
	public List<View> listViews;
	public KnowOrNot kn;
	private int currIndex = 0;
	private String from="";
	/**
	 * Time of the last back press that showed the exit tip. The initial 0 makes the first press
	 * show the tip rather than exit.
	 */
	private long mExitTime=0;
	private String fromtype="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onError(this);
        setContentView(R.layout.main_activity);
        UmengUpdateAgent.update(this);
        MessageManager.getInstance().initialize(this.getApplicationContext());
        // The extras are read before InitViewPager runs, because that method hands from to the
        // More page and checks it for a notification start.
        Bundle bf=getIntent().getExtras();
        if(bf!=null && bf.size()>=1){
        	from=bf.getString("from","");
        	fromtype=bf.getString("fromtype","");
        	System.out.println("form:"+from+" fromtype:"+fromtype);	
        	// With fromtype "morenotice" the notice center is opened on top, while the tabs
        	// underneath are still built.
        	if(!fromtype.equals("") && fromtype.equals("morenotice")){
        	   Intent intent=new Intent(MainActivity.this,MoreNoticeCenter.class);
               startActivity(intent);
        	}
        }
        InitViewPager();
        kn=new KnowOrNot(MainActivity.this);
        InitButtonView();
	}
	
	private void InitButtonView(){
		for(int i=0;i<views.length;i++){
			ImageButton bt=(ImageButton) findViewById(views[i]);
			bt.setOnClickListener(new MyOnClickListener(i));
		}
	}
	
	private void InitViewPager() {
		mPager = (ViewPager) findViewById(R.id.vPager);
		listViews=new ArrayList<View>();
        // Each page runs as an activity under its button id turned into a string. IntentNotice
        // later looks up Check by that same key.
        listViews.add(getLocalActivityManager().startActivity(R.id.bt_hot+"", new Intent(this, Home.class)).getDecorView());
        listViews.add(getLocalActivityManager().startActivity(R.id.bt_check+"", new Intent(this, Check.class)).getDecorView());
        listViews.add(getLocalActivityManager().startActivity(R.id.bt_weixin+"", new Intent(this, Weixin.class)).getDecorView());
        listViews.add(getLocalActivityManager().startActivity(R.id.bt_pub+"", new Intent(this, Create.class)).getDecorView());
        listViews.add(getLocalActivityManager().startActivity(R.id.bt_more+"",new Intent(this, MoreSeting.class).putExtra("from", from)).getDecorView());
        mPager.setAdapter(new MyPagerAdapter(listViews));
        mPager.setCurrentItem(0);
        mPager.setOnPageChangeListener(new MyOnPageChangeListener());
        // Opened from a notification, the screen starts on page 4 (More, which runs the version
        // check) with its tab highlighted.
        // Otherwise tab 0 is highlighted here by hand, because setCurrentItem(0) ran before the
        // page listener was attached and raised no callback.
        if(from.equals("notification")){
          switchNav(4);
          mPager.setCurrentItem(4);
        }else{
          switchNav(0);
        }
	}
	
	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;
		public MyOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			// Only the pager moves here. The highlight follows through
			// MyOnPageChangeListener.onPageSelected.
			mPager.setCurrentItem(index);
		}
	};
	
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	boolean ret=true;
    	if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
           if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
               // The first ACTION_DOWN with no repeat that comes more than 2000 ms after mExitTime
               // shows the tip and stamps the time. A press within 2000 ms goes to
               // kn.exit_confirm. For example, presses at 10,000 and 11,500 ms are 1,500 ms apart,
               // which is not over 2000, so the second press asks to exit.
               if ((System.currentTimeMillis() - mExitTime)>2000){
            	  kn.alert(this.getString(R.string.confirm_exit_tips));
                  mExitTime = System.currentTimeMillis();   
               }else{
            	  kn.exit_confirm();
               }
               return false;
           }
           // Key-up and repeated back events are returned as handled and never reach super.
           return ret;
        }
        return super.dispatchKeyEvent(event);
    }
	
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			currIndex=position;
			switchNav(currIndex);
		}

	}
	
	/**
	 * The index must be 0 to 4, the length of the parallel arrays. Every other tab is reset to its
	 * plain background before the chosen tab gets its selected one.
	 */
	public void switchNav(int index){
		for(int i=0;i<views.length;i++){
			if(index!=i){
              findViewById(this.views[i]).setBackgroundResource(oldbgs[i]);
			}
		}
		MobclickAgent.onEvent(this, viewsname[index]);
        findViewById(this.views[index]).setBackgroundResource(selectedbgs[index]);
	}
	
	
	/**
	 * All five views stay in mListViews for the pager's whole life. instantiateItem adds the
	 * stored view at child position 0 and returns that view as the page key, which is why
	 * isViewFromObject is a plain identity check.
	 */
	public class MyPagerAdapter extends PagerAdapter {

		public List<View> mListViews;

		public MyPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView(mListViews.get(arg1));
		}

		public void finishUpdate(View arg0) {}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public Object instantiateItem(View arg0, int arg1) {
			View itv=mListViews.get(arg1);
			((ViewPager) arg0).addView(itv, 0);
			return mListViews.get(arg1);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		public void restoreState(Parcelable arg0, ClassLoader arg1) {}

		public Parcelable saveState() {
			// No pager state is saved, and restoreState ignores whatever it is given.
			return null;
		}

		public void startUpdate(View arg0) {}

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}


	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}


	
	public void IntentNotice(int sendindex,int toindex,Map<?,?> map){
		// Only page 1 is handled. The Check activity is asked from the local activity manager by
		// its page id: a decor view's context is no longer the activity on newer Android.
		if(toindex==1){
		  ((Check)getLocalActivityManager().getActivity(R.id.bt_check+"")).NotifyUpdate(map);
		}
	}
	
	@Override
    protected void onRestart() {
        super.onRestart();
        // Resetting the stamp means the first back press after returning to this screen shows the
        // tip again.
        mExitTime=0;
    }	
	
}
