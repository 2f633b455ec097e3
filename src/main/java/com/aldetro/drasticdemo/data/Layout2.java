package com.aldetro.drasticdemo.data;

/**
 * A pair of screen rectangles, for portrait and landscape, both created zeroed.
 */
public class Layout2
{
	public Layout2()
	{
		portrait = new Bounds();
		landscape = new Bounds();
		portrait.x = 0;
		portrait.y = 0;
		portrait.width = 0;
		portrait.height = 0;
		landscape.x = 0;
		landscape.y = 0;
		landscape.width = 0;
		landscape.height = 0;
	}
	public Bounds portrait;
	public Bounds landscape;
	public boolean hasSecondary;

	/** Returns true if the specified Layout2 is the same as this one. */
	public boolean matchesLayout(Layout2 layout)
	{
		if(layout == null) return false; // short circuit when one is null
		return (layout.hasSecondary == this.hasSecondary) &&
		   (layout.portrait.x == this.portrait.x) &&
		   (layout.portrait.y == this.portrait.y) &&
		   (layout.portrait.width == this.portrait.width) &&
		   (layout.portrait.height == this.portrait.height) &&
		   // if this layout does not have secondary bounds, other should not
		   // as well so always return true is hasSecondary is false
		   (!this.hasSecondary || (
					(layout.landscape.x == this.landscape.x) &&
					(layout.landscape.y == this.landscape.y) &&
					(layout.landscape.width == this.landscape.width) &&
					(layout.landscape.height == this.landscape.height)
		   ));
	}
}
