/*
 * Adds creators for desktop-specific controls on top of the base form builder. Each creates the
 * control on the form's composite and passes it through add, so it gets the form's layout handling
 * like the base controls.
 */
package com.ixlatra.desktop.layout;

import com.ixlatra.desktop.components.FileLink;
import com.ixlatra.desktop.utils.CPImage;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.ImageButton;
import com.renrilin.swt.component.ImageSkin;
import com.renrilin.swt.component.ProgressBar;
import com.renrilin.swt.layout.FormBuilder;

/**
 * The desktop's attachment form: a {@link FormBuilder} that also makes the desktop's file links, image buttons and
 * skinned progress bars.
 */
public class CPFormBuilder extends FormBuilder {

	public CPFormBuilder(AppComposite composite) {
		super(composite);
	}

	public FileLink createFileLink() {
		// add hands back the control it was given, so callers get the typed control.
		return add(new FileLink(getComposite()));
	}

	public ImageButton createImageButton(ImageSkin.ButtonSkin skin) {
		return add(new ImageButton(getComposite(), skin));
	}

	/**
	 * An image button with the skin of the name.
	 */
	public ImageButton createImageButton(String skinName) {
		// Looks up the skin by name and then takes the same path as the skin overload.
		return createImageButton(CPImage.getButtonSkin(skinName));
	}

	/**
	 * A progress bar with the active skin.
	 */
	public ProgressBar createProgress() {
		// Always uses the skin named "progress_active"; pass a skin to get any other look.
		return createProgress(CPImage.getProgressSkin("progress_active"));
	}

	public ProgressBar createProgress(ImageSkin.ProgressSkin skin) {
		ProgressBar bar = add(new ProgressBar(getComposite()));
		// The skin is set after add, so the bar is already placed when it is skinned.
		bar.setSkin(skin);
		return bar;
	}
}
