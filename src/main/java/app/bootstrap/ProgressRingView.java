/*
 * Draws a circular progress ring with an optional short text in its center. setProgress clamps and
 * stores the fraction, label and color, then invalidates so onDraw repaints a faint full track, an
 * arc from the top sized by the fraction, and the label.
 */
package app.bootstrap;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import tv.fenreren.android.MainActivity;

public final class ProgressRingView extends View {
   public final RectF bounds = new RectF();
   public String label = "";
   public int ringColor = -12211713;
   /**
    * Flag 1 is anti-aliasing; one Paint serves track, arc and text, so each draw sets style and
    * color again.
    */
   public final Paint paint = new Paint(1);
   public float progress;

   public ProgressRingView(MainActivity activity) {
      super(activity);
      // Layer type 1 renders this view in a software layer.
      this.setLayerType(1, (Paint)null);
   }

   @Override
   public final void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      float size = (float)Math.min(this.getWidth(), this.getHeight());
      if(size > 0.0F) {
         float strokeWidth = Math.max(2.0F, this.getResources().getDisplayMetrics().density * 3.2F);
         // Half the stroke plus 1 px keeps the stroke and its round caps inside the view: at
         // density 2 the stroke is 6.4 px, so a 60 px view gets bounds from 4.2 to 55.8.
         float inset = strokeWidth / 2.0F + 1.0F;
         float left = ((float)this.getWidth() - size) / 2.0F + inset;
         float top = ((float)this.getHeight() - size) / 2.0F + inset;
         float right = ((float)this.getWidth() + size) / 2.0F - inset;
         float bottom = ((float)this.getHeight() + size) / 2.0F - inset;
         this.bounds.set(left, top, right, bottom);
         this.paint.setStyle(Paint.Style.STROKE);
         this.paint.setStrokeWidth(strokeWidth);
         this.paint.setStrokeCap(Paint.Cap.ROUND);
         this.paint.setColor(1429947987);
         canvas.drawArc(this.bounds, 0.0F, 360.0F, false, this.paint);
         this.paint.setColor(this.ringColor);
         float sweep;
         // A full ring sweeps 359.9 degrees rather than 360; the arc starts at -90, the top, and
         // runs clockwise.
         if(this.progress >= 1.0F) {
            sweep = 359.9F;
         } else {
            sweep = this.progress * 360.0F;
         }

         canvas.drawArc(this.bounds, -90.0F, sweep, false, this.paint);
         if(!this.label.isEmpty()) {
            this.paint.setStyle(Paint.Style.FILL);
            Paint textPaint = this.paint;
            int textColor;
            if(this.ringColor == -12211713) {
               textColor = -1575681;
            } else {
               textColor = -855059;
            }

            textPaint.setColor(textColor);
            this.paint.setTextAlign(Paint.Align.CENTER);
            Paint sizePaint = this.paint;
            float scaledDensity = this.getResources().getDisplayMetrics().scaledDensity;
            byte textSizeSp;
            // Labels longer than three characters, such as "100%", use 9 sp instead of 11, and the
            // size never drops below 8 px.
            if(this.label.length() > 3) {
               textSizeSp = 9;
            } else {
               textSizeSp = 11;
            }

            sizePaint.setTextSize(Math.max(8.0F, (float)textSizeSp * scaledDensity));
            Paint.FontMetrics metrics = this.paint.getFontMetrics();
            // Ascent is negative, so subtracting ascent plus descent from the height centers the
            // text vertically.
            canvas.drawText(this.label, (float)this.getWidth() / 2.0F, ((float)this.getHeight() - (metrics.ascent + metrics.descent)) / 2.0F, this.paint);
         }

      }
   }

   public final void setProgress(float fraction, String text, int color) {
      // Null text becomes empty, and onDraw then skips the label.
      this.progress = Math.max(0.0F, Math.min(1.0F, fraction));
      String newLabel;
      if(text == null) {
         newLabel = "";
      } else {
         newLabel = text;
      }

      this.label = newLabel;
      this.ringColor = color;
      this.invalidate();
   }
}
