/*
 * Provides a terminal panel where typed commands run through a CommandExecutor bound to the
 * connection of the current data. Each command is echoed into a scrolling output area, and the
 * executor sends its results back through the commandOutput callback. Setting data creates a new
 * executor only when connected, enables or disables input to match, and clears the screen. Enter
 * runs the input, the up and down arrows walk the history through "!-n" lookups, and dropping a
 * Name or String onto the input appends it or builds a command. Every UI change is wrapped in
 * UI.getCurrent().access.
 */
package com.melrelix.web.panel

import com.melrelix.cli.CommandExecutor
import com.melrelix.cli.CommandListener
import com.melrelix.cli.CommandOutput
import com.melrelix.core.Name
import com.melrelix.web.component.Icon
import com.melrelix.web.component.Text
import com.melrelix.web.data.NameData
import com.melrelix.web.util.DragDrop
import com.melrelix.web.util.Scroll
import com.vaadin.flow.component.Key
import com.vaadin.flow.component.ShortcutEventListener
import com.vaadin.flow.component.Shortcuts
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.dnd.DropTarget
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.textfield.TextField
import com.vaadin.flow.data.value.ValueChangeMode
import java.util.TimeZone

/**
 * UI panel with a scrolling area and a text
 * input field via which commands can be
 * executed and the results viewed.
 */
class TerminalPanel : AbstractPanel("Terminal", Icon.TERMINAL), CommandListener {

    /**
     * Stays null until data with a live connection is set, and every use goes through ?., so
     * commands do nothing before that.
     */
    private var commandExecutor: CommandExecutor? = null

    /**
     * What the user was typing before the first up-arrow press, restored when the down arrow
     * returns to index 0.
     */
    private var currentInput = ""
    /**
     * Zero means the live input line, and n means the n-th most recent command, fetched as "!-n".
     */
    private var historyIndex = 0

    private val contents = Div()
    private val outputField: Text
    private val inputField: TextField
    private val inputTarget: DropTarget<TextField>

    private val enterListener: ShortcutEventListener
    private val upListener: ShortcutEventListener
    private val downListener: ShortcutEventListener

    init {
        setId("terminal")

        contents.addClassName("bc-terminal")
        contents.addClassName("bc-flex-vertical")
        addLayer(contents)

        outputField = Text()
        outputField.addClassName("bc-flex-vertical")
        outputField.addClassName("bc-flex-fill")
        contents.add(outputField)

        inputField = TextField()
        inputField.addClassName("bc-input")
        inputField.setWidthFull()
        inputField.valueChangeMode = ValueChangeMode.EAGER
        inputField.isClearButtonVisible = true
        contents.add(inputField)

        // Only Name and String values are accepted as drops.
        inputTarget = DragDrop.createTarget(inputField, *arrayOf(Name::class.java, String::class.java))
        inputTarget.addDropListener { event ->
            if (DragDrop.isActive(inputTarget))
                DragDrop.getValue(event)?.let { dropValue ->
                    var value = inputField.value
                    var execute = false

                    val data = this.data
                    // A command is built only for a Name dropped on a blank field while data is
                    // set; otherwise the drop is appended after one space, so "job show " plus a/b
                    // gives "job show a/b".
                    if (value.isBlank() &&
                        dropValue is Name && data != null) {
                        var nameShort = dropValue.toString()
                        // Drops the current group prefix, so with group "a/b" the name "a/b/job1"
                        // shortens to "job1".
                        commandExecutor?.currentGroup?.let {
                            if (nameShort.startsWith("$it/"))
                                nameShort = nameShort.substring(it.toString().length + 1)
                        }

                        execute = true
                        // The first matching test wins; a Name that matches none is inserted in
                        // full and not executed.
                        value =
                            if (data.isJob(dropValue)) "job show $nameShort"
                            else if (data.isCalendar(dropValue)) "calendar show $nameShort"
                            else if (data.hasProperty(dropValue)) "property list $nameShort"
                            else if (data.hasACL(dropValue)) "acl list $nameShort"
                            else if (data.isGroup(dropValue)) "group set $nameShort"
                            else { execute = false; dropValue.toString() }
                    }
                    else value = "${value.trimEnd()} $dropValue"

                    // The value is set before executeCommand runs because that method reads the
                    // command from inputField.
                    UI.getCurrent().access {
                        inputField.value = value
                        inputField.focus()
                        if (execute) executeCommand()
                    }
                }
        }

        enterListener = ShortcutEventListener {
            // Enter on an empty field does nothing.
            if (!inputField.isEmpty)
                executeCommand()
        }
        Shortcuts.addShortcutListener(this, enterListener, Key.ENTER).listenOn(inputField)

        upListener = ShortcutEventListener {
            // The live input is saved only on the first step into history, so later presses don't
            // overwrite it with recalled commands.
            if (historyIndex == 0)
                currentInput = inputField.value

            val command = commandExecutor?.let {
                historyIndex++
                it.getCommand("!-${historyIndex}")
            }

            // With two history entries, a third press asks for "!-3", gets nothing, and the index
            // drops back to 2, leaving the field unchanged.
            if (command != null && !command.isBlank()) {
                UI.getCurrent().access {
                    inputField.value = command
                }
            }
            else historyIndex--
        }
        // Stops the arrow key event from propagating beyond this shortcut.
        Shortcuts.addShortcutListener(this, upListener, Key.ARROW_UP).listenOn(inputField).setEventPropagationAllowed(false)

        downListener = ShortcutEventListener {
            // Acts only while browsing history; stepping down to 0 restores the saved live input
            // instead of a history entry.
            if (historyIndex > 0) {
                historyIndex--
                if (historyIndex > 0) {
                    val command = commandExecutor?.getCommand("!-${historyIndex}")
                    UI.getCurrent().access {
                        inputField.value = command
                    }
                }
                else UI.getCurrent().access {
                    inputField.value = currentInput
                }
            }
        }
        Shortcuts.addShortcutListener(this, downListener, Key.ARROW_DOWN).listenOn(inputField).setEventPropagationAllowed(false)
    }

    override var data: NameData?
        get() = super.data
        set(value) {
            super.data = value
            val connection = data?.connection
            val connected = connection?.isConnected ?: false

            // A new executor is made only for a connected connection; the input is disabled
            // otherwise and the output is cleared either way.
            if (connected)
                commandExecutor = CommandExecutor(connection!!, this).apply { setDefaultIndent("") }
            inputField.isEnabled = connected

            clear()
        }

    /**
     * Clears the terminal output.
     */
    fun clear() {
        UI.getCurrent().access {
            inputField.clear()
            outputField.clear()
            // A filler div with the fill class is added again after each clear, so the output
            // always starts with it.
            val filler = Div()
            filler.addClassName("bc-flex-fill")
            outputField.add(filler)
        }
    }

    override fun focus() {
        inputField.focus()
    }

    override fun supportsHtml() = true

    override fun timeZoneUpdated(timeZone: TimeZone?) {
        // The executor writes its output in the new zone itself; nothing else here shows times.
    }

    /**
     * Executes a CLI command based on the value in the
     * input field and then clears the input field.
     */
    private fun executeCommand() {
        // Any run, even a blank one, ends history browsing.
        historyIndex = 0

        val command = inputField.value
        if (command == null || command.isBlank())
            return

        else if (command == "clear") {
            // "clear" is recorded in history but never sent to the executor; it only resets this
            // panel.
            commandExecutor?.addCommand("clear")
            clear()
            return
        }

        // A null or blank resolution counts as an unknown command: the masked raw input is echoed,
        // followed by an error line.
        val resolved = commandExecutor?.getCommand(command)
        if (resolved == null || resolved.isBlank()) {
            val text = commandExecutor?.maskPassword(inputField.value) ?: inputField.value
            outputCommand(text)
            commandOutput(CommandOutput(CommandOutput.Level.ERROR, "Unknown command"))
            return
        }

        // The echo is password-masked, but the executor receives the unmasked resolved text;
        // results arrive later through commandOutput.
        val text = commandExecutor?.maskPassword(resolved) ?: resolved
        outputCommand(text)
        commandExecutor?.executeCommand(resolved)
    }

    /**
     * Adds the executed CLI command to the output and
     * clears the input field.
     *
     * @param command the CLI command that was executed
     */
    private fun outputCommand(command: String) {
        UI.getCurrent().access {
            outputField.addLine(command, "bc-command")
            Scroll.toEnd(outputField)
            inputField.clear()
        }
    }

    override fun commandOutput(output: CommandOutput) {
        UI.getCurrent().access {
            // A non-blank exception message is shown before the regular output.
            if (output.hasException()) {
                output.exception.message?.let {
                    if (!it.isBlank())
                        outputField.addLine(it, "bc-exception")
                }
            }

            // each paragraph (separated by blank lines) becomes its own line
            output.output.trimEnd().split(
                "\\R\\s*\\R".toRegex()).forEach { paragraph ->
                    if (!paragraph.isBlank())
                        // For "x\n  \ny\n", trimming and splitting give "x" and "y"; a single line
                        // break keeps lines within one paragraph.
                        outputField.addLine(paragraph, output.styles)
                }

            // Scrolls after all lines are added so the newest output is visible.
            Scroll.toEnd(outputField)
        }
    }
}
