/*
 * Shows how strong a password is as a colored name label above a thin progress bar.
 * setPasswordStrength scores the text with PasswordUtil, turns the strength into a fill fraction,
 * and picks the bar skin and label color from the levels the password reaches; PasswordPrompt
 * calls it on each edit of its first field.
 */
package com.renrilin.swt.component;

import com.renrilin.auth.PasswordUtil;
import com.renrilin.auth.PasswordUtil.Strength;
import com.renrilin.swt.component.ImageSkin.ProgressSkin;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/**
 * A simple UI to communicate a passwordStrength intention. It is composed of a label and a progress indicator whose
 * value and color differs depending on the strength. The label indicates the strength by name.
 */
public class PasswordStrength extends AppComposite {

	private final Label name;
	private final ProgressBar progress;

	private final Color colorVeryWeak;
	private final Color grayBar;

	private final Color colorWeak;
	private final Color colorGood;

	private final ProgressSkin skinWeak;
	private final ProgressSkin skinGood;

	private Strength strength = Strength.VERY_WEAK;

	public PasswordStrength(AppComposite parent) {
		super(parent, null, parent.getStyle());

		colorVeryWeak = new Color(Display.getCurrent(), 127, 127, 127);
		grayBar = new Color(Display.getCurrent(), 190, 190, 190);

		colorWeak = new Color(Display.getCurrent(), 244, 180, 1);
		colorGood = new Color(Display.getCurrent(), 82, 124, 13);

		// Both skins share grayBar for the unfilled part and differ only in the filled color.
		skinWeak = new ProgressSkin(colorWeak, grayBar, colorWeak);
		skinGood = new ProgressSkin(colorGood, grayBar, colorGood);

		GridFormBuilder form = new GridFormBuilder(this);
		form.layout()
			.columns(1)
			.compact();

		name = form.createLabel();
		progress = form.createProgress();
		// The bar sits under the label with a height of 5.
		form.layout(progress)
			.span(1)
			.size(-1, 5);

		// Starts from no password, so the widget is hidden until text arrives.
		setPasswordStrength(null);
	}

	public Strength getPasswordStrength() {
		return strength;
	}

	public void setPasswordStrength(String password) {
		setVisible(LangUtils.hasValue(password));

		strength = PasswordUtil.getPasswordStrength(password);
		// The ratio stays within the 0..1 that ProgressBar asserts only while VERY_STRONG is the
		// highest ordinal; an ordinal of 2 out of 4 gives 0.5, drawn as 50 percent.
		double percent = ((double) strength.ordinal()) / Strength.VERY_STRONG.ordinal();
		progress.setPercentComplete(percent);

		if (PasswordUtil.valid(password, Strength.GOOD)) {
			progress.setSkin(skinGood);
		} else {
			progress.setSkin(skinWeak);
		}

		String nameText = getString(strength.toString());
		name.setText(nameText);
		// Three tiers: reaching GOOD uses the good color, reaching only WEAK uses the weak color,
		// and anything less is gray.
		if (PasswordUtil.valid(password, Strength.GOOD)) {
			name.setForeground(colorGood);
		} else if (PasswordUtil.valid(password, Strength.WEAK)) {
			name.setForeground(colorWeak);
		} else {
			name.setForeground(colorVeryWeak);
		}

		layout(true, true);
	}

	public static void main(String[] args) {
		AppComposite app = AppComposite.createApp();

		PasswordStrength ps = new PasswordStrength(app);
		ps.setPasswordStrength("StrongBad!");

		app.getShell().setSize(400, 300);
		app.run();
	}
}
