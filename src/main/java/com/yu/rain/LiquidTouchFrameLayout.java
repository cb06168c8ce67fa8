/*
 * Draws touch effects over its children: every finger gets a magnifying glass lens, and presses
 * and drags make ripples in a RippleField that is painted as one bitmap stretched over the view.
 * On a press it captures a half-resolution snapshot of the children, which a BitmapShader enlarges
 * inside each lens; while fingers drag it refreshes that snapshot at most every 90 ms.
 * dispatchTouchEvent creates, moves and releases lenses and feeds splashes into the field, while
 * dispatchDraw paints children, then water, then lenses, drops faded lenses and schedules the next
 * frame while anything still animates. Disabled animators, a hidden window or detaching drop all
 * lenses and bitmaps.
 */
package com.yu.rain;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Random;

final class LiquidTouchFrameLayout extends FrameLayout {
  private static final class Lens {
    /**
     * anchor is the point ripples were last emitted from; dx and dy are a smoothed per-frame
     * velocity in pixels, each clamped to 18 dp.
     */
    int id; float x, y, anchorX, anchorY, radius, dx, dy;
    /**
     * Times are uptimeMillis values; release stays 0 while the finger is still down.
     */
    long born, moved, emitted, release;
  }

  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  private final Path shape = new Path();
  private final RectF bounds = new RectF(), inside = new RectF();
  private final Matrix matrix = new Matrix();
  private final ArrayList<Lens> lenses = new ArrayList<>();
  private final Random random = new Random();
  private final float density = getResources().getDisplayMetrics().density;
  private Bitmap sampleBitmap, waterImage;
  private BitmapShader glassShader;
  private RippleField water;
  private int waterWidth, waterHeight;
  private long sampledAt;
  /**
   * True only while sample draws children into the snapshot; dispatchDraw paints no overlay while
   * it is set.
   */
  private boolean sampling;

  LiquidTouchFrameLayout(Context context) {
    super(context);
    setWillNotDraw(false);
  }

  private void sample(long now) {
    if (getWidth() == 0 || getHeight() == 0 || getChildCount() == 0) return;
    // Half size, so a 1080×2340 view gives a 540×1170 snapshot; max(1) keeps a 1-pixel side from
    // becoming 0.
    int width = Math.max(1, getWidth() / 2), height = Math.max(1, getHeight() / 2);
    if (sampleBitmap == null || sampleBitmap.getWidth() != width ||
        sampleBitmap.getHeight() != height) {
      // The shader is tied to one bitmap, so it is rebuilt whenever the bitmap is replaced.
      releaseSample();
      sampleBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      glassShader = new BitmapShader(sampleBitmap,
          Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
    }
    sampling = true;
    try {
      // Erasing first stops transparent regions from keeping pixels of the previous capture.
      sampleBitmap.eraseColor(Color.TRANSPARENT);
      Canvas capture = new Canvas(sampleBitmap);
      // Halving the canvas fits full-size child drawing into the half-size bitmap; the lens matrix
      // scales by 2 to undo this.
      capture.scale(0.5f, 0.5f);
      super.dispatchDraw(capture);
      sampledAt = now;
    } finally { sampling = false; }
  }

  private void ripple(float x, float y, float force, long now) {
    if (getWidth() == 0 || getHeight() == 0) return;
    // A size change rebuilds the field, discarding any ripples in progress.
    if (water == null || waterWidth != getWidth() || waterHeight != getHeight()) {
      releaseWater();
      waterWidth = getWidth(); waterHeight = getHeight();
      water = new RippleField(waterWidth, waterHeight, density);
      // The bitmap uses the field's own width and rows, which dispatchDraw stretches to the view
      // bounds.
      waterImage = Bitmap.createBitmap(water.width, water.rows, Bitmap.Config.ARGB_8888);
    }
    water.splash(x, y, force, now);
  }

  @Override public boolean dispatchTouchEvent(MotionEvent event) {
    // With system animations off, effects are cleared and touches pass straight through.
    if (!ValueAnimator.areAnimatorsEnabled()) {
      clear();
      return super.dispatchTouchEvent(event);
    }
    int action = event.getActionMasked(), changed = event.getActionIndex();
    long now = SystemClock.uptimeMillis();
    boolean moved = false;
    if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
      sample(now);
      // At most six lenses; a seventh finger evicts the oldest lens, even if it is still held.
      if (lenses.size() >= 6) lenses.remove(0);
      Lens lens = new Lens();
      lens.id = event.getPointerId(changed);
      lens.x = lens.anchorX = event.getX(changed);
      lens.y = lens.anchorY = event.getY(changed);
      lens.born = lens.moved = lens.emitted = now;
      // Radius is 20 to 26 dp.
      lens.radius = (20f + random.nextFloat() * 6f) * density;
      lenses.add(lens);
      ripple(lens.x, lens.y, 0.65f, now);
    } else if (action == MotionEvent.ACTION_MOVE) {
      for (Lens lens : lenses) {
        int index = event.findPointerIndex(lens.id);
        if (index < 0 || lens.release != 0) continue;
        float x = event.getX(index), y = event.getY(index);
        float elapsed = Math.max(1f, now - lens.moved);
        // Exponential smoothing: a 16 ms gap gives strength 1 − e^(−16/38) ≈ 0.34, while long gaps
        // approach 1 and mostly replace the old velocity.
        float strength = 1f - (float) Math.exp(-elapsed / 38f);
        float maximum = 18f * density;
        // Displacement is scaled to a 16 ms frame: 40 px in 8 ms gives 80 px, then clamped to ±18
        // dp.
        float targetX = Math.max(-maximum, Math.min(maximum, (x - lens.x) * 16f / elapsed));
        float targetY = Math.max(-maximum, Math.min(maximum, (y - lens.y) * 16f / elapsed));
        lens.dx += (targetX - lens.dx) * strength;
        lens.dy += (targetY - lens.dy) * strength;
        lens.x = x; lens.y = y; lens.moved = now;
        float travel = (float) Math.hypot(x - lens.anchorX, y - lens.anchorY);
        // Ripples are emitted only after more than 5 dp of travel from the anchor and at least 35
        // ms since the last emission.
        if (travel > 5f * density && now - lens.emitted >= 35L) {
          // One splash per 9 dp, capped at 4: a 30 dp drag gives 3 splashes at a third, two thirds
          // and the end, each with force 0.24/√3 ≈ 0.14, so longer strokes don't add up to much
          // more energy.
          int samples = Math.min(4, Math.max(1, (int) (travel / (9f * density))));
          float force = 0.24f / (float) Math.sqrt(samples);
          for (int part = 1; part <= samples; part++) {
            float share = part / (float) samples;
            ripple(lens.anchorX + (x - lens.anchorX) * share,
                lens.anchorY + (y - lens.anchorY) * share, force, now);
          }
          lens.anchorX = x; lens.anchorY = y; lens.emitted = now; moved = true;
        }
      }
      // Only refreshes the snapshot after a drag emitted ripples, and at most every 90 ms, which
      // limits full child redraws.
      if (moved && now - sampledAt > 90L) sample(now);
    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP ||
        action == MotionEvent.ACTION_CANCEL) {
      for (Lens lens : lenses) {
        if (lens.release != 0) continue;
        // Cancel releases every lens; up releases only the lens whose pointer id matches the
        // lifted finger.
        if (action == MotionEvent.ACTION_CANCEL || lens.id == event.getPointerId(changed))
          lens.release = now;
      }
    }
    if (!lenses.isEmpty() || water != null && water.active()) postInvalidateOnAnimation();
    return super.dispatchTouchEvent(event);
  }

  @Override protected void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);
    // Skips all effect work when nothing is left to draw.
    if (sampling || lenses.isEmpty() && (water == null || !water.active())) return;
    if (!ValueAnimator.areAnimatorsEnabled()) { clear(); return; }
    long now = SystemClock.uptimeMillis();
    if (water != null && water.active()) {
      // Pixels are copied into the bitmap only when advance reports that the field changed.
      if (water.advance(now)) waterImage.setPixels(water.pixels, 0, water.width, 0, 0, water.width, water.rows);
      paint.setShader(null); paint.setAlpha(255); paint.setStyle(Paint.Style.FILL);
      bounds.set(0, 0, getWidth(), getHeight()); canvas.drawBitmap(waterImage, null, bounds, paint);
    }
    for (int index = lenses.size() - 1; index >= 0; index--) {
      Lens lens = lenses.get(index);
      // Release progress runs from 0 to 1 over 460 ms; at 1 the lens is removed.
      float release = lens.release == 0 ? 0f : (now - lens.release) / 460f;
      if (release >= 1f) { lenses.remove(index); continue; }
      // Cubic ease-out over 150 ms: at 75 ms birth is 1 − 0.5³ = 0.875.
      float birth = 1f - (float) Math.pow(1f - Math.min(1f, (now - lens.born) / 150f), 3.0);
      float opacity = 1f - release; opacity *= opacity;
      // The motion offset decays with a 90 ms time constant after the last move, so a resting
      // finger's lens settles back to round.
      float speed = (float) Math.exp(-Math.max(0, now - lens.moved) / 90f);
      float offsetX = lens.dx * speed, offsetY = lens.dy * speed;
      // The radius grows from 62% to 100% during birth and widens by up to 22% while fading out.
      float radius = lens.radius * (0.38f * birth + 0.62f) *
          (1f + release * 0.22f);
      // Stretch is capped at 1.16; the ellipse is longer along the motion by this factor and
      // shorter across it.
      float stretch = 1f + Math.min(0.16f, (Math.abs(offsetX) + Math.abs(offsetY)) /
          (150f * density));
      float angle = (float) Math.toDegrees(Math.atan2(offsetY, offsetX));
      // Rotating around the lens centre lines the ellipse's long axis up with the direction of
      // motion.
      int layers = canvas.save(); canvas.rotate(angle, lens.x, lens.y);
      bounds.set(lens.x - radius * stretch, lens.y - radius / stretch,
          lens.x + radius * stretch, lens.y + radius / stretch);
      shape.reset(); shape.setFillType(Path.FillType.WINDING);
      shape.addOval(bounds, Path.Direction.CW);
      paint.setShader(null); paint.setStyle(Paint.Style.FILL);
      paint.setColor(Color.argb((int) (14 * opacity), 91, 119, 152));
      // Soft shadow shifted 3 dp down in the rotated frame.
      inside.set(bounds); inside.offset(0, 3 * density); canvas.drawOval(inside, paint);
      if (glassShader != null) {
        float magnification = 1.07f + birth * 0.035f * (1f - release);
        // Snapshot pixel u maps to 2·m·u, and the translate x(1−m) keeps the lens centre fixed:
        // with m=1.07 and x=500, u=250 lands back on 500. The small offset term shifts content
        // against the motion.
        matrix.setScale(2f * magnification, 2f * magnification);
        matrix.postTranslate(lens.x * (1f - magnification) - offsetX * 0.1f,
            lens.y * (1f - magnification) - offsetY * 0.1f);
        // The inverse rotation cancels the canvas rotation so the magnified content stays upright.
        matrix.postRotate(-angle, lens.x, lens.y); glassShader.setLocalMatrix(matrix);
        paint.setShader(glassShader); paint.setAlpha((int) (180 * opacity));
        canvas.drawPath(shape, paint);
      }
      paint.setAlpha(255);
      paint.setShader(new RadialGradient(lens.x - radius * 0.35f, lens.y - radius * 0.5f,
          radius * 1.65f, new int[]{Color.argb((int) (112 * opacity), 255, 255, 255),
              Color.argb((int) (12 * opacity), 218, 236, 250),
              Color.argb((int) (65 * opacity), 169, 194, 215)},
          new float[]{0f, 0.65f, 1f}, Shader.TileMode.CLAMP));
      canvas.drawPath(shape, paint);
      paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.15f * density);
      paint.setShader(new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom,
          new int[]{Color.argb((int) (232 * opacity), 255, 255, 255),
              Color.argb((int) (28 * opacity), 255, 255, 255),
              Color.argb((int) (120 * opacity), 116, 151, 188),
              Color.argb((int) (205 * opacity), 255, 255, 255)},
          null, Shader.TileMode.CLAMP));
      canvas.drawPath(shape, paint);
      paint.setShader(null); paint.setColor(Color.argb((int) (205 * opacity), 255, 255, 255));
      paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeWidth(1.8f * density);
      inside.set(bounds); inside.inset(2.5f * density, 2.5f * density);
      // A short glint arc on the upper-left rim.
      canvas.drawArc(inside, 202f, 59f, false, paint);
      canvas.restoreToCount(layers); paint.setStyle(Paint.Style.FILL);
      paint.setShader(null);
    }
    boolean animating = (water != null && water.active());
    // Frames continue while a lens is fading, is younger than 150 ms or moved within the last 360
    // ms.
    for (Lens lens : lenses) if (lens.release != 0 || now - lens.born < 150L || now - lens.moved < 360L) animating = true;
    if (animating) postInvalidateOnAnimation();
    else if (lenses.isEmpty()) releaseSample();
  }

  private void releaseSample() {
    glassShader = null;
    if (sampleBitmap != null) { sampleBitmap.recycle(); sampleBitmap = null; }
  }
  private void releaseWater() {
    water = null;
    if (waterImage != null) { waterImage.recycle(); waterImage = null; }
  }
  private void clear() { lenses.clear(); releaseWater(); releaseSample(); }
  @Override protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
    if (visibility != VISIBLE) clear();
  }
  @Override protected void onDetachedFromWindow() { clear(); super.onDetachedFromWindow(); }
}
