/*
 * JPA entity for one user's standing in a game: games won, score, and when and how often they were
 * prompted to play. prompted stamps the current time and adds one to the count. turnChanged resets
 * the count to zero but leaves lastPrompted unchanged.
 */
package net.dalrovia.game.millebornes.web.domain;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
public class GamePlayer {

	@Id @GeneratedValue(strategy=GenerationType.TABLE) private long id;
	/**
	 * Required link to the user. Many GamePlayer rows may refer to the same user.
	 */
	@JoinColumn(nullable=false) @ManyToOne private User player;
	@Column(nullable=false) private int gamesWon;
	@Column(nullable=false) private int gameScore;
	@Temporal(TemporalType.TIMESTAMP) private Date lastPrompted;
	@Column(nullable=false) private int promptedCount;
	
	public GamePlayer() {}
	
	public GamePlayer(User user) {
		this.player = user;
	}
	
	public void setGamesWon(int won) {
		gamesWon = won;
	}
	
	public void setGameScore(int score) {
		gameScore = score;
	}
	public void setLastPrompted(Date lastPromptedDate) {
		lastPrompted = lastPromptedDate;
	}
	public void setPromptedCount(int prompted) {
		this.promptedCount = prompted;
	}

	public long getId() {
		return id;
	}

	public int getGamesWon() {
		return gamesWon;
	}

	public int getGameScore() {
		return gameScore;
	}

	public User getPlayer() {
		return player;
	}

	public void setPlayer(User user) {
		this.player = user;
	}

	public Date getLastPrompted() {
		return lastPrompted;
	}

	public int getPromptedCount() {
		return this.promptedCount;
	}

	/**
	 * The count grows with each call until turnChanged resets it.
	 */
	public void prompted() {
		this.lastPrompted = new Date();
		this.promptedCount++;
	}
	
	public void turnChanged() {
		setPromptedCount(0);
	}
}
