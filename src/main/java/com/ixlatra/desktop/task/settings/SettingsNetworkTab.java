/*
 * Shows this computer's internal and external addresses and its connection discovery status, and
 * lets the user edit WAN and LAN bandwidth rates, message buffer sizes and TCP traffic class. The
 * constructor builds a three-column grid and registers the tab as an observer of the config model,
 * this computer and the cpc computer, whose changes arrive through the two handleModelUpdate
 * overloads. revert pulls values from those models into the widgets. isModified compares the
 * widgets with the current config, and save copies enabled or unlocked values into the config
 * supplied by the submit event, but only when something differs.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.config.ServiceBackupConfig;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.net.ConnectionDiscoveryStatus;
import com.ixlatra.desktop.AppTimer;
import com.ixlatra.desktop.actions.CommandAction;
import com.ixlatra.desktop.components.BandwidthSelector;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.service.text.ConnectionDiscoveryStatusText;
import com.renrilin.net.TrafficClass;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.form.ConfigFormFieldTextInteger;
import com.renrilin.swt.form.converter.DisplayKilobytesNotBytes;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Settings tab for network options; the parent composite receives every form event raised by the
 * grid and its child forms.
 */
public class SettingsNetworkTab extends AppComposite implements ISettingsTab {

    private static final Logger log = Logger.getLogger(SettingsNetworkTab.class.getName());

    /**
     * Size argument passed to createTextInput for each of the four buffer-size inputs.
     */
    private static final int MSG_BUFFER_TEXT_SIZE = 40;
    private static final int LABEL_WIDTH = 225;

    private final ConfigModel config;
    private final ComputerModel thisComputer;
    /**
     * Only this computer's isConnected state is read, and it decides whether the connection
     * discovery button can be enabled.
     */
    private final ComputerModel cpcComputer;
    private final CPGridFormBuilder form;
    private final BandwidthSelector lowBandwidthSelector;
    private final BandwidthSelector highBandwidthSelector;
    private final BandwidthSelector lanLowBandwidthSelector;
    private final BandwidthSelector lanHighBandwidthSelector;
    /**
     * Both combos are filled from the same value list, and their item order must match the index
     * mapping in getSelectedBandwidthQOS and setSelectedBandwidthQOS.
     */
    private final Combo lanBandwidthQOS;
    private final Combo wanBandwidthQOS;
    private final Text internalAddress;
    private final Text externalAddress;
    private final Text connectionDiscoveryStatus;
    private final Button connectionDiscoveryButton;
    /**
     * Each buffer field ties one text input to a servicePeer config value through a display
     * converter, and it reports its own modified and locked state.
     */
    private ConfigFormFieldTextInteger wanInboundMessageBufferSize;
    private ConfigFormFieldTextInteger wanOutboundMessageBufferSize;
    private ConfigFormFieldTextInteger lanInboundMessageBufferSize;
    private ConfigFormFieldTextInteger lanOutboundMessageBufferSize;

    /**
     * Widgets are created strictly row by row into a three-column grid (label, WAN control, LAN
     * control), so reordering any create call shifts every later cell.
     */
    public SettingsNetworkTab(Composite tabFolder, AppComposite parent, AppModel appModel) {
        super(tabFolder, "Settings.Network", SWT.NONE);
        AppTimer.begin(this.getClass().getSimpleName());

        // Checked only when assertions are enabled; otherwise a parent that is not a
        // FormEvent.Listener fails at the cast below with a ClassCastException.
        assert parent instanceof FormEvent.Listener;
        this.config = appModel.getConfigModel();
        this.config.addObserver(this);

        this.thisComputer = appModel.getSocial().getMyComputer();
        this.thisComputer.addObserver(this);

        this.cpcComputer = appModel.getSocial().getCpc();
        this.cpcComputer.addObserver(this);

        ServiceConfig sc = this.config.getConfig();

        this.form = new CPGridFormBuilder(this);
        this.form.addListeners((FormEvent.Listener) parent);

        // macOS gets a 5-pixel top margin, other systems 15.
        int topMargin = SystemProperties.isOs(Os.Macintosh) ? 5 : 15;
        this.form.layout().columns(3).margin(15, topMargin, 15, -1).spacing(5, 5);

        // Each address row has a label plus a read-only text that spans the WAN and LAN columns.
        this.form.createLabel("ipaddress.internalLabel");
        this.internalAddress = this.form.createTextInputReadOnly();
        this.form.layout(this.internalAddress).fill(true, false).span(2);
        if (SystemProperties.isOs(Os.Macintosh)) {
            this.internalAddress.setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
        }
        // Outside macOS the read-only text is pulled left by one text spacing.
        if (!SystemProperties.isOs(Os.Macintosh)) {
            this.form.layout(this.internalAddress).indentX(-1 * CPLayout.SPACING_TEXT);
        }

        this.form.createLabel("ipaddress.externalLabel");
        this.externalAddress = this.form.createTextInputReadOnly();
        this.form.layout(this.externalAddress).fill(true, false).span(2);
        if (SystemProperties.isOs(Os.Macintosh)) {
            this.externalAddress.setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
        }
        if (!SystemProperties.isOs(Os.Macintosh)) {
            this.form.layout(this.externalAddress).indentX(-1 * CPLayout.SPACING_TEXT);
        }

        // The button takes the first column of its row and the status text spans the other two.
        this.connectionDiscoveryButton = this.form.createButton("connectionDiscoveryButton");
        // Stays disabled until handleModelUpdate(ComputerModel) sees the cpc computer connected.
        this.connectionDiscoveryButton.setEnabled(false);
        this.connectionDiscoveryButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Starts connection discovery by running a command action, passing false as its
                // second argument.
                ActionManager.run(new CommandAction("startConnectionDiscovery", false));
            }
        });
        this.connectionDiscoveryStatus = this.form.createTextInputReadOnly();
        this.form.layout(this.connectionDiscoveryStatus).fill(true, false).span(2);
        if (SystemProperties.isOs(Os.Macintosh)) {
            this.connectionDiscoveryStatus.setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
        } else {
            this.form.layout(this.connectionDiscoveryStatus).indentX(-1 * CPLayout.SPACING_TEXT);
        }

        // field label headings row
        this.form.skip();
        // The skipped cells put the WAN and LAN headings over the second and third columns,
        // matching the WAN-then-LAN order of every control row below; changing how many are
        // skipped misaligns the headings.
        this.form.skip();
        this.form.skip();
        this.form.skip();
        Label l = this.form.createLabel("WAN");
        this.form.layout(l).indent(15, 0);
        l = this.form.createLabel("LAN");
        this.form.layout(l).indent(15, 0);

        // horizontal indent for the input controls
        int xIndent = SystemProperties.isOs(Os.Macintosh) ? -2 : 0;

        // Bandwidth sections
        String name = this.form.getString("bandwidthRate.high");
        Label lbl = this.form.createLabel();
        lbl.setText(name);
        this.form.layout(lbl).size(225, -1);
        this.highBandwidthSelector = this.form.createBandwidthSelector(name);
        this.form.layout(this.highBandwidthSelector).indent(xIndent, 0);
        this.lanHighBandwidthSelector = this.form.createBandwidthSelector(name);
        this.form.layout(this.lanHighBandwidthSelector).indent(xIndent, 0);

        name = this.form.getString("bandwidthRate.low");
        lbl = this.form.createLabel();
        lbl.setText(name);
        this.form.layout(lbl).size(225, -1);
        this.lowBandwidthSelector = this.form.createBandwidthSelector(name);
        this.form.layout(this.lowBandwidthSelector).indent(xIndent, 0);
        this.lanLowBandwidthSelector = this.form.createBandwidthSelector(name);
        this.form.layout(this.lanLowBandwidthSelector).indent(xIndent, 0);

        // outbound buffer sizes
        lbl = this.form.createLabel("outboundMessageBufferSize");
        this.form.layout(lbl).size(225, -1);
        GridFormBuilder childForm = this.form.createForm(2);
        childForm.addListeners((FormEvent.Listener) parent);
        childForm.layout().compact();
        Text txt = childForm.createTextInput(MSG_BUFFER_TEXT_SIZE);
        // Limits entry to numbers from 1 to 99999, as set on the filter.
        new TextFilter(txt).setMinNum(1).setMaxNum(99999);
        // The WAN cell binds servicePeer.outboundMessageBufferSize, and the LAN cell below binds
        // the siteLocal variant.
        this.wanOutboundMessageBufferSize = new ConfigFormFieldTextInteger(sc.servicePeer.outboundMessageBufferSize,
                new DisplayKilobytesNotBytes(), txt);
        childForm.layout(txt).indent(xIndent, 0);
        lbl = childForm.createLabel("!KB");
        childForm.layout(lbl).indent(CPLayout.SPACING_TEXT, 0);
        childForm = this.form.createForm(2);
        childForm.addListeners((FormEvent.Listener) parent);
        childForm.layout().compact();
        txt = childForm.createTextInput(MSG_BUFFER_TEXT_SIZE);
        new TextFilter(txt).setMinNum(1).setMaxNum(99999);
        this.lanOutboundMessageBufferSize = new ConfigFormFieldTextInteger(sc.servicePeer.siteLocalOutboundMessageBufferSize,
                new DisplayKilobytesNotBytes(), txt);
        childForm.layout(txt).indent(xIndent, 0);
        lbl = childForm.createLabel("!KB");
        childForm.layout(lbl).indent(CPLayout.SPACING_TEXT, 0);

        // inbound buffer sizes
        lbl = this.form.createLabel("inboundMessageBufferSize");
        this.form.layout(lbl).size(225, -1);
        GridFormBuilder inboundForm = this.form.createForm(2);
        inboundForm.addListeners((FormEvent.Listener) parent);
        inboundForm.layout().compact();
        Text inboundTxt = inboundForm.createTextInput(MSG_BUFFER_TEXT_SIZE);
        new TextFilter(inboundTxt).setMinNum(1).setMaxNum(99999);
        this.wanInboundMessageBufferSize = new ConfigFormFieldTextInteger(sc.servicePeer.inboundMessageBufferSize,
                new DisplayKilobytesNotBytes(), inboundTxt);
        inboundForm.layout(inboundTxt).indent(xIndent, 0);
        lbl = inboundForm.createLabel("!KB");
        inboundForm.layout(lbl).indent(CPLayout.SPACING_TEXT, 0);
        inboundForm = this.form.createForm(2);
        inboundForm.addListeners((FormEvent.Listener) parent);
        inboundForm.layout().compact();
        inboundTxt = inboundForm.createTextInput(MSG_BUFFER_TEXT_SIZE);
        new TextFilter(inboundTxt).setMinNum(1).setMaxNum(99999);
        this.lanInboundMessageBufferSize = new ConfigFormFieldTextInteger(sc.servicePeer.siteLocalInboundMessageBufferSize,
                new DisplayKilobytesNotBytes(), inboundTxt);
        inboundForm.layout(inboundTxt).indent(xIndent, 0);
        lbl = inboundForm.createLabel("!KB");
        inboundForm.layout(lbl).indent(CPLayout.SPACING_TEXT, 0);

        // The QOS row puts a note label in the first column and the WAN and LAN combos after it,
        // moved down by 2 pixels.
        this.form.createNoteLabel("bandwidthQOS.label");
        this.wanBandwidthQOS = this.form.createCombo("bandwidthQOS.values");
        this.form.layout(this.wanBandwidthQOS).indent(xIndent, 2);
        this.lanBandwidthQOS = this.form.createCombo("bandwidthQOS.values");
        this.form.layout(this.lanBandwidthQOS).indent(xIndent, 2);

        // Closes the timing section that AppTimer.begin opened with the same class name.
        AppTimer.end(this.getClass().getSimpleName());
    }

    /**
     * Marks the two QOS combos with IGNORE_EVENTS data while the code changes their selection, and
     * removes the mark by setting the key to null. The selectors and buffer inputs get no such
     * mark.
     */
    private void setIgnoreEvents(boolean ignore) {
        if (ignore) {
            this.lanBandwidthQOS.setData("IGNORE_EVENTS", new Boolean(true));
            this.wanBandwidthQOS.setData("IGNORE_EVENTS", new Boolean(true));
        } else {
            this.lanBandwidthQOS.setData("IGNORE_EVENTS", null);
            this.wanBandwidthQOS.setData("IGNORE_EVENTS", null);
        }
    }

    @Override
    public boolean isModified() {
        ServiceConfig sc = this.config.getConfig();
        ServiceBackupConfig sbc = sc.serviceBackup;
        try {
            float highBandwidthRate = this.highBandwidthSelector.getRate();
            // Exact float comparison against the config value converted with floatValue.
            if (highBandwidthRate != sbc.highBandwidthRate.getValue().floatValue()) {
                throw new SettingModifiedException("highBandwidthRate");
            }

            float lowBandwidthRate = this.lowBandwidthSelector.getRate();
            if (lowBandwidthRate != sbc.lowBandwidthRate.getValue().floatValue()) {
                throw new SettingModifiedException("lowBandwidthRate");
            }

            float lanHighBandwidthRate = this.lanHighBandwidthSelector.getRate();
            if (lanHighBandwidthRate != sbc.lanHighBandwidthRate.getValue().floatValue()) {
                throw new SettingModifiedException("lanHighBandwidthRate");
            }

            float lanLowBandwidthRate = this.lanLowBandwidthSelector.getRate();
            if (lanLowBandwidthRate != sbc.lanLowBandwidthRate.getValue().floatValue()) {
                throw new SettingModifiedException("lanLowBandwidthRate");
            }

            // Each buffer field decides for itself whether its input differs from its config
            // value.
            if (this.wanOutboundMessageBufferSize.isModified()) {
                throw new SettingModifiedException("wanOutboundMessageBufferSize");
            }

            if (this.wanInboundMessageBufferSize.isModified()) {
                throw new SettingModifiedException("wanInboundMessageBufferSize");
            }

            if (this.lanOutboundMessageBufferSize.isModified()) {
                throw new SettingModifiedException("lanOutboundMessageBufferSize");
            }

            if (this.lanInboundMessageBufferSize.isModified()) {
                throw new SettingModifiedException("lanInboundMessageBufferSize");
            }

            TrafficClass configTrafficClass = sbc.siteLocalTcpTrafficClass.get();
            TrafficClass selectedTrafficClass = getSelectedBandwidthQOS(this.lanBandwidthQOS);
            // A null traffic class in the config throws a NullPointerException here, which the
            // generic catch turns into true.
            if (!configTrafficClass.equals(selectedTrafficClass)) {
                throw new SettingModifiedException("lanBandwidthQOS");
            }

            configTrafficClass = sbc.tcpTrafficClass.get();
            selectedTrafficClass = getSelectedBandwidthQOS(this.wanBandwidthQOS);
            if (!configTrafficClass.equals(selectedTrafficClass)) {
                throw new SettingModifiedException("wanBandwidthQOS");
            }

            return false;
        } catch (SettingModifiedException pe) {
            if (log.isLoggable(Level.FINEST)) {
                log.finest(pe.getName() + " modified");
            }
        } catch (Throwable e) {
            if (log.isLoggable(Level.FINER)) {
                log.finer(e.getMessage());
            }
        }
        return true;
    }

    @Override
    public void revert() {
        handleModelUpdate(this.thisComputer);
        handleModelUpdate(this.config);
        this.wanOutboundMessageBufferSize.update(true);
        this.wanInboundMessageBufferSize.update(true);
        this.lanOutboundMessageBufferSize.update(true);
        this.lanInboundMessageBufferSize.update(true);
    }

    @Override
    public void reset() {
        // nothing to reset
    }

    @Override
    public void save(SettingsPanel.Event.SettingsSubmitEvent event) {
        if (!isModified()) {
            return;
        }
        ServiceConfig sc = event.createConfig();
        if (this.highBandwidthSelector.isEnabled()) {
            float highBandwidthRate = this.highBandwidthSelector.getRate();
            sc.serviceBackup.highBandwidthRate.setValue(highBandwidthRate);
        }
        if (this.lowBandwidthSelector.isEnabled()) {
            float lowBandwidthRate = this.lowBandwidthSelector.getRate();
            sc.serviceBackup.lowBandwidthRate.setValue(lowBandwidthRate);
        }
        if (this.lanHighBandwidthSelector.isEnabled()) {
            float highBandwidthRate = this.lanHighBandwidthSelector.getRate();
            sc.serviceBackup.lanHighBandwidthRate.setValue(highBandwidthRate);
        }
        if (this.lanLowBandwidthSelector.isEnabled()) {
            float lowBandwidthRate = this.lanLowBandwidthSelector.getRate();
            sc.serviceBackup.lanLowBandwidthRate.setValue(lowBandwidthRate);
        }

        if (this.lanBandwidthQOS.isEnabled()) {
            TrafficClass qos = getSelectedBandwidthQOS(this.lanBandwidthQOS);
            // The traffic class is stored as its toString form.
            sc.serviceBackup.siteLocalTcpTrafficClass.setValue(qos.toString());
        }
        if (this.wanBandwidthQOS.isEnabled()) {
            TrafficClass qos = getSelectedBandwidthQOS(this.wanBandwidthQOS);
            sc.serviceBackup.tcpTrafficClass.setValue(qos.toString());
        }

        if (!this.wanOutboundMessageBufferSize.isLocked()) {
            // Unlocked buffer fields are copied back to the same servicePeer values they were
            // bound to in the constructor.
            sc.servicePeer.outboundMessageBufferSize.setValue(this.wanOutboundMessageBufferSize.getValue());
        }
        if (!this.wanInboundMessageBufferSize.isLocked()) {
            sc.servicePeer.inboundMessageBufferSize.setValue(this.wanInboundMessageBufferSize.getValue());
        }
        if (!this.lanOutboundMessageBufferSize.isLocked()) {
            sc.servicePeer.siteLocalOutboundMessageBufferSize.setValue(this.lanOutboundMessageBufferSize.getValue());
        }
        if (!this.lanInboundMessageBufferSize.isLocked()) {
            sc.servicePeer.siteLocalInboundMessageBufferSize.setValue(this.lanInboundMessageBufferSize.getValue());
        }

    }

    @Override
    public void validate(Set<CPErrors.Error> errors) {
        // nothing to validate
    }

    /**
     * Maps the combo index to a class: 0 LOWCOST, 1 NORMAL, 2 RELIABILITY, 3 THROUGHPUT. Any other
     * index, including SWT's -1 when nothing is selected, falls back to LOWCOST.
     */
    private TrafficClass getSelectedBandwidthQOS(Combo bandwidthQOS) {
        int selected = bandwidthQOS.getSelectionIndex();
        if (selected == 0) {
            return TrafficClass.LOWCOST;
        } else if (selected == 1) {
            return TrafficClass.NORMAL;
        } else if (selected == 2) {
            return TrafficClass.RELIABILITY;
        } else if (selected == 3) {
            return TrafficClass.THROUGHPUT;
        }
        // this should never happen but just in case don't fail it
        return TrafficClass.LOWCOST;
    }

    /**
     * Reverse of getSelectedBandwidthQOS. A class not in the four listed leaves the index at 0
     * (LOWCOST), and a null qos throws on equals.
     */
    private void setSelectedBandwidthQOS(TrafficClass qos, Combo bandwidthQOS) {
        int index = 0;
        if (qos.equals(TrafficClass.LOWCOST)) {
            index = 0;
        } else if (qos.equals(TrafficClass.NORMAL)) {
            index = 1;
        } else if (qos.equals(TrafficClass.RELIABILITY)) {
            index = 2;
        } else if (qos.equals(TrafficClass.THROUGHPUT)) {
            index = 3;
        }
        // The combo is only reselected when the index really changes.
        if (index != bandwidthQOS.getSelectionIndex()) {
            bandwidthQOS.select(index);
        }
    }

    @Override
    public void handleModelUpdate(ComputerModel model) {
        boolean discoveryEnabled = this.cpcComputer.isConnected();
        boolean myComputer = this.thisComputer.getGuid() == model.getGuid();
        if (myComputer) {
            String fullAddress = model.getFullAddress();
            SWTUtil.setText(this.internalAddress, fullAddress);
            String publicDisplayAddress = model.getPublicDisplayAddress();
            // When there is no public display address, the external field shows the full internal
            // address.
            if (LangUtils.hasValue(publicDisplayAddress)) {
                SWTUtil.setText(this.externalAddress, publicDisplayAddress);
            } else {
                SWTUtil.setText(this.externalAddress, fullAddress);
            }
            ConnectionDiscoveryStatus status = model.getConnectionDiscoveryStatus();
            // A null status counts as not running, so it does not block the button.
            discoveryEnabled = discoveryEnabled && (status == null || !status.isRunning());
            String statusText = ConnectionDiscoveryStatusText.getStatusLine(status);
            SWTUtil.setText(this.connectionDiscoveryStatus, statusText);
        }
        this.connectionDiscoveryButton.setEnabled(discoveryEnabled);
    }

    @Override
    public void handleModelUpdate(ConfigModel model) {
        try {
            setIgnoreEvents(true);
            ServiceConfig sc = this.config.getConfig();
            ServiceBackupConfig sbc = sc.serviceBackup;
            float highRate = sbc.highBandwidthRate.getValue().floatValue();
            this.highBandwidthSelector.setRate(highRate);
            this.highBandwidthSelector.setEnabled(!sbc.highBandwidthRate.isLocked());
            float lowRate = sbc.lowBandwidthRate.getValue().floatValue();
            this.lowBandwidthSelector.setRate(lowRate);
            this.lowBandwidthSelector.setEnabled(!sbc.lowBandwidthRate.isLocked());
            float lanHighRate = sbc.lanHighBandwidthRate.getValue().floatValue();
            this.lanHighBandwidthSelector.setRate(lanHighRate);
            this.lanHighBandwidthSelector.setEnabled(!sbc.lanHighBandwidthRate.isLocked());
            float lanLowRate = sbc.lanLowBandwidthRate.getValue().floatValue();
            this.lanLowBandwidthSelector.setRate(lanLowRate);
            this.lanLowBandwidthSelector.setEnabled(!sbc.lanLowBandwidthRate.isLocked());
            // update(false) refreshes the buffer inputs from config, while revert later calls
            // update(true).
            this.wanOutboundMessageBufferSize.update(false);
            this.wanInboundMessageBufferSize.update(false);
            this.lanOutboundMessageBufferSize.update(false);
            this.lanInboundMessageBufferSize.update(false);

            TrafficClass qos = sbc.siteLocalTcpTrafficClass.get();
            setSelectedBandwidthQOS(qos, this.lanBandwidthQOS);
            this.lanBandwidthQOS.setEnabled(!sbc.siteLocalTcpTrafficClass.isLocked());
            qos = sbc.tcpTrafficClass.get();
            setSelectedBandwidthQOS(qos, this.wanBandwidthQOS);
            this.wanBandwidthQOS.setEnabled(!sbc.tcpTrafficClass.isLocked());
        } finally {
            setIgnoreEvents(false);
        }
    }

    /**
     * This tab always answers false: no change here is reported as losing backup data.
     */
    @Override
    public boolean isBackupDataLost() {
        return false;
    }
}
