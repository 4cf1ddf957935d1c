package org.obvelin.s2.draw;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.xvolks.jnative.JNative;
import org.xvolks.jnative.util.User32;

public class DrawDemo {

	public static void main(String[] args) {
		test();
	}

	public static void test() {
		Display dis = new Display();
		Shell shell = new Shell(dis, SWT.DIALOG_TRIM | SWT.RESIZE);
		shell.setSize(800, 600);
		shell.setLayout(new FillLayout());
		shell.setText("S2 Graph from SWT");

		// This runs before shell.open(), so the rectangle is built from the shell's location
		// before the window is shown.
		createGraph(shell);

		shell.open();
		while (!shell.isDisposed()) {
			if (!dis.readAndDispatch()) {
				dis.sleep();
			}
		}
		dis.dispose();

	}

	private static void createGraph(Shell shell) {
		try {
			// Look up the window by its title
			User32.FindWindow(null, "S2 Graph from SWT");

			// Load the dll that create the graphic
			System.loadLibrary("PEGRP32C");

			// Reference the function we want to call
			JNative jnative = new JNative("PEGRP32C", "PEcreate");
			int i = 0;
			// The order we give the parameters is very important
			jnative.setParameter(i++, 0x0000012C);
			jnative.setParameter(i++, 0x10000000);
			JnativeRect jr = new JnativeRect(null);

			// RECT layout: left, top, right, bottom
			jr.getPointer().setIntAt(0, shell.getLocation().x);
			jr.getPointer().setIntAt(4, shell.getLocation().y);
			// Offsets step by 4 because each RECT field is a 4-byte int. The box is 400x400 from
			// the shell's location: (100, 50) gives (100, 50, 500, 450).
			jr.getPointer().setIntAt(8, shell.getLocation().x + 400);
			jr.getPointer().setIntAt(12, shell.getLocation().y + 400);
			jnative.setParameter(i++, jr.getPointer());
			// The shell's native handle is passed so the graph is created on this shell.
			jnative.setParameter(i++, shell.handle);
			jnative.setParameter(i++, 0x000003E9);
			jnative.invoke();

		} catch (Exception e) {
			// Something went wrong
			e.printStackTrace();
		}
	}
}
