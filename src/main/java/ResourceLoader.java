import javax.microedition.lcdui.Image;

/**
 * Loads the PNG images that the jar holds at its root.
 */
public class ResourceLoader {

    /**
     * Returns /name.png, or null when it is missing.
     */
    public Image loadImage(String name) {
        try {
            // Any exception, not only a missing file, answers null.
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            return null;
        }
    }
}
