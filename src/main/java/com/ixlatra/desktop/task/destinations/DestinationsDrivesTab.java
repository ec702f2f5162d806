/*
 * A destinations tab whose computer list is always empty and whose top-right area has no form.
 * Only its help panel has content: a title and a description. The description adds a second
 * paragraph for non-pro clients.
 */
package com.ixlatra.desktop.task.destinations;

import com.ixlatra.desktop.components.ComputerList;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.renrilin.swt.component.AppComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

@SuppressWarnings("nls")
public class DestinationsDrivesTab extends AbstractDestinationsTab {

    public DestinationsDrivesTab(Composite parent) {
        super(parent, "Destinations.Drives");
    }

    @Override
    protected ComputerList.IComputerListFilter getComputerListFilter() {
        return new ComputerList.IComputerListFilter() {
            @Override
            public boolean isIncluded(ComputerModel c) {
                // Rejects every computer, so this tab's list stays empty.
                return false;
            }
        };
    }

    @Override
    public AppComposite createHelpComposite(ComputerModel lComputer) {
        // Create Help Composite
        AppComposite help = new AppComposite(bottom, getId(), SWT.NONE);
        CPGridFormBuilder lForm = new CPGridFormBuilder(help);

        // Help Title
        Label lbl = lForm.createLabel("helpTitle");
        lForm.layout(lbl).fill(true, false).span(2);
        lbl.setFont(CPFont.TASK_TAB);
        lbl.setForeground(AppModel.getInstance().isProClient() ? CPColor.LOGIN_TITLE_BLUE : CPColor.LOGIN_TITLE_GREEN);
        // Help Description

        lbl = lForm.createLabel();
        lForm.layout(lbl).align(SWT.DEFAULT, SWT.TOP).span(2).fill(true, false);
        String appName = getString("application.name");
        String desc = getString("helpDescription1", appName);
        boolean proClient = AppModel.getInstance().isProClient();
        if (!proClient) {
            desc += " " + getString("helpDescription2");
        }
        lbl.setText(desc);

        // Two columns match the span(2) used by both labels above.
        lForm.layout().compact().columns(2).spacing(4, 8);
        layout(true, true);

        return help;
    }



    @Override
    protected void createTopRight(AppComposite composite) {
        // this tab has no settings form in the top-right
    }

    @Override
    protected void updateTopRight(ComputerModel computer) {
        // this tab has no settings form in the top-right
    }

}
