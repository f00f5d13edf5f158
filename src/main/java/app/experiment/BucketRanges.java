/*
 * Maps a bucket number to a value through inclusive min..max ranges, falling back to a default
 * value.
 */
package app.experiment;

import java.util.ArrayList;

public class BucketRanges {
	private final ArrayList<Range> ranges = new ArrayList<>();
	private final String storeName;
	private final int defaultValue;

	public BucketRanges(String storeName, int defaultValue) {
		this.storeName = storeName;
		this.defaultValue = defaultValue;
	}

	private class Range {
		int value;
		int min;
		int max;

		public Range(int value, int min, int max) {
			this.value = value;
			this.min = min;
			this.max = max;
		}
	}

	public void addRange(int value, int min, int max) {
		ranges.add(new Range(value, min, max));
	}

	/**
	 * Ranges are checked in the order they were added, and the first match wins. With (1,1,25) and
	 * (2,26,50), bucket 30 gives 2 and bucket 0 gives the default.
	 */
	public int valueFor(int bucket) {
		for (Range range : ranges) {
			if (bucket >= range.min && bucket <= range.max) {
				return range.value;
			}
		}
		return defaultValue;
	}

}
