/*
 * Runs a browser terminal: typed commands go to a CommandExecutor, and the results are drawn as
 * HTML paragraphs by client-side JavaScript calls aimed at the output label's DOM id. setData
 * creates the executor, so it must run before any command, history key or drop is handled. Enter
 * calls executeCommand, which echoes the command and has the executor run it; the executor reports
 * back through commandOutput, which turns the output into paragraphs and prints them with
 * outputElement. Every printed element is also kept in a StringBuilder, so select can replay the
 * whole transcript. Up and Down step through history with "!-n" lookups, and dropping a Name on
 * the input either appends it or builds and runs a command.
 */
package com.melrelix.web.view.app.panels;

import com.melrelix.cli.CommandExecutor;
import com.melrelix.cli.CommandListener;
import com.melrelix.cli.CommandOutput;
import com.melrelix.core.HTMLUtils;
import com.melrelix.core.Localise;
import com.melrelix.core.Name;
import com.melrelix.core.StringUtils;
import com.melrelix.web.MelreLixUtils;
import com.melrelix.web.ui.DragAndDrop;
import com.melrelix.web.view.app.VaadinUtils;
import com.melrelix.web.view.app.data.NameData;
import com.vaadin.annotations.DesignRoot;
import com.vaadin.event.ShortcutAction;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.Registration;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.JavaScript;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.declarative.Design;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.event.FieldEvents;
import com.vaadin.v7.ui.AbstractTextField;
import com.vaadin.v7.ui.TextField;

import java.io.Serializable;
import java.util.TimeZone;

@DesignRoot
public class TerminalPanel extends AbstractPanel implements CommandListener
{
   /**
    * Panel name returned by getName.
    */
   public static final String NAME = "terminal";
   /**
    * Printed when Enter yields no command, so the transcript still gets a blank line.
    */
   private static final String TERMINAL_EMPTY_ELEMENT = "<p> </p>";
   /**
    * Arguments are the CSS class list and the body HTML, which is inserted unescaped, so callers
    * escape plain text first.
    */
   private static final String TERMINAL_ELEMENT = "<p class=\"%s\">%s</p>";
   /**
    * Arguments are the element id, the escaped HTML and a replace flag; the flag is formatted from
    * a boolean, so it becomes a bare JavaScript true or false.
    */
   private static final String TERMINAL_PRINT = "bc.terminal.print('%s', '%s', %s);";
   /**
    * Captured at construction, so every script call goes to the page that was current when the
    * panel was built.
    */
   private JavaScript javaScript = JavaScript.getCurrent();
   /**
    * A letter followed by the hex form of nanoTime; for example, 255 gives "tff". It becomes the
    * output label's DOM id so the print script can find this terminal.
    */
   private String id = "t" + Long.toHexString(System.nanoTime());
   private CommandExecutor commandExecutor;
   private ShortcutListener enterListener;
   private ShortcutListener upListener;
   private ShortcutListener downListener;
   /**
    * Text the user was typing when history browsing began; Down restores it on getting back to
    * index 0.
    */
   private String currentInput = "";
   /**
    * 0 means not browsing history; n means the field shows "!-n", the nth most recent command.
    */
   private int historyIndex = 0;
   /**
    * Transcript of all printed HTML, replayed by select and emptied by clearOutput.
    */
   private StringBuilder elements = new StringBuilder();
   private VerticalLayout contentLayer;
   private TextField inputField;
   private Panel outputPanel;
   private Label outputField;
   private DragAndDrop.DropTarget<TextField> dropTarget;
   /**
    * Kept current on every keystroke, so the drop listener can see text that has not yet been
    * committed.
    */
   private String inputFieldValue = "";
   
   public TerminalPanel()
   {
      // Binds the design components to the fields of the same name; everything below uses them, so
      // this must come first.
      Design.read(this);
      // caption and icon
      setCaption(Localise.format("Terminal"));
      setIcon(FontAwesome.TERMINAL);
      
      // default shortcuts
      enterListener = new ShortcutListener(Localise.format("Execute command"), ShortcutAction.KeyCode.ENTER, null)
      {
         public void handleAction(Object sender, Object target)
         {
            executeCommand();
         }
      };
      upListener = new ShortcutListener(Localise.format("Previous command"), ShortcutAction.KeyCode.ARROW_UP, null)
      {
         public void handleAction(Object sender, Object target)
         {
            // Saves the typed text only on the first Up press of a browsing run.
            if(historyIndex == 0)
            {
               currentInput = inputField.getValue();
            }
            // The pre-increment makes the first Up ask for "!-1"; if there is no such entry, the
            // else branch undoes it, so the index stays on the oldest entry found.
            String command = commandExecutor.getCommand("!-"+ ++historyIndex);
            if(command != null)
            {
               VaadinUtils.update(data.getUI(), () ->
               {
                  inputField.setValue(command);
               });
            }
            else
            {
               --historyIndex;
            }
         }
      };
      downListener = new ShortcutListener(Localise.format("Next command"), ShortcutAction.KeyCode.ARROW_DOWN, null)
      {
         public void handleAction(Object sender, Object target)
         {
            // Does nothing when not browsing history.
            if(historyIndex > 0)
            {
               --historyIndex;

               // Stepping from 1 to 0 restores the saved input instead of fetching a history
               // entry.
               if(historyIndex > 0)
               {
                  String command = commandExecutor.getCommand("!-"+ historyIndex);
                  VaadinUtils.update(data.getUI(), () ->
                  {
                     inputField.setValue(command);
                  });               
               }
               else
               { 
                  VaadinUtils.update(data.getUI(), () ->
                  {
                     inputField.setValue(currentInput);
                  });
               }
            }
         }
      };
      
      // layout
      addLayer(contentLayer);
      
      // input layer
      inputField.addStyleName("bc-terminal-input");
      inputField.setImmediate(true);
      inputField.setTextChangeEventMode(AbstractTextField.TextChangeEventMode.EAGER);
      // EAGER mode sends text change events while typing, and the value change listener covers
      // committed values, so inputFieldValue follows both.
      inputField.addTextChangeListener((FieldEvents.TextChangeListener & Serializable)(event) -> 
      {
         inputFieldValue = event.getText();
      });
      inputField.addValueChangeListener((Property.ValueChangeListener & Serializable)(event) -> 
      {
         inputFieldValue = inputField.getValue();
      });
      // The three shortcuts exist only while the input has focus and are removed on blur, so Enter
      // and the arrow keys do nothing elsewhere.
      inputField.addFocusListener((com.vaadin.event.FieldEvents.FocusListener & Serializable)(event) ->
      {
         // add listeners
         enterListener.register(inputField);
         upListener.register(inputField);
         downListener.register(inputField);
      });
      inputField.addBlurListener((com.vaadin.event.FieldEvents.BlurListener & Serializable)(event) ->
      {
         // remove listeners
         enterListener.deregister();
         upListener.deregister();
         downListener.deregister();
      });
      
      // output layer
      outputPanel.addStyleName("bc-terminal-output");
      outputField.setWidthUndefined(); // let it grow in width to ensure horizontal scrolling works
      outputField.setContentMode(ContentMode.HTML);
      // Gives the label the id that TERMINAL_PRINT targets.
      outputField.setId(id);
      
      // drag & drop
      initDropTarget();
   }

   private void initDropTarget()
   {
      // Accepts Name objects dropped onto the input field.
      dropTarget = DragAndDrop.getDropTarget(inputField);
      dropTarget.addType(Name.class);
      dropTarget.setListener((obj, event) ->
      {
         Name name = (Name)obj;
         String nameFull = name.toString();
         String nameShort = nameFull;
         Name group = commandExecutor.getCurrentGroup();
         // Outside the root group, a name under the current group is shortened to its relative
         // form; for example, group "g" and name "g/x" give "x".
         if(!group.isRootGroup() && nameFull.indexOf(group.toString()+'/') == 0)
         {
            nameShort = nameFull.substring(group.toString().length() + 1);
         }
         
         if(name != null)
         {
            boolean executeCommand = false;
            String value;
            // Text already typed gets the full name appended and nothing runs, so a drop can
            // finish a partly typed command.
            if(inputFieldValue.length() > 0)
            {
               value = inputFieldValue+nameFull;
            }
            else if(data.isJob(name))
            {
               value = "job show "+nameShort;
               executeCommand = true;
            }
            else if(data.isCalendar(name))
            {
               value = "calendar show "+nameShort;
               executeCommand = true;
            }
            else if(data.isProperty(name) && event.isShiftKey())
            {
               value = "property list "+nameShort;
               executeCommand = true;
            }
            else if(data.isACL(name) && event.isShiftKey())
            {
               value = "acl list "+nameShort;
               executeCommand = true;
            }
            else if(data.isGroup(name))
            {
               value = "group set "+nameShort;
               executeCommand = true;
            }
            else
            {
               value = nameFull;
            }

            boolean finalExecuteCommand = executeCommand;
            VaadinUtils.update(data.getUI(), () ->
            {
               inputField.focus();
               // executeCommand reads the field's value, so the value must be set before it is
               // called.
               inputField.setValue(value);
               if(finalExecuteCommand)
               {
                  executeCommand();
               }
            });
         }
      });
   }
   
   @Override
   public String getName()
   {
      return NAME;
   }

   @Override
   public void select()
   {
      // Replays the whole transcript with replace=true, so the client output is rebuilt to match
      // the server copy.
      if(elements.length() > 0)
      {
         javaScript.execute(String.format(TERMINAL_PRINT, id, escapeJavaScript(elements.toString()), true));
      }
      inputField.focus();
   }

   @Override
   public void setData(NameData data)
   {
      super.setData(data);
      // Each call replaces the executor, with this panel as its listener for output callbacks.
      commandExecutor = new CommandExecutor(data.getConnection(), this);
      commandExecutor.setTimeZone(MelreLixUtils.getTimeZone(getUI().getPage(), true));
      commandExecutor.setDefaultIndent("");
   }

   public CommandExecutor getCommandExecutor()
   {
      return commandExecutor;
   }

   /**
    * Returns true; commandOutput inserts output flagged as HTML without escaping it.
    */
   public boolean supportsHtml()
   {
      return true;
   }
   
   /**
    * Stores a time zone change from the executor on the page.
    */
   public void timeZoneUpdated(TimeZone timeZone)
   {
      MelreLixUtils.setTimeZone(getUI().getPage(), timeZone);
   }
   
   private void executeCommand()
   {
      // Typed text passes through getCommand, the same lookup the history keys use with "!-n"; a
      // null or empty result prints only a blank line.
      String command = commandExecutor.getCommand(inputField.getValue());
      String commandOutput = null;
      if(command == null || command.length() < 1)
      {
         outputElement(TERMINAL_EMPTY_ELEMENT, false);
      }
      else
      {
         // clear
         if(command.equals("clear"))
         {
            VaadinUtils.update(data.getUI(), () ->
            {
               // "clear" is never passed to the executor, so it is added to history here; the
               // early return skips the echo.
               commandExecutor.addCommand(command);
               clearOutput();
               inputField.clear();
            });
            return;
         }
         
         // other command
         historyIndex = 0;
         String finalCommandOutput = commandOutput;
         VaadinUtils.update(data.getUI(), () ->
         {
            if(command != null)
            {
               // Echoes the command, password-masked and HTML-escaped, before running it, so it
               // appears above its output.
               outputElement(String.format(TERMINAL_ELEMENT, "bc-command", HTMLUtils.escapeHTML(commandExecutor.maskPassword(command))), false);
               if(finalCommandOutput != null)
               {
                  outputElement(String.format(TERMINAL_ELEMENT, "bc-terminal-output", finalCommandOutput), false);
               }
               else
               {
                  commandExecutor.executeCommand(command);
               }
            }
            // The input is emptied after the command has run.
            inputField.clear();
         });
      }
   }
   
   public void commandOutput(CommandOutput output)
   {
      // A local buffer that shadows the transcript field; outputElement adds the finished batch to
      // the transcript.
      StringBuffer elements = new StringBuffer();
      // Splits at blank lines: a line break, optional whitespace, then another line break.
      // "a\n\nb" gives "a" and "b", while "a\nb" stays one paragraph.
      for(String para : output.getOutput().split("\\R\\s*\\R"))
      {
         // skip empty paragraphs
         if(!para.matches("\\s*"))
         {
            // build element
            if(output.isHtml())
            {
               // Output flagged as HTML is inserted as it is.
               elements.append
               (
                  String.format
                  (
                     TERMINAL_ELEMENT,
                     StringUtils.join(" ", output.getStyles()),
                     para
                  )
               );
            }
            else
            {
               // Plain text is escaped, and the remaining single line breaks become <br>.
               elements.append
               (
                  String.format
                  (
                     TERMINAL_ELEMENT,
                     StringUtils.join(" ", output.getStyles()),
                     HTMLUtils.escapeHTML(para).replaceAll("\\R", "<br>")
                  )
               );
            }
         }
      }
      
      // any exception
      if(output.hasException())
      {
         String msg = output.getException().getMessage();
         if(!StringUtils.isNullOrEmpty(msg))
         {
            elements.append
            (
               String.format
               (
                  TERMINAL_ELEMENT,
                  "bc-exception",
                  HTMLUtils.escapeHTML(output.getException().getMessage())
               )
            );
         }
      }
      
      // output
      if(elements.length() > 0)
      {
         // The whole batch is printed with a single script call.
         VaadinUtils.update(data.getUI(), () -> 
         {
            outputElement(elements.toString(), false);
         });
      }
   }
   
   private void outputElement(String element, boolean replace)
   {
      // output at bottom
      javaScript.execute(String.format(TERMINAL_PRINT, id, escapeJavaScript(element), replace));
      // Each printed element is also stored, so select can show it again.
      elements.append(element);
      // Integer.MAX_VALUE pins the scroll to the bottom; horizontal scroll goes back to the left
      // edge.
      outputPanel.setScrollTop(Integer.MAX_VALUE);
      outputPanel.setScrollLeft(0);
   }
   
   // escape text for use inside a single quoted JavaScript string
   private static String escapeJavaScript(String text)
   {
      // Backslashes are escaped first, so the backslashes added for quotes are not doubled; for
      // example, it's becomes it\'s.
      return text.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
   }
   
   private void clearOutput()
   {
      // Empties the transcript, then prints "clear" with replace=true, so both client and
      // transcript start again from that line.
      elements.setLength(0);
      outputElement(String.format(TERMINAL_ELEMENT, "bc-command", "clear"), true);
   }
   
   /**
    * Stores the Registration from addShortcutListener, so the listener can later be removed.
    */
   private static abstract class ShortcutListener extends com.vaadin.event.ShortcutListener
   {
      private Registration registration;
      
      public ShortcutListener(String caption, int keyCode, int... modifierKeys)
      {
         super(caption, keyCode, modifierKeys);
      }
      
      public void register(AbstractComponent component)
      {
         registration = component.addShortcutListener(this);
      }
      
      public void deregister()
      {
         registration.remove();
      }
   }
}
