import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class StringUtil {
    private static final Random RANDOM = new Random();

    /** Uniform in [0, n): random(100) < 91 passes 91 times in 100. */
    public static int random(int n) {
        // n must be positive; nextInt throws for 0 or less.
        return RANDOM.nextInt(n);
    }

    /**
     * The text strictly between the first open marker found at or after from and the next close
     * marker after it: extractSection("[n]12[/n]", "[n]", "[/n]", 0) is "12".
     */
    public static String extractSection(String s, String open, String close, int from) {
        int start = s.indexOf(open, from) + open.length();
        // A close marker missing after the open one makes substring throw.
        return s.substring(start, s.indexOf(close, start));
    }

    /** A standalone image at the jar's root, name + ".png"; not one from a .bmi pack. */
    public static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (IOException e) {
            // A missing image is fatal; wrapped so callers need no throws clause.
            throw new RuntimeException(e.toString());
        }
    }
}
