/*
 * Holds one convenience service's name, icon URL and content URL, filled through setters;
 * ConvenienceAdapter displays only the name, and the icon URL has no getter here.
 */
package cn.pelvetix.models;

/**
 * 便民服务
 */
public class ConvenienceEntity {
    private String name;
    private String iconUrl;
    private String contentUrl;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }
}
