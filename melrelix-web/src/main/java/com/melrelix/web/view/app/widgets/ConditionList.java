/*
 * List of conditions that compares element by element with Condition.identical and copies each
 * condition through MessageSerializer.duplicate.
 */
package com.melrelix.web.view.app.widgets;

import com.melrelix.core.Duplicatable;
import com.melrelix.core.job.Condition;
import com.melrelix.messaging.MessageSerializer;

import java.util.ArrayList;
import java.util.ListIterator;

public class ConditionList extends ArrayList<Condition> implements Duplicatable<ConditionList> {

  public ConditionList() {
    super();
  }

  public ConditionList(ConditionList conditions) {
    super(conditions);
  }

  // Common

  @Override
  public boolean equals(Object that) {
    if (that == null) {
      return false;
    }

    if (!(that instanceof ConditionList)) {
      // A list of any other type falls back to ArrayList equality, which compares elements with
      // equals.
      return super.equals(that);
    }

    ListIterator<Condition> e1 = this.listIterator();
    ListIterator<Condition> e2 = ((ConditionList) that).listIterator();

    while(e1.hasNext() && e2.hasNext()) {
      Condition o1 = e1.next();
      Condition o2 = e2.next();

     // Two elements match when both are null or when identical returns true, and the first
     // mismatch ends the check.
     if (!(o1==null ? o2==null : o1.identical(o2))) {
        return false;
      }
    }

    // Lists of different lengths differ, because an element left over on either side makes this
    // false.
    return !(e1.hasNext() || e2.hasNext());
  }

  // Duplicatable

  @Override
  public ConditionList duplicate() {
    MessageSerializer serializer = new MessageSerializer();
    ConditionList     copy = new ConditionList();

    for (Condition condition : this) {
      // Unlike the copy constructor, which holds the same element references, each element here is
      // passed through serializer.duplicate.
      copy.add((Condition) serializer.duplicate(condition));
    }

    return copy;
  }
}
