package app.model;

import java.util.ArrayList;

/**
 * Section record whose only stored state is its title, null until setTitle runs.
 */
public class Section {

    private String title;

    public String getTitle() {
        return title;
    }

    public void setArticles(ArrayList<Publication> newArticles) {

    }

    public void setTitle(String newTitle) {
        title = newTitle;
    }
}
