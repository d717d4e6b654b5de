/*
 * Static helpers shared across the app for density conversion, thread dispatch, package version,
 * storage path, map coordinates and email checks. init must run first, on a thread that has a
 * Looper. It creates the Handler that runOnUIThread posts to and caches the density factor that
 * toPixels uses. runOffUIThread and runOnUIThread both call isUIThread to choose between running a
 * task inline and handing it to the shared pool or the handler.
 */
package com.pridelia.woblet.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;
import android.util.TypedValue;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AndroidUtils
{
	/**
	 * Pixels for one dp, set by init; it stays 0 until then, so toPixels returns 0 before init
	 * runs.
	 */
	private static float m_fDpPerPixel;
	private static final ExecutorService m_executor = Executors.newCachedThreadPool();
	private static Handler m_handler = null;
		
	public static boolean isDebug()
	{
		return false;
	};
	
	public static void init ( Context _context )
	{
		if ( null == m_handler )
		{
			// The Handler binds to the calling thread's Looper and is made only on the first init;
			// later calls just refresh the density.
			m_handler = new Handler();
		}
		
		m_fDpPerPixel = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 1, _context.getResources().getDisplayMetrics() );
	}

	public static boolean isUIThread ()
	{
		return Looper.getMainLooper().equals(Looper.myLooper());
	}

	public static float getDpPerPixel()
	{
		return m_fDpPerPixel;
	}
	
	public static int toPixels( int _iDP )
	{
		// The cast truncates toward zero: 3 dp at a factor of 1.5 gives 4.5 and so 4.
		return (int)(_iDP * m_fDpPerPixel );
	}
	
	public static ExecutorService executor()
	{
		return m_executor;
	}

	public static void runOffUIThread ( Runnable _runnable )
	{
		if ( _runnable != null )
		{
			// On the UI thread the task goes to the cached pool; on any other thread it runs
			// inline, blocking the caller until it ends.
			if ( isUIThread() == true )
				m_executor.execute( _runnable );
			else
				_runnable.run();
		}
	}

	public static void runOnUIThread ( Runnable _runnable )
	{
		if ( _runnable != null )
		{
			// Runs inline when already on the UI thread; otherwise it posts to the handler, and
			// the task is dropped if init never ran.
			if ( isUIThread() == true )
				_runnable.run();
			else if ( null != m_handler)
				m_handler.post( _runnable );
		}
	}

	public static int getVersionCode( Context _context )
	{
		int iVer = 0;
		try
		{
			PackageInfo pInfo = _context.getPackageManager().getPackageInfo( _context.getPackageName(), 0 );
			if ( pInfo != null )
				iVer = pInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		// Stays 0 if the package lookup fails.
		return iVer;
	}
	
	public static String getStoragePath()
	{
		StringBuilder sb = new StringBuilder( Environment.getExternalStorageDirectory().getAbsolutePath() );
		sb.append( File.separator );
		sb.append( "MemberCard" );
		sb.append( File.separator );
		
		return sb.toString();
	}
	
	public static com.google.android.gms.maps.model.LatLng toLatLng (double _latitude, double _longitude)
	{
		return new com.google.android.gms.maps.model.LatLng (_latitude, _longitude);
	}
	
	public static com.google.android.gms.maps.model.LatLng toLatLng (Location _location)
	{
		return (null == _location ? null : toLatLng(_location.getLatitude(), _location.getLongitude()));
	}
	
	public static boolean isValidEmail(String email) 
	{
        // The email must not be null, because the matcher throws on a null input.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
