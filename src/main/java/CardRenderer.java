import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The shoe that deals the cards, and the drawing of cards. A card is a char code 0..51: its rank
 * is code % 13 (ace, two .. ten, jack, queen, king) and its suit code / 13 (spades, hearts,
 * diamonds, clubs).
 */
public class CardRenderer
{
    /** The flag set while the shoe must be prepared (shuffled) before the next deal. */
    public static final int FLAG_SHUFFLE = 4;

    private static final String[] RANKS =
        { "A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K" };

    private static final int BACK_COLOR = 0x2040A0, RED = 0xCC0000;

    public static int cardWidth, cardHeight;
    private static int arc, faceColor, lineColor;

    // The shoe, the position of its next card, the cut card's position and the flags.
    private static char[] shoe = new char[0];
    private static int position, cutPosition, flags;
    private static final Random random = new Random();

    /** Returns an empty card array for a hand. */
    public static char[] createCards(int n)
    {
        return new char[n];
    }

    /** Returns the value index of cards[i]: 0 ace, 1..8 two to nine, 9 ten and the faces. */
    public static int getCardValue(char[] cards, int i)
    {
        return Math.min(cards[i] % 13, 9);
    }

    /** Starts a new game with an empty shoe that must be prepared. */
    public static void init()
    {
        shoe = new char[0];
        position = cutPosition = 0;
        flags = FLAG_SHUFFLE;
    }

    public static boolean hasFlag(int flag)
    {
        return (flags & flag) != 0;
    }

    /** Prepares a shuffled shoe of mode decks, the cut card about three quarters in. */
    public static void setMode(int mode)
    {
        final char[] cards = new char[mode * 52];
        for (int i = 0; i < cards.length; i++)
        {
            // Shuffles while filling: card i goes to a random place j <= i, whose card moves up.
            final int j = random.nextInt(i + 1);
            cards[i] = cards[j];
            cards[j] = (char) (i % 52);
        }
        shoe = cards;
        position = 0;
        cutPosition = cards.length * 3 / 4;
        flags &= ~FLAG_SHUFFLE;
    }

    /** Deals the next card of the shoe into cards[count] and returns count + 1. */
    public static int dealCard(char[] cards, int count)
    {
        cards[count] = shoe[position++];
        // Past the cut card the next round is shuffled first; the round in play goes on, from
        // the start of the shoe again should it ever run out.
        if (position >= cutPosition) flags |= FLAG_SHUFFLE;
        if (position == shoe.length) position = 0;
        return count + 1;
    }

    public static void copyCards(char[] from, int fromIndex, char[] to, int toIndex)
    {
        to[toIndex] = from[fromIndex];
    }

    /** Writes the shoe, its position and its flags in the order readState reads them. */
    public static void writeState(DataOutputStream out) throws IOException
    {
        out.writeShort(shoe.length);
        for (int i = 0; i < shoe.length; i++) out.writeByte(shoe[i]);
        out.writeShort(position);
        out.writeShort(cutPosition);
        out.writeByte(flags);
    }

    public static void readState(DataInputStream in) throws IOException
    {
        shoe = new char[in.readShort()];
        for (int i = 0; i < shoe.length; i++) shoe[i] = (char) in.readByte();
        position = in.readShort();
        cutPosition = in.readShort();
        flags = in.readByte();
    }

    /** Sizes a card so that columns cards stand side by side in width, no taller than height. */
    public static void setLayout(int width, int height, int columns)
    {
        cardWidth = width / columns;
        cardHeight = Math.min(height, cardWidth * 3 / 2);
    }

    /** Sets the corner arc, the face colour (-1 is white) and the outline colour. */
    public static void setStyle(int cornerArc, int face, int line)
    {
        arc = cornerArc;
        faceColor = (face == -1 ? 0xFFFFFF : face);
        lineColor = line;
    }

    /** Draws cards[index] at x, y; index -1 draws cards[0] face down. */
    public static void drawCard(Graphics g, char[] cards, int index, int x, int y)
    {
        final int color = g.getColor();
        final int w = cardWidth - 1, h = cardHeight - 1;
        g.setColor(index < 0 ? BACK_COLOR : faceColor);
        g.fillRoundRect(x, y, w, h, arc, arc);
        g.setColor(lineColor);
        g.drawRoundRect(x, y, w, h, arc, arc);
        if (index < 0)
        {
            g.setColor(faceColor);
            g.drawRect(x + 2, y + 2, w - 4, h - 4);
        }
        else
        {
            // The rank and a small suit at the top left stay visible when cards overlap.
            final int card = cards[index], suit = card / 13;
            final int fontHeight = g.getFont().getHeight();
            g.setColor(suit == 1 || suit == 2 ? RED : 0);
            g.drawString(RANKS[card % 13], x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
            drawSuit(g, suit, x + 2, y + fontHeight + 1, 8);
            final int size = Math.min(w - 6, h - fontHeight - 12);
            if (size > 8) drawSuit(g, suit, x + (w - size) / 2 + 2, y + h - size - 2, size);
        }
        g.setColor(color);
    }

    /** Draws a suit sign in the square of side s at x, y. */
    private static void drawSuit(Graphics g, int suit, int x, int y, int s)
    {
        // Half the side, the lobes' diameter and the middle.
        final int half = s / 2, d = half + 1, cx = x + half;
        switch (suit)
        {
            case 0:
                // Spades: a point up, two lobes below it and a stem.
                g.fillTriangle(cx, y, x, y + half + 1, x + s, y + half + 1);
                g.fillArc(x, y + half - 2, d, d, 0, 360);
                g.fillArc(x + s - d, y + half - 2, d, d, 0, 360);
                g.fillTriangle(cx, y + half, cx - s / 4, y + s, cx + s / 4, y + s);
                break;
            case 1:
                // Hearts: two lobes at the top and a point down.
                g.fillArc(x, y, d, d, 0, 360);
                g.fillArc(x + s - d, y, d, d, 0, 360);
                g.fillTriangle(x, y + half / 2 + 1, x + s, y + half / 2 + 1, cx, y + s);
                break;
            case 2:
                // Diamonds.
                g.fillTriangle(cx, y, x + 1, y + half, x + s - 1, y + half);
                g.fillTriangle(x + 1, y + half, x + s - 1, y + half, cx, y + s);
                break;
            default:
                // Clubs: three lobes and a stem.
                g.fillArc(cx - d / 2, y, d, d, 0, 360);
                g.fillArc(x, y + half - 1, d, d, 0, 360);
                g.fillArc(x + s - d, y + half - 1, d, d, 0, 360);
                g.fillTriangle(cx, y + half, cx - s / 4, y + s, cx + s / 4, y + s);
                break;
        }
    }
}
