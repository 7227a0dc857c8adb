/*
 * JPA entity, stored under the entity name UserGroup, for a named set of users. Names must be
 * unique, non-null and at most 20 characters.
 */
package net.dalrovia.game.millebornes.web.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A named group of users.
 * 
 */
@Entity(name="UserGroup")
public class Group 
{
	@Id @GeneratedValue(strategy = GenerationType.TABLE) private long id;
    @Column(unique=true,nullable=false,length=20) private String groupName;
    
    public final String getGroupName() {
		return groupName;
	}
	public final void setGroupName(String name) {
		this.groupName = name;
	}
	public final long getId() {
		return id;
	}

	public Group() {
    }
    
    public Group(String name) {
		this.groupName = name;
	}
    
    public String toString() {
		return groupName;
	}
    
    /**
     * Equality and hash depend only on groupName and ignore the generated id. Two unsaved groups
     * with the same name are equal, and a null name matches only another null name.
     */
    public int hashCode() {
    	return (groupName == null) ? 0 : groupName.hashCode();
    }
    
    public boolean equals(Object obj) {
    	if (obj instanceof Group) {
    		Group group = (Group)obj;
    		return (groupName == null) ? group.groupName == null : groupName.equals(group.groupName);
    	} else {
    		return false;
    	}
    }
}
