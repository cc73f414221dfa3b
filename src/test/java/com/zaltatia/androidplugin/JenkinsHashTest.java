/*
 * Pins JenkinsHash's long getHash and int getHashLittle to known values and checks that the String
 * and byte-array overloads agree through UTF-8. One test hashes every prefix length of a
 * 30-character text and flips the low bit of each byte in turn. The other checks gatherLongLE's
 * byte order and sign handling.
 */
package com.zaltatia.androidplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class JenkinsHashTest {
	private static final String TEXT = "abcdefghijklmnopqrstuvwxyz0123";

	@Test
	public void hashesOfEveryLengthFromZeroToThirty() {
		assertEquals(-1967093047993944510L, JenkinsHash.getHash(""));
		assertEquals(-1079490405790159928L, JenkinsHash.getHash(TEXT.substring(0, 13)));
		assertEquals(-1203499447444127865L, JenkinsHash.getHash(TEXT.substring(0, 24)));
		assertEquals(-305217454, JenkinsHash.getHashLittle(""));
		assertEquals(-2009064666, JenkinsHash.getHashLittle(TEXT.substring(0, 21)));
		Set<Long> hashes = new HashSet<Long>();
		Set<Integer> little = new HashSet<Integer>();
		// Prefixes of length 0 to 30 give 31 keys. The final counts of 31 distinct values in each
		// set show that no two prefixes collided.
		for (int n = 0; n <= 30; n++) {
			String key = TEXT.substring(0, n);
			byte[] bytes = key.getBytes(StandardCharsets.UTF_8);
			assertEquals(JenkinsHash.getHash(key), JenkinsHash.getHash(bytes));
			assertEquals(JenkinsHash.getHashLittle(key), JenkinsHash.getHashLittle(bytes));
			hashes.add(JenkinsHash.getHash(bytes));
			little.add(JenkinsHash.getHashLittle(bytes));
			for (int i = 0; i < n; i++) {
				byte[] changed = bytes.clone();
				// Flipping the lowest bit of any single byte must change both hashes.
				changed[i] ^= 1;
				String at = n + " bytes, byte " + i;
				assertNotEquals(at, JenkinsHash.getHash(bytes), JenkinsHash.getHash(changed));
				assertNotEquals(at, JenkinsHash.getHashLittle(bytes), JenkinsHash.getHashLittle(changed));
			}
		}
		assertEquals(31, hashes.size());
		assertEquals(31, little.size());
		// é takes two bytes and € takes three in UTF-8, so the String overload must hash the UTF-8
		// encoding to match the byte-array result.
		String accented = "caf\u00e9 \u20ac";
		assertEquals(JenkinsHash.getHash(accented), JenkinsHash.getHash(accented.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void gatherLongReadsLittleEndian() {
		byte[] bytes = {9, 1, 2, 3, 4, 5, 6, 7, (byte) 0x88, (byte) 0xF0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0, 0, 0, 0};
		// From offset 1, the eight bytes 01 to 07 and then 0x88 are read lowest first, so 0x88
		// becomes the top byte and the long is negative. From offset 9, 0xF0 and three 0xFF bytes
		// fill only the low 32 bits, with no sign extension.
		assertEquals(0x8807060504030201L, JenkinsHash.gatherLongLE(bytes, 1));
		assertEquals(0x00000000FFFFFFF0L, JenkinsHash.gatherLongLE(bytes, 9));
	}
}
