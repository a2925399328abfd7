package unnamed;

/**
 * Something that stands on the battle grid and takes keys: the cursor (BattleMap) and the units
 * (BattleUnit). NpcManager keeps either one as the target of the keys.
 */
public abstract class Actor extends Component {
}
