/*
 * Edits the license key and, when asked, the authority server's primary and secondary addresses.
 * The license is read from the LicenseModel and the authority from the ConfigModel of the AppModel
 * singleton. revert fills the fields from the models, and the isModified checks compare the
 * trimmed field texts with those same models. validate reports a blank primary address only when
 * the addresses were changed, and addListeners hands its listeners to the portlet's form.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.Errors;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;

import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The license part of the account tab: the license (its name), the license key, and optionally the addresses of the
 * authority server (from the config). The key and the addresses can be changed; the tab puts them into the submit.
 */
public class SettingsAccountLicensePortlet extends StyleableGroup {

	private final LicenseModel licenseModel;
	private final ConfigModel configModel;
	private final CPGridFormBuilder form;
	private final Label name;
	private final Text key;
	/**
	 * Both address fields are null when showServer is false, and each method that uses them checks
	 * for null first.
	 */
	private final Text primaryAddress;
	private final Text secondaryAddress;

	/**
	 * @param showServer
	 *            whether the authority server's addresses show
	 */
	public SettingsAccountLicensePortlet(Composite parent, SettingsAccountTab tab, boolean showServer) {
		super(parent, "Settings.Account.license");
		AppModel app = AppModel.getInstance();
		licenseModel = app.getLicenseModel();
		configModel = app.getConfigModel();
		setFillColor(CPColor._CommonColor.WHITE);
		setTitleFont(CPFont.PORTLET_TITLE);
		setTitleColor(CPColor.PORTLET_TITLE);
		setBorderColor(CPColor.PORTLET_BORDER);
		setBorderWidth(1);
		setTitle(getString("title"));

		form = new CPGridFormBuilder(this);
		form.layout().columns(2).margin(CPLayout.Portlet.MARGINS);
		form.createLabel("name");
		name = form.createLabel();
		form.layout(name).fill(true, false);
		form.createLabel("key");
		key = form.createTextInput();
		form.layout(key).fill(true, false);
		if (showServer) {
			form.createLabel("server.primary");
			primaryAddress = form.createTextInput();
			form.layout(primaryAddress).fill(true, false);
			form.createLabel("server.secondary");
			secondaryAddress = form.createTextInput();
			form.layout(secondaryAddress).fill(true, false);
		} else {
			primaryAddress = null;
			secondaryAddress = null;
		}
		// Fills the fields at once, so a new portlet shows the current model values without
		// another call.
		revert();
	}

	public void addListeners(FormEvent.Listener... listeners) {
		form.addListeners(listeners);
	}

	private AuthorityLocation getAuthority() {
		ServiceConfig config = configModel.getConfig();
		// Returns null when no config is loaded; callers then show and compare empty addresses.
		return config != null ? config.servicePeer.authority.getValue() : null;
	}

	/**
	 * Shows the models' values again.
	 */
	public void revert() {
		// An unauthorized license shows no name, even if the model holds one.
		SWTUtil.setText(name, licenseModel.isAuthorized() ? licenseModel.getName() : "");
		SWTUtil.setText(key, licenseModel.getKey());
		AuthorityLocation authority = getAuthority();
		if (primaryAddress != null) {
			SWTUtil.setText(primaryAddress, authority != null ? authority.getFullAddress() : "");
			SWTUtil.setText(secondaryAddress, authority != null ? authority.getSecondaryAddress() : "");
			// A locked authority setting keeps the address fields visible but disabled. The lock
			// is read again on every revert.
			boolean locked = configModel.getConfig() != null && configModel.getConfig().servicePeer.authority.isLocked();
			primaryAddress.setEnabled(!locked);
			secondaryAddress.setEnabled(!locked);
		}
	}

	public boolean isModified() {
		return isKeyModified() || isConfigModified();
	}

	public boolean isKeyModified() {
		// The model key counts as null when LangUtils.hasValue rejects it, matching the null that
		// getKey returns for a blank field, so a key without a value on both sides is not a
		// change.
		return !LangUtils.equals(getKey(), LangUtils.hasValue(licenseModel.getKey()) ? licenseModel.getKey() : null);
	}

	/** The key typed; null when blank. */
	public String getKey() {
		String value = key.getText().trim();
		// The text is trimmed, so a field holding only spaces counts as no key.
		return value.length() > 0 ? value : null;
	}

	/** Whether the authority's addresses were changed. */
	public boolean isConfigModified() {
		// Without the address fields there is nothing that could have changed.
		if (primaryAddress == null) {
			return false;
		}
		AuthorityLocation authority = getAuthority();
		String primary = authority != null ? authority.getFullAddress() : "";
		// A null secondary address compares as empty, matching a blank field.
		String secondary = authority != null && authority.getSecondaryAddress() != null ? authority
			.getSecondaryAddress() : "";
		// The fields are trimmed before the comparison, so " host " typed over a stored "host" is
		// not a change.
		return !primary.equals(getServerPrimaryAddress()) || !secondary.equals(getServerSecondaryAddress());
	}

	public String getServerPrimaryAddress() {
		// Returns empty rather than null when the address fields are hidden.
		return primaryAddress != null ? primaryAddress.getText().trim() : "";
	}

	public String getServerSecondaryAddress() {
		return secondaryAddress != null ? secondaryAddress.getText().trim() : "";
	}

	/**
	 * A changed authority needs its primary address.
	 */
	public void validate(Set<CPErrors.Error> errors) {
		// The check runs only when the addresses differ from the config, so an unchanged empty
		// authority passes validation.
		if (isConfigModified() && !LangUtils.hasValue(getServerPrimaryAddress())) {
			errors.add(new CPErrors.Error(Errors.DesktopError.BLANK_SERVER_ADDRESS));
		}
	}
}
