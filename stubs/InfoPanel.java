/**
 * Stand-in for the phone operator's information page service, which phones offered beside the
 * game: the platform asks for a page at first start (request 2) and from the main menu entry
 * (request 4). No such service exists here: there is no page at first start, and the menu entry
 * opens a plain text page (ScoreBoard's) that back, fire or a tap closes.
 */
public class InfoPanel extends ScoreBoard {
    /**
     * Answers whether a page opens: only for request 4, the main menu entry.
     */
    public boolean request(int kind) {
        if (kind == 4) {
            show(Platform.getString(503), Platform.getString(504));
        }
        return kind == 4;
    }

    public String getMenuLabel() {
        return Platform.getString(503);
    }
}
