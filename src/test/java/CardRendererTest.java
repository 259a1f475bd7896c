import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The shoe's rules that every deal rests on. */
public class CardRendererTest
{
    @Test
    public void setModeShufflesEachCardOnceAndTheCutCardAsksForTheNextShuffle()
    {
        CardRenderer.setMode(1);
        final char[] cards = CardRenderer.createCards(52);
        final boolean[] seen = new boolean[52];
        for (int i = 0; i < 52; i++)
        {
            // The cut card lies three quarters in, after 39 cards.
            assertEquals(i >= 39, CardRenderer.hasFlag(CardRenderer.FLAG_SHUFFLE));
            assertEquals(i + 1, CardRenderer.dealCard(cards, i));
            seen[cards[i]] = true;
        }
        for (int i = 0; i < 52; i++) assertTrue(seen[i]);
        CardRenderer.setMode(1);
        assertEquals(false, CardRenderer.hasFlag(CardRenderer.FLAG_SHUFFLE));
    }

    @Test
    public void tenAndFacesAreValued9AndAceIs0()
    {
        // Ten, jack, queen and king of spades, king of hearts, ace of clubs.
        final char[] cards = { 9, 10, 11, 12, 25, 39 };
        for (int i = 0; i < 5; i++) assertEquals(9, CardRenderer.getCardValue(cards, i));
        assertEquals(0, CardRenderer.getCardValue(cards, 5));
    }
}
