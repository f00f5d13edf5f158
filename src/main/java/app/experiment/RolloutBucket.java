/*
 * Keeps a random bucket per install, from 1 to 100, in AppSettings. assignBucketIfMissing has to
 * run before getBucket can return a real value.
 */
package app.experiment;

import android.content.Context;

import logging.AppLogger;
import app.settings.AppSettings;

import java.util.concurrent.ThreadLocalRandom;

public class RolloutBucket {
	private AppLogger log = new AppLogger(this);
	private final Context context;
	private final AppSettings settings;

	public RolloutBucket(Context context) {
		this.context = context;
		this.settings = new AppSettings(context);
	}

	public int getBucket() {
		Integer bucket = settings.getBucket();
		if (bucket == null) {
			log.logError(new Exception("bucket is null"));
			// With no stored bucket, 0 is returned and an error is logged.
			return 0;
		}
		return bucket;
	}

	public void assignBucketIfMissing() {
		Integer bucket = settings.getBucket();
		// Zero counts as missing too, the same as the value getBucket returns when nothing is
		// stored.
		if (bucket == null || bucket == 0) {
			// nextInt's upper bound is exclusive, so 101 gives 1..100 inclusive.
			Integer newBucket = ThreadLocalRandom.current().nextInt(1, 100 + 1);
			settings.setBucket(newBucket);
		}
	}
}
