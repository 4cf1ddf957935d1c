package org.obvelin.s2.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.plaf.basic.BasicComboBoxUI;

import org.eclipse.swt.graphics.RGB;

/**
 * Swing panel holding a combo box of nine colours. Its items are Integer indexes into
 * colorStrings, not colours.
 */
public class ColorComboBoxDemo extends JPanel {

	private static final long serialVersionUID = 1L;
	ImageIcon images[];
	private static String[] colorStrings;
	public static Map<String, RGB> COLOR_MAP = new HashMap<String, RGB>();
	static {
		COLOR_MAP.put("red", new RGB(255, 0, 0)); //$NON-NLS-1$
		COLOR_MAP.put("green", new RGB(0, 255, 0)); //$NON-NLS-1$
		COLOR_MAP.put("blue", new RGB(0, 0, 255)); //$NON-NLS-1$
		COLOR_MAP.put("white", new RGB(255, 255, 255)); //$NON-NLS-1$
		COLOR_MAP.put("black", new RGB(0, 0, 0)); //$NON-NLS-1$
		COLOR_MAP.put("yellow", new RGB(255, 255, 0)); //$NON-NLS-1$
		COLOR_MAP.put("pink", new RGB(255, 192, 203)); //$NON-NLS-1$
		COLOR_MAP.put("lightCyan", new RGB(224, 255, 255)); //$NON-NLS-1$
		COLOR_MAP.put("cyan", new RGB(0, 255, 255)); //$NON-NLS-1$

		// This order fixes the combo indexes. Every entry must also be a key of COLOR_MAP, or
		// getSelectRGB returns null for it.
		colorStrings = new String[] { "black", "white", "lightCyan", "red", //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
				"cyan", "blue", "yellow", "green", "pink" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private int c_r;
	private int c_g;
	private int c_b;
	private JComboBox colorList;

	public ColorComboBoxDemo(int r, int g, int b) {
		super(new BorderLayout());
		c_r = r;
		c_g = g;
		c_b = b;
		images = new ImageIcon[colorStrings.length];

		Integer[] intArray = new Integer[colorStrings.length];
		for (int i = 0; i < colorStrings.length; i++) {
			intArray[i] = new Integer(i);
			// Looks up "images/<name>.PNG" next to this class. A missing icon stays null, and the
			// renderer then shows the name in italics.
			images[i] = createImageIcon("images/" + colorStrings[i] + ".PNG"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (images[i] != null) {
				images[i].setDescription(colorStrings[i]);
			}
		}

		colorList = new JComboBox(intArray);
		// The arrow button's getWidth always returns 0. The rest is plain BasicComboBoxUI
		// behaviour.
		colorList.setUI(new BasicComboBoxUI() {
			protected JButton createArrowButton() {
				return new JButton() {
					public int getWidth() {
						return 0;
					}
				};
			}
		});

		ComboBoxRenderer renderer = new ComboBoxRenderer();
		renderer.setOpaque(true);
		colorList.setRenderer(renderer);
		// Only six of the nine rows show before the list scrolls.
		colorList.setMaximumRowCount(6);

		add(colorList, BorderLayout.PAGE_START);
	}

	/** Returns an ImageIcon, or null if the path was invalid. */
	protected static ImageIcon createImageIcon(String path) {
		java.net.URL imgURL = ColorComboBoxDemo.class.getResource(path);
		if (imgURL != null) {
			return new ImageIcon(imgURL);
		} else {
			System.err.println("Couldn't find file: " + path); //$NON-NLS-1$
			return null;
		}
	}

	class ComboBoxRenderer extends JLabel implements ListCellRenderer {
		private static final long serialVersionUID = 1L;
		/**
		 * Derived once from the first list font it is given, then reused.
		 */
		private Font uhOhFont;

		public ComboBoxRenderer() {
			setOpaque(true);
			setHorizontalAlignment(CENTER);
			setVerticalAlignment(CENTER);
		}

		@Override
		public void paint(Graphics g) {
			// Every paint resets the background to the constructor's r, g, b. This replaces the
			// selection or list background chosen in getListCellRendererComponent.
			setBackground(new Color(c_r, c_g, c_b));
			super.paint(g);
		}

		/*
		 * This method finds the image and text corresponding to the selected
		 * value and returns the label, set up to display the text and image.
		 */
		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			// Get the selected index. (The index param isn't
			// always valid, so just use the value.)
			int selectedIndex = ((Integer) value).intValue();

			if (isSelected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			} else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}

			// Set the icon and text. If icon was null, say so.
			ImageIcon icon = images[selectedIndex];
			String colorName = colorStrings[selectedIndex];
			setIcon(icon);
			if (icon == null) {
				setUhOhText(colorName + " (no image available)", //$NON-NLS-1$
						list.getFont());
			} else {
				setText("");
				setFont(list.getFont());
			}

			return this;
		}

		// Set the font and text when no image was found.
		protected void setUhOhText(String uhOhText, Font normalFont) {
			if (uhOhFont == null) { // lazily create this font
				uhOhFont = normalFont.deriveFont(Font.ITALIC);
			}
			setFont(uhOhFont);
			setText(uhOhText);
		}
	}

	public RGB getSelectRGB() {
		Integer selectedItem = (Integer) colorList.getSelectedItem();
		return COLOR_MAP.get(colorStrings[selectedItem]);
	}

	/**
	 * Editable and enabled are set independently.
	 */
	public void setEnabled(boolean editable, boolean enabled) {
		colorList.setEditable(editable);
		colorList.setEnabled(enabled);
	}

	public JComboBox getColorList() {
		return colorList;
	}
}
