/*
 * Fetches a gzip-compressed geo location database when Configuration supplies both a download URL
 * and a checksum and reports that the current database is out of date. The archive lands in a .tmp
 * file in the geo database directory. It goes through DownloaderProxyClient when readProxyConfig()
 * reports a proxy, and otherwise by a direct URL copy. The decompressed bytes are MD5-hashed and
 * compared with the checksum. On a match the old database files are deleted, the temp file is
 * moved to its final name and the geohash metric pipeline is reset; on a mismatch the temp file is
 * removed.
 */
package com.garletia.analytics.collector.config;

import com.google.common.hash.Funnels;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Singleton
public class GeoDbDownloader {

    private final static Logger LOGGER =
            LogManager.getLogger(GeoDbDownloader.class);

    @Inject
    private Configuration configuration;

    @Inject
    private DownloaderProxyClient proxyClient;

    public void download() {

        try {
            String downloadUrl = configuration.getGeoDbDownloadUrl();
            String downloadFileChecksum = configuration.getGeoDbChecksum();

            if ((downloadUrl != null) && (downloadFileChecksum != null)) {
                if (!configuration.isGeoDbCurrent()) {
                    LOGGER.info("Downloading geo location database");

                    final Path geoDbPath = configuration.getGeoDbPath();
                    // The final file name is the URL's last path segment. For a URL ending in
                    // /geo.gz, the download goes to geo.gz.tmp and is later moved to geo.gz.
                    String zipFilename = StringUtils.substringAfterLast(downloadUrl, "/");
                    String zipTmpFilename = zipFilename + ".tmp";
                    final File zipTmpFile = geoDbPath.resolve(zipTmpFilename).toFile();

                    boolean proxyConfigured = proxyClient.readProxyConfig();
                    if (proxyConfigured) {
                        proxyClient.downloadToFile(downloadUrl, zipTmpFile);
                    } else {
                        FileUtils.copyURLToFile(new URL(downloadUrl), zipTmpFile);
                    }
                    // Short pause after the download before the file is read
                    Thread.sleep(1000L);

                    Hasher hasher = Hashing.md5().newHasher();

                    try (GZIPInputStream gzipInputStream = new GZIPInputStream(new FileInputStream(zipTmpFile))) {
                        ByteStreams.copy(gzipInputStream, Funnels.asOutputStream(hasher));
                    }

                    // Guava's HashCode.toString gives lowercase hex and equals is case-sensitive,
                    // so the configured checksum must be the lowercase hex of the uncompressed
                    // content.
                    if (downloadFileChecksum.equals(hasher.hash().toString())) {
                        LOGGER.info("Checksum matched. Enabling geohash lookup with database file {}.", zipFilename);

                        // If a file with the target name survives this deletion,
                        // FileUtils.moveFile refuses to overwrite it. The outer catch then logs
                        // the failure and the temp file is left in place.
                        deleteExistingGeoDbFiles(configuration.getGeoDbPath());

                        FileUtils.moveFile(zipTmpFile, geoDbPath.resolve(zipFilename).toFile());

                        configuration.resetApiGeohashMetricPipeline();

                    } else {
                        LOGGER.error("Checksum mismatch");
                        FileUtils.deleteQuietly(zipTmpFile);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Geo location database download failed", e);
        }
    }

    /**
     * Deletes each entry in the directory that Configuration.LOCATION_DB_MATCHER accepts. The
     * first IOException, whether from listing or from a delete, ends the loop and is only logged,
     * so the caller carries on.
     */
    static void deleteExistingGeoDbFiles(Path geoDbPath) {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(geoDbPath, new DirectoryStream.Filter<Path>() {
            @Override
            public boolean accept(Path entry) {
                return Configuration.LOCATION_DB_MATCHER.matches(entry);
            }
        })) {
            for (Path filePath : stream) {
                Files.delete(filePath);
            }
        } catch (IOException e) {
            LOGGER.error("Failed to delete existing location database files", e);
        }
    }
}
