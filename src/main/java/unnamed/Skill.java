package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The skill list of the unit in command: one row per skill it knows, learned ones in white with
 * their MP cost, the others in grey with the level they need. Up and down move the cursor. The
 * enemy AI picks its skill from the same list.
 */
public final class Skill {

	private static final int ROWS = 5;

	/**
	 * False while the list is open.
	 */
	public boolean done = true;

	/**
	 * [skill id, 1 when learned] rows, as BattleUnit.buildSkillRows gives them.
	 */
	private byte[][] rows = new byte[0][];
	private int cursor;
	private int top;

	/**
	 * Loads a unit's skills with the cursor on the first one.
	 */
	public final void select(byte[][] skillRows) {
		this.rows = skillRows;
		this.cursor = 0;
		this.top = 0;
	}

	/**
	 * Moves the cursor: -1/50 up, -2/56 down. Other keys are left to the caller.
	 */
	public final void select(int key) {
		switch (key) {
			case -1:
			case 50:
				if (this.cursor > 0) {
					this.cursor--;
				}
				break;
			case -2:
			case 56:
				if (this.cursor < this.rows.length - 1) {
					this.cursor++;
				}
				break;
		}
		scrollToCursor();
	}

	private void scrollToCursor() {
		if (this.cursor < this.top) {
			this.top = this.cursor;
		} else if (this.cursor >= this.top + ROWS) {
			this.top = this.cursor - ROWS + 1;
		}
	}

	/**
	 * @return the skill id under the cursor (0 for an empty list, which cannot be cast)
	 */
	public final byte getChoice() {
		if (this.rows.length == 0) {
			return 0;
		}
		return this.rows[this.cursor][0];
	}

	/**
	 * Puts the cursor on the row of the given skill, if the list has it.
	 */
	public final void setChoice(byte skill) {
		for (int i = 0; i < this.rows.length; i++) {
			if (this.rows[i][0] == skill) {
				this.cursor = i;
				scrollToCursor();
				return;
			}
		}
	}

	/**
	 * @return true when the skill under the cursor is learned; MP is the caller's check
	 */
	public final boolean canCast() {
		return (this.rows.length > 0) && (this.rows[this.cursor][1] == 1);
	}

	public final int getCost() {
		return SkillTable.data[getChoice()][3];
	}

	/**
	 * The AI's pick: one of the learned skills aimed at the other side, at random, else the first
	 * row. The cursor moves to it, so canCast answers for it.
	 */
	public final byte getAbilityIndex() {
		int count = 0;
		for (int i = 0; i < this.rows.length; i++) {
			if ((this.rows[i][1] == 1) && (SkillTable.data[this.rows[i][0]][6] != 1)) {
				count++;
			}
		}
		this.cursor = 0;
		if (count > 0) {
			int pick = Geometry.random(count);
			for (int i = 0; i < this.rows.length; i++) {
				if ((this.rows[i][1] == 1) && (SkillTable.data[this.rows[i][0]][6] != 1) && (pick-- == 0)) {
					this.cursor = i;
					break;
				}
			}
		}
		scrollToCursor();
		return getChoice();
	}

	public final void draw(Graphics g) {
		int lineHeight = Fonts.lineHeight + 6;
		int shown = Math.min(ROWS, this.rows.length);
		GameHud.drawBackgroundFrame(g, 40, 70, 160, Math.max(shown, 1) * lineHeight + 12);
		g.setFont(Fonts.font);
		for (int i = 0; i < shown; i++) {
			int index = this.top + i;
			int skill = this.rows[index][0];
			int y = 76 + i * lineHeight;
			if (index == this.cursor) {
				g.setColor(0x6d4220);
				g.fillRect(46, y, 148, lineHeight);
			}
			if (this.rows[index][1] == 1) {
				g.setColor(0xffffff);
				g.drawString(SkillTable.names[skill], 52, y + 3, 20);
				g.drawString(String.valueOf(SkillTable.data[skill][3]), 188, y + 3, 24);
			} else {
				g.setColor(0x808080);
				g.drawString(SkillTable.names[skill], 52, y + 3, 20);
				g.drawString(new StringBuffer("Lv").append(SkillTable.data[skill][5]).toString(), 188, y + 3, 24);
			}
		}
	}
}
