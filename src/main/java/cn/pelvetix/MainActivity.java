/*
 * Main screen with four tab buttons, each showing one fragment in R.id.contentLayout.
 * currentFragmentTag and currentButton record the visible tab. Each switch hides that fragment,
 * shows or lazily adds the target, and restyles the buttons. The wifi fragment can ask, through
 * forwardListener, for the nearby tab or for LoginActivity; a successful login refreshes the wifi
 * fragment and opens the nearby tab. A double back press within a second exits.
 */
package cn.pelvetix;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cn.pelvetix.delegate.ForwardDelegate;
import cn.pelvetix.fragments.AccountFragment;
import cn.pelvetix.fragments.ConvenienceFragment;
import cn.pelvetix.fragments.NearbyFragment;
import cn.pelvetix.fragments.WiFiFragment;
import cn.pelvetix.models.UserEntity;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity{
	/**
	 * Back presses since the last reset; reaching 2 exits.
	 */
	private int clickCount = 0;
	/**
	 * Paired with currentFragmentTag: the button whose text is styled as selected and whose id is
	 * saved on rotation.
	 */
	private Button currentButton;//上一个点击的按钮
	private Button wifiButton;
	private Button nearbyButton;
	private Button accountButton;
	private Button convenienceButton;
	/**
	 * Tag of the visible fragment; every tab switch hides the fragment found under this tag before
	 * showing the next.
	 */
	private String currentFragmentTag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_main);
	    super.onCreate(savedInstanceState);
	    
	    // initView must run first because it sets wifi as current, so a replayed click hides the
	    // wifi fragment and shows the saved one; a saved wifi id changes nothing.
	    initView();
	    if (savedInstanceState != null) {
	        // the tab that was shown before the activity was recreated
	        onClick(findViewById(savedInstanceState.getInt("currentButton")));
	    }
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Stores the view id, which onCreate passes to findViewById and onClick to reselect the
	    // tab.
	    outState.putInt("currentButton", currentButton.getId());
	}
	
	private void initView(){
		wifiButton = (Button)findViewById(R.id.wifiButton);
		convenienceButton = (Button)findViewById(R.id.convenienceButton);
		nearbyButton = (Button)findViewById(R.id.nearbyButton);
		accountButton = (Button)findViewById(R.id.accountButton);
		
		wifiButton.setOnClickListener(this);
		convenienceButton.setOnClickListener(this);
		nearbyButton.setOnClickListener(this);
	    accountButton.setOnClickListener(this);
	    
	    currentFragmentTag = "wifiFragment";
	    currentButton = wifiButton;
	    // After recreation the fragment manager restores the wifi fragment under its tag, so it is
	    // only added when missing.
	    WiFiFragment wifiFragment = (WiFiFragment) getFragmentManager().findFragmentByTag("wifiFragment");
	    if (wifiFragment == null) {
	        wifiFragment = new WiFiFragment();
	        getFragmentManager().beginTransaction().add(R.id.contentLayout, wifiFragment, "wifiFragment").commit();
	    }
	    // Set on every initView because a restored fragment comes back without this listener.
	    wifiFragment.forwardDelegate = forwardListener;
	}
	
	private ForwardDelegate forwardListener = new ForwardDelegate(){

		@Override
		public void onForward(int flag, Object data) {
			// Flag 1 opens the nearby tab; flag 2 opens LoginActivity with the data as its "user"
			// extra; other flags do nothing.
			if(flag == 1){
			    showNearbyFragment();
			}else if(flag == 2){
				Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
			    intent.putExtra("user", (UserEntity)data);
			    // Request code 1 is what onActivityResult checks for.
			    startActivityForResult(intent, 1);
			}
		}
		
	};

	@Override
	public void onClick(View v) {
	    super.onClick(v);

		int id = v.getId();
	    switch(id){
	        case R.id.wifiButton:
	            // Tapping the tab already shown does nothing; this guard also keeps the same
	            // fragment from being hidden and then shown.
	            if(!currentFragmentTag.equals("wifiFragment")){
	                Fragment f = getFragmentManager().findFragmentByTag(currentFragmentTag);
	                getFragmentManager().beginTransaction().hide(f).commit();

	                 // The wifi fragment is added in initView, so unlike the other tabs it is only
	                 // shown here, never created.
	                 f = getFragmentManager().findFragmentByTag("wifiFragment");
	                getFragmentManager().beginTransaction().show(f).commit();

	                currentButton.setTextColor(getResources().getColor(R.color.textDefColor));
	                wifiButton.setTextColor(getResources().getColor(R.color.textColor));
	                currentButton = wifiButton;
	                currentFragmentTag = "wifiFragment";

	                wifiButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_wifi_checked), null, null);
	                convenienceButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_convin), null, null);
	                nearbyButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_nearby), null, null);
	                accountButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_me), null, null);
	            }
	            break;
	            
	        case R.id.convenienceButton:
	            if(!currentFragmentTag.equals("convenienceFragment")){
	                Fragment f = getFragmentManager().findFragmentByTag(currentFragmentTag);
	                getFragmentManager().beginTransaction().hide(f).commit();

	                f = getFragmentManager().findFragmentByTag("convenienceFragment");
	                // Created on first visit and kept afterwards; later visits only unhide it, so
	                // its state survives tab switches.
	                if(f == null){
	                    f = new ConvenienceFragment();
	                    getFragmentManager().beginTransaction().add(R.id.contentLayout, f, "convenienceFragment").commit();
	                }else{
	                    getFragmentManager().beginTransaction().show(f).commit();
	                }

	                currentButton.setTextColor(getResources().getColor(R.color.textDefColor));
	                convenienceButton.setTextColor(getResources().getColor(R.color.textColor));
	                currentButton = convenienceButton;
	                currentFragmentTag = "convenienceFragment";

	                wifiButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_wifi), null, null);
	                convenienceButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_convin_checked), null, null);
	                nearbyButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_nearby), null, null);
	                accountButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_me), null, null);
	            }
	            break;

	        // Shares its logic with the wifi fragment's flag-1 request.
	        case R.id.nearbyButton:
	            showNearbyFragment();
	            break;
	            
	        case R.id.accountButton:
	            if(!currentFragmentTag.equals("accountFragment")){
	                Fragment f = getFragmentManager().findFragmentByTag(currentFragmentTag);
	                getFragmentManager().beginTransaction().hide(f).commit();

	                f = getFragmentManager().findFragmentByTag("accountFragment");
	                if(f == null){
	                    f= new AccountFragment();
	                    getFragmentManager().beginTransaction().add(R.id.contentLayout, f, "accountFragment").commit();
	                }else{
	                    getFragmentManager().beginTransaction().show(f).commit();
	                }

	                currentButton.setTextColor(getResources().getColor(R.color.textDefColor));
	                accountButton.setTextColor(getResources().getColor(R.color.textColor));
	                currentButton = accountButton;
	                currentFragmentTag = "accountFragment";

	                wifiButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_wifi), null, null);
	                convenienceButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_convin), null, null);
	                nearbyButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_nearby), null, null);
	                accountButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_me_checked), null, null);
	            }
	            break;
	    }
    }

	/**
	 * Public so callers outside onClick can switch to this tab; it follows the same hide,
	 * show-or-add and restyle steps as the other tabs.
	 */
	public void showNearbyFragment(){
        if(!currentFragmentTag.equals("nearbyFragment")){
            Fragment f = getFragmentManager().findFragmentByTag(currentFragmentTag);
            getFragmentManager().beginTransaction().hide(f).commit();

            f = getFragmentManager().findFragmentByTag("nearbyFragment");
            if(f == null){
                f = new NearbyFragment();
                getFragmentManager().beginTransaction().add(R.id.contentLayout, f, "nearbyFragment").commit();
            }else{
                getFragmentManager().beginTransaction().show(f).commit();
            }

            currentButton.setTextColor(getResources().getColor(R.color.textDefColor));
            nearbyButton.setTextColor(getResources().getColor(R.color.textColor));
            currentButton = nearbyButton;
            currentFragmentTag ="nearbyFragment";

            wifiButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_wifi), null, null);
            convenienceButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_convin), null, null);
            nearbyButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_nearby_checked), null, null);
            accountButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_me), null, null);
        }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful LoginActivity started with request code 1 gets here; cancelling
		// changes nothing.
		if(requestCode == 1 && resultCode == RESULT_OK){
	        WiFiFragment fragment = (WiFiFragment)getFragmentManager().findFragmentByTag("wifiFragment");
	        // Lets the wifi fragment update itself after login before the view moves to the nearby
	        // tab.
	        fragment.updateMessageState();
            showNearbyFragment();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
        // Example: first press takes the count from 0 to 1 and shows the toast; a second press
        // within 1000 ms reaches 2 and exits, but after the timer resets it to 0 the next press
        // only warns again.
        clickCount = clickCount + 1;
        if(clickCount >= 2){
            super.onBackPressed();
        }else{
            Toast.makeText(getApplicationContext(), "再按一次退出应用", Toast.LENGTH_SHORT).show();

            // Each first press schedules its own one-shot Timer, which ends its thread once run.
            // The reset runs on the timer's thread, not the main thread.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask(){

                @Override
                public void run() {
                    clickCount = 0;
                    timer.cancel();
                }

            }, 1000);
        }
	}
}
