package com.aldetro.drasticdemo.data;

/**
 * The rectangles of the primary and the secondary screen, both created zeroed.
 */
public class ScreenRegions
{
	public ScreenRegions()
	{
		// Both rectangles always exist, so matchesLayout can read secondary even when hasSecondary
		// is false.
		primary = new Bounds();
		secondary = new Bounds();
		primary.x = 0;
		primary.y = 0;
		primary.width = 0;
		primary.height = 0;
		secondary.x = 0;
		secondary.y = 0;
		secondary.width = 0;
		secondary.height = 0;
	}
	public Bounds primary;
	public Bounds secondary;
	/**
	 * Starts false; while false, the secondary rectangle plays no part in matchesLayout.
	 */
	public boolean hasSecondary;

	/** Returns true if the specified ScreenRegions is the same as this one. */
	public boolean matchesLayout(ScreenRegions layout)
	{
		if(layout == null) return false; // short circuit when one is null
		// hasSecondary must match first, so when both lack a secondary screen any leftover
		// secondary values are ignored.
		return (layout.hasSecondary == this.hasSecondary) &&
		   (layout.primary.x == this.primary.x) &&
		   (layout.primary.y == this.primary.y) &&
		   (layout.primary.width == this.primary.width) &&
		   (layout.primary.height == this.primary.height) &&
		   // if this layout does not have secondary bounds, other should not
		   // as well so always return true is hasSecondary is false
		   (!this.hasSecondary || (
					(layout.secondary.x == this.secondary.x) &&
					(layout.secondary.y == this.secondary.y) &&
					(layout.secondary.width == this.secondary.width) &&
					(layout.secondary.height == this.secondary.height)
		   ));
	}
}
