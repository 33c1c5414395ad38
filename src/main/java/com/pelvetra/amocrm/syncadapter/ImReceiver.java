/*
 * Activity that only calls the base onCreate and reads its launch intent, doing nothing further
 * with it.
 */
package com.pelvetra.amocrm.syncadapter;

import android.app.Activity;
import android.os.Bundle;

public class ImReceiver extends Activity{
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		    super.onCreate(savedInstanceState);
		    getIntent();
	 }

}
