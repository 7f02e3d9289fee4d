package com.melrelix.web.validator

import com.melrelix.core.FileUtils
import com.melrelix.core.Name
import com.melrelix.core.Property
import com.melrelix.core.job.VariableFormatter
import com.melrelix.web.component.PropertiesField
import com.melrelix.web.util.Intl
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext
import com.vaadin.flow.data.binder.Validator
import java.io.File

/**
 * A job's output file: each %{variable} in its path must be one the job has, from its properties
 * or those every job has, and the path must be absolute once they are filled in. No file passes.
 */
class FileValidator(private val propertiesField: PropertiesField) : Validator<File?> {

    companion object {
        /** Variables every job has, apart from job.name, job.group and job.path */
        private val jobVariables = setOf(
            "job.type", "job.user", "job.host", "date", "time", "timestamp",
            "trigger.name", "trigger.state", "trigger.result", "trigger.exit", "trigger.message"
        )
    }

    override fun apply(value: File?, context: ValueContext?): ValidationResult {
        val path = value?.path ?: return ValidationResult.ok()
        // Variables of a placeholder job name make job.name, job.group and job.path known without
        // the job's real name.
        val variables = VariableFormatter.getVariables(Name.DUMMY_JOB).toMutableMap()
        // dir.tmp gets the real temporary directory, so a path such as %{dir.tmp}/out.log expands
        // to an absolute path and passes.
        variables["dir.tmp"] = FileUtils.temporaryDirectory
        // Other job variables expand to their own names; that passes the unknown check, but a path
        // such as %{date}/x expands to "date/x" and fails as not absolute.
        jobVariables.forEach { variables[it] = it }
        propertiesField.value?.forEach { bean ->
            val property = bean.value
            // Template and unset properties are not offered as variables, so a path that names one
            // is reported as unknown.
            if (property.type != Property.Type.TEMPLATE && property.type != Property.Type.UNSET) {
                variables[property.name] = property.value
            }
        }
        VariableFormatter.variablePattern.matcher(path).let { matcher ->
            while (matcher.find()) {
                // Only the first unknown variable is reported; the next one shows once it is
                // fixed.
                if (matcher.group(1) !in variables) {
                    return ValidationResult.error(Intl.format("Unknown variable %1\$s", matcher.group(1)))
                }
            }
        }
        return if (FileUtils.isAbsolute(VariableFormatter.expand(path, variables))) ValidationResult.ok()
        else ValidationResult.error(Intl.format("Path must be absolute: %1\$s", path))
    }
}
