package app.bookmarks;

/**
 * One entry of the bookmarks policy (BookmarksToAdd: Label and Url). The name is the key the
 * policy and the shortcuts know it by.
 */
public class Bookmark {
    private final String name;
    private final String url;

    public Bookmark(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
