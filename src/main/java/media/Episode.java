package media;

/**
 * One episode of a series, e.g. season 1 episode 3 with its title, description, air date
 * (yyyy-MM-dd) and player URL. {@code number} is the episode number under the name the sorters
 * read; it always equals {@code episode}.
 */
public final class Episode {
    public final int season;
    public final int episode;
    public final int number;
    public final String title;
    public final String description;
    public final String date;
    public final String url;

    public Episode(int season, int episode, String title, String description, String date, String url) {
        this.season = season;
        this.episode = episode;
        this.number = episode;
        this.title = title;
        this.description = description;
        this.date = date;
        this.url = url;
    }
}
