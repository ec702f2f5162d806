/*
 * Holds the looks of the skinned widgets. ProgressSkin gives a progress bar three regions, drawn
 * either all from images or all from colors, and ButtonSkin gives an image button its one image.
 * Each ProgressSkin constructor fills one family and leaves the other null, and isImage tells the
 * drawing code which family to read.
 */
package com.renrilin.swt.component;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * The looks of the skinned widgets.
 */
public class ImageSkin {

	/**
	 * The look of a {@link ProgressBar}: the done part (foreground), the rest (background) and the indeterminate state,
	 * each either an image or a color.
	 */
	public static class ProgressSkin {
		private final Image foregroundImage;
		private final Image backgroundImage;
		private final Image indeterminateImage;
		private final Color foregroundColor;
		private final Color backgroundColor;
		private final Color indeterminateColor;

		/**
		 * The system's selection color on gray, with a darker gray when indeterminate.
		 */
		public ProgressSkin() {
			// Reads system colors from the current display, so this constructor must run on the UI
			// thread, where Display.getCurrent is not null; system colors belong to the display
			// and are not disposed by the caller.
			this(Display.getCurrent().getSystemColor(SWT.COLOR_LIST_SELECTION),
				Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW),
				Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY));
		}

		public ProgressSkin(Color foreground, Color background, Color indeterminate) {
			this.foregroundColor = foreground;
			this.backgroundColor = background;
			this.indeterminateColor = indeterminate;
			this.foregroundImage = null;
			this.backgroundImage = null;
			this.indeterminateImage = null;
		}

		public ProgressSkin(Image foreground, Image background, Image indeterminate) {
			this.foregroundImage = foreground;
			this.backgroundImage = background;
			this.indeterminateImage = indeterminate;
			this.foregroundColor = null;
			this.backgroundColor = null;
			this.indeterminateColor = null;
		}

		/**
		 * Only the foreground image is checked: an image skin built with a null foreground reads
		 * as a color skin, and all its colors are null.
		 */
		public boolean isImage() {
			return foregroundImage != null;
		}

		public Image getForegroundImage() {
			return foregroundImage;
		}

		public Image getBackgroundImage() {
			return backgroundImage;
		}

		public Image getIndeterminateImage() {
			return indeterminateImage;
		}

		public Color getForegroundColor() {
			return foregroundColor;
		}

		public Color getBackgroundColor() {
			return backgroundColor;
		}

		public Color getIndeterminateColor() {
			return indeterminateColor;
		}
	}

	/**
	 * The look of an {@link ImageButton}: its image.
	 */
	public static class ButtonSkin {
		/**
		 * Nothing here disposes the image; it stays with whoever created it.
		 */
		private final Image image;

		public ButtonSkin(Image image) {
			this.image = image;
		}

		public Image getImage() {
			return image;
		}
	}
}
