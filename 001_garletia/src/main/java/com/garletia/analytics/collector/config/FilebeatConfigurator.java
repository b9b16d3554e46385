/*
 * Writes the YAML files that a Filebeat harvester reads, all under the directory from
 * Configuration.getAmConfigPath(). Config files supplied at runtime are copied in as given, and
 * filebeat.yml is first rewritten by configureProxyUrl. Metric and per-application prospector
 * files are rendered from metric.template and applog.template by generateConfigFile, which expands
 * JVM system properties and then the placeholder maps built by the generate*Subs methods. Every
 * write goes through writeIfNotEqual, so a file whose content differs only in line endings is left
 * untouched. The only state is the injected Configuration, which is read on each call.
 */
package com.garletia.analytics.collector.config;

import com.google.common.base.Joiner;
import com.garletia.analytics.collector.config.model.FileContent;
import com.garletia.analytics.collector.config.model.HarvesterConfig;
import com.garletia.analytics.collector.config.model.HarvesterType;
import com.garletia.analytics.collector.util.Maps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrSubstitutor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.RollingRandomAccessFileAppender;
import org.joda.time.DateTimeZone;

@Singleton
public class FilebeatConfigurator {

    private final static Logger LOGGER =
            LogManager.getLogger(FilebeatConfigurator.class);

    /**
     * The four metric file names resolve inside PROSPECTORS_DIR, while the two template names
     * resolve directly under the config root.
     */
    private static final String PROSPECTORS_DIR = "prospectors";
    private static final String APPLOG_TEMPLATE_FILE = "applog.template";
    private static final String METRIC_TEMPLATE_FILE = "metric.template";
    private static final String METRIC_CONFIG_FILE = "_metric.yml";
    private static final String METRIC_V2_CONFIG_FILE = "_v2_metric.yml";
    private static final String CUSTOM_METRIC_CONFIG_FILE =
            "_custom_metric.yml";
    private static final String RAW_API_METRIC_CONFIG_FILE =
            "_raw_api_metric.yml";
    private static final String FILEBEAT_CONFIG_FILE = "filebeat.yml";

    @Inject
    private Configuration configuration;

    private Path getProspectorsDir() {
        return configuration.getAmConfigPath().resolve(PROSPECTORS_DIR);
    }

    private Path getMetricConfigFile() {
        return getProspectorsDir().resolve(METRIC_CONFIG_FILE);
    }

    private Path getMetricV2ConfigFile() {
        return getProspectorsDir().resolve(METRIC_V2_CONFIG_FILE);
    }

    private Path getCustomMetricConfigFile() {
        return getProspectorsDir().resolve(CUSTOM_METRIC_CONFIG_FILE);
    }

    private Path getRawApiMetricConfigFile() {
        return getProspectorsDir().resolve(RAW_API_METRIC_CONFIG_FILE);
    }

    private Path getAppLogTemplateFile() {
        return configuration.getAmConfigPath().resolve(APPLOG_TEMPLATE_FILE);
    }

    private Path getMetricTemplateFile() {
        return configuration.getAmConfigPath().resolve(METRIC_TEMPLATE_FILE);
    }

    /**
     * Each FileContent with a non-empty name and content is written relative to the config root. A
     * name that normalizes to a path outside that root, such as ../other.yml, raises
     * IllegalArgumentException, and the per-file catch logs it, so a bad entry skips only itself.
     * Nothing happens when the runtime config or its harvester is null, and a harvester type other
     * than FILEBEAT is only logged.
     */
    public void generateFilebeatConfigFile() {
        if (configuration.getRuntimeConfig() != null) {
            HarvesterConfig hc = configuration.getRuntimeConfig().getHarvester();
            if (hc != null) {
                if (HarvesterType.FILEBEAT.equals(hc.getType())) {
                    for (FileContent fc : hc.getConfigFiles()) {
                        if (!fc.getName().isEmpty() && !fc.getContent().isEmpty()) {
                            try {
                                Path configFilePath = configuration.getAmConfigPath().resolve(fc.getName()).normalize();
                                if (configFilePath.startsWith(configuration.getAmConfigPath())) {
                                    // endsWith is a plain string check, so names such as
                                    // conf/filebeat.yml also get the proxy rewrite. That rewrite
                                    // changes fc in place before it is written.
                                    if (fc.getName().endsWith(FILEBEAT_CONFIG_FILE)) {
                                        configureProxyUrl(fc);
                                    }
                                    writeIfNotEqual(configFilePath.toFile(), fc.getContent());
                                } else {
                                    throw new IllegalArgumentException("Illegal file path: " + configFilePath);
                                }
                            } catch (Exception e) {
                                LOGGER.error("Failed to generate filebeat config file: " + fc.getName(), e);
                            }
                        }
                    }
                } else {
                    LOGGER.warn("Unsupported HarvesterType: " + hc.getType());
                }
            }
        }
    }

    /**
     * Renders the one metric template four times into four prospector files, varying only
     * ${log.file}. All four share one try block, so an IOException on one file skips the files
     * after it.
     */
    public void generateMetricLogConfigFile() {
        if (isConfigFileGenerationNeeded(getMetricTemplateFile())) {
            try {
                generateConfigFile(getMetricTemplateFile(),
                                   getMetricConfigFile(),
                                   generateMetricSubs(configuration.getMetricLogFileName()));

                generateConfigFile(getMetricTemplateFile(),
                                   getMetricV2ConfigFile(),
                                   generateMetricSubs(configuration.getMetricV2LogFileName()));

                generateConfigFile(getMetricTemplateFile(),
                                   getCustomMetricConfigFile(),
                                   generateMetricSubs(configuration.getCustomMetricLogFileName()));

                generateConfigFile(getMetricTemplateFile(),
                                   getRawApiMetricConfigFile(),
                                   generateMetricSubs(configuration.getRawApiMetricLogFileName()));
            } catch (IOException e) {
                LOGGER.error("Failed to generate filebeat config file", e);
            }
        }
    }

    /**
     * Looks up the Log4j context tied to the application's class loader and casts it to the core
     * LoggerContext, whose appenders tell where the app logs.
     */
    public void generateAppLogConfigFile(String appId, ClassLoader appClassLoader) {
        generateAppLogConfigFile(appId, (LoggerContext) LogManager.getContext(appClassLoader, true));
    }

    /**
     * Writes prospectors/<appId>.yml from the app-log template. If the context has no file
     * appender, an error is logged and no file is written.
     */
    void generateAppLogConfigFile(String appId, LoggerContext context) {
        Path appLogConfigFile = getAppLogConfigFile(appId);

        if (isConfigFileGenerationNeeded(getAppLogTemplateFile())) {
            try {
                String logFile = getApplicationLogFile(context);

                if (logFile == null) {
                    LOGGER.error("Cannot resolve application log file for app: " + appId);
                } else {
                    generateConfigFile(getAppLogTemplateFile(),
                                       appLogConfigFile,
                                       generateAppLogSubs(logFile, appId));
                }
            } catch (IOException e) {
                LOGGER.error("Failed to generate filebeat config file for app: " + appId, e);
            }
        }
    }

    /**
     * Removes the file that generateAppLogConfigFile writes for the same appId. deleteQuietly does
     * not throw when the file is missing.
     */
    public void deleteAppLogConfigFile(String appId) {
        FileUtils.deleteQuietly(getAppLogConfigFile(appId).toFile());
    }

    /**
     * Rebuilds the content line by line and joins the lines with the platform separator. Once a
     * line containing output.logstash: has been seen and a proxy URL is configured, each later
     * line containing hosts: is followed by a proxy_url line that carries the same leading text.
     * For example, "    hosts: [...]" gets "    proxy_url: <url>" right after it. The flag is
     * never reset, so hosts: lines in sections after output.logstash are treated the same way.
     */
    private void configureProxyUrl(FileContent fc) {
        String proxyUrl = configuration.getProxyUrl();
        StringBuilder content = new StringBuilder();
        boolean logstashMatched = false;
        for (String line : fc.getContent().split("\\r?\\n")) {
            // Dropping existing proxy_url lines keeps repeated rewrites from stacking entries, and
            // with no proxy configured it strips the setting.
            if (!line.contains("proxy_url:")) {
                content.append(line).append(System.lineSeparator());
            }
            if (line.contains("output.logstash:")) {
                logstashMatched = true;
            }
            if (logstashMatched && proxyUrl != null) {
                int position = line.indexOf("hosts:");
                if (position != -1) {
                    content.append(line, 0, position).append("proxy_url: ").append(proxyUrl)
                            .append(System.lineSeparator());
                }
            }
        }
        fc.setContent(content.toString());
    }

    /**
     * Returns false without logging when the config root is not a directory, and false with an
     * error when the template is missing. Callers then skip generation.
     */
    boolean isConfigFileGenerationNeeded(Path templateFile) {
        boolean result = true;
        if (!Files.isDirectory(configuration.getAmConfigPath())) {
            result = false;
        } else if (!Files.isRegularFile(templateFile)) {
            result = false;
            LOGGER.error("Not found " + templateFile);
        }
        return result;
    }

    private Path getAppLogConfigFile(String appId) {
        return getProspectorsDir().resolve(appId + ".yml");
    }

    /**
     * Scans every appender in the context's configuration and keeps the file name of the last
     * rolling, rolling random-access or plain file appender in the map's iteration order. Returns
     * null when none of these is present.
     */
    @Nullable
    private String getApplicationLogFile(LoggerContext context) {
        String logFile = null;
        for (Appender appender : context.getConfiguration().getAppenders().values()) {
            if (appender instanceof RollingFileAppender) {
                logFile = ((RollingFileAppender) appender).getFileName();
            } else if (appender instanceof RollingRandomAccessFileAppender) {
                logFile = ((RollingRandomAccessFileAppender) appender).getFileName();
            } else if (appender instanceof FileAppender) {
                logFile = ((FileAppender) appender).getFileName();
            }
        }
        return logFile;
    }

    /**
     * Replaces system property placeholders in a config line, e.g. time.zone: ${user.timezone}.
     *
     * @param line line with config parameter taken from original config file
     * @return line with resolved config parameter value
     */
    String replaceSystemProperties(String line) {
        return StrSubstitutor.replaceSystemProperties(line);
    }

    /**
     * Each template line first has its ${...} system-property references expanded. StrSubstitutor
     * leaves unknown variables as they are, so ${log.file} survives unless a JVM property of that
     * name exists, in which case the property's value wins. The placeholder map is then applied by
     * plain string replacement, in HashMap order. If the expansion throws, the line keeps its text
     * and still goes through the substitutions.
     */
    private void generateConfigFile(Path templateFile, Path configFile, Map<String, String> subs)
            throws IOException {
        List<String> input = Files.readAllLines(templateFile, StandardCharsets.UTF_8);
        List<String> output = new ArrayList<>();
        for (String line : input) {
            try {
                line = replaceSystemProperties(line);
            } catch (Exception e) {
                LOGGER.error("Failed to replace system properties for config file in this line: " + line, e);
            }
            for (Map.Entry<String, String> entry : subs.entrySet()) {
                line = StringUtils.replace(line, entry.getKey(), entry.getValue());
            }
            output.add(line);
        }
        // On Windows the two close_* options are appended, indented two spaces, after blank lines.
        // The blank lines come from joining the separator element with the line separator.
        if (System.getProperty("os.name").startsWith("Windows")) {
            output.add(System.lineSeparator());
            output.add("  close_removed: true");
            output.add("  close_renamed: true");
        }
        writeIfNotEqual(configFile.toFile(), Joiner.on(System.lineSeparator()).join(output));
    }

    /**
     * Metric placeholders are ${log.file} plus the shared environment placeholders. The keys are
     * distinct, so putAll does not override ${log.file}.
     */
    private Map<String, String> generateMetricSubs(String metricLogFile) {
        Map<String, String> subs = new HashMap<>();
        subs.put("${log.file}", metricLogFile);
        subs.putAll(generateEnvironmentSubs());
        return subs;
    }

    private Map<String, String> generateAppLogSubs(String logFile, String appId) {
        Map<String, String> subs = new HashMap<>();
        subs.put("${log.file}", logFile);
        subs.put("${app.id}", appId);
        subs.putAll(generateEnvironmentSubs());
        return subs;
    }

    /**
     * The id and name values come from Configuration through Maps.putNonNull. ${time.zone} is
     * always set, from Joda-Time's default zone ID, such as UTC.
     */
    private Map<String, String> generateEnvironmentSubs() {
        Map<String, String> subs = new HashMap<>();
        Maps.putNonNull(subs, "${organization.id}", configuration.getOrgId());
        Maps.putNonNull(subs, "${master.organization.id}", configuration.getMasterOrgId());
        Maps.putNonNull(subs, "${environment.id}", configuration.getEnvId());
        Maps.putNonNull(subs, "${environment.type}", configuration.getEnvType());
        Maps.putNonNull(subs, "${server.id}", configuration.getRuntimeId());
        Maps.putNonNull(subs, "${server.name}", configuration.getServerName());
        Maps.putNonNull(subs, "${cluster.id}", configuration.getClusterId());
        subs.put("${time.zone}", DateTimeZone.getDefault().getID());
        return subs;
    }

    /**
     * Compares the existing file with the new content using IOUtils.contentEqualsIgnoreEOL, so a
     * file holding the same lines with CRLF endings counts as equal and is not rewritten. A
     * missing file raises FileNotFoundException on open and is then written. Other read errors
     * propagate to the caller.
     */
    private void writeIfNotEqual(File file, String content) throws IOException {
        boolean shouldWrite;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(content.getBytes(StandardCharsets.UTF_8));
        byte[] bytes = baos.toByteArray();

        try (Reader inputOld = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
             Reader input = new InputStreamReader(new ByteArrayInputStream(bytes), StandardCharsets.UTF_8)) {

            shouldWrite = !IOUtils.contentEqualsIgnoreEOL(inputOld, input);

        } catch (FileNotFoundException e) {
            shouldWrite = true;
        }

        if (shouldWrite) {
            FileUtils.write(file, content, StandardCharsets.UTF_8);
        }
    }
}
