/*
 * Pairs a content item with its distance from the related item and its distance from the track.
 */
package it.drabevan.sybelix.grlib.model;

import java.io.Serializable;

public class MNeighboor implements Serializable {
	public MBase content;
	public double distanceFromRelated, distanceFromTrack;

	public MNeighboor(MBase content, double distanceFromRelated, double distanceFromTrack) {
		this.content = content;
		this.distanceFromRelated = distanceFromRelated;
		this.distanceFromTrack = distanceFromTrack;
	}
}
