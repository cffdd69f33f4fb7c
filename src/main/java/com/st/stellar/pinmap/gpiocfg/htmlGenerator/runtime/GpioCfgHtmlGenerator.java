/*
 * Produces an HTML view of a GPIO pin configuration, annotated with per-pin validation messages,
 * and writes it through the Xtext file system access. doGenerate reloads the resource and, only
 * when the run carries a cancel indicator whose class name marks HTML diagram generation, calls
 * generateHTML and then refreshes the owning workspace project. generateHTML gathers the pin
 * settings of all modules and passes them to generateErrors. That method merges validator checks,
 * collected in a PinSettingsErrorManager, with EMF Diagnostician results filtered by
 * relatedToPinSetting into a map from pin to severity to messages. GeneratePinSettings renders
 * that map into the page.
 */
package com.st.stellar.pinmap.gpiocfg.htmlGenerator.runtime;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.st.stellar.pinmap.gpio.gpioDsl.Family;
import com.st.stellar.pinmap.gpioCfg.Board;
import com.st.stellar.pinmap.gpioCfg.FieldInstance;
import com.st.stellar.pinmap.gpioCfg.PinConfiguration;
import com.st.stellar.pinmap.gpioCfg.PinSetting;
import com.st.stellar.pinmap.gpioCfg.PinSettings;
import com.st.stellar.pinmap.helpers.GpioCfgHelper;
import com.st.stellar.pinmap.validation.GpiocfgValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.Diagnostician;
import org.eclipse.xtext.generator.AbstractGenerator;
import org.eclipse.xtext.generator.IFileSystemAccess2;
import org.eclipse.xtext.generator.IGeneratorContext;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Extension;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;

public class GpioCfgHtmlGenerator extends AbstractGenerator {

	/**
	 * Asked for a ResourceSet on each doGenerate call; the input resource is reloaded into it by
	 * URI rather than used directly.
	 */
	@Inject
	private Provider<ResourceSet> resourceSetProvider;

	@Inject
	@Extension
	private GpioCfgHelper gpioCfgHelper;

	@Override
	public void doGenerate(final Resource resource, final IFileSystemAccess2 fsa, final IGeneratorContext context) {
		ResourceSet resourceSet = resourceSetProvider.get();
		// Loading with the load flag true gives the model as stored for that URI; an empty
		// resource ends generation without writing a file.
		Resource r = resourceSet.getResource(resource.getURI(), true);
		if (r.getContents().isEmpty())
			return;
		PinConfiguration cfg = (PinConfiguration) IterableExtensions.head(r.getContents());

		// Generation happens only when the caller's cancel indicator class name contains this
		// text, so other builds that reach this generator write no HTML.
		boolean generateHtml = context.getCancelIndicator().getClass().getName()
				.contains("GenerateHTMLDiagramCancelIndicator");
		if (generateHtml) {
			if (cfg.getPinSetting() instanceof PinSettings) {
				PinSettings pinSettings = cfg.getPinSetting();
				String imageHtml = this.generateHTML(cfg);
				// The file name comes from the helper, based on the pin settings and the html
				// extension; the project refresh afterwards lets the new file show up in the
				// workspace.
				final String filename = this.gpioCfgHelper.getGenerationFileName(pinSettings, "html");
				fsa.generateFile(filename, imageHtml);
				updateExplorer(cfg);
			}
		}
	}

	/**
	 * Returns null when the pin setting is not a PinSettings or the included board has no package;
	 * otherwise returns the rendered HTML.
	 */
	public String generateHTML(PinConfiguration cfg) {

		if (!(cfg.getPinSetting() instanceof PinSettings))
			return null;
		PinSettings pinSettings = cfg.getPinSetting();
		com.st.stellar.pinmap.gpio.gpioDsl.Package pkg = GpioCfgHelper.getBoard(pinSettings.getIncludedBoard())
				.getPackage();
		if (pkg == null)
			return null;

		EObject container = GpioCfgHelper.getBoard(pinSettings.getIncludedBoard()).getPackage().eContainer();

		Family fam = (Family) container;
		String familyName = fam.getName();
		familyName = familyName.replaceAll("x", pinSettings.getName());

		GeneratePinSettings gen = new GeneratePinSettings();
		EList<com.st.stellar.pinmap.gpioCfg.Module> modules = GpioCfgHelper.getAllModules(cfg.getPinSetting());
		List<PinSetting> configuredPins = CollectionLiterals.newArrayList();
		// With no modules the list stays empty, so generateErrors adds no entries and the view
		// receives an empty map.
		if (modules.size() > 0) {
			final Functions.Function1<com.st.stellar.pinmap.gpioCfg.Module, EList<PinSetting>> _function = (
					com.st.stellar.pinmap.gpioCfg.Module module) -> {
				return module.getPins();
			};
			// Flattens every module's pins into one list, keeping module order.
			configuredPins = IterableExtensions
					.<PinSetting>toList(IterableExtensions.flatMap(modules, _function));
		}
		Map<EObject, Map<Integer, List<String>>> errorsMap = this.generateErrors(cfg, configuredPins);

		String imageHtml = gen.generateView(pinSettings, errorsMap);
		return imageHtml;
	}

	/**
	 * Groups board pins and configured pin settings by their name lowercased in the English
	 * locale, so "LED1" and "led1" collide. Every member of a group of two or more gets an error
	 * keyed by its pin's name.
	 */
	public void checkNoDuplicatedPinNames(final PinConfiguration cfg, final Multimap<String, String> errors) {
		final HashMultimap<String, PinSetting> multiMap = HashMultimap.create();
		if (cfg.getBoard() != null) {
			List<PinSetting> boardPins = GpioCfgHelper.getPins(cfg.getBoard());
			for (final PinSetting e : boardPins) {
				multiMap.put(e.getName().toLowerCase(Locale.ENGLISH), e);
			}
		}
		if (cfg.getPinSetting() != null) {
			List<PinSetting> allPinSettings = GpioCfgHelper.getAllPinSettings(cfg);
			for (final PinSetting e_1 : allPinSettings) {
				multiMap.put(e_1.getName().toLowerCase(Locale.ENGLISH), e_1);
			}
		}

		Set<Map.Entry<String, Collection<PinSetting>>> _entrySet = multiMap.asMap().entrySet();
		for (final Map.Entry<String, Collection<PinSetting>> entry : _entrySet) {
			Collection<PinSetting> duplicates = entry.getValue();
			if (duplicates.size() > 1) {
				for (final PinSetting d : duplicates) {
					errors.put(d.getPin().getName(), "Duplicated pin identifier: " + d.getName());
				}
			}
		}
	}

	/**
	 * Builds a map of pin to severity to messages. The configuration-wide checks run once; each
	 * configured pin then gets a missing-register check, EMF diagnostics, and a copy of the
	 * messages recorded for that pin setting.
	 */
	public Map<EObject, Map<Integer, List<String>>> generateErrors(PinConfiguration pinConfiguration,
			List<PinSetting> configuredPins) {

		PinSettingsErrorManager errorManager = new PinSettingsErrorManager();
		GpiocfgValidator.checkNoDuplicatedPinNames(pinConfiguration, errorManager);
		GpiocfgValidator.checkUniqueFunctionUsage(pinConfiguration, errorManager);
		GpiocfgValidator.checkPinAlreadyUsed(pinConfiguration, errorManager);

		HashMap<EObject, Map<Integer, List<String>>> errorsMap = CollectionLiterals.<EObject, Map<Integer, List<String>>>newHashMap();

		for (PinSetting ps : configuredPins) {

			ArrayList<Diagnostic> diags = new ArrayList<>();

			// Runs per pin setting and records into the same manager as the configuration-wide
			// checks above.
			GpiocfgValidator.checkMissingRegInstances(ps, errorManager);

			// Keyed by the pin, not the setting, so two settings on one pin share the same three
			// lists.
			Map<Integer, List<String>> psMap = errorsMap.get(ps.getPin());
			if (psMap == null) {
				psMap = CollectionLiterals.<Integer, List<String>>newHashMap();
				errorsMap.put(ps.getPin(), psMap);
			}

			// All three severity lists are created even when they stay empty, so the errorsMap
			// lookups further down never return null.
			List<String> infosList = psMap.get(Diagnostic.INFO);
			if (infosList == null) {
				infosList = CollectionLiterals.<String>newArrayList();
				psMap.put(Diagnostic.INFO, infosList);
			}
			List<String> warningsList = psMap.get(Diagnostic.WARNING);
			if (warningsList == null) {
				warningsList = CollectionLiterals.<String>newArrayList();
				psMap.put(Diagnostic.WARNING, warningsList);
			}
			List<String> errorsList = psMap.get(Diagnostic.ERROR);
			if (errorsList == null) {
				errorsList = CollectionLiterals.<String>newArrayList();
				psMap.put(Diagnostic.ERROR, errorsList);
			}

			// Board pins also take diagnostics from validating the whole configuration; both
			// branches then validate the setting itself. Only top-level diagnostics and their
			// direct children are scanned, and each is kept only if relatedToPinSetting accepts
			// it.
			boolean isBoardPin = this.isBoardPin(ps);
			if (isBoardPin) {
				Diagnostic errorCfg = Diagnostician.INSTANCE.validate(pinConfiguration);
				List<Diagnostic> errorsCfg = errorCfg.getChildren();
				final Functions.Function1<Diagnostic, Boolean> _function_1 = (Diagnostic diag) -> {
					return this.relatedToPinSetting(diag, ps);
				};
				Iterables.<Diagnostic>addAll(diags, IterableExtensions.<Diagnostic>filter(errorsCfg, _function_1));
				for (Diagnostic e : errorsCfg) {
					final Functions.Function1<Diagnostic, Boolean> _function_2 = (Diagnostic diag) -> {
						return this.relatedToPinSetting(diag, ps);
					};
					Iterables.<Diagnostic>addAll(diags,
							IterableExtensions.<Diagnostic>filter(e.getChildren(), _function_2));
				}
				Diagnostic errorPs = Diagnostician.INSTANCE.validate(ps);
				List<Diagnostic> errorsPs = errorPs.getChildren();
				final Functions.Function1<Diagnostic, Boolean> _function_3 = (Diagnostic diag) -> {
					return this.relatedToPinSetting(diag, ps);
				};
				Iterables.<Diagnostic>addAll(diags, IterableExtensions.<Diagnostic>filter(errorsPs, _function_3));
				for (Diagnostic e_1 : errorsPs) {
					final Functions.Function1<Diagnostic, Boolean> _function_4 = (Diagnostic diag) -> {
						return this.relatedToPinSetting(diag, ps);
					};
					Iterables.<Diagnostic>addAll(diags,
							IterableExtensions.<Diagnostic>filter(e_1.getChildren(), _function_4));
				}
			} else {
				Diagnostic errorPs_1 = Diagnostician.INSTANCE.validate(ps);
				List<Diagnostic> errorsPs_1 = errorPs_1.getChildren();
				final Functions.Function1<Diagnostic, Boolean> _function_5 = (Diagnostic diag) -> {
					return this.relatedToPinSetting(diag, ps);
				};
				Iterables.<Diagnostic>addAll(diags, IterableExtensions.<Diagnostic>filter(errorsPs_1, _function_5));
				for (Diagnostic e_2 : errorsPs_1) {
					final Functions.Function1<Diagnostic, Boolean> _function_6 = (Diagnostic diag) -> {
						return this.relatedToPinSetting(diag, ps);
					};
					Iterables.<Diagnostic>addAll(diags,
							IterableExtensions.<Diagnostic>filter(e_2.getChildren(), _function_6));
				}
			}

			// Sorts the kept diagnostics by severity into the manager's maps under ps. The hash
			// multimaps drop a text already stored for ps by a validator check, so that text is
			// not added twice.
			if (diags.size() > 0) {
				final Functions.Function1<Diagnostic, Boolean> _function_7 = (Diagnostic d) -> {
					return d.getSeverity() == Diagnostic.ERROR;
				};
				final Functions.Function1<Diagnostic, String> _function_8 = (Diagnostic d) -> {
					return d.getMessage();
				};
				final Consumer<String> _function_9 = (String msg) -> {
					errorManager.errors.put(ps, msg);
				};
				IterableExtensions.<Diagnostic, String>map(IterableExtensions.<Diagnostic>filter(diags, _function_7),
						_function_8).forEach(_function_9);
				final Functions.Function1<Diagnostic, Boolean> _function_10 = (Diagnostic d_1) -> {
					return d_1.getSeverity() == Diagnostic.WARNING;
				};
				final Functions.Function1<Diagnostic, String> _function_11 = (Diagnostic d_1) -> {
					return d_1.getMessage();
				};
				final Consumer<String> _function_12 = (String msg) -> {
					errorManager.warnings.put(ps, msg);
				};
				IterableExtensions
						.<Diagnostic, String>map(IterableExtensions.<Diagnostic>filter(diags, _function_10), _function_11)
						.forEach(_function_12);
				final Functions.Function1<Diagnostic, Boolean> _function_13 = (Diagnostic d_2) -> {
					return d_2.getSeverity() == Diagnostic.INFO;
				};
				final Functions.Function1<Diagnostic, String> _function_14 = (Diagnostic d_2) -> {
					return d_2.getMessage();
				};
				final Consumer<String> _function_15 = (String msg) -> {
					errorManager.infos.put(ps, msg);
				};
				IterableExtensions
						.<Diagnostic, String>map(IterableExtensions.<Diagnostic>filter(diags, _function_13), _function_14)
						.forEach(_function_15);
			}

			// Only messages whose source is ps itself are copied; messages recorded against other
			// objects stay in the manager. Example: one error and one warning for ps end up as
			// ERROR:[e], WARNING:[w], INFO:[] under its pin.
			Collection<String> errors = errorManager.errors.get(ps);
			if (errors.size() > 0) {
				final Consumer<String> _function_16 = (String msg) -> {
					errorsMap.get(ps.getPin()).get(Diagnostic.ERROR).add(msg);
				};
				errors.forEach(_function_16);
			}
			Collection<String> warnings = errorManager.warnings.get(ps);
			if (warnings.size() > 0) {
				final Consumer<String> _function_17 = (String msg) -> {
					errorsMap.get(ps.getPin()).get(Diagnostic.WARNING).add(msg);
				};
				warnings.forEach(_function_17);
			}
			Collection<String> infos = errorManager.infos.get(ps);
			if (infos.size() > 0) {
				final Consumer<String> _function_18 = (String msg) -> {
					errorsMap.get(ps.getPin()).get(Diagnostic.INFO).add(msg);
				};
				infos.forEach(_function_18);
			}
		}
		return errorsMap;
	}

	/**
	 * Looks two containment levels up; a setting whose grandparent is anything other than a Board
	 * counts as not on a board.
	 */
	public boolean isBoardPin(final PinSetting pin) {
		// replaces the injected helper with the shared static instance
		this.gpioCfgHelper = GpioCfgHelper.instance;
		EObject _eContainer = pin.eContainer();
		EObject _eContainer_1 = _eContainer.eContainer();
		if ((_eContainer_1 instanceof Board)) {
			return true;
		}
		return false;
	}

	/**
	 * Accepts a diagnostic whose first data element is the setting, its config, its IO fields
	 * object, or one of that object's register field instances. The match uses equals through
	 * List.contains.
	 */
	public boolean relatedToPinSetting(final Diagnostic diag, final PinSetting ps) {
		boolean res = false;
		List<EObject> objList = CollectionLiterals.<EObject>newArrayList();
		objList.add(ps);
		objList.add(ps.getConfig());
		objList.add(ps.getIoFields());
		EList<FieldInstance> regs = ps.getIoFields().getReg();
		for (final FieldInstance r : regs) {
			objList.add(r);
		}
		Object _get = diag.getData().get(0);
		boolean _contains = objList.contains(_get);
		if (_contains) {
			res = true;
		}
		return res;
	}

	/**
	 * Resolves the workspace project containing the model's resource.
	 * 
	 * @param model
	 */
	public static IProject getProject(EObject model) {
		IProject project = null;
		URI uri = model.eResource().getURI();
		boolean _isFile = uri.isFile();
		boolean _not = (!_isFile);
		if (_not) {
			project = null;
		}
		// Takes the second URI segment as the project name. For example,
		// platform:/resource/demo/cfg/a.gpiocfg has the segments resource, demo, cfg, a.gpiocfg,
		// which gives demo.
		String _string = IterableExtensions.<String>toList(uri.segmentsList()).get(1).toString();
		String projectName = _string;
		project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		return project;
	}

	public static void updateExplorer(EObject model) {
		IProject project = GpioCfgHtmlGenerator.getProject(model);
		if (project != null) {
			// A CoreException from the refresh is printed and dropped, while any other throwable
			// is rethrown unchecked through sneakyThrow.
			try {
				NullProgressMonitor monitor = new NullProgressMonitor();
				project.refreshLocal(2, monitor);
			} catch (final Throwable _t) {
				if (_t instanceof CoreException) {
					final CoreException e = (CoreException) _t;
					e.printStackTrace();
				} else {
					throw Exceptions.sneakyThrow(_t);
				}
			}
		}
	}
}
