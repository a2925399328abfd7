package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.MyMid;

public final class BagPanel
{
    private int cursor;
    private int offset;
    public boolean visible;
    private String description;
    private String[] lines;
    private int scrollOffset;
    private int scrollDelay;

    public BagPanel()
    {
        this.cursor = 0;
        this.offset = 0;
        this.visible = true;
        this.scrollOffset = 0;
        this.scrollDelay = 0;
        // The frame images live in ImageHolder and load only once, shared by every panel.
        if (ImageHolder.kuangImage == null)
            ImageHolder.kuangImage = ImageLoader.load("/ui/kuang.png");
        if (ImageHolder.kuangSprite == null)
            ImageHolder.kuangSprite = new Sprite("/ui/kuang_1.sprite", ImageHolder.kuangImage);
        if (ImageHolder.iconKuangImage == null)
            ImageHolder.iconKuangImage = ImageLoader.load("/ware/iconKuang.png");
    }

    public final void loadImages()
    {
        if (ImageHolder.wareIcons == null)
        {
            ImageHolder.wareIcons = new Image[8];
            ImageHolder.wareNames = new Image[8];
        }
        for (int i = 0; i < ImageHolder.wareIcons.length; i++)
        {
            if (ImageHolder.wareIcons[i] == null)
                ImageHolder.wareIcons[i] = ImageLoader.load(new StringBuffer("/ware/ware_icon_").append(i).append(".png").toString());
            if (ImageHolder.wareNames[i] == null)
                ImageHolder.wareNames[i] = ImageLoader.load(new StringBuffer("/ware/ware_name_").append(i).append(".png").toString());
        }
        if (ImageHolder.pjNames == null)
        {
            ImageHolder.pjNames = new Image[16];
            ImageHolder.pjImages = new Image[16];
        }
        for (int i = 0; i < ImageHolder.pjNames.length; i++)
        {
            if (ImageHolder.pjImages[i] == null)
                ImageHolder.pjImages[i] = ImageLoader.load(new StringBuffer("/ware/peijian_").append(i).append(".png").toString());
            if (ImageHolder.pjNames[i] == null)
                ImageHolder.pjNames[i] = ImageLoader.load(new StringBuffer("/ware/pj_name_").append(i).append(".png").toString());
        }
        cursor = 0;
        offset = 0;
    }

    public final void handleKey(int keyCode)
    {
        switch (keyCode)
        {
            case -1: // KEY_UP
            case 50: // '2'
                // Up moves the cursor first and scrolls only once the cursor sits on the top row.
                if (cursor > 0)
                    cursor--;
                else if (offset > 0)
                    offset--;
                break;

            case -2: // KEY_DOWN
            case 56: // '8'
                // Down moves the cursor within the three visible rows only while a further item
                // exists; on the last row it scrolls instead. With 5 items offset stops at 2, so
                // cursor 2 reaches index 4.
                if (cursor < 2)
                {
                    if (cursor + offset < MyMid.mymid.canM.grBag.Run_BAG_DaoJu.size() - 1)
                        cursor++;
                } else if (offset < MyMid.mymid.canM.grBag.Run_BAG_DaoJu.size() - 3)
                    offset++;
                break;
        }
        System.out.println(new StringBuffer("MyMid.mymid.canM.grBag.Run_BAG_DaoJu.size()===").append(MyMid.mymid.canM.grBag.Run_BAG_DaoJu.size()).toString());
    }

    public final void showItem(int index)
    {
        scrollDelay = 0;
        scrollOffset = 0;
        description = BagTables.bagExtraDescs[index];
        lines = RandomUtil.wrapText(Fonts.bodyFont, description, '&', 126);
    }

    public final void deleteSelected()
    {
        MyMid.mymid.canM.grBag.removeItem(offset + cursor, 1);
        System.out.println("删除一个道具");
        // Reset to the top because the list may have shrunk and the old position could point past
        // its end.
        offset = 0;
        cursor = 0;
    }

    public final int getSelectedId()
    {
        // Element 0 of an item is its ware id; draw shows element 1 as a number beside it.
        return MyMid.mymid.canM.grBag.getItem(offset + cursor)[0];
    }

    public final void draw(Graphics g)
    {
        if (!visible)
            return;
        ImageHolder.kuangSprite.draw(g, 120, 80);
        // at most three visible rows, starting at the scroll offset
        for (int i = 0; i < 3; i++)
            if (i + offset <= MyMid.mymid.canM.grBag.Run_BAG_DaoJu.size() - 1)
            {
                int elem[] = (int[])MyMid.mymid.canM.grBag.Run_BAG_DaoJu.elementAt(i + offset);
                int wareId = elem[0];
                // Anchor 3 is HCENTER|VCENTER; 36 below is LEFT|BOTTOM, 24 is TOP|RIGHT.
                g.drawImage(ImageHolder.iconKuangImage, 100, 120 + i * 30, 3);
                // wareId indexes the 8-entry image arrays from loadImages, so it must lie in 0..7
                // and loadImages must have run.
                g.drawImage(ImageHolder.wareIcons[wareId], 100, 120 + i * 30, 3);
                g.drawImage(ImageHolder.wareNames[wareId], 115, 120 + i * 30, 36);
                RandomUtil.drawNumber(g, GameHud.numBlueImages, elem[1], 123, 123 + i * 30, true);
                g.drawImage(GameHud.numBlueImages[12], 123, 125 + i * 30, 24);
                g.setColor(12865826);
                g.drawLine(60, 136 + i * 30, 180, 136 + i * 30);
            }

        ImageHolder.cursorSprite.draw(g, 100, 120 + cursor * 30 + 2);
        ImageHolder.cursorSprite.update();
        int sy = 200;
        int sx = 120;
        // Clip to the 130x50 description box centred on x 120 so scrolled lines stay inside it.
        g.setClip(sx - 65, sy, 130, 50);
        g.setColor(0xffffff);
        g.setFont(Fonts.bodyFont);
        // lines is read without a null check, so showItem must run before the first draw.
        for (int j = 0; j < lines.length; j++)
            g.drawString(lines[j], sx + 3, sy + j * (Fonts.lineHeight + 2) + scrollOffset, 17);

        // Restore the full 240x320 clip for whatever draws next.
        g.setClip(0, 0, 240, 320);
        // wait a moment before the description starts scrolling, then wrap around
        if (scrollDelay < 20)
        {
            scrollDelay++;
            return;
        }
        scrollOffset--;
        // Once every line has moved above the box, restart at 50, the bottom edge of the 50-pixel
        // clip. For example 3 lines with a line height of 14 wrap below -48.
        if (scrollOffset < -(lines.length * (Fonts.lineHeight + 2)))
            scrollOffset = 50;
    }
}
