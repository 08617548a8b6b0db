package bookmarks;

/**
 * The columns of the bookmarks table that the home-grid provider returns.
 */
public final class Columns {
    public static final String[] PROJECTION = {"_id", "title", "url"};
}
