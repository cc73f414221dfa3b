/*
 * Computes non-cryptographic hashes of byte arrays or of strings encoded as UTF-8: a 64-bit value
 * from hash and a 32-bit value from hashLittle. Both read the input in fixed blocks of three
 * little-endian words (24 bytes as longs, or 12 bytes as ints) and mix the state after each block.
 * They then add the total length and the leftover tail bytes and run a final mix, returning c. The
 * gather helpers assemble little-endian words, and the partial variants handle tails shorter than
 * a word.
 */
package com.zaltatia.androidplugin;

import java.io.UnsupportedEncodingException;

public class JenkinsHash {
	/**
	 * The string is hashed as its UTF-8 bytes with seed 0, so a non-ASCII character such as "é"
	 * contributes two bytes.
	 */
	public static long getHash(String key) {
		try {
			return hash(key.getBytes("UTF-8"), 0);
		} catch (UnsupportedEncodingException e) {
			// this isn't supposed to happen
			throw new IllegalStateException("Java doesn't recognize UTF-8?!");
		}
	}

	public static long getHash(byte[] key) {
		return hash(key, 0);
	}

	/**
	 * Rotates right by k bits; for example rotateInt(1, 4) moves the low bit to bit 28, giving
	 * 0x10000000.
	 */
	private static final int rotateInt(int x, int k) {
		return (x << (32 - k)) | (x >>> k);
	}

	/**
	 * For example, -1 becomes 4294967295 rather than staying -1.
	 */
	private static final long uintToLong(int i) {
		long l = i; // get i extended to a long. That will have the high 32 bit set to the same as the sign bit.
		l = l << 32; // throw away the high 32 bits
		l = l >>> 32; // shift back with zero extension (i.e. right shift but don't propagate the sign bit)
		return l; // the long value of i as if it was unsigned
	}

	/**
	 * Bytes {0x01, 0x02, 0x03, 0x04} give 0x04030201; the top byte needs no mask because shifting
	 * by 24 pushes its sign-extension bits out of the int.
	 */
	private static final int gatherIntLE(byte[] bs, int offset) {
		int result = bs[offset] & 0xFF;
		result |= (0xFF & bs[offset + 1]) << 8;
		result |= (0xFF & bs[offset + 2]) << 16;
		result |= bs[offset + 3] << 24;
		return result;
	}

	/**
	 * The low half goes through uintToLong so its sign bit cannot fill the upper 32 bits, while
	 * the high half's sign extension is discarded by the 32-bit shift.
	 */
	public static final long gatherLongLE(byte[] bs, int offset) {
		long result = uintToLong(gatherIntLE(bs, offset));
		result |= ((long) gatherIntLE(bs, offset + 4)) << 32;
		return result;
	}

	private static int hashLittle(byte[] k, int initval) {
		int a, b, c;
		a = b = c = 0xdeadbeef + (k.length << 2) + initval;

		int offset = 0;
		int length = k.length;
		// Consumes whole 12-byte blocks; for 13 bytes one pass runs and one byte is left for the
		// tail code.
		while (length >= 12) {
			a += gatherIntLE(k, offset);
			b += gatherIntLE(k, offset + 4);
			c += gatherIntLE(k, offset + 8);

			a -= c;
			a ^= rotateInt(c, 4);
			c += b;
			b -= a;
			b ^= rotateInt(a, 6);
			a += c;
			c -= b;
			c ^= rotateInt(b, 8);
			b += a;
			a -= c;
			a ^= rotateInt(c, 16);
			c += b;
			b -= a;
			b ^= rotateInt(a, 19);
			a += c;
			c -= b;
			c ^= rotateInt(b, 4);
			b += a;

			offset += 12;
			length -= 12;
		}

		// Handle the last 11 bytes
		c += k.length;

		if (length > 0) {
			if (length >= 4) {
				a += gatherIntLE(k, offset);
				if (length >= 8) {
					b += gatherIntLE(k, offset + 4);
					if (length > 8) {
						// Tail bytes nine to eleven are shifted up 8 bits so they sit above the
						// low byte of c, where the length was just added.
						c += (gatherPartialIntLE(k, offset + 8, length - 8) << 8);
					}
				} else if (length > 4) {
					b += gatherPartialIntLE(k, offset + 4, length - 4);
				}
			} else {
				a += gatherPartialIntLE(k, offset, length);
			}
		}

		c ^= b;
		c -= rotateInt(b, 14);
		a ^= c;
		a -= rotateInt(c, 11);
		b ^= a;
		b -= rotateInt(a, 25);
		c ^= b;
		c -= rotateInt(b, 16);
		a ^= c;
		a -= rotateInt(c, 4);
		b ^= a;
		b -= rotateInt(a, 14);
		c ^= b;
		c -= rotateInt(b, 24);

		return c;
	}

	/**
	 * The 64-bit variant: a and b start at initval and c at a fixed constant, and the state takes
	 * 24-byte blocks as three little-endian longs.
	 */
	private static long hash(byte[] k, long initval) {
		long a = initval;
		long b = initval;
		long c = -7046029254386353133L;

		int offset = 0;
		int length = k.length;
		// For 30 bytes one pass runs and the remaining 6 bytes go into a as a partial long.
		while (length >= 24) {
			a += gatherLongLE(k, offset);
			b += gatherLongLE(k, offset + 8);
			c += gatherLongLE(k, offset + 16);
			a -= b; a -= c; a ^= (c >> 43);
			b -= c; b -= a; b ^= (a << 9);
			c -= a; c -= b; c ^= (b >> 8);
			a -= b; a -= c; a ^= (c >> 38);
			b -= c; b -= a; b ^= (a << 23);
			c -= a; c -= b; c ^= (b >> 5);
			a -= b; a -= c; a ^= (c >> 35);
			b -= c; b -= a; b ^= (a << 49);
			c -= a; c -= b; c ^= (b >> 11);
			a -= b; a -= c; a ^= (c >> 12);
			b -= c; b -= a; b ^= (a << 18);
			c -= a; c -= b; c ^= (b >> 22);
			offset += 24;
			length -= 24;
		}

		// Handle the last 23 bytes
		c += (k.length);

		if (length > 0) {
			if (length >= 8) {
				a += gatherLongLE(k, offset);
				if (length >= 16) {
					b += gatherLongLE(k, offset + 8);
					if (length > 16) {
						// As in hashLittle, bytes beyond the sixteenth are shifted up 8 bits to
						// leave c's low byte to the length.
						c += (gatherPartialLongLE(k, offset + 16, length - 16) << 8);
					}
				} else if (length > 8) {
					b += gatherPartialLongLE(k, offset + 8, length - 8);
				}
			} else {
				a += gatherPartialLongLE(k, offset, length);
			}
		}

		a -= b; a -= c; a ^= (c >> 43);
		b -= c; b -= a; b ^= (a << 9);
		c -= a; c -= b; c ^= (b >> 8);
		a -= b; a -= c; a ^= (c >> 38);
		b -= c; b -= a; b ^= (a << 23);
		c -= a; c -= b; c ^= (b >> 5);
		a -= b; a -= c; a ^= (c >> 35);
		b -= c; b -= a; b ^= (a << 49);
		c -= a; c -= b; c ^= (b >> 11);
		a -= b; a -= c; a ^= (c >> 12);
		b -= c; b -= a; b ^= (a << 18);
		c -= a; c -= b; c ^= (b >> 22);

		return c;
	}

	/**
	 * Every caller passes a count from 1 to 3; bytes {0x34, 0x12} with count 2 give 0x1234.
	 */
	private static final int gatherPartialIntLE(byte[] bs, int offset, int count) {
		// count should never equal 4
		int result = bs[offset] & 0xFF;
		if (count > 1) {
			result |= (0xFF & bs[offset + 1]) << 8;
			if (count > 2) {
				result |= (0xFF & bs[offset + 2]) << 16;
				// don't have to look for count > 3, since 4 bytes handled by gatherIntLE
			}
		}
		return result;
	}

	/**
	 * Count runs from 1 to 7; bytes {1, 2, 3, 4, 5} with count 5 give 0x0000000504030201.
	 */
	private static final long gatherPartialLongLE(byte[] bs, int offset, int count) {
		if (count >= 4) {
			long result = uintToLong(gatherIntLE(bs, offset));
			count -= 4;
			if (count == 0)
				return result;

			// Little-endian: for count 6, the remaining 2 bytes go above the first 4.
			return result | ((long) gatherPartialIntLE(bs, offset + 4, count) << 32);
		}

		// less than 4
		return gatherPartialIntLE(bs, offset, count);
	}

	/**
	 * The 32-bit counterpart of getHash(String), also using UTF-8 bytes and seed 0.
	 */
	public static int getHashLittle(String key) {
		try {
			return hashLittle(key.getBytes("UTF-8"), 0);
		} catch (UnsupportedEncodingException e) {
			// this isn't supposed to happen
			throw new IllegalStateException("Java doesn't recognize UTF-8?!");
		}
	}

	public static int getHashLittle(byte[] key) {
		return hashLittle(key, 0);
	}
}
