package com.ralravik.livestreaming;

/**
 * A channel category; each category becomes one tab in MainActivity.
 */
public class Category {

    private int categoryId;
    private String categoryName;

    /**
     * Categories are matched by this id, not by name, in SettingsActivity and the first-tab
     * setting.
     */
    public Category(int categoryId, String categoryName) {
        this.categoryId = categoryId;
        this.categoryName = categoryName;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }
}
