/*
 * Holds one section of the about page: a title, its text and whether it starts expanded, all set
 * once in the constructor and only read afterwards.
 */
package com.quatetix;

/**
 * 关于页面的一节：标题、内容，以及是否展开。
 */
public class AboutUsInfo {
    private String title;
    private String content;
    private boolean isExpanded;

    public AboutUsInfo(String title, String content, boolean isExpanded) {
        this.title = title;
        this.content = content;
        this.isExpanded = isExpanded;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public boolean getIsExpanded() {
        return isExpanded;
    }
}
