package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Applies attacks and skills to the cells of the battlefield. Each cell hit plays the effect
 * animation of its category (/sk/spx_sk_<category>, action 0 once; SkillTable categories 0..5, 20
 * the arrow of a plain attack) and, on its last frame, acts on the unit there: an enemy of the
 * caster takes the damage and an ailment skill's ailment, a unit of the caster's side gets a heal,
 * cure, buff or special skill. It also gives the potion a unit with auto-recovery takes at the end
 * of its action.
 */
public final class CombatEffects {

	/**
	 * What the last potion taken by tryAutoPotion did, for the battle's message.
	 */
	public String message = "";

	/**
	 * Running effects: {Sprite, caster, target, int[]{x, y, power, hitFlag, skill, category}}.
	 */
	private Vector effects = new Vector();

	private Hashtable templates = new Hashtable();

	/**
	 * @return true while no effect plays
	 */
	public boolean isIdle() {
		return effects.size() == 0;
	}

	/**
	 * Starts the effect on a cell. With a target the effect plays on its tile, otherwise on cell
	 * cellRow, cellCol; a cell outside the map is skipped. hitFlag 1 deals power as damage to the
	 * target; hitFlag 0 gives it the skill. skill -1 is a plain attack.
	 */
	public void startEffect(BattleUnit caster, BattleUnit target, int casterRow, int casterCol, int cellRow, int cellCol,
			int category, int power, int hitFlag, int skill) {
		int x;
		int y;
		if (target != null) {
			x = target.posX;
			y = target.posY;
		} else {
			short[][] map = Game.scene.battle.field.collisionMap;
			if (cellRow < 0 || cellRow >= map.length || cellCol < 0 || cellCol >= map[cellRow].length) {
				return;
			}
			x = cellCol * 30;
			y = cellRow * 30;
		}
		Sprite template = (Sprite) templates.get(new Integer(category));
		if (template == null) {
			template = new Sprite("/sk/spx_sk_" + category + ".sprite", "/sk/spx_sk_" + category + ".png");
			templates.put(new Integer(category), template);
		}
		Sprite sprite = new Sprite(template);
		sprite.setAction(0);
		effects.addElement(new Object[] { sprite, caster, target, new int[] { x, y, power, hitFlag, skill, category } });
	}

	/**
	 * Draws every effect and steps it one frame; an effect that showed its last frame acts and
	 * ends.
	 */
	public void paint(Graphics g, int x, int y) {
		for (int i = 0; i < effects.size(); i++) {
			Object[] effect = (Object[]) effects.elementAt(i);
			Sprite sprite = (Sprite) effect[0];
			int[] cell = (int[]) effect[3];
			sprite.draw(g, cell[0] + 15 + x, cell[1] + 30 + y);
			if (sprite.getFrame() == sprite.getFrameCount() - 1) {
				effects.removeElementAt(i--);
				apply((BattleUnit) effect[1], (BattleUnit) effect[2], cell[2], cell[3], cell[4], cell[5]);
			} else {
				sprite.nextFrame();
			}
		}
	}

	private void apply(BattleUnit caster, BattleUnit target, int power, int hitFlag, int skill, int category) {
		if (target == null || target.selected) {
			return;
		}
		if (hitFlag == 1) {
			target.applyStatusEffect();
			target.changeHp(-power);
			if (target.stats.getHp() > 0) {
				if (category == 4) {
					target.applySkillEffect(skill);
				}
			} else if (caster != null && caster.getCamp() == -1) {
				// the caster earns the exp of the unit it defeated, as with a blow
				int oldLevel = caster.stats.level;
				caster.stats.addExp(caster.stats.calcExp(target.stats.expValue * (caster.stats.hasExpBonus() ? 2 : 1), target.stats.level));
				if (caster.stats.level > oldLevel) {
					GameHud.addAnimEffect(3, caster.posX + 15, caster.posY - 20);
					caster.startGuard();
				}
			}
		} else if (category != 0 && category != 4) {
			target.playHitEffect();
			target.applySkillEffect(skill);
		}
	}

	/**
	 * At the end of a unit's action: a unit with auto-recovery below half its HP takes a potion
	 * (item 0) of the battle bag and regains 30% of its max HP.
	 * 
	 * @return true when it did, with message telling so
	 */
	public boolean tryAutoPotion(BattleUnit unit) {
		if (unit.stats.hasRecovery() && unit.stats.getHp() > 0 && unit.stats.getHp() < unit.stats.getMaxHp() / 2
				&& Game.scene.battle.bag.hasPotion()) {
			int recovery = unit.stats.getMaxHp() * 30 / 100;
			unit.playHitEffect();
			unit.stats.addHp(recovery);
			GameHud.addFloatNumber(1, recovery, unit.posX + 15, unit.posY);
			Game.scene.battle.bag.consume(0, 1);
			message = BattleUnit.characterNames[unit.roleId] + "自动服用了药品";
			return true;
		}
		return false;
	}
}
