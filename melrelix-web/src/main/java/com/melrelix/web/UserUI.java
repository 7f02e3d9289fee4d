/*
 * Builds the console's Vaadin UI for each browser page: it installs error handlers that print
 * stack traces, sets the page title, and registers the navigator's views. The signup and
 * subscription views are added only when the MELRELIX_CLOUD setting is true. The ErrorProvider
 * follows every completed view change, so a navigation state that matches no registered view
 * resolves to the view already on screen, or to the login view before any change has happened.
 */
package com.melrelix.web;

import com.melrelix.core.Configs;
import com.melrelix.core.Localise;
import com.melrelix.web.view.app.DesktopView;
import com.melrelix.web.view.user.ForgotView;
import com.melrelix.web.view.user.LoginView;
import com.melrelix.web.view.user.PasswordView;
import com.melrelix.web.view.user.SignupView;
import com.melrelix.web.view.user.SubscribeView;
import com.melrelix.web.view.user.UnsubscribeView;
import com.vaadin.annotations.Push;
import com.vaadin.annotations.Theme;
import com.vaadin.navigator.Navigator;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.navigator.ViewProvider;
import com.vaadin.server.DefaultErrorHandler;
import com.vaadin.server.ErrorEvent;
import com.vaadin.server.VaadinRequest;
import com.vaadin.shared.ui.ui.Transport;
import com.vaadin.ui.UI;

// Specify the name of the theme's folder
@Theme("melrelix")
@Push(transport = Transport.WEBSOCKET_XHR)
public class UserUI extends UI {

    public static final String PAGE_TITLE = Localise.format("MelreLix - Console");
  
    Navigator navigator;
    View loginView;

    @Override
    protected void init(VaadinRequest request) {
        // The session-level handler only prints the trace; the UI-level handler below also calls
        // doDefault, which keeps Vaadin's default handling for errors raised in this UI.
        getSession().setErrorHandler(new DefaultErrorHandler() {
            @Override
            public void error(com.vaadin.server.ErrorEvent event) {
                event.getThrowable().printStackTrace();
            }
        });
                
        setErrorHandler(new DefaultErrorHandler() {
            @Override
            public void error(com.vaadin.server.ErrorEvent event) {
                event.getThrowable().printStackTrace();
                doDefault(event);
            }
        });

        getPage().setTitle(PAGE_TITLE);

        // The navigator must be assigned before ErrorProvider is constructed, because that
        // constructor registers itself as a listener on this field.
        navigator = new Navigator(this, this);
        loginView = new LoginView();
        navigator.addView("", loginView);
        navigator.addView("forgot", ForgotView.class);
        navigator.addView("password", PasswordView.class);
        // The setting must hold a Boolean; a null value fails on unboxing.
        if ((Boolean)Configs.get("MELRELIX_CLOUD")) {
            navigator.addView("signup", SignupView.class);
            navigator.addView("subscribe", SubscribeView.class);
            navigator.addView("unsubscribe", UnsubscribeView.class);
        }
        navigator.addView("desktop", DesktopView.class);
        navigator.setErrorProvider(new ErrorProvider());
    } 

    private class ErrorProvider implements ViewProvider, ViewChangeListener {

        private String currentViewName;
        private View currentView;

        public ErrorProvider() {
            navigator.addViewChangeListener(this);
            currentViewName = "";
            currentView = loginView;
        }
      
        /**
         * Ignores the requested state and names the current view, so an unknown state such as
         * "foo" resolves to "desktop" while the desktop is shown.
         */
        @Override
        public String getViewName(String viewAndParameters) {
            return currentViewName;
        }

        @Override
        public View getView(String viewName) {
            return currentView;
        }

        @Override
        public boolean beforeViewChange(ViewChangeEvent event) {
            return true;
        }

        @Override
        public void afterViewChange(ViewChangeEvent event) {
            currentViewName = event.getViewName();
            currentView = event.getNewView();
        }
         
    }
    
}
