package app.model;

/**
 * Holds four strings describing a source: id, title, url and source. Each starts null and is
 * replaced by its setter without checks.
 */
public class SourceInfo {
    private String id;
    private String title;
    private String url;
    private String source;

    public String getTitle() {
        return title;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getSource() {
        return source;
    }

    public void setTitle(String newTitle) {
        title = newTitle;
    }

    public void setId(String newId) {
        id = newId;
    }

    public void setUrl(String newUrl) {
        url = newUrl;
    }

    public void setSource(String newSource) {
        source = newSource;
    }
}
