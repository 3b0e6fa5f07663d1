/*
 * Builds a horizontal, focusable download button with a centered label and a 30 dp progress ring
 * at its end, and updates both from a media3 Download. The constructor lays out the two views and
 * hides the ring. setDownload maps the download state to a localized label plus a ring fraction
 * and symbol, and falls back to the stored title for null or unlisted states. showPreparing shows
 * a fixed preparing state.
 */
package app.bootstrap;

import android.widget.LinearLayout;
import android.widget.TextView;

import tv.fenreren.android.MainActivity;
import tv.fenreren.android.R;
import tv.fenreren.android.ui.ThemeUtils;

public final class DownloadRowView extends LinearLayout {
   public final TextView label;
   public final ProgressRingView progressView;
   public final String title;

   public DownloadRowView(MainActivity activity, String title, int backgroundColor) {
      super(activity);
      this.title = title;
      // 0 and 17 are LinearLayout horizontal orientation and center gravity.
      this.setOrientation(0);
      this.setGravity(17);
      this.setFocusable(true);
      this.setClickable(true);
      this.setBackground(ThemeUtils.createRoundedDrawable(backgroundColor, 12.0F, activity));
      this.setPadding(ThemeUtils.dpToPx(activity, 12.0F), ThemeUtils.dpToPx(activity, 4.0F), ThemeUtils.dpToPx(activity, 12.0F), ThemeUtils.dpToPx(activity, 4.0F));
      this.label = ThemeUtils.createBoldLabel(activity, title, 14.0F);
      this.label.setGravity(17);
      TextView labelView = this.label;
      int textColor;
      // On either accent background the label takes the background color; on any other background
      // it takes the primary text color.
      if(backgroundColor != ThemeUtils.colorAccent && backgroundColor != ThemeUtils.colorAccentLight) {
         textColor = ThemeUtils.colorTextPrimary;
      } else {
         textColor = ThemeUtils.colorBackground;
      }

      labelView.setTextColor(textColor);
      // Width 0 with weight 1 gives the label all the width the ring and its margin leave; -1 is
      // match-parent height.
      this.addView(this.label, new LinearLayout.LayoutParams(0, -1, 1.0F));
      this.progressView = new ProgressRingView(activity);
      LinearLayout.LayoutParams ringParams = new LinearLayout.LayoutParams(ThemeUtils.dpToPx(activity, 30.0F), ThemeUtils.dpToPx(activity, 30.0F));
      ringParams.setMarginStart(ThemeUtils.dpToPx(activity, 8.0F));
      this.addView(this.progressView, ringParams);
      // Visibility 8 is GONE, so the hidden ring takes no space and the label stays centered
      // across the row.
      this.progressView.setVisibility(8);
      this.setMinimumHeight(ThemeUtils.dpToPx(activity, 44.0F));
   }

   // Shows the label and ring for the download's state and progress.
   public void setDownload(androidx.media3.exoplayer.offline.Download download) {
      if(download == null) {
         this.label.setText(this.title);
         this.progressView.setVisibility(8);
      } else {
         switch(download.state) {
         // States follow media3 Download constants: 0 queued, 1 stopped, 2 downloading, 3
         // completed, 4 failed, 5 removing. Queued and removing show fixed fractions of 0.08 and
         // 0.25 rather than real progress.
         case 0:
            this.label.setText(this.getContext().getString(R.string.l10n_download_queued));
            this.progressView.setVisibility(0);
            this.progressView.setProgress(0.08F, "…", -12211713);
            break;
         case 1:
            this.label.setText(this.getContext().getString(R.string.l10n_download_paused));
            this.progressView.setVisibility(0);
            // The fraction is passed unrounded; setProgress clamps it to 0..1.
            this.progressView.setProgress(download.getPercentDownloaded() / 100.0F, "Ⅱ", -12211713);
            break;
         case 2:
            // Rounded and clamped so label and ring agree: 42.6 percent becomes 43, shown as "43%"
            // over a 0.43 ring, and a negative value shows 0.
            int percent = Math.max(0, Math.min(100, Math.round(download.getPercentDownloaded())));
            this.label.setText(this.getContext().getString(R.string.l10n_downloading_percent, new Object[]{Integer.valueOf(percent)}));
            this.progressView.setVisibility(0);
            this.progressView.setProgress((float)percent / 100.0F, percent + "%", -12211713);
            break;
         case 3:
            this.label.setText(this.getContext().getString(R.string.download_complete));
            this.progressView.setVisibility(0);
            this.progressView.setProgress(1.0F, "✓", -12211713);
            break;
         case 4:
            this.label.setText(this.getContext().getString(R.string.l10n_download_retry));
            // A failed download hides the ring and leaves only the retry label.
            this.progressView.setVisibility(8);
            break;
         case 5:
            this.label.setText(this.getContext().getString(R.string.l10n_download_removing));
            this.progressView.setVisibility(0);
            this.progressView.setProgress(0.25F, "…", -12211713);
            break;
         default:
            // Any other state shows the plain title with no ring.
            this.label.setText(this.title);
            this.progressView.setVisibility(8);
         }

      }
   }

   public final void showPreparing() {
      this.label.setText(this.getContext().getString(R.string.l10n_download_preparing));
      this.progressView.setVisibility(0);
      // Same fixed-fraction style as the queued state, with a 0.2 arc.
      this.progressView.setProgress(0.2F, "…", -12211713);
   }
}
