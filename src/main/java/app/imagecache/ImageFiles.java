/*
 * Finds journal images in the app's external Pictures directory and launches the external apps
 * that pick, capture, view or edit them. Images are addressed by bare file name, which the static
 * helpers resolve against that directory. Other apps receive a FileProvider content URI with read
 * or write grants, never a raw path. Capture needs its target file to exist first: the caller
 * creates it with createTempImageFile or getTempFileName and passes the name to captureImage. When
 * the result arrives, onPhotoResult returns that same name on success. Bitmap helpers for greying
 * out a drawable and block-scrambling a bitmap sit here as well.
 */
package app.imagecache;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.crypto2.ErrorHandler;
import app.crypto2.FileUtils;
import app.log.FirebaseHelper;

import fi.albedor.simplejournal.db.model.Image;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class ImageFiles 
{
	private Activity activity;

	public ImageFiles(Activity activity)
	{
		this.activity = activity;
	}

	/**
	 * Return the absolute path to an image
	 */
	public static String getImagePath(Context context, String filename) {
		// Joins the Pictures directory and the name; "photo.jpg" becomes that directory's absolute
		// path plus "/photo.jpg".
		return getPicturesDir(context).getAbsolutePath().toString() + "/" + filename;
	}

	public static byte[] readImageBytes(Context context, Image image) throws IOException 
	{
		File imageFile = getImageFileFor(context, image);
		// Reads the whole file into one array, so memory use equals the image size.
		return FileUtils.readBytes(imageFile);
	}

	public static File getImageFileFor(Context context, Image image)
	{
		return new File(getImagePath(context, image.getFilename()));
	}
	
	public File createTempImageFile() throws IOException 
	{
		return createTempJpeg(activity);
	}

	/**
	 * Creates a real, empty file on disk and returns only its name, which is the form captureImage
	 * and the Image records use.
	 */
	public String getTempFileName() throws IOException
	{
		return createTempImageFile().getName();
	}

	public void pickImage(int photoPickedRequestCode)
	{
		Intent pickIntent = new Intent(Intent.ACTION_PICK);

		// Lets the picker return several images. They arrive in the activity's result callback
		// under photoPickedRequestCode.
		pickIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

		pickIntent.setType("image/*");

		Intent chooserIntent = Intent.createChooser(pickIntent, "Select picture");

		activity.startActivityForResult(chooserIntent, photoPickedRequestCode);
	}

	public void captureImage(int pictureTakenRequestCode, String filename)
	{
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		startCameraIntent(intent, pictureTakenRequestCode, filename);
	}

	/**
	 * Resolves to the same file as getImageFileByName, built from a parent File rather than a
	 * joined string.
	 */
	public static File getImageFile (Context context, String filename) 
	{
		File picturesDir = getPicturesDir(context);
		return new File(picturesDir, filename);
	}

	public static File getImageFileByName(Context context, String filename) 
	{
		return new File(getImagePath(context, filename));
	}

	private static File getPicturesDir(Context context) 
	{
		return context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
	}

	private void startCameraIntent(Intent takePictureIntent, int requestCode, String filename) 
	{
		takePictureIntent.resolveActivity(activity.getPackageManager());

		// Both checks throw before any app starts; the camera writes into this existing file
		// through the URI.
		if (filename == null)
			throw new Error("Filename is null");

		File photoFile = getImageFileByName(activity, filename);

		if (! photoFile.exists())
			throw new Error("Temp file not found");

		// The authority string must match the FileProvider declared for the app, or getUriForFile
		// throws.
		takePictureIntent.putExtra(
				MediaStore.EXTRA_OUTPUT, 		
				FileProvider.getUriForFile(activity, "fi.albedor.simplejournal.fileprovider", photoFile));

		// When no app can handle the intent, the user gets a toast and the exception is recorded
		// as a soft error instead of crashing the activity.
		try {
			activity.startActivityForResult(takePictureIntent, requestCode);
		} catch (Exception e) {
			new ErrorHandler(activity).toast("Failed to start a suitable camera app");
			FirebaseHelper.recordSoftError(e);
		}        
	}
	
    private static String createTimestampName() 
    {
	    // Only a prefix: createTempFile appends random digits and ".jpg", so two captures in the
	    // same second still get distinct names.
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    String imageFileName = timeStamp + "_";
	    return imageFileName;
	}

	/**
	 * The photo is expected in the file whose name the caller passed to captureImage, so the
	 * caller must keep that name across the round trip. Any result other than RESULT_OK, such as a
	 * cancel, gives null.
	 */
	public String onPhotoResult(int resultCode, String filename, Intent data)
	{
		if (resultCode == Activity.RESULT_OK) 
		{
			String absolutePath =  ImageFiles.getImagePath(activity, filename);

			new StringBuilder().append("filename ").append(filename);
			new StringBuilder().append("absoluteFilepath2 ").append(absolutePath);

			return filename;
		}

		return null;
	}
	
	/**
	 * The copy lands in a new temp JPEG in the same directory; the original file is left
	 * unchanged.
	 */
	public static File saveImageCopy(Activity activity, Image image)  throws IOException 
	{
		getImageFileFor(activity, image);
		File newCopy = createTempJpeg(activity);
		
		byte[] originalFileBytes = readImageBytes(activity, image);
		FileUtils.writeBytes(newCopy, originalFileBytes);
		
		return newCopy;
	}
	

	public static File createTempJpeg(Context context)  throws IOException 
	{
	    String filename = createTimestampName();
	    File storageDir = getPicturesDir(context);
	    
	    // Creates the empty file on disk immediately, which satisfies the existence check in
	    // startCameraIntent.
	    File file = File.createTempFile(filename, ".jpg", storageDir);
		
		return file;
	}
	
	public static void viewPicture(Activity activity, int requestCode, String photoFileName, int mode) 
	{
		// mode 0: ACTION_VIEW

		// mode 1: chooser with ACTION_VIEW

		// mode 3: startForResult with EDIT, the editor may overwrite the image

		// other modes: chooser with QUICK_VIEW
		
				
		new StringBuilder().append("fireViewPictureIntent ").append(photoFileName);

		// One URI, with the same authority as capture, serves every mode.
		Uri uri = FileProvider.getUriForFile(activity, "fi.albedor.simplejournal.fileprovider", new File(getImagePath(activity, photoFileName)));

		new StringBuilder().append("mode ").append(mode);

		Intent intent;
		switch (mode)
		{		
		
			case 0 : // ACTION_VIEW
				
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(uri);
				intent.setDataAndType(uri, "image/*");
				// setFlags replaces all flags; this grant lets the viewer read the private file
				// for the duration of the request.
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					
				if (intent.resolveActivity(activity.getPackageManager()) == null) 
				{    
					// No specific viewer found, set general type
					intent.setDataAndType(uri, "image/*");
				}
				
				break;

			default : // chooser with QUICK_VIEW
				
				intent = new Intent("android.intent.action.QUICK_VIEW");
				intent.setDataAndType(uri, "image/*");
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				// Lists the actions a quick-view app may offer on the image.
				intent.putExtra("android.intent.extra.QUICK_VIEW_FEATURES", new String [] { "android:view", "android:send", "android:print", "android:save"});
				
				intent = Intent.createChooser(intent, "Pick a viewer");
				
				break;
				
			case 1 :
				
				intent = new Intent("android.intent.action.VIEW");
				intent.setDataAndType(uri, "image/*");
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent = Intent.createChooser(intent, "Pick a viewer");

				break;
			
			case 3 :
							
				new StringBuilder().append("Uri ").append(uri);

				intent = new Intent(Intent.ACTION_EDIT);
				
				// Write permission is needed because EXTRA_OUTPUT points at the same URI, so the
				// editor overwrites the original in place.
				intent.setFlags(
						Intent.FLAG_GRANT_READ_URI_PERMISSION | 
						Intent.FLAG_GRANT_WRITE_URI_PERMISSION
						);
				
				intent.setData(uri);
				intent.setDataAndType(uri, "image/*");
				intent.putExtra("finishActivityOnSaveCompleted",true);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				
				break;
														
		}

		try {
			// Only editing is started for a result, so the caller can reload the image once the
			// editor returns.
			if (mode == 3)
			{
				activity.startActivityForResult(intent, requestCode);
			}
			else 
				activity.startActivity(intent);
		}
		catch (Exception e)
		{
			Toast.makeText(activity, "Could not start a suitable viewer", Toast.LENGTH_SHORT).show();
		}
	}
	
	public static void desaturate (Drawable drawable) {

		ColorMatrix matrix = new ColorMatrix();
		// Saturation 0 maps every colour to grey; the filter is set on the passed drawable itself.
		matrix.setSaturation(0);

		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
		drawable.setColorFilter(filter);
	}
	
	/**
	 * Returns a mutable copy of the bitmap with its square blocks randomly swapped.
	 */
	public static Bitmap scramble(Bitmap src, int blockSize) 
	{
	    int w = src.getWidth();
	    int h = src.getHeight();

	    // Integer division drops partial blocks. With width 250 and blockSize 100 there are 2
	    // blocks across, and the last 50 pixel columns keep their original pixels. A blockSize of
	    // 0 throws ArithmeticException.
	    int blocksAcross = w/blockSize;
	    int blocksDown = h/blockSize;
	    int[][] blocks = new int[blocksAcross*blocksDown][blockSize*blockSize];
	    int[] row;

	    // Retrieve the pixels by block
	    int curBlock = 0;
	    // The outer index steps along x and the inner along y, so blocks are stored column by
	    // column. The drawing loop below must use the same order.
	    for (int by = 0; by < blocksAcross; by++) 
	    {
	        for (int bx = 0; bx < blocksDown; bx++) 
	        {
	        	row = new int[blockSize*blockSize];	        	
	            src.getPixels(row, 0, blockSize, by*blockSize, bx*blockSize, blockSize, blockSize);
	            blocks[curBlock++] = row;
	        }
	    }

	    // Randomly swap the blocks around
	    Random rnd = new Random();
	    // Each slot is swapped with a random slot, possibly itself; every block is still written
	    // back exactly once.
	    for (int i = 0; i < blocks.length; i++) 
	    {
	        int randomPosition = rnd.nextInt(blocks.length);
	        int[] temp = blocks[i];
	        blocks[i] = blocks[randomPosition];
	        blocks[randomPosition] = temp;
	    }

	    // Copy into a mutable bitmap
	    src = src.copy(Bitmap.Config.ARGB_8888, true);

	    if (! src.isMutable()) throw new AssertionError("scrambled not mutable");

	    // Draw the block
	    curBlock = 0;
	    // Walks the same order as the extraction loop, so slot k is drawn at the position block k
	    // was read from.
	    for (int by = 0; by < blocksAcross; by++) 
	    {
	        for (int bx = 0; bx < blocksDown; bx++) 
	        {
	            src.setPixels(blocks[curBlock++], 0, blockSize, by*blockSize, bx*blockSize, blockSize, blockSize );
	        }
	    }

	    return src;
	}	
}
