/**
 * Video poker with the bonus pay table.
 */
public class BonusMode extends PuzzleMode {
}
