/*
 * Gives every activity that extends it a confirm dialog on the back button. The message and the
 * confirm action depend on whether a background download may keep running. A full exit also
 * empties the cache folder, broadcasts a finish action named from the app and kills the process.
 */
package com.cydefen.ref;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;

public class BaseActivity extends Activity
{
	@Override
	public void onBackPressed()
	{
		boolean isExit = false;
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle("종료하시겠습니까?");
		final Member m = (Member)getApplication();
		// The softer exit needs all three: the back-download setting equal to "1", a Wi-Fi
		// connection and an active download; any other case takes the full exit.
		if(m.getBackDownloading().equals("1")&&m.getNetworkConnectType(this) == NetworkConnectType.WIFI&&m.IsDownloading())
		{
			b.setMessage("종료시 파일 다운로드는 계속 진행 됩니다.");
		}
		else
		{
			b.setMessage("종료시 파일 다운로드는 자동으로 종료됩니다.");
			isExit = true;
		}
		
		if(isExit)
		{
			b.setPositiveButton("확인", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					m.finishApplication();
					clearApplicationCache(null);
					Intent intent = new Intent(m.getApp() + "ACTIVITY_FINISH");
					sendBroadcast(intent);
					finish();
					Handler mHandler = new Handler();
					// The kill is posted 1000 ms later rather than run at once, so finish() and
					// the broadcast are dispatched before the process ends.
					mHandler.postDelayed(new Runnable() {public void run(){android.os.Process.killProcess(android.os.Process.myPid());}}, 1000);
				}
			});
		}
		else
		{
			b.setPositiveButton("확인", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					Intent intent = new Intent(m.getApp() + "ACTIVITY_FINISH");
					sendBroadcast(intent);
					finish();
				}
			});
		}
		
		b.setNegativeButton("취소", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		b.show();
	}
	
	private void clearApplicationCache(java.io.File dir)
	{
		if(dir==null)
			dir = getCacheDir();	
		if(dir==null)
			return;
		java.io.File[] children = dir.listFiles();
		try
		{
			for(int i=0;i<children.length;i++)
			{
				// Subdirectories are walked and their files deleted, but no directory itself is
				// removed; an exception anywhere ends the walk quietly.
				if(children[i].isDirectory())
					clearApplicationCache(children[i]);
				else children[i].delete();
			}
		}
		catch(Exception e)
		{
			
		}
	}
}
