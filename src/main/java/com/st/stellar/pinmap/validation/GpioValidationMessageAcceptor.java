/*
 * Filters validation messages by the resource of their source object before handing them to a
 * subclass's collect methods. A resource given at construction and a flag set through
 * acceptsExternalResource decide what passes; the flag starts false. Only the feature-based
 * acceptError and acceptWarning are overridden here, and both go through the same filter; the
 * offset-based and info collect variants are declared for subclasses, but nothing in this class
 * calls them.
 */
package com.st.stellar.pinmap.validation;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.xtext.validation.AbstractValidationMessageAcceptor;

/**
 * Hands the checks' messages on to the collect methods, but only those about objects of the
 * resource under validation, unless external resources are accepted.
 */
public abstract class GpioValidationMessageAcceptor extends AbstractValidationMessageAcceptor {

	/**
	 * Compared by identity with each source's resource.
	 */
	private final Resource resource;

	/**
	 * Starts false, so messages about objects in other resources, such as an included board file,
	 * are dropped until it is set.
	 */
	private boolean acceptsExternalResource;

	public GpioValidationMessageAcceptor(Resource resource) {
		this.resource = resource;
	}

	/**
	 * Can be switched between checks; the new value applies from the next accept call.
	 */
	public void acceptsExternalResource(boolean accepts) {
		acceptsExternalResource = accepts;
	}

	/**
	 * A source with no resource (eResource null) passes only when the flag is set or this acceptor
	 * was built with a null resource.
	 */
	private boolean accepts(EObject source) {
		return acceptsExternalResource || source.eResource() == resource;
	}

	@Override
	public void acceptError(String message, EObject source, EStructuralFeature feature, int index, String code,
			String... issueData) {
		// A rejected message is discarded without any trace or count.
		if (accepts(source))
			collectError(message, source, feature, index, code, issueData);
	}

	@Override
	public void acceptWarning(String message, EObject source, EStructuralFeature feature, int index, String code,
			String... issueData) {
		if (accepts(source))
			collectWarning(message, source, feature, index, code, issueData);
	}

	public abstract void collectError(String message, EObject source, EStructuralFeature feature, int index,
			String code, String... issueData);

	public abstract void collectError(String message, EObject source, int startOffset, int endOffset, String code,
			String... issueData);

	public abstract void collectInfo(String message, EObject source, EStructuralFeature feature, int index,
			String code, String... issueData);

	public abstract void collectInfo(String message, EObject source, int startOffset, int endOffset, String code,
			String... issueData);

	public abstract void collectWarning(String message, EObject source, EStructuralFeature feature, int index,
			String code, String... issueData);

	public abstract void collectWarning(String message, EObject source, int startOffset, int endOffset, String code,
			String... issueData);
}
