/*
 * Builds an Apache HTTP client that routes through a proxy described in the agent YAML file, then
 * uses it for a single file download. The proxy settings are read from the globalConfiguration,
 * then proxyConfiguration section, with optional user and password credentials. readProxyConfig
 * must return true before each download, because downloadToFile closes and discards the client
 * after one request and does nothing when no client is held.
 */
package com.garletia.analytics.collector.config;

import com.garletia.analytics.collector.util.Maps;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.yaml.snakeyaml.Yaml;

@Singleton
public class DownloaderProxyClient {

	private static final Logger LOGGER = LogManager.getLogger(DownloaderProxyClient.class);
	
	private static final String GLOBAL_CONFIG = "globalConfiguration";
	private static final String PROXY_CONFIG = "proxyConfiguration";
	private static final String PROXY_HOST = "host";
	private static final String PROXY_PORT = "port";
	private static final String PROXY_USER = "user";
	private static final String PROXY_PASS = "password";

	@Inject
	private Configuration configuration;
	@Nullable
	CloseableHttpClient httpClient;

	public boolean readProxyConfig() {
		try {
			
			// The whole YAML file at the configured path is read into memory as a string in the
			// platform default charset.
			String muleAgentConfig = new String(Files.readAllBytes(configuration.getMuleAgentYmlPath()));
			
			Yaml yaml = new Yaml();
			Map<String, Object> muleAgentConfigMap = Maps.emptyIfNull((Map<String, Object>) yaml.load(muleAgentConfig));
			Map<String, Object> globalConfigMap = Maps.emptyIfNull((Map<String, Object>) muleAgentConfigMap.get(GLOBAL_CONFIG));
			Map<String, Object> proxyConfigMap = Maps.emptyIfNull((Map<String, Object>) globalConfigMap.get(PROXY_CONFIG));
			String proxyHost = (String)proxyConfigMap.get(PROXY_HOST);
			// The port must be a plain YAML integer; a quoted port loads as a String, so this cast
			// throws, and the catch below turns that into false.
			Integer proxyPort = (Integer)proxyConfigMap.get(PROXY_PORT);
			String proxyUser = (String)proxyConfigMap.get(PROXY_USER);
			String proxyPass = (String)proxyConfigMap.get(PROXY_PASS);

			// Without both host and port, no client is built and any client already held in the
			// httpClient field is left as it was.
			if (proxyHost == null || proxyPort == null) {
				return false;
			}
			
			// Create new proxy host
			DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(new HttpHost(proxyHost, proxyPort));
			
			// Creating http client with proxy
			HttpClientBuilder builder = HttpClients.custom().setRoutePlanner(routePlanner);
			// Credentials are attached only when both user and password are present, and are
			// scoped to the proxy's host and port.
			if (proxyUser != null && proxyPass != null) {
				CredentialsProvider provider = new BasicCredentialsProvider();
				provider.setCredentials(new AuthScope(proxyHost, proxyPort), new UsernamePasswordCredentials(proxyUser, proxyPass));
				builder.setDefaultCredentialsProvider(provider);
			}

			httpClient = builder.build();
			
			return true;
		} catch (Exception e) {
			// Any failure here, such as a missing file, malformed YAML or a value of the wrong
			// type, is logged and reported as false instead of propagating.
			LOGGER.error("Failed to read proxy configuration", e);
			return false;
		}
	}
	
	public void downloadToFile(String downloadUrl, File targetFile) throws IOException {
		// With no client, the method returns without touching targetFile.
		if (httpClient != null) {
			HttpGet request = new HttpGet(downloadUrl);
			try {
				HttpResponse response = httpClient.execute(request);
				HttpEntity entity = response.getEntity();
				
				try (InputStream is = entity.getContent()) {
					// The response body is streamed straight into targetFile, replacing any
					// existing content.
					FileUtils.copyInputStreamToFile(is, targetFile);
				}
				
			} finally {
				// The client is closed and cleared in finally, whether the request succeeded or
				// threw, so the next download needs another successful readProxyConfig.
				httpClient.close();
				httpClient = null;
			}
		}
	}
}
