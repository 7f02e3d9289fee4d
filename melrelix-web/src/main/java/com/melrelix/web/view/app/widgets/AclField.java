/*
 * Shows ACL permissions as a read-only multi-select option group, where setItems adds each
 * permission with a localised caption and setValue selects the ACL's permissions.
 */
package com.melrelix.web.view.app.widgets;

import com.melrelix.core.Localise;
import com.melrelix.core.security.ACL;
import com.vaadin.v7.ui.OptionGroup;

import java.util.Arrays;

public class AclField extends OptionGroup {

  public AclField() {
    setMultiSelect(true);
    setReadOnly(true);
  }

  public void setItems(ACL.Permission... permissions) {
    for (ACL.Permission permission : permissions) {
      addItem(permission);
      setItemCaption(permission, Localise.format(permission.getLabel()));
    }
  }

  public void setValue(ACL acl) {
    // The field is unlocked only for this call, because a read-only field rejects value changes.
    setReadOnly(false);
    setValue(Arrays.asList(acl.getPermissions()));
    setReadOnly(true);
  }
}
