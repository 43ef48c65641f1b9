/*
 * Splash screen shown for about three seconds before the main screen opens. A delayed MAIN message
 * through the handler triggers jumptoMain, and onDestroy removes that message.
 */
package top.caldaza.hxtp.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import top.caldaza.hxtp.R;
import top.caldaza.hxtp.ui.BaseActivity;

public class SplashActivity extends BaseActivity
{
	private static final int GUIDE = 100;
	private static final int MAIN = 3002;
	
	SplashHandler mHandler;
	class SplashHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case MAIN:
					jumptoMain();
					break;
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_splash);
		mHandler = new SplashHandler();
		// The delay in milliseconds happens to equal the MAIN value.
		mHandler.sendEmptyMessageDelayed(MAIN, 3002);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Left during the delay: the main screen is not opened.
		mHandler.removeMessages(MAIN);
	}
	
	
	private void jumptoMain()
	{
		// The splash is finished before the main screen starts, so back from the main screen does
		// not return here.
		finish();
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intentTo(intent);
	}
}
