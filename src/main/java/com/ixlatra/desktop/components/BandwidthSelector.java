/*
 * Keeps a read-only combo and a parallel list of rates, so the combo's index i always names
 * rates.get(i). The fixed rates come first, with 0 selected; setRate appends any other rate to
 * both.
 */
package com.ixlatra.desktop.components;

import com.renrilin.swt.component.AppComposite;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * A choice of bandwidth limit (kilobits per second; 0 is no limit). A rate not in the list (set in the config)
 * joins it. Its selection listeners hear of a change.
 */
public class BandwidthSelector extends AppComposite {

	private static final float[] RATES = { 0, 64, 128, 256, 512, 1000, 2000, 5000, 10000, 50000 };

	private final Combo combo;
	/**
	 * Kept in the same order and at the same length as the combo's items; add is the only method
	 * that grows either.
	 */
	private final List<Float> rates = new ArrayList<Float>();

	public BandwidthSelector(Composite parent, String name) {
		super(parent, BandwidthSelector.class.getSimpleName(), SWT.NONE);
		setLayout(new FillLayout());
		combo = new Combo(this, SWT.READ_ONLY);
		combo.setToolTipText(name);
		for (float r : RATES) {
			add(r);
		}
		combo.select(0);
	}

	private void add(float rate) {
		rates.add(rate);
		// Labels: 0 shows the unlimited text, rates of 1000 and up are shown in Mbps (2000 gives
		// 2.0 Mbps), and lower rates as whole kbps (64 gives 64 kbps).
		combo.add(rate == 0 ? getString("unlimited") : getString("rate", rate >= 1000 ? (rate / 1000) + " Mbps"
			: (int) rate + " kbps"));
	}

	public Combo getCombo() {
		return combo;
	}

	public float getRate() {
		int i = combo.getSelectionIndex();
		// No selection reads as 0, the no-limit rate.
		return i >= 0 ? rates.get(i) : 0;
	}

	public void setRate(float rate) {
		// indexOf compares boxed Floats by value, so 512 finds the listed 512; an unlisted rate
		// such as 300 becomes a new last item and is selected.
		int i = rates.indexOf(rate);
		if (i < 0) {
			add(rate);
			i = rates.size() - 1;
		}
		combo.select(i);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		combo.setEnabled(enabled);
	}

	@Override
	public boolean isEnabled() {
		return combo.isEnabled();
	}
}
