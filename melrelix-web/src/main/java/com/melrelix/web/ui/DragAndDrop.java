/*
 * Connects Vaadin components to a client-side script object named bc so that grid rows can be
 * dragged onto other components. One instance exists per UI; it is kept in a static map and
 * removed when the UI detaches. A GridDragSource stores the dragged item on its instance at drag
 * start and pushes a JSON description to bc.drag. Each DropTarget gets an element id and pushes
 * its enabled flag, accepted types and rules to bc.drop.targets. The client reports a drop through
 * bc.drop.handler, which looks up the target by id and passes the stored item to its listener, so
 * a drop relies on a drag start having run first.
 */
package com.melrelix.web.ui;

import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.vaadin.server.ClientConnector;
import com.vaadin.shared.Registration;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Grid;
import com.vaadin.ui.JavaScript;
import com.vaadin.ui.JavaScriptFunction;
import com.vaadin.ui.UI;
import com.vaadin.ui.components.grid.GridDragEndEvent;
import com.vaadin.ui.components.grid.GridDragEndListener;
import com.vaadin.ui.components.grid.GridDragStartEvent;
import com.vaadin.ui.components.grid.GridDragStartListener;

import elemental.json.JsonArray;
import elemental.json.JsonObject;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class DragAndDrop {

    final static Logger logger = LogUtils.getLogger(DragAndDrop.class);

    public static String JSON_ENABLED = "enabled";
    public static String JSON_NAME = "name";
    public static String JSON_INCLUDE = "include";
    public static String JSON_RULES = "rules";
    public static String JSON_TYPE = "type";
    public static String JSON_TYPES = "types";
    public static String JSON_VALUE = "value";
    public static String JSON_VALUES = "values";
    public static String JSON_PAYLOAD = "payload";

    //
    // singleton for each UI
    static private Map<UI, DragAndDrop> instances = Collections.synchronizedMap(new HashMap<>());

    /**
     * When no UI is current, the instance is keyed by null and no detach listener is added, so it
     * is never removed from the map.
     */
    public static DragAndDrop getInstance() {
        UI ui = UI.getCurrent();
        synchronized (instances) {
            DragAndDrop da = instances.get(ui);
            if (da == null) {
                da = new DragAndDrop();
                instances.put(ui, da);
                if (ui != null) {
                    // The intersection cast makes the lambda serializable, as Vaadin session state
                    // requires; the same pattern is used for every listener in this class.
                    ui.addDetachListener((ClientConnector.DetachListener & Serializable)
                            (ClientConnector.DetachEvent event) -> instances.remove(ui));
                }
            }
            return da;
        }
    }

    public static <T> GridDragSource getGridDragSource(Grid<T> source) {
        return getInstance().new GridDragSource<T>(source);
    }

    public static <T extends AbstractComponent> DropTarget getDropTarget(T target) {
        return getDropTarget(target, true);
    }

    public static <T extends AbstractComponent> DropTarget getDropTarget(T target, boolean enabled) {
        return getInstance().new DropTarget<T>(target, enabled);
    }

    //
    // per instance fields and methods
    private int nextDropId = 1;
    /**
     * Maps element ids to their targets, so the client's drop call, which carries only an id, can
     * be resolved.
     */
    private HashMap<String, DropTarget> targets = new HashMap<>();
    /**
     * Shared by every drag source in this UI: it is set at drag start, cleared at drag end and
     * read by drop.
     */
    private Object dragObject = null;

    private DragAndDrop() {
        // The callback is registered during construction, so it exists once per UI, since
        // getInstance creates one instance per UI.
        JavaScript.getCurrent().addFunction("bc.drop.handler", (JavaScriptFunction & Serializable)this::drop);
    }
    
    /**
     * Expects the target id at index 0 and an object of mouse button and modifier flags at index
     * 1. A drop on an unknown id, or on a target with no listener, is ignored.
     */
    private void drop(JsonArray args) {

        String targetId = args.getString(0);
        MouseEvent mouseEvent = new MouseEvent(args.getObject(1));
        
        if (logger.isDebugEnabled()) {
            Localise.logDebug(logger, "target: %s", new Object[]{targetId});
            Localise.logDebug(logger, "object: %s", new Object[]{dragObject.toString()});
        }
        
        DropTarget target = targets.get(targetId);

        if (target != null && target.listener != null) {
            target.listener.dropped(dragObject, mouseEvent);
        }

    }
    
    public static interface DragListener<T> {
        void dragStarted(T dragObject);
    }

    public class GridDragSource<T> extends com.vaadin.ui.components.grid.GridDragSource<T> {

        /**
         * Name-value strings sent with every drag start from this grid; because this is a HashMap,
         * the payload array has no fixed order.
         */
        private Map<String, String> payload = new HashMap<>();
        private DragListener<T> listener = null;

        public GridDragSource(Grid<T> source) {

            super(source);

            // Only the first dragged item is used, so a multi-row drag reports its first row.
            addGridDragStartListener((GridDragStartListener<T> & Serializable)
                    (GridDragStartEvent<T> e) -> dragStarted(e.getDraggedItems().get(0)));

            addGridDragEndListener((GridDragEndListener<T> & Serializable) (GridDragEndEvent<T> e) -> dragEnded());

        }

        public void clearPayload() {
            payload.clear();
        }

        public void setPayload(String name, String value) {
            payload.put(name, value);
        }

        /**
         * Numbers and booleans are stored as their string forms, e.g. 3 becomes "3" and 1.5
         * becomes "1.5".
         */
        public void setPayload(String name, Boolean value) {
            payload.put(name, value.toString());
        }

        public void setPayload(String name, int value) {
            payload.put(name, Integer.toString(value));
        }

        public void setPayload(String name, double value) {
            payload.put(name, Double.toString(value));
        }

        public void setListener(DragListener<T> listener) {
            this.listener = listener;
        }
        
        private void dragStarted(T dragObject) {

            // The object is stored and the listener is called before the JSON is built, so a
            // listener may change the payload for this same drag.
            setDragObject(dragObject);

            if (listener != null) {
                listener.dragStarted(dragObject);
            }

            // For a String item "abc" with payload count=3, the result is
            // {"type":"java.lang.String","value":"abc","payload":[{"name":"count","value":"3"}]},
            // apart from key order.
            JSONObject json = new JSONObject();
            json.put(JSON_TYPE, dragObject.getClass().getName());
            json.put(JSON_VALUE, dragObject.toString());
            JSONArray array = new JSONArray();
            for (String name : payload.keySet()) {
                array.put(new JSONObject()
                        .put(JSON_NAME, name)
                        .put(JSON_VALUE, payload.get(name)));
            }
            json.put(JSON_PAYLOAD, array);

            // JSON text is a valid JavaScript literal, so it is embedded directly
            final String script = String.format(
                "bc.drag.source = %s;\nbc.drag.started();\n", json.toString());
            logger.debug(script);
            // access runs the call with the session locked and this UI set as current, so
            // JavaScript.getCurrent reaches this grid's page.
            getUI().access(() -> JavaScript.getCurrent().execute(script));
            
        }

        private void dragEnded() {
            // Clearing the stored item means a drop that arrives without a new drag start passes
            // null to the listener.
            setDragObject(null);
            getUI().access(() -> JavaScript.getCurrent().execute("bc.drag.ended();"));
        }
        
    }
    
    /**
     * A named condition holding a set of values and a flag saying whether they are included or
     * excluded; it is sent to the client as JSON inside its target's data.
     */
    public static class Rule {

        private String name;
        /**
         * A TreeSet keeps values sorted and unique, so all values in one rule must be mutually
         * comparable, or adding them throws ClassCastException.
         */
        private Set<Object> values = new TreeSet<>();
        private boolean include;
           
        public Rule(String name, Object... values) {
            this(name, true, values);
        }

        public Rule(String name, Boolean include, Object... values) {
            this.name = name;
            this.include = include;
            for (Object value : values) {
                this.values.add(value);
            }
        }

        public String getName() {
            return this.name;
        }

        public void add(Object... values) {
            for (Object value : values) {
                this.values.add(value);
            }
        }

        /**
         * Returns true if at least one of the given values was present.
         */
        public boolean remove(Object... values) {
            boolean removed = false;
            for (Object value : values) {
                if (this.values.remove(value)) {
                    removed = true;
                }
            }
            return removed;
        }

        public boolean isEmpty() {
            return values.isEmpty();
        }

        /**
         * Returns the live set, so changes made through it affect the rule directly.
         */
        public Collection<Object> values(){
            return values;
        }

        public boolean isInclude() {
            return include;
        }

        /**
         * Values are sent as strings in sorted order; Rule("status", "b", "a") gives
         * {"name":"status","include":true,"values":["a","b"]}.
         */
        public JSONObject toJSON() {

            JSONObject json = new JSONObject();

            json.put(JSON_NAME, name);
            json.put(JSON_INCLUDE, include);
            JSONArray array = new JSONArray();
            for (Object value : values) {
                array.put(value.toString());
            }
            json.put(JSON_VALUES, array);

            return json;

        }
        
    }

    public static interface DropListener {
        public void dropped(Object dragObject, MouseEvent mouseEvent);
    }

    /**
     * Marks a component as a place to drop onto and keeps its client data in step: every change to
     * types or rules resends the full data while the component is attached.
     */
    public class DropTarget<T extends AbstractComponent> {
        
        private T target;
        private String targetId;
        private boolean enabled;
        private Set<String> types = new HashSet<>();
        private Map<String, Rule> rules = new HashMap<>();
        private DropListener listener = null;
        private Registration attachListener = null;

        public DropTarget(T target) {
            this(target, true);
        }

        public DropTarget(T target, boolean enabled) {

            this.target = target;
            this.enabled = enabled;

            // An existing component id is kept; otherwise a generated one such as bc-target-1 is
            // set on the component so the client can find the element.
            targetId = target.getId();
            if (targetId == null) {
                targetId = createTargetId();
                target.setId(targetId);
            }

            targets.put(targetId, this);

            target.addStyleName("bc-target");
            if (!enabled) {
                target.addStyleName("bc-target-disabled");
            }

            // updateTarget sends nothing while the component is detached, so the data is sent on
            // the first attach, after which the listener removes itself through the stored
            // registration.
            if (target.isAttached()) {
                updateTarget();
            } else {
                attachListener = target.addAttachListener((ClientConnector.AttachListener & Serializable)(ClientConnector.AttachEvent event) -> {
                    updateTarget();
                    attachListener.remove();
                });
            }

        }

        public void setListener(DropListener listener) {
            this.listener = listener;
        }

        /**
         * Types are stored as class names, the same form that dragStarted sends as the drag type.
         */
        public DropTarget<T> addType(Class type) {
            types.add(type.getName());
            updateTarget();
            return this;
        }

        public DropTarget<T> clearRules() {
            return clearRules(true);
        }

        public DropTarget<T> clearRules(boolean update) {
            rules.clear();
            updateTarget();
            return this;
        }

        public DropTarget<T> removeRule(String name) {
            if (rules.remove(name) != null) {
                updateTarget();
            }
            return this;
        }

        /**
         * A rule left empty is removed, so no rule without values is ever sent.
         */
        public DropTarget<T> removeRule(String name, Object value) {
            Rule rule = rules.get(name);
            if (rule != null && rule.remove(value)) {
                if (rule.isEmpty()) {
                    rules.remove(name);
                }
                updateTarget();
            }
            return this;
        }

        public DropTarget<T> addRule(String name, Object value) {
            return addRule(name, value, true);
        }

        /**
         * A value is added to the existing rule only if its include flag matches; otherwise the
         * rule is replaced. For example, addRule("state", "a") followed by addRule("state", "b",
         * false) leaves one excluding rule holding only "b".
         */
        public DropTarget<T> addRule(String name, Object value, boolean include) {
            Rule rule = rules.get(name);
            if (rule == null || rule.include != include) {
                rule = new Rule(name, include, value);
                rules.put(name, rule);
            } else {
                rule.add(value);
            }
            updateTarget();
            return this;
        }

        public DropTarget<T>  setRule(String name, Object value) {
            return setRule(name, value, true);
        }

        /**
         * Discards any values already held under the name, so the rule holds just this value.
         */
        public DropTarget<T> setRule(String name, Object value, boolean include) {
            rules.remove(name);
            return addRule(name, value, include);
        }

        /**
         * The types and rules keys are left out when empty. With id bc-target-1, enabled and
         * nothing else, the script is let data =
         * {"enabled":true};bc.drop.targets.set('bc-target-1', data);
         */
        private String getTargetDataScript() {

            JSONObject json = new JSONObject();

            // enabled
            json.put(JSON_ENABLED, enabled);

            // add types array
            if (!types.isEmpty()) {
                JSONArray array = new JSONArray();
                for (String type : types) {
                    array.put(type);
                }
                json.put(JSON_TYPES, array);
            }

            // add rules array
            if (!rules.isEmpty()) {
                JSONArray array = new JSONArray();
                for (Rule rule : rules.values()) {
                    array.put(rule.toJSON());
                }
                json.put(JSON_RULES, array);
            }

            return String.format("let data = %2$s;bc.drop.targets.set('%1$s', data);",
                    targetId, json.toString());

        }

        private void updateTarget() {
            // While the component is detached nothing is sent; the next call after attaching sends
            // the whole current state.
            if (target.isAttached()) {
                String script = getTargetDataScript();
                // execute data script
                JavaScript.getCurrent().execute(script);
                if (logger.isDebugEnabled()) {
                    logger.debug(script);
                    JavaScript.getCurrent().execute("console.log(bc);");
                }
            }
        }

    }

    /**
     * The counter belongs to this per-UI instance, so generated ids such as bc-target-1 and
     * bc-target-2 are unique only within one UI.
     */
    private String createTargetId() {
        return String.format("bc-target-%d", nextDropId++);
    }

    private void setDragObject(Object dragObject) {
        this.dragObject = dragObject;
    }

    /**
     * Copies the mouse button and the four modifier key flags from the JSON object that the client
     * passes to the drop handler.
     */
    public static class MouseEvent {

        private int button;
        private boolean altKey;
        private boolean ctrlKey;
        private boolean metaKey;
        private boolean shiftKey;

        public MouseEvent(JsonObject mouseEvent) {
            this.button = (int) mouseEvent.getNumber("button");
            this.altKey = mouseEvent.getBoolean("altKey");
            this.ctrlKey = mouseEvent.getBoolean("ctrlKey");
            this.metaKey = mouseEvent.getBoolean("metaKey");
            this.shiftKey = mouseEvent.getBoolean("shiftKey");
        }

        public int getButton() {
            return this.button;
        }

        public boolean isAltKey() {
            return this.altKey;
        }

        public boolean isCtrlKey() {
            return this.ctrlKey;
        }

        public boolean isMetaKey() {
            return this.metaKey;
        }

        public boolean isShiftKey() {
            return this.shiftKey;
        }


    }
    
}
