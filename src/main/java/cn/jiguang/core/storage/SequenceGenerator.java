/*
 * Hands out sequence numbers from 0 to 32766, kept in shared preferences so numbering continues
 * across runs. The first call with nothing stored seeds from a random value, and each later call
 * advances the stored value and commits it. nextSequence is synchronized so two callers never read
 * the same stored value, and init must run first for the value to be kept.
 */
package cn.jiguang.core.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

public final class SequenceGenerator {

	private static SharedPreferences prefs;

	public static synchronized long nextSequence() {
		long seq = -1;

		if (prefs == null) {
			seq = -1;
		} else {
			// -1 means nothing is stored yet; otherwise the stored value is advanced and committed
			// before it is returned.
			if ((seq = prefs.getLong(strings[0], -1)) != -1L) {
				seq = advance(seq);
				prefs.edit().putLong(strings[0], seq).commit();
			}
		}

		if (seq != -1) {
			return seq;
		}

		// Reached when prefs are missing or empty: a random start below 32767 is stepped once, so
		// 4 gives 5 and 9 gives 11. Without prefs the value is returned but not stored.
		seq = advance(Math.abs((new Random()).nextInt(32767)));

		if (prefs != null) {
			prefs.edit().putLong(strings[0], seq).commit();
		}

		return seq;
	}

	// Steps by 1 from an even value or by 2 from an odd one, wrapping at 32767.
	private static long advance(long input) {
		// 32766 is even and gives 32767 % 32767 = 0, and 32765 also gives 0; results are never
		// negative, so -1 never comes out.
		return (input + (input % 2L == 0L ? 1L : 2L)) % 32767L;
	}

	public static void init(Context context) {
		// Only the first context is used; later calls do nothing.
		if (prefs == null) {
			prefs = context.getSharedPreferences(strings[1], Context.MODE_PRIVATE);
		}
	}

	private static final String[] strings;

	// Decodes the string table.
	static {
		String[] decoded = new String[2];
		String current = "";
		int state = -1;
		int index = 0;

		outer:
		while (true) {
			char[] chars = current.toCharArray();
			int length = chars.length;
			int start = 0;
			int needsDecode;

			if (length == 1) {
				needsDecode = 1;
			} else {
				needsDecode = 0;
			}

			while (true) {
				if (needsDecode != 0) {
					int k = start;

					while (true) {
						char ch = chars[start];
						int mod = k % 5;
						chars[start] = (char)(ch ^ (mod != 0 ? (mod != 1 ? (mod != 2 ? (mod != 3 ? 69 : 2) : 109) : 93) : 101));
						k++;

						if (length != 0) {
							break;
						}

						start = length;
					}

					start = k;
					needsDecode = 0;
					continue;
				}

				if (length <= start) {
					String result = new String(chars).intern();
					if (state != 0) {
						decoded[index] = result;
						current = "";
						state = 0;
						index = 1;
						break;
					}

					decoded[index] = result;
					strings = decoded;
					break outer;
				}

				needsDecode = 1;
			}
		}
	}

}
