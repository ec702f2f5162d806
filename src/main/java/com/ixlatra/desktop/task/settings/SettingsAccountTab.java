/*
 * Builds the account settings tab. It has a personal panel (first and last name, a username or
 * email row, an optional separate email row, a change-password button and an account link), a
 * license portlet, and a footer showing the product version and this computer's GUID. The tab
 * observes the user, license and computer models, and their updates fill the fields and decide
 * which rows and controls show. The caller drives it through validate, isModified, save and
 * revert, and save copies edited values into the user and config objects carried by the submit
 * event. Change-password clicks leave the tab as a ChangePasswordEvent sent to listeners
 * registered through addListeners.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.CPVersion;
import com.ixlatra.common.User;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.desktop.AppTimer;
import com.ixlatra.desktop.actions.LaunchBrowserAction;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.Errors;
import com.ixlatra.service.CPText;
import com.renrilin.event.IListener;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.LabeledText;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.validation.rules.EmailRule;
import com.renrilin.validation.rules.InetAddressRule;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

public class SettingsAccountTab extends AppComposite implements ISettingsTab {
    private static final Logger log = Logger.getLogger(SettingsPanel.class.getName());

    /**
     * Pixel width hint for the name label in the first column of the personal form.
     */
    private static final int LABEL_WIDTH = 70;

    /**
     * Set from the channelPartner argument; it picks the label of the username row, whether a
     * separate email row can appear, and which error a non-email username produces.
     */
    private final boolean proClient;

    private final LicenseModel licenseModel;
    private final UserModel user;
    private final SocialNetworkModel social;

    private final CPGridFormBuilder form;

    /**
     * Link whose markup comes from the "Settings.Account.url" resource string; clicking an anchor
     * opens its target in a browser.
     */
    private final Link accountLink;
    private final CPGridFormBuilder personalForm;
    private final CPGridFormBuilder nameForm;
    private final LabeledText firstName;
    private final LabeledText lastName;
    private final Text username;
    private final Label emailLabel;
    private final Text email;
    private final Button changePassword;

    private SettingsAccountLicensePortlet licensePortlet;

    private GridFormBuilder otherForm;
    /**
     * Read-only field that stays empty until handleModelUpdate(ComputerModel) sees the local
     * computer.
     */
    private final Text guid;

    public SettingsAccountTab(final Composite tabFolder, final AppComposite parent, final UserModel user,
            final LicenseModel licenseModel, final ConfigModel config, final SocialNetworkModel social,
            final boolean channelPartner) {
        super(tabFolder, null, 0);

        AppTimer.begin(getClass().getSimpleName());

        setLayout(new GridLayout());

        this.user = user;
        // Registers for the user and license models and for both computer models held by the
        // social model; each update lands in the matching handleModelUpdate overload below.
        this.user.addObserver(this);

        this.licenseModel = licenseModel;
        this.licenseModel.addObserver(this);

        this.proClient = channelPartner;

        this.social = social;
        this.social.getMyComputer().addObserver(this);
        this.social.getCpc().addObserver(this);

        // The parent must implement FormEvent.Listener, or this cast throws ClassCastException;
        // every nested form gets this listener so their form events reach the parent.
        final FormEvent.Listener l = (FormEvent.Listener) parent;
        form = new CPGridFormBuilder(this);
        form.addListeners(l);
        // Mac gets a 5 pixel top margin, other systems 15; the margin order is left, top, right,
        // bottom.
        final int topMargin = SystemProperties.isOs(Os.Macintosh) ? 5 : 15;
        form.layout().margin(15, topMargin, 15, -1).spacing(5, 5);
        final StyleableGroup group = form.createStyleableGroup(null);
        group.setFillColor(CPColor._CommonColor.WHITE);
        personalForm = new CPGridFormBuilder(group);
        personalForm.addListeners(l);
        // Three columns: a fixed-width label, then inputs spanning the remaining two.
        personalForm.layout().columns(3)
            .margin(CPLayout.Portlet.MARGINS);
        form.layout(group).fill(true, false);
        group.setTitleFont(CPFont.PORTLET_TITLE);
        group.setTitleColor(CPColor.PORTLET_TITLE);
        group.setBorderColor(CPColor.PORTLET_BORDER);
        group.setBorderWidth(1);
        group.setTitle(CPText.getString("Settings.Account.personal.title"));

        final Label nameLabel = personalForm.createLabel("Settings.Account.personal.name");
        personalForm.layout(nameLabel).size(LABEL_WIDTH, -1)
            .align(-1, SWT.TOP);
        if (SystemProperties.isOs(Os.Macintosh)) {
            personalForm.layout(nameLabel).indentY(6); // For some reason this doesn't start aligned with the top form input
        }

        // A nested two-column form places first and last name side by side inside the two-column
        // span next to the name label.
        nameForm = (CPGridFormBuilder) personalForm.createForm(2);
        nameForm.addListeners(l);
        nameForm.layout().compact();
        personalForm.layout(nameForm).fill(true, false).span(2);

        firstName = nameForm.createLabeledText("Settings.Account.personal.firstName");
        nameForm.layout(firstName).fill(true, false);
        lastName = nameForm.createLabeledText("Settings.Account.personal.lastName");
        nameForm.layout(lastName).fill(true, false);
        if (!SystemProperties.isOs(Os.Macintosh)) {
            nameForm.layout(lastName).indentX(CPLayout.SPACING_TEXT);
        }

        // For non-pro clients the username is the account email, so this row is labelled as email
        // and the text field still holds the username.
        personalForm.createLabel(proClient ? "Settings.Account.personal.username" : "Settings.Account.personal.email");
        username = personalForm.createTextInput();
        personalForm.layout(username).align(SWT.FILL, -1)
            .span(2);

        // Shown or hidden by handleModelUpdate(LicenseModel); at construction it is laid out like
        // any other row.
        emailLabel = personalForm.createLabel("Settings.Account.personal.email");
        email = personalForm.createTextInput();
        personalForm.layout(email).align(SWT.FILL, -1)
            .span(2);

        // Leaves the label column empty so the button lines up under the inputs.
        personalForm.skip();
        changePassword = personalForm.createButton("Settings.Account.personal.changePassword");
        changePassword.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The tab does not change the password itself; it only notifies listeners added
                // through addListeners.
                sendEvent(new Event.ChangePasswordEvent(SettingsAccountTab.this));
            }
        });

        accountLink = personalForm.createLink("Settings.Account.url");
        accountLink.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                // In an SWT Link selection, event.text is the href of the clicked anchor, or its
                // text when there is no href.
                ActionManager.run(new LaunchBrowserAction(event.text, true));
            }
        });
        personalForm.layout(accountLink).align(SWT.END, SWT.CENTER);

        // The portlet sits in the outer form below the personal group; its modified state,
        // validation and revert are combined into this tab's methods.
        licensePortlet = new SettingsAccountLicensePortlet(form.getComposite(), SettingsAccountTab.this, true);
        licensePortlet.addListeners(l);
        form.layout(licensePortlet).fill(true, false);

        // Footer form with label and value columns for version and GUID.
        otherForm = form.createForm(2);
        otherForm.layout().margin(18, 10, 0, 0);

        if (SystemProperties.isOs(Os.Macintosh)) {
            otherForm.getComposite().setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
        }

        Label lbl = otherForm.createLabel("Settings.Account.license.version");
        otherForm.layout(lbl).size(70, -1);
        lbl = otherForm.createLabel();
        final String version = CPVersion.getProductVersionAndBuildVersion();
        lbl.setText(version);

        lbl = otherForm.createLabel("Settings.Account.license.guid");
        otherForm.layout(lbl).size(70, -1);
        guid = otherForm.createTextInputReadOnly();

        AppTimer.end(getClass().getSimpleName());
    }

    /**
     * Shows the guid of this computer.
     */
    @Override
    public void handleModelUpdate(final ComputerModel model) {
        // Only updates about this machine reach the GUID field; the string concatenation turns the
        // GUID value into text.
        if (model.isSelf()) {
            final String name = "" + model.getGuid();
            SWTUtil.setText(guid, name);
        }
    }

    @Override
    public void handleModelUpdate(final LicenseModel model) {
        // The separate email row appears only for pro clients whose usernames are not emails; for
        // example, proClient true and usernameIsAnEmail false shows it, and any other combination
        // hides it.
        final boolean includeEmail = !licenseModel.isUsernameIsAnEmail() && proClient;
        personalForm.layout(emailLabel).include(includeEmail);
        personalForm.layout(email).include(includeEmail);

        // LDAP accounts get a disabled username field and no change-password button.
        final boolean ldap = model.isLdap();
        username.setEnabled(!ldap);
        changePassword.setVisible(!ldap);

        // Relayout is needed because rows were included or excluded and a button's visibility
        // changed.
        layout(true, true);
    }

    @Override
    public void handleModelUpdate(final UserModel model) {
        if (user.isEmpty()) {
            return; // Don't want to wipe out fields already in place...
        }
        firstName.setText(user.getFirstName());
        lastName.setText(user.getLastName());
        SWTUtil.setText(username, user.getUsername());
        SWTUtil.setText(email, user.getEmail());
    }

    @Override
    public boolean isModified() {
        boolean modified = false;
        // The compound OR does not short-circuit, so the portlet's isModified runs even when the
        // user fields already differ.
        modified |= isUserModified();
        modified |= licensePortlet.isModified();
        return modified;
    }

    private boolean isUserModified() {
        boolean modified = false;
        String fname = firstName.getText();
        // Blank input is turned into null before comparing, so an empty name field is compared as
        // null against the model's first name.
        if (!LangUtils.hasValue(fname)) {
            fname = null;
        }

        modified |= !LangUtils.equals(fname, user.getFirstName());
        String lname = lastName.getText();
        if (!LangUtils.hasValue(lname)) {
            lname = null;
        }
        modified |= !LangUtils.equals(lname, user.getLastName());
        // Username and email are compared in lower case, the same form that save writes.
        final String un = SWTUtil.getTextToLower(username);
        modified |= !LangUtils.equals(un, user.getUsername());
        final String em = SWTUtil.getTextToLower(email);
        modified |= !LangUtils.equals(em, user.getEmail());
        if (modified && log.isLoggable(Level.FINEST)) {
            log.finest("User modifed");
        }
        return modified;
    }

    @Override
    public void reset() {
    }

    @Override
    public void revert() {
        // Reapplying both model updates reloads the user fields and the license-driven row
        // visibility; the user fields stay as typed when the user model is empty.
        licensePortlet.revert();
        handleModelUpdate(user);
        handleModelUpdate(licenseModel);
    }

    @Override
    public void save(final SettingsPanel.Event.SettingsSubmitEvent event) {
        // Precondition: a loaded user. With assertions enabled this fails loudly; otherwise save
        // does nothing.
        if (user == null || user.isEmpty()) {
            assert false : "Can't save until we have a user object.";
            return;
        }
        // With nothing modified the submit event is left untouched.
        if (!isModified()) {
            return;
        }

        if (isUserModified()) {
            // The event supplies the User to fill; names are trimmed, while username and email are
            // lowercased.
            final User u = event.createUser();
            final String fname = firstName.getText()
                .trim();
            u.setFirstName(fname);
            final String lname = lastName.getText()
                .trim();
            u.setLastName(lname);
            final String un = SWTUtil.getTextToLower(username);
            u.setUsername(un);
            // When usernames are emails the hidden email field is ignored and the email is set to
            // the username.
            if (!licenseModel.isUsernameIsAnEmail()) {
                final String em = SWTUtil.getTextToLower(email);
                u.setEmail(em);
            } else {
                u.setEmail(un);
            }
        }

        if (licensePortlet.isKeyModified()) {
            final String licKey = licensePortlet.getKey();
            event.setLicense(licKey);
        }

        if (licensePortlet.isConfigModified()) {
            final ServiceConfig sc = event.createConfig();
            // A locked authority is left alone; otherwise the current location is copied and only
            // its addresses are replaced before it is set back.
            if (!sc.servicePeer.authority.isLocked()) {
                final AuthorityLocation oldLoc = sc.servicePeer.authority.getValue();
                final AuthorityLocation newLoc = AuthorityLocation.copy(oldLoc);

                String primaryAddress = licensePortlet.getServerPrimaryAddress();
                // Primary and secondary addresses are both normalized with
                // InetAddressRule.getTrimmedHostPort before storing.
                primaryAddress = InetAddressRule.getTrimmedHostPort(primaryAddress);
                newLoc.setAddress(primaryAddress);
                // The secondary address is replaced only when the primary has a value; otherwise
                // the copy keeps the old secondary address.
                if (LangUtils.hasValue(primaryAddress)) {
                    String secondaryAddress = licensePortlet.getServerSecondaryAddress();
                    secondaryAddress = InetAddressRule.getTrimmedHostPort(secondaryAddress);
                    newLoc.setSecondaryAddress(secondaryAddress);
                }
                sc.servicePeer.authority.setValue(newLoc);
            }
        }

    }

    @Override
    public void validate(final Set<CPErrors.Error> errors) {
        // Same loaded-user precondition as save.
        if (user == null || user.isEmpty()) {
            assert false : "Can't save until we have a user object.";
            return;
        }
        final String un = SWTUtil.getTextToLower(username);
        final boolean usernameIsAnEmail = licenseModel.isUsernameIsAnEmail();
        // When usernames are emails the username must be a valid email, and the error is
        // USERNAME_IS_AN_EMAIL for pro clients and INVALID_EMAIL otherwise. Otherwise a blank
        // username is reported, and the email is checked only when getTextToLower returns
        // non-null.
        if (usernameIsAnEmail) {
            if (!LangUtils.hasValue(un) || !EmailRule.isValidEmail(un)) {
                final CPErrors.Login error = proClient ? CPErrors.Login.USERNAME_IS_AN_EMAIL
                        : CPErrors.Login.INVALID_EMAIL;
                errors.add(new CPErrors.Error(error));
            }
        } else {
            if (!LangUtils.hasValue(un)) {
                errors.add(new CPErrors.Error(Errors.DesktopError.BLANK_USERNAME));
            }
            final String em = SWTUtil.getTextToLower(email);
            if (em != null && !EmailRule.isValidEmail(em)) {
                errors.add(new CPErrors.Error(CPErrors.Login.INVALID_EMAIL));
            }
        }
        // The portlet adds its own errors to the same set.
        licensePortlet.validate(errors);
    }

    public interface Event {
        interface Listener {
            void handleEvent(ChangePasswordEvent e);
        }

        class ChangePasswordEvent extends com.renrilin.event.Event {
            private static final long serialVersionUID = 687381027496378732L;

            public ChangePasswordEvent(final Object source) {
                super(source);
            }
        }
    }

    @Override
    public void addListeners(final IListener... listeners) {
        for (final IListener l : listeners) {
            // Each listener is registered only for ChangePasswordEvent.
            addListener(l, Event.ChangePasswordEvent.class);
        }
    }

    @Override
    public boolean isBackupDataLost() {
        // Account settings never cause backup data to be lost.
        return false;
    }
}
