/*
 * A crash report backed by a directory: its files are whatever the directory holds when asked, and
 * the metadata and single-file accessors return null.
 */
package app.crash;

import java.io.File;
import java.util.Map;

public class NativeReport implements CrashReport {
	private final File directory;

	public NativeReport(File directory) {
		this.directory = directory;
	}

	@Override
	public Map<String, String> getMetadata() {
		return null;
	}

	@Override
	public ReportType getType() {
		return ReportType.NATIVE;
	}

	@Override
	public void remove() {
		// listFiles returns null if the directory is missing or cannot be read. Files are deleted
		// first because File.delete removes only an empty directory.
		File[] files = getFiles();
		if (files != null) {
			for (File file : files) {
				j3.b_2.f().b("Removing native report file at " + file.getPath());
				file.delete();
			}
		}
		j3.b_2.f().b("Removing native report directory at " + directory);
		directory.delete();
	}

	@Override
	public String getFileName() {
		return null;
	}

	@Override
	public File getReportFile() {
		return null;
	}

	@Override
	public File[] getFiles() {
		return directory.listFiles();
	}

	@Override
	public String getIdentifier() {
		return directory.getName();
	}
}
