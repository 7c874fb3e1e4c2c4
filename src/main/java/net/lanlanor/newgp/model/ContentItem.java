/*
 * Plain public fields with no checks; ContentFragment's handler fills them from JSON, and the
 * header row leaves them at their defaults.
 */
package net.lanlanor.newgp.model;

/**
 * One row of the recommended-content list, read from a getRecommendList answer. Row 0 of the
 * list is an empty item that stands for the shortcut/search header.
 */
public class ContentItem {
	public int id;
	public String title;
	public String summary;
	public String imageUrl;
	public int playFlag;
	public int playtimes;
	public int upCount;
	public int downCount;
}
