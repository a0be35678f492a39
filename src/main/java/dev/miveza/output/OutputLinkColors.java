/*
 * Precomputes 36 distinct colors, one per output source slot, by stepping the hue by the
 * golden-ratio fraction and converting HSV to packed RGB. color() adds an alpha byte to form ARGB.
 */
package dev.miveza.output;

public final class OutputLinkColors {
    private static final int[] COLORS = new int[36];

    static {
        for (int i = 0; i < COLORS.length; i++) {
            // The irrational step spreads neighbouring slots apart: slot 0 has hue 0.89 and slot 1
            // has (0.89 + 0.618) % 1 = 0.508.
            double hue = (0.89 + i * 0.6180339887498949) % 1.0;
            double saturation = 0.62;
            double value = 0.98;
            double chroma = value * saturation;
            double secondary = chroma * (1.0 - Math.abs(hue * 6.0 % 2.0 - 1.0));
            double match = value - chroma;
            double red;
            double green;
            double blue;
            // Hue is below 1, so the sector is 0 to 5; the default case covers sector 5, where red
            // carries the chroma.
            switch ((int) (hue * 6.0)) {
                case 0 -> {
                    red = chroma;
                    green = secondary;
                    blue = 0.0;
                }
                case 1 -> {
                    red = secondary;
                    green = chroma;
                    blue = 0.0;
                }
                case 2 -> {
                    red = 0.0;
                    green = chroma;
                    blue = secondary;
                }
                case 3 -> {
                    red = 0.0;
                    green = secondary;
                    blue = chroma;
                }
                case 4 -> {
                    red = secondary;
                    green = 0.0;
                    blue = chroma;
                }
                default -> {
                    red = chroma;
                    green = 0.0;
                    blue = secondary;
                }
            }
            // Each channel is shifted by match and scaled to 0–255, then packed as 0xRRGGBB.
            COLORS[i] = (int) Math.round((red + match) * 255.0) << 16
                    | (int) Math.round((green + match) * 255.0) << 8
                    | (int) Math.round((blue + match) * 255.0);
        }
    }

    private OutputLinkColors() {
    }

    /**
     * Throws for a slot outside 0–35. Alpha is masked to its low byte and placed in the top byte,
     * so alpha 0x80 gives 0x80RRGGBB.
     */
    public static int color(int slot, int alpha) {
        if (slot < 0 || slot >= COLORS.length) {
            throw new IllegalArgumentException("Invalid output source slot");
        }
        return (alpha & 0xFF) << 24 | COLORS[slot];
    }
}
