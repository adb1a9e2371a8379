/*
 * Receives an activity's lifecycle events and its onActivityResult calls with request code, result
 * code and data.
 */
package com.selrarix.base;

import android.content.Intent;

public interface IActivityResultListener {
	public void onStart();
	public void onResume();
	public void onPause();
	public void onStop();
	public void onDestroy();
	
	public void onActivityResult(int requestCode, int resultCode, Intent data);
}
