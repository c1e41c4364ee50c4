/*
 * Describes an area with its identity, texts, URLs and token, plus flags for which content kinds
 * it offers. Flags start true except hasServices, and either setFeatures overload recomputes them
 * from counts.
 */
package it.drabevan.sybelix.grlib.model;

import it.drabevan.sybelix.grlib.GRUtils;

import java.io.Serializable;

public class MComprensorio implements Serializable {

	public final String pk, name, image, description, infoUrl, baseUrl, token;

	public boolean hasMap, hasTours, hasRoutes, hasSAs, hasPOIs, hasServices;

	public MComprensorio(String pk, String name, String image, String description, String infoUrl, String baseUrl, String token) {
		this.pk = pk;
		this.name = name;
		this.image = image;
		this.description = description;
		this.infoUrl = infoUrl;
		this.baseUrl = baseUrl;
		this.token = token;

		// init base data
		hasMap = hasTours = hasRoutes = hasSAs = hasPOIs = true;
        hasServices = false;
	}

	public MComprensorio(String pk, String name, String image, String description, String baseUrl) {
		this(pk, name, image, description, "", baseUrl, null);
	}

	/**
	 * Map exists if either map count is positive, routes if either track count is; hasServices
	 * keeps its current value.
	 */
	public void setFeatures(int geohubRouteCount, int geohubMapCount, int vgiMapCount, int geohubTrackCount, int vgiTrackCount, int vgiSACount, int vgiPoiCount) {
		hasMap = (geohubMapCount > 0 || vgiMapCount > 0);
		hasSAs = vgiSACount > 0;
		hasPOIs = vgiPoiCount > 0;
		hasTours = geohubRouteCount > 0;
		hasRoutes = geohubTrackCount > 0 || vgiTrackCount > 0;
	}

	/**
	 * Map exists when there are tours or routes, so tourCount 0 with routeCount 3 gives hasMap
	 * true and hasTours false.
	 */
	public void setFeatures(int tourCount, int routeCount, int saCount, int poiCount, int serviceCount) {
		hasMap = (tourCount > 0 || routeCount > 0);
		hasSAs = saCount > 0;
		hasPOIs = poiCount > 0;
        hasServices = serviceCount > 0;
		hasTours = tourCount > 0;
		hasRoutes = routeCount > 0;
	}

	public String url() {
		return GRUtils.fromBaseURLToFullURL(baseUrl);
	}

}
