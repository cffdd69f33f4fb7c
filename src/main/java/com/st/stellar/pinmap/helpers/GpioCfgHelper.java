package com.st.stellar.pinmap.helpers;

import com.st.stellar.pinmap.gpioCfg.Board;
import com.st.stellar.pinmap.gpioCfg.Import;
import com.st.stellar.pinmap.gpioCfg.Module;
import com.st.stellar.pinmap.gpioCfg.PinConfiguration;
import com.st.stellar.pinmap.gpioCfg.PinSetting;
import com.st.stellar.pinmap.gpioCfg.PinSettings;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.xtext.EcoreUtil2;

/**
 * Navigates configurations: boards, their included files, modules and pin settings.
 */
public class GpioCfgHelper {

	public static final GpioCfgHelper instance = new GpioCfgHelper();

	public String getGenerationFileName(PinSettings pinSettings, String extension) {
		return pinSettings.getName() + "." + extension;
	}

	/**
	 * Loads the included file in the including file's resource set and returns its board.
	 */
	public static Board getBoard(Import include) {
		PinConfiguration cfg = (PinConfiguration) EcoreUtil2.getResource(include.eResource(), include.getImportURI())
				.getContents().get(0);
		return cfg.getBoard();
	}

	/**
	 * The settings' own modules, then those of the included board.
	 */
	public static EList<Module> getAllModules(PinSettings pinSettings) {
		EList<Module> modules = new BasicEList<>(pinSettings.getModules());
		modules.addAll(getBoard(pinSettings.getIncludedBoard()).getModules());
		return modules;
	}

	public static List<PinSetting> getPins(Board board) {
		return pins(board.getModules());
	}

	public static List<PinSetting> getAllPinSettings(PinConfiguration cfg) {
		return pins(getAllModules(cfg.getPinSetting()));
	}

	private static List<PinSetting> pins(List<Module> modules) {
		List<PinSetting> pins = new ArrayList<>();
		for (Module module : modules)
			pins.addAll(module.getPins());
		return pins;
	}
}
