/*
 * Validation message acceptor that records each message in one of three multimaps by severity,
 * keyed by the message's source object, instead of reporting it. Both overloads for each severity,
 * feature-based and offset-based, store the message the same way and ignore the feature, offsets,
 * code and issue data. GpioCfgHtmlGenerator runs validator checks into one instance and then reads
 * the maps for each pin setting.
 */
package com.st.stellar.pinmap.gpiocfg.htmlGenerator.runtime;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.st.stellar.pinmap.validation.GpioValidationMessageAcceptor;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

public class PinSettingsErrorManager extends GpioValidationMessageAcceptor {

	/**
	 * Hash multimaps keep one copy of an identical message for the same source, so repeated
	 * reports collapse into one entry.
	 */
	public final Multimap<EObject, String> errors = HashMultimap.<EObject, String>create();
	
	public final Multimap<EObject, String> infos = HashMultimap.<EObject, String>create();

	public final Multimap<EObject, String> warnings = HashMultimap.<EObject, String>create();

	public PinSettingsErrorManager() {
		super(null);
		acceptsExternalResource(true);
	}

	@Override
	public void collectError(String message, EObject source, EStructuralFeature feature, int index, String code, String... issueData) {
		errors.put(source, message);
	}

	@Override
	public void collectError(String message, EObject source, int startOffset, int endOffset, String code, String... issueData) {
		errors.put(source, message);
	}

	@Override
	public void collectInfo(String message, EObject source, EStructuralFeature feature, int index, String code, String... issueData) {
		infos.put(source, message);
	}

	@Override
	public void collectInfo(String message, EObject source, int startOffset, int endOffset, String code, String... issueData) {
		infos.put(source, message);
	}

	@Override
	public void collectWarning(String message, EObject source, EStructuralFeature feature, int index, String code, String... issueData) {
		warnings.put(source, message);
	}

	@Override
	public void collectWarning(String message, EObject source, int startOffset, int endOffset, String code, String... issueData) {
		warnings.put(source, message);
	}
}
