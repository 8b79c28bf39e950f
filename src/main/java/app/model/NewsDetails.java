/*
 * Serializable news detail record, so it can be put into a Bundle or Intent extra; date is kept as
 * the string it was given, unparsed, and every field stays null until its setter runs.
 */
package app.model;

import java.io.Serializable;

public class NewsDetails implements Serializable  {
    private String author;
    private String date;
    private String body;
    private String image;
    private String summary;
    private String category;

    public String getBody() { return body; }

    public String getCategory() { return category; }

    public String getSummary() { return summary; }

    public String getImage() { return image; }

    public String getDate() { return date; }

    public String getAuthor() { return author; }

    public void setBody(String newBody) { body = newBody; }

    public void setCategory(String newCategory) { category = newCategory; }

    public void setTag(String newTag) { }

    public void setSummary(String newSum) { summary = newSum; }


    public void setImage(String newImage) {
        image = newImage;
    }

    public void setSource(String newSource) { }

    /**
     * Stores the date text as given; no format is checked.
     */
    public void setDate(String newDate) {
        date = newDate;
    }

    public void setAuthor(String newAuthor) {
        author = newAuthor;
    }
}
