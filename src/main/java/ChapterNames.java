/**
 * The background images of the three story chapters.
 */
public class ChapterNames {
    /**
     * One image name per chapter, in story order.
     */
    public static final String[] names = {"chapter1", "chapter2", "chapter3"};
}
