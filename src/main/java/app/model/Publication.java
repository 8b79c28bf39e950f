/*
 * Plain holder for one publication's strings: id and headline are separate fields, and date stays
 * as unparsed text. No field has a default, so each getter returns null until its setter runs, and
 * no setter checks or trims its value.
 */
package app.model;

public class Publication {
    private String id;
    private String headline;
    private String summary;
    private String date;
    private String content;
    private String author;
    private String url;
    private String imageUrl;
    private String category;

    public String getContent() {
        return content;
    }

    public String getUrl() {
        return url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getAuthor() {
        return author;
    }

    public String getHeadline() { return headline; }

    public String getSummary() {
        return summary;
    }

    public String getDate() {
        return date;
    }

    public String getId() {
        return id;
    }

    public String getCategory() { return category; }

    public void setContent(String newContent) {
        content = newContent;
    }

    public void setUrl(String newUrl) {
        url = newUrl;
    }

    public void setImageUrl(String newImageUrl) {
        imageUrl = newImageUrl;
    }

    public void setAuthor(String newAuthor) {
        author = newAuthor;
    }

    /**
     * Sets headline, the field getHeadline returns; id is stored separately through setId.
     */
    public void setHeadline(String newTitle) {
        headline = newTitle;
    }

    public void setSummary(String newSummary) {
        summary = newSummary;
    }

    public void setDate(String newDate) {
        date = newDate;
    }

    public void setId(String newId) {
        id = newId;
    }

    public void setCategory(String newCategory) {
        category = newCategory;
    }
}
