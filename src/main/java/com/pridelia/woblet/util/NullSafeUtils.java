/*
 * Static conversions and comparisons that accept null or malformed input and fall back to a
 * default instead of throwing. The parsing helpers catch their own exceptions, the string helpers
 * treat null like an empty value, and the byte helpers use UTF-8.
 */
package com.pridelia.woblet.util;

import java.io.UnsupportedEncodingException;
import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

public abstract class NullSafeUtils
{
	public static boolean isEqual ( Object obj1, Object obj2 )
	{
		// Two nulls count as equal; a null and a non-null never do.
		if ( obj1 != null )
		{
			return obj2 != null && obj1.equals( obj2 );
		}
		else
		{
			return obj2 == null;
		}
	}

	@SuppressWarnings("unchecked")
	public static int compare ( final Comparable cmp1, final Comparable cmp2 )
	{
		// Null sorts before any non-null value: compare(null, "a") gives -1, and compare(null,
		// null) gives 0.
		if ( cmp1 != null )
		{
			if ( cmp2 != null )
				return cmp1.compareTo( cmp2 );
			else
				return 1;
		}
		else if ( cmp2 != null )
			return -1;
		else
			return 0;	
	}
	
	public static <T extends Enum<T>> T toEnum (final Class<T> _enumType, final String _sValue, T _default )
	{
		try
		{
			// A null or unknown name throws inside valueOf, and the passed default is returned.
			_default = Enum.valueOf (_enumType, _sValue);
		}
		catch ( Throwable e )
		{
		}
		return _default;
	}

	public static <T extends Enum<T>> T toEnum ( Class<T> _enumType, final String _sValue )
	{
		return toEnum (_enumType, _sValue, null);
	}

	public static int toInteger ( String _sInt )
	{
		return toInteger (_sInt, 0);
	}

	public static int toInteger ( String _sInt, int _iDefault )
	{
		int iVal = _iDefault;
		try
		{
			// Null, empty or non-numeric text such as "12a" falls back to the default.
			iVal = Integer.valueOf( _sInt );
		}
		catch ( Exception e )
		{
		}
		return iVal;
	}

	public static double toDouble ( String _sDouble )
	{
		double dVal = 0;
		// Null and unparsable text both give 0.
		if ( _sDouble != null )
		{
			try
			{
				dVal = Double.valueOf( _sDouble );
			}
			catch ( Exception e )
			{
			}
		}
		return dVal;
	}
	
	public static boolean isEmpty( String _sVal )
	{
		return (_sVal == null || _sVal.length() == 0);
	}

	public static boolean isAnyEmpty ( String... _arrStrings )
	{
		// Returns false when called with no strings.
		for (String sValue : _arrStrings)
		{
			if (isEmpty (sValue))
			{
				return true;
			}
		}
		return false;
	}
	
	public static boolean isNotEmpty( String _sVal )
	{
		return !isEmpty( _sVal );
	}

	public static String makeNotNull( String _sVal )
	{
		return _sVal == null ? "" : _sVal;
	}

	public static String getVMArg( String _sKey, String _sDefault )
	{
		String sProperty = System.getProperty( _sKey );
		// An empty property counts as unset and yields the default.
		return isEmpty( sProperty ) ? _sDefault : sProperty;
	}

	public static byte [] toByteArray( String _sVal )
	{
		byte [] arrBytes = null;
		if ( _sVal != null )
		{
			try
			{
				arrBytes = _sVal.getBytes( "UTF-8" );
			}
			catch ( UnsupportedEncodingException e )
			{
			}
		}
		return arrBytes;
	}
	
	public static String toString( byte [] _arrBytes )
	{
		String sVal = null;
		if ( _arrBytes != null )
		{
			try
			{
				sVal = new String( _arrBytes, "UTF-8" );
			}
			catch ( UnsupportedEncodingException e )
			{
			}
		}
		return sVal;
	}

	public static String toHex ( String _sValue )
	{
		// Two hex digits for each UTF-8 byte; null gives "".
		StringBuilder sb = new StringBuilder();
		byte [] arrBytes = toByteArray( _sValue );
		if ( arrBytes != null )
			for ( byte b : arrBytes )
				sb.append( String.format( "%02x", b & 0xff ) );
		return sb.toString();
	}

	public static int min ( int... _arrValues )
	{
		// With no arguments the result stays Integer.MAX_VALUE.
		int iMin = Integer.MAX_VALUE;
		
		for (int iValue : _arrValues)
			if (iValue < iMin)
				iMin = iValue;
		
		return iMin;
	}

	public static String[] splitLast (String _sValue, String _sDelimiter)
	{
		if (null == _sValue)
		{
			return new String [] { "", "" };
		}
		else
		{
			// The tail begins one character past the match, so the split is exact for
			// one-character delimiters. splitLast("a.b.c", ".") gives ["a.b", "c"], and a value
			// without the delimiter becomes the first part.
			int iPos = _sValue.lastIndexOf(_sDelimiter);
			return (iPos < 0 ? new String [] { _sValue, "" } : new String [] { _sValue.substring (0, iPos), (iPos < _sValue.length() - 1 ? _sValue.substring(iPos + 1) : "") });
		}
	}

	public static String[] splitFirst (String _sValue, String _sDelimiter)
	{
		if (null == _sValue)
		{
			return new String [] { "", "" };
		}
		else
		{
			// Unlike splitLast, a value without the delimiter goes into the second part:
			// splitFirst("abc", ".") gives ["", "abc"], and splitFirst("a.b.c", ".") gives ["a",
			// "b.c"].
			int iPos = _sValue.indexOf(_sDelimiter);
			return (iPos < 0 ? new String [] { "", _sValue } : new String [] { _sValue.substring (0, iPos), (iPos < _sValue.length() - 1 ? _sValue.substring(iPos + 1) : "") });
		}
	}

	public static String deAccent(String str) 
	{
		if (null == str)
		{
			return "";
		}
		else
		{
		    // Lowercases the text, then NFD splits each accented letter into a base letter plus a
		    // combining mark, which the pattern strips, so "Café" becomes "cafe".
		    String nfdNormalizedString = Normalizer.normalize(str.toLowerCase(Locale.US), Normalizer.Form.NFD); 
		    Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");		    
		    return pattern.matcher(nfdNormalizedString).replaceAll("");
		}
	}
}
