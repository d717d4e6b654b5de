/*
 * Loads the condensed bold typeface from the app's assets on the first call and returns that
 * cached instance afterwards, whatever context is passed.
 */
package com.pridelia.woblet.util;

import android.content.Context;
import android.graphics.Typeface;

public class Fonts 
{
	private static Typeface s_HelveticaCondensedBold = null;
	
	public static Typeface getHelveticaCondensedBold (Context context)
	{
		if (null == s_HelveticaCondensedBold)
		{
			s_HelveticaCondensedBold = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeue-CondensedBold.otf");
		}
		return s_HelveticaCondensedBold;
	}
}
