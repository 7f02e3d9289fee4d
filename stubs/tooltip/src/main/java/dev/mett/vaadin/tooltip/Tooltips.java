/*
 * Stand-in for the Tooltips4Vaadin add-on (dev.mett.vaadin:tooltip, class
 * dev.mett.vaadin.tooltip.Tooltips), which no registry reachable here serves. It has only the
 * members that melrelix-web-flow calls, and shows each tooltip as the element's native title.
 */
package dev.mett.vaadin.tooltip;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;

import dev.mett.vaadin.tooltip.config.TooltipConfiguration;

/**
 * Sets and removes the tooltips of the components of one UI.
 */
public class Tooltips {
	
	/** Title attribute that the browser shows as the tooltip */
	private static final String TITLE = "title";
	
	
	private Tooltips() {
	}
	
	
	/**
	 * The tooltips of the current UI, made on first use.
	 */
	public static Tooltips getCurrent() {
		UI ui = UI.getCurrent();
		if (ui == null) {
			return new Tooltips();
		}
		Tooltips tooltips = ComponentUtil.getData(ui, Tooltips.class);
		if (tooltips == null) {
			tooltips = new Tooltips();
			ComponentUtil.setData(ui, Tooltips.class, tooltips);
		}
		return tooltips;
	}
	
	
	/**
	 * Sets an HTML tooltip: line breaks become new lines and other tags are dropped, since a title
	 * holds plain text.
	 */
	public void setTooltip(Component component, String tooltip) {
		setTooltip(component, tooltip, new TooltipConfiguration());
	}
	
	
	/**
	 * Sets a tooltip; the configuration says whether the text is HTML.
	 */
	public void setTooltip(Component component, String tooltip, TooltipConfiguration configuration) {
		if (tooltip == null || tooltip.isEmpty()) {
			removeTooltip(component);
			return;
		}
		// The add-on renders such HTML in a tippy.js tooltip; this stub strips the tags to plain
		// title text.
		String text = configuration.isAllowHTML() ? toText(tooltip) : tooltip;
		component.getElement().setAttribute(TITLE, text);
	}
	
	
	/**
	 * Removes the tooltip of a component.
	 */
	public void removeTooltip(Component component) {
		component.getElement().removeAttribute(TITLE);
	}
	
	
	private static String toText(String html) {
		return html
				.replaceAll("(?i)<br\\s*/?>", "\n")
				.replaceAll("<[^>]*>", "")
				.replace("&lt;", "<")
				.replace("&gt;", ">")
				.replace("&nbsp;", " ")
				.replace("&amp;", "&");
	}
}
