/*
 * Keeps one shared controller that starts PlayerService, binds to it and hands it the player
 * intent once connected. getInstance stores the context in a static field before constructing,
 * because the constructor builds the service intent from it and stops any service already running.
 * startService always stops and unbinds first, so each start begins from a stopped, unbound state;
 * exceptions while stopping are swallowed. Losing the connection drops the singleton, so the next
 * getInstance builds a fresh one.
 */
package com.dalnonix.commentconverter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class PlayerServiceContext
{

	private static PlayerServiceContext instance = null;

	private static Context mContext;
	private Intent mServiceIntent;
	private Intent mIntentPlayer;
	private PlayerService mPlayerService;
	private boolean mBound = false;

	private ServiceConnection mConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			PlayerService.OverlayServiceBinder binder = (PlayerService.OverlayServiceBinder)service;
			mPlayerService = binder.getService();
			mBound = true;
			// mIntentPlayer is set in startService before binding, so it is already available when
			// the connection arrives.
			mPlayerService.setView(mIntentPlayer);
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			mBound = false;
			instance = null;
		}
	};

	public PlayerServiceContext()
	{
		mServiceIntent = new Intent();
		mServiceIntent.setClass(mContext, PlayerService.class);

		stopService();
	}

	public static PlayerServiceContext getInstance(Context context)
	{
		if(instance == null)
		{
			mContext = context;
			instance = new PlayerServiceContext();
		}

		return instance;
	}

	public void startService(Intent intent_player)
	{
		stopService();

		mIntentPlayer = intent_player;

		mContext.startService(mServiceIntent);
		// Flag 0 means binding does not create the service; startService creates it. A binding
		// still pending counts as bound, so stopService unbinds it too.
		mBound = mContext.bindService(mServiceIntent, mConnection, 0);
	}

	public void stopService()
	{
		try
		{
			mContext.stopService(mServiceIntent);
			if(mBound)
			{
				mContext.unbindService(mConnection);
				mBound = false;
			}
		}
		catch(Exception e)
		{

		}
	}
}
