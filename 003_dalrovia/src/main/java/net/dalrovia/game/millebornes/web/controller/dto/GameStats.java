/*
 * Immutable summary of one user's game counts (games in play, played and won), all fixed at
 * construction.
 */
package net.dalrovia.game.millebornes.web.controller.dto;

import net.dalrovia.game.millebornes.web.domain.User;

public class GameStats {
   private final User m_user;
   private final int m_gamesInPlay, m_gamesPlayed, m_gamesWon;

   /**
    * The arguments run in play, played, won; swapping two of these ints still compiles, so callers
    * must keep the order.
    */
   public GameStats(User user, int gamesInPlay, int gamesPlayed, int gamesWon) {
      m_user = user;
      m_gamesInPlay = gamesInPlay;
      m_gamesPlayed = gamesPlayed;
      m_gamesWon = gamesWon;
   }
   
   public User getUser() {
      return m_user;
   }
   public int getGamesInPlay() { return m_gamesInPlay; }
   public int getGamesPlayed() { return m_gamesPlayed; }
   public int getGamesWon() { return m_gamesWon; }
}
