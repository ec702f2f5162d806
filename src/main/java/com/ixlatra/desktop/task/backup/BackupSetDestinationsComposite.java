/*
 * Shows a backup set's destination computers as rows. Non-pro clients also get links to the
 * friend, computer and external-drive destination tabs. The panel observes the set's config, the
 * computer list, the global config and each computer it shows. Every update runs refresh, which
 * builds a sorted list of current and offered destinations and compares it with the existing rows
 * by guid and by safe-target count. It rebuilds the rows only when something changed. The help
 * links are shown while fewer than two destinations are safe and help is enabled.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.common.util.CPRule;
import com.ixlatra.desktop.actions.ShowDestinationsAction;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPFormBuilder;
import com.ixlatra.desktop.layout.CPFormLayoutDataBuilder;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPGridLayoutBuilder;
import com.ixlatra.desktop.layout.CPGridLayoutDataBuilder;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.BackupSetConfigModel;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.task.destinations.DestinationsPanel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.renrilin.backup.C42PermissionBackup;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;

public class BackupSetDestinationsComposite extends AppComposite implements IModelObserver {
    private static final Logger log = Logger.getLogger(BackupSetDestinationsComposite.class.getName());

    /**
     * Relaid out after a rebuild and handed to every destination row.
     */
    private final DestinationParent parentPanel;

    private BackupSetConfigModel config;

    private final GridFormBuilder form;
    private final AppComposite destinations;
    private final CPFormBuilder helpForm;

    /**
     * Rows in display order, matched by index against the freshly sorted list to detect changes.
     */
    private final java.util.List<BackupSetDestinationComposite> computerComponents = new ArrayList<BackupSetDestinationComposite>();
    private Label friendIcon;
    private Link friendLink;
    private Label friendFees;
    private Label computerIcon;
    private Link computerLink;
    private Label computerFees;
    private Label folderIcon;
    private Link folderLink;
    private Label folderFees;
    /**
     * Shown only when there are no rows and help is turned off.
     */
    private final Label helpLabel;

    /**
     * When false, computers that are not yet destinations are not offered and the help form stays
     * hidden.
     */
    private boolean showHelp = true;
    /**
     * Stays null until the first rebuild, so the first refresh that counts targets always counts
     * as a change.
     */
    private Integer previousTargetCount;

    /**
     * The help form is shown while the number of safe destinations is below this value.
     */
    private static final int SUGGESTED_TARGETS = 2;

    // PUBLIC

    public BackupSetDestinationsComposite(AppComposite parent, DestinationParent panel, BackupSetConfigModel conf) {
        // The panel registers as an observer of three models before its widgets exist. The
        // destinations area and help label start hidden, and refresh decides what to show.
        super(parent, "Backup.Set.Destinations", SWT.NONE);
        setBackgroundMode(SWT.INHERIT_DEFAULT);

        this.config = conf;
        this.parentPanel = panel;
        config.addObserver(this);
        SocialNetworkModel.getInstance().getComputers().addObserver(this);
        ConfigModel.getInstance().addObserver(this);

        form = new CPGridFormBuilder(this);
        setBackground(CPColor.BACKGROUND);

        destinations = form.createChild(null, SWT.NONE);
        destinations.setBackground(CPColor.BACKGROUND);
        SWTUtil.setVisible(destinations, false);
        helpLabel = form.createLabel("Settings.Backup.Destinations.help");
        helpLabel.setBackground(CPColor.BACKGROUND);
        SWTUtil.setVisible(helpLabel, false);

        // The help form exists only for non-pro clients; elsewhere it is null, and every later use
        // checks for that.
        if (!AppModel.getInstance().isProClient()) {
            helpForm = new CPFormBuilder(form.createChild("help"));
            helpForm.getComposite().setBackground(CPColor.BACKGROUND);

            friendIcon = helpForm.createLabel();
            friendIcon.setImage(CPImage.getImage("icon_friend"));
            friendLink = helpForm.createLink();
            // Wrapping the name in an anchor makes the whole text a link that fires SWT.Selection.
            final String myFriend = MessageFormat.format("<a>{0}</a>", helpForm.getString("friend.name"));
            SWTUtil.setText(friendLink, myFriend);
            friendLink.setFont(CPFont.DEFAULT);
            friendLink.setForeground(CPColor.SOFT_BLACK_TEXT);
            friendFees = helpForm.createLabel("friend.fees");
            friendFees.setFont(CPFont.SMALL);
            friendFees.setForeground(CPColor.FADED_TEXT);
            friendLink.addListener(SWT.Selection, new Listener() {
                @Override
                public void handleEvent(Event e) {
                    // Opens the destinations view on the tab that matches this link.
                    ActionManager.run(new ShowDestinationsAction(DestinationsPanel.Tab.FRIEND));
                }
            });

            computerIcon = helpForm.createLabel();
            computerIcon.setImage(CPImage.getImage("icon_computer"));
            computerLink = helpForm.createLink();
            final String myComputer = MessageFormat.format("<a>{0}</a>", helpForm.getString("mycomputer.name"));
            SWTUtil.setText(computerLink, myComputer);
            computerLink.setFont(CPFont.DEFAULT);
            computerLink.setForeground(CPColor.SOFT_BLACK_TEXT);
            computerFees = helpForm.createLabel("mycomputer.fees");
            computerFees.setFont(CPFont.SMALL);
            computerFees.setForeground(CPColor.FADED_TEXT);
            computerLink.addListener(SWT.Selection, new Listener() {
                @Override
                public void handleEvent(Event event) {
                    ActionManager.run(new ShowDestinationsAction(DestinationsPanel.Tab.COMPUTER));
                }
            });

            folderIcon = helpForm.createLabel();
            folderIcon.setImage(CPImage.getImage("icon_folder_removable_drive"));
            folderLink = helpForm.createLink();
            final String myFolder = MessageFormat.format("<a>{0}</a>", helpForm.getString("folder.name"));
            SWTUtil.setText(folderLink, myFolder);
            folderLink.setFont(CPFont.DEFAULT);
            folderLink.setForeground(CPColor.SOFT_BLACK_TEXT);
            folderFees = helpForm.createLabel("folder.fees");
            folderFees.setFont(CPFont.SMALL);
            folderFees.setForeground(CPColor.FADED_TEXT);
            folderLink.addListener(SWT.Selection, new Listener() {
                @Override
                public void handleEvent(Event event) {
                    ActionManager.run(new ShowDestinationsAction(DestinationsPanel.Tab.EXTERNAL_DRIVE));
                }
            });
        } else {
            helpForm = null;
        }

        // The layout is set up first so that the rows built by refresh are placed inside a
        // configured grid.
        layoutControls();
        refresh();
    }

    @Override
    public void layoutControls() {
        form.layout().compact();

        // No spacing between destination rows on Mac.
        final int spacing = SystemProperties.isOs(Os.Macintosh) ? 0 : 4;
        new CPGridLayoutBuilder(destinations).compact().spacing(spacing);
        form.layout(destinations).fill(true, false);
        form.layout(helpLabel).fill(true, false);

        if (helpForm != null) {
            helpForm.layout().compact().margin(0, 0, 0, 15);
            helpForm.setFormLayoutDataBuilder(new CPFormLayoutDataBuilder().spacing(5, 0));
            form.layout(helpForm).fill(true, false);
        }

        // On Linux and Windows each link sits 1 pixel above its icon's top edge; on other systems
        // it aligns exactly.
        int nameTopAdjustment = 0;
        if (SystemProperties.isOs(Os.Linux)) {
            nameTopAdjustment = -1;
        } else if (SystemProperties.isOs(Os.Windows)) {
            nameTopAdjustment = -1;
        }

        if (helpForm != null) {
            helpForm.layout(friendLink).after(friendIcon, null).top(new FormAttachment(friendIcon, nameTopAdjustment, SWT.TOP));
            helpForm.layout(friendFees).after(friendLink);
            // Each icon row is stacked 8 pixels below the previous icon, with its link and fee
            // text placed to the right.
            helpForm.layout(computerIcon).top(new FormAttachment(friendIcon, 8, SWT.BOTTOM));
            helpForm.layout(computerLink).after(computerIcon, null).top(new FormAttachment(computerIcon, nameTopAdjustment, SWT.TOP));
            helpForm.layout(computerFees).after(computerLink);
            helpForm.layout(folderIcon).top(new FormAttachment(computerIcon, 8, SWT.BOTTOM));
            helpForm.layout(folderLink).after(folderIcon, null).top(new FormAttachment(folderIcon, nameTopAdjustment, SWT.TOP));
            helpForm.layout(folderFees).after(folderLink);
        }

        // Lays out only this composite; the parent panel is not asked yet.
        layoutView(false);
    }

    /**
     * Ignored for pro clients, where no help form exists, so showHelp stays true there.
     */
    public void setShowHelp(boolean showHelp) {
        if (helpForm != null) {
            this.showHelp = showHelp;
            refresh();
        }
    }

    /**
     * Relays out all descendants as changed; with parent true, the surrounding panel is also laid
     * out so size changes propagate.
     */
    public void layoutView(boolean parent) {
        super.layout(true, true);
        if (parent) {
            parentPanel.layout();
        }
    }

    // IModelObserver

    @Override
    public void handleModelUpdate(ComputerModel model) {
        // Every observer callback funnels into refresh, which skips work when nothing visible
        // changed.
        refresh();
    }

    @Override
    public void handleModelUpdate(BackupSetConfigModel model) {
        refresh();
    }

    @Override
    public void handleModelUpdate(ComputerListModel model) {
        refresh();
    }

    @Override
    public void handleModelUpdate(ConfigModel model) {
        refresh();
    }

    /**
     * Take current data model and render any changed data.
     */
    public void refresh() {
        // Leaves everything unchanged when the config has no set yet or no computers are known.
        final ComputerListModel computers = SocialNetworkModel.getInstance().getComputers();
        if (!config.hasSet() || computers.isEmpty()) {
            return;
        }

        // Determine sorted list.
        final java.util.List<ComputerModel> computerList = new ArrayList<ComputerModel>();
        // Current destinations come first; guids with no matching computer are skipped.
        final List<Long> targetGuids = config.getSet().destinations.keySet();
        for (final Long guid : targetGuids) {
            final ComputerModel computer = computers.getComputer(guid);
            if (computer != null) {
                computerList.add(computer);
            }
        }
        // CPC computers may be offered when hosted backup is licensed or the set has fewer than
        // two destinations. Other available computers are offered only when the set has no
        // destinations. Nothing is offered with help off. For example, with one destination and no
        // license, only CPC targets are added.
        boolean showCpcDestination = LicenseModel.getInstance().isAuthorized(C42PermissionBackup.Backup.HOSTED) || targetGuids.size() < 2;
        for (final ComputerModel cm : computers.getComputerModelsClone()) {
            if (cm.isAvailableTarget() && !targetGuids.contains(cm.getGuid())) {
                final boolean showCpc = cm.isCpc() && showCpcDestination;
                if ((showCpc || targetGuids.isEmpty()) && showHelp) {
                    computerList.add(cm);
                }
            }
        }

        // Sorted relative to the set, so the index-by-index comparison below is meaningful.
        Collections.sort(computerList, new BackupDestinationComparator(config.getSet()));

        // Verify change
        boolean changed = computerComponents.size() != computerList.size();
        if (!changed) {
            int i = 0;
            ComputerModel current;
            ComputerModel proposed;
            while (!changed && i < computerComponents.size()) {
                current = computerComponents.get(i).getComputer();
                proposed = computerList.get(i);
                changed |= current.getGuid() != proposed.getGuid();
                i++;
            }
        }

        // Check target status
        int targets = 0;
        if (helpForm != null) {
            for (final ComputerModel computer : computerList) {
                final CPRule.BackupStatus sts = AppModel.getInstance().getTargetStatus(config.getId(), computer.getGuid());
                final boolean destination = config.isDestination(computer.getGuid());
                targets += (destination && sts == CPRule.BackupStatus.SAFE) ? 1 : 0;
            }
            changed |= (previousTargetCount == null || previousTargetCount != targets);
        }

        if (helpForm != null) {
            // Re-evaluated on every refresh, even without a rebuild. For example, one safe target
            // with help on shows the form, and two hide it.
            form.layout(helpForm).include((targets < SUGGESTED_TARGETS) && showHelp);
        }
        if (!changed) {
            return;
        }

        log.fine("REBUILD Destination Portlets (" + config.getSet().getId() + ") - " + computerList.size());
        // Recorded before the rows are rebuilt, so the next refresh compares against this count.
        previousTargetCount = targets;

        // Remove old components.
        for (final BackupSetDestinationComposite component : computerComponents) {
            component.getComputer().removeObserver(this);
            if (!component.isDisposed()) {
                component.dispose();
            }
        }
        computerComponents.clear();

        // Add current components.
        for (final ComputerModel computer : computerList) {
            // Observing each shown computer makes its status changes trigger refresh; each row
            // reports through this composite's listener.
            computer.addObserver(this);
            final BackupSetDestinationComposite row = new BackupSetDestinationComposite(destinations, parentPanel, config, computer,
                                                                           true, true, false);
            new CPGridLayoutDataBuilder(row).fill(true, false);
            row.addListener(getListener());
            computerComponents.add(row);
        }

        // The destinations area shows only with rows; the help label shows only with no rows and
        // help off.
        SWTUtil.setVisible(destinations, computerComponents.size() > 0);
        SWTUtil.setVisible(helpLabel, computerComponents.size() <= 0 && !showHelp);

        // Layout, including the parent panel, happens only while visible.
        if (isVisible()) {
            layoutView(true);
        }
    }

    public interface Spacing {
        public static final int BETWEEN_DESTINATIONS = 2;
    }

}
