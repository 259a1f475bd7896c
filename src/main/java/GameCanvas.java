import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/** The table: draws the game and hands keys and commands on to it. */
public class GameCanvas extends Canvas implements CommandListener
{
    /** Opens help. */
    public static Command menuCommand;

    final BlackjackGame game;

    public GameCanvas(final BlackjackTutorMIDlet midlet)
    {
        menuCommand = new Command(GameText.get(GameText.MENU), Command.SCREEN, 2);
        setCommandListener(this);
        game = new BlackjackGame(midlet, this);
    }

    /** Makes the table the current screen and repaints it. */
    public void repaintAll()
    {
        BlackjackTutorMIDlet.showBox(this);
        repaint();
    }

    protected void paint(Graphics g)
    {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        game.paint(g);
    }

    protected void keyPressed(int keyCode)
    {
        BlackjackGame.handleKey(keyCode);
    }

    public void commandAction(Command c, Displayable d)
    {
        BlackjackGame.handleCommand(c);
    }
}
