import java.util.Vector;
import javax.microedition.lcdui.Font;

public final class TextWrapper {

    /**
     * Splits text into lines no wider than width pixels in Screen.font. A '\n' always ends a
     * line; otherwise a line breaks at its last space, or, for a word wider than the whole line,
     * inside the word.
     */
    public static String[] wrap(String text, int width) {
        Font font = Screen.font;
        Vector lines = new Vector();
        int lineStart = 0;
        int lastSpace = -1;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '\n') {
                lines.addElement(text.substring(lineStart, i));
                lineStart = i + 1;
                lastSpace = -1;
                i++;
                continue;
            }
            if (c == ' ') {
                lastSpace = i;
            }
            // i > lineStart keeps at least one character on each line, even one wider than width,
            // so the loop always moves on.
            if (i > lineStart && font.substringWidth(text, lineStart, i + 1 - lineStart) > width) {
                // A space at the line's very start cannot end it, since that would give an empty
                // line.
                if (lastSpace > lineStart) {
                    lines.addElement(text.substring(lineStart, lastSpace));
                    // The breaking space is dropped: "ab cd" too wide at 'c' gives "ab" and then
                    // "cd".
                    lineStart = lastSpace + 1;
                } else {
                    lines.addElement(text.substring(lineStart, i));
                    lineStart = i;
                }
                lastSpace = -1;
                // i is looked at again, now as part of the new line.
                continue;
            }
            i++;
        }
        // Always added: "" gives one empty line, and a text ending in '\n' ends with an empty
        // line.
        lines.addElement(text.substring(lineStart));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
