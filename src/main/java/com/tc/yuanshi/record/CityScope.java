/*
 * Plain holder for a city's id, name and bounding box, with every field set at once by the
 * constructor.
 */
package com.tc.yuanshi.record;

/**
 * The box of latitudes and longitudes that a city covers.
 */
public class CityScope {
	public int id;
	public String name;
	/**
	 * maxla and minla bound the latitude, and maxlo and minlo bound the longitude; the constructor
	 * takes each maximum before its minimum, so swapping arguments compiles but inverts the box.
	 */
	public float maxla;
	public float minla;
	public float maxlo;
	public float minlo;

	public CityScope(int id, String name, float maxla, float minla, float maxlo, float minlo) {
		this.id = id;
		this.name = name;
		this.maxla = maxla;
		this.minla = minla;
		this.maxlo = maxlo;
		this.minlo = minlo;
	}
}
