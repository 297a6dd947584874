/*
 * Hosts a Cordova web view, loading launchUrl after init, and controls whether the Android status
 * and navigation bars are shown. The choice comes from the "fullscreen_mode" preference. It is
 * applied again whenever the system UI visibility changes and on every resume, because the system
 * can bring hidden bars back. An optional watcher thread relaunches the activity when the home
 * screen comes to the front.
 */
package de.pelravan.cvmobile2.app;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnSystemUiVisibilityChangeListener;
import android.view.WindowManager;

import java.util.List;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
	/**
	 * onCreate starts the home-screen watcher only when this is true; it is false here.
	 */
	private static boolean AUTO_HOMESCREEN_RETURN = false;
	/**
	 * Last state applied by setAndroidBarsVisible, reused by the visibility listener and onResume.
	 */
	private boolean androidBarVisible = true;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.init();

        if (AUTO_HOMESCREEN_RETURN)
        {
    		new Thread()
    		{
    			@Override
    			public void run()
    			{
    				// Every 2 s, reads the class name of the top activity of the most recent task;
    				// if it is the stock launcher, starts this activity again as a new launcher
    				// task.
    				while(!isInterrupted())
    				{
    	    		    // An interrupt during sleep is only printed and the flag stays cleared, so
    	    		    // the loop keeps running.
    	    		    try {Thread.sleep(2000);} catch (InterruptedException e) {e.printStackTrace();}
    	    		    
    	    		    ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
    	    		    List<RunningTaskInfo> list = am.getRunningTasks(1);
    				   	String className =  list.get(0).topActivity.getClassName();
    				   	System.out.println("Current Activity: "+className);
    				   	if ("com.android.launcher2.Launcher".equals(className)) //Wir sind wieder am Homescreen!
    				   	{
    		            	System.out.println("CALLING APP");
    		            	Context context =  getApplication().getApplicationContext();
    		            	Intent restartIntent = new Intent(context, MainActivity.class);
    		            	restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
    		            	restartIntent.setAction(Intent.ACTION_MAIN);
    		            	restartIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    		            	context.startActivity(restartIntent);
    				   	}
    				}
    			}
    		}.start();
        }
        // With the preference unset, fullscreen_mode reads false, so the bars start visible.
        setAndroidBarsVisible(androidBarVisible = !getSharedPreferences("CVMobileApp",Context.MODE_PRIVATE).getBoolean("fullscreen_mode",false));
        this.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener()
		{
			@Override
			public void onSystemUiVisibilityChange(int visibility)
			{
				// Applies the stored state again, so bars the system revealed are hidden again
				// when fullscreen is chosen.
				setAndroidBarsVisible(androidBarVisible);
			}
		});
        super.loadUrl(launchUrl);
    }
    
	@SuppressWarnings("deprecation")
	private void setAndroidBarsVisible(boolean visible)
	{
		int sdk = android.os.Build.VERSION.SDK_INT;
		androidBarVisible = visible;
	    // Below Jelly Bean the window is left unchanged; only the stored flag is updated.
	    if (sdk >= android.os.Build.VERSION_CODES.JELLY_BEAN)
	    {
	    	// Setting only LAYOUT_STABLE replaces the hide and fullscreen flags, so both bars
	    	// show.
	    	if (visible) this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
	    	else
	    	{
	    		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	    		// IMMERSIVE_STICKY lets a swipe show the bars briefly; they then hide again
	    		// without these flags being cleared.
	    		this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	    	}
	    }
	}

    @Override
    protected void onPause()
    {
        super.onPause();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
		// Resuming can reset system UI flags, so the stored state is applied again.
		setAndroidBarsVisible(androidBarVisible);
    }

  @Override
  public Object onMessage(String id, Object data)
  {
	  // Logs each Cordova message id and passes it on unchanged.
	  System.out.println("MESSAGE: "+id);
    return super.onMessage(id,data);
  }
    
}
