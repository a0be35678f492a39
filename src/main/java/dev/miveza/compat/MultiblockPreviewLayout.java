/*
 * Pure arithmetic for the interactive structure preview: fitting the main window to the space
 * left, clamping scroll, mapping content to screen y, hit tests, and a camera zoom that frames the
 * structure.
 */
package dev.miveza.compat;

/** 互动结构预览的主窗口尺寸、滚动范围和命中测试。 */
public final class MultiblockPreviewLayout {
    private static final int BOTTOM_MARGIN = 4;
    private static final int MIN_HEIGHT = 96;

    private MultiblockPreviewLayout() {}

    public static int fitHeight(final int availableHeight, final int padding) {
        // Subtracts twice the margin plus padding, counting negative padding as 0, and never goes
        // below 96; e.g. 300 available with padding 6 gives 300 - 2*(4+6) = 280.
        return Math.max(MIN_HEIGHT, availableHeight - 2 * (BOTTOM_MARGIN + Math.max(0, padding)));
    }

    public static int clampScroll(final int scroll, final int viewportHeight, final int contentHeight) {
        // Scroll ranges from 0 to content minus viewport; content shorter than the viewport pins
        // scroll at 0.
        return Math.clamp(scroll, 0, Math.max(0, contentHeight - viewportHeight));
    }

    public static int contentY(final int top, final int offset, final int scroll) {
        return top + offset - scroll;
    }

    public static boolean contains(final int top, final int bottom, final double y) {
        // Half-open: top is inside, bottom is not.
        return y >= top && y < bottom;
    }

    public static float frameZoom(
            final float originalZoom,
            final int sizeX,
            final int sizeY,
            final int sizeZ,
            final int width,
            final int height) {
        // Radius is half the box diagonal, scaled by width/height for wide views plus 10% slack,
        // and zoom never drops below the original; e.g. 3x3x3 in 200x100 gives radius about 2.6,
        // aspect 2, required about 5.72.
        final double radius =
                Math.sqrt((double) sizeX * sizeX + (double) sizeY * sizeY + (double) sizeZ * sizeZ) / 2.0;
        final double aspect = Math.max(1.0, (double) width / Math.max(1, height));
        final double required = radius * aspect * 1.1;
        return Math.max(originalZoom, (float) required);
    }
}
