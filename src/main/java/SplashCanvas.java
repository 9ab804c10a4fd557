/*
 * Shows a splash image centered on a white full-screen canvas. The constructor loads the image
 * once from game resource bytes, and paint fills white before drawing it; if no bytes come back or
 * decoding throws, only the white fill appears.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas{
    private Image splashImage = null;
    
    private int screenWidth = 176;
    private int screenHeight = 208;

    public  SplashCanvas() {
        setFullScreenMode(true);
        // Size is read after entering full-screen mode, so the fill covers the whole display and
        // the field defaults are replaced.
        screenWidth = getWidth();
        screenHeight = getHeight();
        try {
            if (splashImage == null) {
                byte[] tmp = GameScreen.getResource(33555232);
                if (tmp != null)
                    splashImage = Image.createImage(tmp, 0, tmp.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void paint(Graphics g) {
        g.setColor(255,255,255);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Centering example: screen width 176 and image width 100 give x = 38.
        if (splashImage != null)
        g.drawImage(splashImage, (screenWidth - splashImage.getWidth()) / 2, (screenHeight - splashImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

    }

}
