/*
 * A damped wave field on a coarse grid of cells a few dp wide. splash raises the cells round a
 * view point, advance steps the waves for the time passed and shades pixels from the slopes:
 * translucent white where the surface faces the light, blue-grey shade where it faces away.
 */
package com.yu.rain;

final class RippleField {
    private static final float CELL_DP = 6f;
    private static final long STEP_MS = 16L;
    private static final float DAMPING = 0.965f;
    private static final float QUIET = 0.004f;

    final int width, rows;
    final int[] pixels;
    private final float cell;
    private float[] current, previous;
    private long last;
    private boolean active;

    RippleField(int viewWidth, int viewHeight, float density) {
        cell = Math.max(1f, CELL_DP * density);
        width = Math.max(3, (int) Math.ceil(viewWidth / cell));
        rows = Math.max(3, (int) Math.ceil(viewHeight / cell));
        pixels = new int[width * rows];
        current = new float[width * rows];
        previous = new float[width * rows];
    }

    void splash(float x, float y, float force, long now) {
        int column = (int) (x / cell), row = (int) (y / cell), radius = 3;
        for (int dy = -radius; dy <= radius; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                int cx = column + dx, cy = row + dy;
                float distance = (float) Math.sqrt(dx * dx + dy * dy);
                if (cx < 1 || cy < 1 || cx >= width - 1 || cy >= rows - 1 || distance > radius) continue;
                current[cy * width + cx] -= force * (1f - distance / (radius + 1));
            }
        }
        if (!active) last = now;
        active = true;
    }

    boolean active() { return active; }

    boolean advance(long now) {
        if (!active) return false;
        int steps = (int) Math.min(8, (now - last) / STEP_MS);
        if (steps <= 0) return false;
        last += steps * STEP_MS;
        float peak = 0f;
        for (int step = 0; step < steps; step++) {
            for (int y = 1; y < rows - 1; y++) {
                for (int x = 1; x < width - 1; x++) {
                    int i = y * width + x;
                    float value = ((current[i - 1] + current[i + 1] + current[i - width] + current[i + width]) / 2f
                            - previous[i]) * DAMPING;
                    previous[i] = value;
                    if (step == steps - 1) peak = Math.max(peak, Math.abs(value));
                }
            }
            float[] swap = current; current = previous; previous = swap;
        }
        active = peak > QUIET;
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                if (!active || x == 0 || y == 0 || x == width - 1 || y == rows - 1) { pixels[i] = 0; continue; }
                float slope = (current[i - 1] - current[i + 1]) + (current[i - width] - current[i + width]);
                int alpha = (int) Math.min(110f, Math.abs(slope) * 260f);
                pixels[i] = slope > 0 ? (alpha << 24) | 0xFFFFFF : (alpha << 24) | 0x5B7798;
            }
        }
        return true;
    }
}
