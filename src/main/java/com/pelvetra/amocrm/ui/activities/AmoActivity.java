/*
 * Base activity that gives its subclasses three shared behaviours. First, action bar items can be
 * requested before the options menu exists: such requests are queued as int arrays and replayed
 * when onCreateOptionsMenu supplies the menu. Second, listeners are notified when the root layout
 * height changes. Third, the activity keeps a bound connection to the remote sync service, whose
 * events reach the abstract onServiceEvent. The service is bound in onStart and unbound in
 * onDestroy, and a callback is registered as soon as the connection is made. A static helper also
 * animates a view to a new height.
 */
package com.pelvetra.amocrm.ui.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.pelvetra.amocrm.R;
import com.pelvetra.amocrm.custom_views.Button;
import com.pelvetra.amocrm.sync.IRemoteService;
import com.pelvetra.amocrm.sync.IRemoteServiceCallback;
import com.pelvetra.amocrm.utils.log.Log;

import java.util.ArrayList;

public abstract class AmoActivity  extends ActionBarActivity {
	/**
	 * Null until onCreateOptionsMenu runs; it decides whether addActionBarMenuItem queues the
	 * request or adds the item directly.
	 */
	Menu menu;
	/**
	 * Queued requests hold five ints {id, drawable, title, showAsAction, flags} when an icon was
	 * given, and four {id, title, showAsAction, flags} otherwise. The array length tells
	 * onCreateOptionsMenu which overload to replay.
	 */
	ArrayList<int[]> menuItems;
	/**
	 * Bit flags combined in optionFlag; NOT_VISIBLE adds the item hidden.
	 */
	public int	MENU_ITEM_OPTION_NOT_VISIBLE = 0x0000001;
	public int	MENU_ITEM_OPTION_SECOND = 0x0000002;
	ArrayList<OnLayoutHeightChangedListener> mOnLayoutHeightChangedListeners;public interface OnLayoutHeightChangedListener{public void onChange(int newHeight,int oldHeight);}
    public AmoActivity(){
    	
    }
    
    /**
     * Returns false when the request was only queued. Returns true when the menu existed,
     * including when an item with that id was already present and nothing changed.
     */
    protected boolean addActionBarMenuItem(int id, int drawableID,int titleID, int actionEnum, int optionFlag){
    	// without a menu yet, the item is queued until onCreateOptionsMenu
    	if (this.menu == null){
    		if (this.menuItems == null){
    			this.menuItems  = new ArrayList<int[]>();
    		}
    		if (drawableID>0){
    			this.menuItems.add(new int[]{id,drawableID,titleID,actionEnum,optionFlag});
    		}
    		else this.menuItems.add(new int[]{id,titleID,actionEnum,optionFlag});
     	}
    	else{
    		MenuItem menuItem = menu.findItem(id);
    		if (menuItem == null)
	    	{
	    		menuItem =               menu.add(Menu.NONE, id,  Menu.NONE, titleID);
	    		if (drawableID>0){
	    			menuItem.setIcon(drawableID);
	    		}
	    		else{
	    			// Items without an icon are shown as a custom Button action view. Its clicks
	    			// go back through onOptionsItemSelected with the MenuItem kept in the button's
	    			// tag, so subclasses handle both kinds of item the same way.
	    			MenuItemCompat.setActionView(menuItem, R.layout.menu_item);
	    			 
	               Button btn = (Button)MenuItemCompat.getActionView(menuItem);
	               
	               btn.setText(titleID); 
	               btn.setTag(menuItem);
	               btn.setOnClickListener(new View.OnClickListener() { 
            	@Override               
            	public void onClick(View v) {                  
            		onOptionsItemSelected((MenuItem)v.getTag());
            	}               
	               }); 
	    		}
	            // A zero or negative actionEnum leaves the item's default showAsAction.
	            if (actionEnum>0)MenuItemCompat.setShowAsAction(menuItem,actionEnum);
	    		if ((optionFlag & MENU_ITEM_OPTION_NOT_VISIBLE) ==MENU_ITEM_OPTION_NOT_VISIBLE){
	    			menuItem.setVisible(false);
	    		}
	    		if ((optionFlag & MENU_ITEM_OPTION_SECOND) ==MENU_ITEM_OPTION_SECOND){
	    		}
	    	}
    		return true;
    	}
    	return false;
    }
    
    protected boolean addActionBarMenuItem(int id, int titleID, int actionEnum, int optionFlag){
    	return this.addActionBarMenuItem(id,0,titleID, actionEnum, optionFlag);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Storing the menu first makes the replayed calls below take the direct-add branch instead
    	// of queuing again.
    	this.menu = menu;
    	if (this.menuItems != null && this.menuItems.size()>0){
    		for (int[] params : this.menuItems){
    			if (params.length == 4){
    				this.addActionBarMenuItem(params[0],params[1],params[2],params[3]);
    			}
    			else if (params.length == 5){
    				this.addActionBarMenuItem(params[0],params[1],params[2],params[3],params[4]);
    			}
    		}
    	}
    	return super.onCreateOptionsMenu(menu);
    }
    
    public Menu getMenu(){
    	return this.menu;
    }
    
    public void addOnLayoutHeightChanged(OnLayoutHeightChangedListener listener){
    	if (mOnLayoutHeightChangedListeners == null){mOnLayoutHeightChangedListeners = new ArrayList<AmoActivity.OnLayoutHeightChangedListener>();}
    	mOnLayoutHeightChangedListeners.add(listener);
    }
    
    int _root_height = 0;
    View root;
    @Override
    public void setContentView(int layoutResID) {
    	// The layout is inflated here, not by the base class, so the root view can be kept for
    	// height tracking.
    	this.root = this.getLayoutInflater().inflate(layoutResID, null);
        super.setContentView(this.root);
        this.root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
			@Override
			public void onGlobalLayout() {
				// Global layout fires on every layout pass, but listeners hear only real height
				// changes, as (new, old). The first change reports an old height of 0.
				int h = root.getHeight();
				if (_root_height != h){
					if (mOnLayoutHeightChangedListeners != null){for(OnLayoutHeightChangedListener l : mOnLayoutHeightChangedListeners){ l.onChange(h,_root_height);}}
					_root_height = h;
				}
				
			}});
    }
  
    /**
     * Animates v from its current height to newHeight by rewriting its layout height each frame.
     * At interpolated time t the height is newHeight - round(delta*(1-t)), e.g. going from 100 to
     * 400 gives 250 halfway. Duration is one millisecond per density-independent pixel, so 300px
     * at density 2 takes 150 ms. An unchanged height starts no animation.
     */
    public static void smoothSetHeight(final View v, final int newHeight) {
        final int deltaHeight = newHeight - v.getHeight();

        if (deltaHeight != 0) {
            Animation animation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    v.getLayoutParams().height = newHeight - Math.round(deltaHeight * (1 - interpolatedTime));
                    v.requestLayout();
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };
            animation.setDuration((int) (Math.abs(deltaHeight)/v.getContext().getResources().getDisplayMetrics().density));
            v.startAnimation(animation);
        }
        
    }
    
    IRemoteService mService = null;  
    
    @Override
    protected void onStart() {
    	// From API 21 a service must be bound with an explicit intent, so the action is tied to
    	// this package. Older versions bind by the interface's class name.
    	if (Build.VERSION.SDK_INT >= 21) {
    	    Intent intent = new Intent("com.pelvetra.amocrm.sync.IRemoteService");
    	    intent.setPackage("com.pelvetra.amocrm");                
    	    bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    	} else {
    	    bindService(new Intent(IRemoteService.class.getName()), mServiceConnection, Context.BIND_AUTO_CREATE);
    	}
    	// Marks the binding for onDestroy, which unbinds only when this is set.
    	isBound = true;
    	super.onStart();
    }
    
    private ServiceConnection mServiceConnection = new ServiceConnection()
    {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service)
      {
        // Converts the binder to the AIDL interface and registers mCallBack so that service events
        // reach onServiceEvent.
        AmoActivity.this.mService = IRemoteService.Stub.asInterface(service);
        try{mService.registerCallback(mCallBack);} catch (RemoteException e){}
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
        try{mService.unregisterCallback(mCallBack);} catch (RemoteException e){e.printStackTrace();}
        mService = null;
      } 
    };
    
    /**
     * Forwards each value the service reports to the subclass's onServiceEvent.
     */
    IRemoteServiceCallback.Stub mCallBack = new IRemoteServiceCallback.Stub() {@Override public void valueChanged(int value){AmoActivity.this.onServiceEvent(value);}};
    
    @Override
    protected void onStop(){
    	super.onStop();
    }
    
    
    private boolean isBound;
    @Override
    protected void onDestroy() {
    	if (isBound){
    		if (mServiceConnection != null || mService != null){
    			// Any failure while unregistering, including when no connection was ever made, is
    			// caught and logged so the unbind below still happens.
    			try{mService.unregisterCallback(mCallBack);}catch(Exception e){if (Log.Enabled()){Log.W("Unregister callback error", e);}}
	    		unbindService(mServiceConnection);
	    		isBound = false;
    		}    		
    	}
    	super.onDestroy();
    }
    
    /**
     * Subclasses receive every value the remote service posts through the registered callback.
     */
    public abstract void onServiceEvent(int event);
}
