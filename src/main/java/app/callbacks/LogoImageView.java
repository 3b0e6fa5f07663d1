/*
 * An ImageView for logos that hides its text placeholder once a bitmap is set and shows it again
 * for null. For each new bitmap it estimates the logo's brightness from a sparse grid of pixels.
 * Logos below a brightness threshold get a light, rounded backdrop.
 */
package app.callbacks;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.TextView;

import tv.fenreren.android.sports.SportsActivity;
import tv.fenreren.android.ui.ThemeUtils;

public final class LogoImageView extends ImageView {
    public final SportsActivity activity;
    public final TextView placeholder;

    /**
     * The first activity is kept for sizing and drawables, and the second is the view's context.
     */
    public LogoImageView(final SportsActivity sportsActivity, final SportsActivity context, final TextView textView) {
        super(context);
        this.activity = sportsActivity;
        this.placeholder = textView;
    }

    @Override  // android.widget.ImageView
    public final void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        // A null bitmap makes the placeholder VISIBLE (0); a real bitmap makes it GONE (8).
        int visibility = bitmap == null ? 0 : 8;
        this.placeholder.setVisibility(visibility);
        int mode = SportsActivity.DEFAULT_MODE;
        ImageView imageView = this;
        float padding = 2;
        imageView.setPadding(ThemeUtils.dpToPx(this.activity, padding), ThemeUtils.dpToPx(this.activity, padding), ThemeUtils.dpToPx(this.activity, padding), ThemeUtils.dpToPx(this.activity, padding));
        if(bitmap == null) {
            imageView.setBackground(null);
            return;
        }
        int maxSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // The step gives about 32 samples along the longer side. For example, a 640 px logo is
        // sampled every 20 px.
        int step = Math.max(1, maxSide / 32);
        long alphaSum = 0L;
        long weightedLuma = 0L;
        // sample the bitmap and compute its alpha-weighted brightness
        for(int y = 0; y < bitmap.getHeight(); y += step) {
            for(int x = 0; x < bitmap.getWidth(); x += step) {
                int pixel = bitmap.getPixel(x, y);
                int alpha = Color.alpha(pixel);
                // Pixels with alpha below 32 are ignored, so transparent margins do not pull the
                // average down.
                if(alpha >= 32) {
                    // The weights 212, 715 and 73 add up to 1000, so each pixel's luma is
                    // brightness times 1000 (0 to 255000), weighted by alpha.
                    weightedLuma += alpha * ((212L) * ((long)Color.red(pixel)) + (715L) * ((long)Color.green(pixel)) + (73L) * ((long)Color.blue(pixel)));
                    alphaSum += ((long)alpha);
                }
            }
        }
        // dark logos get a light backdrop
        imageView.setBackground((alphaSum <= 0L || weightedLuma / alphaSum >= 90000L ? null : ThemeUtils.createRoundedDrawable(-1183242, 5.0f, this.activity)));
    }
}
