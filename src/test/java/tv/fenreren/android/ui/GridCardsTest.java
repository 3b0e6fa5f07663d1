package tv.fenreren.android.ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import media.ContentKind;
import media.MediaItem;
import tv.fenreren.android.MainActivity;

/** J13: catalogue cards show kind, year and genres; the grid asks for the next page once near its end. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GridCardsTest {
    @Test
    public void cardsBindAndGridLoadsMoreOnce() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        PosterLoader posters = new PosterLoader(activity);
        MediaGridAdapter2 cards = new MediaGridAdapter2(activity, posters, activity);
        MediaItem film = MediaItem.fromJson(new JSONObject("{id:tt0000002,name:'Copper Skies',year:2021,genre:['Sci-Fi','Adventure']}"), ContentKind.MOVIE);
        MediaItem show = MediaItem.fromJson(new JSONObject("{id:tt0000007,name:'Signal Lost',year:2020,genre:['Mystery']}"), ContentKind.TV);
        cards.setItems(Arrays.asList(film, show, film));
        MovieCardView card = (MovieCardView) cards.getView(0, null, null);
        assertEquals("MOVIE  \u2022  2021", card.titleView.getText().toString());
        assertEquals("Sci-Fi \u2022 Adventure", card.summaryView.getText().toString());
        assertEquals("Signal Lost, TV SHOW", ((MovieCardView) cards.getView(1, card, null)).getContentDescription());

        PosterGridView grid = new PosterGridView(activity);
        int[] asked = {0};
        grid.loadMore = () -> asked[0]++;
        grid.adapter = new MediaGridAdapter(grid, cards, activity, posters);
        grid.setAdapter(grid.adapter);
        grid.checkLoadMore();
        assertEquals(0, asked[0]);
        new GridItemSelectedListener(grid).onItemSelected(grid, null, 2, 0);
        grid.checkLoadMore();
        assertEquals(1, asked[0]);
        posters.close();
    }
}
