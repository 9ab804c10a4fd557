import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps a whole Image or a rectangle of another sprite's Image. Region sprites share the parent's
 * Image rather than copying pixels.
 */
public final class Sprite
{
    public Image image;
    private boolean isRegion = false;
    public int regionX;
    public int regionY;
    public int width;
    public int height;
    public int offsetX;
    public int offsetY;
    public int transform;
    
    /**
     * Creates a sprite from raw image data.
     */
    public Sprite(byte[] data)
    {
        // Image.createImage throws IllegalArgumentException when the bytes cannot be decoded.
        this.image = Image.createImage(data, 0, data.length);
        this.width = image.getWidth();  // actual image width
        this.height = image.getHeight(); // actual image height
        this.isRegion = false;
    }

    /**
     * Creates a sprite from a region of another sprite.
     */
    public Sprite(Sprite parent, int regionX, int regionY, int width, int height)
    {
        this.width = width;
        this.height = height;
        this.image = parent.image;
        this.regionX = regionX;
        this.regionY = regionY;
        this.isRegion = true;
    }
    
    /**
     * Draws the sprite with top-left anchoring.
     */
    public final void draw(Graphics g, int x, int y)
    {
        // 20 is Graphics.TOP | Graphics.LEFT.
        drawWithAnchor(g, x, y, 20);
    }

    /**
     * Draws the sprite with a specific anchor and optional transform.
     *
     * @param g         Graphics context
     * @param x         X position
     * @param y         Y position
     * @param anchorFlags anchor constant (e.g., 20 for top-left)
     */
    public final void drawWithAnchor(Graphics g, int x, int y, int anchorFlags)
    {
        // Apply preset offsets
        x += offsetX;
        y += offsetY;

        // drawRegion is needed for regions and for any transform. A whole-image sprite with a
        // transform draws from 0,0 at its full size, since regionX and regionY stay 0.
        if (isRegion || transform != 0)
        {
            // Draw a region with optional transform
            g.drawRegion(image, regionX, regionY, width, height, transform, x, y, anchorFlags);
        }
        else
        {
            // Draw full image
            g.drawImage(image, x, y, anchorFlags);
        }
    }
}
