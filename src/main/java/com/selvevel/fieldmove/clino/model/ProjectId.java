/*
 * Wraps a project's integer id and sorts higher ids first, so 7 comes before 3.
 */
package com.selvevel.fieldmove.clino.model;

public class ProjectId implements Comparable<ProjectId>
{
	public ProjectId(int id) { this.id = id; }
	public final int id;
	
	@Override
	public int compareTo(ProjectId another) 
	{
		return another.id - this.id; // descending by id
	}
}
