/*
 * Carries two user ids and a confirmation flag for merging users. Until bound, the ids start at 0
 * and the flag at false.
 */
package net.dalrovia.game.millebornes.web.controller.dto;

public class MergeUsers {
	private long m_id1;
	private long m_id2;
	private boolean m_confirmed;
	
	public long getId1() {
		return m_id1;
	}
	
	public void setId1(long id1) {
		this.m_id1 = id1;
	}
	
	public long getId2() {
		return m_id2;
	}
	
	public void setId2(long id2) {
		this.m_id2 = id2;
	}
	
	public boolean isConfirmed() {
		return m_confirmed;
	}
	
	public void setConfirmed(boolean confirmed) {
		this.m_confirmed = confirmed;
	}
}
