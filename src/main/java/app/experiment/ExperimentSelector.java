/*
 * The constructor reads the stored rollout bucket and turns it into a variant number by quarters:
 * 1–25 gives 1, up to 76–100 giving 4.
 */
package app.experiment;

import android.content.Context;

import app.crypto2.BulletList;

public class ExperimentSelector {
	private int bucket;

	public ExperimentSelector(Context context) {
		int bucket = new RolloutBucket(context).getBucket();
		BucketRanges ranges = new BucketRanges("store_1", 0);
		ranges.addRange(1, 1, 25);
		ranges.addRange(2, 26, 50);
		ranges.addRange(3, 51, 75);
		ranges.addRange(4, 76, 100);
		// A missing bucket reads as 0, which matches no range and so gives the default, 0.
		this.bucket = ranges.valueFor(bucket);
	}

	public BulletList createVariant() {
		new BulletList();
		return null;
	}

}
