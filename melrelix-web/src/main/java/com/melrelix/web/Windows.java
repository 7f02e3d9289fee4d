/*
 * Keeps a JVM-wide registry of open Windows.Window instances so closeAll can close those that
 * belong to the current UI, and sets up the splash logo. Each window adds itself to the shared
 * synchronized set when attached and removes itself when detached. The set therefore holds only
 * attached windows, drawn from every UI and session.
 */
package com.melrelix.web;

import com.melrelix.core.Program;
import com.vaadin.server.ClientConnector;
import com.vaadin.server.Sizeable;
import com.vaadin.server.ThemeResource;
import com.vaadin.ui.Component;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.UI;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Windows {

    private static Set<Window> windows = Collections.synchronizedSet(new HashSet<Window>());

    public static void closeAll() {
        // Closing a window detaches it, and that removes it from the set, so the loop works over a
        // copy to avoid a concurrent modification. Only the current UI's windows are closed.
        Set<Window> copy;
        // Copying a synchronized set iterates over it, so the set's own lock must be held while
        // the copy is made.
        synchronized (windows) {
            copy = new HashSet<>(windows);
        }
        for (Window w : copy) {
            if (w.isAttached() && w.getUI() == UI.getCurrent()) {
                w.close();
            }
        }
    }
    
    public static class Window 
            extends com.vaadin.ui.Window
            implements ClientConnector.AttachListener, ClientConnector.DetachListener {

        public Window() {
            super();
            init();
        }
        
        public Window(String caption) {
            super(caption);
            init();
        }
        
        public Window(String caption, Component content) {
            super(caption, content);
            init();
        }

        /**
         * Every constructor ends here, so each window is tracked however it was built.
         */
        private void init() {        
            addAttachListener(this);
            addDetachListener(this);
        }

        @Override
        public void attach(AttachEvent event) {
            windows.add(this);
        }

        @Override
        public void detach(DetachEvent event) {
            windows.remove(this);
        }
        
    }
    
    /**
     * The tooltip shows the program version, and a null height leaves the height undefined so the
     * SVG scales with its full-width size.
     */
    public static void attachLogo(Embedded logo) {
        logo.setSource(new ThemeResource("images/logo-splash.svg"));
        logo.setMimeType("image/svg+xml");
        logo.setDescription(Program.getVersion().toString());
        logo.setWidth(100, Sizeable.Unit.PERCENTAGE);
        logo.setHeight(null);
    }
        
}
