import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Runs BlackjackTutorMIDlet in MicroEmulator without a window and works it as a player does. */
class Phone
{
    static BlackjackTutorMIDlet midlet;
    /** Where the first text of the last screen() stood, scrolling included. */
    static int firstTextY;

    /** Closes the MIDlet that runs, if any, and starts a new phone with an empty record store. */
    static void start() throws Exception
    {
        if (MIDletBridge.getMIDletAccess() != null) MIDletBridge.getMIDletAccess().destroyApp(true);
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "BlackjackTutorMIDlet"});
        attach();
    }

    /** Closes the MIDlet, which saves the game, and starts it again on the same phone. */
    static void restart() throws Exception
    {
        MIDletBridge.getMIDletAccess().destroyApp(true);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        attach();
    }

    static void attach() throws Exception
    {
        midlet = (BlackjackTutorMIDlet) MIDletBridge.getCurrentMIDlet();
        current();
    }

    /** The screen shown once every pending screen change is done. */
    static Displayable current() throws Exception
    {
        onEventThread(new Runnable()
        {
            public void run() {}
        });
        return Display.getDisplay(midlet).getCurrent();
    }

    /**
     * Runs the task on MicroEmulator's event thread and waits for it, so that it takes turns with
     * the emulator's own painting as keys and commands do in the running program.
     */
    static void onEventThread(final Runnable task) throws Exception
    {
        final Throwable[] thrown = new Throwable[1];
        final Object done = new Object();
        synchronized (done)
        {
            Display.getDisplay(midlet).callSerially(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        task.run();
                    }
                    catch (Throwable t)
                    {
                        thrown[0] = t;
                    }
                    synchronized (done)
                    {
                        done.notify();
                    }
                }
            });
            done.wait(5000);
        }
        if (thrown[0] instanceof Exception) throw (Exception) thrown[0];
        if (thrown[0] != null) throw (Error) thrown[0];
    }

    static GameCanvas canvas() throws Exception
    {
        return (GameCanvas) current();
    }

    /** Enters the bet and presses OK in the bet box. */
    static void bet(String amount) throws Exception
    {
        final TextBox box = (TextBox) current();
        box.setString(amount);
        command("okCommand");
    }

    /** Presses one of the game's soft-key commands: okCommand or backCommand (New bet). */
    static void command(String name) throws Exception
    {
        final Field field = BlackjackGame.class.getDeclaredField(name);
        field.setAccessible(true);
        command((Command) field.get(null));
    }

    static void command(final Command command) throws Exception
    {
        final Displayable shown = current();
        onEventThread(new Runnable()
        {
            public void run()
            {
                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(command, shown);
            }
        });
    }

    static void key(final int keyCode) throws Exception
    {
        final GameCanvas canvas = canvas();
        onEventThread(new Runnable()
        {
            public void run()
            {
                canvas.keyPressed(keyCode);
            }
        });
    }

    /** Puts a known shoe in place, cards given by rank (0 ace .. 12 king), dealt from the first. */
    static void shoe(int... ranks) throws Exception
    {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(ranks.length);
        for (int i = 0; i < ranks.length; i++) out.writeByte(ranks[i] + 13 * (i % 4));
        out.writeShort(0);
        // The cut card is never reached: the shoe starts again at its first card.
        out.writeShort(Short.MAX_VALUE);
        out.writeByte(0);
        CardRenderer.readState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    /** The texts the table draws, in drawing order, each followed by '|'. */
    static String screen() throws Exception
    {
        final StringBuffer texts = new StringBuffer();
        firstTextY = Integer.MIN_VALUE;
        final GameCanvas canvas = canvas();
        final Graphics graphics = new Graphics()
        {
            private Font font = Font.getDefaultFont();

            public void drawString(String s, int x, int y, int anchor)
            {
                if (firstTextY == Integer.MIN_VALUE) firstTextY = y + getTranslateY();
                texts.append(s).append('|');
            }

            public void setFont(Font f)
            {
                font = f;
            }

            public Font getFont()
            {
                return font;
            }

            public int getColor()
            {
                return 0;
            }

            public void setColor(int rgb) {}
            public void setClip(int x, int y, int w, int h) {}
            public void fillRect(int x, int y, int w, int h) {}
            public void drawRect(int x, int y, int w, int h) {}
            public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {}
            public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) {}
            public void fillArc(int x, int y, int w, int h, int start, int angle) {}
            public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {}
        };
        onEventThread(new Runnable()
        {
            public void run()
            {
                canvas.paint(graphics);
            }
        });
        return texts.toString();
    }
}
