/*
 * Runs the banner animations shown around a battle, plus the victory reward screen and the defeat
 * screen, as one state machine held in the static currentState. setState loads the images or
 * sprite a state needs. For the victory state it also picks and grants the reward for
 * GameState.targetLevel. render is called once per frame and advances the banner counters, while
 * onKeyPressed acts only in the victory and defeat states. On victory, a key press writes party
 * stats back, moves the battle bag into the main game bag and starts the next load. The band
 * animations share slideY with the two band helpers, which use it to size a clip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.MyMid;

public final class CgTransition {
    /**
     * Static, so every instance shares one state. -1 is the idle value no case handles: render and
     * onKeyPressed do nothing, and any later setState call passes its same-state check.
     * onKeyPressed writes -1 directly on some victory paths without going through setState.
     */
    private static byte currentState = -1;

    /**
     * Picture for the current state: one of the rd_ banners for states 1, 2, 6 and 7, cg_win for
     * state 4 and cg_lost for state 5. In states 4 and 5, render returns early while it is null.
     */
    private Image background = null;
    private Image restRoundImage = null;
    private Image backImage = null;

    /**
     * Animated sprite for states 0 and 3. render only draws it in state 0, and builds it there if
     * it is still null.
     */
    private Sprite startSprite = null;

    /**
     * Counts render calls since the state was entered. The banner states split it into phases:
     * opening on frames 1–19, holding on 20–39, closing on 40–59, and no bands from 60 on. Only
     * setState for states 0, 1, 2, 3, 6 and 7 resets it.
     */
    private int frameCounter = 0;
    /**
     * Horizontal centre of the banner image. It is reset to 0 on every state change and moves
     * right 20 per frame. It is capped at 120 while opening and keeps growing uncapped while
     * closing, so from 120 the 20 closing frames end at 520.
     */
    private int imageX;

    /**
     * Half-height of the visible band strip, kept between 0 and -13. Opening subtracts 2 per frame
     * and clamps at -13, reached on the 7th frame when -14 is clamped. Closing adds 2 per frame
     * and clamps at 0.
     */
    private int slideY;
    /**
     * Heights of the five stacked bands. They sum to 26, exactly twice the largest half-height of
     * 13, so a fully open clip shows every band and nothing more. Both colour arrays are read by
     * the same index, so all three arrays must keep the same length.
     */
    private int[] bandHeights = new int[]{3, 5, 10, 5, 3};
    private int[] lightBandColors = new int[]{0x0883ED, 0x5DF1FD, 0xFFFFFF, 0x5DF1FD, 0x0883ED};
    /**
     * The red palette is used by states 2, 6 and 7; the other palette by states 0, 1 and 3.
     */
    private int[] redBandColors = new int[]{0xFF1E00, 0xFF5D8B, 0xFFFFFF, 0xFF5D8B, 0xFF1E00};

    // 奖励界面字段
    private int selection = 0;
    private Image titleImage;
    private Image rewardTopImage;
    private Image rewardIconImage;
    /**
     * rewardType selects how the grant in setState is made: 2 adds weapons, 3 adds accessories and
     * 4 adds gold. Any other value, such as 0, grants nothing. rewardIndex picks the item slot,
     * and rewardAmount is the count or gold sum that render also prints.
     */
    private int rewardType;
    private int rewardIndex;
    private int rewardAmount;

    /**
     * Switches to a new state and prepares its resources. Calling it with the state already
     * current does nothing. That keeps a repeated setState(4) from granting the reward twice, and
     * a repeated banner state from restarting its animation.
     */
    public final void setState(byte newState) {
        if (currentState == newState) {
            return;
        }
        imageX = 0;
        currentState = newState;
        switch (newState) {
            case 1:
                frameCounter = 0;
                slideY = 0;
                // States 1, 2, 6 and 7 differ only in which banner image they load. Each restarts
                // the animation from frame 0 with the bands closed.
                background = ImageLoader.load("/cg_res/rd_0.png");
                return;
            case 2:
                frameCounter = 0;
                slideY = 0;
                background = ImageLoader.load("/cg_res/rd_1.png");
                return;
            case 6:
                frameCounter = 0;
                slideY = 0;
                background = ImageLoader.load("/cg_res/rd_2.png");
                return;
            case 7:
                frameCounter = 0;
                slideY = 0;
                background = ImageLoader.load("/cg_res/rd_3.png");
                return;
            case 0:
                frameCounter = 0;
                slideY = 0;
                // A new sprite is made on each entry to states 0 and 3. Unlike the lazy creation
                // in render, no action is set here.
                startSprite = new Sprite("/cg_res/rd_start.sprite", "/cg_res/rd_start.png");
                return;
            case 3:
                frameCounter = 0;
                slideY = 0;
                startSprite = new Sprite("/cg_res/rd_start.sprite", "/cg_res/rd_start.png");
                return;
            // Unlike the banner states, this case does not reset frameCounter or slideY, and the
            // victory screen does not read them.
            case 4:
                // 初始化胜利界面（战斗胜利后的奖励展示）
                background = ImageLoader.load("/cg_res/cg_win.png");
                // 根据战斗结果设置奖励
                switch (GameState.targetLevel) {
                    // Each targetLevel maps to a fixed reward. Money rewards use the shared money
                    // icon and label, and item rewards use the slot's own icon and name image. For
                    // example, level 12 gives one weapon from slot 7, and levels 14, 16, 18 and 20
                    // give 2, 3, 4 and 5 of that same slot.
                    case 0:
                        rewardType = 4;
                        rewardIndex = 0;
                        rewardAmount = 2000;
                        rewardTopImage = WareUi.moneyIcon;
                        rewardIconImage = WareUi.moneyLabel;
                        break;
                    case 1:
                        rewardType = 4;
                        rewardIndex = 0;
                        rewardAmount = 3000;
                        rewardTopImage = WareUi.moneyIcon;
                        rewardIconImage = WareUi.moneyLabel;
                        break;
                    case 2:
                        rewardType = 3;
                        rewardIndex = 14;
                        rewardAmount = 1;
                        // rewardIndex must be a valid index into both accessoryIcons and
                        // accessoryNameImages.
                        rewardTopImage = WareUi.accessoryIcons[rewardIndex];
                        rewardIconImage = WareUi.accessoryNameImages[rewardIndex];
                        break;
                    case 3:
                        rewardType = 3;
                        rewardIndex = 11;
                        rewardAmount = 1;
                        rewardTopImage = WareUi.accessoryIcons[rewardIndex];
                        rewardIconImage = WareUi.accessoryNameImages[rewardIndex];
                        break;
                    case 4:
                        rewardType = 3;
                        rewardIndex = 10;
                        rewardAmount = 1;
                        rewardTopImage = WareUi.accessoryIcons[rewardIndex];
                        rewardIconImage = WareUi.accessoryNameImages[rewardIndex];
                        break;
                    case 5:
                        rewardType = 3;
                        rewardIndex = 12;
                        rewardAmount = 1;
                        rewardTopImage = WareUi.accessoryIcons[rewardIndex];
                        rewardIconImage = WareUi.accessoryNameImages[rewardIndex];
                        break;
                    case 6:
                        rewardType = 3;
                        rewardIndex = 8;
                        rewardAmount = 1;
                        rewardTopImage = WareUi.accessoryIcons[rewardIndex];
                        rewardIconImage = WareUi.accessoryNameImages[rewardIndex];
                        break;
                    case 7:
                        rewardType = 4;
                        rewardIndex = 0;
                        rewardAmount = 2500;
                        rewardTopImage = WareUi.moneyIcon;
                        rewardIconImage = WareUi.moneyLabel;
                        break;
                    case 8:
                        rewardType = 4;
                        rewardIndex = 0;
                        rewardAmount = 3000;
                        rewardTopImage = WareUi.moneyIcon;
                        rewardIconImage = WareUi.moneyLabel;
                        break;
                    case 9:
                        rewardType = 4;
                        rewardIndex = 0;
                        rewardAmount = 4000;
                        rewardTopImage = WareUi.moneyIcon;
                        rewardIconImage = WareUi.moneyLabel;
                        break;
                    case 10:
                        rewardType = 4;
                        rewardIndex = 0;
                        rewardAmount = 5000;
                        rewardTopImage = WareUi.moneyIcon;
                        rewardIconImage = WareUi.moneyLabel;
                        break;
                    case 11:
                        rewardType = 4;
                        rewardIndex = 0;
                        rewardAmount = 1000;
                        rewardTopImage = WareUi.moneyIcon;
                        rewardIconImage = WareUi.moneyLabel;
                        break;
                    case 12:
                        rewardType = 2;
                        rewardIndex = 7;
                        rewardAmount = 1;
                        rewardTopImage = WareUi.weaponIcons[rewardIndex];
                        rewardIconImage = WareUi.weaponNameImages[rewardIndex];
                        break;
                    case 13:
                        rewardType = 4;
                        rewardIndex = 0;
                        rewardAmount = 2000;
                        rewardTopImage = WareUi.moneyIcon;
                        rewardIconImage = WareUi.moneyLabel;
                        break;
                    case 14:
                        rewardType = 2;
                        rewardIndex = 7;
                        rewardAmount = 2;
                        rewardTopImage = WareUi.weaponIcons[rewardIndex];
                        rewardIconImage = WareUi.weaponNameImages[rewardIndex];
                        break;
                    case 15:
                        rewardType = 4;
                        rewardIndex = 0;
                        rewardAmount = 3000;
                        rewardTopImage = WareUi.moneyIcon;
                        rewardIconImage = WareUi.moneyLabel;
                        break;
                    case 16:
                        rewardType = 2;
                        rewardIndex = 7;
                        rewardAmount = 3;
                        rewardTopImage = WareUi.weaponIcons[rewardIndex];
                        rewardIconImage = WareUi.weaponNameImages[rewardIndex];
                        break;
                    case 17:
                        rewardType = 4;
                        rewardIndex = 0;
                        rewardAmount = 4000;
                        rewardTopImage = WareUi.moneyIcon;
                        rewardIconImage = WareUi.moneyLabel;
                        break;
                    case 18:
                        rewardType = 2;
                        rewardIndex = 7;
                        rewardAmount = 4;
                        rewardTopImage = WareUi.weaponIcons[rewardIndex];
                        rewardIconImage = WareUi.weaponNameImages[rewardIndex];
                        break;
                    case 19:
                        rewardType = 4;
                        rewardIndex = 0;
                        rewardAmount = 5000;
                        rewardTopImage = WareUi.moneyIcon;
                        rewardIconImage = WareUi.moneyLabel;
                        break;
                    case 20:
                        rewardType = 2;
                        rewardIndex = 7;
                        rewardAmount = 5;
                        rewardTopImage = WareUi.weaponIcons[rewardIndex];
                        rewardIconImage = WareUi.weaponNameImages[rewardIndex];
                        break;
                    case 26:
                        // Once lessons[5] is 1 the type becomes 0, so the grant switch below skips
                        // this reward and render hides the panel. onKeyPressed sets that flag when
                        // this screen is left.
                        rewardType = SaveSlots.lessons[5] != 1 ? 4 : 0; // given once, as render shows it once
                        rewardIndex = 0;
                        rewardAmount = 5000;
                        rewardTopImage = WareUi.moneyIcon;
                        rewardIconImage = WareUi.moneyLabel;
                        break;
                }
                // 添加奖励到背包
                switch (rewardType) {
                    // The grant happens as soon as the screen is entered, into the battle bag and
                    // the wallet. onKeyPressed later moves these into the main game's bag and
                    // money.
                    case 2: // 武器
                        Game.scene.battle.bag.addWeapon(rewardIndex, rewardAmount);
                        break;
                    case 3: // 道具
                        Game.scene.battle.bag.addAccessory(rewardIndex, rewardAmount);
                        break;
                    case 4: // 铜钱
                        Wallet.addGold(rewardAmount);
                        break;
                }
                selection = 0;
                // render draws the reward panel only when this title image is non-null.
                titleImage = ImageLoader.load("/restmenu/renwu_5.png");
                return;
            case 5:
                // 初始化失败界面
                background = ImageLoader.load("/cg_res/cg_lost.png");
                // render draws both prompt images along the bottom edge of the defeat screen.
                restRoundImage = ImageLoader.load("/cg_res/cg_restround.png");
                backImage = ImageLoader.load("/cg_res/cg_back.png");
                return;
        }
    }

    /**
     * Only states 4 and 5 react to keys. In state 4 any key value, including ones no case names,
     * confirms the victory. In state 5 only -7 and -6 have an effect.
     */
    public final void onKeyPressed(int key) {
        switch (currentState) {
            case 4: // 胜利界面
                int i = 0;
                BattleUnit actor;
                // actor.roleId indexes both roleStats and rolesData, so every NPC that passes the
                // camp check needs a valid roster id.
                while (i < Game.scene.battle.field.npcs.length) {
                    actor = Game.scene.battle.field.npcs[i];
                    // HP and MP are written back only for members whose state is -1. The other
                    // members keep the values already in roleStats. The level and exp reached go
                    // to the role's roster row, which the camp, the next party and a save read.
                    if (actor.getCamp() == -1) {
                        GameState.roleStats[actor.roleId][1] = actor.stats.hp;
                        GameState.roleStats[actor.roleId][2] = actor.stats.mp;
                        GameState.rolesData[actor.roleId][1] = actor.stats.level;
                        GameState.rolesData[actor.roleId][6] = actor.stats.exp;
                    }
                    i++;
                }
                
                // 上交金钱
                Money.amount = Wallet.gold;
                
                // 清空仓库
                MyMid.instance.game.bag.wares.removeAllElements();
                // The main bag lists are cleared first so the copy below replaces their contents
                // rather than appending to them. The assignment just above replaces Money.amount
                // outright with the wallet total, which already includes any gold reward.
                MyMid.instance.game.bag.weapons.removeAllElements();
                MyMid.instance.game.bag.armors.removeAllElements();
                MyMid.instance.game.bag.accessories.removeAllElements();
                
                // 复制背包数据到仓库
                for (i = 0; i < Game.scene.battle.bag.wares.size(); i++)
                    MyMid.instance.game.bag.wares.addElement(Game.scene.battle.bag.wares.elementAt(i));
                // Vector.addElement stores the same element references, in the same order, for
                // each of the four lists.
                for (i = 0; i < Game.scene.battle.bag.weapons.size(); i++)
                    MyMid.instance.game.bag.weapons.addElement(Game.scene.battle.bag.weapons.elementAt(i));
                for (i = 0; i < Game.scene.battle.bag.armors.size(); i++)
                    MyMid.instance.game.bag.armors.addElement(Game.scene.battle.bag.armors.elementAt(i));
                for (i = 0; i < Game.scene.battle.bag.accessories.size(); i++)
                    MyMid.instance.game.bag.accessories.addElement(Game.scene.battle.bag.accessories.elementAt(i));

                // 清空背包
                Game.scene.battle.bag.wares.removeAllElements();
                // The battle bag is emptied only after the copy, so swapping these two blocks
                // would lose every item.
                Game.scene.battle.bag.weapons.removeAllElements();
                Game.scene.battle.bag.armors.removeAllElements();
                Game.scene.battle.bag.accessories.removeAllElements();

                // Transition 10 is set for every level. Level 0 overrides it with 0, and levels 3
                // and 5 set 10 again.
                ScreenEffects.setTrans(10);
                // Picks where play goes next. Levels 0, 3 and 5 return to the running game with
                // Game.state 0, fire script trigger 2, 2 or 4, and set currentState to -1 so the
                // next setState is never skipped. Levels 1, 2, 4 and 6 jump to a fixed next level
                // and chapter; for example, level 1 loads level 30 in chapter 2. Levels 11 to 20
                // set missionCleared at index level minus 11 and load mode 5. Any other level
                // leaves currentState at 4.
                switch (GameState.targetLevel) {
                    case 0:
                        ScreenEffects.setTrans(0);
                        Game.state = 0;
                        currentState = -1;
                        Game.scene.battle.script.trigger(2);
                        break;
                    case 1:
                        // targetLevel is overwritten before the load, so a later retry from the
                        // defeat screen reloads the new level.
                        GameState.targetLevel = 30;
                        GameState.chapter = 2;
                        LoadingScreen.startLoad(2, GameState.targetLevel);
                        break;
                    case 2:
                        GameState.targetLevel = 31;
                        GameState.chapter = 3;
                        LoadingScreen.startLoad(2, GameState.targetLevel);
                        break;
                    case 3:
                        ScreenEffects.setTrans(10);
                        Game.state = 0;
                        currentState = -1;
                        Game.scene.battle.script.trigger(2);
                        break;
                    case 4:
                        GameState.targetLevel = 33;
                        GameState.chapter = 5;
                        LoadingScreen.startLoad(2, GameState.targetLevel);
                        break;
                    case 5:
                        ScreenEffects.setTrans(10);
                        Game.state = 0;
                        currentState = -1;
                        Game.scene.battle.script.trigger(4);
                        break;
                    case 6:
                        GameState.targetLevel = 36;
                        GameState.chapter = 7;
                        LoadingScreen.startLoad(2, GameState.targetLevel);
                        break;
                    case 11:
                        GameState.missionCleared[0] = true;
                        LoadingScreen.startLoad(5, 0);
                        break;
                    case 12:
                        GameState.missionCleared[1] = true;
                        LoadingScreen.startLoad(5, 0);
                        break;
                    case 13:
                        GameState.missionCleared[2] = true;
                        LoadingScreen.startLoad(5, 0);
                        break;
                    case 14:
                        GameState.missionCleared[3] = true;
                        LoadingScreen.startLoad(5, 0);
                        break;
                    case 15:
                        GameState.missionCleared[4] = true;
                        LoadingScreen.startLoad(5, 0);
                        break;
                    case 16:
                        GameState.missionCleared[5] = true;
                        LoadingScreen.startLoad(5, 0);
                        break;
                    case 17:
                        GameState.missionCleared[6] = true;
                        LoadingScreen.startLoad(5, 0);
                        break;
                    case 18:
                        GameState.missionCleared[7] = true;
                        LoadingScreen.startLoad(5, 0);
                        break;
                    case 19:
                        GameState.missionCleared[8] = true;
                        LoadingScreen.startLoad(5, 0);
                        break;
                    case 20:
                        GameState.missionCleared[9] = true;
                        LoadingScreen.startLoad(5, 0);
                        break;
                    case 26:
                        // The lesson flag is set and flushed before loading, so a later victory on
                        // level 26 does not grant the reward again.
                        SaveSlots.lessons[5] = 1;
                        SaveSlots.flush();
                        LoadingScreen.startLoad(1, 1);
                        break;
                }
                return;
            case 5: // 失败界面
                switch (key) {
                    case -7:// 回主菜单
                        // -7 starts load mode 1 with argument -1. -6 reloads the same targetLevel
                        // in mode 2, the same call the level jumps above use.
                        LoadingScreen.startLoad(1, -1);
                        break;
                    case -6:// 重来
                        LoadingScreen.startLoad(2, GameState.targetLevel);
                        break;
                }
                break;
        }
    }

    /**
     * Draws one frame of the current state and, for the banner states, advances their counters, so
     * it must be called once per frame.
     */
    public final void render(Graphics g, int x, int y) {
        switch (currentState) {
            case 0: // start
                frameCounter++;
                if (frameCounter < 20) {
                    slideY -= 2;
                    if (slideY < -13) slideY = -13;
                    drawLightBands(g);
                } else if (frameCounter < 40) {
                    // setState(0) already creates the sprite, so this branch runs only if the
                    // sprite is null. It also starts action 0, which setState does not.
                    if (startSprite == null) {
                        startSprite = new Sprite("/cg_res/rd_start.sprite", "/cg_res/rd_start.png");
                        startSprite.setAction(0);
                    }
                    drawLightBands(g);
                    startSprite.draw(g, 120, 152);
                    // Action 0 plays once: on its last frame the sprite switches to action 1 and
                    // this call returns without nextFrame. Any other action simply advances one
                    // frame per call.
                    switch (startSprite.getAction()) {
                        case 0:
                            if (startSprite.getFrame() >= startSprite.getFrameCount() - 1) {
                                startSprite.setAction(1);
                                return;
                            }
                            break;
                    }
                    startSprite.nextFrame();
                } else if (frameCounter < 60) {
                    // Closing from -13, slideY reaches +1 on the 7th step (frame 46), which clamps
                    // it to 0 and enters state 1. setState resets both counters, so the bands
                    // drawn just after use a zero-height clip and show nothing.
                    slideY += 2;
                    if (slideY > 0) {
                        slideY = 0;
                        setState((byte) 1);
                    }
                    drawLightBands(g);
                }
                break;
            case 1:
                // Same three phases as state 0, but the banner image slides in from x 0 to the
                // centre at 120 within 6 frames, holds there, then leaves to the right while the
                // bands close. The image is drawn after the bands so it sits on top, and it keeps
                // being drawn at its last x after frame 60. Nothing in this case leaves state 1.
                frameCounter++;
                if (frameCounter < 20) {
                    slideY -= 2;
                    if (slideY < -13) slideY = -13;
                    drawLightBands(g);
                    imageX += 20;
                    if (imageX > 120) imageX = 120;
                } else if (frameCounter < 40) {
                    drawLightBands(g);
                } else if (frameCounter < 60) {
                    slideY += 2;
                    if (slideY > 0) slideY = 0;
                    imageX += 20;
                    drawLightBands(g);
                }

                g.drawImage(background, imageX, 149, 3);
                break;
            case 2:
                // Same timing as state 1 but with the red palette. States 6 and 7 below repeat
                // this case exactly.
                frameCounter++;
                if (frameCounter < 20) {
                    slideY -= 2;
                    if (slideY < -13) slideY = -13;
                    imageX += 20;
                    if (imageX > 120) imageX = 120;
                    drawRedBands(g);
                } else if (frameCounter < 40) {
                    drawRedBands(g);
                } else if (frameCounter < 60) {
                    slideY += 2;
                    if (slideY > 0) slideY = 0;
                    drawRedBands(g);
                    imageX += 20;
                }

                g.drawImage(background, imageX, 149, 3);
                break;
            case 3:
                // Bands only: the sprite made by setState(3) is not drawn in this state.
                frameCounter++;
                if (frameCounter < 20) {
                    slideY -= 2;
                    if (slideY < -13) slideY = -13;
                    drawLightBands(g);
                } else if (frameCounter < 40) {
                    drawLightBands(g);
                } else if (frameCounter < 60) {
                    slideY += 2;
                    if (slideY > 0) slideY = 0;
                    drawLightBands(g);
                }
                break;
            case 6:
            case 7:
                frameCounter++;
                if (frameCounter < 20) {
                    slideY -= 2;
                    if (slideY < -13) slideY = -13;
                    imageX += 20;
                    if (imageX > 120) imageX = 120;
                    drawRedBands(g);
                } else if (frameCounter < 40) {
                    drawRedBands(g);
                } else if (frameCounter < 60) {
                    slideY += 2;
                    if (slideY > 0) slideY = 0;
                    drawRedBands(g);
                    imageX += 20;
                }
                g.drawImage(background, imageX, 149, 3);
                break;
            case 4: // 胜利界面（战斗胜利后的奖励展示）
                // Nothing is drawn until setState(4) has loaded cg_win.
                if (background == null) return;
                // 铺满黑色背景
                g.setColor(0x000000);
                g.fillRect(0, 0, 240, 320);
                // 绘制 cg_win.png（居中顶部，x=120）
                g.drawImage(background, 120, 0, Graphics.TOP | Graphics.HCENTER);

                // 普通奖励界面，第26场已领取时不显示
                if (GameState.targetLevel != 26 || SaveSlots.lessons[5] != 1) {
                    // The positions below are offsets from this origin. The title bar spans y
                    // 170–190, the frame and reward picture centre on (120, 205), and the lower
                    // strip spans y 222–242.
                    int selectionBoxX = 120;
                    int selectionBoxY = 170;

                    if (titleImage != null) {
                        // 绘制标题栏背景
                        g.setColor(0xB79472);
                        g.fillRect(0, 170, 240, 20);
                        // Anchor 17 is TOP|HCENTER, so the title is centred horizontally and sits
                        // 2 pixels below the top of the bar.
                        g.drawImage(titleImage, selectionBoxX, selectionBoxY + 2, 17);

                        // 绘制底板
                        g.drawImage(WareUi.iconKuangImage, selectionBoxX, selectionBoxY + 35, 3);

                        // 绘制奖励图片（居中）
                        g.drawImage(rewardTopImage, selectionBoxX, selectionBoxY + 35, 3);

                        // 画奖励背景
                        g.setColor(0x706050);
                        g.fillRect(0, 222, 240, 20);

                        // 绘制奖励图标
                        g.drawImage(rewardIconImage, selectionBoxX, selectionBoxY + 54, 24);

                        // 绘制x
                        g.drawImage(GameHud.digits[12], selectionBoxX + 2, selectionBoxY + 57, 20);

                        // 数字
                        Geometry.drawNumber(g, GameHud.digits, rewardAmount, selectionBoxX + 10, selectionBoxY + 57, true);
                    }
                }

                // 画确认提示（闪烁）
                if ((Fonts.frameCount % 20) < 10) {
                    g.setColor(0xFFFFFF);
                    g.setFont(Fonts.font);
                    g.drawString("按任意键继续", 120, 260, Graphics.TOP | Graphics.HCENTER);
                }
                break;
            case 5: // 失败界面
                if (background == null) return;
                if (restRoundImage == null) return;

                {
                    // 320 is the bottom screen edge. Both prompt images are anchored to it, one in
                    // the lower-left corner and the other, at x 240, in the lower-right.
                    int initY = 320;

                    g.setColor(0x000000);
                    g.fillRect(0, 0, 240, 320);
                    // Anchor 3 is HCENTER|VCENTER, which centres the defeat picture on the 240×320
                    // screen.
                    g.drawImage(background, 120, 160, 3);
                    g.drawImage(restRoundImage, 0, initY, 36); // LEFT | BOTTOM

                    g.drawImage(backImage, 240, initY, Graphics.RIGHT | Graphics.BOTTOM);
                }
                break;
        }
    }

    /**
     * Draws the five bands as a 26-pixel strip from y 136, clipped to rows 149 + slideY through
     * 149 - slideY. Unary minus binds before the shift, so the clip height is 2 × -slideY. With
     * slideY -13 the clip is rows 136–162, the whole strip. With -5 it is rows 144–154, only the
     * middle band. With 0 nothing shows.
     */
    private void drawLightBands(Graphics g) {
        g.setClip(0, 149 + slideY, 240, -slideY << 1);
        int y = 0;
        for (int i = 0; i < bandHeights.length; i++) {
            g.setColor(lightBandColors[i]);
            g.fillRect(0, y + 106 + 30, 240, bandHeights[i]);
            y += bandHeights[i];
        }
        // Sets the clip to the full 240×320 screen rather than back to the caller's clip, so later
        // drawing in render is unclipped.
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Same geometry as drawLightBands with the red palette, so any change to the clip or the band
     * layout must be made in both helpers.
     */
    private void drawRedBands(Graphics g) {
        g.setClip(0, 149 + slideY, 240, -slideY << 1);
        int y = 0;
        for (int i = 0; i < bandHeights.length; i++) {
            g.setColor(redBandColors[i]);
            g.fillRect(0, y + 106 + 30, 240, bandHeights[i]);
            y += bandHeights[i];
        }
        g.setClip(0, 0, 240, 320);
    }
}
