package app.model;

import java.util.ArrayList;

/**
 * Search history entry holding a keyword and a category. Both start as empty strings rather than
 * null, so the getters can be used directly, though setKeyword and setCategory store whatever they
 * are given, null included.
 */
public class SearchHistory {
    private String keyword = "";
    private String category = "";

    public SearchHistory() {
        new ArrayList<>();
    }

    public String getKeyword() {
        return keyword;
    }

    public String getCategory() {
        return category;
    }

    public void setEntries(ArrayList entries) {

    }

    public void setNote(String notes) {

    }

    public void setKeyword(String newKeyword) {
        keyword = newKeyword;
    }

    public void setCategory(String newCategory) {
        category = newCategory;
    }

}
