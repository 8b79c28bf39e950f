/*
 * Category record whose only stored state is its name, which is null until setName is called.
 */
package app.model;

public class Category {

    private String name;

    public String getName() {
        return name;
    }

    public void setDescription(String description) {

    }

    public void setSlug(String slug) {

    }

    public void setName(String newName) {
        name = newName;
    }


    public void setColor(String color) {

    }

    public void setOrder(String order) {

    }
}
