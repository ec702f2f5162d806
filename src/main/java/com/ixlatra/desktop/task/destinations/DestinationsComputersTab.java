/*
 * A destinations tab that lists only the user's own computers. It shows numbered help steps with a
 * start-backup button, and a top-right form for renaming or deleting the selected computer. The
 * base tab drives it through hooks: createTopRight builds the form once, and updateTopRight
 * rebinds it on each selection. isModified, validate, save and revert serve the edit cycle.
 * Deleting sends a cloned computer marked deleted through saveDestination, with this tab as the
 * request context.
 */
package com.ixlatra.desktop.task.destinations;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.components.CPMessageBox;
import com.ixlatra.desktop.components.ComputerList;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.MessageBox;
import com.renrilin.swt.component.TextComposite;
import com.renrilin.swt.form.ModelFormFieldText;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.Set;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

@SuppressWarnings("nls")
public class DestinationsComputersTab extends AbstractDestinationsTab {

    private static final Logger log = Logger.getLogger(DestinationsComputersTab.class.getName());

    /**
     * Stays null until createHelpComposite runs, which is why handleComputerSelected checks for
     * null and disposal first.
     */
    private Button startBackupButton;
    private CPGridFormBuilder computerForm; // top-right
    private Label nameLabel;
    private ModelFormFieldText<ComputerModel> name;
    private Button deleteComputerButton;

    public DestinationsComputersTab(Composite parent) {
        super(parent, "Destinations.Computers");
    }

    @Override
    protected ComputerList.IComputerListFilter getComputerListFilter() {
        // Only computers for which isOwn() is true appear in this tab's list.
        return new ComputerList.IComputerListFilter() {
            @Override
            public boolean isIncluded(ComputerModel c) {
                return c.isOwn();
            }
        };
    }

    @Override
    public AppComposite createHelpComposite(ComputerModel selectedComputer) {
        @SuppressWarnings("hiding")
        final DestinationsComputersTab self = this;

        // Create Help Composite
        AppComposite help = new AppComposite(bottom, getId(), SWT.NONE);
        CPGridFormBuilder lForm = new CPGridFormBuilder(help);

        // Help Title
        Label lbl = lForm.createLabel("helpTitle");
        lForm.layout(lbl).fill(true, false).span(3);
        lbl.setFont(CPFont.TASK_TAB);
        // The title colour depends on whether the client is the pro variant.
        lbl.setForeground(AppModel.getInstance().isProClient() ? CPColor.LOGIN_TITLE_BLUE : CPColor.LOGIN_TITLE_GREEN);

        // Step One
        lbl = lForm.createLabel("Global.list.one");
        // Step numbers one and two are top-aligned so they sit level with the first line of text
        // that may wrap; step three is centred because its row also holds the button.
        lForm.layout(lbl).align(SWT.DEFAULT, SWT.TOP);

        String appName = getString("application.name");
        String email = SocialNetworkModel.getInstance().getMyUser().getEmail(); // Email address of logged in user
        TextComposite txt = lForm.createTextComposite("helpStep1", appName, email);
        lForm.layout(txt).fill(true, false).span(2);

        // Step Two
        lbl = lForm.createLabel("Global.list.two");
        lForm.layout(lbl).align(SWT.DEFAULT, SWT.TOP);

        lbl = lForm.createLabel("helpStep2");
        lForm.layout(lbl).fill(true, false).span(2);

        // Step Three
        lbl = lForm.createLabel("Global.list.three");
        lForm.layout(lbl).align(SWT.DEFAULT, SWT.CENTER);

        lbl = lForm.createLabel("helpStep3");
        lForm.layout(lbl).align(SWT.DEFAULT, SWT.CENTER);

        // Start backup button
        startBackupButton = lForm.createButton("button.startBackup");
        startBackupButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                self.clickStartBackup();
            }
        });

        // Three columns: the step number, then either text spanning two cells or, in step three,
        // text plus the start-backup button.
        lForm.layout().compact().columns(3).spacing(4, 8);
        layout(true, true);

        return help;
    }

    @Override
    public void handleComputerSelected(ComputerModel lComputer) {
        super.handleComputerSelected(lComputer);
        if (startBackupButton != null && !startBackupButton.isDisposed()) {
            // Enabled only when a computer is selected and it is not the machine the client runs
            // on.
            startBackupButton.setEnabled(lComputer != null && !lComputer.isSelf());
        }
    }

    @Override
    protected void createTopRight(AppComposite composite) {
        @SuppressWarnings("hiding")
        final DestinationsComputersTab self = this;

        computerForm = new CPGridFormBuilder(composite);
        if (SystemProperties.isOs(Os.Macintosh)) {
            computerForm.getComposite().setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
        }
        // Registers this tab for the form's events.
        computerForm.addListeners(new FormEvent.Listener[] { this });

        // Name
        nameLabel = computerForm.createLabel("Global.nameLabel");
        Text nameText = computerForm.createTextInput(200);
        // Caps the name field at 30 characters.
        new TextFilter(nameText).setMaxChars(30);
        // Created with no model; updateTopRight binds it to the selected computer and reads
        // getDisplayName() from it.
        name = new ModelFormFieldText<ComputerModel>(null, nameText) {
            @Override
            protected String getValueFromModel(ComputerModel model) {
                return model.getDisplayName();
            }
        };

        deleteComputerButton = computerForm.createButton("deleteComputer");
        deleteComputerButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                self.clickDeleteComputer();
            }
        });

        layoutTopRightControls();
    }

    private void layoutTopRightControls() {
        // Layout the whole settings form
        computerForm.layout().compact().columns(2).spacing(4).margin(45, 20, 0, 0);

        computerForm.layout(nameLabel).align(SWT.RIGHT, SWT.CENTER);
        computerForm.layout(name.getControl()).fill(true, false);
        computerForm.layout(deleteComputerButton).span(2).align(SWT.RIGHT, SWT.DEFAULT);

        layout(true, true);
    }

    /**
     * With no selection the name field and delete button are hidden, then the form is laid out
     * again to match.
     */
    @Override
    protected void updateTopRight(ComputerModel lComputer) {
        name.setModel(lComputer);
        nameLabel.setVisible(lComputer != null);
        name.getControl().setVisible(lComputer != null);
        deleteComputerButton.setVisible(lComputer != null);
        layoutTopRightControls();
    }

    @Override
    protected boolean isModified() {
        // The name field is null before createTopRight, and in that case the tab reports no
        // changes.
        boolean nameChanged = name != null ? name.isModified() : false;
        return nameChanged;
    }

    @Override
    protected void save(Computer c) {
        // Copies the edited name into the Computer object that the caller is about to save.
        c.setName(name.getValue());
    }

    @Override
    protected void revert() {
        name.update(true);
    }

    @Override
    protected void validate(Set<CPErrors.Error> errors) {
        // A blank name adds a BLANK_NAME error with no message arguments.
        if (name.isEmpty()) {
            // the computer name is required
            errors.add(new CPErrors.Error(CPErrors.Global.BLANK_NAME, new String[0]));
        }
    }

    /**
     * Uses the current selection, confirms with an OK/Cancel box, and on OK marks a clone of the
     * computer as deleted before sending it. The loading state is set first, and the reply is
     * matched by this tab as context.
     */
    protected void clickDeleteComputer() {
        ComputerModel cm = getSelected();
        log.info("User clicked 'Delete Computer' for guid=" + cm.getGuid());

        // Set all text
        String title = getString("warning.message.title");
        String msg = getString("removeMessage");

        // Open it
        final CPMessageBox messageBox = new CPMessageBox(getShell());
        messageBox.setTitle(title).setMessage(msg).setButtonStyle(MessageBox.ButtonStyle.OKCANCEL).setReverse(true);
        messageBox.open();

        final MessageBox.ButtonId result = messageBox.getResult();
        if (result == MessageBox.ButtonId.OK) {
            Computer c = (Computer) cm.getComputerObject().clone();
            c.setDeleted(true);
            submitForm.setLoading();
            Services.getInstance().saveDestination(c.getGuid(), c, null, null, false, this);
        }
    }

}
