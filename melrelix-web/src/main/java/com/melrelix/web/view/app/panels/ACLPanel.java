/*
 * Shows a placeholder panel for ACLs: after its declarative design is read, an empty layer holding
 * a localised under-construction message is added before a content layer, so the empty layer is
 * the one shown.
 */
package com.melrelix.web.view.app.panels;

import com.melrelix.core.Localise;
import com.vaadin.annotations.DesignRoot;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Label;
import com.vaadin.ui.Layout;
import com.vaadin.ui.declarative.Design;

@DesignRoot
public class ACLPanel extends AbstractPanel {
	
	public static final String NAME = "acls";
	
	private Layout emptyLayer;
	private Label emptyMessage;
	private Layout contentLayer;
	
	public ACLPanel() {
		
		Design.read(this);
		setCaption(Localise.format("ACL"));
		setIcon(FontAwesome.SHIELD);
		
		addLayer(emptyLayer);
		emptyMessage.setValue(Localise.format("Under construction, use bc-cli to create/update/view ACLs."));
		addLayer(contentLayer);
	}

	@Override
	public String getName() {
		return NAME;
	}
}
