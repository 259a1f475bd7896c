import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: starts the game, resumes the saved one and saves it on closing. */
public class BlackjackTutorMIDlet extends MIDlet implements RecordHandler, CommandListener
{
    // The table rules and the starting chips of a new game.
    public final int defaultMode = 6;
    public final boolean defaultHitSoft17 = true;
    public final int defaultDoubleRule = 1;
    public final boolean defaultAllowDouble = true;
    public final int defaultMaxSplits = 3;
    public final boolean defaultHitSplitAces = false;
    public final boolean defaultCheckBlackjack = true;
    public final int defaultDealerRule = 2;
    public final int defaultStandThreshold = 1;
    public final int maxBetDigits = 5;

    public final Font font = Font.getDefaultFont();
    public final Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

    private static final int RECORD_TYPE = 1;

    private static Display display;
    /** An error reported before anything was shown; showBox shows it first. */
    private static Alert pendingAlert;

    private GameCanvas canvas;
    private Form help;
    private Displayable pausedScreen;
    private boolean gameLoaded;

    protected void startApp()
    {
        display = Display.getDisplay(this);
        if (canvas == null)
        {
            canvas = new GameCanvas(this);
            new RecordStorage(this, "BlackjackTutor");
            RecordStorage.addHandler(this);
            RecordStorage.loadRecords();
            if (gameLoaded) BlackjackGame.refresh();
            else BlackjackGame.resetGame();
        }
        else if (pausedScreen != null) showBox(pausedScreen);
    }

    protected void pauseApp()
    {
        pausedScreen = display.getCurrent();
    }

    protected void destroyApp(boolean unconditional)
    {
        RecordStorage.save();
    }

    public int getRecordType()
    {
        return RECORD_TYPE;
    }

    public boolean saveRecord(DataOutputStream out) throws IOException
    {
        out.writeByte(RECORD_TYPE);
        canvas.game.saveState(out);
        return true;
    }

    public void loadRecord(DataInputStream in) throws IOException
    {
        canvas.game.loadState(in);
        gameLoaded = true;
    }

    /** Makes the screen current, after an error that is waiting to be shown. */
    public static void showBox(Displayable box)
    {
        if (pendingAlert != null) display.setCurrent(pendingAlert, box);
        else display.setCurrent(box);
        pendingAlert = null;
    }

    /** Shows the message over the current screen, which comes back after it. */
    public void showMessage(int id)
    {
        display.setCurrent(new Alert(null, GameText.get(id), null, AlertType.INFO), display.getCurrent());
    }

    /** Shows the keys and the table rules; Back shows the table again as it was. */
    public void showHelp()
    {
        if (help == null)
        {
            help = new Form(GameText.get(GameText.HELP_TITLE));
            help.append(GameText.get(GameText.HELP_TEXT));
            help.addCommand(new Command(GameText.get(GameText.BACK), Command.BACK, 1));
            help.setCommandListener(this);
        }
        display.setCurrent(help);
    }

    /** Back from help. */
    public void commandAction(Command c, Displayable d)
    {
        display.setCurrent(canvas);
    }

    public static void reportError(String title, String text, int code)
    {
        final Alert alert = new Alert(title, text + " " + GameText.get(GameText.ERROR_CODE, code), null,
            AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        pendingAlert = alert;
        // Before the first screen is shown, or over another alert, the error waits for a screen.
        final Displayable current = display.getCurrent();
        if (current != null && !(current instanceof Alert)) showBox(current);
    }
}
