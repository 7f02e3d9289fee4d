/*
 * Builds the main desktop view: three drag-and-drop tab sheets, divided by two horizontal split
 * panels, that hold named panels for names, jobs, calendars, properties, terminal, job flow and
 * job output, plus settings and connections panels for early-access admins. On the first enter it
 * takes the session's command connection, checks the server license when configured and hooks
 * connection, announcement and tab listeners. It then creates the shared NameData and builds the
 * menu, panels and keyboard shortcuts. Panel placement, tab selection, split widths and open names
 * are restored from a cookie, a config value or a built-in default. They are written back to the
 * cookie when a splitter or tab moves, on logout and when the desktop locks. Selecting a name in
 * NameData brings forward the panel for its kind, and connection events lock the desktop or leave
 * it for the empty route.
 */
package com.melrelix.web.view.app;

import com.melrelix.core.Configs;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.NetUtils;
import com.melrelix.core.StringUtils;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.Status;
import com.melrelix.core.user.User;
import com.melrelix.core.user.UserService;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.message.Announcement;
import com.melrelix.messaging.message.LicenseQuery;
import com.melrelix.messaging.message.ResultMessage;
import com.melrelix.messaging.message.calendar.Calendar;
import com.melrelix.web.MelreLixUtils;
import com.melrelix.web.Servlet;
import com.melrelix.web.Windows;
import com.melrelix.web.view.AbstractView;
import com.melrelix.web.view.app.data.NameData;
import com.melrelix.web.view.app.panels.AbstractPanel;
import com.melrelix.web.view.app.panels.CalendarPanel;
import com.melrelix.web.view.app.panels.ConnectionPanel;
import com.melrelix.web.view.app.panels.JobFlowPanel;
import com.melrelix.web.view.app.panels.JobOutputPanel;
import com.melrelix.web.view.app.panels.JobPanel;
import com.melrelix.web.view.app.panels.NamePanel;
import com.melrelix.web.view.app.panels.NamedPanel;
import com.melrelix.web.view.app.panels.PropertiesPanel;
import com.melrelix.web.view.app.panels.SettingsPanel;
import com.melrelix.web.view.app.panels.TerminalPanel;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ITopic;
import com.hazelcast.core.Message;
import com.hazelcast.core.MessageListener;
import com.vaadin.annotations.DesignRoot;
import com.vaadin.event.ShortcutAction;
import com.vaadin.event.ShortcutListener;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Page;
import com.vaadin.server.ThemeResource;
import com.vaadin.server.VaadinServlet;
import com.vaadin.shared.ui.dd.HorizontalDropLocation;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.AbstractSplitPanel;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.JavaScript;
import com.vaadin.ui.JavaScriptFunction;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.SingleComponentContainer;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.UI;
import com.vaadin.ui.declarative.Design;

import fi.jasoft.dragdroplayouts.DDTabSheet;
import fi.jasoft.dragdroplayouts.client.ui.LayoutDragMode;
import fi.jasoft.dragdroplayouts.drophandlers.DefaultTabSheetDropHandler;
import fi.jasoft.dragdroplayouts.events.LayoutBoundTransferable;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DesignRoot

public class DesktopView extends AbstractView {
    static final Logger logger = LogUtils.getLogger(DesktopView.class);

    public static final String NAME = "desktop";
    /**
     * Name of the cookie that keeps the user's layout; saveLayout writes it and loadLayout reads
     * it first.
     */
    public static final String COOKIE_LAYOUT = "desktop-layout";

    /**
     * Keys of the layout JSON: names lists names to reopen, and sheets holds one object per tab
     * sheet with its panels, its selected panel and its split width.
     */
    public static final String JSON_NAMES = "names";
    public static final String JSON_PANELS = "panels";
    public static final String JSON_SHEETS = "sheets";
    public static final String JSON_SELECTED = "selected";
    public static final String JSON_WIDTH = "width";

    /**
     * Default layout, also applied in a second pass after any saved layout so that panels the
     * saved one leaves out still get a place. It uses single quotes, which the org.json parser
     * accepts. The third sheet's width is never applied, as that sheet has no split panel.
     */
    public static final String DEFAULT_LAYOUT = "{'sheets':[{'panels':['names','settings'],'selected':'names','width':33},{'panels':['jobs','calendars','properties','terminal','connections'],'selected':'jobs','width':50},{'panels':['jobFlow','jobOutput'],'selected':'jobFlow','width':50}]}";
    public static final JSONObject defaultLayout = new JSONObject(DEFAULT_LAYOUT);

    /**
     * Set once in enter from the session; a non-null value marks the view as set up, so later
     * calls to enter return at once.
     */
    private CommandConnection connection = null;
    /**
     * Shared name-selection model handed to most panels; it is created in enter before the menu
     * and panels are built, because their init methods read it.
     */
    private NameData data = null;
    /**
     * One window reused for every lock; lockDesktop checks isAttached, so a second lock while it
     * is showing keeps the first message.
     */
    private LockWindow lockWindow = new LockWindow();
    /**
     * Non-null while subscribed to the announcement topic; detach removes it and attach renews it.
     */
    private AnnouncementListener announcementListener = null;
    /**
     * Stays false until loadLayout has placed the panels, so the tab-change listener ignores the
     * selections made while the layout is being built.
     */
    private boolean desktopActive = false;

    private Embedded logoImage;
    private MenuBar menubarLeft;
    private MenuBar menubarRight;

    /**
     * Indexed like sheets: entry i is the split panel whose position sets the width of sheet i,
     * and the last entry is null.
     */
    private List<HorizontalSplitPanel> splitPanels = new ArrayList<>();
    private HorizontalSplitPanel splitPanel1;
    private HorizontalSplitPanel splitPanel2;

    private List<DDTabSheet> sheets = new ArrayList<>();
    private DDTabSheet sheet1;
    private DDTabSheet sheet2;
    private DDTabSheet sheet3;

    /**
     * Maps a panel name to its component for the panels that may take part in the layout; hidden
     * admin panels are left out, so layout entries naming them are skipped.
     */
    private Map<String, Component> panels = new HashMap<>();
    private NamePanel namePanel;
    private SettingsPanel settingsPanel;
    private JobPanel jobPanel;
    private CalendarPanel calendarPanel;
    private ConnectionPanel connectionPanel;
    private TerminalPanel terminalPanel;
    private JobFlowPanel jobFlowPanel;
    private JobOutputPanel jobOutputPanel;
    private PropertiesPanel propertiesPanel;

    public DesktopView() {
        // Must run first, because it creates and binds the design's components, and every field
        // used below is null until it has run.
        Design.read(this);

        logoImage.setSource(new ThemeResource("images/logo-menubar.svg"));
        logoImage.setMimeType("image/svg+xml");

        splitPanels.add(splitPanel1);
        splitPanels.add(splitPanel2);
        // the last sheet has no split panel of its own
        splitPanels.add(null);

        sheets.add(sheet1);
        sheets.add(sheet2);
        sheets.add(sheet3);
    }

    private void initMenuBar() {
        // Lets captions on the right menu bar render as HTML.
        menubarRight.setHtmlContentAllowed(true);

        MenuBar.MenuItem helpMenu = menubarRight.addItem(Localise.format("Help"), null);
        // Each command is cast to an intersection with Serializable so the lambda can be kept in
        // the serialisable Vaadin session. Docs opens the configured docs path, appended to the
        // page's current location, in a browser window named bcdocs.
        helpMenu.addItem(Localise.format("Docs"), (MenuBar.Command & Serializable)(selectedItem) -> {
            Page.getCurrent().open(NetUtils.appendPath(Page.getCurrent().getLocation(), (String)Configs.get("melrelix.url.docs")), "bcdocs");
        });
        String value = (String)Configs.get("melrelix.support.url");
        // The Support item is added only when a support URL is configured.
        if (!StringUtils.isNullOrEmpty(value)) {
            helpMenu.addItem(Localise.format("Support"), (MenuBar.Command & Serializable)(selectedItem) -> {
                Page.getCurrent().open(value, "melrelix.support.url.window");
            });
        }
        helpMenu.addItem(Localise.format("About"), (MenuBar.Command & Serializable)(selectedItem) -> {
            // A malformed home URL is logged and shown as an error, and the About window is not
            // opened.
            try {
                getUI().addWindow(new AboutWindow(new URL((String)Configs.get("melrelix.url.home")), connection));
            } catch (MalformedURLException e) {
                Localise.logError(logger, "Unexpected error: %1$s", e.getMessage());
                Notify.error(Localise.format("Unexpected error"), e.getMessage());
            }
        });

        MenuBar.MenuItem accountMenu = menubarRight.addItem(Localise.format("Account"), null);
        accountMenu.addItem(Localise.format("Licenses"), (MenuBar.Command & Serializable)(selectedItem) -> {
            getUI().addWindow(new LicenseWindow(connection));
        });
        accountMenu.addItem(Localise.format("Limits"), (MenuBar.Command & Serializable)(selectedItem) -> {
            getUI().addWindow(new LimitsWindow(connection));
        });
        // Password appears only when the servlet has a user service that allows changing
        // passwords, and Subscription only when getStripeService returns a service.
        UserService userService = ((Servlet)VaadinServlet.getCurrent()).getUserService();
        if (userService != null && userService.canChangePassword()) {
            accountMenu.addItem(Localise.format("Password"), (MenuBar.Command & Serializable)(selectedItem) -> {
                getUI().getNavigator().navigateTo("password");
            });
        }
        if (((Servlet)VaadinServlet.getCurrent()).getStripeService() != null) {
            accountMenu.addItem(Localise.format("Subscription"), (MenuBar.Command & Serializable)(selectedItem) -> {
                getUI().getNavigator().navigateTo("subscribe");
            });
        }
        accountMenu.addItem(Localise.format("Lock desktop"), FontAwesome.LOCK, (MenuBar.Command & Serializable)(selectedItem) -> { lockDesktop(Localise.format("Locked by user")); });
        accountMenu.addItem(Localise.format("Logout"), FontAwesome.SIGN_OUT, (MenuBar.Command & Serializable)(selectedItem) -> {
            // The layout is saved before leaving, so the cookie holds the state at logout.
            saveLayout();
            getUI().getNavigator().navigateTo("");
        });
    }

    private void initPanels() {
        // Each init hands its panel the shared data and registers it in panels; the terminal panel
        // is set up before the job panel, which takes the terminal's command executor.
        initNamePanel();
        initCalendarPanel();
        initPropertiesPanel();
        initConnectionPanel();
        initTerminalPanel();
        initJobPanel();
        initJobFlowPanel();
        initJobOutputPanel();
        initSettingsPanel();

        // Tabs placed by the design are cleared so that only the loaded layout decides where each
        // panel sits.
        for (DDTabSheet sheet : sheets) {
            sheet.removeAllComponents();
        }
        loadLayout();

        for (HorizontalSplitPanel splitPanel : splitPanels) {
            if (splitPanel != null) {
                splitPanel.addSplitterClickListener((AbstractSplitPanel.SplitterClickListener & Serializable)(event) -> {
                    if (event.isDoubleClick()) {
                        Component component = event.getComponent();
                        // A double-click spreads the sheets evenly: with three entries, the first
                        // split panel (index 0) goes to 100/3, about 33, and the second (index 1)
                        // to 100/2, which is 50 of what remains.
                        float position = 100f / (splitPanels.size() - splitPanels.indexOf(component));
                        ((HorizontalSplitPanel)event.getComponent()).setSplitPosition(position);
                    }
                });
                // Every move of a splitter saves the layout cookie.
                splitPanel.addSplitPositionChangeListener((AbstractSplitPanel.SplitPositionChangeListener & Serializable)(event) -> {
                    saveLayout();
                });
            }
        }

        //opens relevant panel if name opened
        data.addListener((name) -> {
            // When data reports an opened name, the panel for its kind (job, calendar or property)
            // is brought forward; a null name or any other kind changes nothing.
            if (name != null) {
                if (data.isJob(name)) {
                    selectPanel(jobPanel);
                } else if (data.isCalendar(name)) {
                    selectPanel(calendarPanel);
                } else if (data.isProperty(name)) {
                    selectPanel(propertiesPanel);
                }
            }
        });
    }

    private void initNamePanel(){
        namePanel.setData(data);
        panels.put(namePanel.getName(), namePanel);
        // A group action from the name panel clears the matching panel for that group and brings
        // that panel forward.
        namePanel.addListener((type, group) -> {
            if(type == NameData.Type.CALENDAR){
                calendarPanel.clear(group);
                selectPanel(calendarPanel);
            }else if(type == NameData.Type.JOB){
                jobPanel.clear(group);
                selectPanel(jobPanel);
            }else if(type == NameData.Type.PROPERTY){
                propertiesPanel.clear(group);
                selectPanel(propertiesPanel);
            }
        });
    }

    private void initCalendarPanel(){
        calendarPanel.setData(data);
        panels.put(calendarPanel.getName(), calendarPanel);
    }

    private void initPropertiesPanel(){
        propertiesPanel.setData(data);
        panels.put(propertiesPanel.getName(), propertiesPanel);
    }

    private void initConnectionPanel(){
        // The connection panel joins the layout only for admins with early access. Otherwise it is
        // hidden and left out of panels, so initTabSheet never adds it.
        boolean admin = connection.isAdmin() && VaadinUtils.isEarlyAccess();
        if (admin){
            panels.put(connectionPanel.getName(), connectionPanel);
        }else {
            connectionPanel.setVisible(false);
        }
    }

    private void initJobPanel(){
        jobPanel.setData(data);
        jobPanel.setCommandExecutor(terminalPanel.getCommandExecutor());
        panels.put(jobPanel.getName(), jobPanel);
        // Selecting a job status shows the job output panel; an updated status reaches the output
        // panel through VaadinUtils.update on the UI held by data.
        jobPanel.addStatusListener(new JobPanel.StatusListener() {
            @Override
            public void selected(Status status) {
                selectPanel(jobOutputPanel);
            }

            @Override
            public void updated(Status status) {
                VaadinUtils.update(data.getUI(), () -> jobOutputPanel.setValue(status));
            }
        });
    }

    private void initJobFlowPanel(){
        jobFlowPanel.setData(data);
        panels.put(jobFlowPanel.getName(), jobFlowPanel);
    }

    private void initJobOutputPanel(){
        jobOutputPanel.setData(data);
        panels.put(jobOutputPanel.getName(), jobOutputPanel);
    }

    private void initSettingsPanel(){
        // Same admin rule as for the connection panel. When shown, the settings panel gets the
        // connection's Hazelcast instance, and a selection there notifies the connection panel and
        // brings it forward.
        boolean admin = connection.isAdmin() && VaadinUtils.isEarlyAccess();
        if (admin) {
            settingsPanel.setData(connection.getHazelcast());
            panels.put(settingsPanel.getName(), settingsPanel);
            settingsPanel.addSelectListener(connectionPanel);
            settingsPanel.addSelectListener(connection -> { selectPanel(connectionPanel); });
        }else {
            settingsPanel.setVisible(false);
        }
    }

    private void initShortcuts(){
        // Ctrl plus a letter brings each panel forward; the settings and connection panels have no
        // shortcut.
        addShortcutListener(new PanelSelectListener(namePanel, ShortcutAction.KeyCode.B));
        addShortcutListener(new PanelSelectListener(calendarPanel, ShortcutAction.KeyCode.C));
        addShortcutListener(new PanelSelectListener(jobPanel, ShortcutAction.KeyCode.J));
        addShortcutListener(new PanelSelectListener(jobFlowPanel, ShortcutAction.KeyCode.F));
        addShortcutListener(new PanelSelectListener(jobOutputPanel, ShortcutAction.KeyCode.O));
        addShortcutListener(new PanelSelectListener(propertiesPanel, ShortcutAction.KeyCode.P));
        addShortcutListener(new PanelSelectListener(terminalPanel, ShortcutAction.KeyCode.T));
    }

    private void initTerminalPanel(){
        terminalPanel.setData(data);
        panels.put(terminalPanel.getName(), terminalPanel);
    }

    // returns true if panel selected, else false
    private boolean selectPanel(Component newPanel) {
        // A panel that is on no sheet, such as a hidden one, or a panel that is already selected
        // returns false and changes nothing. Otherwise the new tab is selected and marked visible
        // before the previous tab is marked not visible.
        DDTabSheet tabSheet = getTabSheet(newPanel);
        if (tabSheet == null) {
            return false;
        }
        Component currentPanel = tabSheet.getSelectedTab();
        if (currentPanel == newPanel) {
            return false;
        }

        tabSheet.setSelectedTab(newPanel);
        if (newPanel instanceof AbstractPanel) {
            ((AbstractPanel)newPanel).setPanelVisible(true);
        }

        if (currentPanel != null && (currentPanel instanceof AbstractPanel)) {
            ((AbstractPanel)currentPanel).setPanelVisible(false);
        }

        return true;
    }

    private DDTabSheet getTabSheet(Component panel) {
        // A component has one parent, so the first sheet with a tab for the panel is its only
        // sheet; null means it is on none.
        for(DDTabSheet sheet : sheets) {
            if (sheet.getTab(panel) != null) {
                return sheet;
            }
        }
        return null;
    }

    private void lockDesktop(String reason){
        // The lock may come from the connection's timer thread, so the UI is changed in access.
        getUI().access(() -> {
            // The layout is saved before the lock window covers the desktop.
            saveLayout();
            if (!lockWindow.isAttached()) {
                lockWindow.setMessage(reason);
                getUI().addWindow(lockWindow);
            }
        });
    }

    private void loadLayout(){
        User user = connection.getUser();
        JSONObject layout = null;

        // try cookie
        String layoutText = MelreLixUtils.getCookieValue(getUI().getPage(), DesktopView.COOKIE_LAYOUT);
        // The cookie is tried first; malformed JSON makes parseDesktopLayout warn and return null,
        // so the config value is tried next.
        if (!StringUtils.isNullOrEmpty(layoutText)) {
            try {
                layout = parseDesktopLayout(layoutText);
            } catch (IllegalArgumentException e) {
                Localise.logWarn(logger, "Illegal value for cookie %1$s - %2$s", MelreLixUtils.getCookieKey(DesktopView.COOKIE_LAYOUT), layoutText);
            }
        }

        // try config
        if (layout == null) {
            layoutText = (String)Configs.get("melrelix.desktop.layout");
            if (!StringUtils.isNullOrEmpty(layoutText)) {
                try {
                    layout = parseDesktopLayout(layoutText);
                } catch (IllegalArgumentException e) {
                    Localise.logWarn(logger, "Illegal value for config %1$s - %2$s", "melrelix.desktop.layout", layoutText);
                }
            }
        }

        // fall back to default
        if (layout == null) {
            // The built-in default is used when neither source gives a layout.
            layout = defaultLayout;
        }

        // Names are selected in stored order; saveLayout writes the selected name last, so it is
        // also the last name passed to data.select here.
        JSONArray jsonNames = layout.optJSONArray(DesktopView.JSON_NAMES);
        if (jsonNames != null) {
            for (Object value : jsonNames) {
                Name name = Name.parse((String)value);
                if (name != null) {
                    data.select(name);
                }
            }
        } else {
            // fall back to home name
            Name home = user.getHome();
            if (home != null) {
                data.select(home);
            }
        }

        // After the chosen layout, the default is applied as well. Panels the saved layout already
        // placed stay where they are, and any panel it left out is added to its default sheet. A
        // sheet that already held one of its listed panels keeps its saved selection and width.
        initLayout(layout);
        if (!layout.equals(defaultLayout)) {
            initLayout(defaultLayout);
        }
        // Only from here on do tab changes reach the panels and data.
        desktopActive = true;
    }

    private void saveLayout() {
        // One JSON object per sheet, in sheet order, so index i here matches sheets and
        // splitPanels when the layout is loaded.
        JSONArray jsonSheets = new JSONArray();
        int i = 0;
        for (DDTabSheet sheet : sheets) {
            JSONObject jsonSheet = new JSONObject();
            JSONArray jsonPanels = new JSONArray();
            for (Component panel : sheet) {
                // Every tab must be a NamedPanel; the name written is its key in panels.
                jsonPanels.put(((NamedPanel)panel).getName());
            }
            jsonSheet.put(JSON_PANELS, jsonPanels);

            NamedPanel selected = (NamedPanel)sheet.getSelectedTab();
            if (selected != null) {
                jsonSheet.put(JSON_SELECTED, selected.getName());
            }

            HorizontalSplitPanel splitPanel = splitPanels.get(i);
            if (splitPanel != null) {
                // The split position is stored as a whole number, so 33.33 is saved as 33; the
                // third sheet gets no width.
                jsonSheet.put(JSON_WIDTH, (int)splitPanel.getSplitPosition());
            }

            jsonSheets.put(jsonSheet);
            i++;
        }

        JSONObject jsonLayout = new JSONObject();
        jsonLayout.put(JSON_SHEETS, jsonSheets);
        JSONArray jsonNames = new JSONArray();

        // Open groups are written first, then the calendar and job shown in their panels, each
        // skipping the selected name. The selected name is appended last, so it is the final name
        // loadLayout replays.
        Name selectedName = data.getSelected();
        for (Name name : data.getOpenGroups()) {
            if (!name.equals(selectedName)) {
                jsonNames.put(name.toString());
            }
        }

        Calendar calendar = calendarPanel.getValue();
        if (calendar != null && !calendar.getName().equals(selectedName)) {
            jsonNames.put(calendar.getName().toString());
        }

        Job job = jobPanel.getValue();
        if (job != null && !job.getName().equals(selectedName)) {
            jsonNames.put(job.getName().toString());
        }

        if (selectedName != null) {
            jsonNames.put(selectedName.toString());
        }

        jsonLayout.put(JSON_NAMES, jsonNames);
        // The whole layout goes into the layout cookie and replaces the previous value.
        MelreLixUtils.setCookie(getUI().getPage(), COOKIE_LAYOUT, jsonLayout.toString());
    }

    private JSONObject parseDesktopLayout(String layout) {
        // Malformed JSON is logged and shown to the user with the text and the parser message, and
        // null is returned so the caller falls back to the next source.
        try {
            return new JSONObject(layout);
        } catch (JSONException e) {
            Localise.logWarn(logger, "Invalid desktop layout - %1$s - %2$s", layout, e.getMessage());
            Notify.error(Localise.format("Invalid desktop layout"), Localise.format("%1$s<br>%2$s", layout, e.getMessage()));
            return null;
        }
    }

    private void initLayout(JSONObject jsonLayout) {
        // Sheet i of the layout goes to sheets.get(i) and splitPanels.get(i), so a layout may list
        // at most three sheets.
        JSONArray jsonSheets = jsonLayout.getJSONArray(JSON_SHEETS);
        if (jsonSheets != null) {
            int count = jsonSheets.length();
            for (int i = 0; i < count; i++) {
                initTabSheet(jsonSheets.getJSONObject(i), sheets.get(i), splitPanels.get(i));
            }
        }
    }

    private void initTabSheet(JSONObject jsonSheet, DDTabSheet tabSheet, HorizontalSplitPanel splitPanel) {
        // updateOnly becomes true when any listed panel already has a parent, meaning an earlier
        // sheet or pass placed it; in that case this sheet's selection and width are left alone.
        boolean updateOnly = false;

        JSONArray jsonPanels = jsonSheet.optJSONArray(JSON_PANELS);
        if (jsonPanels != null) {
            for (Object name : jsonPanels) {
                // Unknown names and hidden panels are skipped, and a panel that already has a
                // parent is not moved, so the first sheet that names a panel keeps it.
                Component panel = panels.get(name);
                if (panel != null && panel.isVisible()) {
                    if (panel.getParent() == null) {
                        tabSheet.addTab(panel);
                    } else {
                        updateOnly = true;
                    }
                }
            }
        }

        if (!updateOnly) {
            // A missing selected key gives an empty string from optString, and nothing is
            // selected.
            String selected = jsonSheet.optString(JSON_SELECTED);
            if (!StringUtils.isNullOrEmpty(selected)) {
                tabSheet.setSelectedTab(panels.get(selected));
            }

            if (splitPanel != null) {
                // A missing or zero width leaves the splitter where it is; otherwise the stored
                // number, such as 33 for the first default sheet, becomes the split position.
                int width = jsonSheet.optInt(JSON_WIDTH);
                if (width > 0) {
                    splitPanel.setSplitPosition(width);
                }
            }
        }
    }

    @Override
    public void enter(ViewChangeListener.ViewChangeEvent event) {
        // Runs only once per view: a set connection means setup is already done.
        if (connection != null) {
            return; // already initialised
        }
        connection = getSession().getAttribute(CommandConnection.class);
        boolean connected = connection != null && connection.isConnected();
        if (connected) {
            // The license check runs only when the warning setting is positive. A non-empty expiry
            // message or a failed query is shown as an error, and setup continues either way.
            if ((Integer)Configs.get("melrelix.license.expiry.warning") > 0) {
                ResultMessage result = connection.sendReceive(new LicenseQuery(LicenseQuery.Type.SERVER));
                if (result.getResult().wasSuccess()) {
                    String expiryMessage = ((LicenseQuery.Response)result).getLicense().getExpiryMessage();
                    if (!StringUtils.isNullOrEmpty(expiryMessage)) {
                        showError(expiryMessage);
                    }
                } else {
                    showError("Could not get server license: %1$s", result.getResult().getMessage());
                }
            }

            // From here on, connection events drive the locking and closing of the desktop.
            connection.setConnectionListener(new ConnectionListener());

            announcementListener = new AnnouncementListener(connection.getHazelcast());

            lockWindow.setConnection(connection);

            for (DDTabSheet sheet : sheets) {
                // Tabs are dragged in clone mode and dropped through TabSheetDropHandler, which
                // moves the panel and saves the layout.
                sheet.setDragMode(LayoutDragMode.CLONE);
                sheet.setDropHandler(new TabSheetDropHandler());
                sheet.addSelectedTabChangeListener((TabSheet.SelectedTabChangeListener &  Serializable)(tabEvent) -> {
                    // Ignored until the layout is loaded. The newly selected panel is told it was
                    // selected. Only when the user changed the tab does the panel's current
                    // calendar, job or property group also become the selection in data.
                    if (desktopActive) {
                        TabSheet tabSheet = tabEvent.getTabSheet();
                        Component panel = tabSheet.getSelectedTab();
                        if (panel instanceof AbstractPanel) {
                            ((AbstractPanel)panel).select();
                        }


                        // when the user changes tab, select the panel's current value
                        if (tabEvent.isUserOriginated()) {
                            if (panel == calendarPanel) {
                                Calendar calendar = calendarPanel.getValue();
                                if (calendar != null) {
                                    data.select(calendar.getName());
                                }
                            } else if (panel == jobPanel) {
                                Job job = jobPanel.getValue();
                                if (job != null) {
                                    data.select(job.getName());
                                }
                            } else if (panel == propertiesPanel) {
                                Name group = propertiesPanel.getValue();
                                if (group != null) {
                                    data.select(group);
                                }
                            }
                        }
                    }
                });
            }

            // Lets browser code call bc.client.heartbeat through Vaadin's JavaScript bridge, which
            // sends a heartbeat over the connection.
            JavaScript.getCurrent().addFunction("bc.client.heartbeat", (JavaScriptFunction & Serializable)(arguments) -> {
                connection.heartbeat();
            });


            // data must exist before initMenuBar and initPanels, which hand it on; the tab
            // listener above reads it only after desktopActive is set at the end of loadLayout.
            data = new NameData(connection, getUI());
            initMenuBar();
            initPanels();
            initShortcuts();
        } else {
            // Without a live connection the user is warned and sent to the empty route.
            Localise.logWarn(logger, "could not connect to %1$s server/s", "MelreLix");
            showFatal("Not connected to %1$s server/s", "MelreLix");
            getUI().getNavigator().navigateTo("");
        }
    }

    @Override
    public void attach() {
        super.attach();
        // After a detach, a later attach renews the announcement subscription; on the first attach
        // the connection is still null, and enter creates the listener instead.
        if (connection != null && connection.isConnected() && announcementListener == null) {
            announcementListener = new AnnouncementListener(connection.getHazelcast());
        }
    }

    @Override
    public void detach() {
        // Detach unsubscribes so that announcements stop reaching a view that is no longer
        // attached.
        if (announcementListener != null) {
            announcementListener.remove();
            announcementListener = null;
        }
        super.detach();
    }

    private class AnnouncementListener implements MessageListener<Announcement> {
        // The topic is kept rather than looked up again at removal, which fails once the
        // connection has shut down.
        private final ITopic<Announcement> topic;
        /**
         * Registration id returned by addMessageListener, needed to remove this listener.
         */
        private final String registration;

        public AnnouncementListener(HazelcastInstance hazelcast) {
            topic = Hazelcast.getAnnouncementTopic(hazelcast);
            registration = topic.addMessageListener(this);
        }

        private void remove() {
            topic.removeMessageListener(registration);
        }

        @Override
        public void onMessage(Message<Announcement> msg) {
            Announcement announcement = msg.getMessageObject();
            String message = announcement.getMessage();
            String caption;
            String description;
            // The split marker is the two characters backslash and n, not a newline. The text
            // Down, backslash, n, Back soon gives caption Down and description Back soon. A marker
            // at the very start, or no marker at all, leaves the whole text as the caption with no
            // description.
            int i = message.indexOf("\\n");
            if (i > 0) {
                caption = message.substring(0, i);
                description = message.substring(i + 2);
            } else {
                caption = message;
                description = null;
            }
            // Levels other than INFO, WARN and ERROR produce no notification. Messages arrive on a
            // Hazelcast thread, so they are shown through the desktop's UI.
            VaadinUtils.update(data.getUI(), () -> {
            switch (announcement.getLevel()) {
                case INFO:
                    Notify.info(caption, description);
                    break;
                case WARN:
                    Notify.warning(caption, description);
                    break;
                case ERROR:
                    Notify.error(caption, description);
                    break;
            }
            });
        }
    }

    private class ConnectionListener implements com.melrelix.messaging.Connection.ConnectionListener {
        @Override
        public void connected(String reason) {
            // On reconnect, a connection that is not authenticated locks the desktop with a
            // re-authentication message.
            getUI().access(() -> {
                if (!connection.isAuthenticated()) {
                    locked(Localise.format("Re-authenticate connection"));
                }
            });
        }

        @Override
        public void disconnected(String reason) {
            // A lost connection is handled as a close with its own message, and the reason passed
            // in is not used.
            closed(Localise.format("Connection lost"));
        }

        @Override
        public void closed(String reason) {
            // The listener is removed first, so no further connection events reach this view.
            connection.setConnectionListener(null);

            UI ui = getUI();
            // Nothing happens if the UI is gone. Otherwise all windows close, the view goes to the
            // empty route and any reason is shown.
            if (ui != null && ui.isAttached()) {
                ui.access(() -> {
                    UI currentUi = getUI();
                    Windows.closeAll();
                    currentUi.getNavigator().navigateTo("");
                    if (!StringUtils.isNullOrEmpty(reason)) {
                        showError(reason);
                    }
                });
            }
        }

        @Override
        public void locked(String reason) {
            lockDesktop(reason);
        }
    }

    private class PanelSelectListener extends ShortcutListener {
        private AbstractComponent panel;

        public PanelSelectListener(AbstractComponent panel, int keyCode) {
            // Ctrl is the only modifier, and the shortcut's caption is the panel's caption.
            super(panel.getCaption(), keyCode, new int[]{ ShortcutAction.ModifierKey.CTRL });
            this.panel = panel;
        }

        @Override
        public void handleAction(Object sender, Object target) {
            // For the name panel, reselect runs only when the tab actually changed. For the job,
            // calendar and properties panels, their current value becomes the selection in data
            // whether or not the tab changed.
            boolean selected = selectPanel(panel);

            if (panel == namePanel) {
                if (selected) {
                    namePanel.reselect();
                }
                return;
            }

            Name name = null;
            if (panel == jobPanel) {
                Job job = jobPanel.getValue();
                name = job != null ? job.getName() : null;
            } else if (panel == calendarPanel) {
                Calendar calendar = calendarPanel.getValue();
                name = calendar != null ? calendar.getName() : null;
            } else if (panel == propertiesPanel) {
                name = propertiesPanel.getValue();
            }
            if (name != null) {
                data.select(name);
            }
        }
    }

    private class TabSheetDropHandler extends DefaultTabSheetDropHandler {
        @Override
        protected void handleComponentReordering(DragAndDropEvent event) {
            // Reordering within one sheet is left to the library, and then the new order is saved.
            super.handleComponentReordering(event);

            saveLayout();
        }

        @Override
        protected void handleDropFromLayout(DragAndDropEvent event) {
            // Transferable should always be LayoutBoundTransferable
            LayoutBoundTransferable transferable = (LayoutBoundTransferable)event.getTransferable();
            DDTabSheet.TabSheetTargetDetails details = (DDTabSheet.TabSheetTargetDetails)event.getTargetDetails();

            // Find dragged component
            DDTabSheet tabSheet = (DDTabSheet)details.getTarget();
            Component c = transferable.getComponent();
            HorizontalDropLocation location = details.getDropLocation();
            // The over index is the position of the tab under the drop point.
            int idx = details.getOverIndex();

            // Remove the component from source
            Component source = transferable.getSourceComponent();
            // The panel is taken out of its source container first, since a component can have
            // only one parent.
            if (source instanceof ComponentContainer) {
                ((ComponentContainer)source).removeComponent(c);
            } else if (source instanceof SingleComponentContainer) {
                ((SingleComponentContainer)source).setContent(null);
            }

            // LEFT inserts before the tab under the pointer and RIGHT after it, so a drop right of
            // index 2 puts the panel at 3; any other location appends it.
            if (location == HorizontalDropLocation.LEFT) {
                tabSheet.addTab(c, idx);
            } else if (location == HorizontalDropLocation.RIGHT) {
                tabSheet.addTab(c, idx + 1);
            } else {
                tabSheet.addTab(c);
            }

            // The dropped panel is selected and the new placement is saved.
            selectPanel(c);
            saveLayout();
        }
    }
}
