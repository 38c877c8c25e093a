package ir.mahdi.mzip.zip;

import net.lingala.zip4j.ZipFile;

import java.io.IOException;

/**
 * Stand-in for the mzip library's ZipArchive, which no registry here serves: hands the extraction
 * on to zip4j. An empty password means the archive is not encrypted.
 */
public class ZipArchive {
    public static void unzip(String zipFilepath, String destFolderPath, String password) throws IOException {
        try (ZipFile zipFile = new ZipFile(zipFilepath, password.isEmpty() ? null : password.toCharArray())) {
            zipFile.extractAll(destFolderPath);
        }
    }
}
