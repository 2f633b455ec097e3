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
		portrait.left = 0;
		portrait.top = 0;
		portrait.right = 0;
		portrait.bottom = 0;
		landscape.left = 0;
		landscape.top = 0;
		landscape.right = 0;
		landscape.bottom = 0;
	}
	public Bounds portrait;
	public Bounds landscape;
	public boolean hasSecondary;

	/** Returns true if the specified Layout2 is the same as this one. */
	public boolean matchesLayout(Layout2 layout)
	{
		if(layout == null) return false; // short circuit when one is null
		return (layout.hasSecondary == this.hasSecondary) &&
		   (layout.portrait.left == this.portrait.left) &&
		   (layout.portrait.top == this.portrait.top) &&
		   (layout.portrait.right == this.portrait.right) &&
		   (layout.portrait.bottom == this.portrait.bottom) &&
		   // if this layout does not have secondary bounds, other should not
		   // as well so always return true is hasSecondary is false
		   (!this.hasSecondary || (
					(layout.landscape.left == this.landscape.left) &&
					(layout.landscape.top == this.landscape.top) &&
					(layout.landscape.right == this.landscape.right) &&
					(layout.landscape.bottom == this.landscape.bottom)
		   ));
	}
}
