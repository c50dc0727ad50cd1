/*
 * Application subclass holding process-wide values: four door-phone strings and a DirectEntry
 * flag, which starts at 0 and is read and written through its accessors.
 */
package com.ralmevex.me.home.automation.pad;

import android.app.Application;

public class GlobalVariable extends Application {
     public String DoorPhone1;
     public String DoorPhone2;
     public String DoorPhone3;
     public String DoorPhone4;
     public int DirectEntry=0;

     public void setDirectEntry(int passDirectEntry){
    	 this.DirectEntry=passDirectEntry;
    }
     public int getDirectEntry(){
    	 return DirectEntry;
     }
}
