/*
 * Checks, inside the game started by the base class, the helpers the menus use: looking up named
 * entries in a resource pack, wrapping text to a pixel width, cutting text out between two
 * markers, and keeping a text panel's scroll within its lines.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import org.junit.Test;

/** The rules the front-end screens rest on. */
public class UtilityRulesTest extends GameTestBase {

    @Test
    public void packReaderFindsStoredEntriesAndAnswersNullForOthers() {
        ResourceLoader loader = new ResourceLoader();
        DataInputStream in = loader.openStream("res_menu.bmi");
        byte[] png = loader.readBytes(in, "else_yn.png");
        assertNotNull(png);
        // The entry's first two bytes are the start of the standard PNG signature, so the whole
        // entry was found.
        assertEquals((byte) 0x89, png[0]);
        assertEquals('P', png[1]);
        // The same open stream is searched again, and a name it does not hold gives null.
        assertNull(loader.readBytes(in, "no_such_entry.png"));
        loader.closeStream(in);
        assertNotNull(loader.readBytes("res_ui.bmi", "else_scroll_bar1.png"));
    }

    @Test
    public void textWrapsAtSpacesNewlinesAndInsideLongWords() {
        // This width fits exactly "aaaa bbbb", so "cccc" goes to the next line and the newline
        // puts "dd" on its own line.
        int w = Screen.font.stringWidth("aaaa bbbb");
        String[] lines = TextWrapper.wrap("aaaa bbbb cccc\ndd", w);
        assertArrayEquals(new String[] {"aaaa bbbb", "cccc", "dd"}, lines);
        // No space to break at, so the word is cut every four letters.
        String[] split = TextWrapper.wrap("abcdefghijklmnop", Screen.font.stringWidth("abcd"));
        assertEquals("abcd", split[0]);
        assertTrue(split.length >= 4);
    }

    @Test
    public void taggedFieldLookupTakesTheTextBetweenMarkers() {
        String data = "[n]2[/n][0]first|[/0][1]second|[/1]";
        assertEquals("2", StringUtil.extractSection(data, "[n]", "[/n]", 0));
        assertEquals("second|", StringUtil.extractSection(data, "[1]", "[/1]", 0));
        // The start marker can be any text, so "[0]" comes back as part of the result.
        assertEquals("[0]first|", StringUtil.extractSection(data, "[/n]", "[/0]", 0));
    }

    @Test
    public void textPanelScrollsOnlyWithinItsText() throws Exception {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 5; i++) {
            text.append("line ").append(i).append('\n');
        }
        // three lines fit: the first visible line moves between 0 and 5 lines - 3
        Animation panel = new Animation((byte) 6, text.toString(), 0, 0, 200, 3 * Screen.fontHeight, false);
        panel.scrollUp();
        assertEquals(0, FrontEndTest.topLine(panel));
        // Ten steps are more than the text allows, so the assertion checks where scrolling stops.
        for (int i = 0; i < 10; i++) {
            panel.scrollDown();
        }
        assertEquals(3, FrontEndTest.topLine(panel));
    }
}
