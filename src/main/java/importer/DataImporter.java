/*
 * Imports a user-selected document into the journal database, choosing an importer from the
 * document's display name. importFile reads the name through the ContentResolver and opens a
 * read-only descriptor. It then passes the stream either to importJson, which falls back from
 * JsonImporter to PlainJsonImporter, or to BackupImporter. Checked exceptions leave through
 * sneakyThrow.
 */
package importer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import app.db.JournalDbHelper;
import backup.BackupImporter;
import jsonimport.JsonImporter;
import jsonimport.PlainJsonImporter;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.util.List;

public class DataImporter {
	private Context context;
	private JournalDbHelper settings;

	public DataImporter(Context context, JournalDbHelper settings) {
		this.context = context;
		this.settings = settings;
		
	}
	
	/**
	 * The current JSON format is tried first. Any exception from it switches to the older plain
	 * importer with the same arguments, and a false result there becomes an "Invalid file format"
	 * exception.
	 */
	private void importJson(FileInputStream fis, String memoryPassword, List<String> result) throws Exception {
		try {
			JsonImporter j = new JsonImporter(context, settings);
			j.importData(fis, memoryPassword, result);
		} catch (Exception e) {
			//try again with the plain json importer
			PlainJsonImporter pj = new PlainJsonImporter(context, settings);
			if (pj.importData(fis, memoryPassword, result) == false) {
				throw new Exception ("Invalid file format");
			}
			result.add("Old format import done!");

		}

	}
	/*import a file that the user selected
	*/
	public boolean importFile(Uri uri, String memoryPassword, List<String> result) {
		// Returns true once the file has been handled, even when its name matches no known
		// extension and nothing is imported. Failures surface as thrown exceptions, never as
		// false.
		try {
			ContentResolver resolver = context.getContentResolver();
			String type = resolver.getType(uri);
			new StringBuilder().append("type ").append(type);
			String filename = "";
			Long fSize = 0L;
			Cursor returnCursor = resolver.query(uri, null, null, null, null);
			/*
			* Get the column indexes of the data in the Cursor,
			* * move to the first row in the Cursor and get the data.
			* */
			try {
			int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
			int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
			returnCursor.moveToFirst();
			filename = returnCursor.getString(nameIndex);
			fSize = returnCursor.getLong(sizeIndex);
			} finally {
				returnCursor.close();
			}
			new StringBuilder().append("filename ").append(filename).append(" size ").append(fSize);

			ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "r");


			FileDescriptor fd = pfd.getFileDescriptor();
			new StringBuilder().append("pfd ").append(pfd);
			new StringBuilder().append("fd ").append(fd);
			FileInputStream fis = new FileInputStream(fd);
			try {
				// The checks are substring matches in this order, so "notes.json.zip" contains
				// ".json" and goes to the JSON path, not the backup one.
				int filepos = filename.indexOf(".json");
				if (filepos != -1) {
					//a .json file, import it
					importJson(fis, memoryPassword, result);
				} else {
					int filezippos = filename.indexOf(".zip");
					if (filezippos != -1) {
						//try to import as a backup
			 			BackupImporter bak = new BackupImporter(context, settings);
			 			// The false flag restores a .zip backup as unencrypted, while the
			 			// .encrypted branch passes true with the same password.
			 			bak.restore(fis, memoryPassword, false, result);
					} else {
						int fileencpos = filename.indexOf(".encrypted");
						if (fileencpos != -1) {
							//try to import as a backup
				 			BackupImporter bak = new BackupImporter(context, settings);
				 			bak.restore(fis, memoryPassword, true, result);
						}
					}
				}
				fis.close();
			} catch (Exception e) {
				throw e;
			} finally {
				fis.close();
				pfd.close();
			}

		
			return true;
		} catch (Throwable t) {
			// Rethrows the original throwable unchanged, so callers see the real cause although
			// importFile declares no throws clause.
			throw sneakyThrow(t);
		}
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast lets a checked exception escape undeclared. The RuntimeException
		// return type only lets callers write throw sneakyThrow(t).
		throw (T) thrown;
	}
}
