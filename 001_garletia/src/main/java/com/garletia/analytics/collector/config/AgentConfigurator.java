package com.garletia.analytics.collector.config;

import com.google.common.base.Joiner;
import com.garletia.analytics.collector.config.model.RuntimeConfig;
import com.garletia.analytics.collector.util.Maps;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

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

/**
 * Class responsible for generating config files from templates and sets the
 * environment variables. (Mostly filebeat.yml)
 */
@Singleton
public class AgentConfigurator {

    private static final Logger LOGGER = LogManager.getLogger(AgentConfigurator.class);

    static final String APPLOG_TEMPLATE_FILE = "applog-pipeline-template.yml";
    static final String METRIC_TEMPLATE_FILE = "metric-pipeline-template.yml";
    static final String OTEL_COMMON_FILE = "otel-pipeline-common.yml";
    static final String PIPELINES_DIR = "pipelines";
    static final String OTEL_CONFIG_FILE = "otel-config.yml";
    private static final String METRIC_CONFIG_FILE = "_metric.yml";
    private static final String METRIC_V2_CONFIG_FILE = "_v2_metric.yml";
    private static final String CUSTOM_METRIC_CONFIG_FILE = "_custom_metric.yml";
    private static final String RAW_API_METRIC_CONFIG_FILE = "_raw_api_metric.yml";

    @Inject
    private Configuration configuration;

    Path getPipelinesDir() {
        return configuration.getAmConfigPath().resolve(PIPELINES_DIR);
    }

    Path getMetricConfigFile() {
        return getPipelinesDir().resolve(METRIC_CONFIG_FILE);
    }

    Path getMetricV2ConfigFile() {
        return getPipelinesDir().resolve(METRIC_V2_CONFIG_FILE);
    }

    Path getCustomMetricConfigFile() {
        return getPipelinesDir().resolve(CUSTOM_METRIC_CONFIG_FILE);
    }

    Path getRawApiMetricConfigFile() {
        return getPipelinesDir().resolve(RAW_API_METRIC_CONFIG_FILE);
    }

    Path getAppLogTemplateFile() {
        return configuration.getAmConfigPath().resolve(APPLOG_TEMPLATE_FILE);
    }

    Path getMetricTemplateFile() {
        return configuration.getAmConfigPath().resolve(METRIC_TEMPLATE_FILE);
    }

    Path getOTelTemplateFile() {
        return configuration.getAmConfigPath().resolve(OTEL_COMMON_FILE);
    }

    Path getOTelConfigFile() {
        // Only this target path is normalized, so a "." or ".." inside the config path is
        // collapsed before the file is written.
        return getPipelinesDir().resolve(OTEL_CONFIG_FILE).normalize();
    }


    /**
     * Uses only the environment substitutions; the OTel template gets no ${log.file} or ${app.id}
     * values. Failures are logged and never thrown.
     */
    public void generateOTelCommonConfigFile() {
        if (isConfigFileGenerationNeeded(getOTelTemplateFile())) {
            String msg = "Generate otel-collector config file.";
            try {
                generateConfigFile(getOTelTemplateFile(), getOTelConfigFile(), generateEnvironmentSubs());
                LOGGER.info(msg);

            } catch (IOException e) {
                LOGGER.error(msg, e);
            }
        }
    }

    /**
     * Generates filebeat config files for the metric log files when the metric
     * template file is present. Does nothing otherwise.
     */
    public void generateMetricLogConfigFile() {
        if (isConfigFileGenerationNeeded(getMetricTemplateFile())) {
            try {

                // The same template is rendered four times, once per metric log file name. An
                // IOException on one file skips every file after it.
                generateConfigFile(getMetricTemplateFile(), getMetricConfigFile(),
                        generateMetricSubs(configuration.getMetricLogFileName()));

                generateConfigFile(getMetricTemplateFile(), getMetricV2ConfigFile(),
                        generateMetricSubs(configuration.getMetricV2LogFileName()));

                generateConfigFile(getMetricTemplateFile(), getCustomMetricConfigFile(),
                        generateMetricSubs(configuration.getCustomMetricLogFileName()));

                generateConfigFile(getMetricTemplateFile(), getRawApiMetricConfigFile(),
                        generateMetricSubs(configuration.getRawApiMetricLogFileName()));
            } catch (IOException e) {
                LOGGER.error("Failed to generate filebeat config file", e);
            }
        }
    }

    public void generateAppLogConfigFile(String appId, ClassLoader appClassLoader) {
        // The cast assumes the context returned for the application's class loader is a log4j-core
        // LoggerContext; any other implementation fails with ClassCastException.
        generateAppLogConfigFile(appId, (LoggerContext) LogManager.getContext(appClassLoader, true));
    }

    /**
     * Generates filebeat config file for the application log file when the template
     * file is present. If the application log file can't be found, the error is
     * logged. If the config is the same as the one already present, no changes are
     * made. When log forwarding is disabled, the application's config file is
     * deleted instead.
     */
    void generateAppLogConfigFile(String appId, LoggerContext context) {

        // The app's pipeline file is deleted even when the template or config directory is
        // missing, so switching forwarding off always removes it.
        if (!configuration.isLogsForwardingEnabled()) {
            // delete app log pipeline
            deleteAppLogConfigFile(appId);
            LOGGER.info("Disabling log forwarding for app: " + appId);
            return;
        }

        Path appLogConfigFile = getAppLogConfigFile(appId);

        if (isConfigFileGenerationNeeded(getAppLogTemplateFile())) {
            try {

                // Null when the app's log4j configuration has no file-based appender. In that case
                // no file is written and any existing pipeline file is kept.
                String logFile = getApplicationLogFile(context);
                if (logFile == null) {
                    LOGGER.error("Cannot resolve application log file for app: " + appId);
                } else {
                    generateConfigFile(getAppLogTemplateFile(), appLogConfigFile, generateAppLogSubs(logFile, appId));
                }
            } catch (IOException e) {
                LOGGER.error("Failed to generate filebeat config file for app: " + appId, e);
            }
        }
    }

    public void deleteAppLogConfigFile(String appId) {
        FileUtils.deleteQuietly(getAppLogConfigFile(appId).toFile());
    }

    /**
     * Returns true if the agent config directory exists and the given template
     * file is a regular file. A missing template file is logged as an error.
     */
    boolean isConfigFileGenerationNeeded(Path templateFile) {
        // A missing config directory means the feature is off, so it returns false silently. Only
        // a missing template is reported as an error.
        if (!Files.isDirectory(configuration.getAmConfigPath())) {
            return false;
        }
        if (!Files.isRegularFile(templateFile)) {
            LOGGER.error("Not found " + templateFile);
            return false;
        }
        return true;
    }

    /**
     * Returns ${AM_CONFIG_HOME}/pipelines/appId.yml
     */
    private Path getAppLogConfigFile(String appId) {
        // appId becomes the file name exactly as given, e.g. "orders" gives pipelines/orders.yml.
        return getPipelinesDir().resolve(appId + ".yml");
    }

    /**
     * Extract log file path from the log4j configuration of the given context.
     * Method returns the log file path of the last matching appender or null if
     * none of below appenders was found.
     * 
     * @param context Log4j2 logger context
     * @return log file path read from <RollingFile> appender OR rolling random
     *         access appender OR <File> appender or null, if log file cannot be
     *         found
     */
    @Nullable
    private String getApplicationLogFile(LoggerContext context) {
        String logFile = null;
        // Every appender is checked and the last match wins, so with several file appenders the
        // result depends on the map's iteration order.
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
     * Replaces ${name} variables with the matching system properties. Variables
     * that can't be resolved are left as they are.
     */
    String replaceSystemProperties(String line) {
        return StrSubstitutor.replaceSystemProperties(line);
    }

    /**
     * Reads all lines of templateFile and replaces tokens with corresponding
     * values. Sets of [old, new] tokens are included in substitutions. Also, calls
     * replaceSystemProperties method on input line. Then all lines are written to
     * configFile, unless its content is already the same.
     * 
     * @param templateFile   path to template file to get lines from
     * @param configFile     path to config file to write lines to
     * @param subs           substitutions of specific tags with specific
     *                       values
     * @throws IOException could not read the template file or write to the
     *                     target config file
     */
    private void generateConfigFile(Path templateFile, Path configFile, Map<String, String> subs) throws IOException {
        List<String> input = Files.readAllLines(templateFile, StandardCharsets.UTF_8);
        List<String> output = new ArrayList<>();

        for (String line : input) {
            // System properties are resolved before the subs map is applied. A system property
            // named like a token, e.g. log.file, therefore wins over the value in subs.
            try {
                line = replaceSystemProperties(line);
            } catch (NullPointerException e) {
                LOGGER.warn("Null pointer exception while replacing system properties in this line (skipped): " + line);
            } catch (Exception e) {
                LOGGER.warn("Unknown exception while replacing system properties in this line (skipped): " + line, e);
            }
            // Each key is replaced as literal text at every occurrence. HashMap order is
            // unspecified, so a value that contains another key's token gives an order-dependent
            // result.
            for (Map.Entry<String, String> entry : subs.entrySet()) {
                line = StringUtils.replace(line, entry.getKey(), entry.getValue());
            }
            output.add(line);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Lines to be added to the config file");
            output.forEach(outputLine -> LOGGER.debug("{}", outputLine));
        }

        // Lines are joined with the platform separator and get no trailing newline. The comparison
        // ignores line endings, so a separator change alone causes no rewrite.
        writeIfNotEqual(configFile.toFile(), Joiner.on(System.lineSeparator()).join(output));
    }

    /**
     * Generate substitutions for metric log file to be replaced in filebeat config.
     * Environment variables are included into the resulting map.
     * 
     * @param metricLogFile path to metrics log file
     * @return map of [String, String] pairs to be used as list of
     *         substitutions
     */
    private Map<String, String> generateMetricSubs(String metricLogFile) {
        Map<String, String> subs = new HashMap<>();
        subs.put("${log.file}", metricLogFile);

        // Only the last path element is kept, e.g. "/logs/metrics.log" gives "metrics.log".
        String fileName = Paths.get(metricLogFile).getFileName().toString();
        subs.put("${log.file.name}", fileName);

        subs.putAll(generateEnvironmentSubs());

        return subs;
    }

    /**
     * Generate substitutions for application log file to be replaced in filebeat
     * config. Environment variables are included into the resulting map and
     * application ID.
     * 
     * @param logFile path to application log file
     * @param appId   ID of application by which value for ${app.id} is replaced in
     *                filebeat.yml
     * @return map of [String, String] pairs to be used as list of
     *         substitutions
     */
    private Map<String, String> generateAppLogSubs(String logFile, String appId) {
        Map<String, String> subs = new HashMap<>();
        subs.put("${log.file}", logFile);
        subs.put("${app.id}", appId);
        // Added after the app-specific entries, so an environment or ingestion key with the same
        // token overrides ${log.file} or ${app.id}.
        subs.putAll(generateEnvironmentSubs());

        return subs;
    }

    private Map<String, String> generateEnvironmentSubs() {
        Map<String, String> subs = new HashMap<>();

        Maps.putNonNull(subs, "${organization.id}", configuration.getOrgId());
        Maps.putNonNull(subs, "${master.organization.id}", configuration.getMasterOrgId());
        Maps.putNonNull(subs, "${environment.id}", configuration.getEnvId());
        Maps.putNonNull(subs, "${environment.type}", configuration.getEnvType());
        Maps.putNonNull(subs, "${server.id}", configuration.getRuntimeId());
        Maps.putNonNull(subs, "${server.name}", configuration.getServerName());
        Maps.putNonNull(subs, "${cluster.id}", configuration.getClusterId());
        Maps.putNonNull(subs, "${am.home}", configuration.getAmHomePath().toString());
        Maps.putNonNull(subs, "${am.config.home}", configuration.getAmConfigPath().toString());
        // Joda's default zone ID, e.g. "UTC" or "Europe/Paris", is always present.
        subs.put("${time.zone}", DateTimeZone.getDefault().getID());
        // Always put, with an empty string when no proxy is set, so the token never survives into
        // the output.
        subs.put("${proxy.url}", Optional.ofNullable(configuration.getProxyUrl()).orElse(""));

        RuntimeConfig runtimeConfig = configuration.getRuntimeConfig();
        if (runtimeConfig != null && runtimeConfig.getIngestionConfig() != null) {

            LOGGER.debug("Received ingestion config: " + runtimeConfig.getIngestionConfig());

            // Each ingestion key is wrapped as ${key}, e.g. "index" gives "${index}". Because
            // these are put last, they override the fixed entries above with the same name.
            runtimeConfig.getIngestionConfig()
                    .forEach((key, value) -> Maps.putNonNull(subs, "${" + key + "}", value));
        }

        return subs;
    }

    private void writeIfNotEqual(File file, String content) throws IOException {
        boolean shouldWrite = true;

        try (Reader inputOld = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
                Reader input = new InputStreamReader(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)))) {

            // Content that differs only in line endings counts as equal, and the existing file is
            // left untouched.
            shouldWrite = !IOUtils.contentEqualsIgnoreEOL(inputOld, input);

        } catch (FileNotFoundException e) {
            shouldWrite = true;
        }

        if (shouldWrite) {
            // commons-io creates missing parent directories, such as pipelines/, when writing.
            FileUtils.write(file, content, StandardCharsets.UTF_8);
        }
    }
}
