/*
 * Exercises the static helpers on null and malformed input. Parsers fall back to zero or a given
 * default, and comparisons order null first. The splits always return two parts, and the text
 * helpers work on UTF-8 bytes.
 */
package com.pridelia.woblet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pridelia.woblet.util.NullSafeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NullSafeUtilsTest {

	@Test
	public void conversionsAndComparisonsHandleNullAndBadInput() {
		assertEquals(42, NullSafeUtils.toInteger("42"));
		assertEquals(0, NullSafeUtils.toInteger(null));
		// "12.5" is not a whole number, so the integer parse falls back to the supplied 7.
		assertEquals(7, NullSafeUtils.toInteger("12.5", 7));
		assertEquals(2.5, NullSafeUtils.toDouble("2.5"), 0);
		assertEquals(0, NullSafeUtils.toDouble(null), 0);
		assertEquals(0, NullSafeUtils.toDouble("abc"), 0);
		assertEquals(Thread.State.NEW, NullSafeUtils.toEnum(Thread.State.class, "NEW"));
		assertEquals(Thread.State.BLOCKED, NullSafeUtils.toEnum(Thread.State.class, "nope", Thread.State.BLOCKED));
		// A null enum name gives null when no default is passed.
		assertNull(NullSafeUtils.toEnum(Thread.State.class, null));

		assertTrue(NullSafeUtils.isEqual(null, null));
		assertFalse(NullSafeUtils.isEqual("a", null));
		assertFalse(NullSafeUtils.isEqual(null, "a"));
		assertTrue(NullSafeUtils.isEqual("a", "a"));
		// Null sorts before any string and equals only another null.
		assertTrue(NullSafeUtils.compare(null, "a") < 0);
		assertTrue(NullSafeUtils.compare("a", null) > 0);
		assertEquals(0, NullSafeUtils.compare(null, null));
		assertTrue(NullSafeUtils.compare("a", "b") < 0);

		assertTrue(NullSafeUtils.isAnyEmpty("a", ""));
		assertTrue(NullSafeUtils.isAnyEmpty("a", null));
		assertFalse(NullSafeUtils.isAnyEmpty("a", "b"));
		assertEquals(1, NullSafeUtils.min(3, 1, 2));
		// With no arguments, min returns Integer.MAX_VALUE, the identity for a minimum.
		assertEquals(Integer.MAX_VALUE, NullSafeUtils.min());
	}

	@Test
	public void splitsAtFirstOrLastDelimiter() {
		assertArrayEquals(new String[] { "a.b", "c" }, NullSafeUtils.splitLast("a.b.c", "."));
		assertArrayEquals(new String[] { "abc", "" }, NullSafeUtils.splitLast("abc", "."));
		assertArrayEquals(new String[] { "abc", "" }, NullSafeUtils.splitLast("abc.", "."));
		assertArrayEquals(new String[] { "", "" }, NullSafeUtils.splitLast(null, "."));
		assertArrayEquals(new String[] { "a", "b.c" }, NullSafeUtils.splitFirst("a.b.c", "."));
		assertArrayEquals(new String[] { "", "abc" }, NullSafeUtils.splitFirst("abc", "."));
		assertArrayEquals(new String[] { "abc", "" }, NullSafeUtils.splitFirst("abc.", "."));
		assertArrayEquals(new String[] { "", "" }, NullSafeUtils.splitFirst(null, "."));
	}

	@Test
	public void deAccentAndHexWorkOnUtf8Text() {
		assertEquals("cafe creme", NullSafeUtils.deAccent("Café CRÈME"));
		assertEquals("", NullSafeUtils.deAccent(null));
		// Hex comes from the UTF-8 bytes, so é gives two bytes, c3 and a9, and "Aÿ" gives 41 then
		// c3 bf.
		assertEquals("c3a9", NullSafeUtils.toHex("é"));
		assertEquals("41c3bf", NullSafeUtils.toHex("Aÿ"));
		assertEquals("", NullSafeUtils.toHex(null));
		// Converting to UTF-8 bytes and back returns the same text.
		assertEquals("é", NullSafeUtils.toString(NullSafeUtils.toByteArray("é")));
		assertNull(NullSafeUtils.toByteArray(null));
	}
}
