package app.model;

import java.util.ArrayList;

/**
 * Search results holder whose query and filter start as empty strings, not null; setQuery and
 * setFilter replace them with any value, null included.
 */
public class SearchResults {
    private String query = "";
    private String filter = "";

    /**
     * Parameterless constructor
     */
    public SearchResults() {
        new ArrayList<>();
    }

    public String getQuery() {
        return query;
    }

    public String getFilter() {
        return filter;
    }

    public void setItems(ArrayList items) {

    }


    public void setLabel(String label) {

    }

    public void setQuery(String newQuery) {
        query = newQuery;
    }

    public void setFilter(String newFilter) {
        filter = newFilter;
    }
}
