/*
 * Drives an in-battle pause menu with four tabs: battle briefing, music volume, a help topic list
 * and a two-button choice, all drawn inside a framed sprite and steered by key codes. handleKey
 * moves a small state value between the tab bar (-1), the inside of tabs 1 to 3, and an opened
 * help topic (-2). paint reads that state and tabIndex on each call and dispatches to one painter.
 * Several painters advance scroll offsets or the volume once per call, so their speed follows how
 * often paint runs. loadImages must run before paint, and loadInfo before the briefing is painted,
 * because both fill fields the painters dereference without checks.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleMenu {

    /**
     * -1 is the tab bar, 1 to 3 are inside the volume, help-list and choice tabs, and -2 is an
     * opened help topic. 0 draws the briefing and ignores keys; handleKey never assigns it.
     */
    private int state = -1;

    /**
     * Selected tab, 0 to 3, wrapped at both ends by the left and right keys; in state -1 it also
     * chooses which painter draws the preview.
     */
    private int tabIndex;

    private Sprite frame;
    /**
     * Unselected and selected tab icons come from files 1-4 and 5-8 of the same series; paint
     * swaps in the selected one for tabIndex.
     */
    private Image[] slotIcons;
    private Image[] slotIconsSelected;
    /**
     * Image 2 is drawn in both bottom corners, with image 0 over the left one and image 1 over the
     * right one.
     */
    private Image[] keyImages;
    /**
     * 22 topic images indexed by infoIndex, the same index loadInfo uses for the three text
     * tables; entry 0's height also sets the row spacing on the briefing tab.
     */
    private Image[] m2Icons;
    private Image[] sideIcons;
    private Image[] extraIcons;

    /**
     * Briefing content filled by loadInfo: story lines wrapped to 150 pixels, plus the victory and
     * defeat condition lines that scroll sideways.
     */
    private String[] descLines = null;
    private String descTitle = null;
    private String descFooter = null;
    /**
     * Help topics in a fixed order of 11; menuScroll indexes this array and the help texts chosen
     * in handleKey follow the same order, so both must change together.
     */
    private String[] menuItems = new String[]{"基本操作", "血值显示", "敌我阵营", "出征", "装备", "技能", "功勋", "剩余天数", "异常状态", "闪避", "反击"};

    /**
     * Lines of helpText wrapped at 150 pixels and split on '@'; set when a topic is opened and
     * read on every paint in state -2.
     */
    private String[] helpLines = null;
    /**
     * Index into m2Icons; starts at 15 until loadInfo replaces it with a value in 0..21.
     */
    private int infoIndex = 15;
    /**
     * Selected help topic, kept in 0..10 by the wrap in handleKey; it is always the top row of the
     * topic list.
     */
    private int menuScroll = 0;
    private String helpText = null;
    /**
     * Vertical offset of the help text, 0 or negative; the help-page branch of paint decides when
     * it wraps.
     */
    private int textScroll = 0;
    /**
     * Shared horizontal offset for the objective and defeat lines; counts down from 0.
     */
    private int titleScroll;

    /**
     * Vertical offset of the story lines; counts down from 0 and resets once all lines have
     * passed.
     */
    private int descScroll;

    /**
     * Highlighted button on the choice tab, 1 or 2; it also multiplies the 40-pixel step of the
     * highlight rectangle.
     */
    private int cursorPos = 1;

    private Image settingIcon;
    private Image barImage;
    /**
     * Set by direction keys in state 1 and acted on by paintVolumeBar as one step per paint; they
     * stay set until resetFlags, so a set flag keeps stepping on every frame.
     */
    private boolean volumeDown;
    private boolean volumeUp;
    private Image backImage;
    private Image backPressedImage;
    private Image restBackImage;
    /**
     * Set by up and down in state -2 to change the help scrolling; they stay set until resetFlags.
     */
    private boolean scrollUp;
    private boolean scrollDown;

    /**
     * Battle figures passed to loadInfo and drawn on the briefing tab: counts as count/total
     * pairs, HP as 6-digit numbers.
     */
    private int partyCount;
    private int foeCount;
    private int partyHp;
    private int foeHp;
    private int partyTotal;
    private int foeTotal;
    /**
     * 22 briefing stories indexed by chapter in loadInfo; objectiveTexts and defeatTexts have the
     * same length and order.
     */
    private String[] storyTexts = new String[]{
            "刘邦等人回到沛县，沛县县令欲杀之免除后患，既然如此，那就来给县令好好上一课吧！",
            "第三次攻打丰邑了，此时真是兵困马乏，好在有张良的计策，赶紧攻下大泽乡，然后一举拿下丰邑城吧！",
            "久功昌邑不下，郦食其献计攻打陈留，既然郦食其都打开了城门，那么就别看了快行动吧！",
            "如今我军已压制武关前，灭秦指日可待呐，既然郦食其已经打开城门，那么就按计划行事！",
            "鸿门宴后，刘邦假装醉酒遁走，千万不要以为很轻松，范增就要追来了！小刘快走啊！",
            "明修栈道，暗度陈仓！话不多少！击杀章邯，小心行事啊！",
            "联合大军兵分两路，先拿下定陶，胡陵，然后再攻彭城。胜利是在眼前了，但是会有惊喜等着你哦！",
            "反间计试用成功，范增已经离开，看来项羽已经是秋后的蚂蚱，蹦跶不了多久了！但是还是的小心行事啊！",
            "终于击败了项羽！乘胜追击吧！胜利就在眼前了！",
            "四面楚歌之后！项羽的大军早已经混乱不堪了！那么一举拿下他们吧！记得不要让项羽跑了！",
            "包围了项羽！此时无声胜有声！一个字！“杀”",
            "山贼四处作乱，粮草辎重运输得不到保证。我义军应迅速剿灭。",
            "恶贼首领占据着周遍据点，日后必为心腹大患。我义军应迅速讨伐。",
            "粮草辎重必须立即运往其他据点以做补充，但恐半路有失，还请护送一下。",
            "据探子来报，有一股势力正在向我据点移动，请务必要防守好据点。",
            "正在行军途中遇见楚军押运粮草的部队，我军要抢夺他们的粮草！并消灭敌人！",
            "恶贼首领占据着周遍据点，已经把我军包围。我义军应迅速讨伐，杀出重围。",
            "粮草辎重必须立即运往其他据点以做补充，但恐半路有失，还请护送一下。",
            "据探子来报，有一股势力正在向我据点移动，请务必要防守好据点。",
            "我军已经被包围，我们要冲出重围，奋勇杀敌！",
            "一举拿下此城池！胜利就在眼前了！",
            "在这里把几个老师交给你的知识融汇贯通，尽情的享受战斗吧！"};

    private String[] objectiveTexts = new String[]{
            "1．击杀沛县县令。",
            "1．击杀粮官。2．击败雍齿。",
            "1．击杀陈留县令。",
            "1．击杀梅娟。",
            "1．击杀地图左上角的智囊。",
            "1．击杀章邯。",
            "1．击杀季布。2.击杀周殷。3.击杀项庄。",
            "1．消灭所有士兵。2．剩余天数为0。",
            "1．项羽战败。",
            "1．项羽战败。",
            "1．项羽战死。",
            "1．击杀山贼首领。",
            "1．击杀恶贼首领。",
            "1．消灭所有士兵。2．剩余天数为0。",
            "1．剩余天数为0。2.消灭所有敌人。",
            "1. 打爆粮车，获得粮草。",
            "1．消灭所有敌人",
            "1．消灭所有士兵。2．剩余天数为0。",
            "1．消灭所有士兵。2．剩余天数为0。",
            "1．击杀敌军首领。",
            "1．击杀敌军首领",
            "1．击杀恶贼首领。",
    };

    private String[] defeatTexts = new String[]{
            "1．剩余天数为0。2．刘邦战死。",
            "1．剩余天数为0。2．刘邦战死。",
            "1．剩余天数为0。2．刘邦或郦食其战死。",
            "1．剩余天数为0。2．刘邦战死。",
            "1．剩余天数为0。2．刘邦战死。",
            "1．剩余天数为0。2．韩信战死。",
            "1．剩余天数为0。2．刘邦战死。",
            "1．刘邦战死。",
            "1．剩余天数为0。2．刘邦战死。",
            "1．剩余天数为0。2．刘邦战死。",
            "1．剩余天数为0。2．刘邦战死。",
            "1．剩余天数为0。2．刘邦战死。",
            "1．剩余天数为0。2．刘邦战死。",
            "1. 粮车被打爆。2.刘邦战死。",
            "1．刘邦战死。",
            "1．剩余天数为0。2．刘邦战死。",
            "1．剩余天数为0。2．刘邦战死。",
            "1. 粮车被打爆。2．刘邦战死。",
            "1．刘邦战死。",
            "1．剩余天数为0。2．刘邦战死。",
            "1．剩余天数为0。2．刘邦战死。",
            "1．剩余天数为0。2．刘邦战死。",
    };
    /**
     * Drawing origin set at the start of each paint to baseX and baseY + 25; the helper painters
     * read it, so they place things correctly only when called from paint.
     */
    private int originX;
    private int originY;

    /**
     * Loads every image the painters use. Tab icons come from files 1-8 of one series, extraIcons
     * from 10-11 and sideIcons from 12-13; m2Icons 0-20 come from their own series and index 21
     * from a separate file, giving 22 entries to match the text tables.
     */
    public final void loadImages() {
        restBackImage = ImageLoader.load("/restmenu/back.png");
        backImage = ImageLoader.load("/img/mback_0.png");
        backPressedImage = ImageLoader.load("/img/mback_1.png");
        slotIcons = new Image[4];
        slotIconsSelected = new Image[4];
        keyImages = new Image[3];
        m2Icons = new Image[22];
        sideIcons = new Image[2];
        extraIcons = new Image[2];
        settingIcon = ImageLoader.load("/img/setting.png");
        barImage = ImageLoader.load("/img/tiao_2.png");

        for (int i = 0; i < 4; i++) {
            slotIcons[i] = ImageLoader.load("/img/kuaijielingjian_" + (i + 1) + ".png");
            slotIconsSelected[i] = ImageLoader.load("/img/kuaijielingjian_" + (i + 5) + ".png");
        }
        for (int i = 0; i < 3; i++) {
            keyImages[i] = ImageLoader.load("/img/key_" + i + ".png");
        }
        for (int i = 0; i < 22; i++) {
            // Index 21 is the slot loadInfo picks for level 26.
            if (i == 21) {
                m2Icons[i] = ImageLoader.load("/img/xlz.png");
            } else {
                m2Icons[i] = ImageLoader.load("/img/m2_" + i + ".png");
            }
        }
        for (int i = 0; i < 2; i++) {
            sideIcons[i] = ImageLoader.load("/img/kuaijielingjian_" + (i + 12) + ".png");
            extraIcons[i] = ImageLoader.load("/img/kuaijielingjian_" + (i + 10) + ".png");
        }
        // The frame is drawn first in paint, under everything else.
        frame = new Sprite("/img/kuang.sprite", "/img/kuang.png");
    }

    /**
     * Drops the image references. paint reads slotIconsSelected and keyImages without null checks,
     * so loadImages must run again before the next paint.
     */
    public final void releaseImages() {
        backImage = null;
        backPressedImage = null;
        slotIcons = null;
        slotIconsSelected = null;
        keyImages = null;
        m2Icons = null;
        sideIcons = null;
        extraIcons = null;
        settingIcon = null;
        barImage = null;
    }

    /**
     * Maps a key code to a change for the current state. Confirm is -6, -5 or 53 and back is -7.
     * Direction keys come as a negative code paired with a digit: 52/-3 left, 54/-4 right, and
     * 50/56 share handling with -1/-2. Most changes show on the next paint.
     */
    public final void handleKey(int keyCode) {
        switch (state) {
            // Help page: only the scrolling flags and a return to the topic list (state 2).
            case -2:
                switch (keyCode) {
                    default:
                        return;
                    case -2:
                        scrollDown = true;
                        return;
                    case -1:
                        scrollUp = true;
                        return;
                    case -7:
                        state = 2;
                        break;
                }
                break;
            case -1:
                // Any key on another tab resets the chosen topic to the first one. Pressing right
                // on tab 2 is checked before tabIndex changes, so the reset comes on the key after
                // that.
                if (tabIndex != 2) {
                    menuScroll = 0;
                }
                switch (keyCode) {
                    default:
                        return;
                    case -7:
                        Game.scene.battle.closeMenu();
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // Tab 0 has no case, so confirm there stays in the tab bar, where its
                        // briefing is already drawn.
                        switch (tabIndex) {
                            case 1:
                                state = 1;
                                break;
                            case 2:
                                state = 2;
                                break;
                            case 3:
                                state = 3;
                        }
                        break;
                    case 52:
                    case -3:
                        // Wraps left from 0 to 3.
                        --tabIndex;
                        if (tabIndex < 0) {
                            tabIndex = 3;
                        }
                        break;
                    case 54:
                    case -4:
                        // Wraps right from 3 to 0; the early return skips only the break.
                        ++tabIndex;
                        if (tabIndex <= 3) {
                            return;
                        }
                        tabIndex = 0;
                        break;
                }
                break;
            case 0:
                return;
            // Volume tab: keys only set direction flags, each clearing the other, and
            // paintVolumeBar applies the step on each frame.
            case 1:
                switch (keyCode) {
                    default:
                        return;
                    case -2:
                    case -4:
                    case 54:
                    case 56:
                        volumeDown = false;
                        volumeUp = true;
                        return;
                    case -7:
                        state = -1;
                        return;
                    case -3:
                    case -1:
                    case 50:
                    case 52:
                        volumeDown = true;
                        volumeUp = false;
                        return;
                }
            case 2:
                switch (keyCode) {
                    case -7:
                        state = -1;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // Opening a topic restarts its text at offset 0, so it enters from below
                        // the text window.
                        textScroll = 0;
                        state = -2;
                        BattleMenu menu = this;
                        // With menuScroll in 0..10, adding 11 and taking the remainder gives the
                        // same index; for example 3 becomes 14 % 11 = 3.
                        switch (Math.abs(menu.menuScroll + 11) % 11) {
                            case 0:
                                menu.helpText = "数字键2/方向键上：向上移动@数字键4/方向键左：向左移动@数字键5：确认@数字键6/方向键右：向右移动@数字键8/方向键下：向下移动@数字键0：特殊键@左软键：确认@右软键：返回/快捷菜单.";
                                break;
                            case 1:
                                menu.helpText = "在战斗中持续按0键可开启或关闭当前屏幕内所有角色的兵力与气力值的显示。";
                                break;
                            case 2:
                                menu.helpText = "每个角色的右下角会有各自的图标代表着各自的阵营。“敌”为敌方角色。“我”为我方角色。“待”为已经完成命令并待机的角色。";
                                break;
                            case 3:
                                menu.helpText = "在出征前需要选择好要出征的所有角色。当出征角色满足数量要求时将在屏幕下方显示“按0键进入战斗！”此时可按键出征战斗。";
                                break;
                            case 4:
                                menu.helpText = "在整备军队界面当中可进行武器/装备/配件以及兵法的装备。装备可提高角色的自身属性以及附带一些特殊能力。想要获得装备需要在集市中使用金币进行购买！";
                                break;
                            case 5:
                                menu.helpText = "每个角色都有自己相应的技能，而释放技能需要消耗掉一定的气力。想要学习更高级的技能就必须要对角色进行升级。当角色到达指定的等级后技能将会被开启供角色使用。";
                                break;
                            case 6:
                                menu.helpText = "角色在战斗中击败敌人可获得功勋，当功勋累计到一定数量后便可提升角色等级。角色的等级越高则自身属性能力越强。可在营帐内选择任务进行支线任务的领取，帮助您更快的获得功勋噢！";
                                break;
                            case 7:
                                menu.helpText = "即回合数，当剩余天数为0前仍无法达到胜利目标，则任务将会宣告失败。";
                                break;
                            case 8:
                                menu.helpText = "在游戏中异常状态分为中毒，静止以及混乱。当角色处于异常状态情形下，会有相应的状态反映。想要消除异常状态就必须使用相应的道具。";
                                break;
                            case 9:
                                menu.helpText = "有机率躲过敌人的攻击而不受到任何伤害。配备装备或提升等级可使闪避几率增加。";
                                break;
                            case 10:
                                menu.helpText = "有机率在敌人攻击后对敌人进行一次反击。配备装备或提升等级可使反击几率增加。";
                                break;
                        }
                        // helpLines is set in the same call that switches to state -2, so the help
                        // painter never sees it unset.
                        menu.helpLines = Geometry.splitText(Fonts.font, menu.helpText, '@', 150);
                        return;
                    default:
                        return;
                    case -4:
                    case -2:
                    case 54:
                    case 56:
                        // Cycles forwards through 0..10; 10 + 1 wraps to 0.
                        menuScroll++;
                        if (menuScroll <= 10) {
                            break;
                        }
                        menuScroll = 0;
                        break;
                    case -3:
                    case -1:
                    case 50:
                    case 52:
                        // Cycles backwards; 0 - 1 wraps to 10.
                        menuScroll--;
                        if (menuScroll >= 0) {
                            break;
                        }
                        menuScroll = 10;
                        break;
                }
                break;
            case 3:
                switch (keyCode) {
                    // Sets the tab bar state, then falls into default's return.
                    case -7:
                        state = -1;
                    default:
                        return;
                    case -6:
                    case -5:
                    case 53:
                        // Button 1 starts a load through LoadingScreen and leaves state at 3;
                        // button 2 just returns to the tab bar.
                        if (cursorPos == 1) {
                            LoadingScreen.startLoad(1, -1);
                            return;
                        }
                        state = -1;
                        break;
                    case 54:
                    case -4:
                        // Left and right both toggle between the two buttons, so with only two
                        // buttons the direction makes no difference.
                        if (cursorPos == 2) {
                            cursorPos = 1;
                            return;
                        }
                        cursorPos = 2;
                        return;
                    case 52:
                    case -3:
                        if (cursorPos == 1) {
                            cursorPos = 2;
                            return;
                        }
                        cursorPos = 1;
                        return;
                }
        }
    }

    /**
     * Draws the volume row: icon, arrows, a bar clipped to the volume, and the number. In the
     * tab-bar preview it only draws; in state 1 it first applies one pending volume step.
     */
    private void paintVolumeBar(Graphics graphics) {
        graphics.setFont(Fonts.font);
        if (state == -1) {
            graphics.drawImage(settingIcon, originX - 70, originY + 120 - 3, 20);
            GameHud.drawHorizontalArrows(graphics, originX + 12, originY + 120 + 3, 95);
            // The clip shows 77 pixels of bar at volume 100; at 50 it shows 77*50/100 = 38 pixels,
            // starting 38 pixels left of the bar's centre anchor.
            graphics.setClip(originX - 26, originY + 120 - 5, 77 * GaugeData.volume / 100, 25);
            graphics.drawImage(barImage, originX + 12, originY + 120, 17);
            // Restores the full 240x320 clip so later drawing is not cut off.
            graphics.setClip(0, 0, 240, 320);
            Geometry.drawNumber(graphics, GameHud.digits, GameHud.digits[14], GaugeData.volume, 118, originY + 120 - 3, -1, false);
            // Both soft-key hints are drawn in the preview. In state 1 only the right one is
            // drawn, matching handleKey, where state 1 has no confirm action.
            graphics.drawImage(keyImages[2], 0, 320, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawImage(keyImages[0], 15, 315, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawImage(keyImages[2], 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
            graphics.drawImage(keyImages[1], 225, 315, Graphics.BOTTOM | Graphics.RIGHT);
        } else {

            // The volume only steps while state is 1, one step per painted frame, and stays
            // within 0..100. Reaching 0 stops the music. Leaving 0 reloads the track and plays it
            // at the new volume.
            if (volumeDown) {
                if (GaugeData.volume > 0) {
                    --GaugeData.volume;
                    GaugeData.instance.applyVolume();
                    if (GaugeData.volume == 0) {
                        GaugeData.instance.stop();
                    }
                }
            } else if (volumeUp && GaugeData.volume < 100) {
                if (GaugeData.volume == 0) {
                    ++GaugeData.volume;
                    GaugeData.instance.prepare(GaugeData.instance.track);
                    GaugeData.instance.applyVolume();
                    GaugeData.instance.play();
                } else {
                    ++GaugeData.volume;
                    GaugeData.instance.applyVolume();
                }
            }
            graphics.drawImage(settingIcon, originX - 70, originY + 120 - 3, 20);
            GameHud.drawHorizontalArrows(graphics, originX + 12, originY + 120 + 3, 95);
            graphics.setClip(originX - 26, originY + 120 - 5, 77 * GaugeData.volume / 100, 25);
            graphics.drawImage(barImage, originX + 12, originY + 120, 17);
            graphics.setClip(0, 0, 240, 320);
            Geometry.drawNumber(graphics, GameHud.digits, GameHud.digits[14], GaugeData.volume, 118, originY + 120 - 3, -1, false);
            graphics.drawImage(keyImages[2], 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
            graphics.drawImage(keyImages[1], 225, 315, Graphics.BOTTOM | Graphics.RIGHT);

        }
    }

    /**
     * Draws the briefing tab: the topic image, the story lines scrolling upward in a 150x60
     * window, the objective and defeat lines scrolling left, and the party and foe figures.
     * descLines, descTitle and descFooter must already be set by loadInfo.
     */
    private void paintDescription(Graphics graphics) {
        graphics.setFont(Fonts.font);
        graphics.drawImage(keyImages[2], 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
        graphics.drawImage(keyImages[1], 225, 315, Graphics.BOTTOM | Graphics.RIGHT);

        // Row positions are built from m2Icons[0]'s height plus 4, so every separator and icon
        // moves together if that image changes size.
        graphics.drawImage(extraIcons[0], originX, originY + 100 + ((m2Icons[0].getHeight() + 4) << 1) + 3, 17);
        graphics.drawImage(extraIcons[1], originX, originY + 100 + (m2Icons[0].getHeight() + 4) * 3 + Fonts.lineHeight + 5, 17);

        graphics.setColor(12865826);
        graphics.drawLine(originX - 72, originY + 2 + 15 + m2Icons[0].getHeight() + 2, originX + 72, originY + 2 + 15 + m2Icons[0].getHeight() + 2);
        graphics.drawLine(originX - 72, originY + 100, originX + 72, originY + 100);
        graphics.drawLine(originX - 72, originY + 1 + 100 + ((m2Icons[0].getHeight() + 4) << 1), originX + 72, originY + 1 + 100 + ((m2Icons[0].getHeight() + 4) << 1));
        graphics.drawLine(originX - 72, originY + 1 + 100 + (m2Icons[0].getHeight() + 4) * 3, originX + 72, originY + 1 + 100 + (m2Icons[0].getHeight() + 4) * 3);
        graphics.drawLine(originX - 72, originY + 1 + 100 + (m2Icons[0].getHeight() + 4) * 3 + Fonts.lineHeight + 2, originX + 72, originY + 1 + 100 + (m2Icons[0].getHeight() + 4) * 3 + Fonts.lineHeight + 2);
        graphics.drawLine(originX - 72, originY + 1 + 100 + ((m2Icons[0].getHeight() + 4) << 2) + Fonts.lineHeight + 2, originX + 72, originY + 1 + 100 + ((m2Icons[0].getHeight() + 4) << 2) + Fonts.lineHeight + 2);
        graphics.setColor(0xFFFFFF);
        graphics.setFont(Fonts.font);
        graphics.drawImage(m2Icons[infoIndex], originX, originY + 15 + 2, 17);
        graphics.drawImage(sideIcons[0], originX - 70, originY + 102, 20);
        graphics.drawImage(sideIcons[0], originX + 58, originY + 102, 20);
        graphics.drawImage(sideIcons[1], originX - 70, originY + 100 + (m2Icons[0].getHeight() + 2) + 5, 20);
        graphics.drawImage(sideIcons[1], originX + 58, originY + 100 + (m2Icons[0].getHeight() + 2) + 5, 20);
        graphics.setFont(Fonts.font);
        graphics.setClip(originX - 75, originY + 35, 150, 60);

        for (int i = 0; i < descLines.length; ++i) {
            // Lines start at originY+90, just above the clip's bottom edge at originY+95, so the
            // story enters from below and moves up one pixel per frame.
            graphics.drawString(descLines[i], originX - 70, originY + 90 + i * (Fonts.lineHeight + 2) + descScroll, 20);
        }
        graphics.setColor(0xFFFFFF);
        graphics.setFont(Fonts.font);
        graphics.setClip(originX - 75, originY + 100 + (m2Icons[0].getHeight() + 4) * 3, 145, Fonts.lineHeight + 2);
        graphics.drawString(descTitle, originX + 75 + titleScroll, originY + 100 + (m2Icons[0].getHeight() + 4) * 3, 20);
        graphics.setClip(originX - 75, originY + 100 + ((m2Icons[0].getHeight() + 4) << 2) + Fonts.lineHeight + 2, 145, Fonts.lineHeight + 2);
        graphics.drawString(descFooter, originX + 75 + titleScroll, originY + 100 + ((m2Icons[0].getHeight() + 4) << 2) + Fonts.lineHeight + 2, 20);
        --descScroll;
        // The reset comes once every line has gone past. For example, 3 lines at line height 12
        // give 3*14+55 = 97, so descScroll runs from 0 to -97 and wraps on reaching -98.
        if (descScroll < -descLines.length * (Fonts.lineHeight + 2) - 55) {
            descScroll = 0;
        }
        --titleScroll;
        // Title and footer share titleScroll. They start at the right edge (originX+75) and move
        // left 1 pixel per frame, restarting once the wider of the two has left the 150-pixel
        // window.
        if (titleScroll < -Math.max(Fonts.font.stringWidth(descTitle), Fonts.font.stringWidth(descFooter)) - 150) {
            titleScroll = 0;
        }
        graphics.setClip(0, 0, 240, 320);
        // HP values are zero-padded to 6 digits; the party value is placed relative to originX and
        // the foe value at fixed x 150.
        Geometry.drawPaddedNumber(graphics, GameHud.digits, partyHp, 6, originX - 32, originY + 105);
        Geometry.drawPaddedNumber(graphics, GameHud.digits, foeHp, 6, 150, originY + 105);
        // Counts are drawn as pairs with digit image 13 between the two values.
        Geometry.drawFraction(graphics, GameHud.digits, GameHud.digits[13], partyCount, partyTotal, originX - 32, originY + 120);
        Geometry.drawFraction(graphics, GameHud.digits, GameHud.digits[13], foeCount, foeTotal, originX + 32, originY + 120);
    }

    /**
     * Draws the help topic list: as many rows as fit in 170 pixels, at most 11, centred vertically
     * in that space. In the tab-bar preview the list just starts at menuScroll; in state 2 the top
     * row is also filled to mark the topic that confirm will open.
     */
    private void paintMenuList(Graphics graphics) {
        graphics.setFont(Fonts.font);
        if (state == -1) {
            graphics.drawImage(keyImages[2], 0, 320, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawImage(keyImages[0], 15, 315, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawImage(keyImages[2], 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
            graphics.drawImage(keyImages[1], 225, 315, Graphics.BOTTOM | Graphics.RIGHT);
            graphics.setColor(12865826);
            int menuCount;
            // For example, line height 12 gives 170/14 = 12 rows, capped at 11; height 16 gives 9
            // rows with (170-162)/2 = 4 pixels of top margin.
            if (170 / (Fonts.lineHeight + 2) >= 11) {
                menuCount = 11;
            } else {
                menuCount = 170 / (Fonts.lineHeight + 2);
            }
            int yOffset = (170 - (Fonts.lineHeight + 2) * menuCount) / 2;
            // One more separator than rows, so every row has a line above and below it.
            for (int i = 0; i < menuCount + 1; ++i) {
                graphics.drawLine(originX - 72, originY + yOffset + 15 + (Fonts.lineHeight + 2) + i * (Fonts.lineHeight + 2), originX + 72, originY + yOffset + 15 + (Fonts.lineHeight + 2) + i * (Fonts.lineHeight + 2));
            }
            graphics.setColor(0xFFFFFF);
            graphics.setFont(Fonts.font);
            for (int i = 0; i < menuCount; ++i) {
                graphics.drawString(menuItems[(Math.abs(menuScroll + 11) + i) % 11], originX, originY + 15 + (Fonts.lineHeight + 2) + i * (Fonts.lineHeight + 2) + yOffset, 17);
            }
        } else {
            graphics.setColor(12865826);
            graphics.drawImage(keyImages[2], 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
            graphics.drawImage(keyImages[1], 225, 315, Graphics.BOTTOM | Graphics.RIGHT);
            graphics.drawImage(keyImages[2], 0, 320, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawImage(keyImages[0], 15, 315, Graphics.BOTTOM | Graphics.LEFT);
            graphics.setColor(12865826);
            int menuCount;
            if (170 / (Fonts.lineHeight + 2) >= 11) {
                menuCount = 11;
            } else {
                menuCount = 170 / (Fonts.lineHeight + 2);
            }
            int yOffset = (170 - (Fonts.lineHeight + 2) * menuCount) / 2;
            for (int i = 0; i < menuCount + 1; ++i) {
                graphics.drawLine(originX - 72, originY + yOffset + 15 + (Fonts.lineHeight + 2) + i * (Fonts.lineHeight + 2), originX + 72, originY + yOffset + 15 + (Fonts.lineHeight + 2) + i * (Fonts.lineHeight + 2));
            }
            graphics.setColor(12865826);
            // Fills the first row; because rows start at menuScroll, the highlighted topic stays
            // at the top while the list scrolls under it.
            graphics.fillRect(originX - 73, originY + yOffset + 15 + (Fonts.lineHeight + 2), 146, Fonts.lineHeight + 2);
            graphics.setColor(0xFFFFFF);
            for (int i = 0; i < menuCount; ++i) {
                // menuScroll stays in 0..10, so this form and the preview's Math.abs form pick the
                // same topic for each row.
                graphics.drawString(menuItems[(i + menuScroll) % 11], originX, i * (Fonts.lineHeight + 2) + yOffset + originY + 15 + (Fonts.lineHeight + 2), 17);
            }
        }
    }

    /**
     * Draws the two-button choice screen; in state 3 it adds a rectangle around the button at
     * cursorPos.
     */
    private void paintChoiceButtons(Graphics graphics) {
        graphics.setFont(Fonts.font);
        if (state == -1) {
            graphics.drawImage(keyImages[2], 0, 320, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawImage(keyImages[0], 15, 315, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawImage(keyImages[2], 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
            graphics.drawImage(keyImages[1], 225, 315, Graphics.BOTTOM | Graphics.RIGHT);
            graphics.setColor(0xFFFFFF);
            graphics.setFont(Fonts.font);
            graphics.drawImage(restBackImage, 120, 120, 17);
            graphics.drawImage(backImage, 100, 150, 17);
            graphics.drawImage(backPressedImage, 140, 150, 17);
        } else {
            graphics.drawImage(keyImages[2], 0, 320, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawImage(keyImages[0], 15, 315, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawImage(keyImages[2], 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
            graphics.drawImage(keyImages[1], 225, 315, Graphics.BOTTOM | Graphics.RIGHT);
            graphics.setColor(0xFFFFFF);
            // cursorPos moves the box in 40-pixel steps; with baseX 120 it spans x 92-107 or
            // 132-147, around the buttons centred at 100 and 140.
            graphics.drawRect(originX - 68 + cursorPos * 40, originY + 103, 15, 16);
            graphics.setFont(Fonts.font);
            graphics.drawImage(restBackImage, 120, 120, 17);
            graphics.drawImage(backImage, 100, 150, 17);
            graphics.drawImage(backPressedImage, 140, 150, 17);
        }
    }

    /**
     * Paints the frame and the four tab icons with arrows at the selected one, then the body for
     * the current state. It sets originX and originY first, which the helper painters rely on.
     * Scroll offsets and the volume advance as side effects, so each call moves the animation one
     * step.
     */
    public final void paint(Graphics graphics, int baseX, int baseY) {
        graphics.setFont(Fonts.font);
        frame.draw(graphics, baseX, baseY);
        originX = baseX;
        originY = baseY + 25;
        graphics.setColor(12865826);
        graphics.drawLine(originX - 72, originY + slotIconsSelected[0].getHeight() + 2, originX + 72, originY + slotIconsSelected[0].getHeight() + 2);
        for (int i = 0; i < 4; ++i) {
            if (i == tabIndex) {
                // Tab icons sit at absolute x 75, 105, 135 and 165, not relative to baseX.
                graphics.drawImage(slotIconsSelected[i], 75 + i * 30, originY, 17);
            } else {
                graphics.drawImage(slotIcons[i], 75 + i * 30, originY, 17);
            }
        }
        GameHud.drawHorizontalArrows(graphics, 75 + tabIndex * 30, originY + 6, 30);
        switch (state) {
            case -2:
                // Help page: selected topic, scrolling help text and the following topics
                BattleMenu menu = this;
                Graphics graphics2 = graphics;
                graphics2.setFont(Fonts.font);
                int menuCount;
                if (170 / (Fonts.lineHeight + 2) >= 11) {
                    menuCount = 11;
                } else {
                    menuCount = 170 / (Fonts.lineHeight + 2);
                }
                int yOffset = (170 - (Fonts.lineHeight + 2) * menuCount) / 2;
                graphics2.setColor(12865826);
                // The selected topic is drawn as a filled header in the same place as the list's
                // first row.
                graphics2.fillRect(menu.originX - 73, menu.originY + 15 + yOffset + (Fonts.lineHeight + 2), 146, Fonts.lineHeight + 2);
                graphics2.setColor(0xFFFFFF);
                graphics2.drawString(menu.menuItems[Math.abs(menu.menuScroll + 11) % 11], menu.originX, menu.originY + yOffset + 15 + (Fonts.lineHeight + 2), 17);
                graphics2.drawImage(menu.keyImages[2], 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
                graphics2.drawImage(menu.keyImages[1], 225, 315, Graphics.BOTTOM | Graphics.RIGHT);
                graphics2.setColor(12865826);
                // The rows below the text window fill what remains down to y 240. For example,
                // originY 45 and line height 12 give (240-168)/14 = 5 topic rows and 6 separators.
                for (int i = 0; i < (240 - (menu.originY + 15 + ((Fonts.lineHeight + 2) << 1) + 80)) / (Fonts.lineHeight + 2) + 1; ++i) {
                    graphics2.drawLine(menu.originX - 72, menu.originY + 15 + yOffset + ((Fonts.lineHeight + 2) << 1) + 80 + i * (Fonts.lineHeight + 2), menu.originX + 72, menu.originY + 15 + yOffset + ((Fonts.lineHeight + 2) << 1) + 80
                            + i * (Fonts.lineHeight + 2));
                }
                graphics2.setColor(0xFFFFFF);
                for (int i = 1; i <= (240 - (menu.originY + 15 + ((Fonts.lineHeight + 2) << 1) + 80)) / (Fonts.lineHeight + 2); ++i) {
                    // Starting at i = 1 lists the topics after the selected one, wrapping past 10
                    // to 0.
                    graphics2.drawString(menu.menuItems[(Math.abs(menu.menuScroll + 11) + i) % 11], menu.originX, menu.originY + 15 + yOffset + ((Fonts.lineHeight + 2) << 1) + 80 + (i - 1) * (Fonts.lineHeight + 2) + 2, 17);
                }
                // Text starts 82 pixels below the top of this 75-pixel window, so every opened
                // topic scrolls in from below.
                graphics2.setClip(menu.originX - 75, menu.originY + yOffset + 18 + ((Fonts.lineHeight + 2) << 1), 150, 75);
                for (int i = 0; i < menu.helpLines.length; ++i) {
                    graphics2.drawString(menu.helpLines[i], menu.originX - 72, menu.originY + yOffset + ((Fonts.lineHeight + 2) << 1) + 100 + i * (Fonts.lineHeight + 2) + menu.textScroll, 20);
                }
                // While the down flag is set the text moves 5 pixels per frame instead of 1.
                if (menu.scrollDown) {
                    menu.textScroll -= 5;
                } else {
                    --menu.textScroll;
                }
                // Scrolling up adds 5 on top of the step taken above, a net 4 per frame; reaching
                // 0 jumps to the end limit, so upward scrolling wraps to the tail of the text.
                if (menu.scrollUp) {
                    menu.textScroll += 5;
                    if (menu.textScroll >= 0) {
                        menu.textScroll = -menu.helpLines.length * (Fonts.lineHeight + 2) - 90;
                    }
                }
                // Wraps to the start once the text has moved 90 pixels past its full height. For
                // example, 4 lines at line height 12 give a limit of -56-90 = -146.
                if (menu.textScroll < -menu.helpLines.length * (Fonts.lineHeight + 2) - 90) {
                    menu.textScroll = 0;
                }
                return;
            // Tab bar: shows the body of the selected tab without its in-tab key behaviour.
            case -1:
                switch (tabIndex) {
                    case 0:
                        paintDescription(graphics);
                        return;
                    case 1:
                        paintVolumeBar(graphics);
                        return;
                    case 2:
                        paintMenuList(graphics);
                        return;
                    case 3:
                        paintChoiceButtons(graphics);
                    default:
                }
                return;
            // State 0 draws the briefing, the same as tab 0's preview.
            case 0:
                paintDescription(graphics);
                return;
            case 1:
                paintVolumeBar(graphics);
                return;
            case 2:
                paintMenuList(graphics);
                return;
            case 3:
                paintChoiceButtons(graphics);
                return;
            default:
        }
    }

    /**
     * Clears the held-key flags for volume and help scrolling; until this is called, those flags
     * act on every paint.
     */
    public final void resetFlags() {
        volumeDown = false;
        volumeUp = false;
        scrollUp = false;
        scrollDown = false;
    }

    /**
     * Stores the battle figures and picks the briefing texts for GameState.targetLevel. Levels 0
     * to 20 map to the same index, level 26 uses entry 21, and any other level uses entry 0.
     * infoIndex gets the same value, so the topic image matches the texts.
     */
    public final void loadInfo(int partyCount, int foeCount, int partyHp, int foeHp,
                               int partyTotal, int foeTotal) {
        this.partyCount = partyCount;
        this.foeCount = foeCount;
        this.partyHp = partyHp;
        this.foeHp = foeHp;
        this.partyTotal = partyTotal;
        this.foeTotal = foeTotal;
        BattleMenu menu = this;
        int chapter = GameState.targetLevel;
        menu.infoIndex = GameState.targetLevel;
        // Clamping comes first, so 26 is set to 0 here and then overridden below.
        if (chapter < 0 || chapter > 20) {
            chapter = 0;
            menu.infoIndex = 0;
        }
        // Chapter 26 uses the last entry of the text tables
        if (GameState.targetLevel == 26) {
            chapter = 21;
            menu.infoIndex = 21;
        }
        // Story text breaks on '/' and wraps at 150 pixels, the width of the story window in
        // paintDescription.
        menu.descLines = Geometry.splitText(Fonts.font, menu.storyTexts[chapter], '/', 150);
        // Objective and defeat lines are kept whole; paintDescription scrolls them sideways
        // instead of wrapping them.
        menu.descTitle = menu.objectiveTexts[chapter];
        menu.descFooter = menu.defeatTexts[chapter];
    }
}
