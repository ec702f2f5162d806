/*
 * Edits a user's offered storage as a whole number of gigabytes in a text field paired with
 * Automatic and Other buttons. Model values are bytes, with -1 meaning automatic.
 * setValueInControl turns bytes into a button choice and a gigabyte count, and getValueFromControl
 * turns them back into bytes. A selection listener keeps the text field enabled only while Other
 * is chosen.
 */
package com.ixlatra.desktop.utils;

import com.ixlatra.desktop.model.UserModel;
import com.renrilin.swt.form.ModelFormFieldTextLong;
import com.renrilin.swt.util.ButtonGroup;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;

public class QuotaField extends ModelFormFieldTextLong<UserModel> {

    private static enum SpaceOfferedButton {
        AUTOMATIC, OTHER
    }

    private final ButtonGroup<Button, SpaceOfferedButton> spaceOfferedButtonGroup = new ButtonGroup<Button, SpaceOfferedButton>();

    public QuotaField(Text control, Button automatic, Button other) {
        this(control, automatic, other, null);
    }

    public QuotaField(Text control, Button automatic, Button other, UserModel model) {
        super(model, control);
        spaceOfferedButtonGroup.add(automatic, SpaceOfferedButton.AUTOMATIC);
        spaceOfferedButtonGroup.add(other, SpaceOfferedButton.OTHER);
        // Choosing Other enables the field, selects its text and focuses it, so typing replaces
        // the old number; choosing Automatic disables the field.
        spaceOfferedButtonGroup.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                final QuotaField self = QuotaField.this;
                final boolean otherSelected = self.spaceOfferedButtonGroup.getSelection() == SpaceOfferedButton.OTHER;
                self.getControl().setEnabled(otherSelected);
                if (otherSelected) {
                    self.getControl().selectAll();
                    self.getControl().setFocus();
                }
            }
        });
        // Starts in the Automatic state with an empty, disabled field until a model value is set.
        setValueInControl(-1L);
    }

    @Override
    protected Long getValueFromModel(UserModel lModel) {
        return lModel.getOfferedBytes();
    }

    @Override
    protected void setValueInControl(Long lValue) {
        final Text lControl = getControl();
        // Integer division by 2^30 truncates, so any value below 1 GiB, including -1 and 0, shows
        // as Automatic. For example, 5368709120 bytes shows "5", while 1.5 GiB shows "1".
        final long allowedGigaBytes = lValue / 1073741824L;
        if (allowedGigaBytes > 0) {
            spaceOfferedButtonGroup.setSelection(SpaceOfferedButton.OTHER);
            SWTUtil.setText(lControl, "" + allowedGigaBytes);
        } else {
            spaceOfferedButtonGroup.setSelection(SpaceOfferedButton.AUTOMATIC);
            SWTUtil.setText(lControl, "");
        }
        lControl.setEnabled(allowedGigaBytes > 0);
    }

    @Override
    public Long getValueFromControl() {
        if (spaceOfferedButtonGroup.getSelection() == SpaceOfferedButton.AUTOMATIC) {
            return -1L;
        }
        // In the Other state, blank text yields -1, the same as Automatic, and so does text that
        // is not a whole number.
        long offeredBytes = -1L;
        final String offerGigaBytesValue = getControl().getText();
        if (LangUtils.hasValue(offerGigaBytesValue)) {
            try {
                // For example, "3" becomes 3221225472 bytes.
                offeredBytes = Long.parseLong(offerGigaBytesValue) * 1073741824L;
            } catch (NumberFormatException e) {
                return -1L;
            }
        }
        return offeredBytes;
    }

}
