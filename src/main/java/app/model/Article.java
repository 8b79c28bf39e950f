/*
 * Serializable article record that can travel in a Bundle; the article screen reads it to fill its
 * views and builds favorite rows from its id and title. Apart from accessors, parseDate is the
 * only logic, and it does not store what it parses.
 */
package app.model;

import android.util.Log;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Article implements Serializable {
    private String id;
    private String content;
    private String url;
    private Calendar date;
    private String title;
    private String imageUrl;

    public String getContent() {
        return content;
    }

    public String getUrl() {
        return url;
    }

    public Calendar getDate() {
        return date;
    }

    /**
     * Parses text in the form yyyy-MM-dd HH:mm:ss in the default time zone; on a parse error or
     * null input it logs and returns the current time instead, and the result is not stored in
     * date, so callers pass it to setDate.
     */
    public Calendar parseDate(String dateStr) {
        Calendar calendar = Calendar.getInstance();
        final SimpleDateFormat sdf =
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        try {
            calendar.setTime(sdf.parse(dateStr));
        } catch (Exception e) {
            Log.e("Noticia", "Error al parsear la fecha" + e.getMessage());
        }
        return calendar;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getId() {
        return id;
    }

    public void setCategory(String newCategory) {

    }


    public void setContent(String newContent) {
        content = newContent;
    }

    public void setUrl(String newUrl) {
        url = newUrl;
    }

    public void setDate(Calendar newDate) {
        date = newDate;
    }

    public void setTitle(String newTitle) {
        title = newTitle;
    }

    public void setImageUrl(String newImageUrl) {
        imageUrl = newImageUrl;
    }

    public void setId(String newId) {
        id = newId;
    }
}
