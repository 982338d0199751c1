/*
 * Entry screen that records how the app was launched and then hands over to GameActivity. For the
 * CN publishing build it first shows a privacy dialog once; any other build goes straight to the
 * game.
 */
package com.obsatix.notifylib;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.obsatix.publish.PublishHelper;

public class LaunchActivity extends Activity{
    private static String TAG = "AMD-LaunchActivity";
	/**
	 * Holds the live instance between onCreate and onDestroy, and null otherwise.
	 */
	public static LaunchActivity sInstance;
	protected void onCreate(Bundle savedInstanceState) {
		Log.e(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		sInstance = this;
		LaunchWayHelper.onCreate(this, getIntent());
	}
	@Override
	 public void onDestroy() {
		Log.e(TAG, "onDestroy");
		super.onDestroy();
		sInstance = null;
	}
    
    public void onAttachedToWindow(){
		Log.e(TAG, "onAttachedToWindow");
		super.onAttachedToWindow();
		if (!PublishHelper.isPublishCn()) {
			startGame();
			return;		
		}
		// The dialog appears only until PrivacyDialog records that it has been shown; after that,
		// launches go directly to the game.
		if (!PrivacyDialog.hasShowPrivacyDialog(this)) {
			showPrivacyDialog();			
		}else{
			startGame();	
		}
    }
	
	private void showPrivacyDialog()
	{
		PrivacyDialog privacyDialog = new PrivacyDialog(this);
		// Any dismissal of the dialog starts the game, however the dialog was closed.
		privacyDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				startGame();
			}
		});
		privacyDialog.show();
	}

    protected void startGame() {
        Log.d(TAG, "startGame");
        Intent intent = new Intent();
        intent.setClass(this, GameActivity.class);
        this.startActivity(intent);
        finish();
        // Zero enter and exit animations make the switch to GameActivity happen with no visible
        // transition.
        overridePendingTransition(0, 0);
    }
}
