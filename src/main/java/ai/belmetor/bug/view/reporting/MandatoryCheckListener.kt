package ai.belmetor.bug.view.reporting

/**
 * Told when a mandatory consent is checked or unchecked.
 */
typealias MandatoryCheckListener = () -> Unit
