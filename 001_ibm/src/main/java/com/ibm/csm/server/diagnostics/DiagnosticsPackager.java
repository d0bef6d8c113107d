/*
 * Zips the log directory into a time-stamped package in the package directory, then trims that
 * directory down to the newest packages. formDiagnosticsPackage builds the target name and walks
 * the log directory recursively through add, which writes one zip entry per file. Only after a
 * successful zip does it call removeOldPackages; a failed zip deletes its partial file and skips
 * the trimming. The singleton's packaging method is synchronized, so two requests never write or
 * trim at the same time.
 */
package com.ibm.csm.server.diagnostics;

import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Makes a log package: a zip file CSM-<time>.jar, as the GUI's downloads serve it, of the log
 * directory (the server's logs and the diagnostics files the diagnostics runner just wrote there),
 * in the log package directory. Only the newest
 * packages are kept, as many as server property server.logpackages.maxpackages allows.
 */
public class DiagnosticsPackager {

    /** Server property: the directory of the log packages. */
    public static final String PACKAGE_DIRECTORY = "server.logpackages.location";

    private static final String PACKAGE_PREFIX = "CSM-";
    private static final String PACKAGE_SUFFIX = ".jar";

    private static final String MSG_PACKAGED = "IWNR1047I";
    private static final String MSG_FAILED = "IWNR1046E";

    private static final DiagnosticsPackager instance = new DiagnosticsPackager();

    private DiagnosticsPackager() {
    }

    public static DiagnosticsPackager getInstance() {
        return instance;
    }

    /**
     * @return the directory the log packages are put in
     */
    public File getPackageDirectory() {
        // The location defaults to diagnostics, resolved against the working directory, and is
        // created if missing on every call, so both packaging and trimming can rely on it
        // existing.
        File dir = new File(CSMConfiguration.get(PACKAGE_DIRECTORY, "diagnostics")).getAbsoluteFile();
        dir.mkdirs();
        return dir;
    }

    /**
     * Zips the log directory into a new log package.
     *
     * @return IWNR1047I with the package's path, or IWNR1046E
     */
    public synchronized RMCmdResult formDiagnosticsPackage() {
        final String METHOD = "formDiagnosticsPackage";
        File source = new File(ConfigurationDiagnostics.SRC).getAbsoluteFile();
        // The stamp runs from year to millisecond in fixed-width fields, so a later package sorts
        // after an earlier one by name, which removeOldPackages relies on.
        File target = new File(getPackageDirectory(),
                PACKAGE_PREFIX + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date()) + PACKAGE_SUFFIX);
        try {
            ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(target));
            try {
                // Entry names start with the log directory's own name, so the archive unpacks into
                // one folder of that name.
                add(zip, source, source.getName());
            } finally {
                zip.close();
            }
        } catch (IOException e) {
            Log.exception(this, METHOD, e);
            // The half-written zip is removed so that a broken package is neither served nor
            // counted against the limit.
            target.delete();
            return new RMCmdResult(MSG_FAILED, new String[] { e.getMessage() });
        }
        // Trimming runs only after a complete package exists, so the new package counts toward the
        // limit.
        removeOldPackages();
        return new RMCmdResult(MSG_PACKAGED, new String[] { target.getPath() });
    }

    /**
     * Adds the file, or the files under the directory, under the name given.
     */
    private void add(ZipOutputStream zip, File file, String name) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                // Children are sorted before they are added, so the entry order follows the
                // comparator rather than the order the file system lists them in.
                Arrays.sort(children, new AscendingLogFileComparator());
                for (File child : children) {
                    add(zip, child, name + "/" + child.getName());
                }
            }
            // An empty directory adds no entry of its own and so does not appear in the package.
            return;
        }
        zip.putNextEntry(new ZipEntry(name));
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the file, which ends the copy.
            for (int n; (n = in.read(buffer)) > 0;) {
                zip.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        zip.closeEntry();
    }

    /**
     * Deletes the oldest packages beyond the number to keep.
     */
    private void removeOldPackages() {
        int max = CSMConfiguration.get(CSMConfiguration.LOG_MAX_PACKAGES, 10);
        File[] packages = getPackageDirectory().listFiles();
        if (packages == null) {
            return;
        }
        // The names carry their time, so name order is age order.
        Arrays.sort(packages);
        // Only files named like packages are counted and deleted; anything else in the directory
        // is left alone and does not count toward max.
        int count = 0;
        for (File f : packages) {
            if (f.getName().startsWith(PACKAGE_PREFIX) && f.getName().endsWith(PACKAGE_SUFFIX)) {
                count++;
            }
        }
        // Example: with max 10 and 12 packages, the two oldest names are deleted and the loop
        // stops once count reaches 10. A package that cannot be deleted does not lower the count,
        // so the next older one is tried instead.
        for (File f : packages) {
            if (count <= max) {
                break;
            }
            if (f.getName().startsWith(PACKAGE_PREFIX) && f.getName().endsWith(PACKAGE_SUFFIX) && f.delete()) {
                count--;
            }
        }
    }
}
