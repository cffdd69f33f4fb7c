/*
 * Guice module binding IGenerator2 to GpioCfgHtmlGenerator, so injection supplies that class
 * wherever the generator is requested.
 */
package com.st.stellar.pinmap.gpiocfg.htmlGenerator.runtime;

import org.eclipse.xtext.generator.IGenerator2;
import org.eclipse.xtext.service.AbstractGenericModule;

public class HtmlGeneratorRuntimeModule extends AbstractGenericModule {	
	public Class<? extends IGenerator2> bindIGenerator2() {
		return GpioCfgHtmlGenerator.class;
	}
}
