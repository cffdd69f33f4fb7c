/*
 * Builds one HTML page as a string for a settings object: a heading with the settings' name and
 * package name, then a table with one row per pin of the included board's package. Each row lists
 * every pin setting, from the settings' own modules and then the board's, whose pin is that same
 * Pin object, and then that pin's messages from the caller's map, grouped by severity. Only the
 * message text is escaped; names are written as they are.
 */
package com.st.stellar.pinmap.gpiocfg.htmlGenerator.runtime;

import com.google.common.base.Strings;
import com.google.common.html.HtmlEscapers;
import com.st.stellar.pinmap.gpio.gpioDsl.Pin;
import com.st.stellar.pinmap.gpioCfg.PinConfiguration;
import com.st.stellar.pinmap.gpioCfg.PinSetting;
import com.st.stellar.pinmap.gpioCfg.PinSettings;
import com.st.stellar.pinmap.helpers.GpioCfgHelper;

import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.ecore.EObject;

/**
 * Writes the HTML pin view: a table row for each pin of the included board's package, with the
 * settings configured on it and its messages.
 */
public class GeneratePinSettings {

	/**
	 * Label for each severity that gets printed; messages stored under any other key never appear.
	 */
	private static final Map<Integer, String> KINDS = Map.of(Diagnostic.ERROR, "error", Diagnostic.WARNING, "warning",
			Diagnostic.INFO, "info");

	/**
	 * @param errorsMap messages by pin, then by Diagnostic severity
	 */
	public String generateView(PinSettings pinSettings, Map<EObject, Map<Integer, List<String>>> errorsMap) {
		// The package comes from the board of the included file, so the rows follow that board's
		// package even where the settings name pins directly.
		com.st.stellar.pinmap.gpio.gpioDsl.Package pkg = GpioCfgHelper.getBoard(pinSettings.getIncludedBoard())
				.getPackage();
		// The container must be a PinConfiguration or this cast throws; the list holds the
		// settings' own modules' pins first, then the board's.
		List<PinSetting> configuredPins = GpioCfgHelper
				.getAllPinSettings((PinConfiguration) pinSettings.eContainer());
		StringBuilder html = new StringBuilder("<html>\n<body>\n<h1>").append(pinSettings.getName()).append(" - ")
				.append(pkg.getName()).append("</h1>\n<table border=\"1\">\n")
				.append("<tr><th>Pin</th><th>Settings</th><th>Messages</th></tr>\n");
		// Rows follow the package's pin order, and a pin with no setting and no message still gets
		// a row with two empty cells.
		for (Pin pin : pkg.getPins()) {
			html.append("<tr><td>").append(pin.getName()).append("</td><td>");
			// Matching is by identity, so a setting shows up only when its pin reference resolves
			// to this very Pin object; a setting with no function prints as, e.g., "y " followed
			// by a break rather than "y null".
			for (PinSetting ps : configuredPins)
				if (ps.getPin() == pin)
					html.append(ps.getName()).append(' ').append(Strings.nullToEmpty(ps.getConfig().getFunction()))
							.append("<br>");
			html.append("</td><td>");
			// A pin missing from the map gets an empty map, so it needs no entry there; the same
			// goes for a missing severity below.
			Map<Integer, List<String>> messages = errorsMap.getOrDefault(pin, Map.of());
			// This fixed order puts errors, then warnings, then infos, whatever order the map
			// keeps.
			for (int kind : new int[] { Diagnostic.ERROR, Diagnostic.WARNING, Diagnostic.INFO })
				for (String message : messages.getOrDefault(kind, List.of()))
					html.append(KINDS.get(kind)).append(": ").append(HtmlEscapers.htmlEscaper().escape(message))
							.append("<br>");
			html.append("</td></tr>\n");
		}
		return html.append("</table>\n</body>\n</html>\n").toString();
	}
}
