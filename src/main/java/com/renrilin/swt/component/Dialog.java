package com.renrilin.swt.component;

import com.renrilin.event.IListener;
import com.renrilin.i18n.Text;
import com.renrilin.swt.util.UIListener;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Base for modal dialogs. Subclasses build their content in {@link #createControls(AppComposite)}; {@link #open()}
 * shows the dialog and blocks until it is disposed.
 */
public abstract class Dialog extends org.eclipse.swt.widgets.Dialog {
	/**
	 * Default shell styles for a dialog.
	 */
	public static final int DEFAULT_STYLES = 67616;

	private final String id;
	private Shell shell;
	private Shell backgroundShell;
	private IListener listener;

	/**
	 * Create a modal dialog with following properties
	 * <ul>
	 * <li>Uses the class name as the id</li>
	 * <li>Uses &lt;id&gt;.title for the title, falling back to title</li>
	 * </ul>
	 * 
	 * @param parent
	 */
	public Dialog(Shell parent) {
		this(parent, null, DEFAULT_STYLES);
	}

	/**
	 * Create a modal dialog with following properties
	 * <ul>
	 * <li>Uses &lt;id&gt;.title for the title, falling back to title</li>
	 * </ul>
	 * 
	 * @param parent
	 * @param id
	 */
	public Dialog(Shell parent, String id) {
		this(parent, id, DEFAULT_STYLES);
	}

	/**
	 * Create a Dialog
	 * <ul>
	 * <li>Uses the class name as the id when none is given</li>
	 * <li>Uses &lt;id&gt;.title for the title, falling back to title</li>
	 * </ul>
	 */
	public Dialog(Shell parent, String id, int style) {
		super(parent, style);
		if (LangUtils.hasValue(id))
			this.id = id;
		else
			this.id = getClass().getSimpleName();
		// The id is assigned first because getString looks up "<id>.title" before falling back to
		// "title".
		setText(getString("title"));
	}

	public String getId() {
		return id;
	}

	public Shell getShell() {
		return shell;
	}

	public IListener getListener() {
		return listener;
	}

	/**
	 * Override to specify the default size of the dialog
	 */
	public Point getDefaultSize() {
		return null;
	}

	/**
	 * Override to specify the default x,y location of the dialog
	 */
	public Point getDefaultLocation() {
		return null;
	}

	/**
	 * Override to specify the default font
	 */
	public Font getFont() {
		return null;
	}

	public Color getBackgroundColor() {
		return Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
	}

	public abstract void createControls(AppComposite parent);

	public void open() {
		Shell parent = getParent();
		Shell dialogShellParent = parent;

		// Converts the parent's client-area origin to display coordinates so the dimming shell
		// covers exactly that area.
		Point loc = parent.toDisplay(parent.getClientArea().x, parent.getClientArea().y);
		int w = parent.getClientArea().width;
		int h = parent.getClientArea().height;

		// Translucent shell that dims the parent behind the dialog
		if (!SystemProperties.isOs(Os.Linux)) {
			// On non-Linux systems the dialog shell is parented to this overlay so it stays above
			// the dimmed area.
			backgroundShell = new Shell(parent, SWT.APPLICATION_MODAL);
			backgroundShell.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
			backgroundShell.setAlpha(50);
			backgroundShell.setLocation(loc);
			backgroundShell.setSize(w, h);

			dialogShellParent = backgroundShell;
		} else {
			backgroundShell = null;
		}

		shell = new Shell(dialogShellParent, getStyle());
		Font font = getFont();
		if (font != null) {
			shell.setFont(font);
		}
		listener = new UIListener(this, shell);

		// Disposing the dialog also disposes the overlay; without this the dimmed shell would stay
		// over the parent after close.
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				if (backgroundShell != null)
					backgroundShell.dispose();
			}
		});

		FillLayout layout = new FillLayout();
		shell.setLayout(layout);
		shell.setBackground(getBackgroundColor());
		shell.setBackgroundMode(SWT.INHERIT_DEFAULT);
		if (parent.getImages() != null)
			shell.setImages(parent.getImages());
		shell.setText(getText());

		AppComposite app = new AppComposite(shell, this.getId(), SWT.NONE);
		app.setBackground(getBackgroundColor());
		app.setBackgroundMode(SWT.INHERIT_NONE);
		createControls(app);

		// Lay out before packing so the packed size reflects the content built by createControls.
		layout(true, true);
		app.pack(true);

		Point size = app.getSize();

		Point defaultSize = getDefaultSize();
		if (defaultSize != null) {
			// A zero in the default size means "use the packed size" for that axis: default
			// (400,0) with packed (320,180) gives (400,180). The returned Point is changed in
			// place.
			if (defaultSize.x == 0)
				defaultSize.x = size.x;
			if (defaultSize.y == 0)
				defaultSize.y = size.y;
			size = defaultSize;
		}

		// determine size of the content area.
		int xtrim = shell.getSize().x - shell.getClientArea().width;
		int ytrim = shell.getSize().y - shell.getClientArea().height;

		// size the shell based on its contents
		// and the size of the client area.
		shell.setSize(size.x + xtrim, size.y + ytrim);
		// The minimum size equals the initial size, so the user can never shrink the dialog below
		// its content.
		shell.setMinimumSize(size.x + xtrim, size.y + ytrim);

		Point location = getDefaultLocation();
		if (location == null) {
			Rectangle displayArea = parent.getClientArea();
			// Centers the content over the parent's client area: an 800x600 client area and
			// 400x200 content give an offset of (200,200).
			int x = (displayArea.width / 2) - (size.x / 2);
			int y = (displayArea.height / 2) - (size.y / 2);
			location = new Point(parent.getLocation().x + x, parent.getLocation().y + y);
		}
		shell.setLocation(location);

		// The overlay opens first so the dialog is shown on top of it.
		if (backgroundShell != null)
			backgroundShell.open();
		shell.open();

		Display display = parent.getDisplay();
		// Runs the event loop so open() returns only after the dialog shell is disposed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	/**
	 * An empty key yields "!key!"; a key starting with "!" is returned without it. Otherwise
	 * "<id>.key" is tried, and a result wrapped in "!" counts as missing and falls back to the
	 * plain key.
	 */
	public String getString(String key, Object... objects) {
		if (!LangUtils.hasValue(key))
			return "!" + key + "!";
		if (key.startsWith("!"))
			return key.substring(1);
		Text txt = Text.getInstance();
		String result = txt.getString(getId() + "." + key, objects);
		if (result.startsWith("!") && result.endsWith("!"))
			result = txt.getString(key, objects);
		return result;
	}

	/**
	 * Does nothing before open() or after the shell is disposed.
	 */
	public void close() {
		if (shell != null && !shell.isDisposed()) {
			shell.close();
		}
	}

	public void layout(boolean changed, boolean all) {
		if (shell != null && !shell.isDisposed()) {
			shell.layout(changed, all);
		}
	}
}
