/*
 * A crash report backed by one file, which is also its only file; its metadata is a copied map
 * that is exposed read-only.
 */
package app.crash;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class JavaReport implements CrashReport {
	private final File reportFile;
	private final Map<String, String> customData;
	private final File[] files;

	public JavaReport(File reportFile) {
		this(reportFile, Collections.emptyMap());
	}

	public JavaReport(File reportFile, Map<String, String> customData) {
		this.reportFile = reportFile;
		this.files = new File[]{reportFile};
		// The copy keeps later changes to the caller's map from reaching this report.
		this.customData = new HashMap<>(customData);
	}

	@Override
	public Map<String, String> getMetadata() {
		return Collections.unmodifiableMap(customData);
	}

	@Override
	public ReportType getType() {
		return ReportType.JAVA;
	}

	@Override
	public void remove() {
		j3.b_2.f().b("Removing report at " + reportFile.getPath());
		reportFile.delete();
	}

	@Override
	public File[] getFiles() {
		return files;
	}

	@Override
	public String getIdentifier() {
		String fileName = getFileName();
		// Drops the last extension, so "crash-17.cls" gives "crash-17". A name without a dot makes
		// substring throw StringIndexOutOfBoundsException.
		return fileName.substring(0, fileName.lastIndexOf('.'));
	}

	@Override
	public File getReportFile() {
		return reportFile;
	}

	@Override
	public String getFileName() {
		return getReportFile().getName();
	}
}
