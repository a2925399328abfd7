/*
 * Runs one combat unit on the tactical battle map. It loads the unit's body sprite and the shared
 * effect sheets, tracks its turn permissions and timed status effects, moves it along tile paths,
 * and resolves its attacks, counters, item use and skill casts. Control starts in initialize().
 * Turn-level calls such as updateTimers(), setPath(), faceAndApproach(), useItem() and
 * startSkill() then set flags and an action code. Each render() call draws the unit and also
 * advances the state machine for the current action code, while updateMovement() steps its
 * position. Units act on each other through the opponent field, and shared state lives in the
 * static sprite caches, ScreenEffects.landStop, NpcManager.cursor and the battle script, whose
 * chapter-specific triggers fire from hits, lethal damage and deaths.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.MyMid;

/**
 * Extends Actor, which supplies posX, posY, direction, roleId, frames, targetIndex, frameIndex,
 * speed, width, height, visible and selected; these are used throughout without being declared
 * here.
 */
public final class BattleUnit extends Actor {

    public static final String[] characterNames = {
        "\u5218\u90a6", "\u97e9\u4fe1", "\u5f6d\u8d8a", "\u6a0a\u54d9", "\u5468\u52c3",
        "\u5415\u6cfd", "\u590f\u4faf\u5a74", "\u90e6\u5546", "\u704c\u5a74", "\u5468\u660c",
        "\u7eaa\u4fe1", "\u66f9\u53c2", "\u5f20\u826f", "\u9648\u5e73", "\u8427\u4f55",
        "\u90e6\u98df\u5176", "\u9646\u8d3e", "\u9648\u5a74", "\u9879\u7fbd", "\u9f99\u4e14",
        "\u66f9\u548e", "\u5b63\u5e03", "\u9879\u5e84", "\u5171\u6556", "\u949f\u79bb\u6627",
        "\u9ee5\u5e03", "\u7530\u5b89", "\u865e\u5b50\u671f", "\u9879\u58f0", "\u8303\u589e",
        "\u6b66\u6d89", "\u5468\u6bb7", "\u9879\u4f2f", "\u5200\u76fe\u5175", "\u9a91\u5175",
        "\u957f\u5f13\u5175", "\u957f\u621f\u5175", "\u5f29\u5175", "\u5f13\u9a91\u5175", "\u8c0b\u58eb",
        "\u667a\u56ca", "\u5c71\u8d3c\u9996\u9886", "\u6076\u8d3c\u9996\u9886", "\u6c9b\u53bf\u53bf\u4ee4",
        "\u53bf\u4ee4\u8c0b\u58eb", "\u96cd\u9f7f", "\u9648\u7559\u53bf\u4ee4", "\u6885\u92d7", "\u7ae0\u90af",
        "\u53f8\u9a6c\u6b23", "\u865e\u59ec", "\u7cae\u8f66", "\u72af\u4eba", "\u523d\u5b50\u624b",
        "\u7cae\u5b98", "\u8463\u7ff3", "\u695a\u56fd\u5927\u5c06", "\u7cae\u8f66", "\u9879\u7fbd\u00b7\u771f"
    };
    /**
     * Target of this unit's attacks, item use and counters. Besides setOpponent, it is rewritten
     * during attack resolution: a defender that wins a counter roll gets its opponent pointed back
     * at the attacker, so the counter lands on the right unit.
     */
    private BattleUnit opponent;
    /**
     * Static sheets and images like this one are loaded once in initialize() and shared by every
     * unit. The matching instance fields hold a Sprite built from them for this unit, and that
     * instance is what setFrame and nextFrame are called on.
     */
    private static Sprite sk0Sprite;
    /**
     * Weapon overlay chosen by roleId in initialize(). It is restarted by the attack and counter
     * action codes and drawn only while mainPlaying is set.
     */
    private Sprite mainSprite;
    private static Image sk0Image;
    private static Sprite sk1Sprite;
    private static Image sk1Image;
    private static Sprite sk2Sprite;
    private static Image sk2Image;
    private static Sprite sk3Sprite;
    private static Image sk3Image;
    private static Sprite sk4Sprite;
    private static Image sk4Image;
    private static Sprite aidaSprite;
    /**
     * Hurt overlay started by applyStatusEffect(). Its last frame is where render() either
     * launches a pending counter or tries an automatic potion heal.
     */
    private Sprite aidaEffect;
    private static Image aidaImage;
    private static Sprite useSprite;
    /**
     * Played on the target of useItem() through playHitEffect(). The user stays in action 18 until
     * this effect on its opponent has finished.
     */
    private Sprite useEffect;
    private static Image useImage;
    private static Sprite stunSprite;
    /**
     * Status icon for ailment type 2. Its sheet has its own .sprite file but reuses the image
     * loaded for the use effect.
     */
    private Sprite stunEffect;
    private static Image duImage;
    private static Sprite duSprite;
    private Sprite duEffect;
    private static Image jingzhiImage;
    private static Sprite jingzhiSprite;
    private Sprite jingzhiEffect;
    private static Image zhanliImage;
    private static Sprite zhanliSprite;
    /**
     * Status icon for slot 0, shown while attackUpTurns is above zero.
     */
    private Sprite zhanliEffect;
    private static Image missImage;
    private static Sprite missSprite;
    /**
     * Status icon for slot 1, shown while evadeUpTurns is above zero; shares miss_fanji.png with
     * the slot 2 icon.
     */
    private Sprite missEffect;
    private static Sprite fanjiSprite;
    /**
     * Status icon for slot 2, shown while counterUpTurns is above zero.
     */
    private Sprite fanjiEffect;
    private static Image baoqiImage;
    private static Sprite baoqiSprite;
    /**
     * Drawn while showingSkill is true. Reaching its last frame clears showingSkill, which is the
     * signal that releases both the pre-cast wait (action 23) and the guard wait (action 62).
     */
    private Sprite baoqiEffect;
    private static Image spxImage;
    private static Sprite spxSprite;
    /**
     * Drawn over the body while sparking is set; startSpark() switches it to its action 1.
     */
    private Sprite hitSparkEffect;
    private static Image jiangdiImage;
    private static Sprite jiangdiSprite;
    /**
     * Status icon for slot 5, shown while weakenTurns is above zero.
     */
    private Sprite jiangdiEffect;
    private static Image bufanImage;
    private static Sprite bufanSprite;
    /**
     * Status icon for slot 4, shown while noCounterTurns is above zero.
     */
    private Sprite bufanEffect;
    private static Image waitImage;
    private static Image diImage;
    private static Image woImage;
    /**
     * True from faceAndApproach() or faceAndCounter() until the attack or counter animation
     * returns to idle; stun and guard endings also clear it.
     */
    private boolean acting = false;
    /**
     * True while the hurt animation (actions 12 and 13) plays; cleared when that animation reaches
     * its last frame.
     */
    private boolean fighting = false;
    private boolean shaking = false;
    /**
     * True from startSkill() until the cast animation (19 to 22) ends without a repeat, or until
     * the stun or guard ending clears it.
     */
    private boolean casting = false;
    /**
     * Set by defeat(). In render() it freezes idle animations on frame 0 and chooses the wait
     * marker instead of the side marker.
     */
    private boolean defeated = false;
    private boolean hurtEffectPlaying = false;
    private boolean useEffectPlaying = false;
    private boolean usingItem = false;
    /**
     * Set by startSkill() and startGuard(); render() clears it on the last frame of the baoqi
     * effect.
     */
    public boolean showingSkill = false;
    private boolean mainPlaying = false;
    public boolean statusApplied = false;
    /**
     * Set on a defender that won its counter roll. render() launches the counter once, either when
     * the evade shake peaks or when the hurt overlay ends, and clears the flag at that point.
     */
    public boolean counterPending = false;
    /**
     * Armed by setActionId(26). When the cast animation ends, the flag is consumed and a second
     * cast starts if actionId is still 26.
     */
    private boolean repeatCast = false;
    private int actionId = -1;
    /**
     * Pixel offset added to the body while shaking; shakeY is the vertical counterpart.
     */
    private int shakeX = 0;
    private int shakeY = 0;
    /**
     * Axis and sign of the shake: 0 moves shakeY down in value, 1 up, 2 moves shakeX down, 3 up.
     */
    private int shakeDir = 0;
    /**
     * When set, the hit spark is drawn. It is tied to ailment type 1: setStatusTimer and the
     * ailment expiry in updateTimers both clear it once that ailment is gone.
     */
    private boolean sparking = false;
    /**
     * Toggled during the dying flash (actions 15 and 17) to blink the body. Only the body sprite
     * obeys it; overlays still draw.
     */
    private boolean bodyVisible = true;
    /**
     * Countdown for the dying flash; startDying() sets it to 50.
     */
    private int flashCount = 20;
    /**
     * Tick count for the stun pose (action 61).
     */
    private int idleTimer = 0;
    /**
     * Tick count for the guard pose (action 62). isBusy() reports true while it is above zero.
     */
    private int buffTimer = 0;
    public UnitStats stats;
    /**
     * Indexed by roleId; the value picks the /npc/n_<value> sheet. Holds 59 entries, the same count
     * as characterNames.
     */
    public static final int[] spriteIds = {20, 17, 2, 1, 6, 6, 7, 7, 8, 8, 15, 25, 12, 11, 13, 9, 9, 9, 21, 18, 19, 3, 3, 3, 5, 4, 6, 7, 8, 14, 11, 11, 9, 0, 19, 7, 6, 8, 15, 11, 9, 0, 6, 10, 11, 4, 10, 7, 18, 3, 16, 22, 23, 24, 10, 4, 15, 22, 21};
    /**
     * Current action code; render() switches on it. Codes come in groups of four ordered by
     * direction: 0-3 idle, 4-7 walk, 8-11 attack, 19-22 cast, 51-54 counter, 100-103 scripted
     * walk. The other codes are 12/13 hurt, 14/16 and 15/17 dying, 18 item use, 23 pre-cast wait,
     * 61 stun and 62 guard.
     */
    private byte action = 1;
    private byte tipIndex = -1;
    /**
     * Body sprite. It comes from the NpcManager cache for frameIndex, or from the loading-screen
     * sprite when roleId is 0.
     */
    private Sprite actionSprite;
    /**
     * Icon drawn above the head while targetIndex is not -1. It is rebuilt from
     * NpcManager.faceSprite on every initialize().
     */
    private Sprite floatSprite;
    private boolean initialized;
    private boolean pathMoving = false;
    /**
     * Each entry is {row, col}; the pixel target is col*30 for posX and row*30 for posY. Entry 0
     * is the start tile, so walking begins at pathIndex 1.
     */
    private byte[][] path;
    /**
     * Index of the path entry being walked to. It equals pathLength only after the last entry has
     * been reached.
     */
    private int pathIndex = 0;
    private int pathLength = 0;
    /**
     * 0 until this unit fires one of the script triggers guarded by it, then 1; initialize()
     * resets it. The hit, lethal-damage and death triggers all share this one flag, so at most one
     * guarded trigger fires per unit after each initialize().
     */
    private int eventFired = 0;
    /**
     * True after markIdle() and false after updateTimers().
     */
    public boolean standing = false;
    /**
     * Side marker. -1 and 1 choose the marker image in render(); any other value draws no marker.
     * Camp -1 also gains experience from kills, shows MP under its HP, and makes the cursor abort
     * its turn when the unit falls.
     */
    private int camp = 1;
    /**
     * Which of the six status icon slots (0-5) render() is currently showing; nextNonEmptyStatus()
     * moves it.
     */
    private int effectSlot = 0;

    /**
     * Creates only the stats holder; initialize() fills it after roleId is known.
     */
    public BattleUnit() {
        this.stats = new UnitStats();
    }

    /**
     * Needs roleId and direction set first, because it reads roleId for sheets, skills and stats
     * and direction for the starting pose. Images and sprites are created only when their field is
     * still null, so calling it again reloads nothing already loaded. Stats, timers, eventFired
     * and floatSprite are reset on every call.
     */
    public final void initialize() {
        this.selected = false;
        this.initialized = true;
        // Sets the unit's width and height to 20.
        this.width = 20;
        this.height = 20;
        // roleId must be 0..58, the index range of spriteIds.
        this.frameIndex = spriteIds[this.roleId];
        this.eventFired = 0;
        try {
            if (this.actionSprite == null) {
                // roleId 0 reuses the loading screen sprite instead of an npc sheet.
                if (this.roleId == 0) {
                    this.actionSprite = new Sprite(LoadingScreen.loadingSprite);
                } else {
                    // The NpcManager caches are keyed by sheet number, not roleId. RoleIds that
                    // share a spriteIds value, for example 4, 5 and 26 (all 6), load the PNG and
                    // .sprite only once. The largest value in spriteIds is 25, so both caches need
                    // at least 26 slots.
                    if (NpcManager.icons[this.frameIndex] == null) {
                        NpcManager.icons[this.frameIndex] = ImageLoader.load("/npc/n_" + this.frameIndex + ".png");
                    }
                    if (NpcManager.sprites[this.frameIndex] == null) {
                        NpcManager.sprites[this.frameIndex] = new Sprite("/npc/n_" + this.frameIndex + ".sprite", NpcManager.icons[this.frameIndex]);
                    }
                    this.actionSprite = new Sprite(NpcManager.sprites[this.frameIndex]);
                }
            }
        } catch (Exception e) {
            // A failed load is printed to the console along with the roleId, and initialization
            // then continues with the shared sheets.
            System.out.println("\u521b\u5efaNPC id=" + this.roleId + "\u51fa\u9519,\u68c0\u67e5\u56fe\u4e0e\u52a8\u7f16");
        }
        // The wait marker and the two side markers are shared by all units and loaded on first
        // use.
        if (waitImage == null) {
            waitImage = ImageLoader.load("/npc/npc_wait.png");
        }
        if (diImage == null) {
            diImage = ImageLoader.load("/ui/di.png");
        }
        if (woImage == null) {
            woImage = ImageLoader.load("/ui/wo.png");
        }
        // Picks the weapon overlay sheet by roleId; unlisted values use sk_0.
        switch (this.roleId) {
            case 0:
            case 1:
            case 19:
            case 20:
            case 34:
            case 48:
                if (sk3Image == null) {
                    sk3Image = ImageLoader.load("/npc/sk_3.png");
                }
                if (sk3Sprite == null) {
                    sk3Sprite = new Sprite("/npc/sk_3.sprite", sk3Image);
                }
                if (this.mainSprite == null) {
                    this.mainSprite = new Sprite(sk3Sprite);
                }
                break;
            case 2:
            case 3:
            case 21:
            case 22:
            case 23:
            case 33:
            case 41:
                // This group loads the same sk_0 sheet as the default branch.
                if (sk0Image == null) {
                    sk0Image = ImageLoader.load("/npc/sk_0.png");
                }
                if (sk0Sprite == null) {
                    sk0Sprite = new Sprite("/npc/sk_0.sprite", sk0Image);
                }
                if (this.mainSprite == null) {
                    this.mainSprite = new Sprite(sk0Sprite);
                }
                break;
            case 4:
            case 5:
            case 24:
            case 25:
            case 26:
            case 36:
            case 42:
            case 45:
                if (sk1Image == null) {
                    sk1Image = ImageLoader.load("/npc/sk_1.png");
                }
                if (sk1Sprite == null) {
                    sk1Sprite = new Sprite("/npc/sk_1.sprite", sk1Image);
                }
                if (this.mainSprite == null) {
                    this.mainSprite = new Sprite(sk1Sprite);
                }
                break;
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 29:
            case 30:
            case 31:
            case 32:
            case 39:
            case 40:
            case 43:
            case 44:
            case 46:
                if (sk2Image == null) {
                    sk2Image = ImageLoader.load("/npc/sk_2.png");
                }
                if (sk2Sprite == null) {
                    sk2Sprite = new Sprite("/npc/sk_2.sprite", sk2Image);
                }
                if (this.mainSprite == null) {
                    this.mainSprite = new Sprite(sk2Sprite);
                }
                break;
            case 18:
                if (sk4Image == null) {
                    sk4Image = ImageLoader.load("/npc/sk_4.png");
                }
                if (sk4Sprite == null) {
                    sk4Sprite = new Sprite("/npc/sk_4.sprite", sk4Image);
                }
                if (this.mainSprite == null) {
                    this.mainSprite = new Sprite(sk4Sprite);
                }
                break;
            default:
                if (sk0Image == null) {
                    sk0Image = ImageLoader.load("/npc/sk_0.png");
                }
                if (sk0Sprite == null) {
                    sk0Sprite = new Sprite("/npc/sk_0.sprite", sk0Image);
                }
                if (this.mainSprite == null) {
                    this.mainSprite = new Sprite(sk0Sprite);
                }
                break;
        }
        // Every effect below follows the same pattern: a static image and sheet loaded once, then
        // a Sprite for this unit built only if it has none yet.
        if (aidaImage == null) {
            aidaImage = ImageLoader.load("/npc/aida_0.png");
        }
        if (aidaSprite == null) {
            aidaSprite = new Sprite("/npc/aida_0.sprite", aidaImage);
        }
        if (this.aidaEffect == null) {
            this.aidaEffect = new Sprite(aidaSprite);
        }
        if (useImage == null) {
            useImage = ImageLoader.load("/npc/use.png");
        }
        if (useSprite == null) {
            useSprite = new Sprite("/npc/use.sprite", useImage);
        }
        if (this.useEffect == null) {
            this.useEffect = new Sprite(useSprite);
        }
        if (stunSprite == null) {
            stunSprite = new Sprite("/npc/xuanyun.sprite", useImage);
        }
        if (this.stunEffect == null) {
            this.stunEffect = new Sprite(stunSprite);
        }
        if (duImage == null) {
            duImage = ImageLoader.load("/npc/du.png");
        }
        if (duSprite == null) {
            duSprite = new Sprite("/npc/du.sprite", duImage);
        }
        if (this.duEffect == null) {
            this.duEffect = new Sprite(duSprite);
        }
        if (jingzhiImage == null) {
            jingzhiImage = ImageLoader.load("/npc/jingzhi.png");
        }
        if (jingzhiSprite == null) {
            jingzhiSprite = new Sprite("/npc/jingzhi.sprite", jingzhiImage);
        }
        if (this.jingzhiEffect == null) {
            this.jingzhiEffect = new Sprite(jingzhiSprite);
        }
        if (zhanliImage == null) {
            zhanliImage = ImageLoader.load("/npc/zhanli.png");
        }
        if (zhanliSprite == null) {
            zhanliSprite = new Sprite("/npc/zhanli.sprite", zhanliImage);
        }
        if (this.zhanliEffect == null) {
            this.zhanliEffect = new Sprite(zhanliSprite);
        }
        if (missImage == null) {
            missImage = ImageLoader.load("/npc/miss_fanji.png");
        }
        if (missSprite == null) {
            missSprite = new Sprite("/npc/miss.sprite", missImage);
        }
        if (this.missEffect == null) {
            this.missEffect = new Sprite(missSprite);
        }
        if (fanjiSprite == null) {
            fanjiSprite = new Sprite("/npc/fanji.sprite", missImage);
        }
        if (this.fanjiEffect == null) {
            this.fanjiEffect = new Sprite(fanjiSprite);
        }
        if (bufanImage == null) {
            bufanImage = ImageLoader.load("/npc/bufan.png");
        }
        if (bufanSprite == null) {
            bufanSprite = new Sprite("/npc/bufan.sprite", bufanImage);
        }
        if (this.bufanEffect == null) {
            this.bufanEffect = new Sprite(bufanSprite);
        }
        if (jiangdiImage == null) {
            jiangdiImage = ImageLoader.load("/npc/jiangdi.png");
        }
        if (jiangdiSprite == null) {
            jiangdiSprite = new Sprite("/npc/jiangdi.sprite", jiangdiImage);
        }
        if (this.jiangdiEffect == null) {
            this.jiangdiEffect = new Sprite(jiangdiSprite);
        }
        if (baoqiImage == null) {
            baoqiImage = ImageLoader.load("/npc/baoqi.png");
        }
        if (baoqiSprite == null) {
            baoqiSprite = new Sprite("/npc/baoqi.sprite", baoqiImage);
        }
        if (this.baoqiEffect == null) {
            this.baoqiEffect = new Sprite(baoqiSprite);
        }
        if (spxImage == null) {
            spxImage = ImageLoader.load("/sk/spx_sk_6.png");
        }
        if (spxSprite == null) {
            spxSprite = new Sprite("/sk/spx_sk_6.sprite", spxImage);
        }
        if (this.hitSparkEffect == null) {
            this.hitSparkEffect = new Sprite(spxSprite);
        }
        // Rebuilt on every call, unlike the effect sprites above, so a repeated initialize()
        // always starts with a fresh above-head icon.
        this.floatSprite = new Sprite(NpcManager.faceSprite);
        // Pixels moved per movement tick. Because 5 divides the 30-pixel tile, walking lands
        // exactly on tile coordinates, which the equality checks in updateMovement() rely on; one
        // tile takes 6 ticks.
        this.speed = 5;
        // Skills are set before loadStats(), and both are keyed by the same roleId as the sprites.
        this.stats.skills = SkillTable.getSkills(this.roleId);
        this.stats.loadStats(getLevelStats(this.roleId));
        // -1 in both slots means no direction key is held, so updateMovement() does not walk on
        // its own.
        this.frames[0] = -1;
        this.frames[1] = -1;
        // The six timers that countStatus() counts all start at zero, so no status icon shows
        // after initialization.
        this.stats.attackUpTurns = 0;
        this.stats.evadeUpTurns = 0;
        this.stats.counterUpTurns = 0;
        this.stats.ailmentTurns = 0;
        this.stats.noCounterTurns = 0;
        this.stats.weakenTurns = 0;
        // Directions 0-3 become the matching idle pose. Any other value is first played as an
        // action code, which onAction() may replace with 0 if the sheet lacks that action, and
        // then direction is reset to 1.
        switch (this.direction) {
            case 0:
                this.onAction((byte) 0);
                break;
            case 1:
                this.onAction((byte) 1);
                break;
            case 2:
                this.onAction((byte) 2);
                break;
            case 3:
                this.onAction((byte) 3);
                break;
            default:
                this.onAction((byte) this.direction);
                this.direction = 1;
                break;
        }
        // Only roleId 29 has a per-role setup step; every other case leaves the unit as it is.
        switch (this.roleId) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
                break;
            case 5:
                break;
            case 6:
                break;
            case 7:
                break;
            case 8:
                break;
            case 9:
                break;
            case 10:
                break;
            case 11:
                break;
            case 12:
                break;
            case 13:
                break;
            case 14:
                break;
            case 15:
                break;
            case 16:
                break;
            case 17:
                break;
            case 18:
                break;
            case 19:
                break;
            case 20:
                break;
            case 21:
                break;
            case 22:
                break;
            case 23:
                break;
            case 24:
                break;
            case 25:
                break;
            case 26:
                break;
            case 27:
                break;
            case 28:
                break;
            case 29:
                // storyFlag is set only for roleId 29 in stage 4.
                if (GameState.chapter == 4) {
                    this.stats.storyFlag = true;
                }
                break;
            default:
                break;
        }
    }

    public final void setOpponent(BattleUnit opponent) {
        this.opponent = opponent;
    }

    /**
     * Start-of-turn reset. It restores all five permission flags, clears the per-turn animation
     * flags and counterPending, and calls stats.startTurn(). It then ticks each timed effect down
     * by one, never below zero. An effect set to 3 turns is still active after the next two turn
     * starts (2, then 1) and ends at the third.
     */
    public final void updateTimers() {
        this.acting = false;
        this.fighting = false;
        this.casting = false;
        this.defeated = false;
        this.hurtEffectPlaying = false;
        this.useEffectPlaying = false;
        this.usingItem = false;
        this.showingSkill = false;
        this.statusApplied = false;
        this.stats.canMove = true;
        this.stats.canAttack = true;
        this.stats.canUseSkill = true;
        this.stats.canUseItem = true;
        this.stats.canWait = true;
        this.standing = false;
        this.counterPending = false;
        this.stats.startTurn();
        if (this.stats.attackUpTurns > 0) {
            this.stats.attackUpTurns--;
        }
        if (this.stats.evadeUpTurns > 0) {
            this.stats.evadeUpTurns--;
        }
        if (this.stats.counterUpTurns > 0) {
            this.stats.counterUpTurns--;
        }
        if (this.stats.ailmentTurns > 0) {
            this.stats.ailmentTurns--;
            // When an ailment runs out, only type 1 needs extra cleanup: its hit spark is removed.
            // Case 1 falls through to the empty default, which changes nothing.
            if (this.stats.ailmentTurns == 0) {
                switch (this.stats.ailmentType) {
                    case 1:
                        if (this.sparking) {
                            this.sparking = false;
                        }
                    default:
                        break;
                }
            }
        }
        if (this.stats.noCounterTurns > 0) {
            this.stats.noCounterTurns--;
        }
        if (this.stats.weakenTurns > 0) {
            this.stats.weakenTurns--;
        }
        if (this.stats.specialTurns > 0) {
            this.stats.specialTurns--;
        }
    }

    /**
     * Same flag reset as updateTimers() but without ticking timers or calling startTurn().
     * counterPending is left untouched, and standing becomes true instead of false.
     */
    public final void markIdle() {
        this.acting = false;
        this.fighting = false;
        this.casting = false;
        this.defeated = false;
        this.hurtEffectPlaying = false;
        this.useEffectPlaying = false;
        this.usingItem = false;
        this.showingSkill = false;
        this.statusApplied = false;
        this.stats.canMove = true;
        this.stats.canAttack = true;
        this.stats.canUseSkill = true;
        this.stats.canUseItem = true;
        this.stats.canWait = true;
        this.standing = true;
    }

    public final int getCamp() { return camp; }
    public final void setCamp(int camp) { this.camp = camp; }

    /**
     * Turns toward the opponent and starts the attack animation (actions 8 to 11); the strike
     * itself lands later, in render(), on frame 4. Tile rows are compared before columns, so a
     * vertical offset always wins. Attacker at row 2, col 2 against opponent at row 3, col 5 gives
     * direction 1 and action 9. If both share a tile, no branch runs and the action code stays
     * unchanged.
     */
    public final void faceAndApproach() {
        this.acting = true;
        if (this.opponent.posY / 30 > this.posY / 30) {
            this.direction = 1;
            this.onAction((byte) 9);
        } else if (this.opponent.posY / 30 < this.posY / 30) {
            this.direction = 0;
            this.onAction((byte) 8);
        } else if (this.opponent.posX / 30 > this.posX / 30) {
            this.direction = 3;
            this.onAction((byte) 11);
        } else if (this.opponent.posX / 30 < this.posX / 30) {
            this.direction = 2;
            this.onAction((byte) 10);
        }
        // The overlay is aimed by direction even when no branch above ran.
        this.mainSprite.setAction(this.direction);
        this.mainSprite.setFrame(0);
        // canWait is kept true, which is exactly the combination isReady() reports after an
        // attack.
        this.stats.canMove = false;
        this.stats.canAttack = false;
        this.stats.canUseSkill = false;
        this.stats.canUseItem = false;
    }

    /**
     * Same facing choice as faceAndApproach() but with counter codes 51 to 54. It leaves the
     * permission flags untouched, since it is started from render() on the defender when
     * counterPending is consumed.
     */
    private void faceAndCounter() {
        this.acting = true;
        if (this.opponent.posY / 30 > this.posY / 30) {
            this.direction = 1;
            this.onAction((byte) 52);
        } else if (this.opponent.posY / 30 < this.posY / 30) {
            this.direction = 0;
            this.onAction((byte) 51);
        } else if (this.opponent.posX / 30 > this.posX / 30) {
            this.direction = 3;
            this.onAction((byte) 54);
        } else if (this.opponent.posX / 30 < this.posX / 30) {
            this.direction = 2;
            this.onAction((byte) 53);
        }
        this.mainSprite.setAction(this.direction);
        this.mainSprite.setFrame(0);
    }

    /**
     * Clearing all five flags makes isIdle() return true. render() then draws the wait marker,
     * unless selected is set.
     */
    public final void defeat() {
        this.defeated = true;
        this.stats.canMove = false;
        this.stats.canAttack = false;
        this.stats.canUseSkill = false;
        this.stats.canUseItem = false;
        this.stats.canWait = false;
    }

    /**
     * Only id 26 arms repeatCast; any other id is just stored. actionId is checked again when the
     * cast ends, so changing it before then cancels the repeat.
     */
    public final void setActionId(int actionId) {
        this.actionId = actionId;
        switch (actionId) {
            case 26:
                this.repeatCast = true;
                break;
        }
    }

    /**
     * Applies skill number skill to this unit. The skill must be a valid row of SkillTable.data
     * even if it sets no timer, because column 9 is read first. That column is the number of turns
     * passed to setStatusTimer; the third argument is the strength stored with the timer. Skill
     * numbers with no case, and 26, 29 and 33, change nothing here.
     */
    public final void applySkillEffect(int skill) {
        int frameTime = SkillTable.data[skill][9];
        switch (skill) {
            case 8:
                // Trades health for mana. With maxHp 500 and maxMp 200, the unit loses 150 HP and
                // gains 120 MP; only the MP gain is shown as a float number.
                this.stats.addHp(-this.stats.getMaxHp() * 30 / 100);
                GameHud.addFloatNumber(0, this.stats.getMaxMp() * 60 / 100, this.posX + 15, this.posY + 15);
                this.stats.addMp(this.stats.getMaxMp() * 60 / 100);
                return;
            case 9: {
                // Heals use integer division: maxHp 455 gives 455*20/100 = 91.
                int recovery = this.stats.getMaxHp() * 20 / 100;
                GameHud.addFloatNumber(0, recovery, this.posX + 15, this.posY + 15);
                this.stats.addHp(recovery);
                return;
            }
            case 10: {
                int recovery = this.stats.getMaxHp() * 20 / 100;
                GameHud.addFloatNumber(0, recovery, this.posX + 15, this.posY + 15);
                this.stats.addHp(recovery);
                return;
            }
            case 11: {
                int recovery = this.stats.getMaxHp() * 70 / 100;
                GameHud.addFloatNumber(0, recovery, this.posX + 15, this.posY + 15);
                this.stats.addHp(recovery);
                return;
            }
            case 12:
                // The three calls reset the ailment in turn to types 0, 1 and 2, each with 0
                // turns. They end with ailmentType 2 and no turns left, which removes any ailment
                // and its spark.
                this.setStatusTimer(3, 0, 0);
                this.setStatusTimer(4, 0, 0);
                this.setStatusTimer(5, 0, 0);
                return;
            case 13:
                this.setStatusTimer(3, 0, 0);
                this.setStatusTimer(4, 0, 0);
                this.setStatusTimer(5, 0, 0);
                return;
            case 14:
                // Codes 3 to 5 set ailment type 0 to 2 for frameTime turns, and this replaces any
                // current ailment.
                this.setStatusTimer(3, frameTime, 0);
                return;
            case 15:
                this.setStatusTimer(4, frameTime, 0);
                return;
            case 16:
                this.setStatusTimer(5, frameTime, 0);
                return;
            case 17:
                // Codes 0, 1 and 2 are the attack, evade and counter boosts; the last number is
                // stored as the boost's value, for example 50 in attackUpValue.
                this.setStatusTimer(0, frameTime, 50);
                return;
            case 18:
                this.setStatusTimer(1, frameTime, 80);
                return;
            case 19:
                this.setStatusTimer(2, frameTime, 80);
                return;
            case 20:
                this.setStatusTimer(1, frameTime, 40);
                return;
            case 21:
                this.setStatusTimer(7, frameTime, 70);
                return;
            case 22:
                this.setStatusTimer(5, frameTime, 0);
                return;
            case 23:
                this.setStatusTimer(7, frameTime, 40);
                return;
            case 24:
                this.setStatusTimer(5, frameTime, 0);
                return;
            case 25: {
                int recovery = this.stats.getMaxHp() * 20 / 100;
                GameHud.addFloatNumber(0, recovery, this.posX + 15, this.posY + 15);
                this.stats.addHp(recovery);
                return;
            }
            case 26:
                return;
            case 27:
                this.setStatusTimer(3, frameTime, 0);
                return;
            case 28:
                this.setStatusTimer(6, frameTime, 0);
                return;
            case 29:
                return;
            case 30:
                this.setStatusTimer(0, frameTime, 50);
                return;
            case 31: {
                int recovery = this.stats.getMaxHp() * 70 / 100;
                GameHud.addFloatNumber(0, recovery, this.posX + 15, this.posY + 15);
                this.stats.addHp(recovery);
                return;
            }
            case 32:
                this.setStatusTimer(0, frameTime, 40);
                return;
            case 33:
                return;
            case 34:
                this.setStatusTimer(5, frameTime, 0);
                return;
            case 35:
                // Unlike the other timers, this one always lasts 3 turns, whatever column 9 says.
                this.setStatusTimer(8, 3, 0);
                break;
        }
    }

    public final boolean isActing() {
        return this.acting;
    }

    public final boolean isFighting() {
        return this.fighting;
    }

    public final boolean isUsingItem() {
        return this.usingItem;
    }

    public final boolean isCasting() {
        return this.casting;
    }

    /**
     * True only during the 30-tick count of the guard pose started by startGuard().
     */
    public final boolean isBusy() {
        return this.buffTimer > 0;
    }

    public final boolean isDefeated() {
        return this.defeated;
    }

    public final int getAiMode() {
        return this.stats.aiMode;
    }

    public final int getSightRange() {
        return this.stats.sightRange;
    }

    /**
     * True only when all five permission flags are false, which is the state defeat() leaves.
     */
    public final boolean isIdle() {
        return !this.stats.canMove && !this.stats.canAttack && !this.stats.canUseSkill && !this.stats.canUseItem && !this.stats.canWait;
    }

    /**
     * True when every action has been spent but waiting is still allowed, the state left after
     * faceAndApproach(), useItem() or startSkill().
     */
    public final boolean isReady() {
        return !this.stats.canMove && !this.stats.canAttack && !this.stats.canUseSkill && !this.stats.canUseItem && this.stats.canWait;
    }

    /**
     * Despite the name, plays the hurt pose: action 12 for directions 0 and 2, 13 for 1 and 3. It
     * restarts the hurt overlay from frame 0 and shakes the screen by 5. Damage is applied
     * separately through changeHp().
     */
    public final void applyStatusEffect() {
        this.fighting = true;
        if (this.direction == 0 || this.direction == 2) {
            this.onAction((byte) 12);
        } else {
            this.onAction((byte) 13);
        }
        this.hurtEffectPlaying = true;
        this.aidaEffect.setFrame(0);
        switch (GameState.chapter) {
            case 0:
                // First hit on roleId 43 in chapter 0 fires script trigger 1; eventFired keeps it
                // from firing again.
                if (this.roleId == 43 && this.eventFired == 0) {
                    this.eventFired = 1;
                    Game.scene.battle.script.trigger(1);
                }
                break;
            case 5:
                if (this.roleId == 48 && this.eventFired == 0) {
                    this.eventFired = 1;
                    Game.scene.battle.script.trigger(3);
                }
                break;
        }
        ScreenEffects.startShakeX(5);
        ScreenEffects.startShakeY(5);
    }

    /**
     * Starts a shake on the axis set by the facing: direction 0 moves shakeX negative, 1 shakeX
     * positive, 2 shakeY positive, 3 shakeY negative. The offset changes by 2 px per frame until
     * it passes 6 (2, 4, 6, 8), then render() eases it back by 1 px per frame.
     */
    public final void startShake() {
        this.shaking = true;
        this.shakeX = 0;
        this.shakeY = 0;
        if (this.direction == 0) {
            this.shakeDir = 2;
        } else if (this.direction == 1) {
            this.shakeDir = 3;
        } else if (this.direction == 2) {
            this.shakeDir = 1;
        } else {
            this.shakeDir = 0;
        }
    }

    /**
     * Shows the signed amount above the unit and then applies it. In the two listed chapter cases,
     * a lethal change to the listed roleId is intercepted once. For example, hp 50 with amount -80
     * gives 50-80 = -30, which is at most 0, so hp is set to 1 and the script runs instead of the
     * damage.
     */
    public final void changeHp(int amount) {
        GameHud.addFloatNumber(0, amount, this.posX + 15, this.posY - 10);
        switch (GameState.chapter) {
            case 9:
                if (this.roleId == 18 && this.eventFired == 0 && this.stats.hp + amount <= 0) {
                    this.eventFired = 1;
                    this.stats.hp = 1;
                    Game.scene.battle.script.trigger(3);
                    return;
                }
                break;
            case 10:
                if (this.roleId == 58 && this.eventFired == 0 && this.stats.hp + amount <= 0) {
                    this.eventFired = 1;
                    this.stats.hp = 1;
                    Game.scene.battle.script.trigger(1);
                    return;
                }
                break;
        }
        this.stats.addHp(amount);
        // Defeat follows only when hp is exactly 0 after addHp.
        if (this.stats.hp == 0) {
            this.defeat();
            // When a camp -1 unit falls, the cursor's current turn is aborted and range selection
            // restarts.
            if (this.camp == -1) {
                NpcManager.cursor.abortTurn();
                NpcManager.cursor.rangeSelector.active = true;
                BattleMap.state = 2;
            }
        }
    }

    /**
     * Starts the dying animation: action 14 for directions 0 and 2, 16 otherwise. Setting selected
     * keeps the wait marker hidden, and it is also what the chapter 6 death check counts.
     */
    public final void startDying() {
        this.flashCount = 50;
        this.selected = true;
        if (this.direction == 0 || this.direction == 2) {
            this.onAction((byte) 14);
        } else {
            this.onAction((byte) 16);
        }
    }

    /**
     * Stun pose for 20 ticks, then the unit returns to idle and releases ScreenEffects.landStop.
     */
    public final void startStun() {
        this.onAction((byte) 61);
        this.idleTimer = 20;
    }

    /**
     * Waits 30 ticks and for the baoqi effect to end; ScreenEffects.landStop holds the game until then.
     */
    public final void startGuard() {
        this.buffTimer = 30;
        this.onAction((byte) 62);
        this.showingSkill = true;
        ScreenEffects.landStop = true;
    }

    /**
     * Applies an item from this unit to its opponent; the opponent may be the user's ally, since
     * heals add to it. Items 0 and 1 add 900 and 2400 HP, items 2 and 3 add 80 and 200 MP. Items
     * 4, 5 and 6 cure ailment types 0, 1 and 2 only if that exact ailment is active; otherwise a
     * failure effect (anim 0) is shown. Item 7 grants 300 plus randomRange(-100, 100) experience.
     */
    public final void useItem(int itemId) {
        this.usingItem = true;
        this.onAction((byte) 18);
        // The use effect on the target is what action 18 waits for before the user returns to
        // idle.
        this.opponent.playHitEffect();
        switch (itemId) {
            case 0:
                GameHud.addFloatNumber(0, 900, this.opponent.posX + 15, this.opponent.posY + 15);
                this.opponent.stats.addHp(900);
                break;
            case 1:
                GameHud.addFloatNumber(0, 2400, this.opponent.posX + 15, this.opponent.posY + 15);
                this.opponent.stats.addHp(2400);
                break;
            case 2:
                GameHud.addFloatNumber(0, 80, this.opponent.posX + 15, this.opponent.posY + 15);
                this.opponent.stats.addMp(80);
                break;
            case 3:
                GameHud.addFloatNumber(0, 200, this.opponent.posX + 15, this.opponent.posY + 15);
                this.opponent.stats.addMp(200);
                break;
            case 4:
                if (this.opponent.stats.ailmentType == 0 && this.opponent.stats.ailmentTurns > 0) {
                    this.opponent.setStatusTimer(3, 0, 0);
                    break;
                } else {
                    GameHud.addAnimEffect(0, this.opponent.posX + 15, this.opponent.posY + 15);
                    break;
                }
            case 5:
                if (this.opponent.stats.ailmentType == 1 && this.opponent.stats.ailmentTurns > 0) {
                    this.opponent.setStatusTimer(4, 0, 0);
                    break;
                } else {
                    GameHud.addAnimEffect(0, this.opponent.posX + 15, this.opponent.posY + 15);
                    break;
                }
            case 6:
                if (this.opponent.stats.ailmentType == 2 && this.opponent.stats.ailmentTurns > 0) {
                    this.opponent.setStatusTimer(5, 0, 0);
                    break;
                } else {
                    GameHud.addAnimEffect(0, this.opponent.posX + 15, this.opponent.posY + 15);
                    break;
                }
            case 7:
                int oldLevel = this.opponent.stats.level;
                this.opponent.stats.addExp(300 + Geometry.randomRange(-100, 100));
                // A level gained from the item plays the level-up effect and puts the target into
                // the guard pose.
                if (this.opponent.stats.level > oldLevel) {
                    GameHud.addAnimEffect(3, this.opponent.posX + 15, this.opponent.posY - 20);
                    this.opponent.startGuard();
                }
                break;
        }
        // canWait stays true, so the user ends in the isReady() state.
        this.stats.canMove = false;
        this.stats.canAttack = false;
        this.stats.canUseSkill = false;
        this.stats.canUseItem = false;
    }

    public final void playHitEffect() {
        this.useEffectPlaying = true;
        this.useEffect.setFrame(0);
    }

    /**
     * Turns on the hit spark and sets ailment type 1 for 3 turns. sparking must be set before
     * setStatusTimer(4, ...), because that call keeps sparking only if it was already true and the
     * new ailment is type 1 with turns left.
     */
    public final void startSpark(int segment) {
        this.sparking = true;
        this.hitSparkEffect.setAction(1);
        this.setStatusTimer(4, 3, 0);
    }

    /**
     * Starts a cast. showingSkill plays the baoqi effect, action 23 waits for it to end, and
     * ScreenEffects.landStop holds the game until then. direction is stored after onAction(23)
     * because code 23 ignores direction, while the cast that follows uses 19 plus this direction.
     */
    public final void startSkill(int direction) {
        this.casting = true;
        this.showingSkill = true;
        ScreenEffects.landStop = true;
        this.onAction((byte) 23);
        this.stats.canMove = false;
        this.stats.canAttack = false;
        this.stats.canUseSkill = false;
        this.stats.canUseItem = false;
        this.direction = direction;
    }

    /**
     * Maps a status code onto the stats timers. 0, 1 and 2 are the attack, evade and counter
     * boosts, 6 is no-counter, 7 is weaken, and 8 sets only specialTurns. Every other code becomes
     * the single ailment slot with type status - 3, so 3, 4 and 5 mean types 0, 1 and 2. Only one
     * ailment is held at a time, and a new one overwrites the old.
     */
    private void setStatusTimer(int status, int value, int param) {
        switch (status) {
            case 0:
                this.stats.attackUpTurns = value;
                this.stats.attackUpValue = param;
                break;
            case 1:
                this.stats.evadeUpTurns = value;
                this.stats.evadeUpValue = param;
                break;
            case 2:
                this.stats.counterUpTurns = value;
                this.stats.counterUpValue = param;
                break;
            case 6:
                this.stats.noCounterTurns = value;
                this.stats.noCounterValue = param;
                break;
            case 7:
                this.stats.weakenTurns = value;
                this.stats.weakenValue = param;
                break;
            case 8:
                this.stats.specialTurns = value;
                break;
            default:
                this.stats.ailmentType = status - 3;
                this.stats.ailmentTurns = value;
                // The spark of startSpark goes with its ailment when that is cured or replaced.
                this.sparking = this.sparking && this.stats.ailmentType == 1 && value > 0;
                break;
        }
    }

    /**
     * Counts active timed effects, from 0 to 6; these match the six icon slots. specialTurns is
     * not counted, so it never shows an icon.
     */
    private int countStatus() {
        int count = 0;
        if (this.stats.attackUpTurns > 0) {
            count++;
        }
        if (this.stats.evadeUpTurns > 0) {
            count++;
        }
        if (this.stats.counterUpTurns > 0) {
            count++;
        }
        if (this.stats.ailmentTurns > 0) {
            count++;
        }
        if (this.stats.noCounterTurns > 0) {
            count++;
        }
        if (this.stats.weakenTurns > 0) {
            count++;
        }
        return count;
    }

    /**
     * Stores the code and chooses the body sprite action. Most codes pass through unchanged, but
     * several map to another sprite action.
     */
    public final void onAction(byte action) {
        this.action = action;
        switch (action) {
            case 0:
                this.actionSprite.setAction(0);
                break;
            case 1:
                this.actionSprite.setAction(1);
                break;
            case 2:
                this.actionSprite.setAction(2);
                break;
            case 3:
                this.actionSprite.setAction(3);
                break;
            case 4:
                this.actionSprite.setAction(4);
                break;
            case 5:
                this.actionSprite.setAction(5);
                break;
            case 6:
                this.actionSprite.setAction(6);
                break;
            case 7:
                this.actionSprite.setAction(7);
                break;
            // Attack and counter codes share sprite actions 8 to 11, and each restarts the weapon
            // overlay from frame 0 facing the same way.
            case 8:
            case 51:
                this.actionSprite.setAction(8);
                this.mainSprite.setAction(0);
                this.mainSprite.setFrame(0);
                // Units for which hasWeaponOverlay() is false get no weapon overlay.
                this.mainPlaying = this.hasWeaponOverlay();
                break;
            case 9:
            case 52:
                this.actionSprite.setAction(9);
                this.mainSprite.setAction(1);
                this.mainSprite.setFrame(0);
                this.mainPlaying = this.hasWeaponOverlay();
                break;
            case 10:
            case 53:
                this.actionSprite.setAction(10);
                this.mainSprite.setAction(2);
                this.mainSprite.setFrame(0);
                this.mainPlaying = this.hasWeaponOverlay();
                break;
            case 11:
            case 54:
                this.actionSprite.setAction(11);
                this.mainSprite.setAction(3);
                this.mainSprite.setFrame(0);
                this.mainPlaying = this.hasWeaponOverlay();
                break;
            // Codes 23, 61 and 62 all show sprite action 18 but keep separate codes, so render()
            // runs different waiting logic for each.
            case 23:
                this.actionSprite.setAction(18);
                break;
            case 61:
                this.actionSprite.setAction(18);
                break;
            case 62:
                this.actionSprite.setAction(18);
                break;
            // Scripted walk codes reuse the walk sprites 4 to 7; updateMovement() moves the unit
            // for them.
            case 100:
                this.actionSprite.setAction(4);
                break;
            case 101:
                this.actionSprite.setAction(5);
                break;
            case 102:
                this.actionSprite.setAction(6);
                break;
            case 103:
                this.actionSprite.setAction(7);
                break;
            // Any code without a case plays the sprite action of the same number, for example 12
            // plays action 12 if the sheet has at least 13 actions. Out of range or negative codes
            // are printed and replaced by idle code 0.
            default:
                if (this.action >= 0 && this.action < this.actionSprite.getActionCount()) {
                    this.actionSprite.setAction(this.action);
                    break;
                }
                System.out.println("\u5f53\u524d\u89d2\u8272\u6ca1\u6709\u52a8\u4f5c\u7f16\u53f7\u4e3a " + this.action + " \u7684\u52a8\u4f5c");
                this.onAction((byte) 0);
                break;
        }
    }

    /**
     * Returns false for these roleId values and true for all others; it only decides whether the
     * mainSprite overlay plays.
     */
    private boolean hasWeaponOverlay() {
        switch (this.roleId) {
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 27:
            case 28:
            case 35:
            case 37:
            case 38:
            case 47:
            case 49:
            case 50:
            case 51:
            case 52:
            case 57:
                return false;
            default:
                return true;
        }
    }

    /**
     * Key press handler. frames is a two-slot stack of held directions: the new direction goes to
     * frames[0] and the previous top moves to frames[1]. Codes -1 or 50 mean direction 0, -2 or 56
     * mean 1, -3 or 52 mean 2, -4 or 54 mean 3; 50, 52, 54 and 56 are the MIDP digit keys 2, 4, 6
     * and 8. Pressing direction 0 then 2 gives frames {2, 0}.
     */
    public final void onSelect(int key) {
        switch (key) {
            case -4:
            case 54:
                this.frames[1] = this.frames[0];
                this.frames[0] = 3;
                break;
            case -3:
            case 52:
                this.frames[1] = this.frames[0];
                this.frames[0] = 2;
                break;
            case -2:
            case 56:
                this.frames[1] = this.frames[0];
                this.frames[0] = 1;
                break;
            case -1:
            case 50:
                this.frames[1] = this.frames[0];
                this.frames[0] = 0;
                break;
        }
        this.refreshDirection();
    }

    /**
     * Key release handler. Releasing the top direction pops it, so the older held key takes over:
     * {2, 0} becomes {0, -1} and walking continues in direction 0. Releasing the lower one just
     * clears frames[1]. Releasing a key that is in neither slot changes nothing.
     */
    public final void onKey(int key) {
        switch (key) {
            case -4:
            case 54:
                if (this.frames[0] != 3) {
                    if (this.frames[1] != 3) {
                        break;
                    } else {
                        this.frames[1] = -1;
                        break;
                    }
                }
                this.frames[0] = -1;
                if (this.frames[1] != -1) {
                    this.frames[0] = this.frames[1];
                    this.frames[1] = -1;
                    break;
                }
                break;
            case -3:
            case 52:
                if (this.frames[0] != 2) {
                    if (this.frames[1] != 2) {
                        break;
                    } else {
                        this.frames[1] = -1;
                        break;
                    }
                }
                this.frames[0] = -1;
                if (this.frames[1] != -1) {
                    this.frames[0] = this.frames[1];
                    this.frames[1] = -1;
                    break;
                }
                break;
            case -2:
            case 56:
                if (this.frames[0] != 1) {
                    if (this.frames[1] != 1) {
                        break;
                    } else {
                        this.frames[1] = -1;
                        break;
                    }
                }
                this.frames[0] = -1;
                if (this.frames[1] != -1) {
                    this.frames[0] = this.frames[1];
                    this.frames[1] = -1;
                    break;
                }
                break;
            case -1:
            case 50:
                if (this.frames[0] != 0) {
                    if (this.frames[1] != 0) {
                        break;
                    } else {
                        this.frames[1] = -1;
                        break;
                    }
                }
                this.frames[0] = -1;
                if (this.frames[1] != -1) {
                    this.frames[0] = this.frames[1];
                    this.frames[1] = -1;
                    break;
                }
                break;
        }
        this.refreshDirection();
    }

    /**
     * Updates the pose only while the unit is idle or walking (codes 0 to 7), so keys never
     * interrupt an attack, hurt, cast or scripted walk. No held key means the idle pose for the
     * current direction; otherwise it is walk code 4 plus the held direction. It does not change
     * direction itself; updateMovement() does that.
     */
    private void refreshDirection() {
        if (this.action > 7) {
            return;
        }
        switch (this.frames[0]) {
            case -1:
                switch (this.direction) {
                    case 0:
                        this.onAction((byte) 0);
                        break;
                    case 1:
                        this.onAction((byte) 1);
                        break;
                    case 2:
                        this.onAction((byte) 2);
                        break;
                    case 3:
                        this.onAction((byte) 3);
                        break;
                }
                return;
            case 0:
                this.onAction((byte) 4);
                break;
            case 1:
                this.onAction((byte) 5);
                break;
            case 2:
                this.onAction((byte) 6);
                break;
            case 3:
                this.onAction((byte) 7);
                break;
        }
    }

    /**
     * Starts walking along a list of {row, col} tiles. A one-entry path is the current tile, so no
     * movement starts and canMove is given back. Otherwise canMove stays false until the walk is
     * done.
     */
    public final void setPath(byte[][] path) {
        if (path.length == 1) {
            this.pathMoving = false;
            this.stats.canMove = true;
            return;
        }
        this.path = path;
        this.pathMoving = true;
        this.pathIndex = 1;
        this.pathLength = this.path.length;
        this.stats.canMove = false;
    }

    /**
     * Draws the unit at map offset (x, y) and advances all its animations by one step. The layers,
     * in order, are body, baoqi, weapon overlay, hurt and use effects, side marker, status icon
     * and HP, with the shake offset applied to the body only. Then the current action code's logic
     * runs, which is where attacks land, deaths finish and timers count down. Then the body frame
     * advances, and last the above-head icon is drawn.
     */
    public final void render(Graphics g, int x, int y) {
        if (!this.visible) {
            return;
        }
        if (this.bodyVisible) {
            // posX+15 is the middle of the 30-pixel tile, and posY+22 sits 8 px above the tile's
            // bottom edge.
            this.actionSprite.draw(g, this.posX + 15 + x + this.shakeX, this.posY + 30 - 8 + y + this.shakeY);
        }
        if (this.showingSkill) {
            this.baoqiEffect.draw(g, this.posX + 15 + x, this.posY + 30 + y);
            // The flag is cleared after the last frame has been drawn, so that frame is still
            // shown once.
            if (this.baoqiEffect.getFrame() == this.baoqiEffect.getFrameCount() - 1) {
                this.showingSkill = false;
            }
            this.baoqiEffect.nextFrame();
        }
        // Outward phase: 2 px per frame until the offset passes 6, so the peak is 8.
        if (this.shaking) {
            switch (this.shakeDir) {
                case 0:
                    this.shakeY -= 2;
                    if (this.shakeY < -6) {
                        this.shaking = false;
                    }
                    break;
                case 1:
                    this.shakeY += 2;
                    if (this.shakeY > 6) {
                        this.shaking = false;
                    }
                    break;
                case 2:
                    this.shakeX -= 2;
                    if (this.shakeX < -6) {
                        this.shaking = false;
                    }
                    break;
                case 3:
                    this.shakeX += 2;
                    if (this.shakeX > 6) {
                        this.shaking = false;
                    }
                    break;
            }
            // For an evade, a pending counter starts at the shake's peak rather than waiting for
            // the return.
            if (!this.shaking && this.counterPending) {
                this.faceAndCounter();
                this.counterPending = false;
            }
        } else {
            // Return phase: the offset moves 1 px per frame back toward 0 and stops there; an 8 px
            // peak takes 8 frames.
            switch (this.shakeDir) {
                case 0:
                    if (this.shakeY < 0) {
                        this.shakeY++;
                    }
                    break;
                case 1:
                    if (this.shakeY > 0) {
                        this.shakeY--;
                    }
                    break;
                case 2:
                    if (this.shakeX < 0) {
                        this.shakeX++;
                    }
                    break;
                case 3:
                    if (this.shakeX > 0) {
                        this.shakeX--;
                    }
                    break;
            }
        }
        if (this.sparking) {
            this.hitSparkEffect.draw(g, this.posX + 15 + x, this.posY + 30 - 8 + y);
        }
        if (this.mainPlaying) {
            this.mainSprite.draw(g, this.posX + 15 + x, this.posY + 30 + y);
            // >= is used so the overlay also stops if its frame is already past the last index.
            if (this.mainSprite.getFrame() >= this.mainSprite.getFrameCount() - 1) {
                this.mainPlaying = false;
            }
            this.mainSprite.nextFrame();
        }
        if (this.hurtEffectPlaying) {
            this.aidaEffect.draw(g, this.posX + 15 + x, this.posY + 30 + y - 20);
            if (this.aidaEffect.getFrame() == this.aidaEffect.getFrameCount() - 1) {
                this.hurtEffectPlaying = false;
                // For a hit, a pending counter starts when the hurt overlay ends. Only when there
                // is no counter does the unit try the automatic potion heal.
                if (this.counterPending) {
                    this.faceAndCounter();
                    this.counterPending = false;
                } else if (!this.stats.isDead() && this.stats.hasRecovery() && Game.scene.battle.bag.hasPotion()) {
                    // Heals 30% of max HP, for example 240 for maxHp 800, and uses up one of item
                    // 0 from the bag.
                    int recovery = this.stats.getMaxHp() * 30 / 100;
                    this.stats.addHp(recovery);
                    GameHud.addFloatNumber(1, recovery, this.posX + 15, this.posY);
                    Game.scene.battle.bag.consume(0, 1);
                }
            }
            this.aidaEffect.nextFrame();
        }
        if (this.useEffectPlaying) {
            this.useEffect.draw(g, this.posX + 15 + x, this.posY + 30 + y);
            if (this.useEffect.getFrame() == this.useEffect.getFrameCount() - 1) {
                this.useEffectPlaying = false;
            }
            this.useEffect.nextFrame();
        }
        // Anchor 40 is Graphics.BOTTOM | Graphics.RIGHT (32 + 8), so the marker's bottom-right
        // corner sits at the tile's bottom-right corner (posX+30, posY+30).
        if (this.defeated) {
            if (!this.selected) {
                g.drawImage(waitImage, this.posX + 30 + x, this.posY + 30 + y, 40);
            }
        } else if (!GameSettings.isActive()) {
            if (this.camp == -1) {
                g.drawImage(woImage, this.posX + 30 + x, this.posY + 30 + y, 40);
            } else if (this.camp == 1) {
                g.drawImage(diImage, this.posX + 30 + x, this.posY + 30 + y, 40);
            }
        }
        // Status icons and HP numbers are all hidden while GameSettings is active.
        if (!GameSettings.isActive()) {
            int statusX = this.posX + 15 + x;
            int statusY = this.posY + 30 + y - 40;
            int statusCount = this.countStatus();
            if (statusCount != 0) {
                // Shows one status icon at a time, 40 px above the foot point. When the current
                // slot is empty, the slot moves on in the same tick without drawing anything.
                switch (this.effectSlot) {
                    case 0:
                        if (this.stats.attackUpTurns > 0) {
                            this.zhanliEffect.draw(g, statusX, statusY);
                            this.zhanliEffect.nextFrame();
                            // The shown icon changes every 50 frames of Fonts.frameCount; an
                            // empty slot is skipped on the same tick.
                            if (Fonts.frameCount % 50 == 0) {
                                this.effectSlot = this.nextNonEmptyStatus(this.effectSlot);
                            }
                            break;
                        }
                        this.effectSlot = this.nextNonEmptyStatus(this.effectSlot);
                        break;
                    case 1:
                        if (this.stats.evadeUpTurns > 0) {
                            this.missEffect.draw(g, statusX, statusY);
                            this.missEffect.nextFrame();
                            if (Fonts.frameCount % 50 == 0) {
                                this.effectSlot = this.nextNonEmptyStatus(this.effectSlot);
                            }
                            break;
                        }
                        this.effectSlot = this.nextNonEmptyStatus(this.effectSlot);
                        break;
                    case 2:
                        if (this.stats.counterUpTurns > 0) {
                            this.fanjiEffect.draw(g, statusX, statusY);
                            this.fanjiEffect.nextFrame();
                            if (Fonts.frameCount % 50 == 0) {
                                this.effectSlot = this.nextNonEmptyStatus(this.effectSlot);
                            }
                            break;
                        }
                        this.effectSlot = this.nextNonEmptyStatus(this.effectSlot);
                        break;
                    case 3:
                        if (this.stats.ailmentTurns > 0) {
                            // The ailment slot picks its icon by type: 0 du, 1 jingzhi, 2 stun.
                            switch (this.stats.ailmentType) {
                                case 0:
                                    this.duEffect.draw(g, statusX, statusY);
                                    this.duEffect.nextFrame();
                                    break;
                                case 1:
                                    this.jingzhiEffect.draw(g, statusX, statusY);
                                    this.jingzhiEffect.nextFrame();
                                    break;
                                case 2:
                                    this.stunEffect.draw(g, statusX, statusY);
                                    this.stunEffect.nextFrame();
                                    break;
                            }
                            if (Fonts.frameCount % 50 == 0) {
                                this.effectSlot = this.nextNonEmptyStatus(this.effectSlot);
                            }
                            break;
                        }
                        this.effectSlot = this.nextNonEmptyStatus(this.effectSlot);
                        break;
                    case 4:
                        if (this.stats.noCounterTurns > 0) {
                            this.bufanEffect.draw(g, statusX, statusY);
                            this.bufanEffect.nextFrame();
                            if (Fonts.frameCount % 50 == 0) {
                                this.effectSlot = this.nextNonEmptyStatus(this.effectSlot);
                            }
                            break;
                        }
                        this.effectSlot = this.nextNonEmptyStatus(this.effectSlot);
                        break;
                    case 5:
                        if (this.stats.weakenTurns > 0) {
                            this.jiangdiEffect.draw(g, statusX, statusY);
                            this.jiangdiEffect.nextFrame();
                            if (Fonts.frameCount % 50 == 0) {
                                this.effectSlot = this.nextNonEmptyStatus(this.effectSlot);
                            }
                            break;
                        }
                        this.effectSlot = this.nextNonEmptyStatus(this.effectSlot);
                        break;
                }
            }
            int hudX = this.posX + 15 + x;
            int hudY = this.posY + y - 20;
            // HP is drawn 20 px above the tile's top edge, with MP 8 px below it for camp -1 only.
            if (Fonts.showStats) {
                Geometry.drawSignedNumber(g, GameHud.numSImages, null, this.stats.getHp(), hudX, hudY);
                if (this.camp == -1) {
                    Geometry.drawSignedNumber(g, GameHud.numSImages, null, this.stats.getMp(), hudX, hudY + 8);
                }
            }
        }
        // Action logic, run once per render call.
        switch (this.action) {
            case 8:
            case 9:
            case 10:
            case 11:
                // The strike lands on frame 4 of the attack animation and needs an opponent.
                // roleId 11 passes the strike to combat.startEffect instead of rolling hit and
                // evade here.
                if (this.actionSprite.getFrame() == 4 && this.opponent != null) {
                    switch (this.roleId) {
                        case 11:
                            Game.scene.battle.field.combat.startEffect(this, this.opponent, this.posY / 30, this.posX / 30, 0, 0, 20, this.stats.getAttack(), 1, -1);
                            break;
                        default:
                            // The defender turns to face the attacker: 0 and 1 swap, and 2 and 3
                            // swap.
                            switch (this.direction) {
                                case 0:
                                    this.opponent.direction = 1;
                                    break;
                                case 1:
                                    this.opponent.direction = 0;
                                    break;
                                case 2:
                                    this.opponent.direction = 3;
                                    break;
                                case 3:
                                    this.opponent.direction = 2;
                                    break;
                            }
                            // A roll below the defender's evade rate is a miss, which shows the
                            // miss effect (anim 1) and the sideways shake instead of damage.
                            if (Geometry.random(100) < this.opponent.stats.getEvadeRate()) {
                                GameHud.addAnimEffect(1, this.opponent.posX + 15, this.opponent.posY - 20);
                                this.opponent.startShake();
                                // A counter can follow an evade as well as a hit. The defender
                                // gets counterPending, and its opponent is pointed back at this
                                // unit so the counter lands on the attacker.
                                if (Geometry.random(100) < this.opponent.stats.getCounterRate() && NpcManager.cursor.canReach(this.opponent, this)) {
                                    this.opponent.counterPending = true;
                                    this.opponent.opponent = this;
                                    break;
                                }
                            } else {
                                // Hit order: the hurt pose starts before damage, so a lethal hit
                                // still plays the hurt animation, and at its end render() switches
                                // to dying.
                                this.opponent.applyStatusEffect();
                                this.opponent.changeHp(-this.stats.getAttack());
                                // Only a defender still alive can counter. Also, canReach must
                                // confirm the attacker is within the defender's reach.
                                if (this.opponent.stats.getHp() > 0) {
                                    if (Geometry.random(100) < this.opponent.stats.getCounterRate() && NpcManager.cursor.canReach(this.opponent, this)) {
                                        this.opponent.counterPending = true;
                                        this.opponent.opponent = this;
                                        break;
                                    }
                                } else {
                                    // Only camp -1 gains experience from a kill. The opponent's
                                    // expValue is doubled with the bonus, for example 40 becomes
                                    // 80, before calcExp scales it by the defeated unit's level. A
                                    // level gained starts the guard pose.
                                    if (this.camp == -1) {
                                        int oldLevel = this.stats.level;
                                        this.stats.addExp(this.stats.calcExp(this.opponent.stats.expValue * (this.stats.hasExpBonus() ? 2 : 1), this.opponent.stats.level));
                                        if (this.stats.level > oldLevel) {
                                            GameHud.addAnimEffect(3, this.posX + 15, this.posY - 20);
                                            this.startGuard();
                                        }
                                    }
                                    break;
                                }
                            }
                            break;
                    }
                }
                // At the last frame the attacker returns to the idle pose for its direction and
                // acting is cleared.
                if (this.actionSprite.getFrame() == this.actionSprite.getFrameCount() - 1) {
                    this.onAction((byte) (0 + this.direction));
                    this.acting = false;
                    break;
                }
                break;
            case 12:
            case 13:
                // At the end of the hurt pose, a dead unit starts dying; otherwise it goes back to
                // idle.
                if (this.actionSprite.getFrame() == this.actionSprite.getFrameCount() - 1) {
                    if (this.stats.isDead()) {
                        this.startDying();
                        this.fighting = false;
                        break;
                    } else {
                        this.onAction((byte) (0 + this.direction));
                        this.fighting = false;
                        break;
                    }
                }
                break;
            case 14:
            case 16:
                // When the first dying animation ends, it moves to the flash phase (15 or 17), and
                // the chapter-specific death triggers are checked once at this switch.
                if (this.actionSprite.getFrame() == this.actionSprite.getFrameCount() - 1) {
                    if (this.direction == 0 || this.direction == 2) {
                        this.onAction((byte) 15);
                    } else {
                        this.onAction((byte) 17);
                    }
                    switch (GameState.chapter) {
                        case 1:
                            if (this.roleId == 54) {
                                Game.scene.battle.script.trigger(2);
                            }
                            break;
                        case 5:
                            if (this.roleId == 49) {
                                Game.scene.battle.script.trigger(1);
                            }
                            break;
                        case 6:
                            if (!MapScriptHandler.scriptPaused) {
                                int matchCount = 0;
                                for (int i = 0; i < Game.scene.battle.field.npcs.length; i++) {
                                    // selected is set by startDying, so this counts units 31 and
                                    // 21 that have started dying. scriptPaused makes trigger 3
                                    // fire once.
                                    if (Game.scene.battle.field.npcs[i].selected && (Game.scene.battle.field.npcs[i].roleId == 31 || Game.scene.battle.field.npcs[i].roleId == 21)) {
                                        matchCount++;
                                    }
                                }
                                if (matchCount == 2) {
                                    MapScriptHandler.scriptPaused = true;
                                    Game.scene.battle.script.trigger(3);
                                    break;
                                }
                            }
                            break;
                        case 9:
                            if (this.roleId == 50 && this.eventFired == 0) {
                                this.eventFired = 1;
                                Game.scene.battle.script.trigger(2);
                            } else if (this.roleId == 18 && this.eventFired == 0) {
                                this.eventFired = 1;
                                Game.scene.battle.script.trigger(3);
                            }
                            break;
                        case 10:
                            if (this.roleId == 58 && this.eventFired == 0) {
                                this.eventFired = 1;
                                Game.scene.battle.script.trigger(1);
                            }
                            break;
                    }
                }
                break;
            case 15:
            case 17:
                // flashCount starts at 50 (startDying), and visibility toggles whenever it is a
                // multiple of 3. The unit is hidden and defeated on the tick flashCount is -1, 52
                // ticks after the start.
                if (this.flashCount % 3 == 0) {
                    this.bodyVisible = !this.bodyVisible;
                }
                if (this.flashCount-- < 0) {
                    this.visible = false;
                    this.defeat();
                    break;
                }
                break;
            case 18:
                // The item user waits until the use effect on its target has finished, then goes
                // back to idle.
                if (!this.opponent.useEffectPlaying) {
                    this.usingItem = false;
                    this.onAction((byte) (0 + this.direction));
                    break;
                }
                break;
            case 19:
            case 20:
            case 21:
            case 22:
                // At the last frame of the cast animation, the unit either starts a repeat cast or
                // goes back to idle.
                if (this.actionSprite.getFrame() == this.actionSprite.getFrameCount() - 1) {
                    // repeatCast comes from setActionId(26): that unit casts again right after
                    // the first cast ends. The flag is cleared first so the repeat happens once.
                    if (this.repeatCast) {
                        this.repeatCast = false;
                        if (this.actionId == 26) {
                            this.startSkill(this.direction);
                            break;
                        }
                        this.casting = false;
                        this.onAction((byte) (0 + this.direction));
                        break;
                    } else {
                        this.casting = false;
                        this.onAction((byte) (0 + this.direction));
                        break;
                    }
                }
                break;
            case 23:
                // showingSkill clears when the baoqi effect reaches its last frame. Only then
                // does the cast animation start and the busy lock drop.
                if (!this.showingSkill) {
                    this.onAction((byte) (19 + this.direction));
                    NpcManager.cursor.highlightSkillArea();
                    ScreenEffects.landStop = false;
                    break;
                }
                break;
            // A counter strike resolves like an attack but with no facing change on the target and
            // no counter back, so counters never chain.
            case 51:
            case 52:
            case 53:
            case 54:
                if (this.actionSprite.getFrame() == 4 && this.opponent != null) {
                    switch (this.roleId) {
                        case 11:
                            Game.scene.battle.field.combat.startEffect(this, this.opponent, this.posY / 30, this.posX / 30, 0, 0, 20, this.stats.getAttack(), 1, -1);
                            break;
                        default:
                            if (Geometry.random(100) < this.opponent.stats.getEvadeRate()) {
                                GameHud.addAnimEffect(1, this.opponent.posX + 15, this.opponent.posY - 20);
                                this.opponent.startShake();
                                break;
                            } else {
                                this.opponent.applyStatusEffect();
                                this.opponent.changeHp(-this.stats.getAttack());
                                // On a kill, experience is computed as in the attack case. The
                                // break after a level-up ends only this inner switch; the
                                // end-of-animation check below still runs.
                                if (this.opponent.stats.getHp() <= 0) {
                                    if (this.camp == -1) {
                                        int oldLevel = this.stats.level;
                                        this.stats.addExp(this.stats.calcExp(this.opponent.stats.expValue * (this.stats.hasExpBonus() ? 2 : 1), this.opponent.stats.level));
                                        if (this.stats.level > oldLevel) {
                                            GameHud.addAnimEffect(3, this.posX + 15, this.posY - 20);
                                            this.startGuard();
                                            break;
                                        }
                                    }
                                }
                            }
                            break;
                    }
                }
                // When the counter animation ends, the counterer may also use the automatic 30%
                // potion heal, checked here instead of at the end of a hurt overlay.
                if (this.actionSprite.getFrame() == this.actionSprite.getFrameCount() - 1) {
                    this.onAction((byte) (0 + this.direction));
                    this.acting = false;
                    if (this.stats.hasRecovery() && Game.scene.battle.bag.hasPotion()) {
                        int recovery = this.stats.getMaxHp() * 30 / 100;
                        this.stats.addHp(recovery);
                        GameHud.addFloatNumber(1, recovery, this.posX + 15, this.posY);
                        Game.scene.battle.bag.consume(0, 1);
                        break;
                    }
                }
                break;
            case 61:
                // Stun lasts until idleTimer has counted down from 20, then it releases every busy
                // flag and ScreenEffects.landStop.
                if (this.idleTimer > 0) {
                    this.idleTimer--;
                    break;
                } else {
                    this.acting = false;
                    this.casting = false;
                    this.usingItem = false;
                    this.repeatCast = false;
                    ScreenEffects.landStop = false;
                    this.onAction((byte) (0 + this.direction));
                    break;
                }
            case 62:
                // The guard pose waits for two things: the 30-tick buffTimer to run out and the
                // baoqi effect to finish. Only then does it release the same flags as the stun
                // ending.
                if (this.buffTimer > 0) {
                    this.buffTimer--;
                    break;
                } else if (!this.showingSkill) {
                    this.acting = false;
                    this.casting = false;
                    this.usingItem = false;
                    this.repeatCast = false;
                    ScreenEffects.landStop = false;
                    this.onAction((byte) (0 + this.direction));
                    break;
                }
                break;
        }
        try {
            // Idle poses freeze on frame 0 once the unit is defeated; every other action keeps
            // animating. A frame error is printed to the console with the roleId, and rendering
            // goes on.
            switch (this.action) {
                case 0:
                case 1:
                case 2:
                case 3:
                    if (!this.defeated) {
                        this.actionSprite.nextFrame();
                        break;
                    } else {
                        this.actionSprite.setFrame(0);
                        break;
                    }
                default:
                    this.actionSprite.nextFrame();
                    break;
            }
        } catch (Exception e) {
            System.out.println("\u66f4\u65b0\u5e27NPC id=" + this.roleId + "\u51fa\u9519,\u52a8\u7f16\u95ee\u9898");
        }
        // The above-head icon chosen by setTargetIndex() plays once, 20 px above the tile's top
        // edge, and then resets targetIndex to -1.
        if (this.targetIndex != -1) {
            this.floatSprite.draw(g, this.posX + 15 + x, this.posY + 30 - 50 + y);
            this.floatSprite.nextFrame();
            if (this.floatSprite.getFrame() >= this.floatSprite.getFrameCount() - 1) {
                this.targetIndex = -1;
            }
        }
        int tipX = this.posX + x;
        int tipY = this.posY - 40 + y;
        // tipIndex is never changed from -1, so this block does not run
        if (this.initialized && this.tipIndex != -1 && !GameSettings.isActive()) {
            Sprite tip = null;
            tip.draw(g, tipX, tipY);
            tip.nextFrame();
        }
    }

    /**
     * Finds the next active status slot after currentSlot, wrapping from 5 back to 0. Example:
     * current slot 3 with only slots 1 and 5 active returns 5. If currentSlot is the only active
     * slot, the loop comes all the way back to it. The countStatus() guard ends the loop and
     * returns 0 when nothing is active.
     */
    private int nextNonEmptyStatus(int currentSlot) {
        while (this.countStatus() != 0) {
            currentSlot++;
            if (currentSlot > 5) {
                currentSlot = 0;
            }
            switch (currentSlot) {
                case 0:
                    if (this.stats.attackUpTurns > 0) {
                        return currentSlot;
                    }
                    break;
                case 1:
                    if (this.stats.evadeUpTurns > 0) {
                        return currentSlot;
                    }
                    break;
                case 2:
                    if (this.stats.counterUpTurns > 0) {
                        return currentSlot;
                    }
                    break;
                case 3:
                    if (this.stats.ailmentTurns > 0) {
                        return currentSlot;
                    }
                    break;
                case 4:
                    if (this.stats.noCounterTurns > 0) {
                        return currentSlot;
                    }
                    break;
                case 5:
                    if (this.stats.weakenTurns > 0) {
                        return currentSlot;
                    }
                    break;
            }
        }
        return 0;
    }

    /**
     * Any value other than -1 selects that action of the above-head icon and restarts it; -1 hides
     * it.
     */
    public final void setTargetIndex(int targetIndex) {
        this.targetIndex = targetIndex;
        if (this.targetIndex != -1) {
            this.floatSprite.setAction(this.targetIndex);
            this.floatSprite.setFrame(0);
        }
    }

    /**
     * Moves the unit by one step of speed pixels. Path walking takes priority. Otherwise scripted
     * walk codes 100 to 103 and the held direction in frames[0] move it freely.
     */
    public final void updateMovement() {
        if (!this.visible) {
            return;
        }
        if (this.pathMoving) {
            // The cursor follows the unit on every step of a path walk.
            NpcManager.cursor.focusOn(this.posX, this.posY);
            // The path index moves on only when the unit sits exactly on the target tile's pixel
            // position. When the last entry is reached, the unit takes the idle pose for its
            // current direction and stops.
            if (this.posX == this.path[this.pathIndex][1] * 30 && this.posY == this.path[this.pathIndex][0] * 30) {
                this.pathIndex++;
                if (this.pathIndex == this.pathLength) {
                    this.pathMoving = false;
                }
                if (this.posX == this.path[this.path.length - 1][1] * 30 && this.posY == this.path[this.path.length - 1][0] * 30) {
                    switch (this.direction) {
                        case 0:
                            this.onAction((byte) 0);
                            return;
                        case 1:
                            this.onAction((byte) 1);
                            return;
                        case 2:
                            this.onAction((byte) 2);
                            return;
                        case 3:
                            this.onAction((byte) 3);
                            return;
                    }
                    return;
                }
                // The next target is reached by moving horizontally first, then vertically, and
                // the facing and walk pose are set on each step.
                if (this.posX < this.path[this.pathIndex][1] * 30) {
                    this.moveBy(this.speed, 0);
                    this.direction = 3;
                    this.onAction((byte) 7);
                    return;
                } else if (this.posX > this.path[this.pathIndex][1] * 30) {
                    this.moveBy(-this.speed, 0);
                    this.direction = 2;
                    this.onAction((byte) 6);
                    return;
                } else if (this.posY < this.path[this.pathIndex][0] * 30) {
                    this.moveBy(0, this.speed);
                    this.direction = 1;
                    this.onAction((byte) 5);
                    return;
                } else if (this.posY > this.path[this.pathIndex][0] * 30) {
                    this.moveBy(0, -this.speed);
                    this.direction = 0;
                    this.onAction((byte) 4);
                    return;
                } else {
                    return;
                }
            }
            // Between tiles, the unit keeps stepping toward the current target using the same axis
            // order.
            if (this.posX < this.path[this.pathIndex][1] * 30) {
                this.moveBy(this.speed, 0);
                this.direction = 3;
                this.onAction((byte) 7);
                return;
            } else if (this.posX > this.path[this.pathIndex][1] * 30) {
                this.moveBy(-this.speed, 0);
                this.direction = 2;
                this.onAction((byte) 6);
                return;
            } else if (this.posY < this.path[this.pathIndex][0] * 30) {
                this.moveBy(0, this.speed);
                this.direction = 1;
                this.onAction((byte) 5);
                return;
            } else if (this.posY > this.path[this.pathIndex][0] * 30) {
                this.moveBy(0, -this.speed);
                this.direction = 0;
                this.onAction((byte) 4);
                return;
            } else {
                return;
            }
        }
        switch (this.action) {
            case 100:
                this.moveBy(0, -this.speed);
                break;
            case 101:
                this.moveBy(0, this.speed);
                break;
            case 102:
                this.moveBy(-this.speed, 0);
                break;
            case 103:
                this.moveBy(this.speed, 0);
                break;
        }
        // A held direction moves the unit and sets its facing, while refreshDirection() has
        // already chosen the matching walk pose.
        switch (this.frames[0]) {
            case -1:
                return;
            case 0:
                this.moveBy(0, -this.speed);
                this.direction = 0;
                return;
            case 1:
                this.moveBy(0, this.speed);
                this.direction = 1;
                return;
            case 2:
                this.moveBy(-this.speed, 0);
                this.direction = 2;
                return;
            case 3:
                this.moveBy(this.speed, 0);
                this.direction = 3;
                return;
        }
    }

    private void moveBy(int dx, int dy) {
        this.posX += dx;
        this.posY += dy;
    }

    /**
     * Builds one row per skill: {skill id, 1 if unlocked}. A skill counts as unlocked when the
     * unit's level is at least column 5 of its SkillTable row, so a level 12 unit unlocks a skill
     * that needs level 10.
     */
    public final byte[][] buildSkillRows() {
        byte[][] result = new byte[this.stats.skills.length][2];
        for (int i = 0; i < result.length; i++) {
            result[i][0] = this.stats.skills[i];
            if (this.stats.level >= SkillTable.data[this.stats.skills[i]][5]) {
                result[i][1] = 1;
            } else {
                result[i][1] = 0;
            }
        }
        return result;
    }

    public final boolean isPathing() {
        return this.pathMoving;
    }

    /**
     * Tile row and column come from integer division by the 30-pixel tile size, so a unit partway
     * between tiles reports the tile it started from in the direction of larger coordinates; posY
     * 75 gives row 2.
     */
    public final int getTileRow() {
        return this.posY / 30;
    }

    public final int getTileCol() {
        return this.posX / 30;
    }

    public final int getX() {
        return this.posX;
    }

    public final int getY() {
        return this.posY;
    }

    public final int getLevel() {
        return this.stats.level;
    }

    /**
     * Stat row for a role number, supplied by GameState and passed to UnitStats.loadStats().
     */
    public static int[] getLevelStats(int npcType) {
        return GameState.statsForRole(npcType);
    }
}
