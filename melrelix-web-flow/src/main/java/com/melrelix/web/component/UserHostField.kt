/*
 * Combines a user text box and a host text box, joined by an "@", into one field whose value is a
 * UserHostBean; the binder maps the boxes to the bean's user and host properties. Typing is eager,
 * and leaving a box marks it visited and calls updateValue. apply validates a value: it can check
 * that the host resolves, then asks data for permission to run as the user, on the host or both.
 * It then flags the boxes and fills the error field with a message and, for permission failures, a
 * help link. setPresentationValue sets the visited flags that decide whether a blank box counts as
 * invalid.
 */
package com.melrelix.web.component

import com.melrelix.core.Configs
import com.melrelix.core.NetUtils
import com.melrelix.web.data.NameData
import com.melrelix.web.data.UserHostBean
import com.melrelix.web.util.Intl
import com.melrelix.web.util.PageUtils
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.Span
import com.vaadin.flow.component.textfield.TextField
import com.vaadin.flow.component.textfield.TextFieldVariant
import com.vaadin.flow.data.binder.Binder
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext
import com.vaadin.flow.data.value.ValueChangeMode
import java.net.InetAddress
import java.net.UnknownHostException

class UserHostField(
    var data: NameData? = null
) : BaseField<UserHostBean>(UserHostBean()) {

    private val binder: Binder<UserHostBean>

    private val userField: TextField
    /**
     * Set on blur or when a non-empty value is shown; while false, a blank user is not reported as
     * invalid.
     */
    private var userFieldVisited = false
    private val hostField: TextField
    private var hostFieldVisited = false
    private val errorField: ErrorField
    private val content: Div

    init {
        element.classList.add("bc-user-host")

        // Binding is by property name, so "user" and "host" must match UserHostBean's properties.
        binder = Binder(UserHostBean::class.java)

        userField = TextField()
        userField.placeholder = Intl.format("user")
        userField.valueChangeMode = ValueChangeMode.EAGER
        userField.addThemeVariants(TextFieldVariant.LUMO_ALIGN_RIGHT)
        userField.addClassName("bc-user-host-user")
        // Visited is set on blur rather than on each keystroke, so a blank-value error appears
        // only after the user leaves the box.
        userField.addBlurListener {
            userFieldVisited = true
            updateValue()
        }
        binder.forField(userField)
            .bind("user")

        hostField = TextField()
        hostField.placeholder = Intl.format("host")
        hostField.valueChangeMode = ValueChangeMode.EAGER
        hostField.style["flex"] = "1"
        hostField.addClassName("bc-user-host-host")
        hostField.addBlurListener {
            hostFieldVisited = true
            updateValue()
        }
        binder.forField(hostField)
            .bind("host")

        content = Div()
        val separator = Span()
        separator.addClassName("bc-separator")
        separator.add("@")
        content.add(userField, separator, hostField)

        add(content)

        errorField = ErrorField()
        add(errorField)
    }

    override fun setReadOnly(readOnly: Boolean) {
        super.setReadOnly(readOnly)

        // ui.get() needs the component to be attached, because an empty Optional throws.
        ui.get().access {
            userField.isReadOnly = readOnly
            hostField.isReadOnly = readOnly
        }
    }

    /**
     * Returns ok only when neither entry is invalid; the error result carries an empty text,
     * because the message is shown in errorField instead.
     */
    override fun apply(value: UserHostBean?, context: ValueContext?): ValidationResult {
        var errorMessage = ""
        var isAclErr = false

        val user = Entry((value?.user ?: ""), !userFieldVisited)
        val host = Entry((value?.host ?: ""), !hostFieldVisited)

        // A null value skips every check and leaves the invalid flags alone; a null data skips the
        // host and permission checks, but blank visited boxes are still flagged.
        value?.also {
            data?.also { data ->
                if (Configs.get("melrelix.check.hosts.exist") &&
                    !host.isBlank &&
                    !NetUtils.isEchoHost(host.value)
                ) {
                    try {
                        // The lookup only tests resolution and its address is discarded; this call
                        // blocks while the name is resolved.
                        InetAddress.getByName(host.value)
                    } catch (ignore: UnknownHostException) {
                        host.isError = true
                        errorMessage = Intl.format("Unknown host %1\$s", host.value)
                    }
                }

                // Permission checks run only if the host check found nothing and the field is
                // editable: both filled uses canExecuteAs(user, host), user only uses
                // canExecuteAs(user), host only uses canExecuteOn(host), and both blank checks
                // nothing.
                if (errorMessage.isBlank() && !isReadOnly) {
                    if (!user.isBlank) {
                        if (!host.isBlank) {
                            if (!data.canExecuteAs(user.value, host.value)) {
                                user.isError = true
                                host.isError = true
                                errorMessage = Intl.format(
                                    "Insufficient permissions to execute jobs as %1\$s on %2\$s",
                                    user.value,
                                    host.value
                                )
                                isAclErr = true
                            }
                        } else {
                            if (!data.canExecuteAs(user.value)) {
                                user.isError = true
                                errorMessage = Intl.format(
                                    "Insufficient permissions to execute jobs as %1\$s",
                                    user.value
                                )
                                isAclErr = true
                            }
                        }
                    } else {
                        if (!host.isBlank) {
                            if (!data.canExecuteOn(host.value)) {
                                host.isError = true
                                errorMessage = Intl.format(
                                    "Insufficient permissions to execute jobs on %1\$s",
                                    host.value
                                )
                                isAclErr = true
                            }
                        }
                    }
                }
            }

            // Invalid flags combine errors with visited blanks; for example, an unvisited blank
            // host stays valid.
            UI.getCurrent().access {
                userField.isInvalid = user.isInvalid
                hostField.isInvalid = host.isInvalid
            }
        }

        errorField.setMessage(errorMessage)
        // The hint is shown only for permission failures; an unknown host or a pass clears it.
        if (isAclErr) {
            val doc = "/docs/commands/host/acl.html"
            errorField.setHint(
                Intl.format(
                    "For help, see <a href=\"%1\$s\" target=\"%2\$s\">%3\$s</a>",
                    PageUtils.getEffectivePath(doc),
                    PageUtils.getTarget(doc),
                    "host acl overview"
                )
            )
        } else {
            errorField.setHint()
        }
        // Example: user blank but visited and host "h" allowed gives user.isInvalid true, so an
        // error result is returned.
        return if (!user.isInvalid && !host.isInvalid) {
            ValidationResult.ok()
        } else {
            ValidationResult.error("")
        }
    }

    override fun setPresentationValue(value: UserHostBean?) {
        userField.value = value?.user
        hostField.value = value?.host

        // A shown non-empty value counts as visited, so its blanks are flagged at once; an empty
        // or null value resets both boxes to unvisited and valid.
        if (value != null && !value.isEmpty) {
            userFieldVisited = true
            hostFieldVisited = true
        } else {
            userField.isInvalid = false
            userFieldVisited = false
            hostField.isInvalid = false
            hostFieldVisited = false
        }
    }

    override fun generateModelValue(): UserHostBean {
        val value = UserHostBean(
            userField.value,
            hostField.value
        )
        // For an empty bean, apply runs here to refresh the flags, the message and the hint; its
        // result is discarded.
        if (value.isEmpty) {
            apply(value, ValueContext(this))
        }
        return value
    }

    /**
     * Holds one side's text with its visited state (isNew is true when the box is unvisited) and
     * any error found while checking it.
     */
    data class Entry(
        val value: String,
        val isNew: Boolean,
        var isBlank: Boolean = value.isBlank(),
        var isError: Boolean = false
    ) {
        // a blank entry only counts as invalid once its field has been visited
        val isInvalid
            get() = isError || isBlank && !isNew
    }

}
