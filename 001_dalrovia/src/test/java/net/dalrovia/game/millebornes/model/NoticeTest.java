package net.dalrovia.game.millebornes.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NoticeTest {

    /** A coup fourré is played with Action.PLAY, but its notice reads with its own verb. */
    @Test
    public void coupFourreNoticeUsesItsVerb() {
        Player anne = new Player("Anne", "1");
        Notice notice = new Notice(anne, Action.PLAY, Verb.COUPFOURRE, Card.Safety.EMERGENCY_CARD);
        assertEquals("Anne makes coup fourr\u00e9 with EMERGENCY.", notice.formatNotice(new Player("Bob", "2")));
        assertEquals("You made coup fourr\u00e9 with EMERGENCY.", notice.formatNotice(anne, true));
    }
}
