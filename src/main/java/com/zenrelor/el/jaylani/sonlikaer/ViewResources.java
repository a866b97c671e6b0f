package com.zenrelor.el.jaylani.sonlikaer;

/**
 * Styleable arrays of the app's custom views.
 */
final class ViewResources {
	// =================================================================
	// NESTED CLASSES
	// =================================================================
	static final class Styleable {
		// Views read their attributes through here rather than R, so they name no generated class.
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
	// =================================================================
}
