/*
 * Turns text into a jumble of the same shape. It splits the text into lines and then words,
 * keeping each newline and space as a piece of its own, shuffles the code points inside each piece
 * and joins everything back. With scramble set, printable ASCII characters also shift down by up
 * to one code point before the shuffle.
 */
package scrambler;

import android.text.TextUtils;

import java.util.Random;

public class TextScrambler {

	private static int scrambleChar(Random rand, int codePoint) {
		/* leave space, control chars and chars from 'z' up unchanged to minimize weirdness of text */
		if (codePoint > 32 && codePoint < 122) {
			// nextInt(2) - 1 gives -1 or 0, so a character moves down one or stays put; for
			// example 'b' (98) becomes 'a' or 'b'.
			int newPoint = rand.nextInt(2) - 1 + codePoint;
			newPoint = Math.min(newPoint, 122);
			newPoint = Math.max(newPoint, 32);

			return newPoint;
		} else {
			return codePoint;
		}
	}

	private static String scrambleWord(Random rand, String word, boolean scramble) {
		int charCount = word.length();
		// Counts code points rather than chars, so surrogate pairs stay whole during the shuffle.
		int cpCount = word.codePointCount(0, word.length());

		int[] copyCodepoints = new int[cpCount];

		int cpIndex = 0;
		for (int charIndex = 0; charIndex < charCount;) {
			int codePoint = word.codePointAt(charIndex);
			if (scramble) {
				codePoint = scrambleChar(rand, codePoint);
			}
			copyCodepoints[cpIndex++] = codePoint;
			// Only characters in the BMP are shifted, so the char width of the new code point
			// matches the original.
			charIndex += Character.charCount(codePoint);
		}

		int input, swap;
		// Each position swaps with a random position anywhere in the piece. A one-character piece,
		// such as a separator space, comes back unchanged.
		for (input = 0; input < cpCount; input++) {
			/*
			 * Generate a random position to swap
			 */
			swap = rand.nextInt(cpCount);
			/*
			 * Swap the letters around
			 */
			int tmp = copyCodepoints[input];
			copyCodepoints[input] = copyCodepoints[swap];
			copyCodepoints[swap] = tmp;
		}
		String result = new String(copyCodepoints, 0, copyCodepoints.length);
		return result;
	}

	public static String scramble(String input, boolean scramble) {

		Random rand = new Random();

		// Zero-width lookarounds split before and after each newline, so "a b\nc" becomes "a b",
		// "\n" and "c", and newlines survive as pieces.
		String[] lines = input.split("(?<=\\n)|(?=\\n)");

		for (int i = 0; i < lines.length; ++i) {
			String[] words = lines[i].split("(?<= )|(?= )");

			for (int j = 0; j < words.length; ++j) {
				String result = scrambleWord(rand, words[j], scramble);
				words[j] = result;
			}

			// Joined with no separator, because the spaces are kept as pieces themselves.
			lines[i] = TextUtils.join("", words);

		}
		String result = TextUtils.join("", lines);
		return result;
	}
}
