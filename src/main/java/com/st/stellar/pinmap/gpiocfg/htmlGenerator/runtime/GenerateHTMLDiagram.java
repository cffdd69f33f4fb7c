package com.st.stellar.pinmap.gpiocfg.htmlGenerator.runtime;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.st.stellar.pinmap.GpiocfgRuntimeModule;
import com.st.stellar.pinmap.GpiocfgStandaloneSetup;
import com.st.stellar.pinmap.gpio.GpioDslStandaloneSetup;

import java.io.File;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.plugin.EcorePlugin;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.xtext.generator.GeneratorContext;
import org.eclipse.xtext.generator.IGenerator2;
import org.eclipse.xtext.generator.JavaIoFileSystemAccess;
import org.eclipse.xtext.resource.XtextResourceSet;
import org.eclipse.xtext.util.CancelIndicator;
import org.eclipse.xtext.util.Modules2;

/**
 * Does the part of the IDE's "HTML diagram" action: runs the generator on the .gpiocfg file given
 * as the only argument, in a workspace project named after the file's folder, and writes into the
 * folder's src-gen.
 */
public class GenerateHTMLDiagram {

	/**
	 * Tells the generator that the HTML diagram action runs it. It never cancels.
	 */
	public static class GenerateHTMLDiagramCancelIndicator implements CancelIndicator {

		@Override
		public boolean isCanceled() {
			return false;
		}
	}

	public static void main(String[] args) {
		Injector injector = createInjector();
		File file = new File(args[0]).getAbsoluteFile();
		Resource resource = load(injector, file);
		JavaIoFileSystemAccess fsa = injector.getInstance(JavaIoFileSystemAccess.class);
		fsa.setOutputPath(new File(file.getParentFile(), "src-gen").getPath());
		GeneratorContext context = new GeneratorContext();
		context.setCancelIndicator(new GenerateHTMLDiagramCancelIndicator());
		injector.getInstance(IGenerator2.class).doGenerate(resource, fsa, context);
	}

	/**
	 * Maps the file's folder as a workspace project of the same name and loads the file from it.
	 */
	static Resource load(Injector injector, File file) {
		File folder = file.getParentFile();
		EcorePlugin.getPlatformResourceMap().put(folder.getName(), URI.createFileURI(folder.getPath() + "/"));
		return injector.getInstance(XtextResourceSet.class)
				.getResource(URI.createPlatformResourceURI(folder.getName() + "/" + file.getName(), true), true);
	}

	/**
	 * Sets up both languages, with the Gpiocfg language's generator bound by
	 * HtmlGeneratorRuntimeModule.
	 */
	static Injector createInjector() {
		GpioDslStandaloneSetup.doSetup();
		return new GpiocfgStandaloneSetup() {
			@Override
			public Injector createInjector() {
				return Guice.createInjector(Modules2.mixin(new GpiocfgRuntimeModule(), new HtmlGeneratorRuntimeModule()));
			}
		}.createInjectorAndDoEMFRegistration();
	}
}
