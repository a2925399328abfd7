/*
 * Runs the between-battle preparation screen: a seven-row menu leading to main-battle party
 * selection, equipment, a bag viewer, side-mission briefings, a buy/sell shop, save/load and a
 * confirm panel, plus scripted dialogue (mode 1) and story scenes (mode 2). Input arrives through
 * onKey and onKeyReleased, update drives label slides and held-key repeat, and paint draws and
 * advances slide, scroll and animation counters. Nested indices (mode, subState, then a
 * per-submenu step field) select the view, and cursor, cursorRow and scrollOffset are shared, so
 * opening a submenu resets them. enterMainMenu or enterScene must run first to load images and
 * create currentRole.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.MyMid;

/**
 * One instance keeps the cursor, slide and scroll state of all submenus in fields; onKey changes
 * them and paint reads and advances them. Edits to the party, equipment, bag, money and saves are
 * written straight into GameState, the bag, Money and SaveSlots rather than kept here.
 */
public final class WarPrepScreen implements Screen {
    /**
     * Top-level view: 0 draws the preparation menus, 1 hands keys, ticks and drawing to dialog,
     * and 2 to the story scene; it stays -1 until enterMainMenu or enterScene sets it. It is
     * static, so showDialog, showMenu and handleEvent can switch it, and every instance sees the
     * same value.
     */
    public static int mode = -1;
    /**
     * Which menu is open while mode is 0. -1 is the top menu; 0 to 6 are the submenus opened from
     * top-menu rows 0 to 6: 0 main-battle party pick, 1 equipment, 2 bag viewer, 3 side missions,
     * 4 shop, 5 save/load, and 6 the panel whose confirm starts LoadingScreen with type 1. onKey,
     * paint and setBackground all branch on it.
     */
    private int subState = -1;
    /**
     * Highlighted top-menu row, 0 to 6, wrapping at both ends; confirming a row sets subState to
     * the same number.
     */
    private int selectedIndex = 0;
    /**
     * Sub-step shared by subStates 0 and 3. For side missions 0 is the mission list, 1 the
     * briefing and 2 the party pick; the main party pick only ever uses 0.
     */
    private int step = 0;
    /**
     * Index whose meaning depends on the submenu: the role index in equipment (moved by
     * selectRole), the category in the bag and shop (0 wares, 1 weapons, 2 armors, 3 accessories),
     * the mission 0 to 9 in side missions, and save (0) or load (1) in the save menu. resetOffsets
     * zeroes it, and drawItemSlot and drawTradeDetail read it as the category.
     */
    private int cursor = 0;
    /**
     * Equipment submenu step: 1 picks a slot, 2 picks an item from the bag for that slot; 0 is
     * only set when leaving for the top menu.
     */
    private int phase = 0;
    /**
     * Equipment slot under the selector: 0 weapon, 1 armor, 2 accessory, matching columns 3, 4 and
     * 5 of currentRoleData and indexes 0 to 2 of the Role equipment arrays.
     */
    private int slotIndex = 0;
    /**
     * Highlight position within the visible window of a list or card row. The highlighted index is
     * cursorRow + scrollOffset, minus 1 in the equipment item list, whose row 0 is the remove
     * entry. Party cards allow 0 to 3, item lists 0 to 4.
     */
    private int cursorRow = 0;
    /**
     * Rows scrolled off the top of a list, or roster cards scrolled off the left; it changes only
     * once cursorRow has reached the edge of its window.
     */
    private int scrollOffset = 0;
    /**
     * Bag viewer step: 0 chooses a category with cursor, 1 browses that category's list.
     */
    private int tabMode = 0;
    /**
     * Shop step: 0 category, 1 buy or sell, 2 item list, 3 quantity panel, 4 confirmation popup
     * over the quantity panel. update repeats held quantity changes only in step 3.
     */
    private int buyPhase = 0;
    /**
     * Save menu step: 0 chooses save or load with cursor, 1 shows the two-slot panel where
     * SaveSlots.current picks the slot.
     */
    private int menuPhase = 0;
    /**
     * Portrait cache indexed by face id (not by speaker), filled on demand by showFace. Being
     * static, loaded portraits stay shared by every instance, and its 16 entries bound the ids
     * faceIds may hold.
     */
    private static Image[] faceImages;
    /**
     * Face id for each speaker index 0 to 3 handed to showFace.
     */
    private int[] faceIds;
    /**
     * Speech images per speaker index, loaded on demand by showFace and drawn once headSprite has
     * played through.
     */
    private Image[] talkImages;
    /**
     * Frame animation played over the portrait in faceAnimState 1; showFace restarts it at frame
     * 0.
     */
    private Sprite headSprite;
    /**
     * Speaker whose portrait paint draws, or -1 for none; only showFace sets it.
     */
    private int speakerIndex;
    /**
     * Portrait animation stage advanced by paint: 0 slides the portrait in, 1 plays headSprite
     * once, 2 holds its last frame and adds the speech image.
     */
    private int faceAnimState;
    /**
     * Pixels the portrait still sits right of its resting place; showFace sets it to the portrait
     * width and paint removes 20 per frame until it reaches 0.
     */
    private int faceOffset;
    private Image[] lockIcons;
    private Image checkIcon;
    private Image background;
    private Image[] borderTiles;
    private Image checkOff;
    private Image checkOn;
    /**
     * Per-row x offset of the seven top-menu rows. resetOffsets sets -25 so the rows slide in;
     * paint moves the selected row 3 px per frame toward 8 and the others toward 0.
     */
    private int[] rowSlide;
    private Image[] rowIconsSel;
    private Image[] rowIcons;
    private Image playIcon;
    private Image autoIcon;
    /**
     * Set by the first confirm on top-menu row 0 to show a prompt. A second confirm continues into
     * the battle flow, cancel only clears it, and while it is set the row highlight cannot move.
     */
    private boolean confirmEnterBattle;
    /**
     * Mission name icons: cardIcons for the highlighted mission row, cardIconsDim for the others,
     * cardIconsAlt in the first row of the briefing.
     */
    private Image[] cardIcons;
    private Image[] cardIconsDim;
    private Image[] cardIconsAlt;
    private Image[] cardIconsSelAlt;
    /**
     * Label icons for the six briefing rows, drawn top to bottom in index order.
     */
    private Image[] taskIcons;
    /**
     * Difficulty icons indexed by difficultyLevels[mission], so levels must stay within 0 to 3.
     */
    private Image[] difficultyIcons;
    /**
     * Difficulty level per mission: the constructor gives missions 0 and 1 level 0, 2 and 3 level
     * 1, 4 and 5 level 2, and 6 to 9 level 3.
     */
    private byte[] difficultyLevels;
    /**
     * Turn counts shown in the mission briefing, one per mission 0 to 9.
     */
    public static byte[] missionTurns = {18, 20, 25, 20, 28, 30, 30, 20, 40, 50};
    public static byte[] battleTurns = {18, 22, 35, 20, 30, 30, 35, 20, 30, 40, 40};
    public static byte lessonTurns = 20;
    /**
     * Chapter each mission needs: mission i opens when unlockLevels[i] <= GameState.chapter. In
     * chapter 3, missions 0 to 4 are open and 5 to 9 show lock icons and refuse confirm.
     */
    private byte[] unlockLevels;
    /**
     * Reward per mission as {kind, amount}. Kind 0 makes paint show the money icon and label with
     * the amount; any other kind shows ware 7's icon and name with the amount.
     */
    private int[][] rewardData;
    /**
     * Indexed by the mission cursor (0..9), like loseTexts and storyTexts, so each must keep 10
     * entries.
     */
    private final String[] winTexts;
    private final String[] loseTexts;
    private final String[] storyTexts;
    /**
     * Frames counted by the briefing before its texts start scrolling; it stops rising once it
     * passes 30.
     */
    private int textTimer;
    /**
     * winScroll and loseScroll move the win and lose texts left inside their 122 px boxes, and
     * storyScroll moves the story lines up inside their 50 px box; all three restart at 0 when a
     * briefing opens or closes.
     */
    private int winScroll;
    private int loseScroll;
    private int storyScroll;
    /**
     * Story text of the highlighted mission, wrapped by Geometry.splitText to panelW - 12 px when
     * the briefing opens.
     */
    private String[] storyLines;
    /**
     * Icons for the two troop fractions at the foot of the party panel.
     */
    private Image troopIconA;
    private Image troopIconB;
    /**
     * Per-row x offset of the ten mission rows, animated like rowSlide.
     */
    private int[] slotSlide;
    /**
     * Size of the full party panel drawn from the top-left corner; its description box spans
     * panelWidth - 16 px.
     */
    private int panelWidth;
    private int panelHeight;
    /**
     * Title drawn centred at the top of the party panel.
     */
    private Image headerImage;
    /**
     * Role card images: roleSelected under the cursor, roleNormal elsewhere, roleReady as a badge
     * on party members, roleEmpty in place of a role not yet joined.
     */
    private Image roleSelected;
    private Image roleNormal;
    private Image roleReady;
    private Image roleEmpty;
    /**
     * Idle-animation frame for each role id. NpcManager keeps one sprite per sprite id, so storing
     * the frame here by role id lets each card keep its own frame even when roles share a sprite.
     */
    private int[] npcFrames;
    /**
     * Size of the centred equipment, bag and shop panels; drawn at ((240 - panelW) / 2, (320 -
     * panelH) / 2), which is (24, 50).
     */
    private int panelW;
    private int panelH;
    /**
     * Size of the centred popup used for trade details, save slots and the confirm panel, which
     * places it at (40, 80).
     */
    private int smallW;
    private int smallH;
    /**
     * Small role heads, loaded on demand by drawRoleStats (indexed by role id) and drawRoleRow
     * (indexed by cursor); 18 entries.
     */
    private Image[] headIcons;
    /**
     * Label icons of the stats panels: 0 to 7 sit beside the name, hp, power, guard, level, move,
     * evade and counter values, 8 labels the description box, and 9 to 11 the three equipment
     * rows.
     */
    private Image[] sysIcons;
    /**
     * Role name images, indexed the same way as headIcons.
     */
    private Image[] nameIcons;
    /**
     * Row of GameState.rolesData being shown: [0] the id handed to statsForRole, [1] level, [2]
     * hp, [3] weapon, [4] armor, [5] accessory, with -1 for an empty slot. The row array itself is
     * held, so equipment changes written into it land in GameState.
     */
    private int[] currentRoleData;
    /**
     * Scratch Role refreshed from currentRoleData for display; equipment holds the worn items,
     * previewEquipment the item being tried in the equipment list, and drawRoleRow compares the
     * preview stat methods with the normal ones.
     */
    private Role currentRole;
    private Image removeIcon;
    private Image[] arrowIcons;
    /**
     * Accessory description for the party panel marquee, or empty when the role wears no
     * accessory.
     */
    private String description;
    /**
     * Marquee state for description in the party panel and for descLines in the equipment panel:
     * descTimer counts a 20-frame pause, then descScroll moves the text 1 px per frame.
     */
    private int descScroll;
    private int descTimer;
    /**
     * Accessory description wrapped at 60 px for the equipment panel's 66 px box, or null when
     * there is none to show.
     */
    private String[] descLines;
    /**
     * Name shown in the bar at the bottom of the screen while choosing equipment; empty on the
     * remove row.
     */
    private String itemName;
    /**
     * Per-row x offset of the four category rows in the bag viewer and the shop, animated like
     * rowSlide.
     */
    private int[] optionSlide;
    /**
     * Category labels: checkIcons for the highlighted row and as list titles, checkIconsDim for
     * the other rows.
     */
    private Image[] checkIconsDim;
    private Image[] checkIcons;
    /**
     * List index the shop uses when opening the quantity panel and when selling; moves in the shop
     * set it to cursorRow + scrollOffset.
     */
    private int selectedItem;
    private Image[] buySellIcons;
    private Image[] buySellIconsDim;
    /**
     * Row offsets for the buy and sell choice, also borrowed by the save and load choice.
     */
    private int[] buySlide;
    /**
     * Shop direction: 0 buys from ShopStock, 1 sells from the bag. It decides the list source, the
     * price column and the quantity cap.
     */
    private int tradeMode;
    /**
     * Quantity in the trade panel: 1 to 99 when buying, 1 to maxQuantity when selling; set to 1 on
     * opening the panel and on cancel.
     */
    private int tradeQuantity;
    private Image[] tradeIcons;
    /**
     * Held direction for the quantity repeat; onKey sets one flag and clears the other,
     * onKeyReleased clears both.
     */
    private boolean decreaseHeld;
    private boolean increaseHeld;
    /**
     * Updates since the direction key went down: at 0 one step is applied at once, then steps
     * resume after 10.
     */
    private int holdTicks;
    /**
     * Sell cap taken from the bag entry's count; it stays 0 when buying, where update uses 99 as
     * the cap instead.
     */
    private int maxQuantity;
    /**
     * Item id for the trade panel: the ShopStock value when buying, the bag entry's id when
     * selling.
     */
    private int tradeItemId;
    private int[] saveSlide;
    private Image[] saveIconsDim;
    private Image[] saveIcons;
    /**
     * Set by the first save onto an occupied slot so paint shows a prompt; the second confirm
     * writes the slot and cancel only clears it.
     */
    private boolean overwriteConfirm;
    private Image backIcon;
    /**
     * x offsets of the left (index 0) and right (index 1) key labels: -60 pushes a label 60 px
     * outward, 0 is its resting place.
     */
    private int[] transitionOffset;
    /**
     * Slide state per label: 1 moves the offset 10 px toward 0 each update, 2 means it has
     * arrived; 0 leaves the offset where setSlideTargets put it.
     */
    private int[] transitionState;
    /**
     * Dialogue box used in mode 1; loadScript gives it the third piece of the scene script.
     */
    private DialogBox dialog;
    /**
     * Script driver given the second piece of the scene script; update ticks it, and enterScene
     * and the chapter 4 battle confirm trigger its events.
     */
    private GameSettings talk;
    /**
     * Set when a purchase costs more than Money.amount; paint counts flashTicks down from 20 and
     * then leaves the shop for the menu screen.
     */
    private boolean notEnoughMoney;
    private int flashTicks;
    /**
     * Path of the loaded background; setBackground compares against it to skip reloading the same
     * image.
     */
    private String currentBg;
    /**
     * Image for drawOverlay, loaded on first use.
     */
    private Image overlayImage;
    /**
     * Text for the slot drawItemSlot is drawing; each visible slot overwrites it just before
     * drawing it.
     */
    private String hoverName;
    /**
     * Marquee offset and pause counter shared by the equipment name bar and the highlighted list
     * slot; list moves reset both so a new name starts still.
     */
    private int nameScrollX;
    private int nameScrollTimer;
    /**
     * Count held of the highlighted shop item, recomputed by drawShop on every paint and shown in
     * the trade panel's second row.
     */
    private int ownedCount;
    /**
     * Price per item set by drawTradeDetail from the buy or sell column; onKey multiplies it by
     * tradeQuantity to charge or credit Money.
     */
    private int unitPrice;

    /**
     * Fills the lookup tables and counters; images, portraits, talk and dialog come later from
     * enterMainMenu or enterScene.
     */
    public WarPrepScreen() {
        // ids[3] is never set, so speaker 3 (the shop) uses face id 0.
        int[] ids = new int[4];
        ids[0] = 1;
        ids[1] = 12;
        ids[2] = 10;
        faceIds = ids;
        speakerIndex = -1;
        faceAnimState = 0;
        faceOffset = 0;
        confirmEnterBattle = false;
        // Indexes 0 and 1 keep their default 0, so the first two missions show difficulty icon 0.
        byte[] levels = new byte[10];
        levels[2] = 1;
        levels[3] = 1;
        levels[4] = 2;
        levels[5] = 2;
        levels[6] = 3;
        levels[7] = 3;
        levels[8] = 3;
        levels[9] = 3;
        difficultyLevels = levels;
        // Example: mission 6 needs chapter 5 before it can be opened.
        unlockLevels = new byte[]{1, 1, 2, 2, 3, 4, 5, 6, 7, 8};
        // Even missions pay money rising by 1000 (mission 4 gives 3000); odd missions give kind 1
        // with amounts 1 to 5 (mission 7 gives 4).
        int[][] rewards = new int[10][];
        int[] reward0 = new int[2];
        reward0[1] = 1000;
        rewards[0] = reward0;
        rewards[1] = new int[]{1, 1};
        int[] reward2 = new int[2];
        reward2[1] = 2000;
        rewards[2] = reward2;
        rewards[3] = new int[]{1, 2};
        int[] reward4 = new int[2];
        reward4[1] = 3000;
        rewards[4] = reward4;
        rewards[5] = new int[]{1, 3};
        int[] reward6 = new int[2];
        reward6[1] = 4000;
        rewards[6] = reward6;
        rewards[7] = new int[]{1, 4};
        int[] reward8 = new int[2];
        reward8[1] = 5000;
        rewards[8] = reward8;
        rewards[9] = new int[]{1, 5};
        rewardData = rewards;
        winTexts = new String[]{"1\uff0e\u51fb\u6740\u5c71\u8d3c\u9996\u9886\u3002",
                "1\uff0e\u51fb\u6740\u6076\u8d3c\u9996\u9886\u3002",
                "1\uff0e\u6d88\u706d\u6240\u6709\u58eb\u5175\u30022\uff0e\u5269\u4f59\u5929\u6570\u4e3a0\u3002",
                "1\uff0e\u5269\u4f59\u5929\u6570\u4e3a0\u30022.\u6d88\u706d\u6240\u6709\u654c\u4eba\u3002",
                "1. \u6253\u7206\u7cae\u8f66\uff0c\u83b7\u5f97\u7cae\u8349\u3002",
                "1\uff0e\u6d88\u706d\u6240\u6709\u654c\u4eba",
                "1\uff0e\u6d88\u706d\u6240\u6709\u58eb\u5175\u30022\uff0e\u5269\u4f59\u5929\u6570\u4e3a0\u3002",
                "1\uff0e\u6d88\u706d\u6240\u6709\u58eb\u5175\u30022\uff0e\u5269\u4f59\u5929\u6570\u4e3a0\u3002",
                "1\uff0e\u51fb\u6740\u654c\u519b\u9996\u9886\u3002", "1\uff0e\u51fb\u6740\u654c\u519b\u9996\u9886"};
        loseTexts = new String[]{"1\uff0e\u5269\u4f59\u5929\u6570\u4e3a0\u30022\uff0e\u5218\u90a6\u6218\u6b7b\u3002",
                "1\uff0e\u5269\u4f59\u5929\u6570\u4e3a0\u30022\uff0e\u5218\u90a6\u6218\u6b7b\u3002",
                "1. \u7cae\u8f66\u88ab\u6253\u7206\u30022\uff0e\u5218\u90a6\u6218\u6b7b\u3002",
                "1\uff0e\u5218\u90a6\u6218\u6b7b\u3002",
                "1\uff0e\u5269\u4f59\u5929\u6570\u4e3a0\u30022\uff0e\u5218\u90a6\u6218\u6b7b\u3002",
                "1\uff0e\u5269\u4f59\u5929\u6570\u4e3a0\u30022\uff0e\u5218\u90a6\u6218\u6b7b\u3002",
                "1. \u7cae\u8f66\u88ab\u6253\u7206\u30022\uff0e\u5218\u90a6\u6218\u6b7b\u3002",
                "1\uff0e\u5218\u90a6\u6218\u6b7b\u3002",
                "1\uff0e\u5269\u4f59\u5929\u6570\u4e3a0\u30022\uff0e\u5218\u90a6\u6218\u6b7b\u3002",
                "1\uff0e\u5269\u4f59\u5929\u6570\u4e3a0\u30022\uff0e\u5218\u90a6\u6218\u6b7b\u3002"};
        storyTexts = new String[]{"\u5c71\u8d3c\u56db\u5904\u4f5c\u4e71\uff0c\u7cae\u8349\u8f8e\u91cd\u8fd0\u8f93\u5f97\u4e0d\u5230\u4fdd\u8bc1\u3002\u6211\u4e49\u519b\u5e94\u8fc5\u901f\u527f\u706d\u3002",
                "\u6076\u8d3c\u9996\u9886\u5360\u636e\u7740\u5468\u904d\u636e\u70b9\uff0c\u65e5\u540e\u5fc5\u4e3a\u5fc3\u8179\u5927\u60a3\u3002\u6211\u4e49\u519b\u5e94\u8fc5\u901f\u8ba8\u4f10\u3002",
                "\u7cae\u8349\u8f8e\u91cd\u5fc5\u987b\u7acb\u5373\u8fd0\u5f80\u5176\u4ed6\u636e\u70b9\u4ee5\u505a\u8865\u5145\uff0c\u4f46\u6050\u534a\u8def\u6709\u5931\uff0c\u8fd8\u8bf7\u62a4\u9001\u4e00\u4e0b\u3002",
                "\u636e\u63a2\u5b50\u6765\u62a5\uff0c\u6709\u4e00\u80a1\u52bf\u529b\u6b63\u5728\u5411\u6211\u636e\u70b9\u79fb\u52a8\uff0c\u8bf7\u52a1\u5fc5\u8981\u9632\u5b88\u597d\u636e\u70b9\u3002",
                "\u6b63\u5728\u884c\u519b\u9014\u4e2d\u9047\u89c1\u695a\u519b\u62bc\u8fd0\u7cae\u8349\u7684\u90e8\u961f\uff0c\u6211\u519b\u8981\u62a2\u593a\u4ed6\u4eec\u7684\u7cae\u8349\uff01\u5e76\u6d88\u706d\u654c\u4eba\uff01",
                "\u6076\u8d3c\u9996\u9886\u5360\u636e\u7740\u5468\u904d\u636e\u70b9\uff0c\u5df2\u7ecf\u628a\u6211\u519b\u5305\u56f4\u3002\u6211\u4e49\u519b\u5e94\u8fc5\u901f\u8ba8\u4f10\uff0c\u6740\u51fa\u91cd\u56f4\u3002",
                "\u7cae\u8349\u8f8e\u91cd\u5fc5\u987b\u7acb\u5373\u8fd0\u5f80\u5176\u4ed6\u636e\u70b9\u4ee5\u505a\u8865\u5145\uff0c\u4f46\u6050\u534a\u8def\u6709\u5931\uff0c\u8fd8\u8bf7\u62a4\u9001\u4e00\u4e0b\u3002",
                "\u636e\u63a2\u5b50\u6765\u62a5\uff0c\u6709\u4e00\u80a1\u52bf\u529b\u6b63\u5728\u5411\u6211\u636e\u70b9\u79fb\u52a8\uff0c\u8bf7\u52a1\u5fc5\u8981\u9632\u5b88\u597d\u636e\u70b9\u3002",
                "\u6211\u519b\u5df2\u7ecf\u88ab\u5305\u56f4\uff0c\u6211\u4eec\u8981\u51b2\u51fa\u91cd\u56f4\uff0c\u594b\u52c7\u6740\u654c\uff01",
                "\u4e00\u4e3e\u62ff\u4e0b\u6b64\u57ce\u6c60\uff01\u80dc\u5229\u5c31\u5728\u773c\u524d\u4e86\uff01"};
        textTimer = 0;
        winScroll = 0;
        loseScroll = 0;
        storyScroll = 0;
        // The party panel is drawn from (0, 0) across the full 240 px width and stops 30 px above
        // the bottom of the 320 px screen.
        panelWidth = 240;
        panelHeight = 290;
        // One frame counter per role id; 18 matches the sizes of nameIcons, headIcons and the
        // party flag array built in handleEvent.
        npcFrames = new int[18];
        panelW = 192;
        panelH = 220;
        smallW = 160;
        smallH = 160;
        currentRoleData = null;
        currentRole = null;
        description = "";
        descScroll = 0;
        descTimer = 0;
        descLines = null;
        itemName = "";
        selectedItem = 0;
        tradeMode = 0;
        tradeQuantity = 0;
        decreaseHeld = false;
        increaseHeld = false;
        holdTicks = 0;
        maxQuantity = 0;
        tradeItemId = 0;
        overwriteConfirm = false;
        // Index 0 drives the left key label, index 1 the right one.
        transitionOffset = new int[2];
        transitionState = new int[2];
        notEnoughMoney = false;
        flashTicks = 0;
        currentBg = "";
        hoverName = "";
        nameScrollX = 0;
        nameScrollTimer = 0;
        ownedCount = 0;
        unitPrice = 0;
    }

    /**
     * Opens the top menu. Images load first because resetState calls showFace(0), which needs
     * faceImages, talkImages and headSprite to exist; then the lists and indices are reset and a
     * fresh currentRole replaces any old one. Chapters 4 and 6 also prepare talk and dialog and
     * load scripts 103 and 106; other chapters leave talk and dialog as they were, possibly null.
     */
    public final void enterMainMenu() {
        loadImages();
        loadWareImages();
        resetOffsets();
        resetState();
        mode = 0;
        currentRole = new Role();
        // The chapter 4 battle confirm in onKey calls talk.trigger(1), which relies on talk having
        // been created here.
        if (GameState.chapter == 4) {
            if (talk == null) {
                talk = new GameSettings();
            }
            // reset runs before attach and before loadScript hands over new text, so the reused
            // object starts clean each time the menu opens.
            talk.reset();
            talk.attach(this);
            if (dialog == null) {
                dialog = new DialogBox();
            }
            dialog.reset();
            loadScript(103);
            return;
        }
        if (GameState.chapter == 6) {
            if (talk == null) {
                talk = new GameSettings();
            }
            talk.reset();
            talk.attach(this);
            if (dialog == null) {
                dialog = new DialogBox();
            }
            dialog.reset();
            loadScript(106);
        }
    }

    /**
     * Starts story mode for a scene. talk and dialog must exist before loadScript gives them the
     * scene's pieces, resetState runs before setTrans(10) so its own setTrans(0) does not cancel
     * the effect, and trigger(0) then starts the scene.
     */
    public final void enterScene(int sceneId) {
        if (talk == null) {
            talk = new GameSettings();
        }
        talk.reset();
        talk.attach(this);
        if (dialog == null) {
            dialog = new DialogBox();
        }
        dialog.reset();
        loadImages();
        loadWareImages();
        resetOffsets();
        resetState();
        loadScript(sceneId);
        currentRole = new Role();
        mode = 2;
        ScreenEffects.setTrans(10);
        talk.trigger(0);
        // Scenes 103 and 104 use bg_3 instead of the bg_0 set by loadImages; currentBg records the
        // path so setBackground notices later changes.
        if (sceneId == 104 || sceneId == 103) {
            background = ImageLoader.load(currentBg = "/restmenu/bg_3.png");
        }
    }

    /**
     * Returns every submenu index to its starting value, puts the save panel back on slot 0 and
     * selects the top menu with speaker 0. showFace needs loadImages to have run first.
     */
    private void resetState() {
        step = 0;
        cursor = 0;
        phase = 0;
        slotIndex = 0;
        cursorRow = 0;
        scrollOffset = 0;
        tabMode = 0;
        buyPhase = 0;
        menuPhase = 0;
        SaveSlots.current = 0;
        selectedItem = 0;
        tradeMode = 0;
        tradeQuantity = 0;
        holdTicks = 0;
        maxQuantity = 0;
        tradeItemId = 0;
        subState = -1;
        showFace(0);
        selectedIndex = 0;
        // The left key label slides in, while the right one is set 60 px outward and stays there.
        setSlideTargets(1, 0);
        ScreenEffects.setTrans(0);
    }

    /**
     * The background is reloaded on every call and currentBg reset to bg_0; every other group
     * loads once, guarded by a null check on its first array because each group is filled
     * together.
     */
    private void loadImages() {
        background = ImageLoader.load(currentBg = "/restmenu/bg_0.png");
        if (borderTiles == null) {
            borderTiles = new Image[6];
            for (int i = 0; i < 6; i++) {
                borderTiles[i] = ImageLoader.load("/restmenu/bt_" + i + ".png");
            }
        }
        if (checkOff == null) {
            checkOff = ImageLoader.load("/restmenu/k_ck_0.png");
            checkOn = ImageLoader.load("/restmenu/k_ck_1.png");
        }
        if (rowIconsSel == null) {
            rowIconsSel = new Image[7];
            rowIcons = new Image[7];
            for (int i = 0; i < 7; i++) {
                rowIcons[i] = ImageLoader.load("/restmenu/rs_m_" + i + ".png");
                rowIconsSel[i] = ImageLoader.load("/restmenu/rs_mk_" + i + ".png");
            }
        }
        if (playIcon == null) {
            playIcon = ImageLoader.load("/restmenu/play.png");
            autoIcon = ImageLoader.load("/restmenu/auto.png");
        }
        if (cardIcons == null) {
            cardIcons = new Image[10];
            cardIconsDim = new Image[10];
            cardIconsAlt = new Image[10];
            cardIconsSelAlt = new Image[10];
            for (int i = 0; i < 10; i++) {
                cardIcons[i] = ImageLoader.load("/restmenu/m2_" + i + ".png");
                cardIconsDim[i] = ImageLoader.load("/restmenu/m2k_" + i + ".png");
                // The alternate arrays load the same files as cardIcons and cardIconsDim.
                cardIconsAlt[i] = ImageLoader.load("/restmenu/m2_" + i + ".png");
                cardIconsSelAlt[i] = ImageLoader.load("/restmenu/m2k_" + i + ".png");
            }
        }
        if (taskIcons == null) {
            taskIcons = new Image[6];
            for (int i = 0; i < taskIcons.length; i++) {
                taskIcons[i] = ImageLoader.load("/restmenu/renwu_" + i + ".png");
            }
        }
        if (difficultyIcons == null) {
            difficultyIcons = new Image[4];
            for (int i = 0; i < difficultyIcons.length; i++) {
                difficultyIcons[i] = ImageLoader.load("/restmenu/nandu_" + i + ".png");
            }
        }
        if (troopIconA == null) {
            troopIconA = ImageLoader.load("/restmenu/budui_0.png");
            troopIconB = ImageLoader.load("/restmenu/budui_1.png");
        }
        // Only allocated here; each head loads the first time drawRoleStats or drawRoleRow needs
        // it.
        if (headIcons == null) {
            headIcons = new Image[18];
        }
        if (sysIcons == null) {
            sysIcons = new Image[12];
            for (int i = 0; i < 12; i++) {
                sysIcons[i] = ImageLoader.load("/restmenu/r_sys_" + i + ".png");
            }
        }
        if (nameIcons == null) {
            nameIcons = new Image[18];
            for (int i = 0; i < 18; i++) {
                nameIcons[i] = ImageLoader.load("/restmenu/rn_" + i + ".png");
            }
        }
        if (removeIcon == null) {
            removeIcon = ImageLoader.load("/restmenu/reware.png");
        }
        if (arrowIcons == null) {
            arrowIcons = new Image[2];
            arrowIcons[0] = ImageLoader.load("/restmenu/updown_0.png");
            arrowIcons[1] = ImageLoader.load("/restmenu/updown_1.png");
        }
        if (headerImage == null) {
            headerImage = ImageLoader.load("/restmenu/chuzhengbeizhan.png");
        }
        if (checkIconsDim == null) {
            checkIconsDim = new Image[4];
            checkIcons = new Image[4];
            for (int i = 0; i < 4; i++) {
                checkIcons[i] = ImageLoader.load("/restmenu/ck_" + i + ".png");
                checkIconsDim[i] = ImageLoader.load("/restmenu/ck_k_" + i + ".png");
            }
        }
        if (buySellIcons == null) {
            buySellIcons = new Image[2];
            buySellIconsDim = new Image[2];
            buySellIcons[0] = ImageLoader.load("/restmenu/buysell_0.png");
            buySellIcons[1] = ImageLoader.load("/restmenu/buysell_1.png");
            buySellIconsDim[0] = ImageLoader.load("/restmenu/buysell_k_0.png");
            buySellIconsDim[1] = ImageLoader.load("/restmenu/buysell_k_1.png");
        }
        if (tradeIcons == null) {
            tradeIcons = new Image[5];
            for (int i = 0; i < 5; i++) {
                tradeIcons[i] = ImageLoader.load("/restmenu/buy_sys_" + i + ".png");
            }
        }
        if (saveIconsDim == null) {
            saveIconsDim = new Image[2];
            saveIcons = new Image[2];
            for (int i = 0; i < 2; i++) {
                saveIcons[i] = ImageLoader.load("/restmenu/save_" + i + ".png");
                saveIconsDim[i] = ImageLoader.load("/restmenu/save_k_" + i + ".png");
            }
        }
        if (roleSelected == null) {
            roleSelected = ImageLoader.load("/restmenu/role_xz.png");
            roleNormal = ImageLoader.load("/restmenu/role_xzk.png");
            roleReady = ImageLoader.load("/restmenu/role_xzready.png");
            roleEmpty = ImageLoader.load("/restmenu/null.png");
        }
        if (backIcon == null) {
            backIcon = ImageLoader.load("/restmenu/back.png");
        }
        // Static, so an earlier instance may already have filled it; portraits themselves load in
        // showFace.
        if (faceImages == null) {
            faceImages = new Image[16];
        }
        if (talkImages == null) {
            talkImages = new Image[4];
        }
        if (headSprite == null) {
            headSprite = new Sprite("/restmenu/head_k.sprite", "/restmenu/head_k.png");
        }
        if (lockIcons == null) {
            lockIcons = new Image[2];
            lockIcons[0] = ImageLoader.load("/restmenu/wh_0.png");
            lockIcons[1] = ImageLoader.load("/restmenu/wh_1.png");
        }
        if (checkIcon == null) {
            checkIcon = ImageLoader.load("/img/duihao.png");
        }
    }

    /**
     * Fills WareUi's shared icon tables: the arrays are allocated once, then any entry still null
     * is loaded, so later calls load nothing new. Item ids used across this screen index these
     * arrays, which limits wares to 0..7, weapons to 0..10, armors to 0..5 and accessories to
     * 0..15.
     */
    private static void loadWareImages() {
        if (ScreenEffects.imtm == null) {
            ScreenEffects.imtm = ImageLoader.load("/ui/tm.png");
        }
        if (NpcManager.icons == null) {
            // 100 slots indexed by sprite id, filled on demand by drawInfoPanel.
            NpcManager.icons = new Image[100];
            NpcManager.sprites = new Sprite[100];
        }
        if (WareUi.moneyIcon == null) {
            WareUi.moneyIcon = ImageLoader.load("/restmenu/jinqian.png");
            WareUi.moneyLabel = ImageLoader.load("/restmenu/jqname.png");
        }
        if (WareUi.weaponIcons == null) {
            WareUi.weaponIcons = new Image[11];
            WareUi.weaponNameImages = new Image[11];
            WareUi.armorNameImages = new Image[6];
            WareUi.armorIcons = new Image[6];
            WareUi.accessoryNameImages = new Image[16];
            WareUi.accessoryIcons = new Image[16];
            WareUi.wareIcons = new Image[8];
            WareUi.wareNameImages = new Image[8];
        }
        // One loop covers all four tables: it runs to the accessory length of 16, the largest, and
        // each branch first checks its own table's length; at i = 9, for example, a weapon and an
        // accessory load but no ware or armor.
        for (int i = 0; i < WareUi.accessoryIcons.length; i++) {
            if (i < WareUi.wareIcons.length) {
                if (WareUi.wareIcons[i] == null) {
                    WareUi.wareIcons[i] = ImageLoader.load("/ware/ware_icon_" + i + ".png");
                }
                if (WareUi.wareNameImages[i] == null) {
                    WareUi.wareNameImages[i] = ImageLoader.load("/ware/ware_name_" + i + ".png");
                }
            }
            if (i < WareUi.weaponIcons.length) {
                if (WareUi.weaponIcons[i] == null) {
                    WareUi.weaponIcons[i] = ImageLoader.load("/ware/wuqi_" + i + ".png");
                }
                if (WareUi.weaponNameImages[i] == null) {
                    WareUi.weaponNameImages[i] = ImageLoader.load("/ware/wq_name_" + i + ".png");
                }
            }
            if (i < WareUi.armorNameImages.length) {
                if (WareUi.armorIcons[i] == null) {
                    WareUi.armorIcons[i] = ImageLoader.load("/ware/fangju_" + i + ".png");
                }
                if (WareUi.armorNameImages[i] == null) {
                    WareUi.armorNameImages[i] = ImageLoader.load("/ware/fj_name_" + i + ".png");
                }
            }
            if (i < WareUi.accessoryIcons.length) {
                if (WareUi.accessoryIcons[i] == null) {
                    WareUi.accessoryIcons[i] = ImageLoader.load("/ware/peijian_" + i + ".png");
                }
                if (WareUi.accessoryNameImages[i] == null) {
                    WareUi.accessoryNameImages[i] = ImageLoader.load("/ware/pj_name_" + i + ".png");
                }
            }
        }
        if (WareUi.selector == null) {
            WareUi.selector = new Sprite("/ui/xuankuang.sprite", "/ui/xuankuang.png");
        }
        if (WareUi.emptySlot == null) {
            WareUi.emptySlot = ImageLoader.load("/ware/nothing.png");
        }
        if (WareUi.barIcons == null) {
            WareUi.barIcons = new Image[3];
            WareUi.barIconsSel = new Image[3];
            for (int i = 0; i < WareUi.barIcons.length; i++) {
                WareUi.barIcons[i] = ImageLoader.load("/ui/tiao_" + i + ".png");
                WareUi.barIconsSel[i] = ImageLoader.load("/ui/tiao_K_" + i + ".png");
            }
        }
    }

    /**
     * Puts every row offset at -25 so the rows of the next view slide in from the left, and
     * returns cursor to 0; the arrays are created on first use and then reused.
     */
    private void resetOffsets() {
        cursor = 0;
        if (rowSlide == null) {
            rowSlide = new int[7];
        }
        for (int i = 0; i < rowSlide.length; i++) {
            rowSlide[i] = -25;
        }
        if (slotSlide == null) {
            slotSlide = new int[10];
        }
        for (int i = 0; i < slotSlide.length; i++) {
            slotSlide[i] = -25;
        }
        if (optionSlide == null) {
            optionSlide = new int[4];
        }
        for (int i = 0; i < optionSlide.length; i++) {
            optionSlide[i] = -25;
        }
        if (buySlide == null) {
            buySlide = new int[2];
        }
        for (int i = 0; i < buySlide.length; i++) {
            buySlide[i] = -25;
        }
        if (saveSlide == null) {
            saveSlide = new int[2];
        }
        for (int i = 0; i < saveSlide.length; i++) {
            saveSlide[i] = -25;
        }
    }

    /**
     * Picks the background for subState. It returns without reloading when the path has not
     * changed.
     */
    private void setBackground(int state) {
        // Groups: the top menu, equipment, save and confirm screens use bg_0, the party pick and
        // bag bg_3, missions bg_2, and the shop bg_1. A value outside these skips the switch and
        // reloads the current path.
        switch (state) {
            case -1:
            case 1:
            case 5:
            case 6:
                if (currentBg.equals("/restmenu/bg_0.png")) {
                    return;
                }
                currentBg = "/restmenu/bg_0.png";
                break;
            case 0:
            case 2:
                if (currentBg.equals("/restmenu/bg_3.png")) {
                    return;
                }
                currentBg = "/restmenu/bg_3.png";
                break;
            case 3:
                if (currentBg.equals("/restmenu/bg_2.png")) {
                    return;
                }
                currentBg = "/restmenu/bg_2.png";
                break;
            case 4:
                if (currentBg.equals("/restmenu/bg_1.png")) {
                    return;
                }
                currentBg = "/restmenu/bg_1.png";
                break;
            default:
                break;
        }
        background = ImageLoader.load(currentBg);
    }

    public final void onKey(int key) {
        // The hold flags are handled before the view dispatch below, so these keys still reach the
        // current view's own handling as well.
        switch (key) {
            // The hold flags are set on every press, whatever screen is showing, but only update()
            // reads them, during the shop's quantity step. -4 and 54 increase, and -3 and 52
            // decrease. Resetting holdTicks makes the first update apply one step at once.
            case -4:
            case 54:
                decreaseHeld = false;
                increaseHeld = true;
                holdTicks = 0;
                break;
            case -3:
            case 52:
                decreaseHeld = true;
                increaseHeld = false;
                holdTicks = 0;
                break;
            default:
                break;
        }
        // Dispatch by view. In the menus -6, -5 and 53 confirm and -7 cancels; 48, 50, 52, 53, 54
        // and 56 are the MIDP number keys 0, 2, 4, 5, 6 and 8.
        switch (mode) {
            case 0:
                switch (subState) {
                    case -1:
                        switch (key) {
                            // Cancel on the top menu first closes an open battle prompt; otherwise
                            // it leaves this screen by switching MyMid to state 1 and the menu to
                            // screen 1.
                            case -7:
                                if (confirmEnterBattle) {
                                    confirmEnterBattle = false;
                                    return;
                                }
                                MyMid.instance.setState((byte) 1);
                                MyMid.instance.menu.setScreen(1, 0, 0);
                                break;
                            case -6:
                            case -5:
                            case 53:
                                // Each row resets its submenu's slide offsets and shows that
                                // submenu's speaker; the shared code after this switch then resets
                                // list positions, loads role 0's stats and picks the background.
                                switch (selectedIndex) {
                                    case 0:
                                        // Two-press confirm: the first press only raises the
                                        // prompt that paint draws.
                                        if (!confirmEnterBattle) {
                                            confirmEnterBattle = true;
                                            return;
                                        }
                                        confirmEnterBattle = false;
                                        // subState becomes 0 before the chapter check. For
                                        // chapters 1 and 2 a load has been started and control
                                        // still continues into the party setup below; chapter 4
                                        // hands off to the script and returns.
                                        subState = 0;
                                        switch (GameState.chapter) {
                                            case 1:
                                                startBattle();
                                                break;
                                            case 2:
                                                // Chapter 2 loads level 40 instead of the chapter
                                                // number that startBattle would use.
                                                GameState.applyParty();
                                                GameState.targetLevel = 40;
                                                LoadingScreen.startLoad(2, GameState.targetLevel);
                                                break;
                                            case 4:
                                                talk.trigger(1);
                                                return;
                                            default:
                                                break;
                                        }
                                        // The party starts empty except for the chapter's required
                                        // roles, which are flagged 1 so they show as selected and
                                        // cannot be toggled off. requiredRoles therefore needs a
                                        // row for every chapter value reaching this code.
                                        GameState.clearParty();
                                        for (int i = 0; i < RoleRestrictions.requiredRoles[GameState.chapter].length; i++) {
                                            GameState.partyFlags[RoleRestrictions.requiredRoles[GameState.chapter][i]] = 1;
                                        }
                                        resetOffsets();
                                        setSlideTargets(1, 1);
                                        showFace(-1);
                                        currentRoleData = GameState.rolesData[0];
                                        currentRole.level = currentRoleData[1];
                                        currentRole.hp = currentRoleData[2];
                                        // statsForRole takes the role id from column 0, not the
                                        // rolesData row index.
                                        currentRole.applyStats(GameState.statsForRole(currentRoleData[0]));
                                        if (currentRoleData[5] != -1) {
                                            description = BagTables.accessoryDescs[currentRoleData[5]];
                                        } else {
                                            description = "";
                                        }
                                        descScroll = 0;
                                        descTimer = 0;
                                        break;
                                    case 1:
                                        subState = 1;
                                        // Phase 1 opens on the slot list for role 0; equipment and
                                        // preview both copy columns 3 to 5, so the preview starts
                                        // equal to what is worn.
                                        phase = 1;
                                        resetOffsets();
                                        setSlideTargets(1, 1);
                                        showFace(-1);
                                        currentRoleData = GameState.rolesData[0];
                                        currentRole.level = currentRoleData[1];
                                        currentRole.hp = currentRoleData[2];
                                        currentRole.applyStats(GameState.statsForRole(currentRoleData[0]));
                                        currentRole.equipment[0] = (byte) currentRoleData[3];
                                        currentRole.equipment[1] = (byte) currentRoleData[4];
                                        currentRole.equipment[2] = (byte) currentRoleData[5];
                                        currentRole.previewEquipment[0] = currentRole.equipment[0];
                                        currentRole.previewEquipment[1] = currentRole.equipment[1];
                                        currentRole.previewEquipment[2] = currentRole.equipment[2];
                                        if (currentRoleData[5] != -1) {
                                            // Wrapped at 60 px for the 66 px description box drawn
                                            // by drawRoleRow, with '&' marking line breaks.
                                            descLines = Geometry.splitText(Fonts.font, BagTables.accessoryDescs[currentRoleData[5]], '&', 60);
                                        } else {
                                            descLines = null;
                                        }
                                        descTimer = 0;
                                        descScroll = 0;
                                        break;
                                    case 2:
                                        subState = 2;
                                        resetOffsets();
                                        setSlideTargets(1, 1);
                                        showFace(1);
                                        break;
                                    case 3:
                                        subState = 3;
                                        // The party is cleared here because a mission's required
                                        // roles are flagged only when its briefing is confirmed.
                                        GameState.clearParty();
                                        resetOffsets();
                                        setSlideTargets(1, 1);
                                        showFace(2);
                                        break;
                                    case 4:
                                        subState = 4;
                                        resetOffsets();
                                        setSlideTargets(1, 1);
                                        showFace(3);
                                        break;
                                    case 5:
                                        subState = 5;
                                        resetOffsets();
                                        setSlideTargets(1, 1);
                                        showFace(-1);
                                        break;
                                    case 6:
                                        subState = 6;
                                        resetOffsets();
                                        setSlideTargets(1, 1);
                                        showFace(-1);
                                        break;
                                    default:
                                        break;
                                }
                                // Shared tail for every row unless the battle prompt returned
                                // early: lists start at the top, currentRole shows rolesData[0],
                                // and the background follows the new subState.
                                cursorRow = 0;
                                scrollOffset = 0;
                                currentRoleData = GameState.rolesData[0];
                                currentRole.level = currentRoleData[1];
                                currentRole.hp = currentRoleData[2];
                                currentRole.applyStats(GameState.statsForRole(currentRoleData[0]));
                                setBackground(subState);
                                return;
                            // Moves down the seven rows, wrapping 6 to 0; -1 and 50 move up and
                            // wrap 0 to 6. Both are ignored while the battle prompt is showing.
                            case -2:
                            case 56:
                                if (!confirmEnterBattle) {
                                    selectedIndex++;
                                    if (selectedIndex > 6) {
                                        selectedIndex = 0;
                                    }
                                }
                                break;
                            case -1:
                            case 50:
                                if (!confirmEnterBattle) {
                                    selectedIndex--;
                                    if (selectedIndex < 0) {
                                        selectedIndex = 6;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    case 0:
                        switch (step) {
                            case 0:
                                switch (key) {
                                    // Cancel goes back to the top menu and clears the party, so
                                    // selections made here do not carry into another submenu.
                                    case -7:
                                        subState = -1;
                                        step = 0;
                                        GameState.clearParty();
                                        setSlideTargets(1, 0);
                                        setBackground(subState);
                                        showFace(0);
                                        break;
                                    case -6:
                                    case -5:
                                    case 53:
                                        // Toggle for roster slot cursorRow + scrollOffset, checked
                                        // in order: a required role refuses with a message, a role
                                        // not yet joined refuses with another, a selected role is
                                        // removed, and an unselected role is added only while
                                        // partyFull() is false.
                                        if (RoleRestrictions.isRequired(GameState.chapter, cursorRow + scrollOffset)) {
                                            GameHud.showMessage("\u5fc5\u9009\u4eba\u7269", false);
                                            break;
                                        }
                                        if (GameState.isRoleLocked(GameState.chapter, cursorRow + scrollOffset)) {
                                            GameHud.showMessage("\u89d2\u8272\u672a\u52a0\u5165", false);
                                            break;
                                        }
                                        if (GameState.partyFlags[cursorRow + scrollOffset] != 0) {
                                            GameState.partyFlags[cursorRow + scrollOffset] = 0;
                                            break;
                                        }
                                        if (!GameState.partyFull()) {
                                            GameState.partyFlags[cursorRow + scrollOffset] = 1;
                                        }
                                        break;
                                    // Four cards are visible: the cursor walks to card 3, then the
                                    // roster scrolls, stopping at its last entry. With 6 roles,
                                    // three presses reach card 3 and two more bring scrollOffset
                                    // to 2, showing roles 2 to 5.
                                    case -4:
                                    case 54:
                                        if (cursorRow < 3) {
                                            if (cursorRow + scrollOffset < GameState.roster.length - 1) {
                                                cursorRow++;
                                            }
                                            break;
                                        }
                                        if (scrollOffset < GameState.roster.length - 4) {
                                            scrollOffset++;
                                        }
                                        break;
                                    // Left mirrors right: the cursor moves first, and the roster
                                    // scrolls back only from card 0.
                                    case -3:
                                    case 52:
                                        if (cursorRow > 0) {
                                            cursorRow--;
                                            break;
                                        }
                                        if (scrollOffset > 0) {
                                            scrollOffset--;
                                        }
                                        break;
                                    // Key 48 starts the battle once the party is full; otherwise
                                    // GameState.fillParty is asked to complete it. paint blinks
                                    // the play or auto icon to match which of these will happen.
                                    case 48:
                                        if (GameState.partyFull()) {
                                            System.out.println("*******************************\u5f00\u59cb\u6218\u5f79*********************************");
                                            startBattle();
                                            break;
                                        }
                                        GameState.fillParty();
                                        System.out.println("*******************************\u4eba\u6570\u4e0d\u591f*********************************");
                                        break;
                                    default:
                                        break;
                                }
                                // Runs after every key in this step, including refused toggles and
                                // battle starts, so the stats panel follows the highlighted roster
                                // slot and its accessory marquee restarts from the left.
                                currentRoleData = GameState.rolesData[cursorRow + scrollOffset];
                                currentRole.level = currentRoleData[1];
                                currentRole.hp = currentRoleData[2];
                                currentRole.applyStats(GameState.statsForRole(currentRoleData[0]));
                                if (currentRoleData[5] != -1) {
                                    description = BagTables.accessoryDescs[currentRoleData[5]];
                                } else {
                                    description = "";
                                }
                                descScroll = 0;
                                descTimer = 0;
                                break;
                            default:
                                break;
                        }
                        return;
                    case 1:
                        // The equipPhase label lets the item-list moves break straight out of the
                        // phase switch, skipping the code after it that closes the list.
                        equipPhase: switch (phase) {
                            case 1:
                                switch (key) {
                                    // Cancel from the slot list returns to the top menu; equipment
                                    // changes were already written into rolesData and stay.
                                    case -7:
                                        phase = 0;
                                        subState = -1;
                                        step = 0;
                                        setSlideTargets(1, 0);
                                        setBackground(subState);
                                        showFace(0);
                                        break;
                                    case -6:
                                    case -5:
                                    case 53:
                                        // Opening the item list: it starts on its remove row, so
                                        // the chosen slot's preview is emptied at once and the
                                        // name bar is blanked.
                                        phase = 2;
                                        setSlideTargets(1, 1);
                                        currentRole.previewEquipment[0] = currentRole.equipment[0];
                                        currentRole.previewEquipment[1] = currentRole.equipment[1];
                                        currentRole.previewEquipment[2] = currentRole.equipment[2];
                                        switch (slotIndex) {
                                            case 0:
                                                currentRole.previewEquipment[0] = -1;
                                                break;
                                            case 1:
                                                currentRole.previewEquipment[1] = -1;
                                                break;
                                            case 2:
                                                currentRole.previewEquipment[2] = -1;
                                                break;
                                            default:
                                                break;
                                        }
                                        itemName = "";
                                        nameScrollTimer = 0;
                                        nameScrollX = 0;
                                        break;
                                    case -4:
                                    case 54:
                                        // Moves to the next or previous role marked available for
                                        // this chapter; the slot goes back to weapon and
                                        // currentRole reloads that role's worn items into both
                                        // equipment and preview.
                                        cursor = selectRole(true, cursor);
                                        slotIndex = 0;
                                        currentRoleData = GameState.rolesData[cursor];
                                        currentRole.level = currentRoleData[1];
                                        currentRole.hp = currentRoleData[2];
                                        currentRole.applyStats(GameState.statsForRole(currentRoleData[0]));
                                        currentRole.equipment[0] = (byte) currentRoleData[3];
                                        currentRole.equipment[1] = (byte) currentRoleData[4];
                                        currentRole.equipment[2] = (byte) currentRoleData[5];
                                        currentRole.previewEquipment[0] = currentRole.equipment[0];
                                        currentRole.previewEquipment[1] = currentRole.equipment[1];
                                        currentRole.previewEquipment[2] = currentRole.equipment[2];
                                        break;
                                    case -3:
                                    case 52:
                                        cursor = selectRole(false, cursor);
                                        slotIndex = 0;
                                        currentRoleData = GameState.rolesData[cursor];
                                        currentRole.level = currentRoleData[1];
                                        currentRole.hp = currentRoleData[2];
                                        currentRole.applyStats(GameState.statsForRole(currentRoleData[0]));
                                        currentRole.equipment[0] = (byte) currentRoleData[3];
                                        currentRole.equipment[1] = (byte) currentRoleData[4];
                                        currentRole.equipment[2] = (byte) currentRoleData[5];
                                        currentRole.previewEquipment[0] = currentRole.equipment[0];
                                        currentRole.previewEquipment[1] = currentRole.equipment[1];
                                        currentRole.previewEquipment[2] = currentRole.equipment[2];
                                        break;
                                    case -2:
                                    case 56:
                                        // Three slots, wrapping 2 to 0 on the way down and 0 to 2
                                        // on the way up.
                                        slotIndex++;
                                        if (slotIndex > 2) {
                                            slotIndex = 0;
                                        }
                                        break;
                                    case -1:
                                    case 50:
                                        slotIndex--;
                                        if (slotIndex < 0) {
                                            slotIndex = 2;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 2:
                                switch (key) {
                                    // Cancel changes nothing; the break reaches the list-closing
                                    // code below and returns to the slot list.
                                    case -7:
                                        break;
                                    case -6:
                                    case -5:
                                    case 53:
                                        // the first row of the list takes the item off
                                        if (scrollOffset + cursorRow == 0) {
                                            switch (slotIndex) {
                                                case 0:
                                                    // Removing puts the worn item back in the bag and
                                                    // marks the slot -1; an already empty slot is left
                                                    // alone.
                                                    if (currentRoleData[3] != -1) {
                                                        MyMid.instance.game.bag.addWeapon(currentRoleData[3], 1);
                                                        currentRoleData[3] = -1;
                                                    }
                                                    break;
                                                case 1:
                                                    if (currentRoleData[4] != -1) {
                                                        MyMid.instance.game.bag.addArmor(currentRoleData[4], 1);
                                                        currentRoleData[4] = -1;
                                                    }
                                                    break;
                                                case 2:
                                                    if (currentRoleData[5] != -1) {
                                                        MyMid.instance.game.bag.addAccessory(currentRoleData[5], 1);
                                                        currentRoleData[5] = -1;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        } else {
                                            // Row n of the list is bag entry n - 1 because row 0
                                            // is the remove row; cursorRow 2 with scrollOffset 1
                                            // picks entry 2. The id is read before one is taken
                                            // from the bag, and the worn item goes back to the bag
                                            // before the new id is written into rolesData.
                                            switch (slotIndex) {
                                                case 0: {
                                                    int itemId = MyMid.instance.game.bag.weaponAt(scrollOffset + cursorRow - 1)[0];
                                                    MyMid.instance.game.bag.removeWeaponAt(scrollOffset + cursorRow - 1, 1);
                                                    if (currentRoleData[3] != -1) {
                                                        MyMid.instance.game.bag.addWeapon(currentRoleData[3], 1);
                                                    }
                                                    currentRoleData[3] = itemId;
                                                    break;
                                                }
                                                case 1: {
                                                    int itemId = MyMid.instance.game.bag.armorAt(scrollOffset + cursorRow - 1)[0];
                                                    MyMid.instance.game.bag.removeArmorAt(scrollOffset + cursorRow - 1, 1);
                                                    if (currentRoleData[4] != -1) {
                                                        MyMid.instance.game.bag.addArmor(currentRoleData[4], 1);
                                                    }
                                                    currentRoleData[4] = itemId;
                                                    break;
                                                }
                                                case 2: {
                                                    int itemId = MyMid.instance.game.bag.accessoryAt(scrollOffset + cursorRow - 1)[0];
                                                    MyMid.instance.game.bag.removeAccessoryAt(scrollOffset + cursorRow - 1, 1);
                                                    if (currentRoleData[5] != -1) {
                                                        MyMid.instance.game.bag.addAccessory(currentRoleData[5], 1);
                                                    }
                                                    currentRoleData[5] = itemId;
                                                    break;
                                                }
                                                default:
                                                    break;
                                            }
                                        }
                                        // Worn equipment in currentRole follows the rolesData row
                                        // so the stats recalculated below include the change.
                                        currentRole.equipment[0] = (byte) currentRoleData[3];
                                        currentRole.equipment[1] = (byte) currentRoleData[4];
                                        currentRole.equipment[2] = (byte) currentRoleData[5];
                                        break;
                                    case -2:
                                    case 56: {
                                        // Bag entries in the slot's category; with the remove row
                                        // the list has listSize + 1 rows, shown five at a time.
                                        int listSize = 0;
                                        switch (slotIndex) {
                                            case 0:
                                                listSize = 0 + MyMid.instance.game.bag.weapons.size();
                                                break;
                                            case 1:
                                                listSize = 0 + MyMid.instance.game.bag.armors.size();
                                                break;
                                            case 2:
                                                listSize = 0 + MyMid.instance.game.bag.accessories.size();
                                                break;
                                            default:
                                                break;
                                        }
                                        // Row r shows entry r + scrollOffset - 1, so the cursor
                                        // moves down only while a later entry exists; with 3
                                        // weapons and no scroll it stops on row 3, which shows
                                        // entry 2.
                                        if (cursorRow < 4) {
                                            if (cursorRow + scrollOffset - 1 < listSize - 1) {
                                                cursorRow++;
                                            }
                                        } else if (scrollOffset - 1 < listSize - 5) {
                                            scrollOffset++;
                                        }
                                        // Landing on the remove row previews this slot empty and
                                        // the other two as worn, and clears the name bar.
                                        if (scrollOffset + cursorRow == 0) {
                                            switch (slotIndex) {
                                                case 0:
                                                    if (currentRole.previewEquipment[0] != -1) {
                                                        currentRole.previewEquipment[0] = -1;
                                                        currentRole.previewEquipment[1] = currentRole.equipment[1];
                                                        currentRole.previewEquipment[2] = currentRole.equipment[2];
                                                    }
                                                    break;
                                                case 1:
                                                    if (currentRole.previewEquipment[1] != -1) {
                                                        currentRole.previewEquipment[1] = -1;
                                                        currentRole.previewEquipment[0] = currentRole.equipment[0];
                                                        currentRole.previewEquipment[2] = currentRole.equipment[2];
                                                    }
                                                    break;
                                                case 2:
                                                    if (currentRole.previewEquipment[2] != -1) {
                                                        currentRole.previewEquipment[2] = -1;
                                                        currentRole.previewEquipment[1] = currentRole.equipment[1];
                                                        currentRole.previewEquipment[0] = currentRole.equipment[0];
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            itemName = "";
                                            nameScrollTimer = 0;
                                            nameScrollX = 0;
                                            break equipPhase;
                                        }
                                        // Any other row previews the highlighted bag item in this
                                        // slot with the other slots as worn; its weaponDescs,
                                        // armorDescs or accessoryDescs entry goes to the name bar.
                                        switch (slotIndex) {
                                            case 0: {
                                                int itemId = MyMid.instance.game.bag.weaponAt(scrollOffset + cursorRow - 1)[0];
                                                currentRole.previewEquipment[0] = (byte) itemId;
                                                currentRole.previewEquipment[1] = currentRole.equipment[1];
                                                currentRole.previewEquipment[2] = currentRole.equipment[2];
                                                itemName = BagTables.weaponDescs[itemId];
                                                break;
                                            }
                                            case 1: {
                                                int itemId = MyMid.instance.game.bag.armorAt(scrollOffset + cursorRow - 1)[0];
                                                currentRole.previewEquipment[1] = (byte) itemId;
                                                currentRole.previewEquipment[0] = currentRole.equipment[0];
                                                currentRole.previewEquipment[2] = currentRole.equipment[2];
                                                itemName = BagTables.armorDescs[itemId];
                                                break;
                                            }
                                            case 2: {
                                                int itemId = MyMid.instance.game.bag.accessoryAt(scrollOffset + cursorRow - 1)[0];
                                                currentRole.previewEquipment[2] = (byte) itemId;
                                                currentRole.previewEquipment[1] = currentRole.equipment[1];
                                                currentRole.previewEquipment[0] = currentRole.equipment[0];
                                                itemName = BagTables.accessoryDescs[itemId];
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                        nameScrollTimer = 0;
                                        nameScrollX = 0;
                                        break equipPhase;
                                    }
                                    case -1:
                                    case 50:
                                        // Up from row 1 scrolls while the list is scrolled, so the
                                        // cursor reaches row 0, the remove row, only at
                                        // scrollOffset 0. From cursorRow 1 and scrollOffset 2 the
                                        // next press gives scrollOffset 1 with the cursor still on
                                        // row 1.
                                        if (cursorRow > 0) {
                                            if (cursorRow == 1) {
                                                if (scrollOffset > 0) {
                                                    scrollOffset--;
                                                } else {
                                                    cursorRow--;
                                                }
                                            } else {
                                                cursorRow--;
                                            }
                                        } else if (scrollOffset > 0) {
                                            scrollOffset--;
                                        }
                                        if (scrollOffset + cursorRow == 0) {
                                            switch (slotIndex) {
                                                case 0:
                                                    if (currentRole.previewEquipment[0] != -1) {
                                                        currentRole.previewEquipment[0] = -1;
                                                        currentRole.previewEquipment[1] = currentRole.equipment[1];
                                                        currentRole.previewEquipment[2] = currentRole.equipment[2];
                                                    }
                                                    break;
                                                case 1:
                                                    if (currentRole.previewEquipment[1] != -1) {
                                                        currentRole.previewEquipment[1] = -1;
                                                        currentRole.previewEquipment[0] = currentRole.equipment[0];
                                                        currentRole.previewEquipment[2] = currentRole.equipment[2];
                                                    }
                                                    break;
                                                case 2:
                                                    if (currentRole.previewEquipment[2] != -1) {
                                                        currentRole.previewEquipment[2] = -1;
                                                        currentRole.previewEquipment[1] = currentRole.equipment[1];
                                                        currentRole.previewEquipment[0] = currentRole.equipment[0];
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            itemName = "";
                                            nameScrollTimer = 0;
                                            nameScrollX = 0;
                                            break equipPhase;
                                        }
                                        switch (slotIndex) {
                                            case 0: {
                                                int itemId = MyMid.instance.game.bag.weaponAt(scrollOffset + cursorRow - 1)[0];
                                                currentRole.previewEquipment[0] = (byte) itemId;
                                                currentRole.previewEquipment[1] = currentRole.equipment[1];
                                                currentRole.previewEquipment[2] = currentRole.equipment[2];
                                                itemName = BagTables.weaponDescs[itemId];
                                                break;
                                            }
                                            case 1: {
                                                int itemId = MyMid.instance.game.bag.armorAt(scrollOffset + cursorRow - 1)[0];
                                                currentRole.previewEquipment[1] = (byte) itemId;
                                                currentRole.previewEquipment[0] = currentRole.equipment[0];
                                                currentRole.previewEquipment[2] = currentRole.equipment[2];
                                                itemName = BagTables.armorDescs[itemId];
                                                break;
                                            }
                                            case 2: {
                                                int itemId = MyMid.instance.game.bag.accessoryAt(scrollOffset + cursorRow - 1)[0];
                                                currentRole.previewEquipment[2] = (byte) itemId;
                                                currentRole.previewEquipment[1] = currentRole.equipment[1];
                                                currentRole.previewEquipment[0] = currentRole.equipment[0];
                                                itemName = BagTables.accessoryDescs[itemId];
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                        nameScrollTimer = 0;
                                        nameScrollX = 0;
                                        break equipPhase;
                                    // Other keys keep the item list open and skip the closing
                                    // code.
                                    default:
                                        break equipPhase;
                                }
                                // cancel and confirm both leave the item list
                                phase = 1;
                                scrollOffset = 0;
                                cursorRow = 0;
                                currentRole.recalculate();
                                break;
                            default:
                                break;
                        }
                        // Description lines follow the worn accessory on the slot list and the
                        // previewed one otherwise, and their scroll restarts after every key.
                        if (phase == 1) {
                            if (currentRoleData[5] != -1) {
                                descLines = Geometry.splitText(Fonts.font, BagTables.accessoryDescs[currentRoleData[5]], '&', 60);
                            } else {
                                descLines = null;
                            }
                            descTimer = 0;
                            descScroll = 0;
                            return;
                        }
                        if (currentRole.previewEquipment[2] != -1) {
                            descLines = Geometry.splitText(Fonts.font, BagTables.accessoryDescs[currentRole.previewEquipment[2]], '&', 60);
                        } else {
                            descLines = null;
                        }
                        descTimer = 0;
                        descScroll = 0;
                        return;
                    case 2:
                        switch (tabMode) {
                            case 0:
                                switch (key) {
                                    // Cancel from the category rows returns to the top menu.
                                    case -7:
                                        subState = -1;
                                        tabMode = 0;
                                        setSlideTargets(1, 0);
                                        setBackground(subState);
                                        showFace(0);
                                        break;
                                    case -6:
                                    case -5:
                                    case 53:
                                        // Confirm opens the chosen category's list; the left key
                                        // label is set outward and not animated, while the right
                                        // one slides in.
                                        tabMode = 1;
                                        setSlideTargets(0, 1);
                                        showFace(-1);
                                        break;
                                    case -2:
                                    case 56:
                                        // Four categories, wrapping 3 to 0 going down and 0 to 3
                                        // going up.
                                        cursor++;
                                        if (cursor > 3) {
                                            cursor = 0;
                                        }
                                        break;
                                    case -1:
                                    case 50:
                                        cursor--;
                                        if (cursor < 0) {
                                            cursor = 3;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                return;
                            case 1:
                                switch (key) {
                                    // Back to the category rows with the list reset to its top and
                                    // the four rows sliding in again.
                                    case -7:
                                        tabMode = 0;
                                        cursorRow = 0;
                                        scrollOffset = 0;
                                        selectedItem = 0;
                                        setSlideTargets(1, 1);
                                        showFace(1);
                                        for (int i = 0; i < optionSlide.length; i++) {
                                            optionSlide[i] = -25;
                                        }
                                        break;
                                    case -6:
                                    case -5:
                                    // The bag list is only for viewing; confirm does nothing here.
                                    case 53:
                                        return;
                                    case -2:
                                    case 56: {
                                        // Down through the category's bag list in a five-row
                                        // window: the cursor moves to row 4, then scrolling stops
                                        // at listSize - 5. With 7 wares, the last entry, 6, ends
                                        // on row 4 at scrollOffset 2.
                                        int listSize = 0;
                                        switch (cursor) {
                                            case 0:
                                                listSize = MyMid.instance.game.bag.wares.size();
                                                break;
                                            case 1:
                                                listSize = MyMid.instance.game.bag.weapons.size();
                                                break;
                                            case 2:
                                                listSize = MyMid.instance.game.bag.armors.size();
                                                break;
                                            case 3:
                                                listSize = MyMid.instance.game.bag.accessories.size();
                                                break;
                                            default:
                                                break;
                                        }
                                        nameScrollX = 0;
                                        nameScrollTimer = 0;
                                        if (cursorRow < 4) {
                                            if (cursorRow + scrollOffset < listSize - 1) {
                                                cursorRow++;
                                            }
                                            break;
                                        }
                                        if (scrollOffset < listSize - 5) {
                                            scrollOffset++;
                                        }
                                        break;
                                    }
                                    case -1:
                                    case 50:
                                        if (cursorRow > 0) {
                                            cursorRow--;
                                        } else if (scrollOffset > 0) {
                                            scrollOffset--;
                                        }
                                        selectedItem = cursorRow + scrollOffset;
                                        nameScrollX = 0;
                                        nameScrollTimer = 0;
                                        return;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    case 3:
                        switch (step) {
                            case 0:
                                switch (key) {
                                    case -7:
                                        subState = -1;
                                        step = 0;
                                        setSlideTargets(1, 0);
                                        setBackground(subState);
                                        showFace(0);
                                        break;
                                    case -6:
                                    case -5:
                                    case 53:
                                        // A mission whose unlock chapter is above
                                        // GameState.chapter refuses with a message and stays on
                                        // the list.
                                        if (unlockLevels[cursor] > GameState.chapter) {
                                            GameHud.showMessage("\u672a\u5f00\u542f", false);
                                            break;
                                        }
                                        // Opening the briefing wraps the story to panelW - 12 =
                                        // 180 px and restarts the pause and all three text
                                        // scrolls.
                                        step = 1;
                                        setSlideTargets(1, 1);
                                        showFace(-1);
                                        textTimer = 0;
                                        winScroll = 0;
                                        loseScroll = 0;
                                        storyScroll = 0;
                                        storyLines = Geometry.splitText(Fonts.font, storyTexts[cursor], '&', panelW - 12);
                                        break;
                                    case -2:
                                    case 56:
                                        // Ten mission rows, wrapping 9 to 0 and 0 to 9, one per
                                        // entry of the mission tables.
                                        cursor++;
                                        if (cursor > 9) {
                                            cursor = 0;
                                        }
                                        break;
                                    case -1:
                                    case 50:
                                        cursor--;
                                        if (cursor < 0) {
                                            cursor = 9;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                return;
                            case 1:
                                switch (key) {
                                    case -7:
                                        // Back to the mission list; its rows slide in again and
                                        // the text scrolls restart.
                                        step = 0;
                                        setSlideTargets(1, 1);
                                        showFace(2);
                                        for (int i = 0; i < slotSlide.length; i++) {
                                            slotSlide[i] = -25;
                                        }
                                        textTimer = 0;
                                        winScroll = 0;
                                        loseScroll = 0;
                                        storyScroll = 0;
                                        break;
                                    case -6:
                                    case -5:
                                    case 53:
                                        // Confirming the briefing opens the party pick:
                                        // sideMission records the mission, the stats panel loads
                                        // the highlighted roster slot, and the party is reset to
                                        // the mission's required roles, found at requiredRoles[11
                                        // + mission].
                                        step = 2;
                                        setSlideTargets(1, 1);
                                        GameState.sideMission = cursor;
                                        currentRoleData = GameState.rolesData[cursorRow + scrollOffset];
                                        currentRole.level = currentRoleData[1];
                                        currentRole.hp = currentRoleData[2];
                                        currentRole.applyStats(GameState.statsForRole(currentRoleData[0]));
                                        currentRole.equipment[0] = (byte) currentRoleData[3];
                                        currentRole.equipment[1] = (byte) currentRoleData[4];
                                        currentRole.equipment[2] = (byte) currentRoleData[5];
                                        description = currentRoleData[5] != -1 ? BagTables.accessoryDescs[currentRoleData[5]] : "";
                                        descScroll = 0;
                                        descTimer = 0;
                                        GameState.clearParty();
                                        for (int i = 0; i < RoleRestrictions.requiredRoles[11 + GameState.sideMission].length; i++) {
                                            GameState.partyFlags[RoleRestrictions.requiredRoles[11 + GameState.sideMission][i]] = 1;
                                        }
                                        showFace(-1);
                                        break;
                                    default:
                                        break;
                                }
                                return;
                            case 2:
                                switch (key) {
                                    case -7:
                                        // Back to the briefing with the party cleared; it is
                                        // rebuilt if the briefing is confirmed again.
                                        step = 1;
                                        GameState.clearParty();
                                        setSlideTargets(1, 1);
                                        showFace(-1);
                                        break;
                                    case -6:
                                    case -5:
                                    case 53:
                                        // Same toggle as the main party pick, except that the
                                        // required-role check uses row 11 + sideMission while the
                                        // joined check still uses GameState.chapter.
                                        if (RoleRestrictions.isRequired(11 + GameState.sideMission, cursorRow + scrollOffset)) {
                                            GameHud.showMessage("\u5fc5\u9009\u4eba\u7269", false);
                                            break;
                                        }
                                        if (GameState.isRoleLocked(GameState.chapter, cursorRow + scrollOffset)) {
                                            GameHud.showMessage("\u89d2\u8272\u672a\u52a0\u5165", false);
                                            break;
                                        }
                                        if (GameState.partyFlags[cursorRow + scrollOffset] != 0) {
                                            GameState.partyFlags[cursorRow + scrollOffset] = 0;
                                            break;
                                        }
                                        if (!GameState.partyFull()) {
                                            GameState.partyFlags[cursorRow + scrollOffset] = 1;
                                        }
                                        break;
                                    case -4:
                                    case 54:
                                        if (cursorRow < 3) {
                                            if (cursorRow + scrollOffset < GameState.roster.length - 1) {
                                                cursorRow++;
                                            }
                                            break;
                                        }
                                        if (scrollOffset < GameState.roster.length - 4) {
                                            scrollOffset++;
                                        }
                                        break;
                                    case -3:
                                    case 52:
                                        if (cursorRow > 0) {
                                            cursorRow--;
                                            break;
                                        }
                                        if (scrollOffset > 0) {
                                            scrollOffset--;
                                        }
                                        break;
                                    // A full party loads level 11 + sideMission, so mission 3
                                    // loads level 14; otherwise fillParty is called.
                                    case 48:
                                        if (GameState.partyFull()) {
                                            GameState.applyParty();
                                            GameState.targetLevel = GameState.sideMission + 11;
                                            LoadingScreen.startLoad(2, GameState.targetLevel);
                                            break;
                                        }
                                        GameState.fillParty();
                                        break;
                                    default:
                                        break;
                                }
                                // Refreshes the stats panel for the highlighted slot after every
                                // key, also copying that role's worn items into currentRole.
                                currentRoleData = GameState.rolesData[cursorRow + scrollOffset];
                                currentRole.level = currentRoleData[1];
                                currentRole.hp = currentRoleData[2];
                                currentRole.applyStats(GameState.statsForRole(currentRoleData[0]));
                                currentRole.equipment[0] = (byte) currentRoleData[3];
                                currentRole.equipment[1] = (byte) currentRoleData[4];
                                currentRole.equipment[2] = (byte) currentRoleData[5];
                                description = currentRoleData[5] != -1 ? BagTables.accessoryDescs[currentRoleData[5]] : "";
                                descScroll = 0;
                                descTimer = 0;
                                break;
                            default:
                                break;
                        }
                        return;
                    case 4:
                        switch (buyPhase) {
                            case 0:
                                switch (key) {
                                    // Cancel from the category rows returns to the top menu.
                                    case -7:
                                        subState = -1;
                                        buyPhase = 0;
                                        setSlideTargets(1, 0);
                                        setBackground(subState);
                                        showFace(0);
                                        break;
                                    case -6:
                                    case -5:
                                    case 53:
                                        // Confirm keeps cursor as the category and opens the buy
                                        // or sell choice.
                                        buyPhase = 1;
                                        setSlideTargets(1, 1);
                                        break;
                                    case -2:
                                    case 56:
                                        cursor++;
                                        if (cursor > 3) {
                                            cursor = 0;
                                        }
                                        break;
                                    case -1:
                                    case 50:
                                        cursor--;
                                        if (cursor < 0) {
                                            cursor = 3;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                return;
                            case 1:
                                switch (key) {
                                    case -7:
                                        // Back to the categories; tradeMode returns to buying and
                                        // the category rows slide in again.
                                        buyPhase = 0;
                                        tradeMode = 0;
                                        setSlideTargets(1, 1);
                                        for (int i = 0; i < optionSlide.length; i++) {
                                            optionSlide[i] = -25;
                                        }
                                        break;
                                    case -6:
                                    case -5:
                                    case 53:
                                        // Confirm opens the item list for the chosen direction and
                                        // hides the portrait.
                                        buyPhase = 2;
                                        setSlideTargets(1, 1);
                                        showFace(-1);
                                        break;
                                    case -2:
                                    case 56:
                                        // Two choices, wrapping both ways.
                                        tradeMode++;
                                        if (tradeMode > 1) {
                                            tradeMode = 0;
                                        }
                                        break;
                                    case -1:
                                    case 50:
                                        tradeMode--;
                                        if (tradeMode < 0) {
                                            tradeMode = 1;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                return;
                            case 2:
                                switch (key) {
                                    case -7:
                                        // Back to the buy or sell choice with the list reset to
                                        // its first item and the shop speaker shown again.
                                        buyPhase = 1;
                                        cursorRow = 0;
                                        scrollOffset = 0;
                                        selectedItem = 0;
                                        setSlideTargets(1, 1);
                                        showFace(3);
                                        for (int i = 0; i < buySlide.length; i++) {
                                            buySlide[i] = -25;
                                        }
                                        break;
                                    case -6:
                                    case -5:
                                    case 53: {
                                        // countOf(cursor) is the list length drawShop uses when
                                        // selling; an empty category leaves the list as it is.
                                        if (tradeMode == 1 && MyMid.instance.game.bag.countOf(cursor) == 0) {
                                            return;
                                        }
                                        buyPhase = 3;
                                        maxQuantity = 0;
                                        tradeItemId = 0;
                                        // entry starts as a zeroed pair. If the category is
                                        // outside 0..3 it stays that way, and maxQuantity and
                                        // tradeItemId both become 0. A null from a bag accessor
                                        // skips the copy and leaves both at 0 too.
                                        int[] entry = new int[2];
                                        switch (tradeMode) {
                                            // Buying takes the id from the category's ShopStock
                                            // table at selectedItem; maxQuantity stays 0 because
                                            // update caps buying at 99 instead.
                                            case 0:
                                                switch (cursor) {
                                                    case 0:
                                                        tradeItemId = ShopStock.wares[selectedItem];
                                                        break;
                                                    case 1:
                                                        tradeItemId = ShopStock.weapons[selectedItem];
                                                        break;
                                                    case 2:
                                                        tradeItemId = ShopStock.armors[selectedItem];
                                                        break;
                                                    case 3:
                                                        tradeItemId = ShopStock.accessories[selectedItem];
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            case 1:
                                                switch (cursor) {
                                                    case 0:
                                                        entry = MyMid.instance.game.bag.wareAt(selectedItem);
                                                        break;
                                                    case 1:
                                                        entry = MyMid.instance.game.bag.weaponAt(selectedItem);
                                                        break;
                                                    case 2:
                                                        entry = MyMid.instance.game.bag.armorAt(selectedItem);
                                                        break;
                                                    case 3:
                                                        entry = MyMid.instance.game.bag.accessoryAt(selectedItem);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                if (entry != null) {
                                                    // When selling, the quantity cap is the count held
                                                    // (entry[1]). tradeItemId takes the item id
                                                    // (entry[0]), and drawTradeDetail uses that id to
                                                    // find the icon and the sell price.
                                                    maxQuantity = entry[1];
                                                    tradeItemId = entry[0];
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        // The quantity starts at 1 whether buying or selling;
                                        // update changes it while a direction key is held.
                                        tradeQuantity = 1;
                                        break;
                                    }
                                    case -2:
                                    case 56: {
                                        // Down moves through the shop list (ShopStock when buying,
                                        // the bag when selling) in the same five-row window and
                                        // sets selectedItem to the highlighted index; with 9
                                        // entries, cursorRow 4 and scrollOffset 4 highlight item
                                        // 8.
                                        int listSize = 0;
                                        switch (tradeMode) {
                                            case 0:
                                                switch (cursor) {
                                                    case 0:
                                                        listSize = ShopStock.wares.length;
                                                        break;
                                                    case 1:
                                                        listSize = ShopStock.weapons.length;
                                                        break;
                                                    case 2:
                                                        listSize = ShopStock.armors.length;
                                                        break;
                                                    case 3:
                                                        listSize = ShopStock.accessories.length;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                if (cursorRow < 4) {
                                                    if (cursorRow + scrollOffset < listSize - 1) {
                                                        cursorRow++;
                                                    }
                                                } else if (scrollOffset < listSize - 5) {
                                                    scrollOffset++;
                                                }
                                                selectedItem = cursorRow + scrollOffset;
                                                break;
                                            case 1:
                                                switch (cursor) {
                                                    case 0:
                                                        listSize = MyMid.instance.game.bag.wares.size();
                                                        break;
                                                    case 1:
                                                        listSize = MyMid.instance.game.bag.weapons.size();
                                                        break;
                                                    case 2:
                                                        listSize = MyMid.instance.game.bag.armors.size();
                                                        break;
                                                    case 3:
                                                        listSize = MyMid.instance.game.bag.accessories.size();
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                if (cursorRow < 4) {
                                                    if (cursorRow + scrollOffset < listSize - 1) {
                                                        cursorRow++;
                                                    }
                                                } else if (scrollOffset < listSize - 5) {
                                                    scrollOffset++;
                                                }
                                                selectedItem = cursorRow + scrollOffset;
                                                break;
                                            default:
                                                break;
                                        }
                                        // A new highlight restarts its name marquee from the left.
                                        nameScrollX = 0;
                                        nameScrollTimer = 0;
                                        break;
                                    }
                                    case -1:
                                    case 50:
                                        // Up works the same for both lists: the cursor moves first
                                        // and the list scrolls back only from row 0.
                                        switch (tradeMode) {
                                            case 0:
                                                if (cursorRow > 0) {
                                                    cursorRow--;
                                                } else if (scrollOffset > 0) {
                                                    scrollOffset--;
                                                }
                                                selectedItem = cursorRow + scrollOffset;
                                                break;
                                            case 1:
                                                if (cursorRow > 0) {
                                                    cursorRow--;
                                                } else if (scrollOffset > 0) {
                                                    scrollOffset--;
                                                }
                                                selectedItem = cursorRow + scrollOffset;
                                                break;
                                            default:
                                                break;
                                        }
                                        nameScrollX = 0;
                                        nameScrollTimer = 0;
                                        break;
                                    default:
                                        break;
                                }
                                return;
                            case 3:
                                switch (key) {
                                    case -7:
                                        // Cancel closes the quantity panel and resets the
                                        // quantity.
                                        buyPhase = 2;
                                        tradeQuantity = 1;
                                        break;
                                    case -6:
                                    case -5:
                                    case 53:
                                        // Confirm raises a popup whose text differs for buying and
                                        // selling; the quantity panel stays drawn beneath it.
                                        if (tradeMode == 0) {
                                            buyPhase = 4;
                                            GameHud.showPopup("    \u662f\u5426\u8d2d\u4e70    ");
                                            break;
                                        }
                                        buyPhase = 4;
                                        GameHud.showPopup("    \u786e\u5b9a\u8d29\u5356    ");
                                        break;
                                    default:
                                        break;
                                }
                                return;
                            case 4:
                                switch (key) {
                                    case -7:
                                        // Cancel closes the popup and returns to the list with the
                                        // quantity reset.
                                        buyPhase = 2;
                                        tradeQuantity = 1;
                                        GameHud.closePopup();
                                        break;
                                    case -6:
                                    case -5:
                                    case 53:
                                        // Either outcome returns to the list. unitPrice was set by
                                        // drawTradeDetail while the panel was painted, so paint
                                        // must have run in step 3 or 4 before this confirm.
                                        buyPhase = 2;
                                        if (tradeMode == 0) {
                                            // Buying needs Money.amount of at least quantity times
                                            // price; 3 items at 150 need 450. Short funds show a
                                            // message and start the 20-frame countdown after which
                                            // paint leaves the shop.
                                            if (Money.amount < tradeQuantity * unitPrice) {
                                                GameHud.showMessage("\u91d1\u94b1\u4e0d\u8db3", false);
                                                notEnoughMoney = true;
                                                flashTicks = 20;
                                            } else {
                                                // In buy mode tradeItemId holds the ShopStock value
                                                // taken at the chosen row. drawShop uses that same
                                                // value as the item id, and the bag receives it
                                                // together with the category in cursor and the
                                                // chosen quantity.
                                                MyMid.instance.game.bag.addItem(cursor, tradeItemId, tradeQuantity);
                                                GameHud.showMessage("\u8d2d\u4e70\u6210\u529f", false);
                                                // Money drops by the same total that was checked
                                                // above.
                                                Money.add(-tradeQuantity * unitPrice);
                                            }
                                        } else {
                                            // Selling removes tradeQuantity from the bag entry at
                                            // selectedItem. If the number of entries in the
                                            // category changed, the list returns to its top so the
                                            // highlight does not sit past the end; the credit uses
                                            // the sell price.
                                            int countBefore = MyMid.instance.game.bag.countOf(cursor);
                                            MyMid.instance.game.bag.removeItem(cursor, selectedItem, tradeQuantity);
                                            if (countBefore != MyMid.instance.game.bag.countOf(cursor)) {
                                                cursorRow = 0;
                                                scrollOffset = 0;
                                                selectedItem = 0;
                                            }
                                            GameHud.showMessage("\u8d29\u5356\u6210\u529f", false);
                                            Money.add(tradeQuantity * unitPrice);
                                        }
                                        GameHud.closePopup();
                                        return;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    case 5:
                        // Save and load keys are handled by handleSaveKey.
                        handleSaveKey(key);
                        return;
                    case 6:
                        switch (key) {
                            // Cancel returns to the top menu; confirm starts LoadingScreen with
                            // type 1 and -1 and leaves this screen's state as it is.
                            case -7:
                                subState = -1;
                                setSlideTargets(1, 0);
                                setBackground(subState);
                                showFace(0);
                                break;
                            case -6:
                            case -5:
                            case 53:
                                LoadingScreen.startLoad(1, -1);
                                return;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                // Dialogue and story views take their own keys, and mode 0 menus never see them.
                dialog.onKey(key);
                return;
            case 2:
                MyMid.instance.game.story.handleKey(key);
                return;
            default:
                break;
        }
    }

    public final void onKeyReleased(int key) {
        // Releasing either direction stops the quantity repeat by clearing both flags and the
        // counter; other key releases are ignored.
        switch (key) {
            case -4:
            case 54:
                decreaseHeld = false;
                increaseHeld = false;
                holdTicks = 0;
                break;
            case -3:
            case 52:
                decreaseHeld = false;
                increaseHeld = false;
                holdTicks = 0;
                return;
            default:
                break;
        }
    }

    /**
     * Runs the save menu: step 0 chooses save or load with cursor, step 1 chooses a slot with
     * SaveSlots.current and then saves or loads it.
     */
    private void handleSaveKey(int key) {
        switch (menuPhase) {
            case 0:
                switch (key) {
                    case -7:
                        subState = -1;
                        menuPhase = 0;
                        setSlideTargets(1, 0);
                        setBackground(subState);
                        showFace(0);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // Confirm opens the slot panel and keeps cursor as the save or load
                        // choice.
                        menuPhase = 1;
                        return;
                    case -2:
                    case 56:
                        cursor++;
                        // Two choices, wrapping both ways.
                        if (cursor > 1) {
                            cursor = 0;
                        }
                        break;
                    case -1:
                    case 50:
                        cursor--;
                        if (cursor < 0) {
                            cursor = 1;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 1:
                switch (key) {
                    case -7:
                        // Cancel first closes an open overwrite prompt; otherwise it goes back to
                        // the save or load choice with its rows sliding in again.
                        if (overwriteConfirm) {
                            overwriteConfirm = false;
                            return;
                        }
                        menuPhase = 0;
                        for (int i = 0; i < buySlide.length; i++) {
                            buySlide[i] = -25;
                        }
                        break;
                    case -6:
                    case -5:
                    case 53:
                        switch (cursor) {
                            case 0:
                                // an occupied slot asks before it is overwritten
                                if (SaveSlots.slots[SaveSlots.current][0] == -1) {
                                    // store, writeSlot and flush run in this order for the chosen
                                    // slot on both the empty-slot and the overwrite path.
                                    SaveSlots.store(SaveSlots.current);
                                    SaveSlots.writeSlot(SaveSlots.current);
                                    SaveSlots.flush();
                                    GameHud.showMessage("\u4fdd\u5b58\u6210\u529f", false);
                                    return;
                                }
                                // Occupied slot: the first confirm raises the prompt paint draws,
                                // the second confirm writes.
                                if (!overwriteConfirm) {
                                    overwriteConfirm = true;
                                    return;
                                }
                                overwriteConfirm = false;
                                SaveSlots.store(SaveSlots.current);
                                SaveSlots.writeSlot(SaveSlots.current);
                                SaveSlots.flush();
                                GameHud.showMessage("\u4fdd\u5b58\u6210\u529f", false);
                                return;
                            case 1:
                                // Loading needs an occupied slot; the loading screen is started
                                // before SaveSlots.load reads the slot.
                                if (SaveSlots.slots[SaveSlots.current][0] != -1) {
                                    LoadingScreen.startLoad(5, 0);
                                    SaveSlots.load(SaveSlots.current);
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    case -2:
                    case 56:
                        // Two slots, wrapping 1 to 0 and 0 to 1.
                        if (++SaveSlots.current > 1) {
                            SaveSlots.current = 0;
                            return;
                        }
                        break;
                    case -1:
                    case 50:
                        if (--SaveSlots.current < 0) {
                            SaveSlots.current = 1;
                            return;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the next (forward) or previous index in availableRoles[chapter] whose value is 1,
     * wrapping at both ends. Each pass steps once, then scans in its direction to the end of the
     * array; if nothing matches, the next pass starts from the wrapped end. With {1, 0, 1, 0},
     * forward from 2 finds nothing at 3, wraps and returns 0; backward from 0 wraps to 3 and
     * returns 2. The table needs at least one 1 for the loop to return.
     */
    private int selectRole(boolean forward, int index) {
        while (true) {
            if (forward) {
                if (index >= GameState.availableRoles[GameState.chapter].length - 1) {
                    index = 0;
                } else {
                    index++;
                }
                for (int i = index; i < GameState.availableRoles[GameState.chapter].length; i++) {
                    if (GameState.availableRoles[GameState.chapter][i] == 1) {
                        return i;
                    }
                }
                continue;
            }
            if (index == 0) {
                index = GameState.availableRoles[GameState.chapter].length - 1;
            } else {
                index--;
            }
            for (int i = index; i >= 0; i--) {
                if (GameState.availableRoles[GameState.chapter][i] == 1) {
                    return i;
                }
            }
        }
    }

    /**
     * Sets the slide for the left (from) and right (to) key labels: states 0 and 1 place a label
     * 60 px outward, state 2 places it at rest. update then moves state-1 labels 10 px per tick,
     * reaching rest after six ticks, while a state-0 label stays outward.
     */
    private void setSlideTargets(int from, int to) {
        transitionState[0] = from;
        transitionState[1] = to;
        switch (from) {
            case 0:
                transitionOffset[0] = -60;
                break;
            case 1:
                transitionOffset[0] = -60;
                break;
            case 2:
                transitionOffset[0] = 0;
                break;
            default:
                break;
        }
        switch (to) {
            case 0:
                transitionOffset[1] = -60;
                return;
            case 1:
                transitionOffset[1] = -60;
                return;
            case 2:
                transitionOffset[1] = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Shows the portrait for speaker 0 to 3, or none for -1. Face and speech images load on first
     * use, then the animation restarts with the portrait one full width right of its resting
     * place; a 100 px portrait is drawn at offsets 100, 80, 60, 40, 20 and 0 before the head
     * sprite plays.
     */
    private void showFace(int speaker) {
        speakerIndex = speaker;
        if (speaker == -1) {
            return;
        }
        if (faceImages[faceIds[speaker]] == null) {
            faceImages[faceIds[speaker]] = ImageLoader.load("/face/head_l_" + faceIds[speaker] + ".png");
        }
        if (talkImages[speaker] == null) {
            talkImages[speaker] = ImageLoader.load("/restmenu/head_talk_" + speaker + ".png");
        }
        faceAnimState = 0;
        faceOffset = faceImages[faceIds[speaker]].getWidth();
        headSprite.setFrame(0);
    }

    /**
     * Static switch to the dialogue view; keys, ticks and drawing then go to dialog.
     */
    public static void showDialog() {
        mode = 1;
    }

    /**
     * Static switch back to the preparation menus.
     */
    public static void showMenu() {
        mode = 0;
    }

    /**
     * Draws the overlay image anchored at the bottom-right corner of the screen, loading it on
     * first use.
     */
    private void drawOverlay(Graphics g) {
        if (overlayImage == null) {
            overlayImage = ImageLoader.load("/sms/rk.png");
        }
        g.drawImage(overlayImage, 240, 320, 40);
    }

    /**
     * Draws the background, then the view for mode and subState, then shared layers: portrait, top
     * and bottom bars, money, the equipment name bar, the play or auto blink, key labels and
     * confirm prompts. Many branches also advance counters here, so those animations move one step
     * per painted frame.
     */
    public final void paint(Graphics g, int x, int y) {
        g.drawImage(background, 0, 0, 20);
        switch (mode) {
            case 0:
                // While GameSettings reports active, nothing but the background is drawn.
                if (GameSettings.isActive()) {
                    return;
                }
                switch (subState) {
                    case -1:
                        GameHud.drawVerticalArrows(g, 30, 163, 150);
                        // Seven rows 20 px apart from y 90. From -25, the selected row reaches 8
                        // after 11 frames, and the others settle at 0 after 9.
                        for (int i = 0; i < 7; i++) {
                            if (i == selectedIndex) {
                                rowSlide[i] += 3;
                                if (rowSlide[i] > 8) {
                                    rowSlide[i] = 8;
                                }
                                // Anchors follow MIDP Graphics: 20 is top-left, 17 top-centre, 3
                                // centre, 24 top-right, 33 bottom-centre, 36 bottom-left and 40
                                // bottom-right.
                                g.drawImage(checkOn, rowSlide[i], 90 + i * 20, 20);
                                g.drawImage(rowIconsSel[i], rowSlide[i] + 30, 90 + i * 20 + 6, 17);
                            } else {
                                if (rowSlide[i] < 0) {
                                    rowSlide[i] += 3;
                                    if (rowSlide[i] > 0) {
                                        rowSlide[i] = 0;
                                    }
                                } else if (rowSlide[i] > 0) {
                                    rowSlide[i] -= 3;
                                    if (rowSlide[i] < 0) {
                                        rowSlide[i] = 0;
                                    }
                                }
                                g.drawImage(checkOff, rowSlide[i], 90 + i * 20, 20);
                                g.drawImage(rowIcons[i], rowSlide[i] + 30, 90 + i * 20 + 6, 17);
                            }
                        }
                        drawBorder(g);
                        drawOverlay(g);
                        break;
                    case 0:
                        switch (step) {
                            case 0:
                                GameHud.drawBackgroundFrame(g, 0, 0, panelWidth, panelHeight);
                                // The party pick uses the full panel and, unlike other views, no
                                // side border.
                                drawInfoPanel(g, 0, 0);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1: {
                        // Equipment panel centred at (24, 50) with a divider under its title; the
                        // bar along its foot is given cursor, the role index, as its position.
                        int panelX = (240 - panelW) / 2;
                        int panelY = (320 - panelH) / 2;
                        GameHud.drawBackgroundFrame(g, panelX, panelY, panelW, panelH);
                        g.setColor(109, 66, 32);
                        g.fillRect(panelX + 3, panelY + 22, panelW - 6, 2);
                        GameHud.drawHorizontalBar(g, (240 - panelW) / 2 + 3, (320 - panelH) / 2 + panelH - 17, panelW - 6, 18,
                                cursor);
                        // Phases 0 and 1 draw only the role panel; phase 2 adds the item list.
                        switch (phase) {
                            case 0:
                                drawRoleRow(g, (240 - panelW) / 2, (320 - panelH) / 2);
                                break;
                            case 1:
                                drawRoleRow(g, (240 - panelW) / 2, (320 - panelH) / 2);
                                break;
                            case 2: {
                                drawRoleRow(g, (240 - panelW) / 2, (320 - panelH) / 2);
                                // Item list: five 15 px rows, 62 px wide, starting at panel offset
                                // (60, 120) and drawn over the role panel, with a separate fill
                                // for the highlighted row.
                                int listX = (240 - panelW) / 2 + 60;
                                int listY = (320 - panelH) / 2 + 120;
                                for (int i = 0; i < 5; i++) {
                                    if (i == cursorRow) {
                                        g.setColor(12687433);
                                        g.fillRect(listX, listY + i * 15, 62, 15);
                                    } else {
                                        g.setColor(10054707);
                                        g.fillRect(listX, listY + i * 15, 62, 15);
                                    }
                                    g.setColor(7352343);
                                    g.drawRect(listX, listY + i * 15, 61, 14);
                                    switch (slotIndex) {
                                        case 0:
                                            // Rows past the end of the bag stay blank. The list's
                                            // row 0, shown while it is scrolled to the top, draws
                                            // the remove icon where an item would be.
                                            if (i + scrollOffset - 1 <= MyMid.instance.game.bag.weapons.size() - 1) {
                                                // The break here only leaves the slot switch; the
                                                // loop goes on to the next row.
                                                if (i + scrollOffset == 0) {
                                                    g.drawImage(removeIcon, listX, listY + i * 15, 20);
                                                    break;
                                                }
                                                int[] entry = MyMid.instance.game.bag.weaponAt(i + scrollOffset - 1);
                                                g.drawImage(WareUi.weaponNameImages[entry[0]], listX + 2, listY + i * 15 + 1, 20);
                                                // The count is drawn from just inside the row's
                                                // right edge.
                                                Geometry.drawNumber(g, GameHud.digits, entry[1], listX + 62 - 2, listY + i * 15 + 3, false);
                                            }
                                            break;
                                        case 1:
                                            if (i + scrollOffset - 1 <= MyMid.instance.game.bag.armors.size() - 1) {
                                                if (i + scrollOffset == 0) {
                                                    g.drawImage(removeIcon, listX, listY + i * 15, 20);
                                                    break;
                                                }
                                                int[] entry = MyMid.instance.game.bag.armorAt(i + scrollOffset - 1);
                                                g.drawImage(WareUi.armorNameImages[entry[0]], listX + 2, listY + i * 15 + 1, 20);
                                                Geometry.drawNumber(g, GameHud.digits, entry[1], listX + 62 - 2, listY + i * 15 + 3, false);
                                            }
                                            break;
                                        case 2:
                                            if (i + scrollOffset - 1 <= MyMid.instance.game.bag.accessories.size() - 1) {
                                                if (i + scrollOffset == 0) {
                                                    g.drawImage(removeIcon, listX, listY + i * 15, 20);
                                                    break;
                                                }
                                                int[] entry = MyMid.instance.game.bag.accessoryAt(i + scrollOffset - 1);
                                                g.drawImage(WareUi.accessoryNameImages[entry[0]], listX + 2, listY + i * 15 + 1, 20);
                                                Geometry.drawNumber(g, GameHud.digits, entry[1], listX + 62 - 2, listY + i * 15 + 3, false);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                GameHud.drawVerticalArrows(g, listX + 31, listY + 37, 75);
                                break;
                            }
                            default:
                                break;
                        }
                        drawBorder(g);
                        break;
                    }
                    case 2:
                        // Bag categories reuse the four option rows at y 120; the list view
                        // replaces them.
                        switch (tabMode) {
                            case 0:
                                GameHud.drawVerticalArrows(g, 30, 163, 90);
                                for (int i = 0; i < 4; i++) {
                                    if (i == cursor) {
                                        optionSlide[i] += 3;
                                        if (optionSlide[i] > 8) {
                                            optionSlide[i] = 8;
                                        }
                                        g.drawImage(checkOn, optionSlide[i], 120 + i * 20, 20);
                                        g.drawImage(checkIcons[i], optionSlide[i] + 30, 120 + i * 20 + 6, 17);
                                    } else {
                                        if (optionSlide[i] < 0) {
                                            optionSlide[i] += 3;
                                            if (optionSlide[i] > 0) {
                                                optionSlide[i] = 0;
                                            }
                                        } else if (optionSlide[i] > 0) {
                                            optionSlide[i] -= 3;
                                            if (optionSlide[i] < 0) {
                                                optionSlide[i] = 0;
                                            }
                                        }
                                        g.drawImage(checkOff, optionSlide[i], 120 + i * 20, 20);
                                        g.drawImage(checkIconsDim[i], optionSlide[i] + 30, 120 + i * 20 + 6, 17);
                                    }
                                }
                                break;
                            case 1: {
                                drawPanelFrame(g, (240 - panelW) / 2, (320 - panelH) / 2);
                                int listX = (240 - panelW) / 2;
                                int listY = (320 - panelH) / 2;
                                switch (cursor) {
                                    case 0:
                                        // Scroll bar beside the list, 148 px tall, placed by the
                                        // highlighted index out of the list length.
                                        GameHud.drawVerticalBar(g, listX + panelW - 14, listY + 30, 148,
                                                MyMid.instance.game.bag.wares.size(), scrollOffset + cursorRow);
                                        g.drawImage(checkIcons[0], 120, listY + 6, 17);
                                        // Five slots 30 px apart; slots past the end draw empty
                                        // boxes, and only the cursor row passes highlighted as
                                        // true, so only its text scrolls.
                                        for (int i = 0; i < 5; i++) {
                                            if (i + scrollOffset > MyMid.instance.game.bag.wares.size() - 1) {
                                                drawItemSlot(g, listX + 10, listY + 30 + i * 30, 0, 0, false, false, false);
                                            } else {
                                                int[] entry = MyMid.instance.game.bag.wareAt(i + scrollOffset);
                                                if (i == cursorRow) {
                                                    drawItemSlot(g, listX + 10, listY + 30 + i * 30, entry[0], entry[1], true, true, false);
                                                } else {
                                                    drawItemSlot(g, listX + 10, listY + 30 + i * 30, entry[0], entry[1], true, false, false);
                                                }
                                            }
                                        }
                                        // Selector centred on the highlighted slot's icon box.
                                        drawSelector(g, listX + 10 + 13, listY + 13 + 30 + cursorRow * 30);
                                        break;
                                    case 1:
                                        GameHud.drawVerticalBar(g, listX + panelW - 14, listY + 30, 148,
                                                MyMid.instance.game.bag.weapons.size(), scrollOffset + cursorRow);
                                        g.drawImage(checkIcons[1], 120, listY + 6, 17);
                                        for (int i = 0; i < 5; i++) {
                                            if (i + scrollOffset > MyMid.instance.game.bag.weapons.size() - 1) {
                                                drawItemSlot(g, listX + 10, listY + 30 + i * 30, 0, 0, false, false, false);
                                            } else {
                                                int[] entry = MyMid.instance.game.bag.weaponAt(i + scrollOffset);
                                                if (i == cursorRow) {
                                                    drawItemSlot(g, listX + 10, listY + 30 + i * 30, entry[0], entry[1], true, true, false);
                                                } else {
                                                    drawItemSlot(g, listX + 10, listY + 30 + i * 30, entry[0], entry[1], true, false, false);
                                                }
                                            }
                                        }
                                        drawSelector(g, listX + 10 + 13, listY + 13 + 30 + cursorRow * 30);
                                        break;
                                    case 2:
                                        GameHud.drawVerticalBar(g, listX + panelW - 14, listY + 30, 148,
                                                MyMid.instance.game.bag.armors.size(), scrollOffset + cursorRow);
                                        g.drawImage(checkIcons[2], 120, listY + 6, 17);
                                        for (int i = 0; i < 5; i++) {
                                            if (i + scrollOffset > MyMid.instance.game.bag.armors.size() - 1) {
                                                drawItemSlot(g, listX + 10, listY + 30 + i * 30, 0, 0, false, false, false);
                                            } else {
                                                int[] entry = MyMid.instance.game.bag.armorAt(i + scrollOffset);
                                                if (i == cursorRow) {
                                                    drawItemSlot(g, listX + 10, listY + 30 + i * 30, entry[0], entry[1], true, true, false);
                                                } else {
                                                    drawItemSlot(g, listX + 10, listY + 30 + i * 30, entry[0], entry[1], true, false, false);
                                                }
                                            }
                                        }
                                        drawSelector(g, listX + 10 + 13, listY + 13 + 30 + cursorRow * 30);
                                        break;
                                    case 3:
                                        GameHud.drawVerticalBar(g, listX + panelW - 14, listY + 30, 148,
                                                MyMid.instance.game.bag.accessories.size(), scrollOffset + cursorRow);
                                        g.drawImage(checkIcons[3], 120, listY + 6, 17);
                                        for (int i = 0; i < 5; i++) {
                                            if (i + scrollOffset > MyMid.instance.game.bag.accessories.size() - 1) {
                                                drawItemSlot(g, listX + 10, listY + 30 + i * 30, 0, 0, false, false, false);
                                            } else {
                                                int[] entry = MyMid.instance.game.bag.accessoryAt(i + scrollOffset);
                                                if (i == cursorRow) {
                                                    drawItemSlot(g, listX + 10, listY + 30 + i * 30, entry[0], entry[1], true, true, false);
                                                } else {
                                                    drawItemSlot(g, listX + 10, listY + 30 + i * 30, entry[0], entry[1], true, false, false);
                                                }
                                            }
                                        }
                                        drawSelector(g, listX + 10 + 13, listY + 13 + 30 + cursorRow * 30);
                                        break;
                                    default:
                                        break;
                                }
                                GameHud.drawVerticalArrows(g, (240 - panelW) / 2 + 10 + 5, (320 - panelH) / 2 + 29 + 75, 150);
                                break;
                            }
                            default:
                                break;
                        }
                        drawBorder(g);
                        break;
                    case 3:
                        switch (step) {
                            case 0:
                                GameHud.drawVerticalArrows(g, 30, 163, 210);
                                // Ten mission rows 20 px apart from y 60, sliding like the top
                                // menu. Open missions show their icon and, once cleared, a check
                                // mark 30 px to its right; closed ones show a lock icon.
                                for (int i = 0; i < 10; i++) {
                                    if (i == cursor) {
                                        slotSlide[i] += 3;
                                        if (slotSlide[i] > 8) {
                                            slotSlide[i] = 8;
                                        }
                                        g.drawImage(checkOn, slotSlide[i], 60 + i * 20, 20);
                                        if (unlockLevels[i] <= GameState.chapter) {
                                            g.drawImage(cardIcons[i], slotSlide[i] + 30, 60 + i * 20 + 6, 17);
                                            if (GameState.missionCleared[i]) {
                                                g.drawImage(checkIcon, slotSlide[i] + 30 + 30, 60 + i * 20 + 6, 17);
                                            }
                                        } else {
                                            g.drawImage(lockIcons[0], slotSlide[i] + 30, 60 + i * 20 + 6, 17);
                                        }
                                    } else {
                                        if (slotSlide[i] < 0) {
                                            slotSlide[i] += 3;
                                            if (slotSlide[i] > 0) {
                                                slotSlide[i] = 0;
                                            }
                                        } else if (slotSlide[i] > 0) {
                                            slotSlide[i] -= 3;
                                            if (slotSlide[i] < 0) {
                                                slotSlide[i] = 0;
                                            }
                                        }
                                        g.drawImage(checkOff, slotSlide[i], 60 + i * 20, 20);
                                        if (unlockLevels[i] <= GameState.chapter) {
                                            g.drawImage(cardIconsDim[i], slotSlide[i] + 30, 60 + i * 20 + 6, 17);
                                            if (GameState.missionCleared[i]) {
                                                g.drawImage(checkIcon, slotSlide[i] + 30 + 30, 60 + i * 20 + 6, 17);
                                            }
                                        } else {
                                            g.drawImage(lockIcons[1], slotSlide[i] + 30, 60 + i * 20 + 6, 17);
                                        }
                                    }
                                }
                                break;
                            case 1: {
                                // Briefing panel: six rows labelled by taskIcons 0 to 5 show the
                                // mission icon, difficulty, turns, win text, lose text and reward,
                                // and a 50 px box under them holds the story.
                                GameHud.drawBackgroundFrame(g, (240 - panelW) / 2, (320 - panelH) / 2, panelW, panelH);
                                int boxX = (240 - panelW) / 2;
                                int boxY = (320 - panelH) / 2;
                                g.drawImage(rowIconsSel[3], 120, boxY + 4, 17);
                                // Everything below the title shifts down 3 px.
                                boxY += 3;
                                g.setColor(109, 66, 31);
                                g.fillRect(boxX + 3, boxY + 16, panelW - 6 - 1, 2);
                                g.fillRect(boxX + 6, boxY + 20, 54, 16);
                                g.fillRect(boxX + 6 + 56, boxY + 20, 74, 16);
                                g.drawImage(taskIcons[0], boxX + 6 + 54 - 2, boxY + 20 + 1, 24);
                                g.drawImage(cardIconsAlt[cursor], boxX + 6 + 56 + 37, boxY + 20 + 1, 17);
                                g.fillRect(boxX + 6, boxY + 20 + 18, 54, 16);
                                g.fillRect(boxX + 6 + 56, boxY + 20 + 18, 74, 16);
                                g.drawImage(taskIcons[1], boxX + 6 + 54 - 2, boxY + 20 + 18 + 1, 24);
                                g.drawImage(difficultyIcons[difficultyLevels[cursor]], boxX + 6 + 56 + 37, boxY + 20 + 18, 17);
                                g.fillRect(boxX + 6, boxY + 20 + 36, 54, 16);
                                g.fillRect(boxX + 6 + 56, boxY + 20 + 36, 74, 16);
                                g.drawImage(taskIcons[2], boxX + 6 + 54 - 2, boxY + 20 + 36 + 1, 24);
                                // The same missionTurns entry is passed as both halves of the
                                // fraction.
                                Geometry.drawFraction(g, GameHud.digits, GameHud.digits[13], missionTurns[cursor], missionTurns[cursor],
                                        boxX + 6 + 56 + 37, boxY + 20 + 36 + 3);
                                g.fillRect(boxX + 6, boxY + 20 + 54, 54, 16);
                                g.fillRect(boxX + 6 + 56, boxY + 20 + 54, 122, 22);
                                g.drawImage(taskIcons[3], boxX + 6 + 54 - 2, boxY + 20 + 54 + 1, 24);
                                g.fillRect(boxX + 6, boxY + 20 + 54 + 24, 54, 16);
                                g.fillRect(boxX + 6 + 56, boxY + 20 + 54 + 24, 122, 22);
                                g.drawImage(taskIcons[4], boxX + 6 + 54 - 2, boxY + 20 + 54 + 24 + 1, 24);
                                g.fillRect(boxX + 6, boxY + 20 + 54 + 48, 54, 16);
                                g.fillRect(boxX + 6 + 56, boxY + 20 + 54 + 48, 26, 26);
                                g.fillRect(boxX + 6 + 56 + 28, boxY + 20 + 54 + 48, 54, 16);
                                g.drawImage(taskIcons[5], boxX + 6 + 54 - 2, boxY + 20 + 54 + 48 + 1, 24);
                                // Kind 0 shows the money icon and label, any other kind ware 7's
                                // icon and name; both draw the amount after a glyph taken from
                                // GameHud.digits.
                                if (rewardData[cursor][0] == 0) {
                                    g.drawImage(WareUi.moneyIcon, boxX + 6 + 56 + 13, boxY + 20 + 54 + 48 + 13, 3);
                                    g.drawImage(WareUi.moneyLabel, boxX + 6 + 56 + 28 + 27, boxY + 20 + 54 + 48 + 1, 17);
                                    g.drawImage(GameHud.digits[10], boxX + 6 + 56 + 28 + 2, boxY + 20 + 54 + 48 + 18, 17);
                                    Geometry.drawNumber(g, GameHud.digits, rewardData[cursor][1], boxX + 6 + 56 + 28 + 8,
                                            boxY + 20 + 54 + 48 + 16, true);
                                } else {
                                    g.drawImage(WareUi.wareIcons[7], boxX + 6 + 56 + 13, boxY + 20 + 54 + 48 + 13, 3);
                                    g.drawImage(WareUi.wareNameImages[7], boxX + 6 + 56 + 28 + 27, boxY + 20 + 54 + 48 + 1, 17);
                                    g.drawImage(GameHud.digits[12], boxX + 6 + 56 + 28 + 2, boxY + 20 + 54 + 48 + 18, 17);
                                    Geometry.drawNumber(g, GameHud.digits, rewardData[cursor][1], boxX + 6 + 56 + 28 + 8,
                                            boxY + 20 + 54 + 48 + 16, true);
                                }
                                g.fillRect(boxX + 6, boxY + 20 + 54 + 48 + 28, panelW - 12, 50);
                                g.setFont(Fonts.font);
                                g.setColor(-1);
                                // Each text is clipped to its own box so scrolling text stays
                                // inside it; the last clip set here is replaced when drawBorder
                                // runs after this case.
                                g.setClip(boxX + 6 + 56, boxY + 20 + 54, 122, 22);
                                g.drawString(winTexts[cursor], boxX + 6 + 56 + winScroll, boxY + 20 + 54, 20);
                                g.setColor(-1);
                                g.setClip(boxX + 6 + 56, boxY + 20 + 54 + 24, 122, 22);
                                g.drawString(loseTexts[cursor], boxX + 6 + 56 + loseScroll, boxY + 20 + 54 + 24, 20);
                                g.setColor(-1);
                                g.setClip(boxX + 6, boxY + 20 + 54 + 48 + 28, panelW - 12, 50);
                                for (int i = 0; i < storyLines.length; i++) {
                                    g.drawString(storyLines[i], boxX + 6,
                                            boxY + 20 + 54 + 48 + 28 + (Fonts.lineHeight + 2) * i + storyScroll, 20);
                                }
                                // texts start scrolling after a short pause
                                if (textTimer > 30) {
                                    // Win and lose texts leave to the left and restart at 122, the
                                    // box width; the story leaves upward and restarts 50 px down.
                                    // A 200 px win text restarts after 201 frames of scrolling,
                                    // and textTimer stops counting once scrolling has begun.
                                    winScroll--;
                                    if (winScroll < -Fonts.font.stringWidth(winTexts[cursor])) {
                                        winScroll = 122;
                                    }
                                    loseScroll--;
                                    if (loseScroll < -Fonts.font.stringWidth(loseTexts[cursor])) {
                                        loseScroll = 122;
                                    }
                                    storyScroll--;
                                    if (storyScroll < -storyLines.length * (Fonts.lineHeight + 2)) {
                                        storyScroll = 50;
                                    }
                                    break;
                                }
                                textTimer++;
                                break;
                            }
                            case 2:
                                // The mission party pick reuses the full party panel and, like the
                                // main one, skips the side border.
                                GameHud.drawBackgroundFrame(g, 0, 0, panelWidth, panelHeight);
                                drawInfoPanel(g, 0, 0);
                                break;
                            default:
                                break;
                        }
                        if (step != 2) {
                            drawBorder(g);
                        }
                        break;
                    case 4:
                        shopDraw: {
                            // The purchase-failure countdown runs here: at zero it clears the
                            // message and leaves for the menu screen, skipping the shop drawing
                            // for that frame.
                            if (notEnoughMoney) {
                                flashTicks--;
                                if (flashTicks == 0) {
                                    notEnoughMoney = false;
                                    GameHud.resetMessage();
                                    MyMid.instance.setState((byte) 1);
                                    MyMid.instance.menu.setScreen(1, 1, 0);
                                    break shopDraw;
                                }
                            }
                            switch (buyPhase) {
                                case 0:
                                    GameHud.drawVerticalArrows(g, 30, 163, 90);
                                    for (int i = 0; i < 4; i++) {
                                        if (i == cursor) {
                                            optionSlide[i] += 3;
                                            if (optionSlide[i] > 8) {
                                                optionSlide[i] = 8;
                                            }
                                            g.drawImage(checkOn, optionSlide[i], 120 + i * 20, 20);
                                            g.drawImage(checkIcons[i], optionSlide[i] + 30, 120 + i * 20 + 6, 17);
                                        } else {
                                            if (optionSlide[i] < 0) {
                                                optionSlide[i] += 3;
                                                if (optionSlide[i] > 0) {
                                                    optionSlide[i] = 0;
                                                }
                                            } else if (optionSlide[i] > 0) {
                                                optionSlide[i] -= 3;
                                                if (optionSlide[i] < 0) {
                                                    optionSlide[i] = 0;
                                                }
                                            }
                                            g.drawImage(checkOff, optionSlide[i], 120 + i * 20, 20);
                                            g.drawImage(checkIconsDim[i], optionSlide[i] + 30, 120 + i * 20 + 6, 17);
                                        }
                                    }
                                    break;
                                case 1:
                                    GameHud.drawVerticalArrows(g, 30, 163, 50);
                                    // Buy and sell rows at y 140, sliding like the other menus.
                                    for (int i = 0; i < 2; i++) {
                                        if (i == tradeMode) {
                                            buySlide[i] += 3;
                                            if (buySlide[i] > 8) {
                                                buySlide[i] = 8;
                                            }
                                            g.drawImage(checkOn, buySlide[i], 140 + i * 20, 20);
                                            g.drawImage(buySellIcons[i], buySlide[i] + 30, 140 + i * 20 + 6, 17);
                                        } else {
                                            if (buySlide[i] < 0) {
                                                buySlide[i] += 3;
                                                if (buySlide[i] > 0) {
                                                    buySlide[i] = 0;
                                                }
                                            } else if (buySlide[i] > 0) {
                                                buySlide[i] -= 3;
                                                if (buySlide[i] < 0) {
                                                    buySlide[i] = 0;
                                                }
                                            }
                                            g.drawImage(checkOff, buySlide[i], 140 + i * 20, 20);
                                            g.drawImage(buySellIconsDim[i], buySlide[i] + 30, 140 + i * 20 + 6, 17);
                                        }
                                    }
                                    break;
                                case 2:
                                    drawShop(g);
                                    break;
                                // Steps 3 and 4 draw the same list with the trade panel over it;
                                // drawTradeDetail also sets the unitPrice that the confirm uses.
                                case 3:
                                    drawShop(g);
                                    drawSmallPanel(g, (240 - smallW) / 2, (320 - smallH) / 2);
                                    drawTradeDetail(g, (240 - smallW) / 2, (320 - smallH) / 2);
                                    break;
                                case 4:
                                    drawShop(g);
                                    drawSmallPanel(g, (240 - smallW) / 2, (320 - smallH) / 2);
                                    drawTradeDetail(g, (240 - smallW) / 2, (320 - smallH) / 2);
                                    break;
                                default:
                                    break;
                            }
                        }
                        drawBorder(g);
                        break;
                    case 5:
                        switch (menuPhase) {
                            case 0:
                                GameHud.drawVerticalArrows(g, 30, 163, 50);
                                // Save and load rows at y 140, borrowing buySlide.
                                for (int i = 0; i < 2; i++) {
                                    if (i == cursor) {
                                        buySlide[i] += 3;
                                        if (buySlide[i] > 8) {
                                            buySlide[i] = 8;
                                        }
                                        g.drawImage(checkOn, buySlide[i], 140 + i * 20, 20);
                                        g.drawImage(saveIcons[i], buySlide[i] + 30, 140 + i * 20 + 6, 17);
                                    } else {
                                        if (buySlide[i] < 0) {
                                            buySlide[i] += 3;
                                            if (buySlide[i] > 0) {
                                                buySlide[i] = 0;
                                            }
                                        } else if (buySlide[i] > 0) {
                                            buySlide[i] -= 3;
                                            if (buySlide[i] < 0) {
                                                buySlide[i] = 0;
                                            }
                                        }
                                        g.drawImage(checkOff, buySlide[i], 140 + i * 20, 20);
                                        g.drawImage(saveIconsDim[i], buySlide[i] + 30, 140 + i * 20 + 6, 17);
                                    }
                                }
                                break;
                            case 1: {
                                // Slot panel: slot 0 near its top and slot 1 70 px lower (smallH /
                                // 2 - 10), each with its header image and either the saved summary
                                // or, when the slot's first value is -1, a null summary.
                                drawSmallPanel(g, (240 - smallW) / 2, (320 - smallH) / 2);
                                int slotX = (240 - smallW) / 2;
                                int slotY = (320 - smallH) / 2;
                                if (cursor == 0) {
                                    g.drawImage(saveIcons[0], 120, slotY + 4, 17);
                                } else {
                                    g.drawImage(saveIcons[1], 120, slotY + 4, 17);
                                }
                                slotX += 10;
                                slotY += 16;
                                g.drawImage(GameHud.saveImages[0], slotX, slotY, 20);
                                if (SaveSlots.slots[0][0] == -1) {
                                    GameHud.drawSaveSlot(g, slotX, slotY + 16, null);
                                } else {
                                    GameHud.drawSaveSlot(g, slotX, slotY + 16, SaveSlots.slots[0]);
                                }
                                g.drawImage(GameHud.saveImages[1], slotX, slotY + smallH / 2 - 10, 20);
                                if (SaveSlots.slots[1][0] == -1) {
                                    GameHud.drawSaveSlot(g, slotX, slotY + 16 + smallH / 2 - 10, null);
                                } else {
                                    GameHud.drawSaveSlot(g, slotX, slotY + 16 + smallH / 2 - 10, SaveSlots.slots[1]);
                                }
                                // A frame marks SaveSlots.current: at slotY for slot 0, at slotY +
                                // 70 for slot 1.
                                if (SaveSlots.current == 0) {
                                    g.setColor(1044480);
                                    g.drawRect(slotX - 5, slotY, 150, 60);
                                    break;
                                }
                                g.setColor(1044480);
                                g.drawRect(slotX - 5, slotY + 80 - 10, 150, 60);
                                break;
                            }
                            default:
                                break;
                        }
                        drawBorder(g);
                        break;
                    case 6:
                        // Confirm panel with its back image centred on the screen.
                        drawSmallPanel(g, (240 - smallW) / 2, (320 - smallH) / 2);
                        g.drawImage(backIcon, 120, 160, 17);
                        drawBorder(g);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                dialog.paint(g);
                break;
            case 2:
                ScreenEffects.paint(g);
                MyMid.instance.game.story.paint(g, 0, 0);
                break;
            default:
                break;
        }
        // The shared layers follow; like the menu body, they are skipped while GameSettings
        // reports active.
        if (GameSettings.isActive()) {
            return;
        }
        if (speakerIndex != -1) {
            // Stage 0 slides the portrait left 20 px per frame, stage 1 plays headSprite to its
            // last frame, stage 2 keeps that frame and adds the speech image. At rest the
            // portrait's right edge sits at x 270, 30 px past the screen edge.
            switch (faceAnimState) {
                case 0:
                    g.drawImage(faceImages[faceIds[speakerIndex]], 240 + faceOffset + 30, 320, 40);
                    faceOffset -= 20;
                    if (faceOffset < 0) {
                        faceOffset = 0;
                        faceAnimState = 1;
                    }
                    break;
                case 1:
                    g.drawImage(faceImages[faceIds[speakerIndex]], 240 + faceOffset + 30, 320, 40);
                    headSprite.draw(g, 120, 160);
                    // Once the last frame is reached the stage moves on without advancing, so the
                    // sprite plays only once per showFace.
                    if (headSprite.getFrame() == headSprite.getFrameCount() - 1) {
                        faceAnimState = 2;
                        break;
                    }
                    headSprite.nextFrame();
                    break;
                case 2:
                    g.drawImage(faceImages[faceIds[speakerIndex]], 240 + faceOffset + 30, 320, 40);
                    headSprite.draw(g, 120, 160);
                    g.drawImage(talkImages[speakerIndex], 120, 160, 3);
                    break;
                default:
                    break;
            }
        }
        // The imtm image is drawn at the top except on the two full-panel party picks, subState 0
        // and subState 3 step 2.
        if ((subState != 0 || step != 0) && (subState != 3 || step != 2)) {
            g.drawImage(ScreenEffects.imtm, 0, 0, 20);
        }
        // The same image, rotated 180 degrees (transform 3) and anchored bottom-left at (0, 320),
        // is drawn along the bottom.
        g.drawRegion(ScreenEffects.imtm, 0, 0, ScreenEffects.imtm.getWidth(),
                ScreenEffects.imtm.getHeight(), 3, 0, 320, 36);
        // Money shows on the top menu and in the shop from the item list onward (buyPhase 2 to 4),
        // as a six-digit padded number.
        if (subState == 4 && buyPhase > 1 || subState == -1) {
            g.drawImage(GameHud.moneyImage, 91, 304, 20);
            Geometry.drawPaddedNumber(g, GameHud.digits, Money.amount, 6, 128, 305);
        }
        // Name bar for the equipment item list, clipped to 120 px from x 60: wider names wait 20
        // frames, scroll left and restart at offset 180; narrower names are centred at x 120.
        if (subState == 1 && phase == 2) {
            g.setColor(-1);
            g.setFont(Fonts.font);
            g.setClip(60, 320 - (Fonts.lineHeight + 3), 120, Fonts.lineHeight + 6);
            if (Fonts.font.stringWidth(itemName) > 120) {
                g.drawString(itemName, 60 + nameScrollX, 317, 36);
                if (nameScrollTimer < 20) {
                    nameScrollTimer++;
                } else {
                    nameScrollX--;
                    if (nameScrollX < -Fonts.font.stringWidth(itemName)) {
                        nameScrollX = 180;
                    }
                }
            } else {
                g.drawString(itemName, 120, 317, 33);
            }
            g.setClip(0, 0, 240, 320);
        }
        if (subState == -1) {
            drawOverlay(g);
        }
        // Both party picks blink the play icon when the party is full and the auto icon otherwise,
        // 5 frames on and 5 off, matching what key 48 does.
        if (subState == 0 || subState == 3 && step == 2) {
            if (GameState.partyFull()) {
                if (Fonts.frameCount % 10 < 5) {
                    g.drawImage(playIcon, 120, 320, 33);
                }
            } else if (Fonts.frameCount % 10 < 5) {
                g.drawImage(autoIcon, 120, 320, 33);
            }
        }
        // Key labels are shifted by their slide offsets, the left one leftward and the right one
        // rightward.
        GameHud.drawKeyLeft(g, 0 + transitionOffset[0]);
        GameHud.drawKeyRight(g, 0 - transitionOffset[1]);
        // Confirm prompts are drawn last, over everything, and redraw both key labels at rest
        // whatever their slide state.
        if (confirmEnterBattle) {
            GameHud.drawBackgroundFrame(g, 0, 240, 240, 80);
            g.setColor(-1);
            g.setFont(Fonts.font);
            g.drawString("\u662f\u5426\u8fdb\u5165\u4e3b\u6218\u5f79", 120, 260, 17);
            GameHud.drawKeyLeft(g, 0);
            GameHud.drawKeyRight(g, 0);
        }
        if (overwriteConfirm) {
            GameHud.drawBackgroundFrame(g, 0, 240, 240, 80);
            g.setColor(-1);
            g.setFont(Fonts.font);
            g.drawString("\u662f\u5426\u8986\u76d6\u5f53\u524d\u5b58\u6863", 120, 260, 17);
            GameHud.drawKeyLeft(g, 0);
            GameHud.drawKeyRight(g, 0);
        }
    }

    /**
     * Frames the screen between y 30 and 290: 27 edge tiles 10 px apart down each side, clipped to
     * that band, then the four corner tiles once the full clip is restored.
     */
    private void drawBorder(Graphics g) {
        g.setClip(0, 30, 240, 260);
        for (int i = 0; i < 27; i++) {
            g.drawImage(borderTiles[2], 0, 30 + i * 10, 20);
            g.drawImage(borderTiles[5], 240, 30 + i * 10, 24);
        }
        g.setClip(0, 0, 240, 320);
        g.drawImage(borderTiles[0], 0, 30, 20);
        g.drawImage(borderTiles[1], 0, 290, 36);
        g.drawImage(borderTiles[3], 240, 30, 24);
        g.drawImage(borderTiles[4], 240, 290, 40);
    }

    /**
     * Draws the full party panel: four role cards from the roster window, stats for the
     * highlighted role, the accessory marquee and two troop counts. Cards sit 50 px apart from x
     * 45 at y 80.
     */
    private void drawInfoPanel(Graphics g, int x, int y) {
        g.drawImage(headerImage, 120, 4, 17);
        g.setColor(109, 66, 32);
        g.fillRect(3, 22, 234, 2);
        int rowY = 80;
        int rowX = 25;
        rowX += 20;
        for (int i = 0; i < 4; i++) {
            if (i == cursorRow) {
                g.drawImage(roleSelected, rowX + i * 50, rowY, 17);
            } else {
                g.drawImage(roleNormal, rowX + i * 50, rowY, 17);
            }
            // roster maps a roster slot to a role id, and BattleUnit.spriteIds maps that id to the
            // sprite cached in NpcManager.
            int roleId = GameState.roster[i + scrollOffset];
            if (GameState.isRoleLocked(GameState.chapter, i + scrollOffset)) {
                g.drawImage(roleEmpty, rowX + i * 50, rowY + 10, 33);
            } else {
                // Icon and sprite load the first time a role is shown and stay cached by sprite
                // id.
                if (NpcManager.icons[BattleUnit.spriteIds[roleId]] == null) {
                    NpcManager.icons[BattleUnit.spriteIds[roleId]] = ImageLoader.load("/npc/n_" + BattleUnit.spriteIds[roleId] + ".png");
                }
                if (NpcManager.sprites[BattleUnit.spriteIds[roleId]] == null) {
                    NpcManager.sprites[BattleUnit.spriteIds[roleId]] = new Sprite("/npc/n_" + BattleUnit.spriteIds[roleId] + ".sprite",
                            NpcManager.icons[BattleUnit.spriteIds[roleId]]);
                }
                // Action 1 is selected once and kept; only the frame changes per card.
                if (NpcManager.sprites[BattleUnit.spriteIds[roleId]].getAction() != 1) {
                    NpcManager.sprites[BattleUnit.spriteIds[roleId]].setAction(1);
                }
                // The frame comes from npcFrames by role id because the sprite object is shared by
                // sprite id.
                NpcManager.sprites[BattleUnit.spriteIds[roleId]].setFrame(npcFrames[roleId]);
                NpcManager.sprites[BattleUnit.spriteIds[roleId]].draw(g, rowX + i * 50, rowY + 3);
                // Party members show the ready badge and their animation holds; the others advance
                // one frame per paint and wrap to 0.
                if (GameState.partyFlags[i + scrollOffset] != 0) {
                    g.drawImage(roleReady, rowX + i * 50, rowY + 15, 17);
                } else {
                    npcFrames[roleId]++;
                    if (npcFrames[roleId] > NpcManager.sprites[BattleUnit.spriteIds[roleId]].getFrameCount() - 1) {
                        npcFrames[roleId] = 0;
                    }
                }
            }
        }
        // The bar marks the highlighted roster index, and the stats below are drawn at y 106 for
        // the role in that slot.
        GameHud.drawHorizontalBar(g, 3, 120, 234, 18, cursorRow + scrollOffset);
        GameHud.drawHorizontalArrows(g, 120, 70, 222);
        drawRoleStats(g, GameState.roster[cursorRow + scrollOffset], 0, 106);
        // The marquee is one line, so the description's line breaks become spaces.
        String text = description.replace('&', ' ');
        int boxY = 210;
        int boxX = 0;
        g.setColor(7160352);
        // Description box 224 px wide at y 210 with its label icon; the text line starts 18 px
        // lower.
        g.fillRect(boxX + 8, boxY, panelWidth - 16, 50);
        g.drawImage(sysIcons[8], boxX + 9, boxY + 1, 20);
        g.setColor(-1);
        g.setFont(Fonts.font);
        boxX += 8;
        boxY += 18;
        g.setClip(boxX, boxY, panelWidth - 16, 50);
        // With no accessory a placeholder word is centred; otherwise the marquee waits 20 frames,
        // moves 1 px per frame, and restarts at the box's right edge once it has fully left on the
        // left.
        if (text.length() == 0) {
            g.drawString("\u65e0", boxX + (panelWidth - 16) / 2, boxY, 17);
        } else {
            g.drawString(text, boxX + descScroll, boxY, 20);
            if (descTimer < 20) {
                descTimer++;
            } else {
                descScroll--;
                if (descScroll < -Fonts.font.stringWidth(text)) {
                    descScroll = panelWidth - 16;
                }
            }
        }
        g.setClip(0, 0, 240, 320);
        int troopY = 265;
        int troopX = 10;
        troopX += 10;
        g.drawImage(troopIconA, troopX, troopY, 20);
        // Left fraction: troops not yet assigned out of the total; right fraction: assigned troops
        // out of capacity.
        Geometry.drawFraction(g, GameHud.digits, GameHud.digits[13], GameState.totalTroops() - GameState.assignedTroops(),
                GameState.totalTroops(), troopX + 65, troopY + 2);
        int secondX = troopX + panelWidth / 2;
        g.drawImage(troopIconB, secondX, troopY, 20);
        Geometry.drawFraction(g, GameHud.digits, GameHud.digits[13], GameState.assignedTroops(), GameState.troopCapacity(),
                secondX + 65, troopY + 2);
    }

    /**
     * Draws the stats block for the role with id roleIndex. The lock check takes the roster position
     * under the cursor and the head and name that id, while the equipment slots come from
     * currentRoleData and the numbers from currentRole.
     */
    private void drawRoleStats(Graphics g, int roleIndex, int x, int y) {
        // locked hides item icons, head, name and numbers but still draws every box and label.
        boolean locked = GameState.isRoleLocked(GameState.chapter, cursorRow + scrollOffset);
        // Three equipment boxes 28 px apart at x + 200; a negative id draws the empty-slot image
        // even for a locked role.
        for (int slot = 0; slot < 3; slot++) {
            g.setColor(7160352);
            g.fillRect(x + 200, y + slot * 28 + 20, 26, 26);
            switch (slot) {
                case 0: {
                    int itemId;
                    if ((itemId = currentRoleData[3]) < 0) {
                        g.drawImage(WareUi.emptySlot, x + 200 + 13, y + slot * 28 + 20 + 13, 3);
                        break;
                    }
                    if (!locked) {
                        g.drawImage(WareUi.weaponIcons[itemId], x + 200 + 13, y + slot * 28 + 20 + 13, 3);
                    }
                    break;
                }
                case 1: {
                    int itemId;
                    if ((itemId = currentRoleData[4]) < 0) {
                        g.drawImage(WareUi.emptySlot, x + 200 + 13, y + slot * 28 + 20 + 13, 3);
                        break;
                    }
                    if (!locked) {
                        g.drawImage(WareUi.armorIcons[itemId], x + 200 + 13, y + slot * 28 + 20 + 13, 3);
                    }
                    break;
                }
                case 2: {
                    int itemId;
                    if ((itemId = currentRoleData[5]) < 0) {
                        g.drawImage(WareUi.emptySlot, x + 200 + 13, y + slot * 28 + 20 + 13, 3);
                        break;
                    }
                    if (!locked) {
                        g.drawImage(WareUi.accessoryIcons[itemId], x + 200 + 13, y + slot * 28 + 20 + 13, 3);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // Head and name use the role id passed in, so headIcons and nameIcons are indexed by role
        // id here.
        if (!locked) {
            if (headIcons[roleIndex] == null) {
                headIcons[roleIndex] = ImageLoader.load("/restmenu/head_s_" + roleIndex + ".png");
            }
            g.drawImage(headIcons[roleIndex], x + 6 + 2, y + 20, 20);
        }
        // Value rows are 16 px apart: name, hp as current over maximum, power and guard as the
        // value over itself, with level in a box 41 px to the left.
        x += 50;
        y += 20;
        g.setColor(7160352);
        g.fillRect(x, y, 30, 15);
        g.fillRect(x + 32, y, 108, 15);
        g.drawImage(sysIcons[0], x + 2, y + 1, 20);
        if (!locked) {
            g.drawImage(nameIcons[roleIndex], x + 32 + 54, y + 1, 17);
        }
        g.fillRect(x, y + 16, 30, 15);
        g.fillRect(x + 32, y + 16, 108, 15);
        g.drawImage(sysIcons[1], x + 2, y + 16 + 1, 20);
        g.drawImage(WareUi.barIcons[2], x + 32 + 3, y + 16 + 6, 20);
        if (!locked) {
            Geometry.drawFraction(g, GameHud.digits, GameHud.digits[13], currentRole.hp, currentRole.maxHp, x + 32 + 54, y + 16 + 2);
        }
        g.fillRect(x, y + 32, 30, 15);
        g.fillRect(x + 32, y + 32, 108, 15);
        g.drawImage(sysIcons[2], x + 2, y + 32 + 1, 20);
        g.drawImage(WareUi.barIcons[0], x + 32 + 3, y + 32 + 6, 20);
        if (!locked) {
            Geometry.drawFraction(g, GameHud.digits, GameHud.digits[13], currentRole.power(), currentRole.power(), x + 32 + 54,
                    y + 32 + 2);
        }
        g.fillRect(x - 41, y + 48, 39, 15);
        g.drawImage(sysIcons[4], x - 41 + 1, y + 48 + 1, 20);
        if (!locked) {
            Geometry.drawNumber(g, GameHud.digits, currentRoleData[1], x - 41 + 26, y + 48 + 3, true);
        }
        g.fillRect(x, y + 48, 30, 15);
        g.fillRect(x + 32, y + 48, 108, 15);
        g.drawImage(sysIcons[3], x + 2, y + 48 + 1, 20);
        g.drawImage(WareUi.barIcons[1], x + 32 + 3, y + 48 + 6, 20);
        if (!locked) {
            Geometry.drawFraction(g, GameHud.digits, GameHud.digits[13], currentRole.guard(), currentRole.guard(), x + 32 + 54,
                    y + 48 + 2);
        }
        x -= 41;
        // Bottom row: move as a number, then the evade and counter rates, each drawn with
        // GameHud.digits[14] as the extra glyph.
        y += 64;
        g.fillRect(x, y, 28, 15);
        g.fillRect(x + 30, y, 32, 15);
        g.drawImage(sysIcons[5], x + 1, y + 1, 20);
        if (!locked) {
            Geometry.drawNumber(g, GameHud.digits, currentRole.move(), x + 30 + 1, y + 3, true);
        }
        g.fillRect(x + 65, y, 28, 15);
        g.fillRect(x + 65 + 30, y, 26, 15);
        g.drawImage(sysIcons[6], x + 65 + 1, y + 1, 20);
        if (!locked) {
            Geometry.drawNumber(g, GameHud.digits, GameHud.digits[14], currentRole.evadeRate(), x + 65 + 30 + 2, y + 3, -1,
                    false);
        }
        g.fillRect(x + 65 + 60, y, 28, 15);
        g.fillRect(x + 65 + 60 + 30, y, 26, 15);
        g.drawImage(sysIcons[7], x + 65 + 60 + 1, y + 1, 20);
        if (!locked) {
            Geometry.drawNumber(g, GameHud.digits, GameHud.digits[14], currentRole.counterRate(), x + 65 + 60 + 30 + 2, y + 3,
                    -1, false);
        }
    }

    /**
     * Frame for centred panels with dividers under the title (y + 22) and above the footer (panelH
     * - 30 below the top).
     */
    private void drawPanelFrame(Graphics g, int x, int y) {
        GameHud.drawBackgroundFrame(g, x, y, panelW, panelH);
        g.setColor(109, 66, 32);
        g.fillRect(x + 3, y + 22, panelW - 6, 2);
        g.fillRect(x + 3, y + panelH - 30, panelW - 6, 2);
    }

    private void drawSmallPanel(Graphics g, int x, int y) {
        GameHud.drawBackgroundFrame(g, x, y, smallW, smallH);
    }

    /**
     * Draws the equipment panel for role index cursor: head, name and stats, the three worn items
     * and the accessory description. In phase 2 each stat shows the preview value, in the high or
     * low digit set with an arrow when it differs from the worn value.
     */
    private void drawRoleRow(Graphics g, int x, int y) {
        g.drawImage(rowIconsSel[1], x + panelW / 2, y + 5, 17);
        // Here cursor is the role index, used directly for the head and name images.
        if (headIcons[cursor] == null) {
            headIcons[cursor] = ImageLoader.load("/restmenu/head_s_" + cursor + ".png");
        }
        g.drawImage(headIcons[cursor], x + 6, y + 20, 20);
        x += 47;
        y += 20;
        g.setColor(7160352);
        g.fillRect(x, y, 30, 15);
        g.fillRect(x + 32, y, 108, 15);
        g.drawImage(sysIcons[0], x + 2, y + 1, 20);
        g.drawImage(nameIcons[cursor], x + 32 + 54, y + 1, 17);
        GameHud.drawHorizontalArrows(g, x + 32 + 54, y + 8, 96);
        g.fillRect(x, y + 16, 30, 15);
        g.fillRect(x + 32, y + 16, 108, 15);
        g.drawImage(sysIcons[1], x + 2, y + 16 + 1, 20);
        g.drawImage(WareUi.barIcons[2], x + 32 + 3, y + 16 + 6, 20);
        Geometry.drawFraction(g, GameHud.digits, GameHud.digits[13], currentRole.hp, currentRole.maxHp, x + 32 + 54, y + 16 + 2);
        g.fillRect(x, y + 32, 30, 15);
        g.fillRect(x + 32, y + 32, 108, 15);
        g.drawImage(sysIcons[2], x + 2, y + 32 + 1, 20);
        g.drawImage(WareUi.barIcons[0], x + 32 + 3, y + 32 + 6, 20);
        // while choosing an item, the stats show the preview in up/down colours
        if (phase == 2) {
            // Higher previews use numHighImages and arrowIcons[0], lower ones numLowImages and
            // arrowIcons[1], equal ones the plain digits with no arrow.
            if (currentRole.previewPower() > currentRole.power()) {
                Geometry.drawFraction(g, GameHud.numHighImages, GameHud.digits[13], currentRole.previewPower(), currentRole.previewPower(),
                        x + 32 + 54, y + 32 + 2);
                g.drawImage(arrowIcons[0], x + 32 + 108 - 5, y + 32, 20);
            } else if (currentRole.previewPower() < currentRole.power()) {
                Geometry.drawFraction(g, GameHud.numLowImages, GameHud.digits[13], currentRole.previewPower(), currentRole.previewPower(),
                        x + 32 + 54, y + 32 + 2);
                g.drawImage(arrowIcons[1], x + 32 + 108 - 5, y + 32, 20);
            } else {
                Geometry.drawFraction(g, GameHud.digits, GameHud.digits[13], currentRole.previewPower(), currentRole.previewPower(),
                        x + 32 + 54, y + 32 + 2);
            }
        } else {
            Geometry.drawFraction(g, GameHud.digits, GameHud.digits[13], currentRole.power(), currentRole.power(), x + 32 + 54,
                    y + 32 + 2);
        }
        g.fillRect(x - 41, y + 48, 39, 15);
        g.drawImage(sysIcons[4], x - 41 + 1, y + 48 + 1, 20);
        // Level comes from currentRole here, while drawRoleStats reads rolesData column 1.
        Geometry.drawNumber(g, GameHud.digits, currentRole.level, x - 41 + 26, y + 48 + 3, true);
        g.fillRect(x, y + 48, 30, 15);
        g.fillRect(x + 32, y + 48, 108, 15);
        g.drawImage(sysIcons[3], x + 2, y + 48 + 1, 20);
        g.drawImage(WareUi.barIcons[1], x + 32 + 3, y + 48 + 6, 20);
        if (phase == 2) {
            if (currentRole.previewGuard() > currentRole.guard()) {
                Geometry.drawFraction(g, GameHud.numHighImages, GameHud.digits[13], currentRole.previewGuard(), currentRole.previewGuard(),
                        x + 32 + 54, y + 48 + 2);
                g.drawImage(arrowIcons[0], x + 32 + 108 - 5, y + 48, 20);
            } else if (currentRole.previewGuard() < currentRole.guard()) {
                Geometry.drawFraction(g, GameHud.numLowImages, GameHud.digits[13], currentRole.previewGuard(), currentRole.previewGuard(),
                        x + 32 + 54, y + 48 + 2);
                g.drawImage(arrowIcons[1], x + 32 + 108 - 5, y + 48, 20);
            } else {
                Geometry.drawFraction(g, GameHud.digits, GameHud.digits[13], currentRole.previewGuard(), currentRole.previewGuard(),
                        x + 32 + 54, y + 48 + 2);
            }
        } else {
            Geometry.drawFraction(g, GameHud.digits, GameHud.digits[13], currentRole.guard(), currentRole.guard(), x + 32 + 54,
                    y + 48 + 2);
        }
        x -= 41;
        y += 64;
        g.fillRect(x, y, 28, 15);
        g.fillRect(x + 30, y, 32, 15);
        g.drawImage(sysIcons[5], x + 1, y + 1, 20);
        g.fillRect(x + 65, y, 28, 15);
        g.fillRect(x + 65 + 30, y, 26, 15);
        g.drawImage(sysIcons[6], x + 65 + 1, y + 1, 20);
        g.fillRect(x + 65 + 60, y, 28, 15);
        g.fillRect(x + 65 + 60 + 30, y, 26, 15);
        g.drawImage(sysIcons[7], x + 65 + 60 + 1, y + 1, 20);
        if (phase == 2) {
            if (currentRole.previewMove() > currentRole.move()) {
                Geometry.drawNumber(g, GameHud.numHighImages, currentRole.previewMove(), x + 30 + 1, y + 3, true);
                g.drawImage(arrowIcons[0], x + 30 + 32, y + 1, 20);
            } else if (currentRole.previewMove() < currentRole.move()) {
                Geometry.drawNumber(g, GameHud.numLowImages, currentRole.previewMove(), x + 30 + 1, y + 3, true);
                g.drawImage(arrowIcons[1], x + 30 + 32, y + 1, 20);
            } else {
                Geometry.drawNumber(g, GameHud.digits, currentRole.previewMove(), x + 30 + 1, y + 3, true);
            }
        } else {
            Geometry.drawNumber(g, GameHud.digits, currentRole.move(), x + 30 + 1, y + 3, true);
        }
        if (phase == 2) {
            if (currentRole.previewEvadeRate() > currentRole.evadeRate()) {
                Geometry.drawNumber(g, GameHud.numHighImages, GameHud.digits[14], currentRole.previewEvadeRate(), x + 65 + 30 + 2,
                        y + 3, -1, false);
                g.drawImage(arrowIcons[0], x + 65 + 30 + 26, y + 1, 20);
            } else if (currentRole.previewEvadeRate() < currentRole.evadeRate()) {
                Geometry.drawNumber(g, GameHud.numLowImages, GameHud.digits[14], currentRole.previewEvadeRate(), x + 65 + 30 + 2,
                        y + 3, -1, false);
                g.drawImage(arrowIcons[1], x + 65 + 30 + 26, y + 1, 20);
            } else {
                Geometry.drawNumber(g, GameHud.digits, GameHud.digits[14], currentRole.previewEvadeRate(), x + 65 + 30 + 2,
                        y + 3, -1, false);
            }
        } else {
            Geometry.drawNumber(g, GameHud.digits, GameHud.digits[14], currentRole.evadeRate(), x + 65 + 30 + 2, y + 3, -1,
                    false);
        }
        if (phase == 2) {
            if (currentRole.previewCounterRate() > currentRole.counterRate()) {
                Geometry.drawNumber(g, GameHud.numHighImages, GameHud.digits[14], currentRole.previewCounterRate(),
                        x + 65 + 60 + 30 + 2, y + 3, -1, false);
                g.drawImage(arrowIcons[0], x + 65 + 60 + 30 + 26, y + 1, 20);
            } else if (currentRole.previewCounterRate() < currentRole.counterRate()) {
                Geometry.drawNumber(g, GameHud.numLowImages, GameHud.digits[14], currentRole.previewCounterRate(),
                        x + 65 + 60 + 30 + 2, y + 3, -1, false);
                g.drawImage(arrowIcons[1], x + 65 + 60 + 30 + 26, y + 1, 20);
            } else {
                Geometry.drawNumber(g, GameHud.digits, GameHud.digits[14], currentRole.previewCounterRate(),
                        x + 65 + 60 + 30 + 2, y + 3, -1, false);
            }
        } else {
            Geometry.drawNumber(g, GameHud.digits, GameHud.digits[14], currentRole.counterRate(), x + 65 + 60 + 30 + 2, y + 3,
                    -1, false);
        }
        // Two-pixel divider between the stats and the equipment rows.
        g.drawLine(x - 3, y + 16 + 4, x - 3 + panelW - 7, y + 16 + 4);
        g.drawLine(x - 3, y + 1 + 16 + 4, x - 3 + panelW - 7, y + 1 + 16 + 4);
        y += 26;
        g.fillRect(x, y, 26, 26);
        g.fillRect(x + 28, y + 11, 84, 15);
        g.drawImage(sysIcons[9], x + 28 + 2, y + 11 + 1, 20);
        // Equipment rows 30 px apart show what is worn in rolesData, not the preview.
        if (currentRoleData[3] != -1) {
            g.drawImage(WareUi.weaponIcons[currentRoleData[3]], x + 13, y + 13, 3);
            g.drawImage(WareUi.weaponNameImages[currentRoleData[3]], x + 28 + 28, y + 11 + 1, 20);
        } else {
            g.drawImage(WareUi.emptySlot, x + 13, y + 13, 3);
        }
        g.fillRect(x, y + 30, 26, 26);
        g.fillRect(x + 28, y + 11 + 30, 84, 15);
        g.drawImage(sysIcons[10], x + 28 + 2, y + 11 + 30 + 1, 20);
        if (currentRoleData[4] != -1) {
            g.drawImage(WareUi.armorIcons[currentRoleData[4]], x + 13, y + 30 + 13, 3);
            g.drawImage(WareUi.armorNameImages[currentRoleData[4]], x + 28 + 28, y + 11 + 30 + 1, 20);
        } else {
            g.drawImage(WareUi.emptySlot, x + 13, y + 30 + 13, 3);
        }
        g.fillRect(x, y + 60, 26, 26);
        g.fillRect(x + 28, y + 11 + 60, 84, 15);
        g.drawImage(sysIcons[11], x + 28 + 2, y + 11 + 60 + 1, 20);
        if (currentRoleData[5] != -1) {
            g.drawImage(WareUi.accessoryIcons[currentRoleData[5]], x + 13, y + 60 + 13, 3);
            g.drawImage(WareUi.accessoryNameImages[currentRoleData[5]], x + 28 + 28, y + 11 + 60 + 1, 20);
        } else {
            g.drawImage(WareUi.emptySlot, x + 13, y + 60 + 13, 3);
        }
        // The selector marks slotIndex only while a slot is being chosen.
        if (phase == 1) {
            drawSelector(g, x + 13, y + 13 + slotIndex * 30);
        }
        // Description box 66 by 88 px right of the equipment rows; text is clipped to the area
        // under its label.
        x += 114;
        g.drawRect(x, y, 66, 88);
        g.fillRect(x + 4, y + 4, 29, 15);
        g.drawImage(sysIcons[8], x + 4 + 2, y + 4 + 1, 20);
        g.setClip(x, y + 20, 66, 68);
        g.setColor(-1);
        g.setFont(Fonts.font);
        // only these accessories have a description
        switch (phase == 2 ? currentRole.previewEquipment[2] : currentRoleData[5]) {
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 13:
                break;
            default:
                descLines = null;
                break;
        }
        // Lines pause 20 frames, then scroll up 1 px per frame and restart 88 px down once all
        // have left the top; with 3 lines and a line height of 12 that happens after 43 frames of
        // scrolling.
        if (descLines != null) {
            if (descTimer < 20) {
                descTimer++;
            } else {
                descScroll--;
                if (descScroll < -descLines.length * (Fonts.lineHeight + 2)) {
                    descScroll = 88;
                }
            }
            for (int i = 0; i < descLines.length; i++) {
                g.drawString(descLines[i], x + 3, y + 20 + i * (Fonts.lineHeight + 2) + descScroll, 20);
            }
        } else {
            g.drawString("\u65e0", x + 3, y + 20, 20);
        }
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Draws one list slot: a 26 px icon box, a name box, the value under it, and an 86 px box with
     * the item's text from BagTables. The category comes from the cursor field, so callers must
     * leave cursor on the list's category; a negative id or visible as false draws only the empty
     * boxes.
     */
    private void drawItemSlot(Graphics g, int x, int y, int itemId, int value, boolean visible, boolean highlighted,
                              boolean showCoin) {
        g.setColor(7160352);
        g.fillRect(x, y, 26, 26);
        if (itemId < 0) {
            visible = false;
        }
        if (visible) {
            switch (cursor) {
                case 0:
                    g.drawImage(WareUi.wareIcons[itemId], x + 13, y + 13, 3);
                    // hoverName takes this slot's text, and the text box below draws it within the
                    // same call.
                    hoverName = BagTables.wareDescs[itemId];
                    break;
                case 1:
                    g.drawImage(WareUi.weaponIcons[itemId], x + 13, y + 13, 3);
                    hoverName = BagTables.weaponDescs[itemId];
                    break;
                case 2:
                    g.drawImage(WareUi.armorIcons[itemId], x + 13, y + 13, 3);
                    hoverName = BagTables.armorDescs[itemId];
                    break;
                case 3:
                    g.drawImage(WareUi.accessoryIcons[itemId], x + 13, y + 13, 3);
                    hoverName = BagTables.accessoryDescs[itemId];
                    break;
                default:
                    break;
            }
        }
        g.fillRect(x + 28, y, 52, 15);
        if (visible) {
            switch (cursor) {
                case 0:
                    g.drawImage(WareUi.wareNameImages[itemId], x + 28 + 26, y, 17);
                    break;
                case 1:
                    g.drawImage(WareUi.weaponNameImages[itemId], x + 28 + 26, y, 17);
                    break;
                case 2:
                    g.drawImage(WareUi.armorNameImages[itemId], x + 28 + 26, y, 17);
                    break;
                case 3:
                    g.drawImage(WareUi.accessoryNameImages[itemId], x + 28 + 26, y, 17);
                    break;
                default:
                    break;
            }
        }
        // Shop slots put the money image before the price; bag slots show the bare count.
        if (visible) {
            if (showCoin) {
                g.drawImage(GameHud.moneyImage, x + 28, y + 16, 20);
                Geometry.drawNumber(g, GameHud.digits, value, x + 28 + 16, y + 16, true);
            } else {
                Geometry.drawNumber(g, GameHud.digits, value, x + 28, y + 16, true);
            }
        }
        g.fillRect(x + 28 + 53, y, 86, 27);
        if (visible) {
            g.setColor(-1);
            g.setFont(Fonts.font);
            g.setClip(x + 28 + 53, y, 86, 27);
            // Only the highlighted slot scrolls: after 20 frames it moves 1 px per frame and
            // restarts at 86, the box width; other slots draw from the box's left edge.
            if (highlighted) {
                if (nameScrollTimer >= 20) {
                    nameScrollX--;
                    if (nameScrollX < -Fonts.font.stringWidth(hoverName)) {
                        nameScrollX = 86;
                    }
                    g.drawString(hoverName, x + 28 + 53 + 1 + nameScrollX, y + (27 - Fonts.lineHeight) / 2, 20);
                } else {
                    nameScrollTimer++;
                    g.drawString(hoverName, x + 28 + 53 + 1, y + (27 - Fonts.lineHeight) / 2, 20);
                }
            } else {
                g.drawString(hoverName, x + 28 + 53 + 1, y + (27 - Fonts.lineHeight) / 2, 20);
            }
            g.setClip(0, 0, 240, 320);
        }
    }

    /**
     * Advances the shared selector animation one frame per call, so one call per paint gives one
     * step per frame.
     */
    private static void drawSelector(Graphics g, int x, int y) {
        WareUi.selector.draw(g, x, y + 2);
        WareUi.selector.nextFrame();
    }

    /**
     * Draws the shop list: ShopStock items with buy prices when buying, bag entries with sell
     * prices when selling, five slots at a time, plus the count held of the highlighted item in
     * the footer. Buy prices come from column 4 of ware and accessory stats and column 3 of weapon
     * and armor stats; sell prices from columns 5 and 4 likewise.
     */
    private void drawShop(Graphics g) {
        drawPanelFrame(g, (240 - panelW) / 2, (320 - panelH) / 2);
        switch (tradeMode) {
            case 0: {
                int listX = (240 - panelW) / 2;
                int listY = (320 - panelH) / 2;
                g.drawImage(buySellIcons[0], 120, listY + 6, 17);
                // ownedCount is cleared every frame. It ends up as the bag count (owned[1]) of
                // the highlighted item, or 0 when none is owned.
                ownedCount = 0;
                switch (cursor) {
                    case 0:
                        GameHud.drawVerticalBar(g, listX + panelW - 14, listY + 30, 148, ShopStock.wares.length, scrollOffset + cursorRow);
                        for (int i = 0; i < 5; i++) {
                            if (i + scrollOffset > ShopStock.wares.length - 1) {
                                drawItemSlot(g, listX + 10, listY + 30 + i * 30, 0, 0, false, false, false);
                            } else {
                                int itemId = ShopStock.wares[i + scrollOffset];
                                if (i == cursorRow) {
                                    drawItemSlot(g, listX + 10, listY + 30 + i * 30, itemId, BagTables.wareStats[itemId][4], true, true, true);
                                    int[] owned;
                                    if ((owned = MyMid.instance.game.bag.findWare(itemId)) != null) {
                                        ownedCount = owned[1];
                                    }
                                } else {
                                    drawItemSlot(g, listX + 10, listY + 30 + i * 30, itemId, BagTables.wareStats[itemId][4], true, false, true);
                                }
                            }
                        }
                        drawSelector(g, listX + 10 + 13, listY + 13 + 30 + cursorRow * 30);
                        break;
                    case 1:
                        GameHud.drawVerticalBar(g, listX + panelW - 14, listY + 30, 148, ShopStock.weapons.length, scrollOffset + cursorRow);
                        for (int i = 0; i < 5; i++) {
                            if (i + scrollOffset > ShopStock.weapons.length - 1) {
                                drawItemSlot(g, listX + 10, listY + 30 + i * 30, 0, 0, false, false, false);
                            } else {
                                int itemId = ShopStock.weapons[i + scrollOffset];
                                if (i == cursorRow) {
                                    drawItemSlot(g, listX + 10, listY + 30 + i * 30, itemId, BagTables.weaponStats[itemId][3], true, true, true);
                                    int[] owned;
                                    if ((owned = MyMid.instance.game.bag.findWeapon(itemId)) != null) {
                                        ownedCount = owned[1];
                                    }
                                } else {
                                    drawItemSlot(g, listX + 10, listY + 30 + i * 30, itemId, BagTables.weaponStats[itemId][3], true, false, true);
                                }
                            }
                        }
                        drawSelector(g, listX + 10 + 13, listY + 13 + 30 + cursorRow * 30);
                        break;
                    case 2:
                        GameHud.drawVerticalBar(g, listX + panelW - 14, listY + 30, 148, ShopStock.armors.length, scrollOffset + cursorRow);
                        for (int i = 0; i < 5; i++) {
                            if (i + scrollOffset > ShopStock.armors.length - 1) {
                                drawItemSlot(g, listX + 10, listY + 30 + i * 30, 0, 0, false, false, false);
                            } else {
                                int itemId = ShopStock.armors[i + scrollOffset];
                                if (i == cursorRow) {
                                    drawItemSlot(g, listX + 10, listY + 30 + i * 30, itemId, BagTables.armorStats[itemId][3], true, true, true);
                                    int[] owned;
                                    if ((owned = MyMid.instance.game.bag.findArmor(itemId)) != null) {
                                        ownedCount = owned[1];
                                    }
                                } else {
                                    drawItemSlot(g, listX + 10, listY + 30 + i * 30, itemId, BagTables.armorStats[itemId][3], true, false, true);
                                }
                            }
                        }
                        drawSelector(g, listX + 10 + 13, listY + 13 + 30 + cursorRow * 30);
                        break;
                    case 3:
                        GameHud.drawVerticalBar(g, listX + panelW - 14, listY + 30, 148, ShopStock.accessories.length, scrollOffset + cursorRow);
                        for (int i = 0; i < 5; i++) {
                            if (i + scrollOffset > ShopStock.accessories.length - 1) {
                                drawItemSlot(g, listX + 10, listY + 30 + i * 30, 0, 0, false, false, false);
                            } else {
                                int itemId = ShopStock.accessories[i + scrollOffset];
                                if (i == cursorRow) {
                                    drawItemSlot(g, listX + 10, listY + 30 + i * 30, itemId, BagTables.accessoryStats[itemId][4], true, true, true);
                                    int[] owned;
                                    if ((owned = MyMid.instance.game.bag.findAccessory(itemId)) != null) {
                                        ownedCount = owned[1];
                                    }
                                } else {
                                    drawItemSlot(g, listX + 10, listY + 30 + i * 30, itemId, BagTables.accessoryStats[itemId][4], true, false, true);
                                }
                            }
                        }
                        drawSelector(g, listX + 10 + 13, listY + 13 + 30 + cursorRow * 30);
                        break;
                    default:
                        break;
                }
                g.drawImage(tradeIcons[2], 120, listY + panelH - 20, 24);
                Geometry.drawNumber(g, GameHud.digits, ownedCount, 120, listY + panelH - 20 + 2, true);
                break;
            }
            case 1: {
                int listX = (240 - panelW) / 2;
                int listY = (320 - panelH) / 2;
                g.drawImage(buySellIcons[1], 120, listY + 6, 17);
                // When selling, the list and its scroll bar use countOf(cursor) as the length.
                GameHud.drawVerticalBar(g, listX + panelW - 14, listY + 30, 148, MyMid.instance.game.bag.countOf(cursor),
                        scrollOffset + cursorRow);
                ownedCount = 0;
                switch (cursor) {
                    case 0:
                        for (int i = 0; i < 5; i++) {
                            if (i + scrollOffset > MyMid.instance.game.bag.countOf(cursor) - 1) {
                                drawItemSlot(g, listX + 10, listY + 30 + i * 30, 0, 0, false, false, false);
                            } else {
                                int[] entry = MyMid.instance.game.bag.wareAt(i + scrollOffset);
                                if (i == cursorRow) {
                                    drawItemSlot(g, listX + 10, listY + 30 + i * 30, entry[0], BagTables.wareStats[entry[0]][5], true, true,
                                            true);
                                    // When selling, ownedCount is the count in the highlighted
                                    // bag entry.
                                    ownedCount = entry[1];
                                } else {
                                    drawItemSlot(g, listX + 10, listY + 30 + i * 30, entry[0], BagTables.wareStats[entry[0]][5], true, false,
                                            true);
                                }
                            }
                        }
                        drawSelector(g, listX + 10 + 13, listY + 13 + 30 + cursorRow * 30);
                        break;
                    case 1:
                        for (int i = 0; i < 5; i++) {
                            if (i + scrollOffset > MyMid.instance.game.bag.countOf(cursor) - 1) {
                                drawItemSlot(g, listX + 10, listY + 30 + i * 30, 0, 0, false, false, false);
                            } else {
                                int[] entry = MyMid.instance.game.bag.weaponAt(i + scrollOffset);
                                if (i == cursorRow) {
                                    drawItemSlot(g, listX + 10, listY + 30 + i * 30, entry[0], BagTables.weaponStats[entry[0]][4], true, true,
                                            true);
                                    ownedCount = entry[1];
                                } else {
                                    drawItemSlot(g, listX + 10, listY + 30 + i * 30, entry[0], BagTables.weaponStats[entry[0]][4], true, false,
                                            true);
                                }
                            }
                        }
                        drawSelector(g, listX + 10 + 13, listY + 13 + 30 + cursorRow * 30);
                        break;
                    case 2:
                        for (int i = 0; i < 5; i++) {
                            if (i + scrollOffset > MyMid.instance.game.bag.countOf(cursor) - 1) {
                                drawItemSlot(g, listX + 10, listY + 30 + i * 30, 0, 0, false, false, false);
                            } else {
                                int[] entry = MyMid.instance.game.bag.armorAt(i + scrollOffset);
                                if (i == cursorRow) {
                                    drawItemSlot(g, listX + 10, listY + 30 + i * 30, entry[0], BagTables.armorStats[entry[0]][4], true, true,
                                            true);
                                    ownedCount = entry[1];
                                } else {
                                    drawItemSlot(g, listX + 10, listY + 30 + i * 30, entry[0], BagTables.armorStats[entry[0]][4], true, false,
                                            true);
                                }
                            }
                        }
                        drawSelector(g, listX + 10 + 13, listY + 13 + 30 + cursorRow * 30);
                        break;
                    case 3:
                        for (int i = 0; i < 5; i++) {
                            if (i + scrollOffset > MyMid.instance.game.bag.countOf(cursor) - 1) {
                                drawItemSlot(g, listX + 10, listY + 30 + i * 30, 0, 0, false, false, false);
                            } else {
                                int[] entry = MyMid.instance.game.bag.accessoryAt(i + scrollOffset);
                                if (i == cursorRow) {
                                    drawItemSlot(g, listX + 10, listY + 30 + i * 30, entry[0], BagTables.accessoryStats[entry[0]][5], true,
                                            true, true);
                                    ownedCount = entry[1];
                                } else {
                                    drawItemSlot(g, listX + 10, listY + 30 + i * 30, entry[0], BagTables.accessoryStats[entry[0]][5], true,
                                            false, true);
                                }
                            }
                        }
                        drawSelector(g, listX + 10 + 13, listY + 13 + 30 + cursorRow * 30);
                        break;
                    default:
                        break;
                }
                // The footer shows how many of the highlighted item are held, or 0.
                g.drawImage(tradeIcons[2], 120, listY + panelH - 20, 24);
                Geometry.drawNumber(g, GameHud.digits, ownedCount, 120, listY + panelH - 20 + 2, true);
                break;
            }
            default:
                break;
        }
        GameHud.drawVerticalArrows(g, (240 - panelW) / 2 + 10 + 5, (320 - panelH) / 2 + 29 + 75, 150);
    }

    /**
     * Sets unitPrice for the trade popup and draws it. onKey charges or credits with this value,
     * so it must be painted before the trade is confirmed. Both look the item up by tradeItemId,
     * the shop item's or the bag entry's id. The rows show
     * quantity, quantity owned, unit price and total.
     */
    private void drawTradeDetail(Graphics g, int x, int y) {
        int itemId = tradeItemId;
        // The price column depends on direction: a weapon uses weaponStats[id][3] to buy and [4]
        // to sell, the same columns drawShop shows.
        switch (cursor) {
            case 0:
                if (tradeMode == 0) {
                    unitPrice = BagTables.wareStats[itemId][4];
                    break;
                }
                unitPrice = BagTables.wareStats[itemId][5];
                break;
            case 1:
                if (tradeMode == 0) {
                    unitPrice = BagTables.weaponStats[itemId][3];
                    break;
                }
                unitPrice = BagTables.weaponStats[itemId][4];
                break;
            case 2:
                if (tradeMode == 0) {
                    unitPrice = BagTables.armorStats[itemId][3];
                    break;
                }
                unitPrice = BagTables.armorStats[itemId][4];
                break;
            case 3:
                if (tradeMode == 0) {
                    unitPrice = BagTables.accessoryStats[itemId][4];
                    break;
                }
                unitPrice = BagTables.accessoryStats[itemId][5];
                break;
            default:
                break;
        }
        x += 8;
        y += 20;
        g.setColor(7160352);
        g.fillRect(x, y, 26, 26);
        switch (cursor) {
            case 0:
                g.drawImage(WareUi.wareIcons[itemId], x + 13, y + 13, 3);
                break;
            case 1:
                g.drawImage(WareUi.weaponIcons[itemId], x + 13, y + 13, 3);
                break;
            case 2:
                g.drawImage(WareUi.armorIcons[itemId], x + 13, y + 13, 3);
                break;
            case 3:
                g.drawImage(WareUi.accessoryIcons[itemId], x + 13, y + 13, 3);
                break;
            default:
                break;
        }
        g.fillRect(x + 28, y, 52, 15);
        switch (cursor) {
            case 0:
                g.drawImage(WareUi.wareNameImages[itemId], x + 28 + 26, y, 17);
                break;
            case 1:
                g.drawImage(WareUi.weaponNameImages[itemId], x + 28 + 26, y, 17);
                break;
            case 2:
                g.drawImage(WareUi.armorNameImages[itemId], x + 28 + 26, y, 17);
                break;
            case 3:
                g.drawImage(WareUi.accessoryNameImages[itemId], x + 28 + 26, y, 17);
                break;
            default:
                break;
        }
        y += 40;
        // Four rows 18 px apart: quantity with arrows, count held, unit price and total. Row 0's
        // label differs for buying and selling, and rows 1 to 3 use tradeIcons 2 to 4.
        for (int row = 0; row < 4; row++) {
            g.fillRect(x, y + row * 18, 52, 15);
            g.fillRect(x + 54, y + row * 18, 90, 15);
            if (row == 0) {
                if (tradeMode == 0) {
                    g.drawImage(tradeIcons[0], x + 52 - 2, y + row * 18 + 1, 24);
                } else {
                    g.drawImage(tradeIcons[1], x + 52 - 2, y + row * 18 + 1, 24);
                }
            } else {
                g.drawImage(tradeIcons[row + 1], x + 52 - 2, y + row * 18 + 1, 24);
            }
            switch (row) {
                case 0:
                    GameHud.drawHorizontalArrows(g, x + 54 + 45, y + row * 18 + 8, 80);
                    Geometry.drawSignedNumber(g, GameHud.digits, null, tradeQuantity, x + 54 + 45, y + row * 18 + 4);
                    break;
                case 1:
                    Geometry.drawSignedNumber(g, GameHud.digits, null, ownedCount, x + 54 + 45, y + row * 18 + 4);
                    break;
                case 2:
                    g.drawImage(GameHud.moneyImage, x + 54 + 3, y + row * 18 + 2, 20);
                    Geometry.drawSignedNumber(g, GameHud.digits, null, unitPrice, x + 54 + 45, y + row * 18 + 2);
                    break;
                case 3:
                    g.drawImage(GameHud.moneyImage, x + 54 + 3, y + row * 18 + 4, 20);
                    // The total is unitPrice times tradeQuantity, so 4 at 120 shows 480, the
                    // amount onKey charges or credits.
                    Geometry.drawSignedNumber(g, GameHud.digits, null, unitPrice * tradeQuantity, x + 54 + 45, y + row * 18 + 4);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Commits the selected party and loads the level numbered like the current chapter through
     * LoadingScreen type 2; chapter 1's battle confirm and key 48 on the main party pick call it.
     */
    private static void startBattle() {
        GameState.applyParty();
        GameState.targetLevel = GameState.chapter;
        LoadingScreen.startLoad(2, GameState.targetLevel);
    }

    /**
     * Per-tick logic: in mode 0 it ticks talk when it exists, slides the key labels and repeats
     * held quantity changes in the shop; modes 1 and 2 pass the tick to dialog, or to talk and
     * then the story.
     */
    public final void update() {
        switch (mode) {
            case 0:
                if (talk != null) {
                    talk.tick(0, 0);
                }
                // Left label: slides 10 px per tick in state 1; on arrival the state becomes 2,
                // then 0 on the following tick.
                switch (transitionState[0]) {
                    case 1:
                        transitionOffset[0] += 10;
                        if (transitionOffset[0] > 0) {
                            transitionOffset[0] = 0;
                            transitionState[0] = 2;
                        }
                        break;
                    case 2:
                        transitionState[0] = 0;
                        break;
                    default:
                        break;
                }
                // Right label: the same slide, but state 2 is kept and keeps setting the offset to
                // 0.
                switch (transitionState[1]) {
                    case 1:
                        transitionOffset[1] += 10;
                        if (transitionOffset[1] > 0) {
                            transitionOffset[1] = 0;
                            transitionState[1] = 2;
                        }
                        break;
                    case 2:
                        transitionOffset[1] = 0;
                        break;
                    default:
                        break;
                }
                switch (subState) {
                    case 4:
                        // holding a key changes the quantity, repeating after a short delay
                        if (buyPhase == 3) {
                            if (decreaseHeld) {
                                if (holdTicks == 0) {
                                    tradeQuantity--;
                                    if (tradeQuantity <= 0) {
                                        tradeQuantity = 1;
                                    }
                                } else if (holdTicks > 10) {
                                    tradeQuantity--;
                                    if (tradeQuantity <= 0) {
                                        tradeQuantity = 1;
                                    }
                                }
                                holdTicks++;
                            }
                            if (increaseHeld) {
                                if (holdTicks == 0) {
                                    tradeQuantity++;
                                    if (tradeMode == 0) {
                                        if (tradeQuantity > 99) {
                                            tradeQuantity = 99;
                                        }
                                    } else if (tradeQuantity > maxQuantity) {
                                        tradeQuantity = maxQuantity;
                                    }
                                } else if (holdTicks > 10) {
                                    tradeQuantity++;
                                    if (tradeMode == 0) {
                                        if (tradeQuantity > 99) {
                                            tradeQuantity = 99;
                                        }
                                    } else if (tradeQuantity > maxQuantity) {
                                        tradeQuantity = maxQuantity;
                                    }
                                }
                                holdTicks++;
                            }
                        }
                        return;
                    default:
                        return;
                }
            case 1:
                dialog.update();
                return;
            case 2:
                // Story mode ticks talk without a null check; enterScene creates it before
                // switching to mode 2.
                talk.tick(0, 0);
                MyMid.instance.game.story.update();
                return;
            default:
                break;
        }
    }

    /**
     * Acts on an event by type: 0 switches to story mode, 8 back to the menus, 6 passes value to
     * dialog, 28 starts story scene value, 35 shows message line value, 46 sets the chapter, and
     * 59 starts a level load chosen by value.
     */
    public final void handleEvent(int type, int value, int extra) {
        switch (type) {
            case 0:
                mode = 2;
                return;
            case 6:
                dialog.handleEvent(value);
                return;
            case 8:
                mode = 0;
                return;
            case 28:
                MyMid.instance.game.story.startScene(value);
                return;
            case 35:
                MessageTextLoader.showLine(value);
                return;
            case 46:
                GameState.chapter = value;
                return;
            case 59:
                switch (value) {
                    // Value 4 sets chapter 4 and a fixed party, roles 0, 3, 10, 12 and 14 in a new
                    // 18-entry flag array, before loading level 4.
                    case 4: {
                        GameState.targetLevel = value;
                        GameState.chapter = 4;
                        int[] flags = new int[18];
                        flags[0] = 1;
                        flags[3] = 1;
                        flags[10] = 1;
                        flags[12] = 1;
                        flags[14] = 1;
                        GameState.partyFlags = flags;
                        GameState.applyParty();
                        LoadingScreen.startLoad(2, GameState.targetLevel);
                        return;
                    }
                    // Value 32 also sets chapter 4 but keeps the current party flags.
                    case 32:
                        GameState.targetLevel = value;
                        GameState.chapter = 4;
                        GameState.applyParty();
                        LoadingScreen.startLoad(2, GameState.targetLevel);
                        return;
                    // Values 100 to 109 use loading type 5; any other value loads that level with
                    // type 2.
                    case 100:
                    case 101:
                    case 102:
                    case 103:
                    case 104:
                    case 105:
                    case 106:
                    case 107:
                    case 108:
                    case 109:
                        LoadingScreen.startLoad(5, value);
                        return;
                    default:
                        LoadingScreen.startLoad(2, value);
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Reads /data/script_<sceneId>.txt and splits the trimmed text on '#': the second piece goes
     * to talk and the third to dialog, while the first is not used here. A file holding "x#A#B"
     * gives talk "A" and dialog "B", so the text must yield at least three pieces. A missing or
     * empty file prints a message and hands null to both, so talk and dialog must already exist.
     */
    private void loadScript(int sceneId) {
        String text;
        if ((text = ResourceReader.instance.readText("/data/script_" + sceneId + ".txt")) != null
                && !text.equals("")) {
            String[] parts = ResourceReader.split(text.trim(), "#");
            talk.load(parts[1].trim());
            dialog.loadScript(parts[2].trim());
            return;
        }
        System.out.println("\u6587\u4ef62\u914d\u7f6e\u4e3a\u7a7a,\u811a\u672c\u5bf9\u8bdd\u4e0d\u5b58\u5728,\u8def\u5f84/data/script_"
                + sceneId + ".txt");
        talk.load(null);
        dialog.loadScript(null);
    }
}
