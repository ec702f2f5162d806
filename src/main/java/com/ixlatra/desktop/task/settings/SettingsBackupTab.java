/*
 * Edits backup sets as a settings tab: it keeps an "original" copy of each set as last read from
 * the config and a separate "modified" copy that the user edits, and on save it writes the
 * modified copies into the submitted config. The tab observes ConfigModel, LicenseModel and its
 * own BackupSetConfigModel, and has a handleModelUpdate overload for each. Config updates are
 * merged item by item into both copies and then rebuild the list of sets. Selecting a list entry
 * loads that set into the shared current-set model, which the files portlet, destinations portlet
 * and dialogs also edit. Schedule and scan controls are copied back into the set only by
 * updateSetConfig, so it must run before the selection changes and before saving.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.desktop.AppTimer;
import com.ixlatra.desktop.actions.LaunchBrowserAction;
import com.ixlatra.desktop.components.CPMessageBox;
import com.ixlatra.desktop.components.Spinner;
import com.ixlatra.desktop.form.ConfigFormFieldRunWindow;
import com.ixlatra.desktop.form.ConfigFormFieldSpinner;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.BackupSetConfigModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.task.backup.DestinationParent;
import com.ixlatra.desktop.task.backup.FilesToBackupComposite;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.service.CPText;
import com.renrilin.backup.C42PermissionBackup;
import com.renrilin.backup.RunWindow;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.BackupSetsConfigMap;
import com.renrilin.backup.config.DestinationConfig;
import com.renrilin.config.ConfigItem;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.io.path.PathSet;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.MessageBox;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.form.ConfigFormFieldText;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SettingsBackupTab extends AppComposite implements ISettingsTab {

    private final static Logger log = Logger.getLogger(SettingsBackupTab.class.getName());

    /**
     * Fixed width for the label column of the bottom form, so the schedule, scan, versioning,
     * exclusions, advanced and enable rows line up.
     */
    public static final int LABEL_WIDTH = 150;

    /**
     * Parallel to the items of setsList: the id at index i belongs to the list entry at index i.
     * getBackupSet and select rely on this pairing, so both are always cleared and refilled
     * together.
     */
    final List<Long> setIds = new ArrayList<Long>();

    /**
     * Ids of sets the user removed but has not yet saved. A config update drops ids the config no
     * longer contains, and keeps unlocked sets in this set out of modifiedSets.
     */
    private final Set<Long> deletedSets = new HashSet<Long>();

    /**
     * Baseline values as last read from the config. isModified compares against it, and
     * updateConfigItem uses it to tell whether the user has changed an item.
     */
    private BackupSetsConfigMap originalSets = new BackupSetsConfigMap();

    /**
     * The user-editable copies and the sets written on save. Each entry must be a different object
     * from its originalSets entry, which validate asserts.
     */
    private BackupSetsConfigMap modifiedSets = new BackupSetsConfigMap();

    /**
     * Holds the set currently shown in the form. The files portlet, destinations portlet and the
     * versioning, exclusions and advanced dialogs all edit this same model.
     */
    private final BackupSetConfigModel currentSetModel = new BackupSetConfigModel();

    private final SettingsPanel settingsPanel;

    private final CPGridFormBuilder form;

    private final GridFormBuilder topForm;

    private final org.eclipse.swt.widgets.List setsList;

    private final CPGridFormBuilder topRightForm;

    private final ConfigFormFieldText nameField;

    private final ConfigFormFieldSpinner priorityField;

    private final GridFormBuilder buttonForm;

    private final Button createButton;

    private final Button duplicateButton;

    private final Link backupSetsPlusLink;

    private final Button deleteButton;

    private final ScrolledComposite scrolled;

    private final AppComposite bottomComposite;

    private final GridFormBuilder bottomForm;

    private final CPGridFormBuilder filesForm;

    private final FilesToBackupComposite selectedFilesPortlet;

    private final SettingsBackupDestinationsPortlet destinationsPortlet;

    private final GridFormBuilder bottomButtonForm;

    private final Button versioningButton;

    private final Button exclusionsButton;

    private final Button advancedButton;

    private final Link advancedPlusLink;

    private final DestinationParent destinationParent = new DestinationParent( this );

    private Button enableBackupSetsButton;

    private Label enableBackupSetsLabel;

    private Link enableBackupSetsPlusLink;

    /**
     * When false, the list of sets and the files and destinations portlets are left out of the
     * layout, and the row that enables sets is shown instead.
     */
    private boolean multipleSetMode = false;

    /**
     * Set while fields are filled by code, so the priority modify listener does not treat a loaded
     * value as a user change.
     */
    private boolean ignoreEvents = false;

    /**
     * Name in the field when it last gained focus, restored if the user leaves the field empty.
     */
    private String lastKnownSetName;

    private ConfigFormFieldRunWindow scheduleField;

    private SettingsBackupScanFilesComponent scan;

    /**
     * True while wrapWeekSelector runs, so a layout triggered from inside it does not call
     * wrapWeekSelector again.
     */
    private boolean ignoreWrap;

    private StyleableGroup filesPortlet;

    public SettingsBackupTab( Composite parent, SettingsPanel listener, AppModel appModel ) {
        // The top form is built hidden and the enable-sets row built visible; layoutControls later
        // switches these by multipleSetMode.
        super( parent, "Settings.Backup", SWT.NONE );
        AppTimer.begin( getClass().getSimpleName() );

        final SettingsBackupTab self = this;
        this.settingsPanel = listener;

        // Each registration is undone by the dispose listener below, so the shared models do not
        // keep a disposed tab as an observer.
        ConfigModel.getInstance().addObserver( this );
        LicenseModel.getInstance().addObserver( this );
        this.currentSetModel.addObserver( this );
        this.addDisposeListener( new DisposeListener() {
            @Override
            public void widgetDisposed( DisposeEvent e ) {
                // stop listening to changes
                self.currentSetModel.removeObserver( self );
                ConfigModel.getInstance().removeObserver( self );
                LicenseModel.getInstance().removeObserver( self );
            }
        } );

        // Form events from this builder and the sub-forms reach the settings panel through
        // addListeners; sendModifyEvent is used after changes that bypass the bound fields.
        this.form = new CPGridFormBuilder( this );
        this.form.addListeners( listener );
        this.form.setAutoFlush( true );

        // Two columns, with the list on the left and the name and priority form on the right; the
        // button row spans both columns in layoutControls.
        this.topForm = this.form.createForm( 2 );
        this.topForm.getComposite().setBackgroundMode( SWT.INHERIT_DEFAULT );
        this.setsList = this.topForm.createList();
        this.setsList.addSelectionListener( new SelectionAdapter() {
            @Override
            public void widgetSelected( SelectionEvent e ) {
                self.handleSetSelection();
            }
        } );

        // Right top form: name and priority
        this.topRightForm = (CPGridFormBuilder) this.topForm.createForm( 2 );
        this.topRightForm.addListeners( listener );

        if ( SystemProperties.isOs( Os.Macintosh ) ) {
            this.topForm.getComposite().setBackground( CPColor.MAC_SETTINGS_BACKGROUND );
        }

        // Add the Name field
        this.topRightForm.createLabel( "name" );
        final Text txt = this.topRightForm.createTextInput();
        this.nameField = new ConfigFormFieldText( null, txt );
        // Copies each keystroke into the list entry at the selected index, so the list shows the
        // new name before saving. Nothing happens when no entry is selected.
        txt.addModifyListener( new ModifyListener() {
            @Override
            public void modifyText( ModifyEvent e ) {
                final int index = setsList.getSelectionIndex();
                if ( index >= 0 ) {
                    final String name = txt.getText();
                    setsList.setItem( index, name );
                }
            }
        } );
        // Keeps a set from ending up with an empty name: if the field is blank when focus leaves
        // and a name was known on focus gain, that name is put back.
        txt.addFocusListener( new FocusListener() {

            @Override
            public void focusLost( FocusEvent e ) {
                if ( !LangUtils.hasValue( txt.getText() ) && LangUtils.hasValue( lastKnownSetName ) ) {
                    txt.setText( lastKnownSetName );
                }
            }

            @Override
            public void focusGained( FocusEvent e ) {
                lastKnownSetName = txt.getText();
            }
        } );

        // Adding the priority spinner
        this.topRightForm.createLabel( "priority" );
        final Spinner spinner = this.topRightForm.createSpinner();
        spinner.setMaximum( 1 );
        this.priorityField = new ConfigFormFieldSpinner( null, spinner );
        // Only user edits re-balance priorities; handleSetSelection and handleModelUpdate set
        // ignoreEvents while they load a value.
        this.priorityField.getControl().addModifyListener( new ModifyListener() {
            @Override
            public void modifyText( ModifyEvent e ) {
                if ( !self.ignoreEvents ) {
                    self.handleAdjustPriority();
                }
            }
        } );

        // Buttons - Add, remove and copy
        this.buttonForm = this.topForm.createForm( 4 );
        this.createButton = this.buttonForm.createButton( "button.add" );
        this.createButton.addSelectionListener( new SelectionAdapter() {
            @Override
            public void widgetSelected( SelectionEvent e ) {
                // The list rebuild and selection happen first, and then the modify event tells the
                // panel there is an unsaved change.
                self.handleAddButtonClicked();
                self.form.sendModifyEvent( self.createButton );
            }
        } );

        this.deleteButton = this.buttonForm.createButton( "button.remove" );
        this.deleteButton.addSelectionListener( new SelectionAdapter() {
            @Override
            public void widgetSelected( SelectionEvent e ) {
                // removeButtonClicked sends its own modify event, and only after the user
                // confirms.
                self.removeButtonClicked();
            }
        } );

        this.duplicateButton = this.buttonForm.createButton( "button.copy" );
        this.duplicateButton.addSelectionListener( new SelectionAdapter() {
            @Override
            public void widgetSelected( SelectionEvent e ) {
                // Clicked the duplicate button
                self.handleCopyButtonClicked();
                self.form.sendModifyEvent( self.duplicateButton );
            }
        } );

        // Shown in place of working buttons when the licence lacks the sets permission; see
        // layoutControls.
        this.backupSetsPlusLink = this.createPlusLink( this.buttonForm );

        // Bottom Form - files, destinations, schedule/scan, advanced/versioning button
        final Shell shell = parent.getShell();
        // Vertical scroller whose content is bottomComposite. Expanding both ways makes the
        // content fill the viewport, and the minimum size decides when the scrollbar appears.
        this.scrolled = new ScrolledComposite( this, SWT.V_SCROLL );
        this.bottomComposite = new AppComposite( this.scrolled, getId(), SWT.NONE );
        this.scrolled.setContent( this.bottomComposite );

        if ( SystemProperties.isOs( Os.Macintosh ) ) {
            this.scrolled.setBackground( CPColor.MAC_SETTINGS_BACKGROUND );
            this.bottomComposite.setBackground( CPColor.MAC_SETTINGS_BACKGROUND );
        }

        this.scrolled.addControlListener( new ControlAdapter() {
            @Override
            public void controlResized( ControlEvent e ) {
                // On every resize the content's minimum size is recomputed and the week selector
                // is checked again for wrapping, because the available width changed.
                final Rectangle r = self.scrolled.getClientArea();
                final Point p = self.bottomComposite.computeSize( r.x, SWT.DEFAULT );
                self.scrolled.setMinSize( p );
                self.wrapWeekSelector();
            }
        } );

        this.scrolled.setExpandVertical( true );
        this.scrolled.setExpandHorizontal( true );

        this.bottomForm = new CPGridFormBuilder( this.bottomComposite );
        this.bottomForm.setAutoFlush( true );

        // Selected Files
        this.filesPortlet = this.bottomForm.createStyleableGroup( null );
        this.filesForm = new CPGridFormBuilder( this.filesPortlet );
        this.filesPortlet.setTitleFont( CPFont.PORTLET_TITLE );
        this.filesPortlet.setTitleColor( CPColor.PORTLET_TITLE );
        this.filesPortlet.setBorderColor( CPColor.PORTLET_BORDER );
        this.filesPortlet.setFillColor( CPColor._CommonColor.WHITE );
        this.filesPortlet.setBorderWidth( 1 );
        this.filesPortlet.setTitle( this.filesPortlet.getString( "FilesToBackUp.title" ) );

        // Both portlets get currentSetModel, so they follow whichever set is selected without this
        // tab passing values to them.
        this.selectedFilesPortlet =
                new FilesToBackupComposite( this.filesPortlet, this.destinationParent, this.currentSetModel );
        this.selectedFilesPortlet.addFormListeners( listener );

        // Selected Destinations
        this.destinationsPortlet =
                new SettingsBackupDestinationsPortlet( this.bottomComposite, this, this.currentSetModel );
        this.destinationsPortlet.addFormListeners( listener );

        // Schedule

        this.bottomButtonForm = this.bottomForm.createForm( 3, SWT.NONE );
        this.bottomButtonForm.addListeners( listener );
        final Label scheduleLabel = this.bottomButtonForm.createLabel( "Settings.Backup.Advanced.backupRunWindow" );
        this.bottomButtonForm.layout( scheduleLabel ).align( SWT.DEFAULT, SWT.TOP )
        .indentY( CPLayout.FORM_LABEL_Y_INDENT ).size( LABEL_WIDTH, SWT.DEFAULT );
        final BackupScheduleComposite schedule = new BackupScheduleComposite( this.bottomButtonForm, this );
        this.scheduleField = new ConfigFormFieldRunWindow( null, schedule );

        // Scan Interval

        final Label scanLabel = this.bottomButtonForm.createLabel( "Settings.Backup.Advanced.scanFileSystem" );
        this.bottomButtonForm.layout( scanLabel ).size( LABEL_WIDTH, SWT.DEFAULT );
        this.scan = new SettingsBackupScanFilesComponent( this.bottomButtonForm.getComposite() );
        this.scan.addFormListener( listener );

        // Versioning
        final Label versioningLabel = this.bottomButtonForm.createLabel( "versioning" );
        this.bottomButtonForm.layout( versioningLabel ).size( LABEL_WIDTH, SWT.DEFAULT );
        this.versioningButton = this.bottomButtonForm.createButton( "button.configure" );
        this.versioningButton.addSelectionListener( new SelectionAdapter() {
            @Override
            public void widgetSelected( SelectionEvent e ) {
                // The dialog edits currentSetModel directly, so it opens only when a set is
                // loaded; the modify event afterwards flags the change to the panel.
                if ( self.currentSetModel.hasSet() ) {
                    final SettingsBackupVersioningDialog dlg = new SettingsBackupVersioningDialog( shell, self.currentSetModel );
                    dlg.open();
                    self.form.sendModifyEvent( self );
                }
            }
        } );
        this.bottomButtonForm.skip();

        // Exclusions
        final Label exclusionsLabel = this.bottomButtonForm.createLabel( "exclusions" );
        this.bottomButtonForm.layout( exclusionsLabel ).size( LABEL_WIDTH, SWT.DEFAULT );
        this.exclusionsButton = this.bottomButtonForm.createButton( "button.configure" );
        this.exclusionsButton.addSelectionListener( new SelectionAdapter() {
            @Override
            public void widgetSelected( SelectionEvent e ) {
                if ( self.currentSetModel.hasSet() ) {
                    final SettingsBackupExclusionsDialog dlg =
                            new SettingsBackupExclusionsDialog( shell, self.currentSetModel );
                    dlg.open();
                    // New exclusion rules can exclude paths that were already selected;
                    // filterPathSet removes those before the panel is told of the change.
                    self.filterPathSet();
                    self.form.sendModifyEvent( self );
                }
            }
        } );
        this.bottomButtonForm.skip();

        // Advanced

        final Label advancedLabel = this.bottomButtonForm.createLabel( "advanced" );
        this.bottomButtonForm.layout( advancedLabel ).size( LABEL_WIDTH, SWT.DEFAULT );
        this.advancedButton = this.bottomButtonForm.createButton( "button.configure" );
        this.advancedButton.addSelectionListener( new SelectionAdapter() {
            @Override
            public void widgetSelected( SelectionEvent e ) {
                if ( self.currentSetModel.hasSet() ) {
                    final SettingsBackupAdvancedDialog dlg =
                            new SettingsBackupAdvancedDialog( shell, self.currentSetModel );
                    dlg.open();
                    self.form.sendModifyEvent( self );
                }
            }
        } );
        this.advancedPlusLink = this.createPlusLink( this.bottomButtonForm );

        enableBackupSetsLabel = this.bottomButtonForm.createLabel( "enableSets" );
        this.bottomButtonForm.layout( this.enableBackupSetsLabel ).size( LABEL_WIDTH, SWT.DEFAULT );
        this.enableBackupSetsButton = this.bottomButtonForm.createButton( "button.enable" );
        // Turns on multiple-set mode, which renames the tab, and then relayouts so the list and
        // portlets appear.
        this.enableBackupSetsButton.addSelectionListener( new SelectionAdapter() {
            @Override
            public void widgetSelected( SelectionEvent e ) {
                if ( self.currentSetModel.hasSet() ) {
                    self.setMultipleSetsMode( true );
                    self.layoutControls();
                }
            }
        } );
        this.enableBackupSetsPlusLink = this.createPlusLink( this.bottomButtonForm );

        this.form.layout( this.topForm ).include( false );
        this.bottomButtonForm.layout( this.enableBackupSetsButton ).include( true );
        this.bottomButtonForm.layout( this.enableBackupSetsLabel ).include( true );

        AppTimer.end( getClass().getSimpleName() );
    }

    /**
     * Creates a "proFeature" link row. A click opens the clicked link's target in the browser
     * through LaunchBrowserAction, using the event text.
     */
    private Link createPlusLink( GridFormBuilder form ) {
        final Link plusLink = form.createLink( "proFeature" );
        plusLink.addSelectionListener( new SelectionAdapter() {
            @Override
            public void widgetSelected( SelectionEvent e ) {
                ActionManager.run( new LaunchBrowserAction( e.text, false ) );
            }
        } );
        return plusLink;
    }

    /**
     * Only records the mode and renames the tab; callers must call layoutControls for the visible
     * controls to change.
     */
    private void setMultipleSetsMode( boolean enable ) {
        this.multipleSetMode = enable;

        String tabTitle = getString( "Settings.Backup" );
        if ( enable ) {
            tabTitle = getString( "Settings.BackupSets" );
        }
        this.settingsPanel.setTabText( SettingsPanel.Tabs.BACKUP, tabTitle );
    }

    /**
     * Removes from the current path set every path that the current selection rules exclude, then
     * notifies the model's observers so the files portlet redraws. It does nothing with no set
     * loaded or after disposal.
     */
    protected void filterPathSet() {
        if ( !this.currentSetModel.hasSet() || isDisposed() ) {
            return;
        }

        final PathSelectionRules rules = this.currentSetModel.getPathSelectionRules();
        final PathSet pathSet = this.currentSetModel.getPathSet().getValue();
        final Collection<Path> paths = pathSet.getAllPaths();
        final Iterator<Path> iter = paths.iterator();
        while ( iter.hasNext() ) {
            final Path path = iter.next();
            if ( rules.isExcluded( path ) ) {
                pathSet.removePath( path );
            }
        }
        this.currentSetModel.notifyUpdate();
    }

    /**
     * Applies margins and sizes, shows or hides parts by multipleSetMode, and enables controls by
     * licence. ADVANCED_SETTINGS gates the advanced button. SETS gates add, copy, priority and
     * enable-sets. Without SETS, the files, destinations, schedule, versioning and exclusions
     * controls are enabled only for the default set. It ends with layout(true, true), which runs
     * the override below.
     */
    @Override
    public void layoutControls() {
        this.form.layout().margin( 15, CPLayout.MARGIN_TOP_TABS, 0, 0 );
        this.topForm.layout().compact().margin( 0, 0, 15, 0 );
        this.topRightForm.layout().columns( 2 ).margin( 15, 0, 0, 0 ).spacing( CPLayout.SPACING_TEXT );
        this.buttonForm.layout().compact().spacing( CPLayout.SPACING_BUTTONS );
        this.bottomForm.layout().compact().spacing( 8 ).margin( 0, 5, 15, 10 );
        this.filesForm.layout().margin( CPLayout.Portlet.MARGINS );
        this.bottomButtonForm.layout().margin( 0, 0 ).spacing( CPLayout.SPACING_BUTTONS );

        this.form.layout( this.setsList ).size( 150, 58 ).fill( false, true );
        this.form.layout( this.topForm ).fill( true, false );
        this.form.layout( this.scrolled ).fill( true, true );
        this.form.layout( this.bottomButtonForm ).fill( true, false );
        this.topForm.layout( this.topRightForm ).fill( true, false );
        this.topForm.layout( this.buttonForm ).span( 2 );
        this.topRightForm.layout( this.nameField ).fill( true, false );
        this.bottomForm.layout( this.filesForm ).fill( true, false );
        this.bottomForm.layout( this.destinationsPortlet ).fill( true, false );
        this.filesForm.layout( this.selectedFilesPortlet ).fill( true, false );
        this.bottomButtonForm.layout( this.scheduleField ).span( 2 );
        this.bottomButtonForm.layout( this.scan ).span( 2 ).fill( true, false );

        this.form.layout( this.topForm ).include( this.multipleSetMode );

        this.bottomButtonForm.layout( this.enableBackupSetsButton ).include( !this.multipleSetMode );
        this.bottomButtonForm.layout( this.enableBackupSetsLabel ).include( !this.multipleSetMode );
        this.bottomButtonForm.layout( this.enableBackupSetsPlusLink ).include( !this.multipleSetMode );

        this.bottomForm.layout( this.filesPortlet ).include( this.multipleSetMode );
        this.bottomForm.layout( this.destinationsPortlet ).include( this.multipleSetMode );

        final boolean advancedAllowed = LicenseModel.getInstance().isAuthorized( C42PermissionBackup.Backup.ADVANCED_SETTINGS );
        this.advancedButton.setEnabled( advancedAllowed );
        this.advancedPlusLink.setVisible( !advancedAllowed );

        // Example: without the sets permission, a selected default set leaves the portlets
        // enabled, while a selected non-default set disables them.
        final boolean defaultSet = getBackupSet() != null && getBackupSet().isDefault();

        // Without the sets permission only the default set can be edited
        final boolean setsAllowed = LicenseModel.getInstance().isAuthorized( C42PermissionBackup.Backup.SETS );
        this.enableBackupSetsButton.setEnabled( setsAllowed );
        this.enableBackupSetsPlusLink.setVisible( !setsAllowed );

        this.createButton.setEnabled( setsAllowed );
        this.duplicateButton.setEnabled( setsAllowed );
        this.priorityField.getControl().setEnabled( setsAllowed );
        this.backupSetsPlusLink.setVisible( !setsAllowed );

        this.selectedFilesPortlet.setEnabled( setsAllowed || defaultSet );
        this.destinationsPortlet.setEnabled( setsAllowed || defaultSet );
        this.scheduleField.getControl().setEnabled( setsAllowed || defaultSet );
        this.versioningButton.setEnabled( setsAllowed || defaultSet );
        this.exclusionsButton.setEnabled( setsAllowed || defaultSet );
        this.setScanIntervalEnabled();

        this.layout( true, true );
    }

    /**
     * The scan control is enabled only when the set's scan interval is not locked and the set may
     * be edited, either by licence or because it is the default set.
     */
    private void setScanIntervalEnabled() {
        final boolean defaultSet = getBackupSet() != null && getBackupSet().isDefault();
        final boolean setsAllowed = LicenseModel.getInstance().isAuthorized( C42PermissionBackup.Backup.SETS );
        final boolean locked = getBackupSet() != null && getBackupSet().scanInterval.isLocked();
        this.scan.setEnabled( !locked && ( setsAllowed || defaultSet ) );
    }

    @Override
    public void layout( boolean changed, boolean all ) {
        super.layout( changed, all );
        if ( this.bottomComposite != null ) {
            this.bottomComposite.layout( changed, all );
            this.scrolled.layout( changed, all );

            final int height = this.bottomComposite.computeSize( SWT.DEFAULT, SWT.DEFAULT ).y;
            this.scrolled.setMinHeight( height );

            if ( !this.ignoreWrap ) {
                this.wrapWeekSelector();
            }
        }
    }

    /**
     * Unwraps the week selector, measures the content's preferred width, and wraps again only if
     * that width does not fit. Example: a 500 pixel wide client area with 620 pixels of content
     * wraps, and one with 480 pixels does not. It returns early before the scroller has been sized
     * or the schedule field exists.
     */
    private void wrapWeekSelector() {
        final Rectangle r = this.scrolled.getClientArea();
        // if we have not been laidout - get out of here
        if ( r.width <= 0 || this.scheduleField == null || this.scheduleField.getControl() == null ) {
            return;
        }
        this.ignoreWrap = true;

        // all weeks are visible
        this.scheduleField.getControl().wrap( false );

        // if then we don't fit - wrap
        final Point p = this.bottomComposite.computeSize( SWT.DEFAULT, SWT.DEFAULT );
        final boolean wrap = r.width < p.x;
        if ( wrap ) {
            this.scheduleField.getControl().wrap( true );
        }

        this.ignoreWrap = false;
    }

    // Event handlers

    protected void handleAddButtonClicked() {
        log.info( "Click 'Add' button." );
        final String name = getString( "newBackupSetName" );
        final BackupSetConfig set = this.modifiedSets.addNewBackupSet( name );
        handleModelUpdate( ConfigModel.getInstance() );
        select( set.getId() );
        this.nameField.setFocus();
    }

    /**
     * Programmatic select on an SWT List fires no selection event, so handleSetSelection is called
     * directly to load the set. The id must already be in setIds.
     */
    public void select( Long id ) {
        final int index = this.setIds.indexOf( id );
        assert index >= 0;

        this.setsList.select( index );
        this.setsList.showSelection();
        handleSetSelection();
    }

    /**
     * Push a copy of the current backup set into the modified backup sets for saving
     */
    protected void handleCopyButtonClicked() {
        log.info( "Click 'Copy' button." );
        final BackupSetConfig base = getBackupSet();
        if ( base == null ) {
            assert false;
            return;
        }

        String name = getString( "nameCopy", base.name.getValue() );
        final BackupSetConfig copySet = this.modifiedSets.addNewCopyOfABackupSet( name, base );
        handleModelUpdate( ConfigModel.getInstance() );
        select( copySet.getId() );
        this.nameField.setFocus();
    }

    /**
     * Removes the selected set from the edited copies. The delete button is disabled for the
     * default set in the current-set handler.
     */
    protected void removeButtonClicked() {

        final BackupSetConfig set = getBackupSet();
        if ( set == null ) {
            assert false;
            return;
        }

        log.info( "UserClick 'Settings > Backup > Remove' button" );

        // Confirmation is asked only when the set's current config reports it is ready for backup;
        // otherwise removal is immediate. Cancel leaves everything unchanged.
        final BackupSetConfigModel configSet = ConfigModel.getInstance().getBackupSet( set.getId() );
        if ( configSet != null && configSet.isReadyForBackup() ) {
            final String title = this.form.getString( "warning.message.title" );
            final String msg = this.form.getString( "removeWarning" );
            final String confirm = this.form.getString( "removeWarningConfirm" );
            final CPMessageBox mb = new CPMessageBox( getShell() );
            mb.setTitle( title ).setMessage( msg ).setConfirm( confirm ).setButtonStyle( MessageBox.ButtonStyle.OKCANCEL );
            mb.open();
            MessageBox.ButtonId result = mb.getResult();
            if ( result != MessageBox.ButtonId.OK ) {
                log.info( "UserClick 'Settings > Backup > Remove > Warning > Cancel' button" );
                return;
            }
            log.info( "UserClick 'Settings > Backup > Remove > Warning > Ok' button - user confirmed remove backup set." );
        }

        log.info( "Remove backup set; " + set );
        // Recording the id keeps a later config update from putting the set back into modifiedSets
        // before the user saves.
        this.deletedSets.add( set.getId() );
        this.modifiedSets.remove( set.getId() );
        handleModelUpdate( ConfigModel.getInstance() );

        // After the rebuild, the first entry is selected so the form never shows the removed set.
        this.setsList.select( 0 );
        this.setsList.showSelection();
        handleSetSelection();
        this.form.sendModifyEvent( this.deleteButton );
    }

    /**
     * After the current set's priority changes, it moves one other set that has the same priority.
     * The target is the first position i at which the i-th set in modifiedSets order has a
     * priority greater than i; if the clash is found before any such gap, the clashing set gets
     * its own priority plus one.
     */
    protected void handleAdjustPriority() {
        final BackupSetConfig me = getBackupSet();
        if ( me == null ) {
            return;
        }

        int hole = 0;
        BackupSetConfig dupSet = null;
        final List<BackupSetConfig> sets = this.modifiedSets.values();
        int max = sets.size();
        for ( int i = 1; i <= max; i++ ) {

            // Example with priorities [1,3,3] where the third set was just changed to 3: at i=2
            // the priority 3 is greater than 2, so the gap is 2; that set clashes, so it gets 2
            // and the result is [1,2,3]. With [1,2,2] there is no gap, so the clashing second set
            // gets 3.
            BackupSetConfig set = sets.get( i - 1 );
            if ( hole < 1 && i < set.priority.getValue().intValue() ) {
                hole = i; // the first unused priority
            }

            // skip sets with a different priority and the set itself
            if ( !set.priority.equals( me.priority ) || me.getId().equals( set.getId() ) ) {
                continue;
            }

            dupSet = set;

            // there wasnt slot available so assigned the number right after itself
            if ( hole < 1 ) {
                hole = set.priority.getValue().intValue() + 1;
            }
            break;
        }

        if ( dupSet != null ) {
            dupSet.priority.setValue( hole );
        }
        handleModelUpdate( ConfigModel.getInstance() );
    }

    /**
     * Maps the list selection to its id through setIds and returns that set's modified copy, or
     * null when nothing is selected.
     */
    private BackupSetConfig getBackupSet() {
        final int index = this.setsList.getSelectionIndex();
        final Long id = index >= 0 ? setIds.get( index ) : null;
        if ( id == null ) {
            return null;
        }
        final BackupSetConfig set = this.modifiedSets.get( id );
        return set;
    }

    /**
     * Merges the config into the tab. Config sets already in originalSets are merged item by item,
     * so unsaved user edits survive. Sets that are new to the tab get a modified copy. Sets the
     * config no longer has are dropped from both maps. The list is rebuilt only if the modified
     * sets' count or names differ from what it shows.
     */
    public void handleModelUpdate( ConfigModel model ) {

        final BackupSetsConfigMap sets = model.getConfigClone().serviceBackup.backup.backupSets;

        // Before the config has loaded, or while it has no sets, the tab keeps its current state.
        if ( sets.isEmpty() || !model.isLoaded() ) {
            // First run, don't do anything
            return;
        }

        BackupSetsConfigMap modifiedSets = null;
        Iterator<Long> iter;
        // Clean out deleted sets that no longer exist
        iter = this.deletedSets.iterator();
        while ( iter.hasNext() ) {
            final Long id = iter.next();
            if ( !sets.containsKey( id ) ) {
                iter.remove();
            }
        }

        for ( BackupSetConfig set : sets.values() ) {
            // The config copy still becomes the baseline, so saving a map without this set differs
            // from originalSets and counts as modified.
            if ( this.deletedSets.contains( set.getId() ) && !set.isLocked() ) {
                // Its deleted and not locked, so keep it out of the modified sets
                this.originalSets.add( set );
                validate();
                continue;
            } else if ( this.originalSets.containsKey( set.getId() ) ) {
                // update previously saved sets
                updateBackupSet( set );
                validate();
            } else {
                // new sets are taken from a separate clone
                if ( modifiedSets == null ) {
                    modifiedSets = model.getConfigClone().serviceBackup.backup.backupSets;
                }
                final BackupSetConfig newSet = modifiedSets.get( set.getId() );
                this.modifiedSets.add( newSet );

                // If the current model already shows this id, it is switched to the new modified
                // object so that form edits land in the copy that will be saved.
                if ( this.currentSetModel.hasSet() && this.currentSetModel.getId() == newSet.getId().longValue() ) {
                    this.currentSetModel.setSet( newSet, false );
                }
                validate();
            }
            this.originalSets.add( set );
            validate();
        }

        // remove sets that don't come back from the server
        for ( final BackupSetConfig set : this.originalSets.values() ) {
            if ( !sets.containsKey( set.getId() ) ) {
                this.originalSets.remove( set.getId() );
                this.modifiedSets.remove( set.getId() );
            }
        }

        validate();

        final List<BackupSetConfig> modifiedList = this.modifiedSets.values();
        // Same count and same names in the same order means the list is current; only a relayout
        // is done, which keeps the selection.
        boolean equal = modifiedList.size() == this.setsList.getItemCount();
        if ( equal ) {
            for ( int i = 0; i < modifiedList.size(); i++ ) {
                final BackupSetConfig backupSetConfig = modifiedList.get( i );
                final String name = this.setsList.getItem( i );
                if ( !LangUtils.equals( backupSetConfig.name.getValue(), name ) ) {
                    // Name's don't match, so update the list
                    equal = false;
                    break;
                }
            }
        }
        if ( equal ) {
            layout( true, true );
            return;
        }

        // rebuild the list of sets
        final int size = this.modifiedSets.size();
        // The rebuild clears the list and setIds together and refills them in modifiedSets order,
        // remembering the index of the current set so it can be selected again; otherwise the
        // first entry is selected.
        this.priorityField.getControl().setMinimum( size );
        int reselectIndex = 0;
        this.setsList.removeAll();
        this.setIds.clear();
        int index = 0;
        for ( BackupSetConfig set : modifiedList ) {
            String name = CPText.getString( "Settings.Backup.defaultBackupSetName" );
            if ( set.name.hasValue() ) {
                name = set.name.getValue();
            } else {
                // Sets without a name get the default name
                set.name.setValue( name );
            }
            this.setsList.add( name );
            this.setIds.add( set.getId() );

            if ( this.currentSetModel.hasSet() && set.getId().longValue() == this.currentSetModel.getId() ) {
                reselectIndex = index;
            }
            index++;
        }

        if ( !this.setIds.isEmpty() ) {
            // Select the current backup set by default
            validate();
            this.setsList.select( reselectIndex );
            this.setsList.showSelection();
            handleSetSelection();
            validate();
        }

        // update the page
        if ( size > 1 && !this.multipleSetMode ) {
            setMultipleSetsMode( true );
        }
        layoutControls();
    }

    /**
     * Loads the selected set into the form. Reselecting the set already shown does nothing.
     * Otherwise the schedule and scan controls are first copied into the outgoing set, so
     * refilling the controls for the new set does not lose those edits.
     */
    private void handleSetSelection() {

        try {
            this.ignoreEvents = true;

            final BackupSetConfig set = getBackupSet();
            if ( set != null ) {
                if ( this.currentSetModel.getId() == set.getId().longValue() ) {
                    return;
                }
                updateSetConfig();
                this.currentSetModel.setSet( set, true );
                validate();
                layoutControls();
                return;
            }
            // Reached only with no selection; the first entry is selected, but no set is loaded.
            assert false;
            this.setsList.select( 0 );
            this.setsList.showSelection();
        } finally {
            this.ignoreEvents = false;
        }
    }

    /**
     * The schedule and scan controls are not written back on every edit, so their values are
     * copied into the current set here. A locked schedule is not overwritten. The scan control is
     * disabled when its interval is locked or not editable, and then it is skipped.
     */
    private void updateSetConfig() {
        if ( !this.currentSetModel.hasSet() ) {
            return;
        }
        final BackupSetConfig config = this.currentSetModel.getSet();

        if ( !this.scheduleField.isLocked() ) {
            config.backupRunWindow.setValue( this.scheduleField.getValue() );
        }

        // lock applies
        if ( this.scan.isEnabled() ) {
            final long interval = this.scan.getInterval();
            config.scanInterval.setValue( interval );
            final String time = this.scan.getTime();
            config.scanTime.setValue( time );
        }
    }

    // Current Backup Set

    public void handleModelUpdate( BackupSetConfigModel model ) {
        try {
            this.ignoreEvents = true;
            validate();
            if ( !model.hasSet() ) {
                return;
            }
            final BackupSetConfig set = model.getSet();

            this.deleteButton.setEnabled( !model.isDefault() );

            // Update form elements

            this.nameField.setModel( set.name );
            this.priorityField.setModel( set.priority );
            this.scheduleField.setModel( set.backupRunWindow );
            // lock applies
            final Long intervalConfig = set.scanInterval.getValue();
            final long interval = intervalConfig != null ? intervalConfig.longValue() : 1L;
            this.scan.set( set.getId(), interval, set.scanTime.getValue() );
            this.setScanIntervalEnabled();

        } finally {
            this.ignoreEvents = false;
        }
    }

    /**
     * Licence changes alter which controls are enabled and which pro-feature links show.
     */
    public void handleModelUpdate( LicenseModel model ) {
        layoutControls();
    }

    /**
     * Three-way merge of a config set into the tab's pair: o is the baseline, m the user's copy,
     * and set the incoming config. Bound fields are refreshed only when their baseline changed.
     */
    private void updateBackupSet( BackupSetConfig set ) {
        final BackupSetConfig o = this.originalSets.get( set.getId() );
        if ( o == null ) {
            assert false;
            log.log( Level.WARNING, "Unable to properly update Settings.Backup. Original set missing. id=" + set.getId() );
            return;
        }
        final BackupSetConfig m = this.modifiedSets.get( set.getId() );
        if ( m == null ) {
            assert false;
            log.log( Level.WARNING, "Unable to properly update Settings.Backup. Modified set missing. id=" + set.getId() );
            return;
        }

        validate();
        boolean changed = updateConfigItem( o.name, m.name, set.name );
        if ( changed ) {
            this.nameField.update( true );
        }

        changed = updateConfigItem( o.priority, m.priority, set.priority );
        if ( changed ) {
            this.priorityField.update( true );
        }

        changed = updateConfigItem( o.backupRunWindow, m.backupRunWindow, set.backupRunWindow );
        if ( changed ) {
            this.scheduleField.update( true );
        }

        updateConfigItem( o.backupOpenFiles, m.backupOpenFiles, set.backupOpenFiles );
        updateConfigItem( o.compression, m.compression, set.compression );
        updateConfigItem( o.dataDeDupAutoMaxFileSize, m.dataDeDupAutoMaxFileSize, set.dataDeDupAutoMaxFileSize );
        updateConfigItem( o.dataDeDupAutoMaxFileSizeForWan, m.dataDeDupAutoMaxFileSizeForWan,
                set.dataDeDupAutoMaxFileSizeForWan );
        updateConfigItem( o.dataDeDuplication, m.dataDeDuplication, set.dataDeDuplication );
        updateConfigItem( o.encryptionEnabled, m.encryptionEnabled, set.encryptionEnabled );

        // Scan interval and time feed one control, so a change to either reloads it.
        changed = updateConfigItem( o.scanInterval, m.scanInterval, set.scanInterval );
        changed |= updateConfigItem( o.scanTime, m.scanTime, set.scanTime );
        if ( changed ) {
            final Long intervalConfig = set.scanInterval.getValue();
            final long interval = intervalConfig != null ? intervalConfig.longValue() : 1L;
            this.scan.set( set.getId(), interval, set.scanTime.getValue() );
            this.setScanIntervalEnabled();
        }

        updateConfigItem( o.watchFiles, m.watchFiles, set.watchFiles );

        updateConfigItem( o.backupPaths.lastModified, m.backupPaths.lastModified,
                set.backupPaths.lastModified );
        updateConfigItem( o.backupPaths.pathSet, m.backupPaths.pathSet, set.backupPaths.pathSet );
        updateConfigItem( o.backupPaths.userExcludes, m.backupPaths.userExcludes,
                set.backupPaths.userExcludes );
        updateConfigItem( o.backupPaths.visibleSystemExcludes, m.backupPaths.visibleSystemExcludes,
                set.backupPaths.visibleSystemExcludes );
        updateConfigItem( o.backupPaths.systemExcludes, m.backupPaths.systemExcludes,
                set.backupPaths.systemExcludes );
        updateConfigItem( o.backupPaths.manualFileWatchPatterns, m.backupPaths.manualFileWatchPatterns,
                set.backupPaths.manualFileWatchPatterns );

        updateConfigItem( o.retentionPolicy.lastModified, m.retentionPolicy.lastModified,
                set.retentionPolicy.lastModified );
        updateConfigItem( o.retentionPolicy.backupFrequency, m.retentionPolicy.backupFrequency,
                set.retentionPolicy.backupFrequency );
        updateConfigItem( o.retentionPolicy.keepDeleted, m.retentionPolicy.keepDeleted, set.retentionPolicy
                .keepDeleted );
        updateConfigItem( o.retentionPolicy.keepDeletedMinutes, m.retentionPolicy.keepDeletedMinutes, set
                .retentionPolicy.keepDeletedMinutes );
        updateConfigItem( o.retentionPolicy.versionLastNinetyDaysInterval, m.retentionPolicy
                .versionLastNinetyDaysInterval, set.retentionPolicy.versionLastNinetyDaysInterval );
        updateConfigItem( o.retentionPolicy.versionLastWeekInterval, m.retentionPolicy.versionLastWeekInterval,
                set.retentionPolicy.versionLastWeekInterval );
        updateConfigItem( o.retentionPolicy.versionLastYearInterval, m.retentionPolicy.versionLastYearInterval,
                set.retentionPolicy.versionLastYearInterval );
        updateConfigItem( o.retentionPolicy.versionPrevYearsInterval, m.retentionPolicy.versionPrevYearsInterval,
                set.retentionPolicy.versionPrevYearsInterval );

        // Destinations are merged as a whole: when locked or unedited, both copies are refilled
        // with the incoming destinations; otherwise the user's list is kept.
        if ( set.destinations.isLocked() || o.destinations.equals( m.destinations ) ) {
            o.destinations.clear();
            m.destinations.clear();
            for ( final DestinationConfig d : set.destinations.values() ) {
                o.destinations.add( d );
                m.destinations.add( d );
            }
        }
    }

    /**
     * @return changed - If the original item was updated
     */
    private boolean updateConfigItem( ConfigItem original, ConfigItem modified, ConfigItem update ) {

        // if not modified or locked - update
        boolean changed = false;
        if ( update.isLocked() || original.equals( modified ) ) {
            if ( !original.equals( update ) ) {
                changed = true;
                original.setValue( update.getValue() );
            }
            original.setLocked( update.isLocked() );

            if ( !modified.equals( update ) ) {
                modified.setValue( update.getValue() );
            }
            modified.setLocked( update.isLocked() );
        }
        return changed;
    }

    // Form

    @Override
    public boolean isBackupDataLost() {
        return false;
    }

    /**
     * Only consistency assertions, active only when assertions are enabled. The current model must
     * hold the modified object, never the original.
     */
    private void validate() {
        if ( !this.currentSetModel.hasSet() ) {
            return;
        }
        final long id = this.currentSetModel.getId();

        final BackupSetConfig current = this.currentSetModel.getSet();
        final BackupSetConfig modified = this.modifiedSets.get( id );
        final BackupSetConfig original = this.originalSets.get( id );
        if ( modified == null || original == null ) {
            return;
        }

        assert current == modified : "Current set must equal modified set.";
        assert modified != original : "Modified set must not equal original set.";
    }

    /**
     * Checks the schedule and scan controls against the current set first, because their edits
     * reach the set only through updateSetConfig. It then compares the whole modified map with the
     * originals, which also catches adds, removes and dialog edits.
     */
    @Override
    public boolean isModified() {
        if ( this.currentSetModel.hasSet() ) {

            final BackupSetConfig set = this.currentSetModel.getSet();

            RunWindow schedule = this.scheduleField.getValue();
            if ( !schedule.equals( set.backupRunWindow.getValue() ) ) {
                return true;
            }

            long interval = this.scan.getInterval();
            if ( interval != set.scanInterval.getValue().longValue() ) {
                return true;
            }

            String time = this.scan.getTime();
            if ( !set.scanTime.getValue().equals( time ) ) {
                return true;
            }
        }
        final boolean equal = this.modifiedSets.equals( this.originalSets );
        return !equal;
    }

    /**
     * Reloads the schedule and scan controls from the current set and empties all three
     * collections. The rebuild then treats every config set as new, so each gets a fresh modified
     * copy and every unsaved edit is discarded.
     */
    @Override
    public void revert() {

        if ( this.currentSetModel.hasSet() ) {
            final BackupSetConfig set = this.currentSetModel.getSet();

            this.scheduleField.update( true );

            // lock applies
            Long intervalConfig = set.scanInterval.getValue();
            long interval = intervalConfig != null ? intervalConfig.longValue() : 1L;
            this.scan.set( set.getId(), interval, set.scanTime.getValue() );
            this.setScanIntervalEnabled();
        }

        this.modifiedSets.clear();
        this.originalSets.clear();
        this.deletedSets.clear();
        handleModelUpdate( ConfigModel.getInstance() );
        validate();
    }

    /**
     * Empties the list and all collections and leaves multiple-set mode without a relayout; the
     * next config update fills the tab again.
     */
    @Override
    public void reset() {
        this.setsList.removeAll();
        this.setIds.clear();
        this.deletedSets.clear();
        this.originalSets.clear();
        this.modifiedSets.clear();
        setMultipleSetsMode( false );
    }

    /**
     * Copies pending control values into the current set first, so isModified and the saved sets
     * include them. When anything differs, the event's backup sets are replaced by the modified
     * copies, so removed sets are left out and added sets are included.
     */
    @Override
    public void save( SettingsPanel.Event.SettingsSubmitEvent event ) {
        updateSetConfig();
        if ( !isModified() ) {
            return;
        }

        final ServiceConfig sc = event.createConfig();
        final BackupSetsConfigMap saveSets = sc.serviceBackup.backup.backupSets;
        saveSets.clear();

        final List<BackupSetConfig> sets = this.modifiedSets.values();
        for ( final BackupSetConfig set : sets ) {
            saveSets.add( set );
        }
    }

    @Override
    public void setVisible( boolean visible ) {
        // Leave multiple set mode when hidden with fewer than two sets
        if ( !visible ) {
            final boolean disableSets = this.modifiedSets.size() < 2;
            if ( disableSets ) {
                setMultipleSetsMode( false );
            }
        }
        super.setVisible( visible );
        if ( visible ) {
            // Showing the tab relayouts it, so mode and licence changes made while it was hidden
            // take effect.
            layoutControls();
        }
    }

    @Override
    public void validate( Set<CPErrors.Error> errors ) {
        // nothing to validate
    }

}
