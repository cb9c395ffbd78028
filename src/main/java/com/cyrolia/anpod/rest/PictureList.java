/*
 * Holds the JSON object whose "pictures" array Jackson maps into a list of Picture models.
 */
package com.cyrolia.anpod.rest;

import com.cyrolia.anpod.model.Picture;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class PictureList {

	@JsonProperty("pictures")
	public List<Picture> pictures;

	@Override
	public String toString() {
		return "PictureList [pictures=" + pictures + "]";
	}
}
