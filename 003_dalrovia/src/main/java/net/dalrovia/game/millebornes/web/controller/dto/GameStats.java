package net.dalrovia.game.millebornes.web.controller.dto;

import net.dalrovia.game.millebornes.web.domain.User;

public class GameStats {
   private final User user;
   private final int m_gamesInPlay, m_gamesPlayed, m_gamesWon;

   /**
    * Argument order is games in play, games played, games won; each is stored unchanged.
    */
   public GameStats(User u, int games, int played, int won) {
      user = u;
      m_gamesInPlay = games;
      m_gamesPlayed = played;
      m_gamesWon = won;
   }
   
   public User getUser() {
      return user;
   }
   public int getGamesInPlay() { return m_gamesInPlay; }
   public int getGamesPlayed() { return m_gamesPlayed; }
   public int getGamesWon() { return m_gamesWon; }
}
