/*
 * Immutable, serializable tour summary holding its key, slug, name, description and category as
 * plain strings, with no geometry or track details.
 */
package it.drabevan.sybelix.grlib.model.lites;

import java.io.Serializable;

public class MTourLite implements Serializable {
	public final String pk;
	public final String slug;
	public final String name;
	public final String description;
	public final String category;

	public MTourLite(String pk, String slug, String name, String description, String category) {
		this.pk = pk;
		this.slug = slug;
		this.name = name;
		this.description = description;
		this.category = category;
	}
}
