/*
 * Runs the battle map for one level: a cursor that slides over a grid of 30-pixel tiles, the
 * five-entry command menu and end-turn prompt for a camp -1 unit, the AI that acts for camp 1
 * units, and the turn counter. onSelect records a pressed direction in frames or acts at once on a
 * confirm or back key, and onKey removes a recorded direction again. update, called once per tick,
 * turns the held direction into cursor motion and advances both the phase machine (opening, player
 * turn, handover pauses, enemy turn, warnings) and the static state (free cursor, command menu,
 * and the short waits after an action ends). The paint methods read the same fields and also move
 * some of them on, such as the menu slide offset and the return from a finished attack, skill or
 * item to the command row. enter must run before setMapData, because enter creates the selectors
 * that setMapData fills.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.MyMid;

public final class BattleMap
        extends Actor {
    /**
     * Animated cursor marker, drawn 15 pixels right of and below posX/posY so it sits in the
     * middle of the 30-pixel tile; enter creates it once and later battles reuse it.
     */
    private Sprite pointSprite = null;
    /**
     * Highlights the tiles the selected unit may walk to. setMapData gives it the grid, and it is
     * started from the unit's tile when Move is chosen or when the AI plans a walk.
     */
    private MoveSelector moveSelector;
    /**
     * Attack-range highlight whose active flag doubles as a marker: onSelect clears it when an
     * attack starts and paint sets it again once that attack is over. isAutoAttackOk and canReach
     * also restart it to measure ranges, replacing whatever range it held before.
     */
    public RangeSelector rangeSelector;
    /**
     * Skill area highlight; effects.active is cleared when the player casts a skill and set again
     * by paint once the cast is over, which closes the skill step.
     */
    public EffectPlayer effects;
    /**
     * Tile picker for the unit that receives an item, started at the cursor when an entry of the
     * item list is confirmed.
     */
    private ChainSelector chainSelector;
    /**
     * Plans walking paths on the grid given to setMapData; the player's move and the AI's approach
     * both read the path it planned last.
     */
    private PathPlanner pathPlanner;
    /**
     * True while the selected unit walks a path set from here. update clears it once the unit
     * stops pathing, and while it is set onSelect ignores every key in state 1.
     */
    public boolean moving;
    /**
     * Unit the menu or the AI acts for. In state 0 it is read right after engageNpc to require a
     * camp -1 unit; update sets it to null when a turn is handed over and to the next camp 1 unit
     * during the enemy turn.
     */
    public BattleUnit selectedUnit;
    /**
     * Skill list, shared by the player's skill step and the AI's tryCastSkill; while its done flag
     * is false the cursor marker stays hidden in the skill step.
     */
    private Skill skill;
    /**
     * Item list for the item step; its visible flag is cleared when an item is used and set again
     * by paint once the use is over.
     */
    public BagPanel itemList;
    public CgTransition transition;
    private Image ctrlMenuImage;
    private Image ctrlIndexImage;
    private Sprite indexSprite = null;
    /**
     * Vertical slide of the command menu in pixels: paint moves it 10 per frame toward -45 while
     * the command row is showing and back toward 0 while a sub-step is open.
     */
    private int menuOffsetY;
    /**
     * One icon per command entry, indexed like menuIndex and gated by canMove, canAttack,
     * canUseSkill, canUseItem and canWait in that order.
     */
    private Image[] commandIcons;
    private Sprite overSprite = null;
    /**
     * Pixel position the cursor jumps back to through snapToTarget: the selected unit's tile when
     * its menu opened, or the tile where it stopped after a walk.
     */
    private int savedX;
    private int savedY;
    /**
     * Step inside the skill command: 0 while the skill list is open, 1 while the target tile is
     * chosen.
     */
    private int skillStep = 0;
    /**
     * Step inside the item command: 0 while the item list is open, 1 while the receiving unit is
     * chosen.
     */
    private int itemStep = 0;
    /**
     * Turn phase read by update, paint and isInputEnabled: 0 player turn, 1 enemy turn, 2 the
     * pause before the enemy turn, 3 the pause before the player turn, 4 the opening, 7 and 8 the
     * turn-count warnings, 6 the stop once turns run out. Keys are handled only in phase 0.
     */
    private int phase = 0;
    /**
     * Static, so isIdle and applyStatusDamage use it without an instance, and every instance shares
     * it.
     */
    public static int state = 0;
    /**
     * Command in progress while state is 1: -1 the command row, 0 move, 1 attack, 2 skill, 3 item.
     */
    private int subState = -1;
    /**
     * Highlighted command, 0 to 4. prevMenuItem and nextMenuItem skip disabled entries, and update
     * or paint set it to 4 when the unit isReady after acting.
     */
    private int menuIndex = 0;
    private boolean endTurnSelected = false;
    private boolean confirmPending = false;
    /**
     * Ticks counted in state 2 once all effects are idle; after 11 of them the free cursor
     * returns.
     */
    private int waitTimer = 0;
    /**
     * Turns still left; enter sets it from WarPrepScreen and update lowers it by one at the end of
     * every enemy turn.
     */
    private int turnsLeft = 10;
    /**
     * Initialised from turnsLeft, so both start at 10 until enter replaces them with the level's
     * count.
     */
    private int turnsTotal = turnsLeft;
    /**
     * Tick counter shared by states 3 and 5; each resets it when it moves on to the next state.
     */
    private int animTimer = 0;
    /**
     * Pixel position of the tile a skill is aimed at, read by highlightSkillArea and
     * getFacingDirection.
     */
    private int lastX;
    private int lastY;
    /**
     * Whether paintSkillName shows the name box, and the SkillTable.names entry it shows.
     */
    private boolean showInfo = false;
    private int infoIndex = -1;
    /**
     * Tick counter for the timed phases 2, 3, 4, 7 and 8.
     */
    private int phaseTimer = 0;
    /**
     * Enemy AI step for the current camp 1 unit, set back to 0 by restartAi; the values are listed
     * at the switch in update.
     */
    private int autoState = 0;
    /**
     * Ticks the AI has waited before planning, counted up to 10.
     */
    private int autoWait = 0;
    /**
     * unitId the AI attacks, first chosen from targetMode and then replaced by isAutoAttackOk when
     * an enemy is in range.
     */
    private int targetId = -1;
    private byte skillCategory = -1;
    private byte skillId = -1;


    /**
     * Prepares the map for a new battle: clears menu and cursor state, sets the turn count for
     * GameState.targetLevel, loads the control images on first use and creates fresh selectors,
     * then chooses between the timed opening (phase 4) and an immediate player turn.
     */
    public final void enter() {
        this.phase = 0;
        state = 0;
        this.subState = -1;
        this.menuIndex = 0;

        this.posX = 0;
        this.posY = 0;

        // Levels below 11 read battleTurns at the level index, level 26 reads lessonTurns, and
        // every other level, 11 to 25 included, reads missionTurns at GameState.sideMission.
        if (GameState.targetLevel < 11) {
            this.turnsTotal = this.turnsLeft = WarPrepScreen.battleTurns[GameState.targetLevel];
        } else if (GameState.targetLevel == 26) {
            this.turnsTotal = this.turnsLeft = WarPrepScreen.lessonTurns;
        } else {
            this.turnsTotal = this.turnsLeft = WarPrepScreen.missionTurns[GameState.sideMission];
        }

        this.phaseTimer = 0;

        if (this.pointSprite == null) {
            this.pointSprite = new Sprite("/npc/map_point.sprite", "/npc/map_point.png");
        }

        // The whole group of control images is keyed on ctrlMenuImage, so it loads once and later
        // battles reuse it; indexSprite and overSprite both take their frames from ctrlIndexImage.
        if (this.ctrlMenuImage == null) {

            this.ctrlMenuImage = ImageLoader.load("/npc/ctrlMenu.png");

            this.ctrlIndexImage = ImageLoader.load("/npc/ctrl_index.png");
            this.indexSprite = new Sprite("/npc/ctrl_index.sprite", this.ctrlIndexImage);
            this.overSprite = new Sprite("/npc/ctrl_overR.sprite", this.ctrlIndexImage);
            this.commandIcons = new Image[5];
            // Loads ctrl_0.png to ctrl_4.png, one icon for each command entry.
            for (int i = 0; i < 5; i++) {
                this.commandIcons[i] = ImageLoader.load(new StringBuffer().append("/npc/ctrl_").append(i).append(".png").toString());
            }
        }

        // A direction still held from an earlier battle would otherwise keep the cursor sliding as
        // soon as update runs.
        clearHeldKeys();

        // 5 pixels per tick, so one 30-pixel tile takes 6 ticks; because 5 divides 30 the cursor
        // can stop exactly on tile edges.
        this.speed = 5;
        // New selector and list objects on every entry, so setMapData has to be called after enter
        // to hand them this battle's grid.
        this.moveSelector = new MoveSelector();
        this.rangeSelector = new RangeSelector();
        this.rangeSelector.reset();
        this.effects = new EffectPlayer();
        this.chainSelector = new ChainSelector();
        this.pathPlanner = new PathPlanner();
        this.skill = new Skill();
        this.itemList = new BagPanel();
        this.itemList.loadImages();
        this.transition = new CgTransition();


        // Default start is the opening, phase 4 with transition state 0; update switches to phase
        // 0 once the phase timer passes 50.
        this.phase = 4;
        this.transition.setState((byte) 0);
        // Levels 21 to 25 skip the opening: phase 0 at once, transition state -1 and a fixed
        // cursor, e.g. level 24 puts it at pixel (120, 240), tile column 4, row 8. Level 26 only
        // sets the cursor and keeps the opening.
        switch (GameState.targetLevel) {
            case 21:
                this.posX = 210;
                this.posY = 210;
                this.phase = 0;
                this.transition.setState((byte) -1);
                break;
            case 22:
                this.posX = 210;
                this.posY = 210;
                this.phase = 0;
                this.transition.setState((byte) -1);
                break;
            case 23:
                this.posX = 180;
                this.posY = 180;
                this.phase = 0;
                this.transition.setState((byte) -1);
                break;
            case 25:
                this.posX = 90;
                this.posY = 210;
                this.phase = 0;
                this.transition.setState((byte) -1);
                break;
            case 24:
                this.posX = 120;
                this.posY = 240;
                this.phase = 0;
                this.transition.setState((byte) -1);
                break;
            case 26:
                this.posX = 150;
                this.posY = 240;
                break;
        }
    }


    // frames[0] is the held direction key, frames[1] the one held before it
    private void clearHeldKeys() {
        this.frames[0] = -1;
        this.frames[1] = -1;
    }


    /**
     * Gives the same tile grid to the move highlighter and the path planner; both are the objects
     * enter created.
     */
    public final void setMapData(short[][] map) {
        this.moveSelector.setMap(map);
        this.pathPlanner.setMap(map);
    }


    public final void setSelectedUnit(BattleUnit unit) {
        this.selectedUnit = unit;
    }


    /**
     * Cursor position in pixels; a multiple of 30 whenever the cursor rests on a tile.
     */
    public final int getPixelX() {
        return this.posX;
    }


    public final int getPixelY() {
        return this.posY;
    }


    public final int getTurnsLeft() {
        return this.turnsLeft;
    }


    public final int getTurnsTotal() {
        return this.turnsTotal;
    }


    /**
     * True only when state is 0, the free cursor with no menu or wait in progress.
     */
    public static boolean isIdle() {
        if (state == 0) return true;
        return false;
    }


    /**
     * Handles a key event. Nothing happens unless phase is 0; otherwise the key is dispatched on
     * state and, inside the menu, on subState. Direction keys only record a direction in frames
     * for update to act on, while confirm and back keys change state at once. -1 or 50 records up,
     * -2 or 56 down, -3 or 52 left and -4 or 54 right, matching the moveBy calls in update.
     */
    public final void onSelect(int key) {
        if (this.phase != 0) {
            return;
        }
        switch (state) {
            case 0:
                switch (key) {
                    case -6:
                    case -5:
                    case 53:
                        // Select works only while the cursor rests on a tile: at posX 95,
                        // mid-slide between columns 3 and 4, the press is ignored.
                        if ((this.posY % 30 != 0) || (this.posX % 30 != 0)) {
                            return;
                        }
                        // engageNpc is asked about (row, col) = (posY / 30, posX / 30); the menu
                        // opens only when it returns true and selectedUnit, read afterwards,
                        // belongs to camp -1.
                        if ((!Game.scene.battle.field.engageNpc(this.posY / 30, this.posX / 30)) || (this.selectedUnit.getCamp() != -1)) {
                            return;
                        }
                        // While Game.state is 7 a step sequence in Game.step is running: a press
                        // here at step 205, 304, 403 or 505 shows that step's hint and moves
                        // Game.step on by one.
                        if (Game.state == 7) {
                            switch (Game.step) {
                                case 205:
                                    System.out.println("找到玩家并按下");
                                    Game.scene.battle.messageBox.showHint(4);
                                    Game.state = 7;
                                    Game.step = 206;
                                    break;
                                case 304:
                                    Game.scene.battle.messageBox.showHint(3);
                                    Game.state = 7;
                                    Game.step = 305;
                                    break;
                                case 403:
                                    Game.scene.battle.messageBox.showHint(2);
                                    Game.state = 7;
                                    Game.step = 404;
                                    break;
                                case 505:
                                    Game.scene.battle.messageBox.showHint(4);
                                    Game.state = 7;
                                    Game.step = 506;
                                    break;
                            }
                        }
                        // Command flags are recomputed whenever the menu opens: an empty bag
                        // disables Item, ailmentType 1 with turns left disables Move, and
                        // ailmentType 2 with turns left disables everything except Wait.
                        if (Game.scene.battle.bag.wares.size() == 0) {
                            this.selectedUnit.stats.canUseItem = false;
                        }
                        if ((this.selectedUnit.stats.ailmentType == 1) && (this.selectedUnit.stats.ailmentTurns > 0)) {
                            this.selectedUnit.stats.canMove = false;
                        }
                        if ((this.selectedUnit.stats.ailmentType == 2) && (this.selectedUnit.stats.ailmentTurns > 0)) {
                            this.selectedUnit.stats.canMove = false;
                            this.selectedUnit.stats.canAttack = false;
                            this.selectedUnit.stats.canUseSkill = false;
                            this.selectedUnit.stats.canUseItem = false;
                        }
                        // Stop any held direction so the cursor stays on the unit, and save this
                        // tile as the point snapToTarget returns to.
                        clearHeldKeys();
                        setCursorTarget(this.posX, this.posY);
                        // Open the command row on entry 0 with end turn not highlighted;
                        // menuOffsetY 0 makes the menu slide up from its lowered position.
                        this.subState = -1;
                        state = 1;
                        this.menuIndex = 0;
                        this.endTurnSelected = false;
                        this.menuOffsetY = 0;
                        return;
                    // A direction key only sets frames[0], keeping the earlier one in frames[1].
                    // Left and right are taken only when posY lies on a tile edge, up and down
                    // only when posX does, so a turn never leaves the cursor between grid lines.
                    case -4:
                    case 54:
                        if (this.posY % 30 == 0) {
                            this.frames[1] = this.frames[0];
                            this.frames[0] = 3;
                        }
                        return;
                    case -3:
                    case 52:
                        if (this.posY % 30 == 0) {
                            this.frames[1] = this.frames[0];
                            this.frames[0] = 2;
                        }
                        return;
                    case -2:
                    case 56:
                        if (this.posX % 30 == 0) {
                            this.frames[1] = this.frames[0];
                            this.frames[0] = 1;
                        }
                        return;
                    case -1:
                    case 50:
                        if (this.posX % 30 == 0) {
                            this.frames[1] = this.frames[0];
                            this.frames[0] = 0;
                        }
                        return;
                }
                return;

            case 1:
                // No key is taken while the unit walks a path or isBusy, so a second command
                // cannot start in the middle of an action.
                if ((this.moving) || (this.selectedUnit.isBusy())) {
                    return;
                }
                switch (this.subState) {
                    case -1:
                        switch (key) {
                            // Back key. During steps 306, 405 and 507 it shows a hint and returns
                            // to the step before; otherwise it first closes an open end-turn
                            // prompt, and only a further press leaves the menu for the free cursor
                            // on the saved tile.
                            case -7:
                                if (Game.state == 7) {
                                    switch (Game.step) {
                                        case 306:
                                            Game.scene.battle.messageBox.showHint(3);
                                            Game.state = 7;
                                            Game.step = 305;
                                            return;
                                        case 405:
                                            Game.scene.battle.messageBox.showHint(2);
                                            Game.state = 7;
                                            Game.step = 404;
                                            return;
                                        case 507:
                                            Game.scene.battle.messageBox.showHint(4);
                                            Game.state = 7;
                                            Game.step = 506;
                                            return;
                                    }
                                }
                                if (this.confirmPending) {
                                    this.confirmPending = false;
                                    return;
                                }
                                state = 0;
                                snapToTarget();
                                return;
                            case -6:
                            case -5:
                            case 53:
                                // Step checks: at step 306 only entry 1, at 405 only entry 2 and
                                // at 507 only entry 3 may be confirmed, and at 507 bag.consume(0,
                                // 1) runs first. A matching choice breaks out and goes on to the
                                // normal command below; any other choice, end turn included,
                                // reverts the step and returns.
                                if (Game.state == 7) {
                                    switch (Game.step) {
                                        case 306:
                                            if (this.endTurnSelected) {
                                                System.out.println("找到玩家并按下");
                                                Game.scene.battle.messageBox.showHint(3);
                                                Game.state = 7;
                                                Game.step = 305;
                                                return;
                                            }
                                            if (this.menuIndex == 1) {
                                                System.out.println("找到玩家并按下");
                                                Game.scene.battle.messageBox.showHint(4);
                                                Game.state = 7;
                                                Game.step = 307;
                                                break;
                                            }
                                            System.out.println("找到玩家并按下");
                                            Game.scene.battle.messageBox.showHint(3);
                                            Game.state = 7;
                                            Game.step = 305;
                                            return;
                                        case 405:
                                            if (this.endTurnSelected) {
                                                System.out.println("找到玩家并按下");
                                                Game.scene.battle.messageBox.showHint(2);
                                                Game.state = 7;
                                                Game.step = 404;
                                                return;
                                            }
                                            if (this.menuIndex == 2) {
                                                Game.scene.battle.messageBox.showHint(3);
                                                Game.state = 7;
                                                Game.step = 406;
                                                break;
                                            }
                                            Game.scene.battle.messageBox.showHint(2);
                                            Game.state = 7;
                                            Game.step = 404;
                                            return;
                                        case 507:
                                            if (this.endTurnSelected) {
                                                Game.scene.battle.messageBox.showHint(4);
                                                Game.state = 7;
                                                Game.step = 506;
                                                return;
                                            }
                                            if (this.menuIndex == 3) {
                                                Game.scene.battle.bag.consume(0, 1);
                                                Game.scene.battle.messageBox.showHint(5);
                                                Game.state = 7;
                                                Game.step = 508;
                                                break;
                                            }
                                            Game.scene.battle.messageBox.showHint(4);
                                            Game.state = 7;
                                            Game.step = 506;
                                            return;
                                    }
                                }
                                // endTurnSelected means the end-turn entry is highlighted instead of
                                // a command. The first confirm only opens the end-turn prompt
                                // (confirmPending); the second one ends the turn.
                                if (this.endTurnSelected) {
                                    if (!this.confirmPending) {
                                        this.confirmPending = true;
                                        return;
                                    }
                                    // End of turn for the selected unit. State 5 is chosen when
                                    // the unit hasRecovery, a potion is held and HP is below half
                                    // of max HP (integer division, so max HP 101 sets the limit at
                                    // 50 and HP 49 qualifies); failing that, tryAutoPotion picks
                                    // state 3, else state 2.
                                    if ((this.selectedUnit.stats.hasRecovery()) && (Game.scene.battle.bag.hasPotion()) && (this.selectedUnit.stats.getHp() < this.selectedUnit.stats.getMaxHp() / 2)) {
                                        state = 5;
                                    } else if (Game.scene.battle.combat.tryAutoPotion(this.selectedUnit)) {
                                        state = 3;
                                    } else {
                                        state = 2;
                                    }
                                    // Every camp -1 unit still visible and not selected gets its
                                    // status tick and defeat(); null slots are skipped in this
                                    // loop.
                                    for (int i = 0; i < Game.scene.battle.field.npcs.length; i++) {
                                        BattleUnit unit;
                                        if (((unit = Game.scene.battle.field.npcs[i]) != null) && (unit.visible) && (!unit.selected) && (-1 == unit.getCamp())) {
                                            // applyStatusDamage runs after the next state was
                                            // chosen above and may overwrite the static state with
                                            // 4 when a status tick lands. update() then waits for
                                            // the dialog and the combat effects and picks 5, 3 or 2 itself.
                                            applyStatusDamage(unit);
                                            unit.defeat();
                                        }
                                    }
                                    // Put the cursor back on the saved tile and close the prompt
                                    // so the next turn starts without it.
                                    snapToTarget();
                                    this.confirmPending = false;
                                    return;
                                }
                                // Each command is refused silently when its flag is off; a refused
                                // press leaves subState at -1 and the menu as it was.
                                switch (this.menuIndex) {
                                    case 0:
                                        // The move highlight is started at the cursor's tile with
                                        // the unit's move range, the occupied positions and the
                                        // unit's index in the npc list, then shown.
                                        if (this.selectedUnit.stats.canMove) {
                                            this.subState = 0;
                                            setCursorTarget(this.posX, this.posY);
                                            this.moveSelector.start(this.posX / 30, this.posY / 30, this.selectedUnit.stats.getMoveRange(), Game.scene.battle.field.getNpcPositions(), Game.scene.battle.field.indexOfNpc(this.selectedUnit.unitId));
                                            this.moveSelector.active = true;
                                        }
                                        break;
                                    case 1:
                                        // The attack range is laid out around the cursor tile,
                                        // which is the unit's own tile while the menu is open.
                                        if (this.selectedUnit.stats.canAttack) {
                                            this.subState = 1;
                                            setCursorTarget(this.posX, this.posY);
                                            this.rangeSelector.start(this.posX / 30, this.posY / 30, this.selectedUnit.stats.getAttackRange());
                                        }
                                        break;
                                    case 2:
                                        // The skill list is rebuilt from the unit's rows and
                                        // opened at the list step; done false hides the cursor
                                        // until a skill is picked or the list is closed.
                                        if (this.selectedUnit.stats.canUseSkill) {
                                            this.skillStep = 0;
                                            this.subState = 2;
                                            setCursorTarget(this.posX, this.posY);
                                            this.skill.select(this.selectedUnit.buildSkillRows());
                                            this.skill.setChoice(this.skill.getChoice());
                                            this.skill.done = false;
                                        }
                                        break;
                                    case 3:
                                        // The item list images are reloaded and the preview shows
                                        // the entry currently selected.
                                        if (this.selectedUnit.stats.canUseItem) {
                                            this.itemStep = 0;
                                            this.subState = 3;
                                            setCursorTarget(this.posX, this.posY);
                                            this.itemList.loadImages();
                                            this.itemList.showItem(this.itemList.getSelectedId());
                                        }
                                        break;
                                    case 4:
                                        // Wait only does something for a unit that is not
                                        // isDefeated.
                                        if (!this.selectedUnit.isDefeated()) {
                                            // Wait on a unit that hasExtraAction and not standing does
                                            // not end its action. The unit is made idle and
                                            // stunned, and the menu reopens at Move with its flags
                                            // recomputed as on selection.
                                            if ((this.selectedUnit.stats.hasExtraAction()) && (!this.selectedUnit.standing)) {
                                                this.menuIndex = 0;
                                                this.selectedUnit.markIdle();
                                                this.selectedUnit.startStun();
                                                if (Game.scene.battle.bag.wares.size() == 0) {
                                                    this.selectedUnit.stats.canUseItem = false;
                                                }
                                                if ((this.selectedUnit.stats.ailmentType == 1) && (this.selectedUnit.stats.ailmentTurns > 0)) {
                                                    this.selectedUnit.stats.canMove = false;
                                                }
                                                if ((this.selectedUnit.stats.ailmentType == 2) && (this.selectedUnit.stats.ailmentTurns > 0)) {
                                                    this.selectedUnit.stats.canMove = false;
                                                    this.selectedUnit.stats.canAttack = false;
                                                    this.selectedUnit.stats.canUseSkill = false;
                                                    this.selectedUnit.stats.canUseItem = false;
                                                    return;
                                                }
                                            } else {
                                                // Otherwise Wait ends the action. It first restores
                                                // HP by hpPercent of max HP, or, when that is 0, MP
                                                // by mpPercent of max MP, never both: max HP 200 at
                                                // 10 percent gives 20. The unit is then closed with
                                                // defeat(), the cursor snaps back and the status
                                                // tick runs; a next state is chosen here only when
                                                // that tick did not already set 4.
                                                if (this.selectedUnit.stats.hpPercent() > 0) {
                                                    this.selectedUnit.playHitEffect();
                                                    this.selectedUnit.changeHp(this.selectedUnit.stats.getMaxHp() * this.selectedUnit.stats.hpPercent() / 100);
                                                } else if (this.selectedUnit.stats.mpPercent() > 0) {
                                                    this.selectedUnit.playHitEffect();
                                                    this.selectedUnit.stats.addMp(this.selectedUnit.stats.getMaxMp() * this.selectedUnit.stats.mpPercent() / 100);
                                                }
                                                this.selectedUnit.defeat();
                                                snapToTarget();
                                                applyStatusDamage(this.selectedUnit);
                                                if (state != 4) {
                                                    if ((this.selectedUnit.stats.hasRecovery())
                                                            && (Game.scene.battle.bag.hasPotion()) && (this.selectedUnit.stats.getHp() < this.selectedUnit.stats.getMaxHp() / 2)) {
                                                        state = 5;
                                                    } else if (Game.scene.battle.combat.tryAutoPotion(this.selectedUnit)) {
                                                        state = 3;
                                                    } else {
                                                        state = 2;
                                                    }
                                                }
                                            }
                                        }
                                        break;
                                }
                                return;
                            // Right and left step through the enabled commands, wrapping past
                            // either end; they do nothing while end turn is highlighted.
                            case -4:
                            case 54:
                                if (!this.endTurnSelected) {
                                    this.menuIndex = nextMenuItem(this.menuIndex, 0);
                                }
                                return;
                            case -3:
                            case 52:
                                if (!this.endTurnSelected) {
                                    this.menuIndex = prevMenuItem(this.menuIndex, 0);
                                }
                                return;
                            // Up and down switch between the command row and the end-turn entry,
                            // but not while the prompt is open.
                            case -2:
                            case 56:
                                if (!this.confirmPending) {
                                    this.endTurnSelected = (!this.endTurnSelected);
                                }
                                return;
                            case -1:
                            case 50:
                                if (!this.confirmPending) {
                                    this.endTurnSelected = (!this.endTurnSelected);
                                }
                                return;
                        }
                        return;

                    case 0:
                        switch (key) {
                            // Back from move: hide the highlight, return the cursor to the saved
                            // tile and clear the planned path.
                            case -7:
                                if (Game.state == 7) {
                                    switch (Game.step) {
                                        case 212:
                                            System.out.println("超出界");
                                            Game.scene.battle.messageBox.showHint(8);
                                            Game.state = 7;
                                            Game.step = 211;
                                            return;
                                    }
                                }
                                this.subState = -1;
                                this.moveSelector.active = false;
                                snapToTarget();
                                this.pathPlanner.reset(false);
                                return;
                            case -5:
                            case 53:
                                // A move is accepted only to a highlighted tile other than the
                                // unit's own. The path starts at savedX/savedY, the unit
                                // position saved when the menu opened. moving stays true until
                                // update() sees the path finished and reopens the menu.
                                if ((this.moveSelector.contains(this.posX, this.posY)) && ((this.posX / 30 != this.selectedUnit.getTileCol()) || (this.posY / 30 != this.selectedUnit.getTileRow()))) {
                                    this.pathPlanner.plan(this.savedX, this.savedY, this.posX, this.posY);
                                    this.selectedUnit.setPath(this.pathPlanner.getPath());
                                    this.moveSelector.active = false;
                                    this.moving = true;
                                    if (Game.state == 7) {
                                        switch (Game.step) {
                                            case 212:
                                                Game.state = 7;
                                                Game.step = 2120;
                                                break;
                                        }
                                    }
                                    return;
                                }
                                // Confirm on a tile outside the highlight, or on the unit's own
                                // tile, starts nothing; at step 212 it shows the hint and goes
                                // back to step 211.
                                if (Game.state == 7) {
                                    switch (Game.step) {
                                        case 212:
                                            System.out.println("超出界");
                                            Game.scene.battle.messageBox.showHint(8);
                                            Game.state = 7;
                                            Game.step = 211;
                                            break;
                                    }
                                }
                                return;
                            case -4:
                            case 54:
                                if (this.posY % 30 == 0) {
                                    this.frames[1] = this.frames[0];
                                    this.frames[0] = 3;
                                }
                                return;
                            case -3:
                            case 52:
                                if (this.posY % 30 == 0) {
                                    this.frames[1] = this.frames[0];
                                    this.frames[0] = 2;
                                }
                                return;
                            case -2:
                            case 56:
                                if (this.posX % 30 == 0) {
                                    this.frames[1] = this.frames[0];
                                    this.frames[0] = 1;
                                }
                                return;
                            case -1:
                            case 50:
                                if (this.posX % 30 == 0) {
                                    this.frames[1] = this.frames[0];
                                    this.frames[0] = 0;
                                }
                                return;
                        }
                        return;

                    case 1:
                        // Keys wait until the previous attack, its dialog and the combat effects are
                        // done.
                        if ((this.selectedUnit.isActing()) || (this.selectedUnit.isFighting()) || (!GameHud.isEffectsIdle()) || (!Game.scene.battle.field.combat.isIdle())) {
                            return;
                        }
                        switch (key) {
                            // Back from attack: the cursor returns to the saved tile and the
                            // command row is shown again.
                            case -7:
                                if (Game.state == 7) {
                                    switch (Game.step) {
                                        case 310:
                                            System.out.println("汉王攻击目标");
                                            Game.scene.battle.messageBox.showHint(6);
                                            Game.state = 7;
                                            Game.step = 309;
                                            return;
                                    }
                                }
                                snapToTarget();
                                this.subState = -1;
                                this.moveSelector.active = false;
                                return;
                            case -5:
                            case 53:
                                // A press counts only on a tile inside the range while the
                                // selector is still active; an inactive selector means an attack
                                // is already under way.
                                if (this.rangeSelector.contains(this.posX, this.posY) && this.rangeSelector.active) {
                                    BattleUnit target;
                                    // An empty tile starts nothing; at step 310 it shows the hint
                                    // and goes back to step 309.
                                    if ((target = Game.scene.battle.field.findNpc(this.posY / 30, this.posX / 30)) == null) {
                                        if (Game.state == 7) {
                                            switch (Game.step) {
                                                case 310:
                                                    System.out.println("超出界");
                                                    Game.scene.battle.messageBox.showHint(6);
                                                    Game.state = 7;
                                                    Game.step = 309;
                                                    break;
                                            }
                                        }
                                        return;
                                    }
                                    if (Game.state == 7) {
                                        switch (Game.step) {
                                            case 310:
                                                System.out.println("正常攻击敌军");
                                                Game.state = 7;
                                                Game.step = 311;
                                                break;
                                        }
                                    }
                                    // The opponent is recorded for any unit found, but
                                    // faceAndApproach only starts against another camp; a
                                    // same-camp target leaves the selector active and no attack
                                    // begins.
                                    this.selectedUnit.setOpponent(target);
                                    if (this.selectedUnit.getCamp() != target.getCamp()) {
                                        this.selectedUnit.faceAndApproach();
                                        this.rangeSelector.active = false;
                                    }
                                }
                                return;
                            case -4:
                            case 54:
                                if (this.posY % 30 == 0) {
                                    this.frames[1] = this.frames[0];
                                    this.frames[0] = 3;
                                }
                                return;
                            case -3:
                            case 52:
                                if (this.posY % 30 == 0) {
                                    this.frames[1] = this.frames[0];
                                    this.frames[0] = 2;
                                }
                                return;
                            case -2:
                            case 56:
                                if (this.posX % 30 == 0) {
                                    this.frames[1] = this.frames[0];
                                    this.frames[0] = 1;
                                }
                                return;
                            case -1:
                            case 50:
                                if (this.posX % 30 == 0) {
                                    this.frames[1] = this.frames[0];
                                    this.frames[0] = 0;
                                }
                                return;
                        }
                        return;

                    case 2:
                        // Keys wait while the unit casts or isBusy and while combat and HUD
                        // effects are still running.
                        if ((this.selectedUnit.isCasting()) || (!Game.scene.battle.field.combat.isIdle()) || (!GameHud.isEffectsIdle()) || (this.selectedUnit.isBusy())) {
                            return;
                        }
                        // skillStep 0 is the skill list, where every key goes to the list first;
                        // 1 is choosing the target tile.
                        switch (this.skillStep) {
                            case 0:
                                this.skill.select(key);
                                // The choice is read after the list has handled the key and
                                // applied again with setChoice, and the same byte is used for the
                                // step check and the cast below.
                                byte choice = this.skill.getChoice();
                                this.skill.setChoice(choice);
                                switch (key) {
                                    // Back closes the list (done true lets the cursor show again)
                                    // and returns to the command row on the saved tile.
                                    case -7:
                                        if (Game.state == 7) {
                                            switch (Game.step) {
                                                case 407:
                                                    Game.scene.battle.messageBox.showHint(3);
                                                    Game.state = 7;
                                                    Game.step = 406;
                                                    return;
                                            }
                                        }
                                        this.skill.done = true;
                                        this.subState = -1;
                                        snapToTarget();
                                        return;
                                    case -5:
                                    case 53:
                                        // At step 407 only choice 30 is accepted; any other choice
                                        // shows the hint and returns to step 406.
                                        if (Game.state == 7) {
                                            switch (Game.step) {
                                                case 407:
                                                    if (choice == 30) {
                                                        Game.scene.battle.messageBox.showHint(4);
                                                        Game.state = 7;
                                                        Game.step = 408;
                                                        break;
                                                    }
                                                    Game.scene.battle.messageBox.showHint(3);
                                                    Game.state = 7;
                                                    Game.step = 406;
                                                    return;
                                            }
                                        }
                                        // A castable skill still needs MP at least equal to its
                                        // cost, else a message is shown and the list stays open.
                                        // On success the area shape given by columns 1 and 2 of
                                        // the skill's SkillTable row is laid out at the cursor and
                                        // the target step begins.
                                        if (this.skill.canCast()) {
                                            if (this.skill.getCost() > this.selectedUnit.stats.getMp()) {
                                                GameHud.showMessage("气力不够", true);
                                                return;
                                            }
                                            this.skill.done = true;
                                            this.effects.play(SkillTable.data[choice][1], SkillTable.data[choice][2], this.posX, this.posY);
                                            this.skillStep = 1;
                                        }
                                        return;
                                }
                                return;
                            case 1:
                                switch (key) {
                                    // Back from the target step goes straight to the command row,
                                    // not back to the skill list.
                                    case -7:
                                        if (Game.state == 7) {
                                            switch (Game.step) {
                                                case 410:
                                                    Game.scene.battle.messageBox.showHint(5);
                                                    Game.state = 7;
                                                    Game.step = 409;
                                                    return;
                                            }
                                        }
                                        this.subState = -1;
                                        this.moveSelector.active = false;
                                        this.skillStep = 0;
                                        snapToTarget();
                                        return;
                                    case -5:
                                    case 53:
                                        // Confirm counts only on a tile inside the effect area
                                        // while it is active; an inactive area means a cast is
                                        // already running.
                                        if (this.effects.contains(this.posX, this.posY)) {
                                            if (this.effects.active) {
                                                if (Game.state == 7) {
                                                    switch (Game.step) {
                                                        case 410:
                                                            // At step 410 the cast must land on the unit's own
                                                            // tile; any other tile shows the hint and returns to
                                                            // step 409.
                                                            if ((this.selectedUnit.posX == this.posX) && (this.selectedUnit.posY == this.posY)) {
                                                                Game.state = 7;
                                                                Game.step = 411;
                                                                break;
                                                            }
                                                            Game.scene.battle.messageBox.showHint(5);
                                                            Game.state = 7;
                                                            Game.step = 409;
                                                            return;
                                                    }
                                                }
                                                // Spend the MP and cast facing the target tile. The
                                                // tile is recorded for highlightSkillArea, and the
                                                // skill name box is shown.
                                                this.selectedUnit.stats.addMp(-this.skill.getCost());
                                                this.selectedUnit.setActionId(this.skill.getChoice());
                                                setLastPos(this.posX, this.posY);
                                                this.effects.active = false;
                                                this.selectedUnit.startSkill(getFacingDirection());
                                                showInfoBox(this.skill.getChoice());
                                            }
                                            return;
                                        }
                                        // A tile outside the area starts nothing, apart from the
                                        // hint at step 410.
                                        if (Game.state == 7) {
                                            switch (Game.step) {
                                                case 410:
                                                    Game.scene.battle.messageBox.showHint(5);
                                                    Game.state = 7;
                                                    Game.step = 409;
                                                    break;
                                            }
                                        }
                                        return;
                                    case -4:
                                    case 54:
                                        if (this.posY % 30 == 0) {
                                            this.frames[1] = this.frames[0];
                                            this.frames[0] = 3;
                                        }
                                        return;
                                    case -3:
                                    case 52:
                                        if (this.posY % 30 == 0) {
                                            this.frames[1] = this.frames[0];
                                            this.frames[0] = 2;
                                        }
                                        return;
                                    case -2:
                                    case 56:
                                        if (this.posX % 30 == 0) {
                                            this.frames[1] = this.frames[0];
                                            this.frames[0] = 1;
                                        }
                                        return;
                                    case -1:
                                    case 50:
                                        if (this.posX % 30 == 0) {
                                            this.frames[1] = this.frames[0];
                                            this.frames[0] = 0;
                                        }
                                        return;
                                }
                                return;
                        }
                        return;

                    case 3:
                        // No keys while the unit is using an item.
                        if (this.selectedUnit.isUsingItem()) {
                            return;
                        }
                        // itemStep 0 is the item list; 1 is choosing the unit that receives the
                        // item.
                        switch (this.itemStep) {
                            case 0:
                                // The list handles the key first, then its preview is refreshed
                                // for the entry now selected.
                                this.itemList.handleKey(key);
                                this.itemList.showItem(this.itemList.getSelectedId());
                                switch (key) {
                                    // Back closes the list and returns to the command row on the
                                    // saved tile.
                                    case -7:
                                        if (Game.state == 7) {
                                            switch (Game.step) {
                                                case 510:
                                                    Game.scene.battle.messageBox.showHint(6);
                                                    Game.state = 7;
                                                    Game.step = 509;
                                                    return;
                                            }
                                        }
                                        this.subState = -1;
                                        snapToTarget();
                                        return;
                                    case -5:
                                    case 53:
                                        // At step 510 only item id 0 is accepted; any other shows
                                        // the hint and returns to step 509.
                                        if (Game.state == 7) {
                                            switch (Game.step) {
                                                case 510:
                                                    if (this.itemList.getSelectedId() == 0) {
                                                        Game.scene.battle.messageBox.showHint(7);
                                                        Game.state = 7;
                                                        Game.step = 511;
                                                        break;
                                                    }
                                                    Game.scene.battle.messageBox.showHint(6);
                                                    Game.state = 7;
                                                    Game.step = 509;
                                                    return;
                                            }
                                        }
                                        // Start the receiver picker at the cursor tile and move on
                                        // to the target step.
                                        this.chainSelector.start(this.posX, this.posY);
                                        this.itemStep = 1;
                                        return;
                                }
                                return;
                            case 1:
                                switch (key) {
                                    case -7:
                                        if (Game.state == 7) {
                                            switch (Game.step) {
                                                case 512:
                                                    Game.scene.battle.messageBox.showHint(7);
                                                    Game.state = 7;
                                                    Game.step = 511;
                                                    return;
                                            }
                                        }
                                        this.subState = -1;
                                        this.moveSelector.active = false;
                                        this.itemStep = 0;
                                        snapToTarget();
                                        return;
                                    case -5:
                                    case 53:
                                        // Confirm counts only inside the picker while the list is
                                        // visible; visible false means an item use is already
                                        // running.
                                        if (this.chainSelector.contains(this.posX, this.posY)) {
                                            if (this.itemList.visible) {
                                                BattleUnit target;
                                                if ((target = Game.scene.battle.field.findNpc(this.posY / 30, this.posX / 30)) == null) {
                                                    if (Game.state == 7) {
                                                        switch (Game.step) {
                                                            case 512:
                                                                Game.scene.battle.messageBox.showHint(7);
                                                                Game.state = 7;
                                                                Game.step = 511;
                                                                break;
                                                        }
                                                    }
                                                } else {
                                                    // The item is used only on a unit of the selected
                                                    // unit's camp: useItem gets the selected id,
                                                    // deleteSelected drops the entry from the list and
                                                    // the list is hidden, which paint later reads as the
                                                    // end of the use. A unit of another camp is only
                                                    // recorded as opponent.
                                                    this.selectedUnit.setOpponent(target);
                                                    if (this.selectedUnit.getCamp() == target.getCamp()) {
                                                        if (Game.state == 7) {
                                                            switch (Game.step) {
                                                                case 512:
                                                                    Game.state = 7;
                                                                    Game.step = 513;
                                                                    break;
                                                            }
                                                        }
                                                        this.selectedUnit.useItem(this.itemList.getSelectedId());
                                                        this.itemList.deleteSelected();
                                                        this.itemList.visible = false;
                                                    }
                                                }
                                            }
                                            return;
                                        }
                                        if (Game.state == 7) {
                                            switch (Game.step) {
                                                case 512:
                                                    Game.scene.battle.messageBox.showHint(7);
                                                    Game.state = 7;
                                                    Game.step = 511;
                                                    break;
                                            }
                                        }
                                        return;
                                    case -4:
                                    case 54:
                                        if (this.posY % 30 == 0) {
                                            this.frames[1] = this.frames[0];
                                            this.frames[0] = 3;
                                        }
                                        return;
                                    case -3:
                                    case 52:
                                        if (this.posY % 30 == 0) {
                                            this.frames[1] = this.frames[0];
                                            this.frames[0] = 2;
                                        }
                                        return;
                                    case -2:
                                    case 56:
                                        if (this.posX % 30 == 0) {
                                            this.frames[1] = this.frames[0];
                                            this.frames[0] = 1;
                                        }
                                        return;
                                    case -1:
                                    case 50:
                                        if (this.posX % 30 == 0) {
                                            this.frames[1] = this.frames[0];
                                            this.frames[0] = 0;
                                        }
                                        return;
                                }
                                return;
                        }
                        return;

                    case 4:
                        switch (key) {
                            case -7:
                                this.subState = -1;
                                this.moveSelector.active = false;
                                return;
                            case -5:
                            case 53:
                                return;
                            case -4:
                            case 54:
                                if (this.posY % 30 == 0) {
                                    this.frames[1] = this.frames[0];
                                    this.frames[0] = 3;
                                }
                                return;
                            case -3:
                            case 52:
                                if (this.posY % 30 == 0) {
                                    this.frames[1] = this.frames[0];
                                    this.frames[0] = 2;
                                }
                                return;
                            case -2:
                            case 56:
                                if (this.posX % 30 == 0) {
                                    this.frames[1] = this.frames[0];
                                    this.frames[0] = 1;
                                }
                                return;
                            case -1:
                            case 50:
                                if (this.posX % 30 == 0) {
                                    this.frames[1] = this.frames[0];
                                    this.frames[0] = 0;
                                }
                                return;
                        }
                        return;
                }
                return;

            case 2:
                return;
        }
    }


    /**
     * Undoes a direction that onSelect recorded. When the key matches frames[0], frames[1] moves
     * into its place; when it matches frames[1], that slot is cleared. Holding right and then up
     * gives frames {0, 3}; letting go of up restores {3, -1} and the cursor carries on to the
     * right. Only the states that move the cursor handle this: the free cursor, move, attack, and
     * the target steps of skill and item.
     */
    public final void onKey(int key) {
        if (this.phase != 0) {
            return;
        }
        switch (state) {
            case 0:
                switch (key) {
                    case -4:
                    case 54:
                        if (this.frames[0] == 3) {
                            this.frames[0] = -1;
                            if (this.frames[1] != -1) {
                                this.frames[0] = this.frames[1];
                                this.frames[1] = -1;
                            }
                        } else if (this.frames[1] == 3) {
                            this.frames[1] = -1;
                        }
                        return;
                    case -3:
                    case 52:
                        if (this.frames[0] == 2) {
                            this.frames[0] = -1;
                            if (this.frames[1] != -1) {
                                this.frames[0] = this.frames[1];
                                this.frames[1] = -1;
                            }
                        } else if (this.frames[1] == 2) {
                            this.frames[1] = -1;
                        }
                        return;
                    case -2:
                    case 56:
                        if (this.frames[0] == 1) {
                            this.frames[0] = -1;
                            if (this.frames[1] != -1) {
                                this.frames[0] = this.frames[1];
                                this.frames[1] = -1;
                            }
                        } else if (this.frames[1] == 1) {
                            this.frames[1] = -1;
                        }
                        return;
                    case -1:
                    case 50:
                        if (this.frames[0] == 0) {
                            this.frames[0] = -1;
                            if (this.frames[1] != -1) {
                                this.frames[0] = this.frames[1];
                                this.frames[1] = -1;
                            }
                        } else if (this.frames[1] == 0) {
                            this.frames[1] = -1;
                        }
                        return;
                }
                return;
            case 1:
                switch (this.subState) {
                    case -1:
                        return;
                    case 0:
                        switch (key) {
                            case -4:
                            case 54:
                                if (this.frames[0] == 3) {
                                    this.frames[0] = -1;
                                    if (this.frames[1] != -1) {
                                        this.frames[0] = this.frames[1];
                                        this.frames[1] = -1;
                                    }
                                } else if (this.frames[1] == 3) {
                                    this.frames[1] = -1;
                                }
                                return;
                            case -3:
                            case 52:
                                if (this.frames[0] == 2) {
                                    this.frames[0] = -1;
                                    if (this.frames[1] != -1) {
                                        this.frames[0] = this.frames[1];
                                        this.frames[1] = -1;
                                    }
                                } else if (this.frames[1] == 2) {
                                    this.frames[1] = -1;
                                }
                                return;
                            case -2:
                            case 56:
                                if (this.frames[0] == 1) {
                                    this.frames[0] = -1;
                                    if (this.frames[1] != -1) {
                                        this.frames[0] = this.frames[1];
                                        this.frames[1] = -1;
                                    }
                                } else if (this.frames[1] == 1) {
                                    this.frames[1] = -1;
                                }
                                return;
                            case -1:
                            case 50:
                                if (this.frames[0] == 0) {
                                    this.frames[0] = -1;
                                    if (this.frames[1] != -1) {
                                        this.frames[0] = this.frames[1];
                                        this.frames[1] = -1;
                                    }
                                } else if (this.frames[1] == 0) {
                                    this.frames[1] = -1;
                                }
                                return;
                        }
                        return;

                    case 1:
                        switch (key) {
                            case -4:
                            case 54:
                                if (this.frames[0] == 3) {
                                    this.frames[0] = -1;
                                    if (this.frames[1] != -1) {
                                        this.frames[0] = this.frames[1];
                                        this.frames[1] = -1;
                                    }
                                } else if (this.frames[1] == 3) {
                                    this.frames[1] = -1;
                                }
                                return;
                            case -3:
                            case 52:
                                if (this.frames[0] == 2) {
                                    this.frames[0] = -1;
                                    if (this.frames[1] != -1) {
                                        this.frames[0] = this.frames[1];
                                        this.frames[1] = -1;
                                    }
                                } else if (this.frames[1] == 2) {
                                    this.frames[1] = -1;
                                }
                                return;
                            case -2:
                            case 56:
                                if (this.frames[0] == 1) {
                                    this.frames[0] = -1;
                                    if (this.frames[1] != -1) {
                                        this.frames[0] = this.frames[1];
                                        this.frames[1] = -1;
                                    }
                                } else if (this.frames[1] == 1) {
                                    this.frames[1] = -1;
                                }
                                return;
                            case -1:
                            case 50:
                                if (this.frames[0] == 0) {
                                    this.frames[0] = -1;
                                    if (this.frames[1] != -1) {
                                        this.frames[0] = this.frames[1];
                                        this.frames[1] = -1;
                                    }
                                } else if (this.frames[1] == 0) {
                                    this.frames[1] = -1;
                                }
                                return;
                        }
                        return;

                    case 2:
                        switch (this.skillStep) {
                            case 0:
                                return;
                            case 1:
                                switch (key) {
                                    case -4:
                                    case 54:
                                        if (this.frames[0] == 3) {
                                            this.frames[0] = -1;
                                            if (this.frames[1] != -1) {
                                                this.frames[0] = this.frames[1];
                                                this.frames[1] = -1;
                                            }
                                        } else if (this.frames[1] == 3) {
                                            this.frames[1] = -1;
                                        }
                                        return;
                                    case -3:
                                    case 52:
                                        if (this.frames[0] == 2) {
                                            this.frames[0] = -1;
                                            if (this.frames[1] != -1) {
                                                this.frames[0] = this.frames[1];
                                                this.frames[1] = -1;
                                            }
                                        } else if (this.frames[1] == 2) {
                                            this.frames[1] = -1;
                                        }
                                        return;
                                    case -2:
                                    case 56:
                                        if (this.frames[0] == 1) {
                                            this.frames[0] = -1;
                                            if (this.frames[1] != -1) {
                                                this.frames[0] = this.frames[1];
                                                this.frames[1] = -1;
                                            }
                                        } else if (this.frames[1] == 1) {
                                            this.frames[1] = -1;
                                        }
                                        return;
                                    case -1:
                                    case 50:
                                        if (this.frames[0] == 0) {
                                            this.frames[0] = -1;
                                            if (this.frames[1] != -1) {
                                                this.frames[0] = this.frames[1];
                                                this.frames[1] = -1;
                                            }
                                        } else if (this.frames[1] == 0) {
                                            this.frames[1] = -1;
                                        }
                                        return;
                                }
                                return;
                        }
                        return;
                    case 3:
                        switch (this.itemStep) {
                            case 0:
                                return;
                            case 1:
                                switch (key) {
                                    case -4:
                                    case 54:
                                        if (this.frames[0] == 3) {
                                            this.frames[0] = -1;
                                            if (this.frames[1] != -1) {
                                                this.frames[0] = this.frames[1];
                                                this.frames[1] = -1;
                                            }
                                        } else if (this.frames[1] == 3) {
                                            this.frames[1] = -1;
                                        }
                                        return;
                                    case -3:
                                    case 52:
                                        if (this.frames[0] == 2) {
                                            this.frames[0] = -1;
                                            if (this.frames[1] != -1) {
                                                this.frames[0] = this.frames[1];
                                                this.frames[1] = -1;
                                            }
                                        } else if (this.frames[1] == 2) {
                                            this.frames[1] = -1;
                                        }
                                        return;
                                    case -2:
                                    case 56:
                                        if (this.frames[0] == 1) {
                                            this.frames[0] = -1;
                                            if (this.frames[1] != -1) {
                                                this.frames[0] = this.frames[1];
                                                this.frames[1] = -1;
                                            }
                                        } else if (this.frames[1] == 1) {
                                            this.frames[1] = -1;
                                        }
                                        return;
                                    case -1:
                                    case 50:
                                        if (this.frames[0] == 0) {
                                            this.frames[0] = -1;
                                            if (this.frames[1] != -1) {
                                                this.frames[0] = this.frames[1];
                                                this.frames[1] = -1;
                                            }
                                        } else if (this.frames[1] == 0) {
                                            this.frames[1] = -1;
                                        }
                                        return;
                                }
                                return;
                        }
                        return;
                }
                return;
            case 2:
                return;
        }
    }


    /**
     * False during the opening (4), the warnings (7, 8), the pauses between turns (2, 3), while
     * the skill or item list is open, and while the selected unit casts; true otherwise, phase 1
     * included.
     */
    public final boolean isInputEnabled() {
        if (this.phase == 4) return false;
        if ((this.phase == 7) || (this.phase == 8)) return false;
        if (this.phase == 2) return false;
        if (this.phase == 3) return false;
        if ((this.subState == 2) && (this.skillStep == 0)) return false;
        if ((this.subState == 3) && (this.itemStep == 0)) return false;
        if ((this.selectedUnit != null) && (this.selectedUnit.isCasting())) {
            return false;
        }
        return true;
    }


    private void setCursorTarget(int x, int y) {
        this.savedX = x;
        this.savedY = y;
    }


    /**
     * Moves the cursor straight onto the saved tile, with no slide.
     */
    private void snapToTarget() {
        this.posX = this.savedX;
        this.posY = this.savedY;
    }


    private void setLastPos(int x, int y) {
        this.lastX = x;
        this.lastY = y;
    }


    // steps backwards to the previous enabled menu entry, giving up after 11 tries
    private int prevMenuItem(int index, int tries) {
        // Each try moves one entry down and wraps from 0 to 4. From entry 1 with Move disabled and
        // Wait enabled, 0 is skipped, -1 wraps to 4, and 4 is returned. With all five disabled,
        // the eleventh try from 0 ends on 4, and that entry is returned anyway.
        while (true) {
            if (tries++ > 10) return index;
            if (--index < 0) index = 4;
            switch (index) {
                case 0:
                    if (!this.selectedUnit.stats.canMove) continue;
                    break;
                case 1:
                    if (!this.selectedUnit.stats.canAttack) continue;
                    break;
                case 2:
                    if (!this.selectedUnit.stats.canUseSkill) continue;
                    break;
                case 3:
                    if (!this.selectedUnit.stats.canUseItem) continue;
                    break;
                case 4:
                    if (!this.selectedUnit.stats.canWait) continue;
                    break;
            }
            return index;
        }
    }

    // steps forwards to the next enabled menu entry, giving up after 11 tries
    private int nextMenuItem(int index, int tries) {
        // Each try moves one entry up and wraps from 4 to 0. From entry 3 with Item and Wait
        // disabled, 4 is skipped and the index wraps to 0, which is returned when Move is enabled.
        // With all five disabled, starting at 0 it stops on 1.
        while (true) {
            if (tries++ > 10) return index;
            if (++index > 4) index = 0;
            switch (index) {
                case 0:
                    if (!this.selectedUnit.stats.canMove) continue;
                    break;
                case 1:
                    if (!this.selectedUnit.stats.canAttack) continue;
                    break;
                case 2:
                    if (!this.selectedUnit.stats.canUseSkill) continue;
                    break;
                case 3:
                    if (!this.selectedUnit.stats.canUseItem) continue;
                    break;
                case 4:
                    if (!this.selectedUnit.stats.canWait) continue;
                    break;
            }
            return index;
        }
    }


    /**
     * Starts one combat effect per tile of the current skill area, centred on the tile saved by
     * setLastPos, with the caster's tile (row, col) passed to every effect. Tiles marked -1 are
     * skipped. An empty tile gets an effect with no units; a unit of another camp gets one with
     * the caster, power attack plus getSkillPower and flag 1; the caster or a unit of its own camp
     * gets one with that unit, power 0 and flag 0.
     */
    public final void highlightSkillArea() {
        byte[][] area = this.effects.getArea();

        // Both offsets use area.length, so the area is treated as square: a 3 by 3 area aimed at
        // row 5, column 4 gives offsets 4 and 3 and covers rows 4 to 6 and columns 3 to 5.
        int rowOffset = this.lastY / 30 - area.length / 2;
        int colOffset = this.lastX / 30 - area.length / 2;
        int row = this.selectedUnit.getTileRow();
        int col = this.selectedUnit.getTileCol();
        byte skillIndex;
        byte category = (byte) SkillTable.getCategory(skillIndex = this.skill.getChoice());
        // Camp 1 units cast through tryCastSkill, which stores its own skill id and category. Those
        // replace the player's list choice.
        if (this.selectedUnit.getCamp() == 1) {
            skillIndex = this.skillId;
            category = this.skillCategory;
        }
        for (int n = 0; n < area.length; n++) {
            for (int m = 0; m < area[n].length; m++) {
                if (area[n][m] == -1) {
                    continue;
                }
                BattleUnit unit;
                if ((unit = Game.scene.battle.field.findNpc(n + rowOffset, m + colOffset)) == null) {
                    Game.scene.battle.field.combat.startEffect(null, null, row, col, n + rowOffset, m + colOffset, category, 0, 0, skillIndex);
                } else if ((!unit.equals(this.selectedUnit)) && (unit.getCamp() != this.selectedUnit.getCamp())) {
                    Game.scene.battle.field.combat.startEffect(this.selectedUnit, unit, row, col, 0, 0, category, this.selectedUnit.stats.getAttack() + this.selectedUnit.stats.getSkillPower(skillIndex), 1, skillIndex);
                } else {
                    Game.scene.battle.field.combat.startEffect(null, unit, row, col, n + rowOffset, m + colOffset, category, 0, 0, skillIndex);
                }
            }
        }
    }


    /**
     * Turns the caster toward the target tile saved by setLastPos: 0 up, 1 down, 2 left, 3 right,
     * matching the cursor directions in update(). A vertical offset wins over a horizontal one, and
     * the caster's own tile gives 1.
     */
    private int getFacingDirection() {
        // A caster at row 3, column 4 aiming at pixel (180, 90), which is row 3, column 6, passes
        // both row checks and gets 3, facing right.
        if (this.selectedUnit.getTileRow() < this.lastY / 30) {
            return 1;
        }
        if (this.selectedUnit.getTileRow() > this.lastY / 30) {
            return 0;
        }
        if (this.selectedUnit.getTileCol() < this.lastX / 30) {
            return 3;
        }
        if (this.selectedUnit.getTileCol() > this.lastX / 30) {
            return 2;
        }
        return 1;
    }


    /**
     * Draws the cursor layer: the sliding command menu, the highlight of the current sub-step, the
     * cursor marker and finally the transition overlay. It also closes a finished attack, skill or
     * item step, so those return to the command row only while paint keeps running.
     */
    public final void paint(Graphics g, int offsetX, int offsetY) {
        if (ScreenEffects.landStop) {
            return;
        }
        // Nothing is drawn while Game.state is 1.
        if (Game.state == 1) {
            return;
        }
        // During phases 1 and 2 only the message box is drawn: the enemy-turn banner, or the
        // result screen once Game.state is 6.
        if ((this.phase == 1) || (this.phase == 2)) {
            this.transition.render(g, offsetX, offsetY);
            return;
        }
        // The menu image is anchored at 33 (horizontally centred, bottom) at x 120 and slides with
        // menuOffsetY; a disabled command simply gets no icon, and icons sit 30 pixels apart from
        // x 58.
        if (state == 1) {
            g.drawImage(this.ctrlMenuImage, 120, 340 + this.menuOffsetY, 33);
            for (int i = 0; i < 5; i++) {
                switch (i) {
                    case 0:
                        if (!this.selectedUnit.stats.canMove) continue;
                        break;
                    case 1:
                        if (!this.selectedUnit.stats.canAttack) continue;
                        break;
                    case 2:
                        if (!this.selectedUnit.stats.canUseSkill) continue;
                        break;
                    case 3:
                        if (!this.selectedUnit.stats.canUseItem) continue;
                        break;
                    case 4:
                        if (!this.selectedUnit.stats.canWait) continue;
                        break;
                }

                g.drawImage(this.commandIcons[i], 58 + i * 30, 320 + this.menuOffsetY, 33);
            }


            // The end-turn highlight covers the menu image; otherwise the index marker sits over
            // icon menuIndex, e.g. entry 2 at x 118.
            if (this.endTurnSelected) {
                this.overSprite.draw(g, 120, 340 + this.menuOffsetY);
                this.overSprite.nextFrame();
            } else {

                this.indexSprite.draw(g, 58 + this.menuIndex * 30, 314 + this.menuOffsetY);
                this.indexSprite.nextFrame();
            }
            // Slide 10 pixels per frame: up while the command row is showing (0, -10, -20, -30,
            // -40, then clamped to -45 on the fifth frame), and back down to 0 while a sub-step is
            // open.
            if ((this.subState == -1) && (state == 1)) {
                this.menuOffsetY -= 10;
                if (this.menuOffsetY < -45) this.menuOffsetY = -45;
            } else {
                this.menuOffsetY += 10;
                if (this.menuOffsetY > 0) this.menuOffsetY = 0;
            }
        }
        // Highlights for the open sub-step; they are drawn after the menu, so they lie over it.
        switch (state) {
            case 1:
                switch (this.subState) {
                    case 0:
                        // Move highlight, then the planned path drawn with the camera offset so it
                        // lines up with the map.
                        this.moveSelector.draw(g);

                        this.pathPlanner.draw(g, -Camera.x, -Camera.y);
                        break;
                    case 1:
                        if ((!this.selectedUnit.isActing()) && (!this.selectedUnit.isFighting()) && (GameHud.isEffectsIdle()) && (Game.scene.battle.field.combat.isIdle())) {
                            // An inactive range selector, seen while the unit, dialog and combat effects
                            // are all idle, is taken as a finished attack; onSelect clears active
                            // after attack(). Re-arming it and calling resetCursor returns to the
                            // command menu, with Wait preselected when the unit prefers it.
                            if (!this.rangeSelector.active) {
                                this.rangeSelector.active = true;
                                resetCursor();
                                if (this.selectedUnit.isReady()) {
                                    this.menuIndex = 4;
                                }
                                return;
                            }
                            this.rangeSelector.draw(g);
                        }
                        break;
                    case 2:
                        switch (this.skillStep) {
                            case 0:
                                this.skill.draw(g);
                                break;
                            case 1:
                                if ((!this.selectedUnit.isCasting()) && (Game.scene.battle.field.combat.isIdle()) && (GameHud.isEffectsIdle())) {
                                    // effects.active is cleared when the skill is cast in
                                    // onSelect. Once casting, dialog and combat effects are idle again,
                                    // this branch closes the skill step and puts the cursor back
                                    // on the saved unit tile.
                                    if (!this.effects.active) {
                                        this.effects.active = true;
                                        if (this.selectedUnit.isReady()) {
                                            this.menuIndex = 4;
                                        }
                                        this.subState = -1;
                                        this.moveSelector.active = false;
                                        this.skillStep = 0;
                                        snapToTarget();
                                    } else {
                                        this.effects.draw(g);
                                        this.effects.drawAt(g, this.posX, this.posY);
                                    }
                                }
                                break;
                        }
                        break;
                    case 3:
                        switch (this.itemStep) {
                            case 0:
                                this.itemList.draw(g);
                                break;
                            case 1:
                                if (!this.selectedUnit.isUsingItem()) {
                                    // Same closing step for items: itemList.visible is cleared in
                                    // onSelect after useItem, and this branch runs once the unit
                                    // stops isUsingItem.
                                    if (!this.itemList.visible) {
                                        this.itemList.visible = true;
                                        if (this.selectedUnit.isReady()) {
                                            this.menuIndex = 4;
                                        }
                                        this.subState = -1;
                                        this.moveSelector.active = false;
                                        this.itemStep = 0;
                                        snapToTarget();
                                    } else {
                                        this.chainSelector.draw(g);
                                        this.chainSelector.drawAt(g, this.posX, this.posY);
                                    }
                                }
                                break;
                        }
                        break;
                }
                break;
        }

        // Cursor marker, centred on the tile by the +15: always in state 0, and in state 1 only
        // while the current sub-step waits for a tile, not while walking, attacking, casting,
        // using an item or showing a list. States 2 to 5 show no marker.
        switch (state) {
            case 0:
                this.pointSprite.draw(g, this.posX + offsetX + 15, this.posY + offsetY + 15);
                break;

            case 1:
                switch (this.subState) {
                    case 0:
                        if (!this.moving) {
                            this.pointSprite.draw(g, this.posX + offsetX + 15, this.posY + offsetY + 15);
                        }
                        break;
                    case 1:
                        if ((!this.selectedUnit.isActing()) && (!this.selectedUnit.isFighting()) && (GameHud.isEffectsIdle())) {
                            this.pointSprite.draw(g, this.posX + offsetX + 15, this.posY + offsetY + 15);
                        }
                        break;
                    case 2:
                        if ((this.skill.done) && (GameHud.isEffectsIdle()) && (!this.selectedUnit.isCasting())) {
                            this.pointSprite.draw(g, this.posX + offsetX + 15, this.posY + offsetY + 15);
                        }
                        break;
                    case 3:
                        switch (this.itemStep) {
                            case 1:
                                if (!this.selectedUnit.isUsingItem()) {
                                    this.pointSprite.draw(g, this.posX + offsetX + 15, this.posY + offsetY + 15);
                                }
                                break;
                        }
                        break;
                }
                break;
        }

        // The marker animates on every painted frame, whether it was drawn or not.
        this.pointSprite.nextFrame();

        // The transition overlay is drawn last, over everything above it.
        this.transition.render(g, offsetX, offsetY);
    }


    /**
     * Draws the transition overlay alone, without menu, highlights or cursor.
     */
    public final void drawOverlayMessage(Graphics g, int offsetX, int offsetY) {
        this.transition.render(g, offsetX, offsetY);
    }


    /**
     * Draws the end-turn prompt while confirmPending: a frame across y 240 to 320, the prompt text
     * centred at the top (anchor 17), and the two key images in the bottom corners (anchors 36 and
     * 40) with their labels centred 28 pixels in from each edge (anchor 3). setColor(-1) keeps
     * only the low 24 bits, which is white.
     */
    public final void paintEndTurnDialog(Graphics g, int offsetX, int offsetY) {
        if (!this.confirmPending) return;
        GameHud.drawBackgroundFrame(g, 0, 240, 240, 80);
        g.setColor(-1);
        g.setFont(Fonts.font);
        g.drawString("是否结束本回合?", 120, 260, 17);
        g.drawImage(GameHud.keyImage, 0, 320, 36);
        g.drawImage(GameHud.keyImages[0], 28, 308, 3);
        g.drawImage(GameHud.keyImage, 240, 320, 40);
        g.drawImage(GameHud.keyImages[1], 212, 308, 3);
    }


    /**
     * Returns to the command row on the saved tile and hides the move highlight; paint calls it
     * when an attack has finished.
     */
    public final void resetCursor() {
        snapToTarget();
        this.subState = -1;
        this.moveSelector.active = false;
    }


    /**
     * Drops the command in progress when a camp -1 unit falls: back to the command row on the
     * saved tile, with the end-turn prompt, the skill and item steps and the walk cleared.
     */
    public final void abortTurn() {
        resetCursor();
        this.confirmPending = false;
        this.endTurnSelected = false;
        this.skillStep = 0;
        this.itemStep = 0;
        this.moving = false;
    }


    /**
     * Keeps the cursor, and so the camera, on a walking unit (pixel position).
     */
    public final void focusOn(int x, int y) {
        setPosition(x, y);
    }


    /**
     * Asks paintSkillName to show SkillTable.names[index] until the unit stops showingSkill.
     */
    private void showInfoBox(int index) {
        this.showInfo = true;
        this.infoIndex = index;
    }


    /**
     * Draws the name of the skill just cast in a 70-pixel box centred at x 120, y 60, using one
     * fill and border pair for camp -1 casters and another for every other camp. The box stays
     * until the unit's showingSkill goes false; the first frame after that clears showInfo.
     */
    public final void paintSkillName(Graphics g, int offsetX, int offsetY) {
        if (this.selectedUnit == null) return;
        if (!this.showInfo) return;
        if (!this.selectedUnit.showingSkill) {
            this.showInfo = false;
            return;
        }
        int camp;
        if ((camp = this.selectedUnit.getCamp()) == -1) {
            g.setColor(355515);
            g.fillRect(85, 60, 70, Fonts.lineHeight + 4);
            g.setColor(1586250);
            g.drawRect(86, 61, 67, Fonts.lineHeight + 4 - 3);
        } else {

            g.setColor(11146240);
            g.fillRect(85, 60, 70, Fonts.lineHeight + 4);
            g.setColor(5116952);
            g.drawRect(86, 61, 67, Fonts.lineHeight + 4 - 3);
        }
        g.setColor(-1);
        g.setFont(Fonts.font);
        g.drawString(SkillTable.names[this.infoIndex], 120, 63, 17);
    }


    /**
     * One tick of battle logic. The waits of states 3, 5, 4 and 2 are served first and return
     * early, which also pauses the phases and the cursor. Then the phase runs, and in phases 0 and
     * 4, and in phase 1 ticks that reach the end of the AI step, the held direction moves the
     * cursor and a finished walk reopens the menu.
     */
    public final void update() {
        if (ScreenEffects.landStop) {
            return;
        }
        // Nothing advances while Game.state is 6.
        if (Game.state == 6) {
            return;
        }
        // State 3: the combat message appears on tick 20, and state 2 follows on tick 51.
        if (state == 3) {
            this.animTimer += 1;
            if (this.animTimer == 20) {
                GameHud.showMessage(Game.scene.battle.combat.message, false);
            }

            if (this.animTimer > 50) {
                this.animTimer = 0;
                state = 2;
            }
            return;
        }

        // State 5: after 30 ticks tryAutoPotion decides between state 3 and state 2.
        if (state == 5) {
            this.animTimer += 1;
            if (this.animTimer == 30) {
                this.animTimer = 0;

                if (Game.scene.battle.combat.tryAutoPotion(this.selectedUnit)) {
                    state = 3;
                    return;
                }

                state = 2;
            }
            return;
        }
        if (state == 4) {
            // After a status tick: 5 if the unit can retreat, a potion is held and HP is below
            // half, as after an action; else 3 or 2.
            if ((GameHud.isEffectsIdle()) && (Game.scene.battle.field.combat.isIdle())) {
                if ((this.selectedUnit.stats.hasRecovery()) && (Game.scene.battle.bag.hasPotion()) && (this.selectedUnit.stats.getHp() < this.selectedUnit.stats.getMaxHp() / 2)) {
                    state = 5;
                    return;
                }
                if (Game.scene.battle.combat.tryAutoPotion(this.selectedUnit)) {
                    state = 3;
                    return;
                }
                state = 2;
            }
            return;
        }

        // State 2 ends an action: once combat and HUD effects are idle, 11 more ticks pass, then
        // the free cursor returns on the unit findNpcByKind gives for the acting unit's camp, or
        // stays where it is if none is found.
        if ((state == 2) && (GameHud.isEffectsIdle()) && (Game.scene.battle.field.combat.isIdle())) {
            this.waitTimer += 1;
            if (this.waitTimer > 10) {
                this.waitTimer = 0;
                state = 0;
                BattleUnit first;
                if ((first = Game.scene.battle.field.findNpcByKind(this.selectedUnit.getCamp())) != null) {
                    this.posX = first.getX();
                    this.posY = first.getY();
                }
            }
            return;
        }

        phases:
        switch (this.phase) {
            // Player turn: once partyTurnDone, hand over to phase 2 with transition state 2 and no
            // selected unit.
            case 0:
                if (Game.scene.battle.field.partyTurnDone()) {
                    this.phaseTimer = 0;
                    this.phase = 2;
                    this.selectedUnit = null;
                    this.transition.setState((byte) 2);
                }
                break;
            case 1:
                // When the enemy turn is over, the turn counter advances. With 10 turns, warning
                // phase 7 follows the 6th enemy turn (4 left), phase 8 the 10th (0 left), and
                // phase 6 the 11th, where update() stops. Each branch assumes findNpcByKind(-1)
                // finds a unit.
                if ((Game.scene.battle.field.foeTurnDone()) && (Game.scene.battle.field.combat.isIdle()) && (GameHud.isEffectsIdle())) {
                    this.phaseTimer = 0;
                    this.phase = 3;
                    this.selectedUnit = null;

                    // updateNpcs runs once per round, before turnsLeft is lowered.
                    Game.scene.battle.field.updateNpcs();
                    this.turnsLeft -= 1;

                    if (this.turnsLeft == 4) {
                        this.phase = 7;
                        this.transition.setState((byte) 6);
                        BattleUnit first = Game.scene.battle.field.findNpcByKind(-1);
                        state = 0;
                        this.posX = first.getX();
                        this.posY = first.getY();
                        return;
                    }
                    if (this.turnsLeft == 0) {
                        this.phase = 8;
                        this.transition.setState((byte) 7);
                        BattleUnit first = Game.scene.battle.field.findNpcByKind(-1);
                        state = 0;
                        this.posX = first.getX();
                        this.posY = first.getY();
                        return;
                    }
                    if (this.turnsLeft < 0) {
                        System.out.println("==================================游戏失败");
                        this.phase = 6;
                        return;
                    }
                    // Ordinary handover: transition state 1, phase 3 as set above, and the free
                    // cursor on the camp -1 unit findNpcByKind returns.
                    this.transition.setState((byte) 1);
                    BattleUnit first = Game.scene.battle.field.findNpcByKind(-1);
                    state = 0;
                    this.posX = first.getX();
                    this.posY = first.getY();
                    return;
                }

                // The AI steps only while the combat effects and dialog are idle.
                if ((!Game.scene.battle.field.combat.isIdle()) || (!GameHud.isEffectsIdle())) {
                    return;
                }

                // When the acting camp 1 unit is idle, the next camp 1 unit that is on the map,
                // not selected and not isDefeated takes over, with the cursor moved onto it and
                // the AI restarted. Any unit met before it whose tile is negative or whose pixel
                // position lies beyond Camera.width or Camera.height gets defeat() instead.
                if (this.selectedUnit.isIdle()) {
                    for (int j = 0; j < Game.scene.battle.field.npcs.length; j++) {
                        if ((Game.scene.battle.field.npcs[j].getTileRow() >= 0) && (Game.scene.battle.field.npcs[j].getTileCol() >= 0)
                                && (Game.scene.battle.field.npcs[j].getX() <= Camera.width) && (Game.scene.battle.field.npcs[j].getY() <= Camera.height)) {
                            if ((!Game.scene.battle.field.npcs[j].selected) && (Game.scene.battle.field.npcs[j].getCamp() == 1) && (!Game.scene.battle.field.npcs[j].isDefeated())) {
                                this.selectedUnit = Game.scene.battle.field.npcs[j];
                                setPosition(this.selectedUnit.posX, this.selectedUnit.posY);
                                setCursorTarget(this.posX, this.posY);
                                restartAi();
                                return;
                            }
                        } else {
                            Game.scene.battle.field.npcs[j].defeat();
                        }
                    }
                }

                // enemy AI: 0 plan, 100 attack running, 200 skill running, 300 walking, 301 act after walking
                switch (this.autoState) {
                    // Plan step. It waits while the battle isWaiting and for 10 more ticks after
                    // that, then ends at once for a unit outside the camera rectangle. Ailment 1
                    // only forbids walking; ailment 2 ends the action and leaves the phase switch.
                    case 0:
                        if (Game.scene.battle.isWaiting()) break;
                        if (this.autoWait < 10) {
                            this.autoWait += 1;
                        } else if (!Geometry.inRect(this.selectedUnit.posX, this.selectedUnit.posY, 0, 0, Camera.width, Camera.height)) {
                            this.selectedUnit.defeat();
                        } else {

                            boolean stayPut = false;
                            if (this.selectedUnit.stats.ailmentTurns > 0) {
                                switch (this.selectedUnit.stats.ailmentType) {
                                    case 1:
                                        stayPut = true;
                                        break;
                                    case 2:
                                        this.selectedUnit.defeat();
                                        state = 2;
                                        applyStatusDamage(this.selectedUnit);
                                        break phases;
                                }
                            }

                            // targetMode 0 takes the first visible, unselected unit of another
                            // camp and mode 4 takes targetKind; isAutoAttackOk then replaces
                            // targetId with the in-range enemy of highest HP whenever one has HP
                            // above 0.
                            switch (this.selectedUnit.stats.targetMode) {
                                case 0:
                                    for (int i = 0; i < Game.scene.battle.field.npcs.length; i++) {
                                        BattleUnit unit;
                                        if (((unit = Game.scene.battle.field.npcs[i]).visible) && (!unit.selected) && (this.selectedUnit.getCamp() != unit.getCamp())) {
                                            this.targetId = unit.unitId;
                                            break;
                                        }
                                    }
                                    break;
                                case 4:
                                    this.targetId = this.selectedUnit.stats.targetKind;
                                    break;
                            }

                            // Order of choice: attack when an enemy is in range, else cast when
                            // tryCastSkill succeeds, else walk unless stayPut; when none of these
                            // happens the action ends at the bottom of this step.
                            if (isAutoAttackOk()) {
                                this.selectedUnit.setOpponent(Game.scene.battle.field.findNpcById(this.targetId));
                                this.selectedUnit.faceAndApproach();
                                this.autoState = 100;
                            } else if (tryCastSkill()) {
                                this.autoState = 200;
                            } else {
                                if (!stayPut) {
                                    // The move highlight is started as for the player; the AI's
                                    // route itself is checked against grid below.
                                    this.moveSelector.start(this.posX / 30, this.posY / 30, this.selectedUnit.stats.getMoveRange(), Game.scene.battle.field.getNpcPositions(), this.selectedUnit.unitId);

                                    // terrain with every visible unit marked as blocked
                                    short[][] grid = new short[Game.scene.battle.field.collisionMap.length][Game.scene.battle.field.collisionMap[0].length];
                                    // Each row is copied so the marks below do not change
                                    // collisionMap itself; every row takes the length of row 0.
                                    for (int i = 0; i < grid.length; i++) {
                                        System.arraycopy(Game.scene.battle.field.collisionMap[i], 0, grid[i], 0, grid[i].length);
                                    }
                                    // The marking test is being unselected and inside the camera
                                    // rectangle; each such unit blocks its own tile.
                                    for (int i = 0; i < Game.scene.battle.field.npcs.length; i++) {
                                        if ((!Game.scene.battle.field.npcs[i].selected) && (Geometry.inRect(Game.scene.battle.field.npcs[i].posX, Game.scene.battle.field.npcs[i].posY, 0, 0, Camera.width, Camera.height))) {
                                            grid[Game.scene.battle.field.npcs[i].getTileRow()][Game.scene.battle.field.npcs[i].getTileCol()] = 1;
                                        }
                                    }

                                    int found = -1;
                                    boolean moved;
                                    // AI modes: 0 approaches an enemy within sight, or any enemy
                                    // when sight is 0 or less; 1 approaches any enemy only when
                                    // sight is 0 or less; 2 and 3 never walk; 4 looks for a unit
                                    // of roleId targetKind first. An enemy here is any visible
                                    // unit not of camp 1.
                                    switch (this.selectedUnit.getAiMode()) {
                                        case 0:
                                            // Sight is a square of 2 * sight + 1 tiles around the
                                            // unit: with sight 2 at pixel (120, 90) the rectangle
                                            // starts at (60, 30) and is 150 pixels on each side.
                                            if (this.selectedUnit.getSightRange() > 0) {
                                                for (int t = 0; t < Game.scene.battle.field.npcs.length; t++) {
                                                    if ((Game.scene.battle.field.npcs[t].visible) && (Game.scene.battle.field.npcs[t].getCamp() != 1)
                                                            && (Geometry.inRect(Game.scene.battle.field.npcs[t].posX, Game.scene.battle.field.npcs[t].posY,
                                                            this.selectedUnit.posX - this.selectedUnit.getSightRange() * 30, this.selectedUnit.posY - this.selectedUnit.getSightRange() * 30,
                                                            ((this.selectedUnit.getSightRange() << 1) + 1) * 30,
                                                            ((this.selectedUnit.getSightRange() << 1) + 1) * 30))) {
                                                        found = t;
                                                        int row = Game.scene.battle.field.npcs[t].getTileRow();
                                                        int col = Game.scene.battle.field.npcs[t].getTileCol();
                                                        boolean reachable = false;
                                                        // The four neighbours of the target are tried in the
                                                        // order left, up, down, right; the first one free in
                                                        // grid that pathPlanner.plan reaches ends the
                                                        // search, and when none does, found goes back to -1
                                                        // and the scan moves on to the next unit.
                                                        if ((col - 1 >= 0) && (grid[row][col - 1] == 0)) {
                                                            col--;
                                                            this.pathPlanner.plan(this.selectedUnit.posX, this.selectedUnit.posY, col * 30, row * 30);
                                                            reachable = this.pathPlanner.isFound();
                                                        }
                                                        if (reachable) break;
                                                        row = Game.scene.battle.field.npcs[t].getTileRow();
                                                        col = Game.scene.battle.field.npcs[t].getTileCol();
                                                        if ((row - 1 >= 0) && (grid[row - 1][col] == 0)) {
                                                            row--;
                                                            this.pathPlanner.plan(this.selectedUnit.posX, this.selectedUnit.posY, col * 30, row * 30);
                                                            reachable = this.pathPlanner.isFound();
                                                        }
                                                        if (reachable) break;
                                                        row = Game.scene.battle.field.npcs[t].getTileRow();
                                                        col = Game.scene.battle.field.npcs[t].getTileCol();
                                                        if ((row + 1 < grid.length) && (grid[row + 1][col] == 0)) {
                                                            row++;
                                                            this.pathPlanner.plan(this.selectedUnit.posX, this.selectedUnit.posY, col * 30, row * 30);
                                                            reachable = this.pathPlanner.isFound();
                                                        }
                                                        if (reachable) break;
                                                        row = Game.scene.battle.field.npcs[t].getTileRow();
                                                        col = Game.scene.battle.field.npcs[t].getTileCol();
                                                        if ((col + 1 < grid[0].length) && (grid[row][col + 1] == 0)) {
                                                            col++;
                                                            this.pathPlanner.plan(this.selectedUnit.posX, this.selectedUnit.posY, col * 30, row * 30);
                                                            reachable = this.pathPlanner.isFound();
                                                        }
                                                        if (reachable) break;
                                                        found = -1;
                                                        System.out.println(new StringBuffer().append("rol=").append(row).append(" col=").append(col).append("周围都有人").toString());
                                                    }
                                                }

                                                byte[][] path;
                                                // The planned path is cut to the move range and then
                                                // trimmed where units stand on its last tile; a null
                                                // result means no walk.
                                                if ((found != -1) && ((path = trimBlockedPath(this.pathPlanner.getPathWithin(this.selectedUnit.stats.getMoveRange()))) != null)) {
                                                    this.selectedUnit.setPath(path);
                                                    this.moveSelector.active = false;
                                                    this.moving = true;
                                                    moved = true;
                                                    break;
                                                }
                                                moved = false;
                                                break;
                                            }

                                            // Sight 0 or less: the same neighbour search over
                                            // every visible non-camp-1 unit, in list order.
                                            for (int t = 0; t < Game.scene.battle.field.npcs.length; t++) {
                                                if ((Game.scene.battle.field.npcs[t].visible) && (Game.scene.battle.field.npcs[t].getCamp() != 1)) {
                                                    found = t;
                                                    int row = Game.scene.battle.field.npcs[t].getTileRow();
                                                    int col = Game.scene.battle.field.npcs[t].getTileCol();
                                                    boolean reachable = false;
                                                    if ((col - 1 >= 0) && (grid[row][col - 1] == 0)) {
                                                        col--;
                                                        this.pathPlanner.plan(this.selectedUnit.posX, this.selectedUnit.posY, col * 30, row * 30);
                                                        reachable = this.pathPlanner.isFound();
                                                    }
                                                    if (reachable) break;
                                                    row = Game.scene.battle.field.npcs[t].getTileRow();
                                                    col = Game.scene.battle.field.npcs[t].getTileCol();
                                                    if ((row - 1 >= 0) && (grid[row - 1][col] == 0)) {
                                                        row--;
                                                        this.pathPlanner.plan(this.selectedUnit.posX, this.selectedUnit.posY, col * 30, row * 30);
                                                        reachable = this.pathPlanner.isFound();
                                                    }
                                                    if (reachable) break;
                                                    row = Game.scene.battle.field.npcs[t].getTileRow();
                                                    col = Game.scene.battle.field.npcs[t].getTileCol();
                                                    if ((row + 1 < grid.length) && (grid[row + 1][col] == 0)) {
                                                        row++;
                                                        this.pathPlanner.plan(this.selectedUnit.posX, this.selectedUnit.posY, col * 30, row * 30);
                                                        reachable = this.pathPlanner.isFound();
                                                    }
                                                    if (reachable) break;
                                                    row = Game.scene.battle.field.npcs[t].getTileRow();
                                                    col = Game.scene.battle.field.npcs[t].getTileCol();
                                                    if ((col + 1 < grid[0].length) && (grid[row][col + 1] == 0)) {
                                                        col++;
                                                        this.pathPlanner.plan(this.selectedUnit.posX, this.selectedUnit.posY, col * 30, row * 30);
                                                        reachable = this.pathPlanner.isFound();
                                                    }
                                                    if (reachable) break;
                                                    found = -1;
                                                    System.out.println(new StringBuffer().append("rol=").append(row).append(" col=").append(col).append("周围都有人").toString());
                                                }
                                            }

                                            byte[][] movePath;
                                            if ((found != -1) && ((movePath = trimBlockedPath(this.pathPlanner.getPathWithin(this.selectedUnit.stats.getMoveRange()))) != null)) {
                                                this.selectedUnit.setPath(movePath);
                                                this.moveSelector.active = false;
                                                this.moving = true;
                                                moved = true;
                                                break;
                                            }
                                            moved = false;
                                            break;
                                        case 1:
                                            // Mode 1 walks only when sight is 0 or less; otherwise
                                            // it leaves with moved false.
                                            if (this.selectedUnit.getSightRange() <= 0) {
                                                for (int t = 0; t < Game.scene.battle.field.npcs.length; t++) {
                                                    if ((Game.scene.battle.field.npcs[t].visible) && (Game.scene.battle.field.npcs[t].getCamp() != 1)) {
                                                        found = t;
                                                        int row = Game.scene.battle.field.npcs[t].getTileRow();
                                                        int col = Game.scene.battle.field.npcs[t].getTileCol();
                                                        boolean reachable = false;
                                                        if ((col - 1 >= 0) && (grid[row][col - 1] == 0)) {
                                                            col--;
                                                            this.pathPlanner.plan(this.selectedUnit.posX, this.selectedUnit.posY, col * 30, row * 30);
                                                            reachable = this.pathPlanner.isFound();
                                                        }
                                                        if (reachable) break;
                                                        row = Game.scene.battle.field.npcs[t].getTileRow();
                                                        col = Game.scene.battle.field.npcs[t].getTileCol();
                                                        if ((row - 1 >= 0) && (grid[row - 1][col] == 0)) {
                                                            row--;
                                                            this.pathPlanner.plan(this.selectedUnit.posX, this.selectedUnit.posY, col * 30, row * 30);
                                                            reachable = this.pathPlanner.isFound();
                                                        }
                                                        if (reachable) break;
                                                        row = Game.scene.battle.field.npcs[t].getTileRow();
                                                        col = Game.scene.battle.field.npcs[t].getTileCol();
                                                        if ((row + 1 < grid.length) && (grid[row + 1][col] == 0)) {
                                                            row++;
                                                            this.pathPlanner.plan(this.selectedUnit.posX, this.selectedUnit.posY, col * 30, row * 30);
                                                            reachable = this.pathPlanner.isFound();
                                                        }
                                                        if (reachable) break;
                                                        row = Game.scene.battle.field.npcs[t].getTileRow();
                                                        col = Game.scene.battle.field.npcs[t].getTileCol();
                                                        if ((col + 1 < grid[0].length) && (grid[row][col + 1] == 0)) {
                                                            col++;
                                                            this.pathPlanner.plan(this.selectedUnit.posX, this.selectedUnit.posY, col * 30, row * 30);
                                                            reachable = this.pathPlanner.isFound();
                                                        }
                                                        if (reachable) break;
                                                        found = -1;
                                                        System.out.println(new StringBuffer().append("rol=").append(row).append(" col=").append(col).append("周围都有人").toString());
                                                    }
                                                }

                                                byte[][] path;
                                                if ((found != -1) && ((path = trimBlockedPath(this.pathPlanner.getPathWithin(this.selectedUnit.stats.getMoveRange()))) != null)) {
                                                    this.selectedUnit.setPath(path);
                                                    this.moveSelector.active = false;
                                                    this.moving = true;
                                                    moved = true;
                                                    break;
                                                }
                                            }
                                            moved = false;
                                            break;
                                        case 2:
                                            moved = false;
                                            break;
                                        case 3:
                                            moved = false;
                                            break;
                                        case 4: {
                                            // head for a unit of the wanted kind first, else for any enemy
                                            int target = this.selectedUnit.stats.targetKind;
                                            boolean kindPresent = false;
                                            int t = 0;
                                            // Only the first visible unit of roleId target is
                                            // tried; the loop breaks after its four neighbours
                                            // whether a path was found or not, and target becomes
                                            // -1 when none was.
                                            while (t < Game.scene.battle.field.npcs.length) {
                                                if ((Game.scene.battle.field.npcs[t].visible) && (Game.scene.battle.field.npcs[t].roleId == target)) {
                                                    kindPresent = true;
                                                }
                                                if ((!Game.scene.battle.field.npcs[t].visible) || (Game.scene.battle.field.npcs[t].roleId != target)) {
                                                    t++;
                                                    continue;
                                                }

                                                int row = Game.scene.battle.field.npcs[t].getTileRow();
                                                int col = Game.scene.battle.field.npcs[t].getTileCol();
                                                boolean reachable = false;
                                                if ((col - 1 >= 0) && (grid[row][col - 1] == 0)) {
                                                    col--;
                                                    this.pathPlanner.plan(this.selectedUnit.posX, this.selectedUnit.posY, col * 30, row * 30);
                                                    reachable = this.pathPlanner.isFound();
                                                }
                                                if (!reachable) {
                                                    row = Game.scene.battle.field.npcs[t].getTileRow();
                                                    col = Game.scene.battle.field.npcs[t].getTileCol();
                                                    if ((row - 1 >= 0) && (grid[row - 1][col] == 0)) {
                                                        row--;
                                                        this.pathPlanner.plan(this.selectedUnit.posX, this.selectedUnit.posY, col * 30, row * 30);
                                                        reachable = this.pathPlanner.isFound();
                                                    }
                                                    if (!reachable) {
                                                        row = Game.scene.battle.field.npcs[t].getTileRow();
                                                        col = Game.scene.battle.field.npcs[t].getTileCol();
                                                        if ((row + 1 < grid.length) && (grid[row + 1][col] == 0)) {
                                                            row++;
                                                            this.pathPlanner.plan(this.selectedUnit.posX, this.selectedUnit.posY, col * 30, row * 30);
                                                            reachable = this.pathPlanner.isFound();
                                                        }
                                                        if (!reachable) {
                                                            row = Game.scene.battle.field.npcs[t].getTileRow();
                                                            col = Game.scene.battle.field.npcs[t].getTileCol();
                                                            if ((col + 1 < grid[0].length) && (grid[row][col + 1] == 0)) {
                                                                col++;
                                                                this.pathPlanner.plan(this.selectedUnit.posX, this.selectedUnit.posY, col * 30, row * 30);
                                                                reachable = this.pathPlanner.isFound();
                                                            }
                                                            if (!reachable) target = -1;
                                                        }
                                                    }
                                                }
                                                break;
                                            }

                                            // With no active unit of that typeId, or an unreachable
                                            // one, the search falls back to any non-camp-1 unit. target
                                            // then holds a slot index, used only as a found flag.
                                            if (!kindPresent) target = -1;
                                            byte[][] path;
                                            if ((target != -1) && ((path = trimBlockedPath(this.pathPlanner.getPathWithin(this.selectedUnit.stats.getMoveRange()))) != null)) {
                                                this.selectedUnit.setPath(path);
                                                this.moveSelector.active = false;
                                                this.moving = true;
                                                moved = true;
                                                break;
                                            }

                                            // Fallback: the same neighbour search as mode 0
                                            // without sight; target ends holding the slot index of
                                            // the unit reached, or -1.
                                            for (int k = 0; k < Game.scene.battle.field.npcs.length; k++) {
                                                if ((Game.scene.battle.field.npcs[k].visible) && (Game.scene.battle.field.npcs[k].getCamp() != 1)) {
                                                    target = k;
                                                    int row = Game.scene.battle.field.npcs[k].getTileRow();
                                                    int col = Game.scene.battle.field.npcs[k].getTileCol();
                                                    boolean reachable = false;
                                                    if ((col - 1 >= 0) && (grid[row][col - 1] == 0)) {
                                                        col--;
                                                        this.pathPlanner.plan(this.selectedUnit.posX, this.selectedUnit.posY, col * 30, row * 30);
                                                        reachable = this.pathPlanner.isFound();
                                                    }
                                                    if (reachable) break;
                                                    row = Game.scene.battle.field.npcs[k].getTileRow();
                                                    col = Game.scene.battle.field.npcs[k].getTileCol();
                                                    if ((row - 1 >= 0) && (grid[row - 1][col] == 0)) {
                                                        row--;
                                                        this.pathPlanner.plan(this.selectedUnit.posX, this.selectedUnit.posY, col * 30, row * 30);
                                                        reachable = this.pathPlanner.isFound();
                                                    }
                                                    if (reachable) break;
                                                    row = Game.scene.battle.field.npcs[k].getTileRow();
                                                    col = Game.scene.battle.field.npcs[k].getTileCol();
                                                    if ((row + 1 < grid.length) && (grid[row + 1][col] == 0)) {
                                                        row++;
                                                        this.pathPlanner.plan(this.selectedUnit.posX, this.selectedUnit.posY, col * 30, row * 30);
                                                        reachable = this.pathPlanner.isFound();
                                                    }
                                                    if (reachable) break;
                                                    row = Game.scene.battle.field.npcs[k].getTileRow();
                                                    col = Game.scene.battle.field.npcs[k].getTileCol();
                                                    if ((col + 1 < grid[0].length) && (grid[row][col + 1] == 0)) {
                                                        col++;
                                                        this.pathPlanner.plan(this.selectedUnit.posX, this.selectedUnit.posY, col * 30, row * 30);
                                                        reachable = this.pathPlanner.isFound();
                                                    }
                                                    if (reachable) break;
                                                    target = -1;
                                                }
                                            }

                                            byte[][] fallbackPath;
                                            if ((target != -1) && ((fallbackPath = trimBlockedPath(this.pathPlanner.getPathWithin(this.selectedUnit.stats.getMoveRange()))) != null)) {
                                                this.selectedUnit.setPath(fallbackPath);
                                                this.moveSelector.active = false;
                                                this.moving = true;
                                                moved = true;
                                                break;
                                            }
                                            moved = false;
                                            break;
                                        }
                                        default:
                                            moved = false;
                                            break;
                                    }

                                    // A walk sets autoState 300; otherwise control drops to the
                                    // end of the action below.
                                    if (moved) {
                                        this.autoState = 300;
                                        break;
                                    }
                                }
                                // No attack, cast or walk: the unit is closed with defeat(), state
                                // 2 starts the end wait and the status tick may replace it with 4.
                                this.selectedUnit.defeat();
                                state = 2;
                                applyStatusDamage(this.selectedUnit);
                            }
                        }
                        break;
                    // Attack running: when the unit stops acting and effects are idle, the action
                    // is closed. 101, 201 and 302 have no case, so the AI then waits for the idle
                    // check above to pick the next unit.
                    case 100:
                        if ((!this.selectedUnit.isActing()) && (Game.scene.battle.field.combat.isIdle()) && (GameHud.isEffectsIdle())) {
                            this.autoState = 101;
                            this.selectedUnit.defeat();
                            state = 2;
                            applyStatusDamage(this.selectedUnit);
                        }
                        break;
                    case 200:
                        if ((!this.selectedUnit.isCasting()) && (Game.scene.battle.field.combat.isIdle()) && (GameHud.isEffectsIdle())) {
                            this.selectedUnit.defeat();
                            this.autoState = 201;
                            state = 2;
                            applyStatusDamage(this.selectedUnit);
                        }
                        break;
                    // Walking: moving is cleared by the walk check at the end of update.
                    case 300:
                        if (!this.moving) {
                            this.autoState = 301;
                        }
                        break;
                    // After the walk the AI may still attack or cast from its new tile; otherwise
                    // the action ends.
                    case 301:
                        if (isAutoAttackOk()) {
                            this.selectedUnit.setOpponent(Game.scene.battle.field.findNpcById(this.targetId));
                            this.selectedUnit.faceAndApproach();
                            this.autoState = 100;
                        } else if (tryCastSkill()) {
                            this.autoState = 200;
                        } else {
                            this.selectedUnit.defeat();
                            this.autoState = 302;
                            state = 2;
                            applyStatusDamage(this.selectedUnit);
                        }
                        break;
                }
                break;
            // Pause before the enemy turn: on its first tick the first camp 1 unit that is
            // unselected and not isDefeated becomes the actor, and that tick does not count; phase
            // 1 starts when phaseTimer passes 50, on the 52nd counted tick.
            case 2:
                if (this.selectedUnit == null) {
                    for (int j = 0; j < Game.scene.battle.field.npcs.length; j++) {
                        if ((!Game.scene.battle.field.npcs[j].selected) && (Game.scene.battle.field.npcs[j].getCamp() == 1) && (!Game.scene.battle.field.npcs[j].isDefeated())) {
                            this.selectedUnit = Game.scene.battle.field.npcs[j];
                            setPosition(this.selectedUnit.posX, this.selectedUnit.posY);
                            setCursorTarget(this.posX, this.posY);
                            restartAi();
                            return;
                        }
                    }
                }
                if (this.phaseTimer++ > 50) {
                    this.phase = 1;
                }
                return;
            // Pause before the player turn, of the same length.
            case 3:
                if (this.phaseTimer++ > 50) {
                    this.phase = 0;
                }
                return;
            // Opening: once the timer passes 50, phase 0 starts with transition state 1. This case
            // breaks instead of returning, so the cursor code below still runs during the opening.
            case 4:
                if (this.phaseTimer++ > 50) {
                    this.phase = 0;
                    this.transition.setState((byte) 1);
                }
                break;
            case 5:
                return;
            case 6:
                return;
            // A turn-count warning lasts until phaseTimer passes 30, then continues as the
            // ordinary pause before the player turn with the timer reset.
            case 7:
                if (this.phaseTimer++ > 30) {
                    this.phaseTimer = 0;
                    this.phase = 3;
                    this.transition.setState((byte) 1);
                }
                return;
            case 8:
                if (this.phaseTimer++ > 30) {
                    this.phaseTimer = 0;
                    this.phase = 3;
                    this.transition.setState((byte) 1);
                }
                return;
            default:
                break;
        }

        // Cursor motion. With no direction held the cursor keeps sliding in its last direction
        // until it reaches a tile edge on that axis: let go at x 95 while moving right, it goes on
        // through 100 to 120 and stops. A held direction moves it speed pixels every tick and
        // becomes the last direction.
        switch (this.frames[0]) {
            case -1:
                switch (this.direction) {
                    case 0:
                        if (this.posY % 30 != 0) {
                            moveBy(0, -this.speed);
                        }
                        break;
                    case 1:
                        if (this.posY % 30 != 0) {
                            moveBy(0, this.speed);
                        }
                        break;
                    case 2:
                        if (this.posX % 30 != 0) {
                            moveBy(-this.speed, 0);
                        }
                        break;
                    case 3:
                        if (this.posX % 30 != 0) {
                            moveBy(this.speed, 0);
                        }
                        break;
                }
                break;
            case 0:
                moveBy(0, -this.speed);
                this.direction = 0;
                break;
            case 1:
                moveBy(0, this.speed);
                this.direction = 1;
                break;
            case 2:
                moveBy(-this.speed, 0);
                this.direction = 2;
                break;
            case 3:
                moveBy(this.speed, 0);
                this.direction = 3;
                break;
        }

        // The move highlight advances on every tick that reaches this point.
        this.moveSelector.update();
        // A walk started here ends once the unit stops pathing: the menu reopens at the new tile,
        // with Wait preselected when the unit isReady and Attack otherwise. An AI walk passes
        // through here as well, which is how autoState 300 sees moving go false.
        if ((this.moving) && (!this.selectedUnit.isPathing())) {
            setCursorTarget(this.posX, this.posY);
            this.subState = -1;
            state = 1;
            this.moving = false;
            if (this.selectedUnit.isReady()) {
                this.menuIndex = 4;
                return;
            }
            this.menuIndex = 1;
        }
    }


    /**
     * Fresh plan for a newly chosen camp 1 unit: 10 ticks of waiting, then step 0.
     */
    private void restartAi() {
        this.autoWait = 0;

        this.autoState = 0;
    }


    /**
     * Status tick for one unit, run when its action ends. Only ailmentType 0 with turns left acts,
     * once until statusApplied is false again, and a unit at 0 HP is skipped. The loss is 15
     * percent of max HP but never kills: max HP 200 gives 30, yet at HP 25 the loss becomes 24,
     * leaving 1. Setting state to 4 makes update wait for the effects before it chooses the next
     * state.
     */
    private static void applyStatusDamage(BattleUnit unit) {
        if (unit.stats.getHp() == 0) return;
        if (unit.stats.ailmentTurns > 0) {

            switch (unit.stats.ailmentType) {
                case 0:
                    if (!unit.statusApplied) {
                        unit.applyStatusEffect();

                        int damage;
                        if ((damage = unit.stats.getMaxHp() * 15 / 100) >= unit.stats.getHp()) {
                            damage = unit.stats.getHp() - 1;
                        }
                        unit.changeHp(-damage);

                        unit.statusApplied = true;
                        state = 4;
                    }

                    break;
            }

        }
    }


    /**
     * Tests whether the AI unit can attack from the cursor, which update placed on the unit. The
     * range is element 3 of getLevelStats for its roleId, laid out on the cursor tile, and every
     * visible, unselected unit of another camp other than roleId 51 inside it counts. targetId
     * becomes the one with the highest HP, the earlier one winning ties; a unit at 0 HP counts as
     * found without becoming the target.
     */
    private boolean isAutoAttackOk() {
        boolean found = false;
        int highestHp = 0;
        this.rangeSelector.start(this.posX / 30, this.posY / 30, BattleUnit.getLevelStats(this.selectedUnit.roleId)[3]);
        for (int j = 0; j < Game.scene.battle.field.npcs.length; j++) {
            BattleUnit unit;
            if (((unit = Game.scene.battle.field.npcs[j]).visible) && (!unit.selected) && (this.selectedUnit.getCamp() != unit.getCamp())
                    && (unit.roleId != 51) && (this.rangeSelector.contains(unit.posX, unit.posY))) {
                found = true;
                if (highestHp < unit.stats.getHp()) {
                    highestHp = unit.stats.getHp();
                    this.targetId = unit.unitId;
                }
            }
        }
        return found;
    }


    /**
     * The same range test for any attacker and target, measured from the attacker's tile; the
     * shared rangeSelector is left holding that range.
     */
    public final boolean canReach(BattleUnit attacker, BattleUnit target) {
        this.rangeSelector.start(attacker.getTileCol(), attacker.getTileRow(), BattleUnit.getLevelStats(attacker.roleId)[3]);
        if (this.rangeSelector.contains(target.posX, target.posY)) {
            return true;
        }
        return false;
    }


    /**
     * AI skill use. The chosen skill id and category are stored for highlightSkillArea, and its
     * area is set up at the cursor even when this returns false.
     */
    private boolean tryCastSkill() {
        // The skill comes from the unit's rows through getAbilityIndex, and its area is laid out
        // at the cursor, the caster's position; a skill whose SkillTable column 6 is 1 is never
        // cast here.
        this.skill.select(this.selectedUnit.buildSkillRows());
        this.skillId = this.skill.getAbilityIndex();
        this.skillCategory = (byte) SkillTable.getCategory(this.skillId);
        int kind = SkillTable.data[this.skillId][6];
        this.effects.play(SkillTable.data[this.skillId][1], SkillTable.data[this.skillId][2], this.posX, this.posY);

        if (kind == 1) {
            return false;
        }

        if (this.skill.canCast()) {
            int weakestId = -1;
            int lowestHp = 99999999;
            // Among unselected units of another camp, roleId 51 excluded, the one with the lowest
            // HP inside the shape wins. Offsets are taken from the caster's tile and shifted by
            // half the shape, so for a 5 by 5 shape a unit one row below and two columns left is
            // looked up at (3, 0).
            for (int m = 0; m < Game.scene.battle.field.npcs.length; m++) {
                if ((!Game.scene.battle.field.npcs[m].selected) && (Game.scene.battle.field.npcs[m].getCamp() != this.selectedUnit.getCamp())
                        && (Game.scene.battle.field.npcs[m].roleId != 51)) {
                    BattleUnit unit = Game.scene.battle.field.npcs[m];
                    if (this.effects.covers(unit.getTileRow() - this.selectedUnit.getTileRow() + this.effects.getShape().length / 2,
                            unit.getTileCol() - this.selectedUnit.getTileCol() + this.effects.getShape()[0].length / 2) && (unit.stats.getHp() < lowestHp)) {
                        lowestHp = unit.stats.getHp();
                        weakestId = unit.unitId;
                    }
                }
            }

            if (weakestId == -1) {
                return false;
            }
            Actor target;
            if ((target = Game.scene.battle.field.findNpcById(weakestId)) == null) {
                return false;
            }
            // Even with a target, the cast is skipped whenever Geometry.random(100) returns more
            // than 60.
            if (Geometry.random(100) > 60) {
                return false;
            }

            // Face the target and show the skill name, as in the player's cast; the id stays in
            // skillId for highlightSkillArea.
            setLastPos(target.posX, target.posY);
            this.selectedUnit.startSkill(getFacingDirection());
            showInfoBox(this.skillId);
            return true;
        }

        return false;
    }


    // drops as many steps from the end of the path as units stand on its last tile
    private static byte[][] trimBlockedPath(byte[][] path) {
        // Path entries are {row, col}. With a 4-step path and one unselected unit on its last
        // tile, the first 3 steps remain; when the count reaches the path length the result is
        // null and no walk happens.
        int blocked = 0;
        for (int j = 0; j < Game.scene.battle.field.npcs.length; j++) {
            if ((!Game.scene.battle.field.npcs[j].selected) && (path[(path.length - 1)][0] == Game.scene.battle.field.npcs[j].getTileRow()) && (path[(path.length - 1)][1] == Game.scene.battle.field.npcs[j].getTileCol())) {
                blocked++;
            }
        }
        if (blocked >= path.length) {
            return null;
        }

        byte[][] trimmed = new byte[path.length - blocked][2];
        for (int j = 0; j < trimmed.length; j++) {
            trimmed[j][0] = path[j][0];
            trimmed[j][1] = path[j][1];
        }
        return trimmed;
    }


    /**
     * Clamps the cursor to 0 to Camera.width - 30 across and 0 to Camera.height - 30 down, so the
     * whole 30-pixel tile stays inside that area.
     */
    private void moveBy(int dx, int dy) {
        this.posX += dx;
        this.posY += dy;

        if (this.posX < 0) {
            this.posX = 0;
        } else if (this.posX > Camera.width - 30) {
            this.posX = (Camera.width - 30);
        }
        if (this.posY < 0) {
            this.posY = 0;
            return;
        }
        if (this.posY > Camera.height - 30) {
            this.posY = (Camera.height - 30);
        }
    }
}
