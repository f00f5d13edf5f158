/*
 * Produces square bitmaps of a requested side for journal images and caches them in the
 * application-wide BitmapCache under "<size>::<uuid>". loadBitmap first tries that cache. On a
 * miss it decodes the file subsampled near the target size and scales it so the shorter side
 * equals the size. It then rotates by the EXIF orientation, crops the centre square and caches the
 * result. The static load can first try the memory level alone before building a loader.
 */
package app.imagecache;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import fi.albedor.simplejournal.JournalApplication;
import fi.albedor.simplejournal.db.model.Image;

import java.io.IOException;

public class ImageLoader {
	
	private Context context;
	/**
	 * Taken from the application, so every loader and the static helpers share one set of cached
	 * entries.
	 */
	private BitmapCache bitmapCache;

	public ImageLoader(Activity context) {
		this.context = context;
		this.bitmapCache = ((JournalApplication)context.getApplication()).getBitmapCache();
	}

	private static void cacheBitmap(BitmapCache bitmapCache, Image image, int imageSizePixels, Bitmap bitmap) {
		
		String cacheKey = makeCacheKey(image, imageSizePixels);
		bitmapCache.put(cacheKey, bitmap);
		
		new StringBuilder().append("Cached ").append(cacheKey);
		
	}

	private Bitmap rotateByExif(Bitmap bitmap, final String filepath) throws IOException {
		
		ExifInterface ei = new ExifInterface(filepath);
		
		Float degrees = null;
		
		// Undefined, flipped and other unlisted orientations reach default and fall through to
		// NORMAL, giving 0 degrees, so they are not rotated.
		switch (ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, 
				ExifInterface.ORIENTATION_UNDEFINED)) {
		
			default:
			
			case ExifInterface.ORIENTATION_NORMAL:
				degrees = 0f;
				break;

			case ExifInterface.ORIENTATION_ROTATE_90:
				degrees = 90f;
				break;
		
			case ExifInterface.ORIENTATION_ROTATE_180:
				degrees = 180f;
				break;
		
			case ExifInterface.ORIENTATION_ROTATE_270:
				degrees = 270f;
				break;
	    }

		if (degrees > 0f) 
			bitmap = rotateBitmap(bitmap, degrees);
		
		return bitmap;
	}

	private static String makeCacheKey(Image image, int imageSizePixels) {
		return buildCacheKey(image, "" + imageSizePixels);
	}
	
	private static String buildCacheKey(Image image, String imageSizePixels) {
		// For size 300 and UUID "ab-12" the key is "300::ab-12". It passes BitmapCache's key check
		// only when the UUID uses lowercase letters, digits and hyphens.
		return imageSizePixels + "::" + image.getUuid();
	}

	private static Bitmap getCachedBitmap(Activity context, Image image, int imageSizePixels, boolean skipDiskCache) {
		BitmapCache bitmapCache = ((JournalApplication)context.getApplication()).getBitmapCache();
		return getFromCache(bitmapCache, image, imageSizePixels, skipDiskCache);
	}

	private static Bitmap getFromCache(BitmapCache bitmapCache, Image image, int imageSizePixels, boolean skipDiskCache) 
	{		
		String cacheKey = makeCacheKey(image, imageSizePixels);
		
		Bitmap bitmap = bitmapCache.get(cacheKey, skipDiskCache);
		
		if (bitmap != null) 
			new StringBuilder().append("Got ").append(cacheKey).append(" from cache");
		
		return bitmap;
	}

	private Bitmap cropCenterSquare(Bitmap bitmap, int squareSide) {
		
		// Centres the crop. A 400x300 bitmap with side 300 gives x = 50 and y = 0.
		int x = Math.round((bitmap.getWidth() - squareSide) / 2);
		int y = Math.round((bitmap.getHeight() - squareSide) / 2);		
		
		return Bitmap.createBitmap(bitmap, x, y, squareSide, squareSide);
	}

	private static Bitmap decodeScaledBitmap(String filepath, int imageSizePixels) 
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions, without allocating pixels.
		options.inJustDecodeBounds = true;
		
		BitmapFactory.decodeFile(filepath, options);
		
		int srcWidth = options.outWidth;
		int srcHeight = options.outHeight;

		// For 4000x3000 at size 300, min(13, 10) gives 10. The decoder rounds a sample size down
		// to a power of two, so it uses 8 and yields 500x375. A source smaller than the size gives
		// 0, which the decoder treats as 1.
		int landscapeScaleFactor = Math.min(srcWidth / imageSizePixels, srcHeight / imageSizePixels);
		options.inJustDecodeBounds = false; 
		options.inSampleSize = landscapeScaleFactor;
		options.inPurgeable = true;
		
		Bitmap scaledBitmap = BitmapFactory.decodeFile(filepath, options);
		
		if (scaledBitmap == null)
			return null;
		
		// Landscape keeps the height at the target size. 4000x3000 at 300 scales to 400x300;
		// portrait and square images keep the width at the size instead. Either way the shorter
		// side equals the size, which the square crop requires.
		if (srcHeight < srcWidth)
			return Bitmap.createScaledBitmap
					(scaledBitmap,  //srcBitmap
							(int)(imageSizePixels * ((double)srcWidth/srcHeight)), //dstWidth
							imageSizePixels, //dstHeigth 
							false); //filter
		else	
			return Bitmap.createScaledBitmap
					(scaledBitmap,  //srcBitmap
							imageSizePixels, //dstWidth
							(int)(imageSizePixels * ((double)srcHeight/srcWidth)), //dstHeigth 
							false); //filter		
	}
	
	/**
	 * Load and resize bitmap from sd card to given size. Image is cropped but aspect is kept.
	 * Bitmap is cached.
	 */
	public static Bitmap load(Activity context, Image image, int imageSizePixels, boolean skipDiskCache, boolean ignoreCache) 
	{
		// A memory-only fast path that avoids constructing a loader. On a miss, loadBitmap still
		// consults the disk cache, so skipDiskCache affects only this first check.
		if (skipDiskCache && ! ignoreCache)
		{
			Bitmap bitmap = getCachedBitmap(context, image, imageSizePixels, true);
			if (bitmap != null)
				return bitmap;
		}
		
		new StringBuilder().append("Loading bitmap ").append(image.getFilename());
		ImageLoader imageLoader = new ImageLoader(context);
		Bitmap bitmap = imageLoader.loadBitmap(image, imageSizePixels, ignoreCache);
		
		return bitmap;
	}

	private static void removeFromCache(BitmapCache bitmapCache, Image image, int imageSizePixels) {
		
		String cacheKey = makeCacheKey(image, imageSizePixels);
		bitmapCache.remove(cacheKey);
		
		new StringBuilder().append("Removed (from cache) ").append(cacheKey);
	}
	
	private Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
		
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		
		return bitmap;
	}

	public Bitmap loadBitmap(Image image, int imageSizePixels, boolean ignoreCache) 
	{
		Bitmap scaledBitmap = null;
		
		// Forcing a reload deletes the memory and disk entries for this size, so the file is
		// decoded again, for example after it has been edited.
		if (ignoreCache)
			removeFromCache(bitmapCache, image, imageSizePixels);
		else
			scaledBitmap = getFromCache(bitmapCache, image, imageSizePixels, false);
		
		if (scaledBitmap != null)
			return scaledBitmap;
		
		String filepath = ImageFiles.getImagePath(context, image.getFilename());
		scaledBitmap = decodeScaledBitmap(filepath, imageSizePixels);
		
		if (scaledBitmap == null)
			return null;

		// If the EXIF data cannot be read, the bitmap stays unrotated.
		try {
			scaledBitmap = rotateByExif(scaledBitmap, filepath);
		} catch (IOException e) {
			// no can do			
		}
		
		scaledBitmap = cropCenterSquare(scaledBitmap, imageSizePixels);
		
		// The final cropped square is what gets cached, so a later cache hit needs no further
		// processing.
		cacheBitmap(bitmapCache, image, imageSizePixels, scaledBitmap);
		
		return scaledBitmap;
	}

}
