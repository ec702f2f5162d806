/*
 * Creates a form's widgets directly in one AppComposite, in the order the create methods are
 * called, so a subclass's layout sees them in that order. Every created control passes through
 * add, which applies the font and color set at that moment. Input controls also get one of two
 * shared listeners, which turn SWT modify and selection events into a FormEvent.ModifyEvent sent
 * through the form's own Publisher. Texts come from getString on the composite, by key, and child
 * composites take ids built from the composite's id.
 */
package com.renrilin.swt.layout;

import com.renrilin.event.Publisher;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.CustomText;
import com.renrilin.swt.component.LabeledText;
import com.renrilin.swt.component.TextComposite;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;

/**
 * Builds a form in a composite: creates its widgets (in creation order) with texts looked up by the composite's id,
 * and sends a {@link FormEvent.ModifyEvent} to the form's listeners when the user changes a text input or a radio
 * button. Subclasses add the layout.
 */
public abstract class AbstractFormBuilder {

	private final AppComposite composite;
	/**
	 * One publisher per builder: listeners added to this form get only the events this builder
	 * sends.
	 */
	private final Publisher publisher = new Publisher();
	/**
	 * Font and color are read by add when a control is created; changing them later leaves
	 * existing controls as they are.
	 */
	private Font font;
	private Color color;

	/**
	 * One listener shared by all text inputs; the event's widget tells the form's listeners which
	 * field changed.
	 */
	private final ModifyListener modifyListener = new ModifyListener() {
		public void modifyText(ModifyEvent e) {
			sendModifyEvent(e);
		}
	};

	/**
	 * Shared by radio buttons and check boxes, so a change of either becomes a modify event with
	 * the button as its source.
	 */
	private final SelectionAdapter selectionListener = new SelectionAdapter() {
		@Override
		public void widgetSelected(SelectionEvent e) {
			sendModifyEvent(e);
		}
	};

	public AbstractFormBuilder(AppComposite composite) {
		this.composite = composite;
	}

	public AppComposite getComposite() {
		return composite;
	}

	/**
	 * The text of the key for this form's composite; see {@link AppComposite#getString(String, Object...)}.
	 */
	public String getString(String key, Object... objects) {
		return composite.getString(key, objects);
	}

	/**
	 * The font of the widgets created after this call.
	 */
	public void setFont(Font font) {
		this.font = font;
	}

	/**
	 * The text color of the widgets created after this call.
	 */
	public void setColor(Color color) {
		this.color = color;
	}

	public void addListeners(FormEvent.Listener... listeners) {
		for (FormEvent.Listener l : listeners) {
			// Each FormEvent.Listener supplies the object the publisher calls, and that object is
			// registered for FormEvent.
			publisher.addListener(l.getListener(), FormEvent.class);
		}
	}

	/**
	 * Tells the listeners that the widget of the given SWT event changed.
	 */
	public void sendModifyEvent(TypedEvent event) {
		// The source is the SWT widget that fired, such as the Text or the Button.
		sendModifyEvent(event.widget);
	}

	/**
	 * Tells the listeners that the given source changed.
	 */
	public void sendModifyEvent(Object source) {
		publisher.send(new FormEvent.ModifyEvent(source));
	}

	public Label createLabel() {
		return createLabel(null, SWT.NONE);
	}

	public Label createLabel(String key) {
		return createLabel(key, SWT.NONE);
	}

	public Label createLabel(String key, int style) {
		Label label = new Label(composite, style);
		// A key for which hasValue is false leaves the label without text, as createLabel() does.
		if (LangUtils.hasValue(key))
			label.setText(getString(key));
		return add(label);
	}

	public Text createTextInput() {
		// A bordered input whose changes reach the form's listeners through addInput.
		return addInput(new Text(composite, SWT.BORDER | SWT.SINGLE));
	}

	public Text createTextInputReadOnly() {
		// Read-only text goes straight to add with no modify listener, so text set by the program
		// sends no form event.
		return add(new Text(composite, SWT.READ_ONLY | SWT.SINGLE));
	}

	public Text createPasswordInput() {
		return addInput(new Text(composite, SWT.BORDER | SWT.SINGLE | SWT.PASSWORD));
	}

	public Button createButton() {
		return createButton(null);
	}

	public Button createButton(String key) {
		// Push buttons get no form listener; callers add their own selection listener for the
		// action.
		Button button = new Button(composite, SWT.PUSH);
		if (LangUtils.hasValue(key))
			button.setText(getString(key));
		return add(button);
	}

	public Button createRadioButton() {
		Button button = new Button(composite, SWT.RADIO);
		button.addSelectionListener(selectionListener);
		return add(button);
	}

	/**
	 * A text field with the text of the key under it.
	 */
	public LabeledText createLabeledText(String key) {
		LabeledText t = new LabeledText(composite, getString(key));
		// The listener goes on the inner Text, because the LabeledText composite itself sends no
		// modify events.
		t.getTextControl().addModifyListener(modifyListener);
		return add(t);
	}

	/**
	 * A read-only choice of the comma separated texts of the key; choosing one is a modify event of the form (unless
	 * the combo's data "IGNORE_EVENTS" is set, while the program sets it).
	 */
	public Combo createCombo(String key) {
		final Combo combo = new Combo(composite, SWT.READ_ONLY);
		// The items are the key's text split at commas and trimmed: "Low, High" gives Low and High
		// in that order, so indexes line up with a value array such as ConfigFormFieldCombo's.
		for (String item : getString(key).split(",")) {
			combo.add(item.trim());
		}
		combo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The data is read on each selection, so setting it to any non-null value and back
				// to null mutes only the selections in between.
				if (combo.getData("IGNORE_EVENTS") == null) {
					sendModifyEvent(e);
				}
			}
		});
		return add(combo);
	}

	public Button createCheckbox() {
		Button button = new Button(composite, SWT.CHECK);
		button.addSelectionListener(selectionListener);
		return add(button);
	}

	/**
	 * A bordered group with a title, with the id "&lt;this form's id&gt;.id".
	 */
	public StyleableGroup createStyleableGroup(String id) {
		// With id "net" in a form whose id is "prefs", the group's id is "prefs.net"; without an
		// id the group shares the form's id.
		String childId = LangUtils.hasValue(id) ? composite.getId() + "." + id : composite.getId();
		return add(new StyleableGroup(composite, childId));
	}

	/**
	 * Shows or hides the form's composite.
	 */
	public void setVisible(boolean visible) {
		composite.setVisible(visible);
	}

	public Link createLink() {
		return createLink(null);
	}

	public Link createLink(String key) {
		Link link = new Link(composite, SWT.NONE);
		if (LangUtils.hasValue(key))
			link.setText(getString(key));
		return add(link);
	}

	/**
	 * A link with the text of the key taking the values.
	 */
	public Link createLink(String key, Object... objects) {
		// Unlike createLink(String), the key is always looked up here, since the values need a
		// text to go into.
		Link link = new Link(composite, SWT.NONE);
		link.setText(getString(key, objects));
		return add(link);
	}

	/**
	 * A wrapping text of the key taking the values (the words can be selected, like a label's).
	 */
	public TextComposite createTextComposite(String key, Object... objects) {
		return add(new TextComposite(composite, getString(key, objects)));
	}

	/**
	 * A one-line read-only text shortened to fit (CustomText.setTrim).
	 */
	public CustomText createCustomText() {
		return add(new CustomText(composite));
	}

	public List createList() {
		// Single selection with a vertical scroll bar; choosing an item sends no form event unless
		// the caller adds a listener.
		return add(new List(composite, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL));
	}

	public AppComposite createChild() {
		return createChild(null, SWT.NONE);
	}

	public AppComposite createChild(String id) {
		return createChild(id, SWT.NONE);
	}

	/**
	 * A composite in this form, with the id "&lt;this form's id&gt;.id", or this form's id when none is given.
	 */
	public AppComposite createChild(String id, int style) {
		String childId = LangUtils.hasValue(id) ? composite.getId() + "." + id : composite.getId();
		// Two children created without an id therefore share the form's own id.
		return add(new AppComposite(composite, childId, style));
	}

	private Text addInput(Text text) {
		text.addModifyListener(modifyListener);
		return add(text);
	}

	/**
	 * Gives a control created by this form the form's font and color.
	 */
	protected <T extends Control> T add(T control) {
		// A null font or color leaves the control's default; the same control is returned with its
		// own type, so create methods can return add(...) directly.
		if (font != null)
			control.setFont(font);
		if (color != null)
			control.setForeground(color);
		return control;
	}
}
