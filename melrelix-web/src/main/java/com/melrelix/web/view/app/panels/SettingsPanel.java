/*
 * Shows the connections held in a shared Hazelcast map as a tree under fixed agents, servers and
 * users nodes, and tells registered listeners which connection is selected. setData may run only
 * once: it builds the category nodes, takes the connection map, registers add and remove listeners
 * and loads the current entries. detach drops the listeners; attach registers them again and
 * reconciles the tree with the map, since changes made while detached were missed. Tree item ids
 * are Node constants for categories and connection id strings for leaves, which is how a selection
 * is told apart. Hazelcast delivers map events on its own threads, so they are applied through
 * VaadinUtils.update.
 */
package com.melrelix.web.view.app.panels;

import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.message.Connection;
import com.melrelix.web.view.app.VaadinUtils;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.map.listener.EntryAddedListener;
import com.hazelcast.map.listener.EntryRemovedListener;
import com.vaadin.annotations.DesignRoot;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.declarative.Design;
import com.vaadin.v7.data.Item;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.ui.TextField;
import com.vaadin.v7.ui.Tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.logging.log4j.Logger;

/**
 * A panel for browsing connection settings.
 *
 */
@DesignRoot
@SuppressWarnings("serial")
public class SettingsPanel extends VerticalLayout implements NamedPanel {
    static final Logger logger = LogUtils.getLogger(SettingsPanel.class);

    /**
     * Receives null when the selection is cleared or the selected connection is removed.
     */
    public interface SelectListener {
        public void connectionSelected(Connection connection);
    }

    /**
     * This panel's name.
     */
    public static final String NAME = "settings";

    /**
     * Property name of the caption in the tree item.
     */
    private static final String CAPTION = "caption";

    //
    // Fields rendered from .html definitions
    /** Filter field for search query. */
    private TextField searchField;
    /** Navigation tree. */
    private Tree settingTree;

    /**
     * Constants for the setting tree nodes.
     */
    private enum Node {
        /**
         * Used as item ids for the category nodes; connection leaves use String ids, so an
         * instanceof String test separates the two.
         */
        CONNECTION,
        AGENT,
        SERVER,
        USER 
    };

    /**
     * Null until setData; a non-null value also marks that setData has already run.
     */
    private IMap<String, Connection> connections = null;

    /** Registration ids of the map listeners; null while not registered. */
    private String addedListenerId = null;
    private String removedListenerId = null;

    /**
     * The select listeners.
     */
    private Set<SelectListener> selectListeners = new HashSet<>();

    /**
     * Constructs a panel for browsing connection settings.
     */
    public SettingsPanel() {
        Design.read(this);

        setCaption(Localise.format("Settings"));
        setIcon(FontAwesome.COG);

        //
        // Set-up the settings tree.
        settingTree.addContainerProperty(CAPTION, String.class, "");
        settingTree.setImmediate(true);
        settingTree.setItemCaptionPropertyId(CAPTION);
        // Captions come from host and user names, so they are shown as plain text.
        settingTree.setHtmlContentAllowed(false);
        settingTree.addValueChangeListener(
                (Property.ValueChangeListener & Serializable)event -> {
            Object value = event.getProperty().getValue();
            // Selecting a category node (a Node id) notifies nobody. A connection id is looked up
            // in the map at selection time, so a connection that has just gone yields null.
            if (value == null) {
                notifySelectListeners(null);
            } else if (value instanceof String) {
                notifySelectListeners(connections.get((String)value));
            }
        });

        searchField.setEnabled(false);
        searchField.setInputPrompt(Localise.format("Search ..."));
    }

    /**
     * Gets the name used to reference the panel.
     */
    public String getName() {
        return NAME;
    }

    public void setData(HazelcastInstance hazelcast) {
        // A second call is rejected, so the category nodes and listeners are set up only once.
        if (connections != null) {
            throw new IllegalArgumentException("hazelcast instance "
                    + "already set");
        }
        Item item = settingTree.addItem(Node.CONNECTION);
        item.getItemProperty(CAPTION).setValue(Localise
                .format("connections"));
        
        item = settingTree.addItem(Node.AGENT);
        item.getItemProperty(CAPTION).setValue(Localise.format("agents"));
        settingTree.setParent(Node.AGENT, Node.CONNECTION);
        
        item = settingTree.addItem(Node.SERVER);
        item.getItemProperty(CAPTION).setValue(Localise.format("servers"));
        settingTree.setParent(Node.SERVER, Node.CONNECTION);
        
        item = settingTree.addItem(Node.USER);
        item.getItemProperty(CAPTION).setValue(Localise.format("users"));
        settingTree.setParent(Node.USER, Node.CONNECTION);

        connections = Hazelcast.getConnectionMap(hazelcast);
        // Listeners are registered before the existing entries are loaded so no addition is missed
        // in between; addConnection skips ids already in the tree, so an overlap adds nothing
        // twice.
        registerListeners();
        for (Connection connection : connections.values()) {
            addConnection(connection);
        }
    }

    private void registerListeners() {
        // The add listener asks for values (true) because addConnection needs the Connection; the
        // remove listener needs only the key (false).
        addedListenerId = connections.addEntryListener((EntryAddedListener<String, Connection>)
                event -> VaadinUtils.update(getUI(), 
                	() -> addConnection(event.getValue())), true);
        removedListenerId = connections.addEntryListener((EntryRemovedListener<String, Connection>) 
                event -> VaadinUtils.update(getUI(), 
                	() -> removeConnection(event.getKey())), false);
    }

    @Override
    public void attach() {
        super.attach();
        // Runs only after setData and a detach, which nulls the ids; on the first attach after
        // setData the listeners are already registered.
        if (connections != null && addedListenerId == null) {
            registerListeners();
            // Iterates over a copy because removeConnection changes the tree's item ids.
            for (Object id : new ArrayList<>(settingTree.getItemIds())) {
                if (id instanceof String && !connections.containsKey(id)) {
                    removeConnection((String)id);
                }
            }
            for (Connection connection : connections.values()) {
                addConnection(connection);
            }
        }
    }

    @Override
    public void detach() {
        // Both ids are set and cleared together, so checking one covers both.
        if (addedListenerId != null) {
            connections.removeEntryListener(addedListenerId);
            connections.removeEntryListener(removedListenerId);
            addedListenerId = null;
            removedListenerId = null;
        }
        super.detach();
    }

    /**
     * Adds a client identification to the tree.
     * 
     * @param connection the connection details.
     */
    private void addConnection(Connection connection) {
        String id = connection.getId();
        // A repeated id keeps its first item and caption.
        if (settingTree.containsId(id)) {
            return;
        }

        Object parentId = null;
        Item item = settingTree.addItem(id);
        // Connection items are leaves; only the category nodes have children.
        settingTree.setChildrenAllowed(id, false);
        switch (connection.getClientType()) {
        case AGENT:
        case AGENT_SSH:
            item.getItemProperty(CAPTION).setValue(connection.getClientHostName());
            parentId = Node.AGENT;
            break;

        case SERVER:
            item.getItemProperty(CAPTION).setValue(connection.getClientHostName());
            parentId = Node.SERVER;
            break;
            
        case COMMAND:
        case WEB:
            item.getItemProperty(CAPTION).setValue(connection.getClientUserName());
            parentId = Node.USER;
            break;

        // UNKNOWN and any other type get no parent and stay at the tree root; the default case
        // keeps the container's empty caption.
        case UNKNOWN:
            item.getItemProperty(CAPTION).setValue(Localise
                    .format("Unknown %s", connection.getClientHostName()));
            break;

        default:
            break;            
        }

        if (parentId != null) {
            settingTree.setParent(id, parentId);
        }
    }
    
    /**
     * Removes a client identification from the tree.
     *
     * @param id the client identifier.
     */
    private void removeConnection(String id) {
        // Selection is checked before removal, so listeners hear null only when the removed item
        // was the one selected.
        boolean selected = settingTree.isSelected(id);
        settingTree.removeItem(id);

        if (selected) {
            notifySelectListeners(null);
        }
    }

    /**
     * Returns the selected connection. When no connection is selected,
     * returns <code>null</code>.
     */
    public Connection getSelected() {
        Object value = settingTree.getValue();
        // Returns null for a category node or for an id no longer in the map.
        return value instanceof String ? connections.get((String)value) : null;
    }

    /**
     * Adds a select listener to the panel.
     *
     * @param listener a selection event listener.
     */
    public void addSelectListener(SelectListener listener) {
        selectListeners.add(listener);
    }

    /**
     * Removes the select listener from the panel.
     *
     * @param listener a selection event listener.
     */
    public void removeSelectListener(SelectListener listener) {
        selectListeners.remove(listener);
    }

    /**
     * Notifies all select listeners that a connection was selected.
     *
     * @param connection the connection that was selected.
     */
    private void notifySelectListeners(Connection connection) {
        // Iterates over a copy so a listener may add or remove listeners while being notified.
        for (SelectListener listener :
            new CopyOnWriteArraySet<>(selectListeners)) {
            listener.connectionSelected(connection);
        }
    }

}
