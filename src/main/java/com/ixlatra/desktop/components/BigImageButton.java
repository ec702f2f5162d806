/*
 * Shows an image above an optional centred caption inside a white, bordered group with a hand
 * cursor, and makes the whole panel act as a button. One mouse listener is shared by the panel,
 * the image and the caption, so a press and release on any of them fires SWT.Selection on the
 * panel. Callers subscribe through addSelectionListener, and main opens a small demo window.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.layout.CPMigFormBuilder;
import com.ixlatra.desktop.layout.CPMigLayout;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.ImageWidget;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.layout.GridLayoutDataBuilder;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TypedListener;

public class BigImageButton extends StyleableGroup {

    /**
     * Set on any press and cleared on every release, so a release only counts as a click if a
     * press was recorded first.
     */
    private boolean mouseDown = false;

    public BigImageButton(Composite parent, Image image, String text) {
        super(parent);
        setFillColor(CPColor._CommonColor.WHITE);
        // Keeps a reference to the panel, because inside the anonymous adapter `this` means the
        // adapter.
        final BigImageButton self = this;
        setCursor(new Cursor(getDisplay(), SWT.CURSOR_HAND));
        setTitleFont(CPFont.PORTLET_TITLE);
        setTitleColor(CPColor.PORTLET_TITLE);
        setBorderColor(CPColor.PORTLET_BORDER);
        setBorderWidth(2);

        // a press followed by a release fires a selection event
        final MouseAdapter mouseListener = new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                self.mouseDown = true;
            }

            @Override
            public void mouseUp(MouseEvent e) {
                // The flag is read before it is cleared, so a release without an earlier press
                // fires nothing.
                boolean clicked = self.mouseDown;
                if (clicked) {
                    // Only Selection is notified here; DefaultSelection is never fired by this
                    // class.
                    self.notifyListeners(SWT.Selection, new Event());
                }
                self.mouseDown = false;
            }
        };
        this.addMouseListener(mouseListener);

        // A single filling column: the image sits at the bottom of its cell and the caption at the
        // top of its own, so the two meet in the middle.
        final CPMigFormBuilder form = new CPMigFormBuilder(this, CPMigLayout.createFreeForm().compact());
        form.setFont(CPFont.getBold("font.small"));
        form.layout().fill(true, true).columns(1);
        ImageWidget imageControl = new ImageWidget(this, image, SWT.DOUBLE_BUFFERED);
        form.layout(imageControl).align("center", "bottom");
        // Clicks that land on the image would otherwise not reach the panel's listener.
        imageControl.addMouseListener(mouseListener);

        // The label is only created when LangUtils.hasValue accepts the text, so without one the
        // image fills the button alone.
        if (LangUtils.hasValue(text)) {
            final Label lbl = form.createLabel();
            lbl.setAlignment(SWT.CENTER);
            lbl.setText(text);
            form.layout(lbl).set("").align("center", "top");
            lbl.addMouseListener(mouseListener);
        }
    }

    /**
     * TypedListener sends Selection to widgetSelected and DefaultSelection to
     * widgetDefaultSelected, the same way SWT's own buttons do.
     */
    public void addSelectionListener(final SelectionListener l) {
        final TypedListener typedListener = new TypedListener(l);
        addListener(SWT.Selection, typedListener);
        addListener(SWT.DefaultSelection, typedListener);
    }

    /**
     * Demo: a 120 by 120 window holding one button that prints a line each time it is clicked.
     */
    public static void main(String[] args) {
        final AppComposite app = AppComposite.createApp();
        final Image image = CPImage.getImage("icon_house_red");
        final BigImageButton button = new BigImageButton(app, image, "External\nDrive");
        button.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                System.out.println("Hello");
            }

        });
        GridLayoutDataBuilder.create(button).fill(true, true);
        app.getShell().setSize(120, 120);
        app.run();
    }
}
