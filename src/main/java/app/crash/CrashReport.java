/*
 * Common view of a crash report, either a single file (JAVA) or a directory of files (NATIVE).
 */
package app.crash;

import java.io.File;
import java.util.Map;

public interface CrashReport {
	File getReportFile();
	String getFileName();
	Map<String, String> getMetadata();
	ReportType getType();
	File[] getFiles();
	String getIdentifier();
	void remove();

	enum ReportType {
		JAVA,
		NATIVE
	}
}
