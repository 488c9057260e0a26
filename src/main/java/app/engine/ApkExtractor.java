/*
 * Copies one named entry out of an APK, read as a zip archive, into a destination folder. extract
 * walks the entries in order until it finds a non-directory entry whose name matches exactly. It
 * then hands the stream, positioned at that entry's data, to copyStream and stops; when nothing
 * matches, no file is written.
 */
package app.engine;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public abstract class ApkExtractor {
    public static void extract(String apkPath, String entryName, String destDir) throws IOException {
        try (ZipInputStream zipInput = new ZipInputStream(new FileInputStream(apkPath))) {
            ZipEntry current = zipInput.getNextEntry();
            while (true) {
                if (current == null) {
                    break;
                } else if (current.isDirectory() || !entryName.equals(current.getName())) {
                    zipInput.closeEntry();
                    current = zipInput.getNextEntry();
                } else {
                    String fileName = current.getName();
                    // Only the part after the last separator is kept, so the file lands directly
                    // in destDir.
                    int idx = fileName.lastIndexOf(File.separator);
                    if (idx > -1) {
                        fileName = fileName.substring(idx + 1, fileName.length());
                    }
                    String outputPath = destDir + File.separator + fileName;
                    copyStream(zipInput, outputPath);
                    break;
                }
            }
        }
    }

    public static void copyStream(ZipInputStream source, String outputPath) throws IOException {
        try (BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(outputPath))) {
            byte[] buffer = new byte[4096];
            while (true) {
                // read on a ZipInputStream returns -1 at the end of the current entry, not of the
                // whole archive, so only that entry is copied.
                int bytesRead = source.read(buffer);
                if (bytesRead != -1) {
                    output.write(buffer, 0, bytesRead);
                } else {
                    return;
                }
            }
        }
    }
}
