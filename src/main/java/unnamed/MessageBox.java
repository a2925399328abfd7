/*
 * Draws and drives a dialogue box at the bottom of the screen that reveals text page by page. open
 * measures the string, fixes the box geometry and page size, and puts the box in state 0. update,
 * paint and handleKey then share the paging fields. paint walks the text from pageStart, draws up
 * to shownChars characters and records where it stopped. update fills the page after a short delay
 * and marks it finished, and the confirm key fills the page, turns to the next one or closes the
 * box.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageBox
{
    private int textX;
    private int textY;
    private int textHeight;
    private int charsPerLine;
    private int linesPerPage;
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;
    /**
     * 0 shows text, 1 and 3 step arrowIndex up towards the resting offset, 2 and 4 step it down,
     * and 5 means closed.
     */
    private byte state;
    private byte arrowIndex;
    /**
     * Pixel offsets applied to the box while it slides, easing from 50 down to 0; index 13 is the
     * resting position.
     */
    private byte[] arrowOffsets;
    private String text;
    public static final Font textFont;
    private Font currentFont;
    private int charWidth;
    private int scrollPos;
    private int lineGap;
    /**
     * pageStart is the text index where the current page begins; readIndex is where paint's last
     * walk stopped, and it becomes the next pageStart.
     */
    private int pageStart;
    private int textLength;
    private int readIndex;
    /**
     * totalChars counts the visible characters of the whole text, pageCharOffset those on earlier
     * pages, scrollLimit one page's capacity, shownChars how many paint should draw, and
     * drawnChars how many it drew last frame.
     */
    private int totalChars;
    private int pageCharOffset;
    private int scrollLimit;
    private int shownChars;
    private int drawnChars;
    private boolean finished;
    /**
     * Counts update calls in state 0; the page only changes on every fifth call.
     */
    private byte tickCounter;
    private byte marginX;
    private byte marginY;
    private int currentColor;
    private int textColor;
    private int headId;
    private int headOffsetX;
    private Image headImage;
    private Sprite keySprite;
    private static Image talkIcon;

    static {
        // paint always draws with this font, while charWidth is measured from the font passed to
        // open.
        textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font.getFont(0, 0, 0);
        Font.getFont(0, 1, 16);
    }

    /**
     * Each box loads its own key sprite; the background image is static and is loaded once for all
     * boxes.
     */
    public MessageBox() {
        state = (byte)0;
        arrowIndex = (byte)0;
        arrowOffsets = new byte[] { (byte)50, (byte)40, (byte)31, (byte)23, (byte)15, (byte)10, (byte)8, (byte)6, (byte)4, (byte)3, (byte)2, (byte)1, (byte)1, (byte)0 };
        text = null;
        charWidth = 0;
        scrollPos = 0;
        lineGap = 2;
        pageStart = 0;
        textLength = 0;
        readIndex = 0;
        totalChars = 0;
        pageCharOffset = 0;
        scrollLimit = 0;
        shownChars = 0;
        drawnChars = 0;
        finished = false;
        tickCounter = (byte)0;
        marginX = (byte)10;
        marginY = (byte)10;
        currentColor = 16777215;
        textColor = 16777215;
        headId = -1;
        headOffsetX = 0;
        keySprite = new Sprite("/ui/key5.sprite", "/ui/key5.png");
        if (MessageBox.talkIcon == null) {
            MessageBox.talkIcon = ImageLoader.load("/ui/talk_k.png");
        }
    }
    
    /**
     * Reacts only to key code -5 or 53 (Canvas.KEY_NUM5), and the effect depends on state; other
     * keys are ignored.
     */
    public final void handleKey(final int keyCode) {
        switch (keyCode) {
            case -5:
            case 53: {
                switch (this.state) {
                    case 0: {
                        // While the page is still filling, the key fills it at once, using the
                        // same rule as update.
                        if (!this.finished) {
                            if (this.scrollLimit < this.totalChars) {
                                if (this.shownChars < this.scrollLimit) {
                                    if (this.pageCharOffset + this.scrollLimit < this.totalChars) {
                                        this.shownChars = this.scrollLimit;
                                    }
                                    else {
                                        this.shownChars = this.totalChars - this.pageCharOffset;
                                    }
                                }
                                break;
                            }
                            this.shownChars = this.totalChars;
                            break;
                        }
                        else {
                            // Every visible character has been shown, so the box closes in state 5
                            // and all paging fields and colours are cleared for the next open.
                            if (this.shownChars + this.pageCharOffset == this.totalChars) {
                                this.state = 5;
                                this.pageStart = (this.readIndex = 0);
                                this.tickCounter = 0;
                                this.shownChars = 0;
                                this.totalChars = (this.textLength = 0);
                                this.text = null;
                                this.finished = false;
                                this.drawnChars = (this.scrollLimit = (this.pageCharOffset = 0));
                                this.textColor = (this.currentColor = 16777215);
                                break;
                            }
                            // Otherwise the page turns: the next page starts where paint's last
                            // walk stopped, and the colour in force there carries over, so paint
                            // must have run since shownChars last changed.
                            this.pageCharOffset += this.shownChars;
                            this.shownChars = 0;
                            this.pageStart = this.readIndex;
                            this.tickCounter = 0;
                            this.finished = false;
                            this.textColor = this.currentColor;
                            break;
                        }
                    }
                    case 1: {
                        // Skips the rest of the slide-in; the next update steps past the last
                        // index and switches to state 0.
                        this.arrowIndex = (byte)(this.arrowOffsets.length - 1);
                        break;
                    }
                    case 2: {
                        // Skips the slide-out; the next update steps below 0 and closes the box.
                        this.arrowIndex = 0;
                        break;
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Draws the box and then, in state 0 only, the visible text. In states 1 and 2 the box is
     * pushed down by the current offset and the portrait is placed from the right edge plus
     * headOffsetX. In states 3 and 4 the box is pushed up and the portrait is placed from the left
     * edge.
     */
    public final void paint(final Graphics graphics) {
        graphics.setFont(MessageBox.textFont);
        graphics.setColor(16777215);
        switch (this.state) {
            case 0: {
                this.drawBox(graphics, this.boxX, this.boxY, this.boxWidth, this.boxHeight);
                this.drawHeadImage(graphics, this.boxX + this.boxWidth, this.boxY);
                break;
            }
            case 2:
            case 1: {
                this.drawBox(graphics, this.boxX, this.boxY + this.arrowOffsets[this.arrowIndex], this.boxWidth, this.boxHeight);
                this.drawHeadImage(graphics, this.boxX + this.boxWidth + this.headOffsetX, this.boxY + this.arrowOffsets[this.arrowIndex]);
                break;
            }
            case 3:
            case 4: {
                this.drawBox(graphics, this.boxX, this.boxY - this.arrowOffsets[this.arrowIndex], this.boxWidth, this.boxHeight);
                this.drawHeadImage(graphics, this.boxX + this.headOffsetX, this.boxY - this.arrowOffsets[this.arrowIndex]);
                break;
            }
        }
        if (this.state == 0) {
            // Each frame starts from the page's first colour and re-applies the codes met along
            // the way, so colour changes survive repaints.
            graphics.setColor(this.textColor);
            int i = 0;
            int row = 0;
            this.drawnChars = 0;
            // Each frame walks from the page start. Afterwards readIndex points past the last
            // character drawn, and drawnChars holds how many were drawn, for update and handleKey.
            this.readIndex = this.pageStart;
            int drawn = 0;
            while (drawn < this.shownChars) {
                final char ch;
                if ((ch = this.text.charAt(this.readIndex)) == '$') {
                    // '$' followed by a letter switches the text colour
                    switch (this.text.charAt(++this.readIndex)) {
                        // The letters 'a' to 'g' (97 to 103) each select a fixed RGB colour; any
                        // other letter is consumed without changing the colour.
                        case 97: {
                            this.currentColor = 16711680;
                            break;
                        }
                        case 98: {
                            this.currentColor = 6744112;
                            break;
                        }
                        case 99: {
                            this.currentColor = 16777215;
                            break;
                        }
                        case 100: {
                            this.currentColor = 16715775;
                            break;
                        }
                        case 101: {
                            this.currentColor = 16773375;
                            break;
                        }
                        case 102: {
                            this.currentColor = 16777200;
                            break;
                        }
                        case 103: {
                            this.currentColor = 16711695;
                            break;
                        }
                    }
                    graphics.setColor(this.currentColor);
                }
                else {
                    // Cells are charWidth square with lineGap pixels between rows, and anchor 20
                    // is TOP | LEFT; with a 12-pixel glyph, column 2 of row 1 lands at (textX +
                    // 24, textY + 14).
                    graphics.drawChar(ch, i * this.charWidth + this.textX, row * (this.charWidth + this.lineGap) + this.textY, 20);
                    ++drawn;
                    ++this.drawnChars;
                    // Wraps to the next row after charsPerLine characters; colour codes take no
                    // cell.
                    if (i < this.charsPerLine - 1) {
                        ++i;
                    }
                    else {
                        i = 0;
                        ++row;
                    }
                }
                ++this.readIndex;
            }
        }
    }
    
    /**
     * Advances one frame: in state 0 it acts on every fifth call, and in states 1 to 4 it moves
     * the slide by one offset.
     */
    public final void update(final int tick) {
        switch (this.state) {
            case 0: {
                // The post-increment compares the old count, so with counts 0 to 4 the body runs
                // on the fifth call and resets the counter.
                if (this.tickCounter++ > 3) {
                    // A page is finished once the previous paint drew a full page or reached the
                    // last visible character.
                    if (this.drawnChars >= this.scrollLimit) {
                        this.finished = true;
                    }
                    if (this.drawnChars + this.pageCharOffset >= this.totalChars) {
                        this.finished = true;
                    }
                    if (!this.finished) {
                        // Fills the page at once. With scrollLimit 60 and totalChars 100, the
                        // first page shows 60; on the second, pageCharOffset is 60 and 60 + 60 is
                        // not below 100, so it shows 100 - 60 = 40. Text that fits on one page is
                        // shown whole.
                        if (this.scrollLimit < this.totalChars) {
                            if (this.shownChars < this.scrollLimit) {
                                if (this.pageCharOffset + this.scrollLimit < this.totalChars) {
                                    this.shownChars = this.scrollLimit;
                                }
                                else {
                                    this.shownChars = this.totalChars - this.pageCharOffset;
                                }
                            }
                        }
                        else {
                            this.shownChars = this.totalChars;
                        }
                        if (this.scrollLimit < this.totalChars) {
                            if (this.shownChars < this.scrollLimit && this.pageCharOffset + this.shownChars < this.totalChars) {
                                ++this.shownChars;
                            }
                        }
                        else if (this.shownChars < this.totalChars) {
                            ++this.shownChars;
                        }
                        this.tickCounter = 0;
                        break;
                    }
                    break;
                }
                break;
            }
            case 1: {
                // The slide-in comes to rest after stepping past index 13; the box then switches
                // to text and fills its page straight away.
                if (++this.arrowIndex > this.arrowOffsets.length - 1) {
                    this.arrowIndex = (byte)(this.arrowOffsets.length - 1);
                    this.state = 0;
                    if (this.scrollLimit < this.totalChars) {
                        if (this.shownChars < this.scrollLimit) {
                            if (this.pageCharOffset + this.scrollLimit < this.totalChars) {
                                this.shownChars = this.scrollLimit;
                            }
                            else {
                                this.shownChars = this.totalChars - this.pageCharOffset;
                            }
                        }
                        break;
                    }
                    this.shownChars = this.totalChars;
                    break;
                }
                break;
            }
            case 3: {
                if (++this.arrowIndex > this.arrowOffsets.length - 1) {
                    this.arrowIndex = (byte)(this.arrowOffsets.length - 1);
                    this.state = 0;
                    if (this.scrollLimit < this.totalChars) {
                        if (this.shownChars < this.scrollLimit) {
                            if (this.pageCharOffset + this.scrollLimit < this.totalChars) {
                                this.shownChars = this.scrollLimit;
                            }
                            else {
                                this.shownChars = this.totalChars - this.pageCharOffset;
                            }
                        }
                        break;
                    }
                    this.shownChars = this.totalChars;
                    break;
                }
                break;
            }
            case 2: {
                // The box closes once the slide-out steps below index 0.
                if (--this.arrowIndex < 0) {
                    this.arrowIndex = 0;
                    this.state = (byte)5;
                    break;
                }
                break;
            }
            case 4: {
                if (--this.arrowIndex < 0) {
                    this.arrowIndex = 0;
                    this.state = (byte)5;
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Shows hint n of the lesson being played: line (lesson - 20) * 10 + n of the script messages
     * in /ui/message.txt, so lesson 21 has lines 10..19 and lesson 25 lines 50..59.
     */
    public final void showHint(final int n) {
        // Passes -1 for headId and soundId, so no portrait is drawn and no sound plays.
        this.open(MessageBox.textFont, MessageTextLoader.messageLines[(GameState.targetLevel - 20) * 10 + n], -1, -1, 0, 0, 0, 0);
    }

    /**
     * 5 means closed and 0 means showing text.
     */
    public final int getState() {
        return this.state;
    }
    
    /**
     * Prepares the box for a new text, always placing it at (0, 243) with a size of 240 by 77. s
     * must be non-null with at least one character, because the counting loop reads index 0 before
     * testing the length.
     */
    public final void open(final Font currentFont, final String s, final int headId, final int soundId, final int x, final int y, final int width, final int height) {
        this.boxX = 0;
        this.boxY = 243;
        this.boxWidth = 240;
        this.boxHeight = 77;
        // Each character cell is as wide as one CJK ideograph in the given font, and paint uses
        // the same size as the line height.
        this.charWidth = (this.currentFont = currentFont).charWidth('\u56fd');
        this.text = s;
        int totalChars = 0;
        final int length = s.length();
        this.textLength = length;
        int index = 0;
        // '$' and the colour letter after it are not counted as visible characters
        do {
            final char c = s.charAt(index);
            boolean isCode;
            switch (c) {
                case '$':
                    isCode = true;
                    ++index;
                    break;
                default:
                    isCode = false;
                    break;
            }
            if (!isCode) {
                ++totalChars;
            }
            ++index;
        } while (index < length);
        // For example, "xy$bz" has length 5 but totalChars 3, because '$' and 'b' are skipped.
        this.totalChars = totalChars;
        // The portrait is reloaded only when headId changes; -1 clears it and sets the portrait
        // offset to 100.
        if (this.headId != headId) {
            this.headId = headId;
            if (headId == -1) {
                this.headImage = null;
                this.headOffsetX = 100;
            }
            else {
                this.headImage = ImageLoader.load(new StringBuffer("/face/head_l_").append(headId).append(".png").toString());
                this.headImage.getWidth();
                this.headOffsetX = 0;
            }
        }
        if (soundId >= 0) {
            // soundId packs two values; for example, 305 calls playEffect(5, 3).
            GaugeData.instance.playEffect(soundId % 100, soundId / 100);
        }
        int textX = 0 + this.marginX;
        int textY = 243 + this.marginY;
        // A worked layout with a 12-pixel glyph: the inner area is 220 by 57 and holds 18
        // characters per line with 4 pixels spare, so textX moves right by 2. It fits 4 lines of
        // 14 pixels, making the text block 54 high, so textY moves down by 1, and a page holds 72
        // characters.
        final int innerWidth = this.boxWidth - (this.marginX << 1);
        final int innerHeight = this.boxHeight - (this.marginY << 1);
        this.textX = textX;
        this.textY = textY;
        this.textHeight = innerHeight;
        this.charsPerLine = innerWidth / this.charWidth;
        this.textX += innerWidth % this.charWidth / 2;
        this.linesPerPage = this.textHeight / (this.charWidth + this.lineGap);
        this.textHeight = this.linesPerPage * (this.charWidth + this.lineGap) - this.lineGap;
        this.textY += (innerHeight - this.textHeight) / 2;
        this.scrollLimit = this.charsPerLine * this.linesPerPage;
        // Opens directly in state 0, without a slide-in.
        this.state = 0;
    }
    
    /**
     * Draws the background image at (x, y) as TOP | LEFT, while width and height only place the
     * key sprite 7 pixels in from the bottom-right corner; the sprite advances one frame per
     * paint.
     */
    private void drawBox(final Graphics graphics, final int x, final int y, final int width, final int height) {
        graphics.drawImage(MessageBox.talkIcon, x, y, 20);
        this.keySprite.draw(graphics, x + width - 7, y + height - 7);
        this.keySprite.nextFrame();
    }
    
    /**
     * Anchor 40 is BOTTOM | RIGHT, so the portrait's bottom-right corner sits at (x, y), above the
     * box.
     */
    private void drawHeadImage(final Graphics graphics, final int x, final int y) {
        if (this.headImage != null) {
            graphics.drawImage(this.headImage, x, y, 40);
        }
    }
}
