/*
 * Stand-in for the Tooltips4Vaadin add-on (dev.mett.vaadin:tooltip, class
 * dev.mett.vaadin.tooltip.config.TooltipConfiguration), which no registry reachable here serves.
 * It has only the members that melrelix-web-flow calls.
 */
package dev.mett.vaadin.tooltip.config;

/**
 * Options of one tooltip.
 */
public class TooltipConfiguration {
	
	/** The text is HTML */
	private boolean allowHTML = true;
	
	
	public boolean isAllowHTML() {
		return allowHTML;
	}
	
	
	public TooltipConfiguration setAllowHTML(boolean allowHTML) {
		this.allowHTML = allowHTML;
		return this;
	}
}
