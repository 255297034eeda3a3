import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Plays one dialogue of a /dialogue/*.ugt file over the field (state 36). A file holds its
 * dialogues as numbered entries in the style of data_quest.dat, and an entry is a row of pages,
 * each ended by '|' as data_quest.dat ends its fields:
 *
 *   [2]First page|Second page|[/2][3]...[/3]
 *
 * Fire or 5 shows the next page. After the last page the field comes back (state 31) and
 * GameScreen.currentMode, set by showScene, says who gets control: modes 0 to 4 are the town
 * NPCs, whose service menu opens; 5 is the cutscene, which waits on its dialogue step; 6 and 7
 * are the quest offer and hand-in; -1 (the first visit to the village) only returns to the field.
 */
public final class ListHandler {

    private GameScreen screen;
    private String[] pages;
    private int page;
    private String[] lines;

    public ListHandler(GameScreen screen, String file, int entry) {
        this.screen = screen;
        String text = "";
        try {
            // A failed read leaves the text empty, so the entry shows as one blank page instead of
            // failing.
            text = StringUtil.extractSection(ResourceLoader.readText(file), "[" + entry + "]", "[/" + entry + "]", 0);
        } catch (IOException e) {
        }
        Vector found = new Vector();
        int start = 0;
        int end;
        // Pages are cut at each '|', so any text after the last '|' is dropped.
        while ((end = text.indexOf('|', start)) >= 0) {
            found.addElement(text.substring(start, end).trim());
            start = end + 1;
        }
        // An entry without any '|' becomes a single page, so pages always has at least one element
        // and showPage(0) is in range.
        if (found.isEmpty()) {
            found.addElement(text.trim());
        }
        pages = new String[found.size()];
        found.copyInto(pages);
        showPage(0);
    }

    private void showPage(int index) {
        page = index;
        // The wrap width matches the box drawn in draw: it is Screen.width - 10 wide and the text
        // starts 8 pixels in. On a 240-pixel screen the wrap width is 214.
        lines = TextWrapper.wrap(pages[page], Screen.width - 26);
    }

    /** The page in a box along the bottom of the screen, grown to fit its lines. */
    public final void draw(Graphics g) {
        // 8 pixels of padding above and below the lines. Three lines at fontHeight 16 give h = 64,
        // so the box starts at y = height - 69.
        int h = lines.length * Screen.fontHeight + 16;
        int y = Screen.height - h - 5;
        screen.drawPanelFrame(g, 5, y, Screen.width - 10, h, true, 0xF8F0D8);
        for (int i = 0; i < lines.length; i++) {
            Painter.drawString(g, lines[i], 13, y + 8 + i * Screen.fontHeight, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void handleKey(int key) {
        // Until the last page, a key only turns the page.
        if (page + 1 < pages.length) {
            showPage(page + 1);
            return;
        }
        // The field state is set first. A currentMode outside 0 to 7, such as -1, only returns to
        // the field.
        screen.player.setState((byte) 31);
        switch (GameScreen.currentMode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                screen.setMenuType(GameScreen.currentMode);
                break;
            case 5:
                screen.cutscene.nextStep();
                break;
            case 6:
                screen.quest.openDialog();
                break;
            case 7:
                screen.quest.buildRewardText();
                break;
        }
    }
}
