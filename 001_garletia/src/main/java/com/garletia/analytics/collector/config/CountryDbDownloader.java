/*
 * Downloads a gzip-compressed IP-to-country database when the configuration supplies both a URL
 * and a checksum and reports the current copy as out of date. The file is saved as a ".tmp"
 * sibling, through the proxy client if one is configured or by a direct URL copy otherwise, and
 * its decompressed bytes are hashed with MD5. On a match, older database files are removed, the
 * temp file is renamed, and the configuration resets its country metric pipeline. On a mismatch,
 * the temp file is deleted.
 */
package com.garletia.analytics.collector.config;

import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.util.encoders.Hex;

import java.io.File;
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

/**
 * The class responsible for downloading updated IP to Country db.
 */
@Singleton
public class CountryDbDownloader {

	private static final Logger LOGGER = LogManager.getLogger(CountryDbDownloader.class);

	@Inject
	private Configuration configuration;
	@Inject
	private DownloaderProxyClient proxyClient;

	public void download() {
		try {
			String downloadUrl = configuration.getCountryDbDownloadUrl();
			String downloadFileChecksum = configuration.getCountryDbChecksum();
			if (downloadUrl != null && downloadFileChecksum != null && !configuration.isCountryDbCurrent()) {

				LOGGER.info("Downloading Country database");
				Path countryDbPath = configuration.getCountryDbPath();
				// The last path segment names the file, e.g. a URL ending in "/db/country.gz"
				// yields "country.gz" and a temp file "country.gz.tmp".
				String zipFilename = StringUtils.substringAfterLast(downloadUrl, "/");
				String zipTmpFilename = zipFilename + ".tmp";

				// download below file as .tmp and verify md5 of its unzipped content
				// if matching - delete old files, move the .tmp file in place and
				// enable country lookup
				File zipTmpFile = countryDbPath.resolve(zipTmpFilename).toFile();

				boolean proxyConfigured = proxyClient.readProxyConfig();

				if (proxyConfigured) {
					proxyClient.downloadToFile(downloadUrl, zipTmpFile);
				} else {
					FileUtils.copyURLToFile(new URL(downloadUrl), zipTmpFile);
				}

				// wait, just in case
				Thread.sleep(1000);

				// verify
				MD5Digest digest = new MD5Digest();
				// The digest covers the decompressed stream, not the downloaded bytes, so the
				// configured checksum must match the unzipped content.
				try (GZIPInputStream gzipInputStream = new GZIPInputStream(Files.newInputStream(zipTmpFile.toPath()))) {
					byte[] buffer = new byte[8192];
					int bytesRead;
					while ((bytesRead = gzipInputStream.read(buffer)) != -1) {
						digest.update(buffer, 0, bytesRead);
					}
				}
				byte[] hash = new byte[digest.getDigestSize()];
				digest.doFinal(hash, 0);

				// Hex.encode yields lowercase hex, and the equals check below is case-sensitive.
				String hashValue = new String(Hex.encode(hash));
				LOGGER.info("Temp file hash value: " + hashValue);

				// if md5 ok
				if (downloadFileChecksum.equals(hashValue)) {
					LOGGER.info("Checksum matched. Enabling country lookup with database file {}.", zipFilename);
					// Runs before the move, so the new file is not removed even if its name
					// matches the matcher.
					deleteExistingCountryDbFiles(configuration.getCountryDbPath());
					FileUtils.moveFile(zipTmpFile, countryDbPath.resolve(zipFilename).toFile());

					configuration.resetApiCountryMetricPipeline();
				} else {
					LOGGER.error("Checksum mismatch");
					FileUtils.deleteQuietly(zipTmpFile);
				}
			}
		} catch (Exception e) {
			// Exceptions from the download, hashing, moving or the sleep are only logged here and
			// are not rethrown.
			LOGGER.error("Country database download failed", e);
		}
	}

	/**
	 * Delete existing files matching Configuration.LOCATION_DB_MATCHER, if there
	 * were any
	 */
	static void deleteExistingCountryDbFiles(Path countryDbPath) {
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(countryDbPath, new DirectoryStream.Filter<Path>() {
			@Override
			public boolean accept(Path entry) {
				return Configuration.LOCATION_DB_MATCHER.matches(entry);
			}
		})) {
			for (Path filePath : stream) {
				// The first failed delete ends the loop, and later matching files stay in place.
				Files.delete(filePath);
			}
		} catch (IOException e) {
			LOGGER.error("Failed to delete existing location database files", e);
		}
	}
}
