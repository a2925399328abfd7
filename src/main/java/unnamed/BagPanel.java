/*
 * Shows the battle bag as a three-row scrolling list with a selector, plus a description box whose
 * text scrolls upward. It reads entries from Game.scene.battle.bag, where each entry is an int
 * array whose first value picks the icon and name images. It keeps a cursor within the visible
 * rows and a scroll offset into the list, so the selected position is always offset + cursor.
 * Images sit in static WareUi fields and load once. loadImages must run before draw uses the icon
 * arrays, and showItem must run before draw because it sets the description lines.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.MyMid;

public final class BagPanel
{
    /**
     * Row of the selector inside the visible window, kept between 0 and 2 by handleKey.
     */
    private int cursor;
    /**
     * Index of the bag entry shown in the top row.
     */
    private int offset;
    public boolean visible;
    private String description;
    private String[] lines;
    /**
     * Vertical pixel shift of the description text, counted down by draw once scrolling starts.
     */
    private int scrollOffset;
    /**
     * Counts draw calls before the description starts to move.
     */
    private int scrollDelay;

    public BagPanel()
    {
        this.cursor = 0;
        this.offset = 0;
        this.visible = true;
        this.scrollOffset = 0;
        this.scrollDelay = 0;
        // The frame images live in WareUi and load only once, shared by every panel. The cursor
        // is the camp's list cursor, loaded here when no camp was opened before the battle.
        if (WareUi.kuangImage == null)
            WareUi.kuangImage = ImageLoader.load("/ui/kuang.png");
        if (WareUi.kuangSprite == null)
            WareUi.kuangSprite = new Sprite("/ui/kuang_1.sprite", WareUi.kuangImage);
        if (WareUi.iconKuangImage == null)
            WareUi.iconKuangImage = ImageLoader.load("/ware/iconKuang.png");
        if (WareUi.selector == null)
            WareUi.selector = new Sprite("/ui/xuankuang.sprite", "/ui/xuankuang.png");
    }

    /**
     * Fills only the empty slots of the eight ware and sixteen accessory image arrays, so a second
     * call loads nothing new. It then puts the selection back on the first entry.
     */
    public final void loadImages()
    {
        if (WareUi.wareIcons == null)
        {
            WareUi.wareIcons = new Image[8];
            WareUi.wareNameImages = new Image[8];
        }
        for (int i = 0; i < WareUi.wareIcons.length; i++)
        {
            if (WareUi.wareIcons[i] == null)
                WareUi.wareIcons[i] = ImageLoader.load(new StringBuffer("/ware/ware_icon_").append(i).append(".png").toString());
            if (WareUi.wareNameImages[i] == null)
                WareUi.wareNameImages[i] = ImageLoader.load(new StringBuffer("/ware/ware_name_").append(i).append(".png").toString());
        }
        if (WareUi.accessoryNameImages == null)
        {
            WareUi.accessoryNameImages = new Image[16];
            WareUi.accessoryIcons = new Image[16];
        }
        for (int i = 0; i < WareUi.accessoryNameImages.length; i++)
        {
            if (WareUi.accessoryIcons[i] == null)
                WareUi.accessoryIcons[i] = ImageLoader.load(new StringBuffer("/ware/peijian_").append(i).append(".png").toString());
            if (WareUi.accessoryNameImages[i] == null)
                WareUi.accessoryNameImages[i] = ImageLoader.load(new StringBuffer("/ware/pj_name_").append(i).append(".png").toString());
        }
        cursor = 0;
        offset = 0;
    }

    /**
     * Up moves the selector until the top row, then scrolls the window; down does the same at the
     * bottom row. With five wares, cursor 2 and offset 0, two downs give offset 2, showing entries
     * 2 to 4. A third down changes nothing because 2 is not below 5 - 3. With two wares the cursor
     * stops at 1, since 0 + 1 is not below 2 - 1.
     */
    public final void handleKey(int keyCode)
    {
        switch (keyCode)
        {
            case -1: // KEY_UP
            case 50: // '2'
                if (cursor > 0)
                    cursor--;
                else if (offset > 0)
                    offset--;
                break;

            case -2: // KEY_DOWN
            case 56: // '8'
                if (cursor < 2)
                {
                    if (cursor + offset < Game.scene.battle.bag.wares.size() - 1)
                        cursor++;
                } else if (offset < Game.scene.battle.bag.wares.size() - 3)
                    offset++;
                break;
        }
        System.out.println(new StringBuffer("Game.scene.battle.bag.wares.size()===").append(Game.scene.battle.bag.wares.size()).toString());
    }

    /**
     * Restarts the scroll and its delay for the new text and splits it at '&' into lines no wider
     * than 126 pixels. index must be a valid position in BagTables.wareDescs.
     */
    public final void showItem(int index)
    {
        scrollDelay = 0;
        scrollOffset = 0;
        description = BagTables.wareDescs[index];
        lines = Geometry.splitText(Fonts.font, description, '&', 126);
    }

    /**
     * Passes the selected list position to the bag and returns the selection to the top, since the
     * removed entry may have been the last one.
     */
    public final void deleteSelected()
    {
        Game.scene.battle.bag.removeItem(0, offset + cursor, 1);
        System.out.println("删除一个道具");
        offset = 0;
        cursor = 0;
    }

    public final int getSelectedId()
    {
        // The same first value that draw uses to pick the entry's icon.
        return Game.scene.battle.bag.wareAt(offset + cursor)[0];
    }

    public final void draw(Graphics g)
    {
        if (!visible)
            return;
        WareUi.kuangSprite.draw(g, 120, 80);
        // at most three visible rows, starting at the scroll offset
        for (int i = 0; i < 3; i++)
            if (i + offset <= Game.scene.battle.bag.wares.size() - 1)
            {
                // Value 0 picks the icon and name image; value 1 is drawn as a number beside the
                // name.
                int elem[] = (int[])Game.scene.battle.bag.wares.elementAt(i + offset);
                int wareId = elem[0];
                g.drawImage(WareUi.iconKuangImage, 100, 120 + i * 30, 3);
                g.drawImage(WareUi.wareIcons[wareId], 100, 120 + i * 30, 3);
                g.drawImage(WareUi.wareNameImages[wareId], 115, 120 + i * 30, 36);
                Geometry.drawNumber(g, GameHud.digits, elem[1], 123, 123 + i * 30, true);
                g.drawImage(GameHud.digits[12], 123, 125 + i * 30, 24);
                g.setColor(12865826);
                g.drawLine(60, 136 + i * 30, 180, 136 + i * 30);
            }

        // Uses the rows' 30-pixel pitch plus 2, and advances the selector animation once per draw.
        WareUi.selector.draw(g, 100, 120 + cursor * 30 + 2);
        WareUi.selector.nextFrame();
        int sy = 200;
        int sx = 120;
        // Clips the description to a 130 by 50 box centred on x 120, hiding lines scrolled past
        // either edge.
        g.setClip(sx - 65, sy, 130, 50);
        g.setColor(0xffffff);
        g.setFont(Fonts.font);
        for (int j = 0; j < lines.length; j++)
            g.drawString(lines[j], sx + 3, sy + j * (Fonts.lineHeight + 2) + scrollOffset, 17);

        // Restores the full 240 by 320 clip so later drawing is not cut to the description box.
        g.setClip(0, 0, 240, 320);
        // wait a moment before the description starts scrolling, then wrap around
        if (scrollDelay < 20)
        {
            scrollDelay++;
            return;
        }
        scrollOffset--;
        // After the last line passes the top, the text restarts at 50, the box height, and
        // re-enters from the bottom. With three lines and a line height of 12, the reset comes
        // once the offset drops below -42.
        if (scrollOffset < -(lines.length * (Fonts.lineHeight + 2)))
            scrollOffset = 50;
    }
}
