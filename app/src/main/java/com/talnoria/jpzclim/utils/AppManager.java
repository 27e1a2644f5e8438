/*
 * Tracks open activities in two static stacks so the app can find, finish or count them from
 * anywhere. Activities enter activityStack through addActivity and, separately, activityStackGroup
 * through addActivityGroupid; removeActivity drops one from both. The single-activity finish
 * methods call Activity.finish and take the entry out of activityStack, and AppExit runs both bulk
 * finishes before asking ActivityManager to restart the package. Most methods catch and print
 * their own exceptions, so a stack that was never created makes them do nothing rather than throw.
 */
package com.talnoria.jpzclim.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import com.hyphenate.chatuidemo.ui.VideoNewCallHXActivity;
import com.hyphenate.chatuidemo.ui.VoiceNewCallHXActivity;
import com.talnoria.jpzclim.activity.DouFriendActivity;
import com.talnoria.jpzclim.activity.DouNewActivity;

import java.util.ArrayList;
import java.util.Stack;

public class AppManager {
	
	/**
	 * Static, so the state is shared across the process regardless of the singleton; created
	 * lazily by addActivity or removeActivity.
	 */
	private static Stack<Activity> activityStack;  
	
	private static Stack<Activity> activityStackGroup;
	
	
	private static AppManager instance;   
	private AppManager(){  
		
	}  
   public static AppManager getAppManager(){  
        if(instance==null){  
            instance=new AppManager();  
        }  
        return instance;  
    }  
     
   /**
    * Unlike addActivity this adds without a contains check, so registering the same activity twice
    * stores it twice.
    */
   public void addActivityGroupid(Activity activity){  
   	if(activityStackGroup==null){  
   		activityStackGroup=new Stack<Activity>();  
        }  
   	activityStackGroup.add(activity);   	
   }
   
   /**
    * The size is read once before the loop, which holds because finish does not remove entries
    * here; if the group stack was never created, the NullPointerException is caught and nothing is
    * finished.
    */
   public void finishGroupAllActivity(){  
	try{
          int size=activityStackGroup.size();  
          for(int i=0;i<size;i++){  
             if(null!=activityStackGroup.get(i)){
            	 LogUtils.e("class", "name:" + activityStackGroup.get(i).getClass());
                 activityStackGroup.get(i).finish();
                 
 
             }  
         }  
         
          activityStackGroup.clear();  
	}catch(Exception e){
		e.printStackTrace();
	}
    } 
	
   
  
    /**   
     * 添加Activity到堆栈   
     */    
    public void addActivity(Activity activity){  
        if(activityStack==null){  
            activityStack=new Stack<Activity>();  
        }  
        // The contains check keeps each activity at most once in the main stack.
        if(!activityStack.contains(activity)){
        	activityStack.add(activity);  
        }
    }  
      
    /**   
     * 从堆栈中移除Activity   
     */    
   public void removeActivity(Activity activity){  
    	// Each stack is handled in its own try, so a failure on the first still lets the second
    	// removal run; null stacks are created first so later calls find them.
    	try
    	{
        if(activityStack==null){  
            activityStack=new Stack<Activity>();  
        }  
        LogUtils.e("class", "remove:" + activity.getClass());
        activityStack.remove(activity);  
    	}catch (Exception e) {
			e.printStackTrace();
		}
    	
    	try
    	{
    	       
            if(activityStackGroup==null){  
            	activityStackGroup=new Stack<Activity>();  
            }  
            LogUtils.e("classQun", "remove:" + activity.getClass());
            activityStackGroup.remove(activity);
    	
    	}catch (Exception e) {
			e.printStackTrace();
		}
    }  
      
      
    /**  
     * 结束当前Activity（堆栈中最后一个压入的）  
     */   
  public void finishActivity(){  
        // Precondition: at least one activity must have been added, since lastElement throws on an
        // empty stack.
        Activity activity=activityStack.lastElement();  
        finishActivity(activity);  
    }  
  
    /**  
     * 结束指定的Activity  
     */   
    public void finishActivity(Activity activity){  
        if(activity!=null){ 
        	LogUtils.e("class", "finish:" + activity.getClass());
        	activityStack.remove(activity); 
            activity.finish();  
        }  
    }  
      
   /**  
    * 结束指定类名的Activity  
    */   
    public synchronized  void finishActivity(Class<?> cls){
      	try
    	{
   	  
    	  // Iterates over a copy because finishActivity(activity) removes from activityStack
    	  // during the loop; classes are compared with equals, so subclasses of cls do not match.
    	  for (Activity activity : new ArrayList<Activity>(activityStack)) {  
            if(activity.getClass().equals(cls) ){  
               finishActivity(activity);  
            }  
        }  
    	}catch (Exception e) {
			e.printStackTrace();
		}
    	
    	try
    	{
    	// The group stack is iterated directly, which works because finishActivity removes only
    	// from activityStack; matching group entries are finished but stay in activityStackGroup.
    	for (Activity activity : activityStackGroup) {  
            if(activity.getClass().equals(cls) ){  
               finishActivity(activity);  
            }  
        }  
    	
    	}catch (Exception e) {
			e.printStackTrace();
		}
      
    }  
    
    public synchronized   boolean isActivity(Class<?> cls){
		boolean isType=false;
    	
    	try
    	{
	   
    	  for (Activity activity : activityStack) {  
    		  
    		  
    		  
            if(activity.getClass().equals(cls) ){  
                isType=true;
            }  
        }  
    	
    	
    	}catch (Exception e) {
			e.printStackTrace();
		}
    	
    	
    	return isType;
      
    } 
    
    
    
    /**
     * Returns true if a voice call activity or a video call activity is in the main stack; each
     * loop stops at its first match.
     */
    public synchronized   boolean isVideoVice(){
		boolean isType=false;
    	
    	try
    	{
    		Class<?> cls=VoiceNewCallHXActivity.class;
	   
    	  for (Activity activity : activityStack) {  
    		  
    		  
    		  
            if(activity.getClass().equals(cls) ){  
                isType=true;
                
                break;
            }  
        }  
    	 cls=VideoNewCallHXActivity.class;
   	  for (Activity activity : activityStack) {  
   		  
   		  
   		  
           if(activity.getClass().equals(cls) ){  
               isType=true;
               
               break;
           }  
       }  
    	
    	
    	}catch (Exception e) {
			e.printStackTrace();
		}
    	return isType;
      
    } 
    
    
    /**
     * 结束DouFriendActivity和DouNewActivity
     */
    public synchronized    void finishdyd() {
         try {  
            Class<?> cls = DouFriendActivity.class;  
            // A fresh copy is made for each class, since the first loop has already removed
            // entries from activityStack.
            for (Activity activity : new ArrayList<Activity>(activityStack)) {  
                if (activity.getClass().equals(cls)) {
                    finishActivity(activity);
                }
            }
            
            
            cls = DouNewActivity.class;
            for (Activity activity : new ArrayList<Activity>(activityStack)) {
                if (activity.getClass().equals(cls)) {
                    finishActivity(activity);
                }
            }
        } catch (Exception e) {  
             e.printStackTrace();  
        }  

    }
    

  /**  
     * 结束所有Activity  
     */    
    public void finishAllActivity(){  
    	try{
          // finish() does not take entries out, so indexing up to this size stays valid; the clear
          // afterwards leaves later removeActivity calls nothing to remove.
          int size=activityStack.size();  
          for(int i=0;i<size;i++){  
             if(null!=activityStack.get(i)){
            	 LogUtils.e("class", "name:" + activityStack.get(i).getClass());
                 activityStack.get(i).finish();
                 
 
             }  
         }  
         
          activityStack.clear();  
    	}catch(Exception e){
    		e.printStackTrace();
    	}
        
    }
	public int isSize() {		
		int size=0;
		try{
	          
	          
	          for(int i=0;i<activityStack.size();i++){
	             if(null!=activityStack.get(i)){
	            	 LogUtils.e("class", "name:" + activityStack.get(i).getClass());
	
	             }  
	         }
	          size=activityStack.size();
		}catch (Exception e) {
			e.printStackTrace();
			// -1 signals the stack could not be read, for example while activityStack is still
			// null because no activity was added.
			size=-1;
		}
	          
	         
		
		return size;
	} 
    public void AppExit(Context context) {
    	try{
            // Each bulk method catches its own errors, so a missing group stack does not stop the
            // package restart.
            finishAllActivity();
            finishGroupAllActivity();
            ActivityManager activityMgr= (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityMgr.restartPackage(context.getPackageName()); 
    	}catch(Exception e){
    		e.printStackTrace();
    	}
   }

}
