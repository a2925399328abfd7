/*
 * Runs the title screen, the main menu and its sub-screens as one state machine that has two entry
 * points. paint is called once per frame: it draws the screen chosen by state and also steps that
 * screen's slide animations. handleKey changes the state, the selections and the held-key flags.
 * The sub-screens share one framed panel. Its slide (dY2), the top and bottom bars (dY, dYBottom)
 * and the soft-key images (leftKeyX, rightKeyX) are moved by paint, and the active flag makes
 * handleKey ignore keys until the current animation has finished. loadResources must run before
 * the first paint, and releaseKeys clears the flags that paint polls for volume and text
 * scrolling.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.MyMid;

/**
 * One instance holds the menu images and every animation offset in instance fields. Save slots,
 * lesson progress, volume and game loading are read and changed through static members of
 * SaveSlots, GaugeData, GameState and LoadingScreen.
 */
public final class HelpMenu {
    // -2: title, -1: main menu, 0: start, 1: lessons, 2: load, 3: sound, 4: help index, 5: about, 6: exit, 7: help text
    private int state;
    /**
     * Main-menu entry shown in the centre of the icon carousel. handleKey keeps it in 0..6, and
     * entry n opens state n.
     */
    private int cur_sel;
    /**
     * Panel content origin: x is fixed at the screen centre, and y is 40 below the frame sprite's
     * current top. Both are rewritten on every paint, so each sub-screen's content moves with the
     * sliding frame.
     */
    private int panelX;
    private int panelY;
    /**
     * Offset of the top bar image, drawn at y = 10 + dY. It is 0 when the bar is shown.
     * updateSlide lowers it to -(10 + bar height), which puts the bar's bottom edge at y 0.
     */
    private int dY;
    /**
     * Offset of the bottom bar image, subtracted from its y of 250. It is 0 when shown.
     * updateSlide drives it to -(70 + bar height), which puts the bar's top at 320 + height, below
     * the 240x320 screen.
     */
    private int dYBottom;
    /**
     * Slide of the frame sprite, drawn at y = dY2 - 300. At 0 the frame sits above the screen, and
     * at its limit of 310 it sits at y 10.
     */
    private int dY2;
    /**
     * How far the right soft-key image has slid in. At 0 it is hidden past the right edge, and at
     * the width of imgSet[2] it is flush with the edge.
     */
    private int rightKeyX;
    /**
     * Same as rightKeyX, but for the left soft-key image.
     */
    private int leftKeyX;
    /**
     * Eleven help topic titles. paint and handleKey wrap topic indexes with % 11 and a range of
     * 0..10, so the array length has to stay eleven.
     */
    private String[] helpTopics;
    /**
     * Wrapped lines for the about screen (5) or the help text screen (7). handleKey fills it
     * before switching to either state, and paint reads it for both.
     */
    private String[] split;
    /**
     * Vertical offset of the help text, 0 or negative. handleKey resets it to 0 each time a topic
     * is opened.
     */
    private int scrollHelp;
    private String str;
    /**
     * On the title screen, true until the key-press countdown finishes. On other screens, true
     * while the top and bottom bars sit in their shown position.
     */
    private boolean barsOpen;
    /**
     * Frames left in the title countdown. 0 means no key has been pressed yet.
     */
    private int delay;
    /**
     * True once the frame panel has slid fully in (dY2 at 310). The main menu clears it after
     * sliding the panel back out.
     */
    private boolean fr_done;
    private Image imgLocked;
    /**
     * True once the soft-key images have slid in for the current sub-screen. The main menu slides
     * them out again and clears it, and the help text screen clears it after hiding only the left
     * key.
     */
    private boolean keysShown;
    /**
     * handleKey returns at once while this is false. paint recomputes it every frame for the menu
     * and the sub-screens, so keys pressed mid-animation are dropped.
     */
    private boolean active;
    /**
     * Wrapped description of the highlighted lesson. The lessons case of paint rebuilds it on
     * every frame.
     */
    private String[] lessonLines;
    /**
     * Index 0 is drawn full-screen at the origin, index 1 is the top bar and index 2 is the bottom
     * bar. Their heights set the limits that updateSlide slides the bars to.
     */
    private Image[] imgState;
    /**
     * One label per lesson row. The height of imgLessons[0] plus 4 is the row step of the lessons
     * screen.
     */
    private Image[] imgLessons;
    private Image imgPressKey;
    /**
     * Index 2 is the soft-key backing drawn on both sides. Indexes 0 and 1 are the left and right
     * labels, drawn 15 px inward and 5 px higher.
     */
    private Image[] imgSet;
    /**
     * Highlighted carousel icons, one per main-menu entry.
     */
    private Image[] imgIconsSel;
    /**
     * Plain carousel icons, used for the two entries beside the centre.
     */
    private Image[] imgIcons;
    private Image imgExit;
    /**
     * Frame sprite that forms the sub-screen panel.
     */
    private Sprite frame;
    /**
     * Highest lesson row index. sel_back wraps within 0..lessonMax, which gives six rows and
     * matches the six lesson label images.
     */
    private int lessonMax = 5;
    /**
     * Upward scroll of the lesson description in pixels. It grows by 1 per frame and resets when
     * the lesson selection moves.
     */
    private int scrollTxt;
    private Image imgSetting;
    private Image imgBar;
    /**
     * Set while a volume-down key is held. paint applies it once per frame.
     */
    private boolean volDown;
    /**
     * Set while a volume-up key is held. When volDown is also set, volDown wins in paint.
     */
    private boolean volUp;
    /**
     * Selected help topic in 0..10. It is also the topic drawn in the highlighted top row of the
     * help index.
     */
    private int scrollMenu;
    /**
     * Vertical offset of the about text, 0 or negative.
     */
    private int scrollAbout;
    /**
     * Selected lesson row, 0..lessonMax.
     */
    private int sel_back;
    private Image imgCheck;
    /**
     * Held-key flags for scrolling text on the about and help text screens. They are set by
     * handleKey and cleared only by releaseKeys.
     */
    private boolean scrollUp;
    private boolean scrollDown;
    /**
     * True while the main menu shows the question dialog before a new game. While it is set,
     * handleKey accepts only the dialog's answers.
     */
    private boolean confirm;
    private Image imgAsk;

    /**
     * Starts in state -2, so the title screen is drawn first. Every image stays null until
     * loadResources runs.
     */
    public HelpMenu() {
        int[] buildInfo = {2012, 6, 8, 3, 20000};
        this.helpTopics = new String[]{"\u57fa\u672c\u64cd\u4f5c", "\u8840\u503c\u663e\u793a", "\u654c\u6211\u9635\u8425", "\u51fa\u5f81", "\u88c5\u5907", "\u6280\u80fd", "\u529f\u52cb", "\u5269\u4f59\u5929\u6570", "\u5f02\u5e38\u72b6\u6001", "\u95ea\u907f", "\u53cd\u51fb"};
        this.split = null;
        this.scrollHelp = 0;
        this.str = null;
        this.delay = 0;
        this.active = false;
        this.lessonLines = null;
        this.state = -2;
        this.scrollMenu = 0;
        this.confirm = false;
    }
    
    /**
     * Loads the images and the frame sprite, then arms the title screen. barsOpen becomes true,
     * delay 0 and active true, so the first key press is accepted.
     */
    public final void loadResources() {
        this.imgCheck = ImageLoader.load("/img/duihao.png");
        ImageLoader.load("/img/mback_0.png");
        ImageLoader.load("/img/mback_1.png");
        this.imgSetting = ImageLoader.load("/img/setting.png");
        this.imgBar = ImageLoader.load("/img/tiao_2.png");
        this.imgLocked = ImageLoader.load("/restmenu/wh_0.png");
        this.frame = new Sprite("/img/kuang_0.sprite", "/img/kuang.png");
        this.imgPressKey = ImageLoader.load("/img/anrenyijian.png");
        this.imgState = new Image[3];
        this.imgSet = new Image[3];
        this.imgLessons = new Image[6];
        this.imgExit = ImageLoader.load("/img/exit.png");
        this.imgAsk = ImageLoader.load("/img/askjx.png");
        int i = 0;
        // Image paths are built from the loop index, so the array lengths decide which numbered
        // files are read.
        for( i=0; i < this.imgState.length; i++){
        	this.imgState[ i] = ImageLoader.load("/img/l_" + i + ".png");
        }
        for( i= 0; i < 3; i++){
        	this.imgSet[ i] = ImageLoader.load("/img/key_" + i + ".png");
        }
        for( i = 0; i <  this.imgLessons.length; i++){
        	this.imgLessons[ i] = ImageLoader.load("/xinbing/xinbingwenzi_" + i + ".png");
        }
        // Title state: the bars count as open and no countdown is running, so paint blinks the
        // press-key prompt until a key arrives.
        this.barsOpen = true;
        this.delay = 0;
        this.active = true;
        this.imgIconsSel = new Image[7];
        this.imgIcons = new Image[7];
        // Seven icon pairs, matching the seven carousel entries that cur_sel cycles through.
        for(int i2 = 0; i2 < this.imgIconsSel.length; ++i2) {
            this.imgIconsSel[i2] = ImageLoader.load(new StringBuffer().append("/img/g_").append(i2).append(".png").toString());
            this.imgIcons[i2] = ImageLoader.load(new StringBuffer().append("/img/a_").append(i2).append(".png").toString());
        }
        // a saved game exists: preselect the load entry
        if (SaveSlots.slots[0][0] != -1 || SaveSlots.slots[1][0] != -1) {
            this.cur_sel = 2;
        }
    }
    
   
    /**
     * Switches screens without resetting any animation offset, so the new screen continues from
     * the current slide positions.
     */
    public final void setState(final int state) {
        this.state = state;
    }
    
    /**
     * Drops the references to the main images and the frame sprite. paint reads imgState, imgSet
     * and frame, so loadResources must run again before the next paint.
     */
    public final void release() {
        System.out.println("界面释放");
        this.imgCheck = null;
        this.imgSetting = null;
        this.imgBar = null;
        this.frame = null;
        this.imgPressKey = null;
        this.imgState = null;
        this.imgSet = null;
        this.imgLessons = null;
    }
    
    /**
     * Draws one frame and advances the current screen's animations, which is why it must run
     * exactly once per frame. n and n2 are not read. The shared layers are drawn first
     * (background, frame, bars, soft keys), then the per-state content.
     */
    public final void paint(final Graphics graphics, final int n, final int n2) {
        graphics.drawImage(this.imgState[0], 0, 0, 20);
        // Example: dY2 0 puts the frame at y -300, off screen, and dY2 310 puts it at y 10.
        final int drawY = -300 + this.dY2;
        this.frame.draw(graphics, 120, drawY);
        this.panelX = 120;
        this.panelY = drawY + 40;
        // Anchor 17 is TOP|HCENTER. Both bars are centred at x 120 and move only vertically with
        // their offsets.
        graphics.drawImage(this.imgState[1], 120, 10 + this.dY, 17);
        graphics.drawImage(this.imgState[2], 120, 250 - this.dYBottom, 17);
        // Anchor 36 is BOTTOM|LEFT at x = leftKeyX - width. leftKeyX 0 hides the image left of the
        // screen, and leftKeyX = width places it at x 0.
        graphics.drawImage(this.imgSet[2], 0 - this.imgSet[2].getWidth() + this.leftKeyX, 320, 36);
        graphics.drawImage(this.imgSet[0], 15 - this.imgSet[2].getWidth() + this.leftKeyX, 315, 36);
        // Mirror of the left key, anchored BOTTOM|RIGHT (40) at x = 240 + width - rightKeyX.
        graphics.drawImage(this.imgSet[2], 240 - this.rightKeyX + this.imgSet[2].getWidth(), 320, 40);
        graphics.drawImage(this.imgSet[1], 225 - this.rightKeyX + this.imgSet[2].getWidth(), 315, 40);
        switch (this.state) {
            case -2: {
                graphics.setColor(16777215);
                graphics.setFont(Fonts.font);
                if (this.barsOpen) {
                    // After the key press, delay counts down 20 frames while the prompt flickers
                    // on even frames. The frame that reaches 0 clears barsOpen and moves to the
                    // main menu.
                    if (this.delay > 0) {
                        --this.delay;
                        if (this.delay == 0) {
                            this.barsOpen = false;
                            this.state = -1;
                        }
                        if (Fonts.frameCount % 2 <= 0) {
                            graphics.drawImage(this.imgPressKey, 120, 275, 17);
                            return;
                        }
                        return;
                    }
                    else if (Fonts.frameCount % 20 < 10) {
                        graphics.drawImage(this.imgPressKey, 120, 275, 17);
                        return;
                    }
                    return;
                }
                else {
                    return;
                }
            }
            case -1: {
                graphics.setFont(Fonts.font);
                this.active = false;
                // The three icons show entries cur_sel - 1, cur_sel and cur_sel + 1, modulo 7. The
                // +6 keeps the left index non-negative. Example: cur_sel 0 draws icons 6, 0
                // (highlighted, centred at x 119) and 1.
                for (int i = 0; i < 3; ++i) {
                    if (i == 1) {
                        graphics.drawImage(this.imgIconsSel[(1 + this.cur_sel + 6) % 7], 119, 275 - this.dYBottom, 17);
                    }
                    else {
                        graphics.drawImage(this.imgIcons[(i + this.cur_sel + 6) % 7], 64 + i * 55, 275 - this.dYBottom, 17);
                    }
                }
                // Keys are accepted only when the return animations have finished: bars back in
                // place, frame slid out and soft keys hidden.
                if (this.barsOpen && !this.fr_done && !this.keysShown) {
                    this.active = true;
                }
                else {
                    // The bars move back by 10 px per frame and are clamped at 0. barsOpen turns
                    // true once both reach it.
                    if (!this.barsOpen) {
                        this.dY += 10;
                        this.dYBottom += 10;
                        if (this.dY >= 0 && this.dYBottom >= 0) {
                            this.barsOpen = true;
                        }
                        if (this.dY >= 0) {
                            this.dY = 0;
                        }
                        if (this.dYBottom >= 0) {
                            this.dYBottom = 0;
                        }
                    }
                    // The frame slides up by 30 per frame until dY2 is back at 0, which is y -300.
                    if (this.fr_done) {
                        this.dY2 -= 30;
                        if (this.dY2 <= 0) {
                            this.dY2 = 0;
                            this.fr_done = false;
                        }
                    }
                    // Both soft keys retreat by 5 px per frame. keysShown clears only once both
                    // are fully hidden.
                    if (this.keysShown) {
                        this.rightKeyX -= 5;
                        this.leftKeyX -= 5;
                        if (this.rightKeyX <= 0) {
                            this.rightKeyX = 0;
                        }
                        if (this.leftKeyX <= 0) {
                            this.leftKeyX = 0;
                        }
                        if (this.rightKeyX <= 0 && this.leftKeyX <= 0) {
                            this.rightKeyX = 0;
                            this.leftKeyX = 0;
                            this.keysShown = false;
                        }
                    }
                }
                // The question dialog covers the bottom 80 px over the carousel. Anchor 3 centres
                // the prompt image.
                if (this.confirm) {
                    GameHud.drawBackgroundFrame( graphics, 0, 240, 240, 80);
                    graphics.drawImage(this.imgAsk, 120, 280, 3);
                    GameHud.drawKeyLeft(graphics, 0);
                    GameHud.drawKeyRight(graphics, 0);
                    return;
                }
                return;
            }
            // The start-game screen only slides the panel and the right soft key in. The load was
            // already started by handleKey before switching here.
            case 0: {
                graphics.setFont(Fonts.font);
                this.updateSlide();
                if (!this.keysShown) {
                    this.rightKeyX += 5;
                    if (this.rightKeyX > this.imgSet[2].getWidth()) {
                        this.rightKeyX = this.imgSet[2].getWidth();
                        this.keysShown = true;
                    }
                }
                return;
            }
            case 1: {
                graphics.setFont(Fonts.font);
                this.updateSlide();
                if (!this.keysShown) {
                    this.rightKeyX += 5;
                    this.leftKeyX += 5;
                    // Both keys slide 5 px per frame. The first to pass the width sets both to the
                    // width.
                    if (this.rightKeyX > this.imgSet[2].getWidth() || this.leftKeyX > this.imgSet[2].getWidth()) {
                        this.rightKeyX = this.imgSet[2].getWidth();
                        this.leftKeyX = this.imgSet[2].getWidth();
                        this.keysShown = true;
                    }
                }
                graphics.setColor(12865826);
                // Horizontal rules at every row boundary. Six rows give seven lines, with a step
                // of label height + 4.
                for (int j = 0; j <= this.imgLessons.length; ++j) {
                    graphics.drawLine(this.panelX - 72, this.panelY + (this.imgLessons[0].getHeight() + 4) * j, this.panelX + 72, this.panelY + (this.imgLessons[0].getHeight() + 4) * j);
                }
                graphics.setColor(16777215);
                // White outline around the selected row, 2 px wider than the rules on each side.
                graphics.drawRect(this.panelX - 74, this.panelY + this.sel_back * (this.imgLessons[0].getHeight() + 4), 148, this.imgLessons[0].getHeight() + 4);
                for (int k = 0; k < this.imgLessons.length; ++k) {
                    // lessons[k] of -1 shows the locked image instead of the label. 0 shows the
                    // label only. Any other value shows the label, and 1 also adds the check mark.
                    if (SaveSlots.lessons[k] == -1) {
                        graphics.drawImage(this.imgLocked, this.panelX, this.panelY + 3 + (this.imgLessons[0].getHeight() + 4) * k, 17);
                    }
                    else if (SaveSlots.lessons[k] == 0) {
                        graphics.drawImage(this.imgLessons[k], this.panelX, this.panelY + 3 + (this.imgLessons[0].getHeight() + 4) * k, 17);
                    }
                    else {
                        graphics.drawImage(this.imgLessons[k], this.panelX, this.panelY + 3 + (this.imgLessons[0].getHeight() + 4) * k, 17);
                        if (SaveSlots.lessons[k] == 1) {
                            graphics.drawImage(this.imgCheck, this.panelX + 55, 2 + this.panelY + (this.imgLessons[0].getHeight() + 4) * k, 20);
                        }
                    }
                }
                // Row r maps to 1 + 2r: row 0 gives 1, row 1 gives 3, up to row 5 giving 11. Each
                // row therefore hits a different case pair in setLessonText.
                this.setLessonText(1 + this.sel_back * 2);
                // A locked row shows no description.
                if (SaveSlots.lessons[this.sel_back] == -1) {
                    return;
                }
                // The description starts at panelY + 210, which is the bottom edge of this 100 px
                // clip. It rises into view as scrollTxt grows.
                graphics.setClip(this.panelX - 72, this.panelY + 110, 150, 100);
                for (int l = 0; l < this.lessonLines.length; ++l) {
                    graphics.drawString(this.lessonLines[l], this.panelX - 72, this.panelY + 210 + (Fonts.lineHeight + 2) * l - this.scrollTxt, 20);
                }
                // It scrolls only once the frame is fully in. It wraps at text height + 100, when
                // the last line has passed the clip top. Example: 3 lines with lineHeight 14 wrap
                // at 16 * 3 + 100 = 148.
                if (this.fr_done) {
                    ++this.scrollTxt;
                    if (this.scrollTxt >= (Fonts.lineHeight + 2) * this.lessonLines.length + 100) {
                        this.scrollTxt = 0;
                        return;
                    }
                    return;
                }
                return;
            }
            case 2: {
                this.updateSlide();
                if (!this.keysShown) {
                    this.rightKeyX += 5;
                    this.leftKeyX += 5;
                    if (this.rightKeyX > this.imgSet[2].getWidth() || this.leftKeyX > this.imgSet[2].getWidth()) {
                        this.rightKeyX = this.imgSet[2].getWidth();
                        this.leftKeyX = this.imgSet[2].getWidth();
                        this.keysShown = true;
                    }
                }
                // Slot 0 has its header at panelY + 40 and its details 16 px lower. Slot 1 has its
                // header at panelY + 110.
                graphics.drawImage(GameHud.saveImages[0], this.panelX - 70, this.panelY + 10 + 30, 20);
                // A slot whose first entry is -1 is empty, and drawSaveSlot then receives null
                // instead of the slot array.
                if (SaveSlots.slots[0][0] == -1) {
                    GameHud.drawSaveSlot(  graphics, this.panelX - 70, this.panelY + 10 + 30 + 16, null);
                }
                else {
                    GameHud.drawSaveSlot( graphics, this.panelX - 70, this.panelY + 10 + 30 + 16, SaveSlots.slots[0]);
                }
                graphics.drawImage(GameHud.saveImages[1], this.panelX - 70, this.panelY + 110, 20);
                if (SaveSlots.slots[1][0] == -1) {
                    GameHud.drawSaveSlot( graphics, this.panelX - 70, this.panelY + 110 + 16, null);
                }
                else {
                    GameHud.drawSaveSlot( graphics, this.panelX - 70, this.panelY + 110 + 16, SaveSlots.slots[1]);
                }
                // A 139x60 rectangle marks SaveSlots.current. Any value other than 0 marks slot 1.
                if (SaveSlots.current == 0) {
                    graphics.setColor(1044480);
                    graphics.drawRect(this.panelX - 70, this.panelY + 10 + 30, 139, 60);
                    return;
                }
                graphics.setColor(1044480);
                graphics.drawRect(this.panelX - 70, this.panelY + 110, 139, 60);
                return;
            }
            case 3: {
                graphics.setFont(Fonts.font);
                this.updateSlide();
                if (!this.keysShown) {
                    this.rightKeyX += 5;
                    if (this.rightKeyX > this.imgSet[2].getWidth() || this.leftKeyX > this.imgSet[2].getWidth()) {
                        this.rightKeyX = this.imgSet[2].getWidth();
                        this.keysShown = true;
                    }
                }
                // Runs every frame while the key is held, so the volume moves 1 per frame within
                // 0..100 until releaseKeys clears the flags.
                if (this.volDown) {
                    if (GaugeData.volume > 0) {
                        --GaugeData.volume;
                        GaugeData.instance.applyVolume();
                        if (GaugeData.volume == 0) {
                            GaugeData.instance.stop();
                        }
                    }
                }
                else if (this.volUp && GaugeData.volume < 100) {
                    // Rising from 0 restarts playback by preparing the track, applying the volume
                    // and playing it. This pairs with the stop made when the volume reached 0.
                    if (GaugeData.volume == 0) {
                        ++GaugeData.volume;
                        GaugeData.instance.prepare(GaugeData.instance.track);
                        GaugeData.instance.applyVolume();
                        GaugeData.instance.play();
                    }
                    else {
                        ++GaugeData.volume;
                        GaugeData.instance.applyVolume();
                    }
                }
                graphics.drawImage(this.imgSetting, this.panelX - 70, this.panelY + 100 - 3, 20);
                GameHud.drawHorizontalArrows(graphics, this.panelX + 12, this.panelY + 100 + 3, 95);           
                // The clip width scales the bar image: 77 * volume / 100. Example: volume 50 shows
                // 38 px, and volume 100 shows the full 77.
                graphics.setClip(this.panelX - 26, this.panelY + 100 - 5, 77 * GaugeData.volume / 100, 25);
                graphics.drawImage(this.imgBar, this.panelX + 12, this.panelY + 120 - 20, 17);
                // Restores the full 240x320 clip before drawing the number, so the digits are not
                // cut by the bar clip.
                graphics.setClip(0, 0, 240, 320);
                Geometry.drawNumber(graphics, GameHud.digits, GameHud.digits[14], GaugeData.volume, 120, this.panelY + 100 - 3, -1, false);
                break;
            }
            case 4: {
                graphics.setFont(Fonts.font);
                this.updateSlide();
                if (!this.keysShown) {
                    this.leftKeyX += 5;
                    // The right key may already be fully in after a return from the help text,
                    // which retracts only the left key. The check stops the right key from sliding
                    // further.
                    if (this.rightKeyX != this.imgSet[2].getWidth()) {
                        this.rightKeyX += 5;
                    }
                    if (this.rightKeyX >= this.imgSet[2].getWidth() && this.leftKeyX >= this.imgSet[2].getWidth()) {
                        this.rightKeyX = this.imgSet[2].getWidth();
                        this.leftKeyX = this.imgSet[2].getWidth();
                        this.keysShown = true;
                    }
                }
                int n3;
                // Row count is how many lines of height lineHeight + 2 fit in 190 px, capped at
                // 10. n4 centres the rows vertically. Example: lineHeight 16 gives 190 / 18 = 10
                // rows and a margin of (190 - 180) / 2 = 5. lineHeight 20 gives 8 rows and a
                // margin of 7.
                if (190 / (Fonts.lineHeight + 2) >= 10) {
                    n3 = 10;
                }
                else {
                    n3 = 190 / (Fonts.lineHeight + 2);
                }
                final int n4 = (190 - (Fonts.lineHeight + 2) * n3) / 2;
                graphics.setColor(12865826);
                for (int n5 = 0; n5 < n3 + 1; ++n5) {
                    graphics.drawLine(this.panelX - 72, this.panelY + n4 + n5 * (Fonts.lineHeight + 2), this.panelX + 72, this.panelY + n4 + n5 * (Fonts.lineHeight + 2));
                }
                graphics.setColor(12865826);
                // The top row is always highlighted. Moving the selection rotates the list under
                // it, so the top row shows topic scrollMenu.
                graphics.fillRect(this.panelX - 74, this.panelY + n4, 147, Fonts.lineHeight + 2);
                graphics.setColor(16777215);
                for (int n6 = 0; n6 < n3; ++n6) {
                    // helpTopics has 11 entries, hence the % 11 wrap.
                    graphics.drawString(this.helpTopics[(n6 + this.scrollMenu) % 11], this.panelX, n6 * (Fonts.lineHeight + 2) + this.panelY + 1 + n4, 17);
                }
                return;
            }
            case 5: {
                graphics.setFont(Fonts.font);
                this.updateSlide();
                if (!this.keysShown) {
                    this.rightKeyX += 5;
                    if (this.rightKeyX > this.imgSet[2].getWidth() || this.leftKeyX > this.imgSet[2].getWidth()) {
                        this.rightKeyX = this.imgSet[2].getWidth();
                        this.keysShown = true;
                    }
                }
                // Text is drawn only after the frame has fully slid in.
                if (this.fr_done) {
                    graphics.setColor(16777215);
                    graphics.setClip(this.panelX - 75, this.panelY - 15, 150, 230);
                    for (int n7 = 0; n7 < this.split.length; ++n7) {
                        // At scrollAbout 0 the text starts 200 px below the panel top, near the
                        // clip's lower edge, and rises as scrollAbout falls.
                        graphics.drawString(this.split[n7], this.panelX - 72, this.panelY + 200 + this.scrollAbout + (Fonts.lineHeight + 2) * n7, 20);
                    }
                    // Per frame the text rises 1 px, or 5 px while down is held. While up is held
                    // the net change is +4 (-1, then +5). Reaching 0 while going up jumps to the
                    // end position, and passing the end resets to 0, so the text loops both ways.
                    if (this.scrollDown) {
                        this.scrollAbout -= 5;
                    }
                    else {
                        --this.scrollAbout;
                    }
                    if (this.scrollUp) {
                        this.scrollAbout += 5;
                        if (this.scrollAbout >= 0) {
                            this.scrollAbout = -this.split.length * (Fonts.lineHeight + 2) - 240;
                        }
                    }
                    if (this.scrollAbout < -this.split.length * (Fonts.lineHeight + 2) - 240) {
                        this.scrollAbout = 0;
                        return;
                    }
                    return;
                }
                return;
            }
            case 6: {
                graphics.setFont(Fonts.font);
                this.updateSlide();
                if (!this.keysShown) {
                    this.rightKeyX += 5;
                    this.leftKeyX += 5;
                    if (this.rightKeyX > this.imgSet[2].getWidth() || this.leftKeyX > this.imgSet[2].getWidth()) {
                        this.rightKeyX = this.imgSet[2].getWidth();
                        this.leftKeyX = this.imgSet[2].getWidth();
                        this.keysShown = true;
                    }
                }
                graphics.setColor(16777215);
                // The exit prompt image sits 60 px below the panel origin. The soft keys carry the
                // choice.
                graphics.drawImage(this.imgExit, this.panelX, this.panelY + 60, 17);
                return;
            }
            case 7: {
                graphics.setFont(Fonts.font);
                // Only the left soft key slides out, at 10 px per frame. The right key stays
                // shown.
                if (this.keysShown) {
                    this.leftKeyX -= 10;
                    if (this.leftKeyX < 0) {
                        this.leftKeyX = 0;
                        this.keysShown = false;
                    }
                }
                int n8;
                // Same row count and centring margin as the help index, so the highlighted title
                // row lines up with the index screen.
                if (190 / (Fonts.lineHeight + 2) >= 10) {
                    n8 = 10;
                }
                else {
                    n8 = 190 / (Fonts.lineHeight + 2);
                }
                final int n9 = (190 - (Fonts.lineHeight + 2) * n8) / 2;
                graphics.setFont(Fonts.font);
                graphics.setColor(12865826);
                graphics.fillRect(this.panelX - 74, this.panelY + n9, 148, Fonts.lineHeight + 2);
                graphics.drawLine(this.panelX - 74, this.panelY + n9, this.panelX + 74, this.panelY + n9);
                graphics.drawLine(this.panelX - 74, this.panelY + n9 + Fonts.lineHeight + 2, this.panelX + 74, this.panelY + n9 + Fonts.lineHeight + 2);
                graphics.setColor(16777215);
                // Header shows the selected topic. Because scrollMenu stays in 0..10, the abs and
                // % 11 leave it unchanged.
                graphics.drawString(this.helpTopics[Math.abs(this.scrollMenu + 11) % 11], this.panelX, this.panelY + n9 + 1, 17);
                graphics.setColor(12865826);
                // Below the text clip, rules and the titles of the following topics fill the space
                // to y 240. n11 = 1 shows topic scrollMenu + 1, wrapping after 10.
                for (int n10 = 0; n10 < (240 - (this.panelY + Fonts.lineHeight + 2 + 100)) / (Fonts.lineHeight + 2) + 2; ++n10) {
                    graphics.drawLine(this.panelX - 72, this.panelY + Fonts.lineHeight + 2 + 100 + n10 * (Fonts.lineHeight + 2) + n9, this.panelX + 72, this.panelY + Fonts.lineHeight + 2 + 100 + n10 * (Fonts.lineHeight + 2) + n9);
                }
                graphics.setColor(16777215);
                for (int n11 = 1; n11 <= (240 - (this.panelY + Fonts.lineHeight + 2 + 100)) / (Fonts.lineHeight + 2) + 1; ++n11) {
                    graphics.drawString(this.helpTopics[(Math.abs(this.scrollMenu + 11) + n11) % 11], this.panelX, this.panelY + Fonts.lineHeight + 2 + 100 + (n11 - 1) * (Fonts.lineHeight + 2) + n9, 17);
                }
                // The clip covers 95 px starting just under the header row, so the help text is
                // visible only there.
                graphics.setClip(this.panelX - 75, this.panelY + n9 + Fonts.lineHeight + 5, 150, 95);
                for (int n12 = 0; n12 < this.split.length; ++n12) {
                    // At scrollHelp 0 the first line starts just below the clip. Lowering
                    // scrollHelp moves the text up into view.
                    graphics.drawString(this.split[n12], this.panelX - 72, this.panelY + Fonts.lineHeight + 2 + 100 + n12 * (Fonts.lineHeight + 2) + this.scrollHelp, 20);
                }
                // Same scroll rules as the about screen, with an end bound of -(lines * step) -
                // 115. Example: 5 lines with step 16 reset after -195.
                if (this.scrollDown) {
                    this.scrollHelp -= 5;
                }
                else {
                    --this.scrollHelp;
                }
                if (this.scrollUp) {
                    this.scrollHelp += 5;
                    if (this.scrollHelp >= 0) {
                        this.scrollHelp = -this.split.length * (Fonts.lineHeight + 2) - 115;
                    }
                }
                if (this.scrollHelp < -this.split.length * (Fonts.lineHeight + 2) - 115) {
                    this.scrollHelp = 0;
                }
                graphics.setClip(0, 0, 240, 320);
                break;
            }
        }
    }
    
    /**
     * Handles one key code for the current state and does nothing while active is false. The codes
     * 50, 52, 53, 54 and 56 are the Canvas codes for keys 2, 4, 5, 6 and 8. The negative codes are
     * paired with them here: -1 with 2, -2 with 8, -3 with 4, -4 with 6, and -5 and -6 with 5. -7
     * goes back.
     */
    public final void handleKey(final int n) {
        if (!this.active) {
            return;
        }
        switch (this.state) {
            case -2: {
                // Only the first press starts the 20-frame countdown. Later presses are ignored
                // until paint leaves the title.
                if (this.delay == 0 && this.barsOpen) {
                    this.delay = 20;
                }
                return;
            }
            case 6: {
                switch (n) {
                    case -7: {
                        this.state = -1;
                        return;
                    }
                    case -6: {
                        // The exit-screen -6 key ends the application through the midlet instance.
                        MyMid.instance.exit();
                        return;
                    }
                    default:
                    		return;
                }
            }
            case 7: {
                switch (n) {
                    // The scroll flags stay set until releaseKeys runs, so paint keeps scrolling
                    // while the key is held.
                    case -2: {
                    	 this.scrollDown = true;

                        return;
                    }
                    case -1: {
                    	 this.scrollUp = true;

                        return;
                    }
                    case -7: {
                        // Returning to the index keeps scrollMenu, so the same topic stays
                        // highlighted.
                        this.state = 4;
                        return;
                    }
                }
                return;
            }
            case 5: {
                switch (n) {
                    case -7: {
                        this.state = -1;
                        return;
                    }
                    case -2: {
                        this.scrollDown = true;
                        return;
                    }
                    case -1: {
                        this.scrollUp = true;
                        return;
                    }
                }
                return;
            }
            case 2: {
                switch (n) {
                    case -7: {
                        this.state = -1;
                        return;
                    }
                    // With two slots, both directions simply toggle between 0 and 1.
                    case 56:
                    case -2: {
                        if (SaveSlots.current == 1) { 
                            SaveSlots.current = 0;
                            return;
                        }
                        SaveSlots.current = 1;
                        return;
                    }
                    case 50:
                    case -1: {
                        if (SaveSlots.current == 0) { 
                            SaveSlots.current = 1;
                            return;
                        }
                        SaveSlots.current = 0;
                        return;
                    }
                    case 53:
                    case -6:
                    case -5: {
                        // Confirm works only on a non-empty slot. The loading screen is started
                        // first, then the slot data is loaded.
                        if (SaveSlots.slots[SaveSlots.current][0] != -1) {
                            LoadingScreen.startLoad( 5, 0);
                            SaveSlots.load(SaveSlots.current);
                            return;
                        }
                    }
                }
                return;
            }
            case 3: {
                switch (n) {
                    case -7: {
                        this.state = -1;
                        return;
                    }
                    // Pressing one direction clears the opposite flag, so only one adjustment
                    // applies while a key is held.
                    case -4:
                    case -1:
                    case 50: {
                    	 this.volDown = false;
                        this.volUp = true;
                        return;
                    }
                    case -3:
                    case -2:
                    case 56: {
                    	 this.volDown = true;
                        this.volUp = false;
                        return;
                    }
                }
                return;
            }
            case 1: {
                switch (n) {
                    case -7: {
                        this.state = -1;
                        return;
                    }
                    case -1:
                    case 50: {
                        // The selection wraps: up from row 0 goes to row 5, and down from row 5
                        // goes to row 0. scrollTxt resets so the new description starts from the
                        // bottom.
                        --this.sel_back;
                        if (this.sel_back < 0) {
                            this.sel_back = this.lessonMax;
                        }
                        this.scrollTxt = 0;
                        return;
                    }
                    case -2:
                    case 56: {
                        ++this.sel_back;
                        if (this.sel_back > this.lessonMax) {
                            this.sel_back = 0;
                        }
                        this.scrollTxt = 0;
                        return;
                    }
                    case -6:
                    case -5:
                    case 53: {
                        // Locked rows ignore confirm. Otherwise row r loads level r + 21 (row 0
                        // gives 21, row 5 gives 26), after installing a fresh 18-entry party flag
                        // array whose first entry is 1.
                        if (SaveSlots.lessons[this.sel_back] != -1) {                    
                            GameState.targetLevel = this.sel_back + 21;
                            final int[] flags = new int[18];
                            flags[0] = 1;
                            GameState.partyFlags = flags;
                            GameState.applyParty();
                            LoadingScreen.startLoad( 2, GameState.targetLevel );
                            return;
                        }
                    }
                }
                return;
            }
            case 0: {
                switch (n) {
                    case -7: {
                        // Back is accepted only after the frame has fully slid in.
                        if (this.fr_done) {
                            this.state = -1;
                            return;
                        }
                    }
                }
                return;
            }
            case -1: {
            	 
                // While the dialog is open, 5 and the -6 and -5 codes close it and open the
                // lessons screen with the carousel on the lessons entry. -7 closes it and starts a
                // new game. Any other key is ignored.
                if (this.confirm) {
                    switch (n) {
                        case 53:
                        case -6:
                        case -5: {
                            this.confirm = false;
                            this.cur_sel = 1;
                            this.state = 1;
                            return;
                        }
                        case -7: {
                        	 this.confirm = false;
                            this.state = 0;
                            GameState.reset();
                            LoadingScreen.startLoad(4, -1);
                            return;
                        }
                    }
                    return;
                }
                switch (n) {
                    // The carousel moves right or left and wraps within 0..6.
                    case -4:
                    case 54: {
                        ++this.cur_sel;
                        if (this.cur_sel > 6) {
                            this.cur_sel = 0;
                            return;
                        }
                        return;
                    }
                    case -3:
                    case 52: {
                        --this.cur_sel;
                        if (this.cur_sel < 0) {
                            this.cur_sel = 6;
                            return;
                        }
                        return;
                    }
                    case 53:
                    case -5:
                    case -6: {
                        // For cur_sel in 0..6 this expression equals cur_sel, which is the centre
                        // icon drawn by paint.
                        switch ((1 + this.cur_sel + 6) % 7) {
                            case 0: {
                                // first lesson not played yet: ask before starting
                                if ( SaveSlots.lessons[0] == 0) {
                                   this.confirm = true;

                                }
                                else {
                                    this.state = 0;
                                    GameState.reset();
                                    LoadingScreen.startLoad(4, -1);
                                }
                                return;
                            }
                            case 1: {
                                // Builds text for index lessonMax now. The lessons case of paint
                                // rebuilds it from sel_back on every frame anyway.
                                this.setLessonText(this.lessonMax);
                                this.state = 1;
                                return;
                            }
                            case 2: {
                                this.state = 2;
                                return;
                            }
                            case 3: {
                                this.state = 3;
                                return;
                            }
                            case 4: {
                                this.state = 4;
                                return;
                            }
                            case 5: {
                                this.state = 5;
                                // The about text is split at each '&' into lines at most 150 px
                                // wide.
                                this.split = Geometry.splitText(Fonts.font, "<\u6e38\u620f\u540d\u79f0>&\u695a\u6c49\u4e89\u9738-\u5218\u90a6\u4f20&<\u5f00\u53d1\u5546>&\u793a\u4f8b\u5de5\u4f5c\u5ba4&<\u5ba2\u670d\u7535\u8bdd>&000-00000000&<\u516c\u53f8\u7f51\u7ad9>&www.studio.example&<\u5ba2\u670d\u90ae\u7bb1>&support@studio.example", '&', 150);
                                return;
                            }
                            case 6: {
                                this.state = 6;
                                return;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 4: {
            	 
                switch (n) {
                    case -7: {
                        this.state = -1;
                        return;
                    }
                    case -4:
                    case -2:
                    case 56: {
                        ++this.scrollMenu;
                        // Topic selection wraps within 0..10, the indexes of helpTopics.
                        if (this.scrollMenu > 10) {
                            this.scrollMenu = 0;
                            return;
                        }
                        return;
                    }
                    case -3:
                    case -1:
                    case 50: {
                        --this.scrollMenu;
                        if (this.scrollMenu < 0) {
                            this.scrollMenu = 10;
                            return;
                        }
                        return;
                    }
                    case -6:
                    case -5:
                    case 53: {
                        // Each opened topic starts its text at the top of the scroll.
                        this.scrollHelp = 0;
                        // scrollMenu stays within 0..10, so this is scrollMenu itself. The cases
                        // follow the helpTopics order.
                        switch (Math.abs(this.scrollMenu + 11) % 11) {
                            case 0: {
                                this.str = "\u6570\u5b57\u952e2/\u65b9\u5411\u952e\u4e0a\uff1a\u5411\u4e0a\u79fb\u52a8@\u6570\u5b57\u952e4/\u65b9\u5411\u952e\u5de6\uff1a\u5411\u5de6\u79fb\u52a8@\u6570\u5b57\u952e5\uff1a\u786e\u8ba4@\u6570\u5b57\u952e6/\u65b9\u5411\u952e\u53f3\uff1a\u5411\u53f3\u79fb\u52a8@\u6570\u5b57\u952e8/\u65b9\u5411\u952e\u4e0b\uff1a\u5411\u4e0b\u79fb\u52a8@\u6570\u5b57\u952e0\uff1a\u7279\u6b8a\u952e@\u5de6\u8f6f\u952e\uff1a\u786e\u8ba4@\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de/\u5feb\u6377\u83dc\u5355.";
                                break;
                            }
                            case 1: {
                                this.str = "\u5728\u6218\u6597\u4e2d\u6301\u7eed\u63090\u952e\u53ef\u5f00\u542f\u6216\u5173\u95ed\u5f53\u524d\u5c4f\u5e55\u5185\u6240\u6709\u89d2\u8272\u7684\u5175\u529b\u4e0e\u6c14\u529b\u503c\u7684\u663e\u793a\u3002";
                                break;
                            }
                            case 2: {
                                this.str = "\u6bcf\u4e2a\u89d2\u8272\u7684\u53f3\u4e0b\u89d2\u4f1a\u6709\u5404\u81ea\u7684\u56fe\u6807\u4ee3\u8868\u7740\u5404\u81ea\u7684\u9635\u8425\u3002\u201c\u654c\u201d\u4e3a\u654c\u65b9\u89d2\u8272\u3002\u201c\u6211\u201d\u4e3a\u6211\u65b9\u89d2\u8272\u3002\u201c\u5f85\u201d\u4e3a\u5df2\u7ecf\u5b8c\u6210\u547d\u4ee4\u5e76\u5f85\u673a\u7684\u89d2\u8272\u3002";
                                break;
                            }
                            case 3: {
                                this.str = "\u5728\u51fa\u5f81\u524d\u9700\u8981\u9009\u62e9\u597d\u8981\u51fa\u5f81\u7684\u6240\u6709\u89d2\u8272\u3002\u5f53\u51fa\u5f81\u89d2\u8272\u6ee1\u8db3\u6570\u91cf\u8981\u6c42\u65f6\u5c06\u5728\u5c4f\u5e55\u4e0b\u65b9\u663e\u793a\u201c\u63090\u952e\u8fdb\u5165\u6218\u6597\uff01\u201d\u6b64\u65f6\u53ef\u6309\u952e\u51fa\u5f81\u6218\u6597\u3002";
                                break;
                            }
                            case 4: {
                                this.str = "\u5728\u6574\u5907\u519b\u961f\u754c\u9762\u5f53\u4e2d\u53ef\u8fdb\u884c\u6b66\u5668/\u88c5\u5907/\u914d\u4ef6\u4ee5\u53ca\u5175\u6cd5\u7684\u88c5\u5907\u3002\u88c5\u5907\u53ef\u63d0\u9ad8\u89d2\u8272\u7684\u81ea\u8eab\u5c5e\u6027\u4ee5\u53ca\u9644\u5e26\u4e00\u4e9b\u7279\u6b8a\u80fd\u529b\u3002\u60f3\u8981\u83b7\u5f97\u88c5\u5907\u9700\u8981\u5728\u96c6\u5e02\u4e2d\u4f7f\u7528\u91d1\u5e01\u8fdb\u884c\u8d2d\u4e70\uff01";
                                break;
                            }
                            case 5: {
                                this.str = "\u6bcf\u4e2a\u89d2\u8272\u90fd\u6709\u81ea\u5df1\u76f8\u5e94\u7684\u6280\u80fd\uff0c\u800c\u91ca\u653e\u6280\u80fd\u9700\u8981\u6d88\u8017\u6389\u4e00\u5b9a\u7684\u6c14\u529b\u3002\u60f3\u8981\u5b66\u4e60\u66f4\u9ad8\u7ea7\u7684\u6280\u80fd\u5c31\u5fc5\u987b\u8981\u5bf9\u89d2\u8272\u8fdb\u884c\u5347\u7ea7\u3002\u5f53\u89d2\u8272\u5230\u8fbe\u6307\u5b9a\u7684\u7b49\u7ea7\u540e\u6280\u80fd\u5c06\u4f1a\u88ab\u5f00\u542f\u4f9b\u89d2\u8272\u4f7f\u7528\u3002";
                                break;
                            }
                            case 6: {
                                this.str = "\u89d2\u8272\u5728\u6218\u6597\u4e2d\u51fb\u8d25\u654c\u4eba\u53ef\u83b7\u5f97\u529f\u52cb\uff0c\u5f53\u529f\u52cb\u7d2f\u8ba1\u5230\u4e00\u5b9a\u6570\u91cf\u540e\u4fbf\u53ef\u63d0\u5347\u89d2\u8272\u7b49\u7ea7\u3002\u89d2\u8272\u7684\u7b49\u7ea7\u8d8a\u9ad8\u5219\u81ea\u8eab\u5c5e\u6027\u80fd\u529b\u8d8a\u5f3a\u3002\u53ef\u5728\u8425\u5e10\u5185\u9009\u62e9\u4efb\u52a1\u8fdb\u884c\u652f\u7ebf\u4efb\u52a1\u7684\u9886\u53d6\uff0c\u5e2e\u52a9\u60a8\u66f4\u5feb\u7684\u83b7\u5f97\u529f\u52cb\u5662\uff01";
                                break;
                            }
                            case 7: {
                                this.str = "\u5373\u56de\u5408\u6570\uff0c\u5f53\u5269\u4f59\u5929\u6570\u4e3a0\u524d\u4ecd\u65e0\u6cd5\u8fbe\u5230\u80dc\u5229\u76ee\u6807\uff0c\u5219\u4efb\u52a1\u5c06\u4f1a\u5ba3\u544a\u5931\u8d25\u3002";
                                break;
                            }
                            case 8: {
                                this.str = "\u5728\u6e38\u620f\u4e2d\u5f02\u5e38\u72b6\u6001\u5206\u4e3a\u4e2d\u6bd2\uff0c\u9759\u6b62\u4ee5\u53ca\u6df7\u4e71\u3002\u5f53\u89d2\u8272\u5904\u4e8e\u5f02\u5e38\u72b6\u6001\u60c5\u5f62\u4e0b\uff0c\u4f1a\u6709\u76f8\u5e94\u7684\u72b6\u6001\u53cd\u6620\u3002\u60f3\u8981\u6d88\u9664\u5f02\u5e38\u72b6\u6001\u5c31\u5fc5\u987b\u4f7f\u7528\u76f8\u5e94\u7684\u9053\u5177\u3002";
                                break;
                            }
                            case 9: {
                                this.str = "\u6709\u673a\u7387\u8eb2\u8fc7\u654c\u4eba\u7684\u653b\u51fb\u800c\u4e0d\u53d7\u5230\u4efb\u4f55\u4f24\u5bb3\u3002\u914d\u5907\u88c5\u5907\u6216\u63d0\u5347\u7b49\u7ea7\u53ef\u4f7f\u95ea\u907f\u51e0\u7387\u589e\u52a0\u3002";
                                break;
                            }
                            case 10: {
                                this.str = "\u6709\u673a\u7387\u5728\u654c\u4eba\u653b\u51fb\u540e\u5bf9\u654c\u4eba\u8fdb\u884c\u4e00\u6b21\u53cd\u51fb\u3002\u914d\u5907\u88c5\u5907\u6216\u63d0\u5347\u7b49\u7ea7\u53ef\u4f7f\u53cd\u51fb\u51e0\u7387\u589e\u52a0\u3002";
                                break;
                            }
                        }
                        // The chosen text is split at '@' and wrapped to 150 px before state 7
                        // shows it.
                        this.split = Geometry.splitText(Fonts.font, this.str, '@', 150);
                        this.state = 7;
                        return;
                    }
                }
                return;
            }
        }
    }
    
    /**
     * Clears every held-key flag. Without this call, paint keeps changing the volume or scrolling
     * text on every frame.
     */
    public final void releaseKeys() {
        this.volDown = false;
        this.volUp = false;
        this.scrollUp = false;
        this.scrollDown = false;
    }
    
    /**
     * Steps a sub-screen's opening animations by one frame and decides whether keys are accepted.
     * active becomes true only once the frame is fully in and both bars have left the screen.
     */
    private void updateSlide() {
        this.active = false;
        if (this.fr_done && !this.barsOpen) {
            this.active = true;
            return;
        }
        // The frame moves down 30 px per frame. From 0 it reaches 300 after 10 frames and is
        // clamped to 310 on the 11th, when fr_done is set.
        if (!this.fr_done) {
            this.dY2 += 30;
            if (this.dY2 >= 310) {
                this.dY2 = 310;
                this.fr_done = true;
            }
        }
        // Each bar moves 10 px per frame until it is just off screen. barsOpen clears only when
        // both have reached their limits.
        if (this.barsOpen) {
            this.dY -= 10;
            this.dYBottom -= 10;
            if (this.dY <= -(10 + this.imgState[1].getHeight())) {
                this.dY = -(10 + this.imgState[1].getHeight());
            }
            if (this.dYBottom <= -(70 + this.imgState[2].getHeight())) {
                this.dYBottom = -(70 + this.imgState[2].getHeight());
            }
            if (this.dY <= -(10 + this.imgState[1].getHeight()) && this.dYBottom <= -(70 + this.imgState[2].getHeight())) {
                this.barsOpen = false;
            }
        }
    }

    /**
     * Chooses one of six lesson descriptions, with two consecutive values sharing each text (1-2,
     * 3-4, up to 11-12). Any other value leaves lessonLines unchanged. Each text is split at '@'
     * and wrapped to 150 px.
     */
    private void setLessonText(final int sel) {
        switch (sel) {
            case 1:
            case 2: {
            	this.lessonLines = Geometry.splitText(Fonts.font, "\u5728\u8fd9\u91cc\u66f9\u53c2\u4f1a\u5411\u4f60\u4ecb\u7ecd\u6e38\u620f\u754c\u9762\u7684\u7b80\u4ecb\u3002\u8ba9\u4f60\u66f4\u5feb\u7684\u878d\u5165\u6e38\u620f!", '@', 150);
                break;
            }
            case 3:
            case 4: {
            	this.lessonLines = Geometry.splitText(Fonts.font, "\u5728\u8fd9\u91cc\u8427\u4f55\u4f1a\u6559\u4f60\u5982\u4f55\u63a7\u5236\u4eba\u7269\u8fdb\u884c\u79fb\u52a8\u3002\u79fb\u52a8\u53ef\u662f\u6e38\u620f\u7684\u57fa\u672c\u64cd\u4f5c\uff0c\u4e0d\u8981\u5c0f\u770b\u5b83\u54e6!", '@', 150);
                break;
            }
            case 5:
            case 6: {
            	this.lessonLines = Geometry.splitText(Fonts.font, "\u5728\u8fd9\u91cc\u97e9\u4fe1\u4f1a\u6559\u4f60\u5404\u4e2a\u5175\u79cd\u5982\u4f55\u653b\u51fb\u3002\u5b66\u4f1a\u653b\u51fb\u4f60\u624d\u80fd\u518d\u6e38\u620f\u4e2d\u751f\u5b58\u4e0b\u6765\uff0c\u52a0\u6cb9!", '@', 150);
                break;
            }
            case 7:
            case 8: {
            	this.lessonLines = Geometry.splitText(Fonts.font, "\u5728\u8fd9\u91cc\u5f20\u826f\u4f1a\u6559\u4f60\u5404\u4e2a\u5175\u79cd\u5982\u4f55\u91ca\u653e\u6280\u80fd\u3002\u5b66\u4f1a\u91ca\u653e\u6280\u80fd\uff0c\u4eab\u53d7\u6280\u80fd\u5e26\u7ed9\u4f60\u7684\u65e0\u7a77\u4e50\u8da3\u5427\u3002", '@', 150);
                break;
            }
            case 9:
            case 10: {
            	this.lessonLines = Geometry.splitText(Fonts.font, "\u5728\u8fd9\u91cc\u90e6\u98df\u5176\u4f1a\u6559\u4f60\u5982\u4f55\u4f7f\u7528\u9053\u5177\u3002\u5175\u9a6c\u672a\u52a8\uff0c\u7cae\u8349\u5148\u884c\uff0c\u9053\u5177\u53ef\u662f\u5fc5\u4e0d\u53ef\u5c11\u7684\u54e6\u3002", '@', 150);
                break;
            }
            case 11:
            case 12: {
            	this.lessonLines = Geometry.splitText(Fonts.font, "\u5728\u8fd9\u91cc\u4f60\u7684\u4e2a\u4e2a\u8001\u5e08\u4f1a\u8ba9\u4f60\u53c2\u52a0\u5b9e\u6218\u6f14\u7ec3\u54e6\u3002\u8fd0\u7528\u4f60\u6240\u5b66\u7684\u77e5\u8bc6\uff0c\u6218\u6597\u5427\uff01\u83b7\u5f97\u5168\u9762\u7684\u80dc\u5229\u540e\u4f1a\u6709\u795e\u79d8\u793c\u7269\u76f8\u9001\u5662\uff01", '@', 150);
                break;
            }
        }
    }


}
