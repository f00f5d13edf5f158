/*
 * Caches bitmaps under string keys at two levels: an in-memory map, and PNG files in the app's
 * cache directory named with a fixed prefix plus the key. put writes to both levels. get checks
 * memory first and, on a disk hit, copies the bitmap back into memory. remove and clearCache drop
 * both levels. Keys become file names, so they are restricted to lowercase letters, digits,
 * hyphens and colons.
 */
package app.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class BitmapCache 
{
	/**
	 * Every access goes through the synchronized wrapper. Nothing evicts entries; they stay until
	 * remove or clearCache.
	 */
	private Map<String, Bitmap> 	memoryCache;
	private Context 				context;
	/**
	 * Marks which files in the shared cache directory belong to this cache, so listing, sizing and
	 * clearing leave other files alone.
	 */
	private String					filePrefix = "image_";

	public BitmapCache(Context context)
	{
		this.context = context;
		
		initMemoryCache();
		initDiskCache();
	}
	
	private void initDiskCache() {
		
	}

	private void initMemoryCache() {
		memoryCache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>());		
	}
	
	private void writeToDisk(String key, Bitmap bitmap) {
		
		File file = new File(getFilePath(key));
		file.toString();
		
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// PNG is lossless, so the quality value has no effect and the disk copy keeps every
			// pixel.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);	
			
			new StringBuilder().append("Stored bitmap on disk ").append(file);
		} catch (FileNotFoundException e) {
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	private void putInMemory(String key, Bitmap bitmap) {
		memoryCache.put(key, bitmap);
	}
	
	/**
	 * 
	 * @return Bytes freed
	 */
	private long deleteCachedFiles()
	{
		// The length is read before delete because a deleted file reports length 0.
		long bytesFreed = 0;
		
		for (File file : listCacheFiles())
		{
			try {
				long fileLength = file.length();
				file.delete();
				
				bytesFreed += fileLength;
				new StringBuilder().append("Deleted ").append(file.getName()).append(", ").append(fileLength).append(" bytes");
			} catch (Exception e) {
			}
		}
				
		return bytesFreed;
	}

	private void clearMemory() {
		memoryCache.clear();		
	}

	private String getFilePath(String key) 
	{
		// Only lowercase letters, digits, '-' and ':' pass. For example, "300::ab-12" is accepted,
		// while a key with '/' or uppercase letters throws AssertionError. This keeps every path
		// inside the cache directory.
		if (!key.matches("[a-z0-9\\-\\:]+"))
			throw new AssertionError("cache key doesn't match regex. Key: " + key);
		
		return context.getCacheDir() + "/" + filePrefix + key;
	}
	
	private ArrayList<File> listCacheFiles() 
	{
		ArrayList<File> result = new ArrayList<File>();		
		File fileList[] = context.getCacheDir().listFiles();
		
		for (File file : fileList)
		{
			try {				
				
				String name = file.getName();				
				new StringBuilder().append("Cache file found: ").append(name);
				
				// Only files carrying the prefix are returned; everything else in the cache
				// directory is ignored.
				if (name.startsWith(filePrefix)) 
					result.add(file);				
				else
					new StringBuilder().append(name).append(" does not start with ").append(filePrefix).append(", skip");
				
			} catch (Exception e) {
			}
		}
		
		return result;
	}

	private Bitmap readFromDisk(String key) {
		
		Bitmap bitmap;
		String filepath = getFilePath(key);
		
		try {
			
			bitmap = BitmapFactory.decodeFile(filepath);
			if (bitmap != null)
				new StringBuilder().append("Found bitmap from disk ").append(filepath);
			
			return bitmap;
			
		} catch (Exception e) {
			return null;
		}
	}

	private void deleteFromDisk(String key) 
	{
		File file=new File(getFilePath(key));
		
		if(file.exists() && !file.isDirectory())
		{
			file.delete();
			new StringBuilder().append("File deleted: ").append(file);
		}	
	}


	public void put(String key, Bitmap bitmap)
	{
		putInMemory(key, bitmap);
		writeToDisk(key, bitmap);		
	}
	
	

	/**
	 * 
	 * @return Bytes freed
	 */
	public long clearCache()
	{
		clearMemory();
		return deleteCachedFiles();
	}
	
	/**
	 * Checks the memory cache first, then the disk cache unless skipDiskCache is set.
	 * 
	 * @return Cached image, or null if not found
	 */
	public Bitmap get(String key, boolean skipDiskCache) 
	{
		Bitmap bitmap;
		
		// With skipDiskCache set, a memory miss returns null without touching storage.
		bitmap = memoryCache.get(key);
		if (bitmap != null) 
		{
			new StringBuilder().append("Found ").append(key).append(" from memory cache");
			return bitmap;
		}
		
		if (skipDiskCache) 
			return null;
		
		bitmap = readFromDisk(key);
		if (bitmap != null)
		{			
			// Promoting the decoded bitmap means the next get for the same key is served from
			// memory.
			putInMemory(key, bitmap);
			return bitmap;
		}
			
		return null;
	}

	/**
	 * @return Disk cache size in bytes
	 */
	public Long getDiskCacheSize() 
	{
		// Counts only prefixed files on disk; memory entries are not included.
		long totalSize = 0L;
		
		for (File file : listCacheFiles())
		{	
			try {
				totalSize += file.length();
			} catch (Exception e) {				
			}
		}
			
		return totalSize;
	}

	public void remove(String key) 
	{
		// Clears memory before disk, so a concurrent get cannot be served a stale bitmap from
		// memory after the file is gone.
		memoryCache.remove(key);		
		deleteFromDisk(key);		
	}
}
