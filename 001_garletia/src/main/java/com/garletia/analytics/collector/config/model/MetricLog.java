/*
 * Holds four string settings for one log: file name, name pattern, size and file count, all
 * defaulting to an empty string. The setters turn null into an empty string. The four-argument
 * constructor assigns its arguments as given, so nulls passed there are kept.
 */
package com.garletia.analytics.collector.config.model;

import static org.apache.commons.lang3.ObjectUtils.defaultIfNull;

public class MetricLog {
    private String fileName = "";
    private String filePattern = "";
    private String fileSize = "";
    private String maxFiles = "";
    
    /**
     * Keeps the empty-string defaults for objects filled in later through setters.
     */
    public MetricLog() {
        super();
    }
    public MetricLog(String fileName, String filePattern, String fileSize, String maxFiles) {
        this.fileName = fileName;
        this.filePattern = filePattern;
        this.fileSize = fileSize;
        this.maxFiles = maxFiles;
    }
    public String getFileName() {
        return fileName;
    }
    public String getFilePattern() {
        return filePattern;
    }
    public String getFileSize() {
        return fileSize;
    }
    public String getMaxFiles() {
        return maxFiles;
    }
    public void setFileName(String fileName) {
        this.fileName = defaultIfNull(fileName, "");
    }
    public void setFilePattern(String filePattern) {
        this.filePattern = defaultIfNull(filePattern, "");
    }
    public void setFileSize(String fileSize) {
        this.fileSize = defaultIfNull(fileSize, "");
    }
    public void setMaxFiles(String maxFiles) {
        this.maxFiles = defaultIfNull(maxFiles, "");
    }
}
