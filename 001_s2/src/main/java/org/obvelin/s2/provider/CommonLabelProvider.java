/*
 * Supplies the display text for settings objects in JFace viewers: indicator, button and trace
 * settings show their id, indicator ids reworded to lamps, and anything else gets the default
 * LabelProvider text.
 */
package org.obvelin.s2.provider;

import org.eclipse.jface.viewers.LabelProvider;
import org.obvelin.s2.model.ButtonSetting;
import org.obvelin.s2.model.IndicatorSettings;
import org.obvelin.s2.model.TraceSettings;

/**
 * 命令显示文字
 */
public class CommonLabelProvider extends LabelProvider {
	public String getText(Object element) {
		if (element instanceof IndicatorSettings) {
			IndicatorSettings indicatorSettings = (IndicatorSettings) element;
			// String.replace swaps every occurrence, so an id like "Indicator2" displays as
			// "Lamp2".
			return indicatorSettings.getId().replace("Indicator", "Lamp");

		} else if (element instanceof ButtonSetting) {
			ButtonSetting buttonSetting = (ButtonSetting) element;
			return buttonSetting.getId();
		} else if (element instanceof TraceSettings) {
			TraceSettings traceSettings = (TraceSettings) element;
			return traceSettings.getId();
		}
		return super.getText(element);
	}
}
