/*
 * Derives a seven-stop card gradient and a readable text color from one base color. of picks the
 * base from a "#rrggbb" string or the tier, chooses dark ink or white from its luminance, and
 * builds the stops with mix. It then nudges each stop until contrast against the text reaches 4.5.
 * luminance, channel and contrast carry out the sRGB luminance and contrast-ratio math.
 */
package com.evvizo.app;

/**
 * A metal gradient plus the text color that reads on it.
 *
 * <p>The text color is chosen from the base color's relative luminance (sRGB coefficients), and
 * every gradient stop is then pushed away from it until it reaches a contrast of 4.5:1, with a
 * bounded number of steps.
 */
final class Metal {
    static final int BLACK = 0xff000000;
    static final int WHITE = 0xffffffff;
    /** The dark text color. */
    static final int INK = 0xff101014;
    /** The gradient's stop positions. */
    final float[] at = {0f, 0.2f, 0.36f, 0.50f, 0.68f, 0.84f, 1f};
    /**
     * Seven colors, one for each position in at.
     */
    final int[] colors;
    /**
     * Either INK or WHITE.
     */
    final int text;
    /**
     * True when the text is INK, because the base is light.
     */
    final boolean dark;

    private Metal(int[] colors, int text, boolean dark) {
        this.colors = colors;
        this.text = text;
        this.dark = dark;
    }

    /** Per-tier fallback color. */
    static int tierColor(String tier) {
        // A null or unknown tier gets the last color.
        if ("bronze".equals(tier)) return 0xffc27a43;
        if ("silver".equals(tier)) return 0xffa9b3c1;
        if ("gold".equals(tier)) return 0xffdca422;
        if ("diamond".equals(tier)) return 0xff5aa9f0;
        return 0xff2bb8a4;
    }

    /** Builds a card's metal. A missing or malformed {@code color} falls back to the tier's. */
    static Metal of(String color, String tier) {
        // Only an exact "#rrggbb" is parsed, e.g. "#3366cc" becomes 0xff3366cc. "#36c" or an
        // eight-digit value falls back to the tier color.
        int brand = color != null && color.matches("#[0-9a-fA-F]{6}")
                ? (int) (0xff000000L | Long.parseLong(color.substring(1), 16))
                : tierColor(tier);
        // A base above 0.18 luminance takes dark ink. Anything darker takes white.
        boolean dark = luminance(brand) > 0.18;
        int text = dark ? INK : WHITE;
        // Darker and lighter mixes alternate around the base to form the metal bands.
        int[] stops = {
                mix(brand, BLACK, 0.22f), brand, mix(brand, WHITE, 0.55f), brand,
                mix(brand, BLACK, 0.16f), mix(brand, WHITE, 0.32f), mix(brand, BLACK, 0.24f)
        };
        for (int i = 0; i < stops.length; i++) {
            // Each step moves the stop 8% further from the text color. Capping it at 24 steps ends
            // the loop even if 4.5 is never reached.
            for (int guard = 0; guard < 24; guard++) {
                if (contrast(stops[i], text) >= 4.5) break;
                stops[i] = mix(stops[i], dark ? WHITE : BLACK, 0.08f);
            }
        }
        return new Metal(stops, text, dark);
    }

    /** Linear toward {@code to} by {@code t} ∈ [0,1]; alpha stays opaque. */
    static int mix(int from, int to, float t) {
        int out = 0xff000000;
        for (int s = 0; s <= 16; s += 8) {
            int a = (from >> s) & 0xff;
            out |= (Math.round(a + (((to >> s) & 0xff) - a) * t)) << s;
        }
        return out;
    }

    /**
     * channel masks each shifted value to its low byte, so the alpha bits are ignored.
     */
    static double luminance(int c) {
        return 0.2126 * channel(c >> 16) + 0.7152 * channel(c >> 8) + 0.0722 * channel(c);
    }

    private static double channel(int v) {
        double n = (v & 0xff) / 255.0;
        // Linearizes an sRGB channel: a linear segment near black, a 2.4 power curve above it.
        return n <= 0.04045 ? n / 12.92 : Math.pow((n + 0.055) / 1.055, 2.4);
    }

    /**
     * The result does not depend on argument order. White against black gives 1.05 / 0.05 = 21.
     */
    static double contrast(int a, int b) {
        double la = luminance(a), lb = luminance(b);
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
    }
}
