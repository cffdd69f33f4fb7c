/*
 * Tests the HTML generator bound by GenerateHTMLDiagram's injector, against the sample files on
 * disk and a three-file Demo project loaded from strings. The injector is shared by all tests;
 * each test instance loads the Demo files again, so no model state carries over. The tests check
 * that only the diagram action's cancel indicator yields a file, that checks are grouped under
 * their pins, that duplicate names differing in case clash, what a project refresh prints, and how
 * the acceptor filters messages by resource.
 */
package com.st.stellar.pinmap.gpiocfg.htmlGenerator.runtime;

import static org.eclipse.xtext.validation.ValidationMessageAcceptor.INSIGNIFICANT_INDEX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.google.inject.Injector;
import com.st.stellar.pinmap.gpio.gpioDsl.Family;
import com.st.stellar.pinmap.gpio.gpioDsl.Pin;
import com.st.stellar.pinmap.gpioCfg.PinConfiguration;
import com.st.stellar.pinmap.gpioCfg.PinSetting;
import com.st.stellar.pinmap.helpers.GpioCfgHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.xtext.generator.GeneratorContext;
import org.eclipse.xtext.generator.IGenerator2;
import org.eclipse.xtext.generator.InMemoryFileSystemAccess;
import org.eclipse.xtext.resource.XtextResourceSet;
import org.eclipse.xtext.util.CancelIndicator;
import org.eclipse.xtext.util.StringInputStream;
import org.junit.Test;

public class GpioCfgHtmlGeneratorTest {

	/**
	 * Static so both languages are set up and registered once for the whole class.
	 */
	private static final Injector injector = GenerateHTMLDiagram.createInjector();

	/**
	 * The cast holds only while the injector binds IGenerator2 to GpioCfgHtmlGenerator; otherwise
	 * every test instance fails to construct.
	 */
	private final GpioCfgHtmlGenerator generator = (GpioCfgHtmlGenerator) injector.getInstance(IGenerator2.class);

	/**
	 * Settings LED (pin A) and board led (pin C) clash in name, x and y share pin B, x and led share
	 * GPIO. Imports are absolute: the Demo project has no folder.
	 */
	private final XtextResourceSet demo = load("mcu.gpio", "family F package P { pin A pin B pin C }",
			"board.gpiocfg", "import 'platform:/resource/Demo/mcu.gpio' board Bd package F.P {"
					+ " module m { led : F.P.C function GPIO { M = 1 } } }",
			"a.gpiocfg", "import 'platform:/resource/Demo/mcu.gpio' settings S include 'platform:/resource/Demo/board.gpiocfg'"
					+ " { module u { LED : F.P.A function UART { } x : F.P.B function GPIO { M = 1 } y : F.P.B { M = 2 } } }");

	/**
	 * The resources are created in argument order, so index 2 is a.gpiocfg and its root is the
	 * settings' configuration.
	 */
	private final PinConfiguration cfg = (PinConfiguration) demo.getResources().get(2).getContents().get(0);

	/**
	 * Index 0 is mcu.gpio, so pins.get(0), get(1) and get(2) are A, B and C, in declaration order.
	 */
	private final List<Pin> pins = ((Family) demo.getResources().get(0).getContents().get(0)).getPackages().get(0)
			.getPins();

	/**
	 * Takes name and text pairs; an odd count throws when it reaches the missing text.
	 */
	private static XtextResourceSet load(String... namesAndTexts) {
		XtextResourceSet resourceSet = injector.getInstance(XtextResourceSet.class);
		for (int i = 0; i < namesAndTexts.length; i += 2) {
			// Every file sits under platform:/resource/Demo/, so the imports' absolute URIs find
			// resources already in this set.
			Resource resource = resourceSet.createResource(URI.createPlatformResourceURI("Demo/" + namesAndTexts[i], true));
			try {
				resource.load(new StringInputStream(namesAndTexts[i + 1]), null);
			} catch (IOException e) {
				// Wrapped because the field initializers that call this cannot throw a checked
				// exception.
				throw new IllegalStateException(e);
			}
		}
		return resourceSet;
	}

	/**
	 * The cancel indicator is the only thing that varies between callers, and the generator reads
	 * it to tell the diagram action from an ordinary build.
	 */
	private void generate(Resource resource, CancelIndicator cancelIndicator, InMemoryFileSystemAccess fsa) {
		GeneratorContext context = new GeneratorContext();
		context.setCancelIndicator(cancelIndicator);
		injector.getInstance(IGenerator2.class).doGenerate(resource, fsa, context);
	}

	@Test
	public void diagramActionWritesPinViewOfSettingsOnly() {
		// The path is relative to the working directory; loading it maps the samples folder as a
		// project named samples.
		Resource settings = GenerateHTMLDiagram.load(injector, new File("samples/app.gpiocfg").getAbsoluteFile());
		InMemoryFileSystemAccess fsa = new InMemoryFileSystemAccess();
		generate(settings, new GenerateHTMLDiagram.GenerateHTMLDiagramCancelIndicator(), fsa);
		// The in-memory access keys each file by output configuration name plus file name, so
		// App.html in the default output has this key.
		String html = fsa.getTextFiles().get("DEFAULT_OUTPUTApp.html").toString();
		for (String pin : new String[] { "PA0", "PA1", "PA2", "PB0" })
			assertTrue(html.contains("<td>" + pin + "</td>"));
		assertTrue(html.contains("warning: Pin setting rx sets no register field"));

		// The same resource built with the plain null indicator must produce no file at all.
		InMemoryFileSystemAccess ordinaryBuild = new InMemoryFileSystemAccess();
		generate(settings, CancelIndicator.NullImpl, ordinaryBuild);
		assertTrue(ordinaryBuild.getAllFiles().isEmpty());
		Resource board = GenerateHTMLDiagram.load(injector, new File("samples/board.gpiocfg").getAbsoluteFile());
		// The board file is a configuration without settings, so no page is expected.
		assertNull(generator.generateHTML((PinConfiguration) board.getContents().get(0)));
	}

	@Test
	public void generateErrorsReportsEachCheckUnderItsPin() {
		// The list passed holds the settings' own pins first and then the board's, as a later
		// check over the same Demo files shows.
		Map<EObject, Map<Integer, List<String>>> errors = generator.generateErrors(cfg,
				GpioCfgHelper.getAllPinSettings(cfg));
		// Pin A, used by LED, is expected to carry all three severities, with an empty info list,
		// so missing kinds appear as empty lists.
		assertEquals(Map.of(Diagnostic.ERROR, List.of("Duplicated pin identifier: LED"), Diagnostic.WARNING,
				List.of("Pin setting LED sets no register field"), Diagnostic.INFO, List.of()), errors.get(pins.get(0)));
		assertEquals(List.of("Function GPIO used more than once", "Pin B already used by x"),
				errors.get(pins.get(1)).get(Diagnostic.ERROR));
		// Compared as a set because the order of pin C's two errors is not part of the
		// expectation.
		assertEquals(Set.of("Duplicated pin identifier: led", "Function GPIO used more than once"),
				Set.copyOf(errors.get(pins.get(2)).get(Diagnostic.ERROR)));
		assertEquals(List.of(), errors.get(pins.get(2)).get(Diagnostic.WARNING));
	}

	@Test
	public void duplicatedNamesDifferingInCaseAreReportedUnderTheirPins() {
		Multimap<String, String> errors = HashMultimap.create();
		generator.checkNoDuplicatedPinNames(cfg, errors);
		// LED and led clash even though their case differs, and each report sits under its own
		// pin's name and quotes its own spelling.
		assertEquals(ImmutableMultimap.of("A", "Duplicated pin identifier: LED", "C", "Duplicated pin identifier: led"),
				ImmutableMultimap.copyOf(errors));
	}

	@Test
	public void updateExplorerRefreshesTheModelsProject() {
		// Restored in finally, so later tests print to the real output even if the refresh throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			GpioCfgHtmlGenerator.updateExplorer(cfg);
		} finally {
			System.setOut(out);
		}
		// The project refreshed is Demo, the first segment of the models' platform URIs.
		assertEquals("Refreshed project Demo", printed.toString().trim());
	}

	@Test
	public void messagesAboutAnotherResourceAreDroppedUnlessAccepted() {
		PinSettingsErrorManager errorManager = new PinSettingsErrorManager();
		// Index 0 is LED, the first pin of the settings' own module.
		PinSetting led = GpioCfgHelper.getAllPinSettings(cfg).get(0);
		errorManager.acceptsExternalResource(false);
		// The expectation requires this message, about an object outside the manager's resource,
		// to be dropped while the flag is off.
		errorManager.acceptError("dropped", led, null, INSIGNIFICANT_INDEX, null);
		errorManager.acceptsExternalResource(true);
		errorManager.acceptError("kept", led, null, INSIGNIFICANT_INDEX, null);
		// Collected errors are keyed by their source object, so only the kept message appears
		// under LED.
		assertEquals(List.of("kept"), List.copyOf(errorManager.errors.get(led)));
	}
}
