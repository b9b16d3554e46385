/*
 * A name paired with text content, both starting as empty strings. The setters turn null into the
 * empty string, so neither getter can ever return null.
 */
package com.garletia.analytics.collector.config.model;

import static org.apache.commons.lang3.ObjectUtils.defaultIfNull;

public class FileContent {
    private String name = "";
    private String content = "";

    public FileContent() {
        super();
    }
    public String getName() {
        return name;
    }
    public String getContent() {
        return content;
    }
    public void setName(String name) {
        this.name = defaultIfNull(name, "");
    }
    public void setContent(String content) {
        this.content = defaultIfNull(content, "");
    }
}
