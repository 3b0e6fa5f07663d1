/*
 * A vertical card showing one MediaItem: a poster image on top and a padded column of four text
 * rows below it. The constructor builds the views and attaches the click, focus and hover
 * listeners once. bind fills the views for an item and may run many times as the card is recycled,
 * handing the poster URL to the shared PosterLoader each time.
 */
package tv.fenreren.android.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.control.SupportUtils;
import media.ContentKind;
import media.MediaItem;
import tv.fenreren.android.MainActivity;

public final class MovieCardView extends LinearLayout {
    public final PosterLoader imageLoader;
    public final TextView titleView;
    public final TextView badgeView;
    public final TextView detailView;
    public final TextView summaryView;
    public final ImageView posterView;
    public MediaItem currentItem;

    public MovieCardView(MainActivity activity, PosterLoader imageLoader, MainActivity hostActivity) {
        super(activity);
        this.imageLoader = imageLoader;
        setOrientation(VERTICAL);
        setClipToOutline(true);
        setBackground(ThemeUtils.createOutlinedDrawable(ThemeUtils.colorSurface, -13617620, 12f, 1f, activity));
        setFocusable(true);
        setClickable(true);

        posterView = new ImageView(activity);
        posterView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The fixed 205 dp poster height keeps every card the same height whatever the image's
        // shape; FIT_CENTER letterboxes the image inside it.
        LayoutParams posterParams = new LayoutParams(-1, ThemeUtils.dpToPx(activity, 205f));
        addView(posterView, posterParams);

        LinearLayout info = new LinearLayout(activity);
        info.setOrientation(LinearLayout.VERTICAL);
        ThemeUtils.setPaddingDp(12f, 10f, info);

        LayoutParams infoParams = new LayoutParams(-1, -2);
        addView(info, infoParams);

        // Top row: the content kind and optional year, set by bind.
        titleView = ThemeUtils.createTextView(activity, "", 11f, ThemeUtils.colorAccentLight);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);

        info.addView(titleView, new LayoutParams(-1, ThemeUtils.dpToPx(activity, 20f)));

        // Second row holds the item's title on one line, ending in an ellipsis when too long.
        badgeView = ThemeUtils.createBoldLabel(activity, "", 15f);
        badgeView.setTag("movie-card-title");
        badgeView.setMaxLines(1);
        badgeView.setEllipsize(TextUtils.TruncateAt.END);

        // On API 26 and later the text shrinks from 15 sp down to 8 sp in 1 sp steps to fit (unit
        // 2 is sp); older versions hand the fitting to a layout change listener instead.
        if (Build.VERSION.SDK_INT >= 26) {
            badgeView.setAutoSizeTextTypeUniformWithConfiguration(8, 15, 1, 2);
        } else {
            badgeView.addOnLayoutChangeListener(new LayoutChangeListener(0, this));
        }

        // 48 is Gravity.TOP.
        badgeView.setGravity(48);
        LayoutParams badgeParams = new LayoutParams(-1, ThemeUtils.dpToPx(activity, 27f));
        info.addView(badgeView, badgeParams);

        detailView = ThemeUtils.createTextView(activity, "", 12f, ThemeUtils.colorAccentLight);
        detailView.setSingleLine(true);
        LayoutParams detailParams = new LayoutParams(-1, ThemeUtils.dpToPx(activity, 20f));
        info.addView(detailView, detailParams);

        // Bottom row gets the localized genres on up to two lines; it auto-sizes between 8 and 12
        // sp only on API 26 and later, and elsewhere stays at 12 sp.
        summaryView = ThemeUtils.createTextView(activity, "", 12f, ThemeUtils.colorTextSecondary);
        summaryView.setMaxLines(2);
        summaryView.setEllipsize(TextUtils.TruncateAt.END);
        if (Build.VERSION.SDK_INT >= 26)
            summaryView.setAutoSizeTextTypeUniformWithConfiguration(8, 12, 1, 2);

        LayoutParams params = new LayoutParams(-1, ThemeUtils.dpToPx(activity, 36f));
        info.addView(summaryView, params);

        setOnClickListener(new ActionClickListener(0, this, hostActivity));
        setOnFocusChangeListener(new FocusHighlightListener3(0, this, activity));
        setOnHoverListener(new HoverFocusListener(this));
    }

    /**
     * Fills the rows for mediaItem and stores it in currentItem. Example: a MOVIE from 1999 shows
     * the translated "MOVIE" followed by "  •  1999" in the top row, while a year of 0 or below
     * drops the suffix.
     */
    public final void bind(MediaItem mediaItem) {
        String yearSuffix;
        this.currentItem = mediaItem;
        int year = mediaItem.year;
        ContentKind contentKind = mediaItem.kind;
        String translatedType = mediaItem.title;
        yearSuffix = year > 0 ? "  \u2022  " + mediaItem.year : "";
        StringBuilder kindSb = new StringBuilder();
        Context ctx = getContext();
        String kindStr = contentKind == ContentKind.MOVIE ? "MOVIE" : "TV SHOW";
        String translatedKind = SupportUtils.translateGenre(ctx, kindStr);
        kindSb.append(translatedKind);
        kindSb.append(yearSuffix);
        String kindWithSuffix = kindSb.toString();
        titleView.setText(kindWithSuffix);

        Context ctx2 = getContext();
        // Keeps the untranslated title for the content description before translatedType is
        // overwritten.
        String translatedTitle = translatedType;
        translatedType = SupportUtils.translateGenre(ctx2, translatedType);
        badgeView.setText(translatedType);

        String genres = mediaItem.genres;
        Context ctx3 = getContext();
        genres = SupportUtils.localizeGenres(ctx3, genres);
        summaryView.setText(genres);
        String details = mediaItem.details();
        detailView.setText(details);

        // 4 is INVISIBLE, so an empty detail row still reserves its 20 dp and the rows below do
        // not shift; 0 is VISIBLE.
        int visibility = mediaItem.details().isEmpty()
                ? 4
                : 0;
        detailView.setVisibility(visibility);
        ImageView poster = posterView;
        String posterUrl = mediaItem.posterUrl;
        // Each bind requests the poster for this ImageView, so a recycled card asks for the new
        // item's image.
        imageLoader.load(poster, posterUrl);

        // The spoken description is the raw title plus the translated kind, for example "Title, "
        // followed by the translated "MOVIE".
        StringBuilder description = new StringBuilder();
        description.append(translatedTitle);
        description.append(", ");
        String typeStr = contentKind == ContentKind.MOVIE ? "MOVIE" : "TV SHOW";
        Context ctx4 = getContext();
        typeStr = SupportUtils.translateGenre(ctx4, typeStr);
        description.append(typeStr);
        String contentDescription = description.toString();
        setContentDescription(contentDescription);
    }
}
